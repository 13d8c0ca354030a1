// Stand-in for Minecraft's net.minecraft.client.sounds.SoundBufferLibrary, written from the mod's callers.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import javax.sound.sampled.AudioFormat;
import net.minecraft.resources.Identifier;

/** Opens sound files as streams; with no decoder here a stream yields silence of the file's length. */
public class SoundBufferLibrary {
    private final net.minecraft.server.packs.resources.ResourceProvider resources;

    public SoundBufferLibrary(net.minecraft.server.packs.resources.ResourceProvider resources) { this.resources = resources; }

    /**
     * The looping flag is ignored, so the silence always ends; Minecraft wraps a looping stream so
     * it restarts from the beginning.
     */
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            int length = 0;
            if (resources != null) {
                try (InputStream in = resources.open(location)) { length = in.readAllBytes().length; }
                catch (IOException e) { throw new java.util.concurrent.CompletionException(e); }
            }
            return new Silence(length);
        });
    }

    private static final class Silence implements AudioStream {
        private int left;
        Silence(int length) { this.left = length; }
        @Override public AudioFormat getFormat() { return new AudioFormat(44100F, 16, 1, true, false); }
        @Override public ByteBuffer read(int size) {
            int n = Math.max(0, Math.min(size, left));
            left -= n;
            return ByteBuffer.allocate(n);
        }
        @Override public void close() {}
    }
}
