/*
 * On every sound engine tick, pauses the mod's ArchitectMusic channels while the game is paused,
 * except while a book screen is open. When the pause ends, it unpauses only the channels it paused
 * itself. While paused in a book, each music instance is ticked here, and its channel is either
 * stopped or given a freshly computed volume. An identity set remembers the paused instances and
 * is trimmed every tick to sounds that still have a channel.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.blaze3d.audio.Channel;
import com.dorrolia.scorchedarchitect.client.ArchitectMusic;
import com.dorrolia.scorchedarchitect.client.ScoreDiagnostics;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class ScorePauseMixin {
    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;
    @Shadow private float calculateVolume(SoundInstance sound) {
        throw new AssertionError();
    }

    /**
     * Matches instances by reference, so separate sound instances are tracked apart even if equals
     * would match them.
     */
    @Unique private final Set<SoundInstance> architect$paused =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Inject(method = "tick", at = @At("HEAD"))
    private void architect$pauseBooks(boolean paused, CallbackInfo callback) {
        boolean reading = ((Object) Minecraft.getInstance().gui.screen()) instanceof BookViewScreen;
        boolean pauseAudio = paused && !reading;
        // Published each tick, paused or not, for the diagnostics code to read.
        ScoreDiagnostics.paused = pauseAudio;
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : instanceToChannel.entrySet()) {
            if (!(entry.getKey() instanceof ArchitectMusic)) {
                continue;
            }
            if (pauseAudio) {
                entry.getValue().execute(Channel::pause);
                // Pause is issued on every paused tick; adding an instance that is already in the
                // set has no effect.
                architect$paused.add(entry.getKey());
            } else if (architect$paused.remove(entry.getKey())) {
                entry.getValue().execute(Channel::unpause);
            }
            // Book reading during a pause keeps the music going: it is ticked by hand, and its
            // channel is stopped once it reports stopped, otherwise its volume is recalculated and
            // applied.
            if (paused && reading) {
                ArchitectMusic music = (ArchitectMusic) entry.getKey();
                music.tick();
                if (music.isStopped()) {
                    entry.getValue().execute(Channel::stop);
                } else {
                    float volume = calculateVolume(music);
                    entry.getValue().execute(channel -> channel.setVolume(volume));
                }
            }
        }
        // Drops instances that no longer have a channel, so finished sounds are not kept in the
        // set.
        architect$paused.retainAll(instanceToChannel.keySet());
    }
}
