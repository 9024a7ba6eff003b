package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

import static net.calrora.client.connector.ClientSingleton.getInstance;
import static net.calrora.client.connector.ClientSingleton.toLog;

public class ChatPaneWithFlowListController implements Initializable,
        IChatInputTextArea,
        IGUIObservable,
        IChatListCell,
        ICallPanesVisibility,
        ICallLineState {
    @FXML
    private StackPane fx_lvChatListPane;

    private CallLinePane callLinePane;

    private MessageInfoDate lastDay = null;

    public TextFieldWithSearch fx_FilterSearch;
    /**
     * This is shared by every instance of the controller. Only the value 0 enables lastDay
     * tracking.
     */
    public static int currentFilter = 0;
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo getReplyMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    public AnchorPane fx_RootPane;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    //The last layoutY position where the user dragged the scrollbar to
    private double draggedLayoutY = -1;
    /**
     * These are bounded queues: at most 20 pending link URLs and 200 pending message updates.
     */
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);

    protected PublishSubject<Integer> messagesListObserver;
    private Disposable disposableUrl;
    private Disposable disposableMessageUpdate;

    protected CompositeDisposable disposables = new CompositeDisposable();


    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();


    /**
     * The flag is cleared first, so a poll racing with this returns empty. Clearing the queue
     * drops URLs that are still pending.
     */
    private void stopDownloadLinkData() {
        toLog(this.getClass().getSimpleName(), "stopDownload link data");
        isAddUrl.set(false);
        if (disposableUrl != null) {
            disposableUrl.dispose();
            disposableUrl = null;
        }
        queueUrls.clear();
    }

    /**
     * Listeners and handlers are removed from the detached scroll pane so that it cannot trigger
     * more history loads. Emoji resources are released only when a scroll pane existed.
     * callLinePane must be non-null.
     */
    public void invalidateChatView() {
        myStyledTextArea = null;
        if (scrollPane != null) {
            virtualFlow.dispose();
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
            if (emojiController != null) {
                ClientSingleton.getInstance().releaseViewResources(emojiController.getPaneForDispose());
                emojiController = null;
            }
        }
        dispose();
        callLinePane.clearCallLinePane();
        ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
    }

    private void initMessagesListObserver() {
        toLog(this.getClass().getSimpleName(), "initMessagesListObserver start");
        messagesListObserver = PublishSubject.create();
        // A burst of requests within 100 ms collapses into one reload. Only the last emitted value
        // becomes the pair key that the subscriber uses as a scroll target.
        disposables.add(messagesListObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(value -> {
                    toLog(this.getClass().getSimpleName(), "updateList");
                    if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
                        disposables.add(Observable.just(true)
                                .observeOn(JavaFxScheduler.platform())
                                .subscribe(a -> getInstance().addLoadingPane(
                                        getInstance().getString("searching")
                                ))
                        );
                    }
                    toLog(this.getClass().getSimpleName(), "updateList doOnNext v = " + value);
                    // UpdateLists returns messages in the opposite order to the displayed list, so
                    // it is reversed before comparing. For example, [c, b, a] becomes [a, b, c].
                    // This runs on the debounce scheduler thread, not the FX thread.
                    List<MessageInfo> list =
                            UpdateLists.getMessagesList(sessionInfo, currentFilter, fx_FilterSearch.getText());

                    toLog(this.getClass().getSimpleName(), "updateList list=" + list.size());
                    // An empty result skips the comparison and is always emitted, so the
                    // subscriber clears the displayed list.
                    if (list.isEmpty()) {
                        return Observable.just(new Pair<>(value, list));
                    }
                    //Reverse the order of the list before comparing it with the displayed one
                    List<MessageInfo> messageInfoNodeList = new ArrayList<>();
                    for (int index = list.size() - 1; index >= 0; index--) {
                        MessageInfo messageInfo = list.get(index);
                        messageInfoNodeList.add(messageInfo);
                    }
                    boolean isEquals = compare(messageInfoNodeList);
                    toLog(this.getClass().getSimpleName(), "updateList isEquals=" + isEquals);
                    // If the ids and statuses already match, nothing is emitted, so the subscriber
                    // does not run and the displayed list stays as it is.
                    if (isEquals) {
                        return Observable.empty();
                    }
                    return Observable.just(new Pair<>(value, messageInfoNodeList));
                })
                .doOnNext(pair -> {
                    // lastDay keeps the newest MessageInfoDate and is only updated when
                    // currentFilter is 0. This runs before observeOn, so it is still on the
                    // background thread.
                    if (currentFilter == 0) {
                        List<MessageInfo> lst = pair.getValue();
                        lst.forEach(messageInfo -> {
                            if (messageInfo instanceof MessageInfoDate) {
                                if (lastDay == null || messageInfo.getTime() > lastDay.getTime())
                                    lastDay = (MessageInfoDate) messageInfo;
                            }
                        });
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                            List<MessageInfo> list = pair.getValue();
                            messageInfos.setAll(list);
                            toLog(this.getClass().getSimpleName(), "move to " + pair.getKey());
                            // A key of -1 or an empty list skips the fade and scroll. Only a
                            // pending reply target is positioned here. moveToReplayMessage returns
                            // -1 when the message is absent. A found index of 1 is moved to 0.
                            if (list.isEmpty() || pair.getKey() == -1) {
                                if (getReplyMessageInfo != null) {
                                    int i = -1;
                                    if ((i = moveToReplayMessage(messageInfos, getReplyMessageInfo)) != -1) {
                                        setLastScrollMode(-1);
                                        if (i == 1)
                                            i = 0;
                                    }
                                    moveToIndex(i);
                                    getReplyMessageInfo = null;
                                }
                                setRefreshingList(false);
                                setLoadingPreviousMessages(false);
                                // The loading pane is removed whenever the search text is
                                // non-null, even if it is empty.
                                if (fx_FilterSearch.getText() != null) {
                                    disposables.add(Observable.just(true)
                                            .observeOn(JavaFxScheduler.platform())
                                            .subscribe(a -> getInstance().removeLoadingPane())
                                    );
                                }
                                toLog(this.getClass().getSimpleName(), "updateList done 2");
                                return;
                            }
                            // Make the VirtualFlow transparent until it's scrolled, then fade it in
                            scrollPane.setOpacity(0.0d);
                            if (pair.getKey() >= 0) {
                                try {
                                    // Asking for the cell at the target index makes the flow
                                    // create it before the delayed scroll. Any exception is
                                    // printed and the refresh continues.
                                    virtualFlow.getCell(pair.getKey());
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The 200 ms delay on the GUI thread lets the new items lay out first.
                            // Negative keys scroll through showAsLast before the 50 ms fade.
                            // Non-negative keys scroll only when the fade finishes.
                            TimerExecutor.getInstance().setMyAction(() -> {
                                        if (pair.getKey() < 0) {
                                            showAsLast(pair.getKey(), list.size() - 1);
                                        }
                                        setRefreshingList(false);
                                        setLoadingPreviousMessages(false);
                                        FadeTransition ft = new FadeTransition(Duration.millis(50), scrollPane);
                                        ft.setFromValue(0.0);
                                        ft.setToValue(1.0);
                                        ft.setOnFinished(event -> {
                                            if (pair.getKey() >= 0) {
                                                virtualFlow.showAsLast(pair.getKey());
                                            }
                                            if (fx_FilterSearch.getText() != null) {
                                                Observable.just(true)
                                                        .observeOn(JavaFxScheduler.platform())
                                                        .subscribe(a -> getInstance().removeLoadingPane());
                                            }
                                            toLog(this.getClass().getSimpleName(), "updateList done 1");
                                        });
                                        ft.play();
                                    }
                            ).startWithDelayInGUIThread(200);
                        }
                        , Throwable::printStackTrace)
        );
    }

    private void initUpdateMessagesObservable() {
        toLog(this.getClass().getSimpleName(), "initUpdateMessagesObservable");
        // Each 200 ms tick on the FX thread hands at most one queued update to messageAction, so
        // at most five per second. An empty queue or a cleared flag calls
        // stopMessageUpdateObserver instead.
        disposableMessageUpdate = Observable.interval(200, TimeUnit.MILLISECONDS)//Tick each 200ms
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .flatMap(v -> {
                    toLog(this.getClass().getSimpleName(), "disposableMessageUpdate : " + Thread.currentThread().getName() +
                            " queueMessagesForUpdate.isEmpty()=" + queueMessagesForUpdate.isEmpty() +
                            " isAddingMessageForUpdate.get()=" + isAddingMessageForUpdate.get());
                    if (!queueMessagesForUpdate.isEmpty() && isAddingMessageForUpdate.get()) {
                        Pair<Integer, MessageInfo> pair = queueMessagesForUpdate.poll();
                        toLog(this.getClass().getSimpleName(), "disposableMessageUpdate : " + Thread.currentThread().getName() + " pair = " + pair);
                        if (pair != null) {
                            return Observable.just(pair);
                        }
                    }
                    stopMessageUpdateObserver();
                    return Observable.empty();
                })
                .subscribe(pair -> messageAction(pair),
                        Throwable::printStackTrace);
    }

    private void onPreviousMessagesRequest() {
        // dispose() nulls the subject, so it is recreated here and subscribed into the current
        // disposables.
        if (loadingPreviousMessagesObserver == null) {
            initLoadPreviousMessages();
        }
        loadingPreviousMessagesObserver.onNext(false);
    }

    private void initLoadPreviousMessages() {
        loadingPreviousMessagesObserver = PublishSubject.create();
        // There is no observeOn, so this subscriber runs on the debounce scheduler thread, not the
        // FX thread.
        disposables.add(loadingPreviousMessagesObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(value -> Observable.just(value))
                .subscribe(isLoading -> {
                            toLog(this.getClass().getSimpleName(), "loadingPreviousMessagesObserver start");
                            // Change the cursor back to normal.
                            scrollPane.setCursor(Cursor.DEFAULT);
                            // Reset mouse variables to default values
                            draggedLayoutY = -1;
                            getPreviousMessages();
                        }
                        , Throwable::printStackTrace));
    }

    /**
     * Loading previous messages starts only while scrolling upward within 10 px of the top. It is
     * skipped during a call or while sessionInfo.isLoadId() is set.
     */
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()) {
            //The top of the list is reached when the new scrolling value is smaller than the old one
            boolean isTopReached = newValue.doubleValue() < oldValue.doubleValue();

            if (isTopReached && newValue.doubleValue() < 10) {
                if (ClientSingleton.getCallInProgress() == null)
                {
                    ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
                }
            }
        }
    };
    /**
     * More history exists when lastMsgId is set in normal mode, or when nextMessageCount is
     * positive after a search.
     */
    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()
                && ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0))) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            if (!isRefreshingList)
                ClientSingleton.getInstance()
                        .Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
        }

    };
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            if (scrollPane != null && !isRefreshingList) {
                // If the scroll position is unbound, it must be within 10 px of the top with
                // lastMsgId set. If it is bound, the more-history rule applies. This handler is
                // also removed for MOUSE_ENTERED in invalidateChatView.
                if (((!scrollPane.estimatedScrollYProperty().isBound() &&
                        (scrollPane.getEstimatedScrollY() <= 10 && sessionInfo != null &&
                                !sessionInfo.isLoadId() && sessionInfo.getLastMsgId() != null)
                                || (scrollPane.estimatedScrollYProperty().isBound() &&
                                ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                                        || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0)))
                        ))
                )
                    ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
            }
        }
    };
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId() &&
                ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                        || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0))) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            if (scrollPane != null) {
                // A first visible index from 0 to 9 counts as near the top. A negative index never
                // triggers loading.
                final int topIndex = virtualFlow.getFirstVisibleIndex();
                if (!isRefreshingList)
                    if (topIndex >= 0 && topIndex < 10)

                        ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
            }
        }
    };

    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private IEmojiController emojiController;
    private PublishSubject<Integer> resizeObserver;

    /**
     * stopAllPlayers reads virtualFlow, so it must be set before this is called. A fresh
     * CompositeDisposable lets the controller subscribe again. The subjects are nulled, so callers
     * must reinitialise them before emitting.
     */
    public void dispose() {
        stopAllPlayers();

        if(disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        disposables = new CompositeDisposable();
        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        resizeObserver = null;
    }

    /**
     * Lists are equal only if they have the same size and, at each position, non-null equal ids
     * and the same status. A null id anywhere makes them unequal, so that list is always reloaded.
     * Two empty lists are equal.
     */
    public boolean compare(final List<MessageInfo> members) {
        boolean isEquals = true;
        if (messageInfos.size() == members.size()) {
            int j = messageInfos.size() - 1;
            for (int i = 0; i <= messageInfos.size() - 1; i++) {
                final MessageInfo messageInfo1 = messageInfos.get(i);
                final MessageInfo messageInfo2 = members.get(i);
                if (messageInfo1.getId() == null || messageInfo2.getId() == null ||
                        !messageInfo1.getId().equals(messageInfo2.getId()) ||
                        messageInfo1.getStatus() != messageInfo2.getStatus()) {
                    return false;
                }
            }
        } else
            isEquals = false;

        return isEquals;
    }

    @Override
    public void stopAllPlayers() {
        toLog(this.getClass().getSimpleName(), "stopAllPlayers");
        // Only visible cells are checked. Each visible cell node is cast to ChatCellPane.
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(cell -> {
                ChatCellPane chatCellPane = (ChatCellPane) cell.getNode();
                Pane pane = chatCellPane.getHolder();
                if (pane instanceof CallViewerBase)
                    ((CallViewerBase) pane).stopPlayback();
            });
        }
    }

    /**
     * The pair key is the link map and the value is the loaded link data. The data is stored under
     * the same "<messageId>_<index>" name that loadLinkData uses. Only currently visible cells of
     * that message are refreshed.
     */
    private void updateLinkCells(Pair pair) throws Exception {
        Map<String, Object> lLinkMap = (Map<String, Object>) pair.getKey();
        Map<String, Object> lMessages = (Map<String, Object>) pair.getValue();
        final int linkIndex = (int) lLinkMap.get("link_index");
        final String messageId = (String) lLinkMap.get("link_messageId");
        final String linkFileName = messageId + "_" + linkIndex;
        ClientSingleton.getInstance().setLinkData(linkFileName, lMessages);

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            final Optional<?> op = virtualFlow.getCellIfVisible(index);
            if (op.isPresent()) {
                final Cell cell = (Cell) op.get();
                if (cell.getNode() instanceof ChatCellPane) {
                    final ChatCellPane baseCell = (ChatCellPane) cell.getNode();
                    if (messageId.equals(baseCell.getId())) {
                        baseCell.setLinkMap(linkIndex, lMessages);
                    }
                }
            }
        }
    }

    /**
     * The link preview image is cached as "<messageId>_<link_index>.png", for example "m42_0.png",
     * in the client files directory. A cached file is read instead of downloading again.
     */
    private ObservableSource loadLinkData(Map map) throws Exception {
        final String messageId = (String) map.get("link_messageId");
        final String url = getUrl((String) map.get("link_url"));
        final String linkFileName = messageId + "_" + map.get("link_index");
        Map<String, Object> lMessages = getTitles(messageId, url);

        String imgUrl = (String) lMessages.get(LinkHBoxViewHolder.LINK_IMAGE_URL);
        Image image = null;
        File file = new File(((ClientConnector) getInstance().getClientConnector()
                .get()).getFilesDir() + File.separator + linkFileName + ".png");
        if (file.exists()) {
            image = new Image(Files.newInputStream(file.toPath()));
        } else if (imgUrl != null && !imgUrl.isEmpty()) {
            try {
                image = new Image(imgUrl);
                // A zero width or height means the image did not load, so nothing is written to
                // disk.
                if (image.getWidth() != 0 && image.getHeight() != 0) {
                    if (!ImageIO.write(
                            SwingFXUtils.fromFXImage(image, null)
                            , "png", file))
                        toLog(this.getClass().getSimpleName(), "Error write image: not ImageIO.write ");
                }
            } catch (Throwable ex) {
                toLog(this.getClass().getSimpleName(), "Error write image: " + ex.getMessage());
            }
        }
        if (image != null) {
            // Images larger than 85 px on either side are reloaded from the saved PNG within
            // 85x85, keeping the ratio. For example, 400x200 becomes 85x42.5. The reload needs the
            // file written above, and any I/O exception propagates to the caller.
            if (image.getWidth() != 0 && image.getHeight() != 0) {
                int s = 85;
                if ((image.getWidth() > s || image.getHeight() > s))
                {
                    // Reload the saved image scaled down to the preview size
                    image = new Image(Files.newInputStream(file.toPath()),
                            s, s, true, true);
                }

                lMessages.put(LinkHBoxViewHolder.LINK_IMAGE, image);
            }
        }
        return Observable.just(new Pair<>(map, lMessages));
    }

    /**
     * Each tick takes one URL. An empty queue or a cleared isAddUrl flag stops the whole download
     * stream.
     */
    private ObservableSource pollLinkUrl(Long i) throws Exception {
        toLog(this.getClass().getSimpleName(), "disposableAddMessage : " + Thread.currentThread().getName() +
                " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        if (!queueUrls.isEmpty() && isAddUrl.get()) {
            final Map<String, Object> map = queueUrls.poll();
            if (map != null) {
                return Observable.just(map);
            }
        }
        stopDownloadLinkData();
        return Observable.empty();
    }

    private void sendSmsFromMenu(String text, MouseEvent event) {
        hideCallContextMenu();
        AudioCaller.sendSmsMms(sessionInfo, text, true);
    }

    /**
     * Group sessions have no phone list. The picker variant is used when there is more than one
     * trunk or more than one number. The && binds before the ||.
     */
    private void makeCallFromMenu(MouseEvent event) {

        List trunks = ((ClientConnector) getInstance().getClientConnector().get()).getTrunks(null);
        List<String> numbers = new ArrayList<>();
        if (!sessionInfo.isGroup())
            numbers = getInstance().getPhonesListForMenu((ContactInfo) sessionInfo.getParties().get(0));

        if (trunks != null && trunks.size() > 1 || numbers.size() > 1)
            AudioCaller.makeAudioCallToExternal(sessionInfo.toString(), numbers, trunks);
        else
            AudioCaller.makeAudioCallToExternal(sessionInfo, true);
        hideCallContextMenu();
    }


    /**
     * Focus goes back to the text area only once the animation has fully stopped.
     */
    private void requestFocusOnEditStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    private void clearEditedMessageOnClick(MouseEvent event) {
        clearEditedMessage();
    }

    private void requestFocusOnReplyStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    /**
     * The image is added on the FX thread through runLater. A null result falls back to a text
     * reply. The executor is shut down after this single task.
     */
    private static void setReplyImage(ReplyImageTask worker, HBox pane, MessageInfo messageInfo,
                                      ExecutorService executor, WorkerStateEvent workerStateEvent) {
        Image image = (Image) worker.getValue();
        if (image != null) {
            getInstance().runLater(() -> {
                MyImageView imageView = getInstance().getRoundedImage(image);
                getInstance().setMouseCursor(imageView);
                HBox.setMargin(imageView, new Insets(0, 8, 8, 30));
                pane.getChildren().add(imageView);
            });
        } else {
            getInstance().addTextAreaToReply(pane, messageInfo);
        }
        executor.shutdown();
    }

    private void clearReplayOnClick(MouseEvent event) {

        clearReplay();
    }

    private void requestFocusOnEmojiStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }
}
