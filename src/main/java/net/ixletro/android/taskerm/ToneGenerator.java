/*
 * Precomputes a mono 16-bit sine wave at 8000 samples a second in the constructor, then streams it
 * once through an AudioTrack in play. Only one track is held at a time: play releases any earlier
 * one first, isFinished compares the playback head with the sample count, and release frees the
 * track and clears it.
 */
package net.ixletro.android.taskerm;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * A sine tone of a frequency, length and volume (0 to 32767), played once on an audio stream.
 */
public class ToneGenerator {

    private static final int SAMPLE_RATE = 8000;

    private final int lengthMs;
    private final short[] samples;
    private AudioTrack track = null;

    public ToneGenerator(int freq, int lengthMs, short volume) {
        this.lengthMs = lengthMs;
        // The long cast keeps 8000 times a long length from overflowing int, and there is always
        // at least one sample. For example, 250 ms gives 2000 samples.
        int count = Math.max(1, (int) ((long) SAMPLE_RATE * lengthMs / 1000));
        samples = new short[count];
        for (int i = 0; i < count; i++) {
            // Each sample is volume times a sine, so the peak amplitude is volume; 440 Hz repeats
            // about every 18.2 samples (8000 / 440).
            samples[i] = (short) (volume * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE));
        }
    }

    public long getLength() {
        return lengthMs;
    }

    // false when the tone could not be started
    @SuppressWarnings("deprecation")
    public boolean play(int stream) {
        release();
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(stream, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, samples.length * 2), AudioTrack.MODE_STREAM);
            track.play();
            track.write(samples, 0, samples.length);
            return true;
        } catch (Exception e) {
            TaskerLog.logErrorThrowable("Tone", "play", e);
            release();
            return false;
        }
    }

    public boolean isFinished() {
        // With no track, it reports finished, so after a failed play or a release it returns true
        // at once.
        return track == null || track.getPlaybackHeadPosition() >= samples.length;
    }

    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
