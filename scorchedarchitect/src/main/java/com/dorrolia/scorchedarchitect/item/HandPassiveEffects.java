/*
 * Keeps up to sixteen utility effects on a player as covers: amplifier-4, ambient, particle-free,
 * icon-free instances lasting 600 ticks. tick walks every utility index and reconciles the
 * persisted "HandPassiveOwned" mask with per-player leases held in memory. It then removes covers
 * whose utility is off (restoring whatever they replaced), refreshes covers that run low, and adds
 * missing ones. toggle flips a "HandPassiveDisabled" bit and runs tick at once. protects and
 * applying answer questions from other code; applying depends on the thread-local set only while
 * tick calls addEffect.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.mixin.HandEffectAccess;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Maintains the Hand's utility effects while Hand Ascendance is carried and
 * the player is alive and not spectating. The "HandPassiveOwned" bits record
 * which effects are the Hand's own ambient, invisible cover; the
 * "HandPassiveDisabled" bits record utilities the player switched off. A cover
 * keeps any weaker effect it replaced and restores it when the utility is
 * switched off.
 */
public final class HandPassiveEffects {
    /**
     * Identifies the player and utility index whose cover tick is adding at this moment.
     */
    private record Application(ServerPlayer player, int utility) {}

    /**
     * Set only around the addEffect call in tick and removed in a finally block, so applying
     * returns false outside that call.
     */
    private static final ThreadLocal<Application> APPLICATION = new ThreadLocal<>();

    /**
     * A utility is on only when every condition holds and its disabled bit is clear; for example,
     * with a disabled mask of 0b1000, index 3 is off.
     */
    private static boolean enabled(final ServerPlayer p, final int i) {
        return p.isAlive()
                && !p.isSpectator()
                && HandAscendance.carries(p)
                && ArchitectHandService.available(p, i)
                && (disabled(p) & (1 << i)) == 0;
    }

    /**
     * The table maps each index to a distinct effect, so at most one index can match kind. The
     * result is true only when that utility is enabled, its owned bit is set and the live instance
     * still has the cover's signature.
     */
    public static boolean protects(final ServerPlayer p, final Holder<MobEffect> kind) {
        for (int i = 0; i < 16; i++) {
            if (effect(i).equals(kind) && enabled(p, i)) {
                return (VoyageJournal.memory(p).getIntOr("HandPassiveOwned", 0)
                                & (1 << i)) != 0
                        && ours(p.getEffect(kind));
            }
        }
        return false;
    }

    /**
     * Lets other code recognise tick's own addEffect call: the player must be the same object and
     * the effect must be the utility's kind with the cover signature.
     */
    public static boolean applying(final ServerPlayer p, final MobEffectInstance effect) {
        final Application a = APPLICATION.get();
        return a != null && a.player == p && enabled(p, a.utility)
                && effect.getEffect().equals(effect(a.utility)) && ours(effect);
    }

    /**
     * One lease slot per utility index for each player. Weak keys let an entry go once the player
     * object is unreachable, and clear empties the map.
     */
    private static final Map<ServerPlayer, Lease[]> OWNED = new WeakHashMap<>();

    /**
     * Holds the exact instance added as a cover and its duration at the last check, so tick can
     * tell normal countdown from a replacement or refresh by other code.
     */
    private static final class Lease {
        MobEffectInstance effect;
        int remaining;

        Lease(final MobEffectInstance e) {
            effect = e;
            remaining = e.getDuration();
        }
    }

    /**
     * The index here is also the bit position in both masks; any index outside 0 to 15 throws.
     */
    public static Holder<MobEffect> effect(final int i) {
        return switch (i) {
            case 0 -> MobEffects.NIGHT_VISION;
            case 1 -> MobEffects.HERO_OF_THE_VILLAGE;
            case 2 -> MobEffects.STRENGTH;
            case 3 -> MobEffects.HEALTH_BOOST;
            case 4 -> MobEffects.LUCK;
            case 5 -> MobEffects.CONDUIT_POWER;
            case 6 -> MobEffects.ABSORPTION;
            case 7 -> MobEffects.HASTE;
            case 8 -> MobEffects.WATER_BREATHING;
            case 9 -> MobEffects.RESISTANCE;
            case 10 -> MobEffects.SATURATION;
            case 11 -> MobEffects.REGENERATION;
            case 12 -> MobEffects.DOLPHINS_GRACE;
            case 13 -> MobEffects.SLOW_FALLING;
            case 14 -> MobEffects.SPEED;
            case 15 -> MobEffects.INVISIBILITY;
            default -> throw new IllegalArgumentException("Invalid Hand utility");
        };
    }

    /**
     * Only the low sixteen bits count, one for each utility.
     */
    public static int disabled(final ServerPlayer p) {
        return VoyageJournal.memory(p).getIntOr("HandPassiveDisabled", 0)
                & 0xffff;
    }

    /**
     * The range check comes first, so the shift and the availability lookup only see indices 0 to
     * 15. The XOR flips one bit: mask 0b0100 with index 2 becomes 0. The tick call then adds or
     * removes the cover in the same call.
     */
    public static boolean toggle(final ServerPlayer p, final int index) {
        if (index < 0
                || index >= 16
                || !HandAscendance.carries(p)
                || !p.isAlive()
                || p.isSpectator()
                || !ArchitectHandService.available(p, index)) {
            return false;
        }
        VoyageJournal.memory(p).putInt("HandPassiveDisabled", disabled(p) ^ (1 << index));
        tick(p);
        return true;
    }

    /** True only for the Hand's own ambient, invisible utility cover. */
    public static boolean hiddenInventoryBonus(final MobEffectInstance e) {
        // A stack passes if it has the cover signature and its effect is one of the sixteen
        // utilities.
        if (!ours(e)) return false;
        for (int i = 0; i < 16; i++) {
            if (effect(i).equals(e.getEffect())) return true;
        }
        return false;
    }

    /**
     * The cover signature. Any effect from another source that matches all of these fields is
     * treated the same way.
     */
    private static boolean ours(final MobEffectInstance e) {
        return e != null && e.getAmplifier() == 4 && e.isAmbient()
                && !e.isVisible() && !e.showIcon()
                && e.getDuration() > 0 && e.getDuration() <= 600;
    }

    public static void tick(final ServerPlayer p) {
        // The lease array is created on first use and is never rebuilt afterwards.
        final Lease[] leases = OWNED.computeIfAbsent(p,
                k -> new Lease[16]);
        final CompoundTag memory = VoyageJournal.memory(p);
        // Read from persisted memory, changed bit by bit below, and written back once at the end.
        int owned = memory.getIntOr("HandPassiveOwned", 0);
        // Becomes zero when the player is dead, spectating or not carrying the Hand, which sends
        // every utility down the removal branch.
        final int enabled = p.isAlive() && !p.isSpectator() && HandAscendance.carries(p)
                ? ArchitectHandService.mask(p) & ~disabled(p) : 0;
        for (int i = 0; i < 16; i++) {
            final Holder<MobEffect> kind = effect(i);
            MobEffectInstance current = p.getEffect(kind);
            Lease lease = leases[i];
            // After clear, or when a new player object appears, the lease is empty while the
            // persisted owned bit survives. This re-adopts a live instance that still looks like a
            // cover.
            if (lease == null && (owned & (1 << i)) != 0 && ours(current)) {
                lease = leases[i] = new Lease(current);
            }
            // A one-tick tolerance allows normal duration decay while rejecting
            // an external refresh of the same instance.
            final boolean mine = lease != null
                    && current == lease.effect
                    && ours(current) && current.getDuration() <= lease.remaining + 1;
            // Example: with lease.remaining at 450, a current duration of 449 keeps ownership, but
            // an instance refreshed to 600 fails (600 > 451), so both the lease and the owned bit
            // are dropped.
            if (!mine) {
                leases[i] = null;
                owned &= ~(1 << i);
            }
            final boolean active = (enabled & (1 << i)) != 0;
            if (!active) {
                // Only an owned cover is removed, so an effect from another source of the same
                // kind stays untouched.
                if (mine) {
                    // The hidden instance is read before removeEffect, because removal drops the
                    // cover that carries it.
                    final MobEffectInstance hidden =
                            ((HandEffectAccess) current).architect$hiddenEffect();
                    p.removeEffect(kind);
                    // Restores the effect the cover had replaced, unless the
                    // arena suppresses it.
                    if (hidden != null && hidden.getDuration() > 0
                            && !ArenaSurvival.suppresses(p, kind)) p.addEffect(hidden);
                }
                leases[i] = null;
                owned &= ~(1 << i);
                continue;
            }
            // An owned cover is kept as it is, and so is any external effect at amplifier 4 or
            // higher, which is neither replaced nor owned.
            if (current != null && (mine || current.getAmplifier() >= 4)) {
                if (mine) {
                    // Refreshes the cover before it runs low.
                    if (current.getDuration() < 400) {
                        // A cover at 399 ticks goes back to 600, so refreshes come roughly every
                        // 200 ticks; the packet sends the changed instance to the client.
                        current.update(new MobEffectInstance(kind, 600, 4, true, false, false));
                        p.connection.send(
                                new ClientboundUpdateMobEffectPacket(p.getId(), current, true));
                    }
                    // The new duration becomes the baseline for the one-tick tolerance check on
                    // the next tick.
                    lease.remaining = current.getDuration();
                }
                continue;
            }
            // A weaker external copy of the same effect is cached rather than
            // replaced, so it reappears when the cover ends.
            final MobEffectInstance previous = current == null
                    ? null : new MobEffectInstance(current);
            // The copy is given current's own hidden effect, so a chain of replaced effects stays
            // intact.
            if (previous != null) {
                ((HandEffectAccess) previous)
                        .architect$hiddenEffect(
                                ((HandEffectAccess) current).architect$hiddenEffect());
            }
            final MobEffectInstance next =
                    new MobEffectInstance(kind, 600, 4, true, false, false);
            // Marks this addEffect call so that applying can recognise it while addEffect runs.
            APPLICATION.set(new Application(p, i));
            try {
                p.addEffect(next);
            } finally {
                APPLICATION.remove();
            }
            // The effect is read back because the add may not leave the instance that was passed
            // in.
            current = p.getEffect(kind);
            // Ownership is taken only if what ended up on the player has the cover signature;
            // otherwise the bit stays clear and a later tick tries again.
            if (ours(current)) {
                // The cover keeps the copy it replaced.
                if (previous != null) {
                    ((HandEffectAccess) current).architect$hiddenEffect(previous);
                }
                leases[i] = new Lease(current);
                owned |= 1 << i;
            }
        }
        // Persists the reconciled mask for protects and for re-adoption.
        memory.putInt("HandPassiveOwned", owned);
    }

    /**
     * Drops every lease; the persisted owned bits let tick re-adopt covers later.
     */
    public static void clear() { OWNED.clear(); }

    private HandPassiveEffects() {}
}
