/*
 * Runs the server-side staging of the boss's non-combat phases: the intro, the stage transitions,
 * the core-exposed window and the curse-broken finale. Each tick it notices phase changes, finds
 * the eligible players, binds them to the arena during the intro and offers each a cinematic
 * tableau until one is accepted. It then fires sounds, particles, screen shakes and network cues
 * at set phase ages. Each beat compares this tick's age with previousAge, so it fires once, when
 * the age crosses it. reset, which runs on every phase change, clears the viewers, the counters
 * and the boss's held tableaus.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AssemblyMath;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.FinaleDelivery;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.ThroneChains;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ControlPacket;
import com.dorrolia.scorchedarchitect.network.FinaleCuePacket;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class EncounterPresentation {
    private final ScorchedArchitectEntity boss;
    /**
     * UUIDs of players whose tableau was accepted in the current phase; once added, a player is
     * not offered another until reset.
     */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Null until the first tick after construction or reset, when the current phase is adopted
     * without a reset.
     */
    private Phase phase = null;
    /**
     * Phase age seen on the last tick that got past the early returns. The value -1 after a reset
     * makes every previousAge < beat test true, so a beat the age has already passed still fires
     * on the next tick unless a window such as age - beat <= 2 also applies.
     */
    private int previousAge = -1;
    /**
     * Finale cue packets dispatched since the last reset; reported only by status.
     */
    private int cuesSent;

    public String status() {
        return " viewers=" + viewers.size() + " cues=" + cuesSent + " presentationAge=" + previousAge;
    }

    public EncounterPresentation(ScorchedArchitectEntity boss) {
        this.boss = boss;
    }
    /**
     * Resets first, because reset sets phase to null, then records the new phase so the next tick
     * compares against it.
     */
    public void phaseChanged(Phase next) {
        reset();
        phase = next;
    }

    public void reset() {
        viewers.clear();
        previousAge = -1;
        cuesSent = 0;
        phase = null;
        CinematicService.releaseTableaus(boss);
    }

    public void tick() {
        Phase next = boss.encounter().phase();
        if (phase == null) {
            phase = next;
        } else if (next != phase) {
            phaseChanged(next);
        }
        boolean core = next == Phase.CORE_EXPOSED;
        // The core-exposed presentation covers only the first 180 ticks of that phase and is
        // skipped entirely for a rehearsal profile.
        if (core && (boss.rehearsalProfile() || boss.encounter().phaseTicks() >= 180)) {
            return;
        }
        // Apart from the core, only the intro, the curse-broken finale and non-combat phases with
        // a positive stage are staged. These early returns also leave previousAge unchanged.
        if (!core && next != Phase.INTRO && next != Phase.CURSE_BROKEN && (next.stage() <= 0 || next.combat())) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        int age = boss.encounter().phaseTicks();
        boolean intro = next == Phase.INTRO;
        boolean transition = next.stage() > 0 && !next.combat();
        // The core uses a fixed 180 ticks, matching the cutoff above; other phases use their own
        // duration.
        int duration = core ? 180 : next.duration;
        for (ServerPlayer p : level.players()) {
            var offset = p.position().subtract(boss.arenaAnchor());
            // Finale viewers are chosen by the boss itself; otherwise a player must pass
            // FinaleDelivery.viewer, which is given the alive and spectator flags and a nearness
            // test against the arena radius.
            boolean eligible = next == Phase.CURSE_BROKEN
                    ? boss.finaleViewer(p)
                    : FinaleDelivery.viewer(p.isAlive(), p.isSpectator(), true, false,
                            FinaleDelivery.nearby(offset.x, offset.y, offset.z, boss.arenaRadius()));
            if (!eligible) {
                continue;
            }
            // In the intro, every eligible valid player is bound to the arena on each tick.
            if (intro && EncounterDamage.valid(p)) {
                ArenaBindings.bind(boss, p);
            }
            // Tableaus are offered only until 12 ticks before the end; with duration 180 the last
            // offer is at age 167. The kind is CORE_AWAKENING for the core, the phase's own kind
            // for a transition, ASSEMBLY for the intro and REQUIEM for the finale. A player is
            // added only when tableau returns true, so a refusal is retried on the next tick.
            if (ArchitectConfig.PARTY_CINEMATICS.get() && !viewers.contains(p.getUUID()) && age < duration - 12
                    && CinematicService.tableau(boss, p, core ? CinematicKind.CORE_AWAKENING
                            : transition ? CinematicKind.forPhase(next)
                            : intro ? CinematicKind.ASSEMBLY : CinematicKind.REQUIEM, duration, age)) {
                viewers.add(p.getUUID());
            }
        }
        // Every 10 finale ticks one snapshot is built and sent to each finale viewer.
        if (next == Phase.CURSE_BROKEN && age % 10 == 0) {
            SnapshotPacket snapshot = SnapshotPacket.of(boss);
            for (ServerPlayer p : level.players()) {
                if (boss.finaleViewer(p)) {
                    ArchitectNetwork.send(p, snapshot);
                }
            }
        }
        if (core) {
            // The core gets a single shake and impact sound when its age crosses 60.
            if (previousAge < 60 && age >= 60) {
                shake(level, 0.5f, 18);
                level.playSound(null, boss.blockPosition(), ModContent.ASSEMBLY_IMPACT.get(), SoundSource.HOSTILE, 2, 0.6f);
            }
        } else if (transition) {
            if (previousAge < 4 && age >= 4) {
                // Stage 4 transitions shake harder, 0.7 against 0.35, and use soul-fire flames
                // instead of ordinary ones.
                shake(level, next.stage() == 4 ? 0.7f : 0.35f, 24);
                level.playSound(null, boss.blockPosition(), ModContent.STONE_COLLAPSE.get(), SoundSource.HOSTILE, 1.5f, 0.7f);
            }
            if (age % 8 == 0) {
                level.sendParticles(next.stage() == 4 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                        boss.getX(), boss.getY() + RigScale.world(12), boss.getZ(), 18, 5, 6, 5, 0.03);
            }
        } else if (intro) {
            // Each of the four chains breaks at its own ThroneChains tick. The age - beat > 2
            // guard drops a break that is crossed more than two ticks late, such as after a late
            // start, instead of playing it out of sync. The rupture pitch alternates between even
            // and odd hands.
            for (int hand = 0; hand < 4; hand++) {
                int beat = ThroneChains.breakTick(hand);
                if (previousAge >= beat || age < beat || age - beat > 2) {
                    continue;
                }
                CinematicMath.Point cue = ThroneChains.link(hand, 5, beat);
                var at = boss.authoredWorld(cue);
                level.playSound(null, at.x, at.y, at.z, ModContent.CHAIN_RUPTURE.get(), SoundSource.HOSTILE,
                        4, hand % 2 == 0 ? 0.88f : 1.04f);
                level.playSound(null, at.x, at.y, at.z, ModContent.STONE_COLLAPSE.get(), SoundSource.HOSTILE,
                        1.35f, 0.85f);
                level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 38,
                        1, 0.7, 1, 0.14);
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 14,
                        0.5, 0.5, 0.5, 0.04);
                shake(level, 0.34f, 12);
            }
            // Three fixed intro beats: 140 plays the snare latch, and 168 and 286 play the
            // assembly impact. 286 also has a lower pitch and a stronger shake. For example,
            // previousAge 139 with age 140 fires the latch once.
            for (int beat : new int[] {140, 168, 286}) {
                if (previousAge < beat && age >= beat && age - beat <= 2) {
                    level.playSound(null, boss.blockPosition(), beat == 140
                                    ? ModContent.SNARE_LATCH.get()
                                    : ModContent.ASSEMBLY_IMPACT.get(),
                            SoundSource.HOSTILE, 1.2f, beat == 286 ? 0.65f : 0.8f);
                    shake(level, beat == 286 ? 0.65f : 0.28f, 20);
                    level.sendParticles(ParticleTypes.LAVA,
                            boss.getX(), boss.getY() + RigScale.world(10), boss.getZ(), 24, 4, 6, 4, 0.05);
                }
            }
            // Ages 40, 50 and so on up to 130 emit reverse-portal particles at the head height
            // that AssemblyMath gives for the current age.
            if (age % 10 == 0 && age > 36 && age < 140) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        boss.getX(), boss.getY() + RigScale.world(AssemblyMath.headY(age)),
                        boss.getZ(), 12, 1.5, 6, 1.5, 0.02);
            }
        } else {
            // Only CURSE_BROKEN reaches this branch, since every other phase that passes the early
            // returns is the core, a transition or the intro. The finale regroups at 192 and forms
            // the loot platform at 628.
            if (previousAge < 192 && age >= 192) {
                CinematicService.regroupFinale(boss);
            }
            if (previousAge < 628 && age >= 628) {
                boss.formLootPlatform();
            }
            // Each cue the age crosses is sent with the boss UUID and phase start to every player
            // on the server, not only those in this level, and is also counted, shaken and logged.
            for (int cue = 0; cue < FinaleDelivery.cueCount(); cue++) {
                if (FinaleDelivery.crossed(previousAge, age, cue)) {
                    FinaleCuePacket packet = new FinaleCuePacket(boss.getUUID(), boss.phaseStart(), cue);
                    for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                        ArchitectNetwork.send(player, packet);
                    }
                    cuesSent++;
                    shake(level, 0.75f, 28);
                    ScorchedArchitectMod.LOGGER.info(
                            "Architect finale cue dispatched: boss={} cue={} age={} rehearsal={}",
                            boss.getUUID(), cue, age, boss.finaleRehearsal());
                }
            }
            // The multiples of 12 in the range 242 to 273 are 252 and 264, so this rumble plays
            // twice.
            if (age >= 242 && age < 274 && age % 12 == 0) {
                level.playSound(null, boss.blockPosition(), ModContent.STONE_COLLAPSE.get(), SoundSource.HOSTILE,
                        1, 0.72f);
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, WorldContent.RELIC_BASALT.get().defaultBlockState()),
                        boss.getX(), boss.getY() + RigScale.world(3), boss.getZ(), 28, 7, 3, 7, 0.09);
            }
            // At 274 a louder collapse sprays a wide, flat band of basalt debris at floor level.
            if (previousAge < 274 && age >= 274) {
                level.playSound(null, boss.blockPosition(), ModContent.STONE_COLLAPSE.get(), SoundSource.HOSTILE,
                        2, 0.52f);
                shake(level, 0.68f, 16);
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, WorldContent.RELIC_BASALT.get().defaultBlockState()),
                        boss.getX(), boss.getY() + 0.35, boss.getZ(), 85, 10, 0.25, 12, 0.17);
            }
            // Ash falls every 8 ticks from age 280 through 400.
            if (age > 274 && age < 404 && age % 8 == 0) {
                level.sendParticles(ParticleTypes.ASH,
                        boss.getX(), boss.getY() + 2, boss.getZ(), 18, 9, 2, 9, 0.05);
            }
            // 32400 is 180 squared, so the release message reaches players within 180 blocks of
            // the boss.
            if (previousAge < 350 && age >= 350) {
                for (ServerPlayer p : level.players()) {
                    if (p.distanceToSqr(boss) < 32400) {
                        p.sendSystemMessage(Component.translatable("message.scorchedarchitect.world_released"));
                    }
                }
                level.sendParticles(ParticleTypes.END_ROD,
                        boss.getX(), boss.getY() + 12, boss.getZ(), 50, 18, 8, 18, 0.01);
            }
        }
        // Stored only after every beat has checked it, so the next tick's crossing tests start
        // from this tick's age.
        previousAge = age;
    }

    /**
     * Sends a control packet to each player in this level within 160 blocks (25600 is 160
     * squared). The packet is centred 15 blocks above the boss and carries the given duration and
     * power.
     */
    private void shake(ServerLevel level, float power, int ticks) {
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(boss) < 25600) {
                ArchitectNetwork.send(p, new ControlPacket(boss.getUUID(), level.dimension().identifier(),
                        boss.position().add(0, 15, 0), ticks, 3, power));
            }
        }
    }
}
