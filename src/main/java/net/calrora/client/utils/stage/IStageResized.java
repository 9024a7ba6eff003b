/*
 * Callback that receives a new width and height after a resize.
 */
package net.calrora.client.utils.stage;

public interface IStageResized {
	public void resize(double width, double height);
}
