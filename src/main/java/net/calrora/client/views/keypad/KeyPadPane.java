/*
 * Builds a phone keypad popup with a header holding a close button, a number text field and rows
 * of image keys, all inside a lazily created popup window. Typed characters, and pressed digit
 * keys while a line is connected, are pushed into a debounced PublishSubject; onLastDigitReceived
 * then flashes the matching key and, if a line is connected, sends the digit through the client
 * connector. With no connected line, Enter or the dial key calls the entered number and hides the
 * popup. setWithMainOwner and setMovable only matter if set before the first show or isShowing
 * call, because the popup is built once.
 */
package net.calrora.client.views.keypad;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.utils.IOnHidePane;

public class KeyPadPane {
    private final HBox top;
    /**
     * Chooses the layout: dark gives a 350 px pad without the bottom dial row and an
     * auto-positioned popup; light gives 400 px with the dial row.
     */
    private boolean isDarkTheme = true;
    private TextFieldWithSearch textField;
    private MyPopupWindow myPopupWindow;
    private final VBox vBox = new VBox();
    private IOnHidePane iOnHidePane;
    /**
     * Set only by getLine for row 0, which only the light theme builds, so it stays null in dark
     * theme and the text listener and setDialButtonMode skip it.
     */
    private KeyButton dialKey;
    /**
     * When true, each show call registers the popup in the client's opened-popups list.
     */
    private final boolean isHideWhenLostFocus;
    private boolean isMovable;
    private boolean isWithMainOwner;
    /**
     * Receives characters from both the text field's input filter and the key buttons; see
     * initDTMFObserver for the pipeline.
     */
    private PublishSubject<String> dtmfObserver;
    private Disposable disposableDTMF;
    /**
     * Collects the inner per-digit subscriptions created in initDTMFObserver; dispose disposes and
     * clears them.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Maps each key id (digits, *, #, dial) to its button; filled by the KeyButton constructor and
     * searched by onLastDigitReceived to flash the key of a received digit.
     */
    private final Map<String, KeyButton> keys = new HashMap<>();

    public MyPopupWindow getMyPopupWindow() {
        return myPopupWindow;
    }

    /**
     * Order matters: setSize clears all children before adding the key rows, so the header and
     * text field are inserted after it at indices 0 and 1.
     */
    public KeyPadPane(boolean isDarkTheme, boolean isHideWhenLostFocus) {
        this.isDarkTheme = isDarkTheme;
        this.isHideWhenLostFocus = isHideWhenLostFocus;
        top = getTop();
        vBox.setPadding(new Insets(15,15,15, 15));
        vBox.setMaxHeight((this.isDarkTheme ? 350: 400));
        vBox.setMinHeight(vBox.getMaxHeight());
        setSize(210);
        vBox.getChildren().add(0, top);
        vBox.getChildren().add(1, getTextField());
        initDTMFObserver();
    }

    /**
     * Rebuilds the key rows at the given width, from row 4 (1-2-3) down to row 1 (*-0-#) in dark
     * theme or row 0 (dial row) in light theme. A width of exactly 300 adds 20 px side margins to
     * each middle key. Because it clears all children, calling it after construction also removes
     * the header and text field.
     */
    public void setSize(int value) {
        vBox.getChildren().clear();
        for (int i = 4; i >= (isDarkTheme ? 1 : 0); i--)
            vBox.getChildren().add(getLine(i, value == 300));
        vBox.setMinWidth(value);
        vBox.setMaxWidth(value);
        vBox.setPrefWidth(value);
        vBox.setMinWidth(vBox.getMaxWidth());
    }

    public Pane getPane() {
        return vBox;
    }

    public void removeTopPane() {
        vBox.getChildren().remove(top);
    }

    public void setWithMainOwner(boolean withMainOwner) {
        isWithMainOwner = withMainOwner;
    }

    public void show(Node pane) {
        createPopUp();
        if (isHideWhenLostFocus)
            addToOpenedPopupsList();
        if (textField != null)
            ClientSingleton.getInstance().runLater(() -> textField.setFocusInTextField());
        if (isDarkTheme)
            myPopupWindow.showAutoPosition(pane);
        else
            myPopupWindow.show(pane, !isDarkTheme);
    }

    public void show() {
        createPopUp();
        if (isHideWhenLostFocus)
            addToOpenedPopupsList();
        myPopupWindow.show();
        if (textField != null)
            ClientSingleton.getInstance().runLater(() -> textField.setFocusInTextField());
    }

    public void addToOpenedPopupsList() {
        if (myPopupWindow != null)
            ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
    }

    public void removeFromOpenedPopupsList() {
        if (myPopupWindow != null)
            ClientSingleton.getInstance().removeFromOpenedPopupsList(myPopupWindow);
    }

    /**
     * Builds the popup only once; later calls return at once, so owner and movability are fixed
     * from the first call onward.
     */
    private void createPopUp() {
        if (myPopupWindow != null)
            return;
        // The owner is the main parent window when isWithMainOwner is set, otherwise a fresh
        // Stage; the popup is capped at the pad's maximum size.
        myPopupWindow = MyPopupWindow.getNewInstance(vBox, isWithMainOwner ? ClientSingleton.getInstance().getParentWindow() : new Stage()).setMaxWidth(vBox.getMaxWidth()).setMaxHeight(vBox.getMaxHeight());
        // Dragging is bound to the header, so it has no effect once removeTopPane has removed that
        // header.
        if (isMovable)
            myPopupWindow.initMotionListeners(top);
    }

    public boolean isShowing() {
        // Creating the popup here ensures the following call never hits a null window.
        if (myPopupWindow == null)
            createPopUp();
        return myPopupWindow.isShowing();
    }

    private HBox getTop() {
        HBox hBox = new HBox();
        // Each row, the header and the text field are bound to the pad width minus 20 px, so they
        // follow later setSize calls.
        hBox.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        hBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
        hBox.getChildren().add(ivAvatar);
        HBox emptyBox = new HBox();
        // The growing spacer pushes the close button to the right edge.
        HBox.setHgrow(emptyBox, Priority.ALWAYS);
        hBox.getChildren().add(emptyBox);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setSize(15, 20);
        closeImageButton.setBackgroundColor("transparent");
        // Notifies the hide listener first, then clears the text (which, in light theme with no
        // connected line, switches the dial image off through the text listener), then hides.
        closeImageButton.addMouseEventHandler(event -> {
            if (iOnHidePane != null)
                iOnHidePane.onHidePane();
            textField.setText("");
            hide();
        });
        hBox.getChildren().add(closeImageButton);
        return hBox;
    }

    /**
     * Each call builds a new field and replaces the one the rest of the class reads, so it is
     * meant to be called once from the constructor.
     */
    public TextFieldWithSearch getTextField() {
        textField = new TextFieldWithSearch();
        textField.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        textField.setAlignment(Pos.CENTER);
        textField.setTextWidth(190);
        textField.setTextFontSize(18);
        textField.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        textField.setTextFontFamily("Arial");
        textField.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        // Every typed character goes into the subject whether or not a line is connected;
        // onLastDigitReceived decides whether to send it.
        textField.setInputFilter(event -> dtmfObserver.onNext(event.getCharacter()));
        textField.setCornerRadius(15);
        VBox.setMargin(textField, new Insets(15,0,10, 0));
        // Swaps the dial key image only on transitions: "" to "5" sets dialpad_dial_on, "5" to ""
        // sets dialpad_dial_off, and "5" to "56" leaves path as "keypad/.png", which the check
        // below skips.
        textField.addListener((observable, oldObject, newObject) -> {
            String oldValue = (String) oldObject;
            String newValue = (String) newObject;
            if (AudioCaller.hasConnectedLine() || dialKey == null)
                return;
            String path = "keypad/";
            if (oldValue == null || (oldValue.isEmpty() && !newValue.isEmpty()))
                path += "dialpad_dial_on";
            else if (!oldValue.isEmpty() && newValue.isEmpty())
                path += "dialpad_dial_off";
            path += ".png";
            if (!"keypad/.png".equals(path))
                dialKey.setImagePath(path);
        });
        textField.setOnKeyPressedHandler(event -> {
            // Enter only dials when no line is connected and the text is non-empty.
            if (!AudioCaller.hasConnectedLine() && event.getCode() == KeyCode.ENTER) {
                String number = textField.getText();
                if (number != null && !number.isEmpty()) {
                    AudioCaller.makeCall(number);
                    hide();
                }
            }
        });
        return textField;
    }

    /**
     * Appends the digit, moves the caret and refocuses the field so keyboard typing continues
     * after a click.
     */
    private void addDigit(String digit) {
        textField.setText(textField.getText() + digit);
        textField.setCaretPosition();
        textField.setFocusInTextField();
    }

    /**
     * Builds one row of three keys, one switch per column: i=4 gives 1,2,3; i=3 gives 4,5,6; i=2
     * gives 7,8,9; i=1 gives *,0,#; i=0 gives an empty cell, dial, an empty cell. Each image path
     * is keypad/<name>, and the pressed image adds a "p" suffix.
     */
    private HBox getLine(int i, boolean withMargin) {
        HBox line = new HBox();
        line.setAlignment(Pos.CENTER);
        line.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        String path = "keypad/";
        String id = "";
        switch (i) {
            case 0 -> path = "";
            case 1 -> {
                path += "star";
                id = "*";
            }
            case 2 -> {
                path += "7";
                id = "7";
            }
            case 3 -> {
                path += "4";
                id = "4";
            }
            case 4 -> {
                path += "1";
                id = "1";
            }
        }
        // Row 0 empties path, so its side cells become EmptyButton placeholders.
        line.getChildren().add(path.isEmpty() ? new EmptyButton() : new KeyButton(path, path + "p", id));
        path = "keypad/";
        switch (i) {
            case 0 -> {
                path += isDarkTheme ? "dialpad_dial_on" : "dialpad_dial_off";
                id = "dial";
            }
            case 1 -> {
                path += "0";
                id = "0";
            }
            case 2 -> {
                path += "8";
                id = "8";
            }
            case 3 -> {
                path += "5";
                id = "5";
            }
            case 4 -> {
                path += "2";
                id = "2";
            }
        }
        KeyButton keyButton = new KeyButton(path, path + "p", id);
        // The dial key is remembered for image and visibility changes and never gets the wider
        // margin.
        if (id.equals("dial"))
            dialKey = keyButton;
        else if (withMargin)
            HBox.setMargin(keyButton, new Insets(0,20,0, 20));
        line.getChildren().add(keyButton);
        path = "keypad/";
        switch (i) {
            case 0 -> path = "";
            case 1 -> {
                path += "#";
                id = "#";
            }
            case 2 -> {
                path += "9";
                id = "9";
            }
            case 3 -> {
                path += "6";
                id = "6";
            }
            case 4 -> {
                path += "3";
                id = "3";
            }
        }
        line.getChildren().add(path.isEmpty() ? new EmptyButton() : new KeyButton(path, path + "p", id));
        return line;
    }

    public void hide() {
        if (myPopupWindow != null)
            myPopupWindow.hide();
    }

    public void setOnHideListener(IOnHidePane iOnHidePane) {
        this.iOnHidePane = iOnHidePane;
    }

    public void setMovable(boolean movable) {
        isMovable = movable;
    }

    public void setDialButtonMode(boolean isVisible) {
        if (dialKey != null)
            dialKey.setVisible(isVisible);
    }

    /**
     * Pipes the subject through the client's debounceTime with 100 ms on the computation
     * scheduler; each emission then starts an inner stream that drops empty strings and calls
     * onLastDigitReceived, and that inner subscription is added to disposables.
     */
    private void initDTMFObserver() {
        dtmfObserver = PublishSubject.create();
        // the debounce callback is intentionally a no-op
        disposableDTMF = dtmfObserver.compose(ClientSingleton.getInstance().debounceTime(100, TimeUnit.MILLISECONDS, Schedulers.computation(), ignored -> {
        })).subscribe(digits -> disposables.add(Observable.just(digits).doOnError(Throwable::printStackTrace).flatMap(digit -> digit.isEmpty() ? Observable.empty() : Observable.just(digit)).subscribe(this::onLastDigitReceived)), Throwable::printStackTrace, () -> ClientSingleton.toLog(getClass().getSimpleName(), "Done  @ T=" + Schedulers.computation().now(TimeUnit.MILLISECONDS)));

    }

    /**
     * Only the last character counts. It is accepted if it is 0-9, #, * or +, or any character in
     * dark theme. Example: "5" flashes key 5 and, with a connected line, sends '5'; "a" in light
     * theme is ignored.
     */
    private void onLastDigitReceived(String str) {
        char c = str.charAt(str.length() - 1);
        if (((c >= '0' && c <= '9') || c == '#' || c == '*' || isDarkTheme || c == '+')) {
            // Matches on the Node id set in the KeyButton constructor, so "+" and other characters
            // without a key are sent without a flash.
            keys.values().stream().filter(keyButton -> keyButton.getId() != null && String.valueOf(c).equals(keyButton.getId())).findAny().ifPresent(KeyButton::splashButton);
            if (AudioCaller.hasConnectedLine()) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "send digit : " + c);
                    clientConnector.sendDigit(c);
                });
            }
        }
    }

    /**
     * Disposes the per-digit subscriptions, then clears the container.
     */
    public void dispose() {
        disposables.dispose();
        disposables.clear();
    }

    /**
     * Image key whose id serves as its map key, its Node id and the character it appends or sends.
     */
    class KeyButton extends ImageButton {
        private final String ip;
        private final String ipCl;
        private long longPressStart = -1L;

        public KeyButton(String imagePath, String imagePathCl, String id) {
            // Registering by id means a later button with the same id replaces the earlier entry
            // in keys.
            keys.put(id, this);
            ip = imagePath + ".png";
            ipCl = imagePathCl + ".png";
            // A bare "keypad/" path gets no image, handlers or id; getLine always adds a name, so
            // its keys pass this check.
            if (!"keypad/.png".equals(ip) && !"keypad/.png".equals(ipCl)) {
                super.setImagePath(ip, true);
                // A click fires on release, so releasing 0 or * before the 1000 ms timer runs
                // resets longPressStart and cancels the long press.
                super.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                    if ("0".equals(id) || "*".equals(id)) {
                        longPressStart = -1L;
                    }
                });
                super.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                    // The dial key never appends text; it calls the current number if it is
                    // non-empty and then hides the popup.
                    if ("dial".equals(id)) {
                        String number = textField.getText();
                        if (!number.isEmpty()) {
                            AudioCaller.makeCall(number);
                            hide();
                        }
                    } else {
                        addDigit(id);
                        // Digits from buttons reach the subject only during a connected call,
                        // unlike typed characters.
                        if (AudioCaller.hasConnectedLine()) {
                            dtmfObserver.onNext(id);
                        }
                        // For 0 and * a 1000 ms GUI-thread timer starts; if the key is still held
                        // when it runs, changeChar swaps the just-added character.
                        if ("0".equals(id) || "*".endsWith(id)) {
                            longPressStart = System.currentTimeMillis();
                            TimerExecutor.getInstance().setMyAction(() -> {
                                if (longPressStart != -1) {
                                    longPressStart = -1L;
                                    changeChar();
                                }
                            }).startWithDelayInGUIThread(1000);
                        }
                    }
                });
                super.setId(id);
            }
            super.setBorderRadius(27);
            super.setIsRounded(true);
            HBox.setHgrow(this, Priority.ALWAYS);
            HBox.setMargin(this, new Insets(5, 5, 5, 5));
        }

        /**
         * Replaces a trailing 0 with + or a trailing * with a comma, e.g. holding 0 turns "120"
         * into "12+". If the text ends with anything else, it changes nothing.
         */
        private void changeChar() {
            ClientSingleton.toLog(getClass().getSimpleName(), "textField.getText()="+textField.getText());
            if (textField.getText().endsWith("*") || textField.getText().endsWith("0")) {
                StringBuilder stringBuilder = new StringBuilder(textField.getText());
                char lastChar = stringBuilder.charAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                textField.setText(stringBuilder.toString());
                addDigit(lastChar == '0' ? "+" : ",");
            }
        }

        /**
         * After 50 ms on the GUI thread, sets the pressed image and then the normal image again.
         */
        private void splashButton() {
            TimerExecutor.getInstance().setMyAction(() -> {
                super.setImagePath(ipCl);
                super.setImagePath(ip);
            }).startWithDelayInGUIThread(50);
        }
    }

    /**
     * Fixed 52x52 placeholder with the same 5 px margins as a key, so the empty cells of row 0
     * keep the dial key centered.
     */
    class EmptyButton extends HBox {
        public EmptyButton() {
            setMinWidth(52);
            setMaxWidth(52);
            setMinHeight(52);
            setMaxHeight(52);
            HBox.setMargin(this, new Insets(5, 5, 5, 5));
        }
    }
}
