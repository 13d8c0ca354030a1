/*
 * Tracks Sovereign resonance charges, capped at three, in a player's persistent data during the
 * Architect fight. Throttled melee hits and timed guards both call reward, which adds a charge for
 * blade or full-set users and grants short effects to full-set wearers; consume spends one charge.
 * attunement scales damage dealt to the boss by Sovereign gear. beginGuard opens a short window
 * that guard checks when damage arrives, so it must run before the hit to reduce it.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public final class EncounterEquipment {
    private EncounterEquipment() {}

    private static final String KEY = "ArchitectResonance";

    /**
     * Returns 1, meaning no scaling, for a vanilla-profile boss or a non-player source. The
     * configured multiplier applies only to a direct hit from a player holding the blade or to a
     * non-hostile bolt.
     */
    public static double attunement(ScorchedArchitectEntity boss, DamageSource source) {
        if (boss.vanillaProfile() || !(source.getEntity() instanceof ServerPlayer player)) return 1;
        boolean melee = source.getDirectEntity() == player && player.getMainHandItem().getItem() instanceof SovereignBladeItem;
        boolean bolt = source.getDirectEntity() instanceof ArchitectBoltEntity b && !b.hostile();
        return !melee && !bolt ? 1 : ArchitectConfig.GEAR_ATTUNEMENT.get();
    }

    /**
     * Clamps the stored count to 0–3, whatever value was written.
     */
    public static int charges(Player p) {
        return Math.max(0, Math.min(3, p.getPersistentData().getIntOr(KEY, 0)));
    }

    /**
     * Does nothing unless the player holds the blade or wears the full armor set.
     */
    public static void reward(ServerPlayer p) {
        if (!(p.getMainHandItem().getItem() instanceof SovereignBladeItem) && !SovereignArmorItem.fullSet(p)) return;
        int count = Math.min(3, charges(p) + 1);
        p.getPersistentData().putInt(KEY, count);
        p.sendOverlayMessage(Component.literal("SOVEREIGN RESONANCE  " + count + " / 3 \u2014 charged blade releases a ranged crescent"));
        if (SovereignArmorItem.fullSet(p)) {
            grantUnlessStronger(p, MobEffects.SPEED, 60);
            grantUnlessStronger(p, MobEffects.ABSORPTION, 60);
        }
    }

    /**
     * Applies only when the effect is absent, or is amplifier 0 with less time left; any stronger
     * or longer effect is kept.
     */
    private static void grantUnlessStronger(ServerPlayer p, Holder<MobEffect> effect, int ticks) {
        MobEffectInstance old = p.getEffect(effect);
        if (old == null || old.getAmplifier() == 0 && old.getDuration() < ticks)
            p.addEffect(new MobEffectInstance(effect, ticks, 0, false, false));
    }

    /**
     * Grants at most one reward per 30 game ticks. A stored time later than now also resets the
     * timer, so a stale timestamp cannot block rewards.
     */
    public static void meleeHit(ServerPlayer p) {
        if (!(p.getMainHandItem().getItem() instanceof SovereignBladeItem)) return;
        long now = p.level().getGameTime();
        CompoundTag t = p.getPersistentData();
        if (!t.contains("ArchitectResonanceAt") || now - t.getLongOr("ArchitectResonanceAt", 0) >= 30 || now < t.getLongOr("ArchitectResonanceAt", 0)) {
            t.putLong("ArchitectResonanceAt", now);
            reward(p);
        }
    }

    public static boolean consume(Player p) {
        int n = charges(p);
        if (n == 0) return false;
        p.getPersistentData().putInt(KEY, n - 1);
        return true;
    }

    /**
     * Opens a 12-tick guard window with a 100-tick cooldown counted from its start; returns false
     * while the cooldown runs.
     */
    public static boolean beginGuard(Player p) {
        long now = p.level().getGameTime();
        CompoundTag t = p.getPersistentData();
        if (t.getLongOr("ArchitectGuardReady", 0) > now) return false;
        t.putLong("ArchitectGuardUntil", now + 12);
        t.putLong("ArchitectGuardReady", now + 100);
        p.sendOverlayMessage(Component.literal("COUNTERSEAL \u2014 time the incoming impact"));
        return true;
    }

    /**
     * The first hit inside the window clears it, so later hits take full damage. The blade must
     * still be in hand, and the blow is cut to 35%, so 10 damage becomes 3.5.
     */
    public static float guard(ServerPlayer p, float amount) {
        CompoundTag t = p.getPersistentData();
        long now = p.level().getGameTime();
        if (p.getMainHandItem().getItem() instanceof SovereignBladeItem && t.getLongOr("ArchitectGuardUntil", 0) > now) {
            t.remove("ArchitectGuardUntil");
            reward(p);
            p.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1, p.getZ(), 24, 0.7, 0.7, 0.7, 0.03);
            return amount * 0.35F;
        }
        return amount;
    }
}
