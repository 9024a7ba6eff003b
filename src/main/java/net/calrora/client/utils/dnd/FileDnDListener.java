/*
 * Callback that receives the files dropped onto a drag-and-drop target.
 */
package net.calrora.client.utils.dnd;

import java.io.File;

public interface FileDnDListener {

	void filesDropped(File[] file);
}
