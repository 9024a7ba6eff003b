/*
 * Records a short audio clip in a popup and then sends it into a chat session or, when no session
 * is given, sets it as the voicemail prompt. Pressing the circle or the microphone icon calls
 * action, which toggles recording. Starting runs the recorder, a MicTest task that feeds the
 * capture level into the progress bar, a half-second timer and a pulsing circle; stopping undoes
 * these. Whether the fade transition is stopped serves as the recording flag for action, the send
 * button and the close button. The send button stops an active recording first and then hands the
 * file to a pool thread. The constructor shows the popup, so creating the pane displays it.
 */
package net.calrora.client.views.audiomessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audiorecorder.VoiceMessageRecorder;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;

import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;

public class AudioMessagePane extends VBox {

    private final int paneWidth = 300;
    private final int paneHeight = 300;

    private final Circle smallCircle = new Circle();
    private final Circle bigCircle = new Circle();
    /**
     * Null selects voicemail-prompt mode, which changes both the header title and where the send
     * button delivers the file.
     */
    private final SessionInfo sessionInfo;

    private FadeTransition fadeTransition;
    private MyPopupWindow myPopupWindow;
    private Timeline timeline;
    private Label timerLabel;
    private long startTime = 0;
    /**
     * Created lazily and set back to null when a running test is stopped, so each recording gets a
     * new task; a JavaFX Task can run only once.
     */
    private MicTest mtest;
    private ByteArrayOutputStream outputStream;
    private ProgressBar fx_pbRecordIndicator;
    private VoiceMessageRecorder voiceMessageRecorder;
    /**
     * Passed unchanged to sendVoiceMessage.
     */
    private final int currentMessageType;

    /**
     * With no session and type 0, the pane works in voicemail-prompt mode.
     */
    public AudioMessagePane() {
        this(null, 0);
    }

    public AudioMessagePane(SessionInfo sessionInfo, final int currentMessageType) {
        this.sessionInfo = sessionInfo;
        this.currentMessageType = currentMessageType;
        initComponents();
    }

    /**
     * The footer must be built here because getFooter assigns timerLabel and fx_pbRecordIndicator,
     * which timerTick and action use later.
     */
    private void initComponents() {
        setMaxWidth(paneWidth);
        setMaxHeight(paneHeight);

        StackPane header = getHeader();
        header.prefWidthProperty().bind(widthProperty());

        HBox footer = getFooter();
        footer.prefWidthProperty().bind(widthProperty());

        String color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);

        // Fades between 0.2 and 0.7 opacity and back, so one full pulse takes 2 seconds; only
        // action starts and stops it.
        fadeTransition = new FadeTransition(new Duration(1000), bigCircle);

        fadeTransition.setFromValue(0.2);
        fadeTransition.setToValue(0.7);
        fadeTransition.setAutoReverse(true);
        fadeTransition.setCycleCount(Timeline.INDEFINITE);

        smallCircle.setRadius(60);
        // In the dark theme the circle takes the theme's base colour, otherwise a fixed light
        // colour.
        smallCircle.setFill(Color.web(Theme.getInstance().isDarkTheme() ? color : "#d9e0ef"));
        ClientSingleton.getInstance().setMouseCursor(smallCircle);
        smallCircle.setOnMousePressed(event -> {
            action();
        });

        bigCircle.setRadius(90);
        bigCircle.setFill(Color.web(Theme.getInstance().isDarkTheme() ? color : "#d9e0ef"));
        // Hidden until a recording starts.
        bigCircle.setOpacity(0);

        MyImageView myImageView = new MyImageView(18, 18);
        myImageView.setImage("chat/bottompane/audio_message.png");
        myImageView.setOnMousePressed(event -> {
            action();
        });
        ClientSingleton.getInstance().setMouseCursor(myImageView);


        StackPane stackPane = new StackPane();
        stackPane.setAlignment(Pos.CENTER);
        // Added first so the big circle is drawn behind the small circle and the icon.
        stackPane.getChildren().addAll(bigCircle, smallCircle, myImageView);

        VBox.setMargin(stackPane, new Insets(10, 0, 10, 0));
        setPadding(new Insets(10, 20, 10, 20));
        getChildren().addAll(header, stackPane, footer);

        // Ticks twice a second, so the label updates within half a second of each whole second.
        timeline = new Timeline(new KeyFrame(Duration.seconds(.5), event -> timerTick(), new KeyValue[0]));
        timeline.setCycleCount(Animation.INDEFINITE);

        myPopupWindow = MyPopupWindow.getNewInstance(this);
        myPopupWindow.show();
    }

    /**
     * Formats elapsed time since the first tick as mm:ss; hours are removed but not shown. For
     * example, 75,500 ms gives 1 minute and 15,500 ms left, so the label shows "01:15".
     */
    private void timerTick() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long millis = System.currentTimeMillis() - startTime;
        long hours = millis / (1000 * 60 * 60);
        millis -= hours * (1000 * 60 * 60);
        long minutes = millis / (1000 * 60);
        millis -= minutes * (1000 * 60);
        long seconds = millis / 1000;
        timerLabel.setText((minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds));
    }

    /**
     * Stops an active recording or starts a new one, depending on whether the fade transition is
     * running.
     */
    private void action() {
        // Calls get on the connector Optional directly, so this path needs a connector to be
        // present.
        PhoneDevice device = ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice();
        if (mtest == null) {
            mtest = new MicTest();
        }
        if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
            // Clears the flag that ends MicTest's loop, unbinds the bar so it can be set to 0, and
            // turns off the capture test.
            if (mtest.running) {
                mtest.running = false;
                fx_pbRecordIndicator.progressProperty().unbind();
                device.setAudioCaptureTest(false);
                fx_pbRecordIndicator.setProgress(0);
                mtest = null;
            }
            // A failure to stop is only printed, and the UI still returns to its idle state below.
            try {
                voiceMessageRecorder.stopRecord();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fadeTransition.stop();
            timeline.stop();
            bigCircle.setOpacity(0);
        } else {
            try {
                // Any earlier binding is released so the bar follows only the current task's
                // progress.
                fx_pbRecordIndicator.progressProperty().unbind();
                fx_pbRecordIndicator.progressProperty().bind(mtest.progressProperty());

                // One recorder is created on first use and reused for later recordings.
                if (voiceMessageRecorder == null) {
                    voiceMessageRecorder = new VoiceMessageRecorder(ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice());
                }
                voiceMessageRecorder.startRecord();
                // MicTest runs on its own thread; Task.updateProgress passes the values to the FX
                // thread.
                new Thread(mtest).start();
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.getMessage());
            }
            // The animations start even when starting the recorder threw, after the alert has been
            // shown.
            bigCircle.setOpacity(0.2);
            timeline.play();
            fadeTransition.play();
        }
    }

    /**
     * Builds the timer label, level bar and send button, and stores the first two in fields.
     */
    private HBox getFooter() {
        HBox hBox = new HBox();
        hBox.setPrefHeight(30);
        hBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        timerLabel = new Label();
        timerLabel.setText("00:00");
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, timerLabel);

        fx_pbRecordIndicator = new ProgressBar();
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbRecordIndicator);
        fx_pbRecordIndicator.setProgress(0);
        fx_pbRecordIndicator.setPrefHeight(6);

        HBox indicator = new HBox();
        indicator.setPrefHeight(30);
        indicator.setAlignment(Pos.CENTER);
        HBox.setHgrow(indicator, Priority.ALWAYS);
        // The bar is 40 pixels narrower than its box.
        fx_pbRecordIndicator.prefWidthProperty().bind(indicator.widthProperty().subtract(40));
        indicator.getChildren().add(fx_pbRecordIndicator);

        HBox button = new HBox();
        button.setPrefHeight(30);
        button.setAlignment(Pos.CENTER);
        button.setMinWidth(80);
        ImageButton imageButton = new ImageButton();
        imageButton.setSize(20, 20);
        imageButton.setImagePath("chat/dark_send.png");
        imageButton.setBackgroundColor("transparent");
        // A running recording is stopped first so the file is finished before it is sent.
        imageButton.addMouseEventHandler(event -> {
            if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
                action();
            }
            // With no recorder nothing was recorded, and the handler only closes the popup.
            if (voiceMessageRecorder != null) {
                try {
                    File file = voiceMessageRecorder.getFile();
                    if (file != null && file.exists()) {
                        // Sending runs on a pool thread so the FX thread is not held up by the
                        // network call.
                        MyThreadPoolManager.getInstance().execute(() -> {
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                if (sessionInfo != null) {
                                    try {
                                        // A session with status 0 or lower that can take SMS gets
                                        // the file as SMS/MMS; any other session gets a voice
                                        // message of currentMessageType.
                                        if (sessionInfo.getStatus() <= 0 && sessionInfo.canSMS()) {
                                            AudioCaller.sendSmsMms(sessionInfo, file, false);
                                        } else {
                                            clientConnector.sendVoiceMessage(file, sessionInfo, currentMessageType);
                                        }
                                    } catch (Exception smsException) {
                                        smsException.printStackTrace();
                                        ClientSingleton.getInstance().showAlert(smsException.getMessage());
                                    }
                                } else {
                                    try {
                                        clientConnector.setVoicemailPrompt(file);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ClientSingleton.getInstance().showAlert(e.getMessage());
                                    }
                                }
                            });
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The popup closes in every case, including when no file exists.
            myPopupWindow.hide();
        });
        button.getChildren().add(imageButton);

        hBox.getChildren().addAll(timerLabel, indicator, imageButton);

        return hBox;
    }

    private StackPane getHeader() {
        StackPane stackPane = new StackPane();
        stackPane.setPrefHeight(30);
        stackPane.setAlignment(Pos.CENTER);
        HBox.setHgrow(stackPane, Priority.ALWAYS);


        Label title = new Label();
        // The title key depends on the mode chosen by sessionInfo.
        title.setText(ClientSingleton.getInstance().getString(sessionInfo != null ? "audio_message" : "settings_pbx_voice_rec_sbj2"));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, title);
        title.setAlignment(Pos.CENTER);

        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setSize(20, 20);
        closeImageButton.setBackgroundColor("transparent");
        // Closing hides the popup and stops an active recording, but does not send the file.
        closeImageButton.addMouseEventHandler(event -> {
            myPopupWindow.hide();
            if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
                action();
            }
        });
        closeImageButton.requestFocus();
        StackPane.setAlignment(closeImageButton, Pos.CENTER_RIGHT);

        HBox titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(titleBox, Priority.ALWAYS);
        titleBox.getChildren().add(title);

        stackPane.getChildren().addAll(titleBox, closeImageButton);

        return stackPane;
    }

    /**
     * Polls the phone device's capture level every 100 ms and reports it as progress out of
     * maxValue. For example, a level of 500 fills a quarter of the bar.
     */
    class MicTest extends Task<Void> {

        /**
         * Volatile because action clears it on the FX thread while call reads it on the task
         * thread.
         */
        volatile boolean running = true;
        int maxValue = 2000;

        @Override
        protected Void call() throws Exception {
            // The holder lets the lambda set the device, since a lambda cannot assign a local
            // variable.
            AtomicReference<PhoneDevice> deviceAtomicReference = new AtomicReference<>();
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                deviceAtomicReference.set(clientConnector.getPhoneDevice());
            });

            while (running) {
                float level = deviceAtomicReference.get().getAudioCaptureLevel();
                updateProgress(level, maxValue);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            // Resets the bar to empty once the loop ends.
            updateProgress(0, maxValue);
            return null;
        }
    }
}
