// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance, written from the mod's callers.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();
    Sound getSound();

    default boolean canStartSilent() { return false; }
    default boolean canPlaySound() { return true; }

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.getStream(sound.getPath(), looping);
    }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE, LINEAR }
}
