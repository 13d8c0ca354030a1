// Stand-in for Minecraft's net.minecraft.client.sounds.ChannelAccess, written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.function.Consumer;
import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    /** A handle on one playing channel. */
    public static class ChannelHandle {
        private final Channel channel;
        private boolean stopped;

        public ChannelHandle(Channel channel) { this.channel = channel; }

        public void execute(Consumer<Channel> task) { if (!stopped) task.accept(channel); }
        public boolean isStopped() { return stopped; }
        public void release() { stopped = true; channel.stop(); }
    }
}
