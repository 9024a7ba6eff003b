/*
 * A JavaFX StackPane that shows one image out of a list of paths, switches the image on click, and
 * restyles its background and cursor while the pointer is over it. Setters write JavaFX
 * properties, and the listeners that initPropertiesControls attaches in the constructor turn those
 * values into the inline style string baseStyle or into fixed min and max sizes. Each image change
 * replaces the child ImageView with a new one, filled through ClientSingleton's image cache, and
 * gives it listeners that hold its fit size at any fixed image width or height. Mouse handlers
 * added through addMouseEventHandler are recorded in a map so that onRelease can detach them
 * together with the property listeners, after which the imageViewButton field is null.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;

/**
 * Implements IActionOnRelease so an owner can call onRelease to detach the handlers and listeners
 * this button registered.
 */
public class ImageButton extends StackPane implements IActionOnRelease
{
    // it releases focus after each mouse click
    private boolean isReleaseFocusAfterClick = false;

    /**
     * Image paths that clicks switch between; currentClickImage indexes into it and stays -1 until
     * setClickImages or setImagePath runs.
     */
    private String[] clickImages = null;
    private int currentClickImage = -1;
    /**
     * -1 means no fixed size; any other value is enforced by imageFixWidthListener and
     * imageFixHeightListener on the current ImageView.
     */
    private int fixImageWidth = -1;
    private int fixImageHeight = -1;

    /**
     * setCurrentImage replaces this object on every image change, so a reference taken earlier
     * stops being the displayed view.
     */
    protected ImageView imageViewButton = new ImageView();

    // click and mouse events are stored separately to remove them in onRelease function
    private final Map<EventType<MouseEvent>, List<EventHandler<MouseEvent>>> events = new HashMap<>();

    /**
     * When switched to true, roundedListener derives a radius from the pane's max size and feeds
     * it into borderRadius.
     */
    private final SimpleBooleanProperty isRounded = new SimpleBooleanProperty(false, "isRounded");
    /**
     * Read directly by makeClick, which does nothing while this is false; no listener is attached
     * to it.
     */
    private final SimpleBooleanProperty isClickScenario = new SimpleBooleanProperty(true, "isClickScenario");
    /**
     * scenarioListener passes each change to setMouseCursor, installing or removing the hover and
     * release handlers.
     */
    private final SimpleBooleanProperty isCursorDefaultScenario = new SimpleBooleanProperty(true, "isCursorDefaultScenario");
    private final SimpleIntegerProperty borderRadius = new SimpleIntegerProperty(0, "setBorderRadius");

    /**
     * Only positive values reach the pane, where widthListener and heightListener set min and max
     * to the same number.
     */
    private final SimpleIntegerProperty buttonWidth = new SimpleIntegerProperty(10, "buttonWidth");
    private final SimpleIntegerProperty buttonHeight = new SimpleIntegerProperty(10, "buttonHeight");

    private final Image focusedImage = null;

    /**
     * Holds the last path passed to setImagePath; setClickImages and clicks do not update it.
     */
    private final SimpleStringProperty imagePathProperty = new SimpleStringProperty("transparent","setImagePath");
    /**
     * Its listener rebuilds baseStyle from this CSS color; focusedBackgroundColor is turned into
     * focusedBaseStyle for the hovered state.
     */
    private final SimpleStringProperty backgroundColor = new SimpleStringProperty("transparent","backgroundColor");
    private final SimpleStringProperty focusedBackgroundColor = new SimpleStringProperty("transparent","focusedBackgroundColor");

    /**
     * Takes effect only when the current ImageView's fit width next changes to a different value,
     * because it is enforced from a change listener.
     */
    public void setFixImageWidth(int fixImageWidth)
    {
        this.fixImageWidth = fixImageWidth;
    }
    public void setFixImageHeight(int fixImageHeight)
    {
        this.fixImageHeight = fixImageHeight;
    }

    /**
     * Returns the setImagePath value, which can differ from the image currently shown after
     * setClickImages or a click.
     */
    public String getImagePath()
    {
        return imagePathProperty.get();
    }

    public ImageView getImageViewButton()
    {
        return imageViewButton;
    }

    /**
     * Null or empty values are ignored by focusedColorListener, and the new color first shows on
     * the next mouse enter.
     */
    public void setFocusedBackgroundColor(String focusedBackgroundColor)
    {
        this.focusedBackgroundColor.set(focusedBackgroundColor);
    }

    /**
     * While set, doOnFocus uses this whole style for the hovered state instead of
     * focusedBaseStyle.
     */
    public void setFocusedCustomStyle(String focusedCustomStyle)
    {
        this.focusedCustomStyle = focusedCustomStyle;
    }

    /**
     * Field initializers run before the constructor body, so this starts from the initial
     * transparent color before colorListener exists; setRadius later appends radius rules to it.
     */
    private String baseStyle = "-fx-background-color: " + backgroundColor.get() + ";" + "-fx-background-insets: 0 0 0 0;";
    /**
     * Stays null until a non-empty focused color is set; if both this and focusedCustomStyle are
     * null, hovering leaves the style unchanged.
     */
    private String focusedBaseStyle;
    private String focusedCustomStyle;


    public ImageButton()
    {
        this(true);
    }
    // withBackground = false -> background color is not set to white
    public ImageButton(boolean withBackground)
    {
        // Listeners must be attached before the setters below, or setBackgroundColor("white")
        // would change the property without rebuilding baseStyle or the style.
        initPropertiesControls();

        setAlignment(Pos.CENTER);

        // isCursorDefaultScenario already starts as true, so the setter on the next line fires no
        // change; this direct call is what installs the hover handlers.
        setMouseCursor(true);
        setIsCursorDefaultScenario(true);
        setIsClickScenario(true);


        if(withBackground) setBackgroundColor("white");
    }

    public void setClickImages(String[] clkImages)
    {
        setClickImages(clkImages, false);
    }

    public void setClickImages(String[] clkImages,boolean withPressedEvent)
    {
        this.clickImages = clkImages;
        currentClickImage = 0;

        // MOUSE_PRESSED switches the image as soon as the button goes down; MOUSE_CLICKED waits
        // for a press and release on the same node.
        if(withPressedEvent) addMouseEventHandler(MouseEvent.MOUSE_PRESSED, clickedEvent);
        else addMouseEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

        // An empty array makes this lookup throw ArrayIndexOutOfBoundsException and a null one a
        // NullPointerException, after the handler above has already been added.
        setCurrentImage(clickImages[currentClickImage]);
    }

    /**
     * Both values go through widthListener and heightListener, so zero or negative sizes leave the
     * pane's size unchanged.
     */
    public void setSize(int buttonWidth, int buttonHeight)
    {
        setButtonWidth(buttonWidth);
        setButtonHeight(buttonHeight);
    }

    public void setImagePath(String imagePathProperty)
    {
        setImagePath(imagePathProperty,false);
    }

    public void setImagePath(String imagePathProperty, boolean withSize)
    {
        // Null or empty paths return before anything changes, leaving the current image and index
        // in place.
        if(imagePathProperty == null || imagePathProperty.isEmpty()) return;

        currentClickImage = 0;

        // The click list is replaced by this single path, so makeClick returns early afterwards,
        // because it needs at least two images.
        clickImages = new String[1];

        clickImages[currentClickImage] = imagePathProperty;
        this.imagePathProperty.set(imagePathProperty);

        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

        setCurrentImage(clickImages[currentClickImage]);
    }

    // default pressed event
    public void addMouseEventHandler(EventHandler<MouseEvent> eventHandler)
    {
        addMouseEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
    }

    public void addMouseEventHandler(EventType<MouseEvent> eventEventType, EventHandler<MouseEvent> eventHandler)
    {
        // The handler is recorded before it is registered so that onRelease can find and remove it
        // later.
        List<EventHandler<MouseEvent>> list = events.computeIfAbsent(eventEventType, k -> new ArrayList<>());

        list.add(eventHandler);

        this.addEventHandler(eventEventType, eventHandler);
    }

    // called on mouse enter, exit and release
    public void doOnFocus(boolean isFocused)
    {
        if(focusedImage != null)
        {
            if(isFocused) setCurrentImage(focusedImage);
            else setCurrentImage(clickImages[currentClickImage]);
        }
        // A custom focused style takes precedence; leaving the hovered state always returns to
        // baseStyle, including any radius rules setRadius appended.
        if(focusedCustomStyle != null)
        {
            if(isFocused)
                setStyle(focusedCustomStyle);
            else
                setStyle(baseStyle);
        }
        else if(focusedBaseStyle != null)
        {
            if(isFocused)
                setStyle(focusedBaseStyle);
            else
                setStyle(baseStyle);
        }
    }

    /**
     * Read by releasedEvent: with true, a mouse release restores the unfocused style even while
     * the pointer is still over the button.
     */
    public void setReleaseFocusAfterClick(boolean releaseFocusAfterClick)
    {
        this.isReleaseFocusAfterClick = releaseFocusAfterClick;
    }

    /**
     * The setOn properties hold one handler each, so these calls replace earlier handlers instead
     * of adding to them, and the handlers are not recorded in events.
     */
    public void setMouseCursor(boolean mode)
    {
        if(mode)
        {
            this.setOnMouseExited(exitEvent);
            this.setOnMouseEntered(enteredEvent);
            this.setOnMouseReleased(releasedEvent);
        }
        else
        {
            this.setOnMouseReleased(null);
            this.setOnMouseExited(null);
            this.setOnMouseEntered(null);
        }
    }

    private Background getBackgroundImage(Image image)
    {
        BackgroundImage backgroundImage = new BackgroundImage(image,
                BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER, BackgroundSize.DEFAULT);

        return new Background(backgroundImage);
    }

    /**
     * This and the two methods below add to earlier handlers of the same type, through
     * addMouseEventHandler, instead of replacing them.
     */
    public void setOnMouseExitedEvent(EventHandler<MouseEvent> eventHandler)
    {
        addMouseEventHandler(MouseEvent.MOUSE_EXITED, eventHandler);
    }

    public void setOnMouseClickedEvent(EventHandler<MouseEvent> eventHandler)
    {
        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);
    }

    public void setOnMouseReleasedEvent(EventHandler<MouseEvent> eventHandler)
    {
        addMouseEventHandler(MouseEvent.MOUSE_RELEASED, eventHandler);
    }

    public String getBackgroundColor()
    {
        return backgroundColor.get();
    }

    public SimpleStringProperty backgroundColorProperty()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor.set(backgroundColor);
    }

    /**
     * isClickScenario gets no listener because makeClick reads its value at click time.
     */
    private void initPropertiesControls()
    {
        backgroundColor.addListener(colorListener);
        focusedBackgroundColor.addListener(focusedColorListener);

        isCursorDefaultScenario.addListener(scenarioListener);

        buttonWidth.addListener(widthListener);
        buttonHeight.addListener(heightListener);

        borderRadius.addListener(radiusListener);
        isRounded.addListener(roundedListener);
    }

    // semi-transparent overlay shown over the button for a delay
    private final HBox coverPane = new HBox();

    private boolean isEnableDelay = false;

    /**
     * Setting the fixed width fires this listener again with an equal value, which fails the check
     * and ends the cycle.
     */
    private final ChangeListener<Number> imageFixWidthListener = (observable, oldValue, newValue) ->
    {
        if(fixImageWidth != -1 && newValue.intValue() != fixImageWidth)
            imageViewButton.setFitWidth(fixImageWidth);
    };

    private final ChangeListener<Number> imageFixHeightListener = (observable, oldValue, newValue) ->
    {
        if(fixImageHeight != -1 && newValue.intValue() != fixImageHeight)
            imageViewButton.setFitHeight(fixImageHeight);
    };

    /**
     * Rebuilding baseStyle drops any radius rules, so for a rounded button they are derived again
     * from the max size, for example max 40 by 40 gives (40 + 40) / 4 = 20; with no size set, both
     * maxima are -1, giving -0.5, truncated to 0, which clears the radius.
     */
    private ChangeListener<String> colorListener = (observable, oldValue, newValue) ->
    {
        if(newValue != null && !newValue.isEmpty())
        {
            baseStyle = "-fx-background-color: " + newValue + ";" + "-fx-background-insets: 0 0 0 0;";
            setStyle(baseStyle);
        }

        if(isIsRounded())
        {
            double radius = (getMaxHeight() + getMaxWidth())/4;
            setRadius((int)radius);
        }
    };

    /**
     * Only stores the style; doOnFocus applies it on the next mouse enter.
     */
    private final ChangeListener<String> focusedColorListener = (observable, oldValue, newValue) ->
    {
        if(newValue != null && !newValue.isEmpty())
        {
            focusedBaseStyle = "-fx-background-color: " + newValue + ";" + "-fx-background-insets: 0 0 0 0;";
        }
    };

    /**
     * Setting min and max to the same value stops the parent layout from resizing the button along
     * this axis.
     */
    private ChangeListener<Number> widthListener = (observable, oldValue, newValue) ->
    {
        if(newValue.doubleValue() > 0)
        {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        }
    };

    private ChangeListener<Number> heightListener = (observable, oldValue, newValue) ->
    {
        if(newValue.doubleValue() > 0)
        {
            setMinHeight(newValue.doubleValue());
            setMaxHeight(newValue.doubleValue());
        }
    };

    private ChangeListener<Number> radiusListener = (observable, oldValue, newValue) ->
            setRadius(newValue.intValue());

    /**
     * Goes through setBorderRadius so that radiusListener applies the value, which happens only if
     * it differs from the current borderRadius; for example a 15 by 15 button gives (15 + 15) / 4
     * = 7.5, truncated to 7. Setting the flag back to false changes nothing.
     */
    private ChangeListener<Boolean> roundedListener = (observable, oldValue, newValue) ->
    {
        if(newValue)
        {
            double radius = (getMaxHeight() + getMaxWidth())/4;
            setBorderRadius((int)radius);
        }
    };

    private ChangeListener<Boolean> scenarioListener = (observable, oldValue, newValue) ->
            setMouseCursor(newValue);

    /**
     * The cursor is set on the event source, which is this pane because the handler is installed
     * through setOnMouseExited on it.
     */
    private EventHandler<MouseEvent> exitEvent = event ->
    {
        ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
        this.doOnFocus(false);
    };

    private EventHandler<MouseEvent> enteredEvent = event ->
    {
        ((Node) event.getSource()).setCursor(Cursor.HAND);
        this.doOnFocus(true);
    };

    private EventHandler<MouseEvent> releasedEvent = event ->
            this.doOnFocus(!isReleaseFocusAfterClick);

    /**
     * Kept as a single instance so that onRelease can remove it by identity.
     */
    private final EventHandler<MouseEvent> clickedEvent = event ->
            makeClick();

    protected void makeClick()
    {
        // do nothing if imagebutton is not click scenario or have no click images
        if(!isClickScenario.get() || clickImages == null || clickImages.length <= 1) return;

        // Switches only between indexes 0 and 1, so paths after the second are never shown this
        // way, and any other current index goes to 0.
        currentClickImage = (currentClickImage == 0) ? 1 : 0;
        setCurrentImage(clickImages[currentClickImage]);
    }

    protected void makeClick(int index)
    {
        // do nothing if imagebutton is not click scenario or have no click images
        if(!isClickScenario.get() || clickImages == null || clickImages.length <= 1) return;

        // The index is not checked against the array, so an out-of-range value is stored and the
        // lookup below then throws ArrayIndexOutOfBoundsException.
        currentClickImage = index;
        setCurrentImage(clickImages[currentClickImage]);
    }

    /**
     * Returns to the first image regardless of isClickScenario; an empty click array makes the
     * lookup throw.
     */
    public void setSelectedImage()
    {
        // do nothing if imagebutton has no click images
        if(clickImages == null) return;

        currentClickImage = 0;
        setCurrentImage(clickImages[currentClickImage]);
    }

    private void setRadius(int radius)
    {
        if(radius > 0)
        {
            // For a radius of 7 this appends "-fx-border-radius: 7 7 7 7;" followed by the same
            // four values for -fx-background-radius.
            baseStyle += "-fx-border-radius: " +
                    radius + " " +
                    radius + " " +
                    radius + " " +
                    radius + ";" +
                    "    -fx-background-radius: " +
                    radius + " " +
                    radius + " " +
                    radius + " " +
                    radius + ";";
        }
        else
        {
            // clear border radius

            int index = baseStyle.indexOf("-fx-border-radius:");
            // Cutting at the first border rule also drops the background rule appended after it,
            // and anything else appended later.
            if(index != -1)
                baseStyle = baseStyle.substring(0, index);
        }

        setStyle(baseStyle);
    }

    public void hideButton()
    {
        if(this.isVisible())
            this.setVisible(false);
    }

    public void showButton()
    {
        if(!this.isVisible())
            this.setVisible(true);
    }

    public void setIsClickScenario(boolean isClickScenario)
    {
        this.isClickScenario.set(isClickScenario);
    }

    public boolean isIsRounded()
    {
        return isRounded.get();
    }

    public SimpleBooleanProperty isRoundedProperty()
    {
        return isRounded;
    }

    public void setIsRounded(boolean isRounded)
    {
        this.isRounded.set(isRounded);
    }

    public SimpleIntegerProperty getBorderRadiusProperty()
    {
        return borderRadius;
    }

    // this value is receiver radius for isRounded button
    public void setBorderRadius(int borderRadius)
    {
        // radiusListener runs only when the value changes, so setting the current value again does
        // not rebuild the style.
        this.borderRadius.set(borderRadius);
    }

    public int getButtonWidth()
    {
        return buttonWidth.get();
    }

    public SimpleIntegerProperty buttonWidthProperty()
    {
        return buttonWidth;
    }

    public void setButtonWidth(int buttonWidth)
    {
        this.buttonWidth.set(buttonWidth);
    }

    public int getButtonHeight()
    {
        return buttonHeight.get();
    }

    public SimpleIntegerProperty buttonHeightProperty()
    {
        return buttonHeight;
    }

    public void setButtonHeight(int buttonHeight)
    {
        this.buttonHeight.set(buttonHeight);
    }

    public boolean isIsCursorDefaultScenario()
    {
        return isCursorDefaultScenario.get();
    }

    public SimpleBooleanProperty isCursorDefaultScenarioProperty()
    {
        return isCursorDefaultScenario;
    }

    public void setIsCursorDefaultScenario(boolean isCursorDefaultScenario)
    {
        this.isCursorDefaultScenario.set(isCursorDefaultScenario);
    }

    /**
     * Returns -1 before any image has been set.
     */
    public int getSelectedImage()
    {
        return currentClickImage;
    }

    @Override
    public void onRelease()
    {
        // Handlers are removed from both the pane and the current ImageView because either one may
        // hold them.
        events.forEach((key, item) ->
                item.forEach(handler -> {
                    this.removeEventHandler(key, handler);
                    if (imageViewButton != null)
                        imageViewButton.removeEventHandler(key, handler);
                }));

        if(imageViewButton != null)
        {
            imageViewButton.fitWidthProperty().removeListener(imageFixWidthListener);
            imageViewButton.fitHeightProperty().removeListener(imageFixHeightListener);
        }

        backgroundColor.removeListener(colorListener);
        focusedBackgroundColor.removeListener(focusedColorListener);
        isCursorDefaultScenario.removeListener(scenarioListener);
        buttonWidth.removeListener(widthListener);
        buttonHeight.removeListener(heightListener);
        borderRadius.removeListener(radiusListener);
        isRounded.removeListener(roundedListener);

        // clickedEvent is removed directly as well as through the events map.
        this.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

        exitEvent = null;
        releasedEvent = null;
        enteredEvent = null;

        colorListener = null;
        scenarioListener = null;
        widthListener = null;
        heightListener = null;

        radiusListener = null;
        roundedListener = null;

        imageViewButton = null;
    }

    private Tooltip tooltip;
    /**
     * The key is resolved through ClientSingleton's getString; the first call creates and installs
     * the tooltip, and later calls only change its text.
     */
    public void setTooltip(String key)
    {
        if(tooltip == null)
        {
            tooltip = new Tooltip(ClientSingleton.getInstance().getString(key));
            Tooltip.install(this, tooltip);
        }
        else tooltip.setText(ClientSingleton.getInstance().getString(key));
    }

    private void setCurrentImage(String imagePath)
    {
        try
        {
            if(imageViewButton != null)
            {
                // The old view's handlers and fit listeners are detached before it is dropped, so
                // it keeps no links back to this button.
                imageViewButton.setOnMouseEntered(null);
                events.forEach((key, item) ->
                        item.forEach(handler -> imageViewButton.removeEventHandler(key, handler)));
                imageViewButton.fitWidthProperty().removeListener(imageFixWidthListener);
                imageViewButton.fitHeightProperty().removeListener(imageFixHeightListener);

                imageViewButton = null;
            }

            imageViewButton = new ImageView();

            imageViewButton.fitWidthProperty().addListener(imageFixWidthListener);
            imageViewButton.fitHeightProperty().addListener(imageFixHeightListener);

            // ClientSingleton fills the new view from its image cache using the path.
            ClientSingleton.getInstance().setCachedImage(imageViewButton,imagePath);

            // Clearing the children also removes a showing coverPane, which makes canPress return
            // true at once.
            getChildren().clear();
            getChildren().add(imageViewButton);
        }
        catch (Throwable e)
        {
            // Any failure is printed and swallowed, so the button keeps whatever children it had
            // when the error occurred.
            e.printStackTrace();
        }
    }

    /**
     * Unlike the path version, this sets the fit size to the image's own pixel size and attaches
     * no fixed-size listeners.
     */
    private void setCurrentImage(Image background)
    {
        try
        {
            if(imageViewButton != null)
            {
                imageViewButton.setOnMouseEntered(null);
                events.forEach((key, item) ->
                        item.forEach(handler -> imageViewButton.removeEventHandler(key, handler)));
                imageViewButton = null;
            }

            imageViewButton = new ImageView();

            imageViewButton.setImage(background);
            imageViewButton.setFitWidth(background.getWidth());
            imageViewButton.setFitHeight(background.getHeight());

            getChildren().clear();
            getChildren().add(imageViewButton);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The size applies only to the current ImageView and is lost on the next image change; with a
     * fixed image size set, its listener puts the fit size back to the fixed value.
     */
    public void setImageSize(int width, int height)
    {
        imageViewButton.setFitWidth(width);
        imageViewButton.setFitHeight(height);
    }

    public void setEnableDelay()
    {
        isEnableDelay = true;
        // Every click then covers the button for five seconds, and each call to this method adds
        // one more such handler.
        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, event->addCoverPane(5));
    }

    // default pause is 3 seconds
    public void addCoverPane()
    {
        addCoverPane(3);
    }

    private void addCoverPane(long delayTime)
    {
        if(!getChildren().contains(coverPane))
            getChildren().add(coverPane);

        // The cover's max height is set to the button's width, and the radius below is half that
        // width, for example 15.0 for a width of 30, which rounds the cover's corners.
        if(coverPane.getMaxHeight() != getWidth())
            coverPane.setMaxHeight(getWidth());

        double radius = getWidth();
        radius /= 2;
        coverPane.setStyle(
                "    -fx-background-color: rgba(255,255,255,0.5);\n" +
                        "    -fx-border-radius: " +
                        radius + " " +
                        radius + " " +
                        radius + " " +
                        radius + ";\n" +
                        "    -fx-background-radius: " +
                        radius + " " +
                        radius + " " +
                        radius + " " +
                        radius + ";\n"
        );

        // The seconds count is multiplied by 1000 before scheduling, and the removal runs on the
        // GUI thread, as the scene graph requires.
        TimerExecutor.getInstance().setMyAction(() -> getChildren().remove(coverPane))
                .startWithDelayInGUIThread(delayTime*1000);
    }

    public boolean canPress()
    {
        // Returns false only while the cover pane is among the children, that is until its timer
        // or an image change removes it.
        return (coverPane == null || !getChildren().contains(coverPane));
    }
}
