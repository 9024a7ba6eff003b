/*
 * Extends the recording player into a full outgoing-call bubble with a heading naming the called
 * party and a second line for subject or cause text. It also adds a link that opens call details,
 * except for cause code 26, and the base player row when a recording exists. The constructor
 * builds the rows in order and then calls the base bind, which appends the player as the last row;
 * without a recording, a bracketed duration is appended to the heading instead. Preferred height
 * is built up through addPrefHeight as rows are added.
 */
package net.calrora.client.views.chat.holders.viewerholders.callviewer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import org.json.smile.JSONException;

import smile.cti.client.MessageInfo;

public class CallViewerHolder extends CallViewerBase {

    /**
     * Sits in secondLine only while setSubject finds text to show.
     */
    private final Label fx_bSubject;
    private final HBox secondLine;
    private final Label fx_lbCallLabel;
    private final MessageInfo messageInfo;

    public CallViewerHolder(final MessageInfo messageInfo, final IChatListCell iChatListCell) {
        setAlignment(Pos.CENTER_LEFT);
        // Width depends on the cell's view mode: 230 in simple mode, 300 otherwise.
        setPrefWidth(iChatListCell.isSimpleViewMode() ? 230 : 300);

        HBox callLabelBox = new HBox();
        callLabelBox.setAlignment(Pos.CENTER_LEFT);
        callLabelBox.prefWidthProperty()
                .bind(widthProperty());

        fx_lbCallLabel = new Label();
        Theme.getInstance()
                .applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                        fx_lbCallLabel);
        callLabelBox.getChildren()
                .add(fx_lbCallLabel);
        addPrefHeight(24);
        getChildren().add(callLabelBox);

        secondLine = new HBox();
        secondLine.prefWidthProperty()
                .bind(widthProperty());
        secondLine.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(secondLine, new Insets(5, 0, 5, 0));
        getChildren().add(secondLine);

        // the details link is not shown for cause code 26
        int cause = messageInfo.getCallCauseCode();
        // The mask compares only the low seven bits, so 26 and 154 (128 + 26) both hide the link,
        // while 27 shows it.
        if (cause != 26
                && (cause & 0x7f) != 26) {
            HBox textLabelBox = new HBox();
            textLabelBox.setAlignment(Pos.CENTER_LEFT);
            textLabelBox.prefWidthProperty()
                    .bind(widthProperty());

            Text text = new Text(ClientSingleton.getInstance()
                    .getString("chat_call_view_details"));
            VBox.setMargin(text, new Insets(10, 0, 5, 0));
            ClientSingleton.getInstance()
                    .setMouseCursor(text);

            try {
                ClientSingleton.getInstance()
                        .setStyledTextFont(text,
                                true,
                                WhiteLabels.getCustomBlueColor(),
                                10);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
            // Pressing the link posts the details notification through showSubjects.
            text.addEventHandler(MouseEvent.MOUSE_PRESSED,
                    event -> showSubjects());
            textLabelBox.getChildren()
                    .add(text);

            getChildren().add(textLabelBox);
            addPrefHeight(24);
        }

        // The margin takes effect only when this holder sits in an HBox.
        HBox.setMargin(this, new Insets(16, 0, 0, 16));

        fx_bSubject = new Label();
        Theme.getInstance()
                .applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                        fx_bSubject);

        setPadding(new Insets(9, 5, 9, 16));

        this.messageInfo = messageInfo;

        // Runs after the heading, second line and link exist, because bind appends the player row
        // after them.
        super.bind(messageInfo,
                iChatListCell);
        boolean hasRecordFile = MessageInfoCellLabels.hasRecordFile(messageInfo);
        if (!hasRecordFile) {
            Label callDuration = addLastCallDuration();
            if (callDuration != null) {
                callDuration.prefHeightProperty()
                        .bind(callLabelBox.heightProperty());
                callLabelBox.getChildren()
                        .add(callDuration);
            }
        }

        String label = "";

        // The conference label is used only when the caller field is exactly "Conference" and
        // there is no called number. Otherwise the heading names the called number, or the
        // contact's text when a contact matches that id.
        if (messageInfo.getCallCallerNumber() != null
                && "Conference".equals(messageInfo.getCallCallerNumber())
                && messageInfo.getCallCalledNumber() == null) {
            label = messageInfo.getCallCallerNumber();
        } else {
            // AtomicReference lets the lambda replace the value, which a plain local could not
            // since lambdas need effectively final captures.
            AtomicReference<String> number = new AtomicReference<>(messageInfo.getCallCalledNumber());
            ClientSingleton.getInstance()
                    .getContactInfoByUserId(number.get())
                    .ifPresent(contactInfo -> number.set(contactInfo.toString()));

            label = ClientSingleton.getInstance()
                    .getString("call_to_with_trunk")
                    + " "
                    + number.get();
        }

        fx_lbCallLabel.setText(label);

        setSubject();
    }

    /**
     * Returns null when the message has no positive duration, so the constructor adds nothing;
     * otherwise it returns the formatted duration wrapped in parentheses.
     */
    private Label addLastCallDuration() {
        String callDuration = getCallDuration(messageInfo);

        if (callDuration == null) {
            return null;
        }

        final Label fx_lbDuration = new Label("(" + callDuration + ")");
        Theme.getInstance()
                .applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                        fx_lbDuration);
        HBox.setMargin(fx_lbDuration, new Insets(0, 5, 0, 5));
        return fx_lbDuration;
    }

    /**
     * A non-empty subject is shown first, after the call_subject string; a JSON subject holding a
     * "number" key is first reduced to the parsed text, or to empty if parsing fails. Otherwise a
     * non-conference call with a cause description shows text built from the cause code and
     * status; otherwise the subject label is removed. Height grows by 24 only the first time the
     * label is attached, so repeat calls do not enlarge it.
     */
    public void setSubject() {
        String subject = messageInfo.getActivity().getSubject() == null ? "" : messageInfo.getActivity().getSubject();

        if (subject != null && !subject.isEmpty()) {
            if (subject.startsWith("{") && subject.contains("\"number\":")) {
                Pair<String, Integer> pair = null;

                try {
                    pair = JsonMessageParser.getMessageString(subject,
                            -1,
                            false);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (pair != null) {
                    subject = pair.getKey();
                } else {
                    subject = "";
                }
            }

            String str = ClientSingleton.getInstance()
                    .getString("call_subject")
                    + " "
                    + subject;
            fx_bSubject.setText(str);
            if (!secondLine.getChildren()
                    .contains(fx_bSubject)) {
                secondLine.getChildren()
                        .add(fx_bSubject);
                addPrefHeight(24);
            }
            return;
        }

        if (!"Conference".equals(messageInfo.getCallCallerNumber())) {
            if (messageInfo.getCallCauseDescription() != null && !messageInfo.getCallCauseDescription()
                    .isEmpty()) {
                fx_bSubject.setText(JsonMessageParser.getCauseDescription(messageInfo.getCallCauseCode(),
                        messageInfo.getStatus()));
                if (!secondLine.getChildren()
                        .contains(fx_bSubject)) {
                    secondLine.getChildren()
                            .add(fx_bSubject);
                    addPrefHeight(24);
                }
                return;
            }
        }

        secondLine.getChildren()
                .remove(fx_bSubject);
        secondLine.setPrefHeight(0);
        addPrefHeight(0);
    }

    /**
     * Wraps the message in a map under the key "messageInfo" and broadcasts OPEN_CALL_DETAILS with
     * it.
     */
    private void showSubjects() {
        final Map<String, Object> data = new HashMap<>();
        data.put("messageInfo",
                messageInfo);

        ClientSingleton.getInstance()
                .doNotify(Constants.OPEN_CALL_DETAILS,
                        data);
    }
}
