/*
 * Keeps one stacked popup of notification panes on screen and sizes it to fit them. Public add
 * calls build a NotificationPane that is given this container. Every change to the child list
 * pushes a request into a PublishSubject, which is debounced by 200 ms and handled on the JavaFX
 * thread. The handler sums the panes' heights, resizes the popup, and then shows, hides or moves
 * it, tracking visibility in a boolean property. When the last pane leaves and the popup hides,
 * the supplied checker is asked for new messages one second later.
 */
package net.calrora.client.views.notification;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.utils.ICheckNewMessagesNotification;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

public class Notification extends VBox {


    /**
     * True while the popup is on screen; only the resize subscriber flips it, so it stays false
     * until the first debounced resize that finds panes.
     */
    private final SimpleBooleanProperty isShowing = new SimpleBooleanProperty(false);

    private boolean isIsShowing() {
        return isShowing.get();
    }

    private void setIsShowing(boolean isShowing) {
        this.isShowing.set(isShowing);
    }

    private MyPopupWindow myPopupWindow;
    /**
     * Width allowance for the popup; the root pane's maximum width is this plus 20, that is 420.
     */
    private final int EXPANDED_WIDTH = 400;
    private final ICheckNewMessagesNotification iCheckNewMessagesNotification;

    private Stage primaryStage;
    /**
     * Resize requests from resizeNotificationsPane; several arriving within 200 ms collapse into
     * one height update.
     */
    private PublishSubject<Boolean> resizeObserver;
    private Disposable disposableResize;
    /**
     * Holds the resize subscription created in initResizeObserver.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static Notification singleton;

    /**
     * The popup window must exist before the resize pipeline is built, because the subscriber
     * calls into it. The child listener is attached last, so no resize request can arrive before
     * both are ready.
     */
    private Notification(
            ICheckNewMessagesNotification iCheckNewMessagesNotification) {
        this.iCheckNewMessagesNotification = iCheckNewMessagesNotification;
        initPopupWindow();
        initResizeObserver();
        // Places the still empty popup at height 30 before any pane is added.
        myPopupWindow.showAtPosition(30, true);
        //resizes the popup pane whenever notification panes are added or removed
        getChildren().addListener((ListChangeListener<Node>) change -> resizeNotificationsPane());
    }

    /**
     * Returns without building anything when the current user's state is 3. Otherwise a new pane,
     * given this container, builds itself from the message.
     */
    public void addNotification(MessageInfo messageInfo) {
        // The connector is fetched from the client singleton and cast to ClientConnector to read
        // the user's info.
        ContactInfo contactInfo = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getUserInfo(false);
        if (contactInfo.getState() == 3) {
            return;
        }
        NotificationPane notificationPaneNew = new NotificationPane(this);
        notificationPaneNew.buildAndShow(messageInfo);
    }

    /**
     * Same state check as the message variant; the mode value is passed to the pane unchanged.
     */
    public void addNotification(String name, String content, boolean isWithTimer, String imageName, int mode) {
        ContactInfo contactInfo = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getUserInfo(false);
        if (contactInfo.getState() == 3) {
            return;
        }
        NotificationPane notificationPaneNew = new NotificationPane(this);
        notificationPaneNew.buildAndShow(name, content, isWithTimer, imageName, mode);
    }

    /**
     * Same state check; forwards the four values to the pane's matching buildAndShow.
     */
    public void addNotification(String name, String content, boolean isWithTimer, String imageName) {
        ContactInfo contactInfo = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getUserInfo(false);
        if (contactInfo.getState() == 3) {
            return;
        }
        NotificationPane notificationPaneNew = new NotificationPane(this);
        notificationPaneNew.buildAndShow(name, content, isWithTimer, imageName);
    }

    /**
     * Adding a child fires the list listener, so callers get a resize request without calling
     * resizeNotificationsPane themselves.
     */
    public void addNotificationPane(NotificationPane notification) {
        this.getChildren().add(notification);
    }

    /**
     * Removing a pane that is not a child leaves the list unchanged. An actual removal triggers a
     * resize, and emptying the stack leads to the popup hiding.
     */
    public void removeNotification(NotificationPane notification) {
        this.getChildren().remove(notification);
    }

    /**
     * Only emits a request. The height work runs later on the JavaFX thread, once 200 ms pass with
     * no new request.
     */
    public void resizeNotificationsPane() {
        resizeObserver.onNext(true);
    }

    /**
     * Sums each pane's minimum height, adding 10 per pane on Windows. Example: two panes with a
     * minimum height of 80 give 160, or 180 on Windows. Every child must be a NotificationPane or
     * the cast throws ClassCastException. The compound += narrows each double sum to int and drops
     * fractions, so 0 + 80.5 + 10 becomes 90.
     */
    private int resizePane() {
        int height = 0;
        for (Node node : this.getChildren()) {
            NotificationPane notificationPaneNew = (NotificationPane) node;
            //on Windows each pane takes 10 extra pixels
            height += (notificationPaneNew.getMinHeight() + (ClientUtil.getOS() == ClientUtil.OS.WINDOWS ? 10 : 0));
        }
        return height;
    }

    /**
     * Each pane runs its own close. Every removal this causes fires the listener, and the debounce
     * folds them into one resize that sees an empty stack.
     */
    public void closeNotification() {
        // a copy: on the FX thread each pane leaves the children at once
        for (Node node : new ArrayList<>(this.getChildren())) {
            NotificationPane notificationPaneNew = (NotificationPane) node;
            notificationPaneNew.closeNotificationPane();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The checker passed on
     * the first call is kept, and arguments on later calls are ignored.
     */
    public static synchronized Notification getInstance(ICheckNewMessagesNotification iCheckNewMessagesNotification) {
        if (singleton == null) {
            singleton = new Notification(iCheckNewMessagesNotification);
        }
        return singleton;
    }

    public boolean isShowing() {
        return isIsShowing();
    }

    /**
     * Wraps this VBox in a transparent root pane with 5 px spacing. It also builds a zero-sized,
     * fully transparent utility stage, which is handed to MyPopupWindow together with the root.
     */
    private void initPopupWindow() {
        VBox rootPane = new VBox(this);
        rootPane.setStyle("-fx-background-color:transparent");
        rootPane.setMaxWidth(getMaxWidth());
        rootPane.setMinWidth(getMinWidth());
        rootPane.setPrefWidth(getPrefWidth());
        rootPane.setMaxHeight(getMaxHeight());
        // Both minimum and preferred height copy this VBox's maximum height, read before any pane
        // exists.
        rootPane.setMinHeight(getMaxHeight());
        rootPane.setPrefHeight(getMaxHeight());
        // Replaces the maximum width set a few lines above, capping the root at 420.
        rootPane.setMaxWidth(EXPANDED_WIDTH + 20);
        rootPane.setSpacing(5);
        primaryStage = new Stage();
        primaryStage.setTitle("");
        primaryStage.initModality(Modality.NONE);
        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setOpacity(0);//invisible, together with 0px height and width.
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);

        // The invisible stage is shown only on Windows; on other systems it is never shown here.
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            primaryStage.show();
        }

        // The popup is not kept on top, is non-modal, and gets motion listeners bound to this
        // container.
        myPopupWindow = MyPopupWindow.getNewInstance(rootPane, primaryStage, true)
                .setAlwaysOnTop(false)
                .setNoneModality()
                .initMotionListeners(this);

    }

    /**
     * Debounces for 200 ms and moves to the JavaFX thread. It then computes the height, which is 0
     * for an empty stack and otherwise the sum from resizePane, and applies it. An error is
     * printed and ends the subscription, so later requests would no longer resize anything.
     */
    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        disposables.add(
                resizeObserver.debounce(200, TimeUnit.MILLISECONDS)
                        .observeOn(JavaFxScheduler.platform())
                        .switchMap(resizeRequest -> {
                            int height = this.getChildren().isEmpty() ? 0 : resizePane();
                            return Observable.just(height);
                        })
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(
                                height -> {
                                    // Minimum and maximum are set to the same value so the VBox
                                    // takes exactly the computed height, and layout() applies it
                                    // before the popup is adjusted.
                                    setMaxHeight(height);
                                    setMinHeight(height);
                                    layout();
                                    myPopupWindow.setMaxHeight(height);
                                    // The popup is shown when it is hidden and panes are present
                                    // (one, or several that came at once). Otherwise a non-empty
                                    // stack just moves it to the new height.
                                    if (!isIsShowing() && !this.getChildren().isEmpty()) {
                                        myPopupWindow.showAtPosition(height, true, false);
                                        myPopupWindow.printPosition();
                                        setIsShowing(true);
                                    } else if (isIsShowing() && this.getChildren().isEmpty()) {
                                        // The last pane is gone: the popup slides out to the
                                        // right, and one second later the checker is asked for new
                                        // messages.
                                        myPopupWindow.hideToRight(false, false);
                                        setIsShowing(false);
                                        TimerExecutor.getInstance()
                                                .setMyAction(
                                                        iCheckNewMessagesNotification::checkNewMessages
                                                )
                                                .startWithDelay(1000);
                                    } else {
                                        // Covers both a visible non-empty stack and a hidden empty
                                        // one. Both only move the popup, the empty case to height
                                        // 0.
                                        myPopupWindow.goToYLocation(height);
                                    }
                                },
                                Throwable::printStackTrace
                        )
        );
    }
}
