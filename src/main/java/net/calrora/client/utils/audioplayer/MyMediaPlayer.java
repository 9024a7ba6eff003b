/*
 * Plays an audio file with JavaFX MediaPlayer and ties it to a seconds-based slider, a total-time
 * label and an IAudioPlayer callback. startPlayback, stopPlayback and pausePlayback use the player
 * without a null check, so setFile must run first. Each time the player's status becomes PLAYING,
 * a new thread runs progress, which moves the slider forward by one per second. The slider's value
 * listener and mouse handlers treat larger moves as seeks: they pause, then seek and resume after
 * a delay through TimerExecutor. The flags isMousePressed and isSliderJumped are shared by these
 * handlers and the progress loop, so progress ticks do not overwrite a seek the user started.
 */
package net.calrora.client.utils.audioplayer;

import java.io.File;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.slider.MySlider;

import smile.cti.client.ClientConnector;

public class MyMediaPlayer {

    private final MySlider fx_Slider;
    private final Label fx_lbTotalPlayingTime;
    private Media media;
    private MediaPlayer mediaPlayer;
    /**
     * True from a mouse press that paused playing audio until the delayed resume after release;
     * while it is true, the value listener ignores changes.
     */
    private boolean isMousePressed = false;
    /**
     * True from a jump detected by the value listener until its delayed seek and resume; while it
     * is true, progress loops exit and mouse presses do not pause.
     */
    private boolean isSliderJumped = false;
    private final IAudioPlayer iAudioPlayer;


    public MyMediaPlayer(MySlider fx_Slider, Label fx_lbTotalPlayingTime, IAudioPlayer iAudioPlayer) {
        this.fx_Slider = fx_Slider;
        this.fx_Slider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                // During a drag the release handler does the seek, so intermediate values are
                // ignored here.
                if (isMousePressed)
                    return;

                if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                    // Reaching 0 or the maximum while playing, including progress ticks reaching
                    // the end, schedules a stop and reset 500 ms later.
                    if (newValue.intValue() == 0 || newValue.intValue() == (int) fx_Slider.getMax()) {
                        TimerExecutor.getInstance().setMyAction(() -> {
                            stopPlayback();
                            setTotalTime();
                        }).startWithDelay(500L);
                        return;
                    }
                    // progress moves the value by 1 per tick, so only a change of more than 3
                    // counts as a user jump; for example, 10 to 40 pauses, and 700 ms later the
                    // player seeks to 40 s and resumes.
                    if (Math.abs(newValue.intValue() - oldValue.intValue()) > 3) {
                        isSliderJumped = true;
                       iAudioPlayer.setTimeValue(newValue.intValue() * 1000L);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "---------------------------setTimeValue valueProperty newValue : " + newValue);
                        pausePlayback();
                        TimerExecutor.getInstance().setMyAction(() -> {
                            mediaPlayer.seek(Duration.seconds(newValue.intValue()));
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                            }
                            iAudioPlayer.onStartPlayback();
                            mediaPlayer.play();
                            isSliderJumped = false;
                        }).startWithDelay(700L);
                    }
                } else {
                    // When not playing, a jump only updates the reported time; startPlayback later
                    // seeks to the slider value.
                    if (Math.abs(newValue.intValue() - oldValue.intValue()) > 3)
                        iAudioPlayer.setTimeValue(newValue.intValue() * 1000L);
                }
            }
        });
        this.fx_Slider.setOnMouseReleased(event -> {
            // Only a release that follows a press that paused playback does anything here.
            if (!isMousePressed)
                return;
            if (mediaPlayer != null) {

               // Releasing before the end resumes from the slider position after 700 ms; releasing
               // at the maximum stops and resets instead.
               if (fx_Slider.getValue() < fx_Slider.getMax()) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        mediaPlayer.seek(Duration.seconds(fx_Slider.getValue()));
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "move to value fx_Slider.getValue() = " + fx_Slider.getValue() + " sec max = " + fx_Slider.getMax() + " sec");
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                        iAudioPlayer.onStartPlayback();
                        mediaPlayer.play();
                        isMousePressed = false;
                    }).startWithDelay(700L);
                } else {
                    stopPlayback();
                    setTotalTime();
                }
            }
        });
        this.fx_Slider.setOnMousePressed(event -> {
            if (mediaPlayer != null) {
                // A press while a jump's seek is pending does not pause a second time.
                if (!isSliderJumped && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                    isMousePressed = true;
                    pausePlayback();
                }
            }
        });
        this.fx_Slider.setOnMouseDragged(event -> {
            // The reported time follows the drag in every case except playing without a press;
            // 25.6 s is shown as 25000 ms.
            if (isMousePressed || mediaPlayer == null || mediaPlayer.getStatus() != MediaPlayer.Status.PLAYING) {
                if (fx_Slider.getValue() < fx_Slider.getMax()) {
                    iAudioPlayer.setTimeValue((int) fx_Slider.getValue() * 1000L);
                }
            }
        });

        this.iAudioPlayer = iAudioPlayer;
        this.fx_lbTotalPlayingTime = fx_lbTotalPlayingTime;
    }

    public void setFile(File audiofile) {
        // Only the first call builds the player; later calls keep the existing media, even for a
        // different file.
        if (mediaPlayer == null) {
            media = new Media(audiofile.toURI().toString());
            media.durationProperty().addListener(new ChangeListener<Duration>() {
                @Override
                public void changed(ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) {
                    // The duration becomes known only after the media loads; the max is in seconds
                    // with a fraction, so 90500 ms gives 90.5. The listener then removes itself,
                    // so this runs once.
                    fx_Slider.setMax(newValue.toMillis() / 1000);
                    ClientSingleton.toLog(MyMediaPlayer.this.getClass().getSimpleName(), "durationProperty=" + newValue + " " + newValue.toMillis() + " sec= " + newValue.toSeconds() + " fx_Slider.getMax()=" + fx_Slider.getMax() + " " + newValue.toMillis() / 1000);

                    fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long) newValue.toMillis()));
                    media.durationProperty().removeListener(this);
                }
            });
            mediaPlayer = new MediaPlayer(media);
            mediaPlayer.statusProperty().addListener(statusChangeListener);
            Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
            if (clientConnector.isPresent()) {
                // Volume comes from the connector's Playback level property and falls back to the
                // phone device's level when that property is absent.
                Number playbackLevel = (Number) clientConnector.get().getProperty("Playback level");
                if (playbackLevel == null)
                    playbackLevel = clientConnector.get().getPhoneDevice().getPlaybackLevel();
                mediaPlayer.setVolume(playbackLevel.doubleValue());
            }
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING;
    }

    public void startPlayback() {
        if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING)
            mediaPlayer.pause();

        try {
            Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
            if (clientConnector.isPresent()) {
                Number playbackLevel = (Number) clientConnector.get().getProperty("Playback level");
                if (playbackLevel == null)
                    playbackLevel = clientConnector.get().getPhoneDevice().getPlaybackLevel();
                mediaPlayer.setVolume(playbackLevel.doubleValue());
            }
            if (fx_Slider.getValue() != 0) { // start, then seek to the slider position once playing
                mediaPlayer.play();
                // The handler clears itself on its first call, so later PLAYING events, such as
                // the one after the seek, do not pause again.
                mediaPlayer.setOnPlaying(() -> {
                    mediaPlayer.pause();
                    mediaPlayer.setOnPlaying(null);
                    mediaPlayer.seek(Duration.seconds(fx_Slider.getValue()));
                    iAudioPlayer.onStartPlayback();
                    TimerExecutor.getInstance().start(() -> mediaPlayer.play());
                });
            } else {
                iAudioPlayer.onStartPlayback();
                TimerExecutor.getInstance().start(() -> mediaPlayer.play());
            }
            iAudioPlayer.onStartPlayback();
            TimerExecutor.getInstance().start(() -> mediaPlayer.play());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on a thread started by the status listener and stops when the player leaves PLAYING,
     * when a jump is in progress, or once seconds passes the maximum. seconds is checked before it
     * is incremented, so a max of 5 with a start of 0 ends on the pass that shows 6.
     */
    private synchronized void progress() {
        double seconds = fx_Slider.getValue();

        try {
            while (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING && !isSliderJumped) {
                setTimeValue(seconds);
                if (seconds++ > fx_Slider.getMax()) {
                    stopPlayback();
                    setTotalTime();
                    break;
                }
                // wait releases the monitor, so stopPlayback and pausePlayback can notify and end
                // the one-second pause early, after which the status is checked again.
                wait(1000);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "---------------------------setTimeValue progress interrupted");
    }

    public synchronized void stopPlayback() {

        mediaPlayer.stop();
        iAudioPlayer.onStopPlayback();
        notify();
    }

    public synchronized void pausePlayback() {
        mediaPlayer.pause();
        iAudioPlayer.onStopPlayback();
        notify();
    }

    private void setTimeValue(double seconds) {
        fx_Slider.setValue(seconds);
        // The cast applies to seconds before the multiply, so 7.9 is reported as 7000 ms.
        iAudioPlayer.setTimeValue((int) seconds * 1000L);
    }

    private void setTotalTime() {
        // Resets the slider to the start and reports the end of playback with an elapsed time of
        // zero.
        fx_Slider.setValue(0);
        iAudioPlayer.onEndPlayback();
        iAudioPlayer.setTimeValue(0);
    }

    private final ChangeListener<MediaPlayer.Status> statusChangeListener = new ChangeListener<MediaPlayer.Status>() {
        @Override
        public void changed(ObservableValue<? extends MediaPlayer.Status> observable, MediaPlayer.Status oldValue, MediaPlayer.Status newValue) {

            // Each change into PLAYING, including a resume after a pause or a seek, starts a new
            // progress thread.
            if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                Thread thread = new Thread(() -> progress());
                thread.start();
            }
        }
    };

    public void dispose() {
        if (mediaPlayer != null) {
            // The listener is removed first, so status changes during disposal no longer reach it.
            mediaPlayer.statusProperty().removeListener(statusChangeListener);
            mediaPlayer.dispose();
        }
    }

    public boolean isMediaPlayerCreated() {
        return mediaPlayer != null;
    }

    public void setSliderMaxValue(Duration newValue) {
        // Sets the max directly from a given duration in seconds; nothing happens if the
        // constructor was given no slider.
        if (fx_Slider != null)
            fx_Slider.setMax(newValue.toSeconds());
    }
}
