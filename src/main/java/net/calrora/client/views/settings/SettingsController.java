/*
 * Builds and runs a tabbed settings popup for the telephony client. The constructor loads the main
 * FXML with this object as controller, wraps the root in a MyPopupWindow and shows the general
 * tab. Clicking a tab label reloads that tab's FXML into the shared content pane, then fills the
 * controls from the client connector's properties map and options map. Save hides the popup and
 * writes the controls back through a TimerExecutor job, while close puts back the audio devices
 * and levels captured when the audio tab loaded. Both paths end in onRelease, which stops tests
 * and capture and unbinds layout properties. Audio tests run as JavaFX Tasks on plain threads and
 * drive progress bars through bound progress properties.
 */
package net.calrora.client.views.settings;

import com.smile.telephony.video.VideoCapability;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.slider.MySliderPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.calls.videocall.VideoFrameView;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.profiles.profileedit.EditDataPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.VideoDevice;

public class SettingsController {
    /**
     * Tab indexes are only compared inside setSelectTab to decide which label gets the selected
     * style; no pane is picked by them.
     */
    private final int TAB_GENERAL = 0;
    private final int TAB_PBX_OPTIONS = 1;
    private final int TAB_AUDIO = 2;
    private final int TAB_VIDEO = 3;
    private final int TAB_HOTKEYS = 4;
    /**
     * Popup display modes. The chosen mode is written under Constants.SHOW_POPUP on save and read
     * back in initGeneral, so these values must stay stable.
     */
    public static final int SHOW_CENTER_POPUP = 0;
    public static final int SHOW_SIDE_POPUP = 1;
    public static final int SHOW_NONE_POPUP = 2;

    /**
     * Root node loaded from settings.fxml. It also hosts the progress overlay while contacts are
     * being imported.
     */
    private StackPane spSettingsPane;
    /**
     * Starts at center mode. initGeneral overwrites it from the stored property, and every
     * selectShowPopupMode call updates it, so saveChanges always writes the last mode shown.
     */
    private int currentShowPopupMode = SHOW_CENTER_POPUP;
    private MyPopupWindow myPopupWindow;

    @FXML private VBox fx_MainPane;
    @FXML private VBox fx_vbGeneral;
    @FXML private HBox fx_progressBarPane;
    private StackPane fx_vbPBXOptions;
    /**
     * One loading row reused across PBX tab loads. Its spinner child is added only when the row is
     * empty, so repeated tab clicks don't stack spinners.
     */
    private final HBox fx_spLoadingPane = new HBox();
    private VBox fx_vbAudio, fx_vbVideo;
    /**
     * Microphone test task. It is null until the first test click and again after stopMicTest,
     * because a JavaFX Task can run only once.
     */
    private MicTest mtest;
    private VideoFrameView cameraImageViewer;
    /**
     * Shared click handler for the popup-mode choices. It picks the mode by the clicked node's id,
     * which addGeneralPane assigns, so a radio button and its preview pane map to the same mode.
     * Any other id, such as fx_hbNonePane or fx_lbNonePane, selects the none mode.
     */
    private final EventHandler<MouseEvent> eventEventHandler = mouseEvent -> {
        if ("fx_hbCenterPane".equals(((Pane) mouseEvent.getSource()).getId()) ||
                "fx_spCenterPane".equals(((Pane) mouseEvent.getSource()).getId())) {
            selectShowPopupMode(SHOW_CENTER_POPUP);
        } else if ("fx_hbSidePane".equals(((Pane) mouseEvent.getSource()).getId()) ||
                "fx_spSidePane".equals(((Pane) mouseEvent.getSource()).getId())) {
            selectShowPopupMode(SHOW_SIDE_POPUP);
        } else {
            selectShowPopupMode(SHOW_NONE_POPUP);
        }
    };

    /**
     * Levels are kept as fractions of 1 (slider value / 100). -1 means the audio tab has not read
     * them yet, and onCloseStage skips restoring a level while it is still -1.
     */
    private float currentRecordLevel = -1;
    private float oldRecordLevel = -1, oldPlaybackLevel = -1, oldRingLevel = -1;
    /**
     * Device names resolved when the audio tab loaded. onCloseStage writes them back when the
     * stored property differs; they stay null if the audio tab was never opened.
     */
    private String oldSpeakerDevice, oldRingDevice, oldMicrophoneDevice;

    //general pane
    @FXML private MyLabel fx_lbOpenChatAfterAnswer;
    @FXML private MyToggleSwitch fx_tsOpenChatAfterAnswer;
    @FXML private MyLabel fx_EnableVoiceRecording;
    @FXML private MyLabel fx_VoiceRecording;
    @FXML private MyLabel fx_lbSaveCallsRecordsPath;
    @FXML private HBox fx_hbSaveCallRecords;
    @FXML private MyLabel fx_lbSaveCallsRecords;
    @FXML private MyLabel fx_lbImportContacts;
    //pbx options pane
    @FXML private MyLabel
            fx_CallWaiting,
            fx_VoiceMail,
            fx_PbxLines, fx_RecordGreeting, fx_lbCallWaiting,
            fx_lbPbxLines,
            fx_lbVoiceMail,
            fx_CallForwarding,
            fx_CallForwarding1,
            fx_CallForwarding2,
            fx_CallForwarding3,
            fx_CallForwarding3_,
            fx_CallForwarding4;
    /**
     * Containers that receive the forwarding number fields built in addPBXOptionsPane.
     */
    @FXML private Pane fx_vbUnconditional, fx_vbNotRegistered, fx_vbNotAnswered, fx_vbBusyLines;
    //audio pane index 2
    @FXML private MyLabel
            fx_lbJitterBuffer, fx_lbAEC, fx_lbRecordDevices, fx_lbPlaybackDevices, fx_lbRingDevices, fx_lbRecordAGC, fx_lbPlaybackAGC;
    //video pane index 3
    @FXML private MyLabel fx_lbVideoDevices, fx_lbResolution, fx_lbBitrate, fx_lbRestricted;
    /**
     * Containers that receive MyComboBox instances built in code through addMyComboBox rather than
     * declared in FXML.
     */
    @FXML private Pane fx_vbBitrate, fx_vbResolution, fx_hbVideoDevices, fx_vbRingDevices, fx_vbPlaybackDevices, fx_vbRecordDevices;

    @FXML private MyLabelButton fx_SaveButton;
    @FXML private CloseImageButton fx_CloseStage;
    @FXML private HBox fx_bhLabels;
    @FXML private MyLabel fx_lbGeneral, fx_lbPBXOptions, fx_lbAudio, fx_lbHotkeys, fx_lbVideo, fx_Title;
    @FXML private Pane fx_pContent;
    @FXML private Pane fx_Line;
    @FXML private VBox fx_Bottom;
    @FXML private MyToggleSwitch fx_tsBusyLines;
    @FXML private TextFieldWithSearch fx_tfBusyLines;


    @FXML private MyToggleSwitch fx_tsNotAnswered;
    @FXML private MyToggleSwitch fx_tsAutoCallPicUp;
    @FXML private MyToggleSwitch fx_tsSaveCallsRecords;
    @FXML private TextFieldWithSearch fx_tfNotAnswered;
    @FXML private EditDataPane fx_tfNotAnsweredTime;

    @FXML private MyToggleSwitch fx_tsNotRegistered;
    @FXML private TextFieldWithSearch fx_tfNotRegistered;

    @FXML private MyToggleSwitch fx_tsUnconditional;
    @FXML private TextFieldWithSearch fx_tfUnconditional;

    @FXML private MyToggleSwitch fx_tsRecordCalls;
    @FXML private MyToggleSwitch fx_tsOpenUrlInExternalBrowser;
    @FXML private MyLabel fx_OpenUrlInExternalBrowser;
    @FXML private ImageButton fx_ibRecordEmailGreening;
    @FXML private ImageButton fx_btGetSaveCallsRecordsPath;
    @FXML private MyLabel fx_SaveCallsRecordsPath;
    @FXML private TextFieldWithSearch fx_tfLinesCount;
    @FXML private MyToggleSwitch fx_tsCallWaiting;
    @FXML private MyToggleSwitch fx_ibVoiceMail;
    //Audio
    @FXML private MySliderPane
            fx_slJitterBuffer,
            fx_slAEC,
            fx_slRecordDevices,
            fx_slPlaybackDevices,
            fx_slRingDevices;
    @FXML private MyLabel fx_AudioDevicesNotification;
    @FXML private MyToggleSwitch fx_tsRecordAGC, fx_tsAudioDevicesNotification, fx_tsPlaybackAGC;
    @FXML private MyComboBox fx_cbRecordDevices, fx_cbPlaybackDevices, fx_cbRingDevices;
    @FXML private ProgressBar fx_pbRecordIndicator, fx_pbPlaybackIndicator, fx_pbRingIndicator;
    @FXML private ImageButton fx_ibRecordDevices, fx_ibPlaybackDevices, fx_ibRingDevices;
    //Video
    @FXML private MyComboBox fx_cbBitrate, fx_cbResolution;
    @FXML private MyToggleSwitch fx_tsRestricted;
    @FXML private MyComboBox fx_cbVideoDevices;
    @FXML private HBox fx_CameraVideoPane;
    @FXML private HBox fx_BottomPane;
    @FXML private StackPane fx_spTopPane;
    @FXML private ImageButton fx_ivVideo;
    @FXML private ImageButton fx_ibRecordEmailDelete;
    @FXML private ImageButton fx_ibImportContacts;
    @FXML private EditDataPane fx_tfAutoCallPicUp;
    //genaral
    @FXML private MyRadioButton fx_hbCenterPane, fx_hbSidePane, fx_hbNonePane;
    @FXML private ImageView fx_ivCenterPane, fx_ivSidePane;
    @FXML private MyLabel fx_lbNonePane;
    @FXML private StackPane fx_spCenterPane, fx_spSidePane;
    @FXML private GridPane fx_bottomPane;
    @FXML private HBox fx_record1, fx_record2;
    @FXML private VBox fx_record3;
    //hotkeys
    @FXML private MyLabel
            mlHotkey1,
            mlHotkey2,
            mlHotkey3,
            mlHotkey4,
            mlHotkey5,
            mlHotkey6,
            mlHotkey7,
            mlHotkey8,
            mlHotkey9,
            mlHotkey10,
            mlHotkey11,
            mlHotkey12,
            lbHotkey1,
            lbHotkey2,
            lbHotkey3,
            lbHotkey4,
            lbHotkey5,
            lbHotkey6,
            lbHotkey7,
            lbHotkey8,
            lbHotkey9,
            lbHotkey10,
            lbHotkey11,
            lbHotkey12;

    @FXML private MyLabel fx_CallPickUp1, fx_CallPickUp2, fx_CallPickUp3;

    public SettingsController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/settings.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            spSettingsPane = loader.load();
            // initComponents reads injected fields, so it has to run after load and before the
            // popup wraps the root.
            initComponents();
            myPopupWindow = MyPopupWindow.getNewInstance(spSettingsPane).initMotionListeners(spSettingsPane);
            fx_Bottom.prefWidthProperty().bind(fx_pContent.widthProperty());
            // Save order: hide the popup, hand the write-back to saveChanges, then release
            // bindings and tests. onRelease only unbinds and stops work; it does not clear control
            // values, so saveChanges can still read them.
            fx_SaveButton.addMouseEventHandler(event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "fx_SaveButton onRelease()");
                myPopupWindow.hide();
                saveChanges();
                onRelease();
            });
            // The general tab opens first. initComponents has already styled its label as selected
            // through setSelectTab(TAB_GENERAL).
            addGeneralPane();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call reloads general.fxml and re-injects the general fields. Listeners added on an
     * earlier load stay on the discarded nodes, and the new nodes get fresh listeners here and in
     * initGeneral.
     */
    private void addGeneralPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/general/general.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbGeneral = loader.load();
            fx_vbGeneral.prefWidthProperty().bind(fx_pContent.widthProperty());
            fx_vbGeneral.prefHeightProperty().bind(fx_pContent.heightProperty());
            // The bottom grid is kept 10 pixels narrower than the content pane.
            fx_bottomPane.prefWidthProperty().bind(fx_pContent.widthProperty().subtract(10));

            fx_lbNonePane.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            // The delay text is read before editability changes and written back when editing is
            // switched off, so the delay value survives turning auto answer off.
            fx_tsAutoCallPicUp.addSelectedListener(isSelected -> {
                String oldText = fx_tfAutoCallPicUp.getText();
                fx_tfAutoCallPicUp.setIsEditable(isSelected);
                if (!isSelected) {
                    fx_tfAutoCallPicUp.setText(oldText);
                }
                setLabelTextFill(isSelected, fx_CallPickUp1);
                setLabelTextFill(isSelected, fx_CallPickUp2);
                setLabelTextFill(isSelected, fx_CallPickUp3);
            });
            ClientSingleton.getInstance().getImageFromResources("settings/general/popup_center.png").ifPresent(image -> showRoundedImage(fx_ivCenterPane, image));
            ClientSingleton.getInstance().getImageFromResources("settings/general/popup_side.png").ifPresent(image -> showRoundedImage(fx_ivSidePane, image));
            // These ids are exactly the strings eventEventHandler compares, so renaming one here
            // means changing the handler too.
            fx_hbCenterPane.setId("fx_hbCenterPane");
            fx_hbSidePane.setId("fx_hbSidePane");
            fx_hbNonePane.setId("fx_hbNonePane");
            fx_spCenterPane.setId("fx_spCenterPane");
            fx_spSidePane.setId("fx_spSidePane");
            fx_lbNonePane.setId("fx_lbNonePane");
            ClientSingleton.getInstance().setMouseCursor(fx_spCenterPane);
            ClientSingleton.getInstance().setMouseCursor(fx_spSidePane);
            ClientSingleton.getInstance().setMouseCursor(fx_lbNonePane);
            fx_hbCenterPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            fx_hbSidePane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            fx_hbNonePane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            fx_spCenterPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            fx_spSidePane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            fx_lbNonePane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventEventHandler);
            // When the client cannot record, the three recording rows are hidden. setVisible
            // leaves them in layout, so their space remains.
            if (!ClientSingleton.getInstance().canRecord()) {
                fx_record1.setVisible(false);
                fx_record2.setVisible(false);
                fx_record3.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initGeneral is handed to TimerExecutor instead of being called inline. Meanwhile the
        // pane is attached at once and shows the FXML defaults until the stored values are filled
        // in.
        TimerExecutor.getInstance().start(this::initGeneral);
        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(fx_vbGeneral);
    }

    /**
     * Sizes the view to the image's own pixel size, then clips it with a rectangle of the same
     * size whose corners use 7-pixel arcs. Clearing the image first drops any previously shown
     * picture before the new fit size is applied.
     */
    private void showRoundedImage(ImageView imageView, Image writableImage) {
        imageView.setImage(null);
        imageView.setFitWidth(writableImage.getWidth());
        imageView.setFitHeight(writableImage.getHeight());
        imageView.setImage(writableImage);
        Rectangle clip = new Rectangle(imageView.getFitWidth(), imageView.getFitHeight());
        final int ARC_WIDTH = 7;
        clip.setArcWidth(ARC_WIDTH);
        final int ARC_HEIGHT = 7;
        clip.setArcHeight(ARC_HEIGHT);
        imageView.setClip(clip);
    }
    /**
     * Fills the general tab from the connector's properties and options, and does nothing when no
     * connector is present. Each missing key falls back to a default: audio device notification
     * on, external browser off, open chat after answer off, save call records off, auto answer
     * off, delay 30.
     */
    private void initGeneral() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();

            // SHOW_POPUP is used only when it is non-null and not a Boolean. A Boolean value
            // leaves the current mode unchanged, and any other type is cast to int.
            if (localProperties.get(Constants.SHOW_POPUP) != null && !(localProperties.get(Constants.SHOW_POPUP) instanceof Boolean)) {
                currentShowPopupMode = (int) localProperties.get(Constants.SHOW_POPUP);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "currentShowPopupMode 1=" + currentShowPopupMode);

            boolean isAudioNotification = true;
            if (localProperties.get(Constants.AUDIO_DEVICES_NOTIFICATION) != null) {
                isAudioNotification = (Boolean) localProperties.get(Constants.AUDIO_DEVICES_NOTIFICATION);
            }
            fx_tsAudioDevicesNotification.setSelected(isAudioNotification);
            setLabelTextFill(isAudioNotification, fx_AudioDevicesNotification);
            // Each toggle gets its label-color listener after its initial state is set, so the
            // first color comes from the explicit setLabelTextFill call just above.
            fx_tsAudioDevicesNotification.addSelectedListener(isSelected -> {
                setLabelTextFill(isSelected, fx_AudioDevicesNotification);
            });

            boolean isOpenUrlInExternalBrowser = false;
            if (localProperties.get(Constants.OPEN_URL_IN_EB) != null) {
                isOpenUrlInExternalBrowser = (Boolean) localProperties.get(Constants.OPEN_URL_IN_EB);
            }
            fx_tsOpenUrlInExternalBrowser.setSelected(isOpenUrlInExternalBrowser);
            setLabelTextFill(isOpenUrlInExternalBrowser, fx_OpenUrlInExternalBrowser);
            fx_tsOpenUrlInExternalBrowser.addSelectedListener(isSelected -> {
                setLabelTextFill(isSelected, fx_OpenUrlInExternalBrowser);
            });

            boolean isOpenChatAfterAnswer = false;
            if (localProperties.get(Constants.OPEN_CHAT_AFTER_ANSWER) != null) {
                isOpenChatAfterAnswer = (Boolean) localProperties.get(Constants.OPEN_CHAT_AFTER_ANSWER);
            }
            fx_tsOpenChatAfterAnswer.setSelected(isOpenChatAfterAnswer);
            setLabelTextFill(isOpenChatAfterAnswer, fx_lbOpenChatAfterAnswer);
            fx_tsOpenChatAfterAnswer.addSelectedListener(isSelected -> {
                setLabelTextFill(isSelected, fx_lbOpenChatAfterAnswer);
            });

            boolean isSaveCallRecords = false;
            if (localProperties.get(Constants.SAVE_CALL_RECORDS) != null) {
                isSaveCallRecords = (Boolean) localProperties.get(Constants.SAVE_CALL_RECORDS);
            }
            fx_tsSaveCallsRecords.setSelected(isSaveCallRecords);

            // The folder button's cursor follows the toggle, and the click handler below ignores
            // clicks while the toggle is off.
            fx_btGetSaveCallsRecordsPath.setMouseCursor(isSaveCallRecords);

            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_SaveCallsRecordsPath);
            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_lbSaveCallsRecordsPath);
            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_lbSaveCallsRecords);

            fx_tsSaveCallsRecords.addSelectedListener(isSelected -> {
                fx_btGetSaveCallsRecordsPath.setMouseCursor(isSelected);
                setLabelTextFill(isSelected, fx_SaveCallsRecordsPath);
                setLabelTextFill(isSelected, fx_lbSaveCallsRecordsPath);
                setLabelTextFill(isSelected, fx_lbSaveCallsRecords);
            });

            ClientSingleton.toLog(getClass().getSimpleName(), "SAVE_CALL_RECORDS_PATH=" + localProperties.get(Constants.SAVE_CALL_RECORDS_PATH));
            if (localProperties.get(Constants.SAVE_CALL_RECORDS_PATH) != null) {
                // The path text is only replaced when a stored path exists; otherwise the FXML
                // text stays and saveChanges later treats it as the chosen path.
                fx_SaveCallsRecordsPath.setText(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
            }

            fx_btGetSaveCallsRecordsPath.addMouseEventHandler(event -> {
                if (fx_tsSaveCallsRecords.isSelected()) {
                    getPathForCallRecords();
                }
            });

            // Auto-answer keys are literal strings, not Constants. For example, with both keys
            // absent the toggle is off and the field shows "30" and cannot be edited.
            boolean isAutoPicUp = localProperties.get("Auto answer") != null && ((Boolean) localProperties.get("Auto answer"));
            fx_tsAutoCallPicUp.setSelected(isAutoPicUp);
            setLabelTextFill(isAutoPicUp, fx_CallPickUp1);
            setLabelTextFill(isAutoPicUp, fx_CallPickUp2);
            setLabelTextFill(isAutoPicUp, fx_CallPickUp3);
            int autoAnswerDelay = localProperties.get("Auto answer delay") == null ? 30 : ((Integer) localProperties.get("Auto answer delay"));
            fx_tfAutoCallPicUp.setText(String.valueOf(autoAnswerDelay));
            fx_tfAutoCallPicUp.setIsEditable(isAutoPicUp);

            Object value;

            // The connector's options map may be null. An empty map then stands in, so the
            // recording toggle keeps its FXML state and its label listener is never attached.
            Map options = clientConnector.getOptions();
            if (options == null) {
                options = new HashMap();
            }
            value = options.get("recording");
            if (value != null) {
                fx_tsRecordCalls.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                setLabelTextFill(fx_tsRecordCalls.isSelected(), fx_EnableVoiceRecording);
                fx_tsRecordCalls.addSelectedListener(isSelected ->
                        setLabelTextFill(isSelected, fx_EnableVoiceRecording)
                );
            }

            // Section header color comes from the tabs-title theme value, not the cell text value
            // used for option labels.
            fx_VoiceRecording.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));

            fx_ibImportContacts.addMouseEventHandler(event -> importContacts());
            ClientSingleton.getInstance().setMouseCursor(fx_ibImportContacts);

            ClientSingleton.toLog(getClass().getSimpleName(), "currentShowPopupMode=" + currentShowPopupMode);
            // Styles the popup-mode previews for the mode read above, and stores it again in
            // currentShowPopupMode.
            selectShowPopupMode(currentShowPopupMode);
            fx_lbImportContacts.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            Theme.getInstance().applyRoundedBackgroundTo(Theme.WITH_BASE_COLOR, fx_hbSaveCallRecords);
        });
    }

    /**
     * Enabled options use the theme's cell text color and disabled ones a fixed grey. Every toggle
     * in this class uses this to dim its related labels.
     */
    private void setLabelTextFill(boolean isSelected, MyLabel myLabel) {
        myLabel.setLabelFontColor(isSelected ?
                ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL) :
                "#969aae");
    }

    /**
     * Opens a folder picker starting in the user's home directory. Cancel returns null and leaves
     * the shown path unchanged; the path is stored only when Save runs.
     */
    private void getPathForCallRecords() {
        DirectoryChooser fileChooser = new DirectoryChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        File selectedFile = fileChooser.showDialog(fx_MainPane.getScene().getWindow());
        if (selectedFile != null) {
            fx_SaveCallsRecordsPath.setText(selectedFile.getAbsolutePath());
        }
    }

    /**
     * Lets the user pick a CSV file, shows a loading overlay, parses the file on the client thread
     * pool, hands the contacts to the connector, then removes the overlay and closes the popup on
     * the FX thread. Cancelling the picker does nothing.
     */
    private void importContacts() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        FileChooser.ExtensionFilter fileExtensions = new FileChooser.ExtensionFilter("Choice the file", "*.csv");
        fileChooser.getExtensionFilters().add(fileExtensions);
        // The dialog has no owner window.
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile != null) {
            Pane pane = ClientUtil.getLoadingAnchorPane(ClientSingleton.getInstance().getString("loading_contacts"));
            fx_progressBarPane.getChildren().add(pane);

            // The overlay pane is put back into the root only if it is missing; initComponents
            // removed it at startup.
            if (!spSettingsPane.getChildren().contains(fx_progressBarPane)) {
                spSettingsPane.getChildren().add(fx_progressBarPane);
            }
            // A single-item stream: the file is emitted once, parsing and the connector update run
            // on a pool thread, and only the final UI cleanup is posted back with runLater.
            Observable
                    .just(selectedFile)
                    .observeOn(Schedulers.from(MyThreadPoolManager.getInstance().getThreadPoolExecutor()))
                    .doOnError(onError())
                    .flatMap(file -> {
                        // Plain comma split with no quote handling. Example: header "Name,Phone"
                        // gives keys ["name","phone"], and the row "Ann,100" makes a contact named
                        // Ann with custom detail phone=100.
                        List<ContactInfo> contacts = new ArrayList<>();
                        try (
                                FileInputStream inputStream = new FileInputStream(file.getAbsoluteFile());
                                Scanner sc = new Scanner(inputStream, StandardCharsets.UTF_8)
                        ) {
                            // The header state is held in atomic holders because the per-column
                            // lambda below may only capture effectively final variables.
                            boolean isFirstLine = true;
                            AtomicReference<String[]> keys = new AtomicReference<>();
                            AtomicReference<String[]> values = new AtomicReference<>();
                            AtomicBoolean isNameKeyInside = new AtomicBoolean();
                            while (sc.hasNextLine()) {
                                String line = sc.nextLine();
                                if (isFirstLine) {
                                    // The first line is taken as the header. The flag is set when
                                    // one of its lowercased columns is "name". Then firstname
                                    // and lastname columns are not combined into the name.
                                    isNameKeyInside.set(Arrays.asList(line.toLowerCase().split(",")).contains("name"));
                                    // Header keys are lowercased so that "Name" and "NAME" match.
                                    // Data values keep their case.
                                    keys.set(line.toLowerCase().split(","));
                                    isFirstLine = false;
                                } else {
                                    // String.split drops trailing empty fields, and the index
                                    // check below turns any missing columns into "". Values beyond
                                    // the header's column count are ignored.
                                    values.set(line.split(","));
                                    // A contact is created for every data line, blank ones
                                    // included. A blank line yields a contact that has each header
                                    // column as an empty custom detail.
                                    ContactInfo contactInfo = ContactInfo.createContact(null);
                                    IntStream.range(0, keys.get().length).forEach(index -> {
                                        String key = keys.get()[index];
                                        String value = index < values.get().length ? values.get()[index] : "";
                                        // An empty name value does not match this branch and falls
                                        // through to the custom-detail branch.
                                        if (key.equals("name") && !value.isEmpty()) {
                                            contactInfo.setName(value);
                                        } else if (key.equals("firstname") && !value.isEmpty() && !isNameKeyInside.get()) {
                                            if (contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                                                contactInfo.setName(value + " " + contactInfo.getName());
                                            } else {
                                                contactInfo.setName(value);
                                            }
                                        } else if (key.equals("lastname") && !value.isEmpty() && !isNameKeyInside.get()) {
                                            if (contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                                                contactInfo.setName(contactInfo.getName() + " " + value);
                                            } else {
                                                contactInfo.setName(value);
                                            }
                                        } else {
                                            contactInfo.addCustomDetail(key, value);
                                        }
                                    });
                                    contacts.add(contactInfo);
                                }
                            }
                        }
                        // The whole file is read before anything is emitted, so the connector
                        // receives every parsed contact in one list.
                        return Observable.just(contacts);
                    })
                    .doOnNext(contacts -> {
                        // An empty result, such as a header-only file, leaves the connector's
                        // contacts untouched.
                        if (!contacts.isEmpty()) {
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                    clientConnector.setContacts(contacts)
                            );
                        }
                    })
                    .subscribe(contacts -> {
                        // The subscriber runs on the pool thread, so removing the overlay and
                        // closing the popup are posted to the FX thread.
                        ClientSingleton.getInstance().runLater(() -> {
                            spSettingsPane.getChildren().remove(fx_progressBarPane);
                            fx_progressBarPane.getChildren().clear();
                            myPopupWindow.hide();
                            onRelease();
                        });
                    }, onError());
        }
    }

    /**
     * Error handler shared by the import stream's doOnError and subscribe. It logs the message and
     * asks the singleton to remove its loading pane.
     */
    private Consumer<? super Throwable> onError() {
        return throwable -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "error import contacts : " + throwable.getMessage());
            ClientSingleton.getInstance().removeLoadingPane();
        };
    }

    /**
     * Marks one of the three popup-mode choices as selected and gives its preview the accent
     * border; the other two get a grey border. An unknown mode matches no case, so no style
     * changes, but the mode is still stored.
     */
    private void selectShowPopupMode(int mode) {
        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        String unSelectedPaneStyle = "-fx-border-radius: 9; -fx-background-radius: 9; -fx-background-color: %s;-fx-border-color: #969aae;-fx-border-width: 1";
        // The accent color is joined into the string before formatting, so only the background %s
        // placeholder is filled by formatedString.
        String selectedPaneStyle = "-fx-border-radius: 9; -fx-background-radius: 9; -fx-background-color: %s;-fx-border-color:" + WhiteLabels.getCustomBlueColor() + ";-fx-border-width: 1";

        unSelectedPaneStyle = Theme.getInstance().formatedString(unSelectedPaneStyle, color);
        selectedPaneStyle = Theme.getInstance().formatedString(selectedPaneStyle, color);

        switch (mode) {
            case SHOW_CENTER_POPUP:
                fx_hbCenterPane.setSelected(true);
                fx_hbSidePane.setSelected(false);
                fx_hbNonePane.setSelected(false);
                fx_spCenterPane.setStyle(selectedPaneStyle);
                fx_spSidePane.setStyle(unSelectedPaneStyle);
                fx_lbNonePane.setStyle(unSelectedPaneStyle);
                break;
            case SHOW_SIDE_POPUP:
                fx_hbCenterPane.setSelected(false);
                fx_hbSidePane.setSelected(true);
                fx_hbNonePane.setSelected(false);
                fx_spCenterPane.setStyle(unSelectedPaneStyle);
                fx_spSidePane.setStyle(selectedPaneStyle);
                fx_lbNonePane.setStyle(unSelectedPaneStyle);
                break;
            case SHOW_NONE_POPUP:
                fx_hbCenterPane.setSelected(false);
                fx_hbSidePane.setSelected(false);
                fx_hbNonePane.setSelected(true);
                fx_spCenterPane.setStyle(unSelectedPaneStyle);
                fx_spSidePane.setStyle(unSelectedPaneStyle);
                fx_lbNonePane.setStyle(selectedPaneStyle);
                break;
        }
        currentShowPopupMode = mode;
    }

    /**
     * Loads the PBX options tab. It shows a loading row, builds the four forwarding number fields
     * in code, wires each toggle to enable its field and color its labels, then schedules
     * initPBXOptions to fill the stored values.
     */
    private void addPBXOptionsPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/pbx_options/pbx_options.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            loader.setController(this);
            fx_vbPBXOptions = loader.load();

            // Spinner shown until initPBXOptions removes the loading row on the FX thread.
            Pane pane = ClientUtil.getLoadingAnchorPane("Loading PBX options...");
            fx_spLoadingPane.setAlignment(Pos.CENTER);
            HBox.setHgrow(fx_spLoadingPane, Priority.ALWAYS);
            VBox.setVgrow(fx_spLoadingPane, Priority.ALWAYS);
            if (fx_spLoadingPane.getChildren().isEmpty()) {
                fx_spLoadingPane.getChildren().add(pane);
            }
            fx_vbPBXOptions.getChildren().add(fx_spLoadingPane);

            ClientSingleton.toLog(getClass().getSimpleName(), "addPBXOptionsPane start");
            fx_vbPBXOptions.prefWidthProperty().bind(fx_pContent.widthProperty());
            fx_Line.prefWidthProperty().bind(fx_pContent.widthProperty());
            fx_vbPBXOptions.prefHeightProperty().bind(fx_pContent.heightProperty());

            // The lines-count field keeps its text when it is made non-editable, and it starts
            // editable until call waiting is applied.
            fx_tfLinesCount.setIsClearWhenNotEditable(false);
            fx_tfLinesCount.setIsEditable(true);
            fx_tsCallWaiting.addSelectedListener(isSelected -> {
                fx_tfLinesCount.setIsEditable(isSelected);
                setLabelTextFill(isSelected, fx_lbCallWaiting);
            });

            //Forwarding All Calls
            fx_tfUnconditional = addTextFieldWithSearch(fx_vbUnconditional);
            //Forwarding Not Registered
            fx_tfNotRegistered = addTextFieldWithSearch(fx_vbNotRegistered);
            //Forwarding Not Answered
            fx_tfNotAnswered = addTextFieldWithSearch(fx_vbNotAnswered);
            //Forwarding On Busy
            fx_tfBusyLines = addTextFieldWithSearch(fx_vbBusyLines);
            // Forwarding fields accept only numbers and keep their text when disabled, so
            // switching a rule off does not lose its number.
            fx_tfBusyLines.setInputNumbersFilter();
            fx_tfBusyLines.setIsClearWhenNotEditable(false);

            fx_tsBusyLines.addSelectedListener(isSelected -> {
                fx_tfBusyLines.setIsEditable(isSelected);
                setLabelTextFill(isSelected, fx_CallForwarding4);
            });

            // The not-answered timeout shows 30 until initPBXOptions applies a stored fwdtimeout.
            fx_tfNotAnsweredTime.setText(String.valueOf(30));
            fx_tfNotAnsweredTime.setInputNumbersFilter();
            fx_tfNotAnswered.setInputNumbersFilter();
            fx_tfNotAnswered.setIsClearWhenNotEditable(false);
            // The timeout text is saved before the editability changes and set back afterwards, so
            // toggling does not lose it.
            fx_tsNotAnswered.addSelectedListener(isSelected -> {
                String value = fx_tfNotAnsweredTime.getText();
                fx_tfNotAnswered.setIsEditable(isSelected);
                fx_tfNotAnsweredTime.setIsEditable(isSelected);
                fx_tfNotAnsweredTime.setText(value);
                setLabelTextFill(isSelected, fx_CallForwarding3);
                setLabelTextFill(isSelected, fx_CallForwarding3_);
            });
            fx_tfNotRegistered.setInputNumbersFilter();
            fx_tfNotRegistered.setIsClearWhenNotEditable(false);

            fx_tsNotRegistered.addSelectedListener(isSelected -> {
                fx_tfNotRegistered.setIsEditable(isSelected);
                setLabelTextFill(isSelected, fx_CallForwarding2);
            });

            fx_tfUnconditional.setInputNumbersFilter();
            fx_tfUnconditional.setIsClearWhenNotEditable(false);

            fx_tsUnconditional.addSelectedListener(isSelected -> {
                fx_tfUnconditional.setIsEditable(isSelected);
                setLabelTextFill(isSelected, fx_CallForwarding1);
            });
            // The greeting button starts with no hand cursor. Its click opens AudioMessagePane
            // only while voicemail is selected.
            fx_ibRecordEmailGreening.setMouseCursor(false);

            fx_ibVoiceMail.addSelectedListener(isSelected -> {
                fx_ibRecordEmailGreening.setMouseCursor(isSelected);
                setLabelTextFill(isSelected, fx_lbVoiceMail);
                setLabelTextFill(isSelected, fx_RecordGreeting);
            });
            fx_ibRecordEmailGreening.addMouseEventHandler(event -> {
                if (fx_ibVoiceMail.isSelected()) {
                    new AudioMessagePane();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Header and row labels get theme colors after the load attempt.
        fx_CallWaiting.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_VoiceMail.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_PbxLines.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_PbxLines.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_CallForwarding.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        fx_lbPbxLines.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        fx_RecordGreeting.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        // Stored values arrive later through TimerExecutor; the tab is attached right away with
        // the loading row showing.
        TimerExecutor.getInstance().start(this::initPBXOptions);
        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(fx_vbPBXOptions);
    }

    /**
     * Builds a search field that starts non-editable, 220 wide and themed, appends it to the given
     * container and returns it. The matching toggle listener is what makes it editable.
     */
    private TextFieldWithSearch addTextFieldWithSearch(Pane pane) {
        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setPromptText("settings_prompt_number");
        textFieldWithSearch.setTextWidth(220);
        textFieldWithSearch.setIsEditable(false);
        textFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        pane.getChildren().add(textFieldWithSearch);
        return textFieldWithSearch;
    }

    /**
     * An index of -1 means append at the end of the container.
     */
    private MyComboBox addMyComboBox(Pane pane) {
        return addMyComboBox(pane, -1);
    }

    /**
     * Builds a themed combo with its arrow on the right and rounded corners. It goes at the given
     * index, or at the end when the index is -1, and its width is bound to the container's width.
     */
    private MyComboBox addMyComboBox(Pane pane, int index) {
        MyComboBox myComboBox = MyComboBox.getInstance()
                .setArrowPosition(Pos.CENTER_RIGHT)
                .setRoundedCorners(true)
                .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                .setExtraBackgroundColor()
                .build();
        myComboBox.setNotFocusedStyle();
        if (index != -1) {
            pane.getChildren().add(index, myComboBox);
        } else {
            pane.getChildren().add(myComboBox);
        }

        myComboBox.prefWidthProperty().bind(pane.widthProperty());
        return myComboBox;
    }

    /**
     * Fills the PBX tab from the connector's properties and options: the line count clamped to the
     * device's channel count, the forwarding rules and numbers, voicemail and call waiting. It
     * then removes the loading row.
     */
    private void initPBXOptions() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Object value;
            Map<String, Object> localProperties = clientConnector.getProperties();

            // Stored "Incoming lines" is clamped to the number of line channels. Example: stored 8
            // with 4 channels gives 4, and a missing value also gives 4.
            Integer lines = (Integer) localProperties.get("Incoming lines");
            int maxlines = clientConnector.getPhoneDevice().getLineChannels().size();

            if (lines == null || lines > maxlines) {
                lines = maxlines;
            }

            Pattern pattern = Pattern.compile("\\d+");
            // Any edit that leaves the text non-numeric or above the maximum is blanked and the
            // field is reset to the maximum. With 4 channels, typing "5" shows "4", and deleting
            // every digit also shows "4" because an empty string fails the digits pattern.
            TextFormatter<String> textFormatter = new TextFormatter<>((TextFormatter.Change change) -> {
                if (!pattern.matcher(change.getControlNewText()).matches() ||
                        Integer.parseInt(change.getControlNewText()) > maxlines) {
                    fx_tfLinesCount.setText(String.valueOf(maxlines));
                    change.setText("");
                }
                return change;
            });

            fx_tfLinesCount.setTextFormatter(textFormatter);
            // The text is set after the formatter is installed, so the stored value also passes
            // through the clamp.
            fx_tfLinesCount.setText(String.valueOf(lines));

            fx_ibRecordEmailDelete.setVisible(false);

            // Options are read again through the singleton's connector. Inside ifPresent that
            // Optional holds a value, so get() does not throw here.
            Map options = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getOptions();
            if (options == null) {
                options = new HashMap<>();
            }
            // Removal of the loading row is posted to the FX thread.
            ClientSingleton.getInstance().runLater(() -> fx_vbPBXOptions.getChildren().remove(fx_spLoadingPane));
            ClientSingleton.toLog(toString(), "options load=" + options);
            value = options.get("fwdall");
            if (value != null) {
                fx_tsUnconditional.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
            }
            setLabelTextFill(fx_tsUnconditional.isSelected(), fx_CallForwarding1);
            value = options.get("fwdallnumber");
            // The string "null" counts as no number, so the field keeps its current text.
            if (value != null && !"null".equals(value.toString())) {
                fx_tfUnconditional.setText(value.toString());
            }
            value = options.get("fwdnreg");
            if (value != null) {
                fx_tsNotRegistered.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
            }

            setLabelTextFill(fx_tsNotRegistered.isSelected(), fx_CallForwarding2);
            value = options.get("fwdnregnumber");
            if (value != null && !"null".equals(value.toString())) {
                fx_tfNotRegistered.setText(value.toString());
            }

            value = options.get("fwdbusy");
            if (value != null) {
                fx_tsBusyLines.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
            }

            setLabelTextFill(fx_tsBusyLines.isSelected(), fx_CallForwarding4);

            value = options.get("fwdbusynumber");
            if (value != null && !"null".equals(value.toString())) {
                fx_tfBusyLines.setText(value.toString());
            }

            value = options.get("fwdnans");
            if (value != null) {
                fx_tsNotAnswered.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
            }
            setLabelTextFill(fx_tsNotAnswered.isSelected(), fx_CallForwarding3);
            setLabelTextFill(fx_tsNotAnswered.isSelected(), fx_CallForwarding3_);
            value = options.get("fwdnansnumber");
            if (value != null && !"null".equals(value.toString())) {
                fx_tfNotAnswered.setText(value.toString());
            }
            value = options.get("fwdtimeout");
            if (value != null && !"null".equals(value.toString())) {
                fx_tfNotAnsweredTime.setText(value.toString());
            }

            // Call waiting defaults to on when absent. Otherwise the value is cast to boolean, so
            // it must be a Boolean.
            boolean isCheck = false;
            if (options.get("CallWaiting") == null) {
                isCheck = true;
            } else {
                isCheck = (boolean) options.get("CallWaiting");
            }

            value = options.get("voicemail");
            if (value != null) {
                fx_ibVoiceMail.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
            }

            setLabelTextFill(fx_ibVoiceMail.isSelected(), fx_lbVoiceMail);
            setLabelTextFill(fx_ibVoiceMail.isSelected(), fx_RecordGreeting);


            // Call waiting is applied last and also decides whether the lines-count field can be
            // edited.
            fx_tsCallWaiting.setSelected(isCheck);
            setLabelTextFill(isCheck, fx_lbCallWaiting);
            fx_tfLinesCount.setIsEditable(isCheck);

        });
    }

    /**
     * Loads the video tab, builds the bitrate, resolution and camera combos in code, fills them
     * and starts the preview through initVideoSettings, then attaches the pane and styles its
     * labels.
     */
    private void addVideoPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/video/video.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbVideo = loader.load();

            loader.setController(this);
            fx_vbVideo.prefWidthProperty().bind(fx_pContent.widthProperty());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_vbVideo, true);

        // The camera combo is unbound from the container width and grows horizontally with the row
        // instead.
        fx_cbBitrate = addMyComboBox(fx_vbBitrate);
        fx_cbResolution = addMyComboBox(fx_vbResolution);

        fx_cbVideoDevices = addMyComboBox(fx_hbVideoDevices);
        fx_cbVideoDevices.prefWidthProperty().unbind();
        HBox.setHgrow(fx_cbVideoDevices, Priority.ALWAYS);

        // Video settings are filled inline, unlike the general, PBX and audio tabs, which go
        // through TimerExecutor.
        initVideoSettings();
        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(fx_vbVideo);

        fx_cbVideoDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_lbVideoDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbResolution.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        fx_lbBitrate.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

    }

    private void addHotkeysPane() {
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        FXMLLoader loader = new FXMLLoader(getClass().getResource(isMac ? "/fxml/settings/hotkeys/hotkeys_mac.fxml" : "/fxml/settings/hotkeys/hotkeys.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            if (isMac) {
                ScrollPane fx_vbHotkeys = loader.load();
                Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_vbHotkeys);
                fx_vbHotkeys.prefWidthProperty().bind(fx_pContent.widthProperty());
                fx_pContent.getChildren().clear();
                fx_pContent.getChildren().add(fx_vbHotkeys);
            } else {
                Pane fx_vbHotkeys = loader.load();
                fx_pContent.getChildren().clear();
                fx_pContent.getChildren().add(fx_vbHotkeys);
            }
            loader.setController(this);

            lbHotkey1.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey2.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey3.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey4.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey5.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey6.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey7.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey8.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey9.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey10.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            lbHotkey11.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey12.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            mlHotkey1.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey2.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey3.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey4.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey5.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey6.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey7.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey8.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey9.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey10.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey11.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey12.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            mlHotkey1.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode_win"));
            mlHotkey2.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad_win"));
            mlHotkey3.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_show_profile_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_show_profile_win"));
            mlHotkey4.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_create_chat_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_create_chat_win"));
            mlHotkey5.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_create_group_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_create_group_win"));
            mlHotkey6.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_create_contact_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_create_contact_win"));
            mlHotkey7.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_answer_call_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_answer_call_win"));
            mlHotkey8.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_drop_call_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_drop_call_win"));
            mlHotkey9.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute_win"));
            mlHotkey10.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_hold_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_hold_win"));
            mlHotkey11.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer_win"));
            mlHotkey12.setText(isMac ? ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call_mac") : ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call_win"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the video combos from the stored properties and the device's cameras and formats, then
     * starts a preview viewer and wires the capture on/off button. Any exception is printed and
     * shown as an alert, which stops the rest of the setup.
     */
    private void initVideoSettings() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();
            try {
                fx_cbBitrate.addItemsList(Arrays.asList(PhoneDevice.BITRATE));
                // Bitrate defaults to "512000" when no value is stored.
                String rate = (String) localProperties.get("Video bitrate");
                if (rate == null) {
                    rate = "512000";
                }
                fx_cbBitrate.setSelectedItem(rate);

                // The first camera is the fallback; a camera equal to the stored "Camera device"
                // replaces it. Example: cameras A and B with B stored gives B, and with C stored
                // gives A. With no cameras the combo stays empty.
                String[] vdevs = clientConnector.getPhoneDevice().getCaptureDeviceNames();
                if (vdevs.length > 0) {
                    String vdev = null;
                    List<String> list = new ArrayList<>();
                    for (String s : vdevs) {
                        list.add(s);
                        ClientSingleton.toLog(getClass().getSimpleName(), "initVideoSettings s=" + s);
                        if (vdev == null || s.equals(localProperties.get("Camera device"))) {
                            vdev = s;
                        }
                    }
                    fx_cbVideoDevices.addItemsList(list);
                    fx_cbVideoDevices.setSelectedItem(vdev);
                }

                // The restricted toggle is set from a stored capability only when exactly one
                // capability is stored. It is selected when that capability's profile-level-id
                // equals the literal here.
                java.util.Vector vcaps = (java.util.Vector) localProperties.get("Video capabilities");
                if (vcaps != null && vcaps.size() == 1) {
                    VideoCapability cap = (VideoCapability) vcaps.get(0);
                    fx_tsRestricted.setSelectedWithAction("428014".equals(cap.getParameter("profile-level-id")));
                }

                fx_tsRestricted.addSelectedListener(isSelected -> {
                    setLabelTextFill(isSelected, fx_lbRestricted);
                });

                setLabelTextFill(fx_tsRestricted.isSelected(), fx_lbRestricted);

                // Resolutions come from the selected camera and are matched to the stored format
                // by toString, defaulting to "640x480". The list is sorted as strings, so
                // "1280x720" sorts before "640x480".
                String fmt = (String) localProperties.get("Camera format");
                if (fmt == null) {
                    fmt = "640x480";
                }
                String cch = (String) fx_cbVideoDevices.getSelectedItem();
                List formats = clientConnector.getPhoneDevice().getCameraFormats(cch);
                List<String> list = new ArrayList<>();
                Object selected = null;
                for (Object format : formats) {
                    list.add(format.toString());
                    if (format.toString().equals(fmt)) {
                        selected = format;
                    }
                }
                Collections.sort(list);
                ClientSingleton.toLog(getClass().getSimpleName(), "initVideoSettings list=" + list);
                fx_cbResolution.addItemsList(list);
                if (selected != null) {
                    fx_cbResolution.setSelectedItem(selected);
                }

                // The preview viewer is registered with the shared VideoProcessor; onRelease calls
                // removeSettingCamera on it.
                cameraImageViewer = VideoFrameView.getInstance("Setting camera", 1);
                ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().addImageViewerAndStart(cameraImageViewer);
                // One-shot listener: on the first width change it passes the new width and the top
                // pane's preferred height to the viewer, then removes itself.
                fx_CameraVideoPane.prefWidthProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue) {
                        Pair<Double, Double> pair = new Pair<>(newValue.doubleValue(), fx_spTopPane.getPrefHeight());
                        ClientSingleton.toLog(getClass().getSimpleName(), "cameraImageViewer.setResizeFitToPane pair : " + pair);
                        cameraImageViewer.setResizeFitToPane(pair);
                        fx_CameraVideoPane.prefWidthProperty().removeListener(this);
                    }
                });
                Pane videoPane = cameraImageViewer.getFrameView();
                videoPane.prefWidthProperty().bind(fx_CameraVideoPane.prefWidthProperty());
                videoPane.prefHeightProperty().bind(fx_CameraVideoPane.heightProperty());
                fx_CameraVideoPane.getChildren().add(videoPane);

                fx_CameraVideoPane.prefWidthProperty().bind(fx_vbVideo.prefWidthProperty());
                fx_CameraVideoPane.prefHeightProperty().bind(fx_spTopPane.heightProperty());
                StackPane.setAlignment(fx_BottomPane, Pos.BOTTOM_LEFT);
                StackPane.setAlignment(fx_CameraVideoPane, Pos.CENTER);
                fx_BottomPane.setPadding(new Insets(5, 5, 5, 5));

                String style = "-fx-control-inner-background: #252b40;" +
                        "-fx-border-radius: 8 8 8 8;" +
                        "-fx-background-radius: 8 8 8 8;" +
                        "-fx-background-color: -fx-control-inner-background;";
                fx_spTopPane.setStyle(style);

                // The button icon reflects the processor's capture state when the tab loads.
                fx_ivVideo.setImagePath(ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().isCapturing() ? "callscreen/callscreen_video_on.png" : "callscreen/callscreen_video_off.png");
                ClientSingleton.getInstance().setMouseCursor(fx_ivVideo);
                // Toggles capture. Off stops the processor and the viewer. On sets the capture
                // channel from the three combos, sets video mode 0 and starts both. A failure such
                // as an empty combo is shown as an alert, and the click is consumed either way.
                fx_ivVideo.addMouseEventHandler(event -> {
                    VideoProcessor videoProcessor = ClientSingleton.getInstance().getMainViewModel().getVideoProcessor();
                    if (videoProcessor.isCapturing()) {
                        videoProcessor.setCapturing(false);
                        cameraImageViewer.stopPlaying();

                        fx_ivVideo.setImagePath("callscreen/callscreen_video_off.png");
                    } else {
                        try {
                            clientConnector.getPhoneDevice().setCaptureChannel(
                                    fx_cbVideoDevices.getSelectedItem().toString(),
                                    fx_cbResolution.getSelectedItem().toString(),
                                    fx_cbBitrate.getSelectedItem().toString());

                            clientConnector.getPhoneDevice().setVideoMode(0);
                            videoProcessor.setCapturing(true);
                            cameraImageViewer.startPlaying();

                            fx_ivVideo.setImagePath("callscreen/callscreen_video_on.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                            ClientSingleton.getInstance().showAlert(e.toString());
                        }
                    }
                    event.consume();
                });
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.toString());
            }
        });
    }

    /**
     * Loads the audio tab, hooks the record slider, inserts the three device combos above the FXML
     * content, resets the level bars, then schedules initAudioSettings and attaches the pane.
     */
    private void addAudioPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/audio/audio.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbAudio = loader.load();
            loader.setController(this);
            fx_vbAudio.prefWidthProperty().bind(fx_pContent.widthProperty());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tracks the record slider as a fraction (slider 80 gives 0.8), and only while a connector
        // is present.
        fx_slRecordDevices.addValueListener((observableValue, oldValue, newValue) -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                currentRecordLevel = ((Number) newValue).floatValue() / 100f;
            });
        });

        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbRecordIndicator);
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbPlaybackIndicator);
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbRingIndicator);

        // Index 0 places each combo first in its container, before the FXML rows.
        fx_cbRingDevices = addMyComboBox(fx_vbRingDevices, 0);
        fx_cbPlaybackDevices = addMyComboBox(fx_vbPlaybackDevices, 0);
        fx_cbRecordDevices = addMyComboBox(fx_vbRecordDevices, 0);

        fx_lbJitterBuffer.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbAEC.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbRecordDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbPlaybackDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbRingDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));

        fx_pbRecordIndicator.setProgress(0.0);
        fx_pbPlaybackIndicator.setProgress(0.0);
        fx_pbRingIndicator.setProgress(0.0);

        fx_ibRecordDevices.setClickImages(new String[]{"settings/audio/options_mic.png", "settings/audio/options_mic_dark.png"});
        fx_ibPlaybackDevices.setClickImages(new String[]{"settings/audio/options_speaker.png", "settings/audio/options_speaker_dark.png"});
        fx_ibRingDevices.setClickImages(new String[]{"settings/audio/options_speaker.png", "settings/audio/options_speaker_dark.png"});

        // Stored audio values arrive later through TimerExecutor; the bars and icons are ready
        // before that.
        TimerExecutor.getInstance().start(this::initAudioSettings);

        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(fx_vbAudio);
        fx_cbPlaybackDevices.setPopUpWidth(300);
        fx_cbRecordDevices.setPopUpWidth(300);
        fx_cbRingDevices.setPopUpWidth(300);
    }

    /**
     * Reads record, playback and ring levels from the properties, falling back to the device, and
     * shows them as slider percentages: 0.75 becomes 75. The old values are kept for onCloseStage.
     * It then sets jitter, AEC and AGC and fills the three device combos.
     */
    private void initAudioSettings() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            List<String> playbackDevicesList;
            List<String> ringDevicesList;

            Map<String, Object> localProperties = clientConnector.getProperties();

            ClientSingleton.toLog(getClass().getSimpleName(), "clientConnector.getProperties()=" + clientConnector.getProperties());

            Number recordLevel, playbackLevel, ringLevel;
            recordLevel = (Number) localProperties.get("Record level");

            PhoneDevice device = clientConnector.getPhoneDevice();

            if (recordLevel == null) {
                recordLevel = device.getRecordLevel();
            }
            currentRecordLevel = recordLevel.floatValue();
            oldRecordLevel = currentRecordLevel;
            fx_slRecordDevices.setValue(recordLevel.floatValue() * 100);

            playbackLevel = (Number) localProperties.get("Playback level");
            if (playbackLevel == null) {
                playbackLevel = device.getPlaybackLevel();
            }
            oldPlaybackLevel = playbackLevel.floatValue();
            fx_slPlaybackDevices.setValue(playbackLevel.floatValue() * 100);

            ringLevel = (Number) localProperties.get("Ring level");
            if (ringLevel == null) {
                ringLevel = device.getRingLevel();
            }
            oldRingLevel = ringLevel.floatValue();
            fx_slRingDevices.setValue(ringLevel.floatValue() * 100);

            // Jitter slider runs to 700 and defaults to 240; the AEC slider below runs to 500 and
            // defaults to 150. A stored value of the wrong type is printed and the slider keeps
            // its value.
            fx_slJitterBuffer.setMaxValue(700);
            try {
                int mj = localProperties.get("minjitter") == null ? 240 : ((Number) localProperties.get("minjitter")).intValue();
                fx_slJitterBuffer.setValue(mj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fx_slAEC.setMaxValue(500);
            try {
                int mj = localProperties.get("AEC tail") == null ? 150 : ((Number) localProperties.get("AEC tail")).intValue();
                fx_slAEC.setValue(mj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Note the pairing: "AGC IN" drives the playback toggle and "AGC OUT" the record
            // toggle, and saveChanges writes them back the same way. Exceptions from a missing or
            // mistyped value are printed.
            try {
                fx_tsPlaybackAGC.setSelectedWithAction((Boolean) localProperties.get("AGC IN"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            fx_tsPlaybackAGC.addSelectedListener(isSelected -> {
                setLabelTextFill(isSelected, fx_lbPlaybackAGC);
            });

            setLabelTextFill(fx_tsPlaybackAGC.isSelected(), fx_lbPlaybackAGC);

            try {
                fx_tsRecordAGC.setSelectedWithAction((Boolean) localProperties.get("AGC OUT"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            fx_tsRecordAGC.addSelectedListener(isSelected ->
                    setLabelTextFill(isSelected, fx_lbRecordAGC)
            );
            setLabelTextFill(fx_tsRecordAGC.isSelected(), fx_lbRecordAGC);

            playbackDevicesList = new ArrayList<>();
            ringDevicesList = new ArrayList<>();

            // One enumeration of source lines fills both the playback list and the ring list.
            Enumeration en = device.getAudioSourceLines();
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                playbackDevicesList.add(name);
                ringDevicesList.add(name);
            }
            // Each combo shows the stored device if it exists, else a prefix match, else the first
            // entry, as resolved by getCurrentDeviceName.
            initMicrophoneDeviceComboBox(device, (String) localProperties.get("Microphone device"));
            initSpeakerDeviceComboBox(clientConnector, device, playbackDevicesList, (String) localProperties.get("Speaker device"));
            initRingDeviceComboBox(clientConnector, device, ringDevicesList, (String) localProperties.get("Ring device"));
        });
    }

    /**
     * Sets up the ring combo and its test button. A click starts a TimerTest over 3 for the bar,
     * and on another thread stores the chosen device as "Ring device", waits 500 ms, applies the
     * slider level and plays sounds/ringin.wav from the working directory. The property is written
     * at once, and onCloseStage reverts it when the user closes without saving.
     */
    private void initRingDeviceComboBox(ClientConnector clientConnector, PhoneDevice device, List<String> ringDevicesList, String ringDevice) {
        fx_cbRingDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_ibRingDevices.addMouseEventHandler(event -> {
            try {
                TimerTest ttest = new TimerTest(fx_ibRingDevices, fx_pbRingIndicator, 3);
                new Thread(ttest).start();
                new Thread(() -> {
                    try {
                        clientConnector.setProperty("Ring device", fx_cbRingDevices.getSelectedItem());
                        Thread.sleep(500);
                        device.setRingLevel(((float) fx_slRingDevices.getValue()) / 100f);
                        device.playPagingLine(System.getProperty("user.dir") + "/sounds/ringin.wav", 10);
                    } catch (Exception c) {
                        c.printStackTrace();
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.getMessage());
            }
        });
        fx_cbRingDevices.addItemsList(ringDevicesList, true);
        // The resolved name is kept as the device to restore. An empty name, which happens only
        // with an empty list, falls back to the device's current paging line.
        Pair<Boolean, String> pair = getCurrentDeviceName(ringDevicesList, ringDevice);
        oldRingDevice = pair.getValue();
        fx_cbRingDevices.setSelectedItem(!oldRingDevice.isEmpty() ? oldRingDevice : device.getPagingLine());
    }

    /**
     * Same pattern as the ring combo, for the speaker: the test click stores "Speaker device",
     * waits 500 ms, applies the slider level and plays ringback 3.
     */
    private void initSpeakerDeviceComboBox(ClientConnector clientConnector, PhoneDevice device, List<String> playbackDevicesList, String speakerDevice) {
        fx_cbPlaybackDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_ibPlaybackDevices.addMouseEventHandler(event -> {
            try {
                TimerTest ttest = new TimerTest(fx_ibPlaybackDevices, fx_pbPlaybackIndicator, 3);
                new Thread(ttest).start();
                new Thread(() -> {
                    try {
                        clientConnector.setProperty("Speaker device", fx_cbPlaybackDevices.getSelectedItem());
                        Thread.sleep(500);
                        device.setPlaybackLevel(((float) fx_slPlaybackDevices.getValue()) / 100f);
                        device.playRingback(3);
                        // On macOS, 500 ms after the ringback starts, the level is set to the
                        // reciprocal of the slider fraction: slider 50 gives 0.5 first and then
                        // 2.0.
                        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                            Thread.sleep(500);
                            device.setPlaybackLevel(1f / (((float) fx_slPlaybackDevices.getValue()) / 100f));
                        }
                    } catch (Exception c) {
                        c.printStackTrace();
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.getMessage());
            }
        });
        fx_cbPlaybackDevices.addItemsList(playbackDevicesList, true);
        Pair<Boolean, String> pair = getCurrentDeviceName(playbackDevicesList, speakerDevice);
        oldSpeakerDevice = pair.getValue();
        // An empty resolved name falls back to the device's current source line.
        fx_cbPlaybackDevices.setSelectedItem(!oldSpeakerDevice.isEmpty() ? oldSpeakerDevice : device.getAudioSourceLine());
    }

    /**
     * Fills the microphone combo from the device's target lines and wires the test button.
     * Selecting an item only logs it; the device changes only when a test starts or Save runs.
     */
    private void initMicrophoneDeviceComboBox(PhoneDevice device, String microphoneDevice) {
        List<String> recordDevicesList = new ArrayList<>();

        Enumeration en = device.getAudioTargetLines();
        while (en.hasMoreElements()) {
            String name = en.nextElement().toString();
            recordDevicesList.add(name);
        }
        fx_cbRecordDevices.addItemsList(recordDevicesList, new IMenuActionListener() {
            @Override
            public void actionPerformed(Object item) {
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "set new record device =" +
                                item +
                                " device.setRecordLevel_ 1=" + currentRecordLevel);
            }

            @Override
            public void dropDownHided() {

            }
        }, true);
        Pair<Boolean, String> pair = getCurrentDeviceName(recordDevicesList, microphoneDevice);
        oldMicrophoneDevice = pair.getValue();
        fx_cbRecordDevices.setSelectedItem(!oldMicrophoneDevice.isEmpty() ? oldMicrophoneDevice : device.getAudioTargetLine());
        fx_cbRecordDevices.setArrowPosition(Pos.CENTER_RIGHT);

        // The test button toggles. A second click while the test runs stops it. A first click
        // binds the bar to a new MicTest, selects the chosen line, applies the slider level, turns
        // on capture testing and starts polling on a new thread.
        fx_ibRecordDevices.addMouseEventHandler(event -> {
            if (mtest == null) {
                mtest = new MicTest();
            }
            if (mtest.running) {
                stopMicTest(device);
            } else {
                try {
                    fx_pbRecordIndicator.progressProperty().unbind();
                    fx_pbRecordIndicator.progressProperty().bind(mtest.progressProperty());
                    device.setAudioTargetLine((String) fx_cbRecordDevices.getSelectedItem());
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "set new record device in test =" +
                                    device.getAudioTargetLine() +
                                    " device.setRecordLevel_ 1=" + currentRecordLevel);
                    device.setRecordLevel(((float) fx_slRecordDevices.getValue()) / 100f);
                    ClientSingleton.toLog(getClass().getSimpleName(), "device.getRecordLevel 2=" + device.getRecordLevel());
                    device.setAudioCaptureTest(true);
                    new Thread(mtest).start();
                } catch (Exception e) {
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            }
        });
    }

    /**
     * Clearing running ends the poll loop. The bar is unbound before it is zeroed, because a bound
     * property cannot be set. Dropping mtest makes the next click create a new Task.
     */
    private void stopMicTest(PhoneDevice device) {
        mtest.running = false;
        fx_pbRecordIndicator.progressProperty().unbind();
        device.setAudioCaptureTest(false);
        fx_pbRecordIndicator.setProgress(0.0);
        mtest = null;
        ClientSingleton.toLog(getClass().getSimpleName(), "Stop MicTest done");
    }

    /**
     * Resolves a stored device name against the current list: an exact match first, then the first
     * entry starting with the stored name, then the first entry with the flag set true. Example:
     * list ["Mic (2)","Speakers"] with "Mic" gives (false, "Mic (2)"), "X" gives (true, "Mic
     * (2)"), and an empty list gives (false, "").
     */
    public static Pair<Boolean, String> getCurrentDeviceName(List<String> devicesList, String currentDevice) {
        String name = "";
        boolean isNewDevice = false;
        if (currentDevice != null && !currentDevice.trim().isEmpty() && !devicesList.isEmpty()) {
            if (!devicesList.contains(currentDevice)) {
                name = checkOldName(devicesList, currentDevice);
            } else {
                name = currentDevice;
            }
        }
        if (name.isEmpty() && !devicesList.isEmpty()) {
            name = devicesList.get(0);
            isNewDevice = true;
        }
        return new Pair<>(isNewDevice, name);
    }

    /**
     * Returns the first entry, in list order, that starts with the stored name, or "" when none
     * does.
     */
    private static String checkOldName(List<String> devicesList, String currentDevice) {
        for (String name : devicesList) {
            if (name.startsWith(currentDevice)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Styles the tab labels, binds the content and overlay sizes, and wires each tab click to
     * restyle the tabs and load that tab's pane. PBX and video tabs are wired only when available
     * and are removed from the tab bar otherwise.
     */
    private void initComponents() {
        fx_Title.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_pContent.prefWidthProperty().bind(fx_MainPane.widthProperty());
        fx_progressBarPane.prefWidthProperty().bind(fx_pContent.widthProperty());
        fx_progressBarPane.prefHeightProperty().bind(fx_pContent.heightProperty());
        // The overlay is in settings.fxml but shown only while contacts are imported.
        spSettingsPane.getChildren().remove(fx_progressBarPane);

        fx_lbGeneral.setLabelFontColor("#969aae");
        fx_lbAudio.setLabelFontColor("#969aae");
        fx_lbHotkeys.setLabelFontColor("#969aae");

        fx_lbGeneral.setUnderlinedStyle();
        fx_lbAudio.setUnderlinedStyle();
        fx_lbHotkeys.setUnderlinedStyle();

        // Video and PBX labels are styled only when those features are available; otherwise they
        // are removed from the tab bar below.
        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.setLabelFontColor("#969aae");
            fx_lbVideo.setUnderlinedStyle();
        }
        if (canSetPBXOptions()) {
            fx_lbPBXOptions.setLabelFontColor("#969aae");
            fx_lbPBXOptions.setUnderlinedStyle();
        }
        VBox.setVgrow(fx_pContent, Priority.ALWAYS);
        ClientSingleton.getInstance().setMouseCursor(fx_lbGeneral);
        ClientSingleton.getInstance().setMouseCursor(fx_lbAudio);
        ClientSingleton.getInstance().setMouseCursor(fx_lbVideo);
        ClientSingleton.getInstance().setMouseCursor(fx_lbHotkeys);

        fx_lbGeneral.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            setSelectTab(TAB_GENERAL);
            addGeneralPane();
        });

        if (canSetPBXOptions()) {
            ClientSingleton.getInstance().setMouseCursor(fx_lbPBXOptions);
            fx_lbPBXOptions.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                setSelectTab(TAB_PBX_OPTIONS);
                addPBXOptionsPane();
            });
        } else {
            fx_bhLabels.getChildren().remove(fx_lbPBXOptions);
        }
        fx_lbAudio.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            setSelectTab(TAB_AUDIO);
            // The audio pane is built through runLater, unlike the other tabs, which are built
            // directly in the click handler.
            ClientSingleton.getInstance().runLater(this::addAudioPane);
        });

        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                setSelectTab(TAB_VIDEO);
                addVideoPane();
            });
        } else {
            fx_bhLabels.getChildren().remove(fx_lbVideo);
        }

        fx_lbHotkeys.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            setSelectTab(TAB_HOTKEYS);
            addHotkeysPane();
        });
        // Close discards edits: it hides the popup, reverts devices and levels in onCloseStage,
        // then releases.
        fx_CloseStage.addMouseEventHandler(event -> {
            myPopupWindow.hide();
            onCloseStage();
        });
        setSelectTab(TAB_GENERAL);
    }

    /**
     * Reverts what the audio tests applied live. Each device property is set back only when an old
     * name exists, a stored value exists and the two differ. Levels are set back when they were
     * read and differ from the connector's; playback is handled only on Windows, matching
     * saveChanges.
     */
    private void onCloseStage() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();
            try {
                if (oldSpeakerDevice != null) {
                    String speakerDevice = (String) localProperties.get("Speaker device");
                    if (speakerDevice != null) {
                        if (!oldSpeakerDevice.equals(speakerDevice)) {
                            clientConnector.setProperty("Speaker device", oldSpeakerDevice);
                            ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseStage changeSpeaker()");
                        }
                    }
                }
                if (oldMicrophoneDevice != null) {
                    String microphoneDevice = (String) localProperties.get("Microphone device");
                    if (microphoneDevice != null) {
                        if (!oldMicrophoneDevice.equals(microphoneDevice)) {
                            clientConnector.setProperty("Microphone device", oldMicrophoneDevice);
                        }
                    }
                }
                if (oldRingDevice != null) {
                    String ringDevice = (String) localProperties.get("Ring device");
                    if (ringDevice != null) {
                        if (!oldRingDevice.equals(ringDevice)) {
                            clientConnector.setProperty("Ring device", oldRingDevice);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            PhoneDevice audioDevice = clientConnector.getPhoneDevice();
            ClientSingleton.toLog(getClass().getSimpleName(), "onCloseSettingsStage ClientUtil.getOS()=" + ClientUtil.getOS());
            if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                if (oldPlaybackLevel != -1 && clientConnector.getPlaybackLevel() != oldPlaybackLevel) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "onCloseSettingsStage setPlaybackLevel");
                    audioDevice.setPlaybackLevel(oldPlaybackLevel);
                }
            }
            if (oldRecordLevel != -1 && clientConnector.getRecordLevel() != oldRecordLevel) {
                audioDevice.setRecordLevel(oldRecordLevel);
            }
            if (oldRingLevel != -1 && clientConnector.getRingLevel() != oldRingLevel) {
                audioDevice.setRingLevel(oldRingLevel);
            }
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseStage onRelease()");
        onRelease();
    }

    /**
     * Stops the camera capture unless an active call is using video, stops any running microphone
     * test, removes the settings camera from the processor and unbinds every size binding this
     * controller made. The null checks skip panes that were never loaded.
     */
    private void onRelease() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // The condition holds when there is no active line or when the active line has no
            // video.
            if (AudioCaller.getActiveLine() == null || (AudioCaller.getActiveLine() != null && !AudioCaller.getActiveLine().isVideoEnabled())) {
                if (ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().isCapturing()) {
                    ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().setCapturing(false);
                }
            }
            if (mtest != null && mtest.running) {
                stopMicTest(clientConnector.getPhoneDevice());
            }
        });
        ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().removeSettingCamera();

        fx_pContent.prefWidthProperty().unbind();
        if (fx_vbPBXOptions != null) {
            fx_vbPBXOptions.prefWidthProperty().unbind();
            fx_Line.prefWidthProperty().unbind();
            fx_vbPBXOptions.prefHeightProperty().unbind();
        }

        if (fx_vbGeneral != null) {
            fx_vbGeneral.prefWidthProperty().unbind();
            fx_vbGeneral.prefHeightProperty().unbind();
            fx_bottomPane.prefWidthProperty().unbind();
        }

        if (fx_vbAudio != null) {
            fx_vbAudio.prefWidthProperty().unbind();
        }

        if (fx_CameraVideoPane != null) {
            fx_Bottom.prefWidthProperty().unbind();
            fx_CameraVideoPane.prefWidthProperty().unbind();
            fx_CameraVideoPane.prefHeightProperty().unbind();

            if (cameraImageViewer != null && cameraImageViewer.getFrameView() != null) {
                cameraImageViewer.getFrameView().prefWidthProperty().unbind();
                cameraImageViewer.getFrameView().prefHeightProperty().unbind();
            }
        }

        if (fx_progressBarPane != null) {
            fx_progressBarPane.prefWidthProperty().unbind();
            fx_progressBarPane.prefHeightProperty().unbind();
        }
    }

    //0-general, 1-pbx options, 2-audio, 3-video, 4-hotkeys
    private void setSelectTab(int tab) {
        // Each label is styled as selected only when its index matches. The PBX and video labels
        // are touched only when their features are available, because initComponents removed them
        // otherwise.
        fx_lbGeneral.setSelectedStyle(tab == TAB_GENERAL);
        Theme.getInstance().applyTabTo(fx_lbGeneral, tab == TAB_GENERAL);

        if (canSetPBXOptions()) {
            fx_lbPBXOptions.setSelectedStyle(tab == TAB_PBX_OPTIONS);
            Theme.getInstance().applyTabTo(fx_lbPBXOptions, tab == TAB_PBX_OPTIONS);
        }
        fx_lbAudio.setSelectedStyle(tab == TAB_AUDIO);
        Theme.getInstance().applyTabTo(fx_lbAudio, tab == TAB_AUDIO);

        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.setSelectedStyle(tab == TAB_VIDEO);
            Theme.getInstance().applyTabTo(fx_lbVideo, tab == TAB_VIDEO);
        }

        fx_lbHotkeys.setSelectedStyle(tab == TAB_HOTKEYS);
        Theme.getInstance().applyTabTo(fx_lbHotkeys, tab == TAB_HOTKEYS);
    }

    /**
     * Shows the same popup window each time, so the last opened tab and unsaved control values are
     * still there.
     */
    public void show() {
        myPopupWindow.show();
    }

    /**
     * Through TimerExecutor, builds a new properties map holding only the entries whose controls
     * exist and pushes it with setProperties. The connector's options map is changed in place and
     * pushed with setOptions. Audio devices and levels are also applied straight to the phone
     * device.
     */
    private void saveChanges() {
        TimerExecutor.getInstance().start(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientConnector clientConnec = clientConnector;
            Map<String, Object> localProperties = new HashMap<>();
            PhoneDevice audioDevice = clientConnector.getPhoneDevice();
            if (fx_cbPlaybackDevices != null) {
                try {
                    // The speaker device is applied to the phone device at once; its level only on
                    // Windows, as onCloseStage expects.
                    audioDevice.setAudioSourceLine((String) fx_cbPlaybackDevices.getSelectedItem());
                    if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                        audioDevice.setPlaybackLevel(((float) fx_slPlaybackDevices.getValue()) / 100f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                localProperties.put("Speaker device", fx_cbPlaybackDevices.getSelectedItem().toString());
            }
            if (fx_cbRecordDevices != null) {
                localProperties.put("Microphone device", fx_cbRecordDevices.getSelectedItem().toString());
                // The record level is applied to the device at once as a slider fraction.
                audioDevice.setRecordLevel(((float) fx_slRecordDevices.getValue()) / 100f);
            }
            if (fx_cbRingDevices != null) {
                try {
                    audioDevice.setPagingLine((String) fx_cbRingDevices.getSelectedItem());
                    audioDevice.setRingLevel(((float) fx_slRingDevices.getValue()) / 100f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                localProperties.put("Ring device", fx_cbRingDevices.getSelectedItem().toString());
            }

            if (fx_slJitterBuffer != null) {
                localProperties.put("minjitter", (int) fx_slJitterBuffer.getValue());
            }

            if (fx_slAEC != null) {
                localProperties.put("AEC tail", (int) fx_slAEC.getValue());
            }

            if (fx_tsRecordAGC != null) {
                localProperties.put("AGC OUT", fx_tsRecordAGC.isSelected());
            }

            if (fx_tsPlaybackAGC != null) {
                localProperties.put("AGC IN", fx_tsPlaybackAGC.isSelected());
            }
            if (fx_tsSaveCallsRecords != null) {
                localProperties.put(Constants.SAVE_CALL_RECORDS, fx_tsSaveCallsRecords.isSelected());
            }
            if (fx_tsOpenUrlInExternalBrowser != null) {
                localProperties.put(Constants.OPEN_URL_IN_EB, fx_tsOpenUrlInExternalBrowser.isSelected());
            }
            if (fx_tsOpenChatAfterAnswer != null) {
                localProperties.put(Constants.OPEN_CHAT_AFTER_ANSWER, fx_tsOpenChatAfterAnswer.isSelected());
            }
            if (fx_tsAudioDevicesNotification != null) {
                localProperties.put(Constants.AUDIO_DEVICES_NOTIFICATION, fx_tsAudioDevicesNotification.isSelected());
            }

            // An empty path forces SAVE_CALL_RECORDS to false, overwriting the toggle value put
            // earlier. Example: toggle on with no path saves false.
            if (fx_SaveCallsRecordsPath != null) {
                String path = fx_SaveCallsRecordsPath.getText();
                if (path != null && !path.isEmpty()) {
                    localProperties.put(Constants.SAVE_CALL_RECORDS_PATH, path);
                } else {
                    localProperties.put(Constants.SAVE_CALL_RECORDS, false);
                }
            }

            Map options = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getOptions();
            if (options == null) {
                options = new HashMap();
            }
            if (fx_tsRecordCalls != null) {
                options.put("recording", fx_tsRecordCalls.isSelected());
            }
            if (canSetPBXOptions()) {
                if (fx_tsUnconditional != null) {
                    // A forwarding rule with an empty number is saved as off with "" as the
                    // number, whatever its toggle says. The not-answered rule below is saved as
                    // shown, and its timeout key is kept unchanged when the text is not an
                    // integer.
                    if (!fx_tfUnconditional.getText().isEmpty()) {
                        options.put("fwdall", fx_tsUnconditional.isSelected());
                        options.put("fwdallnumber", fx_tfUnconditional.getText());
                    } else {
                        options.put("fwdall", false);
                        options.put("fwdallnumber", "");
                    }
                }
                if (fx_tfNotRegistered != null) {
                    if (!fx_tfNotRegistered.getText().isEmpty()) {
                        options.put("fwdnreg", fx_tsNotRegistered.isSelected());
                        options.put("fwdnregnumber", fx_tfNotRegistered.getText());
                    } else {
                        options.put("fwdnreg", false);
                        options.put("fwdnregnumber", "");
                    }
                }

                if (fx_tfBusyLines != null) {
                    if (!fx_tfBusyLines.getText().isEmpty()) {
                        options.put("fwdbusy", fx_tsBusyLines.isSelected());
                        options.put("fwdbusynumber", fx_tfBusyLines.getText());
                    } else {
                        options.put("fwdbusy", false);
                        options.put("fwdbusynumber", "");
                    }
                }

                if (fx_tfNotAnswered != null) {
                    options.put("fwdnans", fx_tsNotAnswered.isSelected());
                    options.put("fwdnansnumber", fx_tfNotAnswered.getText());
                    try {
                        options.put("fwdtimeout", Integer.parseInt(fx_tfNotAnsweredTime.getText()));
                    } catch (Exception ignored) {
                    }
                }
                if (fx_ibVoiceMail != null) {
                    options.put("voicemail", fx_ibVoiceMail.isSelected());
                }

                if (fx_tfLinesCount != null) {
                    try {
                        int lines = 0;
                        int maxlines = clientConnec.getPhoneDevice().getLineChannels().size();
                        ClientSingleton.toLog(getClass().getSimpleName(), "INCOMING_LINES maxlines=" + maxlines + " fx_tfLinesCount.getText()=" + fx_tfLinesCount.getText());
                        // Empty, "0" or above the channel count saves the channel count. With 4
                        // channels, "2" saves 2 and "0" saves 4. The value goes both into options
                        // and into the "Incoming lines" property.
                        if (fx_tfLinesCount.getText().isEmpty() || "0".equals(fx_tfLinesCount.getText()) || Integer.parseInt(fx_tfLinesCount.getText()) > maxlines) {
                            lines = maxlines;
                        } else {
                            lines = Integer.parseInt(fx_tfLinesCount.getText());
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(), "INCOMING_LINES lines=" + lines);
                        options.put("Incoming lines", lines);
                        ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).setProperty("Incoming lines", lines);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fx_tsCallWaiting != null) {
                    options.put("CallWaiting", fx_tsCallWaiting.isSelected());
                }

            }

            try {
                ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).setOptions(options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "save features=" + options);

            // "Connection speed" is always written as 0.
            int cspeed = 0;
            localProperties.put("Connection speed", cspeed);

            if (ClientSingleton.getInstance().canVideo()) {
                if (fx_cbVideoDevices != null) {
                    Object obj = fx_cbVideoDevices.getSelectedItem();
                    if (obj != null) {
                        localProperties.put("Camera device", obj.toString());

                        // The format is split on "x" to set the device output size: "640x480"
                        // gives 640 by 480 in RGB24.
                        if (fx_cbResolution.getSelectedItem() != null) {
                            String format = fx_cbResolution.getSelectedItem().toString();
                            localProperties.put("Camera format", format);
                            VideoDevice device = clientConnector.getPhoneDevice().getVideoDevice();
                            String[] formats = format.split("x");
                            if (formats[0] != null && !formats[0].isEmpty()) {
                                device.setOutputFormat(Integer.parseInt(formats[0]), Integer.parseInt(formats[1]), "RGB24");
                            }
                        }
                        if (fx_cbBitrate.getSelectedItem() != null) {
                            localProperties.put("Video bitrate", fx_cbBitrate.getSelectedItem().toString());
                        }
                    } else {
                        // With no camera selected, the key is removed from the new map before it
                        // is sent.
                        localProperties.remove("Camera device");
                    }

                    // Restricted mode stores default capability 3 with a max-recv-level parameter,
                    // otherwise capability 4. It is saved as a single-element Vector, the shape
                    // initVideoSettings checks for.
                    VideoCapability h264 = fx_tsRestricted.isSelected()
                            ?
                            VideoCapability.getDefaultCapabilities(3)
                            :
                            VideoCapability.getDefaultCapabilities(4);
                    if (fx_tsRestricted.isSelected()) {
                        h264.setParameter("max-recv-level", "001f");
                    }

                    java.util.Vector vcaps = new java.util.Vector();
                    vcaps.add(h264);
                    localProperties.put("Video capabilities", vcaps);
                }
            }

            if (fx_slRecordDevices != null) {
                // Levels are stored as fractions: slider 80 is saved as 0.8.
                localProperties.put("Record level", (fx_slRecordDevices.getValue() / 100.0));
                localProperties.put("Playback level", (fx_slPlaybackDevices.getValue() / 100.0));
                localProperties.put("Ring level", (fx_slRingDevices.getValue() / 100.0));
            }
            // Popup mode and auto answer are always written; the delay is written only when its
            // text parses as an integer.
            localProperties.put(Constants.SHOW_POPUP, currentShowPopupMode);
            localProperties.put("Auto answer", fx_tsAutoCallPicUp.isSelected());
            try {
                localProperties.put("Auto answer delay", Integer.parseInt(fx_tfAutoCallPicUp.getText()));
            } catch (Exception ignored) {
            }

            try {
                clientConnector.setProperties(localProperties);
                ClientSingleton.toLog(getClass().getSimpleName(), "saved properties=" + clientConnector.getProperties());
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }));
    }

    /**
     * Returns false when no connector is present; otherwise it asks the connector.
     */
    private boolean canSetPBXOptions() {
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> atomicBoolean.set(clientConnector.canSetPBXOptions()));
        return atomicBoolean.get();
    }

    /**
     * Polls the capture level every 100 ms and reports it as progress over 2000, so a level of 500
     * shows a quarter-full bar. The loop runs until stopMicTest clears running, then resets
     * progress to 0.
     */
    class MicTest extends Task<Void> {
        volatile boolean running;
        int maxValue = 2000;

        @Override
        protected Void call() throws Exception {
            AtomicReference<PhoneDevice> deviceAtomicReference = new AtomicReference<>();
            // The device is looked up once when the task starts, and the same device is polled
            // throughout.
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> deviceAtomicReference.set(clientConnector.getPhoneDevice()));
            this.running = true;
            while (running) {
                float level = deviceAtomicReference.get().getAudioCaptureLevel();
                updateProgress(level, maxValue);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            this.updateProgress(0, maxValue);
            return null;
        }
    }

    /**
     * Timed progress for the speaker and ring tests. The bar is bound in the constructor, and
     * unbound in succeeded, which JavaFX runs on the FX thread once call finishes.
     */
    class TimerTest extends Task<Void> {
        private final ImageButton imageButton;
        private final ProgressBar progressBar;
        private final int maxValue;

        public TimerTest(ImageButton imageButton, ProgressBar progressBar, int maxValue) {
            this.imageButton = imageButton;
            this.progressBar = progressBar;
            this.maxValue = maxValue;
            progressBar.progressProperty().bind(progressProperty());
        }

        @Override
        protected Void call() throws Exception {
            // Steps from 0 to twice the maximum, every 500 ms. With 3 that is 7 updates from 0 to
            // 1 in sixths, about 3.5 seconds, before progress drops to 0.
            for (int i = 0; i <= maxValue * 2; i++) {
                this.updateProgress(i, maxValue * 2L);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            this.updateProgress(0, maxValue);
            ClientSingleton.toLog(getClass().getSimpleName(), "TimerTest close");
            return null;
        }

        @Override
        protected void succeeded() {
            // Resets the button image and frees the bar for the next test's binding.
            super.succeeded();
            imageButton.setSelectedImage();
            progressBar.progressProperty().unbind();
        }
    }
}
