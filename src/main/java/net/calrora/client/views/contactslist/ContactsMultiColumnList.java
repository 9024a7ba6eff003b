/*
 * Wraps the scrolled contact list in a rounded popup window. The setters only store options.
 * build() assembles the header, the list and the optional footer into one BorderPane, and show()
 * opens that pane in a popup through the connector's runLater. The picks live in the inherited
 * selectedContacts list. Every pick passes through onContactSelected, which can keep a single
 * selection and then refreshes which footer buttons are enabled. Closing always ends in hide(),
 * whether it comes from a footer button, the close handler, or Escape through hideStage. Call
 * build() before show(), because show() wraps rootPane.
 */
package net.calrora.client.views.contactslist;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.profiles.contactpane.IContactSelected;

import smile.cti.client.ContactInfo;

/**
 * Popup contact picker used for transfer, add participant, share and create chat. Configure it,
 * add its footer buttons, then build() and show().
 */
public class ContactsMultiColumnList extends ScrolledContactInfosList implements IHideStage {
    private static final String TAG = "ContactsMultiColumnList";

    private final boolean isAddToOpenedPopupList;
    private final List<MyLabelButton> buttons = new ArrayList<>();
    private BorderPane rootPane;
    private Pane header;
    private MyPopupWindow myPopupWindow;
    /**
     * The default handler only hides. Replacing it also changes what Escape does, because
     * hideStage calls this handler.
     */
    private EventHandler<MouseEvent> onCloseEvent = event -> hide();
    private ICallPanesVisibility iCallPanesVisibility;
    private boolean singleTouchSelection = false;
    private boolean withButtonSelection = false;
    private boolean isAlwaysOnTop = false;

    private ContactsMultiColumnList(List<ContactInfo> contactInfos, boolean isAddToOpenedPopupList) {
        super(contactInfos);
        this.isAddToOpenedPopupList = isAddToOpenedPopupList;
        // Registers itself as the hide target, so that Escape in the search field reaches
        // hideStage.
        setIHideStage(this);
    }

    public static ContactsMultiColumnList getInstance(List<ContactInfo> contactInfos, boolean isAddToOpenedPopupList) {
        return new ContactsMultiColumnList(contactInfos, isAddToOpenedPopupList);
    }

    public void setListTitle(String titleKey) {
        setTitle(titleKey);
    }

    public void setIContactSelected(IContactSelected iContactSelected) {
        setIChildContactSelected(iContactSelected);
    }

    public void setOnCloseEvent(EventHandler<MouseEvent> onCloseEvent) {
        this.onCloseEvent = onCloseEvent;
    }

    public void setICallPanesVisibility(ICallPanesVisibility iCallPanesVisibility) {
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    /**
     * Only one contact stays selected: a new pick clears the others.
     */
    public void setSingleTouchSelection(boolean singleTouchSelection) {
        this.singleTouchSelection = singleTouchSelection;
    }

    /**
     * The footer buttons are enabled only while a contact is selected.
     */
    public void setWithButtonSelection(boolean withButtonSelection) {
        this.withButtonSelection = withButtonSelection;
    }

    public void setAlwaysOnTop(boolean isAlwaysOnTop) {
        this.isAlwaysOnTop = isAlwaysOnTop;
    }

    public void setTextFieldPropertyListener(ChangeListener<String> listener) {
        getTextFieldWithSearch().addListener(listener);
    }

    public MyLabelButton addButton(String titleKey, EventHandler<MouseEvent> event) {
        return addButton(titleKey, event, true);
    }

    /**
     * isHideOnClick closes the list after the button's own handler.
     */
    public MyLabelButton addButton(String titleKey, EventHandler<MouseEvent> event, boolean isHideOnClick) {
        MyLabelButton myLabelButton = addButtonToFooter(titleKey, event);
        if (isHideOnClick) {
            myLabelButton.addMouseEventHandler(evt -> hide());
        }
        // The button is kept here so that updateButtons can enable or disable all footer buttons
        // together.
        buttons.add(myLabelButton);
        return myLabelButton;
    }

    public List<ContactInfo> getSelectedIds() {
        // Returns a copy, so the caller's list does not change when later picks change the
        // selection.
        return new ArrayList<>(selectedContacts);
    }

    @Override
    protected void onContactSelected(ContactInfo contactInfo, boolean isSelected) {
        if (isSelected && singleTouchSelection) {
            // Unmarks every other selected row on screen. Clearing the list next also drops picks
            // whose rows are hidden by the current search.
            getContactsList().stream().filter(pane -> pane.getContactInfo() != contactInfo && pane.isSelected())
                    .forEach(pane -> pane.makeSelected(false));
            selectedContacts.clear();
        }
        super.onContactSelected(contactInfo, isSelected);
        // Runs after the base update, so the enable check sees the new selection.
        updateButtons();
    }

    private void updateButtons() {
        if (withButtonSelection) {
            // Typed search text also counts, so a number can be used with nothing picked. For
            // example, an empty selection with the search text "123" leaves the buttons enabled.
            buttons.forEach(button -> button.setEnabled(!selectedContacts.isEmpty() || !getNumber().isEmpty()));
        }
    }

    public ContactsMultiColumnList build() {
        rootPane = new BorderPane();
        rootPane.setPadding(new Insets(20, 15, 20, 15));
        rootPane.setStyle("-fx-background-color: white;-fx-border-radius: 8 8 8 8;-fx-background-radius:" +
                " 8 8 8 8;-fx-background-insets: 4 4 4 4; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2)," +
                " 12, 0.0, 0, 8);");
        // Loads the rows and seeds the selection before updateButtons reads it.
        populateLists();
        header = getHeaderLine(onCloseEvent);
        rootPane.setTop(header);
        rootPane.setCenter(initComponents());
        HBox footer = getFooter();
        // With no added buttons the footer is null, so the bottom of the pane stays empty.
        if (footer != null) rootPane.setBottom(footer);
        // The width is the width of all columns, plus 30 for the 15 padding on each side, plus 25
        // when arrows are used. For example, two columns with arrows give 560 + 30 + 25 = 615.
        rootPane.setMaxWidth(getMaxPaneWidth() + 30 + (isSelectWithArrow() ? 25 : 0));
        // The height stays bound to the base class's maxPaneHeight, so calling setItemOnList after
        // build still resizes the popup.
        bindPane(rootPane);
        updateButtons();
        return this;
    }

    public void show() {
        show(null);
    }

    /**
     * Opens the popup owned by the given stage, or by the main window when it is null.
     */
    public void show(Stage stage) {
        ClientSingleton.getInstance().runLater(() -> {
            Window owner = stage != null ? stage : ClientSingleton.getInstance().getParentWindow();
            // myPopupWindow is set only here, so hide() called before this point leaves the window
            // untouched.
            myPopupWindow = MyPopupWindow.getNewInstance(rootPane, owner).initMotionListeners(header);
            if (isAddToOpenedPopupList) {
                // Registered before showing, so the window is already in the opened-popups list
                // while it is up.
                ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
            }
            if (isAlwaysOnTop) {
                myPopupWindow.setAlwaysOnTop(true);
            }
            ClientSingleton.toLog(TAG, "show");
            // showAndWait blocks the task that runs it until the popup closes.
            myPopupWindow.showAndWait();
        });
    }

    public void hide() {
        if (iCallPanesVisibility != null) {
            // Runs on every close path: footer buttons, the close handler and Escape.
            iCallPanesVisibility.setCallPanesUnVisible();
        }
        if (myPopupWindow != null) {
            myPopupWindow.hide();
        }
    }

    @Override
    public void hideStage() {
        // The event passed is null, so a replacement close handler must not read it.
        onCloseEvent.handle(null);
    }
}
