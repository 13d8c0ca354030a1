// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine, written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Plays nothing aloud: each sound asked for posts NeoForge's PlaySoundEvent, and what survives is
 * kept by name (the host prints it) and counts as playing until stopped or, if not tickable, until
 * the next tick.
 */
public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final List<Identifier> played = new ArrayList<>();

    /**
     * Starts at once, with no channel limit and no volume check. Minecraft also drops a sound
     * whose computed volume is zero unless it can start silent.
     */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance result = event.getSound();
        if (result == null || !result.canPlaySound()) return;
        played.add(result.getIdentifier());
        if (played.size() > 256) played.remove(0);
        Channel channel = new Channel();
        channel.play();
        instanceToChannel.put(result, new ChannelAccess.ChannelHandle(channel));
        // Picks streaming by category. NeoForge posts this event for sounds marked to stream, and
        // posts PlaySoundSourceEvent for the others, which never happens here.
        if (result.getSource() == SoundSource.MUSIC || result.getSource() == SoundSource.RECORDS)
            NeoForge.EVENT_BUS.post(new PlayStreamingSourceEvent(this, result, channel));
    }

    public boolean isActive(SoundInstance sound) { return instanceToChannel.containsKey(sound); }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.release();
    }

    public void stop(Identifier id, SoundSource source) {
        instanceToChannel.entrySet().removeIf(e -> {
            boolean match = (id == null || id.equals(e.getKey().getIdentifier())) && (source == null || source == e.getKey().getSource());
            if (match) e.getValue().release();
            return match;
        });
    }

    public void stopAll() { instanceToChannel.values().forEach(ChannelAccess.ChannelHandle::release); instanceToChannel.clear(); }

    /** A sound's volume: its own times its category's setting. */
    private float calculateVolume(SoundInstance sound) {
        return Math.max(0F, Math.min(1F, sound.getVolume()
            * net.minecraft.client.Minecraft.getInstance().options.getSoundSourceVolume(sound.getSource())));
    }

    public void updateCategoryVolume(SoundSource category, float volume) {
        // Writes the setting into the options; Minecraft's engine only reapplies the setting to
        // the listener and the playing channels.
        net.minecraft.client.Minecraft.getInstance().options.setSoundCategoryVolume(category, volume);
    }

    public void tick(boolean paused) {
        if (!paused) tickInGameSound();
    }

    private void tickInGameSound() {
        instanceToChannel.entrySet().removeIf(e -> {
            SoundInstance sound = e.getKey();
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (!tickable.isStopped()) return false;
            } else if (sound.isLooping()) {
                return false;
            }
            e.getValue().release();
            return true;
        });
    }

    /** Names of the sounds played since the host last took them. */
    public List<Identifier> drainPlayed() {
        List<Identifier> out = new ArrayList<>(played);
        played.clear();
        return out;
    }
    public Map<SoundInstance, ChannelAccess.ChannelHandle> playing() { return Collections.unmodifiableMap(instanceToChannel); }
}
