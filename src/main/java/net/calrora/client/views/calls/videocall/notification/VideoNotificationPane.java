/*
 * Builds the video call notification panel from an FXML layout. It holds two frame views, one for
 * the incoming video and one for the local camera, and registers both with the IVideoProcessor,
 * which supplies their frames. The panel also has buttons to add a participant, toggle screen
 * sharing, toggle video capture, mute, and hang up. Dragging the video view moves the owning
 * stage, and a double click opens the call's session. The panel registers as an observer for
 * capture-state and mute notifications, so the video and mute icons follow changes made elsewhere.
 * startPlaying, stopPlaying and the drawing methods forward to both frame views.
 */
package net.calrora.client.views.calls.videocall.notification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.calls.videocall.IVideoProcessor;
import net.calrora.client.views.calls.videocall.VideoFrameView;

public class VideoNotificationPane  extends    CallBasePane implements IGUIObservable {
  private VBox fx_RootPane;
  private HBox fx_VideoFramePane;
  private  VideoFrameView videoImageViewer;
  private  VideoFrameView cameraImageViewer;
  private CallViewButton muteCallImageButton;
  private final IVideoProcessor iVideoProcessor;
  /**
   * Offset between the stage's top-left corner and the pointer, recorded on press and reused while
   * dragging.
   */
  private double xOffset, yOffset;
  private final Stage stage;
  private StackPane fx_MainName;
  private CallViewButton callVideoCapturing;
  private HBox fx_ivVideoCapturing;
  /**
   * Set by startPlaying and cleared by stopPlaying; it is not changed by the drawing methods.
   */
  private boolean videoPlaying;

  public VideoNotificationPane(Stage stage, IVideoProcessor iVideoProcessor, ICallNotificationPaneResize iCallNotificationPaneResize){
    super(stage,  iCallNotificationPaneResize);
    this.stage=stage;
    this.iVideoProcessor = iVideoProcessor;;
    initComponents();
    // Observers are registered only after initComponents, so a notification that arrives right
    // away finds the buttons already created.
    initObservable();
  }

  @Override
  public void setCurrentSize(){
    // Fixed panel size of 318 by 243 reported to the base class.
    setNodeWidth(318);
    setNodeHeight( 243);
  }

  @Override
  public Pane setLineInfoParameters() {
    boolean isMute=AudioCaller.isMute();
    muteCallImageButton.setImageView(isMute?"notification/call/callpanel_mute_on.png":"notification/call/callpanel_mute_off.png");
    muteCallImageButton.setTooltip(isMute?"tooltip_unmute":"tooltip_mute");
    ClientSingleton.toLog(getClass().getSimpleName(),"isMute="+isMute);
    callVideoCapturing.setImagePath(iVideoProcessor.isCapturing()?"notification/call/callpanel_vid_on.png":"notification/call/callpanel_vid_off.png");
    callVideoCapturing.setTooltip(iVideoProcessor.isCapturing()?"tooltip_disable_video":"tooltip_video");
    return fx_RootPane;
  }






  private void initComponents() {
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/videocallnotificationpane.fxml"));
    loader.setResources(ClientSingleton.getInstance().getResourceBundle());
    try {
      fx_RootPane = (VBox) loader.load();
      // In dark theme the base color is applied through Theme; otherwise the root gets a plain
      // black background.
      if(Theme.getInstance().isDarkTheme()) {
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_RootPane);
      }else{
        fx_RootPane.setStyle("-fx-background-color:black;");
      }
      fx_MainName=(StackPane)loader.getNamespace().get("fx_MainName");
      fx_MainName.setPrefWidth(fx_RootPane.getPrefWidth());
      fx_MainName.setPrefHeight(fx_RootPane.getPrefHeight());
      fx_VideoFramePane = (HBox) loader.getNamespace().get("fx_VideoFramePane");
      fx_VideoFramePane.setPrefWidth(fx_RootPane.getPrefWidth());
      fx_VideoFramePane.setPrefHeight(fx_RootPane.getPrefHeight());
      fx_VideoFramePane.setAlignment(Pos.CENTER);
      // The two frame views are created with indices 2 and 3, and each is added to the processor
      // so it receives frames.
      videoImageViewer = VideoFrameView.getInstance("Notification view",2);
      iVideoProcessor.addImageViewer(videoImageViewer);
      Pane vImageView=videoImageViewer.getFrameView();
      // Binding the view's preferred size to the frame pane makes it follow the pane's size
      // instead of having its own.
      vImageView.prefWidthProperty().bind(fx_VideoFramePane.prefWidthProperty());
      vImageView.prefHeightProperty().bind(fx_VideoFramePane.prefHeightProperty());

      vImageView.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
        ClientSingleton.toLog(getClass().getSimpleName(), "Constants.FRAME_SIZE_CHANGED=" + stage.getHeight() + "x" + newValue.doubleValue());
        if (stage.getHeight() < newValue.doubleValue()) {
          stage.setHeight(newValue.doubleValue());
        }
      });
      vImageView.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
        if (stage.getWidth() < newValue.doubleValue()) {
          stage.setWidth(newValue.doubleValue());
        }
      });
      ClientSingleton.getInstance().setMouseCursor(vImageView);
      vImageView.addEventHandler(MouseEvent.MOUSE_CLICKED,event ->{
        ClientSingleton.toLog(getClass().getSimpleName(),"action.equals(Constants.OPEN_SESSION) event.getClickCount() ="+event.getClickCount()+" lineInfo.getSessionInfo()="+(getLineInfo()!=null?getLineInfo().getSessionInfo():null));
        // Only a double click acts, and only when the line has session info; the session is sent
        // under the "sessionInfo" key with an OPEN_SESSION notification.
        if (event.getClickCount() == 2&&getLineInfo()!=null&&getLineInfo().getSessionInfo()!=null) {
          final Map<String, Object> data = new HashMap<>();
          data.put("sessionInfo", getLineInfo().getSessionInfo());

          ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
          ClientSingleton.toLog(getClass().getSimpleName(),"Constants.OPEN_SESSION");
        }
      });
      // drag the stage with the video view
      vImageView.addEventHandler(MouseEvent.MOUSE_PRESSED,event ->{
        // Example: with the stage at x=100 and a press at screen x=150, xOffset is -50; dragging
        // to 200 then sets the stage x to 150, so the grab point stays under the pointer.
        xOffset = stage.getX() - event.getScreenX();
        yOffset = stage.getY() - event.getScreenY();
      });
      vImageView.addEventHandler(MouseEvent.MOUSE_DRAGGED,event -> {
        stage.setX(event.getScreenX() + xOffset);
        stage.setY(event.getScreenY() + yOffset);
      });
      // Index 0 places the video view before any children the FXML already put in this pane.
      fx_VideoFramePane.getChildren().add(0, vImageView);
      Pane fx_pCameraPane = (Pane) loader.getNamespace().get("fx_pCameraPane");
      cameraImageViewer = VideoFrameView.getInstance("Notification camera",3);
      iVideoProcessor.addImageViewer(cameraImageViewer);
      Pane viewPane=cameraImageViewer.getFrameView();
      viewPane.prefWidthProperty().bind(fx_pCameraPane.prefWidthProperty());
      viewPane.prefHeightProperty().bind(fx_pCameraPane.prefHeightProperty());
      fx_pCameraPane.getChildren().add(viewPane);


      HBox fx_hbButtonPane=(HBox)loader.getNamespace().get("fx_hbButtonPane4");
      fx_hbButtonPane.getChildren().add(new CallViewButton(true,"notification/call/callpanel_add_user.png",event -> {
        ClientSingleton.getInstance().addParticipantToCall(getLineInfo(),false,true);
        event.consume();
      }));
      CallViewButton shareScreen= new CallViewButton(true,"notification/call/widget_show_screen.png",event -> {
        // Toggles by reading the processor's current desktop state, so repeated clicks switch
        // sharing on and off.
        iVideoProcessor.setShowingDesktop(!iVideoProcessor.isDesktopShowing());
        event.consume();
      });
      shareScreen.setTooltip("tooltip_enable_share_screen");
      HBox fx_hbButtonPane1=(HBox)loader.getNamespace().get("fx_hbButtonPane1");
      fx_hbButtonPane1.getChildren().add(shareScreen);
      HBox fx_hbButtonPane2=(HBox)loader.getNamespace().get("fx_hbButtonPane2");
      callVideoCapturing=new CallViewButton(true,iVideoProcessor.isCapturing()?"notification/call/callpanel_vid_on.png":"notification/call/callpanel_vid_off.png",event -> {
        // Only the tooltip is updated here; the icon follows from the CHANGE_CAPTURING_STATE
        // notification, setLineInfoParameters, or startPlaying.
        boolean capture = !iVideoProcessor.isCapturing();
        iVideoProcessor.setCapturing(capture);
        callVideoCapturing.setTooltip(capture?"tooltip_disable_video":"tooltip_video");     
        event.consume();
      });
      fx_hbButtonPane2.getChildren().add(callVideoCapturing);
      HBox fx_hbButtonPane3=(HBox)loader.getNamespace().get("fx_hbButtonPane3");
      // The icon and tooltip are not changed on click; they are updated when LINE_INFO_MUTE_LINE
      // is observed or when setLineInfoParameters runs.
      muteCallImageButton = new CallViewButton(true,"notification/call/callpanel_mute_off.png",event -> {
        AudioCaller.setMute();
        event.consume();
      });
      fx_hbButtonPane3.getChildren().add(muteCallImageButton);
      // The hang-up button goes into the pane whose FXML id is fx_hbButtonPane5, even though the
      // local variable is named fx_hbButtonPane4.
      HBox fx_hbButtonPane4=(HBox)loader.getNamespace().get("fx_hbButtonPane5");
      // The hang-up image comes from the white-label set when a custom hang-up button is
      // configured.
      CallViewButton hangupButton=new CallViewButton(true,WhiteLabels.isCustomHangupButton()?"hangup_button/callpanel_hangup.png":"notification/call/hangup.png",event -> {
        AudioCaller.dropCall(getLineInfo());
        event.consume();
      });
      fx_hbButtonPane4.getChildren().add(hangupButton );
      HBox fx_hbVBottomButtonsPane=(HBox)loader.getNamespace().get("fx_hbVBottomButtonsPane");
      // The bottom button row appears only while the pointer is over the panel.
      fx_RootPane.setOnMouseExited(event -> {
        if(fx_hbVBottomButtonsPane.isVisible()){
          fx_hbVBottomButtonsPane.setVisible(false);
        }
      });
      fx_RootPane.setOnMouseEntered(event -> {
        if(!fx_hbVBottomButtonsPane.isVisible()){
          fx_hbVBottomButtonsPane.setVisible(true);
        }
      });
     
    } catch (IOException e) {
      // On a load failure the stack trace is printed, and the FXML-backed fields and buttons are
      // not created.
      e.printStackTrace();
    }

  }

  public boolean isVideoPlaying() {
    return videoPlaying;
  }
  public void startPlaying() {
    // Refreshes the video icon, because capture may have been switched while the panel was not
    // playing.
    if(callVideoCapturing!=null) {
      callVideoCapturing.setImagePath(iVideoProcessor.isCapturing()?"notification/call/callpanel_vid_on.png":"notification/call/callpanel_vid_off.png");
    }
    videoPlaying=true;
    videoImageViewer.startPlaying();
    cameraImageViewer.startPlaying();
  }

  public void stopPlaying(){
    videoPlaying=false;
    videoImageViewer.stopPlaying();
    cameraImageViewer.stopPlaying();
  }

  private void initObservable() {
    // The capture-state action is passed as a literal string, and the mute action comes from
    // IntentConstants; both are matched again in onNotifiedMessage.
    String[] actions={"smile.uccproject.CHANGE_CAPTURING_STATE", IntentConstants.LINE_INFO_MUTE_LINE};
    ClientSingleton.getInstance().addObserver(this,actions);

  }

  @Override
  public void onNotifiedMessage(String action, Map<String, Object> data) {
    // Notifications may arrive off the UI thread, so both branches queue their icon updates
    // instead of changing the buttons directly.
    if(action.equals("smile.uccproject.CHANGE_CAPTURING_STATE")){
      ClientSingleton.toLog(getClass().getSimpleName(),"Constants.CHANGE_CAPTURING_STATE="+iVideoProcessor.isCapturing());
      if(callVideoCapturing!=null) {
        Platform.runLater(() -> {
          callVideoCapturing.setImagePath(iVideoProcessor.isCapturing() ? "notification/call/callpanel_vid_on.png" : "notification/call/callpanel_vid_off.png");
        });
      }
    }else if(action.equals(IntentConstants.LINE_INFO_MUTE_LINE)){
      // The mute state is read from the client connector; if no connector is present, the button
      // is left as it is.
      ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
          boolean isMute = clientConnector.getMute();
          muteCallImageButton.setImageView(isMute ? "notification/call/callpanel_mute_on.png" : "notification/call/callpanel_mute_off.png");
          muteCallImageButton.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
      }));
    }
  }

  /**
   * Both frame views are resumed together, so the video and camera views stay in the same state.
   */
  public void continueDrawingFrame() {
    videoImageViewer.continueDrawFrame();
    cameraImageViewer.continueDrawFrame();
  }

  public void stopDrawingFrame() {
    videoImageViewer.stopDrawFrame();
    cameraImageViewer.stopDrawFrame();
  }
}
