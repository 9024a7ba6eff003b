/*
 * Callback that takes no argument and returns nothing.
 */
package net.calrora.client.utils;

public interface MyAction {
	public void execute();
}
