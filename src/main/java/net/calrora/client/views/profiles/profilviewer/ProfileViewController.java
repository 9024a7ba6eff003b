/*
 * Loads its own FXML layout and displays one contact's profile as stacked sections: service links,
 * phones, emails, other details, tags, a rich-text description and an "About" note. The
 * constructor injects the layout, binds section widths to the root width, applies the theme and
 * wires the favorite star, the optional close button and the collapse arrows. initProfileViewer
 * then clears and refills every section, removes each section that ends up empty, and puts it back
 * on a later call when it has content again. Phone and email values open a context menu for
 * dialing, copying or emailing. onNotifiedMessage re-renders on the JavaFX thread when updated
 * data arrives for the same user ID. The favorite star, the menu actions and the notification
 * handler all read the contactInfo field, which only initProfileViewer sets, so it must run first.
 */
package net.calrora.client.views.profiles.profilviewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.SwitchImageButton;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.profiles.listener.ArrowClickedListener;
import net.calrora.client.views.profiles.listener.IArrowClickedAction;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

public class ProfileViewController implements IArrowClickedAction, IGUIObservable {

    /**
     * Receives the close, editor and activity requests. The default constructor passes null, and
     * in that case initProfileViewer adds no items to the menu button.
     */
    private final IOnCloseViewer iOnCloseViewer;
    /**
     * Stores node lists by section type for the arrow listeners through the IArrowClickedAction
     * methods. Storing a type again replaces its earlier list.
     */
    private final Map<String, List<Pane>> mapDetails = new HashMap<>();
    /**
     * When true, the constructor adds a close button and initProfileViewer hides the menu button
     * for every contact.
     */
    private final boolean withExitButton;

    @FXML
    private ScrollPane fx_spProfilePane;
    @FXML
    private Pane fx_ParentInfo;
    private Node tagsNode;
    private ContactInfo contactInfo;
    private int oldContactStatus;
    /**
     * Pixels removed from a data box's width when a detail row is bound to it. For example, a
     * 290-pixel phone box gives rows 280 pixels wide.
     */
    public static final int SUBTRACT_PADDING = 10;
    /**
     * Holds the last context menu opened on a phone or email value. Each press replaces it, and
     * hideContextMenu acts only on this instance.
     */
    private MyContextMenu myContextMenu;
    @FXML
    private VBox fx_GroupInfo;
    @FXML
    private Pane fx_InfoPane;
    @FXML
    private Pane fx_AvatarViewPane;
    private MyTextArea fx_taComment;
    /**
     * Created on the first non-empty description and reused afterwards. Later descriptions only
     * replace the text of its first child.
     */
    private VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane;
    @FXML
    private Pane fx_AvatarPane;
    @FXML
    private SwitchImageButton fx_ivFavorite;
    @FXML
    private VBox fx_scrollMainPane;


    @FXML
    private ContextMenuImageButton fx_MenuImage;
    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private Label fx_ContactName;
    @FXML
    private Label fx_GroupName;

    @FXML
    private ImageView fx_PhoneImage;
    @FXML
    private ArrowImageButton fx_PhoneArrowImage;
    @FXML
    private Label fx_PhoneTitle;
    @FXML
    private VBox fx_PhoneData;

    @FXML
    private HBox fx_hbForCloseButton;

    @FXML
    private ImageView fx_EmailImage;
    @FXML
    private ArrowImageButton fx_EmailArrowImage;
    @FXML
    private Label fx_EmailTitle;
    @FXML
    private VBox fx_EmailData;

    @FXML
    private ImageView fx_OtherImage;
    @FXML
    private ArrowImageButton fx_OtherArrowImage;
    @FXML
    private Label fx_OtherTitle;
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
    private Label fx_LNoteData;
    @FXML
    private VBox fx_NoteData;
    @FXML
    private VBox fx_vbProfilePane;
    @FXML
    private VBox fx_LinksViewPane;


    @FXML
    private VBox fx_PhoneViewPane;
    @FXML
    private VBox fx_EmailViewPane;
    @FXML
    private VBox fx_OtherViewPane;
    @FXML
    private VBox fx_TagViewPane;
    @FXML
    private VBox fx_NoteViewPane;

    /**
     * Uses the application's resource bundle, with no close callback and no exit button.
     */
    public ProfileViewController() {
        this(ClientSingleton.getInstance().getResourceBundle(), null, false);
    }

    public ProfileViewController(ResourceBundle resources, IOnCloseViewer iOnCloseViewer) {
        this(resources, iOnCloseViewer, false);
    }

    /**
     * Builds the whole view once. After this, only initProfileViewer changes the content.
     */
    public ProfileViewController(ResourceBundle resources, IOnCloseViewer iOnCloseViewer, boolean withExitButton) {
        this.withExitButton = withExitButton;
        this.iOnCloseViewer = iOnCloseViewer;
        // Setting this object as controller lets the loader fill the @FXML fields, and the root it
        // returns becomes fx_scrollMainPane. On IOException the trace is printed and not rethrown,
        // so the rest of the constructor runs with the fields left as they were.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/profileviewer.fxml"));
        loader.setResources(resources);
        loader.setController(this);
        try {
            fx_scrollMainPane = loader.load();
            loader.setController(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sets the constraint that a StackPane parent reads, pinning the avatar box to its top
        // center.
        StackPane.setAlignment(fx_AvatarImage, Pos.TOP_CENTER);

        initObservable();
        // A filler box that grows without limit and aligns TOP_RIGHT pushes the close button to
        // the right edge. Its click calls iOnCloseViewer, which must then be non-null when
        // withExitButton is true.
        if (withExitButton) {
            HBox closeBox = new HBox();
            HBox.setHgrow(closeBox, Priority.ALWAYS);
            fx_hbForCloseButton.getChildren().add(closeBox);
            closeBox.setMinWidth(20);
            closeBox.setAlignment(Pos.TOP_RIGHT);
            CloseImageButton closeImageButton = new CloseImageButton();
            closeImageButton.addMouseEventHandler(event -> iOnCloseViewer.onCloseViewer());
            HBox.setMargin(closeBox, new Insets(0, 5, 0, 0));
            closeBox.getChildren().add(closeImageButton);
        }
        // These 5 pixels of right padding match the 5 subtracted in the width bindings below and
        // the 5 added in setMaxWidth.
        fx_scrollMainPane.setPadding(new Insets(0, 5, 0, 0));
        fx_LinksViewPane.prefWidthProperty().bind(fx_vbProfilePane.widthProperty());
        // Consuming the event keeps the click from reaching parent handlers. The flag is flipped
        // and the star redrawn at once, and CONTACT_STATUS_CHANGED is sent on this thread. Only
        // the server update runs on the pool. If that update fails, the error is printed and the
        // local flag stays flipped.
        fx_ivFavorite.setOnMouseClickedEvent(event -> {
            event.consume();
            final boolean isFavorite = !contactInfo.isFavorite();
            contactInfo.setFavorite(isFavorite);
            fx_ivFavorite.setImagePath(contactInfo.isFavorite() ? "profiles/star_yellow.png" : "profiles/star_grey.png", true);
            ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_STATUS_CHANGED);
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        // Sends the contact with its unchanged status. The flipped favorite flag
                        // is held on the same object.
                        clientConnector.updateContactStatus(contactInfo, contactInfo.getStatus());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        });
        fx_spProfilePane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
        // Both the max and min widths of each section are bound to the root width minus 5, which
        // fixes them to it. For example, a 320-pixel root gives 315-pixel sections.
        fx_vbProfilePane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_LinksViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_PhoneViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_EmailViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_TagViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_OtherViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_NoteViewPane.maxWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));

        fx_LinksViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_PhoneViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_EmailViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_TagViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_OtherViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_NoteViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));
        fx_NoteViewPane.minWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(5));

        Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_LinksViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_PhoneViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_EmailViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_TagViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_OtherViewPane);
        Theme.getInstance().applyProfilesPaneTo(fx_NoteViewPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_ContactName);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_GroupName);
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spProfilePane);
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_GroupInfo);
        // The sections never grow wider than the root, so no horizontal scrolling is needed.
        fx_spProfilePane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);


        // The description box follows the avatar pane's width, less 5 pixels.
        fx_GroupInfo.prefWidthProperty().bind(fx_AvatarViewPane.widthProperty().subtract(5));
        fx_GroupName.setWrapText(true);
        fx_ContactName.setWrapText(true);
        // Runs after loading because it reads injected fields and binds to fx_vbProfilePane.
        initComponents();

    }

    /**
     * Touches the scene graph, so it must run on the JavaFX thread, as onNotifiedMessage arranges.
     * It can be called again for the same or another contact: each call clears the data boxes and
     * re-adds any section that an earlier call removed. A section that was missing is appended at
     * the end, so its position depends on which sections the previous call removed.
     */
    public void initProfileViewer(ContactInfo contactInfo) {
        fx_LinksViewPane.getChildren().clear();

        // Links are built only when a connector is present. Without one, the links pane is cleared
        // but is neither removed nor put back.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            List links = clientConnector.getContactLinks(contactInfo);
            // Without contact links, a "page" property still yields one link, titled with the
            // "serviceid" property. The map is added to the list the connector returned.
            if (links.isEmpty() && null != contactInfo.getProperty("page")) {
                Map map = new HashMap<>();
                map.put("title", contactInfo.getProperty("serviceid"));
                map.put("url", contactInfo.getProperty("page"));
                links.add(map);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "links=" + links);
            for (int i = 0; i < links.size(); i++) {
                Map link = (Map) links.get(i);
                // Each link map gets an empty "open_url" entry before addServiceLocation builds
                // its pane.
                link.put("open_url", "");
                Pane node = ClientSingleton.getInstance().addServiceLocation(link);
                node.prefWidthProperty().bind(fx_LinksViewPane.widthProperty().subtract(10));
                // Inserting at index 0 reverses the order. For example, links A, B, C are shown as
                // C, B, A.
                fx_LinksViewPane.getChildren().add(0, node);
            }
            // The 10-pixel bottom gap is kept only while the pane has entries.
            if (fx_LinksViewPane.getChildren().isEmpty()) {
                VBox.setMargin(fx_LinksViewPane, new Insets(0, 0, 0, 0));
            } else {
                VBox.setMargin(fx_LinksViewPane, new Insets(0, 0, 10, 0));
            }
            if (links.isEmpty()) {
                fx_vbProfilePane.getChildren().remove(fx_LinksViewPane);
            } else {
                if (!fx_vbProfilePane.getChildren().contains(fx_LinksViewPane)) {
                    fx_vbProfilePane.getChildren().add(fx_LinksViewPane);
                }
            }

        });


        // Clears the data boxes. The note section keeps its label and gets new text only when an
        // "About" value exists.
        fx_PhoneData.getChildren().clear();
        fx_EmailData.getChildren().clear();
        fx_OtherData.getChildren().clear();
        fx_TagData.getChildren().clear();
        fx_AvatarImage.getChildren().clear();
        if (!fx_vbProfilePane.getChildren().contains(fx_PhoneViewPane)) {
            fx_vbProfilePane.getChildren().add(fx_PhoneViewPane);
        }
        if (!fx_vbProfilePane.getChildren().contains(fx_EmailViewPane)) {
            fx_vbProfilePane.getChildren().add(fx_EmailViewPane);
        }
        if (!fx_vbProfilePane.getChildren().contains(fx_OtherViewPane)) {
            fx_vbProfilePane.getChildren().add(fx_OtherViewPane);
        }
        if (!fx_vbProfilePane.getChildren().contains(fx_TagViewPane)) {
            fx_vbProfilePane.getChildren().add(fx_TagViewPane);
        }
        if (!fx_vbProfilePane.getChildren().contains(fx_NoteViewPane)) {
            fx_vbProfilePane.getChildren().add(fx_NoteViewPane);
        }

        // The favorite handler, the menu actions and isNewContact read this field, so it is set
        // before the menu is built.
        this.contactInfo = contactInfo;
        oldContactStatus = contactInfo.getStatus();

        ClientSingleton.toLog(getClass().getSimpleName(), "ProfileViewController contactInfo=" + contactInfo + " name=[" + contactInfo.getName() + "]" + " status=" + contactInfo.getStatus()
                + " state=" + contactInfo.getState());

        ClientSingleton.toLog(getClass().getSimpleName(), "getUserDetails detailLists=" + contactInfo.getUserDetails());
        ClientSingleton.toLog(getClass().getSimpleName(), "getCustomDetails detailLists=" + contactInfo.getCustomDetails());
        //Init menu button
        fx_MenuImage.setMenuWidth(110);
        // The menu is shown only for contacts for which isMemberOfList is false, and only when
        // there is no exit button. clear() drops the previous contact's items.
        if (!ClientSingleton.getInstance().isMemberOfList(contactInfo) && !withExitButton) {
            if (!fx_MenuImage.isVisible()) {
                fx_MenuImage.setVisible(true);
            }
            fx_MenuImage.clear();
            //Add \ Edit Menu button
            if (null != iOnCloseViewer) {
                // A contact with an empty name or status 0 gets "add", any other gets "edit". Both
                // open the editor for the same contact.
                if (isNewContact()) {
                    fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("add_contact"), action -> {
                        fx_MenuImage.hideMenu();
                        iOnCloseViewer.createProfileEditor(contactInfo);
                    });

                } else {
                    //Edit Menu button
                    fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("edit_contact"), action -> {
                        fx_MenuImage.hideMenu();
                        iOnCloseViewer.createProfileEditor(contactInfo);
                    });
                }
                //Call History Menu button
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("call_history_contact"), action -> {
                        fx_MenuImage.hideMenu();
                        iOnCloseViewer.createActivitiesViewer(contactInfo);
                    });
                }
            }


        } else {
            fx_MenuImage.setVisible(false);
        }

        // The star is hidden only when both state and status are -1. For example, state -1 with
        // status 2 still shows it.
        boolean isFavoriteImageVisible = contactInfo.getState() != -1 || contactInfo.getStatus() != -1;
        ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.isFavorite()=" + contactInfo.isFavorite() + " isFavoriteImageVisible=" + isFavoriteImageVisible);
        fx_ivFavorite.setVisible(isFavoriteImageVisible);


        if (isFavoriteImageVisible) {
            fx_ivFavorite.setImagePath(contactInfo.isFavorite() ? "profiles/star_yellow.png" : "profiles/star_grey.png", true);
        }

        String name = contactInfo.toString();
        // A name with exactly one space becomes two lines. "Ann Lee" becomes "Ann\nLee", while
        // "Ann Marie Lee" splits into three parts and stays on one line.
        if (name.split(" ").length == 2) {
            name = name.replace(" ", "\n");
        }
        fx_ContactName.setText(name);

        List<ContactInfo.Detail> detailLists = contactInfo.getUserDetails();
        List<ContactInfo.Detail> customDetailLists = contactInfo.getCustomDetails();


        // The "extension" property takes precedence and is read with toString. The "ext" property
        // is used only when "extension" is absent, and it is cast to String.
        String extension = "";
        Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
        ClientSingleton.toLog(getClass().getSimpleName(), "getCustomDetails extension=" + prop);
        if (!prop.isPresent()) {
            prop = Optional.ofNullable(contactInfo.getProperty("ext"));
            ClientSingleton.toLog(getClass().getSimpleName(), "getCustomDetails ext=" + prop);
            if (prop.isPresent()) {
                extension = ((String) prop.get());
            }
        } else {
            extension = prop.get().toString();
        }
        if (!extension.isEmpty()) {
            // The extension row is added before the detail loop, so it heads the phone section.
            DetailValue detailValue = new DetailValue("contacts_extensions", 0);
            detailValue.setValue(extension);

            Pane pane = getDetailPane(detailValue);
            pane.maxWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
            fx_PhoneData.getChildren().add(pane);
        }


        // Without a "group" property, the text is the company and the job title joined by a
        // newline. Company C and job title J give "C\nJ", and a job title alone gives "J".
        String group = "";
        prop = Optional.ofNullable(contactInfo.getProperty("group"));
        if (prop.isPresent()) {
            group = ((String) prop.get());
        } else {
            ContactInfo.Detail detail = TypeConstantsRT.getContactDetail(contactInfo, "Company");
            if (null != detail) {
                group = detail.toString();
            }
            detail = TypeConstantsRT.getContactDetail(contactInfo, "JobTitle");
            if (null != detail) {
                group += (group.isEmpty() ? "" : "\n") + detail.getValue();
            }
        }
        // The group label is inserted at the top of the info pane only when it is missing, so
        // repeated calls never add it twice. It is removed when the text is empty.
        if (!group.isEmpty()) {
            fx_GroupName.setText(group);
            if (!fx_InfoPane.getChildren().contains(fx_GroupName)) {
                fx_InfoPane.getChildren().add(0, fx_GroupName);
            }
        } else {
            fx_GroupName.setText("");
            fx_InfoPane.getChildren().remove(fx_GroupName);
        }

        //contacts Details (view type 0 = phone, 1 = email, anything else = other)
        List<DetailValue> detailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);
        for (DetailValue detailValue : detailValues) {
            if (detailValue.getDetailViewType() == 0) {
                Pane pane = getDetailPane(detailValue);
                pane.maxWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_PhoneData.getChildren().add(pane);
            } else if (detailValue.getDetailViewType() == 1) {
                Pane pane = getDetailPane(detailValue);
                pane.prefWidthProperty().bind(fx_EmailData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_EmailData.getChildren().add(pane);
            } else {
                Pane pane = getDetailPane(detailValue);
                pane.prefWidthProperty().bind(fx_OtherData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_OtherData.getChildren().add(pane);
            }
        }

        //contacts Custom Details
        List<DetailValue> customDetailValues = TypeConstantsRT.getDetails(customDetailLists, contactInfo);
        for (DetailValue detailValue : customDetailValues) {
            if (detailValue.getDetailViewType() == 0) {
                Pane pane = getDetailPane(detailValue);
                pane.prefWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_PhoneData.getChildren().add(pane);
            } else if (detailValue.getDetailViewType() == 1) {
                Pane pane = getDetailPane(detailValue);
                pane.prefWidthProperty().bind(fx_EmailData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_EmailData.getChildren().add(pane);
            } else {
                Pane pane = getDetailPane(detailValue);
                pane.prefWidthProperty().bind(fx_OtherData.widthProperty().subtract(SUBTRACT_PADDING));
                fx_OtherData.getChildren().add(pane);
            }
        }


        // User tags come first, then custom tags. Duplicates are kept.
        List<String> tags = new ArrayList<>();
        tags.addAll(contactInfo.getUserTags());
        ClientSingleton.toLog(getClass().getSimpleName(), "getUserTags=" + tags);
        tags.addAll(contactInfo.getCustomTags());
        ClientSingleton.toLog(getClass().getSimpleName(), "+getCustomTags=" + tags);
        if (null != tags && !tags.isEmpty()) {
            // Tags are packed into rows up to 210 pixels wide, measured with a plain Text of the
            // same " #tag " string.
            double maxWidth = 210;
            double currentWidth = 0;

            VBox tagsPane = new VBox();
            HBox hBox = new HBox();

            Iterator<String> iterator = tags.iterator();
            while (iterator.hasNext()) {

                String tag = iterator.next();
                Node node = getTag(tag);
                Text text = new Text(" #" + tag + " ");
                double tagWidth = text.getLayoutBounds().getWidth();
                currentWidth += tagWidth;

                // When the running width passes 210, the current row is closed, the tag starts a
                // new row and the total resets to 0. For widths 100, 80 and 50, the totals are
                // 100, 180 and 230, so the first row holds the first two tags and the third starts
                // the next row with a total of 0. If the first tag alone is wider than 210, an
                // empty row is added before it.
                if (currentWidth > maxWidth) {
                    tagsPane.getChildren().add(hBox);
                    hBox = new HBox();
                    currentWidth = 0;
                }
                hBox.getChildren().add(node);
            }

            tagsPane.getChildren().add(hBox);
            fx_TagData.getChildren().add(tagsPane);

        } else {
            fx_vbProfilePane.getChildren().remove(fx_TagViewPane);
        }

        // The tag section was already handled above, and the note section is handled below. These
        // three boxes are checked only after the extension, detail and custom rows have all been
        // added.
        if (fx_PhoneData.getChildren().isEmpty()) {
            fx_vbProfilePane.getChildren().remove(fx_PhoneViewPane);
        }
        if (fx_EmailData.getChildren().isEmpty()) {
            fx_vbProfilePane.getChildren().remove(fx_EmailViewPane);
        }
        if (fx_OtherData.getChildren().isEmpty()) {
            fx_vbProfilePane.getChildren().remove(fx_OtherViewPane);
        }
        fx_AvatarImage.getChildren().clear();
        // A new avatar is built on every call, with a fill color that depends on the theme.
        fx_AvatarImage.getChildren().add(AvatarPane.getInstance(contactInfo, 65, Theme.getInstance().isDarkTheme()?"#969aae":"#f3f4f7", 36, true));

        ContactInfo.Detail detail = contactInfo.getDescriptionDetail();
        String description = "";
        // A description counts only when the detail, its value and the value's text are all
        // non-empty.
        if (null != detail && null != detail.getValue() && !detail.getValue().toString().isEmpty()) {
            description = detail.getValue().toString();
        }

        if (!description.isEmpty()) {
            // On the first use, the text area pane returned by addTextAreaToPane replaces all
            // content of fx_GroupInfo. Later calls update only the MyStyledTextArea that is its
            // first child.
            if (null == virtualizedScrollPane) {
                virtualizedScrollPane = ClientSingleton.getInstance().addTextAreaToPane(fx_GroupInfo, description);
                fx_GroupInfo.getChildren().clear();
                fx_GroupInfo.getChildren().add(virtualizedScrollPane);
            } else {
                ((MyStyledTextArea) virtualizedScrollPane.getChildrenUnmodifiable().get(0)).setContentToStyledTextArea(description);
            }

            // formatedString fills %s with the base color in the dark theme and with the second
            // base color otherwise.
            String style = " -fx-background-color: %s;" +
                    "-fx-border-insets:  0;-fx-background-insets: 0; -fx-control-inner-background: #f1f2f5;    -fx-border-radius: 10 10 10 10;    -fx-background-radius: 10 10 10 10;";
            String color = ClientSingleton.getInstance().getStyleValue(Theme.getInstance().isDarkTheme() ? Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);
            fx_GroupInfo.setStyle(Theme.getInstance().formatedString(style, color));
            if (!fx_AvatarViewPane.getChildren().contains(fx_GroupInfo)) {
                fx_AvatarViewPane.getChildren().add(fx_GroupInfo);
            }
        } else {
            // Without a description, the box is detached and its style reset, and the next
            // description applies both again.
            fx_AvatarViewPane.getChildren().remove(fx_GroupInfo);
            fx_GroupInfo.setStyle(null);
        }

        // The note section is kept only when the custom "About" value has text. Otherwise it is
        // removed.
        ContactInfo.Detail customAbout = contactInfo.getCustomDetail("About");
        if (null != customAbout && null != customAbout.getValue() && !customAbout.getValue().toString().isEmpty()) {
            fx_LNoteData.setText(customAbout.getValue().toString());
        } else {
            fx_vbProfilePane.getChildren().remove(fx_NoteViewPane);
        }

        // Forces CSS and layout to be computed now rather than at the next pulse, so the rebuilt
        // content has sizes once this method returns.
        fx_AvatarViewPane.applyCss();
        fx_AvatarViewPane.layout();
        fx_scrollMainPane.applyCss();
        fx_scrollMainPane.layout();
        ClientSingleton.toLog(getClass().getSimpleName(), "done");


    }


    /**
     * Returns the FXML root, which callers place in their own scene.
     */
    public Pane getNode() {
        return fx_scrollMainPane;
    }

    @Override
    public void addNodesListToCache(String type, List<Pane> node) {
        mapDetails.put(type, node);
    }

    @Override
    public List<Pane> getNodesListFromCache(String type) {
        return mapDetails.get(type);
    }

    /**
     * Sets the section icons and titles and gives each data box the profile pane's width minus 8.
     * It gives every collapse arrow an id and a listener that pairs this controller with that
     * section's data box.
     */
    private void initComponents() {
        ClientSingleton.getInstance().setImageToImageView(fx_PhoneImage, "profiles/phone.png");
        ClientSingleton.getInstance().setImageToImageView(fx_EmailImage, "profiles/email.png");
        ClientSingleton.getInstance().setImageToImageView(fx_TagImage, "profiles/tags.png");
        ClientSingleton.getInstance().setImageToImageView(fx_NoteImage, "profiles/notes.png");
        ClientSingleton.getInstance().setImageToImageView(fx_OtherImage, "profiles/notes.png");
        fx_vbProfilePane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(8));
        fx_PhoneData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_EmailData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_OtherData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_NoteData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_TagData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        // arrow ids identify the section group type
        ArrowClickedListener arrowClickedListener;
        // Section ids: 0 for phones, 1 for emails, 2 for tags and 3 for others. The note arrow
        // alone uses the text "NOTE_TYPE".
        fx_PhoneArrowImage.setId(String.valueOf(0));
        arrowClickedListener = new ArrowClickedListener(this, fx_PhoneData);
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

        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_PhoneTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_EmailTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_TagTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_NoteTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_OtherTitle);

    }

    /**
     * Builds a rounded " #tag " label with white text on the white-label blue. Its right and
     * bottom margins space the tags within and between rows.
     */
    private Node getTag(String tag) {
        Label label = new Label(" #" + tag + " ");
        label.setStyle("-fx-text-fill: white;" +
                "-fx-border-radius: 8 8 8 8;" +
                "-fx-background-radius: 8 8 8 8;" +
                "-fx-background-insets: 0 0 0 0;" +
                "-fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";");
        HBox.setMargin(label, new Insets(3, 3, 5, 0));
        return label;

    }

    /**
     * Builds one row: an outer HBox with an optional "label:" Text and an inner HBox that holds
     * the value. Email rows (view type 1) get no label.
     */
    private Pane getDetailPane(DetailValue detailValue) {
        HBox textFlow = new HBox();
        VBox.setMargin(textFlow, new Insets(3, 5, 3, 0));

        final Text value = new Text(detailValue.getValue());
        // emails are shown without a label
        if (detailValue.getDetailViewType() != 1) {
            final Text key = new Text(detailValue.getLabel() + ":");
            try {
                ClientSingleton.getInstance().setStyledTextFont(key, false, Theme.getInstance().isDarkTheme() ? "white" : "#646A7E", 9);
            } catch (Exception e) {
                e.printStackTrace();
            }

            textFlow.getChildren().add(key);
            HBox.setMargin(value, new Insets(0, 0, 0, 5));
        }
        final HBox hBox = new HBox();
        hBox.prefWidthProperty().bind(textFlow.widthProperty().subtract(10));
        textFlow.getChildren().add(hBox);

        HBox.setHgrow(value, Priority.ALWAYS);
        // Runs only once, because it removes itself on the first width change. It wraps the value
        // at that width, so a first width of 240 wraps at 240 and later resizes do not rewrap it.
        hBox.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newWidth) {
                hBox.widthProperty().removeListener(this);
                double wrapWidth = newWidth.intValue();
                value.setWrappingWidth(wrapWidth);
                value.maxWidth(newWidth.doubleValue() - 50);
            }
        });


        hBox.getChildren().add(value);
        try {
            ClientSingleton.getInstance().setStyledTextFont(value, (detailValue.getDetailViewType() == 0 || detailValue.getDetailViewType() == 1), WhiteLabels.getCustomBlueColor(), 9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only phone (view type 0) and email (view type 1) values are clickable. They show a hand
        // cursor on entry and the default cursor on release.
        if (detailValue.getDetailViewType() == 0 || detailValue.getDetailViewType() == 1) {
            value.setOnMouseEntered(event -> {
                value.setCursor(Cursor.HAND);
            });
            value.setOnMouseReleased(event -> {
                value.setCursor(Cursor.DEFAULT);
            });
            // Each press builds a new menu. A phone value offers Dial, plus "dial as" when more
            // than one trunk exists, and a copy item for contacts with an empty name or not a
            // member. An email value offers only the email item.
            value.setOnMousePressed(event -> {
                Text text = (Text) event.getSource();
                if (detailValue.getDetailViewType() == 0) {
                    myContextMenu = new MyContextMenu();
                    myContextMenu.setWithSelection(false);
                    myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial"), menuEvent -> {
                        AudioCaller.makeCall(text.getText(), false);
                        hideContextMenu();
                    });

                    // Optional.get() needs a connector to be present. Without one, it throws
                    // NoSuchElementException.
                    final List trunks = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getTrunks(null);
                    if (null != trunks && trunks.size() > 1) {
                        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"), menuEvent -> {
                            AudioCaller.makeCall(text.getText(), trunks);
                            hideContextMenu();
                        });
                    }
                    if ("".equals(contactInfo.getName()) || ClientSingleton.getInstance().isNotMember(contactInfo)) {
                        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_copy"), menuEvent -> {
                            try {
                                // Copies the contact's number, not the pressed text.
                                GetSelectedText.setClipboardText(contactInfo.getNumber());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hideContextMenu();
                        });
                    }

                    myContextMenu.show(event.getScreenX(), event.getScreenY());

                } else {
                    myContextMenu = new MyContextMenu();
                    myContextMenu.setWithSelection(false);
                    myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_email"), menuEvent -> {
                        Map<String, Object> data = new HashMap<>();
                        // The email app is reached through a notification whose "serviceAction"
                        // entry holds the pressed address.
                        data.put("serviceAction", text.getText());
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_EMAIL_APP, data);
                        hideContextMenu();
                    });
                    myContextMenu.show(event.getScreenX(), event.getScreenY());
                }


            });
        }
        return textFlow;
    }

    /**
     * Does nothing when no menu has been opened. Otherwise it hides the menu if it is showing and
     * clears its items.
     */
    private void hideContextMenu() {
        if (null != myContextMenu) {
            if (myContextMenu.isShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.clear();
        }
    }

    /**
     * Measures the text wrapped at 150 pixels and adds 10 pixels. A text 32 pixels high gives 42.
     */
    private double getTextHeight(String textResult) {
        Text text = new Text(textResult);
        text.setWrappingWidth(150);
        double height = text.getBoundsInLocal().getHeight();
        height += 10;
        return height;
    }

    /**
     * Reads the contactInfo field, so initProfileViewer must have set it.
     */
    private boolean isNewContact() {
        return "".equals(contactInfo.getName()) || contactInfo.getStatus() == 0;
    }

    /**
     * Fixes the root to one width by setting both bounds. For example, 300 gives 305, the extra 5
     * being the right padding set in the constructor.
     */
    public void setMaxWidth(int defaultPanelWidth) {
        fx_scrollMainPane.setMaxWidth(defaultPanelWidth + 5);
        fx_scrollMainPane.setMinWidth(defaultPanelWidth + 5);
    }

    private void initObservable() {

    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (action.equals(IntentConstants.CONTACT_DATA_UPDATED)) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null && contactInfo.getUserID() != null) {
                if (this.contactInfo.getUserID() != null && this.contactInfo.getUserID().equals(contactInfo.getUserID())) {
                    ClientSingleton.getInstance().runLater(() -> {
                        initProfileViewer(contactInfo);
                    });
                }
            }
        }
    }
}
