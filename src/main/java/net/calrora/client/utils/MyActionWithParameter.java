/*
 * Callback that receives one value of type T and returns nothing.
 */
package net.calrora.client.utils;

public interface MyActionWithParameter<T> {

	public void execute(T parameter);
}
