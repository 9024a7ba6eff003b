/*
 * Builds and refreshes a group profile panel loaded from FXML: group name, an optional
 * description, the avatar, action buttons (mute, leave or delete, add user, edit) and a searchable
 * member list. The constructor loads the layout, wires the buttons to ClientSingleton
 * notifications, subscribes to do-not-disturb and contact-state keys, and builds the member
 * section once. getNode must run with a SessionInfo before the buttons, the member list or the
 * menu touch sessionInfo, and each later call re-fills the same pane for another session. Each
 * member row is an inner ParticipateContact whose dot button opens one shared context menu built
 * by makeMenu. The menu id stores the row's user id so that onHidden can reset that row.
 */
package net.calrora.client.views.group.groupprofileviewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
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
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.IOnHiddenListener;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class GroupProfileViewController implements IGUIObservable, IOnHiddenListener {

    /**
     * Fixes both the minimum and maximum height of the header row that holds the member count
     * label.
     */
    private final double HEADER_HEIGHT = 40;
    private Image arrow_up;
    private Image arrow_down;
    /**
     * Host callback, called from onCloseViewer after the group editor reports success.
     */
    private final IOnCloseViewer iOnCloseViewer;
    private final Map<String, List<Node>> mapDetails = new HashMap<>();
    /**
     * Stays null until getNode runs, and every button handler, makeParticipateList, makeMenu and
     * the row code read it.
     */
    private SessionInfo sessionInfo;
    /**
     * Holds only ParticipateContact rows: onHidden, onNotifiedMessage and contactInfoStateChanged
     * cast every child to that type, so any other node added here would throw ClassCastException.
     */
    private VBox participateBox;

    /**
     * One menu is shared by all rows. makeMenu refills its items and sets its id to the clicked
     * row's user id before each show.
     */
    private final MaxSizedContextMenu participantContextMenu;

    private Label participantCount;
    /**
     * Created on the first non-empty description and reused for later sessions.
     */
    private VirtualizedScrollPane virtualizedScrollPane;

    @FXML
    private HBox fx_MainAvatarPane, fx_TopAvatarBox, fx_AvatarImage;
    @FXML

    private VBox fx_vbMainPane, fx_GroupInfo, fx_AvatarViewPane, fx_MembersViewPane;
    @FXML
    private ImageButton fx_ivEdit, fx_ibMute, fx_ibLeave, fx_ibAddUser;
    @FXML
    private Label fx_GroupName, fx_lMute, fx_lAddUser, fx_lLeave;
    @FXML
    private ScrollPane fx_spMembersViewPane;
    @FXML
    private HBox fx_ButtonBox;
    @FXML
    private VBox fx_vbAddUser;

    public GroupProfileViewController(ResourceBundle resources, IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;
        // The loader gets this object as controller so that the @FXML fields are injected, and the
        // bindings below depend on those fields.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/profiles/groupprofileviewer.fxml"));
        fxmlLoader.setResources(resources);
        fxmlLoader.setController(this);

        // An IOException is only printed, and construction then carries on.
        try {
            fx_vbMainPane = fxmlLoader.load();
            fxmlLoader.setController(this);
            // Binds each width to its parent's width minus a small margin, so the scroll pane and
            // the members pane follow resizing without a horizontal bar.
            fx_spMembersViewPane.prefWidthProperty().bind(fx_vbMainPane.widthProperty().subtract(5));
            fx_MainAvatarPane.prefWidthProperty().bind(fx_vbMainPane.widthProperty().subtract(10));
            fx_MembersViewPane.prefWidthProperty().bind(fx_spMembersViewPane.widthProperty().subtract(5));
            Theme.getInstance().applyProfilesPaneTo(fx_MembersViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_GroupName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lAddUser);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lMute);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lLeave);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_vbMainPane);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spMembersViewPane);

            Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_GroupInfo);
            fx_spMembersViewPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Posts DO_NOT_DISTURB for the current session, then after a delay of 200 re-reads the
        // session's nodisturb property rather than flipping the icon locally.
        fx_ibMute.addMouseEventHandler(mouseEvent -> {
            Map<String, Object> map = new HashMap<>();
            map.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB, map);
            TimerExecutor.getInstance().setMyAction(this::setDoNotDisturb).startWithDelay(200L);
        });
        // The label under this button reads either leave or delete, as chosen in getNode.
        fx_ibLeave.addMouseEventHandler(mouseEvent -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "Constants.CLOSE_SESSION");
            Map<String, Object> map = new HashMap<>();
            map.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.CLOSE_SESSION, map);
        });
        // Add user and edit both open GroupCreatorEditor and differ only in the fromGroupView
        // flag, which is true here.
        fx_ibAddUser.addMouseEventHandler(mouseEvent -> {
            callGroupEditor(sessionInfo, true);
        });
        fx_ivEdit.addMouseEventHandler(mouseEvent -> {
            callGroupEditor(sessionInfo, false);
        });

        StackPane.setAlignment(fx_ivEdit, Pos.BOTTOM_CENTER);
        // Only these two keys reach onNotifiedMessage, and that method handles each of them.
        String[] commands = {Constants.DO_NOT_DISTURB_, IntentConstants.CONTACT_STATE_CHANGED};
        ClientSingleton.getInstance().addObserver(this, commands);

        // Fixed width of 150 and a maximum height of 300. The hide listener is this controller, so
        // onHidden runs whenever the menu closes.
        participantContextMenu = new MaxSizedContextMenu();
        participantContextMenu.setMaxHeight(300);
        participantContextMenu.setMinWidth(150);
        participantContextMenu.setPrefWidth(150);
        participantContextMenu.setMaxWidth(150);
        participantContextMenu.setHideListener(this);
        fx_MainAvatarPane.setMinHeight(90);
        fx_GroupInfo.prefWidthProperty().bind(fx_AvatarViewPane.widthProperty());
        StackPane.setAlignment(fx_AvatarImage, Pos.TOP_CENTER);
        StackPane.setAlignment(fx_ivEdit, Pos.BOTTOM_CENTER);
        // The member header, search field and participateBox are created once here, and getNode
        // only refills participateBox.
        getParticipatePane();
    }

    /**
     * Rebinds the panel to the given session, refreshes every section and returns the same root
     * pane on each call.
     */
    public Pane getNode(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        fx_GroupName.setText(sessionInfo.toString());
        String description = sessionInfo.getDescription();
        // A null description is treated as empty so that the trim check below cannot fail.
        if (sessionInfo.getDescription() == null)
            description = "";
        if (!description.trim().isEmpty()) {
            // The first call creates the text area through addTextAreaToPane. Later calls reuse it
            // by casting the scroll pane's first child to MyStyledTextArea and replacing its
            // content.
            if (virtualizedScrollPane == null)
                virtualizedScrollPane = ClientSingleton.getInstance().addTextAreaToPane(fx_GroupInfo, description);
            else
                ((MyStyledTextArea) virtualizedScrollPane.getChildrenUnmodifiable().get(0)).setContentToStyledTextArea(description);
            // Clearing before adding keeps the scroll pane as the box's only child, whichever
            // branch above ran.
            fx_GroupInfo.getChildren().clear();
            fx_GroupInfo.getChildren().add(virtualizedScrollPane);
            String style = " -fx-background-color: %s;-fx-border-insets:  0;-fx-background-insets: 0; -fx-control-inner-background: #f1f2f5;    -fx-border-radius: 10 10 10 10;    -fx-background-radius: 10 10 10 10;";

            // The background fills the %s in the style: BASE_COLOR in the dark theme, otherwise
            // SECOND_BASE_COLOR.
            String color = ClientSingleton.getInstance().getStyleValue(Theme.getInstance().isDarkTheme() ?
                    Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);
            fx_GroupInfo.setStyle(Theme.getInstance().formatedString(style, color));
            // Reinserts the description box at index 1 if an earlier session without a description
            // removed it.
            if (!fx_AvatarViewPane.getChildren().contains(fx_GroupInfo))
                fx_AvatarViewPane.getChildren().add(1, fx_GroupInfo);

        } else {
            // With an empty description the box is detached and its inline style dropped, so no
            // empty rounded block is left.
            fx_AvatarViewPane.getChildren().remove(fx_GroupInfo);
            fx_GroupInfo.setStyle(null);
        }

        fx_AvatarImage.getChildren().clear();
        // The avatar is rebuilt for every session with sizes 65 and 36, and its placeholder colour
        // follows the theme.
        fx_AvatarImage.getChildren().add(AvatarPane.getInstance(sessionInfo, 65, Theme.getInstance().isDarkTheme() ? "#969aae" : "#f3f4f7", 36, true));

        participateBox.getChildren().clear();
        // An empty filter lists every party.
        makeParticipateList(participateBox, "");

        // The count is the number of rows, which can include the current user's row that
        // makeParticipateList adds ahead of the parties. For example, an admin with 4 parties
        // gives 5 rows.
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_members"));
        ClientSingleton.toLog(getClass().getSimpleName(), "ClientSingleton.getInstance().isGroupAdmin(sessionInfo)=" + ClientSingleton.getInstance().isGroupAdmin(sessionInfo));
        // Edit and add user appear only when the current user is group admin and the connector
        // allows canSeeUsers. The Optional's get() throws NoSuchElementException if no connector
        // is present.
        if (ClientSingleton.getInstance().isGroupAdmin(sessionInfo) && ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            fx_ivEdit.setVisible(true);
            // The add-user box is put back at the front only if missing, so switching between
            // sessions never duplicates it.
            if (!fx_ButtonBox.getChildren().contains(fx_vbAddUser))
                fx_ButtonBox.getChildren().add(0, fx_vbAddUser);
        } else {
            fx_ivEdit.setVisible(false);
            fx_ButtonBox.getChildren().remove(fx_vbAddUser);
            fx_ButtonBox.getChildren().remove(fx_vbAddUser);
        }

        setDoNotDisturb();
        // The label defaults to delete and switches to leave only when the dialog type is 3 and
        // the status is 1 or 2.
        String textGroupLeave = ClientSingleton.getInstance().getString("group_delete");
        AtomicBoolean leave = new AtomicBoolean();
        if (sessionInfo.getDialogType() == 3
                && ((sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2))) {
            leave.set(true);
            textGroupLeave = ClientSingleton.getInstance().getString("group_leave");
        }
        fx_lLeave.setText(textGroupLeave);
        // Forcing CSS and layout gives the returned pane computed sizes before it is shown.
        fx_vbMainPane.applyCss();
        fx_vbMainPane.layout();
        fx_vbMainPane.setId("GroupProfileViewController");
        return fx_vbMainPane;
    }

    /**
     * A missing nodisturb property counts as false. A present one is cast to Boolean, so it must
     * hold a Boolean. The UI change goes through runLater because this is also called from the
     * delayed TimerExecutor action.
     */
    private void setDoNotDisturb() {
        AtomicBoolean check = new AtomicBoolean();
        if (sessionInfo.getProperty("nodisturb") != null) {
            check.set((Boolean) sessionInfo.getProperty("nodisturb"));
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setDoNotDisturb check=" + check);
        ClientSingleton.getInstance().runLater(() -> {
            fx_ibMute.setImagePath(check.get() ? "group/not_disturb_on.png" : "group/not_disturb.png");
            fx_lMute.setText(ClientSingleton.getInstance().getString(check.get() ? "group_unmute" : "group_mute"));
        });


    }

    /**
     * Throws NullPointerException if called before getNode.
     */
    public String getSessionId() {
        return sessionInfo.getSessionId();
    }

    private double getTextHeight(String text) {
        Text helper = new Text(text);
        helper.setWrappingWidth(150);
        double h = helper.getBoundsInLocal().getHeight();
        h = Math.min(120, h);
        return h + 10;
    }

    /**
     * show() returns whether the edit succeeded. Only then does this viewer close and post
     * OPEN_PROFILE with the same session.
     */
    private void callGroupEditor(SessionInfo sessionInfo, boolean fromGroupView) {
        GroupCreatorEditor editor = new GroupCreatorEditor(sessionInfo, fromGroupView);
        boolean success = editor.show();
        if (success) {
            onCloseViewer();
            Map<String, Object> map = new HashMap<>();
            map.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, map);
        }
    }

    private void addToMap(String title_id, Node node) {
        List<Node> list = mapDetails.computeIfAbsent(title_id, k -> new ArrayList<>());
        list.add(node);
    }

    private List<Node> getFromMap(String title_id) {
        return mapDetails.get(title_id);
    }

    /**
     * Builds the members section: a header with the count label, a search field, then
     * participateBox, in that order inside fx_MembersViewPane.
     */
    private void getParticipatePane() {
        fx_MembersViewPane.getChildren().clear();
        HBox hbox = new HBox();
        VBox.setMargin(hbox, new Insets(0, 0, 0, 10));
        hbox.setMinHeight(HEADER_HEIGHT);
        hbox.setMaxHeight(HEADER_HEIGHT);
        fx_MembersViewPane.getChildren().add(hbox);
        hbox.setAlignment(Pos.CENTER_LEFT);
        participantCount = new Label();
        HBox.setHgrow(hbox, Priority.ALWAYS);
        hbox.getChildren().add(participantCount);
        HBox.setMargin(participantCount, new Insets(0, 0, 0, 10));
        participateBox = new VBox();
        fx_MembersViewPane.setAlignment(Pos.CENTER);
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        VBox.setMargin(participateBox, new Insets(0, 10, 10, 10));
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        TextFieldWithSearch searchFieldWithSearch = new TextFieldWithSearch();
        searchFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        searchFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        VBox.setMargin(searchFieldWithSearch, new Insets(0, 10, 10, 10));
        searchFieldWithSearch.setPromptText("group_search_participants");
        searchFieldWithSearch.setTextWidth(230);
        searchFieldWithSearch.setWithSearch(true);
        // Rebuilds the list on each text change and skips only the empty-to-empty case. For
        // example, typing "an" rebuilds for "a" and then "an", and clearing the field rebuilds
        // with "", which lists everyone.
        searchFieldWithSearch.addListener((observableValue, ov, nv) -> {
            if (ov.isEmpty() && nv.isEmpty())
                return;
            makeParticipateList(participateBox, nv);
        });

        fx_MembersViewPane.getChildren().addAll(searchFieldWithSearch, participateBox);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);
    }

    /**
     * Clears the box and adds rows in this order: the current user's own row if it applies, then
     * each party matching findText.
     */
    private void makeParticipateList(VBox participateBox, String findText) {
        participateBox.getChildren().clear();
        List<String> admins = sessionInfo.getAdmins();
        List<ContactInfo> contactInfos = sessionInfo.getParties();
        ContactInfo myContact = ClientSingleton.getInstance().getUserInfo();
        // For a group admin, the admin's own row always comes first and is marked admin, whether
        // or not the user appears among the parties.
        if (ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) {
            ParticipateContact node = new ParticipateContact(myContact, true);
            participateBox.getChildren().add(node);
            node.minWidthProperty().bind(participateBox.widthProperty());
        } else {
            // For a non-admin, the user's ids from getUserID over the parties are compared with
            // the user's own id, and an own row is added only when none matches.
            Optional<String> op = contactInfos.stream().map(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo)).filter(myContact.getUserID()::equals).findAny();
            if (op.isEmpty()) {//current user is not among the parties
                ParticipateContact node = new ParticipateContact(myContact, false);
                participateBox.getChildren().add(node);
                node.minWidthProperty().bind(participateBox.widthProperty());
            }
        }
        // Case-insensitive substring match on the contact's toString. For example, "Ann" matches
        // "joanna". The own row above is never filtered.
        for (ContactInfo contactInfo : contactInfos) {
            if (!findText.isEmpty() && !contactInfo.toString().toLowerCase().contains(findText.toLowerCase()))
                continue;
            // A row is shown as admin if its user id is in the admins list, or if the group has
            // all members as admins and the contact is not external.
            ParticipateContact node = new ParticipateContact(contactInfo, admins.contains(ClientSingleton.getInstance().getUserID(contactInfo))
                    || ((ClientSingleton.getInstance().isGroupWithAllAdmins(sessionInfo) && !ClientSingleton.getInstance().isExternalContact(contactInfo))));
            participateBox.getChildren().add(node);
            node.minWidthProperty().bind(participateBox.widthProperty());
        }
    }

    /**
     * Both keys are handled in a deferred action started through startWithDelayInGUIThread with a
     * delay of 200.
     */
    @Override
    public void onNotifiedMessage(String key, Map<String, Object> map) {
        TimerExecutor.getInstance().setMyAction(() -> {
            if (key.equals(Constants.DO_NOT_DISTURB_)) {
                setDoNotDisturb();
                return;
            }

            if (key.equals(IntentConstants.CONTACT_STATE_CHANGED)) {
                // Every row receives the changed contact, and each row updates only if its own
                // user id matches.
                ContactInfo ci = (ContactInfo) map.get("contactInfo");
                for (Node node : participateBox.getChildren()) {
                    ParticipateContact participateContact = (ParticipateContact) node;
                    participateContact.contactInfoStateChanged(ci);
                }
            }
        }).startWithDelayInGUIThread(200L);
    }

    /**
     * Called by a row when it is removed from the group, and removes just that row from the box.
     */
    public void removeParticipantPane(ParticipateContact participateContact) {
        participateBox.getChildren().remove(participateContact);
    }

    /**
     * Rebuilds the menu for one row. With conference state 0 and status 3 it offers an admin
     * toggle and a confirmed removal. With conference state above 0 and status 3 it offers drop
     * from or add to conference. Open session is always offered.
     */
    private void makeMenu(ParticipateContact participateContact) {
        participantContextMenu.getItems().clear();
        // The id is empty for a row without a ContactInfo, so onHidden then matches no row.
        participantContextMenu.setId(participateContact.contactInfo == null ? "" : ClientSingleton.getInstance().getUserID(participateContact.contactInfo));
        if (sessionInfo.getConferenceState() == 0) {
            if (sessionInfo.getStatus() == 3) {
                participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu1_"), event -> {
                    // For an admin row, removeParticipant with false only strips the admin mark.
                    // Otherwise the contact is made admin.
                    if (participateContact.isAdmin()) {
                        participateContact.removeParticipant(participateContact.contactInfo, false);
                    } else
                        participateContact.addAdmin(participateContact.contactInfo);
                    participantContextMenu.hide();
                }));
            }
        } else {
            if (sessionInfo.getConferenceState() > 0) {
                if (sessionInfo.getStatus() == 3) {
                    // The drop item appears only when the participant's conference state is above
                    // 0 and its state is 6 to 8. Otherwise the add item appears.
                    if (participateContact.contactInfo.getConferenceState() > 0 && participateContact.isContactInfoInConnect()) {//if in conf
                        participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu5"), event -> {
                            participantContextMenu.hide();
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                try {
                                    clientConnector.dropFromConference(participateContact.contactInfo);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }));
                    } else {//if not in conf
                        participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu6"), event -> {
                            participantContextMenu.hide();
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                try {
                                    clientConnector.addToConference(participateContact.contactInfo);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }));
                    }//if not in conf
                }
            }//if In conf
        }
        participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu3"), event -> {
            Map<String, Object> map = new HashMap<>();
            map.put("contactInfo", participateContact.contactInfo);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, map);
            participantContextMenu.hide();
        }));
        if (sessionInfo.getConferenceState() == 0 && sessionInfo.getStatus() == 3) {
            participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu2"), event -> {
                // Removal happens only in the alert's confirm callback, and only if a connector is
                // present.
                ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_menu4"), ClientSingleton.getInstance().getString("delete"), event1 -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        participateContact.removeParticipant(participateContact.contactInfo, true);
                    });
                });
                participantContextMenu.hide();
            }, "#e65d5d"));
        }
        // Converts the dot button's bounds to screen coordinates so the menu opens at the button's
        // bottom-left corner.
        Bounds bounds = participateContact.menuImageButton.localToScreen(participateContact.menuImageButton.getBoundsInLocal());
        participantContextMenu.show(participateContact.menuImageButton, bounds.getMinX(), bounds.getMaxY());
    }

    /**
     * Overload with no text colour.
     */
    private MenuItem addMenuItem(String title, EventHandler<ActionEvent> eventEventHandler) {
        return addMenuItem(title, eventEventHandler, null);
    }


    /**
     * A non-null colour is applied as an inline text fill, as with the red remove item.
     */
    private MenuItem addMenuItem(String title, EventHandler<ActionEvent> eventEventHandler, String color) {
        MenuItem mi = new MenuItem(title);
        mi.setOnAction(eventEventHandler);
        if (color != null) {
            mi.setStyle("-fx-text-fill: " + color + ";");
        }
        return mi;
    }

    /**
     * Resets the hover look of the row whose user id equals the menu id, since that row kept its
     * highlight while the menu was open.
     */
    @Override
    public void onHidden() {
        for (Node node : participateBox.getChildren()) {
            ParticipateContact pContact = (ParticipateContact) node;
            pContact.unChecked(participantContextMenu.getId());
        }
    }

    /**
     * Same per-row update as the CONTACT_STATE_CHANGED path in onNotifiedMessage, but run at once
     * in the caller's thread.
     */
    public void contactInfoStateChanged(ContactInfo ci) {
        for (Node node : participateBox.getChildren()) {
            ParticipateContact pContact = (ParticipateContact) node;
            pContact.contactInfoStateChanged(ci);
        }
    }

    /**
     * Tells the host to close the viewer, clears the description box and unsubscribes from
     * DO_NOT_DISTURB_.
     */
    private void onCloseViewer() {
        iOnCloseViewer.onCloseViewer();
        fx_GroupInfo.getChildren().clear();
        ClientSingleton.getInstance().removeObserver(this, new String[]{Constants.DO_NOT_DISTURB_});
    }

    /**
     * Pins both minimum and maximum width to the value plus 5. For example, 300 gives a fixed
     * width of 305.
     */
    public void setMaxWidth(int groupWidth) {
        fx_vbMainPane.setMaxWidth(groupWidth + 5);
        fx_vbMainPane.setMinWidth(groupWidth + 5);
    }

    /**
     * One member row: a ContactInfoPane with an optional admin badge, a connect icon and, for
     * others' rows, a dot button that opens the shared menu.
     */
    private class ParticipateContact extends HBox implements ICallPanesVisibility {

        private final ContactInfoPane contactInfoPane;
        /**
         * Set only when the constructor argument is a ContactInfo. It stays null otherwise, and
         * then the connect icon is never attached and the id checks never match.
         */
        private ContactInfo contactInfo = null;
        private final ImageButton contactInConnect;

        /**
         * Stays null for the row of the connector's own user, so the hover code checks it before
         * use.
         */
        private ImageButton menuImageButton;
        HBox hbAdmin = null;
        private boolean isAdmin = false;

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private ParticipateContact(Object ci, boolean isAdmin) {
            VBox.setMargin(this, new Insets(2, 0, 2, 0));
            this.isAdmin = isAdmin;
            if (ci instanceof ContactInfo)
                contactInfo = (ContactInfo) ci;
            StackPane stackPane = new StackPane();
            stackPane.setMaxWidth(20);
            stackPane.setMaxHeight(32);
            HBox.setMargin(stackPane, new Insets(0, 10, 0, 0));
            contactInConnect = new ImageButton();
            stackPane.getChildren().add(contactInConnect);
            contactInConnect.setBackgroundColor("transparent");
            contactInConnect.setImagePath("group/group_in_connect.png");
            StackPane.setAlignment(contactInConnect, Pos.CENTER);

            // The name uses the darker text colour while the contact is in connect (state 6 to 8).
            contactInfoPane = ContactInfoPane
                    .getInstance()
                    .setDefaultSelectColor("transparent")
                    .setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e")
                    .setLabel(ci)
                    .setWithAvatar(false)
                    .setSelected(false)
                    .setWithState(true)
                    .setWithMouseSelection(false)
                    .setItemPaneHeight(32)
                    .setPreventSelection(false);
            // The menu and hover behaviour are attached unless the row's user id equals the
            // connector's user id. With no connector present, every row gets them.
            AtomicBoolean withSelection = new AtomicBoolean(true);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (clientConnector.getUserId().equals(contactInfo.getUserID())) {
                    withSelection.set(false);
                }
            });
            if (withSelection.get()) {
                menuImageButton = new ImageButton();
                // While the menu is showing, entering another row changes nothing, so only the row
                // the menu was opened for stays highlighted.
                this.addEventFilter(MouseEvent.MOUSE_ENTERED, eh -> {
                    if (participantContextMenu.isMenuShowing())
                        return;
                    this.setCursor(Cursor.HAND);
                    if (menuImageButton != null)
                        menuImageButton.setVisible(true);
                    Theme.getInstance().applyTabCellTo(this, true, false);
                });

                this.addEventFilter(MouseEvent.MOUSE_EXITED, eh -> {
                    unChecked();
                });
                // A click toggles the menu: it hides an open menu, otherwise it builds and shows
                // one for this row. Consuming the event keeps the click from reaching the row.
                menuImageButton.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
                    if (participantContextMenu.isMenuShowing())
                        participantContextMenu.hide();
                    else
                        makeMenu(this);
                    mouseEvent.consume();
                });
                stackPane.getChildren().add(menuImageButton);
                menuImageButton.setImagePath("buttons/dot_menu.png");
                menuImageButton.setBackgroundColor("transparent");
                menuImageButton.setVisible(false);
                HBox.setMargin(menuImageButton, new Insets(0, 10, 0, 8));
                Theme.getInstance().applyTabCellTo(this, false, false);
            }

            setAdmin(isAdmin);
            // Admin rows get the badge appended after the name before build() lays out the pane.
            if (isAdmin()) {
                if (hbAdmin == null)
                    hbAdmin = getAdminPane();
                contactInfoPane.setAddAfterText(hbAdmin);
            }

            contactInfoPane.build();
            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);
            this.getChildren().add(contactInfoPane);
            // The connect icon stack is attached only for rows backed by a ContactInfo.
            if (contactInfo != null) {
                setContactInConnectVisibility();
                contactInfoPane.getChildren().add(stackPane);
            }
        }

        /**
         * True only for a non-null contact whose state is 6 to 8 inclusive. For example, 7 gives
         * true and 9 gives false.
         */
        private boolean isContactInfoInConnect() {
            return (contactInfo != null) && (contactInfo.getState() >= 6 &&
                    contactInfo.getState() <= 8);
        }

        private void setContactInConnectVisibility() {
            // The icon shows only when the contact is in connect and its conference state is above
            // 0.
            contactInConnect.setVisible(isContactInfoInConnect() && contactInfo.getConferenceState() > 0);
        }

        /**
         * Builds a pill badge 15 high with white 7pt "admin" text on the white-label blue, with
         * rounded corners of radius 8.
         */
        private HBox getAdminPane() {
            HBox hbAdmin = new HBox();
            hbAdmin.setMinHeight(15);
            hbAdmin.setMaxHeight(15);
            hbAdmin.setAlignment(Pos.CENTER);

            Label text = new Label("admin");
            text.setMinHeight(15);
            text.setMaxHeight(15);
            text.setTextAlignment(TextAlignment.CENTER);
            String style = "-fx-text-fill:#ffffff;" +
                    "-fx-font-family: \"Arial\";-fx-font-size: 7pt;-fx-line-height: 1.19;" +
                    "-fx-background-color: transparent;";
            text.setStyle(style);
            hbAdmin.getChildren().add(text);
            HBox.setMargin(text, new Insets(0, 5, 0, 5));


            hbAdmin.setStyle(" -fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";" +
                    "    -fx-border-radius: 8;" +
                    "    -fx-background-radius: 8;");
            return hbAdmin;
        }

        /**
         * Does nothing if the user id is already an admin. Otherwise it shows the badge, adds the
         * id to the session's admin list and sends updateSession with -1 and an empty set.
         */
        private void addAdmin(ContactInfo participateContactInfo) {
            if (!sessionInfo.getAdmins().contains(ClientSingleton.getInstance().getUserID(participateContactInfo))) {
                if (hbAdmin == null)
                    hbAdmin = getAdminPane();
                contactInfoPane.addAfterText(hbAdmin);
                isAdmin = true;
                sessionInfo.getAdmins().add(ClientSingleton.getInstance().getUserID(participateContactInfo));
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }

        /**
         * With withRemove true, the row is removed from the box first, then updateSession is sent
         * with 2 and a set holding this one contact. Separately, if the contact is an admin, its
         * badge and admin id are removed and a second updateSession is sent with -1.
         */
        private void removeParticipant(ContactInfo participateContactInfo, boolean withRemove) {
            if (withRemove) {
                List<ContactInfo> contactInfoList = Collections.singletonList(participateContactInfo);
                removeParticipantPane(this);
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 2, new HashSet<>(contactInfoList), sessionInfo.hasAvatar());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
            if (sessionInfo.getAdmins().contains(ClientSingleton.getInstance().getUserID(participateContactInfo))) {
                contactInfoPane.removeAddAfterText();
                isAdmin = false;
                sessionInfo.getAdmins().remove(ClientSingleton.getInstance().getUserID(participateContactInfo));
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }

        @Override
        public void setCallPanesVisible() {

        }

        /**
         * Hiding the call panes resets the row's hover look in the same way as the mouse leaving
         * the row.
         */
        @Override
        public void setCallPanesUnVisible() {
            unChecked();
        }

        @Override
        public void switchToFilter() {

        }

        /**
         * The cursor is always reset, but the dot button and highlight stay while the menu is
         * showing so that the row the menu belongs to stays marked.
         */
        private void unChecked() {
            this.setCursor(Cursor.DEFAULT);
            if (participantContextMenu.isMenuShowing())
                return;
            if (menuImageButton != null)
                menuImageButton.setVisible(false);
            Theme.getInstance().applyTabCellTo(this, false, false);
        }

        /**
         * Matches by user id. Only the matching row refreshes its connect icon, text colour, font
         * style and state.
         */
        public void contactInfoStateChanged(ContactInfo ci) {
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(ci))) {
                setContactInConnectVisibility();
                contactInfoPane.setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e");
                contactInfoPane.setTextFontStyle(isContactInfoInConnect());
                contactInfoPane.setState();
            }
        }

        /**
         * Resets only when this row's user id equals the given menu id, and rows without a
         * ContactInfo never match.
         */
        public void unChecked(String participantContextMenuId) {
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(participantContextMenuId))
                unChecked();
        }
    }//class
}
