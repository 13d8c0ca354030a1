package com.dorrolia.scorchedarchitect.client;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class ResumedAudioStream implements AudioStream {
    private final AudioStream source;
    private ByteBuffer remainder;

    public ResumedAudioStream(AudioStream source, int ticks) throws IOException {
        this.source = source;
        long frames = Math.round(source.getFormat().getSampleRate() * Math.max(0, ticks) / 20.0);
        long skip = frames * source.getFormat().getFrameSize();
        try {
            while (skip > 0) {
                ByteBuffer buffer = source.read((int) Math.min(skip, 256 * 1024));
                if (!buffer.hasRemaining()) break;
                int ignored = (int) Math.min(skip, buffer.remaining());
                buffer.position(buffer.position() + ignored);
                skip -= ignored;
                if (buffer.hasRemaining()) remainder = buffer;
            }
        } catch (IOException | RuntimeException failure) { source.close(); throw failure; }
    }

    @Override public AudioFormat getFormat() { return source.getFormat(); }

    @Override public ByteBuffer read(int bytes) throws IOException {
        if (remainder == null) return source.read(bytes);
        ByteBuffer first = remainder;
        remainder = null;
        if (first.remaining() >= bytes) return first;
        ByteBuffer second = source.read(bytes - first.remaining());
        ByteBuffer joined = ByteBuffer.allocateDirect(first.remaining() + second.remaining())
                .order(first.order());
        return joined.put(first).put(second).flip();
    }

    @Override public void close() throws IOException {
        remainder = null;
        source.close();
    }
}
