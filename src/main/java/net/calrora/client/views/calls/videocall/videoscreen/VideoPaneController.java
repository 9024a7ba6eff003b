/*
 * Drives the overlay and video area of a video call: it sizes the panes to the root pane, wires
 * the bottom buttons and the top menu to mute, camera, screen sharing, adding a participant,
 * hang-up, chat and three side info panes, and keeps their images and tooltips in step.
 * setVideoProcessor has to run before setLineInfo or any camera or share click, since those use
 * videoProcessor and the two viewers it creates. setLineInfo with a line starts both viewers,
 * fills in the avatar and name, and shows the overlay, which hides again 4 seconds later; null
 * stops the viewers. Chat and the info panes are kept exclusive through isChatOpened and
 * currentVisibleInfoPane, and the actual panes are opened and closed by IVCScreenController. The
 * controller also registers as an observer so that mute changes refresh the mute button.
 */
package net.calrora.client.views.calls.videocall.videoscreen;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.IStageResized;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.videocall.VideoFrameView;
import net.calrora.client.views.calls.videocall.VideoProcessor;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Initializable makes the FXML loader call initialize once the fx_ fields are injected;
 * IGUIObservable delivers the notifications registered in initObservable to onNotifiedMessage.
 */
public class VideoPaneController implements Initializable, IStageResized, IGUIObservable
{

    /**
     * The public fx_ fields are filled from the FXML layout by matching fx:id before initialize
     * runs, so none of them may be used earlier.
     */
    public StackPane fx_spTopPane;

    public HBox fx_VideoPane;

    public HBox fx_hbBottomPane, fx_hbCallTopPane, fx_BottomPane;

    public MenuImageButton fx_ivCallTopMenu;

    public VBox fx_vbCallAvatar;

    public MyLabel fx_lbCallContactName;

    public ImageButton fx_ivMute, fx_ivShareScreen, fx_ivAddUser, fx_ivHangUp, fx_ivChat, fx_ivVideo,
            fx_ivVideoSmall;

    public AnchorPane fx_CameraVideoPane;

    public VBox fx_vbCallInfoButtons, fx_vbHangUp;

    public ImageButton fx_ivInfo, fx_ivActivity, fx_ivComment;

    /**
     * Set only by setVideoProcessor; the camera, share-screen and menu handlers dereference it
     * when clicked.
     */
    private VideoProcessor videoProcessor;
    private VideoFrameView videoImageViewer;
    private VideoFrameView cameraImageViewer;
    /**
     * True while the chat view is open; always change it through setChatOpened so the chat button
     * image follows.
     */
    private boolean isChatOpened;
    /**
     * Ids for the three side info panes, passed to setInfoPaneImages and stored in
     * currentVisibleInfoPane, where -1 means no info pane is open.
     */
    public static final int INFO_PROFILE = 0;
    private final int INFO_ACTIVITY = 1, INFO_COMMENT = 2;
    private int currentVisibleInfoPane = -1;
    private SessionInfo sessionInfo;
    public HBox fx_RootPane;

    public HBox getFx_RootPane()
    {
        return fx_RootPane;
    }


    private LineInfo lineInfo;
    private IVCScreenController ivcScreenController;
    /**
     * Holds the flag passed to setInfoButtonImage.
     */
    private final SimpleBooleanProperty isProfileOpened = new SimpleBooleanProperty(false, "isProfileOpened");

    public void setSessionInfo(SessionInfo sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }


    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // Uses the class's simple name as the root pane's node id.
        fx_RootPane.setId(this.getClass().getSimpleName());
        initMenu();
        // In the dark theme the top pane takes the theme's base color; otherwise it is painted
        // black.
        if(Theme.getInstance().isDarkTheme())
            Theme.getInstance().applyTo(Constants.BASE_COLOR,fx_spTopPane);
        else
            fx_spTopPane.setStyle("-fx-background-color:black;");
        fx_hbCallTopPane.setStyle("-fx-background-color: linear-gradient(to bottom,rgba(0, 0, 0), rgba(0, 0, 0, 0, 0.64));");
        fx_CameraVideoPane.setStyle("-fx-background-color: linear-gradient(to top,rgba(0, 0, 0), rgba(0, 0, 0, 0, 0.46));");
        fx_BottomPane.setStyle("-fx-background-color: linear-gradient(to top,rgba(0, 0, 0), rgba(0, 0, 0, 0, 0.46));");

        // A filter, not a handler, so it runs before the button's own handlers. RESIZE_TABS_PANE
        // is sent at once, and the full-screen switch runs 500 ms later on the GUI thread, with
        // the tooltip chosen from the mode after the switch.
        fx_ivVideoSmall.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            ClientSingleton.getInstance().doNotify(Constants.RESIZE_TABS_PANE);
            TimerExecutor.getInstance().setMyAction(() ->
            {
               ClientSingleton.getInstance().setFullVideoScreen();
               fx_ivVideoSmall.setTooltip(ClientSingleton.getInstance().isFullScreenMode()
                       ? "tooltip_disable_full_screen"
                       : "tooltip_enable_full_screen");
           }).startWithDelayInGUIThread(500);
        });

        // Starting tooltip; it assumes the screen is not yet in full-screen mode.
        fx_ivVideoSmall.setTooltip("tooltip_enable_full_screen");

        // A zero minimum width lets these bars shrink below their content width when the root pane
        // narrows.
        fx_hbCallTopPane.setMinWidth(0);
        fx_hbBottomPane.setMinWidth(0);

        fx_spTopPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_spTopPane.prefHeightProperty().bind(fx_RootPane.heightProperty());

        StackPane.setAlignment(fx_VideoPane, Pos.CENTER);
        fx_VideoPane.setAlignment(Pos.CENTER);
        fx_VideoPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_VideoPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
        // On narrow panes the bottom buttons are replaced by the top menu
        fx_VideoPane.prefWidthProperty().addListener((observable, oldValue, newValue) ->
        {
            if (newValue != null)
            {
                // Width changes of 2 px or less are ignored: 800 to 801 does nothing, while 800 to
                // 590 schedules the check 10 ms later on the GUI thread.
                if (oldValue == null ||
                        Math.abs(oldValue.intValue() - newValue.intValue()) > 2)
                    TimerExecutor.getInstance().setMyAction
                            (
                                    () ->
                                    {
                                        // The 600 px cutoff: at 590 the bottom buttons hide and
                                        // the top menu shows; at 600 or more the reverse. Both
                                        // branches read fx_BottomPane's current visibility, which
                                        // hideCoverPane also changes, so widening while the
                                        // overlay is hidden shows the bottom pane again.
                                        if (newValue.intValue() < 600)
                                        {
                                            if (fx_BottomPane.isVisible())
                                            {
                                                fx_BottomPane.setVisible(false);
                                                fx_ivCallTopMenu.setVisible(true);
                                            }
                                        }
                                        else
                                        {
                                            if (!fx_BottomPane.isVisible())
                                            {
                                                fx_BottomPane.setVisible(true);
                                                fx_ivCallTopMenu.setVisible(false);
                                            }
                                        }

                                    }
                            )
                            .startWithDelayInGUIThread(10);
            }
        });
        fx_hbCallTopPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_hbBottomPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        // A click anywhere on the video shows all three overlay panes through runLater; the
        // visibility listener below then schedules the auto-hide.
        fx_VideoPane.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
        {
            ClientSingleton.getInstance().runLater(() ->
            {
                fx_hbCallTopPane.setVisible(true);
                fx_BottomPane.setVisible(true);
                fx_vbCallInfoButtons.setVisible(true);
            });
        });

        // Runs only when the top bar turns visible during a call: it makes the other two overlay
        // panes visible too, then schedules hiding all three 4 seconds later.
        fx_hbCallTopPane.visibleProperty().addListener((observable, oldValue, newValue) ->
        {
            if (lineInfo != null && newValue)
            {
                makeCoverPaneVisible();
                hideCoverPane();
            }
        });


        // The button's image is not changed here; onNotifiedMessage refreshes image and tooltip
        // when LINE_INFO_MUTE_LINE arrives.
        fx_ivMute.addMouseEventHandler(mouseEvent -> AudioCaller.setMute());

        fx_ivMute.setTooltip(AudioCaller.isMute() ? "tooltip_unmute" : "tooltip_mute");

        fx_ivChat.addMouseEventHandler(mouseEvent ->
        {
            if (ivcScreenController != null)
            {
                if (isChatOpened)
                {
                    ivcScreenController.closeChatView();
                    setChatOpened(false);
                }
                else
                {
                    // Passing the open pane's own id makes setInfoPaneImages reset that button's
                    // image and set currentVisibleInfoPane back to -1 before the chat view opens.
                    if (currentVisibleInfoPane != -1)
                    {
                        setInfoPaneImages(currentVisibleInfoPane);
                        ivcScreenController.closePaneView();
                    }
                    ivcScreenController.openChatView();
                    setChatOpened(true);
                }
            }
        });
        fx_ivChat.setTooltip("tooltip_open_chat");


        fx_ivAddUser.addMouseEventHandler(mouseEvent -> ClientSingleton.getInstance().addParticipantToCall(lineInfo, true));
        fx_ivAddUser.setTooltip("tooltip_add_call");

        // Toggles screen sharing on the video processor; the tooltip is left as set.
        fx_ivShareScreen.addMouseEventHandler(mouseEvent -> videoProcessor.setShowingDesktop(!videoProcessor.isDesktopShowing()));


        fx_ivShareScreen.setTooltip("tooltip_enable_share_screen");

        // The two images the video button shows for its two click states.
        fx_ivVideo.setClickImages(new String[]{"callscreen/callscreen_video_on.png", "callscreen/callscreen_video_off.png"});

        fx_ivVideo.addMouseEventHandler(mouseEvent ->
        {
            // The new capture state is the inverse of the current one, and the tooltip is picked
            // from that new value.
            boolean capture = !videoProcessor.isCapturing();
            videoProcessor.setCapturing(capture);
            fx_ivVideo.setTooltip(
                    capture ? "tooltip_disable_video" : "tooltip_video");

        });

        ClientSingleton.getInstance().setMouseCursor(fx_ivHangUp.getImageViewButton());
        // Both this press handler and the click handler below call dropCall through
        // TimerExecutor.start instead of in the event handler itself; getLineInfo is read only
        // when the task runs.
        fx_ivHangUp.getImageViewButton().setOnMousePressed(oPE ->
                TimerExecutor.getInstance().start(() -> AudioCaller.dropCall(getLineInfo())));
        // White-label builds can supply their own hang-up image path.
        fx_ivHangUp.setImagePath(WhiteLabels.isCustomHangupButton() ?
                "hangup_button/callscreen_hangup.png" :
                "callscreen/callscreen_hangup.png");
        // Keeps the button and its inner image view at the same 42 x 42 size.
        fx_ivHangUp.setSize(42, 42);
        fx_ivHangUp.getImageViewButton().setFitWidth(42);
        fx_ivHangUp.getImageViewButton().setFitHeight(42);
        fx_ivHangUp.addMouseEventHandler(mouseEvent ->
        {

            TimerExecutor.getInstance().start(() -> AudioCaller.dropCall(getLineInfo()));
            // Consuming the click keeps it from reaching the video pane's click filter chain
            // further up.
            mouseEvent.consume();
        });

        fx_ivHangUp.setTooltip("tooltip_hang_up");

        fx_ivInfo.addMouseEventHandler(mouseEvent ->
        {

            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "fx_ivInfo sessionInfo.getStatus()=" + sessionInfo.getStatus());
            // Nothing happens unless sessionInfo.getStatus() is at most 3; sessionInfo must
            // already be set through setLineInfo or setSessionInfo, since it is dereferenced for
            // the log line.
            if (sessionInfo.getStatus() <= 3)
            {
                if (ivcScreenController != null)
                {
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "fx_ivInfo currentVisibleInfoPane=" + currentVisibleInfoPane);
                    // setInfoPaneImages returns true when a different pane is being opened and
                    // false when the open profile pane is clicked again; with profile (0) open, a
                    // second click returns false and closePaneView runs.
                    if (setInfoPaneImages(INFO_PROFILE))
                    {
                        if (isChatOpened)
                        {
                            ivcScreenController.closeChatView();
                            setChatOpened(false);

                        }
                        // Any open chat is closed first, so at most one of chat or an info pane is
                        // open at a time.
                        ivcScreenController.openProfile(sessionInfo);
                    }
                    else
                    {
                        ivcScreenController.closePaneView();
                    }
                }
            }

        });

        fx_ivInfo.setTooltip("tooltip_open_profile");

        fx_ivActivity.addMouseEventHandler(mouseEvent ->
        {

            if (ivcScreenController != null)
            {
                // Same toggle as the info button, but with INFO_ACTIVITY, and it opens the call
                // history for the current line with no status check.
                if (setInfoPaneImages(INFO_ACTIVITY))
                {
                    if (isChatOpened)
                    {
                        ivcScreenController.closeChatView();
                        setChatOpened(false);
                    }
                    ivcScreenController.openCallHistory(lineInfo);
                }
                else
                {
                    ivcScreenController.closePaneView();
                }
            }
        });
        fx_ivActivity.setTooltip("tooltip_open_activities");

        fx_ivComment.addMouseEventHandler(mouseEvent ->
        {
            if (ivcScreenController != null)
            {
                // Same toggle with INFO_COMMENT; it opens the call activity view for the current
                // line.
                if (setInfoPaneImages(INFO_COMMENT))
                {
                    if (isChatOpened)
                    {
                        ivcScreenController.closeChatView();
                        setChatOpened(false);
                    }
                    ivcScreenController.openCallActivity(lineInfo);
                }
                else
                {
                    ivcScreenController.closePaneView();
                }
            }
        });
        fx_ivComment.setTooltip("tooltip_open_call_activity");
        // Registering last means notifications only arrive once every button is wired.
        initObservable();
    }

    /**
     * Builds the six-item menu shown in place of the bottom buttons on narrow panes, and each item
     * hides the menu. Unlike the chat button, the chat item leaves any open info pane and
     * currentVisibleInfoPane as they are, and the hang-up item calls dropCall directly in the
     * handler.
     */
    public void initMenu()
    {
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item1"), mouseEvent ->
        {
            if (ivcScreenController != null)
            {
                if (isChatOpened)
                {
                    ivcScreenController.closeChatView();
                    setChatOpened(false);

                }
                else
                {
                    ivcScreenController.openChatView();
                    setChatOpened(true);
                }
            }
            fx_ivCallTopMenu.hideMenu();
        });

        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item2"), mouseEvent ->
        {
            AudioCaller.setMute();
            fx_ivCallTopMenu.hideMenu();

        });


        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item3"), mouseEvent ->
        {
            videoProcessor.setCapturing(!videoProcessor.isCapturing());
            fx_ivCallTopMenu.hideMenu();
        });

        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item4"), mouseEvent ->
        {
            fx_ivCallTopMenu.hideMenu();
            videoProcessor.setShowingDesktop(!videoProcessor.isDesktopShowing());
        });


        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item5"), mouseEvent ->
        {
            ClientSingleton.getInstance().addParticipantToCall(lineInfo, true);
            fx_ivCallTopMenu.hideMenu();

        });

        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item6"), mouseEvent ->
        {
            fx_ivCallTopMenu.hideMenu();
            AudioCaller.dropCall(getLineInfo());
        });
    }

    public void setIvcScreenController(
            IVCScreenController ivcScreenController)
    {
        this.ivcScreenController = ivcScreenController;
    }

    public LineInfo getLineInfo()
    {
        return lineInfo;
    }

    /**
     * With null it clears the chat state and the line, calls AudioCaller.setMute when the client
     * connector reports mute, and stops both viewers. With a line it resets the menu and chat,
     * reloads sessionInfo for that line and sets up the screen for it.
     */
    public void setLineInfo(LineInfo lineInfo)
    {
        if (lineInfo == null)
        {
            setChatOpened(false);
            this.lineInfo = null;
            // Calls get on the connector Optional, so a client connector must be present here.
            if (ClientSingleton.getInstance().getClientConnector().get().getMute())
                AudioCaller.setMute();
            videoImageViewer.stopPlaying();
            cameraImageViewer.stopPlaying();
        }
        else
        {
            this.lineInfo = lineInfo;
            fx_ivCallTopMenu.setVisible(false);
            setChatOpened(false);
            sessionInfo = ClientSingleton.getInstance().getSessionInfo(lineInfo);

            try
            {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineInfo lineInfo=" + lineInfo);
                // Sends the current pane size as the output size, cast to int, so 812.6 x 450.9
                // becomes 812 x 450. The two viewers start in separate try blocks, so a failure in
                // one still lets the other start.
                videoProcessor.setOutputPixFormat((int) fx_VideoPane.getPrefWidth(), (int) fx_VideoPane.getPrefHeight());
                videoImageViewer.startPlaying();
            } catch (Exception e)
            {
                e.printStackTrace();

            }
            try
            {
                cameraImageViewer.startPlaying();
            } catch (Exception e)
            {
                e.printStackTrace();

            }
            // A new 32 px avatar replaces whatever the avatar box held for the previous call.
            AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, "#f1f2f5", 16, false);
            fx_vbCallAvatar.getChildren().clear();
            fx_vbCallAvatar.getChildren().add(avatarPane);
            fx_lbCallContactName.setText(lineInfo.getPartyName());
            // Shows the overlay and schedules its hide, as when the user clicks the video.
            makeCoverPaneVisible();
            hideCoverPane();
            fx_ivShareScreen.setTooltip("tooltip_enable_share_screen");
            // Resets the share tooltip and derives the video tooltip from the processor's current
            // capture state.
            fx_ivVideo.setTooltip(videoProcessor.isCapturing() ? "tooltip_disable_video" : "tooltip_video");
        }
    }


    /**
     * Changes the panes only when the top bar is hidden, so calling it while they are shown has no
     * effect.
     */
    private void makeCoverPaneVisible()
    {
        if (!fx_hbCallTopPane.isVisible())
        {
            fx_hbCallTopPane.setVisible(true);
            fx_BottomPane.setVisible(true);
            fx_vbCallInfoButtons.setVisible(true);
        }
    }

    // Hides the overlay controls after a short delay
    private void hideCoverPane()
    {
        // After 4000 ms all three overlay panes are hidden together on the GUI thread.
        TimerExecutor.getInstance()
                .setMyAction(() ->
                {
                    fx_hbCallTopPane.setVisible(false);
                    fx_BottomPane.setVisible(false);
                    fx_vbCallInfoButtons.setVisible(false);
                }).startWithDelayInGUIThread(4000);
    }

    @Override
    public void resize(double insetsWidth, double insetsHeight)
    {
    }

    /**
     * Subscribes to frame size changes and line mute changes.
     */
    private void initObservable()
    {
        final String[] actions = new String[]{Constants.FRAME_SIZE_CHANGED, IntentConstants.LINE_INFO_MUTE_LINE};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> source)
    {
        if (action.equals(Constants.FRAME_SIZE_CHANGED))
        {
            // nothing to do on frame size change
        }
        else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE))
        {
            // The refresh runs on the GUI thread and only when a client connector is present; the
            // image and tooltip follow the connector's mute flag.
            ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
            {
                boolean isMute = clientConnector.getMute();
                fx_ivMute.setImagePath(isMute ? "callscreen/callscreen_mute_on.png"
                        : "callscreen/callscreen_mute_off.png");
                fx_ivMute.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
            }));
        }
    }

    /**
     * Each call adds a pair of size listeners and creates and attaches two more viewers.
     */
    public void setVideoProcessor(VideoProcessor videoProcessor)
    {
        this.videoProcessor = videoProcessor;
        fx_VideoPane.prefWidthProperty().addListener((observable, oldValue, newValue) ->
        {
            // The output size is re-sent on width or height changes only while a call with video
            // enabled is set; for example, a new width of 1024 with a pref height of 576 sends
            // 1024 x 576.
            if (getLineInfo() != null && getLineInfo().isVideoEnabled())
                videoProcessor.setOutputPixFormat(newValue.intValue(), (int) fx_VideoPane.getPrefHeight());

        });

        fx_VideoPane.prefHeightProperty().addListener((observable, oldValue, newValue) ->
        {
            if (getLineInfo() != null && getLineInfo().isVideoEnabled())
                videoProcessor.setOutputPixFormat((int) fx_VideoPane.getPrefWidth(), newValue.intValue());

        });

        // The main viewer is created with notification enabled and registered with the processor
        // before its pane is added to the layout.
        videoImageViewer = VideoFrameView.
                getInstance("Video pane viewer", 4)
                .setIsWithNotification(true);
        videoProcessor.addImageViewer(videoImageViewer);

        Pane viewPane = (Pane) videoImageViewer.getFrameView();

        // Binding keeps the viewer pane the same size as fx_VideoPane, which is itself bound to
        // the root pane.
        viewPane.prefWidthProperty().bind(fx_VideoPane.prefWidthProperty());
        viewPane.prefHeightProperty().bind(fx_VideoPane.prefHeightProperty());

        fx_VideoPane.getChildren().add(viewPane);
        fx_VideoPane.setAlignment(Pos.CENTER);

        // The camera viewer is fitted to the camera pane's maximum width and height read at this
        // moment.
        cameraImageViewer =
                VideoFrameView.getInstance("Video pane camera", 0)
                        .setResizeFitToPane(new Pair<>(fx_CameraVideoPane.getMaxWidth(),
                                fx_CameraVideoPane.getMaxHeight()));

        videoProcessor.addImageViewer(cameraImageViewer);
        Pane imageView = (Pane) cameraImageViewer.getFrameView();
        imageView.setPrefWidth(fx_CameraVideoPane.getMaxHeight());
        imageView.setPrefHeight(fx_CameraVideoPane.getMaxWidth());

        fx_CameraVideoPane.getChildren().add(imageView);
        // Anchoring on all four sides stretches the camera view over its pane, leaving a 10 px gap
        // at the bottom.
        AnchorPane.setLeftAnchor(imageView, (double) 0);
        AnchorPane.setBottomAnchor(imageView, (double) 10);
        AnchorPane.setRightAnchor(imageView, (double) 0);
        AnchorPane.setTopAnchor(imageView, (double) 0);
    }

    /**
     * Keeps the flag and the chat button image in step; setLineInfo and all chat toggles go
     * through here.
     */
    public void setChatOpened(boolean isChatOpened)
    {
        this.isChatOpened = isChatOpened;
        chatIsOpened();
    }

    public boolean isChatOpened()
    {
        return isChatOpened;
    }

    private void chatIsOpened()
    {
        fx_ivChat.setImagePath(isChatOpened ? "callscreen/callscreen_chat_on.png"
                : "callscreen/callscreen_chat_off.png");
    }

    public void setInfoButtonImage(boolean isProfileOpened)
    {
        setIsProfileOpened(isProfileOpened);
    }

    private boolean isIsProfileOpened()
    {
        return isProfileOpened.get();
    }


    private void setIsProfileOpened(boolean isProfileOpened)
    {
        this.isProfileOpened.set(isProfileOpened);
    }

    /**
     * Toggles the info button images and returns whether the pane should be opened. If infoPane is
     * already open, its button goes back to the bordered image, currentVisibleInfoPane becomes -1
     * and false is returned. Otherwise the chosen button shows the close image, the other two show
     * their bordered images, and true is returned.
     */
    public boolean setInfoPaneImages(int infoPane)
    {

        if (currentVisibleInfoPane == infoPane)
        {
            switch (infoPane)
            {
                case INFO_PROFILE:

                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                    break;
                case INFO_ACTIVITY:

                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                    break;
                case INFO_COMMENT:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                    break;
                // An unknown id changes no images, but it still becomes currentVisibleInfoPane in
                // the second switch.
                default:
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        }
        switch (infoPane)
        {
            case INFO_PROFILE:

                fx_ivInfo.setImagePath("chat/messagecell/panel_close_white.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                break;
            case INFO_ACTIVITY:

                fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                fx_ivActivity.setImagePath("chat/messagecell/panel_close_white.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                break;
            case INFO_COMMENT:
                fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                fx_ivComment.setImagePath("chat/messagecell/panel_close_white.png");
                break;
            default:
                break;
        }
        currentVisibleInfoPane = infoPane;
        return true;
    }

    /**
     * True while any of the three info panes is open.
     */
    public boolean getCurrentInfoMode()
    {
        return currentVisibleInfoPane != -1;
    }


    /**
     * Delegates to the processor's no-argument setCapturing; setVideoProcessor must have run
     * first.
     */
    public void setCapturing()
    {
        this.videoProcessor.setCapturing();
    }

}
