// Replacement of the SDK WAV format descriptor.
package com.smile.sound;

import java.util.Objects;

import javax.sound.sampled.AudioFormat;

/**
 * The format of WAV sample data: format tag (1 PCM, 6 A-law, 7 mu-law), sample rate, channels and
 * bits per sample. Two formats are equal when all four match.
 */
public class WavAudioFormat {

    /** 8 kHz, 16 bit, mono, linear PCM (16000 bytes per second). */
    public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(1, 8000, 1, 16);

    static final int TAG_PCM = 1;
    static final int TAG_ALAW = 6;
    static final int TAG_ULAW = 7;

    private final int formatTag;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    public WavAudioFormat(int formatTag, int sampleRate, int channels, int bitsPerSample) {
        this.formatTag = formatTag;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public int getFormatTag() {
        return formatTag;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getBlockAlign() {
        return channels * ((bitsPerSample + 7) / 8);
    }

    public int getByteRate() {
        return sampleRate * getBlockAlign();
    }

    /** The javax.sound.sampled form of this format. */
    public AudioFormat toAudioFormat() {
        AudioFormat.Encoding enc;
        switch (formatTag) {
            case TAG_ALAW:
                enc = AudioFormat.Encoding.ALAW;
                break;
            case TAG_ULAW:
                enc = AudioFormat.Encoding.ULAW;
                break;
            default:
                enc = bitsPerSample == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED;
        }
        return new AudioFormat(enc, sampleRate, bitsPerSample, channels, getBlockAlign(), sampleRate, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof WavAudioFormat))
            return false;
        WavAudioFormat f = (WavAudioFormat) o;
        return formatTag == f.formatTag && sampleRate == f.sampleRate && channels == f.channels && bitsPerSample == f.bitsPerSample;
    }

    @Override
    public int hashCode() {
        return Objects.hash(formatTag, sampleRate, channels, bitsPerSample);
    }

    @Override
    public String toString() {
        return "WavAudioFormat[tag=" + formatTag + "," + sampleRate + "Hz," + channels + "ch," + bitsPerSample + "bit]";
    }
}
