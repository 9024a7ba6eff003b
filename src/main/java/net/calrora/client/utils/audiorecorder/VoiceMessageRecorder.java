/*
 * Records audio from a phone device into a temporary WAV file over one or more start/stop
 * sessions, adding the raw data of each session to the end of the same file and summing their
 * elapsed time. getFile stops any active session, then rewrites the file as a WAV header followed
 * by all audio collected so far. headerLength lets a later getFile skip the header it wrote
 * before, so audio recorded afterwards is counted with the earlier audio. reset stops recording
 * and deletes the file.
 */
package net.calrora.client.utils.audiorecorder;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import smile.cti.phone.PhoneDevice;

public class VoiceMessageRecorder {

   private final PhoneDevice device;
   /**
    * Created on the first startRecord and kept across sessions until reset, so later sessions add
    * to the same file.
    */
   private File file;
   private WavAudioFormat format = WavAudioFormat.PCM_LINEAR16;
   private long startTime;
   private long duration;
   private boolean recording;
   private FileOutputStream fos;
   /**
    * Zero means the file holds only raw audio with no header at its start.
    */
   private int headerLength;

   public VoiceMessageRecorder(PhoneDevice device) {
      this.device = device;
   }

   public void setWavFormat(WavAudioFormat format) {
      this.format = format;
   }

   public void reset() throws Exception {
      if (recording) {
         stopRecord();
      }

      if (file != null) {
         file.delete();
      }

      file = null;
      duration = 0;
      headerLength = 0;
   }

   public void startRecord() throws Exception {
      if (file == null) {
         file = File.createTempFile("rec", ".wav");
      }
      // Opened in append mode so each session adds to the data already in the file.
      fos = new FileOutputStream(file, true);
      device.startRecord(fos, null);

      startTime = System.currentTimeMillis();
      recording = true;
   }

   public void stopRecord() throws Exception {
      device.stopRecord(null);
      recording = false;
      // Time adds up across sessions, e.g. sessions of 3000 ms and 2000 ms give 5000.
      duration += System.currentTimeMillis() - startTime;
      fos.close();
   }

   public long getDuration() {
      // While recording, the current session's elapsed time is added to the finished sessions'
      // total.
      return recording ? duration + System.currentTimeMillis() - startTime : duration;
   }

   public File getFile() throws Exception {
      if (file == null) {
         return null;
      }

      if (recording) {
         stopRecord();
      }

      // Reads the raw audio after any header written earlier, then overwrites the file with the
      // header followed by those bytes; dataLength becomes the header's data size.
      InputStream stream = new FileInputStream(file);
      stream.skip(headerLength);
      int dataLength = stream.available();
      byte[] buffer = new byte[dataLength];
      stream.read(buffer);
      stream.close();

      FileOutputStream fos = new FileOutputStream(file);
      wavFormatHeader hdr = new wavFormatHeader(format);
      hdr.setDataLength(dataLength);
      byte[] header = hdr.toByteArray();
      // Remembered so the next call skips this header and does not read it as audio.
      headerLength = header.length;
      fos.write(header);
      fos.write(buffer);
      fos.close();

      return file;
   }
}
