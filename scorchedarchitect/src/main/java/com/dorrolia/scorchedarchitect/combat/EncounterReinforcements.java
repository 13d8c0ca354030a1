/*
 * Spawns waves of cinder sentinels during the boss's combat stages 0 to 3. Waves start at phase
 * age 120 and repeat at the stage's interval. Each wave tops owned sentinels up toward six, adding
 * at most four, and places each new one near an active player, spread around a ring in the arena.
 * Spots with no safe position found are skipped.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PressureRamp;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

public final class EncounterReinforcements {
    private EncounterReinforcements() {
    }

    public static void tick(ScorchedArchitectEntity boss) {
        Phase phase = boss.encounter().phase();
        int age = boss.encounter().phaseTicks();
        // A wave needs a combat phase in stages 0 to 3 and a boss that is not retaliating. The age
        // must also sit on the interval grid from 120, so an interval of 200 gives waves at 120,
        // 320, 520 and so on.
        if (!phase.combat() || phase.stage() < 0 || phase.stage() > 3 || boss.retaliating() || age < 120
                || ((age - 120) % PressureRamp.reinforcementInterval(phase.stage())) != 0) {
            return;
        }
        List<ServerPlayer> players = boss.combat().activePlayers();
        if (players.isEmpty()) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        // Counts only sentinels owned by this boss inside its bounding box grown by 110 blocks.
        int count = level.getEntitiesOfClass(CinderSentinelEntity.class, boss.getBoundingBox().inflate(110),
                e -> e.ownedBy(boss.getUUID())).size();
        if (count >= 6) {
            return;
        }
        if (ArchitectConfig.ATTACK_HINTS.get()) {
            for (ServerPlayer p : players) {
                p.sendOverlayMessage(Component.literal(
                        "THE ASHEN GUARD — break their ranks. The shield bearer withstands five full strikes."));
            }
        }
        // Adds up to four, never past six in total; with four already alive it adds two.
        for (int i = 0; i < Math.min(4, 6 - count); i++) {
            // Players are assigned round-robin, so one player receives the whole wave.
            ServerPlayer player = players.get(i % players.size());
            var delta = player.position().subtract(boss.arenaAnchor());
            // Aims from the arena anchor toward the player and fans the wave out. Offsets for i =
            // 0 to 3 are -0.63, -0.21, 0.21 and 0.63 radians.
            double angle = Math.atan2(delta.z, delta.x) + (i - 1.5) * 0.42;
            // Seven blocks beyond the player's distance, capped at arenaRadius - 5 and floored at
            // 12. The floor wins when the arena is small.
            double r = Math.max(12, Math.min(boss.arenaRadius() - 5, delta.horizontalDistance() + 7));
            var spot = boss.arenaAnchor().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
            // A spot with no safe position is skipped, so a wave can spawn fewer than planned.
            Optional<Vec3> safe = SafePositions.findReturn(player, spot, boss.arenaAnchor());
            if (safe.isEmpty()) {
                continue;
            }
            CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().create(level, EntitySpawnReason.TRIGGERED);
            if (npc != null) {
                npc.setPos(safe.get());
                // Binds the sentinel to the boss with its index within the wave.
                npc.bind(boss, i);
                level.addFreshEntity(npc);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        npc.getX(), npc.getY() + 1, npc.getZ(), 24, 0.6, 1, 0.6, 0.02);
            }
        }
    }

}
