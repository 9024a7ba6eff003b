/*
 * Shows a round avatar for a contact or session: either a label with up to two initials on a
 * colored circle, or an image view clipped to a circle that worker-thread loads fill in before
 * handing back to the UI thread through runLater. build() picks the path from the object type and
 * avatar flags; when no cached image is known it shows initials, asks the connector to load the
 * avatar once per ID through the shared ImageUtil.loadAvatar set, and registers as an observer so
 * onNotifiedMessage can swap in the image when the load event arrives. onRelease unregisters the
 * observer and drops the content.
 */
package net.calrora.client.utils.viewers.avatar;

import java.util.Map;
import java.util.StringTokenizer;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarPane extends HBox implements IGUIObservable, IActionOnRelease {
    private Label labelAvatar;
    private int size = 32;
    private String backgroundColor = "white";
    private int fontSize = 14;
    private String paneId;
    private boolean reload = false;
    private Object objectInfo;
    private HBox innerBox;
    private ImageView fx_ivImageViewer;
    private Image image;

    /**
     * The fluent setters only store values; they take effect only if called before build(), which
     * reads them, and the initials label keeps the style from its first creation.
     */
    public AvatarPane setSize(int size) {
        this.size = size;
        return this;
    }

    public AvatarPane setObjectInfo(Object objectInfo) {
        this.objectInfo = objectInfo;
        return this;
    }

    public AvatarPane setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public AvatarPane setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public AvatarPane setReload(boolean reload) {
        this.reload = reload;
        return this;
    }

    /**
     * Builds nothing and sets no width limits; the setters must be chained and then build() called
     * to get content.
     */
    public AvatarPane() {
    }

    public static AvatarPane getInstance() {
        return new AvatarPane();
    }

    public static AvatarPane getInstance(Object object, int width, String backgroundColor) {
        return new AvatarPane(object, width, backgroundColor);
    }

    public static AvatarPane getInstance(Object object, int width, String backgroundColor, int fontSize, boolean reload) {
        return new AvatarPane(object, width, backgroundColor, fontSize, reload);
    }

    private AvatarPane(Object object, int size, String backgroundColor) {
        this(object, size, backgroundColor, 15, false);
    }

    /**
     * Fixes the pane width to size and builds at once, so factory-made instances are ready to
     * show.
     */
    private AvatarPane(Object object, int size, String backgroundColor, int fontSize, boolean reload) {
        objectInfo = object;
        this.size = size;
        this.backgroundColor = backgroundColor;
        this.fontSize = fontSize;
        this.reload = reload;
        setMinWidth(size);
        setMaxWidth(size);
        build();
    }

    /**
     * Order matters: the inner box must exist before setLabelView clears it, and paneId is set
     * before loadAvatar uses it as the dedupe and notification key. With reload set, initials show
     * while a preload image is fetched; otherwise a known avatar ID goes to setAvatarImage, and a
     * null ID falls back to initials plus a server load. Objects that are neither contact nor
     * session keep a null paneId and show initials.
     */
    public AvatarPane build() {
        addInnerBox();
        if (objectInfo instanceof ContactInfo) {
            paneId = ClientSingleton.getInstance().getUserID((ContactInfo) objectInfo);
        } else if (objectInfo instanceof SessionInfo) {
            paneId = ((SessionInfo) objectInfo).getSessionId();
        } else {
            setLabelView();
        }
        if (hasAvatar()) {
            if (reload) {
                setLabelView();
                setPreloadImage(reload);
            } else {
                String avatarId = getAvatarId();
                if (avatarId != null) {
                    setAvatarImage(avatarId);
                } else {
                    this.setLabelView();
                    loadAvatar();
                }
            }
        } else {
            setLabelView();
        }
        return this;
    }

    /**
     * Runs on the thread pool: the image view is created there and filled by the client singleton,
     * and only on reported success is clipping and placement posted to the UI thread. Any
     * exception is swallowed, leaving the initials in place.
     */
    private void setPreloadImage(boolean reload) {
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                createImageView();
                boolean isSetImage = ClientSingleton.getInstance().setPreloadAvatar(fx_ivImageViewer, objectInfo, size, reload);
                if (isSetImage) {
                    ClientSingleton.getInstance().runLater(this::onSetImageView);
                }
            } catch (Exception ignore) {
            }
        });
    }

    private void createImageView() {
        if (fx_ivImageViewer == null) {
            fx_ivImageViewer = new ImageView();
            fx_ivImageViewer.setSmooth(true);
            fx_ivImageViewer.setPreserveRatio(true);
            fx_ivImageViewer.setPickOnBounds(true);
        }
    }

    /**
     * Tries the cached avatar for id at size by size; on failure it calls setPreloadImage with
     * true, which queues a second pool task.
     */
    private void setAvatarImage(String id) {
        MyThreadPoolManager.getInstance().execute(() -> {
            createImageView();
            boolean isSetAvatarImage = ClientSingleton.getInstance().setAvatarImage(fx_ivImageViewer, id, size, size);
            if (isSetAvatarImage) {
                ClientSingleton.getInstance().runLater(this::onSetImageView);
            } else {
                setPreloadImage(true);
            }
        });

    }

    /**
     * Only reached from build with reload false, so the preload here passes true.
     * ImageUtil.loadAvatar is shared by all panes: only the first pane with a given paneId sends
     * the request, but every pane registers as observer, so each is updated when that load
     * completes. The else branch casts to SessionInfo, so objectInfo must be a contact or session
     * here.
     */
    private void loadAvatar() {
        setPreloadImage(!reload);
        if (!ImageUtil.loadAvatar.contains(paneId)) {
            ImageUtil.loadAvatar.add(paneId);
            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
            if (objectInfo instanceof ContactInfo) {
                clientConnector.loadAvatar((ContactInfo) objectInfo);
            } else {
                clientConnector.loadAvatar((SessionInfo) objectInfo);
            }
        }
        ClientSingleton.getInstance().addObserver(this, new String[]{IntentConstants.CONTACT_IMAGE_LOAD, IntentConstants.SESSION_IMAGE_LOAD});
    }

    /**
     * Returns early when no image view exists. The clip's arcs equal its full width and height,
     * which rounds a square into a circle: a 32 by 32 fit gives arcs of 32. The inner box is
     * recreated if missing and its content replaced by the image.
     */
    private void onSetImageView() {
        if (fx_ivImageViewer == null) return;
        Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        int ARC_WIDTH = (int) fx_ivImageViewer.getFitWidth();
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = (int) fx_ivImageViewer.getFitHeight();
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);
        addInnerBox();
        innerBox.getChildren().clear();
        innerBox.getChildren().add(fx_ivImageViewer);
    }

    private void addInnerBox() {
        if (innerBox == null) {
            innerBox = new HBox();
            innerBox.setMaxWidth(size);
            innerBox.setMinWidth(size);
            innerBox.setAlignment(Pos.CENTER_LEFT);
            setAlignment(Pos.CENTER);
            getChildren().add(innerBox);
        }
    }

    /**
     * A fontSize of -1 disables the initials. The label and its inline style are made once, so
     * later size, font or color changes do not restyle it; only the text is refreshed. The radius
     * is half the size, 16 for 32, making the label round. innerBox must already exist.
     */
    public void setLabelView() {
        if (fontSize == -1) return;
        String chars = getContactChars();
        if (labelAvatar == null) {
            labelAvatar = new Label();
            labelAvatar.setMinHeight(size);
            labelAvatar.setMinWidth(size);
            labelAvatar.setAlignment(Pos.CENTER);
            int radius = size / 2;
            String stRadius = " " + radius + " " + radius + " " + radius + " " + radius + ";";
            labelAvatar.setStyle("-fx-text-fill: #252b40;"
                    + "-fx-font-size:" + fontSize + ";"
                    + "-fx-border-radius:" + stRadius
                    + "-fx-background-radius:" + stRadius
                    + "-fx-background-color:" + backgroundColor + ";");
        }
        innerBox.getChildren().clear();
        labelAvatar.setText(chars);
        innerBox.getChildren().add(labelAvatar);
    }

    /**
     * A session without its own avatar borrows the avatar of its party when it has exactly one;
     * getAvatarId follows the same rule so both agree.
     */
    private boolean hasAvatar() {
        if (objectInfo instanceof ContactInfo) {
            return ((ContactInfo) objectInfo).hasAvatar();
        } else if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                return true;
            } else if (sessionInfo.getParties().size() == 1) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                return contactInfo.hasAvatar();
            }
        }
        return false;
    }

    /**
     * Gives the key for cached avatars: the contact's user ID, the session ID, or the single
     * party's user ID, else null.
     */
    private String getAvatarId() {
        String avatarId = null;
        if (objectInfo instanceof ContactInfo) {
            if (((ContactInfo) this.objectInfo).hasAvatar()) {
                avatarId = ((ContactInfo) objectInfo).getUserID();
            }
        } else if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                avatarId = sessionInfo.getSessionId();
            } else if (sessionInfo.getParties().size() == 1) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                avatarId = ClientSingleton.getInstance().getUserID(contactInfo);
            }
        }
        return avatarId;
    }

    private void removeAvatar(Object objectInfo) throws Exception {
        if (objectInfo instanceof ContactInfo) {
            ClientSingleton.getInstance().removeAvatar(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                ClientSingleton.getInstance().removeAvatar(sessionInfo.getSessionId());
            } else if (sessionInfo.getParties().size() == 1) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                if (contactInfo.hasAvatar()) {
                    ClientSingleton.getInstance().removeAvatar(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
        }
    }

    /**
     * Builds initials from up to two space-separated tokens of objectInfo.toString(): each token
     * adds its first letter or digit, or its first character if it has none, upper-cased. Example:
     * "(anna) 7b lee" gives "A7"; a null object gives "U".
     */
    private String getContactChars() {
        StringBuilder ret = new StringBuilder();
        if (objectInfo != null) {
            StringTokenizer tokenizer = new StringTokenizer(objectInfo.toString(), " ");
            for (int i = 1; tokenizer.hasMoreTokens() && i <= 2; i++) {
                try {
                    String word = tokenizer.nextToken();
                    char c = 0;
                    for (int index = 0; index < word.length(); index++) {
                        final char c1 = word.charAt(index);
                        if (Character.isAlphabetic(c1) || Character.isDigit(c1)) {
                            c = c1;
                            break;
                        }
                    }
                    if (c == 0) {
                        c = word.charAt(0);
                    }
                    ret.append(String.valueOf(c).toUpperCase());
                } catch (Exception ignored) {
                }
            }
        } else {
            ret = new StringBuilder("U");
        }
        return ret.toString();
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (data.containsKey("contactInfo")) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (ClientSingleton.getInstance().getUserID(contactInfo).equals(paneId)) {
                ImageUtil.loadAvatar.remove(paneId);
                String avatarId = getAvatarId();
                if (avatarId != null) {
                    ClientSingleton.getInstance().removeAvatar(avatarId);
                    createImageView();
                    setAvatarImage(avatarId);
                    ClientSingleton.getInstance().removeObserver(this, new String[]{IntentConstants.CONTACT_IMAGE_LOAD, IntentConstants.SESSION_IMAGE_LOAD});
                }
            }
        } else if (data.containsKey(IntentConstants.SESSION_IMAGE_LOAD)) {
            int event = (Integer) data.get("event");
            // 3: session avatar loaded
            if (event == 3) {
                SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
                if (sessionInfo.getSessionId().equals(paneId)) {
                    ImageUtil.loadAvatar.remove(paneId);
                    String avatarId = getAvatarId();
                    if (avatarId != null) {
                        ClientSingleton.getInstance().removeAvatar(avatarId);
                        setAvatarImage(avatarId);
                        ClientSingleton.getInstance().removeObserver(this, new String[]{IntentConstants.CONTACT_IMAGE_LOAD, IntentConstants.SESSION_IMAGE_LOAD});
                    }
                }
            }
        }
    }

    /**
     * Needs innerBox, so call it after build and before onRelease. Hover adds or removes a drop
     * shadow through setSelection; the click handler replaces any earlier one.
     */
    public void setMouseListeners(EventHandler<MouseEvent> mouseEvent) {
        innerBox.setOnMouseExited(event -> {
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
            setSelection(false);
        });
        innerBox.setOnMouseEntered(event -> {
            ((Node) event.getSource()).setCursor(Cursor.HAND);
            setSelection(true);
        });
        innerBox.setOnMouseClicked(mouseEvent);
    }

    /**
     * Rewrites the whole inline style of the inner box each time, using the full size as the
     * radius on every corner.
     */
    private void setSelection(boolean mode) {
        String baseStyle = "-fx-background-color: " + backgroundColor + ";" +
                "-fx-background-insets: 0 0 0 0;" +
                "-fx-border-insets: 2 2 2 2;" +
                "-fx-border-radius: " + size + " " + size + " " + size + " " + size + ";" +
                "-fx-background-radius: " + size + " " + size + " " + size + " " + size + ";";
        innerBox.setStyle(baseStyle + (mode ? "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.16), 4, 0, 0, 0);" : ""));
    }

    /**
     * Clears references and children; pool tasks already queued are not cancelled here.
     */
    @Override
    public void onRelease() {
        ClientSingleton.getInstance().removeObserver(this, new String[]{IntentConstants.CONTACT_IMAGE_LOAD, IntentConstants.SESSION_IMAGE_LOAD});
        objectInfo = null;
        fx_ivImageViewer = null;
        image = null;
        innerBox = null;
        getChildren().clear();
    }

    /**
     * Removes the cached entry for the avatar ID, then requests the image again; nothing happens
     * when no ID applies.
     */
    public void updateAvatar() {
        String avatarId = getAvatarId();
        if (avatarId != null) {
            ClientSingleton.getInstance().removeAvatar(avatarId);
            setAvatarImage(avatarId);
        }
    }

    /**
     * Sizes the view to the image's own width and height so the circular clip built in
     * onSetImageView matches it.
     */
    public void setImageView(Image writableImage) {
        createImageView();
        fx_ivImageViewer.setFitWidth(writableImage.getWidth());
        fx_ivImageViewer.setFitHeight(writableImage.getHeight());
        fx_ivImageViewer.setImage(writableImage);
        onSetImageView();
    }

}
