/*
 * Builds and runs a contact profile editor. The constructor loads the FXML layout with this object
 * as controller, styles it and appends a save button. initProfileViewer then fills the name,
 * company, title, phone, e-mail, other, tag, note and avatar sections from a ContactInfo. Whether
 * the shown contact is the signed-in user decides throughout whether user or custom details and
 * tags are read and written. Pressing save with a non-empty name runs update on a pool thread,
 * which rebuilds the contact's details from the editor and sends them through the client
 * connector; setContactInfo then reopens the editor and sets the favourite flag.
 */
package net.calrora.client.views.profiles.profileedit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.AddImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.SwitchImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.profiles.listener.AddDataListener;
import net.calrora.client.views.profiles.listener.ArrowClickedListener;
import net.calrora.client.views.profiles.listener.IArrowClickedAction;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

/**
 * Implements IArrowClickedAction so the section arrow listeners created in initComponents can
 * store and fetch pane lists through this controller.
 */
public class ProfileEditController implements IArrowClickedAction {
    private final IOnCloseViewer iOnCloseViewer;
    /**
     * Node-list cache behind addNodesListToCache and getNodesListFromCache. A second put with the
     * same key replaces the earlier list, and an unknown key yields null.
     */
    private final Map<String, List<Pane>> mapDetails = new HashMap<>();
    private final ResourceBundle resourceBundle;

    @FXML
    private Pane fx_AvatarViewPane;
    @FXML
    private Pane fx_PhoneViewPane;
    @FXML
    private Pane fx_EmailViewPane;
    @FXML
    private Pane fx_TagViewPane;
    @FXML
    private Pane fx_OtherViewPane;
    @FXML
    private Pane fx_NoteViewPane;

    /**
     * Set by initProfileViewer and read by update and every detail helper, so initProfileViewer
     * must run before saving.
     */
    private ContactInfo contactInfo;
    /**
     * Chosen avatar file, set only when getFile loads an image from it. Non-null means update
     * uploads the avatar and tells setUserInfo or setContactInfo that an avatar was chosen.
     */
    private File pictureImagePath;
    private MyTextArea tagsTextArea;
    private MyTextArea descriptionTextArea;
    /**
     * Favourite state when the editor was filled; setContactInfo reads the star button's selected
     * index against the image order chosen from this value.
     */
    private boolean wasFavorite;

    @FXML
    private VBox fx_scrollMainPane;

    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private SwitchImageButton fx_ivFavorite;
    @FXML
    private Label fx_ContactName;
    @FXML
    private TextField fx_tfContactName;
    @FXML
    private Label fx_GroupName;
    @FXML
    private Label fx_Company;
    @FXML
    private TextField fx_tfCompany;
    @FXML
    private TextField fx_tfGroupName;

    @FXML
    private ImageView fx_PhoneImage;
    @FXML
    private ArrowImageButton fx_PhoneArrowImage;
    @FXML
    private Label fx_PhoneTitle;
    @FXML
    private Label fx_AddPhone;
    @FXML
    private AddImageButton fx_AddPhoneImage;
    @FXML
    private VBox fx_PhoneData;

    @FXML
    private ImageView fx_EmailImage;
    @FXML
    private ArrowImageButton fx_EmailArrowImage;
    @FXML
    private Label fx_EmailTitle;
    @FXML
    private Label fx_AddEmail;
    @FXML
    private AddImageButton fx_AddEmailImage;
    @FXML
    private VBox fx_EmailData;

    @FXML
    private ImageView fx_OtherImage;

    @FXML
    private ArrowImageButton fx_OtherArrowImage;

    @FXML
    private Label fx_OtherTitle;
    @FXML
    private Label fx_AddOther;
    @FXML
    private AddImageButton fx_AddOtherImage;
    @FXML
    private VBox fx_OtherData;

    @FXML
    private ImageView fx_TagImage;
    @FXML
    private ArrowImageButton fx_TagArrowImage;
    @FXML
    private Label fx_TagTitle;
    @FXML
    private VBox fx_TagData;

    @FXML
    private ImageView fx_NoteImage;
    @FXML
    private ArrowImageButton fx_NoteArrowImage;
    @FXML
    private Label fx_NoteTitle;
    @FXML
    private VBox fx_NoteData;

    @FXML
    private VBox fx_vbProfilePane;
    @FXML
    private StackPane fx_StackPane;

    @FXML
    private ScrollPane fx_ScrollPane;

    public ProfileEditController(final ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.resourceBundle = resourceBundle;

        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/profiles/profileeditor.fxml"));
        fxmlLoader.setResources(resourceBundle);
        fxmlLoader.setController(this);
        try {
            fx_scrollMainPane = (VBox) fxmlLoader.load();
            fxmlLoader.setController(this);
            initComponents();

            // Save bar: a rounded strip in the theme's second base color that stretches with the
            // editor width and holds one full-width button.
            HBox hBox = new HBox();
            hBox.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            hBox.setAlignment(Pos.CENTER);
            final String style = "-fx-background-color: %s;-fx-border-radius: 8 8 8 8;-fx-background-radius: 8 8 8 8;";
            hBox.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR)));

            MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("save"), 30);
            myLabelButton.setButtonWidth(-1);
            myLabelButton.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            HBox.setMargin(myLabelButton, new Insets(5, 5, 5, 5));
            // An empty name blocks saving with an alert. The text is not trimmed, so a name of
            // only spaces still counts as non-empty.
            myLabelButton.addMouseEventHandler(event -> {
                if(fx_tfContactName.getText().isEmpty()){
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("enter_contact_name"));
                }else {
                    update();
                }
            });

            hBox.getChildren().add(myLabelButton);

            fx_scrollMainPane.getChildren().add(hBox);

            // The stack pane follows the editor's size and the scroll pane follows the stack pane,
            // so the scroll area resizes with the whole editor.
            fx_StackPane.setAlignment(Pos.CENTER);
            fx_StackPane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            fx_StackPane.prefHeightProperty().bind(fx_scrollMainPane.heightProperty());
            fx_ScrollPane.prefWidthProperty().bind(fx_StackPane.widthProperty());
            fx_ScrollPane.prefHeightProperty().bind(fx_StackPane.heightProperty());

            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_scrollMainPane, true);
            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_PhoneViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_EmailViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_TagViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_OtherViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_NoteViewPane);

            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_ContactName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_GroupName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Company);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_ScrollPane);

            // All three header text fields get the same underline style from setTextFiledStyle.
            setTextFiledStyle(fx_tfContactName);
            setTextFiledStyle(fx_tfGroupName);
            setTextFiledStyle(fx_tfCompany);

            // Horizontal scrolling is off; the data boxes' widths are bound to the profile pane in
            // initComponents instead.
            fx_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        } catch (final IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Focus is requested through TimerExecutor, 500 ms after the call and on the GUI thread, not
     * at once.
     */
    public void setTextFieldFocus() {
        TimerExecutor.getInstance().setMyAction(() -> fx_tfContactName.requestFocus()).startWithDelayInGUIThread(500);
    }

    /**
     * Fills every section from the given contact. When isNotShowContactName is true the name field
     * keeps whatever text it already has. All data boxes and the avatar box are cleared first, so
     * calling this again rebuilds the sections instead of appending duplicate rows.
     */
    public void initProfileViewer(ContactInfo contactInfo, boolean isNotShowContactName) {
        this.contactInfo = contactInfo;
        fx_ContactName.setText(ClientSingleton.getInstance().getString("profile_name"));
        if(!isNotShowContactName) {
            fx_tfContactName.setText(contactInfo.toString());
        }
        fx_Company.setText(ClientSingleton.getInstance().getString("profile_company"));
        fx_GroupName.setText(ClientSingleton.getInstance().getString("profile_title"));

        fx_AddPhone.setText(ClientSingleton.getInstance().getString("profile_add_phone"));
        fx_AddEmail.setText(ClientSingleton.getInstance().getString("profile_add_email"));
        fx_AddOther.setText(ClientSingleton.getInstance().getString("profile_add_other"));
        ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).ifPresent(color -> {
            fx_AddPhone.setTextFill(Color.web(color));
            fx_AddEmail.setTextFill(Color.web(color));
            fx_AddOther.setTextFill(Color.web(color));
        });
        List<ContactInfo.Detail> detailLists = contactInfo.getUserDetails();
        ClientSingleton.toLog(getClass().getSimpleName(), "getUserDetails detailLists=" + detailLists);
        // Both detail lists are turned into DetailValue rows by TypeConstantsRT and spread over
        // the three boxes by view type. Any type other than 0 or 1 lands in the other box with
        // type 3.
        List<DetailValue> detailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);
        fx_PhoneData.getChildren().clear();
        fx_EmailData.getChildren().clear();
        fx_OtherData.getChildren().clear();
        fx_NoteData.getChildren().clear();
        fx_TagData.getChildren().clear();
        fx_AvatarImage.getChildren().clear();
        // get() on the connector Optional requires a connector to be present; with none it throws
        // NoSuchElementException.
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        // User details can only be edited on the user's own profile, and custom details further
        // down only on another contact's profile.
        boolean isUser = ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId());
        // view types: 0 - phone, 1 - e-mail, 3 - other
        for (DetailValue detailValue : detailValues) {
            if (detailValue.getDetailViewType() == 0) {
                addDetailPane(fx_PhoneData, detailValue, 0, isUser);
            } else if (detailValue.getDetailViewType() == 1) {
                addDetailPane(fx_EmailData, detailValue, 1, isUser);
            } else {
                addDetailPane(fx_OtherData, detailValue, 3, isUser);
            }
        }

        detailLists = contactInfo.getCustomDetails();
        ClientSingleton.toLog(getClass().getSimpleName(), "getCustomDetails detailLists=" + detailLists);
        List<DetailValue> customDetailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);
        for (DetailValue detailValue : customDetailValues) {
            if (detailValue.getDetailViewType() == 0) {
                addDetailPane(fx_PhoneData, detailValue, 0, !isUser);
            } else if (detailValue.getDetailViewType() == 1) {
                addDetailPane(fx_EmailData, detailValue, 1, !isUser);
            } else {
                addDetailPane(fx_OtherData, detailValue, 3, !isUser);
            }
        }

        // Tags are joined as "#tag " pieces: for [work, home] the text becomes "#work #home ",
        // which update splits back on "#". A null or empty list gives an empty area.
        List<String> tags = getTags();
        StringBuilder stringBuilder = new StringBuilder();
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                stringBuilder.append("#");
                stringBuilder.append(tag);
                stringBuilder.append(" ");
            }
        }
        tagsTextArea = new MyTextArea(stringBuilder.toString(), fx_NoteData);
        tagsTextArea.setWhiteBackground();
        tagsTextArea.setMinHeight(30.0);
        tagsTextArea.setEditable(true);
        fx_TagData.getChildren().add(tagsTextArea);

        // The avatar is 65 px, the same size getFile scales chosen images to; its color string
        // depends on the dark theme. Clicking it opens the file chooser and swaps in the new image
        // only when one was loaded.
        AvatarPane avatarPane = AvatarPane.getInstance(contactInfo, 65, Theme.getInstance().isDarkTheme()? "#969aae":"#f3f4f7", 36, true);
        avatarPane.setMouseListeners(event -> {
            final Image writableImage = getFile();
            if (writableImage != null) {
                avatarPane.setImageView(writableImage);
            }
        });
        fx_AvatarImage.getChildren().add(avatarPane);
        // The star button gets the image for the current state first, which setContactInfo relies
        // on when it reads the selected index.
        wasFavorite = contactInfo.isFavorite();
        if (wasFavorite) {
            fx_ivFavorite.setImages("profiles/star_yellow.png", "profiles/star_grey.png", true);
        } else {
            fx_ivFavorite.setImages("profiles/star_grey.png", "profiles/star_yellow.png", true);
        }

        // The note area shows the custom "About" detail, or empty text when the contact has none;
        // update writes this text back under the same key.
        final ContactInfo.Detail detail = contactInfo.getCustomDetail("About");
        String text = "";
        if (detail != null) {
            text = detail.getValue().toString();
        }
        descriptionTextArea = new MyTextArea(text, fx_NoteData);
        descriptionTextArea.setWhiteBackground();
        descriptionTextArea.setEditable(true);
        // Clearing right before the add leaves the description area as the only child of the note
        // box.
        fx_NoteData.getChildren().clear();
        descriptionTextArea.setMinHeight(30.0);
        fx_NoteData.getChildren().add(descriptionTextArea);

        // Job title and company fill their fields only when present; with none, the fields are not
        // cleared and keep their earlier text.
        ContactInfo.Detail jobTitle = TypeConstantsRT.getContactDetail(contactInfo, "JobTitle");
        if (jobTitle != null) {
            fx_tfGroupName.setText(jobTitle.getValue().toString());
        }
        ContactInfo.Detail company = TypeConstantsRT.getContactDetail(contactInfo, "Company");
        if (company != null) {
            fx_tfCompany.setText(company.getValue().toString());
        }
        fx_tfContactName.requestFocus();

        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_PhoneTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_EmailTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_TagTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_NoteTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_OtherTitle);
    }

    public Pane getNode() {
        return fx_scrollMainPane;
    }

    @Override
    public void addNodesListToCache(String cacheKey, List<Pane> nodesList) {
        mapDetails.put(cacheKey, nodesList);
    }

    @Override
    public List<Pane> getNodesListFromCache(String cacheKey) {
        return mapDetails.get(cacheKey);
    }

    private void addDetailPane(Pane pane, DetailValue detailValue, int type) {
        addDetailPane(pane, detailValue, type, true);
    }

    /**
     * Builds one EditDataPane row. The key choices come from TypeConstantsRT for the view type,
     * and the row starts on the detail's key and value and has a remove button. isEditable decides
     * whether addDetail writes the row back on save, while the text field's editability follows
     * the DetailValue itself.
     */
    private void addDetailPane(Pane pane, DetailValue detailValue, int type, boolean isEditable) {
        EditDataPane editDataPane = new EditDataPane(true, pane, isEditable);
        List<?> items = TypeConstantsRT.getContactDetailList(type);
        editDataPane.addItemsList(items);
        editDataPane.setSelectedValue(detailValue.getKey(), detailValue.getValue());
        editDataPane.setWithRemoveButton(true);
        editDataPane.setTextFieldEditable(detailValue.isEditable());

        pane.getChildren().add(editDataPane);
    }

    /**
     * Runs once from the constructor after the FXML fields are injected. Each data box gets a
     * fixed id and a width 8 px narrower than the profile pane, which is itself 8 px narrower than
     * the editor; for an 800 px editor the pane is 792 px and each box 784 px.
     */
    private void initComponents() {
        fx_PhoneData.setId("fx_PhoneData");
        fx_EmailData.setId("fx_EmailData");
        fx_OtherData.setId("fx_OtherData");
        fx_NoteData.setId("fx_NoteData");
        fx_TagData.setId("fx_TagData");

        fx_vbProfilePane.setPadding(new Insets(0, 5, 0, 0));
        fx_vbProfilePane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(8));
        fx_PhoneData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_EmailData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_OtherData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_NoteData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_TagData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));

        ClientSingleton.getInstance().setImageToImageView(fx_PhoneImage, "profiles/phone.png");
        ClientSingleton.getInstance().setImageToImageView(fx_EmailImage, "profiles/email.png");
        ClientSingleton.getInstance().setImageToImageView(fx_TagImage, "profiles/tags.png");
        ClientSingleton.getInstance().setImageToImageView(fx_NoteImage, "profiles/notes.png");
        ClientSingleton.getInstance().setImageToImageView(fx_OtherImage, "profiles/notes.png");

        // The add buttons use the same view types 0, 1 and 3 that initProfileViewer uses, so added
        // rows match the loaded ones in each box.
        AddDataListener addDataListener = new AddDataListener(fx_PhoneData, 0);
        fx_AddPhoneImage.addMouseEventHandler(addDataListener);

        addDataListener = new AddDataListener(fx_EmailData, 1);
        fx_AddEmailImage.addMouseEventHandler(addDataListener);

        addDataListener = new AddDataListener(fx_OtherData, 3);
        fx_AddOtherImage.addMouseEventHandler(addDataListener);

        // Each arrow gets a distinct id (0, 2, 1, NOTE_TYPE, 3) and a listener bound to its own
        // data box and to this controller.
        fx_PhoneArrowImage.setId(String.valueOf(0));
        ArrowClickedListener arrowClickedListener = new ArrowClickedListener(this, fx_PhoneData);
        fx_PhoneArrowImage.addMouseEventHandler(arrowClickedListener);

        fx_TagArrowImage.setId(String.valueOf(2));
        arrowClickedListener = new ArrowClickedListener(this, fx_TagData);
        fx_TagArrowImage.addMouseEventHandler(arrowClickedListener);

        fx_EmailArrowImage.setId(String.valueOf(1));
        arrowClickedListener = new ArrowClickedListener(this, fx_EmailData);
        fx_EmailArrowImage.addMouseEventHandler(arrowClickedListener);

        fx_NoteArrowImage.setId("NOTE_TYPE");
        arrowClickedListener = new ArrowClickedListener(this, fx_NoteData);
        fx_NoteArrowImage.addMouseEventHandler(arrowClickedListener);

        fx_OtherArrowImage.setId(String.valueOf(3));
        arrowClickedListener = new ArrowClickedListener(this, fx_OtherData);
        fx_OtherArrowImage.addMouseEventHandler(arrowClickedListener);

        fx_PhoneTitle.setText(ClientSingleton.getInstance().getString("profile_phones"));
        fx_EmailTitle.setText(ClientSingleton.getInstance().getString("profile_emails"));
        fx_TagTitle.setText(ClientSingleton.getInstance().getString("profile_tags"));
        fx_NoteTitle.setText(ClientSingleton.getInstance().getString("profile_note"));
        fx_OtherTitle.setText(ClientSingleton.getInstance().getString("profile_other"));
    }

    /**
     * Opens a file chooser at the user's home directory over the main window and loads the chosen
     * file as a 65x65 image. pictureImagePath changes only when an image comes back, so a
     * cancelled or unreadable choice keeps the earlier file and returns null.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, 65, 65);
        if (writableImage.isPresent()) {
            pictureImagePath = file;
        }
        return writableImage.orElse(null);
    }

    /**
     * Runs the save off the UI thread after showing a loading pane. All existing details of the
     * kind the editor owns are removed first. Then About, the phone, e-mail and other rows, the
     * avatar, tags, job title, company, name and status are written, and only then is the contact
     * sent. Removing first is what makes rows deleted in the editor disappear on save.
     */
    private void update() {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("saving_contact_info"));

        MyThreadPoolManager.getInstance().execute(() -> {
            // drop all current details, they are re-added from the editor panes below
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
                    // Iterating over a copy keeps the loop independent of the list that
                    // removeDetail edits.
                    final List<ContactInfo.Detail> list = new ArrayList<>(contactInfo.getUserDetails());
                    for (final ContactInfo.Detail detail : list) {
                        removeDetail(detail);
                    }
                } else {
                    final List<ContactInfo.Detail> list = new ArrayList<>(contactInfo.getCustomDetails());
                    for (final ContactInfo.Detail detail : list) {
                        removeDetail(detail);
                    }
                }
            });
            ClientSingleton.toLog(getClass().getSimpleName(), "update contactInfo=" + contactInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getUserDetails()1=" + contactInfo.getUserDetails());
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getCustomDetails()1=" + contactInfo.getCustomDetails());

            // About is written before the rows; a failure here is printed and the rest of the save
            // still runs.
            try {
                addDetail(descriptionTextArea.getText(), "About");
            } catch (Exception e) {
                e.printStackTrace();
            }
            addDetailFromPane(fx_PhoneData);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getCustomDetails()2=" + contactInfo.getCustomDetails());
            addDetailFromPane(fx_EmailData);
            addDetailFromPane(fx_OtherData);

            ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();

            //update avatar
            if (pictureImagePath != null) {
                try {
                    clientConnector.setAvatar(contactInfo, pictureImagePath);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "tagsTextArea.getText().isEmpty() " + tagsTextArea.getText().isEmpty());
            // An empty tag area skips setTags, so the stored tags stay as they were. Otherwise
            // "#work #home " splits on "#" into "", "work " and "home "; trimming and dropping
            // empties gives [work, home]. Text without any "#" becomes a single tag.
            if (!tagsTextArea.getText().isEmpty()) {

                final List<String> tags = new ArrayList<>();
                final String[] strs = tagsTextArea.getText().split("#");
                for (final String str : strs) {
                    final String tag = str.trim();
                    if (!tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
                setTags(tags);
            }

            // A blank job title or company is not written. Non-blank ones go through setDetail,
            // not the add path used for rows.
            if (!fx_tfGroupName.getText().isEmpty()) {
                setDetail("JobTitle", fx_tfGroupName.getText());
            }
            if (!fx_tfCompany.getText().isEmpty()) {
                setDetail("Company", fx_tfCompany.getText());
            }

            final String name = fx_tfContactName.getText();
            contactInfo.setName(name);
            // Status is set to 4 before saving when it differs; a failure to set it is printed and
            // the save goes on.
            if (contactInfo.getStatus() != 4) {
                try {
                    contactInfo.setStatus(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The user's own profile is saved with setUserInfo and any other contact with
            // setContactInfo; the boolean tells the connector whether a new avatar was chosen.
            // Errors are shown as an alert, and on success setContactInfo reopens the editor.
            if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
                try {
                    clientConnector.setUserInfo(contactInfo, pictureImagePath != null);
                    ClientSingleton.toLog(getClass().getSimpleName(), "setUserInfo " + contactInfo);
                    setContactInfo();
                } catch (final Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                }
            } else {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "setContactInfo " + contactInfo);
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo before save getUserDetails=" + contactInfo.getUserDetails());
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo before save getCustomDetails=" + contactInfo.getCustomDetails());
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo before save contactInfo.getCustomDetail(ContactInfo.ABOUT)=" + contactInfo.getCustomDetail("About"));

                    clientConnector.setContactInfo(contactInfo, pictureImagePath != null);

                    ClientSingleton.toLog(getClass().getSimpleName(), "setContactInfo " + contactInfo);
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo after save getUserDetails=" + contactInfo.getUserDetails());
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo after save getCustomDetails=" + contactInfo.getCustomDetails());
                    ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo after save contactInfo.getCustomDetail(ContactInfo.ABOUT)=" + contactInfo.getCustomDetail("About"));

                    contactInfo.getCustomDetails().forEach(detail -> ClientSingleton.toLog(getClass().getSimpleName(), "update ContactInfo after save detail=" + detail.getLabel() + " " + detail.getValue()));
                    setContactInfo();
                } catch (final RedirectionException e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().openWebBrowser(e.getLocation());
                } catch (final Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                }
            }
            // Reached after success and after every caught error, so the loading pane is removed
            // on each of those paths.
            ClientSingleton.getInstance().removeLoadingPane();
        });
    }

    /**
     * Called only after a successful save. It removes the loading pane, asks the close-viewer
     * callback to reopen the editor for the contact, sets the favourite flag from the star button
     * and releases this editor's view resources.
     */
    private void setContactInfo() {
        ClientSingleton.getInstance().removeLoadingPane();
        ClientSingleton.toLog(getClass().getSimpleName(), "setContactInfo " + contactInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "setContactInfo after save getUserDetails=" + contactInfo.getUserDetails());
        ClientSingleton.toLog(getClass().getSimpleName(), "setContactInfo after save getCustomDetails=" + contactInfo.getCustomDetails());

        iOnCloseViewer.reopenProfileEditor(contactInfo);
        final int index = fx_ivFavorite.getSelectedImage();
        // the yellow star is image 0 for a former favorite and image 1 otherwise
        if (wasFavorite) {
            contactInfo.setFavorite(index == 0);
        } else {
            // Example: for a contact that was not a favourite, index 1 makes it a favourite and
            // index 0 leaves it not one.
            contactInfo.setFavorite(index == 1);
        }

        ClientSingleton.getInstance().releaseViewResources(fx_scrollMainPane);
    }

    /**
     * Writes each non-empty row of a data box back to the contact; every child must be an
     * EditDataPane. A row that throws is printed and the loop moves on to the next one.
     */
    private void addDetailFromPane(Pane pane) {
        for (int i = 0; i < pane.getChildren().size(); i++) {
            EditDataPane editDataPane = (EditDataPane) pane.getChildren().get(i);
            if (!editDataPane.getText().isEmpty()) {
                try {
                    addDetail(editDataPane);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads user tags on the own profile and custom tags otherwise; the result may be null, which
     * initProfileViewer handles.
     */
    private List<String> getTags() {
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            return contactInfo.getUserTags();
        }
        return contactInfo.getCustomTags();
    }

    /**
     * Mirror of getTags: replaces user tags on the own profile and custom tags otherwise.
     */
    private void setTags(final List<String> tags) {
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.setUserTags(tags);
            ClientSingleton.toLog(getClass().getSimpleName(), "setUserTags=" + tags);
        } else {
            contactInfo.setCustomTags(tags);
            ClientSingleton.toLog(getClass().getSimpleName(), "setCustomTags=" + tags);
        }
    }

    private void addDetail(EditDataPane editDataPane) throws Exception {
        // Rows built with isEditable false hold details that update does not remove: another
        // contact's user details, or the user's own custom details. Skipping these rows leaves
        // them alone instead of copying them into the other kind of detail.
        if (!editDataPane.isIsEditable()) {
            return;
        }
        final String key = editDataPane.getKey();
        final String value = editDataPane.getText();
        addDetail(value, key);
    }

    /**
     * A value equal to the contact's number is never stored as a detail. Otherwise the pair goes
     * to user details on the own profile and to custom details on another's, the same split
     * removeDetail uses. The value parameter comes first and the key second.
     */
    private void addDetail(String value, String key) {
        if (value.equals(contactInfo.getNumber())) {
            return;
        }
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.addUserDetail(key, value);
        } else {
            contactInfo.addCustomDetail(key, value);
        }
    }

    /**
     * Same number check and own-profile split as addDetail, but it uses the set methods and takes
     * the key first.
     */
    private void setDetail(String key, String value) {
        if (value.equals(contactInfo.getNumber())) {
            return;
        }
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.setUserDetail(key, value);
        } else {
            contactInfo.setCustomDetail(key, value);
        }
    }

    /**
     * Returns the user detail for the key on the own profile and the custom detail otherwise.
     */
    private ContactInfo.Detail getDetail(final String key) {
        ContactInfo.Detail detail;
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            detail = contactInfo.getUserDetail(key);
        } else {
            detail = contactInfo.getCustomDetail(key);
        }
        return detail;
    }

    /**
     * Removes from the same kind of detail list that update empties and addDetail refills.
     */
    private void removeDetail(final ContactInfo.Detail detail) {
        ClientConnector clientConnector = (ClientConnector) ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.removeUserDetail(detail);
        } else {
            contactInfo.removeCustomDetail(detail);
        }
    }

    /**
     * Underline-only style with a transparent background and a one-pixel bottom border; the %s is
     * filled with the theme's tab cell text color.
     */
    private void setTextFiledStyle(TextField textField) {
        final String style = "-fx-text-fill:%s;\n" +
                "-fx-font-size: 11pt;\n" +
                "-fx-font-family: Arial;\n" +
                "-fx-line-height: 1.19;\n" +
                "-fx-border-color:#dce0ec;\n" +
                "-fx-border-insets: 0 0 1 0; \n" +
                "-fx-border-width: 0 0 1 0; \n" +
                "-fx-padding: 0.333333em 0 0.333333em 0;" +
                "-fx-background-color: transparent;\n";
        textField.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue((Constants.TAB_CELL_TEXT_FILL))));
    }

}
