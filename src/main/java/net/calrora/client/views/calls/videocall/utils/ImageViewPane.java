/*
 * Empty class with no fields or methods; it adds no behavior.
 */
package net.calrora.client.views.calls.videocall.utils;

public class ImageViewPane {
}
