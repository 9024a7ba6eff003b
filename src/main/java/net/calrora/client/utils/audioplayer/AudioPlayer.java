/*
 * Plays a WAV file through the client's phone device and keeps a seconds-based slider in step with
 * it. startPlayback opens the file, converts it to 16-bit linear PCM through getAudioStream when
 * needed, skips to the slider position, hands the stream to the device and starts a thread running
 * progress. progress and stopPlayback share the playing flag and this object's monitor: progress
 * waits one second per tick, and stopPlayback clears the flag and notifies so that wait ends at
 * once. Starts and stops are also reported to the IAudioPlayer callback.
 */
package net.calrora.client.utils.audioplayer;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.slider.MySlider;

import smile.cti.phone.PhoneDevice;

public class AudioPlayer {
    private final MySlider fx_Slider;
    private InputStream stream;
    private File file;
    /**
     * Set only if a client connector is present when the player is constructed; the playback
     * methods use it without a null check.
     */
    private PhoneDevice device;
    private boolean playing;
    private long playtime;
    private final IAudioPlayer iAudioPlayer;

    public AudioPlayer(MySlider fx_Slider, IAudioPlayer iAudioPlayer) {
        this.fx_Slider = fx_Slider;
        this.iAudioPlayer = iAudioPlayer;
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> device = clientConnector.getPhoneDevice());
    }

    public void setSliderMaxDuration(long maxDuration) {
        //maxDuration need to divide to 1000 to make duration sec, default its millis
        fx_Slider.setMax(maxDuration / 1000);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isHasFile() {
        return file != null;
    }

    public void startPlayback() {

        // Restarting stops the current stream first, which also ends the running progress loop.
        if (playing)
            stopPlayback();

        try {

            stream = getAudioStream(new FileInputStream(file));
            // byte offset of the current slider position
            long skip = (long) fx_Slider.getValue() * 16000;

            if (skip > 0)
                stream.skip(skip);

            iAudioPlayer.onStartPlayback();
            device.startPlayback(stream, null);

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the flag stays false and no progress thread is started.
            return;
        }

        playing = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                progress();
            }
        };
        thread.start();
    }

    private synchronized void progress() {
        double seconds = fx_Slider.getValue();

        while (playing) {
            setTimeValue(seconds);
            // seconds is compared before it is incremented, so with a max of 5 and a start of 0
            // the loop shows 0 through 6 and stops on the pass that shows 6.
            if (seconds++ > fx_Slider.getMax()) {
                stopPlayback();
                setTotalTime();
                break;
            }

            try {
                // wait releases the monitor, which lets stopPlayback run and notify to cut the
                // one-second pause short.
                wait(1000);
            } catch (Exception e) {
            }
        }
    }

    public synchronized void stopPlayback() {
        playing = false;
        // Clearing the flag before notify makes the woken progress loop exit on its next check.
        device.stopPlayback(null);
        iAudioPlayer.onStopPlayback();
        try {
            stream.close();
        } catch (Exception er) {
        }
        notify();
    }

    /**
     * Parses the WAV header into hdr and returns the stream of sample data: PCM_LINEAR16 data is
     * returned as is, and any other format is wrapped in a converter that produces PCM_LINEAR16.
     */
    public InputStream getAudioStream(InputStream is) throws Exception {
        wavFormatHeader hdr = new wavFormatHeader();
        InputStream voicedata = new WaveParser().parseWavHeader(is, hdr);
        WavAudioFormat codec = hdr.getAudioFormat();
        if (codec.equals(WavAudioFormat.PCM_LINEAR16))
            return voicedata;

        WavAudioFormat[] wav_formats = new WavAudioFormat[]{WavAudioFormat.PCM_LINEAR16};
        AudioConverter acv = new AudioConverter();
        return acv.getInputStream(voicedata, codec, wav_formats);
    }

    private void setTimeValue(double seconds) {
        fx_Slider.setValue(seconds);
        // The cast binds before the multiply, so 12.7 s is reported as 12000 ms.
        iAudioPlayer.setTimeValue((int) seconds * 1000);
    }

    private void setTotalTime() {
        fx_Slider.setValue(0);
        iAudioPlayer.onEndPlayback();
        iAudioPlayer.setTimeValue(playtime);
    }
}
