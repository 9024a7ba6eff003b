package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import org.fxmisc.flowless.VirtualFlow;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private MessageInfoDate lastDay = null;
    public static int currentFilter = 0;

    private SessionInfo sessionInfo;
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);

    private boolean isCallPanesVisible;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private boolean isRefreshingList;
    private boolean isAddingMessageToList;
    private int currentVisibleInfoPane = -1;

    public AnchorPane fx_RootPane;


    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "this.sessionInfo=" + this.sessionInfo + " sessionInfo=" + sessionInfo);
        if (this.sessionInfo != null && sessionInfo != null) {
            boolean isEquals = this.sessionInfo.equals(sessionInfo);
            if (this.sessionInfo.getSessionId() == null && !isEquals) {
                isEquals = this.sessionInfo.toString().equals(sessionInfo.toString());
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "Sessions is equals=" + isEquals);
            return isEquals;
        }
        return false;
    }




    //Info pane button images: 0-info, 1-activity, 2-comments
    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public VBox fx_vbTopLine;
    public VBox fx_FilterPane;

    public void clearInfoPaneImages() {
        setInfoPaneImages(0);
        currentVisibleInfoPane = 0;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }
    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    public boolean setInfoPaneImages(int mode) {
        if (currentVisibleInfoPane == mode) {
            switch (mode) {
                case 0:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    break;
                case 1:
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    break;
                case 2:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                default:
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        }

        switch (mode) {
            case 0:
                fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                break;
            case 1:
                fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                fx_ivActivity.setImagePath("chat/messagecell/panel_close.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                break;
            case 2:
                fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                fx_ivComment.setImagePath("chat/messagecell/panel_close.png");
                break;
            default:break;
        }
        currentVisibleInfoPane = mode;
        return true;
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }

    private LocalDate getLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public void setCallPanesVisible() {
        isCallPanesVisible = true;
    }

    @Override
    public void setCallPanesUnVisible() {
        isCallPanesVisible = false;
    }

    @Override
    public void switchToFilter() {
        fx_vbTopLine.getChildren().add(fx_FilterPane);
    }

    public boolean isCallPanesVisible() {
        return isCallPanesVisible;
    }

    public AnchorPane getFx_RootPane() {
        return fx_RootPane;
    }

    public boolean isLoadingPreviousMessages() {
        return loadingPreviousMessages.get();
    }

    public SimpleBooleanProperty loadingPreviousMessagesProperty() {
        return loadingPreviousMessages;
    }

    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        if (!loadingPreviousMessages) {
            TimerExecutor.getInstance().setMyAction(() -> this.loadingPreviousMessages.set(false)).startWithDelay(100L);
        } else {
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }


    public void sessionUpdated(SessionInfo sessionInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            ClientSingleton.getInstance().removeLoadingPane();
            getCurrentSessionInfo().ifPresent(current -> {
                if (getSessionInfo().getSessionId() != null && sessionInfo.getSessionId() != null && getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
                    initTitle();
                }
            });

        });
    }

    private void messageAction(Pair<Integer, MessageInfo> pair) {
        ClientSingleton.toLog(getClass().getSimpleName(), "messageAction  isRefreshingList=" + isRefreshingList + " pair = " + pair);
        checkSessionStatus();

        // 0 - add, 1 - update, 2 - remove, 3 - update avatars
        if (!isRefreshingList && (pair.getKey() == 3 || pair.getValue() != null)) {
            synchronized (messageInfos) {
                switch (pair.getKey()) {
                    case 0:receiveMessage(pair.getValue());break;
                    case 1:updateMessage(pair.getValue());break;
                    case 2:removeMessage(pair.getValue());break;
                    default:break;
                    case 3:updateAvatars();break;
                }
            }
        }
    }

    private Disposable getObservable(Pair<Integer, MessageInfo> pair) {
        return Observable.just(pair)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(Throwable::printStackTrace)
                .subscribe(this::messageAction);
    }

    public void onUpdateAvatars() {
        queueMessagesForUpdate.add(new Pair<>(3, null));
        if (disposableMessageUpdate == null) {
            startMessageUpdateObserver();
        }
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(2, sessionInfo, messageInfo);
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(1, sessionInfo, messageInfo);
    }

    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(0, sessionInfo, messageInfo);
    }

    private void onNext(int action, SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (equalsCurrentSessionInfo(sessionInfo)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onNext=" + queueMessagesForUpdate.size() + " disposableMessageUpdate=" + disposableMessageUpdate);
            queueMessagesForUpdate.add(new Pair<>(action, messageInfo));
            if (disposableMessageUpdate == null) {
                startMessageUpdateObserver();
            }
        }
    }




    private VirtualFlow<MessageInfo, ?> virtualFlow;

    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);

    private Disposable disposableUrl;
    private Disposable disposableMessageUpdate;
    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();

    private void startMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startMessageUpdateObserver");
        isAddingMessageForUpdate.set(true);
        initUpdateMessagesObservable();
    }
    private void stopMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "stopMessageUpdateObserver");
        isAddingMessageForUpdate.set(false);
        if (disposableMessageUpdate != null) {
            disposableMessageUpdate.dispose();
            disposableMessageUpdate = null;
        }
        queueMessagesForUpdate.clear();
    }

    private void removeMessage(MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> messageInfos.remove(messageInfo));
    }
    private void updateMessage(MessageInfo messageInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage " +
                "isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo);

        if (isRefreshingList) return;

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                if (messageInfo.getId().equals(chatCellPane.getId())) {
                    chatCellPane.updateContent();
                    ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage done");
                }
            });
        }
    }

    private void updateAvatars() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateAvatars");
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                chatCellPane.updateAvatar();
            });
        }
    }


    private void receiveMessage(MessageInfo messageInfo) throws IndexOutOfBoundsException {

        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo + " messageInfos=" + messageInfos.size());

        if (messageInfo == null
                || (messageInfo.getSessionId() != null && !messageInfo.getSessionId().equals(sessionInfo.getSessionId()))
                || messageInfo.getType() == 14
                || currentFilter != 0) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage return");
            return;
        }


        isAddingMessageToList = true;
        long messageTime = messageInfo.getTime();

        Optional<String> optionalMessageInfo = messageInfos
                .stream().map(MessageInfo::getId).filter(messageId -> messageId.equals(messageInfo.getId())).findAny();

        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : optionalMessageInfo=" + optionalMessageInfo);
        if (optionalMessageInfo.isEmpty()) {
            if (lastDay == null || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(messageTime))) {
                MessageInfoDate messageInfoDate = new MessageInfoDate(messageTime - 10);
                messageInfos.add(messageInfoDate);
                lastDay = messageInfoDate;
            }
            int index = -2;
            if (!messageInfos.isEmpty()) {
                long firstTime = messageInfos.get(0).getTime();
                if (firstTime <= messageTime) {
                    // -1 when no earlier message is found
                    index = -1;
                    for (int i = messageInfos.size() - 1; i >= 0; i--) {
                        MessageInfo mi = messageInfos.get(i);
                        if (mi.getTime() < messageTime) {
                            index = i + 1;
                            break;
                        }
                    }
                } else {
                    index = 0;
                }
            }
            AtomicBoolean isDow = new AtomicBoolean(true);

            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : index=" + index);

            try {
                if (index != -2 && index < messageInfos.size() - 1) {
                    if (index == 0) {
                        messageInfos.add(0, messageInfo);
                    } else {
                        try {
                            messageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception e) {
                            messageInfos.add(messageInfo);
                        }
                    }
                } else {
                    messageInfos.add(messageInfo);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                ObservableList<MessageInfo> tmpMessageInfos = FXCollections.observableArrayList(messageInfos);
                if (index != -2 && index < tmpMessageInfos.size() - 1) {
                    if (index == 0) {
                        tmpMessageInfos.add(0, messageInfo);
                    } else {
                        try {
                            tmpMessageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception x) {
                            tmpMessageInfos.add(messageInfo);
                        }
                    }
                } else {
                    tmpMessageInfos.add(messageInfo);
                }
                messageInfos.setAll(tmpMessageInfos);
            }
            if (sessionInfo.getStatus() == 3 && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Last Message " + sessionInfo.getLastMessage());
                if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
                    ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent());
                }
            }
            if (isDow.get()) {
                TimerExecutor.getInstance().setMyAction(this::scrollBottom).startWithDelayInGUIThread(300L);
            }
        }
        isAddingMessageToList = false;
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : messageInfos=" + messageInfos.size() + " done");
    }

    public void sendRead() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> getCurrentSessionInfo().ifPresent(clientConnector::sendRead));
    }

    private MyContextMenu myContextMenu;

    private void showCallContextMenu(MouseEvent mouseEvent) {
        hideCallContextMenu();
        myContextMenu = new MyContextMenu();
        myContextMenu.setWithSelection(false);
        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"),
                e -> _lambda$showCallContextMenu$119((MouseEvent) (Object) e));
        myContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideCallContextMenu() {
        if (myContextMenu != null) {
            if (myContextMenu.isShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.clear();
        }
    }


    private MyContextMenu mySendContextMenu;


    private void showSendContextMenu(String text, MouseEvent mouseEvent) {
        hideSendContextMenu();
        mySendContextMenu = new MyContextMenu();
        mySendContextMenu.setWithSelection(false);
        mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"),
                e -> _lambda$showSendContextMenu$120(text, (MouseEvent) (Object) e));
        mySendContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideSendContextMenu() {
        if (mySendContextMenu != null) {
            if (mySendContextMenu.isShowing()) {
                mySendContextMenu.hide();
            }
            mySendContextMenu.clear();

        }
    }



    @Override
    public void addUrlToDownload(String messageId, String url, int index) {
        ClientSingleton.toLog(getClass().getSimpleName(), "addUrlToDownload : " + Thread.currentThread().getName() + " disposableUrl=" + disposableUrl + " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        Map<String, Object> map = new HashMap<>();
        map.put("link_messageId", messageId);
        map.put("link_url", url);
        map.put("link_index", index);
        try {
            queueUrls.add(map);
        } catch (IllegalStateException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error addUrlToDownload : " + ex.getMessage());
        }

        if (disposableUrl == null) {
            startDownloadLinkData();
        }
    }

    private void linkDataObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startObservable");

        disposableUrl = Observable.interval(500L, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(tick -> _lambda$linkDataObservable$121((Long) tick))
                .flatMap(request -> _lambda$linkDataObservable$122((Map) request))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(result -> _lambda$linkDataObservable$123((Pair) result), Throwable::printStackTrace);
    }

    private String getUrl(String mContent) {
        int index = mContent.indexOf("http://");
        if (index == -1) {
            index = mContent.indexOf("https://");
            if (index == -1) {
                index = mContent.indexOf("www.");
                if (index == -1) {
                    return null;
                }
            }
        }

        String url = "";


        int i = mContent.indexOf(" ", index);

        if (index == 0 && i == -1) {
            url = mContent;
        } else if (i != -1) {
            if(index < i) {
                    url = mContent.substring(index, i);
            }else {
                url = mContent.substring(i);
            }
        } else {
            url = mContent.substring(index);
        }

        if(url.indexOf("/www.") == -1){
            url = url.replace("www.", "http://");
        }

        return url.trim();
    }

    private Map<String, Object> getTitles(String messageId, String url) {
        Map<String, Object> data = ClientSingleton.getInstance().getLinkData(url);
        try {
            Document doc = Jsoup.connect(url).get();
            Elements links = doc.head().getElementsByAttribute("property");
            data.put(LinkHBoxViewHolder.LINK_TITLE, doc.title());
            String description = null;
            String image = null;


            for (Element link : links) {
                String og = link.getElementsByAttribute("property").toString();
                if (og.indexOf("og:description") != -1) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    description = og;
                } else if (og.indexOf("og:image") != -1) {
                    if(image == null){
                        og = og.substring(0, og.length() - 2);
                        og = og.substring(og.lastIndexOf("\"") + 1);

                        image = og;
                    }
                }
            }
            if (description != null) {
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            } else {
                Elements metases = doc.select("meta");
                for (Element link : metases) {
                    String name = link.attr("name");
                    if (name.indexOf("description") != -1) {
                        description = link.attr("content");
                    }
                }
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            }

            if (image != null) {
                data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
            } else {
                Elements metases = doc.select("meta");
                for (Element link : metases) {
                    String name = link.attr("name");
                    if (name.indexOf("image") != -1) {
                        image = link.attr("content");
                    }
                }
                if (image != null) {
                    data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                } else {
                    image = getFirstImage(doc);
                    if(image != null) {
                        data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                    }
                }

            }

        } catch (Exception e) {

        }

        return data;
    }

    private String getFirstImage(Document doc){
        try {
            Elements img = doc.getElementsByTag("img");
            for(Element el: img){
                String src = el.absUrl("src");
                if(src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com") || src.contains("ads")) continue;
                System.out.println("src attribute is : " + src);
                return src;
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private void startDownloadLinkData() {
        ClientSingleton.toLog(getClass().getSimpleName(), "starlDownload link data");
        isAddUrl.set(true);
        linkDataObservable();
    }
}
