/*
 * Callback run when something is released.
 */
package net.calrora.client.utils.viewers;

public interface IActionOnRelease {
    void onRelease();
}
