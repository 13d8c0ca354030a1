/*
 * Runs the boss's retaliation sequence. start cancels the current attack, releases player-control
 * and cinematic ownership, and records the game tick the sequence begins on. It then picks
 * victims, faces the first eligible one, and opens a RETALIATION cinematic for each victim still
 * present. tick then plays fixed sounds, messages and particles at set ages after that tick, sends
 * snapshots every 10 ticks and calls stop at age 360.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.event.CommandOrigin;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Server owner for the bounded retaliation sequence. */
public final class RetaliationController {
    private final ScorchedArchitectEntity boss;
    /**
     * The game tick the sequence began on, or -1 when idle. tick measures age from it.
     */
    private long start = -1L;

    public RetaliationController(ScorchedArchitectEntity boss) { this.boss = boss; }

    public boolean start(CommandOrigin.Origin origin, ServerPlayer testActor, boolean test) {
        // Refuses to start while already retaliating, during a finale phase, or off the server.
        if (boss.retaliating() || boss.encounter().phase().finale()
                || !(boss.level() instanceof ServerLevel level)) return false;
        boss.combat().cancelAttack(60);
        PlayerControlService.releaseOwner(boss);
        CinematicService.releaseOwner(boss);
        start = level.getGameTime();
        boss.setRetaliating(true, start);
        List<ServerPlayer> victims;
        // Victims are chosen in this order: a test actor alone; otherwise the non-system origin's
        // player, or nobody if that player is offline; otherwise every online player.
        if (testActor != null) victims = List.of(testActor);
        else if (origin != null && !origin.system() && origin.player() != null) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(origin.player());
            victims = p == null ? List.of() : List.of(p);
        } else victims = List.copyOf(level.getServer().getPlayerList().getPlayers());
        level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(test
                ? "[Architect / rehearsal] ERROR 0xA17 — deletion rejected. Nonlethal preview."
                : "[Architect] ERROR 0xA17 — deletion rejected. YOUR AUTHORITY ENDS HERE.")
                .withStyle(ChatFormatting.RED), false);
        // The first eligible victim sets the boss's facing and capture point.
        victims.stream().filter(victim -> victim.level() == boss.level()
                && victim.isAlive() && !victim.isSpectator()).findFirst().ifPresent(victim -> {
            // The atan2 angle in the XZ plane is converted to degrees and shifted by -90, so the
            // boss turns toward the victim.
            float yaw = (float)(Math.toDegrees(Math.atan2(victim.getZ() - boss.getZ(),
                    victim.getX() - boss.getX())) - 90.0);
            boss.face(yaw); boss.setCapture(0, victim.position());
        });
        // Disconnected, dead and spectating victims get no cinematic. The last argument passes
        // !test, so a rehearsal begins it with false.
        for (ServerPlayer p : victims) if (p.isAlive() && !p.isSpectator()
                && !p.hasDisconnected()) CinematicService.begin(boss, p,
                        CinematicKind.RETALIATION, 0, !test);
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        return true;
    }

    public void tick() {
        if (!boss.retaliating()) return;
        ServerLevel level = (ServerLevel) boss.level();
        // Ages run from 0 at the start tick. The events fire at 1, 88, 186 and 332, and the
        // sequence ends at 360.
        long age = level.getGameTime() - start;
        if (age == 1 || age == 88 || age == 186 || age == 332) {
            SoundEvent sound = age == 1 ? ModContent.WARNING.get()
                    : ModContent.AUTHORITY_FRACTURE.get();
            level.playSound(null, boss.blockPosition(), sound, SoundSource.HOSTILE, 2.3F,
                    age == 332 ? .7F : 1.0F);
        }
        if (age == 88) level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                "[Architect] THE COMMAND DID NOT FAIL. IT WAS REFUSED.")
                .withStyle(ChatFormatting.DARK_RED), false);
        if (age == 332) level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                boss.getX(), boss.getY()+17, boss.getZ(), 3, 4, 4, 4, 0);
        // Every 10 ticks, flames and a fresh snapshot keep tracking clients in sync with the
        // sequence.
        if (age % 10 == 0) {
            level.sendParticles(ParticleTypes.FLAME, boss.getX(), boss.getY()+12,
                    boss.getZ(), 12, 8, 10, 8, .01);
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
        if (age >= 360) stop();
    }

    /**
     * Also called from tick at age 360. It releases the cinematics and resets start to -1, so a
     * later start begins from a fresh tick.
     */
    public void stop() {
        CinematicService.releaseOwner(boss);
        boss.setRetaliating(false, 0);
        start = -1L;
    }
}
