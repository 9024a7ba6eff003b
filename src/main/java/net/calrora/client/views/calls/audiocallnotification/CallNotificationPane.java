/*
 * Keeps one transparent, borderless notification window that lists a call item per connector line,
 * can swap in a video pane, and hands some incoming calls to a separate centred stage. The
 * constructor builds the line items into audioCallPane and creates an invisible owner stage. It
 * then shows the window parked off-screen at -500,-500 and wires the showing listener, dragging, a
 * debounced resize pipeline and keyboard accelerators. showCallNotification picks the centred
 * stage, the video pane or the line list. A line-list refresh pushes into resizeObserver, which on
 * the FX thread puts audioCallPane back into rootPane, then resizes and places the window through
 * relocate. Hiding clears rootPane and moves the window off-screen again, while lastPositionX/Y
 * keep a dragged position, with -500 for both meaning the bottom-right corner.
 */
package net.calrora.client.views.calls.audiocallnotification;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.calls.audiocallnotification.inoutcall.CallInOutNotificationStage;
import net.calrora.client.views.calls.videocall.IVideoProcessor;
import net.calrora.client.views.calls.videocall.notification.VideoNotificationPane;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.utils.ICheckNewMessagesNotification;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/**
 * Виден постоянно все исходящие и входящие соединения, которые не отобразились в основном окне и в becameBusy лини, которые не идут в центре
 */
public class CallNotificationPane implements ICallNotificationPaneResize {

    /**
     * The window stays shown for the object's whole life; it is hidden by clearing rootPane and
     * moving it off-screen, never by closing it.
     */
    private final Stage mainStage;
    /**
     * Scene root that holds at most one child: audioCallPane (put there by the resize pipeline) or
     * a pane built by onInvalidateRootPane.
     */
    private final HBox rootPane;
    private final VideoNotificationPane videoPane;
    private final CallInOutNotificationStage centerIncomingCallPane;
    /**
     * Holds only CallLineNotification items, which is what the unchecked casts in invalidatePane,
     * onMute, getLinePane and getStageSize rely on.
     */
    private final VBox audioCallPane = new VBox();
    /**
     * Set by onInvalidateRootPane; addVideoPane reads its preferred size to size the window.
     */
    private Pane videoRootPane;
    /**
     * Its change listener does the real showing and hiding, so writing it is how callers show or
     * hide this window.
     */
    private final SimpleBooleanProperty showing = new SimpleBooleanProperty();
    private ICheckNewMessagesNotification iCheckNewMessagesNotification;
    /**
     * -500.0 in both X and Y marks that no dragged position is stored, and relocate then snaps to
     * the bottom-right corner.
     */
    private double lastPositionX = -500.0;
    private double lastPositionY = -500.0;
    /**
     * Each value pushed here requests one resize; it is created in initResizeObserver, which the
     * constructor runs before any caller can reach onNext.
     */
    private PublishSubject<Integer> resizeObserver; //наблюдатель
    private Disposable disposableResize;
    /**
     * Collects the one-shot inner subscription made for every resize event that passes the
     * debounce.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    //для дргаганья
    private double xOffset;
    /**
     * Together with xOffset, the gap between the window origin and the press point: a press at
     * screen x 300 on a window at x 250 stores -50, so dragging to 400 puts the window at 350.
     */
    private double yOffset;

    /**
     * JavaFX needs initStyle, initModality and initOwner before a stage is first shown, which is
     * why they come before mainStage.show().
     */
    public CallNotificationPane(IVideoProcessor video, IRingtoneMuteState iRingtoneMuteState) {
        rootPane = loadRoot();
        audioCallPane.prefWidthProperty().bind(rootPane.widthProperty());
        mainStage = new Stage();
        // The tiny 10x10 start size and transparent fill leave only the rounded, shadowed root
        // visible until relocate sets the real size.
        Scene scene = new Scene(rootPane, 10, 10);
        scene.setFill(Color.TRANSPARENT);
        mainStage.setScene(scene);

        Optional<ClientConnector> connector = ClientSingleton.getInstance().getClientConnector();
        connector.ifPresent(clientConnector -> {
            for (int i = clientConnector.getLines().size() - 1; i >= 0; i--) {
                LineInfo lineInfo = clientConnector.getLines().get(i);
                CallLineNotification item = new CallLineNotification(mainStage, lineInfo, this, iRingtoneMuteState);
                if (i == 0) {
                    item.init();
                }
                VBox.setMargin(item, new Insets(3, 0, 3, 0));
                audioCallPane.getChildren().add(item);
            }
        });

        centerIncomingCallPane = new CallInOutNotificationStage(iRingtoneMuteState);
        videoPane = new VideoNotificationPane(mainStage, video, this);

        mainStage.initStyle(StageStyle.TRANSPARENT);
        mainStage.initModality(Modality.NONE);

        //невидимое окно-владелец для окна нотификации
        Stage primaryStage = new Stage();
        // Zero size and zero opacity keep the owner invisible; it is shown only on Windows, and it
        // has to exist before mainStage.initOwner is called.
        primaryStage.initModality(Modality.NONE);
        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setOpacity(0);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) primaryStage.show();

        mainStage.initOwner(primaryStage);
        mainStage.setMinWidth(rootPane.minHeight(-1));
        mainStage.setMinHeight(rootPane.minHeight(-1));
        // Uses the same -500,-500 park position as onHide, so the first show happens off-screen.
        mainStage.setX(-500.0);
        mainStage.setY(-500.0);
        mainStage.show();

        // On true the root becomes visible and the window stays on top; on false onHide clears and
        // parks it. The log records size, position and focus at each change.
        showing.addListener((observable, oldValue, newValue) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "ShowCallPane isShowing =" + newValue + " size=" + mainStage.getWidth() + "x" + mainStage.getHeight() +
                    " at x=" + mainStage.getX() + " y=" + mainStage.getY() + " isFocused=" + mainStage.isFocused());
            if (newValue) {
                rootPane.setVisible(true);
                mainStage.setAlwaysOnTop(newValue);
            } else {
                onHide();
            }
        });

        initDragListener();

        // After the window is shown, CSS is applied to the root and focus is requested, so the
        // scene accelerators from initHotKey can receive keys.
        mainStage.setOnShown(windowEvent -> {
            rootPane.applyCss();
            rootPane.requestFocus();
            mainStage.requestFocus();
        });
        initResizeObserver();
        showing.set(false);
        initHotKey();
    }

    /**
     * Forwards the ringtone mute state to the centred stage and to every line item, checking each
     * child's type before the cast.
     */
    public void setRingtoneMuteState(){
        centerIncomingCallPane.setRingtoneMuteState();
        audioCallPane.getChildren().forEach(child -> {
            if(child instanceof CallLineNotification)
                    ((CallLineNotification)child).setRingtoneMuteState();
        });
    }
    /**
     * Drops always-on-top before sending the window back, then empties rootPane. The next show
     * must refill the root through the resize pipeline or onInvalidateRootPane. The dragged
     * position is not reset here.
     */
    private void onHide(){
        mainStage.setAlwaysOnTop(false);
        mainStage.toBack();
        rootPane.setVisible(false);
        //если мы уходим из появления, то очищаем паннель
        rootPane.getChildren().clear();
        //уводим окно за пределы экрана
        mainStage.setX(-500.0);
        mainStage.setY(-500.0);
        ClientSingleton.toLog(getClass().getSimpleName(), "ShowCallPane onHide");
    }

    /**
     * добавляет паннель видео для звонка
     * @param lineInfo линия, по которой идет звонок
     */
    public void addVideoPane(LineInfo lineInfo) {
        // Returns at once when the client may not use video. Otherwise the root content becomes
        // the video pane, playback starts, and the window is sized to videoRootPane's preferred
        // size. onInvalidateRootPane has just set videoRootPane because the item is a
        // VideoNotificationPane.
        if (!ClientSingleton.getInstance().canVideo()) return;
        videoPane.setCurrentSize();
        onInvalidateRootPane(videoPane, lineInfo);
        videoPane.startPlaying();
        relocate(new Pair((int) videoRootPane.getPrefWidth(), (int) videoRootPane.getPrefHeight()));
    }

    /**
     * прячет нотификацию, если нет ни одной рабочей линии
     */
    public void hideNotification() {
        // Acts only when no line is working. A shown window goes through setShowing, whose
        // zero-lines branch sets showing to false so the listener runs onHide. A hidden window is
        // parked directly, the dragged position is forgotten and each line item is refreshed.
        // Either way checkNewMessages runs after 500 ms, so setCheckNewMessagesNotification must
        // have been called first.
        ClientSingleton.toLog(getClass().getSimpleName(), "HideNotification isShowing()=" + isShowing() +
                " ClientSingleton.getInstance().getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount() +
                " ClientSingleton.getInstance().getParentWindow().isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused());
        if (AudioCaller.getWorkingLinesCount() == 0) {
            if(isShowing()) {
                setShowing(null, false);
            } else {
                onHide();
                lastPositionX = -500.0;
                lastPositionY = -500.0;
                invalidatePane();
            }
            //в одном высвечиваем новые, только тогда можем когда не работает не одна линия
            TimerExecutor.getInstance().setMyAction(() -> iCheckNewMessagesNotification.checkNewMessages()).startWithDelay(500L);
        }
    }

    /**
     * отображение всех линий в нотификации
     *  */
    private void invalidatePane(){
        // Asks each line item to switch its own pane to match its line, without resizing the
        // window.
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidatePane()");
        for (Node node : audioCallPane.getChildren()) {
            CallLineNotification item = (CallLineNotification) node;
            item.switchCallLinePane();
        }
    }

    /**
     * Does nothing while the desktop-share pane is showing. A state-2 line in notification mode 0,
     * while the centred stage is not muting, goes to the centred stage and returns. States 0, 8
     * and 18 refresh the list. Other states except 1 and 2 with own video enabled open the video
     * pane, and everything else refreshes the list. For example, state 2 in mode 1 skips the video
     * branch and refreshes the list. The window is then shown if hidden, and the centred stage is
     * hidden.
     */
    public void showCallNotification(LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "ShowCallNotification stage=" + mainStage + " lineINfo=" + lineInfo + " isShowing()=" + isShowing()
                + " lastPositionX=" + lastPositionX + " lastPositionY=" + lastPositionY
                + "CallBasePane.getCallViewNotificationMode() " + CallBasePane.getCallViewNotificationMode() + " ClientSingleton.getInstance().isOpenedPopupsListEmpty()=" + ClientSingleton.getInstance().isOpenedPopupsListEmpty());
        //там у нас будет открыта паннель шары, то чтоб в нее не встревать
        if (ClientSingleton.getInstance().isShareDesktopPaneShowing()) return;
        if (lineInfo.getState() == 2) {
            if (CallBasePane.getCallViewNotificationMode() == 0 && !centerIncomingCallPane.isMuting()) {
                centerIncomingCallPane.initView(lineInfo, true);
                centerIncomingCallPane.setShowing(true);
                return;
            }
        } else if (lineInfo.getState() == 1) {
        }

        if (lineInfo.getState() == 0
                || lineInfo.getState() == 8
                || lineInfo.getState() == 18) {
            invalidatePane();
            onNext();
        } else if (lineInfo.getState() != 2 && lineInfo.getState() != 1
                && ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
            addVideoPane(lineInfo);
        } else {
            //все линии
            invalidatePane();
            onNext();
        }
        if (!isShowing()) {
            setShowing( null, true);
        }
        centerIncomingCallPane.hideNotification();
    }

    /**
     * The pushed value is never read downstream; only the arrival of an event matters.
     */
    private void onNext(){
        resizeObserver.onNext(1);
    }

    public boolean isShowing() {
        return showing.get();
    }

    /**
     * With zero working lines the argument is ignored: the centred stage is hidden if shown, its
     * muting is cleared, and this window hides. Otherwise, in mode 0, a line in state 2 or 15, or
     * in state 1 while it is the only working line, toggles the centred stage. Every other case,
     * including a null line as passed by hideNotification and showCallNotification, toggles this
     * window.
     */
    public void setShowing(LineInfo lineInfo, boolean showing) {
        if(AudioCaller.getWorkingLinesCount()==0){
            if(centerIncomingCallPane.isShowing()) centerIncomingCallPane.hideNotification();
            centerIncomingCallPane.setMuting(false);
            this.showing.set(false);
            return;
        }
        if(CallBasePane.getCallViewNotificationMode()==0 && lineInfo != null && (lineInfo.getState() == 2 ||
                (lineInfo.getState() == 1 && AudioCaller.getWorkingLinesCount()==1) ||
                lineInfo.getState() == 15)){
            centerIncomingCallPane.setShowing(showing);
        }else {
            this.showing.set(showing);
        }
    }

    /**
     * Forwards mute to every line item.
     */
    public void onMute() {
        for (Node node : audioCallPane.getChildren()) {
            CallLineNotification item = (CallLineNotification) node;
            item.onMute();
        }
    }

    public void onHoldCall(LineInfo line){
        // Does nothing when no item matches the line.
        getLinePane(line).ifPresent(CallLineNotification::onHoldCall);
    }

    public void onRecordCall(LineInfo line, boolean isRecordActive){
        getLinePane(line).ifPresent(callLineNotification -> callLineNotification.onRecordCall(line, isRecordActive));
    }

    private HBox loadRoot() {
        HBox pane = new HBox();
        // Transparent background, 8px rounded corners and a soft drop shadow; the content is
        // centred.
        pane.setStyle("-fx-background-color:transparent;-fx-border-radius: 8 8 8 8;\n" +
                "    -fx-background-radius: 8 8 8 8;"+
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");
        pane.setAlignment(Pos.CENTER);
        return pane;
    }

    /**
     * для этой линии активна какая pane
     */
    private Optional<CallLineNotification> getLinePane(LineInfo lineInfo){
        // Matches items by the LineInfo hash code rather than equals; the first match wins, and
        // the result is empty when none matches.
        for(Node node : audioCallPane.getChildren()){
            CallLineNotification pane = (CallLineNotification) node;
            if(pane.getLineInfo().hashCode() == lineInfo.hashCode()) return Optional.of(pane);
        }
        return Optional.empty();
    }

    /**
     * пересчитывает размер окна и ставит его на место
     */
    @Override
    public boolean onResize() {
        // Computes the needed size from the line items, then resizes and places the window;
        // returns relocate's flag.
        return relocate(getStageSize());
    }

    /**
     * Applies the size and records whether it changed. Padding is 0 on Mac and 20 elsewhere. The
     * target is the bottom-right of the current screen bounds: on a 1920x1080 screen at 0,0 a
     * 300x200 window gets toX=1600 and toY=860. If the window at its current spot fits within the
     * screen width and height, the flag is cleared. With no dragged position it moves to the
     * corner, otherwise to the dragged spot, and the flag also becomes true when it was already
     * there.
     */
    private boolean relocate(Pair<Integer, Integer> size){
        int stageWidth = size.getKey();
        int stageHeight = size.getValue();
        int stagePadding = ClientUtil.getOS() == ClientUtil.OS.MAC ? 0 : 20;
        boolean isRelocate = false;
        if(mainStage.getWidth()!=stageWidth) {
            mainStage.setWidth(stageWidth);
            isRelocate = true;
        }
        if(mainStage.getHeight()!=stageHeight) {
            mainStage.setHeight(stageHeight);
            isRelocate = true;
        }
        Rectangle2D current = ClientSingleton.getInstance().getCurrentScreenBounds();
        double toY = current.getMinY() + current.getHeight() - mainStage.getHeight() - stagePadding;
        double toX = current.getMinX() + current.getWidth() - mainStage.getWidth() - stagePadding;
        if(mainStage.getHeight() + stagePadding + mainStage.getY() < current.getHeight() &&
                mainStage.getWidth() + stagePadding + mainStage.getX() < current.getWidth()) isRelocate = false;

        //обносляет паннель по последнему location или стартовому
        if (lastPositionX == -500.0 && lastPositionY == -500.0) {
              if(!isRelocate) isRelocate = mainStage.getX() == toX && mainStage.getY() == toY;

            mainStage.setX(toX);
            mainStage.setY(toY);
        } else {
            if(!isRelocate) isRelocate = mainStage.getX() == lastPositionX && mainStage.getY() == lastPositionY;
            mainStage.setX(lastPositionX);
            mainStage.setY(lastPositionY);
        }
        return isRelocate;
    }

    /**
     * Only forgets the dragged position; the window moves to the corner on the next relocate, not
     * now.
     */
    @Override
    public void relocateOnStartPosition() {
        lastPositionX = -500.0;
        lastPositionY = -500.0;
    }

    /**
     * Height starts at the 10px padding. Each item adds a fixed 127 when its line is in state 4,
     * its height is not already 127 and more than one line is working; otherwise it adds its
     * height plus 10 if active, and nothing if inactive. Width is the widest item plus 10.
     * Example: active items 80 and 100 tall, 250 and 300 wide give 310x210.
     */
    private Pair<Integer, Integer> getStageSize(){
        int stageWidth = 0;
        int padding = 10;
        int stageHeight = padding;
        int heightOnHoldState = 117 + padding;

        for (Node node : audioCallPane.getChildren()) {
            CallLineNotification item = (CallLineNotification) node;

            if(item.getLineInfo() != null && item.getLineInfo().getState() == 4 && item.getNodeHeight() != heightOnHoldState && AudioCaller.getWorkingLinesCount() > 1){
                stageHeight += heightOnHoldState;
            } else
            if(item.isActiveState()) {
                stageHeight += item.getNodeHeight() + padding;
            }
            stageWidth = Math.max(stageWidth, item.getNodeWidth() + padding);
        }
        return new Pair<>(stageWidth, stageHeight);
    }

    /**
     * Targets sit 20px inside the bottom-right of the screen size, without the screen's min
     * offset. Each move runs only when the target is smaller than the current coordinate, as a 100
     * ms timeline feeding a property whose listener sets the stage.
     */
    private void goToXYLocation() {
        Rectangle2D current = ClientSingleton.getInstance().getCurrentScreenBounds();

        double toY = current.getHeight() - mainStage.getHeight() - 20.0;
        double toX = current.getWidth() - mainStage.getWidth() - 20.0;

        ClientSingleton.toLog(getClass().getSimpleName(), "onResize goToXYLocation toY=" + toY + " mainStage.getY()=" + mainStage.getY() +
                " toX = " + toX + " mainStage.getX()="+mainStage.getX());

        if (toY < mainStage.getY()) {
            DoubleProperty moveY = new SimpleDoubleProperty(mainStage.getY());
            Timeline timelineY = new Timeline(
                    new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));

            moveY.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> mainStage.setY(newValue.doubleValue()));
            timelineY.play();
        }

        if (toX < mainStage.getX()) {
            DoubleProperty moveX = new SimpleDoubleProperty(mainStage.getY());
            Timeline timelineX = new Timeline(
                    new KeyFrame(Duration.millis(100), new KeyValue(moveX, toX)));

            moveX.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> mainStage.setY(newValue.doubleValue()));
            timelineX.play();
        }
    }

    /**
     * Gives the item its line and builds its pane. That pane is kept as videoRootPane when the
     * item is the video pane, or when own video is enabled and the line is in state 3. It then
     * replaces the root content and sizes the window to the item's node size, which a later
     * relocate may override.
     */
    private void onInvalidateRootPane(CallBasePane item, LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), " onInvalidateRootPane =["+lineInfo+"] callBasePane=" + item);
        item.setLineInfo(lineInfo);
        Pane pane = item.setLineInfoParameters();
        if((ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo) && lineInfo.getState() == 3) ||
                item instanceof VideoNotificationPane) videoRootPane = pane;
        rootPane.getChildren().clear();
        rootPane.getChildren().add(pane);
        ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines onInvalidateRootPane=" + lineInfo + " lines =  " + rootPane.getChildren().size());
        mainStage.setWidth(item.getNodeWidth());
        mainStage.setHeight(item.getNodeHeight());
    }
    /**
     * высчитываем место для паннели звонков
     */
    public Pair<Double, Double> setCallPanePosition(){
        // Only computes, never moves: x adds the screen's min X, y does not. With bounds at minX
        // 1920 and width 1920, a 300-wide window gets x = 1920+1920-300-20 = 3520.
        Rectangle2D rectangle2D = ClientSingleton.getInstance().getCurrentScreenBounds();
        ClientSingleton.toLog(getClass().toString(), "getCurrentScreenBounds rectangle2D=" + rectangle2D + " " + mainStage.getWidth() + "x" + mainStage.getHeight());
        Pair<Double, Double> pair =
                new Pair<>(rectangle2D.getMinX() + rectangle2D.getWidth() - mainStage.getWidth() - 20.0,
                        rectangle2D.getHeight() - mainStage.getHeight() - 20.0);
        ClientSingleton.toLog(getClass().toString(), "getCurrentScreenBounds pair=" + pair);
        return pair;
    }

    /**
     * Must be set before hideNotification runs, which calls it after its delay.
     */
    public void setCheckNewMessagesNotification(ICheckNewMessagesNotification iCheckNewMessagesNotification){
        this.iCheckNewMessagesNotification = iCheckNewMessagesNotification;
    }

    /**
     * Debounces requests by 50 ms on UpdateLists.scheduler through the client helper, logging
     * dropped values. Each surviving value runs a one-shot chain on the FX thread that restores
     * audioCallPane as the root's only child, then runs onResize. The relocate flag is only
     * logged.
     */
    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        disposableResize = resizeObserver
                // ждем
                .compose(
                        ClientSingleton.getInstance().debounceTime(50L, TimeUnit.MILLISECONDS, UpdateLists.scheduler,
                                dropped -> ClientSingleton.toLog(getClass().getSimpleName(), "Dropped: " + dropped + " @ T=" + UpdateLists.scheduler.now(TimeUnit.MILLISECONDS))))
                .subscribe(
                        i -> {
                            disposables.add(Observable.just(i)
                                    .doOnError(Throwable::printStackTrace)
                                    .observeOn(JavaFxScheduler.platform())
                                    .flatMap(pair -> {
                                        // Needed after the video pane or onHide has replaced or
                                        // emptied the root; otherwise the resize would measure
                                        // items that are not displayed.
                                        if(!rootPane.getChildren().contains(audioCallPane)) {
                                            rootPane.getChildren().clear();
                                            rootPane.getChildren().add(audioCallPane);
                                        }

                                        ClientSingleton.toLog(getClass().getSimpleName(), "rootPane.getChildren().contains(audioCallPane)=" + rootPane.getChildren().contains(audioCallPane));
                                        return Observable.just(onResize());
                                    })
                                    .subscribe(isRelocate -> {
                                        ClientSingleton.toLog(getClass().getSimpleName(), "isRelocate="+isRelocate);
                                        if(isRelocate){
                                        }
                                    })
                            );
                        },
                        Throwable::printStackTrace,
                        () -> ClientSingleton.toLog(getClass().getSimpleName(), "Done  @ T=" + UpdateLists.scheduler.now(TimeUnit.MILLISECONDS))
                );
    }

    /**
     * A press stores the offset and sets the MOVE cursor, a drag moves the window only while the
     * cursor is not DEFAULT, and a release resets it. Dragging stores lastPositionX/Y, so later
     * relocate calls keep the user's spot until relocateOnStartPosition or the hidden path of
     * hideNotification clears it.
     */
    private void initDragListener(){
        rootPane.setCursor(Cursor.DEFAULT);
        rootPane.addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent mouseEvent) -> {
            // start drag
            xOffset = mainStage.getX() - mouseEvent.getScreenX();
            yOffset = mainStage.getY() - mouseEvent.getScreenY();
            rootPane.setCursor(Cursor.MOVE);
            mouseEvent.consume();
        });
        rootPane.addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent mouseEvent) -> {
            rootPane.setCursor(Cursor.DEFAULT);
        });
        rootPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, (MouseEvent mouseEvent) -> {
            // dragging
            if (rootPane.getCursor() != Cursor.DEFAULT) {
                lastPositionX = mouseEvent.getScreenX() + xOffset;
                lastPositionY = mouseEvent.getScreenY() + yOffset;
                mainStage.setX(lastPositionX);
                mainStage.setY(lastPositionY);
            }
            mouseEvent.consume();
        });
    }

    private void initHotKey(){
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        // The shortcut key on Mac and Control elsewhere. These are accelerators of this window's
        // scene, so they fire only while it has focus.
        final KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;

        // Ctrl/Cmd+Up answers the active line, but only when it is in state 2.
        KeyCombination kcAnswerCall = new KeyCodeCombination(KeyCode.UP, currentModifier);
        mainStage.getScene().getAccelerators().put(kcAnswerCall, (Runnable) () -> {
            LineInfo line = AudioCaller.getActiveLine();
            if(line != null && line.getState() == 2) AudioCaller.answerCall(line, false);
        });

        // Ctrl/Cmd+Down drops whatever line is active, in any state.
        KeyCombination kcDropCall = new KeyCodeCombination(KeyCode.DOWN, currentModifier);
        mainStage.getScene().getAccelerators().put(kcDropCall, (Runnable) () -> {
            LineInfo line = AudioCaller.getActiveLine();
            if(line != null) AudioCaller.dropCall(line);
        });

        // Ctrl/Cmd+Shift+T transfers the active line, and Shift+M below toggles mute through
        // AudioCaller.
        KeyCombination transferHotKey = new KeyCodeCombination(KeyCode.T, currentModifier, KeyCombination.SHIFT_DOWN);
        mainStage.getScene().getAccelerators().put(transferHotKey, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if(lineInfo != null)
                ClientSingleton.getInstance().transferCallTo(lineInfo, true, true);
        });

        KeyCombination muteHotKey = new KeyCodeCombination(KeyCode.M, currentModifier, KeyCombination.SHIFT_DOWN);
        mainStage.getScene().getAccelerators().put(muteHotKey, (Runnable) AudioCaller::setMute);

        KeyCombination holdHotKey = new KeyCodeCombination(KeyCode.H, currentModifier, KeyCombination.SHIFT_DOWN);
        // Ctrl/Cmd+Shift+H toggles hold on the active line. The work runs on TimerExecutor, so the
        // state-4 check sees the line's state when the task runs, not when the key was pressed.
        mainStage.getScene().getAccelerators().put(holdHotKey, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if(lineInfo != null) TimerExecutor.getInstance().start(() -> {
                    if(lineInfo.getState() == 4)
                        AudioCaller.setActiveLine(lineInfo);
                    else AudioCaller.setHoldLine(lineInfo);
            });
        });

        // Ctrl/Cmd+Shift+A adds a participant to the active line's call; nothing happens without
        // an active line.
        KeyCombination addToCallHotKey = new KeyCodeCombination(KeyCode.A, currentModifier, KeyCombination.SHIFT_DOWN);
        mainStage.getScene().getAccelerators().put(addToCallHotKey, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if(lineInfo != null) {
                ClientSingleton.getInstance().addParticipantToCall(lineInfo, true, true);
            }
        });
    }
}
