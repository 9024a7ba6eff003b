/*
 * Runs the login screen, which has a login pane and a domain/proxy settings pane that take turns
 * in one stack, plus a splash overlay with a progress indicator that covers them while sign-in
 * runs. initialize wires the handlers, restores saved values and builds the settings pane; that
 * step already shows the splash, and the login pane is then put into the stack. login() packs the
 * fields into a map and hands it to showSplashPane, which calls signIn on a pool thread. The
 * splash stays until hideSplashPane is called from outside. The remember-me and show-password
 * flags are kept as fields and redrawn by their make* methods.
 */
package net.calrora.client.views.login;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.click2dial.Click2Dial;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.mainview.MainViewSceneController;

public class LoginSceneControllerNew implements Initializable {
    @FXML
    private ImageView fx_imgLogo;
    @FXML
    private ImageView fx_imgLogoBottom;
    @FXML
    private TextField fx_etLogin;
    @FXML
    private TextField fx_etTextPass;
    @FXML
    private PasswordField fx_etPass;
    @FXML
    private Button fx_btnLogin;
    @FXML
    private ImageView fx_imgRememberMe;
    @FXML
    private ImageView fx_imgEye;
    @FXML
    private CheckBox fx_cbEye;
    @FXML
    private VBox fx_bpRoot;

    public ImageButton fx_CloseButton;
    public VBox fx_Splash;
    public Label fx_lbLoading;
    public Pane fx_progressBarPane;
    public StackPane fx_LoginStack;
    public ImageView fx_imgSetting;
    public ImageView fx_imgBack;
    public TextField fx_etDomain;
    public TextField fx_etProxy;
    public Button fx_btnNext;
    public StackPane fx_CenterStackPane;
    public VBox fx_vbDomainPane;
    public StackPane fx_ButtonsStackPane;
    public VBox fx_vbLoginPane;

    public Label lSettings;
    public Label fx_lRememberMe;
    public Label fx_lBack;

    public StackPane fx_vbCenterPane;
    public VBox fx_LoginPane;
    public HBox fx_hbRememberMe;
    /**
     * Seeded from the client's save-connection setting in initialize and showLoginPane, flipped by
     * the remember-me handlers, and sent to signIn as the isSave entry.
     */
    private boolean isSaveParams = false;
    /**
     * Starts false, so the masked field shows first; only the eye icon flips it.
     */
    private boolean isShowPassword = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize start");
        // Uses the same stylesheet, class and theme key that loadDomainScene applies to
        // fx_btnNext, because the two buttons swap places in fx_ButtonsStackPane.
        fx_btnLogin.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnLogin.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnLogin);
        ClientSingleton.getInstance().setMouseCursor(fx_btnLogin);

        ClientSingleton.getInstance().setImageToImageView(fx_imgLogo, "main_emblem.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgLogoBottom, "bottom_emblem.png");

        ClientSingleton.getInstance().setMouseCursor(fx_btnLogin);
        fx_btnLogin.setOnAction(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "lfx_btnLogin action");
            login();
        });

        // Enter in the password field and the button both go through login().
        fx_etPass.setOnAction(event -> login());

        // Enter in the user field moves on to the password instead of submitting.
        fx_etLogin.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                fx_etPass.requestFocus();
            }
        });

        isSaveParams = ClientSingleton.getInstance().isSaveConnectionParameters();

        if (isSaveParams) {
            Click2Dial.makeCall("");
            // Saved credentials are filled in only when the save setting is on; the stored
            // password is a char array turned into the field's String.
            Optional<String> login = ClientSingleton.getInstance().getStringProperty("login");
            login.ifPresent(s -> fx_etLogin.setText(s));
            Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
            password.ifPresent(s -> fx_etPass.setText(String.valueOf(s)));
        }

        makeRememberMe();
        makeEye();

        ClientSingleton.getInstance().setMouseCursor(fx_imgRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_lRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_hbRememberMe);
        // The image, the label and their HBox each flip the flag and redraw the check icon.
        fx_imgRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });

        fx_lRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });
        fx_hbRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });

        ClientSingleton.getInstance().setMouseCursor(fx_imgEye);
        fx_imgEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowPassword = !isShowPassword;
            makeEye();
        });

        // The plain text field mirrors the password field for the "show password" mode
        fx_etTextPass.setVisible(false);
        // login() reads only fx_etPass, so text typed into the visible plain field still reaches
        // it through this binding.
        fx_etTextPass.textProperty().bindBidirectional(fx_etPass.textProperty());

        // Only the presence of the background style is checked; its value does not set the button
        // colour.
        ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE)
                .ifPresent(style -> fx_CloseButton.setBackgroundColor("-fx-background-color: transparent;"));
        ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, "login/win_close.png");
        // Closing exits the JVM with status 0.
        fx_CloseButton.addMouseEventHandler(event -> System.exit(0));

        LoginUtils.setCaretSkin(fx_etLogin);
        LoginUtils.setCaretSkin(fx_etPass);

        // Focus goes to the root through runLater so that neither text field starts out focused.
        ClientSingleton.getInstance().runLater(() -> fx_bpRoot.requestFocus());

        ClientSingleton.getInstance().setImageToImageView(fx_imgSetting, "login/ic_login_settings.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgSetting);
        fx_imgSetting.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> switchPane(true));

        loadDomainScene();
        initSplashComponents();

        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, lSettings);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lRememberMe);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lBack);
        // The loading label's text colour comes from the progress indicator style value.
        fx_lbLoading.setStyle("-fx-text-fill:" + ClientSingleton.getInstance().getStyleValue(Constants.PROGRESS_INDICATOR_STYLE));
        // This runs last, so the login pane and login button are in their stacks and the settings
        // pane is out of them, whatever the FXML put there.
        switchPane(false);

        ClientSingleton.toLog(getClass().getSimpleName(), "initialize done");
    }

    /**
     * Fills domain and proxy from stored properties whatever the save setting is. Next stores the
     * proxy and returns to the login pane. It sets the root background and ends by showing the
     * splash with no data, so no sign-in starts.
     */
    private void loadDomainScene() {
        fx_btnNext.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnNext.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnNext);
        ClientSingleton.getInstance().setMouseCursor(fx_btnNext);

        Optional<String> domain = ClientSingleton.getInstance().getStringProperty("domain");
        domain.ifPresent(s -> fx_etDomain.setText(s));
        Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
        proxy.ifPresent(s -> fx_etProxy.setText(s));

        ClientSingleton.getInstance().setImageToImageView(fx_imgBack, "login/ic_login_arrow_back.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgBack);
        fx_imgBack.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> switchPane(false));

        ClientSingleton.getInstance().setMouseCursor(fx_btnNext);
        fx_btnNext.setOnAction(event -> {
            // The empty check uses the untrimmed text, so a proxy of "  " passes and is stored as
            // "".
            if (!fx_etProxy.getText().isEmpty()) {
                ClientSingleton.getInstance().setProperty("proxy", fx_etProxy.getText().trim());
            }
            switchPane(false);
        });
        // Enter in the proxy field requests focus on that same field.
        fx_etProxy.setOnAction(event -> {
            fx_etProxy.requestFocus();
        });

        // Enter in the domain field moves to the proxy field.
        fx_etDomain.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                fx_etProxy.requestFocus();
            }
        });

        LoginUtils.setBackground(fx_bpRoot);

        LoginUtils.setCaretSkin(fx_etDomain);
        LoginUtils.setCaretSkin(fx_etProxy);

        showSplashPane(null);
    }

    /**
     * Swaps the content pane and its matching button together: first it removes the other pair,
     * which does nothing if that pair is absent, then it adds this pair. The contains check stops
     * the nodes from being added twice, which JavaFX rejects as duplicate children.
     */
    private void switchPane(boolean toDomainPane) {
        if (toDomainPane) {
            fx_CenterStackPane.getChildren().remove(fx_vbLoginPane);
            fx_ButtonsStackPane.getChildren().remove(fx_btnLogin);
            if (!fx_CenterStackPane.getChildren().contains(fx_vbDomainPane)) {
                fx_CenterStackPane.getChildren().add(fx_vbDomainPane);
                fx_ButtonsStackPane.getChildren().add(fx_btnNext);
            }
        } else {
            fx_CenterStackPane.getChildren().remove(fx_vbDomainPane);
            fx_ButtonsStackPane.getChildren().remove(fx_btnNext);
            if (!fx_CenterStackPane.getChildren().contains(fx_vbLoginPane)) {
                fx_CenterStackPane.getChildren().add(fx_vbLoginPane);
                fx_ButtonsStackPane.getChildren().add(fx_btnLogin);
            }
        }
    }

    /**
     * Shows the login pane again but leaves the close button hidden; showLoginPane is what
     * restores it.
     */
    public void hideSplashPane() {
        fx_LoginPane.setVisible(true);
        fx_vbCenterPane.getChildren().remove(fx_Splash);
    }

    /**
     * Adds the splash only once and hides the login pane and the close button. With a map, signIn
     * runs on the thread pool and not on the FX thread. The entries must be a String password, a
     * String login and a Boolean isSave, as login() builds them, or the casts fail inside the
     * task.
     */
    public void showSplashPane(Map<String, Object> data) {
        if (!fx_vbCenterPane.getChildren().contains(fx_Splash)) {
            fx_vbCenterPane.getChildren().add(fx_Splash);
        }
        fx_LoginPane.setVisible(false);
        fx_CloseButton.setVisible(false);

        ClientSingleton.toLog(getClass().getSimpleName(), "loginData is not null " + (data != null));
        if (data != null) {
            MyThreadPoolManager.getInstance().execute(() -> {
                String password = (String)data.get("password");
                String login = (String)data.get("login");
                Boolean isSave = (Boolean)data.get("isSave");

                ClientSingleton.getInstance().signIn(login, password, isSave);
            });
        }
    }

    /**
     * ResourceBundle.getString throws MissingResourceException if the loading key is absent.
     */
    private void initSplashComponents() {
        ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        fx_progressBarPane.getChildren().add(progressIndicator);
        fx_lbLoading.setText(ClientSingleton.getInstance().getResourceBundle().getString("loading"));
    }

    /**
     * Only one of the two bound password fields is visible at a time. The crossed eye shows while
     * the text is visible, and its folder changes when WhiteLabels reports custom icons.
     */
    private void makeEye() {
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

    /**
     * Shows the check-on icon while remember-me is set and check-off otherwise.
     */
    private void makeRememberMe() {
        ClientSingleton.getInstance().setImageToImageView(fx_imgRememberMe,
                isSaveParams ? "login/ic_login_check_on.png" : "login/ic_login_check_off.png");
    }

    /**
     * Stores the trimmed domain before sign-in, but only when the field's text is not empty.
     */
    private void login() {
        if (!fx_etDomain.getText().isEmpty()) {
            ClientSingleton.getInstance().setProperty("domain", fx_etDomain.getText().trim());
        }

        // A null user text becomes "", so the map never holds a null login.
        String userName = fx_etLogin.getText() != null ? fx_etLogin.getText().trim() : "";
        // The password is not trimmed, so leading and trailing spaces are sent as typed.
        String userPassword = fx_etPass.getText();

        System.out.println("login userName is empty " + userName.isEmpty() + " userPassword is empty " + userPassword.isEmpty());

        // These keys must match the ones read in showSplashPane.
        Map<String, Object> map = new HashMap<>();
        map.put("password", userPassword);
        map.put("login", userName);
        map.put("isSave", isSaveParams);

        showSplashPane(map);
    }

    /**
     * Reloads the stored proxy before switching, so a value saved by Next shows up on the next
     * visit.
     */
    public void showDomainPane() {
        Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
        proxy.ifPresent(s -> fx_etProxy.setText(s));
        switchPane(true);
    }

    /**
     * Re-reads the save setting and shows the close button. When saving is on it refills all four
     * fields from stored properties. It neither removes the splash nor switches panes.
     */
    public void showLoginPane() {
        isSaveParams = ClientSingleton.getInstance().isSaveConnectionParameters();
        makeRememberMe();
        fx_CloseButton.setVisible(true);
        if (isSaveParams) {
            Optional<String> login = ClientSingleton.getInstance().getStringProperty("login");
            login.ifPresent(s -> fx_etLogin.setText(s));
            Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
            password.ifPresent(s -> fx_etPass.setText(String.valueOf(s)));
            Optional<String> domain = ClientSingleton.getInstance().getStringProperty("domain");
            domain.ifPresent(s -> fx_etDomain.setText(s));
            Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
            proxy.ifPresent(s -> fx_etProxy.setText(s));
        }
    }
}
