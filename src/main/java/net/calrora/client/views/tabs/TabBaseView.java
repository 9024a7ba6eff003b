/*
 * Backs a tab's scrolling list with a virtualized flow over an observable item list, and adds
 * debounced reloading, cell selection, multi-selection and a per-cell context menu. A reload
 * request goes through a debounced subject, runs the supplied loader, compares the result with the
 * current items, and on the JavaFX thread either refreshes the visible cells or replaces the list
 * with an optional fade-in and a scroll to the first row. The shared isItemListUpdating flag is
 * set when a reload starts and cleared only when it ends, and while it is set further reloads and
 * cell clicks are dropped. setCellFactory must run before addScrollPane, which builds the flow and
 * starts the subjects that the other methods rely on. Integer tab values chosen at construction
 * decide which branches run.
 */
package net.calrora.client.views.tabs;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.tabs.calls.flow.CallDateCellView;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;
import net.calrora.client.views.tabs.contacts.flow.ContactHeaderCellView;
import net.calrora.client.views.tabs.sessions.flow.SessionHeaderCellView;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.util.RedirectionException;

public abstract class TabBaseView<T> extends AnchorPane implements ICellSelection {

    /**
     * Tab value fixed at construction; the branches below compare it with 1, 2, 3 and 4 to choose
     * behaviour.
     */
    private final int currentTab;
    protected INewMessagesNotification iNewMessagesNotification = null;
    /**
     * Null until addScrollPane builds it; every method that walks visible cells or scrolls depends
     * on it.
     */
    protected VirtualFlow<T, ?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<T, ?>> scrollPane;
    protected Function<T, Cell<T, Node>> cellFactory;

    /**
     * Scroll-mode values held in lastScrollMode: SCROLL_TO_TOP keeps the flow pinned to row 0, and
     * WITHOUT_OPACITY means the next list replacement is shown without hiding and fading the pane.
     */
    public static int SCROLL_TO_TOP = 0;
    public static int CLEAR_CALLS = 1;
    public static int WITHOUT_OPACITY = -1;

    /**
     * Starts at WITHOUT_OPACITY; any other value is reset back to WITHOUT_OPACITY one second later
     * by the listener that addScrollPane installs.
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(WITHOUT_OPACITY);
    /**
     * Backing list of the flow; the flow keeps the list it was built with, so swapping this
     * reference needs addScrollPane to run again before the new list is shown.
     */
    protected ObservableList<T> dataInfoList = FXCollections.observableArrayList();
    /**
     * Pending timer that resets lastScrollMode; non-null means a reset is already scheduled, and
     * setLastScrollMode cancels and clears it.
     */
    private TimerExecutor timerExecutor;

    protected PublishSubject<Pair<BaseCell, MouseEvent>> selectObserver;
    private PublishSubject<Integer> updateObserver;
    protected PublishSubject<Integer> switchObserver;
    /**
     * Holds the reload pipeline's subscription; an empty composite tells updateListItems to
     * rebuild the pipeline.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable disposablesSelection = new CompositeDisposable();
    private Function<Integer, List<T>> updateFunction;
    /**
     * True from the start of a reload until the new items are shown; while true, reloads emit
     * nothing and clicks on cells are ignored.
     */
    private final SimpleBooleanProperty isItemListUpdating = new SimpleBooleanProperty(false);

    /**
     * Created once on first use and reused; its items are rebuilt on every show.
     */
    private MaxSizedContextMenu myContextMenu;
    protected final SimpleBooleanProperty isMultiSelectionMode = new SimpleBooleanProperty(false);

    /**
     * Sets the tab value and notification sink, then starts the selection pipeline so clicks are
     * handled before addScrollPane runs.
     */
    public TabBaseView(int tabValue, INewMessagesNotification iNewMessagesNotification) {
        super();
        currentTab = tabValue;
        this.iNewMessagesNotification = iNewMessagesNotification;
        initSelectBaseCellObserver();
        // Only tabs 2 and 4 react to multi-selection: entering adds the delete header, leaving
        // removes it and clears selections, and both end by reloading with SCROLL_TO_TOP.
        if (currentTab == 4 || currentTab == 2) {
            isMultiSelectionMode.addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    addDeleteHeader();
                } else {
                    removeDeleteHeader();
                    clearSelections();
                }
                updateList(SCROLL_TO_TOP);
            });
        }
    }

    /**
     * Returns true when both lists have the same size and each index holds the same user ID
     * (contacts) or session ID (sessions). A pair that is neither two ContactInfo nor two
     * SessionInfo is not checked, so it counts as equal. For example, two lists of three contacts
     * differing only in the third user ID return false.
     */
    public boolean compare(List<T> listColn) {
        boolean isEquals = true;
        if (dataInfoList.size() == listColn.size()) {
            int j = dataInfoList.size() - 1;
            for (int i = 0; i <= dataInfoList.size() - 1; i++) {
                Object object1 = dataInfoList.get(i);
                Object object2 = listColn.get(i);
                if (object1 instanceof ContactInfo && object2 instanceof ContactInfo) {
                    if (!ClientSingleton.getInstance().getUserID((ContactInfo) object1).equals(ClientSingleton.getInstance().getUserID((ContactInfo) object2))) {
                        isEquals = false;
                        break;
                    }
                } else if (object1 instanceof SessionInfo && object2 instanceof SessionInfo) {
                    if (!ClientSingleton.getInstance().getSessionId((SessionInfo) object1).equals(ClientSingleton.getInstance().getSessionId((SessionInfo) object2))) {
                        isEquals = false;
                        break;
                    }
                }
            }
        } else {
            isEquals = false;
        }
        return isEquals;
    }

    /**
     * Sets the cell factory and the function that loads the list items for a given mode.
     */
    public void setCellFactory(Function<T, Cell<T, Node>> fromCell, Function<Integer, List<T>> function) {
        // Starts a fresh empty list, so the flow must be rebuilt with addScrollPane after this
        // call to show it.
        dataInfoList = FXCollections.observableArrayList();
        this.cellFactory = fromCell;
        updateFunction = function;
    }

    /**
     * Builds the reload pipeline: requests within 200 ms collapse into the last one, and the
     * loader runs on the scheduler that debounce emits on, not on the JavaFX thread. A mode of -20
     * is used inside the pipeline to mean "items unchanged", and results are handled on the JavaFX
     * thread.
     */
    private void initUpdateObserver() {
        updateObserver = PublishSubject.create();
        // Shared across emissions: filled with each new result, handed to addItemsToList, which
        // clears it later, and used by the error handler to rebuild the list.
        List<T> tmpList = FXCollections.observableArrayList();
        disposables.add(updateObserver.debounce(200, TimeUnit.MILLISECONDS)
                .doOnError(getThrowableConsumer())
                .switchMap((Integer mode) -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "updateList isItemListUpdating.get()=" + isItemListUpdating.get());
                    // A reload already in progress makes this request emit nothing; the flag is
                    // cleared later by the display step, the -20 branch or the error handler.
                    if (!isItemListUpdating.get()) {
                        isItemListUpdating.set(true);
                        final List<T> list = updateFunction.apply(mode);
                        boolean isEqual = compare(list);
                        // List unchanged: only refresh the visible cells
                        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEqual list=" + isEqual + " list=" + list.size());
                        // Same IDs in the same order and at least a two-row visible span (see
                        // getVisibleCellsCount) turn the request into a visible-cell refresh
                        // instead of a full replacement.
                        if (isEqual && getVisibleCellsCount() > 0) {
                            mode = -20;
                        }
                        return Observable.just(new Pair<>(mode, list));
                    } else {
                        return Observable.empty();
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                    // Refresh path: the flag is cleared first because updateVisibleHandles does
                    // nothing while it is set.
                    if (pair.getKey() == -20) {
                        isItemListUpdating.set(false);
                        updateVisibleHandles();
                        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isItemListUpdating =" + isItemListUpdating);
                    } else {
                        // Full replacement path: the scroll mode and reselection are applied
                        // before the items are copied into the shared list and displayed.
                        onUpdateItemsList(pair);
                        tmpList.addAll(pair.getValue());
                        addItemsToList(tmpList);

                    }
                }, getThrowableConsumer(tmpList)));
    }

    /**
     * Requests a list update; rapid successive requests are debounced.
     */
    public void updateListItems(int mode) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList start base");
        // The subject is rebuilt lazily after disposeDisposables, which nulls it and leaves an
        // empty composite.
        if (updateObserver == null || disposables.size() == 0) {
            initUpdateObserver();
        }
        updateObserver.onNext(mode);
    }

    /**
     * Cancelling the pending reset before setting the mode lets the listener from addScrollPane
     * schedule a fresh one-second reset, so each non-WITHOUT_OPACITY set restarts that window.
     */
    public void setLastScrollMode(int mode) {
        if (timerExecutor != null) {
            try {
                timerExecutor.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerExecutor = null;
        }
        lastScrollMode.set(mode);
    }

    /**
     * Shows a reload result. If the current scroll mode is not WITHOUT_OPACITY the pane is hidden
     * first and the mode forced to SCROLL_TO_TOP; the items are then swapped in on the JavaFX
     * thread and, after a delay, the flow is scrolled to row 0.
     */
    private void addItemsToList(List<T> list) {
        ClientSingleton.toLog(getClass().getSimpleName(), "uaddItemsToList list=" + list.size());
        if (lastScrollMode.get() != WITHOUT_OPACITY) {
            setOpacity(0.0);
            if (lastScrollMode.get() != SCROLL_TO_TOP) {
                setLastScrollMode(SCROLL_TO_TOP);
            }
        }

        // Copies in reverse with insertion at index 0, which keeps the original order: for [a, b,
        // c] the copy grows as [c], [b, c], [a, b, c].
        List<T> tmpList = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            tmpList.add(0, list.get(i));
        }

        // The caller's list is cleared only after setAll has taken the copy, because it is the
        // shared list from the reload pipeline.
        ClientSingleton.getInstance().runLater(() -> {
            dataInfoList.setAll(tmpList);
            list.clear();
            tmpList.clear();

            ClientSingleton.toLog(getClass().getSimpleName(), "uaddItemsToList dataInfoList=" + dataInfoList.size());
            // Opacity below 1 means the pane was hidden above; it is scrolled to the top after 100
            // ms, then faded in over 50 ms, and the updating flag is cleared only when the fade
            // ends.
            if (getOpacity() != 1.0) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    try {
                        // Requesting cell 0 first has the flow create it before showAsFirst
                        // positions it.
                        virtualFlow.getCell(0);
                        virtualFlow.showAsFirst(0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error : virtualFlow.resize"
                                + " dataInfoList dataInfoList.size() =" + dataInfoList.size()
                                + " virtualFlow.visibleCells().size()=" + virtualFlow.visibleCells().size());
                    }
                    // Fade the list back in
                    FadeTransition ft = new FadeTransition(Duration.millis(50), TabBaseView.this);
                    ft.setOnFinished(actionEvent -> {
                        isItemListUpdating.set(false);
                    });
                    ft.setFromValue(0);
                    ft.setToValue(1.0);
                    ft.play();
                }).startWithDelayInGUIThread(100);
            } else {    // do not apply FadeTransition-effect
                // No fade: after 200 ms scroll to the top, set SCROLL_TO_TOP so height changes
                // keep the flow pinned, and then clear the updating flag.
                TimerExecutor.getInstance().setMyAction(() -> {
                    try {
                        virtualFlow.getCell(0);
                        virtualFlow.showAsFirst(0);
                        setLastScrollMode(SCROLL_TO_TOP);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error : virtualFlow.resize"
                                + " dataInfoList dataInfoList.size() =" + dataInfoList.size()
                                + " virtualFlow.visibleCells().size()=" + virtualFlow.visibleCells().size());
                    }
                    isItemListUpdating.set(false);
                }).startWithDelayInGUIThread(200);
            }
        });
    }

    /**
     * Error handler for the pipeline's doOnError step; it makes a hidden pane visible again so a
     * failure does not leave it at opacity 0.
     */
    public Consumer<? super Throwable> getThrowableConsumer() {
        return throwable -> {
            if (getOpacity() != 1.0) {
                setOpacity(1.0);
            }
            throwable.printStackTrace();
        };
    }

    /**
     * Terminal error handler: rebuilds the list from the items gathered so far, rebuilds the flow
     * around that list, restores opacity and clears the updating flag. addScrollPane also disposes
     * and recreates both pipelines, so later reloads work again.
     */
    public Consumer<? super Throwable> getThrowableConsumer(List<T> tmpList) {
        return throwable -> {
            throwable.printStackTrace();
            dataInfoList = FXCollections.observableArrayList(tmpList);

            addScrollPane();
            tmpList.clear();
            if (getOpacity() != 1.0) {
                setOpacity(1.0);
            }

            isItemListUpdating.set(false);
        };
    }

    @Override
    public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {
        // Hiding first drops the items and handlers from the previous show, so items never pile up
        // across clicks.
        hideContextMenu(selectedCell);
        if (myContextMenu == null) {
            myContextMenu = new MaxSizedContextMenu();
            myContextMenu.setMaxHeight(300.0);
            myContextMenu.setMinWidth(150.0);
            myContextMenu.setPrefWidth(150.0);
            myContextMenu.setMaxWidth(150.0);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
        }
        final ContactInfo contactInfo = selectedCell.getContactInfo();
        final LineInfo lineInfo = AudioCaller.getActiveLine();
        // True when an active line exists and its state is 2, 1 or 15; it blocks the transfer
        // items and enables the multi-select and delete block.
        boolean hasNotActiveLine = (lineInfo != null) &&
                (lineInfo.getState() == 2 ||
                        lineInfo.getState() == 1 ||
                        lineInfo.getState() == 15
                );
        boolean canMakeCalls =
                contactInfo.isUser() && contactInfo.getState() != 0 && contactInfo.canMakeCalls();
        // The first contact of the active line is compared by user ID with the clicked contact; on
        // a match the method returns before adding items, so no menu is shown for the party
        // already on the line.
        if (lineInfo != null && lineInfo.getContacts() != null) {
            ContactInfo calledContactInfo = lineInfo.getContacts().iterator().next();
            String contactId = ClientSingleton.getInstance().getUserID(contactInfo);
            String calledContactId = ClientSingleton.getInstance().getUserID(calledContactInfo);
            if (contactId.equals(calledContactId)) {
                return;
            }
        }
        MenuItem menuItem;
        final SessionInfo sessionInfo = selectedCell.getSessionInfo();
        // A session with status 2 gets no dial items.
        boolean dismissDial = sessionInfo != null && sessionInfo.getStatus() == 2;
        // Dial items appear only when no lines are working or an active line exists.
        if (!dismissDial &&
                (AudioCaller.getWorkingLinesCount() == 0 || lineInfo != null)) {
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_dial"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                // Tabs 1 and 2 dial the contact; other tabs dial through the session: a group
                // session after a confirm dialog, a session with status below -1 as an external
                // call, and any other session directly.
                if (currentTab == 1 || currentTab == 2) {
                    AudioCaller.makeCall(contactInfo);
                } else if (sessionInfo != null) {
                    if (sessionInfo.isGroup()) {
                        ClientSingleton.getInstance().showAlert(
                                ClientSingleton.getInstance().getString("group_start_conference"),
                                ClientSingleton.getInstance().getString("alert_dialog_title3"),
                                mouseEvent1 -> ClientSingleton.getInstance().getClientConnector()
                                        .ifPresent(clientConnector -> {
                                            ClientSingleton.toLog(getClass().getSimpleName(),
                                                    "makeCall sessionInfo=" + sessionInfo);
                                            AudioCaller.makeCall(sessionInfo, false);
                                        })
                        );
                    } else if (sessionInfo.getStatus() < -1) {
                        AudioCaller.makeAudioCallToExternal(sessionInfo, false);
                    } else {
                        AudioCaller.makeCall(sessionInfo, false);
                    }
                }
            });
            myContextMenu.getItems().add(menuItem);
            // The dial-as item is offered for non-group cells when there is more than one trunk or
            // more than one phone number to choose from.
            if (sessionInfo == null || !sessionInfo.isGroup()) {
                List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
                if ((trunks != null && trunks.size() > 1) || (numbers != null && numbers.size() > 1)) {
                    menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"));
                    menuItem.setOnAction(event -> {
                        hideContextMenu(selectedCell);
                        SessionInfo si = sessionInfo;
                        // On tabs 1 and 2, or without a session, an existing session for the
                        // contact's user ID is looked up; a failed lookup is ignored and the
                        // contact's own text is passed instead.
                        if (currentTab == 2 || currentTab == 1 || sessionInfo == null) {
                            try {
                                si = ClientSingleton.getInstance().getExistSessionInfoByUserId(
                                        ClientSingleton.getInstance().getUserID(contactInfo));
                            } catch (Exception ignore) {
                            }
                        }
                        AudioCaller.makeAudioCallToExternal(si != null ? si.toString() : contactInfo.toString(),
                                numbers, trunks);
                    });
                    myContextMenu.getItems().add(menuItem);
                }
            }
            // Editing is offered on tab 2 for a contact with a non-empty name or with status 0.
            if (currentTab == 2 &&
                    (!"".equals(contactInfo.getName()) || contactInfo.getStatus() == 0)) {
                menuItem = new MenuItem(ClientSingleton.getInstance().getString("edit_contact"));
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    // In view mode 1 the editor opens through the notification sink and the cell
                    // is unselected; otherwise a profile-editor notification carries the contact
                    // under the key "contactInfo".
                    if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
                        selectedCell.setSelectedCellStyle(false);
                        if (iNewMessagesNotification != null) {
                            iNewMessagesNotification.openSessionEditor(selectedCell);
                        }
                    } else {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("contactInfo", contactInfo);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE_EDITOR, data);
                    }
                });
                myContextMenu.getItems().add(menuItem);
            }
        }
        // Transfer and conference items need an active line that is not in states 2, 1 or 15. A
        // group session returns here, so the menu is not shown for it at all.
        if (lineInfo != null && !hasNotActiveLine) {
            if (sessionInfo != null && sessionInfo.isGroup()) {
                return;
            }
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_blind_tr"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                // The line is put on hold unless it is already in state 4, and the transfer or
                // second call starts 300 ms later.
                if (lineInfo.getState() != 4) {
                    AudioCaller.setHoldLine(lineInfo);
                }
                TimerExecutor.getInstance().setMyAction(
                        () -> ClientSingleton.getInstance().getClientConnector()
                                .ifPresent(clientConnector -> clientConnector.transferCall(contactInfo))).startWithDelay(300);
            });
            myContextMenu.getItems().add(menuItem);
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_attended_tr"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                if (lineInfo.getState() != 4) {
                    AudioCaller.setHoldLine(lineInfo);
                }
                TimerExecutor.getInstance().setMyAction(() -> AudioCaller.makeCall(contactInfo)).startWithDelay(300);
            });
            myContextMenu.getItems().add(menuItem);
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_conference"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                AudioCaller.makeCall(contactInfo);
            });
            myContextMenu.getItems().add(menuItem);
        } else if ("".equals(contactInfo.getName()) || isNotMember(contactInfo)) {
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("cell_menu_share"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                ClientSingleton.getInstance().shareContact(contactInfo);
            });
            myContextMenu.getItems().add(menuItem);
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("call_menu_copy"));
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);

                try {
                    GetSelectedText.setClipboardText(contactInfo.getNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            myContextMenu.getItems().add(menuItem);
        }
        // This block runs when no lines are working or the active line is in one of the blocking
        // states.
        if (AudioCaller.getWorkingLinesCount() == 0 || hasNotActiveLine) {
            ClientSingleton.toLog(getClass().getSimpleName(), "currentTab=" + currentTab + " isMultiSelectionMode()=" + isMultiSelectionMode());
            // Multi-select is offered only on tabs 2 and 4, when not already active and when
            // call-log removal is enabled for the label.
            if ((currentTab == 4 || currentTab == 2)
                    && !isMultiSelectionMode() && WhiteLabels.isRemoveCallLogEnabled()) {
                menuItem = new MenuItem(ClientSingleton.getInstance().getString("cell_menu_multiple"));
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    setIsMultiselectMode();
                });
                myContextMenu.getItems().add(menuItem);
            }

            if (sessionInfo != null && sessionInfo.canGroup()) {
                menuItem = new MenuItem(ClientSingleton.getInstance().getString("action_add_participant"));
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    GroupCreatorEditor groupCreatorEditor;
                    // A group session is opened for editing as it is; a one-to-one session starts
                    // a new group from its first party.
                    if (sessionInfo.isGroup()) {
                        groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
                    } else {
                        groupCreatorEditor = new GroupCreatorEditor(sessionInfo.getParties().get(0));
                    }
                    groupCreatorEditor.show();
                });
                myContextMenu.getItems().add(menuItem);
            }
            final String title;
            if (currentTab == 4) {
                title = ClientSingleton.getInstance().getString("cell_menu_delete_call");
            } else if (currentTab == 3) {
                title = ClientSingleton.getInstance().getString("session_menu_delete");
            } else {
                title = ClientSingleton.getInstance().getString("contact_menu_delete");
            }
            // Tab 2 deletes a contact only when it is not a member and its status or state differs
            // from -1; other tabs except 1 delete a call-history entry on tab 4 or a session
            // otherwise, and only when call-log removal is enabled.
            if (currentTab == 2) {
                if (isNotMember(contactInfo) && (contactInfo.getStatus() != -1 ||
                        contactInfo.getState() != -1)) {
                    menuItem = new MenuItem(title);
                    menuItem.setStyle("-fx-text-fill:red");
                    menuItem.setOnAction(event -> {
                        hideContextMenu(selectedCell);
                        removeContact(selectedCell);
                    });
                    myContextMenu.getItems().add(menuItem);
                }
            } else if (currentTab != 1 && WhiteLabels.isRemoveCallLogEnabled()) {
                menuItem = new MenuItem(title);
                menuItem.setStyle("-fx-text-fill:red");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    if (sessionInfo != null) {
                        if (currentTab == 4) {
                            removeCallHistory(sessionInfo);
                        } else {
                            removeSession(sessionInfo);
                        }
                    }
                });
                myContextMenu.getItems().add(menuItem);
            }
        }
        // The menu opens at the mouse's screen position, anchored to the clicked cell.
        myContextMenu.show(selectedCell, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private boolean isNotMember(ContactInfo contactInfo) {
        return ClientSingleton.getInstance().isNotMember(contactInfo);
    }

    public void setIsMultiselectMode() {
        ClientSingleton.toLog(getClass().getSimpleName(), "setIsMultiselectMode");
        isMultiSelectionMode.set(true);
    }

    /**
     * Only tabs 2 and 4 have the listener that reacts to this flag, so other tabs leave it
     * untouched.
     */
    public void removeMultiSelectionMode() {
        if (currentTab == 4 || currentTab == 2) {
            isMultiSelectionMode.set(false);
        }
    }

    public boolean isMultiSelectionMode() {
        return isMultiSelectionMode.get();
    }

    /**
     * Asks for confirmation, then shows a loading pane and deletes the session through the
     * connector; the loading pane is removed here only when the delete throws.
     */
    private void removeSession(final SessionInfo si) {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"),
                ClientSingleton.getInstance().getString("delete"),
                mouseEvent -> ClientSingleton.getInstance().getClientConnector()
                        .ifPresent(clientConnector -> TimerExecutor.getInstance().start(() -> {
                            ClientSingleton.getInstance().addLoadingPane(
                                    ClientSingleton.getInstance().getString("removing_chat_dialog")
                            );
                            try {
                                clientConnector.deleteSession(si);
                            } catch (Exception e) {
                                ClientSingleton.getInstance().removeLoadingPane();
                                e.printStackTrace();
                            }
                        })));
    }

    /**
     * The contact is read from the cell when the dialog is confirmed, and deletion runs on the
     * thread pool; a RedirectionException opens its location in the browser instead.
     */
    private void removeContact(BaseCell selectedCell) {
        ClientSingleton.getInstance().showAlert(
                ClientSingleton.getInstance().getString("remove_contact_dialog"),
                ClientSingleton.getInstance().getString("delete"),
                mouseEvent -> {
                    ContactInfo selContact = selectedCell.getContactInfo();
                    if (selContact != null) {
                        MyThreadPoolManager.getInstance().execute(() -> {
                            try {
                                ClientSingleton.getInstance().getClientConnector().get().deleteContact(selContact);
                                selectedCell.setSelectedCellStyle(false);
                                ClientSingleton.toLog(getClass().getSimpleName(), "removeContact removed " + selContact);
                            } catch (RedirectionException e) {
                                e.printStackTrace();
                                ClientSingleton.getInstance().openWebBrowser(e.getLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
        );
    }

    /**
     * After the history entry is removed, the notification sink is told when that session is the
     * currently selected item.
     */
    private void removeCallHistory(final SessionInfo sessionInfo) {
        ClientSingleton.getInstance().showAlert(
                ClientSingleton.getInstance().getString("remove_call_dialog"),
                ClientSingleton.getInstance().getString("delete"),
                mouseEvent -> {
                    ClientSingleton.getInstance().getClientConnector()
                            .ifPresent(clientConnector -> {
                                try {
                                    clientConnector.removeCallHistory(sessionInfo.getSessionId());
                                    iNewMessagesNotification.getSelectedItemId().ifPresent(
                                            sessionInfoId -> {
                                                if (Objects.equals(sessionInfoId, sessionInfo.getSessionId())) {
                                                    iNewMessagesNotification.sessionRemoved();
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                });
    }

    @Override
    public void hideContextMenu(BaseCell selectedCell) {
        if (myContextMenu != null) {
            if (myContextMenu.isMenuShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.getItems().forEach(menuItem -> menuItem.setOnAction(null));
            myContextMenu.getItems().clear();
        }
        // In view mode 1 hiding the menu also clears the cell's selected style.
        if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
            selectedCell.setSelectedCellStyle(false);
        }
    }

    @Override
    public boolean isContextMenuShowing() {
        return myContextMenu != null && myContextMenu.isShowing();
    }

    /**
     * Hooks with empty bodies here; a subclass overrides them, and the multi-selection listener of
     * tabs 2 and 4 calls them.
     */
    protected void updateList(int mode) {

    }

    protected void clearSelections() {

    }

    protected void removeDeleteHeader() {

    }

    protected void addDeleteHeader() {

    }

    public void updateList() {
    }

    /**
     * Clears the selected style on every visible cell; the work is handed to the JavaFX queue
     * through actionWithItem.
     */
    public void clearSelection() {
        actionWithItem(baseCell -> baseCell.setSelectedCellStyle(false));
    }

    public void setTabSelectedItem() {
        setTabSelectedItem(true);
    }

    /**
     * Sets the style of the cell for the currently selected item to the given value; nothing
     * happens when nothing is selected or its cell is not visible.
     */
    public void setTabSelectedItem(boolean mode) {
        iNewMessagesNotification.getSelectedItemId()
                .ifPresent(itemId -> {
                    BaseCell baseCell = getItemCell(itemId);
                    ClientSingleton.toLog(getClass().getSimpleName(), "setTabSelectedItem baseCell=" + baseCell + " mode = "+mode);
                    if (baseCell != null) {
                        baseCell.setSelectedCellStyle(mode);
                    }
                });
    }

    /**
     * On tabs 1 and 2 a session with exactly one party is looked up by that party's user ID, so a
     * one-to-one session ID matches its contact's cell. The search goes through actionWithItem and
     * ClientSingleton.runLater, so the cell is found only if that work has run before this method
     * returns.
     */
    public BaseCell getItemCell(final String id) {
        AtomicReference<BaseCell> aSessionCell = new AtomicReference<>();
        AtomicReference<String> itemId = new AtomicReference<>(id);
        if (currentTab == 1 || currentTab == 2) {
                Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(id);
                ClientSingleton.toLog(getClass().getSimpleName(), "setTabSelectedItem oSessionInfo=" + oSessionInfo);
                if (oSessionInfo.isPresent() && oSessionInfo.get().getParties().size() == 1) {
                    itemId.set(oSessionInfo.get().getParties().get(0).getUserID());
                }
        }
        actionWithItem(baseCell -> {
            if (baseCell.getCellId().equals(itemId.get())) {
                aSessionCell.set(baseCell);
            }
        });
        return aSessionCell.get();
    }

    /**
     * Only tabs 3 and 4 are searched, and their items are cast to SessionInfo; other tabs always
     * return false.
     */
    public boolean getItem(String id) {
        AtomicBoolean hasSession = new AtomicBoolean();
        if (currentTab == 4 || currentTab == 3) {
            dataInfoList.stream()
                    .filter(value -> id.equals(((SessionInfo) value).getSessionId()))
                    .findAny()
                    .ifPresent(value -> {
                        hasSession.set(true);
                    });
        }
        return hasSession.get();
    }

    @Override
    public void setSelectedTabCell(BaseCell cell, MouseEvent mouseEvent) {
        if (!isItemListUpdating.get()) {
            if (selectObserver == null) {
                initSelectBaseCellObserver();
            }
            selectObserver.onNext(new Pair<>(cell, mouseEvent));
        }
    }

    public String getId(BaseCell cell) {
        return getId(cell.getCellId());
    }

    /**
     * On tabs 1 and 2 an ID that names a non-group session becomes the user ID of its first party;
     * any other ID is returned unchanged.
     */
    private String getId(String cellId) {
        AtomicReference<String> id = new AtomicReference<>(cellId);
        if (currentTab == 1 || currentTab == 2) {
            ClientSingleton.getInstance().getSessionInfo(id.get())
                    .ifPresent(sessionInfo -> {
                        if (!sessionInfo.isGroup()) {
                            id.set(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)));
                        }
                    });
        }
        return id.get();
    }

    /**
     * Refreshes the name of the visible cell for this session, if getItemCell finds it.
     */
    public void setNewName(SessionInfo sessionInfo) {
        BaseCell callCell = getItemCell(sessionInfo.getSessionId());
        if (callCell != null) {
            ClientSingleton.getInstance().runLater(callCell::setName);
        }
    }

    /**
     * Refreshes each visible cell whose session has exactly one party with this contact's user ID.
     */
    public void setNewName(ContactInfo contactInfo) {
        actionWithItem(baseCell -> {
            SessionInfo sessionInfo = baseCell.getSessionInfo();
            if (sessionInfo != null && sessionInfo.getParties() != null) {
                if (sessionInfo.getParties().size() == 1 &&
                        ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0))
                                .equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
                    baseCell.setName();
                }
            }
        });
    }

    public void addScrollPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "addScrollPane start ");
        addScrollPane(null);
    }

    /**
     * Replaces the children of this pane, or of the given parent, with a new flow over the current
     * dataInfoList that has no horizontal bar and a vertical bar when needed. It then installs the
     * scroll-mode listeners and restarts both pipelines, so any reload still waiting in the old
     * debounce is dropped.
     */
    public void addScrollPane(Pane parent) {
        if (parent == null) {
            getChildren().clear();
        } else {
            parent.getChildren().clear();
        }
        virtualFlow = VirtualFlow.createVertical(dataInfoList, cellFactory);
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

        if (parent == null) {
            getChildren().add(scrollPane);
        } else {
            parent.getChildren().add(scrollPane);
        }

        // Anchoring all four sides makes the scroll pane fill the anchor pane.
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 0.0);
        AnchorPane.setRightAnchor(scrollPane, 0.0);

        // Starting at WITHOUT_OPACITY means the first list shown after a rebuild is not faded in.
        setLastScrollMode(WITHOUT_OPACITY);
        lastScrollMode.addListener((observable, oldValue, newValue) -> {
            // Any mode other than WITHOUT_OPACITY schedules a return to it after 1000 ms unless a
            // return is already pending.
            if (newValue.intValue() != WITHOUT_OPACITY && timerExecutor == null) {
                timerExecutor = TimerExecutor.getInstance();
                timerExecutor.setMyAction(() -> setLastScrollMode(WITHOUT_OPACITY)).startWithDelay(1000);
            }
        });

        // While the mode is SCROLL_TO_TOP and the list has items, every change in the estimated
        // content height pulls the flow back to row 0, so rows being measured do not move the
        // view.
        virtualFlow.totalHeightEstimateProperty().
                addListener((observable, oldValue, newValue) -> {
                    if (lastScrollMode.get() == SCROLL_TO_TOP && !dataInfoList.isEmpty()) {
                        ClientSingleton.getInstance().runLater(() -> {
                            try {
                                virtualFlow.getCell(0);
                                virtualFlow.showAsFirst(0);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // A NullPointerException from the flow is rethrown as an
                                // IndexOutOfBoundsException; it is thrown inside the queued task,
                                // not from this listener.
                                if (e instanceof NullPointerException) {
                                    throw new IndexOutOfBoundsException(e.getMessage());
                                }
                            }
                        });
                    }
                });
        disposeDisposables();
        initUpdateObserver();
        initSelectBaseCellObserver();
        ClientSingleton.toLog(getClass().getSimpleName(), "addScrollPane pane=" + parent + " done");
    }

    public void updateVisibleHandles() {
        ClientSingleton.getInstance().runLater(this::updateVisibleHandles_);
    }

    /**
     * Refreshes the visible cells without replacing the list: headers of type 4 get a new title,
     * base cells update their new-message state and selected style, contact cells update, and date
     * and session headers refresh. It does nothing while a reload is running.
     */
    private void updateVisibleHandles_() {
        if (isItemListUpdating.get()) {
            return;
        }
        // An empty ID when nothing is selected means no cell matches, so every visible base cell
        // ends up unselected.
        AtomicReference<String> selectedSessionId = new AtomicReference<>("");
        iNewMessagesNotification.getSelectedItemId().ifPresent(selectedSessionId::set);

        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            Optional<?> optional = virtualFlow.getCellIfVisible(i);
            if (optional.isPresent()) {
                Cell visibleCell = (Cell) optional.get();
                if (visibleCell.getNode() instanceof ContactHeaderCellView) {
                    ContactHeaderCellView contactHeaderCellView = (ContactHeaderCellView) visibleCell.getNode();
                    if (contactHeaderCellView.getContactInfoHeader() != null &&
                            contactHeaderCellView.getContactInfoHeader().getType() == 4) {
                        contactHeaderCellView.setTitle();
                    }
                } else if (visibleCell.getNode() instanceof BaseCell) {
                    BaseCell baseCell = (BaseCell) visibleCell.getNode();
                    baseCell.updateNewMessages();
                    // On tabs 1 and 2 the selected session ID is mapped through getId so it can
                    // match a contact cell's ID.
                    if (currentTab == 1 || currentTab == 2) {
                        selectedSessionId.set(getId(selectedSessionId.get()));
                    }
                    baseCell.setSelectedCellStyle(selectedSessionId.get().equals(baseCell.getCellId()));
                    if (visibleCell.getNode() instanceof ContactCellView) {
                        ContactCellView contactCellView = (ContactCellView) visibleCell.getNode();
                        contactCellView.update();
                    }
                } else if (visibleCell.getNode() instanceof CallDateCellView) {
                    CallDateCellView baseCell = (CallDateCellView) visibleCell.getNode();
                    baseCell.updateNode(isMultiSelectionMode());
                } else if (visibleCell.getNode() instanceof SessionHeaderCellView) {
                    SessionHeaderCellView baseCell = (SessionHeaderCellView) visibleCell.getNode();
                    baseCell.setNewMessagesLabel();
                }
            }
        }
    }

    protected int getCurrentTab() {
        return currentTab;
    }

    /**
     * Stops both pipelines and empties the list; the flow stays and can be reused.
     */
    public void disposeTab() {
        disposeDisposables();
        try {
            dataInfoList.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "disposeTab");
    }

    /**
     * A disposed CompositeDisposable disposes anything added later, so each composite is replaced
     * with a new one. Nulling the subjects makes updateListItems and setSelectedTabCell build new
     * ones on next use.
     */
    private void disposeDisposables() {
        disposables.dispose();
        disposables.clear();
        disposables = new CompositeDisposable();
        disposablesSelection.dispose();
        disposablesSelection.clear();
        disposablesSelection = new CompositeDisposable();
        updateObserver = null;
        selectObserver = null;
    }

    /**
     * Also disposes the flow, so addScrollPane must have run before this call.
     */
    public void dispose() {
        disposeTab();
        virtualFlow.dispose();
        ClientSingleton.toLog(getClass().getSimpleName(), "dispose done");
    }

    public abstract List<T> getListOnSearch(String text);

    /**
     * Replaces the items with the search result in its original order; the reverse copy with
     * insertion at index 0 keeps the order, as in addItemsToList.
     */
    public void setListOnSearch(List<T> list) throws Exception {
        List<T> tmpList = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            tmpList.add(0, (list.get(i)));
        }

        dataInfoList.setAll(tmpList);
    }

    /**
     * The result's mode becomes the scroll mode, and if the selected item is in the new items its
     * visible cell is marked selected again. A session matches by session ID and a contact by user
     * ID.
     */
    protected void onUpdateItemsList(Pair<Integer, List<T>> pair) {
        setLastScrollMode(pair.getKey());
        List<T> items = pair.getValue();
        iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId ->
                items.stream().filter(item -> {
                    if (item instanceof SessionInfo) {
                        SessionInfo sessionInfo = (SessionInfo) item;
                        return sessionInfo.getSessionId() != null && Objects.equals(sessionInfo.getSessionId(), sessionInfoId);
                    } else if (item instanceof ContactInfo) {
                        ContactInfo contactInfo = (ContactInfo) item;
                        return ClientSingleton.getInstance().getUserID(contactInfo) != null &&
                                ClientSingleton.getInstance().getUserID(contactInfo).equals(sessionInfoId);
                    } else {
                        return false;
                    }
                })
                        .findAny()
                        .ifPresent(item -> {
                            BaseCell callCell = getItemCell(sessionInfoId);
                            if (callCell != null) {
                                ClientSingleton.getInstance().runLater(() -> callCell.setSelectedCellStyle(true));
                            }
                        }));
    }

    /**
     * Returns the last visible index minus the first, which is one less than the number of visible
     * rows: rows 3 to 7 give 4 and a single row gives 0. A flow error gives 0.
     */
    protected int getVisibleCellsCount() {
        try {
            return virtualFlow.getLastVisibleIndex() - virtualFlow.getFirstVisibleIndex();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Clicks within 100 ms collapse into the last one. The switchMap step schedules the style
     * change, and the subscriber on the JavaFX thread opens the session. A click with a mouse
     * event opens it only when it differs from the selected item and consumes the event; a call
     * without an event always opens it.
     */
    private void initSelectBaseCellObserver() {
        selectObserver = PublishSubject.create();
        selectObserver.debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(throwable -> throwable.printStackTrace())
                .switchMap(pair -> {
                    BaseCell cell = pair.getKey();
                    setSelectedCell(cell);
                    return Observable.just(pair);
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                            BaseCell cell = pair.getKey();
                            MouseEvent mouseEvent = pair.getValue();
                            ClientSingleton.toLog(getClass().getSimpleName(), "setSelection iNewMessagesNotification.getSelectedItemId()=" + iNewMessagesNotification.getSelectedItemId());
                            if (mouseEvent != null) {
                                iNewMessagesNotification.getSelectedItemId()
                                        .ifPresent(itemId -> {
                                            ClientSingleton.toLog(getClass().getSimpleName(), "setSelection itemId.equals(getId(cell))=" + !itemId.equals(getId(cell)));
                                            if (!itemId.equals(getId(cell))) {
                                                iNewMessagesNotification.openSession(cell);
                                            }
                                        });
                                mouseEvent.consume();
                            } else {
                                iNewMessagesNotification.openSession(cell);
                            }
                        },
                        throwable -> throwable.printStackTrace()
                );
    }

    /**
     * Clears the selected style on visible cells first and then sets it on the chosen cell, so
     * only one visible cell looks selected.
     */
    private void setSelectedCell(BaseCell cell) {
        ClientSingleton.getInstance().runLater(() -> {
            // Clear the selected style on all visible cells
            for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
                Optional<?> optional = virtualFlow.getCellIfVisible(i);
                if (optional.isPresent()) {
                    Cell visibleCell = (Cell) optional.get();
                    if (visibleCell.getNode() instanceof BaseCell) {
                        BaseCell baseCell = (BaseCell) visibleCell.getNode();
                        if (baseCell.isSelectedCell()) {
                            baseCell.setSelectedCellStyle(false);
                        }
                    }
                }
            }
            // Mark the chosen cell as selected
            cell.setSelectedCellStyle(true);
        });
    }

    /**
     * Runs the consumer on the JavaFX queue for each visible BaseCell; an exception from one cell
     * is printed and the loop goes on to the next.
     */
    private void actionWithItem(Consumer<BaseCell> consumer) {
        ClientSingleton.getInstance().runLater(
                () -> {
                    for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
                        Optional<?> optional = virtualFlow.getCellIfVisible(i);
                        if (optional.isPresent()) {
                            Cell visibleCell = (Cell) optional.get();
                            if (visibleCell.getNode() instanceof BaseCell) {
                                BaseCell baseCell = (BaseCell) visibleCell.getNode();
                                try {
                                    consumer.accept(baseCell);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Finds an item by comparing its toString value with the name; with duplicates any match may
     * be returned.
     */
    public Optional<T> getItemObject(String name) {
        return dataInfoList.stream().filter(item -> item.toString().equals(name)).findAny();
    }

    public Optional<String> getInputTextFromSearch() {
        return iNewMessagesNotification.getInputTextFromSearch();
    }
}
