/*
 * Provides an editable row for one key/value entry: a TextField styled as an underlined label, a
 * MyComboBox when withCheckMenu is set, and a remove button that takes the row out of its parent
 * pane. The key is kept as the text field's id; setSelectedValue or a combo selection through
 * actionPerformed writes it, and getKey reads it. Font, colour and underline properties restyle
 * the field when they change. Subclasses must call initComponents to place the parts inside a
 * container.
 */
package net.calrora.client.views.profiles.profileedit;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.RemoveImageButton;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;

public class EditDataPaneBase extends Pane implements IMenuActionListener {

    /**
     * Each change to a style property reruns setTextFieldStyle through listeners added in
     * setDefaultFont. setDefaultFont also replaces these initial values, so size 12 becomes 13 and
     * gray becomes #656a7c.
     */
    private final SimpleIntegerProperty labelFontSize = new SimpleIntegerProperty(12, "labelFontSize");
    private final SimpleStringProperty labelFontFamily = new SimpleStringProperty("Arial", "labelFontFamily");
    private final SimpleStringProperty labelFontColor = new SimpleStringProperty("gray", "labelFontColor");

    private final SimpleStringProperty underlineColor = new SimpleStringProperty("#dce0ec", "labelFontColor");
    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true, "isEditable");
    /**
     * Changing this rebuilds the button slot via addRemoveButton. Setting the value it already
     * holds does nothing, because property listeners fire only on change.
     */
    private final SimpleBooleanProperty withRemoveButton = new SimpleBooleanProperty(true, "withRemoveButton");

    /**
     * Holds textField and hBoxImage side by side; initComponents adds it after the combo box.
     */
    private final HBox textBox;
    private final Pane parentPane;
    private final HBox hBoxImage;
    private final boolean withCheckMenu;

    private final TextField textField;
    /**
     * Null unless withCheckMenu was true when initComponents ran, and every method here that uses
     * it checks for that.
     */
    private MyComboBox myComboBox;

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * setDefaultFont registers them.
     */
    private final ChangeListener<Number> fontSizeListener = (observable, oldValue, newValue) -> setTextFieldStyle();
    private final ChangeListener<String> fontFamilyListener = (observable, oldValue, newValue) -> setTextFieldStyle();
    private final ChangeListener<String> fontColorListener = (observable, oldValue, newValue) -> setTextFieldStyle();
    private final ChangeListener<String> underlineColorListener = (observable, oldValue, newValue) -> setTextFieldStyle();

    private final ChangeListener<Boolean> withRemoveButtonListener = (observable, oldValue, newValue) -> addRemoveButton();

    public void setTextToEditField(final String text) {
        textField.setText(text);
    }
    /**
     * Replaces the whole inline style built by setTextFieldStyle, so font and underline settings
     * are lost until a style property changes again.
     */
    public void setPromptColorToEditField(final String colorValue) {
        textField.setStyle("-fx-text-inner-color:" + colorValue + ";");
    }
    public void setPromptToEditField(final String text) {
        textField.setPromptText(text);
    }
    public void setFocusToEditField() {
        textField.requestFocus();
    }
    public String getText() {
        return textField.getText();
    }

    /**
     * Returns the text field's id, which setSelectedValue and actionPerformed write; it is null
     * until one of them runs.
     */
    public String getKey() {
        return textField.getId();
    }

    public EditDataPaneBase() {
        this(false, null);
    }

    public EditDataPaneBase(final boolean withCheckMenu, final Pane parentPane) {
        this.parentPane = parentPane;
        this.withCheckMenu = withCheckMenu;
        minHeight(30);
        // Runs before textField exists. It sets values before adding listeners, so no listener
        // fires now, and the style is applied explicitly once the field is built.
        setDefaultFont();

        textBox = new HBox();
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.minHeight(30);
        textBox.setAlignment(Pos.CENTER);

        textField = new TextField("");
        textField.focusTraversableProperty().addListener((o,oV,nV) -> ClientSingleton.toLog(getClass().getSimpleName(), "TRAVERSAL FOCUS newValue=" + nV));
        textField.setFocusTraversable(true);
        textField.focusedProperty().addListener((o,oV,nV) -> ClientSingleton.toLog(getClass().getSimpleName(), "FOCUS newValue=" + nV));

        // A press grabs focus and is consumed, so parent handlers never see it.
        textField.setOnMousePressed(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "MOUSEPRESSED isEditable.addListener=" + textField.getScene() + " " + textField.getBoundsInLocal());
            textField.requestFocus();
            event.consume();
        });
        // Width chain: this pane sizes textBox, and textBox minus 10 sizes textField, so a pane
        // 400 wide gives a field 390 wide.
        textBox.prefWidthProperty().bind(widthProperty());

        textField.prefWidthProperty().bind(textBox.widthProperty().subtract(10));
        setTextFieldStyle();

        hBoxImage = new HBox();
        hBoxImage.setMinWidth(0);
        hBoxImage.setMinHeight(0);
        textBox.getChildren().addAll(textField, hBoxImage);
    }

    public void setComboBoxLabelRounded(boolean rounded) {
        if (myComboBox != null)
        myComboBox.setRoundedCorners(rounded);
    }

    public void setComboBoxLabelBackgroundColor(final String backgroundColor) {
        if (myComboBox != null)
        myComboBox.setBackgroundColor(backgroundColor);
    }

    public void setComboBoxLabelForegroundColor(final String foregroundColor) {
        if (myComboBox != null)
        myComboBox.setLabelForegroundColor(foregroundColor);
    }
    public void setComboBoxLabelStyle(final String style) {
        if (myComboBox != null)
        myComboBox.setLabelStyle(style);
    }

    public void setComboBoxLabelFont(final Font font) {
        if (myComboBox != null)
        myComboBox.setLabelFont(font);
    }

    public void setRemoveComboBoxArrow() {
        if (myComboBox != null)
        myComboBox.setRemoveComboBoxArrowArrow();
    }

    public void setComboBoxLabelAlignment(final Pos position) {
        if (myComboBox != null)
        myComboBox.setLabelAlignment(position);
    }

    public void setComboBoxArrowRightMargin(final int arrowRightMargin) {
        if (myComboBox != null)
        myComboBox.setArrowRightMargin(arrowRightMargin);
    }

    public void setComboBoxArrowLeftMargin(final int arrowLeftMargin) {
        if (myComboBox != null)
        myComboBox.setArrowLeftMargin(arrowLeftMargin);
    }


    /**
     * Subclasses call this after super(). boxPane receives the combo box first and textBox last,
     * and only then joins this pane.
     */
    protected void initComponents(final Pane boxPane) {

        boxPane.prefWidthProperty().bind(widthProperty());
        HBox.setHgrow(this, Priority.ALWAYS);

        HBox.setMargin(this, new Insets(5, 0, 5, 0));

        if (withCheckMenu) {

            myComboBox = MyComboBox.getInstance()
                    .setArrowPosition(Pos.CENTER_RIGHT)
                    .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)).build();

            // The combo box width tracks this pane minus 50, for example 350 for a pane 400 wide.
            myComboBox.prefWidthProperty().bind(widthProperty().subtract(50));
            boxPane.getChildren().add(myComboBox);
        }

        // Built from the current withRemoveButton value, which is true unless changed before this
        // call.
        addRemoveButton();
        boxPane.getChildren().add(textBox);


        getChildren().add(boxPane);
    }

    /**
     * Each call adds another filter. Only the last character of each typed string is checked:
     * digits, # and * pass and anything else is consumed, so typing 5 goes through while a is
     * dropped.
     */
    public void setInputNumbersFilter() {
        textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            char[] ar = event.getCharacter().toCharArray();
            char ch = ar[event.getCharacter().toCharArray().length - 1];
            if (!(ch >= '0' && ch <= '9')) {
                if(!(ch=='#' || ch=='*')) {
                    event.consume();
                }
            }
        });
    }

    /**
     * Each call removes any existing button, and adds one into hBoxImage only with the flag on.
     */
    private void addRemoveButton() {
        hBoxImage.getChildren().clear();
        if (isWithRemoveButton()) {
            hBoxImage.setMinWidth(30);
            hBoxImage.setMinHeight(30);
            hBoxImage.setAlignment(Pos.CENTER);

            final RemoveImageButton imageView = new RemoveImageButton();
            imageView.addMouseEventHandler(event -> {
                // A row built without a parent pane still shows the button, but a click removes
                // nothing.
                if (parentPane != null) {
                    parentPane.getChildren().remove(EditDataPaneBase.this);
                }
            });
            hBoxImage.getChildren().add(imageView);
        }
    }

    /**
     * Runs from the base constructor, so an override sees subclass fields still unset. An override
     * that skips super leaves the style and isEditable properties without listeners.
     */
    protected void setDefaultFont() {

        labelFontSize.set(13);
        labelFontFamily.set("Arial");
        labelFontColor.set("#656a7c");
        underlineColor.set("#dce0ec");
        isEditable.set(true);

        labelFontSize.addListener(fontSizeListener);
        labelFontFamily.addListener(fontFamilyListener);
        labelFontColor.addListener(fontColorListener);
        underlineColor.addListener(underlineColorListener);

        withRemoveButton.addListener(withRemoveButtonListener);
        // Fires only on change. EditDataPane passing true leaves the field as built; passing false
        // makes it read-only and empties it.
        isEditable.addListener((o, ov, v) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "ISEDITABLE isEditable.addListener=" + v);
            textField.setEditable(v);
            if(!v) textField.setText("");
        });
    }

    private void setTextFieldStyle() {
        if (textField == null) return; // while constructor set properties

        // A 1px bottom-only border in underlineColor on a transparent background gives the
        // underlined look; the font size is in px.
        final String style = "    -fx-text-fill:" + labelFontColor.get() + ";\n" +
                "    -fx-font-size: " + labelFontSize.get() + "px;\n" +
                "-fx-font-family: " + labelFontFamily.get() + ";\n" +
                "    -fx-line-height: 1;\n" +
                "    -fx-border-color: " + underlineColor.get() + ";\n" +
                "    -fx-border-insets: 0 0 1 0; \n" +
                "    -fx-border-width: 0 0 1 0; \n" +
                "    -fx-padding: 0.333333em 0 0.333333em 0;-fx-background-color: transparent;\n";
        textField.setStyle(style);
    }

    /**
     * The key goes into the field's id and selects the matching combo item when a combo box
     * exists, as in AddDataListener's Phone with empty text.
     */
    public void setSelectedValue(final String key, final String value) {
        textField.setId(key);
        textField.setText(value);
        if(myComboBox != null)
            myComboBox.setSelectedItem(key);
    }
    /**
     * Passes this pane as the menu listener, so combo selections reach actionPerformed.
     */
    public void addItemsList(final List<?> items) {
        if(myComboBox != null)
            myComboBox.addItemsList(items, this, false);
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

    public String getUnderlineColor() {
        return underlineColor.get();
    }

    public SimpleStringProperty underlineColorProperty() {
        return underlineColor;
    }

    public void setUnderlineColor(String underlineColor) {
        this.underlineColor.set(underlineColor);
    }

    public int getLabelFontSize() {
        return labelFontSize.get();
    }

    public SimpleIntegerProperty labelFontSizeProperty() {
        return labelFontSize;
    }

    public void setLabelFontSize(int labelFontSize) {
        this.labelFontSize.set(labelFontSize);
    }

    public String getLabelFontFamily() {
        return labelFontFamily.get();
    }

    public SimpleStringProperty labelFontFamilyProperty() {
        return labelFontFamily;
    }

    public void setLabelFontFamily(String labelFontFamily) {
        this.labelFontFamily.set(labelFontFamily);
    }

    public String getLabelFontColor() {
        return labelFontColor.get();
    }

    public SimpleStringProperty labelFontColorProperty() {
        return labelFontColor;
    }

    public boolean isWithRemoveButton() {
        return withRemoveButton.get();
    }

    public SimpleBooleanProperty withRemoveButtonProperty() {
        return withRemoveButton;
    }

    public void setWithRemoveButton(boolean withRemoveButton) {
        this.withRemoveButton.set(withRemoveButton);
    }

    public void setLabelFontColor(String labelFontColor) {
        this.labelFontColor.set(labelFontColor);
    }

    /**
     * Takes the clicked item as the new key only when the combo box reports a selection; otherwise
     * the id keeps its value.
     */
    @Override
    public void actionPerformed(final Object item) {
        if (myComboBox != null && myComboBox.getSelectedItem() != null) {
            textField.setId(item.toString());
        }
    }

    @Override
    public void dropDownHided() {}
}
