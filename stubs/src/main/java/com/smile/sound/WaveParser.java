// Replacement of the SDK WAV parser.
package com.smile.sound;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a RIFF/WAVE header up to the start of the sample data.
 */
public class WaveParser {

    /**
     * Fills hdr with the format and data length and returns a stream over the sample data only.
     * Throws IOException when the stream is not a WAV file or has no fmt/data chunk.
     */
    public InputStream parseWavHeader(InputStream in, wavFormatHeader hdr) throws IOException {
        DataInputStream d = new DataInputStream(in);
        if (!"RIFF".equals(tag(d)))
            throw new IOException("not a RIFF file");
        le32(d);
        if (!"WAVE".equals(tag(d)))
            throw new IOException("not a WAVE file");
        WavAudioFormat format = null;
        while (true) {
            String id = tag(d);
            long size = le32(d) & 0xffffffffL;
            if ("fmt ".equals(id)) {
                int tag = le16(d);
                int channels = le16(d);
                int rate = le32(d);
                le32(d);
                le16(d);
                int bits = le16(d);
                skip(d, size - 16 + (size & 1));
                if (tag == 0xFFFE)
                    tag = WavAudioFormat.TAG_PCM;
                format = new WavAudioFormat(tag, rate, channels, bits);
            } else if ("data".equals(id)) {
                if (format == null)
                    throw new IOException("data chunk before fmt chunk");
                hdr.setAudioFormat(format);
                hdr.setDataLength((int) size);
                return new Limited(in, size);
            } else {
                skip(d, size + (size & 1));
            }
        }
    }

    private static String tag(DataInputStream d) throws IOException {
        byte[] b = new byte[4];
        d.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int le16(DataInputStream d) throws IOException {
        int a = d.readUnsignedByte();
        int b = d.readUnsignedByte();
        return a | (b << 8);
    }

    private static int le32(DataInputStream d) throws IOException {
        return le16(d) | (le16(d) << 16);
    }

    private static void skip(DataInputStream d, long n) throws IOException {
        while (n > 0) {
            int s = d.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (s <= 0) {
                d.readByte();
                s = 1;
            }
            n -= s;
        }
    }

    /** Ends after the data chunk; a size of 0 or 0xFFFFFFFF (streamed files) reads to the end. */
    private static final class Limited extends FilterInputStream {
        private long left;

        Limited(InputStream in, long size) {
            super(in);
            left = size == 0 || size == 0xffffffffL ? Long.MAX_VALUE : size;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0)
                return -1;
            int c = super.read();
            if (c >= 0)
                left--;
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0)
                return -1;
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0)
                left -= n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long s = super.skip(Math.min(n, left));
            left -= s;
            return s;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(super.available(), left);
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
