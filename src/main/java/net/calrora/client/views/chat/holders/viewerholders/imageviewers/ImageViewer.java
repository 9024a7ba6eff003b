/*
 * Displays a chat file message as an image inside an HBox, first showing a fixed-size progress
 * pane while the file is fetched through the client connector. bind picks the start path from the
 * FileInfo state: place an already loaded or locally owned file, poll a running transfer with a
 * Timer, or start a new load. Transfer callbacks and the timer write loadPercent, which an
 * AnimationTimer copies into the indicator every 50 ms. When loading ends, placeImageToViewer
 * hands the File to the registered consumer. A click either opens the file or requests a load that
 * opens it once done.
 */
package net.calrora.client.views.chat.holders.viewerholders.imageviewers;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.VideoImageHBoxViewerHolder;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class ImageViewer extends ImageViewerUtil implements FileTransferListener, IActionOnRelease {
    private final boolean isMyMessage;
    private ImageView fx_ivImageViewer;
    private HBox fx_spPlaying;
    private ProgressIndicator progressIndicator;
    private Image image;

    /**
     * Set once loading has ended, so placeImageToViewer stops calling loadFile again when the file
     * is still missing.
     */
    private boolean hasBeenLoad = false;
    private final FileInfo fileInfo;
    /**
     * Nothing resets this to false, so its listener starts a load only on the first false-to-true
     * change; later set(true) calls do nothing, but transferEnded keeps opening the file while it
     * stays true.
     */
    private final SimpleBooleanProperty loadAndOpenImage = new SimpleBooleanProperty(false);
    private final IInvalidateListener iInvalidateListener;
    /**
     * Key is the width and value is the height of the placeholder view; the constructor's
     * preferred height becomes 182 + 10 = 192.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(182, 182);

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    private Consumer<File> fileConsumer;

    private final EventHandler<MouseEvent> exitedEvent = event
            -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT);

    private final EventHandler<MouseEvent> enteredEvent = event
            -> ((Node) event.getSource()).setCursor(Cursor.HAND);

    /**
     * Does nothing without a connector. A missing path or a thumbnail always goes through
     * load-and-open; otherwise an already loaded file is opened at once and an unloaded one is
     * loaded first. Any failure is logged and falls back to load-and-open.
     */
    private final EventHandler<MouseEvent> clickedEvent = event -> {
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                FileInfo currentFileInfo = getFileInfo();
                if (currentFileInfo.getFilePath() == null
                        || ClientSingleton.getInstance().isThumbnailImage(currentFileInfo.getFilePath())
                ) {
                    loadAndOpenImage.set(true);
                } else {
                    // A true result also requests load-and-open, even when the file is already
                    // loaded and is opened on the next lines.
                    if (MyUtils.setOriginalFileName(currentFileInfo)) {
                        loadAndOpenImage.set(true);
                    }
                    if (currentFileInfo.isLoaded()) {
                        try {
                            File file = optionalClientConnector.get().getFile(currentFileInfo);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        loadAndOpenImage.set(true);
                    }
                }
            } catch (Exception ex) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error clickedEvent: " + ex);
                loadAndOpenImage.set(true);
            }
        }

    };


    public ImageViewer(IInvalidateListener iInvalidateListener, MessageInfo messageInfo) {
        super();
        super.setAlignment(Pos.CENTER);
        this.iInvalidateListener = iInvalidateListener;
        // Must run before fx_spPlaying is added to the children, since it creates that pane.
        createProgressIndicatorPane();
        fileInfo = (FileInfo) messageInfo;
        super.getChildren().add(fx_spPlaying);
        isMyMessage = MessageInfoCellLabels.isMyMessage(messageInfo);
        // Registers this viewer for transfer callbacks before starting the load, so transferEnded
        // sees the flag and opens the file. A transfer already running is left alone.
        loadAndOpenImage.addListener((observable, oldValue, newValue) -> {
                    if (newValue && !getFileInfo().isLoading()) {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("loading_image"));
                                    getFileInfo().addTransfrerListener(this);
                                    clientConnector.loadFile(getFileInfo());
                                }
                        );
                    }
                }
        );
        setPrefHeight(SIZE_PAIR.getValue() + 10);
    }

    /**
     * Builds a new view on each call, and both loadFile and showImage call it, so each view gets
     * its own hover-cursor and click handlers.
     */
    private void initImageView() {
        fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());
        fx_ivImageViewer.setOnMouseExited(exitedEvent);
        fx_ivImageViewer.setOnMouseEntered(enteredEvent);
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
    }

    public void setFileInfoConsumer(Consumer<File> fileConsumer) {
        this.fileConsumer = fileConsumer;
    }

    /**
     * Starts a download with this viewer as a listener but without setting loadAndOpenImage, so
     * the finished file is placed in the viewer and not opened.
     */
    public void loadFile() {
        initImageView();
        fx_ivImageViewer.setFitWidth(SIZE_PAIR.getKey());
        fx_ivImageViewer.setFitHeight(SIZE_PAIR.getValue());
        getFileInfo().addTransfrerListener(this);
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        FileInfo fileInfo1 = getFileInfo();
        MyUtils.setOriginalFileName(fileInfo1);
        optionalClientConnector.ifPresent(clientConnector ->
                clientConnector.loadFile(fileInfo1)
        );
    }

    private void createProgressIndicatorPane() {
        createIndicator();
        fx_spPlaying = new HBox();
        fx_spPlaying.setMinWidth(100.0D);
        fx_spPlaying.setMinHeight(100.0D);
        fx_spPlaying.setMaxWidth(100.0D);
        fx_spPlaying.setMaxHeight(100.0D);
        fx_spPlaying.setAlignment(Pos.CENTER);
        fx_spPlaying.getChildren().add(progressIndicator);
    }

    /**
     * Written by transferProgress and by the polling task, and read only by the animation timer.
     */
    private float loadPercent = 0F;
    private final AnimationTimer programButtonAnimation = new AnimationTimer() {
        private long lastUpdate = 0;

        @Override
        public void handle(long now) {
            // 50,000,000 ns is 50 ms, so the indicator updates at most about 20 times a second,
            // whatever the frame rate.
            if ((now - lastUpdate) >= 50000000) {
                // onRelease clears the indicator, so a fresh one is made to give setProgress a
                // target.
                if (progressIndicator == null) {
                    createIndicator();
                }
                progressIndicator.setProgress(loadPercent);
                lastUpdate = now;
            }
        }
    };

    public void transferStarted(FileInfo fileinfo) {
        programButtonAnimation.start();
    }

    private void createIndicator() {
        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(60D);
        progressIndicator.setMaxHeight(60D);
        progressIndicator.setMinWidth(60D);
        progressIndicator.setMinHeight(60D);
    }

    private ProgressIndicator createSimpleIndicator() {
        ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(60D);
        progressIndicator.setMaxHeight(60D);
        return progressIndicator;
    }

    public void transferProgress(FileInfo fileInfo) {
        loadPercent = fileInfo.getLoadingPercent();
    }

    /**
     * Drops the listener first, so this viewer gets no more callbacks from this FileInfo. It then
     * finishes loading and, only if a load-and-open was requested, opens the downloaded file.
     */
    public void transferEnded(FileInfo fileInfo) {
        fileInfo.removeTransfrerListener(this);
        stopLoading();
        if (loadAndOpenImage.get()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    File file = clientConnector.getFile(fileInfo);
                    ClientSingleton.getInstance().openFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Only the indicator and the animation timer are touched on the FX thread. The counter reset,
     * the flag, the loading pane and the image placement run on the calling thread.
     */
    private void stopLoading() {
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null) {
                progressIndicator.setProgress(1);
            }
            programButtonAnimation.stop();
        });
        loadPercent = 0;
        hasBeenLoad = true;
        ClientSingleton.getInstance().removeLoadingPane();
        placeImageToViewer(fileInfo);

    }

    /**
     * Returns without action if there is no connector. An existing connector file goes to the
     * consumer. Otherwise another party's message starts one download, while for one's own message
     * the local path is tried instead. Exceptions are printed, not thrown.
     */
    public void placeImageToViewer(FileInfo fileInfo) {
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isEmpty()) {
            return;
        }
        File file = null;
        try {
            file = optionalClientConnector.get().getFile(fileInfo);
            if (file != null && file.exists()) {
                if (fileConsumer != null) {
                    fileConsumer.accept(file);
                }
            } else {
                if (!hasBeenLoad && !isMyMessage) {
                    loadFile();
                }
                if (isMyMessage && fileInfo.getFilePath() != null) {
                    file = new File(fileInfo.getFilePath());
                    if (file.exists()) {
                        if (fileConsumer != null) {
                            fileConsumer.accept(file);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showImage(Image writableImage) {
        showImage(writableImage, false);
    }

    /**
     * withRotate is not read here. The view is fitted to the image's own size, and the box height
     * is the image height plus 10, so a 277-pixel-high image gives a 287-pixel-high box.
     */
    public void showImage(Image writableImage, boolean withRotate) {
        initImageView();
        fx_ivImageViewer.setImage(null);
        fx_ivImageViewer.setFitWidth(writableImage.getWidth());
        fx_ivImageViewer.setFitHeight(writableImage.getHeight());
        fx_ivImageViewer.setImage(writableImage);
        setMinHeight(writableImage.getHeight() + 10);
        setMaxHeight(writableImage.getHeight() + 10);
        setPrefHeight(writableImage.getHeight() + 10);
        // Clips the view to a rectangle of the same size with rounded corners of arc 20, so the
        // image shows with rounded corners.
        Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        int ARC_WIDTH = 20;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 20;
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);
        super.getChildren().clear();
        super.getChildren().add(fx_ivImageViewer);
        // Only for the video subclass: a play icon is laid over the image. Adding the view to the
        // StackPane moves it out of this HBox, because a JavaFX node has one parent, so the
        // StackPane ends up as the visible child.
        if (this instanceof VideoImageHBoxViewerHolder) {
            ImageView imageView = addVideoPlayImg();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "getVideoFrame 4 imageView " + imageView);
            if (imageView != null) {
                StackPane stackPane = new StackPane();
                StackPane.setAlignment(fx_ivImageViewer, Pos.CENTER);
                if (!stackPane.getChildren().contains(fx_ivImageViewer)) {
                    stackPane.getChildren().add(fx_ivImageViewer);
                }
                if (!stackPane.getChildren().contains(imageView)) {
                    stackPane.getChildren().add(imageView);
                }
                super.getChildren().add(stackPane);
            }
        }
        // Passes the final view height to the listener so the containing cell can resize.
        iInvalidateListener.invalidate(fx_ivImageViewer.getFitHeight());
    }

    /**
     * The local variable hides the field. The icon sits top-right with 8-pixel top and right
     * margins, and it uses the same click handler as the image, so clicking it also opens or loads
     * the file.
     */
    public ImageView addVideoPlayImg() {
        ImageView fx_ivImageViewer = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(fx_ivImageViewer, "chat/messagecell/video_play.png");
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        StackPane.setAlignment(fx_ivImageViewer, Pos.TOP_RIGHT);
        StackPane.setMargin(fx_ivImageViewer, new Insets(8, 8, 0, 0));
        ClientSingleton.getInstance().setMouseCursor(fx_ivImageViewer);
        return fx_ivImageViewer;
    }

    /**
     * Detaches the image view's handlers and drops the view, consumer, image and indicator
     * references. A later animation tick rebuilds the indicator if it is still running.
     */
    @Override
    public void onRelease() {
        if (fx_ivImageViewer != null) {
            fx_ivImageViewer.setOnMouseExited(null);
            fx_ivImageViewer.setOnMouseEntered(null);
            fx_ivImageViewer.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
            fx_ivImageViewer = null;
        }
        fileConsumer = null;
        image = null;
        progressIndicator = null;
    }

    private Timer timer;

    // Polls the loading progress until the transfer is no longer running, then finishes loading.
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (fileInfo != null && fileInfo.isLoading()) {
                loadPercent = fileInfo.getLoadingPercent();
            } else {
                // loadingTimerTask is a single instance, and a TimerTask can be scheduled only
                // once, so this polling can run at most once per viewer. stopLoading here runs on
                // the timer thread and hands the indicator to the FX thread.
                cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                stopLoading();
            }
        }
    };

    /**
     * Loaded files are placed on a pool thread. A running transfer starts the animation and a
     * Timer polling every 100 ms with no initial delay. Otherwise one's own message with a local
     * path is placed directly, and anything else starts a download.
     */
    public void bind() {
        if (fileInfo.isLoaded()) {
            MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(fileInfo));
        } else if (fileInfo.isLoading()) {
            programButtonAnimation.start();
            timer = new Timer();
            timer.schedule(loadingTimerTask, 0, 100);
        } else {
            if (isMyMessage && fileInfo.hasFile() && fileInfo.getFilePath() != null) {
                MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(fileInfo));
            } else {
                loadFile();
            }
        }
    }
}
