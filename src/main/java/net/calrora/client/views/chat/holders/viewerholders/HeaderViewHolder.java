/*
 * Builds the one-row header shown above a chat message. The row holds a sender or call label, a
 * delivery status icon, the time, a star toggle, an optional reply button and a dot menu whose
 * items depend on the message type and state. The constructor creates every child node and then
 * calls bind(), which fills the labels, adds or removes the call-arrow, reply and status
 * containers and builds the menu. update() later refreshes only the star, the status icon and the
 * edited marker. Menu actions star, delete, load or save files through the shared client
 * connector, or post notifications through ClientSingleton, and file downloads report back through
 * the inner FileLoadListener.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Holds one fixed MessageInfo for its whole life, and every method reads that same instance.
 * Changes to the message appear in the row only when bind() or update() runs again.
 */
public class HeaderViewHolder extends HBox implements IActionOnRelease {

    private final MenuImageButton fx_ivMenu;
    private final Label fx_lbContactName;
    /**
     * Null unless the owning cell was in reply mode at construction; bind() then decides whether
     * it is shown.
     */
    private HBox fx_hbIvReplyContainer;
    private final HBox fx_hbMessageTime;
    private final StackPane fx_hbIvReadContainer;
    private final HBox fx_hbContactName;
    private final HBox fx_hbIvStarContainer;
    private final ImageButton fx_ivStar;
    private final CallStateArrowPane fx_hbIvCallArrowContainer;
    private final MyImageView fx_ivRead;
    /**
     * Fixed row height in pixels. The constructor pins min, max and preferred height to it, and
     * most child containers bind their max height to the row's.
     */
    public static final int lineHeight = 25;
    /**
     * Spinner shown in the star container during a file download. Each loadFile call replaces it
     * with a fresh one from ClientSingleton, so the listener removes whichever one was set last.
     */
    private ProgressIndicator progressIndicator;
    /**
     * Separate spinner shown in place of the read icon while an outgoing message has status -1.
     */
    private final ProgressIndicator readProgressIndicator;
    /**
     * Created lazily by messageUpdated(); non-null means the edited icon is already in the row.
     */
    private HBox fx_hbUpdateContainer;
    private final MessageInfo messageInfo;
    private final Label fx_lbMessageTime;
    private final IChatListCell iChatListCell;

    /**
     * Children are added left to right as call arrow, contact name, read status (skipped for type
     * 23), time, star and menu. The reply container is built here but inserted by bind(), which
     * also removes whatever does not apply to this message.
     */
    public HeaderViewHolder(MessageInfo messageInfo, IChatListCell iChatListCell) {
        this.messageInfo = messageInfo;
        this.iChatListCell = iChatListCell;
        setMinHeight(lineHeight);
        setMaxHeight(lineHeight);
        setPrefHeight(lineHeight);
        setAlignment(Pos.TOP_LEFT);
        // Added unconditionally here; bind() removes it again for any type other than 8.
        fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
        getChildren().add(fx_hbIvCallArrowContainer);
        fx_hbContactName = new HBox();
        fx_hbContactName.maxHeightProperty().bind(maxHeightProperty());
        fx_hbContactName.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbContactName, Priority.ALWAYS);
        fx_lbContactName = new Label("");
        VBox.setVgrow(fx_lbContactName, Priority.ALWAYS);
        HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0, 0));
        fx_hbContactName.getChildren().add(fx_lbContactName);
        getChildren().add(fx_hbContactName);
        fx_hbIvReadContainer = new StackPane();
        fx_hbIvReadContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvReadContainer, Priority.ALWAYS);
        String imagePath = "chat/messagecell/mes_status_read.png";
        fx_ivRead = MyImageView.getInstance(imagePath, 22, 14);
        HBox.setMargin(fx_ivRead, new Insets(0, 10, 0, 10));
        fx_hbIvReadContainer.getChildren().add(fx_ivRead);
        readProgressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        readProgressIndicator.setMaxWidth(14);
        readProgressIndicator.setMaxHeight(14);
        readProgressIndicator.setMinWidth(14);
        readProgressIndicator.setMinHeight(14);
        fx_hbIvReadContainer.maxHeightProperty().bind(maxHeightProperty());
        // For type 23 the read container is never added, and bind() skips its whole status block
        // for that type.
        if (messageInfo.getType() != 23) {
            getChildren().add(fx_hbIvReadContainer);
        }
        fx_hbMessageTime = new HBox();
        fx_hbMessageTime.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbMessageTime, Priority.ALWAYS);
        fx_lbMessageTime = new Label("");
        // In dark theme a lost call colors both the name and the time with the red extra color;
        // every other case uses the theme's default header text fill.
        if(Theme.getInstance().isDarkTheme() && MessageInfoCellLabels.isLostCall(messageInfo)){
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName, Theme.RED_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL,  fx_lbMessageTime, Theme.RED_EXTRA_COLOR);
        } else {
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName);
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime);
        }
        fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 5));
        fx_hbMessageTime.getChildren().add(fx_lbMessageTime);
        fx_hbMessageTime.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbMessageTime);
        fx_hbIvStarContainer = new HBox();
        fx_hbIvStarContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvStarContainer, Priority.ALWAYS);
        fx_ivStar = new ImageButton();
        fx_ivStar.setBackgroundColor("transparent");
        fx_ivStar.setSize(14, 14);
        fx_ivStar.setIsRounded(true);
        // Clicking the star sends a toggle request through the connector; see makeStarMessage().
        fx_ivStar.addMouseEventHandler((mouseEvent) -> makeStarMessage());
        HBox.setMargin(fx_ivStar, new Insets(0, 17, 0, 0));
        fx_hbIvStarContainer.getChildren().add(fx_ivStar);
        fx_hbIvStarContainer.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbIvStarContainer);
        // Reply mode is read only once here; if the cell changes mode later, this holder keeps its
        // original choice.
        if (iChatListCell.isReplyMode()) {
            fx_hbIvReplyContainer = new HBox();
            fx_hbIvReplyContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(fx_hbIvReplyContainer, Priority.ALWAYS);
            ImageButton fx_ivReply = new ImageButton();
            fx_ivReply.setBackgroundColor("transparent");
            fx_ivReply.setSize(14, 14);
            fx_ivReply.setIsRounded(true);
            fx_ivReply.addMouseEventHandler((mouseEvent) -> iChatListCell.replayMessage(messageInfo));
            HBox.setMargin(fx_hbIvReplyContainer, new Insets(0, 10, 0, 0));
            ClientSingleton.getInstance().setImageToImageView(fx_ivReply, "chat/messagecell/dark_reply.png");
            fx_hbIvReplyContainer.getChildren().add(fx_ivReply);
        }
        StackPane fx_hbIvMenuContainer = new StackPane();
        fx_hbIvMenuContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvMenuContainer, Priority.ALWAYS);
        fx_ivMenu = new MenuImageButton();
        fx_ivMenu.setBackgroundColor("transparent");
        fx_ivMenu.setSize(14, 14);
        ClientSingleton.getInstance().setImageToImageView(fx_ivMenu, "buttons/dot_menu.png");
        HBox.setMargin(fx_ivMenu, new Insets(0, 17, 0, 0));
        fx_hbIvMenuContainer.getChildren().add(fx_ivMenu);
        fx_hbIvMenuContainer.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbIvMenuContainer);
        // Must run last because it touches every field set above, including fx_ivMenu through
        // makeMenu().
        bind();
    }

    private boolean isTaskAttribute() {
        return iChatListCell.getSessionInfo().isChannel() && (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
    }

    private boolean canSMS() {
        AtomicBoolean isContactCanChat = new AtomicBoolean(false);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        if (ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                isContactCanChat.set((clientConnector.canSendSMS((ContactInfo) sessionInfo.getParties().get(0)) || sessionInfo.canSMS()) && !clientConnector.getSIPTrunksForSMS().isEmpty());
            });
        }
        return isContactCanChat.get();
    }

    // Adds the "edited" icon once the message carries the updated flag
    private void messageUpdated() {
        // The row gets no edited icon until the 0x200 bit is set; for example, a code of 0x201
        // passes while 0x001 does not. The null check keeps repeated update() calls from adding a
        // second icon, and index 0 puts it at the far left.
        if (((messageInfo.getCode() & 0x200) == 512 || messageInfo.getCode() == 512) && fx_hbUpdateContainer == null) {
            fx_hbUpdateContainer = new HBox();
            fx_hbUpdateContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(fx_hbUpdateContainer, Priority.ALWAYS);
            MyImageView fx_ivUpdate = MyImageView.getInstance("chat/messagecell/mes_edit.png", 14, 14);
            fx_hbUpdateContainer.getChildren().add(fx_ivUpdate);
            getChildren().add(0, fx_hbUpdateContainer);
        }
    }

    // Toggles the star flag of the message
    private void makeStarMessage() {
        int code;
        // Bit 1 of the code is the star bit: if it is set the request clears it (0), otherwise it
        // sets it (1).
        if ((messageInfo.getCode() & 1) == 1) {
            code = 0;
        } else {
            code = 1;
        }
        try {
            ((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).markMessages(iChatListCell.getSessionInfo(), List.of(messageInfo), code);
        } catch (Exception e) {
            // get() on an empty connector Optional throws, which this catch prints, so no mark
            // request is made then.
            e.printStackTrace();
        }
        // The icon is chosen from the message's code as read after the request, not from the value
        // just sent.
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
    }

    private void makeMenu() {
        // Clears the previous items first, so calling makeMenu() again rebuilds the list instead
        // of appending to it.
        fx_ivMenu.clear();
        // When the chat list's static filter is non-zero, a go-to item comes first; it hides the
        // menu, logs the click and hands the message to the cell with true.
        if (ChatPaneWithFlowListController.currentFilter != 0) {
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_goto"), mouseEvent -> {
                fx_ivMenu.hideMenu();
                ClientSingleton.toLog(HeaderViewHolder.this.getClass().getSimpleName(), "Go to clicked");
                iChatListCell.getReplayMessage(messageInfo, true);
            });
        }
        // Visible by default; only the type 8 branch below can hide it.
        fx_ivMenu.setVisible(true);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // Type 8 offers at most a copy-number item. It appears only in a non-group session whose
        // first party has an empty name or is not a member; otherwise the button is hidden.
        if (messageInfo.getType() == 8) {
            if (!sessionInfo.isGroup()) {
                ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
                if (contactInfo != null && ("".equals(contactInfo.getName()) || ClientSingleton.getInstance().isNotMember(contactInfo))) {
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("call_menu_copy"), mouseEvent -> {
                        try {
                            GetSelectedText.setClipboardText(contactInfo.getNumber());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fx_ivMenu.hideMenu();
                    });
                } else {
                    fx_ivMenu.setVisible(false);
                }
            } else {
                fx_ivMenu.setVisible(false);
            }
        } else if (messageInfo.getType() != 5) {
            if (messageInfo.getType() == 10) {
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_open"), mouseEvent -> {
                    fx_ivMenu.hideMenu();
                    openNewContact();
                });
            } else if (messageInfo.getType() != 2 && (messageInfo.getType() != 20 || !messageInfo.getContent().contains("content"))) {
               // Content holding a map search URL gets a show-on-map item instead of the link and
               // edit items.
               if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_on_map"), event -> showOnMap());
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
                } else {
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), mouseEvent -> ClientSingleton.getInstance().shareMessage(messageInfo));
                    if (MessageInfoCellLabels.isLink(messageInfo)) {
                        fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_link"), event -> toClipBoard(true));
                    }
                    // Editing is ruled out when the session status is -3 or its dialog type is 3.
                    boolean canEdit = ! ( sessionInfo.getStatus() == -3 || sessionInfo.getDialogType() == 3 );
                    // Messages can be edited only within an hour after sending
                    if ( canEdit && (messageInfo.getStatus() == -1 || messageInfo.getStatus() == 0 || messageInfo.getStatus() == 4 || messageInfo.getStatus() == 3) && (System.currentTimeMillis() - messageInfo.getTime()) < 3_600_000 ) {
                        // Example: a message sent 59 minutes ago is 3,540,000 ms old, below the
                        // 3,600,000 ms limit, so edit is offered; a minute later it is not. The
                        // message status must also be -1, 0, 3 or 4.
                        fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_edit"), event -> updateMessageContext());
                    }
                }
            } else {
                // openSaveFile casts the message to FileInfo, so these items work only when the
                // message object is a FileInfo.
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_open"), event -> openSaveFile(true));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_save"), event -> openSaveFile(false));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
            }
        }
        // Delete is appended last, in red, whenever the message allows it, even in the type 8 case
        // where the button may have been hidden.
        if (messageInfo.canBeDeleted()) {
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_delete"), mouseEvent -> deleteMessage(), "red");
        }
    }

    /**
     * Hides the menu and publishes EDIT_MESSAGE with the session and message under the keys
     * "sessionInfo" and "messageInfo". This holder does not perform the edit itself.
     */
    private void updateMessageContext() {
        hideMenu();
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", iChatListCell.getSessionInfo());
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
    }

    /**
     * Must run on the JavaFX thread because it opens a FileChooser; the download listener routes
     * its call through runLater for this reason.
     */
    private void saveFile(FileInfo fileInfo) {
        File file = null;
        try {
            // Any failure to get the local file, including an absent connector, ends the method
            // before the dialog opens.
            file = ((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).getFile(fileInfo);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

        String name = file.getName();
        // The suggested name drops everything up to the first hyphen, so "1234-report.pdf" becomes
        // "report.pdf"; a name without a hyphen is kept whole.
        int n = name.indexOf("-");
        if (n != -1) {
            name = name.substring(n + 1);
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName(name);
        File selectedFile = fileChooser.showSaveDialog(getScene().getWindow());
        if (selectedFile != null) {
            // An existing target is deleted first, then the stream copy recreates it.
            if (selectedFile.exists()) {
                selectedFile.delete();
            }
            try (FileInputStream fis = new FileInputStream(file);
                 FileOutputStream fos = new FileOutputStream(selectedFile); ) {
                // Copies in 4096-byte chunks, reusing n as the count of bytes read. A read of -1
                // ends the loop, and try-with-resources closes both streams.
                byte[] b = new byte[4096];
                while ((n = fis.read(b)) != -1) {
                    fos.write(b, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a modal confirmation whose only button is Save and blocks until it closes. It returns
     * true only when that Save button, whose data is YES, was chosen, and the window icon is set
     * only if the emblem resource loads.
     */
    public boolean showAlert(final String text) {
        ButtonType buttonTypeSave = new ButtonType(ClientSingleton.getInstance().getString("button_save"), ButtonBar.ButtonData.YES);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, buttonTypeSave);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        Optional<Image> image = ClientSingleton.getInstance().getImageFromResources("notify_emblem.png");
        image.ifPresent(img -> {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(img);
        });
        alert.setTitle(ClientSingleton.getInstance().getPackageName());
        alert.showAndWait();
        return alert.getResult().getButtonData() == ButtonBar.ButtonData.YES;
    }

    private void deleteMessage() {
        hideMenu();

        // Runs the connector call on the thread pool so the menu click returns at once. The
        // connector Optional is read when the task runs, and nothing happens if it is empty then.
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // Rechecks canBeDeleted at run time: allowed messages go through
                    // deleteMessage, others through removeMessages with a one-element list.
                    if ( messageInfo.canBeDeleted() ) {
                        clientConnector.deleteMessage(iChatListCell.getSessionInfo(), messageInfo);
                    } else {
                        clientConnector.removeMessages(iChatListCell.getSessionInfo(), List.of(messageInfo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Chooses between downloading and using the local copy, and does nothing when there is no
     * connector. It downloads when the path is null or a thumbnail, when setOriginalFileName
     * returns true, when the file is not yet loaded, or when any step throws. Only a loaded full
     * file with setOriginalFileName false is opened or saved at once.
     */
    public void openSaveFile(boolean isOpenFile) {

        hideMenu();
        // Throws ClassCastException if the message object is not a FileInfo.
        FileInfo fileInfo = (FileInfo) messageInfo;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                if (fileInfo.getFilePath() == null || ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath())) {
                    loadFile(fileInfo, isOpenFile);
                } else {
                    if (!MyUtils.setOriginalFileName(fileInfo)) {
                        if (fileInfo.isLoaded()) {
                            if (isOpenFile) {
                                try {
                                    File file = optionalClientConnector.get().getFile(fileInfo);
                                    ClientSingleton.getInstance().openFile(file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                saveFile(fileInfo);
                            }
                        } else {
                            loadFile(fileInfo, isOpenFile);
                        }
                    } else {
                        loadFile(fileInfo, isOpenFile);
                    }
                }
            } catch (Exception ex) {
                loadFile(fileInfo, isOpenFile);
            }
        }
    }

    /**
     * Registers the listener before starting the load so its start and end events are not missed.
     * It calls get() on the connector Optional, so callers must already have checked that a
     * connector is present.
     */
    private void loadFile(FileInfo fileInfo, boolean isOpenFile) {
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(14);
        progressIndicator.setMaxHeight(14);
        // The loading pane text depends only on whether the file is an image.
        ClientSingleton.getInstance().addLoadingPane(fileInfo.isImage() ? "Load image ..." : "Load file ...");
        fileInfo.addTransfrerListener(new FileLoadListener(isOpenFile));
        ((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).loadFile(fileInfo);
    }

    /**
     * Opens the first map search URL among the links MyUtils.bindLink extracts from the content;
     * if none matches, nothing opens.
     */
    private void showOnMap() {
        hideMenu();
        List<String> list = MyUtils.bindLink(messageInfo.getContent());
        for (String url : list) {
            if (url.contains("https://www.google.com/maps/search/")) {
                ClientSingleton.getInstance().openWebBrowser(url);
                break;
            }
        }
    }

    /**
     * The copy-link item passes true, and the plain copy item passes false.
     */
    private void toClipBoard(boolean isLink) {
        hideMenu();
        ClientSingleton.getInstance().toClipBoard(messageInfo, isLink);
    }

    public void hideMenu() {
        fx_ivMenu.hideMenu();
    }

    private void bind() {
        // AtomicReference lets the lambdas below replace the label text. It starts as the
        // my_message string, which stays when a channel sender cannot be found.
        AtomicReference<String> name = new AtomicReference<>(ClientSingleton.getInstance().getString("my_message"));
        if (messageInfo.getType() == 8) {
            boolean isLost = MessageInfoCellLabels.isLostCall(messageInfo);
            fx_hbIvCallArrowContainer.setArrowImageView(messageInfo, isLost);
            String from = messageInfo.getCallCallerNumber();
            // Label example: an incoming call (status 5) from 1001 reads call_incoming, sms_from,
            // then 1001, joined by spaces. A caller of "Conference" gets no from part, and a
            // missed call ignores the caller entirely.
            if (isLost) {
                name.set(ClientSingleton.getInstance().getString("call_missed"));
            } else if (from != null) {
                boolean isIncoming = messageInfo.getStatus() == 5;
                String label = isIncoming ?
                        ClientSingleton.getInstance().getString("call_incoming") :
                        ClientSingleton.getInstance().getString("call_outgoing");
                if (!"Conference".equals(from)) {
                    label += (" " + ClientSingleton.getInstance().getString("sms_from") + " " + from);
                }
                name.set(label);
            } else {
                if (messageInfo.getStatus() == 5) {
                    name.set(ClientSingleton.getInstance().getString("call_incoming"));
                } else {
                    name.set(ClientSingleton.getInstance().getString("call_outgoing"));
                }
            }
            // Re-adds the arrow pane if it is missing, and the contains check keeps it from
            // appearing twice.
            if (!getChildren().contains(fx_hbIvCallArrowContainer)) {
                getChildren().add(fx_hbIvCallArrowContainer);
            }
        } else {
            String from = null;
            if (messageInfo.getType() == 20) {
                // For type 20 the header shows the JSON from value and number joined by an arrow,
                // or the number alone when from is empty.
                from = JsonMessageParser.getJsonFrom(messageInfo.getContent());
                String number = JsonMessageParser.getJsonNumber(messageInfo.getContent());
                name.set((!from.isEmpty() ? from + " \u2794 " : "") + number);
            } else {
                SessionInfo sessionInfo = iChatListCell.getSessionInfo();
                // In channels, messages other than type 5 are labeled with the sender contact's
                // trimmed toString; elsewhere MessageInfoCellLabels supplies the name.
                if (messageInfo.getType() != 5 && sessionInfo.isChannel()) {
                    ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(contactInfo -> name.set(contactInfo.toString().trim()));
                } else {
                    Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
                    name.set(pair.getKey());
                }
            }
            // Every type other than 8 drops the call arrow added in the constructor.
            getChildren().remove(fx_hbIvCallArrowContainer);
        }
        // A set 0x400 bit appends the chat_comment_type string in parentheses after the name.
        if (messageInfo.getCode() == 1024 || (messageInfo.getCode() & 0x400) != 0) {
            name.set(name.get() + (" (" + ClientSingleton.getInstance().getString("chat_comment_type") + ")"));
        }
        fx_lbContactName.setText(name.get());
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
        // The menu is rebuilt on every bind so its items match the current type, status and age.
        makeMenu();
        if (messageInfo.getType() != 23) {
            if (messageInfo.getType() != 8) {
                if (fx_hbIvReplyContainer != null && !getChildren().contains(fx_hbIvReplyContainer)) {
                    // size() - 1 places the reply button just before the menu container, which is
                    // the last child at this point.
                    getChildren().add(getChildren().size() - 1, fx_hbIvReplyContainer);
                }
                if (MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
                    // Status -1 shows the spinner in place of the icon; 4 shows the read image,
                    // and any other value shows the new image.
                    if (messageInfo.getStatus() != -1) {
                        String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" : "chat/messagecell/mes_status_new.png";
                        fx_ivRead.setImage(imagePath);
                        fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                        fx_ivRead.setVisible(true);
                    } else {
                        if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator)) {
                            fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
                        }
                        fx_ivRead.setVisible(false);
                    }
                    if (!getChildren().contains(fx_hbIvReadContainer)) {
                        getChildren().add(fx_hbIvReadContainer);
                    }
                } else {
                    // Messages the user did not send show no status at all.
                    getChildren().remove(fx_hbIvReadContainer);
                }
            } else {
                // Type 8 rows show neither the reply button nor the status.
                if (fx_hbIvReplyContainer != null) {
                    getChildren().remove(fx_hbIvReplyContainer);
                }
                getChildren().remove(fx_hbIvReadContainer);
            }
        }
        // The time label is filled only when a connector is present; otherwise it stays empty.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String cur = ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime());
            fx_lbMessageTime.setText(cur);
        });
    }

    /**
     * Called after the message changes. Unlike bind(), it leaves the name, the menu and the child
     * layout alone and refreshes only the star, the status icon for outgoing messages of types
     * other than 8, and the edited marker. It also maps status -3 to the error image, which bind()
     * treats as an ordinary sent status.
     */
    public void update() {
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
        if (messageInfo.getType() != 8 && MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
            if (messageInfo.getStatus() != -1 && messageInfo.getStatus() != -3) {
                String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" : "chat/messagecell/mes_status_new.png";
                fx_ivRead.setImage(imagePath);
                fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                fx_ivRead.setVisible(true);
            } else {
                if (messageInfo.getStatus() == -3) {
                    String imagePath = "chat/messagecell/mes_error.png";
                    fx_ivRead.setImage(imagePath);
                    fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                    fx_ivRead.setVisible(true);
                } else {
                    if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator)) {
                        fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
                    }
                    fx_ivRead.setVisible(false);
                }
            }
        }
        messageUpdated();
    }

    @Override
    public void onRelease() {

    }

    /**
     * Opens a contact profile from the message content. Content such as "Name <abc>" yields the id
     * "abc", while content without "<" is used whole as the id; an empty id stops here.
     */
    private void openNewContact() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String contactId = messageInfo.getContent();
            String name = null;
            if (contactId.contains("<")) {
                name = contactId.substring(0,contactId.indexOf("<")).trim();
                contactId = contactId.substring(contactId.indexOf("<")).trim();
                contactId = contactId.replace("<", "");
                contactId = contactId.replace(">", "");
            }
            if ( contactId.isEmpty() ) return;
            ContactInfo contactInfo = null;
            // Lookup order is local contact by user id, then by id, then a connector request with
            // the sender id. A failed request is printed, and no profile is opened.
            Optional<ContactInfo> aContactInfo = ClientSingleton.getInstance().getContactInfoByUserId(contactId);
            if (aContactInfo.isPresent()) {
                contactInfo = aContactInfo.get();
            } else {
                aContactInfo = ClientSingleton.getInstance().getContactInfoById(contactId);
                if (aContactInfo.isPresent()) {
                    contactInfo = aContactInfo.get();
                }
            }
            if ( contactInfo == null ) {
                try {
                    contactInfo = clientConnector.getContact(contactId, messageInfo.getSenderId());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // Only a found contact triggers OPEN_PROFILE, with the contact under "contactInfo".
            if (contactInfo != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("contactInfo", contactInfo);
                ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
            }
        });
    }

    /**
     * One listener per load request; it remembers whether the user chose open or save and removes
     * itself when the transfer ends.
     */
    class FileLoadListener implements FileTransferListener {
        private final boolean isOpenFile;
        public FileLoadListener(boolean isOpenFile) {
            this.isOpenFile = isOpenFile;
        }

        @Override
        public void transferStarted(final FileInfo fileInfo) {
            // Node changes go through runLater because transfer events may arrive off the JavaFX
            // thread.
            ClientSingleton.getInstance().runLater(() -> {
                fx_hbIvStarContainer.getChildren().add(HeaderViewHolder.this.progressIndicator);
            });
        }

        @Override
        public void transferProgress(FileInfo fileInfo) {

        }

        @Override
        public void transferEnded(final FileInfo fileInfo) {
            // Removing itself first keeps a later transfer of the same file from triggering this
            // open or save again.
            fileInfo.removeTransfrerListener(this);
            ClientSingleton.getInstance().runLater(() -> {
                fx_hbIvStarContainer.getChildren().remove(progressIndicator);
                ClientSingleton.getInstance().removeLoadingPane();
            });
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            // Nothing is opened or saved when the transfer ends without the file being loaded; the
            // spinner and loading pane are still cleared above.
            if (optionalClientConnector.isPresent() && fileInfo.isLoaded()) {
                try {
                    if (isOpenFile) {
                        // Opening happens on the listener's thread, while saving is posted to the
                        // JavaFX thread because saveFile shows a dialog.
                        File file = optionalClientConnector.get().getFile(fileInfo);
                        ClientSingleton.getInstance().openFile(file);
                    } else {
                        ClientSingleton.getInstance().runLater(() -> saveFile(fileInfo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
