/*
 * Builds one row of a profile list, showing either a contact or a plain text label, configured by
 * chained setters and then laid out by build(). Most setters only store flags such as avatar,
 * state, arrow or minus icon, so they must be called before build(), which reads them to create
 * the avatar and state stack, the name label with a DnD badge and an optional trailing icon. A
 * click filter toggles selection on contact rows and reports it through IContactSelected.
 * setPaneStyle drives the theme highlight and the minus icon from the selected flag or the hover
 * state. setWithMouseSelection adds hover handlers only if setLabel has already supplied a
 * contact.
 */
package net.calrora.client.views.profiles.contactpane;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.statespane.StatesPane;

import smile.cti.client.ContactInfo;

/**
 * An HBox whose children, in order, are the avatar and state stack (contact rows with state only),
 * the growing name pane, and an optional trailing icon.
 */
public class ContactInfoPane extends HBox {
    /**
     * Minimum height in pixels for the row, the avatar stack, the state box and the name pane;
     * only build() reads it, so a change after build() has no effect.
     */
    public int itemPaneHeight = 25;
    private Label fx_lbDndTitle;
    /**
     * Background color given to the arrow or minus icon when build() creates it.
     */
    private String defaultSelectColor = "transparent";
    /**
     * When true, which is the default, a click on a contact row toggles its selection; false turns
     * click selection off.
     */
    private boolean preventSelection = true;
    private boolean isWithMouseSelection = false;
    private boolean isSelectWithArrow = false;
    private boolean isWithMinusImage = false;
    private int paneWidth;
    private ImageButton myImageView;
    private Pane addAfterText;
    private Label textLabel;
    private final SimpleStringProperty defaultTextFontColor = new SimpleStringProperty("#646a7e");
    private final SimpleBooleanProperty textFontStyle = new SimpleBooleanProperty(false);
    /**
     * Hover filter added by setWithMouseSelection: it shows the hand cursor, reveals the trailing
     * icon and highlights the row.
     */
    private final EventHandler<MouseEvent> enteredEvent = event -> {
        setCursor(Cursor.HAND);
        if (isWithMouseSelection && myImageView != null)
            myImageView.setVisible(true);
        setPaneStyle(true);
    };
    /**
     * On leaving, the row falls back to the highlight for its current selection, so a selected row
     * stays highlighted.
     */
    private final EventHandler<MouseEvent> exitedEvent = event -> {
        setCursor(Cursor.DEFAULT);
        if (isWithMouseSelection && myImageView != null)
            myImageView.setVisible(false);
        setPaneStyle(this.isSelected);
    };
    private HBox contactNamePane;
    private StatesPane statesPane;
    private IContactSelected iContactSelected;
    private ContactInfo contactInfo;
    private String label = "";
    private boolean withState = true;
    private boolean withAvatar = false;
    /**
     * Selection flag shared by build(), the hover exit, the click filter and the setters.
     */
    private boolean isSelected = false;

    public ContactInfoPane setIContactSelected(IContactSelected iContactSelected) {
        this.iContactSelected = iContactSelected;
        return this;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Takes either a ContactInfo, which makes this a contact row, or a String; any other type
     * fails the String cast with a ClassCastException.
     */
    public ContactInfoPane setLabel(Object label) {
        if (label instanceof ContactInfo) {
            contactInfo = (ContactInfo) label;
            // The node id is the contact's user ID, or its hashCode when the user ID is null.
            setId(ClientSingleton.getInstance().getUserID(contactInfo) == null ? String.valueOf(contactInfo.hashCode()) : ClientSingleton.getInstance().getUserID(contactInfo));
        } else {
            this.label = (String) label;
            setId(label.toString());
        }

        return this;
    }

    public ContactInfoPane setWithState(boolean withState) {
        this.withState = withState;
        return this;
    }

    public ContactInfoPane setDefaultTextFontColor(String color) {
        defaultTextFontColor.set(color);
        return this;
    }

    public void setTextFontStyle(boolean textFontStyle) {
        this.textFontStyle.set(textFontStyle);
    }

    public ContactInfoPane setItemPaneHeight(int itemPaneHeight) {
        this.itemPaneHeight = itemPaneHeight;
        return this;
    }

    /**
     * Only stored; build() appends it at the end of the name pane, after the badge.
     */
    public void setAddAfterText(Pane addAfterText) {
        this.addAfterText = addAfterText;
    }

    /**
     * Needs build() to have created contactNamePane whenever an extra pane is set.
     */
    public void removeAddAfterText() {
        if (addAfterText != null) {
            contactNamePane.getChildren().remove(addAfterText);
            addAfterText = null;
        }
    }

    /**
     * Inserts at index 1, straight after the name label and before the badge; it does nothing if
     * an extra pane is already set, and needs build() to have run.
     */
    public void addAfterText(Pane addAfterText) {
        if (this.addAfterText == null) {
            this.addAfterText = addAfterText;
            contactNamePane.getChildren().add(1, this.addAfterText);
        }
    }

    private int getPaneWidth() {
        return paneWidth;
    }

    public void setPaneWidth(int paneWidth) {
        this.paneWidth = paneWidth;
    }
    public void makeSelected() {
        makeSelected(true);
    }
    /**
     * Sets the flag and restyles at once, but does not call the listener, unlike a click, which
     * goes through setSelectedPane.
     */
    public void makeSelected(boolean selected) {
        isSelected = selected;
        setPaneStyle(isSelected);
    }
    public ContactInfoPane setWithAvatar(boolean withAvatar) {
        this.withAvatar = withAvatar;
        return this;
    }

    public ContactInfoPane setPreventSelection(boolean preventSelection) {
        this.preventSelection = preventSelection;
        return this;
    }

    /**
     * The click filter is added here, before any setter runs, and checks contactInfo and
     * preventSelection only when a click arrives, so text rows ignore clicks.
     */
    private ContactInfoPane() {
        this.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (contactInfo != null && preventSelection) {
                // Flips the state: a selected row becomes unselected on the next click, then the
                // new state is styled and reported.
                isSelected = !isSelected;
                setSelectedPane(isSelected);
            }
        });

    }

    private void setLabelStyle() {
        if (textLabel != null) {
            if (contactInfo != null && label != null && label.contains("You")) {
                textLabel.setStyle("-fx-text-fill: " + defaultTextFontColor.get() + ";" +
                        "    -fx-font-family: \"HelveticaNeue\";" +
                        "    -fx-font-size: 12px;" +
                        (!textFontStyle.get() ? "" : "    -fx-font-weight: bold;") +
                        "    -fx-line-height: 1.19;");
            } else {
                textLabel.setStyle("-fx-text-fill: " + defaultTextFontColor.get() + ";" +
                        "    -fx-font-family: \"HelveticaNeue\";" +
                        "    -fx-font-size: 14px;" +
                        (label != null && label.length() > 1 ? "" : "    -fx-font-weight: bold;") +
                        "    -fx-line-height: 1.19;");
            }
        }
    }

    /**
     * Restyles without changing isSelected, then passes contactInfo and the given state to the
     * listener if one is set.
     */
    public void setSelectedPane(boolean isSelected) {
        this.setPaneStyle(isSelected);
        if (iContactSelected != null) {
            iContactSelected.contactSelected(contactInfo, isSelected);
        }
    }

    /**
     * Adds another click filter next to the toggle filter from the constructor; both run on each
     * click.
     */
    public ContactInfoPane addEventFilter(EventHandler<MouseEvent> event) {
        this.addEventFilter(MouseEvent.MOUSE_CLICKED, event);
        return this;
    }

    public static ContactInfoPane getInstance() {
        return new ContactInfoPane();
    }

    public static ContactInfoPane getInstance(ContactInfo contactInfo, boolean withCheckBox) {
        return  new ContactInfoPane();
    }


    /**
     * Lays the row out from the flags stored so far; each call adds a new set of children to the
     * row.
     */
    public ContactInfoPane build() {
        this.setAlignment(Pos.CENTER_LEFT);
        this.setMinHeight(itemPaneHeight);

        StackPane contactAvatarPane = new StackPane();
        contactAvatarPane.setAlignment(Pos.CENTER);
        contactAvatarPane.setMaxWidth(40);
        contactAvatarPane.setMinHeight(itemPaneHeight);
        // The avatar is created only when requested; the 4px top inset moves the stack down.
        if (withAvatar) {
            Pane avatarPane = AvatarPane.getInstance(contactInfo, 32, "#f1f2f5", 16, false);
            HBox.setMargin(contactAvatarPane, new Insets(4, 0, 0, 0));
            contactAvatarPane.getChildren().add(avatarPane);
        }

        // Only contact rows get a state icon and a badge; text rows get just a label with a 10px
        // left inset.
        if (contactInfo != null) {
            textLabel = new Label();
            // The state icon sits in a box of at most 40px inside the avatar stack, centred in a
            // box at least 26px wide when there is no avatar.
            if (withState) {
                HBox labelPane = new HBox();
                labelPane.setMaxWidth(40);
                labelPane.setMinHeight(itemPaneHeight);
                labelPane.setStyle("-fx_background-color:transparent;");

                statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
                if (withAvatar) {
                    HBox.setMargin(statesPane, new Insets(0, 20, 20, 25));
                } else {
                    labelPane.setMinWidth(26);
                    labelPane.setAlignment(Pos.CENTER);
                }
                labelPane.getChildren().add(statesPane);
                contactAvatarPane.getChildren().add(labelPane);
                // The avatar stack is added to the row only here, so a contact row built with
                // withState false shows no avatar even when withAvatar is true.
                this.getChildren().add(contactAvatarPane);
            } else {
                // Without a state icon the label gets 20px on both sides instead.
                HBox.setMargin(textLabel, new Insets(0, 20, 0, 20));
            }

            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, textLabel);

        } else {
            textLabel = new Label();
            HBox.setMargin(textLabel, new Insets(0, 0, 0, 10));
        }
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, textLabel);

        // The AtomicReference lets the lambda hand back the text; if no client connector is
        // present it stays null and the label gets null text.
        AtomicReference<String> strLabel = new AtomicReference<>();
        if (contactInfo != null)
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // The signed-in user's own row reads as the localized you_message string followed
                // by the contact in parentheses.
                if (clientConnector.getUserId().equals(contactInfo.getUserID())) {
                    strLabel.set(ClientSingleton.getInstance().getString("you_message") + " (" + contactInfo + ")");
                } else
                    strLabel.set(contactInfo.toString());
            });
        // Text rows get two spaces appended to their label.
        String stringLabel = contactInfo != null ? strLabel.get() : label + "  ";
        textLabel.setText(stringLabel);
        contactNamePane = new HBox();
        HBox.setHgrow(contactNamePane, Priority.ALWAYS);
        contactNamePane.setAlignment(Pos.CENTER_LEFT);
        contactNamePane.setMinHeight(itemPaneHeight);
        contactNamePane.getChildren().add(textLabel);

        if (contactInfo != null) {

            // center text
            fx_lbDndTitle = new Label();
            fx_lbDndTitle.setAlignment(Pos.CENTER);
            fx_lbDndTitle.setMinHeight(14);
            fx_lbDndTitle.setMaxHeight(14);

            fx_lbDndTitle.setFont(Font.font("Roboto", FontWeight.BOLD, 10));
            fx_lbDndTitle.setAlignment(Pos.CENTER);
            HBox.setMargin(fx_lbDndTitle, new Insets(0, 0, 0, 10));
            int radius = 7;

            fx_lbDndTitle.setTextFill(Color.WHITE);
            fx_lbDndTitle.setStyle("-fx-background-color: #e65d5d;" +
                    "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; " +
                    "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");
            contactNamePane.getChildren().add(fx_lbDndTitle);

            // Must run after the badge is created, because setState dereferences fx_lbDndTitle.
            setState();
        }
        if (addAfterText != null) {
            contactNamePane.getChildren().add(addAfterText);
        }
        // Holds the name pane to the row's width through both the preferred and maximum widths.
        contactNamePane.prefWidthProperty().bind(widthProperty());
        contactNamePane.maxWidthProperty().bind(widthProperty());

        HBox.setHgrow(textLabel, Priority.ALWAYS);
        this.getChildren().add(contactNamePane);
        if (contactInfo != null) {
            // The arrow wins when both flags are set; either icon starts hidden and appears on
            // hover, and the minus icon also appears when the row is selected.
            if (isSelectWithArrow) {
                myImageView = new ImageButton();
                myImageView.setSize(20, 20);
                myImageView.setImagePath("other/dark_chevron_right.png");
                myImageView.setBackgroundColor(defaultSelectColor);
                HBox.setMargin(myImageView, new Insets(0, 5, 0, 0));
                myImageView.setVisible(false);
                getChildren().add(myImageView);
            } else if (isWithMinusImage) {
                myImageView = new ImageButton();
                myImageView.setSize(15, 15);
                myImageView.setImagePath("profiles/profile_minus.png");
                myImageView.setBackgroundColor(defaultSelectColor);
                HBox.setMargin(myImageView, new Insets(0, 5, 0, 0));
                myImageView.setVisible(false);
                getChildren().add(myImageView);
            }
        }
        // Adds a 3px margin above and below when the row sits in a VBox.
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
        // Applies the first highlight, so a row marked by setSelected before build() shows as
        // selected.
        setPaneStyle(isSelected);
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Changes only the flag; the style follows on build(), a hover exit or makeSelected.
     */
    public ContactInfoPane setSelected(boolean selected) {
        isSelected = selected;
        return this;
    }

    /**
     * Uses MOUSE_PRESSED, so this handler runs before the MOUSE_CLICKED toggle of the same click.
     */
    public ContactInfoPane setSelectionListener(EventHandler<MouseEvent> handler) {
        this.addEventFilter(MouseEvent.MOUSE_PRESSED, handler);
        return this;
    }

    /**
     * The hover filters are added only when contactInfo is already set, so setLabel must come
     * first.
     */
    public ContactInfoPane setWithMouseSelection(boolean withMouseSelection) {
        isWithMouseSelection = withMouseSelection;
        if (isWithMouseSelection && contactInfo != null) {
            this.addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEvent);
            this.addEventFilter(MouseEvent.MOUSE_EXITED, exitedEvent);
        }
        return this;
    }

    public ContactInfoPane setSelectWithArrow(boolean selectWithArrow) {
        isSelectWithArrow = selectWithArrow;
        return this;
    }

    public ContactInfoPane setWithMinusImage(boolean withMinusImage) {
        isWithMinusImage = withMinusImage;
        return this;
    }

    /**
     * Reads the state from contactInfo on each call and needs build() to have created the badge.
     * Unapproved contacts hide the state icon and the badge; approved ones keep the badge visible,
     * sized by setDnDState, and pass the raw state to the icon.
     */
    public void setState() {
        if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
            if (statesPane != null)
                statesPane.setPaneVisibility(false);
            fx_lbDndTitle.setVisible(false);
        } else {
            // state 3 is "do not disturb"
            setDnDState(contactInfo.getState() == 3);
            fx_lbDndTitle.setVisible(true);
            if (statesPane != null)
                statesPane.setState(contactInfo.getState());
        }
    }

    private void setDnDState(boolean visible) {
        if (fx_lbDndTitle == null) return;
        // Hiding empties the badge and sets its widths to zero instead of making it invisible, so
        // setState can leave it visible without it taking space.
        if (!visible) {
            fx_lbDndTitle.setText("");
            fx_lbDndTitle.setMaxWidth(0);
            fx_lbDndTitle.setPrefWidth(0);
        } else {
            // The width is the measured text width plus 8px; for example, text 20px wide gives a
            // badge 28px wide.
            double width = new Text("DnD").getLayoutBounds().getWidth() + 8;
            fx_lbDndTitle.setText("DnD");
            fx_lbDndTitle.setMaxWidth(width);
            fx_lbDndTitle.setPrefWidth(width);
        }

    }

    public ContactInfoPane setDefaultSelectColor(String defaultSelectColor) {
        this.defaultSelectColor = defaultSelectColor;
        return this;
    }

    /**
     * The theme applies the highlight, and the minus icon follows the same mode, so it shows on
     * selected or hovered rows.
     */
    private void setPaneStyle(boolean mode) {
        Theme.getInstance().applyTabCellTo(this, mode, false);
        if (isWithMinusImage && myImageView != null) {
            myImageView.setVisible(mode);
        }
    }
}
