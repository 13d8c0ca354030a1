/*
 * Plays 16-bit PCM from a starting frame up to a fixed end frame, then repeats the span from
 * repeat (start plus overlap) to end indefinitely. At construction, the last overlap window before
 * end is blended in place with the window that begins at start. The jump from end back to repeat
 * then continues the sound that the fade-in has already reached. read copies whole frames and
 * advances the single position shared across calls.
 */
package com.dorrolia.scorchedarchitect.core;

import java.nio.ByteBuffer;

/// Loops 16-bit PCM between fixed points. The loop seam is crossfaded with
/// equal-power curves once at load.
public final class PhaseOneLoop {
    public static final double START_SECONDS = 9.72;
    public static final double END_SECONDS = 78.36;
    public static final double OVERLAP_SECONDS = 1.8;

    private final byte[] pcm;
    private final int stride, end, repeat;
    private int position;

    /// Accepts mono or stereo PCM long enough to reach the loop end; the
    /// source array is modified in place.
    public PhaseOneLoop(byte[] source, int sampleRate, int channels, long elapsed) {
        if (sampleRate <= 0 || channels < 1 || channels > 2) {
            throw new IllegalArgumentException("PCM format");
        }
        // Bytes per frame: two bytes for each channel sample.
        stride = channels * 2;
        int start = (int) Math.round(START_SECONDS * sampleRate);
        int overlap = (int) Math.round(OVERLAP_SECONDS * sampleRate);
        end = (int) Math.round(END_SECONDS * sampleRate);
        repeat = start + overlap;
        // The recording must contain end frames, and the repeated span must lie entirely after the
        // blended window.
        if (source.length / stride < end || overlap < 2 || repeat >= end - overlap) {
            throw new IllegalArgumentException("Incomplete recording");
        }
        pcm = source;
        for (int frame = 0; frame < overlap; frame++) {
            // x runs from 0 to 1 inclusive, so the first blended frame is pure outgoing and the
            // last is pure incoming; overlap below 2 would divide by zero.
            double x = frame / (double) (overlap - 1);
            double fadeOut = Math.cos(x * Math.PI * 0.5);
            double fadeIn = Math.sin(x * Math.PI * 0.5);
            for (int channel = 0; channel < channels; channel++) {
                int a = ((end - overlap + frame) * channels + channel) * 2;
                int b = ((start + frame) * channels + channel) * 2;
                // Little-endian signed sample; masking the low byte stops its sign from spreading
                // into the high byte.
                int outgoing = (short) (pcm[a] & 0xff | pcm[a + 1] << 8);
                int incoming = (short) (pcm[b] & 0xff | pcm[b + 1] << 8);
                int value = (int) Math.round(outgoing * fadeOut + incoming * fadeIn);
                // cos + sin reaches √2 mid-fade, so the sum can exceed the 16-bit range.
                value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                pcm[a] = (byte) value;
                pcm[a + 1] = (byte) (value >> 8);
            }
        }
        // Resume at the elapsed frame; once past the end, wrap into the
        // repeating region.
        position = (int) (elapsed < end
                ? Math.max(0, elapsed)
                : repeat + Math.floorMod(elapsed - end, end - repeat));
    }

    public void read(ByteBuffer out) {
        if (out.remaining() % stride != 0) {
            throw new IllegalArgumentException("Whole sample frames required");
        }
        while (out.hasRemaining()) {
            if (position >= end) position = repeat;
            // Each copy stops at end, so a large buffer fills in several chunks that wrap to
            // repeat.
            int frames = Math.min(out.remaining() / stride, end - position);
            out.put(pcm, position * stride, frames * stride);
            position += frames;
        }
    }
}
