/*
 * Scales creature sounds near the devouring origin while the scene runs; filter drops any sound
 * whose gain is zero or below.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.DevouringAudio;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

public final class DevouringMobAudio {
    private DevouringMobAudio() {}

    public static float gain(SoundInstance sound) {
        if (!DevouringScene.active() || sound == null || sound.isRelative()) return 1;
        SoundSource source = sound.getSource();
        // Counts as a creature sound if it is hostile, neutral, or ambient with an identifier path
        // starting with "entity.".
        boolean creature = source == SoundSource.HOSTILE || source == SoundSource.NEUTRAL
                || (source == SoundSource.AMBIENT && sound.getIdentifier().getPath().startsWith("entity."));
        // Every other sound keeps a gain of 1, so only creature sounds within 48 blocks of the
        // origin change.
        if (!creature || !DevouringScene.nearOrigin(sound.getX(), sound.getY(), sound.getZ(), 48)) return 1;
        return (float) DevouringAudio.mobGain(DevouringScene.age(0));
    }

    public static void filter(PlaySoundEvent event) { if (event.getSound() != null && gain(event.getSound()) <= 0) event.setSound(null); }
}
