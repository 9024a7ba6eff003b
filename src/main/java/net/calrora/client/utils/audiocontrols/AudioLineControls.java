/*
 * Probes the system's audio ports through javax.sound.sampled and unmutes the headphone and
 * speaker ports, logging what it finds through ClientSingleton.toLog. setAudioLineListeners opens
 * each supported port, reads its controls, clears MUTE and closes it again. An exception at any
 * step skips the remaining steps and is printed to standard output.
 */
package net.calrora.client.utils.audiocontrols;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

import net.calrora.client.connector.ClientSingleton;

/**
 * Configuration of audio lines
 */
public class AudioLineControls {

    private static final String TAG = AudioLineControls.class.getSimpleName();

    private static final List<Mixer> muteControlMixers = new ArrayList<>();
    private static final List<Mixer> volumeControlMixers = new ArrayList<>();
    private static final List<Line> muteControlLines = new ArrayList<>();
    private static final List<Line> volumeControlLines = new ArrayList<>();

    public static void setAudioLineListeners() {
        try {
            // A null Mixer.Info selects the system's default mixer.
            Mixer mixer = AudioSystem.getMixer(null);
            ClientSingleton.toLog(TAG, "AudioSystem "
                    + " HEADPHONE" + AudioSystem.isLineSupported(Port.Info.HEADPHONE)
                    + " SPEAKER=" + AudioSystem.isLineSupported(Port.Info.SPEAKER)
                    + " LINE_OUT=" + AudioSystem.isLineSupported(Port.Info.LINE_OUT));
            // The line-in port is checked on the default mixer. It is opened so that its VOLUME
            // control can be read, then closed.
            if (mixer.isLineSupported(Port.Info.LINE_IN)) {
                Port line = (Port) mixer.getLine(Port.Info.LINE_IN);
                line.open();
                FloatControl volCtrl = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
                line.close();
            } else if (mixer.isLineSupported(Port.Info.LINE_OUT)) {
            }

            // AudioSystem.getLine takes the headphone port from any mixer that offers it. The port
            // is opened only if not already open and is closed again after the mute change.
            if (AudioSystem.isLineSupported(Port.Info.HEADPHONE)) {
                Port line = (Port) AudioSystem.getLine(Port.Info.HEADPHONE);
                if (!line.isOpen())
                    line.open();
                ClientSingleton.toLog(TAG, "HEADPHONE (FloatControl) " + line.getControl(FloatControl.Type.VOLUME));
                // getControl throws IllegalArgumentException when the port has no MUTE control.
                // The catch then ends the method, so the speaker port is not reached.
                BooleanControl booleanControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                ClientSingleton.toLog(TAG, "(BooleanControl) 1 = " + booleanControl);
                // Setting MUTE to false unmutes the port; the control is logged before and after
                // so the change shows in the log.
                booleanControl.setValue(false);
                ClientSingleton.toLog(TAG, "(BooleanControl) 2 = " + booleanControl);
                if (line.isOpen())
                    line.close();
            }
            if (AudioSystem.isLineSupported(Port.Info.SPEAKER)) {
                Port line = (Port) AudioSystem.getLine(Port.Info.SPEAKER);
                if (!line.isOpen())
                    line.open();
                ClientSingleton.toLog(TAG, "SPEAKER (FloatControl) " + line.getControl(FloatControl.Type.VOLUME));
                BooleanControl booleanControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                ClientSingleton.toLog(TAG, "(BooleanControl) 1 = " + booleanControl);
                booleanControl.setValue(false);
                ClientSingleton.toLog(TAG, "(BooleanControl) 2 = " + booleanControl);
                if (line.isOpen())
                    line.close();
            }
        } catch (Exception e) {
            System.out.println("Failed trying to find LINE_IN VOLUME control: exception = " + e);
        }
    }

    public static void setMute(boolean isMute) {
    }

    /**
     * Clamps level into the control's range, e.g. with minimum -80 and maximum 6, a level of 10
     * gives 6 and -100 gives -80.
     */
    private static float limit(FloatControl control, float level) {
        return Math.min(control.getMaximum(), Math.max(control.getMinimum(), level));
    }
}
