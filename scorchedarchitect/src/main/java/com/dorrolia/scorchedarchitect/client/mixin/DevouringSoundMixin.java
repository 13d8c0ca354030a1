/*
 * Lowers the volume of playing sounds by a per-sound gain while a devouring scene is active, and
 * restores them afterwards. After each in-game sound tick and each category volume change, every
 * playing instance is checked. A gain below 1 sets its channel to the normal volume times the gain
 * and marks it ducked. A previously ducked sound is reset to its normal volume once its gain is no
 * longer below 1.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.DevouringMobAudio;
import com.dorrolia.scorchedarchitect.client.DevouringScene;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class DevouringSoundMixin {
    @Shadow @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Shadow
    private float calculateVolume(SoundInstance sound) {
        throw new AssertionError();
    }

    /**
     * Identity comparison tracks each SoundInstance object separately, even if equals would match
     * two of them.
     */
    @Unique
    private final Set<SoundInstance> architect$ducked =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Inject(method = "tickInGameSound", at = @At("TAIL"))
    private void architect$mix(CallbackInfo info) {
        architect$apply();
    }

    /**
     * Re-applying here layers the gain onto whatever volume the category change just set.
     */
    @Inject(method = "updateCategoryVolume", at = @At("TAIL"))
    private void architect$settings(SoundSource category, float volume, CallbackInfo info) {
        architect$apply();
    }

    @Unique
    private void architect$apply() {
        // Exits early only when no scene is active and nothing is still ducked, so passes keep
        // running after a scene ends until every ducked sound is restored.
        if (!DevouringScene.active() && architect$ducked.isEmpty()) return;
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : instanceToChannel.entrySet()) {
            SoundInstance sound = entry.getKey();
            float gain = DevouringMobAudio.gain(sound);
            // Skips sounds at full gain that were never ducked; the negated comparison also treats
            // a NaN gain as full gain.
            if (!(gain < 1f) && !architect$ducked.contains(sound)) continue;
            // For example, a computed volume of 0.8 with a gain of 0.25 sets the channel to 0.2,
            // while a gain of 1 restores exactly 0.8.
            float volume = calculateVolume(sound) * gain;
            entry.getValue().execute(channel -> channel.setVolume(volume));
            if (gain < 1f) architect$ducked.add(sound);
            else architect$ducked.remove(sound);
        }
        // Drops instances that are no longer playing, so the set does not grow and can empty out
        // to allow the early exit again.
        architect$ducked.retainAll(instanceToChannel.keySet());
    }
}
