/*
 * Turns a client-side strike on the boss or one of its part entities into local feedback: a
 * per-boss white flash, a shared camera-shake pulse, a spray of impact sparks and a locally played
 * ring sound. strike records the flash start time per boss UUID and restarts the shake window.
 * Renderers then read flash and shake each frame against the same ClientEncounter clock. clear
 * empties both states.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Immediate per-boss feedback for successful player strikes. */
public final class HitFeedback {
    /**
     * Flash start time per boss UUID on the ClientEncounter clock. flash removes an entry lazily
     * once it ages out, and clear removes all of them.
     */
    private static final Map<UUID, Double> FLASH = new HashMap<>();

    /**
     * End of the shake window and its peak offset. One shake is shared by all bosses, so a new
     * strike restarts it.
     */
    private static double punchUntil;
    private static float punch;

    private HitFeedback() {}

    private static double now() {
        return ClientEncounter.clock();
    }

    public static void strike(Entity target) {
        if (!ArchitectConfig.HIT_FEEDBACK.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        ScorchedArchitectEntity boss;
        Part part;
        // A part entity maps to its parent boss and its own part. Striking the main body counts as
        // the core.
        if (target instanceof ScorchedArchitectPart p) {
            boss = p.getParent();
            part = p.part();
        } else if (target instanceof ScorchedArchitectEntity b) {
            boss = b;
            part = Part.CORE;
        } else {
            return;
        }
        // No feedback for a dormant boss, during the finale phase, or on a limb that is already
        // broken.
        if (boss.dormant() || boss.visualPhase().finale()
                || part.isLimb() && boss.isPartBroken(part)) {
            return;
        }

        double t = now();
        FLASH.put(boss.getUUID(), t);
        // Shake lasts 4 clock units from now and starts at 0.16, shrinking linearly in shake.
        punchUntil = t + 4.0;
        punch = 0.16F; // decays over the shake window

        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1.0F);
        // Sparks start where the look ray, up to 7 blocks long, meets the target's box. If the ray
        // misses, the box centre is used.
        Vec3 hit = target.getBoundingBox()
                .clip(eye, eye.add(look.scale(7.0)))
                .orElse(target.getBoundingBox().getCenter());
        RandomSource random = mc.level.getRandom();
        // Each of ten sparks gets a random horizontal spread within ±0.25, pushed against the look
        // direction by a quarter of it, and an upward speed in [0, 0.35).
        for (int i = 0; i < 10; i++) {
            mc.level.addParticle(ParticleRegistry.IMPACT_SPARK.get(), hit.x, hit.y, hit.z,
                    (random.nextDouble() - 0.5) * 0.5 - look.x * 0.25,
                    random.nextDouble() * 0.35,
                    (random.nextDouble() - 0.5) * 0.5 - look.z * 0.25);
        }
        // client-local sound, heard only by the striking player
        mc.level.playLocalSound(hit.x, hit.y, hit.z, ModContent.HIT_RING.get(),
                SoundSource.HOSTILE, 0.9F, 0.92F + random.nextFloat() * 0.18F, false);
    }

    /** Fading white-flash mix factor for this boss, or 0 when its flash expired. */
    public static float flash(ScorchedArchitectEntity boss, double clock) {
        Double t = FLASH.get(boss.getUUID());
        if (t == null) return 0.0F;
        // A negative age, with the clock behind the recorded time, also drops the entry. The fade
        // is squared: at age 3 of the 6-unit window, fade is 0.5 and the result 0.25.
        double age = clock - t;
        if (age < 0.0 || age > 6.0) {
            FLASH.remove(boss.getUUID());
            return 0.0F;
        }
        float fade = (float) (1.0 - age / 6.0);
        return fade * fade;
    }

    /** Camera-shake offset for this frame. */
    public static double shake() {
        double c = now();
        // Offset falls linearly from punch to 0 over the window: 1 unit after a strike it is 0.16
        // × 3 / 4 = 0.12.
        return c < punchUntil ? punch * (punchUntil - c) / 4.0 : 0.0;
    }

    public static void clear() {
        FLASH.clear();
        // Setting punchUntil to 0 ends any shake. punch is left as is, because shake reads it only
        // inside the window.
        punchUntil = 0.0;
    }
}
