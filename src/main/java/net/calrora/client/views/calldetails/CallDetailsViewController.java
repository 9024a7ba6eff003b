/*
 * Builds a scrollable details panel for one call message and lets the user edit the call's subject
 * and comment. The constructor loads the FXML layout with this object as controller and calls
 * initComponents to fill the panel from the message's activity and session. initComponents picks
 * the incoming or outgoing labels, derives the displayed number, and adds a recording row and a
 * service link when the activity has a file or URL. It also loads subject suggestions off the UI
 * thread. Both text inputs drive one Save button through setButtonEnabled, and Save writes the
 * texts back into the activity on a pool thread before sending it through the client connector.
 */
package net.calrora.client.views.calldetails;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.imageview.MyBackgroundImageView;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;

import org.json.smile.JSONException;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The controller is also the view: it extends the scrolling list view, takes scroll callbacks, and
 * receives menu picks from the subject list button through actionPerformed.
 */
public class CallDetailsViewController extends MyListView implements IOnScrollAction, IContextMenuActionListener {
    @FXML
    private Label fx_CallType;
    @FXML
    private VBox fx_scrollMainPane;
    @FXML
    private Label fx_DateLabel;
    @FXML
    private Label fx_TimeLabel;
    @FXML
    private Label fx_CallFrom;
    @FXML
    private VBox fx_InfoPane;
    @FXML
    private Label fx_ContactName;
    @FXML// fx:id="fx_ContactNumber"
    private Label fx_ContactNumber;
    @FXML
    private VBox fx_RecordViewPane;
    @FXML
    private VBox fx_AvatarViewPane;
    @FXML
    private Label fx_Purpose;
    @FXML
    private Label fx_Comment;
    @FXML
    private TextField fx_CallTheme;
    @FXML
    private ContextMenuImageButton fx_ThemeList;
    /**
     * This field is not injected from FXML. initTextArea creates it and places it inside
     * fx_hbComment, so it is null until initComponents has reached that call.
     */
    private MyTextArea fx_taComment;
    @FXML
    private MyBackgroundImageView fx_ivCallType;
    @FXML
    private HBox fx_hbCallTheme;
    @FXML
    private VBox fx_hbComment;
    @FXML
    private MyLabelButton fx_SaveButton;
    @FXML
    private VBox fx_CommentsPane;
    @FXML
    private VBox fx_ActivityLinkPane;

    /**
     * The activity of this message is read for display and changed in place on Save, and the same
     * instance is then passed to onMessageUpdated.
     */
    private final MessageInfo messageInfo;
    private final IOnCloseViewer iOnCloseViewer;
    /**
     * This CSS template has one %s slot, which is filled with the theme's base colour through
     * formatedString; it styles the subject row background.
     */
    private final String textFieldStyle = "    -fx-background-color: %s;" +
            "    -fx-border-radius: 15 15 15 15;" +
            "    -fx-background-radius: 15 15 15 15;";

    public CallDetailsViewController(ResourceBundle resourceBundle, MessageInfo info, IOnCloseViewer iOnCloseViewer) {
        messageInfo = info;
        this.iOnCloseViewer = iOnCloseViewer;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/calldetails/calldetails.fxml"));
        loader.setResources(resourceBundle);
        loader.setController(this);
        try {
            // The root returned by load replaces the injected fx_scrollMainPane reference and
            // later becomes the scroll content through setContent.
            fx_scrollMainPane = loader.load();
            loader.setController(this);
            initComponents();
            setWithMouseDrag();
            setId(getClass().getSimpleName());
            setContent(fx_scrollMainPane, this);
            // Theme calls run after initComponents, so they also style what initComponents added,
            // such as the recording row inside fx_RecordViewPane.
            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_RecordViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_ActivityLinkPane);
            Theme.getInstance().applyProfilesPaneTo(fx_CommentsPane);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_scrollMainPane, true);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_scrollMainPane);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallType);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_ContactName);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_ContactNumber);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_DateLabel);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_TimeLabel);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Purpose);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Comment);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_CallFrom);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallTheme);
            String style = "-fx-background-color: %s;" +
                    "    -fx-border-radius: 15 15 15 15;" +
                    "    -fx-background-radius: 15 15 15 15;";
            // This runs after initTextArea has set its longer style on fx_hbComment, so it
            // replaces that one. The comment box ends with only the base colour and rounded
            // corners.
            fx_hbComment.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The panel node is the controller itself, since this class extends the scroll view.
     */
    public Node getNode() {
        return this;
    }

    /**
     * Runs once from the constructor after FXML injection. It needs messageInfo.getActivity() to
     * be non-null, because the subject, file and URL are read from it without checks.
     */
    private void initComponents() {
        ClientSingleton.toLog(getClass().getSimpleName(), "messageInfo=" + messageInfo + " content=" + messageInfo.getContent());
        String from;
        String message;
        String image;
        // statuses 5 and 13 are shown as incoming calls, everything else as outgoing
        if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 13) {
            from = ClientSingleton.getInstance().getString("call_detail_from");
            message = ClientSingleton.getInstance().getString("call_detail_incoming");
            image = "calldetails/activity_incomingcall_icon.png";
        } else {
            from = ClientSingleton.getInstance().getString("call_detail_to");
            message = ClientSingleton.getInstance().getString("call_detail_outgoing");
            image = "calldetails/activity_outgoingcall_icon.png";
        }
        fx_CallType.setText(message);
        fx_CallFrom.setText(from);
        fx_ivCallType.setImage(image);

        // The content label carries a localized call_from or call_to prefix. Every occurrence is
        // removed and the rest trimmed, so "<call_from> 101" becomes "101".
        String number = MessageInfoCellLabels.setContentLabel(messageInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "number=" + number);
        if (number.contains(ClientSingleton.getInstance().getString("call_from")))
            number = number.replace(ClientSingleton.getInstance().getString("call_from"), "").trim();
        if (number.contains(ClientSingleton.getInstance().getString("call_to")))
            number = number.replace(ClientSingleton.getInstance().getString("call_to"), "").trim();
        ClientSingleton.toLog(getClass().getSimpleName(), "message=" + message +
                " from=" + from +
                " number=" + number);
        fx_hbCallTheme.setStyle(Theme.getInstance().formatedString(textFieldStyle, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));
        final Activity activity = messageInfo.getActivity();
        fx_CallTheme.setPromptText(ClientSingleton.getInstance().getString("call_detail_prompt"));
        // A subject that starts like a JSON object with a "number" key is parsed into display
        // text. If parsing throws or returns null, the field stays empty and the prompt text shows
        // instead.
        String subject = activity.getSubject();
        if (subject != null) {
            if (subject.startsWith("{") && subject.contains("\"number\":")) {
                Pair<String, Integer> pair = null;
                try {
                    pair = JsonMessageParser.getMessageString(subject, -1, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (pair != null) {
                    subject = pair.getKey();
                } else subject = null;
            }
            if (subject != null)
                fx_CallTheme.setText(subject);
        }
        // The recording row is built only when the activity names a non-empty file. The download
        // button passes that same file name to saveCallRecordFile.
        final String file = messageInfo.getActivity().getFile();
        if (file != null && !file.isEmpty()) {
            Label recordLabel = new Label();
            VBox.setMargin(recordLabel, new Insets(0, 0, 0, 10));
            recordLabel.setPrefHeight(25);
            recordLabel.setText(ClientSingleton.getInstance().getString("call_detail_comment_recording"));
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, recordLabel);
            HBox recordBox = new HBox();
            recordBox.setAlignment(Pos.CENTER);
            ImageButton imageButton = new ImageButton();
            imageButton.setBackgroundColor("transparent");
            imageButton.setSize(20, 20);
            imageButton.setImagePath("calldetails/download.png");
            imageButton.addMouseEventHandler(event -> ClientSingleton.getInstance().saveCallRecordFile(file));
            CallViewerBase callViewerBase = new CallViewerBase(messageInfo);
            HBox.setHgrow(callViewerBase, Priority.ALWAYS);
            recordBox.getChildren().addAll(callViewerBase, imageButton);

            VBox.setMargin(fx_RecordViewPane, new Insets(10, 0, 10, 0));
            Theme.getInstance().applyProfilesPaneTo(fx_RecordViewPane);

            VBox.setMargin(recordBox, new Insets(0, 10, 0, 15));
            // This margin replaces the one set a few lines above, so the recording pane ends with
            // 10 px on the right and 8 px below.
            VBox.setMargin(fx_RecordViewPane, new Insets(0, 10, 8, 0));
            fx_RecordViewPane.setPadding(new Insets(10, 0, 10, 0));
            fx_RecordViewPane.getChildren().addAll(recordLabel, recordBox);
            // Binding the row to the pane width lets the player grow through its ALWAYS hgrow
            // while the download button keeps its 20 px size.
            recordBox.prefWidthProperty().bind(fx_RecordViewPane.widthProperty());
        }

        // Default link title, held in an AtomicReference so the connector lambda can replace it.
        // It stays when the service id is null or no connector is present; otherwise the service
        // name replaces it, and a null name drops the link.
        AtomicReference<String> title = new AtomicReference<>("Pop-up URL");
        String url = activity.getApplicationUrl();
        ClientSingleton.toLog(getClass().getSimpleName(), "activity url=" + url);
        String serviceId = activity.getServiceId();
        if (url != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "activity serviceId=" + serviceId);
            if (serviceId != null) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "activity clientConnector.getServiceName(serviceId)=" + clientConnector.getServiceName(serviceId));
                    title.set(clientConnector.getServiceName(serviceId));
                });
            }
            if (title.get() != null) {
                Map<String, String> link = new HashMap<>();
                link.put("url", url);
                link.put("title", title.get());
                link.put("open_url", ClientSingleton.getInstance().getString("open_url"));
                // addServiceLocation builds the link pane from the url, title and open_url keys.
                // It is inserted at index 0 so it sits above any children already in the pane.
                Pane node = ClientSingleton.getInstance().addServiceLocation(link);
                node.prefWidthProperty().bind(fx_ActivityLinkPane.widthProperty());
                fx_ActivityLinkPane.getChildren().add(0, node);
                VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 10, 8, 0));
            } else {
                // Clearing the children and zeroing the margin collapses the pane, so an activity
                // without a usable link leaves no empty gap.
                if (!fx_ActivityLinkPane.getChildren().isEmpty()) {
                    VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 0, 0));
                    fx_ActivityLinkPane.getChildren().clear();
                }
            }
        } else if (!fx_ActivityLinkPane.getChildren().isEmpty()) {
            VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 0, 0));
            fx_ActivityLinkPane.getChildren().clear();
        }
        // The subject menu opens against the subject field, and a chosen entry comes back through
        // actionPerformed.
        fx_ThemeList.setShowNode(fx_CallTheme);
        initTextArea(activity);

        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        fx_SaveButton.setButtonWidth(-1);
        fx_SaveButton.prefWidthProperty().bind(fx_CommentsPane.widthProperty());

        // The texts are read when Save is clicked, not when the handler is set up.
        fx_SaveButton.addMouseEventHandler(event -> updateActivity(fx_CallTheme.getText(), fx_taComment.getText()));
        // Save starts disabled, and only the two text listeners enable it again.
        fx_SaveButton.setEnabled(false);
        fx_CallTheme.textProperty().addListener((observable, oldValue, newValue) -> {
            setButtonEnabled(oldValue, newValue);
        });
        fx_TimeLabel.setText(ClientSingleton.getInstance().getTimeLabel(messageInfo.getTime()));
        fx_DateLabel.setText(ClientSingleton.getInstance().getDateLabel(messageInfo.getTime()));
        // Without a session, the contact name keeps its FXML value, the number line keeps its FXML
        // value, and no subject suggestions are loaded.
        Optional<SessionInfo> optionalSessionInfo = ((ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId())));
        if (optionalSessionInfo.isPresent()) {
            SessionInfo sessionInfo = optionalSessionInfo.get();
            fx_ContactName.setText(sessionInfo.toString());
            // When the stripped number ends with the session's name, the number line shows the
            // single party's "extension" property, falling back to "ext". It is blank when there
            // is no such property or when there are zero or several parties.
            if (number.endsWith(fx_ContactName.getText())) {
                if (sessionInfo.getParties().size() == 1) {
                    ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    Optional<String> ext = Optional.ofNullable(Optional.ofNullable(((String) contactInfo.getProperty("extension")))
                            .orElse(((String) contactInfo.getProperty("ext"))));
                    if (ext.isPresent()) {
                        fx_ContactNumber.setText(ext.get());
                    } else fx_ContactNumber.setText("");
                } else fx_ContactNumber.setText("");
            } else {
                // With trunk chat on and one party, the trunk prefix and its space are removed, so
                // "<call_to_with_trunk> 205" gives "205". The extension is shown only if it equals
                // that value; otherwise the full number is shown.
                if (sessionInfo.getParties().size() == 1 && ClientSingleton.getInstance().isChatWithTrunks()) {
                    String num = number.replace(ClientSingleton.getInstance().getString("call_to_with_trunk") + " ", "");
                    ClientSingleton.toLog(getClass().getSimpleName(), "num=" + num);
                    ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    Optional<String> ext = Optional.ofNullable(Optional.ofNullable(((String) contactInfo.getProperty("extension"))).
                            orElse(((String) contactInfo.getProperty("ext"))));
                    if (ext.isPresent() && num.equals(ext.get())) {
                        fx_ContactNumber.setText(ext.get());
                    } else fx_ContactNumber.setText(number);
                } else fx_ContactNumber.setText(number);

            }
            // Suggestions are fetched on UpdateLists.scheduler and passed to the menu on the
            // JavaFX thread. getActivitySubjects gets 0 for a session status of 0 or more and 1
            // for a negative status. A null or empty list emits nothing, so the menu is left as it
            // is.
            Observable.just(true)
                    .observeOn(UpdateLists.scheduler)
                    .doOnError(throwable -> throwable.printStackTrace())
                    .flatMap(aBoolean -> {
                        List<String> subjects = ClientSingleton.getInstance().getClientConnector().get().getActivitySubjects(sessionInfo.getStatus() >= 0 ? 0 : 1);
                        if (subjects != null && !subjects.isEmpty()) {
                            return Observable.just(subjects);
                        } else return Observable.empty();
                    }).observeOn(JavaFxScheduler.platform())
                    .subscribe(subjects -> {
                        fx_ThemeList.addItemsListToMenu(subjects, this);
                    });
        }
        // This avoids showing the same text twice, for example when both the name and the number
        // read "101".
        if (fx_ContactName.getText().equals(fx_ContactNumber.getText())) {
            fx_ContactNumber.setText("");
        }
    }

    /**
     * Replaces whatever fx_hbComment holds with a new editable comment area. The area is filled
     * from the activity, with a null comment becoming empty, and its text listener is wired to the
     * Save state.
     */
    private void initTextArea(Activity activity) {
        String style = " -fx-background-color: %s;" +
                        "-fx-padding:  5;\n" +
                        "-fx-border-insets:  0;\n" +
                        "-fx-background-insets: 0;\n" +
                        "-fx-text-fill: rgb(69,90,100);\n" +
                        "-fx-font-family:\"Roboto\";\n" +
                        " -fx-font-size: 12px;\n" +
                        " -fx-control-inner-background: #f1f2f5;" +
                        "    -fx-border-radius: 15 15 15 15;" +
                        "    -fx-background-radius: 15 15 15 15;";
        fx_hbComment.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));

        fx_taComment = new MyTextArea("", fx_hbComment, false);
        fx_taComment.setWhiteBackground();
        fx_taComment.setEditable(true);
        fx_taComment.setText(activity.getComment() == null ? "" : activity.getComment());
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("call_detail_comment_prompt"));
        fx_taComment.setMinHeight(200);

        fx_hbComment.getChildren().clear();
        fx_hbComment.getChildren().add(fx_taComment);
        // A 210 px minimum leaves room around the comment area's 200 px minimum height.
        fx_hbComment.setMinHeight(210);
        fx_taComment.getTextProperty().addListener((observable, oldValue, newValue) -> {
            setButtonEnabled(oldValue, newValue);
        });
    }

    /**
     * Enables Save when the changed text is non-empty and differs from its old value, or when the
     * subject field is non-empty. It disables Save only when the changed text and the comment are
     * both empty, and otherwise leaves the state unchanged. For example, clearing the comment
     * while the subject reads "Sales" keeps Save enabled through the subject check.
     */
    private void setButtonEnabled(String oldValue, String newValue) {
        if (!newValue.isEmpty() && !oldValue.equals(newValue) || !fx_CallTheme.getText().isEmpty()) {
            fx_SaveButton.setEnabled(true);
        } else if (newValue.isEmpty() && fx_taComment.getText().isEmpty()) {
            fx_SaveButton.setEnabled(false);
        }
    }

    /**
     * Does nothing when both texts are empty. Otherwise it shows a loading pane, then on a pool
     * thread writes the subject and comment into the message's activity, sends it through the
     * connector and notifies the main view model.
     */
    private void updateActivity(String subject, String comnt) {
        if (!comnt.isEmpty() || !subject.isEmpty()) {
            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("activity_save"));
            fx_CallTheme.setText(subject);
            String comment = comnt;
            MyThreadPoolManager.getInstance().execute(() -> {
                Activity activity = messageInfo.getActivity();
                activity.setSubject(subject);
                activity.setComment(comment);
                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    try {
                        optionalClientConnector.get().updateActivity(activity);
                        // After a successful send, the main view model is told about the changed
                        // message, but only when its session can still be found.
                        ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo -> {
                            ClientSingleton.getInstance().getMainViewModel().onMessageUpdated(sessionInfo, messageInfo);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The alert also removes the loading pane; Save stays enabled.
                        ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                        return;
                    }
                    // The loading pane is removed and Save disabled after a successful update.
                    ClientSingleton.getInstance().removeLoadingPane();
                    // runLater is needed because this code runs on a pool thread while the button
                    // belongs to the JavaFX scene.
                    ClientSingleton.getInstance().runLater(() -> fx_SaveButton.setEnabled(false));
                }
            });
        }
    }

    @Override
    public void scrolling() {

    }

    /**
     * Menu callback from fx_ThemeList. The picked title becomes the subject, which fires the
     * subject listener and so can enable Save.
     */
    @Override
    public void actionPerformed(String title, int index) {
        fx_CallTheme.setText(title);
    }
}
