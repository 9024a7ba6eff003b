/*
 * Builds the side menu tab: an avatar and extension header, a state combo box paired with a status
 * icon, a column of clickable menu rows (custom web pages from the connector, then profile,
 * settings, password and exit), and a version label. After the FXML fields are injected,
 * initialize fills the header through setAvatarAndExt and then runs initMenuPane, which subscribes
 * to PROFILE_UPDATED and builds the combo box through initComboBox. State choices reach the
 * connector off the UI thread through sendState, and setClientState pushes outside state changes
 * back into the combo box and icon. The do-not-disturb dialog and setDndTimer share the dnd
 * fields: saving sends state 3 and schedules a timer that later sends state 1.
 */
package net.calrora.client.views.tabs.menu;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.changepassword.ChangePasswordController;
import net.calrora.client.views.profiles.userprofile.UserProfileEditorController;
import net.calrora.client.views.settings.SettingsController;

import smile.cti.client.ContactInfo;

public class TabMenuController implements Initializable, IGUIObservable {

  private final String FOCUSED_BACKGROUND =
      "-fx-background-color: #dce0ec;-fx-border-radius: 8 8 8 8;-fx-background-radius: 8 8 8 8;";
  private final String NOT_FOCUSED_BACKGROUND = "-fx-background-color: #f1f2f5;";

  public HBox fx_AvatarImage;
  public Label fx_lbUserName;
  public Label fx_lbExtendsLabel;
  public Label fx_lbExtends;
  public VBox fx_MenuPane;

  /**
   * Row width cap used by addMenuItem; MAX_ITEM_HEIGHT is also the per-child unit when
   * initMenuPane sizes the whole menu column.
   */
  private final double MAX_MENU_WIDTH = 218;
  private final int MAX_ITEM_HEIGHT = 24;
  public MyComboBox fx_cbState;
  public ScrollPane fx_ScrollPaneMenu;
  public MyLabel fx_lbVersion;
  public StackPane fx_spStatePane;

  /**
   * Replaced by a fresh editor on every click of the profile row, so it only refers to the most
   * recently opened one.
   */
  private UserProfileEditorController userProfileEditorController;

  /**
   * When this is null, custom page rows fall back to the external browser instead of loading
   * in-app.
   */
  private ILoadCustomPage iLoadCustomPage;
  /**
   * Swapped for a new StatesPane inside initComboBox; setClientState writes the state into
   * whichever instance is current.
   */
  private StatesPane statesPane;

  // do not disturb var
  private Timer dndTimer;
  /**
   * Non-null once any do-not-disturb timer has been scheduled, which tells setDndTimer there is an
   * older timer to cancel.
   */
  private TimerTask dndTimerTask;
  private ImageView fx_img30min;
  private ImageView fx_imgDuration;
  private TextField fx_etTextDuration;

  /**
   * Populates the menu column in a fixed order: custom pages and a divider if any, then profile,
   * settings, password and exit rows, and finally sizes the column from its child count.
   */
  private void initMenuPane() {

    // Only PROFILE_UPDATED is subscribed here; onNotifiedMessage reacts to it by refreshing the
    // avatar header.
    String actions[] = {Constants.PROFILE_UPDATED};
    ClientSingleton.getInstance().addObserver(this, actions);

    initComboBox();

    Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_ScrollPaneMenu);
    Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_ScrollPaneMenu);

    Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MenuPane);

    Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbUserName);
    Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbExtends);
    Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbExtendsLabel);

    // Ties the menu width to the scroll pane so rows stretch with it up to MAX_MENU_WIDTH.
    fx_MenuPane.prefWidthProperty().bind(fx_ScrollPaneMenu.widthProperty());

    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              List<HashMap<String, String>> list = clientConnector.getCustomPages();

              // Each map entry supplies "url" and "title"; the divider after them is added only
              // when at least one custom page exists.
              if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                  HashMap<String, String> pair = list.get(i);
                  String url = pair.get("url");
                  String title = pair.get("title");

                  fx_MenuPane
                      .getChildren()
                      .add(
                          addMenuItem(
                              title,
                              "tab/menu/custom_webview.png",
                              event -> {
                                // The external-browser property is read at click time, so changing
                                // it affects existing rows without rebuilding the menu; a missing
                                // property means in-app loading.
                                boolean isOpenUrlInExternalBrowser = false;
                                if (clientConnector.getProperty(Constants.OPEN_URL_IN_EB) != null) {
                                  isOpenUrlInExternalBrowser =
                                      (boolean) clientConnector.getProperty(Constants.OPEN_URL_IN_EB);
                                }
                                if (isOpenUrlInExternalBrowser || iLoadCustomPage == null) {
                                  ClientSingleton.getInstance().openWebBrowser(url);
                                } else {
                                  iLoadCustomPage.loadCustomPage(url);
                                }
                              }));
                }
                fx_MenuPane.getChildren().add(addLine());
              }
            });

    fx_MenuPane
        .getChildren()
        .add(
            addMenuItem(
                ClientSingleton.getInstance().getString("tab_menu_info"),
                "tab/menu/menu_profile.png",
                event -> {
                  userProfileEditorController = new UserProfileEditorController();
                  userProfileEditorController.show();
                }));

    fx_MenuPane
        .getChildren()
        .add(
            addMenuItem(
                ClientSingleton.getInstance().getString("tab_menu_settings"),
                "tab/menu/menu_options.png",
                event -> {
                  SettingsController settingsController = new SettingsController();
                  settingsController.show();
                }));

    fx_MenuPane
        .getChildren()
        .add(
            addMenuItem(
                ClientSingleton.getInstance().getString("tab_menu_password"),
                "tab/menu/menu_password.png",
                event -> {
                  new ChangePasswordController();
                }));

    fx_MenuPane
        .getChildren()
        .add(
            addMenuItem(
                ClientSingleton.getInstance().getString("tab_menu_exit"),
                "tab/menu/menu_exit.png",
                event -> {
                  // Confirming hides the dialog and broadcasts ON_EXIT through ClientSingleton;
                  // cancelling just closes it.
                  MyAlert myMessageAlert = new MyAlert();
                  myMessageAlert
                      .setMessage(ClientSingleton.getInstance().getString("onExitMessage"))
                      .addPositiveButton(
                          ClientSingleton.getInstance().getString("tab_menu_exit"),
                          mouseEvent -> {
                            myMessageAlert.hide();
                            ClientSingleton.getInstance().doNotify("ON_EXIT");
                          })
                      .addNegativeButton(
                          ClientSingleton.getInstance().getString("cancel"),
                          mouseEvent -> {
                            myMessageAlert.close();
                          })
                      .setAlwaysOnTop(true)
                      .buildDialogAndShow();
                }));

    // The divider counts as a full item here: with two custom pages there are 2 + 1 + 4 = 7
    // children, giving 7 * 24 + 20 = 188; with none, 4 * 24 + 20 = 116.
    fx_MenuPane.setPrefHeight(fx_MenuPane.getChildren().size() * MAX_ITEM_HEIGHT + 20);
  }

  /**
   * Builds a 15px-high spacer whose bottom border draws a separator line, inset 23px on both
   * sides.
   */
  private Pane addLine() {
    Pane pane = new Pane();
    pane.prefWidth(150);
    pane.maxWidth(150);
    pane.setPrefHeight(15);
    VBox.setMargin(pane, new Insets(0, 23, 0, 23));
    pane.setStyle("-fx-border-color: #dce0ec; -fx-border-width: 0 0 1 0;");
    return pane;
  }

  /**
   * Builds one menu row: a centred wrapper holding an optional 20x20 icon (20px left, 40px right
   * margin), then a label that grows to fill the rest. Hover re-applies the theme cell style in
   * its focused or normal form, and the text fill is re-applied each time so it survives the
   * restyle.
   */
  public HBox addMenuItem(String title, String imagePath, EventHandler<MouseEvent> eventHandler) {
    HBox itemBox = new HBox();
    VBox.setMargin(itemBox, new Insets(5, 0, 0, 0));

    itemBox.setMaxWidth(MAX_MENU_WIDTH);
    itemBox.setPrefHeight(MAX_ITEM_HEIGHT);

    HBox.setHgrow(itemBox, Priority.ALWAYS);

    HBox hBox = new HBox();
    hBox.setPrefHeight(MAX_ITEM_HEIGHT);
    hBox.setAlignment(Pos.CENTER);

    if (imagePath != null) {
      MyImageView myImageView = MyImageView.getInstance(imagePath, 20, 20);
      HBox.setMargin(myImageView, new Insets(0, 40, 0, 20));
      hBox.getChildren().add(myImageView);
    }

    itemBox.getChildren().add(hBox);

    Label myLabel = new Label();
    // The label height follows the row's preferred height of MAX_ITEM_HEIGHT so the text centres
    // vertically in the row.
    myLabel.prefHeightProperty().bind(itemBox.prefHeightProperty());
    myLabel.setText(title);
    Theme.getInstance().applyTabCellTo(itemBox, false);
    Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
    myLabel.setAlignment(Pos.CENTER_LEFT);

    HBox.setHgrow(myLabel, Priority.ALWAYS);
    itemBox.getChildren().add(myLabel);

    ClientSingleton.getInstance().setMouseCursor(myLabel);
    ClientSingleton.getInstance().setMouseCursor(itemBox);

    EventHandler<MouseEvent> enteredEventHandler =
        (MouseEvent mouseEvent) -> {
          Theme.getInstance().applyTabCellTo(itemBox, true);
          Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
        };

    EventHandler<MouseEvent> exitedEventHandler =
        (MouseEvent mouseEvent) -> {
          Theme.getInstance().applyTabCellTo(itemBox, false);
          Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
        };

    // Registered as event filters on the row, so they run during the capturing phase and fire for
    // clicks and hovers on the icon or label as well as the row itself.
    itemBox.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
    itemBox.addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEventHandler);
    itemBox.addEventFilter(MouseEvent.MOUSE_EXITED, exitedEventHandler);

    return itemBox;
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    // Leaves 35px below the avatar before the rest of the header.
    VBox.setMargin(fx_AvatarImage, new Insets(0, 0, 35, 0));

    setAvatarAndExt();
    initMenuPane();

    fx_lbVersion.setText(ClientSingleton.VERSION);
  }

  /**
   * Configures the state combo box: rows labelled online, busy and at-the-desk send 1, 3 and 4,
   * and a row named after the SIP device, present only when the connector reports one, sends 5. It
   * then selects the row matching the current state and replaces the status icon.
   * setAssistanceDeviceState calls it again after clearing the popup.
   */
  private void initComboBox() {

    fx_cbState
        .addStateLabel(statesPane)
        .setShowEnabled(WhiteLabels.isChangeStateEnabled())
        .setArrowPosition(Pos.CENTER_RIGHT)
        .build();

    fx_cbState.addMenuItem(
        ClientSingleton.getInstance().getString("state_online"),
        eventAction -> {
          fx_cbState.hide();

          sendState(1);
        });

    fx_cbState.addMenuItem(
        ClientSingleton.getInstance().getString("state_busy"),
        eventAction -> {
          fx_cbState.hide();

          sendState(3);
        });

    fx_cbState.addMenuItem(
        ClientSingleton.getInstance().getString("state_at_the_desk"),
        eventAction -> {
          fx_cbState.hide();

          sendState(4);
        });

    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              String sipDevice = clientConnector.getSIPDevice();
              if (sipDevice != null) {
                fx_cbState.addMenuItem(
                    sipDevice,
                    eventAction -> {
                      fx_cbState.hide();
                      sendState(5);
                    });
              }
            });

    fx_cbState.setLabelStyle("-fx-text-fill: #656a7c;" + "-fx-font-size: 12px;" + "-fx-font-weight: bold");
    ContactInfo contactInfo = ClientSingleton.getInstance().getUserInfo();
    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              String sipDevice = clientConnector.getSIPDevice();

              ClientSingleton.toLog(getClass().getSimpleName(), "sipDevice " + sipDevice);

              // A connected phone with a known device shows the device name; otherwise the user's
              // state string is looked up and shown in localised form.
              if (sipDevice != null && ClientSingleton.getInstance().isPhoneConnected()) {
                fx_cbState.setSelectedItem(sipDevice);
              } else {
                ClientSingleton.getInstance()
                    .getStateString(contactInfo)
                    .ifPresent(
                        new Consumer<String>() {
                          @Override
                          public void accept(String name) {
                            fx_cbState.setSelectedItem(ClientSingleton.getInstance().getString(name));
                          }
                        });
              }

              // The previous icon is removed before the new one is added, so repeated calls do not
              // stack icons in the pane.
              fx_spStatePane.getChildren().remove(statesPane);

              statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.MENU_MODE);
              // While the phone is connected the icon shows state 4, the same value the
              // at-the-desk row sends.
              if (ClientSingleton.getInstance().isPhoneConnected()) {
                statesPane.setState(4);
              } else {
                statesPane.setState(contactInfo.getState());
              }
              StackPane.setMargin(statesPane, new Insets(0, 0, 0, 5));
              fx_spStatePane.getChildren().add(statesPane);
              StackPane.setAlignment(statesPane, Pos.CENTER_LEFT);
            });
    fx_cbState.setNotFocusedStyle();
  }

  /**
   * Sends the state on a pool thread so the UI thread is not blocked by the connector; with no
   * connector nothing is sent, and failures are only printed.
   */
  private void sendState(int state) {
    ClientSingleton.toLog(getClass().getSimpleName(), "sendState state " + state);
    MyThreadPoolManager.getInstance()
        .execute(
            new Runnable() {
              @Override
              public void run() {

                ClientSingleton.getInstance()
                    .getClientConnector()
                    .ifPresent(
                        clientConnector -> {
                          try {
                            clientConnector.setState(state, "");
                            ClientSingleton.toLog(
                                TabMenuController.this.getClass().getSimpleName(), "sendState done");
                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        });
              }
            });
  }

  /**
   * Mirrors an externally reported state in the UI; -1 means "use the user's current state from
   * the connector". Example: clientState 4 with a device and a connected phone selects the device
   * name; clientState 1 selects the localised string for 1.
   */
  public void setClientState(int clientState) {
    ClientSingleton.toLog(getClass().getSimpleName(), "setClientState clientState " + clientState);
    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              ContactInfo contactInfo = clientConnector.getUserInfo(false);
              statesPane.setState(clientState == -1 ? contactInfo.getState() : clientState);
              String sipDevice = clientConnector.getSIPDevice();
              ClientSingleton.toLog(getClass().getSimpleName(), "setClientState sipDevice " + sipDevice);
              if (clientState == 4 && sipDevice != null && ClientSingleton.getInstance().isPhoneConnected()) {
                fx_cbState.setSelectedItem(sipDevice);
              } else {
                String title =
                    ClientSingleton.getInstance()
                        .getStateString(clientState == -1 ? contactInfo.getState() : clientState);
                // A state with no string falls back to "state_away" only when nothing is selected
                // yet; otherwise the existing selection is kept.
                if (title == null && fx_cbState.getSelectedIndex() == -1) {
                  title = "state_away";
                }
                if (title != null) {
                  fx_cbState.setSelectedItem(ClientSingleton.getInstance().getString(title));
                }
              }

              // States 6 to 8 replace the combo label with that state's text and disable the
              // dropdown; any other state re-enables it.
              if (clientState >= 6 && clientState <= 8) {
                fx_cbState.changeLabel(
                    ClientSingleton.getInstance()
                        .getString(ClientSingleton.getInstance().getStateString(clientState)));
                fx_cbState.setShowEnabled(false);
              } else {
                fx_cbState.setShowEnabled(true);
              }

              fx_lbUserName.setText(contactInfo.toString());
            });
  }

  /**
   * Clears the popup's rows before rebuilding so a changed SIP device does not leave a duplicate
   * or stale device row.
   */
  public void setAssistanceDeviceState() {
    fx_cbState.clearePopUp();
    initComboBox();
  }

  public void setILoadCustomPage(ILoadCustomPage iLoadCustomPage) {
    this.iLoadCustomPage = iLoadCustomPage;
  }

  /**
   * The profile refresh goes through ClientSingleton.runLater because it touches nodes; the data
   * map is cleared after every notification, whatever the action.
   */
  @Override
  public void onNotifiedMessage(String action, Map<String, Object> data) {
    if (Constants.PROFILE_UPDATED.equals(action)) {
      ClientSingleton.getInstance().runLater(this::setAvatarAndExt);
    }

    if (data != null) data.clear();
  }

  /**
   * Redraws the header from the connector's user info: a new 128px avatar replaces the old one,
   * the name label is reset, and the main view model is told avatars changed.
   */
  private void setAvatarAndExt() {
    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              ContactInfo contactInfo = clientConnector.getUserInfo(false);
              fx_AvatarImage.getChildren().clear();
              fx_AvatarImage
                  .getChildren()
                  .add(AvatarPane.getInstance(contactInfo, 128, "#dae0ee", 42, true));
              fx_lbUserName.setText(contactInfo.toString());

              // "extension" is preferred and "ext" is the fallback; if both are absent the
              // extension label keeps its previous text.
              Optional<String> ext = Optional.ofNullable((String) Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
              ext.ifPresent(
                      new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                          fx_lbExtends.setText(s);
                        }
                      });
              ClientSingleton.getInstance().getMainViewModel().onUsersAvatarUpdated();
            });
  }

  /**
   * Shows a modal do-not-disturb dialog loaded from FXML, with nodes looked up by fx:id from the
   * loader namespace. The stored duration preselects the option: none or 30 selects the 30-minute
   * choice, any other value selects the custom choice with that number filled in.
   */
  private void initDoNotDisturbContent() throws IOException {
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/tabs/donotdisturb.fxml"));
    loader.setResources(ClientSingleton.getInstance().getResourceBundle());
    VBox gridPane = loader.load();

    fx_etTextDuration = (TextField) loader.getNamespace().get("fx_etTextDuration");
    fx_img30min = (ImageView) loader.getNamespace().get("fx_img30min");
    fx_imgDuration = (ImageView) loader.getNamespace().get("fx_imgDuration");

    Label lTitle = (Label) loader.getNamespace().get("fx_lTitle");
    lTitle.setStyle(
        "-fx-text-fill: #656a7c;"
            + "     -fx-font-family: \"HelveticaNeue\";"
            + "     -fx-font-weight: bold;"
            + "     -fx-font-size: 12pt;"
            + "     -fx-background-color: transparent;");

    ClientSingleton.getInstance()
        .getClientConnector()
        .ifPresent(
            clientConnector -> {
              if (clientConnector.getProperty("DO_NOT_DISTURB_DURATION") == null) {
                makeRememberMe(true);
              } else {
                int dndDuration = (int) clientConnector.getProperty("DO_NOT_DISTURB_DURATION");

                if (dndDuration == 30) {
                  makeRememberMe(true);
                } else {
                  makeRememberMe(false);
                  fx_etTextDuration.setText(String.valueOf(dndDuration));
                }
              }
            });
    fx_img30min.setOnMouseClicked(event -> makeRememberMe(true));
    fx_imgDuration.setOnMouseClicked(event -> makeRememberMe(false));

    ClientSingleton.getInstance().setMouseCursor(fx_img30min);
    ClientSingleton.getInstance().setMouseCursor(fx_imgDuration);

    // showAndWait blocks the caller until one of the buttons closes the dialog.
    MyAlert myMessageAlert = new MyAlert();
    myMessageAlert
        .setContentPane(gridPane)
        .addPositiveButton(
            ClientSingleton.getInstance().getString("save"),
            event -> {
              myMessageAlert.close();
              ContactInfo contactInfo =
                  ClientSingleton.getInstance().getClientConnector().get().getUserInfo(false);
              // Busy (3) is sent only if the user is not already in that state, avoiding a
              // redundant update.
              if (contactInfo.getState() != 3) {
                sendState(3);
              }

              // An AtomicInteger serves as a mutable holder because the lambda below needs an
              // effectively final variable; it stays 30 unless custom text parses.
              AtomicInteger dndDuration = new AtomicInteger(30);
              // Custom text is read only while the field is editable, that is when the custom
              // option is chosen. Example: "45" stores 45 and arms a 45-minute timer, while "abc"
              // fails to parse, stores nothing and keeps 30.
              if (fx_etTextDuration.isEditable() && !fx_etTextDuration.getText().isEmpty()) {
                try {
                  dndDuration.set(Integer.parseInt(fx_etTextDuration.getText()));
                  ClientSingleton.getInstance()
                      .getClientConnector()
                      .ifPresent(
                          clientConnector -> {
                            try {
                              clientConnector.setProperty("DO_NOT_DISTURB_DURATION", dndDuration.get());
                            } catch (Exception e1) {
                              e1.printStackTrace();
                            }
                          });
                } catch (Exception ignored) {
                  // do nothing
                }
              }
              setDndTimer(dndDuration.get());
            })
        .addNegativeButton(
            ClientSingleton.getInstance().getString("cancel"),
            event -> {
              myMessageAlert.close();
            })
        .showAndWait();

    return;
  }

  /**
   * Keeps at most one pending do-not-disturb timer: any earlier task and its Timer are cancelled
   * first, and a new Timer is created because a cancelled Timer cannot schedule again. The delay
   * is computed in long milliseconds, so 30 gives 1,800,000 ms.
   */
  private void setDndTimer(int duration) {

    if (dndTimerTask != null) {
      dndTimerTask.cancel();
      dndTimer.cancel();
      dndTimer.purge();
    }
    dndTimerTask =
        new TimerTask() {
          @Override
          public void run() {
            // On expiry sends state 1, the online value, then shuts down its own Timer thread.
            sendState(1);
            dndTimerTask.cancel();
            dndTimer.cancel();
            dndTimer.purge();
          }
        };

    dndTimer = new Timer();
    dndTimer.schedule(dndTimerTask, duration * 60000L);
  }

  /**
   * Makes the two check images act as a radio pair: exactly one shows the "on" image, and the
   * duration field is editable and focused only for the custom choice.
   */
  private void makeRememberMe(boolean is30min) {
    ClientSingleton.getInstance()
        .setImageToImageView(
            fx_img30min,
            is30min
                ? "login/ic_login_check_on.png"
                : "login/ic_login_check_off.png");
    ClientSingleton.getInstance()
        .setImageToImageView(
            fx_imgDuration,
            !is30min
                ? "login/ic_login_check_on.png"
                : "login/ic_login_check_off.png");

    fx_etTextDuration.setEditable(!is30min);
    if (!is30min) {
      fx_etTextDuration.requestFocus();
    }
  }
}
