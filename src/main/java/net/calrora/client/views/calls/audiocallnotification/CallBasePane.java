/*
 * Serves as a base pane for call notification windows. It holds the current LineInfo, lazily
 * builds the answer, hold, mute, hangup and record buttons, and moves its owning Stage. Buttons
 * that act on a call read the line through getLineInfo, so setLineInfo must have run before any of
 * them is clicked. Dragging the header moves the owner window and keeps an attached popup
 * positioned relative to it, while fixCoordinates and setOnFixedCoordinate save and restore a
 * window position. The open* methods ask the application to show a session by sending OPEN_SESSION
 * notifications through ClientSingleton.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallBasePane extends HBox {
    private final Stage owner;

    protected final ICallNotificationPaneResize iCallNotificationPaneResize;
    /**
     * Offset from the cursor to the window origin, captured on mouse press and reused on every
     * drag event.
     */
    private double xOffset;
    private double yOffset;
    private Timer timer;
    private Label lbConnectTimer;
    private CallViewButton holdCallImageButton;
    private CallViewButton muteCallImageButton;
    private CallViewButton hangupCallImageButton;
    private CallViewButton recordCallImageButton;
    private CallViewButton answerCallImageButton;
    private CallViewButton answerVideoCallImageButton;
    private LineInfo lineInfo;
    private VBox fx_MainPane;
    /**
     * A value of -1 means no position has been saved by fixCoordinates yet.
     */
    private double fixedX = -1;
    private double fixedY = -1;

    protected IRingtoneMuteState iRingtoneMuteState;
    /**
     * True until the header is first dragged; while it is true, getFixedPosition returns null.
     */
    private boolean isFirstCallPosition = true;

    public boolean isFirstCallPosition() {
        return isFirstCallPosition;
    }

    public void setFirstCallPosition(boolean firstCallPosition) {
        isFirstCallPosition = firstCallPosition;
    }

    /**
     * Set through setNodeWidth and setNodeHeight; the width is used to centre the child window
     * while dragging.
     */
    private final SimpleIntegerProperty nodeWidth = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty nodeHeight = new SimpleIntegerProperty(0);

    private MyPopupWindow childWindow;
    private boolean isHoldState = false;

    public void setCurrentSize() {
    }

    protected void setNodeWidth(int width) {
        nodeWidth.set(width);
    }

    /**
     * Stores the given height plus 25, so 100 becomes 125.
     */
    protected void setNodeHeight(int height) {
        nodeHeight.set(height + 25);
    }

    /**
     * Replaces all children with the given layout and remembers fx_MainPane, which
     * setBackgroundColor styles, so this must run before setBackgroundColor.
     */
    public void setContent(VBox fx_MainPane, Pane notificationLayout) {
        this.getChildren().clear();
        this.getChildren().add(notificationLayout);
        this.fx_MainPane = fx_MainPane;
    }

    /**
     * Clears the hold flag, shows 00:00 when a timer label exists and cancels any running Timer;
     * null fields are skipped.
     */
    public void clearTimer() {
        isHoldState = false;
        if (lbConnectTimer != null) {
            lbConnectTimer.setText("00:00");
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Created on first call and reused afterwards, with the image path chosen by
     * WhiteLabels.isCustomAnswerButton(). A click answers the current line as audio, marks it
     * non-video and consumes the event so it goes no further.
     */
    public CallViewButton getAnswerCallImageButton() {
        if (answerCallImageButton == null) {
            answerCallImageButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ?
                    "answer_button/callpanel_answer.png" : "call_notification/callpanel_answer.png",
                    event -> {
                        AudioCaller.answerCall(lineInfo);
                        lineInfo.setVideo(false);
                        event.consume();
                    });
        }
        return answerCallImageButton;
    }

    /**
     * Same lazy creation as the audio answer button, but answers with the video flag set to true.
     */
    public CallViewButton getAnswerVideoCallImageButton() {
        if (answerVideoCallImageButton == null) {
            answerVideoCallImageButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ?
                    "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png",
                    event -> {
                        AudioCaller.answerCall(lineInfo, true);
                        event.consume();
                    });
        }
        return answerVideoCallImageButton;
    }

    /**
     * Styles fx_MainPane, so setContent must have been called first.
     */
    public void setBackgroundColor(boolean isHold) {
        if (isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, fx_MainPane);
        } else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_NOTIFICATION_BACKGROUND, fx_MainPane);
        }
    }

    protected LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * A line counts as a conference when it says so or its state is 5; openSession applies the
     * same test.
     */
    protected boolean isConference() {
        return lineInfo.isConference() || (getLineInfo().getState() == 5);
    }

    public void setHoldState(boolean holdState) {
        this.isHoldState = holdState;
    }

    /**
     * The button gets getLineInfo as a method reference rather than the line itself, so a line set
     * later by setLineInfo is seen whenever it is read.
     */
    protected CallViewButton getHoldCallImageButton() {
        if (holdCallImageButton == null) {
            holdCallImageButton = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
        }
        return holdCallImageButton;
    }

    protected CallViewButton getMuteCallImageButton() {
        if (muteCallImageButton == null) {
            muteCallImageButton = CallLineUtils.getMuteCallImageButton();
        }
        return muteCallImageButton;
    }

    protected CallViewButton getHangupCallImageButton() {
        if (hangupCallImageButton == null) {
            hangupCallImageButton = CallLineUtils.getHangupCallImageButton(this::getLineInfo);
        }
        return hangupCallImageButton;
    }

    protected CallViewButton getRecordCallImageButton() {
        if (recordCallImageButton == null) {
            recordCallImageButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
        }
        return recordCallImageButton;
    }

    /**
     * Each on* update runs only once its button has been created; before that there is nothing to
     * refresh.
     */
    protected void onHold() {
        if (holdCallImageButton != null) CallLineUtils.onHoldCall(holdCallImageButton, getLineInfo());
    }

    protected void onMute() {
        if (muteCallImageButton != null) CallLineUtils.onMute(muteCallImageButton);
    }

    /**
     * The button is refreshed from getLineInfo(); neither the lineInfo nor the isRecording
     * argument is read here.
     */
    protected void onRecordCall(LineInfo lineInfo, boolean isRecording) {
        if (recordCallImageButton != null) CallLineUtils.onRecordCall(recordCallImageButton, getLineInfo());
    }

    public CallBasePane(Stage window, ICallNotificationPaneResize iCallNotificationPaneResize) {
        this.owner = window;
        this.iCallNotificationPaneResize = iCallNotificationPaneResize;
    }

    public void getNumber(Label label, Pane parent) {
        getNumber(label, parent, false);
    }

    public void getNumber(Label label, Pane parent, boolean isMultiline) {
        CallLineUtils.getNumber(getLineInfo(), label, parent, isMultiline);
    }

    public String getNumber() {
        return CallLineUtils.getNumber(getLineInfo());
    }

    public void setChildWindow(MyPopupWindow childWindow) {
        this.childWindow = childWindow;
    }

    /**
     * Saves the owner window's current position for setOnFixedCoordinate to restore.
     */
    public void fixCoordinates() {
        fixedX = owner.getX();
        fixedY = owner.getY();
    }

    public void setOnFixedCoordinate() {
        // Only fixedX is checked, since fixCoordinates always saves both values together.
        if (fixedX != -1) {
            owner.setX(fixedX);
            owner.setY(fixedY);
        }
    }

    /**
     * Null means the header has not been dragged since the first-call position; otherwise the
     * owner window's current coordinates are returned.
     */
    public Pair<Double, Double> getFixedPosition() {
        if (isFirstCallPosition())
            return null;
        return new Pair<>(owner.getX(), owner.getY());
    }

    protected void setX(double x) {
        owner.setX(x);
    }

    protected void setY(double y) {
        owner.setY(y);
    }

    protected double getX() {
        return owner.getX();
    }

    protected double getY() {
        return owner.getY();
    }

    /**
     * Reads SHOW_POPUP as an Integer and returns 0 when it is null. Optional.get is called
     * directly, so a client connector must be present or NoSuchElementException is thrown.
     */
    public static int getCallViewNotificationMode() {
        return null != (Integer) ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP) ?
                (Integer) ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP) : 0;
    }

    protected void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public Pane setLineInfoParameters() {
        return null;
    }

    public int getNodeWidth() {
        return nodeWidth.get();
    }

    public int getNodeHeight() {
        return nodeHeight.get();
    }

    /**
     * Example: a window at x 500 and a press at screen x 620 give an xOffset of -120, so dragging
     * to 700 moves the window to 580.
     */
    protected void initDraggedListener(HBox callHeaderPane) {
        callHeaderPane.setOnMousePressed(event -> {
            xOffset = owner.getX() - event.getScreenX();
            yOffset = owner.getY() - event.getScreenY();
        });

        callHeaderPane.setOnMouseDragged(event -> {
            // The first drag ends the first-call position, so getFixedPosition starts returning
            // coordinates.
            if (isFirstCallPosition)
                setFirstCallPosition(false);

            owner.setX(event.getScreenX() + xOffset);
            owner.setY(event.getScreenY() + yOffset);

            // Keep the attached child window centred on the pane while dragging
            if (childWindow != null) {
                Stage childWindowStage = childWindow.getStage();
                double x;
                x = event.getScreenX() + xOffset;
                // Example: a node width of 300 and a child width of 200 put the child 50 px right
                // of the window's x.
                x += ((getNodeWidth() - childWindowStage.getWidth()) / 2);
                childWindowStage.setX(x);
                // Up style places the child directly above the window; otherwise it goes below
                // this pane with a 15 px gap.
                if (childWindow.isUpStyle()) {
                    childWindowStage.setY(event.getScreenY() - childWindowStage.getHeight() + yOffset);
                } else {
                    double y = event.getScreenY() + CallBasePane.this.getHeight() + yOffset + 15;
                    childWindowStage.setY(y);
                }
            }
        });
    }

    /**
     * Does nothing without a line or session, and also skips non-group sessions whose line counts
     * as a conference. Otherwise it asks for the session to be opened with tab 4.
     */
    public void openSession() {
        if (getLineInfo() == null) {
            return;
        }
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        if (sessionInfo != null) {
            if (!sessionInfo.isGroup() && (getLineInfo().isConference() || (getLineInfo().getState() == 5))) {
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", getLineInfo().getSessionInfo());
            data.put("tab", 4);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        }
    }

    /**
     * Requires lineInfo to be set. Opens the session in call-history mode, then moves focus to the
     * main parent window.
     */
    public void openHistoryViewer() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", lineInfo.getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_CALL_HISTORY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * Same flow as openHistoryViewer, but the session opens in activity mode.
     */
    public void openCallActivityViewer() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", lineInfo.getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_ACTIVITY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    protected void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
    }

    protected void setRingtoneMuteState() {
    }
}
