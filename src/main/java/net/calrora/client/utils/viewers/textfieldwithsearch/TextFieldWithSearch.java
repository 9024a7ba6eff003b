/*
 * A JavaFX HBox that wraps a single TextField and can put a search icon in front of it. Public
 * setters write into observable styling and behaviour properties. Listeners registered in the
 * constructor turn each change into inline CSS, margins, size limits or editability on the HBox
 * and the inner field. Text access, key filters and context menus are passed straight through to
 * the inner TextField.
 */
package net.calrora.client.utils.viewers.textfieldwithsearch;

import java.util.MissingResourceException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.imageview.MyImageView;

public class TextFieldWithSearch extends HBox {
    /**
     * Each property's listener in the constructor reacts only when the value actually changes, so
     * writing a value equal to the current one has no visible effect.
     */
    private final SimpleIntegerProperty textFontSize = new SimpleIntegerProperty(12, "textFontSize");
    private final SimpleStringProperty textFontFamily = new SimpleStringProperty("Roboto-Regular", "textFontFamily");
    private final SimpleStringProperty textFontColor = new SimpleStringProperty("#656a7c", "textFontColor");
    private final SimpleStringProperty backgroundColor = new SimpleStringProperty("#f1f2f5", "backgroundColor");
    private final SimpleIntegerProperty textMarginLeft = new SimpleIntegerProperty(0, "textMarginLeft");
    private final SimpleIntegerProperty textMarginRight = new SimpleIntegerProperty(0, "textMarginRight");
    private final SimpleIntegerProperty textWidth = new SimpleIntegerProperty(100, "textWidth");
    private final SimpleIntegerProperty textHeight = new SimpleIntegerProperty(30, "textHeight");
    private final SimpleStringProperty promptText = new SimpleStringProperty("", "promptText");
    private final SimpleIntegerProperty cornerRadius = new SimpleIntegerProperty(13, "cornerRadius");
    private final SimpleBooleanProperty withSearch = new SimpleBooleanProperty(false, "withSearch");
    /**
     * When false, the inner field stops accepting edits; isClearWhenNotEditable decides whether
     * switching to false also empties the text.
     */
    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true, "isEditable");
    private final SimpleBooleanProperty isClearWhenNotEditable = new SimpleBooleanProperty(true, "isClearWhenNotEditable");


    /**
     * The only text input of the control. All text, caret, filter and style calls go to this
     * field; the HBox itself carries the rounded background.
     */
    private final TextField textField = new TextField();

    public String getText(){
        return textField.getText();
    }


    public void setContextMenu(ContextMenu contextMenu){
        textField.setContextMenu(contextMenu);
    }

    public void setTextAlignment(Pos pos){
        textField.setAlignment(pos);
    }

    /**
     * setStyle replaces the field's whole inline style. The next change to font size, family,
     * colour or background rebuilds the style from getTextFieldBaseStyle and drops anything set
     * here.
     */
    public void setTextStyle(String style){
        textField.setStyle(style);
    }

    /**
     * A value starting with '#' is looked up as a resource key without the '#', so "#title" asks
     * ClientSingleton for "title". If that lookup throws MissingResourceException, the original
     * string, '#' included, is shown as is. The caret is then moved to the end of the new text.
     */
    public void setText(String text){
        if(text.startsWith("#")){
            try{
                text=ClientSingleton.getInstance().getString(text.substring(1));
            }catch (MissingResourceException e){
            }
        }

        if(textField!=null){
            textField.setText(text);
            textField.positionCaret(textField.getText().length());
        }
    }

    /**
     * Inserts at the current caret position rather than appending, so the result depends on where
     * the user last left the caret.
     */
    public void insertText(String text){
        if(textField!=null){
            textField.insertText(textField.getCaretPosition(),text);
        }
    }

    public void setCaretPosition() {
        textField.positionCaret(textField.getText().length());
    }

    /**
     * Filters are added, not replaced, so calling this several times stacks handlers on KEY_TYPED.
     * A handler blocks a character by consuming the event.
     */
    public void setInputFilter(EventHandler<KeyEvent> eventHandler){
        textField.addEventFilter(KeyEvent.KEY_TYPED, eventHandler);
    }

    /**
     * Unlike setInputFilter, this replaces any earlier key-pressed handler on the field.
     */
    public void setOnKeyPressedHandler(EventHandler<KeyEvent> eventHandler){
        textField.setOnKeyPressed(eventHandler);
    }

    /**
     * Lets digits '0' to '9', '#' and '*' through and consumes every other typed character before
     * the field inserts it.
     */
    public void setInputNumbersFilter(){
        textField.addEventFilter(KeyEvent.KEY_TYPED, (event) -> {
            // Only the last character of the typed string is checked. For a typed "a" the value is
            // 'a', which lies outside '0'..'9' and is neither '#' nor '*', so the event is
            // consumed.
            char[] ar = event.getCharacter().toCharArray();
            char ch = ar[event.getCharacter().toCharArray().length - 1];
            if (ch < '0' || ch > '9') {
                if(ch!='#' && ch!='*') event.consume();
            }

        });
    }

    public void setFocusInTextField() {
        textField.requestFocus();
    }

    /**
     * Builds the whole inline CSS for the inner field from the current property values, with the
     * same corner radius on all four corners. The background colour is repeated in the second and
     * fourth of four background layers, and borders are transparent so only the HBox's rounded
     * shape shows.
     */
    private String getTextFieldBaseStyle(){
        return " -fx-control-inner-background: "+backgroundColor.get()+";" +
                "    -fx-font-family: "+textFontFamily.get()+";" +
                "    -fx-font-size: "+textFontSize.get()+"px ;" +
                "    -fx-text-fill: "+textFontColor.get()+";" +
                "   -fx-text-box-border: transparent;" +
                "    -fx-border-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "    -fx-background-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "    -fx-padding: 0;" +
                "-fx-background-insets: 0;" +
                "-fx-background-color: transparent, "+backgroundColor.get()+", transparent, "+backgroundColor.get()+";" +
                "-fx-prompt-text-fill: #989898;";
    }

    /**
     * Inline CSS for the HBox: the same background colour and radius as the field, so the icon
     * area and the text area look like one rounded box.
     */
    private String getSearchHBoxStyle(){
        return " -fx-control-inner-background: "+backgroundColor.get()+";" +
                "    -fx-padding: 0;" +
                "-fx-background-insets: 0;" +
                "    -fx-border-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "    -fx-background-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "-fx-background-color: transparent, "+backgroundColor.get()+", transparent, "+backgroundColor.get()+";";
    }

    public TextFieldWithSearch() {

        //textfield properties
        textHeight.addListener((observableValue, oldValue, newValue) -> {
            setMinHeight(newValue.doubleValue());
            setMaxHeight(newValue.doubleValue());
        });
        textWidth.addListener((observableValue, oldValue, newValue) -> {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        });
        // Each margin listener rebuilds the full Insets, reading the opposite side's current value
        // and fixing top and bottom at 5. For example, left 5 and right 0 give Insets(5, 0, 5, 5).
        textMarginLeft.addListener((observableValue, oldValue, newValue) -> setMargin(textField,new Insets(5,getTextMarginRight(),5,newValue.intValue())));
        textMarginRight.addListener((observableValue, oldValue, newValue) -> setMargin(textField,new Insets(5,newValue.intValue(),5,getTextMarginLeft())));
        // Any font change regenerates the complete style string, because setStyle overwrites
        // rather than merges.
        textFontSize.addListener((observableValue, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));
        textFontFamily.addListener((observableValue, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));
        textFontColor.addListener((observableValue, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));

        backgroundColor.addListener((observableValue, oldValue, newValue) -> {
            setStyle(getSearchHBoxStyle());
            textField.setStyle(getTextFieldBaseStyle());
        });
        // Only the HBox style is refreshed here. The field's own radius takes the new value the
        // next time its style is rebuilt by a font or background change.
        cornerRadius.addListener((observableValue, oldValue, newValue) -> setStyle(getSearchHBoxStyle()));

        // The new value is used as a resource key and passed to ClientSingleton for lookup; the
        // prompt shows the looked-up string, not the raw value.
        promptText.addListener((observableValue, oldValue, newValue) -> textField.setPromptText(ClientSingleton.getInstance().getString(newValue)));

        // An icon is added only on a change to true. Turning this back to false leaves any icon
        // already added in place.
        withSearch.addListener((observableValue, oldValue, newValue) -> {
            if(newValue) addSearchImage();
        });
        // Clearing uses textField.setText directly, bypassing the '#' resource lookup in setText.
        isEditable.addListener((observableValue, oldValue, newValue) -> {
            textField.setEditable(newValue);
            if(!newValue && isClearWhenNotEditable.get()) textField.setText("");
        });

        setAlignment(Pos.CENTER_LEFT);
        // Of these setter calls, only font size (12 to 14) and left margin (0 to 5) differ from
        // the field defaults and so fire listeners. The others leave values unchanged.
        initComponent();
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(textField);
        // Applied explicitly because initComponent's unchanged values never triggered the style
        // listeners.
        setStyle(getSearchHBoxStyle());
        textField.setStyle(getTextFieldBaseStyle());
        // drops non-content changes (e.g. selection) while the field is not focused
        TextFormatter<String> textFormatter = new TextFormatter<String>(change -> {
            if (!textField.isFocused() && !change.isContentChange()) {
                return null;
            } else {
                return change;
            }
        });
        textField.setTextFormatter(textFormatter);
        isClearWhenNotEditable.set(true);
    }

    private void addSearchImage(){
        addSearchImage("search/searchbar_search.png");
    }

    /**
     * The icon is inserted at child index 0 so it sits left of the text field, with a 10 px left
     * margin.
     */
    public void addSearchImage(String imagePath){
        MyImageView myImageView = new MyImageView(14,14);
        myImageView.setImage(imagePath);
        setMargin(myImageView,new Insets(0,0,0,10));
        getChildren().add(0,myImageView);
        // Setting the left margin to 2 fires the margin listener, which pulls the text closer to
        // the icon. With initComponent's value of 5 this becomes Insets(5, right, 5, 2).
        textMarginLeft.set(2);
    }
    private void initComponent() {
        setTextFontSize(14);
        setTextFontColor("#656a7c");
        setTextFontFamily("Roboto-Regular");
        setBackgroundColor("#f1f2f5");
        setTextHeight(30);
        setCornerRadius(13);
        setWithSearch(false);
        setIsEditable(true);
        setTextMarginLeft(5);
    }

    /**
     * Listens to the inner field's text property, so it fires on every edit and on every setText
     * call.
     */
    public void addListener(ChangeListener<? super String> changeListener) {
        textField.textProperty().addListener(changeListener);
    }

    private void setSize(){
        setMinHeight(textWidth.doubleValue());
        setMaxHeight(textHeight.doubleValue());
    }




    /**
     * Returns the inner field's live property itself, so callers can bind to it or write to it
     * directly.
     */
    public StringProperty getTextProperty() {
        return textField.textProperty();
    }

    public boolean isIsEditable() {
        return isEditable.get();
    }

    public SimpleBooleanProperty isEditableProperty() {
        return isEditable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable.set(isEditable);
    }

    public int getTextWidth() {
        return textWidth.get();
    }

    public SimpleIntegerProperty textWidthProperty() {
        return textWidth;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth.set(textWidth);
    }

    public boolean isWithSearch() {
        return withSearch.get();
    }

    public SimpleBooleanProperty withSearchProperty() {
        return withSearch;
    }

    public void setWithSearch(boolean withSearch) {
        this.withSearch.set(withSearch);
    }

    public int getTextHeight() {
        return textHeight.get();
    }

    public SimpleIntegerProperty textHeightProperty() {
        return textHeight;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight.set(textHeight);
    }

    public String getPromptText() {
        return promptText.get();
    }

    public SimpleStringProperty promptTextProperty() {
        return promptText;
    }

    public void setPromptText(String textLabel) {
        this.promptText.set(textLabel);
    }

    public int getTextMarginLeft() {
        return textMarginLeft.get();
    }

    public SimpleIntegerProperty textMarginLeftProperty() {
        return textMarginLeft;
    }

    public void setTextMarginLeft(int textMarginLeft) {
        this.textMarginLeft.set(textMarginLeft);
    }

    public int getTextMarginRight() {
        return textMarginRight.get();
    }

    public SimpleIntegerProperty textMarginRightProperty() {
        return textMarginRight;
    }

    public void setTextMarginRight(int textMarginRight) {
        this.textMarginRight.set(textMarginRight);
    }

    public int getTextFontSize() {
        return textFontSize.get();
    }

    public SimpleIntegerProperty textFontSizeProperty() {
        return textFontSize;
    }

    public void setTextFontSize(int textFontSize) {
        this.textFontSize.set(textFontSize);
    }

    public String getTextFontFamily() {
        return textFontFamily.get();
    }

    public SimpleStringProperty textFontFamilyProperty() {
        return textFontFamily;
    }

    public void setTextFontFamily(String textFontFamily) {
        this.textFontFamily.set(textFontFamily);
    }

    public String getTextFontColor() {
        return textFontColor.get();
    }

    public SimpleStringProperty textFontColorProperty() {
        return textFontColor;
    }

    public void setTextFontColor(String textFontColor) {
        this.textFontColor.set(textFontColor);
    }

    public String getBackgroundColor() {
        return backgroundColor.get();
    }

    public SimpleStringProperty backgroundColorProperty() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor.set(backgroundColor);
    }

    public int getCornerRadius() {
        return cornerRadius.get();
    }

    public SimpleIntegerProperty cornerRadiusProperty() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius.set(cornerRadius);
    }

    public void setIsClearWhenNotEditable(boolean isClearWhenNotEditable) {
        this.isClearWhenNotEditable.set(isClearWhenNotEditable);
    }

    public void setTextPadding() {
        // A binding, not a one-off copy: the field stays 10 px taller than the HBox's minimum
        // height, for example 40 when textHeight is 30.
        textField.minHeightProperty().bind(minHeightProperty().add(10));
    }

    /**
     * Replaces the focus-aware formatter set in the constructor and also switches the text
     * alignment to centre.
     */
    public void setTextFormatter(TextFormatter<String> textFormatter) {
        textField.setTextFormatter(textFormatter);
        textField.setAlignment(Pos.CENTER);
    }
}
