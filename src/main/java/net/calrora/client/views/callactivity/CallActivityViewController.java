/*
 * Builds a side pane for a call with a title, the party number, a subject field, a comment area
 * and a save button, and stores the subject and comment on the call's activity through the client
 * connector. The constructor registers the pane on the line's session, and
 * removeSessionInfoListener undoes that when the pane is dropped. Save looks the activity up
 * first. If the activity is not there yet, the save is marked pending, and a later call message
 * that carries an activity triggers the send on the FX thread. The network update runs on the
 * thread pool, and the button is enabled again afterwards.
 */
package net.calrora.client.views.callactivity;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;

import smile.cti.client.Activity;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * Side pane for the call in progress on a line: subject and comment of the call's activity. The
 * activity belongs to the call record of the line's session; while that record has not arrived,
 * a saved subject and comment wait and are sent when the session reports it.
 */
public class CallActivityViewController extends VBox implements SessionEventListener {
    private static final String TAG = "CallActivityViewController";

    private final LineInfo lineInfo;
    private final SessionInfo sessionInfo;
    private final TextField fx_tfSubject = new TextField();
    private final TextArea fx_taComment = new TextArea();
    private final MyLabelButton fx_SaveButton;
    /**
     * Set when Save found no activity; cleared by sendActivity. It is changed only from the FX
     * thread.
     */
    private boolean isPending = false;

    public CallActivityViewController(IVCScreenController ivcScreenController, LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        // May be null; every use of sessionInfo below checks for that.
        this.sessionInfo = lineInfo.getSessionInfo();
        setPadding(new Insets(10, 15, 10, 15));
        setSpacing(10);
        setMinWidth(265);
        setMaxWidth(300);

        HBox titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER_LEFT);
        // Falls back to the session's string form when the party name is null or empty.
        Label fx_lbTitle = new Label(lineInfo.getPartyName() != null && !lineInfo.getPartyName().isEmpty() ?
                lineInfo.getPartyName() : String.valueOf(sessionInfo));
        fx_lbTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbTitle);
        HBox.setHgrow(fx_lbTitle, Priority.ALWAYS);
        fx_lbTitle.setMaxWidth(Double.MAX_VALUE);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.addMouseEventHandler(event -> ivcScreenController.closePaneView());
        titleBox.getChildren().addAll(fx_lbTitle, closeImageButton);

        // A missing number shows as an empty label.
        Label fx_lbNumber = new Label(lineInfo.getPartyNumber() != null ? lineInfo.getPartyNumber() : "");
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbNumber);

        fx_tfSubject.setPromptText(ClientSingleton.getInstance().getString("call_subject"));
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("call_detail_comment_prompt"));
        fx_taComment.setWrapText(true);
        // The comment area takes the pane's spare height.
        VBox.setVgrow(fx_taComment, Priority.ALWAYS);

        fx_SaveButton = new MyLabelButton(ClientSingleton.getInstance().getString("activity_save"), 32);
        fx_SaveButton.addMouseEventHandler(event -> save());

        getChildren().addAll(titleBox, fx_lbNumber, fx_tfSubject, fx_taComment, fx_SaveButton);
        if (sessionInfo != null) {
            sessionInfo.addSessionEventListener(this);
        }
    }

    public Pane getNode() {
        return this;
    }

    public void removeSessionInfoListener() {
        if (sessionInfo != null) {
            sessionInfo.removeSessionEventListener(this);
        }
    }

    /**
     * Once the line is idle again (states 0, 8, 18) the session's last call is this call's record;
     * during the call the record is awaited from the session.
     */
    private Activity getCallActivity() {
        int state = lineInfo.getState();
        MessageInfo lastCall = sessionInfo != null ? sessionInfo.getLastCall() : null;
        // For example, a line in state 8 whose session has a last call gives that call's activity;
        // any other state gives null, so the save waits.
        if ((state != 0 && state != 8 && state != 18) || lastCall == null)
            return null;
        return lastCall.getActivity();
    }

    private void save() {
        String subject = fx_tfSubject.getText();
        String comment = fx_taComment.getText();
        // Nothing is sent when both are empty; either one alone is enough to save.
        if (subject.isEmpty() && comment.isEmpty()) return;
        Activity activity = getCallActivity();
        if (activity == null) {
            // sent once the session reports the call record
            isPending = true;
            // Disabled so the save cannot be queued again while it waits; sendActivity keeps the
            // button disabled until the update ends.
            fx_SaveButton.setEnabled(false);
            return;
        }
        sendActivity(activity, subject, comment);
    }

    private void sendActivity(Activity activity, String subject, String comment) {
        // Cleared before the async work starts, so a later call message does not send again.
        isPending = false;
        fx_SaveButton.setEnabled(false);
        // Runs off the FX thread; subject and comment were read on the FX thread and passed in, so
        // the worker never touches the controls.
        MyThreadPoolManager.getInstance().execute(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            activity.setSubject(subject);
            activity.setComment(comment);
            try {
                // A failure is only logged; the button comes back either way, so the user can
                // press Save again.
                clientConnector.updateActivity(activity);
                ClientSingleton.toLog(TAG, "activity saved " + lineInfo);
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.toLog(TAG, "activity not saved " + lineInfo + ": " + e);
            }
            // The button is a JavaFX node, so enabling it goes back through runLater; this happens
            // after both success and failure.
            ClientSingleton.getInstance().runLater(() -> fx_SaveButton.setEnabled(true));
        }));
    }

    private void onCallMessage(MessageInfo messageInfo) {
        // A first check on the calling thread, so messages without an activity, or arriving when
        // nothing waits, post nothing.
        if (isPending && messageInfo.getActivity() != null) {
            ClientSingleton.getInstance().runLater(() -> {
                // Checked again on the FX thread: if two messages both post, the first send clears
                // isPending and the second does nothing. The text is read now, so edits made while
                // waiting are included.
                if (isPending) sendActivity(messageInfo.getActivity(), fx_tfSubject.getText(), fx_taComment.getText());
            });
        }
    }

    @Override
    public void messageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        // New and updated messages are both routed to onCallMessage, so whichever carries the
        // activity ends the wait.
        onCallMessage(messageInfo);
    }

    @Override
    public void messageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onCallMessage(messageInfo);
    }

    /**
     * The remaining session events are not used by this pane.
     */
    @Override
    public void messageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
    }

    @Override
    public void messagesLoaded(SessionInfo sessionInfo, List<MessageInfo> messages) {
    }

    @Override
    public void sessionUpdated(SessionInfo sessionInfo, int event) {
    }

    @Override
    public void sessionImageChanged(SessionInfo sessionInfo) {
    }

    @Override
    public void fileLoaded(SessionInfo sessionInfo, FileInfo fileInfo) {
    }
}
