/*
 * Shows an audio message as one row: a 32 px play/pause button that shares a stack with a progress
 * indicator, an elapsed-time label, a slider and a total-time label. The constructor ends by
 * calling bind. If the file is still loading, bind starts a 50 ms polling timer that shows the
 * progress indicator in place of the button. If the file is already on disk, bind creates a
 * short-lived MediaPlayer only so the total duration can be read into its label. Pressing the
 * button plays the local file, or registers this holder as a transfer listener and requests the
 * file, and transferEnded then starts playback. Playback is handed to MyMediaPlayer, which
 * receives this holder as its IAudioPlayer callback, and UI changes from other threads go through
 * ClientSingleton.runLater.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.audioplayer.MyMediaPlayer;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.slider.MySlider;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class MediaMessageViewerHolder extends HBox implements FileTransferListener, IAudioPlayer, IActionOnRelease {

    private VBox audioMessage;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;
    /**
     * Created in the constructor and set to null by onRelease.
     */
    private MyMediaPlayer myMediaPlayer;
    private FileInfo fileInfo;
    /**
     * Non-null only while the loading poll is scheduled; bind checks it so the poll is not started
     * a second time.
     */
    private Timer timer;
    /**
     * Held only until the media duration is known, then disposed and cleared by the duration
     * listener in bind.
     */
    private MediaPlayer mediaPlayer;

    // Polls the loading progress while the file is still being loaded, then restores the play button
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread, so each UI change is posted to the FX thread.
            if (fileInfo != null && fileInfo.isLoading()) {
                ClientSingleton.getInstance().runLater(() -> {
                    // Removing the button first leaves the progress indicator as the only visible
                    // child of the 32 px stack.
                    fx_spPlaying.getChildren().remove(fx_ivPlaying);
                    // The task fires every 50 ms, and JavaFX rejects adding a node that is already
                    // in a children list, so the indicator is added only once.
                    if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                        fx_spPlaying.getChildren().add(progressIndicator);
                    }
                    progressIndicator.setProgress(fileInfo.getLoadingPercent());
                });
            } else {
                // Loading has finished or fileInfo was cleared, so the task and its timer are
                // stopped. Setting timer to null lets a later bind start a new poll. showDuration
                // then puts the play button back.
                cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                showDuration();
            }
        }
    };

    /**
     * Passed to getCellBackground to choose the button background.
     */
    private final boolean isComment;

    /**
     * Children are added from left to right: button stack, elapsed label, slider, total label. The
     * progress indicator is created here but is only attached while a load or transfer is in
     * progress.
     */
    public MediaMessageViewerHolder(MessageInfo messageInfo, int width, boolean isComment) {
        super();
        setPrefWidth(width);
        setAlignment(Pos.CENTER_LEFT);
        this.isComment = isComment;

        fx_spPlaying = new StackPane();
        HBox.setMargin(fx_spPlaying, new Insets(10, 10, 10, 10));
        getChildren().add(fx_spPlaying);
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setIsRounded(true);
        HBox.setMargin(fx_ivPlaying, new Insets(10, 10, 10, 10));
        fx_spPlaying.getChildren().add(fx_ivPlaying);

        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbPlayingTime);


        // The slider takes whatever width the labels and button leave, and it is given to
        // MyMediaPlayer.
        MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(event -> onPlayAction());

        progressIndicator = new ProgressIndicator(0.0);
        progressIndicator.setMaxWidth(32.0);
        progressIndicator.setMaxHeight(32.0);

        if (myMediaPlayer == null) {
            // The player is given the slider, the total-time label and this holder as its
            // callback.
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        // bind must run after every control exists, because it sets their text and the button
        // background.
        bind(messageInfo);

        setPrefHeight(32);

    }

    /**
     * Three cases. With no player yet, play the local file if it exists, or else request a
     * download and let transferEnded start playback. With a player that is not playing, start or
     * resume it. Otherwise, pause.
     */
    private void onPlayAction() {
        if (!myMediaPlayer.isMediaPlayerCreated()) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            File file = null;
            try {
                // An exception from getFile is printed, and file stays null, which sends the code
                // down the download path.
                file = optionalClientConnector.get().getFile(fileInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (file != null && file.exists()) {
                myMediaPlayer.setFile(file);
                myMediaPlayer.startPlayback();
            } else {
                // The listener is registered before loadFile so that the started, progress and
                // ended callbacks of this transfer reach the holder.
                fileInfo.addTransfrerListener(this);
                optionalClientConnector.get().loadFile(fileInfo);
            }
        } else if (!myMediaPlayer.isPlaying()) {
            myMediaPlayer.startPlayback();
        } else {
            myMediaPlayer.pausePlayback();
        }
    }

    public void transferStarted(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> fx_spPlaying.getChildren().add(progressIndicator));
    }

    public void transferProgress(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> progressIndicator.setProgress(fileInfo.getLoadingPercent()));
    }

    /**
     * Stores the fileInfo from the callback and unregisters, so a later transfer of the same file
     * does not trigger playback again.
     */
    public void transferEnded(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        fileInfo.removeTransfrerListener(this);
        try {
            // Puts the play button back in place of the progress indicator before playback starts.
            showDuration();
            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                final File file = optionalClientConnector.get().getFile(fileInfo);
                if (file != null) {
                    myMediaPlayer.setFile(file);
                    myMediaPlayer.startPlayback();
                } else {
                    // Shows the localized "call_record_not_found" alert when the connector cannot
                    // resolve the file.
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("call_record_not_found"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the progress indicator out for the play button on the FX thread. It does not touch the
     * time labels.
     */
    private void showDuration() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_spPlaying.getChildren().remove(progressIndicator);
            if (!fx_spPlaying.getChildren().contains(fx_ivPlaying)) {
                fx_spPlaying.getChildren().add(fx_ivPlaying);
            }
        });
    }

    @Override
    public void onStartPlayback() {
    }

    @Override
    public void onStopPlayback() {
    }

    @Override
    public void onEndPlayback() {
        // When playback ends, calls setSelectedImage on the button on the FX thread.
        ClientSingleton.getInstance().runLater(fx_ivPlaying::setSelectedImage);
    }

    @Override
    public void setTimeValue(long time) {
        // Formats the value with getTimeDuration and shows it in the elapsed label.
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(time)));
    }

    /**
     * Stops the player only if it is playing and disposes it only if a player was created. The
     * fields are then nulled, so the holder no longer holds the player, indicator or file.
     */
    @Override
    public void onRelease() {
        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }
            if (myMediaPlayer.isMediaPlayerCreated()) {
                myMediaPlayer.dispose();
            }
            myMediaPlayer = null;
        }
        progressIndicator = null;
        fileInfo = null;
    }

    /**
     * messageInfo must be a FileInfo, because the cast throws ClassCastException otherwise. Both
     * time labels are reset to 00:00 first.
     */
    private void bind(MessageInfo messageInfo) {

        fx_ivPlaying.setBackgroundColor(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));

        fileInfo = (FileInfo) messageInfo;

        fx_lbPlayingTime.setText("00:00");
        fx_lbTotalPlayingTime.setText("00:00");
        if (fileInfo.isLoading()) {
            if (timer == null) {
                timer = new Timer();
                // First run is immediate, then the task repeats every 50 ms.
                timer.schedule(loadingTimerTask, 0L, 50L);
            }
        } else {
            try {
                File audioFile = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);

                if (audioFile != null && audioFile.exists()) {

                    Media media = new Media(audioFile.toURI().toString());
                    // The duration is only filled in once a MediaPlayer loads the media. The
                    // listener writes it to the total label, for example newValue of 65000 ms
                    // gives getTimeDuration(65000). It then disposes the helper player and removes
                    // itself, so it runs once.
                    media.durationProperty().addListener(new ChangeListener<Duration>() {
                        @Override
                        public void changed(final ObservableValue<? extends Duration> observable, final Duration oldValue, final Duration newValue) {
                            fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long) newValue.toMillis()));
                            if (mediaPlayer != null) {
                                mediaPlayer.dispose();
                                mediaPlayer = null;
                            }
                            media.durationProperty().removeListener(this);
                        }
                    });

                    // The player is created after the listener is attached so the first duration
                    // change is not missed.
                    mediaPlayer = new MediaPlayer(media);

                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

}
