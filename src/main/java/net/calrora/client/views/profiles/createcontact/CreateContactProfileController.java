/*
 * Builds and runs a popup form for creating a new contact, loading its layout from FXML with this
 * object as controller and then setting up the avatar, name, tag, job, company and detail panes.
 * Clicking the avatar or upload label stores the picked file in pictureImagePath, which the save
 * step later reads. Saving checks the name, then builds a ContactInfo on a background executor
 * from the panes' text and the stored file and sends it through the client connector, while the
 * form closes at once. show() must run before close(), because it assigns the popup that close()
 * hides.
 */
package net.calrora.client.views.profiles.createcontact;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.AddImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.profiles.ProfileUtils;
import net.calrora.client.views.profiles.profileedit.EditDataPaneBase;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

public class CreateContactProfileController extends ProfileUtils {
    private MyPopupWindow myPopupWindow;
    public HBox fx_AvatarImage;
    public HBox fx_MainPane;
    private File pictureImagePath;
    private ContactInfo contactInfo;
    private ImageView myImageView;
    /**
     * Empty when the no-argument constructor is used; its emptiness picks the save button label
     * and nothing else here.
     */
    private final String inputName;
    /**
     * Raised when a save starts and lowered at the end of the background task, so a second click
     * while a save runs returns early.
     */
    private boolean isCreating = false;

    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;

    @FXML
    public EditDataPaneBase fx_edpUserName;
    @FXML
    public EditDataPaneBase fx_edTags;
    @FXML
    private AddImageButton fx_AddData;
    @FXML
    private CloseImageButton fx_CloseStage;
    @FXML
    private VBox fx_LeftPane;

    @FXML
    private MyLabelButton fx_SaveButton;

    @FXML
    public MyLabel fx_lbUploadImage;

    @FXML
    public MyLabel fx_lbTitle;
    @FXML
    public HBox fx_RightPaneTitle;

    @FXML
    public EditDataPaneBase fx_edJobTitle;

    @FXML
    public EditDataPaneBase fx_edCompanyTitle;

    @FXML
    public VBox fx_vbExtension;

    @FXML
    public StackPane fx_StackPane;
    @FXML
    public HBox fx_hbViewPane;

    @FXML
    public ScrollPane fx_DataScrollPane;
    @FXML
    public MyLabel fx_myAddDetails;

    /**
     * Delegates with an empty name, so the name field starts blank and the button reads
     * "create_contact".
     */
    public CreateContactProfileController() {
        this("");
    }

    public CreateContactProfileController(String name) {
        super();
        this.inputName = name;
        // The controller is set before load() because load() fills the @FXML fields, and every
        // step after it relies on them.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/clientprofileeditor.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            // The loaded root is kept in fx_MainPane, which initProfileViewer binds sizes to and
            // close() releases.
            fx_MainPane = loader.load();
            loader.setController(this);
            String leftPaneStyle = "-fx-background-color: #dae0ee;"
                    + "-fx-border-radius: 8 0 0 8;"
                    + "-fx-background-radius: 8 0 0 8;";
            this.fx_LeftPane.setStyle(leftPaneStyle);

            fx_edpUserName.setTextToEditField(name);
            
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_DataScrollPane);
            // Keeps the data pane 10 pixels narrower than the right pane, so a 400-pixel right
            // pane gives a 390-pixel minimum.
            fx_DataPane.minWidthProperty().bind(fx_RightPane.widthProperty().subtract(10));
            ClientSingleton clientSingleton = ClientSingleton.getInstance();
            clientSingleton.getStyle(Constants.BLUE_ALTERNATIVE_COLOR)
                    .ifPresent(color -> fx_myAddDetails.setLabelFontColor(color));
            // initProfileViewer runs before the detail panes are added, so the avatar, listeners
            // and bindings exist first.
            initProfileViewer();
            addEmailDetailPane();
            addPhoneDetailPane();
            addAboutPane();
        } catch (IOException ex) {
            // On a load failure the stack trace is printed and the constructor returns without the
            // remaining setup.
            ex.printStackTrace();
        }
    }

    public void show() {
        // Posts the popup setup through the client's runLater rather than doing it in the caller.
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane)
                    .initMotionListeners(fx_lbTitle)
                    .initMotionListeners(fx_RightPaneTitle);
            myPopupWindow.showAndWait();
            fx_edpUserName.setFocusToEditField();
        });
    }

    private void initProfileViewer() {
        fx_StackPane.setAlignment(Pos.CENTER);
        fx_StackPane.prefWidthProperty().bind(fx_MainPane.widthProperty());
        fx_StackPane.prefHeightProperty().bind(fx_MainPane.heightProperty());
        fx_hbViewPane.prefWidthProperty().bind(fx_StackPane.widthProperty());
        fx_hbViewPane.prefHeightProperty().bind(fx_StackPane.heightProperty());
        fx_LeftPane.prefHeightProperty().bind(fx_StackPane.heightProperty());
        fx_RightPane.prefHeightProperty().bind(fx_StackPane.heightProperty());
        fx_lbTitle.setText(ClientSingleton.getInstance().getString("new_contact"));
        // An empty name gives "create_contact"; any non-empty name gives
        // "create_contact_and_chat".
        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString(inputName.isEmpty() ? "create_contact" : "create_contact_and_chat"));
        // The name and tag fields are capped 10 pixels below the left pane's preferred width.
        fx_edpUserName.maxWidthProperty().bind(fx_LeftPane.prefWidthProperty().subtract(10));
        fx_edpUserName.setFocusToEditField();
        fx_edpUserName.setPromptToEditField(ClientSingleton.getInstance().getString("contacts_name"));
        fx_edTags.maxWidthProperty().bind(fx_LeftPane.prefWidthProperty().subtract(10));
        fx_edJobTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_job_title"));
        fx_edCompanyTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_company_name"));
        fx_edTags.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_tags"));
        fx_DataPane.prefWidthProperty().bind(fx_RightPane.prefWidthProperty().subtract(10));

        myImageView = new ImageView();
        ClientSingleton.getInstance().setMouseCursor(myImageView);
        ClientSingleton.getInstance().setImageToImageView(myImageView, "group/info_ava_default.png");
        // getFile returns null when no image was loaded, in which case the current avatar stays as
        // it is.
        myImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            Image writableImage = getFile();
            if (writableImage != null) {
                showImage(writableImage);
            }
        });

        // The 111-pixel fit size matches the clip arcs in onShowImage, so the clip is a full
        // circle.
        myImageView.setFitHeight(111.0);
        myImageView.setFitWidth(111.0);
        fx_AvatarImage.getChildren().add(myImageView);
        fx_AddData.addMouseEventHandler(event -> {
            addDetailPane();
        });

        fx_CloseStage.addMouseEventHandler(event -> {
            close();
        });
        fx_CloseStage.setBackgroundColor("transparent");
        ClientSingleton.getInstance().setMouseCursor(fx_lbUploadImage);
        // Registered as a filter, so it runs in the capture phase before any handlers on the
        // label.
        fx_lbUploadImage.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            Image writableImage = getFile();
            if (writableImage != null) {
                showImage(writableImage);
            }
        });
        fx_SaveButton.addMouseEventHandler(event -> {
            update();
        });
    }

    /**
     * Hides the popup first, then drops the size bindings made in initProfileViewer before
     * releasing the view's resources.
     */
    private void close() {
        myPopupWindow.hide();
        fx_StackPane.prefWidthProperty().unbind();
        fx_StackPane.prefHeightProperty().unbind();
        fx_hbViewPane.prefWidthProperty().unbind();
        fx_hbViewPane.prefHeightProperty().unbind();
        fx_LeftPane.prefHeightProperty().unbind();
        fx_RightPane.prefHeightProperty().unbind();
        ClientSingleton.getInstance().releaseViewResources(fx_MainPane);
    }

    /**
     * Used by the add button; it passes true and value index 1 and discards the returned pane.
     */
    private void addDetailPane() {
        addDetailPaneParameters(true, 1);
    }

    /**
     * Returns the new pane so callers can set its prompt text.
     */
    private EditDataPaneBase addDetailPane(int valueIndex) {
        return addDetailPaneParameters(false, valueIndex);
    }

    private void addPhoneDetailPane() {
        EditDataPaneBase editDataPaneV = addDetailPane(4);
        editDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_phone"));
    }

    private void addEmailDetailPane() {
        EditDataPaneBase editDataPaneV = addDetailPane(10);
        editDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_email"));
    }

    /**
     * Opens a file chooser in the user's home folder, owned by the main view's window, and loads
     * the chosen file at 135 by 135.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        final Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        Optional<Image> loadedImage = ClientSingleton.getInstance().getImageFromFile(file, 135, 135);
        if (loadedImage.isPresent()) {
            // The path changes only when an image loaded, so a failed pick keeps any earlier
            // picture.
            pictureImagePath = file;
        }
        return loadedImage.orElse(null);
    }

    private void update() {
        // A blank name shows a warning and leaves the form open; no save is started.
        if (fx_edpUserName.getText().isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("profile_warning"));
            return;
        }
        if(isCreating){
            return;
        }
        isCreating = true;
        ClientSingleton.toLog(getClass().getSimpleName(), "saveContactInfo = " + contactInfo);
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " + fx_edpUserName.getText());
        // The task is only scheduled here; close() below runs right away without waiting for the
        // result.
        TimerExecutor.getInstance().start(() -> {
                // A new ContactInfo is made on each save, so no details carry over from an earlier
                // attempt.
                contactInfo = ContactInfo.createContact(null);
            addDetailToContact(fx_DataPane);
            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
            String tags = fx_edTags.getText();

            // tags are entered as one text, separated by '#'
            if (!tags.isEmpty()) {
                List<String> withoutLabels = new ArrayList<>();
                // For "#work # vip ##" the split gives "", "work ", " vip ", since trailing
                // empties are dropped, and trimming plus the length check leave ["work", "vip"].
                String[] allTags = fx_edTags.getText().split("#");
                for (String tag : allTags) {
                    tag = tag.trim();
                    if (tag.length() > 0) {
                        withoutLabels.add(tag);
                    }
                }
                contactInfo.setCustomTags(withoutLabels);
            }

            // The tags variable is reused for the job title and then the company name, each stored
            // only when non-empty.
            tags = fx_edJobTitle.getText();
            if (!tags.isEmpty()) {
                contactInfo.addCustomDetail("JobTitle", tags);
            }

            tags = fx_edCompanyTitle.getText();
            if (!tags.isEmpty()) {
                contactInfo.addCustomDetail("Company", tags);
            }

            String about = aboutDataPane.getText();
            ClientSingleton.toLog(getClass().getSimpleName(), "createContact about =" + about);
            if (!about.isEmpty()) {
                contactInfo.addCustomDetail("About", about);
            }
            String contactsName = fx_edpUserName.getText();

            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo name=" + contactsName + " pictureImagePath=" + pictureImagePath);

            contactInfo.setName(contactsName);
            try {
                // The avatar is set on the contact before it is saved, and the boolean passed to
                // setContactInfo says whether a picture was set.
                if(pictureImagePath != null) {
                    clientConnector.setAvatar(contactInfo, pictureImagePath);
                    ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo setAvatar=" + pictureImagePath);
                }
                // Recorded before the save call, so it is set even when setContactInfo throws.
                ClientSingleton.getInstance().setLastAction(IntentConstants.CONTACT_ADDED);
                clientConnector.setContactInfo(contactInfo, pictureImagePath != null);
            } catch(RedirectionException rex) {
                // On a redirection the loading pane is removed and the browser opens the
                // exception's location instead of showing an alert.
                ClientSingleton.getInstance().removeLoadingPane();
                rex.printStackTrace();
                ClientSingleton.getInstance().openWebBrowser(rex.getLocation());
            } catch(Exception ex) {
                // Any other failure removes the loading pane and shows the exception's localized
                // message as an alert.
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
                ClientSingleton.getInstance().showAlert(ex.getLocalizedMessage());
            }
            // Sits after the try block, so the flag is lowered whether the save succeeded or threw
            // a caught exception.
            isCreating = false;
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "saveContactInfo  close = " + contactInfo);
        close();
    }

    /**
     * Every child of the pane is cast to EditDataPaneBase, so only such panes may be added to it. The
     * about pane is skipped because update() stores it separately under "About". Other panes are
     * stored even when their text is empty.
     */
    private void addDetailToContact(Pane pane) {
        for (int i = 0; i < pane.getChildren().size(); i++) {
            EditDataPaneBase editDataPaneV = (EditDataPaneBase) pane.getChildren().get(i);
            ClientSingleton.toLog(getClass().getSimpleName(), "saveContactInfo  (aboutDataPane.equals(editDataPaneV))" + aboutDataPane.equals(editDataPaneV));
            if (aboutDataPane.equals(editDataPaneV)) continue;
            // Each pane contributes its own key and text as one custom detail.
            contactInfo.addCustomDetail(editDataPaneV.getKey(), editDataPaneV.getText());
        }
    }


    /**
     * Public entry point that sends the avatar update to the UI thread through runLater.
     */
    public void showImage(Image writableImage) {
        ClientSingleton.getInstance().runLater(() -> onShowImage(writableImage));
    }


    private void onShowImage(Image writableImage) {
        myImageView.setImage(writableImage);

        // A 111 by 111 rectangle with 111-pixel arcs has corner radii of 55.5, which rounds it
        // into a circle around the avatar.
        Rectangle clip = new Rectangle(myImageView.getFitWidth(), myImageView.getFitHeight());
        int ARC_WIDTH = 111;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 111;
        clip.setArcHeight(ARC_HEIGHT);
        myImageView.setClip(clip);
    }
}
