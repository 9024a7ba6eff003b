/*
 * Adds a multi-select delete mode to a tab view: a header row with a select-all radio button and a
 * cancel link, and a footer whose button shows how many items are selected and starts deletion.
 * Selected ids live in two lists (selectedCells for calls, date rows or contact user ids;
 * selectedDates for date headers), and selectedForDelete mirrors the size of selectedCells so that
 * its listener can show or hide the footer. Cell views call back through the interface methods to
 * query or change selection, and visible cells are repainted by walking virtualFlow. Confirming
 * deletion copies the selection, tears down the header and selection mode, then removes the items
 * on a pool thread while a progress alert is shown. removeDeleteHeader dereferences the header and
 * radio button that addDeleteHeader creates, so it must come after at least one addDeleteHeader.
 */
package net.calrora.client.views.tabs.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.settings.MyRadioButton;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.CallCellView;
import net.calrora.client.views.tabs.calls.flow.CallDateCellView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * dataInfoList, virtualFlow, iNewMessagesNotification, updateList and getCurrentTab come from
 * TabBaseView; this class keeps the selection state that the cell views reach through
 * IRemovebleCellInterface.
 */
public abstract class TabBaseViewWithRemoveCells<T> extends TabBaseView<T> implements IRemovebleCellInterface {
    /**
     * Initial preferred and minimum width of the header, used until addDeleteHeader binds its
     * preferred width to the tab width.
     */
    private static final double BASE_WIDTH = 138;
    private HBox deleteHeader;
    private HBox deleteFooter;
    /**
     * True while deleteCells has removals queued; it is set just before deleteCells is called and
     * cleared on the pool thread. Subclasses can read it.
     */
    protected boolean isDeletingSessions = false;
    /**
     * Ids are added only through onSelectedDateCells and onSelectedCells, which check contains
     * first, so each list holds no duplicates.
     */
    private final List<String> selectedDates = new ArrayList<>();
    private final List<String> selectedCells = new ArrayList<>();
    /**
     * Kept equal to selectedCells.size() after every selection change; a change listener fires
     * only when the number differs, so setting the same count again does not refresh the footer
     * caption.
     */
    private final SimpleIntegerProperty selectedForDelete = new SimpleIntegerProperty(0);

    private MyRadioButton myRadioButton;

    /**
     * The header is inserted at index 0 and the footer appended at the end, around whatever the
     * subclass places in between.
     */
    protected VBox fx_bvMainBox = new VBox();

    public TabBaseViewWithRemoveCells(int currentTab, INewMessagesNotification iNewMessagesNotification) {
        super(currentTab, iNewMessagesNotification);
        // Show or hide the delete footer depending on how many cells are selected
        selectedForDelete.addListener((observable, oldValue, newValue) -> {
            addDeleteFooter(newValue.intValue());
        });
    }

    @Override
    public boolean isSelectedDateForDelete(String sessionId) {
        // Linear lookup in the list; cell views use it to decide whether a date header is drawn as
        // selected.
        return selectedDates.contains(sessionId);
    }


    @Override
    public boolean isSelectedForDelete(String sessionId) {
        return selectedCells.contains(sessionId);
    }


    @Override
    public void setMultiselectMode() {
        setIsMultiselectMode();
    }

    @Override
    public void setIsMultiselectMode() {
        super.setIsMultiselectMode();
    }

    @Override
    public void selectCallCell(boolean isSelected, String sessionId) {
        // The list is updated before the count so that the footer caption, driven by the listener,
        // reflects the new size.
        onSelectedCells(isSelected, sessionId);
        selectedForDelete.set(selectedCells.size());
    }

    @Override
    protected void addDeleteHeader() {
        if (deleteHeader == null) {
            initDeleteHeader();
        }
        // Each new multi-select session starts with no selected cells; selectedDates and the count
        // are reset only by clearSelections.
        selectedCells.clear();

        // The guard stops the header from being added twice; the width binding made here is undone
        // in removeDeleteHeader.
        if (!fx_bvMainBox.getChildren().contains(deleteHeader)) {
            deleteHeader.prefWidthProperty().bind(widthProperty().subtract(10));
            fx_bvMainBox.getChildren().add(0, deleteHeader);
        }
    }

    @Override
    protected void removeDeleteHeader() {
        fx_bvMainBox.getChildren().remove(deleteHeader);
        deleteHeader.prefWidthProperty().unbind();
        // Resets select-all so the next session does not start with everything marked.
        myRadioButton.setSelected(false);
    }

    @Override
    protected void clearSelections() {
        // Setting the count to 0 first fires the listener, which removes the footer.
        selectedForDelete.set(0);
        selectedDates.clear();
        selectedCells.clear();
    }

    private void addDeleteFooter(int count) {
        if (deleteFooter == null) {
            initDeleteFooter();
        }
        // For example, a count of 3 on a TabCallsController gives the localized "delete" word
        // followed by "(3 " and the localized "calls" word and ")"; other subclasses use the
        // lowercased "tab_contacts" string instead.
        if (count > 0) {
            if (!fx_bvMainBox.getChildren().contains(deleteFooter)) {
                fx_bvMainBox.getChildren().add(deleteFooter);
            }
            // Index 0 is the button, because initDeleteFooter adds only that one child.
            MyLabelButton myLabelButton = (MyLabelButton) deleteFooter.getChildren().get(0);
            myLabelButton.setButtonLabelText(ClientSingleton.getInstance().getString("delete") + " (" + count + " " + (this instanceof TabCallsController ? ClientSingleton.getInstance().getString("calls") : ClientSingleton.getInstance().getString("tab_contacts").toLowerCase()) + ")");
        } else {
            fx_bvMainBox.getChildren().remove(deleteFooter);
        }
    }

    @Override
    public void selectDateCell(boolean isSelect, String dateSessionId) {
        // Walks every item, not just visible ones, so the selection lists also cover rows that are
        // scrolled out of view; only the rendered cells are repainted further down.
        IntStream.range(0, dataInfoList.size()).forEach(i -> {
            // Items that are not SessionInfo, such as contacts, are skipped entirely.
            if (dataInfoList.get(i) instanceof SessionInfo) {
                // A date header with this id toggles itself in selectedDates, while each call
                // whose date session id matches toggles its own session id in selectedCells.
                if (dataInfoList.get(i) instanceof CallDateHandler) {
                    String sessionId = ((CallDateHandler) dataInfoList.get(i)).getSessionId();
                    if (Objects.equals(dateSessionId, sessionId)) {
                        onSelectedDateCells(isSelect, sessionId);
                    }
                } else if (dataInfoList.get(i) instanceof CallHandler) {
                    CallHandler callHandler = (CallHandler) dataInfoList.get(i);
                    String sessionId = callHandler.getSessionId();
                    if (dateSessionId.equals(callHandler.getDateSessionId())) {
                        onSelectedCells(isSelect, sessionId);
                    }
                }
                virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
                    Cell cell = oCell;
                    if (cell.getNode() instanceof CallCellView) {
                        CallCellView callCell = (CallCellView) cell.getNode();
                        if (dateSessionId.equals(callCell.getDateSessionId())) {
                            callCell.setSelectCallCell();
                        }
                    } else if (cell.getNode() instanceof CallDateCellView) {
                        CallDateCellView callDateCellView = (CallDateCellView) cell.getNode();
                        if (dateSessionId.equals(callDateCellView.getSessionId())) {
                            callDateCellView.setSelectedDateCell(isSelect);
                        }
                    }
                });
            }
        });
        // The count is set once after the loop, so the footer is updated a single time.
        selectedForDelete.set(selectedCells.size());
    }

    @Override
    public void unselectDateCellTitle(String dateSessionId) {
        // Only the date header is deselected; calls already in selectedCells stay selected.
        onSelectedDateCells(false, dateSessionId);
        // Once any date header is cleared, not everything is selected, so select-all is turned
        // off.
        if (myRadioButton.isSelected()) {
            myRadioButton.setSelected(false);
        }
        IntStream.range(0, dataInfoList.size()).forEach(i ->  {
            virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
                Cell cell = oCell;
                if(cell.getNode() instanceof CallDateCellView) {
                    CallDateCellView callDateCellView = (CallDateCellView)cell.getNode();
                    if (dateSessionId.equals(callDateCellView.getSessionId())) {
                        callDateCellView.setSelectedDateCell(false);
                    }
                }
            });
        });
    }

    /**
     * Built lazily on the first addDeleteHeader and reused after that.
     */
    private void initDeleteHeader() {
        deleteHeader = new HBox();
        VBox.setMargin(deleteHeader, new Insets(3, 18, 10, 11));
        deleteHeader.setPrefWidth(BASE_WIDTH);
        deleteHeader.setMinWidth(BASE_WIDTH);

        myRadioButton = new MyRadioButton();
        myRadioButton.setRadioRadius(13);
        myRadioButton.setDotRadius(7);
        myRadioButton.setDotColor("#c2c5d2");
        myRadioButton.setBorderColor("#646a7e");
        myRadioButton.setSelected(false);
        myRadioButton.setOnMouseClicked(mouseEvent -> {
            // Toggles select-all and uses the border color to show the new state.
            boolean isSelect = !myRadioButton.isSelected();
            myRadioButton.setBorderColor(isSelect ? "#c2c5d2" : "#646a7e");
            myRadioButton.setSelected(isSelect);

            IntStream.range(0, dataInfoList.size()).forEach(i -> {
                String id = null;
                // Calls and date headers contribute their session id, and contacts their user id
                // from getUserID; all of them go into selectedCells, none into selectedDates.
                if (dataInfoList.get(i) instanceof SessionInfo) {
                    if ((dataInfoList.get(i) instanceof CallDateHandler) || (dataInfoList.get(i) instanceof CallHandler)) {
                        id = ((SessionInfo) dataInfoList.get(i)).getSessionId();
                    }
                } else if (dataInfoList.get(i) instanceof ContactInfo) {
                    id = ClientSingleton.getInstance().getUserID((ContactInfo) dataInfoList.get(i));
                }
                if (id != null) {
                    onSelectedCells(isSelect, id);
                }

                // Repaints only the cells virtualFlow currently shows.
                virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
                    Cell cell = oCell;
                    if (cell.getNode() instanceof CallCellView) {
                        CallCellView callCell = (CallCellView) cell.getNode();
                        callCell.setSelectCallCell();
                    } else if (cell.getNode() instanceof CallDateCellView) {
                        CallDateCellView callDateCellView = (CallDateCellView) cell.getNode();
                        callDateCellView.setSelectedDateCell(isSelect);
                    } else if (cell.getNode() instanceof ContactCellView) {
                        ContactCellView contactCell = (ContactCellView) cell.getNode();
                        contactCell.setSelectContactCell();
                    }
                });
            });
            selectedForDelete.set(selectedCells.size());
        });

        deleteHeader.getChildren().add(myRadioButton);

        HBox hBox = new HBox();
        hBox.setPadding (new Insets(0, 0, 0, 10));
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.prefHeightProperty().bind(deleteHeader.heightProperty());

        Label label = new Label();
        hBox.getChildren().add(label);
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setText(ClientSingleton.getInstance().getString("call_transfer0"));
        label.setTextFill(Color.web("#969aae"));
        label.setFont(Font.font("HelveticaNeue", FontWeight.SEMI_BOLD, 12));
        deleteHeader.getChildren().add(hBox);

        Label labelCancel = new Label();
        ClientSingleton.getInstance().setMouseCursor(labelCancel);
        HBox.setHgrow(label, Priority.ALWAYS);
        labelCancel.setText(ClientSingleton.getInstance().getString("cancel"));
        labelCancel.setTextFill(Color.web(WhiteLabels.getCustomBlueColor()));
        labelCancel.setFont(Font.font("HelveticaNeue", FontWeight.SEMI_BOLD, 12));
        labelCancel.setOnMouseClicked(event -> {
            // Clears the cell selection before leaving multi-select mode through the base class.
            selectedCells.clear();
            removeMultiSelectionMode();
        });
        deleteHeader.getChildren().add(labelCancel);
    }

    /**
     * Built lazily on the first positive count and kept for reuse.
     */
    private void initDeleteFooter() {
        deleteFooter = new HBox();
        deleteFooter.prefWidthProperty().bind(widthProperty());
        deleteFooter.setAlignment(Pos.CENTER);

        MyLabelButton myLabelButton = new MyLabelButton("", 30);
        myLabelButton.setButtonWidth(-1);
        HBox.setMargin(myLabelButton, new Insets(5, 0, 5, 0));
        myLabelButton.addMouseEventHandler(event -> {
            String title;
            // When the current tab is 2, the confirmation text is the contacts message; otherwise
            // it is the calls message.
            if (getCurrentTab() == 2) {
                title = ClientSingleton.getInstance().getString("chat_clear_all_contacts");
            } else {
                title = ClientSingleton.getInstance().getString("chat_clear_all_calls");
            }

            MyAlert myMessageAlert = new MyAlert();
            myMessageAlert
                    .setMessage(title)
                    .addPositiveButton(ClientSingleton.getInstance().getString("delete"), positiveEvent -> {
                        myMessageAlert.hide();
                        // Copied because selectedCells is cleared below while deleteCells may
                        // still be iterating over the ids on another thread.
                        List<String> list = new ArrayList<>(selectedCells);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "sessionDeleting selectedCells.size()=" + list.size());

                        fx_bvMainBox.getChildren().remove(deleteHeader);
                        deleteHeader.prefWidthProperty().unbind();
                        MyRadioButton myRadioButton = (MyRadioButton) deleteHeader.getChildren().get(0);
                        // The select-all state is read before it is reset, and it decides whether
                        // one bulk removal is sent instead of one per id.
                        boolean deleteAll = myRadioButton.isSelected();
                        myRadioButton.setSelected(false);
                        removeMultiSelectionMode();

                        // With nothing selected, no deletion runs, but the selection state below
                        // is still reset.
                        if (!list.isEmpty()) {
                            isDeletingSessions = true;
                            deleteCells(deleteAll, list);
                        }
                        selectedDates.clear();
                        selectedCells.clear();
                        selectedForDelete.set(0);
                    })
                    .addNegativeButton(ClientSingleton.getInstance().getString("cancel"), negativeEvent -> myMessageAlert.close())
                    .setAlwaysOnTop(true)
                    .buildDialogAndShow();
        });
        deleteFooter.getChildren().add(myLabelButton);
    }


    /**
     * Shows a progress alert on the caller's thread and does the removals on a pool thread; if no
     * client connector is present, only the final flag reset and alert hide run.
     */
    private void deleteCells(boolean deleteAll, List<String> list) {
        MyAlert myAlert = new MyAlert();
        myAlert.setMessage(ClientSingleton.getInstance().getString("call_delete_message"));
        myAlert.showInCenter();

            UpdateListThreadPoolManager.getInstance().execute(() -> { ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // When the current tab is 4, ids are passed to removeCallHistory; otherwise they
                // are treated as user ids and resolved to contacts.
                if (getCurrentTab() == 4) {
                    if (deleteAll) {
                        try {
                            // A single call with null replaces the per-id loop when select-all was
                            // on.
                            clientConnector.removeCallHistory(null);
                            iNewMessagesNotification.clearSelection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        for (String sessionId : list) {
                            try {
                                clientConnector.removeCallHistory(sessionId);
                                // If the item currently open in the notification target was just
                                // removed, its selection is cleared.
                                iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                                    if (Objects.equals(sessionInfoId, sessionId)) {
                                        iNewMessagesNotification.clearSelection();
                                    }
                                });
                                // Pauses 50 ms between removals; for example, 20 ids add about 1
                                // second of sleeps. An exception for one id is printed and the
                                // loop moves on to the next.
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    for (String userId : list) {
                        // A user id with no matching contact is skipped, but the 50 ms pause still
                        // follows.
                        ClientSingleton.getInstance().getContactInfoByUserId(userId).ifPresent(contactInfo -> {
                            try {
                                clientConnector.deleteContact(contactInfo);
                                iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                                    if (Objects.equals(sessionInfoId, userId)) {
                                        iNewMessagesNotification.clearSelection();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop by throwing, so the remaining ids and the
                            // rest of this task are skipped.
                            throw new RuntimeException(e);
                        }
                    }
                }
                 isDeletingSessions = false;
                 if (getCurrentTab() == 4) {
                     try {
                         // For tab 4, waits 1 second before reloading the list with SCROLL_TO_TOP.
                         Thread.sleep(1000);
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                 }

                 if (getCurrentTab() == 4) {
                     updateList(SCROLL_TO_TOP);
                 }
                // Hidden through runLater because this code runs on a pool thread and the alert is
                // a JavaFX window.
                ClientSingleton.getInstance().runLater(myAlert::hide);
            });
                isDeletingSessions = false;
                ClientSingleton.getInstance().runLater(myAlert::hide);
            });
    }

    /**
     * Adds the id only if absent and removes it otherwise, keeping the list free of duplicates.
     */
    private void onSelectedCells(boolean select, String cellId) {
        if (select) {
            if (!selectedCells.contains(cellId)) {
                selectedCells.add(cellId);
            }
        } else {
            selectedCells.remove(cellId);
        }
    }

    /**
     * Same add-if-absent and remove rule as onSelectedCells, applied to the date header list.
     */
    private void onSelectedDateCells(boolean select, String sessionId) {
        if (select) {
            if (!selectedDates.contains(sessionId)) {
                selectedDates.add(sessionId);
            }
        } else {
            selectedDates.remove(sessionId);
        }
    }
}
