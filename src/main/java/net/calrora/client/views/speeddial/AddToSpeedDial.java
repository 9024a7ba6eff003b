/*
 * Shows a popup that lets the user store a contact or a typed number as a speed-dial entry through
 * the client connector. The constructor sets up the inherited contact list, builds the list view
 * into a shared BorderPane and schedules the popup on the FX thread. Picking a contact with
 * several numbers swaps the centre to a radio-button picker, and clicking the extra "new number"
 * row swaps it to a name and number form. The confirm handler chooses its branch from which of
 * these shared fields are filled, then setSpeedDialContact closes the popup and runs the server
 * call on the thread pool.
 */
package net.calrora.client.views.speeddial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.contactslist.IHideStage;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.profileedit.EditDataPaneBase;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.settings.MyRadioButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * Acts as its own contact-selection and hide-stage callback for the inherited list. The view
 * fields below record which screen is showing, and the confirm handler reads them to decide what
 * to save.
 */
public class AddToSpeedDial extends ScrolledContactInfosList implements IContactSelected,
        IHideStage {

    private final EventHandler<MouseEvent> onCloseEvent = (MouseEvent event) -> {
        hide();
    };

    /**
     * Clears the form fields and the picked-contact label so a later confirm cannot use values
     * from the previous screen, then rebuilds the list view.
     */
    private final EventHandler<MouseEvent> onBackEvent = (MouseEvent event) -> {
        editDataPaneVName = null;
        editDataPaneVNumber = null;
        contactName = null;
        buildList();
    };

    /**
     * One radio button per number row on the picker screen; each button's id holds the phone value
     * that confirm saves.
     */
    private final List<MyRadioButton> myRadioButtons = new ArrayList<>();
    private EditDataPaneBase editDataPaneVName;
    private EditDataPaneBase editDataPaneVNumber;
    private MyLabel contactName;

    /**
     * The form branch is tested first, so once buildCustomNumber has set both edit panes, any
     * radio buttons left from an earlier picker are ignored.
     */
    private final EventHandler<MouseEvent> onConfirmEvent = (MouseEvent event) -> {
        ClientSingleton.toLog(getClass().getSimpleName(), "myRadioButtons=" + myRadioButtons);
        if(editDataPaneVName != null && editDataPaneVNumber != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                final String number = editDataPaneVNumber.getText();
                // The typed number is looked up on the server, and a valid match's name replaces
                // the typed name; for example, typing "Home" with a number that belongs to a known
                // contact saves that contact's name instead.
                final ContactInfo contactInfo = clientConnector.findContactByPhoneNumber(number);
                setSpeedDialContact(contactInfo != null && contactInfo.isValid() ? contactInfo.toString() : editDataPaneVName.getText(), editDataPaneVNumber.getText());
            }
        );
        } else if (!myRadioButtons.isEmpty()) {
            // The lambda below cannot assign a local variable, so the selected id is held in an
            // AtomicReference; it starts as "" so nothing is saved when no button is selected.
            final AtomicReference<String> atomicReference = new AtomicReference<>("");
            myRadioButtons.forEach(myRadioButton -> {
                if(myRadioButton.isSelected()) {
                    atomicReference.set(myRadioButton.getId());
                }
            });
            ClientSingleton.toLog(getClass().getSimpleName(), "atomicReference=" + atomicReference);
            // An empty id means no row was selected, so the popup stays open and nothing is sent.
            if (!atomicReference.get().isEmpty()) {
                setSpeedDialContact(contactName.getText(), atomicReference.get());
            }
        }
    };

    private boolean singleTouchSelection = false;
    private ICallPanesVisibility iCallPanesVisibility;
    private final BorderPane rootPane;
    private MyPopupWindow myPopupWindow;
    private final boolean isAddToOpenedPopupList;
    private boolean isAlwaysOnTop;
    private Pane header;
    private StackPane mainBox;

    public AddToSpeedDial() {
        super(new ArrayList<>());
        super.setIChildContactSelected(this);
        super.setIHideStage(this);
        // Always true here, so onShow parents the popup to the client's main window and registers
        // it in the opened-popups list.
        this.isAddToOpenedPopupList = true;
        singleTouchSelection = true;
        setShowSelectLabels(true);
        // Sets 11 list items when the connector reports SIP trunks for SMS and 10 otherwise. This
        // calls get() on the Optional, so a client connector must already exist when the popup is
        // built.
        setItemOnList(!((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).getSIPTrunksForSMS().isEmpty() ? 11 : 10);
        addSpeedDialMode();
        setShowSelectLabels(true);
        setTitle("speed_dial_name_header");
        setColumnCount(1);
        setTitleOnTheTopLine(true);
        setWithMouseSelection(true);
        setSelectWithArrow(true);
        setWithSearchImage(true);
        // rootPane must be assigned before buildList, which binds the header, body and footer
        // widths to it; the extra pane is likewise set before the list is first built.
        rootPane = getRootPane();
        setExtraPane(getExtraPane());
        buildList();
        // Showing is only scheduled here, so the constructor returns before the popup window
        // exists.
        show();
    }

    /**
     * Refills the inherited lists, then rebuilds the header and body and binds their widths to the
     * root pane, so the pane is resized to the popup width.
     */
    private void buildList() {
        populateLists();
        // The old header's width binding is removed before it is replaced, so the discarded node
        // stops following the root pane's width.
        if (header != null) {
            header.prefWidthProperty().unbind();
        }
        header = getHeaderLine(onCloseEvent);
        header.prefWidthProperty().bind(rootPane.widthProperty());
        if (mainBox != null) {
            mainBox.prefWidthProperty().unbind();
        }
        mainBox = initComponents();
        mainBox.prefWidthProperty().bind(rootPane.widthProperty());
        super.bindPane(rootPane);
        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        final HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
        }
        setTextFieldWithSearchPrompt("speed_dial_number");
    }

    /**
     * Builds the number picker for a contact that has more than one phone number. It replaces the
     * top, centre and bottom of the shared root pane and adds a confirm button to the footer that
     * runs onConfirmEvent.
     */
    private void buildPhoneNumbers(final ContactInfo contactInfo) {
        header = getExtraHeader(onCloseEvent, null);
        header.prefWidthProperty().bind(rootPane.widthProperty());

        // This local shadows the mainBox field, so the field still refers to the body built by
        // buildList.
        final HBox mainBox = new HBox();
        final VBox editVBox = new VBox();
        editVBox.setAlignment(Pos.TOP_LEFT);
        editVBox.setPadding(new Insets(0, 0, 0, 20));
        mainBox.getChildren().add(editVBox);
        editVBox.prefWidthProperty().bind(mainBox.widthProperty().subtract(10));

        final MyLabel myLabelName = new MyLabel();
        myLabelName.setPadding(new Insets(0, 0, 0, 5));
        myLabelName.setText("profile_name");
        myLabelName.setLabelFontColor("#646a7e");
        myLabelName.setLabelFontSize(12);
        myLabelName.setLabelFontFamily("HelveticaNeue-Medium");

        final MyLabel myContactInfoName = new MyLabel();
        myContactInfoName.setPadding(new Insets(0, 0, 0, 5));
        myContactInfoName.setText(contactInfo.toString());
        myContactInfoName.setLabelFontColor("#252b40");
        myContactInfoName.setLabelFontSize(16);
        myContactInfoName.setLabelFontFamily("HelveticaNeue-Medium");

        // Kept in a field because the radio branch of onConfirmEvent reads this label's text as
        // the speed-dial name.
        this.contactName = new MyLabel();
        contactName.setPadding(new Insets(0, 0, 0, 5));
        contactName.setText(contactInfo.toString());
        contactName.setLabelFontColor("#646a7e");
        contactName.setLabelFontSize(12);
        contactName.setLabelFontFamily("HelveticaNeue-Medium");

        final MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(15, 0, 0, 0));
        myLabelNumber.setPadding(new Insets(0, 0, 0, 5));
        myLabelNumber.setText("speed_dial_phone_numbers");
        myLabelNumber.setLabelFontColor("#646a7e");
        myLabelNumber.setLabelFontSize(12);
        myLabelNumber.setLabelFontFamily("HelveticaNeue-Medium");
        editVBox.getChildren().addAll(myLabelName, contactName, myLabelNumber);

        final ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStylesheets().add("extracss/myscrollpane2.css");
        scrollPane.applyCss();
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        final VBox details = new VBox();
        scrollPane.setContent(details);
        details.prefWidthProperty().bind(scrollPane.widthProperty().subtract(5));
        // Cleared before rows are added so that getNumberHBox selects the first row created for
        // this contact.
        myRadioButtons.clear();
        // The "extension" property is used, falling back to "ext"; when either exists, its row is
        // added first and so starts selected.
        final Optional<String> ext = Optional.ofNullable((String)Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String)contactInfo.getProperty("ext")));
        ext.ifPresent(s -> {
            final HBox hBox1 = getNumberHBox(s, ClientSingleton.getInstance().getString("speed_dial_internal_number"));
            hBox1.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
            details.getChildren().add(hBox1);
        });
        // Each phone detail becomes one row, with its value as the saved number and its label as
        // the caption.
        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            final HBox hBox = getNumberHBox(detail.getValue().toString(), detail.getLabel());
            hBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
            details.getChildren().add(hBox);
        }
        editVBox.getChildren().add(scrollPane);

        mainBox.prefWidthProperty().bind(rootPane.widthProperty());
        VBox.setVgrow(mainBox, Priority.ALWAYS);
        // The footer button saves whichever row is selected; the wide value -1 is passed to
        // setButtonWidth.
        final MyLabelButton myLabelButton = addButtonToFooter("alert_dialog_title3", onConfirmEvent);
        myLabelButton.setButtonWidth(-1);
        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        final HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
            VBox.setMargin(footer, new Insets(0, 0, 20, 0));
            setMaxPaneHeight(getMaxPaneWidth() - 40);
        }
        super.bindPane(rootPane);
    }

    /**
     * Builds one selectable card. Callers pass the phone value first and its caption second: the
     * first argument becomes the radio id and the large lower text, and the second becomes the
     * small upper text.
     */
    private HBox getNumberHBox(final String contactType, final String number) {
        final HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color: white;-fx-border-radius: 8 8 8 8;-fx-background-radius:" +
                " 8 8 8 8;-fx-background-insets: 4 4 4 4; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2)," +
                " 12, 0.0, 0, 8);");
        hBox.setPadding(new Insets(10, 0, 10, 0));
        final HBox hBox1 = new HBox();
        HBox.setMargin(hBox1, new Insets(0, 15, 0, 15));
        hBox.prefHeightProperty().bind(hBox.heightProperty());
        final MyRadioButton myRadioButton = new MyRadioButton();
        myRadioButtons.add(myRadioButton);
        // Only the first button in the shared list starts selected, because the list size is 1
        // only right after the first add.
        myRadioButton.setSelected(myRadioButtons.size() == 1);
        hBox1.setAlignment(Pos.CENTER);
        hBox1.getChildren().add(myRadioButton);
        // Clears every button before selecting the clicked one, so exactly one row is selected at
        // a time.
        myRadioButton.setOnMouseClicked(event -> {
            myRadioButtons.forEach(myRadioButton1 -> myRadioButton1.setSelected(false));
            myRadioButton.setSelected(true);
        });
        myRadioButton.setId(contactType);
        final VBox vBox = new VBox();
        final MyLabel myLabelName = new MyLabel();
        VBox.setMargin(myLabelName, new Insets(9, 0, 0, 0));
        myLabelName.setText(number);
        myLabelName.setLabelFontColor("#646a7e");
        myLabelName.setLabelFontSize(11);
        myLabelName.setLabelFontFamily("HelveticaNeue");
        final MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(0, 0, 9, 0));
        myLabelNumber.setText(contactType);
        myLabelNumber.setLabelFontColor("#252b40");
        myLabelNumber.setLabelFontSize(14);
        myLabelNumber.setLabelFontFamily("HelveticaNeue");
        vBox.getChildren().addAll(myLabelName, myLabelNumber);
        hBox.getChildren().addAll(hBox1, vBox);
        return hBox;
    }

    /**
     * Replaces the root pane's content with a form for a new entry, with the number field
     * pre-filled with the text typed into the search field.
     */
    private void buildCustomNumber(String number) {
        header = getExtraHeader(onCloseEvent, null);
        header.prefWidthProperty().bind(rootPane.widthProperty());

        final HBox mainBox = new HBox();
        final VBox editVBox = new VBox();
        editVBox.setAlignment(Pos.CENTER_LEFT);
        editVBox.setPadding(new Insets(0, 0, 0, 20));
        mainBox.getChildren().add(editVBox);
        editVBox.prefWidthProperty().bind(mainBox.widthProperty().subtract(50));

        final MyLabel myLabelName = new MyLabel();
        myLabelName.setPadding(new Insets(0, 0, 0, 5));
        myLabelName.setText("profile_name");
        myLabelName.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL));
        myLabelName.setLabelFontSize(12);
        myLabelName.setLabelFontFamily("HelveticaNeue-Medium");

        // Once both edit panes are non-null, onConfirmEvent takes the form branch and saves the
        // text typed here.
        this.editDataPaneVName = new EditDataPaneV();
        editDataPaneVName.setUnderlineColor("#dce0ec");
        editDataPaneVName.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_name"));
        editDataPaneVName.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        editDataPaneVName.setLabelFontSize(16);
        editDataPaneVName.setLabelFontFamily("Arial");

        final MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(15, 0, 0, 0));
        myLabelNumber.setPadding(new Insets(0, 0, 0, 5));
        myLabelNumber.setText("speed_dial_phone_number");
        myLabelNumber.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL));
        myLabelNumber.setLabelFontSize(12);
        myLabelNumber.setLabelFontFamily("HelveticaNeue-Medium");

        this.editDataPaneVNumber = new EditDataPaneV();
        editDataPaneVNumber.setUnderlineColor("#dce0ec");
        editDataPaneVNumber.setPromptToEditField("speed_dial_name");
        editDataPaneVNumber.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        editDataPaneVNumber.setLabelFontFamily("Arial");
        editDataPaneVNumber.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_number"));
        editDataPaneVNumber.setLabelFontSize(16);
        // Pre-fills the field with the text taken from the search field when the extra row was
        // clicked; that text may be empty.
        editDataPaneVNumber.setTextToEditField(number);
        editVBox.getChildren().addAll(myLabelName, editDataPaneVName, myLabelNumber, editDataPaneVNumber);
        VBox.setMargin(editVBox, new Insets(0, 0, 15, 0));

        mainBox.prefWidthProperty().bind(rootPane.widthProperty());
        VBox.setVgrow(mainBox, Priority.ALWAYS);

        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        final MyLabelButton myLabelButton = addButtonToFooter("alert_dialog_title3", onConfirmEvent);
        myLabelButton.setButtonWidth(-1);
        final HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
            VBox.setMargin(footer, new Insets(0, 0, 20, 0));
            setMaxPaneHeight(getMaxPaneWidth() - 40);
        }
        super.bindPane(rootPane);
    }

    /**
     * runLater is used so that building and showing the popup happens on the FX thread, after the
     * constructor has finished.
     */
    private void show() {
        ClientSingleton.getInstance().runLater(this :: onShow);
    }

    private void onShow() {
        // Creates the popup from the shared root pane; initMotionListeners is passed the current
        // header.
        this.myPopupWindow = MyPopupWindow.getNewInstance(rootPane, isAddToOpenedPopupList ?
                ClientSingleton.getInstance().getParentWindow() : new Stage()).initMotionListeners(header);
        // Adds 25 to the width when arrow selection is on, which the constructor turns on.
        rootPane.setMaxWidth(getMaxPaneWidth() + (isSelectWithArrow() ? 25 : 0));
        setMaxPaneHeight(getMaxPaneHeight() + 15);
        if (isAddToOpenedPopupList) {
            ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        }
        if (this.isAlwaysOnTop) {
            myPopupWindow.setAlwaysOnTop(true);
        }
        myPopupWindow.showAndWait();
    }

    /**
     * myPopupWindow is only assigned in onShow, so hide needs onShow to have run already.
     */
    public void hide() {
        if (iCallPanesVisibility != null) {
            iCallPanesVisibility.setCallPanesUnVisible();
        }
        myPopupWindow.hide();
    }

    /**
     * Builds the "new number" row shown by the inherited list, with a chevron button. Hovering
     * applies the tab-cell theme and a hand cursor, and clicking opens the custom-number form.
     */
    private Pane getExtraPane() {
        final VBox extraPane = new VBox();

        final MyLabel labelBox = new MyLabel();
        VBox.setVgrow(labelBox, Priority.ALWAYS);
        labelBox.setText(ClientSingleton.getInstance().getString("speed_dial_new_number"));
        labelBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        labelBox.setLabelFontSize(14);
        labelBox.setLabelFontFamily("Arial");
        labelBox.setTextAlignment(Pos.CENTER_LEFT);
        labelBox.prefWidthProperty().bind(extraPane.widthProperty());
        labelBox.setLabelMarginLeft(10);
        extraPane.getChildren().add(labelBox);

        final MyLabel nameBox = new MyLabel();
        VBox.setVgrow(nameBox, Priority.ALWAYS);
        nameBox.setId("text");
        nameBox.setLabelMarginLeft(10);
        nameBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        nameBox.setLabelFontSize(14);
        nameBox.setLabelFontFamily("Arial");
        nameBox.setTextAlignment(Pos.BOTTOM_LEFT);
        nameBox.setAlignment(Pos.CENTER);
        nameBox.setMinHeight(30);
        nameBox.prefWidthProperty().bind(extraPane.widthProperty());
        final ImageButton imageButton = new ImageButton();
        imageButton.setBackgroundColor("transparent");
        nameBox.setOnMouseEntered(event -> {
            Theme.getInstance().applyTabCellTo(nameBox, true, false);
            ((Node)event.getSource()).setCursor(Cursor.HAND);
                }
        );
        nameBox.setOnMouseExited(event -> {
            Theme.getInstance().applyTabCellTo(nameBox, false, false);
            ((Node)event.getSource()).setCursor(Cursor.DEFAULT);
                }
        );
        HBox.setMargin(imageButton, new Insets(0, 5, 0, 0));
        imageButton.setSize(20, 20);
        imageButton.setImagePath("other/dark_chevron_right.png");
        nameBox.getChildren().add(imageButton);
        extraPane.getChildren().add(nameBox);
        extraPane.setAlignment(Pos.CENTER_LEFT);
        extraPane.setMaxHeight(50);
        extraPane.setMinHeight(50);

        // Registered as an event filter, so it runs in the capture phase and also fires when the
        // click lands on the chevron button. The typed number is read before clearNumber resets
        // the search field.
        nameBox.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->  {
            final String number = getNumber();
            clearNumber();
            buildCustomNumber(number);
        }
        );
        return extraPane;
    }

    /**
     * The root pane uses the same rounded white card and drop shadow as the number rows.
     */
    private BorderPane getRootPane() {
        final BorderPane vBox = new BorderPane();
        vBox.setPadding(new Insets(20, 15, 20,15));
        vBox.setStyle("-fx-background-color: white;-fx-border-radius: 8 8 8 8;-fx-background-radius:" +
                " 8 8 8 8;-fx-background-insets: 4 4 4 4; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2)," +
                " 12, 0.0, 0, 8);");
        return vBox;
    }

    /**
     * Deselection is ignored. With more than one number the picker screen opens; otherwise the
     * contact is saved right away with its only number.
     */
    @Override
    public void contactSelected(ContactInfo contactInfo, boolean isSelected) {
        if(isSelected) {
            final List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactSelected contactInfo="+contactInfo+" numbers="+numbers);
            if(numbers.size() > 1)
                buildPhoneNumbers(contactInfo);
            else
                setSpeedDialContact(contactInfo.toString(), numbers.get(0));
        }
    }

    /**
     * The popup is hidden and the loading pane shown on the FX thread. The server call runs on the
     * pool so the UI does not block. CONTACT_ADDED is sent with tab 5 only if the call returns. An
     * exception is printed and shown in an alert, and no notification follows.
     */
    private void setSpeedDialContact(final String name, final String number) {
        ClientSingleton.getInstance().runLater(() -> {
            hide();
            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " + name);
            }
        );
        // When the client has no connector, the pooled task does nothing and no request is sent.
        MyThreadPoolManager.getInstance().execute(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                final ContactInfo contactInfo;
                try {
                    contactInfo = clientConnector.setSpeedDialContact(name, number);
                    // Listeners for CONTACT_ADDED receive the server's returned contact under
                    // "contactInfo" and the int 5 under "tab".
                    final Map<String, Object> data = new HashMap<>();
                    data.put("contactInfo", contactInfo);
                    data.put("tab", 5);
                    ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_ADDED, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                }
            }
        ));
    }

    /**
     * Adds a footer button that runs the caller's handler and also closes the popup on the same
     * click.
     */
    public void addButton(final String buttonTitle, final EventHandler<MouseEvent> event) {
        addButtonToFooter(buttonTitle, event).addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> hide());
    }

    /**
     * The inherited list calls this to close the popup; it routes through hide so the call-pane
     * callback is also notified.
     */
    @Override
    public void hideStage() {
        hide();
    }
}
