/*
 * Shows one call line as a vertical box whose single child is either a compact or a big line pane,
 * and keeps that choice, the background and the active-line registration in step with the line's
 * state. Line events arrive through stateChanged, are queued through the client's runLater, and
 * onStateChanged switches on the state number. From that it picks setViewPane or setHoldPane,
 * starts or stops the line timer, notifies the USB device and adds or removes this pane through
 * the ILineListener. The two child panes are created lazily, cached and handed this object, which
 * supplies the mouse handler and the session-opening methods. The bigViewMode property re-runs the
 * pane choice whenever the view mode is switched.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.usb.IUsbNotification;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class LineInfoPane extends VBox implements LineEventListener, ICallPanesVisibility, ILineInfoPaneListener {
    private final String TAG = "LineListener";
    private final ILineListener iLineListener;
    /**
     * Values of currentViewState; the pane is added to the active-line list only while this is
     * NOT_ADDED, so add and remove calls are never repeated.
     */
    public final int VIEW_STATE_NOT_ADDED_TO_PARENT = 0;
    public final int VIEW_STATE_ADDED_TO_PARENT = 1;
    private int currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
    private final LineInfo lineInfo;
    /**
     * The child currently shown, one of the two cached panes or the test pane; it stays null until
     * a state change or initTestPane picks one.
     */
    private CallLinePaneBase firstLine;
    private CallLinePaneBase simpleLineViewPane;
    private CallLinePaneBase bigLineViewPane;
    private AnimationTimer memTimer;
    /**
     * Listeners told of every handled state change after the pane has been updated; at most one is
     * kept per simple class name.
     */
    private final List<ICallLineState> iCallLineState = new ArrayList<>();

    public void addCallLineStateListener(ICallLineState iCallLineState) {
        // Any listener whose class has the same simple name is dropped before adding, so
        // registering a fresh instance of the same listener class replaces the old one instead of
        // stacking duplicates.
        this.iCallLineState.removeIf(icallLineState -> icallLineState.getClass().getSimpleName().equals(iCallLineState.getClass().getSimpleName()));
        this.iCallLineState.add(iCallLineState);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "this.lineInfo=" + lineInfo + " this.iCallLineState =  " + this.iCallLineState.size());
    }


    private Label fx_lbCallTrunk;
    private IUsbNotification usbNotification;
    private HBox mergeHBox;
    public static final int LINE_HEIGHT = 40;
    /**
     * True selects the big pane and false the compact one.
     */
    private final SimpleBooleanProperty bigViewMode;

    public LineInfoPane(LineInfo lineInfo, ILineListener iLineListener, int currentViewPaneMode) {
        this.lineInfo = lineInfo;
        this.iLineListener = iLineListener;
        // initPane runs first so the default background and fixed width are in place before any
        // line event.
        initPane();
        // Any non-zero mode starts in big view; for example 0 gives compact and 1 gives big.
        bigViewMode = new SimpleBooleanProperty(currentViewPaneMode != 0);
        // Fires only when the value actually changes; a line in state 4 goes through setHoldPane,
        // which ignores the client view mode, and every other state goes through setViewPane.
        bigViewMode.addListener((observable, oldValue, newValue) -> {
            if (getLineInfo() == null) {
                return;
            }
            if (getLineInfo().getState() == 4) {
                setHoldPane();
            } else {
                setViewPane();
            }
        });
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    public void invalidateLinePane() {
        // Only the two known pane types are refreshed; with no pane chosen yet, nothing happens.
        if (firstLine instanceof CallLineBigNotificationPane) {
            ((CallLineBigNotificationPane) firstLine).invalidateLinePane();
        } else if (firstLine instanceof SimpleCallLinePane) {
            ((SimpleCallLinePane) firstLine).invalidateLinePane();
        }
    }

    @Override
    public void stateChanged(LineInfo lineInfo) {
        // The handling is queued through the client's runLater rather than done inside the
        // listener callback.
        ClientSingleton.getInstance().runLater(() -> onStateChanged(lineInfo));
    }


    private void onStateChanged(LineInfo lineInfo) {
        if (this.getLineInfo() == null) return;
        // Events for other lines are ignored by comparing hash codes, and nothing at all is done
        // while the main view model reports system sleep.
        if (this.getLineInfo().hashCode() == lineInfo.hashCode() && !ClientSingleton.getInstance().getMainViewModel().isSystemSleep()) {
            ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + this.getLineInfo() + " stateChanged line=" + this.getLineInfo().getName() + "\n" +
                    "state=" + this.getLineInfo().getState() + " video 1=" + this.getLineInfo().isVideoEnabled() + " video 2=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(this.getLineInfo()) + " parties=" + lineInfo.getContacts() + "\n" +
                    "lineInfo.getDescription()=" + this.getLineInfo().getDescription() + " currentViewState =" + currentViewState);
            switch (this.getLineInfo().getState()) {
                case 0:
                case 8:
                case 18: {
                    // States 0, 8 and 18 clear the video flag and take the line out of the active
                    // list; once no working line remains, the USB device is told of the disconnect
                    // and a mute left on the connector is switched off.
                    ClientSingleton.getInstance().setMyVideoEnabledFlag(this.getLineInfo(), false);
                    int lineCount = AudioCaller.getWorkingLinesCount();
                    if (lineCount == 0) {
                        if (usbNotification != null) usbNotification.onDisconnectCall();
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                            if (clientConnector.getMute()) {
                                AudioCaller.setMute(false);
                            }
                        });
                        ClientSingleton.memoryReport();
                    }
                    // Removal happens only once; a hang-up click may already have set NOT_ADDED,
                    // in which case only the timer is stopped here.
                    if (this.currentViewState == VIEW_STATE_ADDED_TO_PARENT) {
                        this.currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
                        iLineListener.removeFromActiveLine(this);
                        firstLine.removeMenu();
                    }
                    LineTimer.getInstance().stopConnectLine(this.getLineInfo());
                    break;
                }
                case 1:
                case 2:
                    // States 1 and 2 copy the line's video setting into the client flag and tell
                    // the USB device about the call when it is the only working line, passing true
                    // only for state 2, then fall through to show the pane.
                    ClientSingleton.getInstance().setMyVideoEnabledFlag(this.getLineInfo(), this.getLineInfo().isVideoEnabled());
                    if (AudioCaller.getWorkingLinesCount() == 1) {
                        if (usbNotification != null) usbNotification.onPresentCall(this.getLineInfo().getState() == 2);
                    }
                    // falls through to show the line pane
                case 3:
                case 10:
                case 15: {
                    // States 10 and 15 only refresh the call info of the pane already shown;
                    // states 1, 2 and 3 choose the pane through setViewPane, and state 3 also
                    // starts the line timer.
                    if (this.getLineInfo().getState() == 15 || this.getLineInfo().getState() == 10) {
                        invalidateCallLineView();
                    }else {
                        setViewPane();
                        if (this.getLineInfo().getState() == 3) {
                            LineTimer.getInstance().startConnectLine(this.getLineInfo());
                        }
                    }
                    // The connected notice is sent for states 3, 10 and 15 only, and only while
                    // exactly one line is working.
                    if (this.getLineInfo().getState() != 2 && this.getLineInfo().getState() != 1) {
                        int lineCount = AudioCaller.getWorkingLinesCount();
                        if (lineCount == 1) {
                            if (usbNotification != null) usbNotification.onConnectedCall();
                        }
                    }
                    // Registers with the listener once per visit, guarded by currentViewState.
                    if (this.currentViewState != VIEW_STATE_ADDED_TO_PARENT) {
                        iLineListener.addToActiveLine(this);
                        this.currentViewState = VIEW_STATE_ADDED_TO_PARENT;
                    }
                    break;
                }
                // States 4 and 16 both use the hold layout, but only state 4 turns on the hold
                // background and hold flag below.
                case 4:
                case 16: {
                    setHoldPane();
                    break;
                }
                case 5: {
                    invalidateCallLineView();
                    break;
                }
            }
            // Runs for every state, including ones the switch does not handle, so a line leaving
            // state 4 gets the normal background back.
            setBackgroundColor(this.getLineInfo().getState() == 4);
            // firstLine is still null if the first event was a state that never picks a pane, such
            // as 0.
            if (firstLine != null) {
                firstLine.setHoldState(this.getLineInfo().getState() == 4);
            }
            if (this.getLineInfo().getState() == 3) {
                iLineListener.connectedLineState();
            }
            // Each listener gets the line in registration order with a 150 ms pause after each
            // one; an exception from one listener is printed and the rest still run.
            for (ICallLineState ics : iCallLineState) {
                try{
                    ics.setLineViewState(this.getLineInfo());
                    Thread.sleep(150);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * The big pane is chosen only when bigViewMode is on, the line state is neither 1 nor 2 and
     * the client's current view mode is non-zero; otherwise the compact pane is used. For example,
     * in big mode a line in state 1 still shows the compact pane until it reaches state 3. Panes
     * are built once and reused, the call info is always refreshed, and the children are replaced
     * and the parent laid out only when the shown pane actually changes.
     */
    private void setViewPane() {
        boolean isInvalidated = false;
        ClientSingleton.toLog(TAG, "setViewPane lineInFO: " + this.getLineInfo() + " lineInfo.getState()=" + this.getLineInfo().getState() + " " + bigViewMode.get() + " firstLine=" + firstLine);
        if (bigViewMode.get() && this.getLineInfo().getState() != 2 && this.getLineInfo().getState() != 1 && ClientSingleton.getInstance().getCurrentViewMode() != 0) {
            if (!(firstLine instanceof CallLineBigNotificationPane)) {
                if (bigLineViewPane == null)
                    bigLineViewPane = new CallLineBigNotificationPane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
                firstLine = bigLineViewPane;
                isInvalidated = true;
            }
        } else {
            if (!(firstLine instanceof SimpleCallLinePane)) {
                if (simpleLineViewPane == null)
                    simpleLineViewPane = new SimpleCallLinePane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
                firstLine = simpleLineViewPane;
                isInvalidated = true;
            }
        }
        invalidateCallLineView();
        if (isInvalidated) {
            getChildren().clear();
            getChildren().add(0, firstLine);
            if (getParent() != null) {
                getParent().layout();
            }
        }
    }

    /**
     * Does the same swap as setViewPane, but the choice rests on bigViewMode alone, so a held line
     * shows the big pane even when the client view mode is 0; the parent is not asked for a
     * layout.
     */
    private void setHoldPane() {
        boolean isInvalidated = false;
        if (!bigViewMode.get()) {
            if (!(firstLine instanceof SimpleCallLinePane)) {
                if (simpleLineViewPane == null)
                    simpleLineViewPane = new SimpleCallLinePane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
                firstLine = simpleLineViewPane;
                isInvalidated = true;
            }
        } else {
            if (!(firstLine instanceof CallLineBigNotificationPane)) {
                if (bigLineViewPane == null)
                    bigLineViewPane = new CallLineBigNotificationPane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
                firstLine = bigLineViewPane;
                isInvalidated = true;
            }
        }
        invalidateCallLineView();
        if (isInvalidated) {
            getChildren().clear();
            getChildren().add(0, firstLine);
        }
    }


    /**
     * Refreshes the call info of the shown pane; it needs firstLine to have been set by
     * setViewPane, setHoldPane or initTestPane.
     */
    public void invalidateCallLineView() {
        firstLine.setCallInfo();
    }


    public void setRecording(LineInfo lineInfo, boolean isStopPlay) {
        // Calls meant for another line are dropped, while a pane without a line lets the call
        // through. The notification carrying this line and the flag, under the keys lineInfo and
        // isRecording, is sent before the pane itself is updated.
        if (this.getLineInfo() != null && this.getLineInfo().hashCode() != lineInfo.hashCode()) return;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setRecording lineInfo=" + this.getLineInfo() + " b=" + isStopPlay);
        Map<String, Object> data = new HashMap<>();
        data.put("lineInfo", this.getLineInfo());
        data.put("isRecording", isStopPlay);
        ClientSingleton.getInstance().doNotify(IntentConstants.LINE_INFO_RECORD_LINE, data);
        firstLine.setRecording(this.getLineInfo(), isStopPlay);
    }


    @Override
    public EventHandler<MouseEvent> getMouseHandler() {
        // One handler serves every button that uses it, and the button is told apart by its node
        // id, taken from an ImageView source or otherwise from a MyLabel source. Handled clicks
        // are consumed so parent nodes do not react, and ids not listed leave the event
        // unconsumed.
        return event -> {
            String id;
            if (event.getSource() instanceof ImageView) {
                ImageView imageView = ((ImageView) event.getSource());
                id = imageView.getId();
            } else {
                MyLabel label = ((MyLabel) event.getSource());
                id = label.getId();
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "getMouseHandler=" + id + " lineInfo=" + this.getLineInfo());
            switch (id) {
                case "hbAnswerCall":
                    AudioCaller.answerCall(this.getLineInfo());
                    event.consume();
                    break;
                case "hbVideoCall":
                    AudioCaller.answerCall(this.getLineInfo(), true);
                    event.consume();
                    break;
                case "transferCall":
                    AudioCaller.transferCallTo(this.getLineInfo());
                    event.consume();
                    break;
                case "mergeCall":
                    AudioCaller.joinToConference(this.getLineInfo());
                    event.consume();
                    break;
                case "hbMuteButton":
                    AudioCaller.setMute();
                    event.consume();
                    break;
                case "hbHangupCall":
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "getVideoMode = " + ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getVideoMode() + " lineInfo.isVideoEnabled()=" + this.getLineInfo().isVideoEnabled());
                    AudioCaller.dropCall(this.getLineInfo());
                    // The pane is removed at once rather than on the line's end state;
                    // onStateChanged then sees NOT_ADDED and skips its own removal.
                    if (this.currentViewState == VIEW_STATE_ADDED_TO_PARENT) {
                        iLineListener.removeFromActiveLine(this);
                        this.currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
                    }
                    event.consume();
                    break;
                case "hbAddUserToConference":
                    // After adding a participant the case falls through, so this line also becomes
                    // the active line as a hold click would.
                    ClientSingleton.getInstance().addParticipantToCall(this.getLineInfo(), true, true);
                    event.consume();
                    // falls through to make this line active
                case "hbHoldCall":
                    AudioCaller.setActiveLine(this.getLineInfo());
                    event.consume();
                    break;
            }
        };
    }

    /**
     * Applies the theme's hold or normal call background to this box.
     */
    public void setBackgroundColor(boolean isHold) {
        if (isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, this);
        } else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        }
    }

    /**
     * Fixes the width at 290 and sets the margin this box gets inside a parent VBox.
     */
    private void initPane() {
        setBackgroundColor(false);
        setMaxWidth(290);
        setMinWidth(290);
        VBox.setMargin(this, new Insets(3, 8, 3, 0));
        setAlignment(Pos.CENTER_LEFT);
    }

    @Override
    public void openSession() {
        SessionInfo sessionInfo = this.getLineInfo().getSessionInfo();
        if (sessionInfo == null) return;
        // Nothing opens when the line has no session, or when a non-group session belongs to a
        // conference line or a line in state 5; group sessions with a session always open.
        if (!sessionInfo.isGroup() && (this.getLineInfo().isConference() || this.getLineInfo().getState() == 5)) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * Works like openSession without its checks, adding a mode that asks for the call history;
     * openCallActivityViewer does the same with the activity mode.
     */
    @Override
    public void openHistoryViewer() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", this.getLineInfo().getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_CALL_HISTORY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    @Override
    public void openCallActivityViewer() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", this.getLineInfo().getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_ACTIVITY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * Optional; every USB notice in onStateChanged checks it for null first.
     */
    public void setUsbNotification(IUsbNotification usbNotification) {
        this.usbNotification = usbNotification;
    }

    @Override
    public void setCallPanesVisible() {

    }

    @Override
    public void setCallPanesUnVisible() {

    }

    @Override
    public void switchToFilter() {

    }


    /**
     * Logs free, used, total and maximum heap on every animation frame until stopMemInfo stops the
     * timer; used is total minus free, so 512,000,000 total with 200,000,000 free logs
     * 312,000,000.
     */
    private void startMemoInfo() {
        memTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                long free = Runtime.getRuntime().freeMemory();
                long total = Runtime.getRuntime().totalMemory();
                long max = Runtime.getRuntime().maxMemory();
                ClientSingleton.toLog(this.getClass().getSimpleName(), String.format("Free memory: %,d", free));
                ClientSingleton.toLog(this.getClass().getSimpleName(), String.format("Used memory: %,d", total - free));
                ClientSingleton.toLog(this.getClass().getSimpleName(), String.format("Total memory: %,d", total));
                ClientSingleton.toLog(this.getClass().getSimpleName(), String.format("Max memory: %,d", max));
            }
        };
        memTimer.start();
    }

    /**
     * Needs startMemoInfo to have run first, as memTimer is assigned only there.
     */
    private void stopMemInfo() {
        memTimer.stop();
    }


    public void onMute() {
        firstLine.onMute();
    }

    /**
     * Recording controls are handled only by the big pane, so with the compact pane shown this
     * does nothing.
     */
    public void onRecordCall() {
        if (firstLine instanceof CallLineBigNotificationPane) {
            ((CallLineBigNotificationPane) firstLine).onRecordCall();
        }
    }

    /**
     * Setting the same value again fires no change, so the pane is rebuilt only on a real switch.
     */
    public void switchViewMode(boolean selected) {
        bigViewMode.set(selected);
    }


    /**
     * Forces the big pane regardless of state or view mode, replacing any cached big pane with a
     * new one.
     */
    public void initTestPane() {
        bigLineViewPane = new CallLineBigNotificationPane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
        firstLine = bigLineViewPane;
        firstLine.setCallInfo();
        getChildren().clear();
        getChildren().add(0, firstLine);
        if (getParent() != null) {
            getParent().layout();
        }
    }

    /**
     * Builds the compact pane early if needed so the listener can attach before any state change;
     * setViewPane and setHoldPane later reuse the same instance.
     */
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        if (simpleLineViewPane == null)
            simpleLineViewPane = new SimpleCallLinePane(this.getLineInfo(), this, (ILineInfoPaneListener) this);
        simpleLineViewPane.addRingtoneMuteStateListener(iRingtoneMuteState);
    }

    /**
     * Needs the compact pane to exist, made either by a state change or by
     * addRingtoneMuteStateListener.
     */
    public void setRingtoneMuteState(){
        simpleLineViewPane.setRingtoneMuteState();
    }

}
