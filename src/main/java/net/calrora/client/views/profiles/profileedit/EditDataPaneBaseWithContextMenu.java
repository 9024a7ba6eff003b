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

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.RemoveImageButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.combobox.MyContextComboBox;

/**
 * Базовый класс панели ввода с всплывающим меню.
 */

public class EditDataPaneBaseWithContextMenu extends HBox implements IContextMenuActionListener {


    /**
     * These initial values are overwritten by setDefaultFont in the constructor (size 13, colour
     * #656a7c).
     */
    private final SimpleIntegerProperty labelFontSize = new SimpleIntegerProperty(12, "labelFontSize");
    private final SimpleStringProperty labelFontFamily = new SimpleStringProperty("Roboto", "labelFontFamily");
    private final SimpleStringProperty labelFontColor = new SimpleStringProperty("gray", "labelFontColor");
    private final SimpleStringProperty underlineColor = new SimpleStringProperty("#dce0ec", "labelFontColor");


    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true, "isEditable");
    private final SimpleBooleanProperty withRemoveButton = new SimpleBooleanProperty(true, "withRemoveButton");

    private final HBox textBox;
    private final Pane parentPane;
    private final HBox hBoxImage;

    private final boolean withCheckMenu;
    private final TextField textField;
    private MyContextComboBox myComboBox;

    /**
     * Задание значения текстового поля.
     *
     * @param text значение текстового поля.
     */
    public void setText(String text) {
        textField.setText(text);
    }


    /**
     * Получение значения текстового поля.
     *
     * @return значение текстового поля.
     */
    public String getText() {
        return textField.getText();
    }


    /**
     * Получение ключа (идентификатора) <b>id</b> текстового поля.
     *
     * @return ключ (идентификатор) <b>id</b> текстового поля.
     */
    public String getKey() {
        return textField.getId();
    }


    /**
     * Задание значения текстового поля.
     *
     * @param text значение текстового поля.
     */
    public void setTextField(String text) {
        textField.setText(text);
    }


    /**
     * Создает базовый экземпляр-обект с заданнымми параметрами.
     *
     * @param withCheckMenu признак создания панели с всплывающим меню (<b>MyContextComboBox</b>) для ввода данных.
     * @param parentPane    родительский контейнер, из которого панель удаляется кнопкой удаления.
     */
    public EditDataPaneBaseWithContextMenu(boolean withCheckMenu, Pane parentPane) {
        // The constructor builds textBox but adds nothing to this panel; a subclass must call
        // initComponents before anything is shown.
        this.parentPane = parentPane;
        this.withCheckMenu = withCheckMenu;

        this.minHeight(30);
        setDefaultFont();

        this.textBox = new HBox();
        this.textBox.setHgrow(textBox, Priority.ALWAYS);
        this.textBox.minHeight(30);
        this.textBox.setAlignment(Pos.CENTER);

        this.textField = new TextField();

        this.textBox.prefWidthProperty().bind(this.widthProperty());
        // The field is 10 narrower than its box, so a 300-wide panel gets a 290-wide field.
        this.textField.prefWidthProperty().bind(this.textBox.widthProperty().subtract(10));

        // The defaults in setDefaultFont are set before their listeners are attached, so this call
        // applies them once the field exists.
        setTextFieldStyle();

        this.hBoxImage = new HBox();
        this.hBoxImage.setMinWidth(0);
        this.hBoxImage.setMinHeight(0);

        this.textBox.getChildren().addAll(this.textField, this.hBoxImage);
    }

    /**
     * Задание значения "присвоить" для редактируемости текстового поля.
     *
     * @param mode {@code mode = true}- текстовое поле доступно для редактирования.
     */
    public void setTextFieldEditable(boolean mode) {
        // Turning editing off empties hBoxImage and so removes the remove button; turning it back
        // on does not add the button again. The text is kept.
        if (myComboBox != null) myComboBox.setEditable(mode);
        textField.setEditable(mode);
        if (!mode) {
            hBoxImage.getChildren().clear();
        }
    }

    /**
     * Задание значения формы углов выпадающего меню.
     *
     * @param mode {@code mode = true}, - выпадающее меню со скругленными углами.
     */
    public void setMenuLabelRounded(boolean mode) {
        // myComboBox exists only when withCheckMenu is true and initComponents has already run.
        myComboBox.setRoundedCorners(mode);
    }

    /**
     * Задание цвета фона выпадающего меню.
     *
     * @param color строка, задающая цвет фона выпадающего меню.
     */
    public void setMenuLabelBackgroundColor(String color) {
        // Same precondition as setMenuLabelRounded: the combo box must already be built.
        myComboBox.setBackgroundColor(color);
    }

    /**
     * Инициализация компнент, отображаемых в панели.
     *
     * @param boxPane контенер для отображения пользовательских компонент.
     */

    protected void initComponents(Pane boxPane) {

        boxPane.prefWidthProperty().bind(this.widthProperty());
        HBox.setHgrow(this, Priority.ALWAYS);
        HBox.setMargin(this, new Insets(5, 0, 5, 0));

        // The themed text colour replaces the default colour set in setDefaultFont and restyles
        // the field through its listener.
        setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

        if (withCheckMenu) {
            myComboBox = MyContextComboBox.getInstance()
                    .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                    .build();
            HBox.setMargin(myComboBox, new Insets(0, 5, 0, 0));
            // The combo box is 50 narrower than the panel, so a 300-wide panel gets a 250-wide
            // combo box.
            myComboBox.prefWidthProperty().bind(this.widthProperty().subtract(50));
            boxPane.getChildren().add(myComboBox);
        }


        // The button goes into hBoxImage, which is already inside textBox, so it shows up when
        // textBox is added just below.
        addRemoveButton();

        boxPane.getChildren().add(this.textBox);
        getChildren().add(boxPane);

    }

    /**
     * Добавление фильтра ввода цифр (в том числе, специальных *#) для текстового поля.
     */
    public void setInputNumbersFilter() {
        this.textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            char[] ar = event.getCharacter().toCharArray();
            char ch = ar[event.getCharacter().toCharArray().length - 1];
            // This accepts only the characters '0' to '9', '#' and '*'; any other typed key is
            // consumed and never reaches the field.
            if (!(ch >= 48 && ch <= 57) && !(ch == '#') && !(ch == '*')) {
                event.consume();
            }
        });
    }


    /**
     * Добавление кнопки удаления в текстовое поле.
     * По нажатию на нее удаляет данную панель из родительского контейнера <b>parentPane</b>.
     */
    private void addRemoveButton() {
        this.hBoxImage.getChildren().clear();
        if (isWithRemoveButton()) {
            this.hBoxImage.setMinWidth(30);
            this.hBoxImage.setMinHeight(30);
            this.hBoxImage.setAlignment(Pos.CENTER);

            RemoveImageButton imageView = new RemoveImageButton();
            imageView.addMouseEventHandler(event -> {
                // With no parent pane, clicking the button does nothing.
                if (parentPane != null) {
                    parentPane.getChildren().remove(this);
                }
            });

            this.hBoxImage.getChildren().add(imageView);
        }
    }

    /**
     * Задание значения шрифта по умолчанию в панели.
     */
    @SuppressWarnings("SameParameterValue")
    protected void setDefaultFont() {

        labelFontSize.set(13);
        labelFontFamily.set("Roboto");
        labelFontColor.set("#656a7c");
        underlineColor.set("#dce0ec");
        isEditable.set(true);
        labelFontSize.addListener(fontSizeListener);
        labelFontFamily.addListener(fontFamilyListener);
        labelFontColor.addListener(fontColorListener);
        underlineColor.addListener(underlineColorListener);
        withRemoveButton.addListener(withRemoveButtonListener);
        // Unlike setTextFieldEditable, turning isEditable off also clears the text and leaves the
        // combo box alone.
        isEditable.addListener((obs,old,val)->{
            textField.setEditable(val);
            if(!val)textField.setText("");
        });


    }

    private final ChangeListener<Number> fontSizeListener = (observable, oldValue, newValue) -> setTextFieldStyle();
    private final ChangeListener<String> fontFamilyListener = (observable, oldValue, newValue) -> setTextFieldStyle();

    private final ChangeListener<String> fontColorListener = (observable, oldValue, newValue) -> setTextFieldStyle();
    private final ChangeListener<String> underlineColorListener = (observable, oldValue, newValue) -> setTextFieldStyle();

    /**
     * Each change of withRemoveButton runs addRemoveButton again, and that method removes any
     * existing button and adds one only when the new value is true.
     */
    private final ChangeListener<Boolean> withRemoveButtonListener = (observable, oldValue, newValue) -> addRemoveButton();

    /**
     * Задание значения шрифта для текстового поля.
     */
    private void setTextFieldStyle() {
        // The constructor calls setDefaultFont before textField is created, so any restyle
        // triggered that early returns here instead of failing.
        if (this.textField == null) return;

        // The whole style string is rebuilt on every font or colour change, so a style set through
        // setLabelStyle lasts only until the next change. The underline is a 1-pixel bottom
        // border.
        String style = "-fx-text-fill:" + labelFontColor.get() + ";\n" +
                "-fx-font-size: " + labelFontSize.get() + "pt;\n" +
                "-fx-font-family: " + labelFontFamily.get() + ";\n"+
                "-fx-line-height: 1.19;\n" +
                "-fx-border-color: " + underlineColor.get() + ";\n" +
                "-fx-border-insets: 0 0 1 0; \n" +
                "-fx-border-width: 0 0 1 0; \n" +
                "-fx-padding: 0.333333em 0 0.333333em 0;"+
                "-fx-background-color: transparent;\n";
textField.setStyle(style);
    }
    /**
     * Задание заголовка и текста панели.
     *
     * @param title заголовок.
     * @param label текст панели.
     */
    public void setSelectedValue(String title, String label) {
        // The field id holds the key that getKey returns.
        this.textField.setId(title);
        this.textField.setText(label);
        if (myComboBox != null) myComboBox.setSelectedItem(title);
    }

    /**
     * Добавление списка элементов для выпадающего списка текстовой панели.
     * Если создается панель без списка (<b>withCheckMenu=false</b>) элементы не добавляются.
     *
     * @param items список возможных строк для выпадющего списка.
     */
    @SuppressWarnings("unused")
    public void addItemsList(List<?> items) {
        // Without a combo box the items are ignored.
        if (myComboBox != null) myComboBox.addItemsListToMenu(items, this);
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

    @Override
    public void actionPerformed(String title, int index) {
        // The key is replaced by the chosen title only while the combo box has a selected item.
        if (this.myComboBox != null && this.myComboBox.getSelectedItem() != null)
            this.textField.setId(title);
    }

    public void setLabelStyle(String styleValue) {
        textField.setStyle(styleValue);
    }
}
