/*
 * Shows a web page in an always-on-top popup with its own title bar, and closes the popup when the
 * page reaches a target account location. A caller gets a new controller from getInstance, chains
 * setLocation, setTitle and the two actions, then calls buildAndShow. That method loads the FXML
 * layout, takes its nodes from the loader namespace, builds the title bar, and queues initWebView
 * and then show on ClientSingleton.runLater. myAction runs only when the target page is reached,
 * and myActionOnClose only when the close button is pressed; both paths hide myPopupWindow.
 */
package net.calrora.client.views.servicescontacts;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;

public class ServicesContactsController {

    @FXML
    private VBox fx_RootPane;
    @FXML
    private StackPane fx_spRootPane;
    @FXML
    private AnchorPane fx_ServicesContactsList, fx_ContactProfileView;
    @FXML
    private GridPane fx_GridPane;
    @FXML
    private HBox fx_hbTitle;

    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;
    private MyPopupWindow myPopupWindow;
    private String location;
    private String title;
    private MyAction myAction, myActionOnClose;

    /**
     * Private so that instances come only through getInstance, which returns a new controller on
     * every call rather than a shared one.
     */
    private ServicesContactsController() {
    }

    public static ServicesContactsController getInstance() {
        return new ServicesContactsController();
    }

    /**
     * The setters return this for chaining and must run before buildAndShow, because title is read
     * while the title bar is built and location when the page load starts.
     */
    public ServicesContactsController setLocation(String location) {
        this.location = location;
        return this;
    }

    public ServicesContactsController setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Runs after the popup hides itself because the target page was reached.
     */
    public ServicesContactsController setAction(MyAction myAction) {
        this.myAction = myAction;
        return this;
    }

    /**
     * Runs when the user closes the popup with the close button, not when reaching the target page
     * closes it.
     */
    public ServicesContactsController setActionOnClose(MyAction myAction) {
        this.myActionOnClose = myAction;
        return this;
    }

    public void buildAndShow() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/servicescontacts/servicescontacts.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            // The root is loaded here rather than injected, so the other node fields are filled by
            // hand from the namespace below. A missing resource or node ends in an exception that
            // is printed, and nothing is shown.
            fx_RootPane = loader.load();
            fx_RootPane.setStyle("-fx-border-radius: 13; -fx-background-radius: 13;" +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);" +
                    "-fx-background-color: white;");

            fx_spRootPane = (StackPane) loader.getNamespace().get("fx_spRootPane");
            fx_ServicesContactsList = (AnchorPane) loader.getNamespace().get("fx_ServicesContactsList");
            fx_ContactProfileView = (AnchorPane) loader.getNamespace().get("fx_ContactProfileView");
            fx_GridPane = (GridPane) loader.getNamespace().get("fx_GridPane");
            fx_hbTitle = (HBox) loader.getNamespace().get("fx_hbTitle");

            // The title bar and content pane follow the root's preferred width; the close handler
            // unbinds them before the view is released.
            fx_hbTitle.prefWidthProperty().bind(fx_RootPane.prefWidthProperty());
            fx_spRootPane.prefWidthProperty().bind(fx_RootPane.prefWidthProperty());
            fx_spRootPane.setStyle("fx-background-color: red;");

            HBox hbAvatarBox = new HBox();
            hbAvatarBox.setMinHeight(40);
            hbAvatarBox.prefHeight(40);
            hbAvatarBox.setFillHeight(true);
            hbAvatarBox.setAlignment(Pos.CENTER);

            ImageView ivAvatar = new ImageView();
            ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");

            MyLabel myLabel = new MyLabel();
            myLabel.prefWidthProperty().bind(fx_hbTitle.prefWidthProperty());
            myLabel.setIsUnderline(true);
            myLabel.setText(this.title);
            myLabel.setAlignment(Pos.CENTER);
            myLabel.setBackgroundColor("white");
            myLabel.setLabelFontSize(12);
            myLabel.setLabelFontFamily("HelveticaNeue");
            myLabel.setLabelMarginLeft(10);

            HBox.setHgrow(myLabel, Priority.ALWAYS);

            HBox closeBox = new HBox();
            closeBox.setAlignment(Pos.CENTER_RIGHT);
            CloseImageButton closeImageButton = new CloseImageButton(true);
            closeImageButton.setSize(20, 20);
            // Hides the popup first, then runs the caller's close action, then unbinds and
            // releases the loaded view through ClientSingleton. myPopupWindow is assigned only in
            // show, so this handler depends on show having run.
            closeImageButton.addMouseEventHandler((MouseEvent event) -> {
                myPopupWindow.hide();
                if (myActionOnClose != null)
                    myActionOnClose.execute();
                fx_hbTitle.prefWidthProperty().unbind();
                fx_spRootPane.prefWidthProperty().unbind();
                fx_spRootPane.prefHeightProperty().unbind();
                ClientSingleton.getInstance().releaseViewResources(fx_RootPane);

            });
            closeBox.getChildren().add(closeImageButton);
            closeImageButton.requestFocus();

            fx_hbTitle.getChildren().addAll(hbAvatarBox, myLabel, closeBox);

            // Deferred so that the web view is built and its page load started before show blocks
            // in showAndWait. Load events then arrive while the popup is waiting.
            ClientSingleton.getInstance().runLater(() -> {
                initWebView();
                show();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initWebView() {
        this.browser = new WebView();
        // Scrollbar styling for the page comes from a stylesheet added to the WebView itself.
        this.browser.getStylesheets().add(getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
        fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();

        final WebEngine webEngine = browser.getEngine();
        // Pages receive the client's package name as the user agent string.
        webEngine.setUserAgent(ClientSingleton.getInstance().getPackageName());
        webEngine.setJavaScriptEnabled(true);

        Worker<Void> worker = webEngine.getLoadWorker();
        // Every load state change is logged together with the engine's current location.
        worker.stateProperty().addListener((observable, oldValue, newValue) -> {
            ClientSingleton.toLog(ServicesContactsController.this.getClass().getSimpleName(), "newValue=" + newValue + " webEngine.getLocation()=" + webEngine.getLocation());
            // The spinner is removed on success and on failure alike, so a failed load does not
            // leave it on screen; other states keep it.
            if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED) {
                fx_spRootPane.getChildren().remove(fx_pbLoadIndicator);
                if (newValue == Worker.State.SUCCEEDED) {
                    // Read from the engine rather than this.location, so the URL checked is the
                    // one reached after redirects or links followed inside the page.
                    String location = webEngine.getLocation();
                    // Close the popup once the target page has been reached
                    if ((location.contains("provider.example/account")) || location.startsWith("https://shell.provider.example/")) {
                        this.hide();
                        if (myAction != null)
                            myAction.execute();
                    }
                }
            }
        });


        browser.prefHeightProperty().bind(fx_spRootPane.heightProperty());
        browser.prefWidthProperty().bind(fx_spRootPane.widthProperty());

        // Adds the browser and spinner together, with the spinner added after the browser so the
        // StackPane draws it on top. The check keeps the same browser from being added twice.
        if (!fx_spRootPane.getChildren().contains(this.browser))
            fx_spRootPane.getChildren().addAll(browser, fx_pbLoadIndicator);

        // The load runs asynchronously, and its results arrive only through the listener above.
        browser.getEngine().load(this.location);
    }

    private void show() {
        // Each popup gets a new Stage, stays on top, and has motion listeners attached to the
        // title bar. showAndWait blocks until the popup is hidden.
        myPopupWindow = MyPopupWindow.getNewInstance(fx_RootPane, new Stage())
                .setAlwaysOnTop(true)
                .initMotionListeners(fx_hbTitle);
        myPopupWindow.showAndWait();
    }

    /**
     * Called by the load listener once the target page is reached.
     */
    private void hide() {
        myPopupWindow.hide();
    }
}
