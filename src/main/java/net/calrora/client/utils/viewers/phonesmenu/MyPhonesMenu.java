/*
 * Shows a modal popup that lists phone numbers as buttons and blocks until the user picks one or
 * cancels. getInstance builds a fresh, empty menu, and setTitle and setHeaderContent configure it.
 * showAndWait then fills the buttons pane, sizes the pane and shows the popup, returning the
 * picked number, or null if the popup closes without one. The title label is created in the
 * constructor, but its text is only applied when showAndWait runs, so setTitle must come before
 * it.
 */
package net.calrora.client.utils.viewers.phonesmenu;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

public class MyPhonesMenu extends BorderPane
{
	private final MyPopupWindow myPopupWindow;
	private final VBox header;
	/**
	 * Default title from the client's resource strings, used unless setTitle replaces it before
	 * showAndWait.
	 */
	private String title = ClientSingleton.getInstance().getString("action_call_to_action");
	/**
	 * Also serves as the height of every row when showAndWait computes the pane height.
	 */
	private final int HEADER_HEIGHT = 40;
	private final int PANE_WIDTH = 300;

	private final VBox buttonsPane = new VBox();

	private Label lbContactTitle;
	private Pane headerContent;

	private MyPhonesMenu()
	{
		// The popup wraps this pane, and every button handler hides it to end showAndWait.
		myPopupWindow = MyPopupWindow.getNewInstance(this).setWindowModality();

		buttonsPane.setPadding(new Insets(5, 10, 10, 10));
		VBox.setVgrow(buttonsPane, Priority.ALWAYS);

		header = getHeader();
		buttonsPane.prefWidthProperty().bind(widthProperty());
		header.prefWidthProperty().bind(widthProperty());
		header.setPadding(new Insets(10,0,0,0));
		setTop(header);
		setCenter(buttonsPane);
		setMaxWidth(PANE_WIDTH+10);
		setPrefWidth(PANE_WIDTH+10);
	}

	public static MyPhonesMenu getInstance()
	{
		return new MyPhonesMenu();
	}

	public MyPhonesMenu setTitle(String title)
	{
		this.title = title;
		return this;
	}

	/**
	 * The content is appended as a second header child, and that child makes showAndWait reserve a
	 * third row of height. Width is then bound to the buttons pane instead of this pane; binding
	 * again replaces the constructor's binding.
	 */
	public MyPhonesMenu setHeaderContent(Pane headerContent)
	{
		HBox hBox = new HBox();
		hBox.getChildren().add(headerContent);
		hBox.setPadding(new Insets(5,10,10,25));
		header.getChildren().add(hBox);
		header.prefWidthProperty().bind(buttonsPane.widthProperty());
		return this;
	}

	public String showAndWait(List<String> numbers)
	{
		// Lambdas cannot assign a local variable, so the chosen number is passed out through this
		// holder. It stays null unless a number button is clicked.
		AtomicReference<String> atomicReference = new AtomicReference<>();

		lbContactTitle.setText(title);

		for (String number : numbers)
		{
			// Each button captures its own number, stores it and hides the popup, which lets
			// showAndWait return it.
			AnchorPane buttonPane = addButton(number, event -> {
				atomicReference.set(number);
				myPopupWindow.hide();
			});
			buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
			buttonsPane.getChildren().add(buttonPane);
		}

		// The cancel row goes after all numbers and hides the popup without storing anything, so
		// showAndWait returns null.
		HBox buttonPane = new HBox();
		MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("cancel"),30);
		myLabelButton.addMouseEventHandler(event -> {
			myPopupWindow.hide();
		});
		buttonPane.getChildren().add(myLabelButton);
		buttonPane.setPadding(new Insets(5,15,0,5));
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
		buttonsPane.getChildren().add(buttonPane);
		// Height is (numbers + reserved rows) × 40, with two rows for the title header and three
		// once header content is added. For example, 3 numbers and no header content give (3+2)×40
		// = 200, and with header content (3+3)×40 = 240. An empty list still leaves room for the
		// header and cancel row.
		setMinHeight((numbers.size()+((header.getChildren().size()==1?2:3)))*HEADER_HEIGHT);
		setMaxHeight((numbers.size()+((header.getChildren().size()==1?2:3)))*HEADER_HEIGHT);
		// Blocks until a handler hides the popup.
		myPopupWindow.showAndWait();
		return atomicReference.get();
	}

	/**
	 * Builds the avatar-and-title row and stores the title label in lbContactTitle as a side
	 * effect, which showAndWait later needs. headerContent is still null when this runs from the
	 * constructor.
	 */
	private VBox getHeader()
	{
		VBox vBox = new VBox();
		vBox.prefWidthProperty().bind(widthProperty().subtract(20));
		HBox hBox = new HBox();
		HBox.setHgrow(hBox, Priority.ALWAYS);
		hBox.setMinHeight(35.0);
		hBox.setMaxHeight(35.0);
		hBox.setAlignment(Pos.CENTER_LEFT);
		HBox hbAvatarBox = new HBox();
		hbAvatarBox.prefHeightProperty().bind(hBox.prefHeightProperty());
		hbAvatarBox.setMinHeight(40.0);
		hbAvatarBox.prefHeight(40.0);
		hbAvatarBox.setFillHeight(true);
		hbAvatarBox.setAlignment(Pos.CENTER);
		ImageView ivAvatar = new ImageView();
		ClientSingleton.getInstance().setImageToImageView(ivAvatar,"notify_emblem.png");
		hbAvatarBox.getChildren().add(ivAvatar);
		HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
		hBox.getChildren().add(hbAvatarBox);

		lbContactTitle = new Label();
		HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
		lbContactTitle.setStyle("-fx-text-fill: #656a7c;     " +
				"-fx-font-family: \"HelveticaNeue\";     " +
				"-fx-font-weight: bold;     " +
				"-fx-font-size: 13pt;     " +
				"-fx-background-color: transparent;");
		HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
		lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
		hBox.getChildren().add(lbContactTitle);
		vBox.getChildren().add(hBox);
		ClientSingleton.toLog(getClass().getSimpleName(), "headerContent = "+headerContent);
		return vBox;
	}

	private AnchorPane addButton(String buttonTitle, EventHandler<MouseEvent> event)
	{
		AnchorPane anchorPane = new AnchorPane();
		MyLabelButton myLabelButton = new MyLabelButton(buttonTitle,30);
		myLabelButton.addMouseEventHandler(event);
		anchorPane.getChildren().add(myLabelButton);

		AnchorPane.setLeftAnchor(myLabelButton,15.0);
		AnchorPane.setTopAnchor(myLabelButton,5.0);
		AnchorPane.setRightAnchor(myLabelButton,15.0);
		AnchorPane.setBottomAnchor(myLabelButton,5.0);

		return anchorPane;
	}
}
