/*
 * Shows a small rounded popup bar holding two buttons during desktop sharing: one toggles the
 * call's mute state through AudioCaller, the other posts a DISMISS_SHARE_DESKTOP notification
 * through ClientSingleton. The constructor builds the buttons and a popup window that slides in
 * from the right edge. show() and hide() queue their work with ClientSingleton.runLater. The mute
 * icon is kept in step by show() and by onMute().
 */
package net.calrora.client.views.calls.videocall.notification;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;

public class ShareDesktopPane extends HBox {

  private MyPopupWindow myPopupWindow ;
  /**
   * Used as the fixed minimum and maximum width of the bar and as the distance passed to
   * showFromRight.
   */
  private final int EXPANDED_WIDTH = 130;

  private CallViewButton muteCallImageButton;

  public ShareDesktopPane() {
    initComponents();
  }

  private void initComponents() {
    // The starting icon and tooltip follow the current mute state, so a bar built while muted
    // shows the "on" icon with the unmute tooltip.
    boolean isMute = AudioCaller.isMute();
    muteCallImageButton=new CallViewButton(true,isMute?"notification/call/callpanel_mute_on.png":"notification/call/callpanel_mute_off.png",event-> AudioCaller.setMute());
    muteCallImageButton.setTooltip(isMute?"tooltip_unmute":"tooltip_mute");
    CallViewButton shareDesktopImageButton = new CallViewButton(true,"notification/call/widget_show_screen.png",event->{
      ClientSingleton.getInstance().doNotify(Constants.DISMISS_SHARE_DESKTOP);
    });
    shareDesktopImageButton.setTooltip("tooltip_dismiss_share_screen");
    HBox.setHgrow(muteCallImageButton, Priority.ALWAYS);
    HBox.setHgrow(shareDesktopImageButton, Priority.ALWAYS);
    setStyle("-fx-background-color:red");
    getChildren().addAll(new Node[]{muteCallImageButton,shareDesktopImageButton});
    setMaxWidth(EXPANDED_WIDTH);
    setMaxHeight(60);
    setMinWidth(EXPANDED_WIDTH);
    setMinHeight(60);
    setAlignment(Pos.CENTER);
    String style="-fx-background-color: rgba( 17, 24, 46);"+
    "-fx-border-radius: 8 8 8 8;"+ "-fx-background-radius: 8 8 8 8;";
    setStyle(style);
    // invisible owner stage for the popup
    Stage primaryStage = new Stage();
    primaryStage.initModality(Modality.NONE);
    primaryStage.initStyle(StageStyle.UTILITY);
    primaryStage.setOpacity(0);
    primaryStage.setHeight(0);
    primaryStage.setWidth(0);
    // On other systems this owner stage is created but not shown.
    if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
      primaryStage.show();
    }
    // The popup's size limits are copied from the 130x60 limits set above, and the motion
    // listeners are attached to this pane.
    myPopupWindow=MyPopupWindow.getNewInstance(this,primaryStage).setWindowModality().initMotionListeners(this).setMaxWidth(getMaxWidth()).setMaxHeight(getMaxHeight());
  }

  public void show() {
    ClientSingleton.getInstance().runLater(()->{
      // The mute state is read again at display time, because it may have changed while the bar
      // was hidden; only the icon is refreshed here, not the tooltip.
      boolean isMute = AudioCaller.isMute();
      muteCallImageButton.setImageView(isMute?"notification/call/callpanel_mute_on.png":"notification/call/callpanel_mute_off.png");
      myPopupWindow.showFromRight(EXPANDED_WIDTH);
    });
  }

  public void hide(){
    ClientSingleton.getInstance().runLater(()->{
      myPopupWindow.hideToRight(false);
    });
  }

  public boolean isShowing(){
    return myPopupWindow.isShowing();
  }

  /**
   * Reads the mute state from the client connector rather than AudioCaller; if no connector is
   * present, the button is left unchanged.
   */
  public void onMute(){
    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
      boolean isMute = clientConnector.getMute();
      muteCallImageButton.setImageView(isMute?"notification/call/callpanel_mute_on.png":"notification/call/callpanel_mute_off.png");
      muteCallImageButton.setTooltip(isMute?"tooltip_unmute":"tooltip_mute");
    });
  }

}
