// Replacement of the SDK audio converter, on javax.sound.sampled.
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.smile.sound.WavAudioFormat;

public class AudioConverter {

    /**
     * Converts raw samples of format from into the first of the target formats it can reach
     * (decoding A-law/mu-law, then changing sample size, channels and rate). Throws IOException
     * when no target is reachable.
     */
    public InputStream getInputStream(InputStream in, WavAudioFormat from, WavAudioFormat[] targets) throws IOException {
        AudioFormat src = from.toAudioFormat();
        AudioInputStream stream = new AudioInputStream(in, src, AudioSystem.NOT_SPECIFIED);
        if (src.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || src.getSampleSizeInBits() != 16) {
            AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            if (!AudioSystem.isConversionSupported(pcm, src))
                throw new IOException("cannot decode " + from);
            stream = AudioSystem.getAudioInputStream(pcm, stream);
        }
        for (WavAudioFormat target : targets) {
            AudioFormat dst = target.toAudioFormat();
            if (dst.matches(stream.getFormat()))
                return stream;
            if (AudioSystem.isConversionSupported(dst, stream.getFormat()))
                return AudioSystem.getAudioInputStream(dst, stream);
        }
        throw new IOException("cannot convert " + from + " to the requested formats");
    }
}
