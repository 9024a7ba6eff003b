/*
 * Builds the dialing panel: a keypad with an input field above it, a title label, and a scrolling
 * list of past calls and contacts that match the typed text. Each change to the field's text goes
 * through a PublishSubject, waits out a 200 ms debounce, and becomes a search that returns
 * CallItem objects. The results are sent back to the JavaFX thread and replace dataInfoList, and
 * the VirtualFlow builds one CallCell per item from that list. Clicks on a cell reach
 * iNewMessagesNotification.openSession through the listener classes. dispose releases the visible
 * cells and clears the field.
 */
package net.calrora.client.views.tabs.numpad.flow;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.keypad.KeyPadPane;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.CallCellView;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class TabNumpadController extends VBox {

    public static final int MIN_NUMPAD_HEIGHT = 450;
    private final TextFieldWithSearch textFieldWithSearch;
    private final KeyPadPane keyPadPane;
    /**
     * Stays null unless the trunk list had more than one entry at construction, which is why the
     * menu's showing handler checks it for null.
     */
    private MenuItem dialAsItem;
    /**
     * Renders dataInfoList through cellFactory; it observes the list, so each setAll rebuilds the
     * visible cells.
     */
    protected VirtualFlow<CallItem, ?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<CallItem, ?>> scrollPane;
    protected Function<CallItem, Cell<CallItem, javafx.scene.Node>> cellFactory;
    /**
     * Written only by the search subscription, which replaces the whole content on the JavaFX
     * thread; it is never edited item by item.
     */
    protected final ObservableList<CallItem> dataInfoList = FXCollections.observableArrayList();
    /**
     * Receives openSession calls from both CallListener and CallContactListener when a result cell
     * is selected.
     */
    private final INewMessagesNotification iNewMessagesNotification;

    /**
     * Lays out the field row and keypad, builds the context menu, adds the title and list, and
     * then wires the search pipeline; the pipeline needs the field and the list to exist first.
     */
    public TabNumpadController(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.prefWidthProperty().bind(this.widthProperty());
        keyPadPane = new KeyPadPane(false, true);
        keyPadPane.setSize(300);
        Pane vBox = keyPadPane.getPane();
        vBox.setMaxHeight(320);
        // Reserves the keypad pane's 320 pixels plus 60 more, so the container never shrinks below
        // 380.
        this.setMinHeight(320 + 60);
        // Making the minimum equal to the 320 maximum fixes the keypad pane's height, so only the
        // result list grows or shrinks.
        vBox.setMinHeight(vBox.getMaxHeight());
        vBox.setPadding(new Insets(10, 10, 0, 10));

        textFieldWithSearch = keyPadPane.getTextField();
        textFieldWithSearch.setTextAlignment(Pos.CENTER);
        textFieldWithSearch.setPromptText("enter_number");
        textFieldWithSearch.setTextFontSize(32);
        textFieldWithSearch.setTextWidth(220);
        textFieldWithSearch.setFocusInTextField();
        textFieldWithSearch.setTextPadding();

        MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(150);
        myContextMenu.setPrefWidth(150);
        myContextMenu.setMaxWidth(150);

        // Trunks are read once, here; the Optional connector is unwrapped with get(), so a
        // connector must already be present when the panel is built.
        List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
        if(trunks != null && trunks.size() > 1) {
            dialAsItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"));
            dialAsItem.setOnAction(event -> {
                // Dials the current field text as a one-element target list and offers every trunk
                // that was loaded at construction.
                AudioCaller.makeAudioCallToExternal(ClientSingleton.getInstance().getString("call_menu_dial_as"), List.of(textFieldWithSearch.getText()), trunks);
            });
            myContextMenu.getItems().add(dialAsItem);
        }
        MenuItem copyItem = new MenuItem(ClientSingleton.getInstance().getString("context_menu_copy"));

        copyItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(textFieldWithSearch.getText());
            clipboard.setContent(content);
        });
        myContextMenu.getItems().add(copyItem);


        MenuItem pasteItem = new MenuItem(ClientSingleton.getInstance().getString("context_menu_past"));

        pasteItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            // Inserts only when the clipboard holds text; with no string content the field is left
            // unchanged.
            if (clipboard != null && clipboard.getString() != null) {
                textFieldWithSearch.insertText(clipboard.getString());
            }
        });


        // Enable states are recomputed each time the menu opens, because the field text and the
        // clipboard can change between openings. Empty text disables Dial As and Copy, and Paste
        // is disabled when the clipboard has no string.
        myContextMenu.addEventHandler(Menu.ON_SHOWING, e -> {
            if (dialAsItem != null) {
                dialAsItem.setDisable(textFieldWithSearch.getText().isEmpty());
            }
            copyItem.setDisable(textFieldWithSearch.getText().isEmpty());
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            pasteItem.setDisable(clipboard == null || clipboard.getString() == null);
        });
        myContextMenu.getItems().add(pasteItem);


        textFieldWithSearch.setContextMenu(myContextMenu);
        hBox.getChildren().add(textFieldWithSearch);
        // The row stays 20 pixels taller than the field, whatever font size the field ends up
        // using.
        hBox.prefHeightProperty().bind(textFieldWithSearch.heightProperty().add(20));
        textFieldWithSearch.setBackgroundColor("transparent");

        String textStyle = " -fx-control-inner-background: transparent; " +
                "   -fx-font-family:Roboto-Regular; " +
                "   -fx-font-size: 32px ; " +
                "   -fx-text-fill: #656a7c; " +
                "  -fx-text-box-border: transparent; " +
                "   -fx-padding: 0;-fx-background-insets: 0; " +
                "  -fx-background-color: transparent, transparent, transparent, transparent; " +
                "  -fx-prompt-text-fill: #848794;";

        textFieldWithSearch.setTextStyle(textStyle);

        // Only the bottom border is colored, which draws a grey underline beneath the number.
        textFieldWithSearch.setStyle("-fx-border-color: transparent transparent grey transparent;");
        textFieldWithSearch.setPadding(new Insets(0, 0, 10, 0));


        // Order matters: the field row and keypad go in first, the label is then put at index 0,
        // and initListView inserts the list at index 1. The final order is title, list, field row,
        // keypad.
        getChildren().addAll(hBox, vBox);
        Label fx_lbTitle = new Label();
        VBox.setMargin(fx_lbTitle, new Insets(0, 0, 0, 10));
        fx_lbTitle.setText(ClientSingleton.getInstance().getString("numpad_list_title"));
        fx_lbTitle.prefHeight(30);
        String lineStyle = "    -fx-text-fill: #969aae;" +
                "    -fx-font-family: \"HelveticaNeue\";" +
                "    -fx-font-size: 12px;" +
                "    -fx-line-height: 1.19;";
        fx_lbTitle.setStyle(lineStyle);
        getChildren().add(0, fx_lbTitle);

        initListView();


        // Bridges the field's text property into the Rx pipeline; the pipeline subscribes to it
        // before the text property is connected, so the first value is not lost.
        PublishSubject<String> inputedText = PublishSubject.create();

        // Search matching calls and contacts for the typed text unless a line is already connected
        Observable<List<CallItem>> observable = inputedText
                .observeOn(UpdateLists.scheduler)
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(input -> {
                    // Empty text or a connected line returns an empty list, which clears the
                    // results. With a call in progress, typed digits never trigger a search.
                    if (!input.isEmpty() && !AudioCaller.hasConnectedLine()) {
                        List<CallItem> callItems = new ArrayList<>();
                        // Sessions that match the typed text; those with exactly one party give
                        // the user IDs that are then kept out of both contact lists, so a person
                        // already shown by a call does not appear twice.
                        List<SessionInfo> calledSessions = ClientSingleton.getInstance().getCalls(input);
                        List<String> calledContactIds = calledSessions.stream()
                                .filter(sessionInfo -> sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1)
                                .map(sessionInfo -> ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))
                                .collect(Collectors.toList());

                        // Result order is fixed: calls first, then authorized contacts, then
                        // contacts that are not authorized.
                        callItems.addAll(calledSessions.stream().map(session -> new CallItem(session)).collect(Collectors.toList()));
                        callItems.addAll(getContacts(true, input, calledContactIds).stream().map(contactInfo -> new CallItem(contactInfo, CallItem.IS_AUTORIZED_CONTACT)).collect(Collectors.toList()));
                        callItems.addAll(getContacts(false, input, calledContactIds).stream().map(contactInfo -> new CallItem(contactInfo, CallItem.IS_NOT_AUTORIZED_CONTACT)).collect(Collectors.toList()));

                        return Observable.just(callItems);
                    } else {
                        return Observable.just(new ArrayList<CallItem>());
                    }
                }).observeOn(JavaFxScheduler.platform())
                .doOnError(throwable -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "ERROR1237");
                    throwable.printStackTrace();
                }).retry();
        // Runs on the JavaFX thread because of the preceding observeOn, so replacing the list may
        // touch the VirtualFlow safely.
        observable.subscribe(dataInfoList::setAll);

        JavaFxObservable.valuesOf(textFieldWithSearch.getTextProperty())
                .subscribe(inputedText);
    }


    /**
     * Wraps the VirtualFlow in a scroll pane with a vertical bar only, pinned to all four edges of
     * an AnchorPane that takes all spare vertical space.
     */
    private void initListView() {
        // A new CallCell is built for each item, since cells report that they cannot be reused.
        cellFactory = CallCell::new;
        virtualFlow = VirtualFlow.createVertical(dataInfoList, cellFactory);
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.prefWidthProperty().bind(widthProperty());
        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        anchorPane.getChildren().add(scrollPane);
        AnchorPane.setTopAnchor(scrollPane, 0D);
        AnchorPane.setLeftAnchor(scrollPane, 0D);
        AnchorPane.setBottomAnchor(scrollPane, 0D);
        AnchorPane.setRightAnchor(scrollPane, 0D);

        VBox.setMargin(anchorPane, new Insets(0, 0, 10, 0));

        // Index 1 places the list after the title, which is at index 0 by now, and above the field
        // row.
        getChildren().add(1, anchorPane);
    }

    /**
     * With a connected line the keypad switches to digit entry with dialing turned off and a digit
     * prompt; otherwise dialing is on and the number prompt is shown. Clearing the text also
     * empties the result list through the pipeline.
     */
    public void setNumpadMode() {
        boolean dialingEnabled;
        String prompt;
        if (AudioCaller.hasConnectedLine()) {
            dialingEnabled = false;
            prompt = "enter_digit";
        } else {
            dialingEnabled = true;
            prompt = "enter_number";
        }
        keyPadPane.setDialButtonMode(dialingEnabled);
        textFieldWithSearch.setText("");
        textFieldWithSearch.setPromptText(prompt);
        keyPadPane.dispose();
    }

    /**
     * True when no matches are shown, including the time before any text is typed and after a
     * clear.
     */
    public boolean isDataListEmpty() {
        return dataInfoList.isEmpty();
    }


    public void setFocus() {
        textFieldWithSearch.setFocusInTextField();
    }


    /**
     * Returns an empty list when no connector is present. Otherwise, from the distinct contacts it
     * keeps one authorization group, drops the IDs in calledContactIds, and then keeps only those
     * that isContactInfoInTheList matches against the prefix. The exclusion uses List.contains, so
     * its cost grows with contacts times matched calls.
     */
    private List<ContactInfo> getContacts(boolean isAutorizedContacts, String prefix, List<String> calledContactIds) {
        ArrayList<ContactInfo> items = new ArrayList<>();

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Stream<ContactInfo> stream = ClientSingleton.getInstance().getContactInfoStream();
            List<ContactInfo> contactsList = stream.distinct()
                    .filter(isAutorizedContacts ? UpdateLists.getAutorizedContacts() : UpdateLists.getNotAutorizedContacts())
                    .filter(contactInfo -> !calledContactIds.contains(ClientSingleton.getInstance().getUserID(contactInfo)))
                    .collect(Collectors.toList());

            items.addAll(contactsList.stream().filter(contactInfo ->
                    ClientSingleton.getInstance().isContactInfoInTheList(contactInfo, prefix)).collect(Collectors.toList()));
        });

        return items;
    }

    /**
     * Works on a copy of the list and disposes only the cells the flow currently reports as
     * visible.
     */
    public void dispose() {
        if (!dataInfoList.isEmpty()) {
            List<CallItem> calls = new ArrayList<>(dataInfoList);
            IntStream.range(0, calls.size()).forEach(i -> {
                virtualFlow.getCellIfVisible(i).ifPresent(cell -> {
                    try {
                        // Failures from one cell are swallowed, so the remaining cells are still
                        // disposed.
                        cell.dispose();
                    } catch (Exception ignore) {
                    }
                });
            });

        }
        // Clearing only non-empty text avoids an extra text-change event; when a clear does
        // happen, the pipeline then empties dataInfoList.
        if (!textFieldWithSearch.getText().isEmpty()) {
            textFieldWithSearch.setText("");
        }
    }

    /**
     * Builds a CallCellView for session items and a ContactCellView for contacts, and picks the
     * contact mode from the item's authorization flag. If the view constructor throws, the
     * exception is printed and itemPane stays null.
     */
    private class CallCell implements Cell<CallItem, javafx.scene.Node> {
        private Pane itemPane;
        /**
         * Kept as a field so that the same handler instance can be removed in dispose.
         */
        private final EventHandler<MouseEvent> eventHandler = event -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Item click");
        };

        public CallCell(CallItem callItem) {
            try {
                if (callItem.isSessionItem()) {
                    itemPane = new CallCellView(BaseCell.ITEM_MODE.CALL_ITEM, new CallListener(), new CallHandler((SessionInfo) callItem.getItem()));
                } else {
                    itemPane = new ContactCellView((callItem.isAutorizedContact() ? BaseCell.ITEM_MODE.AUTORIZED_CONTACT_ITEM : BaseCell.ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM),
                            new CallContactListener(), (ContactInfo) callItem.getItem());
                }
                itemPane.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

        @Override
        public Pane getNode() {
            return itemPane;
        }

        @Override
        public boolean isReusable() {
            // Returning false makes the flow build a fresh cell for each item instead of updating
            // one in place; the view type is fixed when the cell is constructed.
            return false;
        }

        /**
         * Unbinds, detaches the handler and releases resources, then nulls the pane so a second
         * dispose call does nothing.
         */
        @Override
        public void dispose() {
            if (itemPane != null) {
                itemPane.prefWidthProperty().unbind();
                itemPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
                ClientSingleton.getInstance().releaseViewResources(itemPane);
                itemPane = null;
            }
        }
    }

    /**
     * Only selection has an effect: it opens the session for the clicked call. Context menus,
     * multiselect and delete selection are inert in this list, and their queries return false.
     */
    class CallListener implements IRemovebleCellInterface {

        @Override
        public void setSelectedTabCell(BaseCell selectedCell, MouseEvent mouseEvent) {
            iNewMessagesNotification.openSession(selectedCell);
        }

        @Override
        public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {

        }

        @Override
        public void hideContextMenu(BaseCell baseCell) {

        }

        @Override
        public boolean isContextMenuShowing() {
            return false;
        }


        @Override
        public void setMultiselectMode() {

        }

        @Override
        public void selectCallCell(boolean mode, String sessionId) {

        }

        @Override
        public void selectDateCell(boolean mode, String dateSessionId) {

        }

        @Override
        public void unselectDateCellTitle(String dateSessionId) {
        }

        @Override
        public boolean isMultiSelectionMode() {
            return false;
        }

        @Override
        public boolean isSelectedDateForDelete(String sessionId) {
            return false;
        }

        @Override
        public boolean isSelectedForDelete(String sessionId) {
            return false;
        }
    }

    /**
     * Same role for contact cells: a click opens a session through the notification callback, and
     * the header, menu and selection hooks do nothing.
     */
    class CallContactListener implements IContactsTabActions {
        @Override
        public void setSelectedTabCell(BaseCell selectedCell, MouseEvent mouseEvent) {
            iNewMessagesNotification.openSession(selectedCell);
        }

        @Override
        public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {
        }

        @Override
        public void hideContextMenu(BaseCell baseCell) {

        }

        @Override
        public boolean isContextMenuShowing() {
            return false;
        }

        @Override
        public void removeCells(ContactInfoHeader contactInfoHeader) {

        }

        @Override
        public void addCells(ContactInfoHeader contactInfoHeader) {

        }

        @Override
        public void setMultiselectMode() {

        }

        @Override
        public void selectCallCell(boolean mode, String sessionId) {

        }

        @Override
        public void selectDateCell(boolean mode, String dateSessionId) {

        }

        @Override
        public void unselectDateCellTitle(String dateSessionId) {

        }

        @Override
        public boolean isMultiSelectionMode() {
            return false;
        }

        @Override
        public boolean isSelectedDateForDelete(String sessionId) {
            return false;
        }

        @Override
        public boolean isSelectedForDelete(String sessionId) {
            return false;
        }
    }

    /**
     * Pairs a SessionInfo or ContactInfo with a type code. CallCell casts the object by that code,
     * so the code must match the object's class.
     */
    class CallItem {
        private final Object item;
        private final static int IS_SESSION = 0;
        private final static int IS_AUTORIZED_CONTACT = 1;
        private final static int IS_NOT_AUTORIZED_CONTACT = 2;
        /**
         * The one-argument constructor leaves this at IS_SESSION, so it must only be given a
         * SessionInfo.
         */
        private int itemType = IS_SESSION;

        public CallItem(Object item) {
            this.item = item;
        }

        public CallItem(Object item, int type) {
            this.item = item;
            itemType = type;
        }

        public boolean isSessionItem() {
            return itemType == IS_SESSION;
        }

        public boolean isAutorizedContact() {
            return itemType == IS_AUTORIZED_CONTACT;
        }

        public boolean isNotAutorizedContact() {
            return itemType == IS_NOT_AUTORIZED_CONTACT;
        }

        public Object getItem() {
            return item;
        }
    }
}
