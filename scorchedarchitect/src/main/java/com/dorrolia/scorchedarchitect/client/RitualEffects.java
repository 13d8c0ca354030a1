/*
 * Spawns particles around nearby players who are using a SolarSystemItem and gives the local
 * player's camera a shake strength from the same use progress. Both measure progress as ticks used
 * divided by the item's use duration and shape it with MotionCurves.ease.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

/** Purely visual companions to ritual input. None of these writes gameplay state. */
public final class RitualEffects {
    private RitualEffects() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Returns early with no level or player, or while the game is paused.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;

        for (AbstractClientPlayer player : mc.level.players()) {
            // Players beyond 80 blocks are skipped, compared squared to avoid a square root.
            if (player.distanceToSqr(mc.player) > 80.0 * 80.0) continue;
            if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof SolarSystemItem item)) continue;

            double ticks = player.getTicksUsingItem();
            double duration = item.getUseDuration(player.getUseItem());
            double r = ticks / duration;
            Vec3 look = player.getLookAngle();
            Vec3 side = look.cross(new Vec3(0, 1, 0));
            // Looking straight up or down makes the cross product nearly zero, so a fixed side
            // axis replaces it.
            if (side.lengthSqr() < 1.0E-3) side = new Vec3(1, 0, 0);
            else side = side.normalize();
            Vec3 up = side.cross(look).normalize();
            // The orbit centre sits 1.05 ahead of the eyes and 0.23 below the look line.
            Vec3 center = player.getEyePosition().add(look.scale(1.05)).add(up.scale(-0.23));

            // The three phases reach an ease argument of 1 at progress 0.22, 0.84 and 1.0.
            double intake = MotionCurves.ease(r / 0.22);
            double tighten = MotionCurves.ease((r - 0.50) / 0.34);
            double release = MotionCurves.ease((r - 0.88) / 0.12);
            // With all three eased terms at 1 the radius is 0.68 × 0.18 + 0.5 = 0.6224.
            double radius = (0.15 + 0.53 * intake) * (1.0 - 0.82 * tighten) + 0.50 * release;
            for (int orbit = 0; orbit < 2; orbit++) {
                int particles = 1;
                for (int i = 0; i < particles; i++) {
                    // Steady spin plus an r-cubed term that speeds the orbit late in the use; the
                    // second orbit starts π/3 ahead.
                    double angle = ticks * 0.085 + duration * 0.13 * r * r * r / 3.0
                            + i * Math.PI * 2.0 / 3.0 + orbit * Math.PI / 3.0;
                    // The orbits tilt opposite ways toward the look direction and flatten into one
                    // plane as tighten grows.
                    double tilt = (orbit == 0 ? -0.55 : 0.55) * (1.0 - tighten);
                    Vec3 tiltedUp = up.scale(Math.cos(tilt)).add(look.scale(Math.sin(tilt)));
                    Vec3 offset = side.scale(Math.cos(angle) * radius).add(tiltedUp.scale(Math.sin(angle) * radius));
                    Vec3 pos = center.add(offset);
                    // Particles are pulled inward while tightening and pushed outward once release
                    // passes 0.1.
                    Vec3 velocity = offset.scale(release > 0.1 ? 0.07 * release : -0.045 * tighten);
                    if (ticks % 3 == 0) {
                        mc.level.addParticle(item.isScorched() ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.SMALL_FLAME,
                                pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
                    }
                }
            }
            if (r > 0.55 && ticks % 4 == 0) {
                mc.level.addParticle(ParticleTypes.END_ROD, center.x, center.y, center.z, 0.0, 0.005, 0.0);
            }
            // A ring burst on one exact tick: duration 50 fires at tick 44.
            if (ticks == (int) (duration * 0.88)) {
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4.0;
                    Vec3 p = side.scale(Math.cos(angle) * 0.055).add(up.scale(Math.sin(angle) * 0.055));
                    mc.level.addParticle(ParticleTypes.SMALL_FLAME, center.x, center.y, center.z, p.x, p.y, p.z);
                }
            }
        }
    }

    /** Camera shake strength while the local player is using the item. */
    public static double shake() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.isUsingItem() || !(player.getUseItem().getItem() instanceof SolarSystemItem item)) return 0.0;
        double r = player.getTicksUsingItem() / (double) item.getUseDuration(player.getUseItem());
        // Ramps up over progress 0.65 to 0.85 and fades over 0.90 to 1.0, peaking at 0.025.
        return 0.025 * MotionCurves.ease((r - 0.65) / 0.20) * (1.0 - MotionCurves.ease((r - 0.90) / 0.10));
    }
}
