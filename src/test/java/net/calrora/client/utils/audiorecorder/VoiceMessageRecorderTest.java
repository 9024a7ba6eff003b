/*
 * Checks that VoiceMessageRecorder gathers the bytes of several start and stop rounds into one WAV
 * file, that WaveParser reads it back with the expected header, and that reset removes the file.
 * FeedingDevice stands in for the phone device: it writes a prepared array into the output stream
 * the recorder passes to startRecord. The second test uses a plain PhoneDevice on a machine
 * without capture and expects a header-only file in the chosen format.
 */
package net.calrora.client.utils.audiorecorder;

import static org.junit.jupiter.api.Assertions.*;
import java.io.*;
import com.smile.sound.*;
import org.junit.jupiter.api.Test;
import smile.cti.phone.PhoneDevice;

class VoiceMessageRecorderTest {

    /** A device that "captures" the given bytes into the stream the recorder hands it. */
    private static final class FeedingDevice extends PhoneDevice {
        /**
         * Set before each startRecord and written whole in one call.
         */
        byte[] next;

        @Override
        public synchronized void startRecord(FileOutputStream out, Object listener) {
            try {
                out.write(next);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void stopRecord(Object listener) {
        }
    }

    /**
     * parseWavHeader fills hdr and returns a stream of the data after the header, which is read
     * whole here.
     */
    private static byte[] readData(File file, wavFormatHeader hdr) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new WaveParser().parseWavHeader(in, hdr).readAllBytes();
        }
    }

    @Test
    void roundsCollectIntoOneWavThatTheParserReadsBack() throws Exception {
        FeedingDevice device = new FeedingDevice();
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(device);
        assertNull(recorder.getFile(), "no file before the first recording");
        // Each byte follows i*7+1, so reordered or dropped bytes fail the array comparison; rounds
        // of 1600 and 800 bytes add up to the 2400 checked below.
        byte[] samples = new byte[2400];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (i * 7 + 1);
        device.next = java.util.Arrays.copyOfRange(samples, 0, 1600);
        recorder.startRecord();
        Thread.sleep(60);
        recorder.stopRecord();
        device.next = java.util.Arrays.copyOfRange(samples, 1600, 2400);
        recorder.startRecord();
        Thread.sleep(60);
        File file = recorder.getFile(); // stops the running round itself

        wavFormatHeader hdr = new wavFormatHeader();
        assertArrayEquals(samples, readData(file, hdr));
        assertEquals(WavAudioFormat.PCM_LINEAR16, hdr.getAudioFormat());
        // The data length covers both rounds: 1600 + 800 = 2400.
        assertEquals(2400, hdr.getDataLength());

        recorder.reset();
        assertFalse(file.exists(), "reset deletes the recording");
        assertNull(recorder.getFile());
    }

    @Test
    void withoutAnAudioLineTheFileIsAnEmptyWavOfTheChosenFormat() throws Exception {
        // this machine has no capture line: the SDK device records nothing and must not fail
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(new PhoneDevice());
        WavAudioFormat alaw = new WavAudioFormat(6, 8000, 1, 8);
        recorder.setWavFormat(alaw);
        recorder.startRecord();
        Thread.sleep(50);
        recorder.stopRecord();
        File file = recorder.getFile();
        // 44 bytes is the size of a standard WAV header with no data after it.
        assertEquals(44, file.length(), "only the header");
        wavFormatHeader hdr = new wavFormatHeader();
        assertEquals(0, readData(file, hdr).length);
        assertEquals(alaw, hdr.getAudioFormat());
    }
}
