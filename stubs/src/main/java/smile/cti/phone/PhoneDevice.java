// Stand-in for the SDK phone device: no telephony media engine. Audio lines come from
// javax.sound.sampled; playback and recording of the streams handed in (8 kHz, 16 bit, mono PCM)
// run on those lines when the machine has any, and are clean no-ops when it has none. Lines that
// appear or go away are found by comparing the machine's list every three seconds (watchLines).
package smile.cti.phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.video.VideoDevice;

public class PhoneDevice {

    /** Video bitrates offered in the settings, bits per second. */
    public static final String[] BITRATE = {"128000", "256000", "384000", "512000", "768000", "1024000", "2048000"};

    /** The format of every stream handed to startPlayback/startRecord. */
    private static final AudioFormat PCM = new AudioFormat(8000f, 16, 1, true, false);
    private static final int LINE_CHANNELS = 4;

    private String audioSourceLine;
    private String audioTargetLine;
    private String pagingLine;
    private float playbackLevel = 1f;
    private float recordLevel = 1f;
    private float ringLevel = 1f;
    private volatile float audioCaptureLevel;
    private int videoMode;
    private final VideoDevice videoDevice = new VideoDevice();

    private Worker playback;
    private Worker paging;
    private Worker record;
    private Worker captureTest;

    public PhoneDevice() {
        List<String> sources = lineNames(SourceDataLine.class);
        List<String> targets = lineNames(TargetDataLine.class);
        audioSourceLine = sources.isEmpty() ? null : sources.get(0);
        pagingLine = audioSourceLine;
        audioTargetLine = targets.isEmpty() ? null : targets.get(0);
    }

    /**
     * Compares the machine's audio lines every three seconds; onDeviceEvent hears of each that
     * appears (phone_device_connected) or goes away (phone_device_disconnected), by name.
     */
    public void watchLines(BiConsumer<String, String> onDeviceEvent) {
        Set<String> known = new HashSet<>(lineNames(SourceDataLine.class));
        known.addAll(lineNames(TargetDataLine.class));
        new Timer("PhoneDevice-lines", true).schedule(new TimerTask() {
            @Override
            public void run() {
                Set<String> now = new HashSet<>(lineNames(SourceDataLine.class));
                now.addAll(lineNames(TargetDataLine.class));
                for (String name : now)
                    if (!known.contains(name))
                        onDeviceEvent.accept("phone_device_connected", name);
                for (String name : known)
                    if (!now.contains(name))
                        onDeviceEvent.accept("phone_device_disconnected", name);
                known.clear();
                known.addAll(now);
            }
        }, 3000, 3000);
    }

    // ---- lines ----

    /** Names of the mixers that can play (rendered with toString()). */
    public Enumeration getAudioSourceLines() {
        return Collections.enumeration(lineNames(SourceDataLine.class));
    }

    /** Names of the mixers that can capture. */
    public Enumeration getAudioTargetLines() {
        return Collections.enumeration(lineNames(TargetDataLine.class));
    }

    public String getAudioSourceLine() {
        return audioSourceLine;
    }

    public void setAudioSourceLine(String name) {
        audioSourceLine = name;
    }

    public String getAudioTargetLine() {
        return audioTargetLine;
    }

    public void setAudioTargetLine(String name) {
        audioTargetLine = name;
    }

    /** The line rings and pages are played on. */
    public String getPagingLine() {
        return pagingLine;
    }

    public void setPagingLine(String name) {
        pagingLine = name;
    }

    /** One entry per call channel the device can carry. */
    public List getLineChannels() {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= LINE_CHANNELS; i++)
            list.add("Line " + i);
        return list;
    }

    private static List<String> lineNames(Class<? extends Line> kind) {
        List<String> names = new ArrayList<>();
        try {
            DataLine.Info info = new DataLine.Info(kind, PCM);
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (AudioSystem.getMixer(mi).isLineSupported(info))
                    names.add(mi.getName());
            }
        } catch (Throwable ignored) {
            // no sound system on this machine
        }
        return names;
    }

    private static Mixer.Info mixer(String name, Class<? extends Line> kind) {
        try {
            DataLine.Info info = new DataLine.Info(kind, PCM);
            Mixer.Info first = null;
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (!AudioSystem.getMixer(mi).isLineSupported(info))
                    continue;
                if (mi.getName().equals(name))
                    return mi;
                if (first == null)
                    first = mi;
            }
            return first;
        } catch (Throwable e) {
            return null;
        }
    }

    private static SourceDataLine openSource(String name, AudioFormat format) {
        Mixer.Info mi = mixer(name, SourceDataLine.class);
        if (mi == null)
            return null;
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(format, mi);
            line.open(format);
            line.start();
            return line;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            return null;
        }
    }

    private static TargetDataLine openTarget(String name) {
        Mixer.Info mi = mixer(name, TargetDataLine.class);
        if (mi == null)
            return null;
        try {
            TargetDataLine line = AudioSystem.getTargetDataLine(PCM, mi);
            line.open(PCM);
            line.start();
            return line;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---- levels (0..1) ----

    public float getPlaybackLevel() {
        return playbackLevel;
    }

    public void setPlaybackLevel(float level) {
        playbackLevel = level;
    }

    public float getRecordLevel() {
        return recordLevel;
    }

    public void setRecordLevel(float level) {
        recordLevel = level;
    }

    public float getRingLevel() {
        return ringLevel;
    }

    public void setRingLevel(float level) {
        ringLevel = level;
    }

    /** Mean absolute sample value (0..32767) of the last captured block; 0 when nothing is captured. */
    public float getAudioCaptureLevel() {
        return audioCaptureLevel;
    }

    // ---- playback ----

    /** Plays 8 kHz 16 bit mono PCM from the stream on the source line until its end or stopPlayback. */
    public synchronized void startPlayback(InputStream stream, Object listener) {
        stop(playback);
        playback = new Worker("playback") {
            @Override
            void work() throws IOException {
                play(stream, PCM, audioSourceLine, () -> playbackLevel, this, Long.MAX_VALUE);
            }
        };
        playback.start();
    }

    public synchronized void stopPlayback(Object listener) {
        stop(playback);
        playback = null;
    }

    /** Plays a WAV file on the paging line at the ring level, for at most the given seconds. */
    public synchronized void playPagingLine(String fileName, int seconds) {
        stop(paging);
        paging = new Worker("paging") {
            @Override
            void work() throws Exception {
                try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(fileName))) {
                    AudioFormat f = in.getFormat();
                    AudioInputStream pcm = f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && f.getSampleSizeInBits() == 16 && !f.isBigEndian()
                            ? in
                            : AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
                    play(pcm, pcm.getFormat(), pagingLine, () -> ringLevel, this, seconds * 1000L);
                }
            }
        };
        paging.start();
    }

    /** Plays a ringback tone (425 Hz, one second on, one off) on the source line for the given seconds. */
    public synchronized void playRingback(int seconds) {
        stop(paging);
        int rate = 8000;
        byte[] pcm = new byte[seconds * rate * 2];
        for (int i = 0; i < seconds * rate; i++) {
            boolean on = (i / rate) % 2 == 0;
            short s = on ? (short) (Math.sin(2 * Math.PI * 425 * i / rate) * 8000) : 0;
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        paging = new Worker("ringback") {
            @Override
            void work() throws IOException {
                play(new java.io.ByteArrayInputStream(pcm), PCM, audioSourceLine, () -> playbackLevel, this, Long.MAX_VALUE);
            }
        };
        paging.start();
    }

    /** Rings (440/480 Hz, two seconds on, four off) on the paging line at the ring level, for at most the given seconds. */
    public synchronized void playRing(int seconds) {
        stop(paging);
        int rate = 8000;
        byte[] pcm = new byte[seconds * rate * 2];
        for (int i = 0; i < seconds * rate; i++) {
            boolean on = (i / rate) % 6 < 2;
            short s = on ? (short) ((Math.sin(2 * Math.PI * 440 * i / rate) + Math.sin(2 * Math.PI * 480 * i / rate)) * 4000) : 0;
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        paging = new Worker("ring") {
            @Override
            void work() throws IOException {
                play(new java.io.ByteArrayInputStream(pcm), PCM, pagingLine, () -> ringLevel, this, Long.MAX_VALUE);
            }
        };
        paging.start();
    }

    public synchronized void stopRing() {
        stop(paging);
        paging = null;
    }

    private interface Level {
        float get();
    }

    private static void play(InputStream in, AudioFormat format, String lineName, Level level, Worker worker, long maxMillis) throws IOException {
        SourceDataLine line = openSource(lineName, format);
        if (line == null)
            return;
        long end = maxMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + maxMillis;
        byte[] buf = new byte[(int) format.getFrameRate() / 10 * format.getFrameSize()];
        try {
            int n;
            while (worker.running && System.currentTimeMillis() < end && (n = readFull(in, buf)) > 0) {
                n -= n % 2;
                gain(buf, n, level.get());
                line.write(buf, 0, n);
            }
            if (worker.running)
                line.drain();
        } finally {
            line.stop();
            line.close();
        }
    }

    private static int readFull(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0)
                break;
            off += n;
        }
        return off;
    }

    /** Scales 16 bit little-endian samples in place. */
    private static void gain(byte[] buf, int n, float level) {
        if (level == 1f)
            return;
        for (int i = 0; i + 1 < n; i += 2) {
            int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
            s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s * level)));
            buf[i] = (byte) s;
            buf[i + 1] = (byte) (s >> 8);
        }
    }

    // ---- capture ----

    /** Writes 8 kHz 16 bit mono PCM from the target line into the stream until stopRecord. */
    public synchronized void startRecord(FileOutputStream out, Object listener) {
        stop(record);
        record = new Worker("record") {
            @Override
            void work() throws IOException {
                capture(this, out);
            }
        };
        record.start();
    }

    /** Returns when the last block is written, so the caller may close the stream. */
    public synchronized void stopRecord(Object listener) {
        stop(record);
        record = null;
    }

    /** Captures without storing, only to measure getAudioCaptureLevel(). */
    public synchronized void setAudioCaptureTest(boolean on) {
        stop(captureTest);
        captureTest = null;
        if (on) {
            captureTest = new Worker("captureTest") {
                @Override
                void work() throws IOException {
                    capture(this, null);
                }
            };
            captureTest.start();
        }
    }

    private void capture(Worker worker, FileOutputStream out) throws IOException {
        TargetDataLine line = openTarget(audioTargetLine);
        if (line == null)
            return;
        byte[] buf = new byte[1600];
        try {
            while (worker.running) {
                int n = line.read(buf, 0, buf.length);
                if (n <= 0)
                    continue;
                gain(buf, n, recordLevel);
                long sum = 0;
                for (int i = 0; i + 1 < n; i += 2)
                    sum += Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8)));
                audioCaptureLevel = n >= 2 ? sum / (float) (n / 2) : 0;
                if (out != null)
                    out.write(buf, 0, n);
            }
        } finally {
            line.stop();
            line.close();
            audioCaptureLevel = 0;
        }
    }

    private static void stop(Worker w) {
        if (w == null)
            return;
        w.running = false;
        if (w != Thread.currentThread()) {
            try {
                w.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private abstract static class Worker extends Thread {
        volatile boolean running = true;

        Worker(String name) {
            super("PhoneDevice-" + name);
            setDaemon(true);
        }

        abstract void work() throws Exception;

        @Override
        public void run() {
            try {
                work();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- video ----

    public VideoDevice getVideoDevice() {
        return videoDevice;
    }

    /** No cameras are known to this stand-in. */
    public String[] getCaptureDeviceNames() {
        return new String[0];
    }

    public List getCameraFormats(String device) {
        return new ArrayList<>();
    }

    /** No camera to open, and the video device keeps no output format. */
    public void setCaptureChannel(String device, String format, String bitrate) {
    }

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(int mode) {
        videoMode = mode;
    }
}
