/*
 * Stand-in for com.czt.mp3recorder.util.LameUtil, the recorder library's JNI binding of the native LAME encoder
 * (libmp3lame), which can't be had here. The same static calls go to jump3r (de.sciss:jump3r), a pure-Java
 * port of LAME, so a recording still becomes a real MP3 stream.
 */
package com.czt.mp3recorder.util;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class LameUtil {

    private static LameEncoder encoder;
    private static int channels;

    /**
     * @param inSamplerate  PCM sample rate in Hz
     * @param inChannel     PCM channels (1 or 2)
     * @param outSamplerate MP3 sample rate in Hz
     * @param outBitrate    MP3 bit rate in kbit/s
     * @param quality       LAME quality, 0 (best, slowest) to 9 (worst, fastest)
     */
    public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, outBitrate);
        properties.put(LameEncoder.P_QUALITY, quality);
        AudioFormat pcm = new AudioFormat(inSamplerate, 16, inChannel, true, false);
        AudioFormat mp3 = new AudioFormat(LameEncoder.MPEG1L3, outSamplerate, AudioSystem.NOT_SPECIFIED, inChannel,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(pcm, mp3);
        channels = inChannel;
    }

    /**
     * Encodes samples per channel of 16-bit PCM (bufferRight is read only for two channels).
     *
     * @return the number of MP3 bytes written to mp3buf
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int index = 0;
        for (int i = 0; i < samples; i++) {
            index = put(pcm, index, bufferLeft[i]);
            if (channels == 2) {
                index = put(pcm, index, bufferRight[i]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes a sample little-endian and returns the next index. */
    private static int put(byte[] pcm, int index, short sample) {
        pcm[index] = (byte) sample;
        pcm[index + 1] = (byte) (sample >> 8);
        return index + 2;
    }

    /**
     * Encodes what is still buffered.
     *
     * @return the number of MP3 bytes written to mp3buf
     */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        encoder.close();
        encoder = null;
    }
}
