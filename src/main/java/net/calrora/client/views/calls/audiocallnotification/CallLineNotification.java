/*
 * Hosts the notification for one phone line and picks which of three panes to show from the line's
 * state. States 1 and 15 use a small outgoing pane, state 2 the incoming pane and every other
 * state the big connected pane. Each pane is created on first use and reused after that.
 * switchCallLinePane clears the box for the inactive states 0, 8 and 18, otherwise refreshes the
 * chosen pane and fades it in. The connected pane is refreshed on every active switch, even when
 * another pane is the one shown.
 */
package net.calrora.client.views.calls.audiocallnotification;

import javafx.animation.FadeTransition;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class CallLineNotification extends HBox {

	private CallSmallNotificationPane outgoingCallPane;

	private CallBasePane incomingCallPane;

	private CallBigNotificationPane connectedBigCallPane;

	/**
	 * Created lazily here, but init() replaces it with a new instance whatever it held before.
	 */
	public CallBigNotificationPane getConnectedBigCallPane() {

		if (connectedBigCallPane == null) {
			connectedBigCallPane = new CallBigNotificationPane(stage, lineInfo, iCallNotificationPaneResize);
		}
		return connectedBigCallPane;
	}

	private final LineInfo lineInfo;
	private final Stage stage;
	private final ICallNotificationPaneResize iCallNotificationPaneResize;
	private final IRingtoneMuteState iRingtoneMuteState;


	public CallLineNotification(Stage stage, LineInfo lineInfo, ICallNotificationPaneResize iCallNotificationPaneResize, IRingtoneMuteState iRingtoneMuteState) {
		this.lineInfo = lineInfo;
		this.stage = stage;
		this.iCallNotificationPaneResize = iCallNotificationPaneResize;
		this.iRingtoneMuteState = iRingtoneMuteState;
	}
	
	public LineInfo getLineInfo() {
		return lineInfo;
	}


	/**
	 * State 2 shows the incoming pane only when the notification mode is not 0; with mode 0 no
	 * pane is chosen and the box is cleared just like an inactive state. States 1, 15 and all
	 * other active states always get a pane.
	 */
	public void switchCallLinePane() {

		ClientSingleton.toLog(getClass().getSimpleName(), "switchCallLinePane lineInfo=" + lineInfo
				+ " lineInfo.getState()=" + lineInfo.getState());

		// states 0, 8 and 18 are not active: nothing is shown
		if (lineInfo.getState() == 0 || lineInfo.getState() == 8
				|| lineInfo.getState() == 18
				) {
			getChildren().clear();
			// The connected pane's timer is stopped whenever nothing is shown, including when a
			// call ends and the line turns inactive.
			getConnectedBigCallPane().clearTimer();
			return;
		}

		Pane pane = null;

		if (lineInfo.getState() == 2 || lineInfo.getState() == 1) {
			if (lineInfo.getState() == 2 && CallBasePane.getCallViewNotificationMode() != 0) {
				pane = getCurrentView().setLineInfoParameters();
			} else {
				if (lineInfo.getState() == 1) {
					pane = getCurrentView().setLineInfoParameters();
				}
			}
		} else {
			pane = getCurrentView().setLineInfoParameters();
		}

		if (pane == null) {

			getChildren().clear();
			getConnectedBigCallPane().clearTimer();
			return;
		}

		// Opacity is set to 0 before the pane is added, so the 300 ms fade starts from invisible,
		// and the finish handler pins it at 1.
		setOpacity(0.);
		getChildren().clear();
		getChildren().add(pane);
		// The background colour flag is true only while the line is in state 4.
		getCurrentView().setBackgroundColor(lineInfo.getState() == 4);
		layout();
		FadeTransition ft = new FadeTransition(new Duration(300), this);
		ft.setOnFinished(event -> setOpacity(1.));
		ft.setFromValue(0.);
		ft.setToValue(1.);
		ft.play();

		getConnectedBigCallPane().setLineInfoParameters();
	}

	public void onMute() {

		getConnectedBigCallPane().onMute();
	}

	public void onHoldCall() {

		getConnectedBigCallPane().setBackgroundColor(getLineInfo().getState() == 4);

		// The first child is always a pane returned by setLineInfoParameters, which is a
		// CallBasePane, so the cast holds for anything switchCallLinePane added.
		if (!getChildren().isEmpty()) {
			((CallBasePane) getChildren().get(0)).setCurrentSize();
		}
	}

	public void onRecordCall(LineInfo lineInfo, boolean isRecording) {

		getConnectedBigCallPane().onRecordCall(lineInfo, isRecording);
	}

	public int getNodeHeight() {

		// getCurrentView may build a pane as a side effect, so asking for the size (or calling
		// toString) can create the pane for the current state.
		CallBasePane pane = getCurrentView();
		return pane.getNodeHeight();
	}

	public boolean isActiveState() {

		// Must stay in step with the inactive states checked in switchCallLinePane.
		return lineInfo.getState() != 0 && lineInfo.getState() != 8
				&& lineInfo.getState() != 18;
	}


	public int getNodeWidth() {
		return getCurrentView().getNodeWidth();
	}

	private CallBasePane getCurrentView() {

		CallBasePane pane;
		switch (lineInfo.getState()) {

			case 1 :
			case 15 :
				pane = getOutgoingPane();
				break;

			case 2 :
				pane = getIncomingPane();
				break;

			default :
				pane = getConnectedBigCallPane();
				break;
		}

		return pane;
	}

	private CallBasePane getIncomingPane() {

		if (incomingCallPane == null) {

			incomingCallPane = new CallIncomingNotificationPane(stage, lineInfo, iCallNotificationPaneResize, iRingtoneMuteState);
		}

		return incomingCallPane;
	}

	private CallSmallNotificationPane getOutgoingPane() {

		if (outgoingCallPane == null) {
			outgoingCallPane = new CallSmallNotificationPane(stage, lineInfo, iCallNotificationPaneResize);
			outgoingCallPane.setSmallOutcomePane();
		}

		return outgoingCallPane;
	}

	@Override
	public String toString() {
		return (getChildren().isEmpty() ? this.getClass().getSimpleName() : getChildren().get(0)) + " size=" + getNodeWidth() + "x" + getNodeHeight();
	}

	/**
	 * Builds the connected pane eagerly, and in notification mode 1 also builds the incoming pane,
	 * so its FXML is already loaded before the first switch.
	 */
	public void init() {

		ClientSingleton.toLog(getClass().getSimpleName(), "First lineInfo init : " + lineInfo);
		connectedBigCallPane = new CallBigNotificationPane(stage, lineInfo, iCallNotificationPaneResize);

		if (CallBasePane.getCallViewNotificationMode() == 1) {
			getIncomingPane();
		}
	}

	/**
	 * Only an incoming pane that already exists is updated; if none has been built yet, nothing
	 * happens.
	 */
	public void setRingtoneMuteState() {
		if (incomingCallPane != null) {
			incomingCallPane.setRingtoneMuteState();
		}
	}
}
