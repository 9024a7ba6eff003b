/*
 * The constructor loads the FXML with this object as controller, then initComponents fetches the
 * user's ContactInfo, wires the handlers and fills the fields. show opens a popup on the FX thread
 * and blocks until it is hidden. Save runs update, which validates the name, captures the current
 * values and hands the write to a pool thread; on failure it restores those values in memory.
 * contactInfo and pictureImagePath are shared between the FX thread and that save task.
 */
package net.calrora.client.views.profiles.userprofile;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * Editor of the signed-in user's own profile, opened from the menu: avatar, name, job title,
 * company and about text. Save writes them as user details through setUserInfo. Its view is
 * /fxml/profiles/userprofileeditor.fxml (userprofile.fxml is the menu tab, see TabMenuController).
 */
public class UserProfileEditorController {
    private static final String TAG = "UserProfileEditorController";
    /**
     * Side in pixels used for the avatar pane, for the preview of a picked file and for loading
     * that file.
     */
    private static final int AVATAR_SIZE = 111;

    @FXML
    private VBox fx_MainPane;
    @FXML
    private HBox fx_hbTitle;
    @FXML
    private Label fx_lbTitle;
    @FXML
    private CloseImageButton fx_CloseStage;
    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private Label fx_lbUploadImage;
    @FXML
    private TextField fx_tfName;
    @FXML
    private TextField fx_tfJobTitle;
    @FXML
    private TextField fx_tfCompany;
    @FXML
    private TextArea fx_taAbout;
    @FXML
    private MyLabelButton fx_SaveButton;

    private MyPopupWindow myPopupWindow;
    private ContactInfo contactInfo;
    /**
     * Set only when a picked file actually loaded as an image. A non-null value makes the save
     * upload it and flags setUserInfo.
     */
    private File pictureImagePath;

    public UserProfileEditorController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofileeditor.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // The controller must be set before load so the @FXML fields are injected into this
        // instance; fx_MainPane then holds the loaded root.
        loader.setController(this);
        try {
            fx_MainPane = loader.load();
            initComponents();
        } catch (IOException ex) {
            // On failure, initComponents never runs and the error is only printed.
            ex.printStackTrace();
        }
    }

    private void initComponents() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                contactInfo = clientConnector.getUserInfo(false));
        fx_lbTitle.setText(ClientSingleton.getInstance().getString("tab_menu_info"));
        fx_lbUploadImage.setText(ClientSingleton.getInstance().getString("group_upload_image"));
        fx_tfName.setPromptText(ClientSingleton.getInstance().getString("contacts_name"));
        fx_tfJobTitle.setPromptText(ClientSingleton.getInstance().getString("prompt_job_title"));
        fx_tfCompany.setPromptText(ClientSingleton.getInstance().getString("prompt_company_name"));
        fx_taAbout.setPromptText(ClientSingleton.getInstance().getString("profile_note"));
        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        fx_CloseStage.addMouseEventHandler(event -> hide());
        fx_SaveButton.addMouseEventHandler(event -> update());
        ClientSingleton.getInstance().setMouseCursor(fx_lbUploadImage);
        fx_lbUploadImage.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            Image image = getFile();
            // A null result, from a cancelled dialog or an unreadable file, leaves the current
            // avatar in place.
            if (image != null) {
                ImageView imageView = new ImageView(image);
                imageView.setFitWidth(AVATAR_SIZE);
                imageView.setFitHeight(AVATAR_SIZE);
                fx_AvatarImage.getChildren().setAll(imageView);
            }
        });
        // Handlers are wired before this check, so the close button works even when no user info
        // is available.
        if (contactInfo == null) return;
        fx_AvatarImage.getChildren().setAll(AvatarPane.getInstance(contactInfo, AVATAR_SIZE, "#f1f2f5", 40, false));
        // Falls back to toString when the contact has no name.
        fx_tfName.setText(contactInfo.getName() != null ? contactInfo.getName() : contactInfo.toString());
        fx_tfJobTitle.setText(getDetail("JobTitle"));
        fx_tfCompany.setText(getDetail("Company"));
        fx_taAbout.setText(getDetail("About"));
    }

    /**
     * A detail value is a String or a map holding it under "value".
     */
    private String getDetail(String key) {
        ContactInfo.Detail detail = contactInfo.getUserDetail(key);
        if (detail == null || detail.getValue() == null) return "";
        Object value = detail.getValue();
        // For example, a detail whose value is a map {"value": "Engineer"} yields "Engineer"; a
        // missing detail or missing entry yields "".
        if (value instanceof java.util.Map) value = ((java.util.Map<?, ?>) value).get("value");
        return value != null ? value.toString() : "";
    }

    private void setDetail(String key, String value) {
        // An existing detail is always overwritten, even with empty text. A missing one is created
        // only for non-empty text, so saving blank fields adds no empty details.
        if (contactInfo.getUserDetail(key) != null) contactInfo.setUserDetail(key, value);
        else if (!value.isEmpty()) contactInfo.addUserDetail(key, value);
    }

    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The dialog is owned by the popup's window, so this needs the pane to be showing in a
        // scene.
        Stage stage = (Stage) fx_MainPane.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        Optional<Image> loadedImage = ClientSingleton.getInstance().getImageFromFile(file, AVATAR_SIZE, AVATAR_SIZE);
        if (loadedImage.isPresent()) {
            // Only a successful load replaces the remembered path, so a failed second pick keeps
            // the earlier file.
            pictureImagePath = file;
        }
        return loadedImage.orElse(null);
    }

    /**
     * An empty name shows the profile warning and saves nothing. The popup closes once the save
     * is queued.
     */
    private void update() {
        if (contactInfo == null) return;
        // Trimming first makes a whitespace-only name count as empty.
        if (fx_tfName.getText().trim().isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("profile_warning"));
            return;
        }
        String name = fx_tfName.getText().trim();
        String jobTitle = fx_tfJobTitle.getText().trim();
        String company = fx_tfCompany.getText().trim();
        String about = fx_taAbout.getText().trim();
        // The old values are read on the FX thread before the task mutates contactInfo, so the
        // catch block can restore them.
        String oldName = contactInfo.getName();
        String oldJobTitle = getDetail("JobTitle");
        String oldCompany = getDetail("Company");
        String oldAbout = getDetail("About");
        // The loading pane is removed after the try/catch, so it goes away on both success and
        // failure.
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("saving_contact_info"));
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                contactInfo.setName(name);
                setDetail("JobTitle", jobTitle);
                setDetail("Company", company);
                setDetail("About", about);
                // If the connector is absent, get throws NoSuchElementException, which lands in
                // the catch and triggers the rollback.
                ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
                if (pictureImagePath != null) {
                    // The avatar is uploaded before setUserInfo, which is told whether a new
                    // picture was chosen.
                    clientConnector.setAvatar(contactInfo, pictureImagePath);
                }
                clientConnector.setUserInfo(contactInfo, pictureImagePath != null);
                ClientSingleton.toLog(TAG, "setUserInfo " + contactInfo);
                // the menu tab shows the new name and avatar
                ClientSingleton.getInstance().doNotify(Constants.PROFILE_UPDATED);
            } catch (Exception e) {
                e.printStackTrace();
                // Restores the in-memory fields so contactInfo matches what was last saved. The
                // alert goes through runLater because this code runs on a pool thread.
                contactInfo.setName(oldName);
                setDetail("JobTitle", oldJobTitle);
                setDetail("Company", oldCompany);
                setDetail("About", oldAbout);
                ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().showAlert(e.toString()));
            }
            ClientSingleton.getInstance().removeLoadingPane();
        });
        // The popup closes right after queuing, without waiting for the save result.
        hide();
    }

    public void show() {
        ClientSingleton.getInstance().runLater(() -> {
            // A new popup is built on each call, inside runLater, so show can be called from any
            // thread; showAndWait blocks that FX callback until hide.
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane).initMotionListeners(fx_hbTitle);
            myPopupWindow.showAndWait();
        });
    }

    private void hide() {
        // The popup is null until show has run, so closing before then does nothing.
        if (myPopupWindow != null) {
            myPopupWindow.hide();
        }
    }
}
