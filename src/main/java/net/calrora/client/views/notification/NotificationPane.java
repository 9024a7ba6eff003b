/*
 * Builds and shows one pop-up card for the owning Notification container, either for an incoming
 * MessageInfo or for a plain name and text with an optional resource image. buildAndShow fills the
 * header, footer, avatar and a read-only text area, then measures the text to set a minimum
 * height. It starts an 8-second close timer, plays a sound and registers the card with
 * Notification.addNotificationPane. Menu items, the star, clicks on the text and the inline reply
 * pane all resolve the message's SessionInfo, act through the client connector, and usually end in
 * closeNotificationPane. The shared canHide flag is cleared by menu presses, scrolling and opening
 * the reply pane, so the message timer then leaves the card open.
 */
package net.calrora.client.views.notification;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.InnerTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Implements IInnerMessageTextArea so the reply MyStyledTextArea can call resizeParent and
 * sendMessage on this card; the read-only content area gets its own anonymous implementation in
 * getMyStyledTextArea instead.
 */
public class NotificationPane extends HBox implements IInnerMessageTextArea {
    /**
     * Holds at most one child, a VirtualizedScrollPane wrapping the read-only content area.
     * addStyledTextArea casts child 0 to that type, so nothing else may be added here.
     */
    private AnchorPane textPane;
    /**
     * Stays null for cards built by the name/content overloads, which is why openSession and the
     * menu supplier check it first.
     */
    private MessageInfo messageInfo;
    private ImageButton fx_ivStar;
    private MyImageView imageViewer;
    private MyLabel messageTypeLabel;
    private MyLabel fx_lbContactName;
    private MyLabel fx_lbMessageTime;
    /**
     * Top is the header and center is a VBox with textPane at index 0, plus at most one join
     * button. Bottom holds the reply pane while it is open. Throughout the class, a non-null
     * bottom means "reply open" and adds a third lineHeight to height sums.
     */
    private BorderPane rightBox;
    private HBox avatarBox;

    /**
     * Row height shared by the header, footer and reply rows. Card heights are text height plus
     * two rows, or three with the reply pane, plus a fixed margin.
     */
    private final int lineHeight = 30;
    /**
     * Fixed card width, applied as both min and max in initComponents; the inner column is bound
     * to this width minus 30.
     */
    private final int EXPANDED_WIDTH = 400;
    private final int CONTENT_WIDTH = 320;
    /**
     * Used as the right padding of textPane (plus 3) and as the per-side allowance in
     * getTextHeight.
     */
    private final int CONTENT_PADDING = 7;

    /**
     * Values for the mode argument of the five-argument buildAndShow. A negative mode plays the
     * message sound, 0 plays the insert sound, and any other non-negative value plays the remove
     * sound.
     */
    public static final int HARDWARE_INSERTED = 0;
    public static final int HARDWARE_REMOVED = 1;


    /**
     * Read by the message auto-close timer and by the star handler. It is reset to true by each
     * message buildAndShow and set to false by a menu press, reply opening or a scroll of more
     * than 5 px.
     */
    private boolean canHide = true;
    private ContextMenuImageButton fx_ivMenu;
    /**
     * Indices into menuItems. The array length 5 matches indices 0..4; getMenu fills every slot
     * before the supplier picks a subset.
     */
    private final int GO_TO_CHAT = 0;
    private final int COPY = 1;
    private final int FORWARD = 2;
    private final int MARK_AS_READ = 3;
    private final int CALL_BACK = 4;
    private final MenuItem[] menuItems = new MenuItem[5];
    private MyStyledTextArea replySyledTextArea;
    /**
     * Only the Ctrl+Enter input map assigns this field, so once set it holds ENTER. resizeParent
     * applies no height change while it is still null.
     */
    private KeyCode lastPressedKey;
    private HBox replyPane;
    private HBox replyArrowBox;
    /**
     * Owner that lays cards out. closeNotificationPane sets it to null, after which further close
     * calls skip their work.
     */
    private Notification notification;
    private VBox menuBox;
    private HBox headerPane;
    private HBox fx_hbIvStarContainer;
    /**
     * Taken from CallStateArrowPane.getInstance in initComponents. It is placed at the front of
     * the header only when buildAndShow finds a lost-call arrow to show.
     */
    private CallStateArrowPane fx_hbIvCallArrowContainer;

    /**
     * Does nothing without a message. A cached session is opened directly. Otherwise the session
     * is fetched through the connector on the thread pool, using the session id found by message
     * id, and opened back on the FX thread. Nothing happens if the fetch returns null.
     */
    private void openSession() {
        if (messageInfo == null) {
            return;
        }

        Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        if (sessionInfo.isPresent()) {
            openSession(sessionInfo.get());
        } else {
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    SessionInfo sessionInfo1 = clientConnector.getSession(
                            ClientSingleton.getInstance().getSessionInfoByMessageId(messageInfo.getId())
                                    .getSessionId());
                    if (sessionInfo1 != null) {
                        ClientSingleton.getInstance().runLater(() -> {
                            openSession(sessionInfo1);
                        });
                    }
                });
            });
        }
    }

    /**
     * Builds the whole node tree once. The labels, avatar and text are filled later by one of the
     * buildAndShow overloads, which rely on the fields created here.
     */
    public NotificationPane(Notification notification) {
        this.notification = notification;
        initComponents();
    }

    /**
     * Fills the card from a message and shows it. The order matters: header, footer and avatar
     * first, then a state reset and timer, sound and layout, then content measurement and the
     * optional join button, and registration with the owner last.
     */
    public void buildAndShow(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;

        Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        // Group, channel and multi-party sessions show the session's text and the group emblem in
        // the footer. Everything else, including messages whose session is not cached, shows the
        // personal or package label with the normal emblem.
        if (oSessionInfo.isPresent() && (oSessionInfo.get().isGroup() || oSessionInfo.get().isChannel() || oSessionInfo.get().getParties().size() > 1)) {
            messageTypeLabel.setText(oSessionInfo.get().toString());
            imageViewer.setImage("notification/group_emblem.png");
        } else {
            // Only a type 8 message for which MessageInfoCellLabels.isLostCall is true gets the
            // package name instead of the personal-message label.
            boolean isLost = messageInfo.getType() == 8 && MessageInfoCellLabels.isLostCall(messageInfo);
            if (isLost) {
                messageTypeLabel.setText(ClientSingleton.getInstance().getPackageName());
            } else {
                messageTypeLabel.setText(ClientSingleton.getInstance().getString("personal_message"));
            }
            imageViewer.setImage("notify_emblem.png");
        }

        String name = MessageInfoCellLabels.getSender(messageInfo);
        fx_lbContactName.setText(name);
        String cur = ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime());
        fx_lbMessageTime.setText(cur);
        // The extra 10 px keeps the time label from being squeezed by the growing contact-name
        // label beside it.
        fx_lbMessageTime.setMinWidth(fx_lbMessageTime.getContentWidth() + 10);
        // Cleared first so that repeated calls do not stack avatars. If the session is not cached,
        // no avatar is added at all.
        avatarBox.getChildren().clear();
        oSessionInfo.ifPresent((sessionInfo) -> {
            avatarBox.getChildren().add(getAvatar(sessionInfo));
        });
        // Resets state left by an earlier display: the timer may hide the card again, and any open
        // reply pane is detached.
        canHide = true;
        removeReplyPane();
        // After 8000 ms on the GUI thread, the card closes only if canHide is still true. Any
        // interaction that cleared the flag keeps the card open until it is closed explicitly.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (canHide) {
                closeNotificationPane();
            }
        }).startWithDelayInGUIThread(8000);
        playMessageNotification();
        layoutChildren();
        layout();
        if (headerPane != null) {
            // setLostArrowImageView decides whether an arrow is shown. The contains check stops a
            // second insert at index 0 on repeated calls; otherwise the arrow is removed.
            if (fx_hbIvCallArrowContainer.setLostArrowImageView(messageInfo)) {
                if (!headerPane.getChildren().contains(fx_hbIvCallArrowContainer)) {
                    headerPane.getChildren().add(0, fx_hbIvCallArrowContainer);
                }
            } else {
                headerPane.getChildren().remove(fx_hbIvCallArrowContainer);
            }
        }

        String content = getTextContent();
        // For type 23, the text shown and measured is replaced by a resource string. The content
        // itself is kept for the join button, which opens it in a browser.
        if (messageInfo.getType() == 23) {
            content = ClientSingleton.getInstance().getString("create_meeting_message");
        }
        // Text height is capped at 100. For example, a measured 30 gives 30 + 30 * 2 + 15 = 105
        // with no reply pane, or 135 with one; a long text capped at 100 gives 175.
        double textHeight = Math.min(100, getTextHeight(content));
        double height = textHeight + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;
        addStyledTextArea(content);

        if (messageInfo.getType() == 23) {
            // Type 23 ignores the measured text and uses a fixed 30 for it, then adds the button's
            // current height plus 30 further down.
            height = 30 + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;
            MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("join_meeting"), 30);
            ClientSingleton.getInstance().setMouseCursor(myLabelButton);
            VBox.setMargin(myLabelButton, new Insets(10, 5, 10, 25));
            myLabelButton.addMouseEventHandler(event -> {
                ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent());
                closeNotificationPane();
            });

            height += myLabelButton.getHeight() + 30;
            // Index 1 of the center VBox is only ever a previous join button, so removing it keeps
            // at most one button under the text.
            if (((VBox) rightBox.getCenter()).getChildren().size() == 2) {
                ((VBox) rightBox.getCenter()).getChildren().remove(1);
            }
            ((VBox) rightBox.getCenter()).getChildren().add(myLabelButton);
        }

        // addStyledTextArea always leaves one child here, so the card then gets its computed
        // minimum height and is handed to the owner. Later height changes come from the resize
        // callbacks.
        if (!textPane.getChildren().isEmpty()) {
            setMinHeight(height);
            notification.addNotificationPane(this);
        }
    }

    /**
     * Delegates with mode -1, so the message notification sound is played.
     */
    public void buildAndShow(String name, String content, boolean isWithTimer, String imageName) {
        buildAndShow(name, content, isWithTimer, imageName, -1);
    }

    /**
     * Text-only card with no MessageInfo. The reply arrow, star and menu are removed or hidden
     * because their actions need a message. The timer is optional and, unlike the message variant,
     * is not guarded by canHide.
     */
    public void buildAndShow(String name, String content, boolean isWithTimer, String imageName, int mode) {
        messageTypeLabel.setText(ClientSingleton.getInstance().getPackageName());
        imageViewer.setImage("notify_emblem.png");
        fx_lbContactName.setText(name);
        String cur = ClientSingleton.getInstance().getDateTimeString(System.currentTimeMillis());
        fx_lbMessageTime.setText(cur);
        fx_lbMessageTime.setMinWidth(fx_lbMessageTime.getContentWidth() + 10);
        avatarBox.setAlignment(Pos.CENTER);

        if (imageName != null) {
            // The optional resource image goes into the avatar column at its own pixel size;
            // nothing is added if the resource is not found.
            ClientSingleton.getInstance().getImageFromResources(imageName).ifPresent((image -> {
                ImageView fx_ivImageViewer = new ImageView();
                fx_ivImageViewer.setFitWidth(image.getWidth());
                fx_ivImageViewer.setFitHeight(image.getHeight());
                fx_ivImageViewer.setImage(image);
                fx_ivImageViewer.setPreserveRatio(true);
                fx_ivImageViewer.setPickOnBounds(true);
                avatarBox.getChildren().add(fx_ivImageViewer);
            }));
        }
        if (replyArrowBox != null)
            replyArrowBox.setVisible(false);
        // Removes the menu and the star from the header; the message overload does not add them
        // back.
        headerPane.getChildren().remove(menuBox);
        fx_hbIvStarContainer.getChildren().remove(fx_ivStar);
        if (isWithTimer) {
            // Closes unconditionally after 8000 ms, since this variant has no reply or menu
            // interaction to protect.
            TimerExecutor.getInstance().setMyAction(this::closeNotificationPane)
                    .startWithDelayInGUIThread(8000);
        }
        if (mode < 0) {
            playMessageNotification();
        } else {
            playHardwareConnected(mode == HARDWARE_INSERTED);
        }

        layoutChildren();
        layout();
        // Same height formula as the message variant: for example, a measured 45 gives 45 + 60 +
        // 15 = 120.
        double textHeight = Math.min(100, getTextHeight(content));
        double height = textHeight + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;
        addStyledTextArea(content);
        if (!textPane.getChildren().isEmpty()) {
            setMinHeight(height);
            notification.addNotificationPane(this);
        }
    }

    /**
     * Opens the inline reply row once; while a bottom node exists, further calls do nothing. The
     * height listener is attached before prefHeight is set to 30. That set changes prefHeight from
     * JavaFX's computed-size value -1 to 30, firing changeListener with a delta of 31. Typing then
     * cannot be interrupted by the timer, because canHide is cleared.
     */
    private void replyAction() {
        if (rightBox.getBottom() == null) {
            ClientSingleton.getInstance().runLater(() -> {
                replyPane = getReplyPane();
                replyPane.prefHeightProperty().addListener(changeListener);
                replyPane.prefHeightProperty().set(lineHeight);
                replyPane.prefWidthProperty().bind(rightBox.widthProperty());
                rightBox.setBottom(replyPane);
                fx_ivMenu.hideMenu();
                if (replyArrowBox != null)
                    replyArrowBox.setVisible(false);
                canHide = false;
                rightBox.requestFocus();
            });
        }
    }

    /**
     * Reverses replyAction. The width binding and height listener are removed before the pane is
     * detached, so a detached pane no longer resizes the card, and the reply arrow becomes visible
     * again. It does nothing when no reply pane is open.
     */
    private void removeReplyPane() {
        if (rightBox.getBottom() != null && replyPane != null) {
            replyPane.prefWidthProperty().unbind();
            replyPane.prefHeightProperty().removeListener(changeListener);
            rightBox.setBottom(null);
            replyPane = null;
            if (replyArrowBox != null)
                replyArrowBox.setVisible(true);
        }
    }

    /**
     * Mirrors each prefHeight change of the reply pane onto the card. The reply min height follows
     * the new value, and the card min height grows by the delta plus 10, or plus 40 for type 23.
     * For example, going from -1 to 30 adds 31 + 10 = 41. The owner is then asked to relayout.
     */
    private final ChangeListener<Number> changeListener = (observable, oldValue, newValue) -> {
        ClientSingleton.getInstance().runLater(() -> {
            replyPane.setMinHeight(newValue.intValue());
            int delta = newValue.intValue() - oldValue.intValue();
            double paneHeight = getMinHeight() + delta + (messageInfo.getType() == 23 ? 40 : 10);
            setMinHeight(paneHeight);
            notification.resizeNotificationsPane();
        });
    };

    /**
     * Builds the static layout: a 20 px left column with the close button, and a column 30 px
     * narrower than the card holding the avatar and rightBox row above the footer. The
     * notification context-menu stylesheet replaces any existing ones.
     */
    private void initComponents() {
        VBox.setMargin(this, new Insets(0, 0, 5, 0));
        getStylesheets().clear();
        getStylesheets().add(MyUtils.getResourceUrl(NotificationPane.class, "/extracss/mynotifycontextmenu.css"));
        applyCss();

        setMaxWidth(EXPANDED_WIDTH);
        setMinWidth(EXPANDED_WIDTH);
        setPrefHeight(100);
        // This cap of 100 is replaced by the unbounded max height set near the end of this method,
        // so the card can grow with its minimum height.
        setMaxHeight(100);
        HBox leftBox = new HBox();
        leftBox.setPrefWidth(20);
        leftBox.setAlignment(Pos.TOP_CENTER);
        leftBox.setPadding(new Insets(5, 10, 0, 0));
        VBox.setVgrow(leftBox, Priority.ALWAYS);
        leftBox.prefHeightProperty().bind(heightProperty());
        ImageButton closeImageButton = new ImageButton(false);
        leftBox.getChildren().add(closeImageButton);
        closeImageButton.setImagePath("profiles/close.png");
        closeImageButton.setSize(24, 24);
        closeImageButton.setIsRounded(true);
        closeImageButton.setStyle(null);
        closeImageButton.addMouseEventHandler(event -> {
            closeNotificationPane();
        });

        VBox superMain = new VBox();
        superMain.setPadding(new Insets(5, 5, 5, 5));
        superMain.prefWidthProperty().bind(widthProperty().subtract(30));

        HBox mainBox = new HBox();
        mainBox.prefWidthProperty().bind(superMain.prefWidthProperty());
        mainBox.prefHeightProperty().bind(superMain.heightProperty());

        getChildren().addAll(leftBox, superMain);
        avatarBox = new HBox();
        avatarBox.setMaxWidth(35);
        avatarBox.setMinWidth(35);
        avatarBox.setPrefWidth(35);
        avatarBox.prefHeightProperty().bind(heightProperty().subtract(10));
        HBox.setMargin(avatarBox, new Insets(5, 5, 0, 10));
        avatarBox.setAlignment(Pos.TOP_CENTER);
        rightBox = new BorderPane();
        rightBox.prefWidthProperty().bind(superMain.prefWidthProperty());
        mainBox.getChildren().addAll(avatarBox, rightBox);
        // Must run after rightBox exists, because the header binds its width to rightBox.
        setContentWithHeader();

        // getFooter creates imageViewer and messageTypeLabel, which buildAndShow writes; the
        // constructor running this method first is what makes that safe.
        HBox footer = getFooter();
        footer.prefWidthProperty().bind(widthProperty().subtract(30));
        superMain.getChildren().addAll(mainBox, footer);
        setMaxHeight(Double.MAX_VALUE);
        // Prepared here but only inserted into the header by buildAndShow when a lost-call arrow
        // applies.
        fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
        HBox.setMargin(fx_hbIvCallArrowContainer, new Insets(0, 5, 0, 5));
        Theme.getInstance().applyNotificationPaneTo(closeImageButton);
        Theme.getInstance().applyNotificationPaneTo(superMain);
    }

    /**
     * Builds the header row (contact name growing, time, star, menu) as rightBox's top, and the
     * center VBox holding the fixed-width textPane.
     */
    private void setContentWithHeader() {
        headerPane = new HBox();
        headerPane.prefWidthProperty().bind(rightBox.prefWidthProperty());
        headerPane.setMinHeight(30);
        headerPane.setMaxHeight(30);
        headerPane.setAlignment(Pos.CENTER_LEFT);

        fx_lbContactName = new MyLabel();
        HBox.setHgrow(fx_lbContactName, Priority.ALWAYS);
        fx_lbContactName.prefHeightProperty().bind(headerPane.heightProperty());
        fx_lbContactName.setLabelFontFamily("Helvetica");
        fx_lbContactName.setLabelFontColor("#ffffff");
        fx_lbContactName.setLabelFontSize(12);
        VBox.setVgrow(fx_lbContactName, Priority.ALWAYS);
        HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0, 10));
        headerPane.getChildren().add(fx_lbContactName);

        fx_lbMessageTime = new MyLabel();
        fx_lbMessageTime.setLabelFontFamily("Helvetica");
        fx_lbMessageTime.setLabelFontColor("#d0d2d7");
        fx_lbMessageTime.setLabelFontSize(12);
        fx_lbMessageTime.setTextAlignment(Pos.CENTER);
        fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
        fx_lbMessageTime.prefHeightProperty().bind(headerPane.heightProperty());
        HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 0));
        headerPane.getChildren().add(fx_lbMessageTime);

        fx_hbIvStarContainer = new HBox();
        fx_hbIvStarContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvStarContainer, Priority.ALWAYS);

        // The star starts grey; makeStarMessage switches it to yellow once its marking work
        // finishes.
        fx_ivStar = new ImageButton();
        fx_ivStar.setSize(14, 14);
        fx_ivStar.setIsRounded(true);
        fx_ivStar.setImagePath("chat/messagecell/star_grey.png");
        fx_ivStar.setBackgroundColor("transparent");
        fx_ivStar.addMouseEventHandler(event -> {
            makeStarMessage();

        });
        HBox.setMargin(fx_ivStar, new Insets(0, 17, 0, 0));
        fx_hbIvStarContainer.getChildren().add(fx_ivStar);
        headerPane.getChildren().add(fx_hbIvStarContainer);
        rightBox.setTop(headerPane);
        VBox vBox = new VBox();
        textPane = new AnchorPane();

        vBox.getChildren().add(textPane);
        textPane.setStyle("-fx-background-color: transparent;");
        textPane.setMinHeight(20);
        textPane.setMaxHeight(Double.MAX_VALUE);
        // textPane is pinned at 320 px wide with 10 px right padding, matching the card's fixed
        // width.
        textPane.setPrefWidth(CONTENT_WIDTH);
        textPane.setMaxWidth(CONTENT_WIDTH);
        textPane.setMinWidth(CONTENT_WIDTH);
        textPane.setPadding(new Insets(0, CONTENT_PADDING + 3, 0, 0));
        rightBox.setCenter(vBox);
        // A 24 px column with the menu button above a growing spacer, which keeps the button at
        // the top of the header.
        menuBox = new VBox();
        menuBox.setMinWidth(24);
        menuBox.setMaxWidth(24);
        menuBox.getChildren().add(getMenu());
        Pane pane = new Pane();
        VBox.setVgrow(pane, Priority.ALWAYS);
        menuBox.getChildren().add(pane);
        headerPane.getChildren().add(menuBox);
    }

    /**
     * Chooses the card text in order of precedence. Type 5 is treated as an email and shows the
     * sender followed by a subject that is non-empty and not the literal "null", else the body.
     * Next, content containing a maps search URL gets a fixed string; FileInfo messages get image,
     * sound or other-file strings; and everything else uses MessageInfoCellLabels. The email check
     * comes first, so getContent is not read for type 5.
     */
    private String getTextContent() {
        String text;
        if (messageInfo.getType() == 5) {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            text = emailInfo.getFrom();
            if (emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0 && !"null".equals(emailInfo.getSubject())) {
                text += emailInfo.getSubject();
            } else if (emailInfo.getText() != null) {
                text += emailInfo.getText();
            }
        } else if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
            text = ClientSingleton.getInstance().getString("notify_message4");
        } else if (messageInfo instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) messageInfo;
            if (fileInfo.isImage()) {
                text = ClientSingleton.getInstance().getString("notify_message3");
            } else {
                if (ClientSingleton.getInstance().isSound(fileInfo)) {
                    text = ClientSingleton.getInstance().getString("notify_message1");
                } else {
                    text = ClientSingleton.getInstance().getString("notify_message2");
                }
            }
        } else {
            text = MessageInfoCellLabels.setContentLabel(messageInfo, true);
        }
        return text;
    }

    /**
     * Builds the footer: the emblem and a growing type label, plus a reply label and arrow.
     * replyAction is reachable from the arrow, the label and their box.
     */
    private HBox getFooter() {
        HBox hBox = new HBox();
        hBox.setMinHeight(30);
        hBox.setMaxHeight(30);
        hBox.setAlignment(Pos.CENTER_LEFT);

        imageViewer = new MyImageView(12, 12);
        imageViewer.setImage("notify_emblem.png");
        HBox.setMargin(imageViewer, new Insets(0, 5, 0, 0));
        messageTypeLabel = new MyLabel();
        messageTypeLabel.setText(ClientSingleton.getInstance().getString("personal_message"));
        messageTypeLabel.setPrefHeight(30);
        messageTypeLabel.setLabelFontColor("white");
        messageTypeLabel.setLabelFontSize(11);
        messageTypeLabel.setLabelFontFamily("HelveticaNeue");
        HBox.setHgrow(messageTypeLabel, Priority.ALWAYS);

        MyLabel replyLabel = new MyLabel();
        replyLabel.setText(ClientSingleton.getInstance().getString("reply"));
        replyLabel.setPrefHeight(30);
        replyLabel.setLabelFontColor("white");
        replyLabel.setLabelFontSize(11);
        replyLabel.setLabelFontFamily("HelveticaNeue");
        HBox.setMargin(replyLabel, new Insets(0, 5, 0, 0));
        ArrowImageButton arrowImageButton = new ArrowImageButton();
        arrowImageButton.setBackgroundColor("transparent");
        arrowImageButton.setSize(15, 15);
        arrowImageButton.setIsRounded(true);
        arrowImageButton.addMouseEventHandler(event -> {
            replyAction();
        });
        ClientSingleton.getInstance().setMouseCursor(replyLabel);
        replyLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> replyAction());

        hBox.getChildren().addAll(imageViewer, messageTypeLabel);
        // The reply controls are added only if a connector is present and canChat is true when the
        // card is built. Otherwise replyArrowBox stays null, which is why every use of it is
        // null-checked.
        ClientSingleton.getInstance().getClientConnector().ifPresent((clientConnector -> {
            if (clientConnector.canChat()) {
                replyArrowBox = new HBox();
                replyArrowBox.setAlignment(Pos.CENTER_RIGHT);
                replyArrowBox.setMinWidth(150);
                replyArrowBox.getChildren().addAll(replyLabel, arrowImageButton);
                ClientSingleton.getInstance().setMouseCursor(replyArrowBox);
                replyArrowBox.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> replyAction());

                hBox.getChildren().addAll(replyArrowBox);
            }
        }));
        VBox.setMargin(hBox, new Insets(0, 10, 0, 15));

        return hBox;
    }

    /**
     * Builds the reply row: a rounded themed field holding the text area with audio and file
     * buttons, and a send button beside it. The text area itself is created on a later runLater.
     */
    private HBox getReplyPane() {
        HBox mainReply = new HBox();
        mainReply.setMinHeight(lineHeight);
        mainReply.setAlignment(Pos.CENTER_LEFT);

        HBox withButtons = new HBox();
        withButtons.setAlignment(Pos.CENTER);
        withButtons.prefWidthProperty().bind(mainReply.widthProperty());

        AnchorPane replyTextPane = new AnchorPane();
        HBox.setHgrow(replyTextPane, Priority.ALWAYS);
        replyTextPane.setMinWidth(200);
        replyTextPane.prefHeightProperty().bind(mainReply.heightProperty());

        // The %s placeholder is filled with the theme's second base colour, via
        // Theme.formatedString.
        String style
                = " -fx-control-inner-background:%s;    -fx-border-radius: 8 8 8 8;    -fx-background-radius: 8 8 8 8;"
                + "-fx-background-color: -fx-control-inner-background;";
        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        withButtons.setStyle(Theme.getInstance().formatedString(style, color));

        ImageButton audioMessage = new ImageButton();
        audioMessage.setImagePath("chat/bottompane/audio_message.png");
        audioMessage.setSize(16, 16);
        audioMessage.setBackgroundColor("transparent");
        // All three buttons go through action, which resolves the session and then closes the
        // card. Sending a reply or choosing a file therefore also dismisses the notification.
        audioMessage.addMouseEventHandler(event -> action(this::callAudioMessagePane));

        ImageButton sendFile = new ImageButton();
        sendFile.setImagePath("chat/bottompane/file.png");
        sendFile.setSize(20, 20);
        sendFile.setBackgroundColor("transparent");
        sendFile.addMouseEventHandler(event -> action(this::sendChatFile));
        HBox.setMargin(sendFile, new Insets(0, 8, 0, 10));

        ImageButton sendMessage = new ImageButton(false);
        sendMessage.setImagePath("notification/send_message.png");
        sendMessage.setSize(16, 16);
        sendMessage.setBackgroundColor("transparent");
        sendMessage.addMouseEventHandler(event -> action(this::sendMessage));
        HBox.setMargin(sendMessage, new Insets(5, 10, 0, 10));
        // The text area is created in a later runLater, after this row has been built and
        // returned.
        ClientSingleton.getInstance().runLater(() -> initStiledTextArea(withButtons, replyTextPane, audioMessage, sendFile));

        HBox sendMessageBox = new HBox();
        sendMessageBox.setAlignment(Pos.TOP_CENTER);
        sendMessageBox.getChildren().add(sendMessage);
        sendMessageBox.prefHeightProperty().bind(mainReply.heightProperty());
        withButtons.getChildren().addAll(replyTextPane, audioMessage, sendFile);
        mainReply.getChildren().addAll(withButtons, sendMessageBox);
        replyTextPane.prefHeightProperty().bind(replyTextPane.heightProperty());
        return mainReply;
    }

    /**
     * Creates the reply text area. Its callback gets a boolean: when that is false and the text is
     * empty, the audio and file buttons are shown; otherwise they are removed to give the text
     * room. The callback also installs input maps: Enter with any shortcut sends, and Ctrl+Enter
     * records the key and inserts a newline.
     */
    private void initStiledTextArea(HBox withButtons, AnchorPane replyTextPane, ImageButton audioMessage, ImageButton sendFile) {
        replySyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) -> {
            String text = replySyledTextArea.getText();
            Nodes.addInputMap(replySyledTextArea, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER,
                    KeyCombination.SHORTCUT_ANY)), event -> {
                sendMessage();
            }));
            Nodes.addInputMap(replySyledTextArea, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER,
                    KeyCombination.CONTROL_DOWN)), event -> {
                lastPressedKey = event.getCode();
                replySyledTextArea.insertNewLineInText();
            }));
            if (!newValue && (text == null || text.isEmpty())) {
                if (!withButtons.getChildren().contains(audioMessage)) {
                    withButtons.getChildren().addAll(audioMessage, sendFile);
                }
            } else {
                withButtons.getChildren().remove(audioMessage);
                withButtons.getChildren().remove(sendFile);
            }
        });
        replySyledTextArea.prefWidthProperty().bind(replyTextPane.widthProperty());
        replySyledTextArea.setAutoHeight(true);
        // Placeholder set-up with the library's own argument; the value is passed through as is.
        replySyledTextArea.createPalaceHolder(1025);
        AnchorPane.setTopAnchor(replySyledTextArea, 4.0);
        AnchorPane.setBottomAnchor(replySyledTextArea, 4.0);
        AnchorPane.setRightAnchor(replySyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(replySyledTextArea, 0.0);
        // Runs resizeParent once at creation. While lastPressedKey is still null, that call leaves
        // the reply height unchanged.
        resizeParent(0, 1);
        replyTextPane.getChildren().add(replySyledTextArea);
    }

    /**
     * Measures the text wrapped at 250 px and adds padding: 2 × 7 when the height is 50 or less, 4
     * × 7 above. The result is at least 30. For example, 16 gives max(30, 30) = 30 and 60 gives 60
     * + 28 = 88.
     */
    private double getTextHeight(String content) {
        Text text = new Text(content);
        text.setWrappingWidth(250);
        double height = text.getBoundsInLocal().getHeight();
        return Math.max(30, height + CONTENT_PADDING * (height > 50 ? 4 : 2));
    }

    /**
     * Chooses the avatar source in order: the user's own info if they sent the message, then a
     * contact by user id or extension, then a contact by number, and last the session. It calls
     * get on the connector Optional, so a connector must be present when a message card is built.
     */
    private Pane getAvatar(SessionInfo sessionInfo) {
        int avatarWidth = 32;
        AvatarPane avatarPane = AvatarPane.getInstance().setBackgroundColor("#f1f2f5").setSize(avatarWidth);
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (messageInfo.getSenderId().equals(clientConnector.getUserId())) {
            avatarPane.setObjectInfo(clientConnector.getUserInfo(false));
        } else {
            Optional<ContactInfo> optionalContactInfo =
                    ClientSingleton.getInstance().getContactInfoByUserIdOrExt(messageInfo.getSenderId());
            if (optionalContactInfo.isEmpty()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                avatarPane.setObjectInfo(optionalContactInfo.get());
            } else {
                try {
                    avatarPane.setObjectInfo(sessionInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Pane pane = avatarPane.build();
        pane.setMaxHeight(avatarWidth);
        return pane;
    }

    /**
     * The supplier clears and refills the menu from menuItems. Type 8 messages get go-to-chat,
     * copy and call-back; all others get go-to-chat, copy, forward and mark-as-read. With no
     * message, the menu is left unchanged. getMenu then creates each item and its action.
     */
    private ContextMenuImageButton getMenu() {
        fx_ivMenu = new ContextMenuImageButton(() -> {
            if (messageInfo != null) {
                fx_ivMenu.clear();
                if (messageInfo.getType() == 8) {
                    fx_ivMenu.addMenuItem(menuItems[GO_TO_CHAT]);
                    fx_ivMenu.addMenuItem(menuItems[COPY]);
                    fx_ivMenu.addMenuItem(menuItems[CALL_BACK]);
                } else {
                    fx_ivMenu.addMenuItem(menuItems[GO_TO_CHAT]);
                    fx_ivMenu.addMenuItem(menuItems[COPY]);
                    fx_ivMenu.addMenuItem(menuItems[FORWARD]);
                    fx_ivMenu.addMenuItem(menuItems[MARK_AS_READ]);
                }
            }
            return null;
        });

        fx_ivMenu.setBackgroundColor("transparent");
        fx_ivMenu.setSize(14, 14);
        // Pressing the menu button clears canHide, so the 8-second timer will not close the card
        // while the menu is in use.
        fx_ivMenu.setOnMousePressed((event) -> canHide = false);
        fx_ivMenu.setMenuWidth(100);
        MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("notification_menu1"));
        menuItem.setOnAction((event) -> action(this::openSession));
        menuItems[GO_TO_CHAT] = menuItem;

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("notification_menu2"));
        menuItem.setOnAction((event) -> {
            String text = messageInfo.getContent();
            ClientSingleton.getInstance().toClipBoard(messageInfo,
                    text.contains("http:") || text.contains("https:") || text.contains("www."));
            fx_ivMenu.hideMenu();
            closeNotificationPane();
        });

        menuItems[COPY] = menuItem;
        menuItem = new MenuItem(ClientSingleton.getInstance().getString("notification_menu3"));
        menuItem.setOnAction((event) -> {
            ClientSingleton.getInstance().shareMessage(messageInfo);
            fx_ivMenu.hideMenu();
            closeNotificationPane();
        });
        menuItems[FORWARD] = menuItem;

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("notification_menu4"));
        menuItem.setOnAction((event) -> action(this::sendRead));
        menuItems[MARK_AS_READ] = menuItem;

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("notification_menu5"));
        menuItem.setOnAction((event) -> action(this::callBack));
        menuItems[CALL_BACK] = menuItem;
        fx_ivMenu.setImagePath("buttons/notify_menu.png");
        HBox.setMargin(fx_ivMenu, new Insets(0, 5, 0, 5));
        fx_ivMenu.setMinHeight(30);
        fx_ivMenu.setMaxHeight(30);
        return fx_ivMenu;
    }

    /**
     * Runs the consumer with the message's session. It uses the cached one directly, or fetches it
     * through the connector inside runLater and skips the consumer on null. closeNotificationPane
     * is called right away, without waiting for a deferred lookup.
     */
    private void action(Consumer<SessionInfo> consumer) {
        Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        if (oSessionInfo.isPresent()) {
            consumer.accept(oSessionInfo.get());
        } else {
            ClientSingleton.getInstance().runLater(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    SessionInfo sessionInfo1 = clientConnector.getSession(
                            ClientSingleton.getInstance().getSessionInfoByMessageId(messageInfo.getId()).getSessionId());
                    if (sessionInfo1 != null) {
                        consumer.accept(sessionInfo1);
                    }
                });
            });
        }
        closeNotificationPane();
    }

    /**
     * Marks the message on UpdateLists.scheduler with code 0 if bit 0 of its code is set, else 1.
     * For example, code 5 (binary 101) sends 0 and code 4 sends 1. The mark is sent only if the
     * session is cached and a connector exists. Back on the FX thread, the star turns yellow
     * whichever code was sent, and the card closes if canHide is set.
     */
    private void makeStarMessage() {
        Observable.just(messageInfo)
                .observeOn(UpdateLists.scheduler)
                .doOnError(error -> error.printStackTrace())
                .doOnNext((info) -> {
                    int code;
                    if ((messageInfo.getCode() & 1) == 1) {
                        code = 0;
                    } else {
                        code = 1;
                    }
                    Optional<SessionInfo> optionalSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());

                    if (optionalSessionInfo.isPresent()) {
                        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                        if (optionalClientConnector.isPresent()) {
                            optionalClientConnector.get().markMessages(optionalSessionInfo.get(), Collections.singletonList(messageInfo), code);
                        }
                    }

                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(info -> {
                    fx_ivStar.setImagePath("chat/messagecell/star_yellow.png");
                    if (canHide) {
                        closeNotificationPane();
                    }
                });
    }

    /**
     * Sends the read receipt on UpdateLists.scheduler. The subscriber has no observeOn back to the
     * FX thread, so it also runs there; closeNotificationPane defers its own node changes with
     * runLater.
     */
    private void sendRead(SessionInfo sessionInfo) {
        Observable.just(sessionInfo)
                .observeOn(UpdateLists.scheduler)
                .doOnError(error -> error.printStackTrace())
                .doOnNext((info) -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendRead(sessionInfo)))
                .subscribe(info -> {
                    fx_ivMenu.hideMenu();
                    closeNotificationPane();
                });
    }

    /**
     * Asks the app to open the session through an OPEN_SESSION notification carrying the session
     * and a tab value of 3. It hides the menu if open, closes the card, and brings the main window
     * forward after 500 ms.
     */
    private void openSession(SessionInfo sessionInfo) {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo);
        data.put("tab", 3);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        if (fx_ivMenu.isShowing()) {
            fx_ivMenu.hideMenu();
        }
        closeNotificationPane();
        TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelay(500);
    }

    /**
     * Places the call only for a non-null session; the menu is hidden and the card closed either
     * way.
     */
    private void callBack(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            AudioCaller.makeCall(sessionInfo, false);
        }
        fx_ivMenu.hideMenu();
        closeNotificationPane();
    }

    /**
     * Constructs the audio message pane for the session; this class keeps no reference to it.
     */
    private void callAudioMessagePane(SessionInfo sessionInfo) {
        new AudioMessagePane(sessionInfo, 0);
    }

    /**
     * Adapter that gives the send button the Consumer shape action needs. The session is ignored
     * because sendMessage(String) looks it up again.
     */
    private void sendMessage(SessionInfo sessionInfo) {
        sendMessage();
    }

    /**
     * Sends only non-empty text, using getTextString for the outgoing value, and clears the field
     * afterwards.
     */
    private void sendMessage() {
        if (!replySyledTextArea.getText().isEmpty()) {
            sendMessage(replySyledTextArea.getTextString());
            replySyledTextArea.setText("");
        }
    }

    /**
     * Detaches the card on the FX thread: it leaves the owner, the reply pane is closed and view
     * resources are released. The owner reference is set to null, so calls after this work has run
     * do nothing. Any join button at index 1 is removed as well.
     */
    public void closeNotificationPane() {
        if (notification != null) {
            ClientSingleton.getInstance().runLater(() -> {
                notification.removeNotification(this);
                removeReplyPane();
                ClientSingleton.getInstance().releaseViewResources(this);
                notification = null;
                if (((VBox) rightBox.getCenter()).getChildren().size() == 2) {
                    ((VBox) rightBox.getCenter()).getChildren().remove(1);
                }
            });
        }
    }

    /**
     * Lets the user pick a file, starting in the home directory, with a dialog owned by this
     * card's window, which is cast to Stage. A chat-capable session gets the file through the
     * connector. Otherwise it is sent as MMS only if the session allows MMS. Any exception is
     * printed and shown in an alert.
     */
    private void sendChatFile(SessionInfo sessionInfo) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        javafx.stage.Window window = getScene().getWindow();
        Stage stage = (Stage) window;
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            String filename = file.getName();
            byte[] data = new byte[0];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(data);
                fis.close();
                if (sessionInfo.canChat()) {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        clientConnector.sendFile(file, sessionInfo, 0);
                    });
                } else // sms or mms
                {
                    if (ClientSingleton.getInstance().canMMS(sessionInfo)) {
                        AudioCaller.sendSmsMms(sessionInfo, file, false);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
                MyUtils.showAlert(e.getMessage());
            }
        }
    }

    /**
     * After 200 ms, on TimerExecutor, it plays the insert or remove sound from the classpath.
     * Volume is the connector's "Playback level" property, falling back to the phone device level.
     * The player is disposed after a blocking 1500 ms wait, and nothing plays without a connector.
     */
    private void playHardwareConnected(boolean isHardwareInserted) {
        TimerExecutor.getInstance().setMyAction(() -> {
            try {
                String path = "/sounds/" + (isHardwareInserted ? "hardware_insert.mp3" : "hardware_remove.mp3");
                Media media = new Media(UserClient.class.getResource(path).toURI().toString());
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
                if (clientConnector.isPresent()) {
                    Number playbackLevel = (Number) clientConnector.get().getProperty("Playback level");
                    if (playbackLevel == null) {
                        playbackLevel = clientConnector.get().getPhoneDevice().getPlaybackLevel();
                    }
                    mediaPlayer.setVolume(playbackLevel.doubleValue());
                    mediaPlayer.setAutoPlay(true);
                    Thread.sleep(1500);
                    mediaPlayer.dispose();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).startWithDelay(200);
    }

    /**
     * Skipped entirely while AudioCaller reports working lines or the connector reports active
     * calls. Otherwise, after 1000 ms it plays the configured prompt file if it exists, or else
     * notify.wav under the working directory's sounds folder.
     */
    private void playMessageNotification() {
        if (AudioCaller.getWorkingLinesCount() > 0) {
            return;
        }

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (!clientConnector.hasActiveCalls()) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    String filename = (String) clientConnector.getProperty("Message notification prompt");
                    if (filename == null || !(new File(filename)).exists()) {
                        filename = System.getProperty("user.dir") + "/sounds/notify.wav";
                    }
                    try {
                        clientConnector.playFile(new File(filename), 0, -1, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).startWithDelay(1000);
            }
        });
    }

    /**
     * Callback from the reply text area; it is ignored when no reply pane is open. heightPane is
     * the reported height plus 8, and the call returns when heightPane + 8 equals the current pref
     * height. Otherwise the new height is applied only after Ctrl+Enter has been seen and the key
     * is Delete or Backspace, or heightPane is at least the text area's height. For example, 40
     * gives heightPane 48; with pref 30, setting 48 makes changeListener grow the card by 18 + 10.
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        if (rightBox.getBottom() == null) {
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            int heightPane = height + 8;
            double delta = heightPane + 8 - replyPane.prefHeightProperty().get();
            if (delta == 0) {
                return;
            }

            if (lastPressedKey != null
                    && (lastPressedKey == KeyCode.DELETE || lastPressedKey == KeyCode.BACK_SPACE
                    || !(heightPane < replySyledTextArea.getLayoutBounds().getHeight()))) {
                replyPane.prefHeightProperty().set(heightPane);
                replyPane.layout();
                return;
            }
        });
    }

    /**
     * Does nothing if the session is not cached. The channel branch sends through the session
     * returned by acceptChatRequest, refreshes the session list and leaves the card open.
     * Otherwise, a session that cannot chat but allows SMS or MMS sends that way, and all others
     * use the connector. The card is then closed and the session marked read.
     */
    @Override
    public void sendMessage(String message) {
        ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo -> {
            // a channel request that is not yet accepted has to be accepted before replying
            if (sessionInfo.isChannel()
                    && (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        SessionInfo sessionInfo1 = clientConnector.acceptChatRequest(messageInfo);
                        if (sessionInfo1 != null) {
                            clientConnector.sendMessage(message, sessionInfo1);
                            ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                if (!sessionInfo.canChat() && (ClientSingleton.getInstance().canSMS(sessionInfo)
                        || ClientSingleton.getInstance().canMMS(sessionInfo))) {
                    AudioCaller.sendSmsMms(sessionInfo, message, false);
                } else {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        clientConnector.sendMessage(message, sessionInfo);
                    });
                }
                closeNotificationPane();
                sendRead(sessionInfo);
            }
        });
    }

    /**
     * Required by IInnerMessageTextArea; the reply pane needs no action here.
     */
    @Override
    public void clearMessagePane(int height) {

    }

    @Override
    public void clearEditedMessage() {

    }

    /**
     * Replaces the read-only content. The existing scroll pane has its stylesheets cleared and
     * scroll listener removed, and its text area is taken out and disposed. A new text area is
     * then wrapped in a scroll pane anchored to all four edges of textPane. Clicks go to
     * eventHandler, and scroll movement feeds scrollChangeListener.
     */
    private void addStyledTextArea(String text) {
        if (!textPane.getChildren().isEmpty()) {
            VirtualizedScrollPane virtualizedScrollPane = (VirtualizedScrollPane) textPane.getChildren().get(0);
            virtualizedScrollPane.getStylesheets().clear();
            virtualizedScrollPane.estimatedScrollYProperty().removeListener(scrollChangeListener);
            MyStyledTextArea myStyledTextArea = (MyStyledTextArea) virtualizedScrollPane.removeContent();
            myStyledTextArea.dispose();
        }
        textPane.getChildren().clear();
        MyStyledTextArea myStyledTextArea = getMyStyledTextArea(text);
        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
        virtualizedScrollPane.getStylesheets().clear();
        virtualizedScrollPane.getStylesheets().add(MyUtils.getResourceUrl(InnerTextArea.class, "/extracss/myvnotifyscrollpane.css"));
        virtualizedScrollPane.applyCss();
        AnchorPane.setTopAnchor(virtualizedScrollPane, 0.0);
        AnchorPane.setBottomAnchor(virtualizedScrollPane, 0.0);
        AnchorPane.setRightAnchor(virtualizedScrollPane, 0.0);
        AnchorPane.setLeftAnchor(virtualizedScrollPane, 0.0);
        ClientSingleton.getInstance().setMouseCursor(myStyledTextArea);
        myStyledTextArea.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
        textPane.getChildren().add(virtualizedScrollPane);
        virtualizedScrollPane.estimatedScrollYProperty().addListener(scrollChangeListener);
    }

    /**
     * A scroll of more than 5 px in either direction clears canHide. For example, going from 10 to
     * 18 keeps the card open, while 10 to 14 changes nothing.
     */
    private final ChangeListener<Number> scrollChangeListener = (observable, oldValue, newValue) -> {
        if (newValue != null && oldValue != null && (newValue.intValue() - oldValue.intValue() < -5 || newValue.intValue() - oldValue.intValue() > 5)) {
            canHide = false;
        }
    };

    /**
     * Consumes the press. In view mode 1, a double click opens the session and a single click only
     * shows the main window; in any other mode, a single press opens the session.
     */
    private final EventHandler<? super MouseEvent> eventHandler = event -> {
        event.consume();
        if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
            if (event.getClickCount() == 2) {
                openSession();
            } else {
                ClientSingleton.getInstance().showWindow();
            }
        } else {
            openSession();
        }
    };

    /**
     * Creates the read-only content area. Its anonymous callback ignores everything except
     * resizeParent, which sets textPane to min(100, 20 × lines). The card min height becomes that
     * plus two rows, or three with the reply pane, plus 20. For example, 3 lines give 60 + 60 + 20
     * = 140, and 7 lines cap at 100 for 180. textPane is hidden while its height and the card's
     * are changed, and shown again after layout and the owner's resize.
     */
    private MyStyledTextArea getMyStyledTextArea(String text) {
        MyStyledTextArea myStyledTextArea = new MyStyledTextArea(new IInnerMessageTextArea() {
            @Override
            public void sendMessage(String message) {

            }

            @Override
            public void clearEditedMessage() {
            }

            @Override
            public void clearMessagePane(int height) {
            }

            @Override
            public void resizeParent(int height, int linesCount) {
                textPane.setPrefHeight(Math.min(100, 20 * linesCount));
                textPane.setMinHeight(Math.min(100, 20 * linesCount));
                textPane.setMaxHeight(Math.min(100, 20 * linesCount));
                textPane.setVisible(false);
                int paneHeight = (int) textPane.getMaxHeight() + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 20;
                setMinHeight(paneHeight);
                layout();
                notification.resizeNotificationsPane();
                if (!textPane.isVisible()) {
                    textPane.setVisible(true);
                }
            }
        }, "#dce0ec");
        myStyledTextArea.setContentToStyledTextArea(text);
        myStyledTextArea.setEditable(false);
        return myStyledTextArea;
    }

    /**
     * Returns null for cards built by the name/content overloads.
     */
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
}
