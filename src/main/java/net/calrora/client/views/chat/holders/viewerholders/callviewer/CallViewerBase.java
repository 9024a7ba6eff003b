/*
 * Renders a call-recording player row inside a chat bubble. The row holds a round play/pause
 * button with a download progress ring stacked over it, elapsed and total time labels, and a seek
 * slider handed to MyMediaPlayer. bind decides whether the row is shown and asks the client
 * connector for the recording, and the connector answers through the FileTransferListener
 * callbacks. The shared flag sendGetRecord tells transferEnded how the download started: from a
 * button click, which starts playback, or from bind, which only reads the total duration.
 * onRelease stops and disposes the player and nulls the player and the progress ring.
 */
package net.calrora.client.views.chat.holders.viewerholders.callviewer;

import java.io.File;
import java.util.Optional;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.audioplayer.MyMediaPlayer;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.slider.MySlider;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class CallViewerBase extends VBox implements FileTransferListener, IAudioPlayer, IActionOnRelease {

    /**
     * Recording name passed to getRecord; while it is null the play button ignores clicks.
     */
    private String fileName;
    /**
     * When non-null, a click plays this file directly instead of requesting a download.
     */
    private File file;

    private Label fx_lbPlayingTime;
    private Label fx_lbTotalPlayingTime;
    private HBox fx_hbPlayingContainer;
    private ProgressIndicator progressIndicator;
    private StackPane fx_spPlaying;

    private ImageButton fx_ivPlaying;

    private MyMediaPlayer myMediaPlayer;
    private String backgroundColor = "white";
    private String callDuration;

    /**
     * Cached percentage Text from the progress ring's skin, kept after the first progress change
     * that can find it.
     */
    private Text lookup;
    /**
     * True while a click-started download is pending; it blocks duplicate requests and makes
     * transferEnded start playback instead of only reading the duration.
     */
    private boolean sendGetRecord = false;
    private FileInfo fileInfo;
    /**
     * Probe player created only so the Media loads its duration; the duration listener disposes
     * it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Owning list cell, used to stop other players before this one starts; may be null.
     */
    private IChatListCell iChatListCell;
    /**
     * Latest download fraction, written by transferProgress and read by the timer; it starts at
     * .05, and is reset to .05, so the ring shows a sliver before the first progress report.
     */
    private float loadPercent = .05f;

    /**
     * Runs each frame while a click-started download is in flight: it puts the progress ring over
     * the button if it is absent and copies loadPercent into it.
     */
    private final AnimationTimer programButtonAnimation = new AnimationTimer() {

        private long lastUpdate = 0;

        @Override
        public void handle(final long now) {
            if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                fx_spPlaying.getChildren()
                        .add(progressIndicator);
            }

            // now is in nanoseconds, so 50000000 limits updates to one per 50 ms, about 20 a
            // second; with lastUpdate at 0 the first frame always updates.
            if (now - lastUpdate >= 50000000) {
                progressIndicator.setProgress(loadPercent);
                lastUpdate = now;
            }
        }
    };

    public CallViewerBase() {
        super();
    }

    /**
     * Builds the player at once from an activity without bind, so no list cell is set and the row
     * is not added to the children here.
     */
    public CallViewerBase(final Activity call) {
        callDuration = ClientSingleton.getInstance()
                .getTimeDuration(call.getAssignedDuration());
        this.fileName = call.getFile();
        initPlayerPane();

    }

    /**
     * Delegates to bind with no list cell, so starting playback here does not stop other players.
     */
    public CallViewerBase(final MessageInfo messageInfo) {
        bind(messageInfo, null);
    }

    /**
     * Creates the player row; bind calls it only while fx_hbPlayingContainer is still null, and it
     * adds 32 to the preferred height for the button.
     */
    private void initPlayerPane() {

        fx_hbPlayingContainer = new HBox();
        VBox.setMargin(fx_hbPlayingContainer, new Insets(5, 0, 0, 0));
        fx_hbPlayingContainer.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(fx_hbPlayingContainer, Priority.ALWAYS);

        fx_spPlaying = new StackPane();
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);
        addPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setIsRounded(true);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png",
                "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setBackgroundColor(backgroundColor);
        fx_spPlaying.getChildren().add(fx_ivPlaying);
        fx_hbPlayingContainer.getChildren().add(fx_spPlaying);

        fx_lbPlayingTime = new Label("0:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);

        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 5, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbPlayingTime);

        final MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        fx_hbPlayingContainer.getChildren()
                .add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("0:00");
        fx_lbTotalPlayingTime.setMinWidth(40);

        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);

        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 0, 0, 5));
        fx_hbPlayingContainer.getChildren()
                .add(fx_lbTotalPlayingTime);

        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.getStylesheets()
                .add(getClass().getResource("/extracss/labellessprogressindicator.css")
                        .toExternalForm());

        // hide the percent sign in the indicator's label
        progressIndicator.progressProperty()
                .addListener((observable,
                              oldValue,
                              newValue) -> {
                    if (lookup == null) {
                        lookup = (Text) fx_spPlaying.lookup(".percentage");
                    }

                    if (lookup != null) {
                        lookup.setText(lookup.getText()
                                .replace("%", ""));
                    }

                });

        ClientSingleton.getInstance()
                .setMouseCursor(fx_ivPlaying);
        // Checks run in order: no fileName does nothing; a playing player is stopped; with no
        // local file one getRecord request is sent and the ring animation starts; otherwise other
        // players in the cell are stopped and the file is played.
        fx_ivPlaying.addEventHandler(MouseEvent.MOUSE_CLICKED,
                event -> {
                    if (fileName != null) {
                        if (!myMediaPlayer.isPlaying()) {
                            if (file == null) {
                                // transferEnded clears this flag, so repeated clicks during a
                                // download send only one request.
                                if (!sendGetRecord) {
                                    sendGetRecord = true;
                                    programButtonAnimation.start();
                                    Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance()
                                            .getClientConnector();

                                    optionalClientConnector
                                            .ifPresent(clientConnector -> clientConnector.getRecord(fileName,
                                                    CallViewerBase.this));
                                }
                            } else {
                                if (iChatListCell != null) {
                                    iChatListCell.stopAllPlayers();
                                }

                                myMediaPlayer.setFile(file);
                                myMediaPlayer.startPlayback();
                            }
                        } else {
                            stopPlayback();
                        }
                    }
                });

    }

    /**
     * Stops only if a player exists and is playing, so it does nothing after onRelease.
     */
    public void stopPlayback() {
        if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
            myMediaPlayer.stopPlayback();
        }
    }

    /**
     * With a recording, it stores the cell, colour, duration and file name, builds the pane if
     * needed, and resets the elapsed label. It then requests the recording at once with
     * sendGetRecord still false, so transferEnded only reads the duration, and appends the row as
     * the last child. Without a recording it removes any row already built.
     */
    public void bind(final MessageInfo messageInfo, final IChatListCell iChatListCell) {
        final boolean hasRecordFile = MessageInfoCellLabels.hasRecordFile(messageInfo);

        if (hasRecordFile) {
            this.iChatListCell = iChatListCell;

            backgroundColor = MessageInfoCellLabels.getBaseBackgroundColor(messageInfo);

            callDuration = getCallDuration(messageInfo);
            this.fileName = messageInfo.getActivity()
                    .getFile();

            if (fx_hbPlayingContainer == null) {
                initPlayerPane();
            }

            fx_lbPlayingTime.setText("00:00");

            // Optional.get throws when no connector is present; the catch turns that, and any
            // getRecord failure, into a printed stack trace so the row is still added.
            try {
                ClientSingleton.getInstance()
                        .getClientConnector()
                        .get()
                        .getRecord(fileName,
                                CallViewerBase.this);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
            getChildren().add(fx_hbPlayingContainer);
        } else {
            if (fx_hbPlayingContainer != null) {
                getChildren().remove(fx_hbPlayingContainer);
            }
        }
    }

    /**
     * Converts the message's duration from seconds to milliseconds before formatting, e.g. 75
     * becomes 75000L; the long literal keeps the multiplication out of int range. Zero or negative
     * returns null, which callers treat as no duration.
     */
    public String getCallDuration(final MessageInfo messageInfo) {
        final int duration = messageInfo.getCallDuration();

        if (duration <= 0) {
            return null;
        }

        return ClientSingleton.getInstance()
                .getTimeDuration(duration * 1000L);
    }

    /**
     * Detaches the row and drops the transfer info but keeps the media player; onRelease does the
     * full teardown.
     */
    public void unbind() {
        getChildren().remove(fx_hbPlayingContainer);
        fileInfo = null;
    }

    @Override
    public void transferStarted(final FileInfo fileInfo) {
    }

    @Override
    public void transferProgress(final FileInfo fileInfo) {
        // Only stores the value; the animation timer pushes it to the ring on its next 50 ms tick.
        loadPercent = fileInfo.getLoadingPercent();
    }

    /**
     * Common steps run first: keep the info, stop the ring animation, reset loadPercent for the
     * next download and unregister this listener. The branch then depends on sendGetRecord.
     */
    @Override
    public void transferEnded(final FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        programButtonAnimation.stop();
        loadPercent = .05f;
        fileInfo.removeTransfrerListener(this);
        // The ring change is queued through runLater; the null check covers a transfer that ends
        // after onRelease nulled the ring.
        ClientSingleton.getInstance()
                .runLater(() -> {
                    if (progressIndicator != null) {
                        progressIndicator.setProgress(1f);
                        fx_spPlaying.getChildren()
                                .remove(progressIndicator);
                    }
                });

        // The download came from bind, so only the recording's length is needed.
        if (!sendGetRecord) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance()
                    .getClientConnector();

            if (optionalClientConnector.isPresent()) {
                File audioFile = null;
                try {
                    audioFile = optionalClientConnector.get()
                            .getFile(fileInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (audioFile != null && audioFile.exists()) {
                    Media media = new Media(audioFile.toURI()
                            .toString());

                    // Media reports its duration only once a MediaPlayer loads it, hence the probe
                    // player below. The listener fills the total label and the slider range,
                    // disposes the probe, and removes itself so it runs once.
                    media.durationProperty()
                            .addListener(new ChangeListener<Duration>() {
                                @Override
                                public void changed(final ObservableValue<? extends Duration> observable,
                                                    final Duration oldValue,
                                                    final Duration newValue) {

                                    fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance()
                                            .getTimeDuration((long) newValue.toMillis()));
                                    if (myMediaPlayer != null) {
                                        myMediaPlayer.setSliderMaxValue(newValue);
                                    }
                                    if (mediaPlayer != null) {
                                        mediaPlayer.dispose();
                                        mediaPlayer = null;

                                    }
                                    media.durationProperty()
                                            .removeListener(this);
                                }
                            });

                    // Kept in a field so the duration listener can dispose it.
                    mediaPlayer = new MediaPlayer(media);
                }
            }
        } else {

            // The download came from a click: play the file if it arrived, otherwise show the
            // record-not-found alert.
            try {
                final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance()
                        .getClientConnector();

                if (optionalClientConnector.isPresent()) {
                    File file = optionalClientConnector.get()
                            .getFile(fileInfo);

                    if (file != null && file.exists()) {
                        if (iChatListCell != null) {
                            iChatListCell.stopAllPlayers();
                        }

                        myMediaPlayer.setFile(file);
                        myMediaPlayer.startPlayback();
                    } else {
                        ClientSingleton.getInstance()
                                .showAlert(ClientSingleton.getInstance()
                                        .getString("call_record_not_found"));
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Cleared after the try, so even after a failure the next click can request again.
            sendGetRecord = false;

        }
    }

    @Override
    public void onStartPlayback() {
        // Sets the pause image directly, while the stop and end callbacks queue theirs through
        // runLater.
        fx_ivPlaying.setImagePath("chat/messagecell/pause_recording.png");
    }

    @Override
    public void onStopPlayback() {
        ClientSingleton.getInstance()
                .runLater(() -> fx_ivPlaying.setImagePath("chat/messagecell/play_recording.png"));
    }

    @Override
    public void onEndPlayback() {
        ClientSingleton.getInstance()
                .runLater(() -> fx_ivPlaying.setImagePath("chat/messagecell/play_recording.png"));
    }

    @Override
    public void setTimeValue(final long time) {
        // The time is formatted by getTimeDuration and applied through runLater.
        ClientSingleton.getInstance()
                .runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance()
                        .getTimeDuration(time)));
    }

    /**
     * Stops the player and, if a media player was created, clears its file and disposes it. It
     * then nulls the player and the progress ring; fileInfo is dropped in every case.
     */
    @Override
    public void onRelease() {

        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }

            if (myMediaPlayer.isMediaPlayerCreated()) {
                myMediaPlayer.setFile(null);
                myMediaPlayer.dispose();
            }

            myMediaPlayer = null;
            progressIndicator = null;
        }

        fileInfo = null;
        ClientSingleton.toLog(getClass().getSimpleName(),
                "Call onRelease()");
    }

    /**
     * Cumulative: each section adds its row height to the current preferred height, e.g. the
     * player row adds 32 and each text row in the subclass adds 24.
     */
    public void addPrefHeight(double height) {
        setPrefHeight(this.getPrefHeight() + height);
    }

}
