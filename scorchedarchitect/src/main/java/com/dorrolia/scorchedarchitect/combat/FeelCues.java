/*
 * Turns the boss's attack beats and state changes into sounds, spark particles and camera-shake
 * packets. tick is called with the current attack, its timing and age. It fires a one-off leap cue
 * when the windup ends, then plays cues for each beat event by kind, picking a hand through
 * intactHand or SweepMotion.limbFor. The other cue methods play at fixed heights above the boss or
 * at a given point. Every sound goes through play on the hostile channel, and every shake goes
 * through shake, which scales strength by each player's distance.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.BeatCues;
import com.dorrolia.scorchedarchitect.core.Choreography;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.SweepMotion;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ControlPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Sound, particle and camera-shake cues for the boss's attacks and state changes. */
public final class FeelCues {

    private static float pitch(Attack a) {
        // The pitch is keyed by the choreography's body kind: heavy slams and heaves sound lower,
        // while lunges and spins sound higher. Blade attacks ignore it.
        return switch (Choreography.of(a).body()) {
            case SLAM -> 0.82f;
            case HEAVE -> 0.76f;
            case ARCH -> 0.96f;
            case LUNGE -> 1.06f;
            case SPIN -> 1.12f;
            default -> 1.0f;
        };
    }

    /** First unbroken hand, trying the preferred one, its pair, then the matching lower hands; -1 if none. */
    private static int intactHand(ScorchedArchitectEntity boss, int preferred) {
        // Candidates are the preferred hand, its pair by flipping the low bit, then each of those
        // plus two. Preferred 0 gives 0,1,2,3, preferred 1 gives 1,0,3,2, and preferred 3 gives
        // 3,2,5,4.
        int[] order = new int[]{preferred, preferred ^ 1, preferred + 2, (preferred ^ 1) + 2};
        for (int hand : order) {
            // The range check drops out-of-range candidates such as 5 and 4. Hand h is checked as
            // Part ordinal h+1.
            if (hand >= 0 && hand < 4 && !boss.isPartBroken(Part.values()[hand + 1])) return hand;
        }
        return -1;
    }

    /** Plays the cues for the attack's beats at this age. */
    public static void tick(ScorchedArchitectEntity boss, Attack a, Attack.Timing t, int age) {
        ServerLevel level = (ServerLevel) boss.level();

        // The leap has no beat cues of its own; its cue fires when the windup ends.
        if (a == Attack.COLOSSUS_LEAP && age == t.windup()) {
            Vec3 descent = boss.position().add(0.0, RigScale.world(6.0), 0.0);
            play(level, descent, ModContent.SNAP_WHOOSH.get(), 2.4f, 0.55f);
            play(level, descent, ModContent.HANG_RUMBLE.get(), 1.6f, 0.7f);
            shake(boss, descent, 0.28f);
            level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), descent.x, boss.arenaAnchor().y + 0.3, descent.z,
                    30, 5.0, 0.3, 5.0, 0.25);
        }

        // Several beat events can fall on the same age, and each one is handled on its own.
        for (BeatCues.Event event : BeatCues.at(a, t, age)) {
            Choreography.Script script = Choreography.of(a);
            boolean blade = SwordAction.main(a);

            switch (event.cue()) {
                case HANG -> {
                    Vec3 core = boss.position().add(0.0, RigScale.world(12.0), 0.0);
                    // Volume grows with the script weight: weight 1 gives 1.5. Blade attacks keep
                    // pitch 1, and all others use the body pitch.
                    play(level, core, blade ? ModContent.BLADE_HANG.get()
                            : ModContent.HANG_RUMBLE.get(), 0.9f + (float) (0.6 * script.weight()),
                            blade ? 1f : pitch(a));
                }
                case COMMIT -> {
                    // The horizon sweep picks its limb from the beat and the broken-part mask;
                    // every other attack falls back through intactHand.
                    int hand = a == Attack.HORIZON_SWEEP ? SweepMotion.limbFor(event.beat(), boss.encounter().brokenMask()) : intactHand(boss, event.hand());
                    // With no usable limb, continue skips only this event, and later events at the
                    // same age still play.
                    if (hand < 0) continue;
                    Vec3 arm = boss.handMuzzle(hand, 0f);
                    play(level, arm, blade ? ModContent.BLADE_CUT.get() : ModContent.SNAP_WHOOSH.get(),
                            1.3f, blade ? 0.95f + (event.beat() % 2) * 0.1f : pitch(a));
                    if (a == Attack.ECLIPSE_LANCE) {
                        play(level, boss.coreStrikePoint(), ModContent.BEAM_FIRE.get(), 2.2f, 1.0f);
                    }
                    if (a == Attack.SOLAR_COLLAPSE) {
                        Vec3 source = boss.coreStrikePoint();
                        play(level, source, ModContent.BEAM_FIRE.get(), 2.8f, 0.72f);
                        play(level, source, ModContent.SLAM_THUD.get(), 2.2f, 0.6f);
                        shake(boss, source, 0.55f);
                        level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), source.x, source.y, source.z,
                                60, 6.0, 4.0, 6.0, 0.4);
                    }
                    // These two shakes are separate, so an attack that matches both sends two
                    // packets to each player.
                    if (a == Attack.HORIZON_SWEEP) shake(boss, arm, 0.16f);
                    if (blade) shake(boss, arm, 0.14f);
                }
                case CONTACT -> {
                    int hand = intactHand(boss, event.hand());
                    if (hand < 0) continue;
                    Vec3 tip = boss.handMuzzle(hand, 0f);
                    if (BeatCues.slam(a)) {
                        // The impact is projected straight down from the hand tip onto the arena
                        // anchor's height.
                        Vec3 floor = new Vec3(tip.x, boss.arenaAnchor().y, tip.z);
                        play(level, floor, ModContent.SLAM_THUD.get(), 2.4f, pitch(a));
                        level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), floor.x, floor.y + 0.3,
                                floor.z, 18, 1.6, 0.2, 1.6, 0.2);
                        shake(boss, floor, script.body() == Choreography.Body.SLAM ? 0.34f : 0.26f);
                    } else if (blade) {
                        shake(boss, tip, 0.18f);
                    }
                }
            }
        }
    }

    /** Snap cue on a grabbed victim. */
    public static void grabSnap(ScorchedArchitectEntity boss, LivingEntity victim) {
        ServerLevel level = (ServerLevel) boss.level();
        play(level, victim.position(), ModContent.GRAB_SNAP.get(), 1.8f, 1.0f);
        shake(boss, victim.position(), 0.2f);
    }

    /** Stagger break cue with sparks around the body. */
    public static void staggerBreak(ScorchedArchitectEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        Vec3 core = boss.position().add(0.0, RigScale.world(10.5), 0.0);
        play(level, core, ModContent.STAGGER_BREAK.get(), 2.6f, 1.0f);
        shake(boss, core, 0.55f);
        level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), core.x, core.y, core.z, 48, 4.0, 5.0, 4.0, 0.3);
    }

    public static void staggerRecover(ScorchedArchitectEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        Vec3 eye = boss.position().add(0.0, RigScale.world(12.0), 0.0);
        play(level, eye, ModContent.STAGGER_RECOVER.get(), 2.4f, 1.0f);
        shake(boss, boss.position(), 0.3f);
    }

    /** Roar cue with sparks at the eye. */
    public static void rageRoar(ScorchedArchitectEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        Vec3 at = boss.position().add(0.0, RigScale.world(14.0), 0.0);
        play(level, at, ModContent.RAGE_ROAR.get(), 3.0f, 0.96f);
        shake(boss, at, 0.5f);
        Vec3 eye = boss.position().add(0.0, RigScale.world(18.6), 0.0);
        level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), eye.x, eye.y, eye.z, 40, 2.5, 2.5, 2.5, 0.35);
    }

    /** Blade hit cue with a slightly varied pitch. */
    public static void bladeBite(ScorchedArchitectEntity boss, Vec3 at) {
        ServerLevel level = (ServerLevel) boss.level();
        // The random pitch ranges from 0.92 to just under 1.08.
        play(level, at, ModContent.BLADE_BITE.get(), 2.2f, 0.92f + boss.getRandom().nextFloat() * 0.16f);
        shake(boss, at, 0.22f);
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound,
                              float volume, float pitch) {
        // A null player makes the level send the sound to nearby players, with none left out.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ---- CAMERA SHAKE ------------------------------------------------------

    /** Sends camera shake to active players, weaker with distance from the source. */
    static void shake(ScorchedArchitectEntity boss, Vec3 at, float strength) {
        ServerLevel level = (ServerLevel) boss.level();
        // Only players in the combat's active set get shake, however close other players stand.
        for (ServerPlayer player : boss.combat().activePlayers()) {
            double range = player.position().distanceTo(at);
            // Full strength reaches 10 blocks, then falls linearly to a 0.2 floor at 54.8 blocks.
            // At 38 blocks the falloff is 1 - 28/56 = 0.5.
            float falloff = (float) Math.max(0.20, Math.min(1.0, 1.0 - (range - 10.0) / 56.0));
            // The packet carries the boss UUID, the dimension, the source point and the scaled
            // strength.
            ArchitectNetwork.send(player, new ControlPacket(boss.getUUID(),
                    level.dimension().identifier(), at, 10, 3, strength * falloff));
        }
    }

    private FeelCues() { }
}
