/*
 * Builds a JavaFX panel, loaded from an FXML layout with this object as its controller and wrapped
 * in a scrolling MyListView, that turns a call line's contacts into a new group session.
 * initProfileViewer fills the name field, a description area, a fixed avatar and the member list
 * from a LineInfo, so it has to run after construction and before any member or creation step. The
 * member list is rebuilt from the line's contacts whenever the search text changes, and a fixed
 * "Me" row always comes first. Each row is a ParticipateContact whose hover menu toggles admin
 * status or removes the row, and admin user IDs live in the shared admins list. createGroup
 * validates the input, then builds the session on a thread pool, sends OPEN_SESSION and closes the
 * viewer on the UI thread.
 */
package net.calrora.client.views.group.createfromconference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CreateGroupFromConferenceController implements IOnScrollAction {

    private final double HEADER_HEIGHT = 40;
    private Image arrow_up;
    private Image arrow_down;
    /**
     * Callback that closes the viewer, run directly by the close button and through runLater once
     * createGroup's background work finishes.
     */
    private final IOnCloseViewer iOnCloseViewer;
    private final Map<String, List<Node>> mapDetails = new HashMap<>();
    /**
     * Root node handed out by getNode: it wraps fx_vbMainPane and gets this controller as its
     * scroll callback.
     */
    private MyListView myListView;
    /**
     * Created by getParticipatePane and null until initProfileViewer has run; createGroup and
     * removeParticipantPane both read it.
     */
    private VBox participateBox;
    /**
     * User IDs of contacts marked admin; it outlives list rebuilds so makeParticipateList can
     * restore the badges, and every ParticipateContact row (an inner class) reads and edits it.
     */
    private final List<String> admins = new ArrayList<>();
    /**
     * Created in initProfileViewer; createGroup stores its text as the session description.
     */
    private TextArea fx_taComment;

    @FXML
    private HBox fx_MainAvatarPane;
    @FXML
    private HBox fx_TopAvatarBox;

    @FXML
    private VBox fx_vbMainPane;

    @FXML
    private HBox fx_AvatarImage;

    @FXML
    private VBox fx_GroupInfo;

    @FXML
    private TextField fx_GroupName;

    @FXML
    private VBox fx_AvatarViewPane;

    @FXML
    private HBox fx_hbForCloseButton;

    @FXML
    private VBox fx_MembersViewPane;

    @FXML
    private HBox fx_ButtonBox;

    /**
     * Loads the FXML with this controller, wraps the loaded pane in the MyListView, then adds the
     * create button, close button and name-field styling to injected nodes, so everything after
     * the try block assumes that the load succeeded.
     */
    public CreateGroupFromConferenceController(final ResourceBundle resourceBundle, final IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;

        FXMLLoader _fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/profiles/creategroupfromconference.fxml"));
        _fxmlLoader.setResources(resourceBundle);
        _fxmlLoader.setController(this);
        try {
            fx_vbMainPane = _fxmlLoader.load();
            _fxmlLoader.setController(this);
            myListView = new MyListView();
            myListView.setId(this.getClass().getSimpleName());
            myListView.setContent(fx_vbMainPane, this);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        // Label button 30 high, taken from the "group_create_group" resource string, with a 10 px
        // bottom margin inside fx_ButtonBox.
        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("group_create_group"), 30);
        HBox.setMargin(myLabelButton, new Insets(0.0, 0.0, 10.0, 0.0));
        myLabelButton.addMouseEventHandler(event -> {
        });
        fx_ButtonBox.getChildren().add(myLabelButton);
        // The inner box grows to fill the row so the close button sits at its right edge; the
        // later CENTER_RIGHT alignment replaces the earlier CENTER_LEFT one.
        final HBox _hbForCloseButton = new HBox();
        _hbForCloseButton.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(_hbForCloseButton, Priority.ALWAYS);
        fx_hbForCloseButton.getChildren().add(_hbForCloseButton);

        _hbForCloseButton.setMinWidth(20);
        _hbForCloseButton.setAlignment(Pos.CENTER_RIGHT);
        CloseImageButton closeImageButton = new CloseImageButton();

        closeImageButton.addMouseEventHandler(event -> iOnCloseViewer.onCloseViewer());
        _hbForCloseButton.setPadding(new Insets(0.0, 5.0, 0.0, 0.0));

        _hbForCloseButton.getChildren().add(closeImageButton);

        // Grey bold text with only a 1 px bottom border and a transparent background, which makes
        // the name field look like an underlined line.
        final String BUTTON_BACKGROUND_COLOR = "-fx-text-fill:#969aae;\n"
                + "-fx-font-size: 14 px;\n"
                + "    -fx-font-weight: bold;\n"
                + "-fx-font-family: \"Roboto\";\n"
                + "    -fx-line-height: 1.19;\n"
                + "    -fx-border-color: #dce0ec;\n"
                + "    -fx-border-insets: 0 0 1 0; \n"
                + "    -fx-border-width: 0 0 1 0; \n"
                + "    -fx-padding: 0.333333em 0 0.333333em 0;"
                + "-fx-background-color: transparent;\n";
        fx_GroupName.setStyle(BUTTON_BACKGROUND_COLOR);
        // The name field follows the close-button row's width less 30 px, for example a 300 px row
        // gives a 270 px field.
        fx_GroupName.prefWidthProperty().bind(fx_hbForCloseButton.widthProperty().subtract(30));
    }

    /**
     * Must be called once after the constructor; it seeds the group name with the line's text,
     * adds the description area and avatar, and builds the member list for this line.
     */
    public void initProfileViewer(LineInfo lineInfo) {
        fx_GroupName.setText(lineInfo.toString());
        fx_taComment = new TextArea();
        fx_taComment.setWrapText(true);
        String labelText = ClientSingleton.getInstance().getString("group_create_call_group");
        fx_taComment.setText(labelText);
        // Caps the area at twice the height measured for the prompt text at width 150.
        fx_taComment.setMaxHeight(ClientSingleton.getInstance().getContentHeight(150, labelText) * 2);
        fx_GroupInfo.getChildren().add(fx_taComment);
        // The avatar box is cleared first so only the single generated label remains in it.
        fx_AvatarImage.getChildren().clear();
        fx_AvatarImage.getChildren().add(getAvatarLabel());
       StackPane.setAlignment(fx_AvatarImage, Pos.TOP_CENTER);
        fx_taComment.getStylesheets().add(MyUtils.getResourceUrl(CreateGroupFromConferenceController.class, "/extracss/textareawhitegr.css"));

        getParticipatePane(lineInfo);
    }

    /**
     * Makes a round 65 px label showing "C"; the radius is 65 / 2 = 32 by integer division, so
     * each corner of both the border and the background gets " 32 32 32 32;".
     */
    private Label getAvatarLabel() {

        final int AVATAR_SIZE = 65;
        final String chars = "C";
        Label labelAvatar = new Label();
        labelAvatar.setMinHeight(AVATAR_SIZE);
        labelAvatar.setMinWidth(AVATAR_SIZE);
        labelAvatar.setAlignment(Pos.CENTER);

        int _radius = AVATAR_SIZE / 2;
        String stRadius = " " + _radius + " " + _radius + " " + _radius + " " + _radius + ";";

        labelAvatar.setStyle("-fx-text-fill: #252b40;"
                + "-fx-font-size: 36 ;"
                + "-fx-border-radius:" + stRadius
                + "-fx-background-radius:" + stRadius
                + "-fx-background-color:#f3f4f7;"
        );

        labelAvatar.setText(chars);
        return labelAvatar;
    }

    /**
     * Returns the scrolling wrapper rather than fx_vbMainPane, so callers place the whole
     * scrollable view.
     */
    public Pane getNode() {
        return myListView;
    }

    /**
     * The checks run on the calling thread and stop at the first failure: empty name, no rows,
     * then fewer than two rows. The "Me" row counts, so Me plus one contact (two rows) is enough.
     */
    private void createGroup() {
        String sgroupname = fx_GroupName.getText();
        if (sgroupname.length() == 0) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        ObservableList<Node> list = participateBox.getChildren();
        if (list.isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning1"));
            return;
        }
        if (list.size() < 2) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning2"));
            return;
        }
        // Work after validation runs on the pool; any exception, including one from getting the
        // connector, is printed and the viewer still closes.
        MyThreadPoolManager.getInstance().execute(() -> {
            try {

                List<ContactInfo> parties = new ArrayList<>();
                // Collected from each row's own admin flag, not from the admins field.
                List<String> admins = new ArrayList<>();

                for (Node node : participateBox.getChildren()) {
                    ParticipateContact participantPane = (ParticipateContact) node;
                    ContactInfo ci = participantPane.getContactInfo();
                    parties.add(ci);
                    if (participantPane.isAdmin()) {
                        admins.add(ClientSingleton.getInstance().getUserID(ci));
                    }
                }

                // The session is created from the collected contacts and name; admins, name, a
                // false isFavorite property and the description are then set on the returned
                // SessionInfo.
                SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().createSession(parties, sgroupname);
                sessionInfo.setAdmins(admins);
                sessionInfo.setName(sgroupname);
                sessionInfo.setProperty("isFavorite", false);
                sessionInfo.setDescription(fx_taComment.getText());
                Map<String, Object> data = new HashMap<>();
                data.put("sessionInfo", sessionInfo);
                // Listeners for OPEN_SESSION receive the new session under the "sessionInfo" key.
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The viewer is closed, on the UI thread, whether or not session creation threw.
            if (iOnCloseViewer != null) {
                ClientSingleton.getInstance().runLater(iOnCloseViewer::onCloseViewer);
            }

        });
    }

    /**
     * Rebuilds the member area: a 40 px header row holding a count text, then the search field,
     * then the row box.
     */
    private void getParticipatePane(LineInfo lineInfo) {
        fx_MembersViewPane.getChildren().clear();
        HBox hBox = new HBox();
        VBox.setMargin(hBox, new Insets(0.0, 0.0, 0.0, 10.0));
        hBox.setMinHeight(40.0d);
        hBox.setMaxHeight(40.0d);
        fx_MembersViewPane.getChildren().add(hBox);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Text text = new Text();
        try {
            ClientSingleton.getInstance().setStyledTextFont(text, false, "#969aae", 10);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.getChildren().add(text);

        participateBox = new VBox();
        VBox.setVgrow(participateBox, Priority.ALWAYS);
        fx_MembersViewPane.setAlignment(Pos.CENTER);
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        VBox.setMargin(participateBox, new Insets(0.0, 10.0, 10.0, 10.0));
        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        VBox.setMargin(textFieldWithSearch, new Insets(0.0, 10.0, 10.0, 10.0));
        textFieldWithSearch.setPromptText("group_search_participants");
        textFieldWithSearch.setTextWidth(230);
        textFieldWithSearch.setWithSearch(true);
        // A change from empty to empty is ignored; every other edit, including clearing the field,
        // rebuilds the rows with the new text as the filter.
        textFieldWithSearch.addListener((observable, oldValue, newValue) -> {

            if ((oldValue.isEmpty()) && (newValue.isEmpty())) {
                return;
            }
            makeParticipateList(lineInfo, participateBox, newValue);
        });
        makeParticipateList(lineInfo, participateBox, "");
        // The count is taken once after the first fill, for example Me plus three contacts shows
        // 4, and later filtering or removal does not update it.
        text.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_members"));
        fx_MembersViewPane.getChildren().addAll(textFieldWithSearch, participateBox);
    }

    /**
     * Clears the box, adds the "Me" row marked admin, then adds one row per contact whose text
     * contains the prefix, ignoring case (prefix "an" keeps "Joanna"); an empty prefix keeps every
     * contact, and each admin flag comes from the admins list.
     */
    private void makeParticipateList(LineInfo lineInfo, VBox participateBox, String prefix) {
        participateBox.getChildren().clear();
        ParticipateContact contactInfoPane = new ParticipateContact("Me", true);
        participateBox.getChildren().add(contactInfoPane);
        // Binding the minimum width to the box makes each row fill the full width of the list.
        contactInfoPane.minWidthProperty().bind(participateBox.widthProperty());

        for (ContactInfo ci : lineInfo.getContacts()) {
            if (!prefix.isEmpty() && !ci.toString().toLowerCase().contains(prefix.toLowerCase())) {
                continue;
            }
            contactInfoPane = new ParticipateContact(ci, admins.contains(ClientSingleton.getInstance().getUserID(ci)));
            participateBox.getChildren().add(contactInfoPane);
            contactInfoPane.minWidthProperty().bind(participateBox.widthProperty());
        }
    }

    /**
     * Takes the row out of the box only; admin IDs are handled separately by removeParticipant.
     */
    public void removeParticipantPane(ParticipateContact contactInfoPane) {
        participateBox.getChildren().remove(contactInfoPane);
    }

    private void onCloseViewer() {
        iOnCloseViewer.onCloseViewer();
    }

    /**
     * Required by IOnScrollAction; scrolling triggers nothing here.
     */
    @Override
    public void scrolling() {

    }

    /**
     * Pins both the minimum and the maximum width, with the inner pane 5 px wider than the list
     * view: 300 gives 305 and 300.
     */
    public void setMaxWidth(int defaultPanelWidth) {
        fx_vbMainPane.setMaxWidth(defaultPanelWidth + 5);
        fx_vbMainPane.setMinWidth(defaultPanelWidth + 5);
        myListView.setMaxWidth(defaultPanelWidth);
        myListView.setMinWidth(defaultPanelWidth);
    }

    /**
     * One member row: li is either a ContactInfo or a plain label such as "Me", and only
     * ContactInfo rows get the menu button.
     */
    private class ParticipateContact extends HBox implements ICallPanesVisibility {

        private final ContactInfoPane contactInfoPane;
        private ContactInfo contactInfo = null;
        /**
         * Admin badge, created on first need and reused whenever the badge is shown again.
         */
        HBox hbAdmin = null;
        private boolean isAdmin = false;
        private MenuImageButton menuImageButton;

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private ParticipateContact(Object li, boolean isAdmin) {
            VBox.setMargin(this, new Insets(2.0, 0.0, 2.0, 0.0));
            this.isAdmin = isAdmin;
            if (li instanceof ContactInfo) {
                contactInfo = (ContactInfo) li;
            }
            // Hover filters show the menu button and the highlight while the pointer is over the
            // row.
            addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEvent);
            addEventFilter(MouseEvent.MOUSE_EXITED, exitedEvent);
            setAdmin(isAdmin);
            menuImageButton = new MenuImageButton();
            menuImageButton.setSize(20, 32);
            menuImageButton.setImagePath("buttons/dot_menu.png");
            menuImageButton.setBackgroundColor("#d9e0ef");
            menuImageButton.setVisible(false);
            menuImageButton.setICallPanesVisibility(this);
            HBox.setMargin(menuImageButton, new Insets(0.0, 10.0, 0.0, 5.0));

            // The first item toggles admin status: an admin loses the badge through
            // removeParticipant with isRemove false, and any other contact goes through addAdmin.
            menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("group_menu1_"),
                    action -> {
                        if (isAdmin()) {
                            removeParticipant(contactInfo, false);
                        }
                        else {
                            addAdmin(contactInfo);
                        }
                        menuImageButton.hideMenu();
                    }
            );
            // The second item asks for confirmation, and on confirm removes the row, but only when
            // a client connector is present.
            menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("group_menu2"),
                    action -> {
                        ClientSingleton.getInstance().showAlert(
                                ClientSingleton.getInstance().getString("group_menu4"),
                                ClientSingleton.getInstance().getString("delete"),
                                event -> ClientSingleton.getInstance().getClientConnector().ifPresent(
                                        clientConnector -> removeParticipant(contactInfo, true)));
                        menuImageButton.hideMenu();
                    }
            );
            // The badge has to be attached before build() so that an admin row is drawn with it
            // from the start.
            contactInfoPane = ContactInfoPane.getInstance()
                    .setLabel(li)
                    .setWithAvatar(false).setSelected(false).setWithState(true)
                    .setItemPaneHeight(32).setPreventSelection(false);

            if (isAdmin()) {
                if (Objects.isNull(hbAdmin)) {
                    hbAdmin = getAdminPane();
                }
                contactInfoPane.setAddAfterText(hbAdmin);
            }

            contactInfoPane.build();
            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);
            getChildren().add(contactInfoPane);
            // Only contact rows get the menu, so the "Me" row can be neither demoted nor removed.
            if (contactInfo != null) {

                getChildren().add(menuImageButton);
            }
        }

        /**
         * A 15 px high pill with white "admin" text on the white-label blue color, with 8 px
         * rounded corners.
         */
        private HBox getAdminPane() {
            HBox hbAdmin = new HBox();
            hbAdmin.setMinHeight(15);
            hbAdmin.setMaxHeight(15);
            hbAdmin.setAlignment(Pos.CENTER);
            Label label = new Label("admin");
            label.setMinHeight(15);
            label.setMaxHeight(15);

            label.setTextAlignment(TextAlignment.CENTER);
            final String style = "-fx-text-fill:#ffffff;"
                    + "-fx-font-family: \"Roboto\";"
                    + "-fx-font-size: 7pt;"
                    + "-fx-line-height: 1.19;"
                    + "-fx-background-color: transparent;";
            label.setStyle(style);
            hbAdmin.getChildren().add(label);
            HBox.setMargin(label, new Insets(0.0, 5.0, 0.0, 5.0));
            hbAdmin.setStyle(" -fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";"
                    + "    -fx-border-radius: 8;"
                    + "    -fx-background-radius: 8;");
            return hbAdmin;
        }

        /**
         * Does nothing if the ID is already listed, which keeps duplicate badges and duplicate
         * entries out.
         */
        private void addAdmin(ContactInfo ci) {
            if (!admins.contains(ClientSingleton.getInstance().getUserID(ci))) {
                if (Objects.isNull(hbAdmin)) {
                    hbAdmin = getAdminPane();
                }
                contactInfoPane.addAfterText(hbAdmin);
                isAdmin = true;
                admins.add(ClientSingleton.getInstance().getUserID(ci));
            }
        }

        /**
         * With isRemove true the row is first removed from the box; in both modes a listed admin
         * then loses its badge, flag and ID entry.
         */
        private void removeParticipant(ContactInfo ci, boolean isRemove) {
            if (isRemove) {
                List<ContactInfo> removeContacts = Collections.singletonList(ci);
                removeParticipantPane(this);
            }
            if (admins.contains(ClientSingleton.getInstance().getUserID(ci))) {
                contactInfoPane.removeAddAfterText();
                isAdmin = false;
                admins.remove(ClientSingleton.getInstance().getUserID(ci));
            }
        }

        private String getEmptyStyle() {
            return "-fx-background-color: white;    -fx-border-radius: 0;    -fx-background-radius: 0;";
        }

        private String getSelectionStyle() {
            return " -fx-background-color: #d9e0ef;    -fx-border-radius: 15 15 15 15;    -fx-background-radius: 15 15 15 15;";
        }

        /**
         * Shows the menu button and a rounded highlight with a 15 px radius under the pointer.
         */
        private final EventHandler<MouseEvent> enteredEvent = event -> {
            setCursor(Cursor.HAND);
            if (menuImageButton != null) {
                menuImageButton.setVisible(true);
            }
            setStyle(getSelectionStyle());
        };

        /**
         * While the menu popup is open the row stays highlighted, so moving onto the popup does
         * not reset it.
         */
        private final EventHandler<MouseEvent> exitedEvent = event -> {
            if (menuImageButton.isShowing()) {
                return;
            }
            unChecked();
        };

        @Override
        public void setCallPanesVisible() {

        }

        /**
         * The menu button was given this row as its callback in the constructor; this one resets
         * the row's look.
         */
        @Override
        public void setCallPanesUnVisible() {
            unChecked();
        }

        @Override
        public void switchToFilter() {

        }

        /**
         * Restores the default cursor, hides the menu button and sets a plain white square
         * background.
         */
        private void unChecked() {
            setCursor(Cursor.DEFAULT);
            if (Objects.nonNull(menuImageButton)) {
                menuImageButton.setVisible(false);
            }
            setStyle(getEmptyStyle());
        }

        public ContactInfo getContactInfo() {
            return contactInfo;
        }

    }

}
