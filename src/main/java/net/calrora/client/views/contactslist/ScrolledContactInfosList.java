/*
 * Keeps three lists in step. allContacts holds the connector's contacts after the mode filters,
 * contactsList holds the rows built for the current search, and selectedContacts holds the picks,
 * matched by reference or by user id. populateLists loads allContacts and seeds the picks.
 * fillGrid turns the search-filtered subset into rows placed row by row across the columns. Each
 * row click comes back through onContactSelected, which updates the picks and tells the child
 * listener. Options must be set before populateLists and the pane builders run, because those read
 * them once. The height follows maxPaneHeight, which bindPane ties to the caller's root pane.
 */
package net.calrora.client.views.contactslist;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.contactpane.IOnLoad;
import net.calrora.client.views.tabs.UpdateLists;

import smile.cti.client.ContactInfo;

/**
 * A searchable list of contact rows laid out in columns. Subclasses build their own root pane
 * from getHeaderLine/initComponents/getFooter and show it in a popup. The search text filters
 * the rows and is also offered as a number through the extra pane.
 */
public class ScrolledContactInfosList {
    private static final String TAG = "ScrolledContactInfosList";
    /**
     * Total width is columnCount times this value, so it sets both the grid width and the popup
     * width.
     */
    private static final int COLUMN_WIDTH = 280;
    /**
     * Used only to size the pane in setItemOnList.
     */
    private static final int ROW_HEIGHT = 31;

    private final List<ContactInfo> contactInfos;
    /**
     * Protected so that subclasses can read the picks. onContactSelected keeps at most one entry
     * for each user id.
     */
    protected final List<ContactInfo> selectedContacts = new ArrayList<>();
    private final List<ContactInfoPane> contactsList = new ArrayList<>();
    /**
     * Replaced, not cleared, on each populateLists. It stays empty when no client connector is
     * present.
     */
    private List<ContactInfo> allContacts = new ArrayList<>();
    /**
     * A property rather than an int, so any pane bound through bindPane resizes when the value
     * changes.
     */
    private final SimpleDoubleProperty maxPaneHeight = new SimpleDoubleProperty(0);
    private final TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
    private final GridPane gridPane = new GridPane();
    private final VBox listBox = new VBox();
    private HBox footer;
    private Pane extraPane;
    private String title;
    private int columnCount = 2;
    /**
     * Only the value 1 narrows the list to users. Any other value lists everyone.
     */
    private int showOnlyUsers = 0;
    private boolean withoutUsers = false;
    private boolean isSpeedDialMode = false;
    private boolean transferMode = false;
    private boolean showSelectLabels = false;
    private boolean titleOnTheTopLine = false;
    private boolean withMouseSelection = false;
    private boolean selectWithArrow = false;
    private boolean withMinusImage = true;
    private IContactSelected iChildContactSelected;
    private IContactListChanged iContactListChanged;
    private IHideStage iHideStage;
    private IOnLoad iOnLoad;

    /**
     * The given contacts count as chosen already: they are preselected, or left out in transfer
     * mode.
     */
    public ScrolledContactInfosList(List<ContactInfo> contactInfos) {
        // The list is copied, so later changes to the caller's list do not change which contacts
        // count as chosen. A null list counts as empty.
        this.contactInfos = contactInfos != null ? new ArrayList<>(contactInfos) : new ArrayList<>();
        // Default size: 10 rows give 120 + 10 * 31 = 430.
        setItemOnList(10);
        textFieldWithSearch.setPromptText("search_or_call");
        textFieldWithSearch.setOnKeyPressedHandler(event -> {
            // Escape closes the stage only when a hide target was registered. Other keys pass
            // through.
            if (event.getCode() == KeyCode.ESCAPE && iHideStage != null) iHideStage.hideStage();
        });
        textFieldWithSearch.addListener((observableValue, oldValue, newValue) -> {
            // Updates the extra pane first, then the rows, then tells the listener, so a listener
            // that marks rows again finds the new ones.
            updateExtraPane();
            fillGrid();
            if (iContactListChanged != null) iContactListChanged.contactListChanged();
        });
    }

    /**
     * Reads the contacts from the connector, as far as the two contacts tabs list them (no features
     * or speed-dial entries), and builds the rows. A pure speed-dial or transfer list keeps
     * only contacts that have a number.
     */
    protected void populateLists() {
        // In transfer mode the given contacts are left out instead of preselected, and earlier
        // picks are kept rather than reset.
        if (!isTransferMode()) {
            selectedContacts.clear();
            selectedContacts.addAll(contactInfos);
        }
        allContacts = new ArrayList<>();
        if (ClientSingleton.getInstance().getClientConnector().isPresent()) {
            // Keeps contacts that either contacts filter accepts, drops the given ones in transfer
            // mode, applies the two user filters, and in speed-dial or transfer mode keeps only
            // contacts with phone entries. The result is sorted in ContactInfo's natural order.
            allContacts = ClientSingleton.getInstance().getContactInfoStream()
                    .filter(contactInfo -> UpdateLists.getAutorizedContacts().test(contactInfo)
                            || UpdateLists.getNotAutorizedContacts().test(contactInfo))
                    .filter(contactInfo -> !(isTransferMode() && isInList(contactInfos, contactInfo)))
                    .filter(contactInfo -> showOnlyUsers != 1 || contactInfo.isUser())
                    .filter(contactInfo -> !withoutUsers || !contactInfo.isUser())
                    .filter(contactInfo -> !(isSpeedDialMode || isTransferMode())
                            || !ClientSingleton.getInstance().getPhonesListForMenu(contactInfo).isEmpty())
                    .sorted()
                    .collect(Collectors.toList());
        }
        ClientSingleton.toLog(TAG, "populateLists size=" + allContacts.size());
        fillGrid();
        // Fires after the rows exist, so the listener can mark them.
        if (iOnLoad != null) iOnLoad.listUpdated();
    }

    private boolean isInList(List<ContactInfo> list, ContactInfo contactInfo) {
        String userId = ClientSingleton.getInstance().getUserID(contactInfo);
        // Matches by reference, or by an equal user id that is not null. A contact with no user id
        // matches only itself.
        return list.stream().anyMatch(c -> c == contactInfo
                || userId != null && userId.equals(ClientSingleton.getInstance().getUserID(c)));
    }

    /**
     * Rebuilds the rows for the current search text. After a search change the list-changed
     * listener marks its choices again; after populateLists the load listener does.
     */
    private void fillGrid() {
        // Both the row list and the grid start empty, so rows from an earlier search do not
        // remain.
        contactsList.clear();
        gridPane.getChildren().clear();
        // The connector narrows allContacts by the trimmed search text.
        List<ContactInfo> list = ClientSingleton.getInstance().getContactInfoList(allContacts, getNumber());
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contactInfo = list.get(i);
            ContactInfoPane contactInfoPane = ContactInfoPane.getInstance()
                    .setLabel(contactInfo)
                    .setSelectWithArrow(selectWithArrow)
                    .setWithMinusImage(withMinusImage && !selectWithArrow)
                    .setSelected(isInList(selectedContacts, contactInfo))
                    .setIContactSelected(this::onContactSelected)
                    .setWithMouseSelection(withMouseSelection)
                    .build();
            // Rows are 270 wide, 10 less than the column, which leaves room for the grid's 10
            // horizontal gap.
            contactInfoPane.setPrefWidth(COLUMN_WIDTH - 10);
            contactInfoPane.setMaxWidth(COLUMN_WIDTH - 10);
            contactsList.add(contactInfoPane);
            // Places rows row by row. With 2 columns, item 5 goes to column 1 of row 2, and item 4
            // to column 0 of row 2.
            gridPane.add(contactInfoPane, i % columnCount, i / columnCount);
        }
    }

    protected void onContactSelected(ContactInfo contactInfo, boolean isSelected) {
        // Removes any entry for the same contact, by reference or by user id, before adding again.
        // Picking twice therefore never duplicates an entry, and unpicking a different object with
        // the same user id still removes it.
        selectedContacts.removeIf(c -> c == contactInfo || ClientSingleton.getInstance().getUserID(c) != null
                && ClientSingleton.getInstance().getUserID(c).equals(ClientSingleton.getInstance().getUserID(contactInfo)));
        if (isSelected) selectedContacts.add(contactInfo);
        // The child listener hears every change, including those made from code through
        // selectContactInfoPane.
        if (iChildContactSelected != null) iChildContactSelected.contactSelected(contactInfo, isSelected);
    }

    public List<ContactInfoPane> getContactsList() {
        return contactsList;
    }

    /**
     * Selects the row of the contact as a click would; false when the contact has no row.
     */
    protected boolean selectContactInfoPane(ContactInfo contactInfo) {
        return setContactInfoPaneSelected(contactInfo, true);
    }

    /**
     * Clears the row's mark without telling the listener, whose caller removes its entry itself.
     */
    protected void unselectContactInfoPane(ContactInfo contactInfo) {
        IContactSelected listener = iChildContactSelected;
        // Restored right after the change, so later clicks still reach the listener.
        iChildContactSelected = null;
        setContactInfoPaneSelected(contactInfo, false);
        iChildContactSelected = listener;
    }

    private boolean setContactInfoPaneSelected(ContactInfo contactInfo, boolean isSelected) {
        // The key is the user id, or the contact's hash code as text when it has none. It is
        // compared with each row's getId().
        String id = ClientSingleton.getInstance().getUserID(contactInfo) == null ?
                String.valueOf(contactInfo.hashCode()) : ClientSingleton.getInstance().getUserID(contactInfo);
        // Only rows of the current search are checked, so a contact filtered out by the search
        // returns false and its pick is left unchanged.
        for (ContactInfoPane contactInfoPane : contactsList) {
            if (id.equals(contactInfoPane.getId())) {
                contactInfoPane.makeSelected(isSelected);
                // Changes both the row's mark and the pick list. Only the first matching row is
                // changed.
                onContactSelected(contactInfoPane.getContactInfo(), isSelected);
                return true;
            }
        }
        return false;
    }

    /**
     * The list itself, with the extra pane above it while the search field holds text.
     */
    protected StackPane initComponents() {
        ScrollPane scrollPane = new ScrollPane(gridPane);
        scrollPane.getStylesheets().add("extracss/myscrollpane2.css");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        gridPane.setHgap(10);
        // Cleared first, so building the components again does not stack a second scroll pane.
        listBox.getChildren().clear();
        if (extraPane != null) listBox.getChildren().add(extraPane);
        listBox.getChildren().add(scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        // Sets the extra pane's visibility for any text already typed.
        updateExtraPane();
        StackPane stackPane = new StackPane(listBox);
        // Keeps the list at least as wide as all its columns.
        stackPane.setMinWidth(getMaxPaneWidth());
        VBox.setVgrow(stackPane, Priority.ALWAYS);
        return stackPane;
    }

    private void updateExtraPane() {
        if (extraPane == null) return;
        // Managed follows visible, so the hidden pane takes no space in the list box.
        boolean visible = showSelectLabels && !getNumber().isEmpty();
        extraPane.setVisible(visible);
        extraPane.setManaged(visible);
        // Copies the search text into a MyLabel child with the id "text", if there is one.
        Node node = extraPane.lookup("#text");
        if (node instanceof MyLabel) ((MyLabel) node).setText(getNumber());
    }

    /**
     * Title line with the close button (when onCloseEvent is given), then the search field. A
     * title not on the top line goes under the search field.
     */
    protected Pane getHeaderLine(EventHandler<MouseEvent> onCloseEvent) {
        VBox header = new VBox(10);
        // The title line is needed when the title belongs on top or a close button is wanted. When
        // the title does not belong on top, getTitleLine blanks the label.
        if ((title != null && titleOnTheTopLine) || onCloseEvent != null) header.getChildren().add(getTitleLine(null, onCloseEvent));
        textFieldWithSearch.setTextWidth(getMaxPaneWidth());
        header.getChildren().add(textFieldWithSearch);
        if (title != null && !titleOnTheTopLine) header.getChildren().add(getTitleLabel());
        // The bottom margin of 10 goes on whichever node ended up last: the title label or the
        // search field.
        VBox.setMargin(header.getChildren().get(header.getChildren().size() - 1), new Insets(0, 0, 10, 0));
        return header;
    }

    private Label getTitleLabel() {
        // The title holds a string key that is looked up when the label is built. Without a title
        // the label is empty.
        Label label = new Label(title != null ? ClientSingleton.getInstance().getString(title) : "");
        label.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, label);
        return label;
    }

    /**
     * Header of a sub-screen: back arrow (when onBackEvent is given), title and close button.
     */
    protected Pane getExtraHeader(EventHandler<MouseEvent> onCloseEvent, EventHandler<MouseEvent> onBackEvent) {
        VBox header = new VBox(getTitleLine(onBackEvent, onCloseEvent));
        VBox.setMargin(header.getChildren().get(0), new Insets(0, 0, 10, 0));
        return header;
    }

    private HBox getTitleLine(EventHandler<MouseEvent> onBackEvent, EventHandler<MouseEvent> onCloseEvent) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setMinHeight(30);
        if (onBackEvent != null) {
            ImageButton backButton = new ImageButton();
            backButton.setSize(20, 20);
            backButton.setImagePath("other/dark_chevron_left.png");
            backButton.setBackgroundColor("transparent");
            backButton.addMouseEventHandler(onBackEvent);
            hBox.getChildren().add(backButton);
        }
        Label label = getTitleLabel();
        // Blanked so that a title placed under the search field is not shown twice.
        if (!titleOnTheTopLine) label.setText("");
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        hBox.getChildren().add(label);
        if (onCloseEvent != null) {
            CloseImageButton closeImageButton = new CloseImageButton();
            closeImageButton.setBackgroundColor("transparent");
            closeImageButton.addMouseEventHandler(onCloseEvent);
            hBox.getChildren().add(closeImageButton);
        }
        return hBox;
    }

    protected HBox getFooter() {
        return footer;
    }

    /**
     * Adds a button to the footer, creating the footer on first use.
     */
    protected MyLabelButton addButtonToFooter(String titleKey, EventHandler<MouseEvent> event) {
        // Created on first use, so getFooter returns null until a button is added.
        if (footer == null) {
            footer = new HBox(10);
            footer.setAlignment(Pos.CENTER);
            footer.setPadding(new Insets(15, 0, 0, 0));
        }
        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString(titleKey), 32);
        HBox.setHgrow(myLabelButton, Priority.ALWAYS);
        myLabelButton.addMouseEventHandler(event);
        footer.getChildren().add(myLabelButton);
        return myLabelButton;
    }

    /**
     * The pane's height follows maxPaneHeight from now on.
     */
    protected void bindPane(Region pane) {
        // While the height is bound, setting it directly on the pane throws. Change maxPaneHeight
        // instead.
        pane.maxHeightProperty().bind(maxPaneHeight);
        pane.prefHeightProperty().bind(maxPaneHeight);
    }

    public String getNumber() {
        // Null text reads as empty, and surrounding spaces are trimmed. For example, " 123 " gives
        // "123".
        return textFieldWithSearch.getText() == null ? "" : textFieldWithSearch.getText().trim();
    }

    public void clearNumber() {
        textFieldWithSearch.setText("");
    }

    protected TextFieldWithSearch getTextFieldWithSearch() {
        return textFieldWithSearch;
    }

    public void setTextFieldWithSearchPrompt(String promptKey) {
        textFieldWithSearch.setPromptText(promptKey);
    }

    public int getMaxPaneWidth() {
        // For example, two columns give 560.
        return columnCount * COLUMN_WIDTH;
    }

    public int getMaxPaneHeight() {
        // Drops any fraction, rounding toward zero.
        return (int) maxPaneHeight.get();
    }

    public void setMaxPaneHeight(int height) {
        maxPaneHeight.set(height);
    }

    /**
     * Sizes the pane to show the given number of rows.
     */
    public void setItemOnList(int itemOnList) {
        // A fixed 120 plus 31 per row. For example, 5 rows give 275.
        setMaxPaneHeight(120 + itemOnList * ROW_HEIGHT);
    }

    public void setColumnCount(int columnCount) {
        // Values below 1 become 1, so the column arithmetic in fillGrid never divides by zero.
        this.columnCount = Math.max(1, columnCount);
    }

    public void setTitle(String titleKey) {
        this.title = titleKey;
    }

    public void setTitleOnTheTopLine(boolean titleOnTheTopLine) {
        this.titleOnTheTopLine = titleOnTheTopLine;
    }

    public void setExtraPane(Pane extraPane) {
        this.extraPane = extraPane;
    }

    public void setShowSelectLabels(boolean showSelectLabels) {
        this.showSelectLabels = showSelectLabels;
    }

    public void setWithSearchImage(boolean withSearchImage) {
        textFieldWithSearch.setWithSearch(withSearchImage);
    }

    public void setWithMouseSelection(boolean withMouseSelection) {
        this.withMouseSelection = withMouseSelection;
    }

    public void setSelectWithArrow(boolean selectWithArrow) {
        this.selectWithArrow = selectWithArrow;
    }

    public boolean isSelectWithArrow() {
        return selectWithArrow;
    }

    public void setWithMinusImage(boolean withMinusImage) {
        this.withMinusImage = withMinusImage;
    }

    /**
     * 1 lists only users.
     */
    public void setShowOnlyUsers(int showOnlyUsers) {
        this.showOnlyUsers = showOnlyUsers;
    }

    public void setWithoutUsers(boolean withoutUsers) {
        this.withoutUsers = withoutUsers;
    }

    public void addSpeedDialMode() {
        // Once on, speed-dial mode cannot be turned off again.
        isSpeedDialMode = true;
    }

    public void setTransferMode(boolean transferMode) {
        // Must be set before populateLists, which uses it for both seeding the picks and
        // filtering.
        this.transferMode = transferMode;
    }

    protected boolean isTransferMode() {
        return transferMode;
    }

    public void setIChildContactSelected(IContactSelected iChildContactSelected) {
        this.iChildContactSelected = iChildContactSelected;
    }

    public void setIContactListChanged(IContactListChanged iContactListChanged) {
        this.iContactListChanged = iContactListChanged;
    }

    public void setIHideStage(IHideStage iHideStage) {
        this.iHideStage = iHideStage;
    }

    public void setIOnLoad(IOnLoad iOnLoad) {
        this.iOnLoad = iOnLoad;
    }
}
