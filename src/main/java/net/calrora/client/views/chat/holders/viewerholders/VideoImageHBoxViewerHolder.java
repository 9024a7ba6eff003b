/*
 * Shows a preview frame for a video message through the ImageViewer base, which is given
 * getVideoFrame as its file consumer. getVideoFrame first looks for a cached PNG named after the
 * file id in the client's files directory and shows it if one is found. Otherwise it loads the
 * video into a MediaPlayer and, once the player is READY, snapshots a MediaView. The snapshot is
 * written to that PNG path and then shown through getImage. A 200 ms fallback swaps the parent
 * pane's content for a FileInfoViewerHolder if no snapshot has been taken by then and a parent
 * pane is set.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewer;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class VideoImageHBoxViewerHolder extends ImageViewer implements IActionOnRelease {

    private VBox imageViewPane;
    private final boolean isSmall;
    private ImageView fx_ivImageViewer;
    /**
     * Set through setParentPane. It is needed both for the 230 px width cap and for the fallback
     * view, and without it neither happens.
     */
    private Pane parentPane = null;
    private final MessageInfo messageInfo;
    /**
     * Set on the FX thread once a snapshot is taken, and read by the delayed fallback.
     */
    private boolean isDone = false;

    private final boolean isComment;

    public void setParentPane(Pane parentPane) {
        this.parentPane = parentPane;
    }

    /**
     * No invalidate listener, full size, not a comment.
     */
    public VideoImageHBoxViewerHolder(final MessageInfo messageInfo) {
        this(null, messageInfo, false, false);
    }

    public VideoImageHBoxViewerHolder(final IInvalidateListener iInvalidateListener, final MessageInfo messageInfo, boolean isSmall, boolean isComment) {

        super(iInvalidateListener, messageInfo);

        this.isComment = isComment;

        this.messageInfo = messageInfo;
        this.isSmall = isSmall;

        // Registers getVideoFrame as the consumer the base class calls with the video file.
        super.setFileInfoConsumer(this::getVideoFrame);
    }



    /**
     * Caps the parent pane at 230 px wide before the frame is displayed.
     */
    private void showVideoFrame(Image image) {

        if (parentPane != null) {
            parentPane.setMaxWidth(230);
        }


        showImage(image);

    }

    private void getVideoFrame(File videoFile) {

        StringBuilder filePath = new StringBuilder();

        // The cache path is filesDir/id.png, the same file the snapshot is written to below.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> filePath.append(clientConnector.getFilesDir()).append(File.separator).append(getFileInfo().getId()).append(".png"));
        File file = new File(filePath.toString());
        Image image = null;
        ClientSingleton.toLog(getClass().getSimpleName(), "getVideoFrame 2 filePath=" + filePath + " file.exists() =" + file.exists());

        if (file.exists()) {
            try {
                @SuppressWarnings("resource")
                final InputStream input = new FileInputStream(file);
                // Decoded smoothly and scaled to fit within 277 x 277 while keeping the aspect
                // ratio.
                image = new Image(input, 277, 277, true, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "getVideoFrame 2 image =" + image);

        // A cached frame is shown and the method returns early, so no player is created. img is
        // the final copy the lambda needs.
        if (image != null) {
            Image img = image;
            ClientSingleton.toLog(getClass().getSimpleName(), "getVideoFrame 5 image =" + image.getWidth() + "x" + image.getHeight());
            ClientSingleton.getInstance().runLater(() -> showVideoFrame(img));
            return;
        }


        Media media = null;

        try {

            // A failure to build the Media is logged and leaves media null, in which case neither
            // a frame nor the fallback is set up.
            media = new Media(videoFile.toURI().toString());

        } catch (Exception ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error :" + ex.getMessage());
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "getVideoFrame 3 media =" + media);
        if (media != null) {


            MediaPlayer mediaPlayer = new MediaPlayer(media);
            mediaPlayer.setAutoPlay(false);

            ClientSingleton.toLog(getClass().getSimpleName(), "mediaPlayer.statusProperty() init");

            // Falls back to a plain file view if no frame has been captured after the delay
            TimerExecutor.getInstance().setMyAction(() -> {

                // Replaces the pane's content only when no snapshot was taken yet. The file view
                // is 230 px wide when small and 400 px otherwise, and the pane gets the cell
                // background plus a fixed text fill.
                if (!isDone && parentPane != null) {
                    FileInfoViewerHolder fileInfoViewerHolder = new FileInfoViewerHolder(messageInfo, isSmall ? 230 : 400, isComment);
                    parentPane.getChildren().clear();
                    parentPane.getChildren().add(fileInfoViewerHolder);
                    // bind is called after the holder is added to the pane.
                    fileInfoViewerHolder.bind();
                    String style = MessageInfoCellLabels.getCellBackground(messageInfo, false) + "-fx-text-fill: #656a7c;";
                    parentPane.setStyle(style);

                }
            }).startWithDelayInGUIThread(200L);

            mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {

                ClientSingleton.toLog(getClass().getSimpleName(), "mediaPlayer.statusProperty() newValue=" + newValue);

                // Only the READY status acts, because the media's width and height are needed to
                // size the image and the view.
                if (newValue == MediaPlayer.Status.READY) {

                    int width = mediaPlayer.getMedia().getWidth();
                    int height = mediaPlayer.getMedia().getHeight();

                    WritableImage wim = new WritableImage(width, height);

                    MediaView mv = new MediaView();
                    mv.setFitWidth(width);
                    mv.setFitHeight(height);
                    mv.setMediaPlayer(mediaPlayer);

                    // The snapshot runs on the FX thread via runLater.
                    ClientSingleton.getInstance().runLater(() -> {

                        mv.snapshot(null, wim);

                        // Set before writing, so the fallback will not replace the content even if
                        // writing the PNG fails.
                        isDone = true;
                        try {

                            // ImageIO.write returns false when no writer handles the format, and
                            // then the lambda returns early.
                            if (!ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", file)) {

                                System.err.println("not ImageIO.write ");
                                return;
                            }

                            // The frame is read back from the written PNG through the base class's
                            // getImage, then shown.
                            getImage(getFileInfo().getId(), isSmall, file).ifPresent(this::showVideoFrame);

                        } catch (Exception s) {
                            System.out.println(s);
                        }
                        // Disposes the player after a snapshot that was written or that threw an
                        // exception.
                        mediaPlayer.dispose();
                    });
                }
            });
        }
    }



    @Override
    public void onRelease() {
        // Releasing is left entirely to the base viewer.
        super.onRelease();


    }

}
