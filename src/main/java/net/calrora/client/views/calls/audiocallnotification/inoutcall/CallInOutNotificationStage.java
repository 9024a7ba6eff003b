/*
 * Hosts the notification pane in a single transparent, undecorated window that is created and
 * shown once, off screen, and is then toggled by the showing property. initView puts the pane,
 * rebuilt for a line, into the root; setShowing(true) centers and raises the window, and
 * setShowing(false) moves it back to -500,-500. The pane calls onResize through
 * ICallNotificationPaneResize to apply its stored size. Keyboard accelerators on the scene answer
 * or drop the active line.
 */
package net.calrora.client.views.calls.audiocallnotification.inoutcall;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class CallInOutNotificationStage implements ICallNotificationPaneResize {

    private final HBox rootPane;
    private final Stage mainStage;

    private final CallInOutNotificationPane inoutCallStage;

    private final SimpleBooleanProperty showing = new SimpleBooleanProperty();

    public void setMuting(boolean muting) {
        inoutCallStage.setMuting(muting);
    }

    public boolean isMuting() {
        return inoutCallStage.isMuting();
    }

    public CallInOutNotificationStage(IRingtoneMuteState iRingtoneMuteState) {

        mainStage = new Stage();
        rootPane = new HBox();
        rootPane.setStyle("-fx-background-color:transparent;" +
                "-fx-border-radius: 8 8 8 8;\n" +
                "    -fx-background-radius: 8 8 8 8;" +
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");

        inoutCallStage = new CallInOutNotificationPane(mainStage, this, iRingtoneMuteState);

        // JavaFX only accepts initStyle, initModality and initOwner before a window is first
        // shown, so all three come before mainStage.show().
        mainStage.initStyle(StageStyle.TRANSPARENT);
        mainStage.initModality(Modality.NONE);

        // An invisible, zero-sized utility stage serves as the owner of the notification window;
        // it is only shown on Windows.
        Stage primaryStage = new javafx.stage.Stage();
        primaryStage.initStyle(javafx.stage.StageStyle.UTILITY);
        primaryStage.setOpacity(0);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) primaryStage.show();
        mainStage.initOwner(primaryStage);

        Scene scene = new Scene(rootPane, 10, 10);
        scene.setFill(Color.TRANSPARENT);
        mainStage.setScene(scene);
        // Passing -1 asks for the root's minimum size without any constraint in the other
        // dimension.
        mainStage.setMinWidth(rootPane.minWidth(-1));
        mainStage.setMinHeight(rootPane.minHeight(-1));

        // keep the stage off screen until shown
        mainStage.setX(-500);
        mainStage.setY(-500);
        // The window is shown right away, off screen and with its content hidden, so displaying it
        // later only needs the showing property to change.
        mainStage.show();
        rootPane.setVisible(false);

        // The listener fires only on an actual change, so setting the same value twice runs it
        // once.
        showing.addListener((ov, oldValue, newValue) -> {
            if (newValue) {
                ClientSingleton.getInstance().toCenterInScreen(mainStage);
                rootPane.setVisible(true);
                mainStage.toFront();
                mainStage.requestFocus();
            } else {
                mainStage.toBack();
                if (rootPane.isVisible()) {
                    rootPane.setVisible(false);
                }
                //hide from user view
                mainStage.setX(-500);
                mainStage.setY(-500);
            }

            // The window stays always-on-top only while it is shown.
            mainStage.setAlwaysOnTop(newValue);
        });

        mainStage.setOnShown((event) -> {
            rootPane.applyCss();
            rootPane.requestFocus();
            mainStage.requestFocus();
        });

        mainStage.setWidth(inoutCallStage.getNodeWidth());
        mainStage.setHeight(inoutCallStage.getNodeHeight());

        /* HOT KEY */
        initHotKey();

        // The property already starts as false, so this set does not trigger the listener; the
        // earlier setX and setY calls are what keep the window off screen.
        showing.set(false); //post init
    }

    public void initView(LineInfo lineInfo, boolean isIncomingCall) {
        // Clearing is needed because getView returns the same pane instance each time, and JavaFX
        // rejects adding a node that is already a child.
        rootPane.getChildren().clear();

        rootPane.getChildren().add(inoutCallStage.getView(isIncomingCall, lineInfo));
    }

    public void hideNotification() {
        if (isShowing()) {
            setShowing(false);
        }
    }

    public boolean isShowing() {
        return showing.get();
    }

    public void setShowing(boolean showing) {
        this.showing.set(showing);
    }

    @Override
    public synchronized boolean onResize() {
        mainStage.setWidth(inoutCallStage.getNodeWidth());
        mainStage.setHeight(inoutCallStage.getNodeHeight());
        return true;
    }

    @Override
    public void relocateOnStartPosition() {
    }

    /**
     * Add HotKey
     */
    private void initHotKey() {
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;

        // Answer: ctrl+up, or shortcut+up on macOS
        final KeyCombination kcAnswerCall = new KeyCodeCombination(KeyCode.UP, isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN);
        // Accelerators fire only while this window's scene has focus, which the showing listener
        // requests when the window appears.
        mainStage.getScene().getAccelerators().put(kcAnswerCall, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            // Answers only when the active line reports state 2; otherwise the key press does
            // nothing.
            if ((lineInfo != null) && (lineInfo.getState() == 2)) {
                AudioCaller.answerCall(lineInfo, false);
            }
        });

        // Drop: ctrl+down, or shortcut+down on macOS
        final KeyCombination kcDropCall = new KeyCodeCombination(KeyCode.DOWN, isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN);
        mainStage.getScene().getAccelerators().put(kcDropCall, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            // Unlike answering, dropping applies to any non-null active line, whatever its state.
            if (lineInfo != null) {
                AudioCaller.dropCall(lineInfo);
            }
        });
    }

    /**
     * Forwards to the pane so the mute button shows its muted image.
     */
    public void setRingtoneMuteState() {
        inoutCallStage.setRingtoneMuteState();
    }
}
