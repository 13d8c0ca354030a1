// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

public class PlayStreamingSourceEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance sound;
    private final Channel channel;

    public PlayStreamingSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
        this.engine = engine; this.sound = sound; this.channel = channel;
    }

    public SoundEngine getEngine() { return engine; }
    public SoundInstance getSound() { return sound; }
    public Channel getChannel() { return channel; }
}
