/*
 * Lets call panes register frame viewers and switch camera capture and desktop sharing without
 * depending on the processor's concrete class.
 */
package net.calrora.client.views.calls.videocall;

/**
 * The video processor as the call panes see it: frame viewers, capture and desktop sharing.
 */
public interface IVideoProcessor {
    void addImageViewer(IDisplayPane frameViewer);

    void setCapturing(boolean capture);

    boolean isCapturing();

    void setShowingDesktop(boolean mode);

    boolean isDesktopShowing();
}
