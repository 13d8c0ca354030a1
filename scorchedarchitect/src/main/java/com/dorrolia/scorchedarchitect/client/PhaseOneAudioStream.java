/*
 * Loads another AudioStream's 16-bit little-endian signed PCM fully into memory, capped at 32 MiB,
 * then serves frame-aligned reads from a PhaseOneLoop built over those bytes. The source is closed
 * once loading ends; close on this stream only drops the loop, so any later read throws.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.PhaseOneLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

final class PhaseOneAudioStream implements AudioStream {

	private final AudioFormat format;
	private PhaseOneLoop loop;

	PhaseOneAudioStream(AudioStream source, int seekTicks) throws IOException {
		format = source.getFormat();
		try (source) {

			if (format.getSampleSizeInBits() != 16
					|| format.isBigEndian()
					|| !format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
				throw new IOException("Unsupported phase-one PCM format: " + format);
			var bytes = new ByteArrayOutputStream();
			while (true) {
				ByteBuffer part = source.read(256 * 1024);
				if (!part.hasRemaining())
					break;
				if (bytes.size() + part.remaining() > 32 * 1024 * 1024)
					throw new IOException("Phase-one stream exceeded bounded cache");
				byte[] data = new byte[part.remaining()];
				part.get(data);
				bytes.write(data);
			}
			// Seek is given in game ticks at 20 per second, so 10 ticks at 48000 Hz yields an
			// offset of 24000.
			loop = new PhaseOneLoop(bytes.toByteArray(), Math.round(format.getSampleRate()),
					format.getChannels(), Math.round(seekTicks * format.getSampleRate() / 20.0));
		}
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public ByteBuffer read(int bytes) throws IOException {
		if (loop == null)
			throw new IOException("Stream closed");
		int stride = format.getFrameSize();
		// Rounds the request down to whole frames, at least one: with 4-byte frames, 10 bytes
		// gives 8 and 2 gives 4.
		int size = Math.max(stride, bytes / stride * stride);
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		loop.read(buffer);
		// Flip exposes just what the loop wrote.
		buffer.flip();
		return buffer;
	}

	@Override
	public void close() {
		loop = null;
	}
}
