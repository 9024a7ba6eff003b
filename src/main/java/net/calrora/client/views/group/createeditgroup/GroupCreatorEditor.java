/*
 * Shows a popup for creating a group chat, editing an existing one, or only changing its
 * participants. The inherited contact list in the middle is the picker: contactSelected adds or
 * removes ParticipateContact rows in participateBox, and those rows become the parties and admins
 * on save. The action button picks createGroup, updateGroup or updateMembers from sessionInfo and
 * isAddParticipant, and each of these hands the connector calls to the thread pool. show schedules
 * onShow, which opens the popup and blocks in showAndWait, and hide closes it and releases the
 * root pane. The left pane with name, description and avatar is built only outside
 * participants-only mode.
 */
package net.calrora.client.views.group.createeditgroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.imageview.MyBackgroundImageView;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.contactslist.IContactListChanged;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.contactpane.IOnLoad;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class GroupCreatorEditor extends ScrolledContactInfosList implements IContactSelected, IOnLoad, IContactListChanged {
    /**
     * Root card holding the optional left pane, the middle contact list and the right pane; it is
     * what the popup shows and what hide releases.
     */
    private final HBox rootPane;
    private MyLabelButton myLabelButton;
    private MyPopupWindow myPopupWindow;
    /**
     * Holds one ParticipateContact per chosen contact. All three save paths cast each child to
     * ParticipateContact to read parties and admins, and its child count drives the participant
     * label.
     */
    private javafx.scene.layout.VBox participateBox;
    private Label participantCount;
    private MyListView myListView;
    /**
     * Avatar file for the group, taken from the session in edit mode or from the file chooser;
     * saves upload it only when it is non-null and exists.
     */
    private File pictureImagePath;
    /**
     * Side length of 111 used to load, fit and round the avatar image.
     */
    private final int imageWidth = 111;
    private TextFieldWithSearch groupNameTextField;
    private MyTextArea fx_taComment;
    /**
     * Null while creating a new group; set by setSessionInfo when editing, which switches the
     * button to the update paths.
     */
    private SessionInfo sessionInfo;
    private MyBackgroundImageView myBackgroundImageView;
    private Label myLabel;
    /**
     * Participants-only mode: no left pane, a narrower popup, and the button runs updateMembers.
     */
    private boolean isAddParticipant = false;
    /**
     * Extra popup width beyond the contact list's own width; 530 normally, 530 - 240 = 290 in
     * participants-only mode.
     */
    private int panelsWidth = 530;
    private final int leftPanelWidth = 240;
    /**
     * Set by the update paths and returned by show.
     */
    private boolean isUpdated = false;
    private HBox closeBox;
    /**
     * Contact to preselect when the editor opens, or null.
     */
    private final ContactInfo contactInfo;

    /**
     * Loads an existing session into the editor. Outside participants-only mode it fills the
     * title, name, description and rounded avatar; this guard also matters because myLabel and the
     * text fields exist only when the left pane was built. It then adds a row for every party,
     * marks the matching panes in the inherited list as selected, and refreshes the count. It
     * needs myLabelButton and participateBox, so the constructor calls it only after the right
     * pane exists.
     */
    private void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        if (!isAddParticipant) {
            myLabel.setText(ClientSingleton.getInstance().getString("group_edit_group"));
            groupNameTextField.setText(sessionInfo.toString());
            fx_taComment.setText(sessionInfo.getDescription());
            // The avatar file comes from the connector; an existing file is shown rounded, and it
            // is re-sent on save because pictureImagePath stays set.
            pictureImagePath = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getAvatar(sessionInfo);
            if (pictureImagePath != null && pictureImagePath.exists()) {
                ClientSingleton.getInstance().removeAvatar("id");
                ClientSingleton.getInstance().getImageFromFile(pictureImagePath,
                        imageWidth,
                        imageWidth)
                        .ifPresent(image -> myBackgroundImageView.setImage(makeRoundedImage(image)));
            }
        }
        myLabelButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        List<String> admins = sessionInfo.getAdmins();
        String userId = ClientSingleton.getInstance().getUserId();
        List<ContactInfo> members = sessionInfo.getParties();
        // Rows are added for every party before the list panes are marked, so the right pane
        // already matches the session.
        for (ContactInfo contactInfo : members) {
            addContactToList(contactInfo);
        }
        // A pane is marked when its id equals a member's user id, e.g. members with ids a and b
        // mark the panes with ids a and b.
        for (ContactInfoPane contactInfoPane : super.getContactsList()) {
            String userId1 = contactInfoPane.getId();
            if (members.stream().map(ContactInfo::getUserID).anyMatch(userId1::equals)) {
                contactInfoPane.makeSelected();
            }
        }
        // Counts the rows actually in participateBox rather than the session's party list.
        participantCount.setText(participateBox.getChildren().size() + " " +
                ClientSingleton.getInstance().getString("group_participants"));
    }

    /**
     * Opens the editor in create mode with nothing preselected.
     */
    public GroupCreatorEditor() {
        this(null, false, null);
    }

    /**
     * Create mode with one contact preselected; the count is refreshed afterwards because the
     * delegated constructor may have added that contact's row.
     */
    public GroupCreatorEditor(ContactInfo contactInfo) {
        this(null, false, contactInfo);
        try {
            participantCount.setText(participateBox.getChildren().size() + " " +
                    ClientSingleton.getInstance().getString("group_participants"));
        } catch (Exception e) {
        }
    }

    /**
     * Edit mode for an existing session, or participants-only mode when the flag is set.
     */
    public GroupCreatorEditor(SessionInfo sessionInfo, boolean isAddParticipant) {
        this(sessionInfo, isAddParticipant, null);
    }

    private ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Builds the whole editor in a fixed order: configure and populate the inherited list, add the
     * left pane unless in participants-only mode, add the middle column with its search header,
     * add the right pane, then load the session and the preselected contact. Both loads need the
     * right pane's participant box and button, so they must come last.
     */
    public GroupCreatorEditor(SessionInfo sessionInfo, boolean isAddParticipant, ContactInfo contactInfo) {
        super(new ArrayList<>());
        this.isAddParticipant = isAddParticipant;
        this.contactInfo = contactInfo;
        // the left pane is not shown when only adding participants
        if (isAddParticipant)
            panelsWidth -= leftPanelWidth;
        // Configures the inherited list as a two-column picker with search and registers this
        // editor for selection, load and list-change callbacks before the list is populated.
        super.setWithMinusImage(false);
        super.setColumnCount(2);
        super.setItemOnList(12);
        super.setWithSearchImage(true);
        rootPane = getRootPane();
        bindPane(rootPane);
        setMaxPaneHeight(545);
        super.setIChildContactSelected(this);
        super.setIContactListChanged(this);
        super.setIOnLoad(this);
        super.setShowOnlyUsers(1);
        super.populateLists();

        if (!isAddParticipant)
            rootPane.getChildren().add(getLeftPane());
        VBox vBox = new VBox();
        Pane searchBox = getHeaderLine(null);
        VBox.setMargin(searchBox, new Insets(0, 0, 10, 0));
        // With a left pane present the middle column gets borders on both sides; otherwise it is
        // the first column and gets only a right border.
        if (!isAddParticipant) {
            vBox.setStyle("-fx-border-width: 0 1 0 1; " +
                    "-fx-border-insets: 0 1 0 1;" +
                    "-fx-border-color:  #d9e0ef");
            vBox.setPadding(new Insets(0, 0, 0, 5));
        } else {
            vBox.setStyle("-fx-border-width: 0 1 0 0; " +
                    "-fx-border-insets: 0 1 0 0;" +
                    "-fx-border-color:  #d9e0ef");
        }
        vBox.getChildren().addAll(searchBox, initComponents());
        rootPane.getChildren().add(vBox);
        rootPane.getChildren().add(getRightPane());
        // The search header is kept at least as wide as the list area.
        searchBox.setMinWidth(getMaxPaneWidth());
        if (sessionInfo != null)
            setSessionInfo(sessionInfo);
        if (contactInfo != null) {
            // The name field is null in participants-only mode because the left pane was not
            // built.
            if (groupNameTextField != null)
                groupNameTextField.setText(contactInfo.toString());
            // If no pane in the list matches the contact, its row is added directly so it still
            // becomes a participant.
            if (!super.selectContactInfoPane(contactInfo))
                addContactToList(contactInfo);
        }
    }

    /**
     * Appends a participant row whose admin flag starts from isGroupAdmin for the current session.
     * It does not touch the count label; callers refresh it.
     */
    private void addContactToList(ContactInfo contactInfo) {
        ParticipateContact participateContact = new ParticipateContact(contactInfo,
                ClientSingleton.getInstance().isGroupAdmin(sessionInfo));
        javafx.scene.layout.VBox.setMargin(participateContact, new Insets(5, 0, 5, 0));
        myListView.add(participateContact);
    }

    /**
     * Creates a new session from the current rows. An empty name shows a warning and returns
     * before any loading pane or background work. Otherwise the parties and admin ids are
     * collected on the thread pool, e.g. rows A (admin) and B give parties [A, B] and admins [id
     * of A], the session is created, its admins, name, favourite flag and description are set, the
     * avatar is uploaded if a file was chosen, and the session is pushed with updateSession. The
     * popup is hidden right away without waiting for the background work.
     */
    private void createGroup() {
        String name = groupNameTextField.getText();
        if (name.length() == 0) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " +
                name);
        MyThreadPoolManager.getInstance().execute(() -> {
                    List<ContactInfo> parties = new ArrayList<>();
                    List<String> admins = new ArrayList<>();
                    for (Node node : participateBox.getChildren()) {
                        ParticipateContact participateContact = ((ParticipateContact) node);
                        ContactInfo contactInfo = participateContact.getContactInfo();
                        parties.add(contactInfo);
                        if (participateContact.isAdmin()) {
                            admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                        }
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "Session parties  " + parties);
                    // Nothing is sent when no connector is present; failures are only printed.
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        try {
                            ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
                            SessionInfo sessionInfo = clientConnector.createSession(parties, name,
                                    3);
                            ClientSingleton.toLog(getClass().getSimpleName(), "Session created  " + sessionInfo);
                            sessionInfo.setAdmins(admins);
                            sessionInfo.setName(name);
                            sessionInfo.setProperty("isFavorite", false);
                            sessionInfo.setDescription(fx_taComment.getText());
                            if (pictureImagePath != null && pictureImagePath.exists()) {
                                clientConnector.setAvatar(sessionInfo, pictureImagePath);
                            }
                            clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), pictureImagePath != null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
        );
        hide();
    }

    /**
     * Applies only membership changes by comparing the rows with the session's current parties by
     * user id. For example, session parties {A, B} and rows {B, C} give add [C] and remove [A];
     * each non-empty list goes out in its own updateSession call, with 1 for additions and 2 for
     * removals. A failed call removes the loading pane. isUpdated is set on the calling thread as
     * soon as the work is queued.
     */
    private void updateMembers() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionMembers getSelectedIds()=" +
                participateBox.getChildren());
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("updating_chat"));
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> parties = new ArrayList<>();
            List<String> admins = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = ((ParticipateContact) node);
                ContactInfo contactInfo = participateContact.getContactInfo();
                parties.add(contactInfo);
                if (participateContact.isAdmin()) {
                    admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "sessionInfo.getParties()=" + sessionInfo.getParties());
            ClientSingleton.toLog(getClass().getSimpleName(), "parties=" + parties);
            // Admins are written to the session before the add and remove calls and again
            // afterwards, so both calls see the new admin list.
            sessionInfo.setAdmins(admins);
            List<String> partiesIds = sessionInfo.getParties().stream()
                    .map(ContactInfo::getUserID)
                    .collect(Collectors.toList());
            List<ContactInfo> add = parties.stream()
                    .filter(contactInfo1 -> !partiesIds.contains(ClientSingleton.getInstance().getUserID(contactInfo1)))
                    .collect(Collectors.toList());
            ClientSingleton.toLog(getClass().getSimpleName(), "add members=" + add);
            if (!add.isEmpty()) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 1,
                                new HashSet<>(add), sessionInfo.hasAvatar());
                    } catch (Exception exception) {
                        ClientSingleton.getInstance().removeLoadingPane();
                        exception.printStackTrace();
                    }
                });
            }
            // Ids from the edited rows; any current party whose id is not among them goes to the
            // remove list.
            List<String> partsIds =
                    parties.stream()
                            .map(ContactInfo::getUserID)
                            .collect(Collectors.toList());
            List<ContactInfo> remove =
                    sessionInfo.getParties().stream()
                            .filter(contactInfo1 -> !partsIds.contains(ClientSingleton.getInstance().getUserID(contactInfo1)))
                            .collect(Collectors.toList());
            ClientSingleton.toLog(getClass().getSimpleName(), "remove members=" + remove);
            if (!remove.isEmpty()) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 2,
                                new HashSet<>(remove), sessionInfo.hasAvatar());
                    } catch (Exception exception) {
                        ClientSingleton.getInstance().removeLoadingPane();
                        exception.printStackTrace();
                    }
                });
            }
            sessionInfo.setAdmins(admins);
            ClientSingleton.toLog(getClass().getSimpleName(), "sessionInfo=" + sessionInfo);
        });
        isUpdated = true;
    }

    /**
     * Saves name, description, admins, avatar and the full party set of an existing session. An
     * empty name shows a warning and nothing is queued. On the thread pool the avatar is uploaded
     * if the file exists, the name is replaced only when it differs, and updateSession is called
     * with 0 and every row's contact. The popup is hidden straight after queueing.
     */
    private void updateGroup() {
        String name = groupNameTextField.getText();
        if (name.length() == 0) {
            ClientSingleton.getInstance().
                    showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        ClientSingleton.toLog(getClass().getSimpleName(),
                "Updating session sessionInfo=" + sessionInfo + " getDialogType()=" +
                        sessionInfo.getDialogType());
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> parties = new ArrayList<>();
            List<String> admins = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = ((ParticipateContact) node);
                ContactInfo contactInfo = participateContact.getContactInfo();
                parties.add(contactInfo);
                if (participateContact.isAdmin()) {
                    admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "updateGroup hash:" + sessionInfo.hashCode() + " sessionInfo=" + sessionInfo +
                                    " sessionInfo.getName()=" + sessionInfo.getName() + " new name=" +
                                    name + " parties=" + parties + " admin=" + admins
                    );
                    if (pictureImagePath != null && pictureImagePath.exists()) {
                        clientConnector.setAvatar(sessionInfo, pictureImagePath);
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "pictureImagePath=" + pictureImagePath);
                    if (!name.equals(sessionInfo.getName()))
                        sessionInfo.setName(name);
                    sessionInfo.setDescription(fx_taComment.getText());
                    sessionInfo.setAdmins(admins);
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "after hash:" + sessionInfo.hashCode() + " sessionInfo=" + sessionInfo +
                                    " sessionInfo.getName()=" + sessionInfo.getName()
                    );
                    ClientSingleton.toLog(getClass().getSimpleName(), "done");
                    clientConnector.updateSession(sessionInfo, 0,
                            new HashSet<>(parties), pictureImagePath != null);
                } catch (Exception e) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    e.printStackTrace();
                }
            });
        });
        isUpdated = true;
        hide();
    }

    /**
     * Builds the left column: title label, 111x111 avatar with a default image, a clickable upload
     * label, the group name field and a rounded description area. All of them are bound to the
     * column's preferred width of 240. setSessionInfo later replaces the title and the field
     * contents when editing.
     */
    public VBox getLeftPane() {
        VBox vBox = new VBox();
        HBox.setMargin(vBox, new Insets(0, 20, 0, 20));
        myLabel = new Label();
        myLabel.prefWidthProperty().bind(vBox.prefWidthProperty());
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setText(ClientSingleton.getInstance().getString("group_new_group"));
        VBox.setMargin(myLabel, new Insets(0, 0, 10, 0));
        vBox.getChildren().add(myLabel);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.prefWidthProperty().bind(vBox.prefWidthProperty());
        VBox.setMargin(hBox, new Insets(10, 0, 10, 0));
        vBox.getChildren().add(hBox);
        myBackgroundImageView = new MyBackgroundImageView();
        myBackgroundImageView.setButtonHeight(111);
        myBackgroundImageView.setButtonWidth(111);
        myBackgroundImageView.setImage("group/info_ava_default.png");
        hBox.getChildren().add(myBackgroundImageView);
        Label uploadLabel = new Label();
        uploadLabel.prefWidthProperty().bind(vBox.prefWidthProperty());
        uploadLabel.setAlignment(Pos.CENTER);
        uploadLabel.setText(ClientSingleton.getInstance().getString("group_upload_image"));
        VBox.setMargin(uploadLabel, new Insets(6, 0, 20, 0));
        vBox.getChildren().add(uploadLabel);
        ClientSingleton.getInstance().setMouseCursor(uploadLabel);
        // getFile returns null when no image was produced, and then the current avatar stays.
        uploadLabel.addEventHandler(MouseEvent.MOUSE_CLICKED,
                event -> {
                    Image writableImage = getFile();
                    if (writableImage != null) {
                        myBackgroundImageView.setImage(writableImage);
                    }
                }
        );
        groupNameTextField = new TextFieldWithSearch();
        groupNameTextField.setTextWidth(leftPanelWidth);
        groupNameTextField.setPromptText("group_group_name");
        groupNameTextField.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        groupNameTextField.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        groupNameTextField.setPadding(new Insets(0, 0, 0, 10));
        VBox.setMargin(groupNameTextField, new Insets(0, 0, 15, 0));
        vBox.getChildren().add(groupNameTextField);
        HBox taBox = new HBox();
        taBox.setMinHeight(200);
        taBox.setPrefWidth(leftPanelWidth);
        taBox.setMinWidth(leftPanelWidth);
        taBox.prefWidthProperty().bind(vBox.prefWidthProperty());
        fx_taComment = new MyTextArea("", taBox, false);
        HBox.setMargin(fx_taComment, new Insets(10, 10, 20, 10));
        taBox.getChildren().add(fx_taComment);
        fx_taComment.prefWidthProperty().bind(vBox.prefWidthProperty());
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("group_group_description"));
        fx_taComment.setMinHeight(180);
        fx_taComment.setWhiteBackground();
        fx_taComment.setEditable(true);
        // The %s placeholder is filled with the theme's base colour by formatedString.
        String style = " -fx-background-color: %s;" +
                "-fx-padding:  5;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                " -fx-control-inner-background: #f1f2f5; " +
                "   -fx-border-radius: 15 15 15 15; " +
                "   -fx-background-radius: 15 15 15 15;";
        String color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        taBox.setStyle(Theme.getInstance().formatedString(style, color));
        vBox.getChildren().add(taBox);
        vBox.setPrefWidth(leftPanelWidth);
        vBox.setMinWidth(leftPanelWidth);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, myLabel);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, uploadLabel);
        return vBox;
    }

    /**
     * Builds the right column, 215 wide: a header row with the participant count and a close
     * button, the scrollable participant list backed by participateBox, and the action button. The
     * header row is also the drag handle that onShow registers.
     */
    private VBox getRightPane() {
        int width = 215;
        VBox vBox = new VBox();
        closeBox = new HBox();
        VBox.setVgrow(closeBox, Priority.ALWAYS);
        VBox.setMargin(closeBox, new Insets(0, 0, 15, 0));
        closeBox.setMinHeight(40);
        closeBox.setMaxHeight(40);
        vBox.getChildren().add(closeBox);
        closeBox.setAlignment(Pos.CENTER_LEFT);
        HBox countBox = new HBox();
        HBox.setHgrow(countBox, Priority.ALWAYS);
        countBox.setAlignment(Pos.CENTER_LEFT);
        participantCount = new Label();
        HBox.setMargin(participantCount, new Insets(0, 0, 0, 10));
        HBox.setHgrow(countBox, Priority.ALWAYS);
        countBox.getChildren().add(participantCount);
        closeBox.getChildren().add(countBox);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.addMouseEventHandler(event -> hide());
        closeBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();
        myListView = new MyListView();
        participateBox = new javafx.scene.layout.VBox();
        myListView.setContent(participateBox, null);
        VBox.setMargin(myListView, new Insets(0, 0, 0, 10));
        vBox.getChildren().add(myListView);
        vBox.setAlignment(Pos.CENTER);
        VBox.setVgrow(myListView, Priority.ALWAYS);
        // The button starts with the create label; setSessionInfo switches it to the save label
        // when editing.
        myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("group_create_group"),
                32);
        myLabelButton.prefWidthProperty().bind(vBox.prefWidthProperty());
        vBox.getChildren().add(myLabelButton);
        // With a session, participants-only mode runs updateMembers and then hides here, while
        // edit mode runs updateGroup, which hides by itself. Without a session it runs
        // createGroup.
        myLabelButton.addMouseEventHandler(event -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "isAddParticipant=" + isAddParticipant + " sessionInfo=" + sessionInfo);
                    if (sessionInfo != null) {
                        if (isAddParticipant) {
                            updateMembers();
                            hide();
                        } else {
                            updateGroup();
                        }
                    } else {
                        createGroup();
                    }
                }
        );
        VBox.setMargin(myLabelButton, new Insets(10, 0, 0, 0));
        vBox.setPrefWidth(width);
        vBox.setMinWidth(width);
        closeBox.setPrefWidth(width);
        closeBox.setMinWidth(width);
        participateBox.setPrefWidth(width);
        participateBox.setMinWidth(width);
        // The list view is 10 wider than the participant box, 225 against 215.
        myListView.setPrefWidth(width + 10);
        myListView.setMinWidth(width + 10);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);
        return vBox;
    }

    /**
     * Schedules onShow through runLater and returns the isUpdated value held at the moment of the
     * call.
     */
    public boolean show() {
        ClientSingleton.getInstance().runLater(this::onShow);
        return isUpdated;
    }

    /**
     * Sizes and opens the popup. The maximum width is the list width plus panelsWidth, minus 60 in
     * participants-only mode: for a list width W that gives W + 530 normally and W + 290 - 60 = W
     * + 230 when only adding participants. Motion listeners are registered on the header row and,
     * when present, the title label. showAndWait blocks until the popup closes.
     */
    private void onShow() {
        rootPane.setMaxWidth(getMaxPaneWidth() + panelsWidth - (isAddParticipant ? 60 : 0));
        myPopupWindow =
                MyPopupWindow.getNewInstance(rootPane).initMotionListeners(closeBox);
        if (myLabel != null) {
            myPopupWindow.initMotionListeners(myLabel);
        }
        myPopupWindow.showAndWait();
    }

    /**
     * Closes the popup and releases the root pane's resources, both inside a runLater task, so it
     * can be called from any thread; it expects onShow to have created the popup.
     */
    public void hide() {
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow.hide();
            long startTime = System.currentTimeMillis();
            ClientSingleton.getInstance().releaseViewResources(rootPane);
        });
    }

    /**
     * A white card with 8-pixel rounded corners, a soft drop shadow and 2 pixels of spacing
     * between columns.
     */
    private HBox getRootPane() {
        HBox hBox = new HBox();
        hBox.setPadding(new Insets(20, 10, 20, 10));
        hBox.setStyle("-fx-background-color: white;" +
                "-fx-border-radius: 8 8 8 8;" +
                "-fx-background-radius: 8 8 8 8;" +
                "-fx-background-insets: 4 4 4 4; " +
                "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);");
        hBox.setSpacing(2);
        return hBox;
    }

    /**
     * Called by the inherited list when a contact is toggled. Selecting adds a row and deselecting
     * removes the row matching the contact's user id, e.g. 3 rows plus one selection shows 4
     * participants.
     */
    @Override
    public void contactSelected(ContactInfo contactInfo, boolean isSelected) {
        if (isSelected) {
            addContactToList(contactInfo);
        } else {
            myListView.removeItem(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        participantCount.setText(participateBox.getChildren().size() + " " +
                ClientSingleton.getInstance().getString("group_participants"));
    }

    /**
     * After the inherited list reloads, marks the panes of the session's current members as
     * selected again; in create mode it does nothing.
     */
    @Override
    public void listUpdated() {
        if (sessionInfo != null) {
            List<ContactInfo> members = sessionInfo.getParties();
            for (ContactInfoPane contactInfoPane : super.getContactsList()) {
                String userId = contactInfoPane.getId();
                if (members.stream().map(ContactInfo::getUserID).anyMatch(userId::equals)) {
                    contactInfoPane.makeSelected();
                }
            }
        }
    }

    /**
     * When the contact list's content changes, re-selects the pane for each participant row that
     * is not selected yet, so the picker keeps showing every chosen contact as selected.
     */
    @Override
    public void contactListChanged() {
        ObservableList list = myListView.getChildrenPanes();
        for (int i = 0; i < list.size(); i++) {
            ParticipateContact participateContact = (ParticipateContact) list.get(i);
            ContactInfo contactInfo = participateContact.getContactInfo();
            // panes of contacts without a user id are keyed by the contact's hash
            getContactsList().stream().filter(contactInfoPane ->
                    contactInfoPane.getId().equals((
                            ClientSingleton.getInstance().getUserID(contactInfo) == null ?
                                    String.valueOf(contactInfo.hashCode()) :
                                    ClientSingleton.getInstance().getUserID(contactInfo))) &&
                    !contactInfoPane.isSelected()).findAny().ifPresent(ContactInfoPane::makeSelected);
        }
    }

    /**
     * Opens a file chooser titled with the package name, starting in the user's home folder and
     * owned by the main window's stage. pictureImagePath changes only when the chosen file yields
     * an image, and the result is the rounded version of that image or null.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, imageWidth, imageWidth);
        if (writableImage.isPresent()) {
            pictureImagePath = file;
        }
        return writableImage.map(
                this::makeRoundedImage
        ).orElse(null);
    }

    /**
     * Renders the image into a 111x111 view clipped by a rounded rectangle whose corner arcs are
     * as wide and tall as the square itself, so the clip is a full circle. The snapshot uses a
     * transparent fill so the cut-away corners stay transparent.
     */
    private Image makeRoundedImage(Image writableImage) {
        ImageView fx_ivImageViewer = new ImageView();
        fx_ivImageViewer.setFitWidth(imageWidth);
        fx_ivImageViewer.setFitHeight(imageWidth);
        fx_ivImageViewer.setImage(writableImage);
        Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        final int ARC_WIDTH = imageWidth;
        final int ARC_HEIGHT = imageWidth;
        clip.setArcWidth(ARC_WIDTH);
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        WritableImage roundedImage = fx_ivImageViewer.snapshot(parameters, null);
        return roundedImage;
    }

    /**
     * One participant row: a selected-style contact pane, an optional admin tag that can be
     * toggled, and an optional remove button. Save paths read its contact and admin flag.
     */
    private class ParticipateContact extends HBox {
        private boolean isAdmin = false;

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private ContactInfo contactInfo;

        private void setContactInfo(ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
        }

        public ContactInfo getContactInfo() {
            return contactInfo;
        }

        private ParticipateContact(ContactInfo contactInfo) {
            this(contactInfo, false);
        }

        /**
         * Both pane widths are bound to participateBox's width minus 10, so the rows track the
         * box's width.
         */
        private ParticipateContact(ContactInfo contactInfo, boolean isAdmin) {
            setContactInfo(contactInfo);
            setAdmin(isAdmin);
            ContactInfoPane contactInfoPane = ContactInfoPane.getInstance().
                    setDefaultTextFontColor("#646a7e").
                    setDefaultSelectColor("#f1f2f5").
                    setLabel(contactInfo).
                    setWithAvatar(false).
                    setSelected(true).
                    setWithState(false).
                    setPreventSelection(false).
                    build();
            contactInfoPane.maxWidthProperty().bind(participateBox.widthProperty().subtract(10));
            contactInfoPane.minWidthProperty().bind(participateBox.widthProperty().subtract(10));
            setAlignment(Pos.CENTER);
            setStyle(" -fx-background-color:" + ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR) + ";" +
                    "-fx-border-radius: 15 15 15 15;" +
                    "-fx-background-radius: 15 15 15 15;"
            );
            getChildren().add(contactInfoPane);
            HBox hBox = new HBox();
            HBox.setMargin(hBox, new Insets(2, 2, 2, 2));
            hBox.setAlignment(Pos.CENTER);
            HBox.setHgrow(hBox, Priority.ALWAYS);
            // The admin tag is added only for contacts with a non-empty name and a state other
            // than -1. Only those rows get the user id as their id, the value contactSelected uses
            // to remove rows.
            if (contactInfo.getName() != null && !contactInfo.getName().isEmpty() && contactInfo.getState() != -1) {
                Text text = new Text("admin");
                setAdminTextColor(text);
                hBox.getChildren().add(text);
                hBox.setStyle(getSelectionStyle(isAdmin()));
                contactInfoPane.getChildren().add(hBox);
                VBox.setMargin(this, new Insets(3, 0, 3, 0));
                hBox.setPadding(new Insets(0, 5, 0, 5));
                setId(ClientSingleton.getInstance().getUserID(contactInfo));
                ClientSingleton.getInstance().setMouseCursor(text);
                // When the group is not an all-admins group, pressing the tag flips the admin flag
                // and repaints it: white text on the custom blue when admin, grey text on the
                // second base colour otherwise.
                if (!ClientSingleton.getInstance().isGroupWithAllAdmins(GroupCreatorEditor.this.sessionInfo)) {
                    text.addEventFilter(MouseEvent.MOUSE_PRESSED,
                            event -> {
                                setAdmin(!isAdmin());
                                setAdminTextColor(text);
                                hBox.setStyle(getSelectionStyle(isAdmin()));
                            }
                    );
                }
            }
            if ((!isAddParticipant || getContactInfo() == null ||
                    !ClientSingleton.getInstance().getUserID(getContactInfo())
                            .equals(ClientSingleton.getInstance().getUserID(contactInfo)))) {
                // No remove button is added for an external contact when the group is an
                // all-admins group.
                if (!(ClientSingleton.getInstance().isGroupWithAllAdmins(GroupCreatorEditor.this.sessionInfo) &&
                        ClientSingleton.getInstance().isExternalContact(contactInfo))) {
                    ImageButton myImageView = new ImageButton();
                    ClientSingleton.getInstance().setMouseCursor(myImageView);
                    myImageView.setSize(15, 15);
                    myImageView.setImagePath("profiles/profile_minus.png");
                    myImageView.setBackgroundColor("transparent");
                    // Removing deselects the contact in the middle list and drops this row by its
                    // hash.
                    myImageView.setOnMouseClickedEvent(
                            event -> {
                                unselectContactInfoPane(contactInfo);
                                myListView.removeItemByHash(ParticipateContact.this.hashCode());
                            });
                    HBox.setMargin(myImageView, new Insets(0, 5, 0, 5));
                    contactInfoPane.getChildren().add(myImageView);
                }
            }
        }

        /**
         * Uses white 8-point text for an admin and grey for others; styling errors are printed,
         * not thrown.
         */
        private void setAdminTextColor(Text text) {
            try {
                ClientSingleton.getInstance().setStyledTextFont(text, false, isAdmin ? "#ffffff" : "#969aae", 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Background style for the admin tag: the custom blue when admin, the second base colour
         * otherwise, with 15-pixel rounded corners.
         */
        private String getSelectionStyle(boolean isAdmin) {
            return " -fx-background-color:" + (isAdmin ? WhiteLabels.getCustomBlueColor() + ";" :
                    (ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR))) +
                    "    -fx-border-radius: 15 15 15 15; " +
                    "   -fx-background-radius: 15 15 15 15;";
        }

        /**
         * An overload taking ContactInfo that compares user ids. It does not override
         * Object.equals, so collections and other code calling equals(Object) never reach it.
         */
        public boolean equals(ContactInfo other) {
            return ClientSingleton.getInstance()
                    .getUserID(contactInfo)
                    .equals(ClientSingleton.getInstance().getUserID(other));
        }
    }
}
