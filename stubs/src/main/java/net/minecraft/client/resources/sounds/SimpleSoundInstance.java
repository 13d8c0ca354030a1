// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance, written from the mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        this(event.location(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.LINEAR,
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, false);
    }
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        this(event.location(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }
    public SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch, RandomSource random, boolean looping,
                               int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(id, source, random);
        this.volume = volume; this.pitch = pitch; this.x = x; this.y = y; this.z = z;
        this.looping = looping; this.delay = delay; this.attenuation = attenuation; this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) { return forUI(event, pitch, 0.25F); }
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }
    public static SimpleSoundInstance forMusic(SoundEvent event) {
        return new SimpleSoundInstance(event.location(), SoundSource.MUSIC, 1.0F, 1.0F, SoundInstance.createUnseededRandom(), false, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }
}
