/*
 * Shows one contact row with the contact's name, a red "DnD" badge and a presence icon, plus a
 * radio button while the contacts tab is in multi-selection mode. The constructor builds the
 * widgets and then calls bind, which also runs when the row is reused for another contact; update
 * and updateNewMessages refresh the same pieces. The presence icon appears only for contacts that
 * ClientSingleton reports as approved. compareTo orders rows by name, placing names that start
 * with a non-Latin character before Latin ones.
 */
package net.calrora.client.views.tabs.contacts.flow;

import java.text.Collator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;

import smile.cti.client.ContactInfo;

public class ContactCellView extends BaseCell implements Comparable<ContactInfo> {
    private StatesPane statesPane;
    private ContactInfo contactInfo;
    private Label fx_lbContactName;
    private Label fx_lbDndTitle;
    private final boolean isTitle2Style = false;
    private final IContactsTabActions iContactsTabActions;

    public ContactCellView(ITEM_MODE item_mode, IContactsTabActions iContactsTabActions, ContactInfo contactInfo) {
        this(item_mode, iContactsTabActions, contactInfo, null);
    }

    public ContactCellView(ITEM_MODE item_mode, IContactsTabActions iContactsTabActions, ContactInfo contactInfo, String style) {
        super(item_mode, iContactsTabActions, contactInfo);
        this.contactInfo = contactInfo;
        this.iContactsTabActions = iContactsTabActions;
        initContent();
        bind(contactInfo);
    }

    /**
     * In multi-selection mode the name colour shows whether the contact's user id is marked for
     * delete. Otherwise the radio button is hidden and the default text style applies.
     */
    public void bind(ContactInfo contactInfo) {
        super.setInfoCell(contactInfo);
        this.contactInfo = contactInfo;
        fx_lbContactName.setText(contactInfo.toString());
        setState();
        if (iContactsTabActions != null && iContactsTabActions.isMultiSelectionMode()) {
            addMyRadioButton(getMyRadioButtonAction());
            setRadioButtonVisibility(true);
            setTitlesStyle(iContactsTabActions.isMultiSelectionMode() && iContactsTabActions.isSelectedForDelete(getCellObjectId()));
        } else {
            setRadioButtonVisibility(false);
            setCellTextStyle(fx_lbContactName, false);
        }
    }

    @Override
    public ContactInfo getContactInfo() {
        return this.contactInfo;
    }

    /**
     * Returns at once if initContent has not made the badge yet. Hidden, the badge gets empty text
     * and zero width so it takes no room in the row; shown, its width is the measured width of
     * "DnD" plus 8 pixels for the rounded ends.
     */
    public void setDnDState(boolean visible) {
        if (fx_lbDndTitle == null) return;
        if (!visible) {
            fx_lbDndTitle.setText("");
            fx_lbDndTitle.setMaxWidth(0);
            fx_lbDndTitle.setPrefWidth(0);
        } else {
            double width = new Text("DnD").getLayoutBounds().getWidth() + 8;
            fx_lbDndTitle.setText("DnD");
            fx_lbDndTitle.setMaxWidth(width);
            fx_lbDndTitle.setPrefWidth(width);
        }
    }

    private void setState() {
        // For an unapproved contact both the icon and the badge are hidden. Approved contacts show
        // the badge only when the state is 3 and pass the state to the icon.
        if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
            setIvStateInvisible();
        } else {
            // state 3 is "do not disturb"
            setDnDState(contactInfo.getState() == 3);
            this.fx_lbDndTitle.setVisible(true);
            addStateView();
            statesPane.setState(contactInfo.getState());
        }
    }

    private void setIvStateInvisible() {
        addStateView();
        this.statesPane.setPaneVisibility(false);
        this.fx_lbDndTitle.setVisible(false);
    }

    private void addStateView() {
        // The icon is made and added once, so repeated setState calls reuse the same pane instead
        // of stacking new ones.
        if (this.statesPane == null) {
            this.statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
            addToIconView(this.statesPane);
        }
    }

    private void initContent() {
        HBox fx_lbContact = new HBox();
        fx_lbContact.setAlignment(Pos.CENTER_LEFT);

        fx_lbContactName = new Label();
        fx_lbContactName.setPrefHeight(25);
        fx_lbContact.getChildren().add(this.fx_lbContactName);

        fx_lbDndTitle = new Label();
        fx_lbDndTitle.setAlignment(Pos.CENTER);
        fx_lbDndTitle.setMinHeight(14);
        fx_lbDndTitle.setMaxHeight(14);
        fx_lbDndTitle.setFont(Font.font("Roboto", FontWeight.BOLD, 10));
        fx_lbDndTitle.setAlignment(Pos.CENTER);
        HBox.setMargin(fx_lbDndTitle, new Insets(0, 0, 0, 10));

        final int radius = 7;
        fx_lbDndTitle.setTextFill(Color.WHITE);
        fx_lbDndTitle.setStyle("-fx-background-color: #e65d5d;" +
                "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; " +
                "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");

        // Repeats the radio-button set-up from bind, but runs here only when a contact and tab
        // actions were supplied.
        if (contactInfo != null && iContactsTabActions != null && iContactsTabActions.isMultiSelectionMode()) {
            addMyRadioButton(getMyRadioButtonAction());
            setRadioButtonVisibility(true);
            setTitlesStyle(iContactsTabActions.isMultiSelectionMode() && iContactsTabActions.isSelectedForDelete(getCellObjectId()));
        } else {
            setCellTextStyle(fx_lbContactName, false);
        }
        addToContainerView(fx_lbContact);
        addToContainerView(fx_lbDndTitle);
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
    }

    private MyAction getMyRadioButtonAction() {
        return () -> {
            // Reports the inverse of the button's current selection to the tab and recolours the
            // name to match.
            boolean isSelect = !getMyRadioButton().isSelected();
            iContactsTabActions.selectCallCell(isSelect, getCellId());
            setTitlesStyle(isSelect);
        };
    }

    private void setTitlesStyle(boolean mode) {
        // isTitle2Style is fixed to false, so only the second pair applies: "#c2c5d2" when
        // selected and "#646a7e" otherwise.
        String sc = isTitle2Style ? (mode ? "#232430" : "#333644") : (mode ? "#c2c5d2" : "#646a7e");
        Color currentColor = Color.web(sc);
        this.fx_lbContactName.setTextFill(currentColor);

        setRadioButtonBorder(sc, mode);
    }

    public void setSelectContactCell() {
        setTitlesStyle(iContactsTabActions.isMultiSelectionMode() && iContactsTabActions.isSelectedForDelete(getCellObjectId()));
    }

    @Override
    public String getCellObjectId() {
        return ClientSingleton.getInstance().getUserID(this.contactInfo);
    }

    @Override
    public void update() {
        fx_lbContactName.setText(contactInfo.toString());
        setState();
    }

    private boolean isMember() {
        return (!(contactInfo.getState() == -1 || contactInfo.getStatus() == 3
                || contactInfo.getStatus() < 1 || contactInfo.getStatus() > 5)) || contactInfo.isAdmin();
    }

    private boolean isLatin(String str) {
        char c = str.charAt(0);
        // A name counts as Latin when its first character is an ASCII letter or falls in the range
        // '!' to '9', which covers digits and some punctuation. An empty name makes charAt throw
        // StringIndexOutOfBoundsException.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '!' && c <= '9');
    }

    private final Collator usCollator = Collator.getInstance();

    @Override
    public int compareTo(ContactInfo contactInfo2) {
        // Primary strength ignores case and accents, so "anna" and "Anna" compare as 0. A Latin
        // name against a non-Latin one returns 1, so "Bob" sorts after a name starting with a
        // Cyrillic letter.
        usCollator.setStrength(Collator.PRIMARY);
        if (isLatin(this.contactInfo.toString()) && !isLatin(contactInfo2.toString())) {
            return 1;
        } else if (!isLatin(this.contactInfo.toString()) && isLatin(contactInfo2.toString()))
            return -1;
        else
            return (usCollator.compare(this.contactInfo.toString(), contactInfo2.toString()));
    }

    @Override
    public String toString() {
        return contactInfo.toString();
    }

    @Override
    public void updateNewMessages() {
        // Re-adds the radio button each time and shows it only in multi-selection mode. Outside
        // that mode the name falls back to the unselected colour.
        setState();
        addMyRadioButton(getMyRadioButtonAction());
        setRadioButtonVisibility(iContactsTabActions.isMultiSelectionMode());
        if (!iContactsTabActions.isMultiSelectionMode()) {
            setTitlesStyle(false);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
