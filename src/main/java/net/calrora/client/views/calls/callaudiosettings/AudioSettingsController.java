/*
 * Builds a call-audio settings dialog in which the user picks the phone device's microphone and
 * speaker lines, and saves the choices that changed. The constructor loads the FXML layout with
 * this object as its controller, adds two styled combo boxes to the injected rows, then calls
 * initAudioDevicesLists. That method fetches the device on a computation thread and fills the
 * boxes on the JavaFX thread, remembering the names it first selected. showPopUP puts the layout
 * in an alert, and Save compares the current selections against those remembered names.
 */
package net.calrora.client.views.calls.callaudiosettings;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.settings.SettingsController;

import smile.cti.phone.PhoneDevice;

public class AudioSettingsController {

    /**
     * Root node returned by the loader; showPopUP reuses it as the alert's content pane.
     */
    private VBox fx_vbCallaudio;
    @FXML
    private HBox fx_hbRecordDevices, fx_hbPlaybackDevices;
    private MyComboBox fx_cbRecordDevices;
    private MyComboBox fx_cbPlaybackDevices;
    @FXML
    private MyLabel fx_lbRecordDevices, fx_lbPlaybackDevices;
    /**
     * Taken from the "Record level" property, or from the device when that property is absent; it
     * is applied again whenever the microphone changes.
     */
    private float currentRecordLevel;
    /**
     * Names chosen when the lists were filled; Save compares against them to decide what to apply.
     * They stay null until the asynchronous subscriber runs.
     */
    private String currentSpeakerDevice, currentRecordDevice;

    /**
     * Private so that instances come only from getInstance.
     */
    private AudioSettingsController() {

        FXMLLoader loader = new FXMLLoader(this.getClass()
                .getResource("/fxml/settings/callaudio/callaudio.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            // load() injects the @FXML rows and labels, so they are non-null from the next line
            // on.
            fx_vbCallaudio = (VBox) loader.load();
            loader.setController(this);

            // The combo boxes are built in code rather than in FXML; -1 appends each one after the
            // existing children of its row.
            fx_cbRecordDevices = addMyComboBox(fx_hbRecordDevices, -1);
            fx_cbPlaybackDevices = addMyComboBox(fx_hbPlaybackDevices, -1);

            fx_lbPlaybackDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
            fx_lbRecordDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));

            fx_cbPlaybackDevices.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
            fx_cbRecordDevices.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initAudioDevicesLists();
    }

    /**
     * showAndWait blocks the caller until one of the two buttons closes the alert.
     */
    public void showPopUP() {
        MyAlert myMessageAlert = new MyAlert();
        myMessageAlert
                .setContentPane(fx_vbCallaudio)
                .addPositiveButton(ClientSingleton.getInstance().getString("save"), event -> {
                    myMessageAlert.close();
                    // Nothing is applied or saved when no client connector is present.
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        PhoneDevice device = ClientSingleton.getInstance()
                                .getClientConnector().get().getPhoneDevice();
                        // Only a changed microphone is applied: set the record level, switch the
                        // target line, then save the name under the same key that
                        // initAudioDevicesLists reads back.
                        if (!currentRecordDevice.equals(fx_cbRecordDevices.getSelectedItem())) {
                            try {
                                device.setRecordLevel(currentRecordLevel);
                                Map localProperties = new HashMap();
                                device.setAudioTargetLine((String) fx_cbRecordDevices.getSelectedItem());
                                localProperties.put("Microphone device", fx_cbRecordDevices.getSelectedItem().toString());
                                clientConnector.setProperties(localProperties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The speaker is handled in its own try block, so a failed microphone
                        // change does not stop a speaker change.
                        if (!currentSpeakerDevice.equals(fx_cbPlaybackDevices.getSelectedItem())) {
                            try {
                                Map localProperties = new HashMap();
                                localProperties.put("Speaker device", fx_cbPlaybackDevices.getSelectedItem().toString());
                                // Playback maps to the device's source line, matching how the
                                // playback list is filled.
                                clientConnector.getPhoneDevice().setAudioSourceLine((String) fx_cbPlaybackDevices.getSelectedItem());
                                clientConnector.setProperties(localProperties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                })
                .addNegativeButton(ClientSingleton.getInstance().getString("cancel"), event -> {
                    myMessageAlert.close();
                })
                .showAndWait();
    }

    private void initAudioDevicesLists() {
        // The device is looked up on a computation thread, and the subscriber then runs on the
        // JavaFX thread, because it touches the combo boxes.
        Observable.just(true)
                .observeOn(Schedulers.computation())
                .flatMap(o -> {
                    // get() here expects the connector to be present when the dialog is built.
                    PhoneDevice device = ClientSingleton.getInstance()
                            .getClientConnector().get().getPhoneDevice();
                    return Observable.just(device);
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(o -> {
                    PhoneDevice device = (PhoneDevice) o;
                    Map localProperties = ClientSingleton.getInstance().getClientConnector().get().getProperties();
                    // A stored "Record level" property takes priority; the device's live level is
                    // only the fallback.
                    Number recordLevel = (Number) localProperties.get("Record level");
                    if (recordLevel == null) {
                        recordLevel = device.getRecordLevel();
                    }
                    currentRecordLevel = recordLevel.floatValue();
                    List<String> recordDevicesList = new ArrayList<>();
                    List<String> playbackDevicesList = new ArrayList<>();

                    Enumeration en;
                    String name;

                    // Source lines fill the playback list and target lines fill the record list.
                    for (en = device.getAudioSourceLines(); en.hasMoreElements(); ) {
                        name = en.nextElement().toString();
                        playbackDevicesList.add(name);
                    }

                    for (en = device.getAudioTargetLines(); en.hasMoreElements(); ) {
                        name = en.nextElement().toString();
                        recordDevicesList.add(name);
                    }

                    fx_cbRecordDevices.setArrowPosition(Pos.CENTER_RIGHT);
                    // The listener does nothing, so picking an item only changes the selection,
                    // which Save reads later.
                    fx_cbRecordDevices.addItemsList(recordDevicesList, new IMenuActionListener() {
                        @Override
                        public void actionPerformed(Object menuItem) {

                        }

                        @Override
                        public void dropDownHided() {

                        }
                    }, true);

                    // getCurrentDeviceName resolves the saved "Microphone device" name against the
                    // listed lines; its value is stored as the baseline for Save.
                    currentRecordDevice = (String) SettingsController
                            .getCurrentDeviceName(recordDevicesList, (String) localProperties.get("Microphone device"))
                            .getValue();

                    // An empty resolved name makes the box show the device's current target line
                    // instead, while currentRecordDevice stays empty.
                    fx_cbRecordDevices.setSelectedItem(!currentRecordDevice.isEmpty()
                            ? currentRecordDevice
                            : device.getAudioTargetLine());

                    fx_cbPlaybackDevices.setArrowPosition(Pos.CENTER_RIGHT);
                    fx_cbPlaybackDevices.addItemsList(playbackDevicesList, new IMenuActionListener() {
                        @Override
                        public void actionPerformed(Object menuItem) {

                        }

                        @Override
                        public void dropDownHided() {

                        }
                    }, true);

                    // Resolved the same way as the microphone, from the "Speaker device" property.
                    currentSpeakerDevice = (String) SettingsController
                            .getCurrentDeviceName(playbackDevicesList, (String) localProperties.get("Speaker device"))
                            .getValue();
                    fx_cbPlaybackDevices.setSelectedItem(!currentSpeakerDevice.isEmpty()
                            ? currentSpeakerDevice
                            : device.getAudioSourceLine());


                    // Both drop-downs get the same fixed width of 390, so their lists line up.
                    fx_cbPlaybackDevices.setPopUpWidth(390);
                    fx_cbRecordDevices.setPopUpWidth(390);


                });
    }


    /**
     * Each call builds a new controller and loads the layout again; nothing is cached between
     * calls.
     */
    public static AudioSettingsController getInstance() {
        return new AudioSettingsController();
    }

    /**
     * Builds one rounded combo box with the base colour and adds it to the given pane at the given
     * index, or at the end when the index is -1.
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
        // Binding the preferred width to the pane keeps the box as wide as its row when the row
        // resizes.
        myComboBox.prefWidthProperty().bind(pane.widthProperty());

        return myComboBox;
    }


}
