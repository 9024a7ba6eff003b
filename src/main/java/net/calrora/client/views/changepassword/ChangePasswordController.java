/*
 * Builds and shows a change-password popup from FXML with itself as the controller, so creating an
 * instance is enough to display it. Each of the three password entries pairs a masked field with a
 * plain-text field that share one text value, and an eye icon flips which of the two is visible.
 * Save checks that the new and confirmation entries match, hides the popup and passes the
 * passwords to the client connector. Any failure is printed and shown as an alert.
 */
package net.calrora.client.views.changepassword;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.views.login.LoginUtils;
import net.calrora.client.views.mainview.MainViewSceneController;

public class ChangePasswordController {

    @FXML
    private VBox fx_vbRoot;

    /**
     * Show-as-plain-text flags for the three entries. They all start false, so passwords begin
     * masked, and each eye click flips one of them.
     */
    private boolean isShowOldPassword, isShowNewPassword, isShowConfirmPassword;

    @FXML
    private ImageView fx_imgLogo;
    @FXML
    private ImageView fx_imgLogoBottom;

    @FXML
    private TextField fx_etOldTextPass;

    @FXML
    private PasswordField fx_etOldPass;

    @FXML
    private ImageView fx_cbOldEye;

    @FXML
    private TextField fx_etNewTextPass;

    @FXML
    private PasswordField fx_etNewPass;

    @FXML
    private ImageView fx_cbNewEye;

    @FXML
    private TextField fx_etConfirmTextPass;

    @FXML
    private PasswordField fx_etConfirmPass;

    @FXML
    private ImageView fx_cbConfirmEye;

    @FXML
    private CloseImageButton fx_CloseStage;

    @FXML
    private Button fx_btnSave;

    @FXML
    private Label fx_lbTitle;


    /**
     * An IOException from loading the FXML is only printed, which leaves an object whose popup was
     * never shown.
     */
    public ChangePasswordController() {
        try {
            initComponents();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initComponents() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/changepassword/changepassword.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        // Loading injects the @FXML fields, so every step after this line relies on it having
        // succeeded.
        StackPane fx_MainPane = loader.load();

        // Caps the popup at 330 by 625 pixels.
        fx_MainPane.setMaxWidth(330);
        fx_MainPane.setMaxHeight(625);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MainPane);

        ClientSingleton.getInstance().setImageToImageView(fx_imgLogo, "main_emblem.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgLogoBottom, "bottom_emblem.png");

        fx_btnSave.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnSave.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnSave);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lbTitle);

        //password
        ClientSingleton.getInstance().setMouseCursor(fx_cbOldEye);
        fx_etOldTextPass.setVisible(false);
        // Applies the starting false state: the masked field is shown with the open-eye icon.
        makeEye(fx_etOldTextPass, fx_etOldPass, fx_cbOldEye, isShowOldPassword);
        fx_cbOldEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowOldPassword = !isShowOldPassword;
            makeEye(fx_etOldTextPass, fx_etOldPass, fx_cbOldEye, isShowOldPassword);
        });
        // The binding keeps both fields holding the same text, so switching visibility never loses
        // what was typed, and save can read from the masked field alone.
        fx_etOldTextPass.textProperty().bindBidirectional(fx_etOldPass.textProperty());

        ClientSingleton.getInstance().setMouseCursor(fx_cbNewEye);
        fx_etNewTextPass.setVisible(false);
        makeEye(fx_etNewTextPass, fx_etNewPass, fx_cbNewEye, isShowNewPassword);
        fx_cbNewEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowNewPassword = !isShowNewPassword;
            makeEye(fx_etNewTextPass, fx_etNewPass, fx_cbNewEye, isShowNewPassword);
        });
        fx_etNewTextPass.textProperty().bindBidirectional(fx_etNewPass.textProperty());

        ClientSingleton.getInstance().setMouseCursor(fx_cbConfirmEye);
        fx_etConfirmTextPass.setVisible(false);
        makeEye(fx_etConfirmTextPass, fx_etConfirmPass, fx_cbConfirmEye, isShowConfirmPassword);
        fx_cbConfirmEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowConfirmPassword = !isShowConfirmPassword;
            makeEye(fx_etConfirmTextPass, fx_etConfirmPass, fx_cbConfirmEye, isShowConfirmPassword);
        });
        fx_etConfirmTextPass.textProperty().bindBidirectional(fx_etConfirmPass.textProperty());

        ClientSingleton.getInstance().runLater(() -> fx_vbRoot.requestFocus());

        LoginUtils.setBackground(fx_vbRoot);
        // Created before the close and save handlers, which both capture it to hide the popup.
        MyPopupWindow myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane).setAlwaysOnTop(false).initMotionListeners(fx_vbRoot);
        Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_MainPane);
        ClientSingleton.getInstance().setImageToImageView(fx_CloseStage, "login/win_close.png");
        fx_CloseStage.addMouseEventHandler(event -> {
            myPopupWindow.hide();
        });

        ClientSingleton.getInstance().setMouseCursor(fx_btnSave);
        fx_btnSave.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // When no client connector is available, the click does nothing.
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    String oldPassword = fx_etOldPass.getText();
                    String newPassword = fx_etNewPass.getText();
                    String confirmPassword = fx_etConfirmPass.getText();

                    // A mismatch aborts before the popup hides, and the catch below shows its
                    // localized message as an alert. Two empty entries count as a match.
                    if(!newPassword.equals(confirmPassword))
                        throw new Exception(ClientSingleton.getInstance().getString("cp_prompt_conf_error"));

                    myPopupWindow.hide();
                    // The confirmation value is passed here; after the check above it equals the
                    // new password.
                    clientConnector.changePassword(oldPassword, confirmPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                }
            });
        });

        // Shown only after all handlers are attached.
        myPopupWindow.showInCenter();
    }

    /**
     * Shows the plain-text field when isShowPassword is true and the masked field otherwise. The
     * icon is a crossed eye while text is visible and an open eye while masked. It comes from the
     * custom icon folder when white-label custom icons are on, and from the login folder
     * otherwise.
     */
    private void makeEye(TextField fx_etTextPass, PasswordField fx_etPass, ImageView fx_imgEye, boolean isShowPassword) {
        fx_etTextPass.setVisible(isShowPassword);
        fx_etPass.setVisible(!isShowPassword);

        String imgPath;
        if (isShowPassword) {
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye_crossed.png" : "login/ic_login_eye_crossed.png";
        } else {
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye.png" : "login/ic_login_eye.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgEye, imgPath);
    }
}
