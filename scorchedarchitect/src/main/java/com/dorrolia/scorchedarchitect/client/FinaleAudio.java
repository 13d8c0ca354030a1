/*
 * Plays the finale sound cues on the client, each cue at most once per owner, start and cue
 * number. Server packets go through `accept`, which drops cue 2 while the owner's requiem
 * cinematic or finale phase is shown locally. `visibleExplosion` submits cue 2 directly. Both
 * paths share the `HEARD` set, so a packet and a local trigger for the same key produce one sound.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.FinaleDelivery;
import com.dorrolia.scorchedarchitect.network.FinaleCuePacket;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class FinaleAudio {
    private record Key(java.util.UUID owner, long start, int cue) {}
    /**
     * Insertion order lets `play` evict the oldest keys first once the set passes 192 entries.
     */
    private static final Set<Key> HEARD = new LinkedHashSet<>();

    private FinaleAudio() {}

    private static final class Shriek extends AbstractSoundInstance {
        Shriek(int cue) {
            // Cue 0 is the death roar and cue 1 the nova drop; any other cue plays the nova blast.
            super(cue == 0 ? ModContent.DEATH_ROAR.get()
                    : cue == 1 ? ModContent.NOVA_DROP.get() : ModContent.NOVA_BLAST.get(),
                    SoundSource.HOSTILE, RandomSource.create());
            volume = cue == 0 ? 0.85F : 0.95F;
            pitch = FinaleDelivery.cuePitch(cue);
            // Played at the listener without distance attenuation.
            looping = false;
            delay = 0;
            relative = true;
            attenuation = Attenuation.NONE;
            x = 0; y = 0; z = 0;
        }
    }

    public static void accept(FinaleCuePacket packet) {
        var minecraft = Minecraft.getInstance();
        if (!packet.sane() || minecraft.getConnection() == null) return;
        var entry = ClientEncounter.primary();
        // Cue 2 is skipped while the owner's requiem cinematic or finale phase is shown locally.
        if (packet.cue() == 2 && (packet.owner().equals(CinematicCamera.owner())
                && CinematicCamera.kind() == CinematicKind.REQUIEM
                || entry != null && entry.packet().entityUuid().equals(packet.owner())
                && entry.packet().phase().finale())) return;
        play(packet);
    }

    /**
     * Bypasses the cue-2 check in `accept`, yet is still deduplicated against packets with the
     * same owner and start.
     */
    public static void visibleExplosion(java.util.UUID owner, long start) {
        play(new FinaleCuePacket(owner, start, 2));
    }

    private static void play(FinaleCuePacket packet) {
        var minecraft = Minecraft.getInstance();
        // A repeated key returns here before logging or playback.
        if (!HEARD.add(new Key(packet.owner(), packet.start(), packet.cue()))) return;
        while (HEARD.size() > 192) HEARD.remove(HEARD.iterator().next());
        float master = minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
        float hostile = minecraft.options.getSoundSourceVolume(SoundSource.HOSTILE);
        ScorchedArchitectMod.LOGGER.info(
                "Architect finale cue: owner={} cue={} master={} hostile={}",
                packet.owner(), packet.cue(), master, hostile);
        minecraft.getSoundManager().play(new Shriek(packet.cue()));
    }
    public static void clear() { HEARD.clear(); }
}
