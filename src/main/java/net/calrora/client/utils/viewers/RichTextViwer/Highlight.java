/*
 * Draws a clickable overlay over a range of text and, when it is pressed, opens either a web
 * address or an attached file. The constructor builds the overlay Path with a fixed look and a
 * mouse-press handler. The handler reads highlightText and fileInfo only at press time, so callers
 * may set them after construction. If the file is not loaded yet, the object registers itself as a
 * transfer listener and requests the load. transferEnded then opens the file once the transfer
 * finishes.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.io.File;
import java.util.Optional;

import javafx.scene.Cursor;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Path;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

/**
 * A clickable highlight over a text range. Pressing it opens the highlighted
 * link in the web browser or opens the associated file, loading it first if needed.
 */
public class Highlight implements FileTransferListener {

    /**
     * Stored only for callers to read; nothing here uses them to shape or place the path.
     */
    private final int startPosition;
    private final int endPosition;
    /**
     * Starts with no elements; the caller must fill it and add it to the scene through
     * getHighlightPath.
     */
    private final Path highlightPath = new Path();
    private final boolean isLink;
    private String highlightText;
    private FileInfo fileInfo;

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public Path getHighlightPath() {
        return highlightPath;
    }

    public void setHighlightText(String highlightText) {
        this.highlightText = highlightText;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public Highlight(int startPosition, int endPosition, boolean isLink, String style) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.isLink = isLink;

        // isLink only chooses the cursor; the press handler still runs for non-link highlights.
        if (isLink) {
            this.highlightPath.setCursor(Cursor.HAND);
        }
        this.highlightPath.setStyle(style);
        // Unmanaged, so the parent's layout neither sizes nor moves it. With no stroke only the
        // fill shows, and ADD blending lightens the text under it instead of covering it.
        this.highlightPath.setManaged(false);
        this.highlightPath.setStroke(null);
        this.highlightPath.setBlendMode(BlendMode.ADD);
        this.highlightPath.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // The URL test comes first, so text containing "https:" opens the browser even when a
            // FileInfo is also set.
            if (highlightText != null && (highlightText.contains("http:") || highlightText.contains("https:"))) {
                ClientSingleton.getInstance().openWebBrowser(highlightText);
            } else if (fileInfo != null) {
                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    if (fileInfo.isLoaded()) {
                        try {
                            File file = optionalClientConnector.get().getFile(fileInfo);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Registering before requesting the load means transferEnded is already
                        // listening whenever the transfer completes.
                        fileInfo.addTransfrerListener(this);
                        optionalClientConnector.get().loadFile(fileInfo);
                    }
                }
            }
        });
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Unregistering first limits each registration to one handling; if the transfer ended
        // without loading, nothing is opened.
        fileInfo.removeTransfrerListener(this);
        if (fileInfo.isLoaded()) {
            try {
                File file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
