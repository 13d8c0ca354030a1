// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager, written from the mod's callers.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Only plays what it is given; Minecraft's manager also picks music itself each tick.
     */
    public void startPlaying(SoundEvent music) {
        stopPlaying();
        currentMusic = SimpleSoundInstance.forMusic(music);
        minecraft.getSoundManager().play(currentMusic);
    }
    public void stopPlaying() {
        if (currentMusic != null) { minecraft.getSoundManager().stop(currentMusic); currentMusic = null; }
    }
    public boolean isPlayingMusic() { return currentMusic != null && minecraft.getSoundManager().isActive(currentMusic); }
}
