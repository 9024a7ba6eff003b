// Replacement of the SDK WAV header.
package com.smile.sound;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A canonical 44-byte RIFF/WAVE header: the sample format and the length of the data chunk.
 */
public class wavFormatHeader {

    private WavAudioFormat audioFormat;
    private int dataLength;

    /** An empty header, filled by WaveParser.parseWavHeader. */
    public wavFormatHeader() {
    }

    public wavFormatHeader(WavAudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public WavAudioFormat getAudioFormat() {
        return audioFormat;
    }

    void setAudioFormat(WavAudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] toByteArray() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'R', 'I', 'F', 'F'});
        b.putInt(36 + dataLength);
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        b.putInt(16);
        b.putShort((short) audioFormat.getFormatTag());
        b.putShort((short) audioFormat.getChannels());
        b.putInt(audioFormat.getSampleRate());
        b.putInt(audioFormat.getByteRate());
        b.putShort((short) audioFormat.getBlockAlign());
        b.putShort((short) audioFormat.getBitsPerSample());
        b.put(new byte[]{'d', 'a', 't', 'a'});
        b.putInt(dataLength);
        return b.array();
    }
}
