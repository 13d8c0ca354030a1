/*
 * Turns an Architect attack into a fraction of the target's maximum health and delivers it through
 * a shield-aware damage source. strike is the shared path: it rejects invalid targets and players
 * inside grace windows, scales the amount by config bounds, edition, phase and rage, applies
 * equipment and solo mitigation, then hurts the target inside the defender's combat item view.
 * Afterwards it subtracts the blocked part and lost absorption, starts a short hit grace, and may
 * force health down so the full amount lands. executeTrueDeath is a separate forced death that
 * escrows armor around the kill.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.MechanicDamage;
import com.dorrolia.scorchedarchitect.core.NetheriteBalance;
import com.dorrolia.scorchedarchitect.core.RageMath;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Canonical authoritative damage delivery for the encounter. */
public final class EncounterDamage {
    /**
     * Guarded variants are chosen when the shield rule allows blocking; annihilation types are
     * used only for fracture hits outside the vanilla-friendly edition.
     */
    public static final ResourceKey<DamageType> ANNIHILATION = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "annihilation"));
    public static final ResourceKey<DamageType> IMPACT = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "architect_impact"));
    private static final ResourceKey<DamageType> GUARDED_IMPACT = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "guardable_impact"));
    private static final ResourceKey<DamageType> GUARDED_ANNIHILATION = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "guardable_annihilation"));

    private EncounterDamage() {
    }

    public static boolean valid(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator() && !player.hasDisconnected();
    }

    /**
     * Non-player actors count only as fighters that are not downed or villagers tagged
     * "architect_test_target".
     */
    public static boolean valid(LivingEntity actor) {
        return actor instanceof ServerPlayer p
                ? valid(p)
                : actor.isAlive() && !actor.isRemoved() && (actor instanceof TestFighterEntity fighter
                        && !fighter.downed()
                        || actor instanceof Villager
                                && actor.entityTags().contains("architect_test_target"));
    }

    /**
     * Fracture hits use 120 ticks and the heavy shield rule; plain hits use 80 ticks and the dodge
     * rule.
     */
    public static void hit(ScorchedArchitectEntity boss, LivingEntity player, double fraction, float minimum,
            boolean fracture) {
        strike(boss, player, fraction, minimum, fracture, fracture ? 120 : 80,
                fracture ? ShieldRules.Hit.HEAVY : ShieldRules.Hit.DODGE, boss, boss.position());
    }

    public static void fracturingHit(ScorchedArchitectEntity boss, LivingEntity player, double fraction,
            float minimum) {
        // Passes fracture as false, so damage type, rage scaling and the wound step follow the
        // non-fracture path, with an 80-tick fracture duration for the source's callback.
        strike(boss, player, fraction, minimum, false, 80, ShieldRules.Hit.DODGE, boss, boss.position());
    }

    public static boolean strike(ScorchedArchitectEntity boss, LivingEntity player, double fraction, float minimum,
            boolean fracture, ShieldRules.Hit rule, Entity direct, Vec3 origin) {
        return strike(boss, player, fraction, minimum, fracture, fracture ? 120 : 80, rule, direct, origin);
    }

    /**
     * Returns true only when the shield blocked the whole amount; rejected strikes and any hit
     * that lands return false.
     */
    private static boolean strike(ScorchedArchitectEntity boss, LivingEntity player, double fraction, float minimum,
            boolean fracture, int fractureTicks, ShieldRules.Hit rule, Entity direct, Vec3 origin) {
        if (!valid(player) || player.level() != boss.level()) {
            return false;
        }
        if (player instanceof ServerPlayer arriving && ItemRitualService.arriving(arriving)) {
            return false;
        }
        // Grace keys store a game time until which strikes are ignored; a missing key reads 0 and
        // never blocks.
        if (player instanceof ServerPlayer returned
                && returned.getPersistentData().getLongOr("ArchitectRecallGrace", 0L) > boss.level().getGameTime()) {
            return false;
        }
        if (player instanceof ServerPlayer graced
                && (graced.getPersistentData().getLongOr("ArchitectHitGrace", 0L) > boss.level().getGameTime()
                || graced.getPersistentData().getLongOr("ArchitectCleansedGrace", 0L)
                        > boss.level().getGameTime())) {
            return false;
        }
        float before = player.getHealth();
        float absorptionBefore = player.getAbsorptionAmount();
        // Unworthy players get no mitigation or shield guard, and health debt applies to them
        // regardless of config.
        boolean unworthy = !boss.vanillaProfile()
                && player instanceof ServerPlayer armored && !EndgameGear.infinityArmor(armored);
        double lower = ArchitectConfig.HIT_MIN_FRACTION.get();
        double upper = ArchitectConfig.HIT_MAX_FRACTION.get();
        float amount = MechanicDamage.target(player.getMaxHealth(), fraction, lower, upper);
        if (ReleaseEdition.VANILLA_FRIENDLY) {
            amount = NetheriteBalance.rawMechanicDamage(amount);
        }
        double multiplier = ArchitectConfig.outgoingDamage(boss.encounter().phase().stage());
        // Rage raises the multiplier by a quarter, e.g. 1.0 to 1.25, and the ceiling below is
        // scaled by the same multiplier.
        if (boss.enraged() && !fracture && RageMath.affectsDamage(boss.attack())) {
            multiplier *= 1.25;
        }
        amount *= multiplier;
        float ceiling = (float) (MechanicDamage.ceiling(player.getMaxHealth(), lower, upper) * multiplier);
        if (player instanceof TestFighterEntity ally) {
            amount = ally.encounterDamage(amount);
        }
        // Non-finite or non-positive results, including a test fighter reducing the amount to
        // zero, deal nothing.
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        if (!unworthy && player instanceof ServerPlayer p) {
            // Equipment mitigation applies first, then solo support.
            amount = SoloSupport.guard(boss, p, EncounterEquipment.guard(p, amount));
        }
        boolean guardable = !unworthy && EncounterShield.blockable(rule);
        ResourceKey<DamageType> key = fracture && !ReleaseEdition.VANILLA_FRIENDLY
                ? guardable ? GUARDED_ANNIHILATION : ANNIHILATION
                : guardable ? GUARDED_IMPACT : IMPACT;
        EncounterShield.Source source = new EncounterShield.Source(
                boss.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key),
                direct, boss, origin, player, direct instanceof ArchitectBoltEntity, guardable,
                () -> fracture(boss, player, fractureTicks))
                .limitDamage(ceiling, amount);
        EncounterShield.heavyImpact(player, rule);
        try {
            float hitAmount = amount;
            if (player instanceof Player defender) {
                EncounterCombatItemView.run(defender, defender.getUseItem(), () -> {
                    player.hurtOrSimulate(source, hitAmount);
                    return null;
                });
            } else {
                player.hurtOrSimulate(source, hitAmount);
            }
            float blocked = source.blocked(amount);
            if (blocked >= amount) {
                return true;
            }
            // Remaining damage is capped by the source ceiling and reduced by absorption the hurt
            // consumed: amount 10, blocked 4, ceiling 8 gives 6; absorption falling from 4 to 1
            // leaves 3.
            amount = Math.min(amount - blocked, source.damageCeiling());
            amount = Math.max(0.0F, amount - Math.max(0.0F, absorptionBefore - player.getAbsorptionAmount()));
            source.fracture();
            if (player instanceof ServerPlayer recorded) {
                // Short grace window against repeated encounter hits.
                recorded.getPersistentData().putLong("ArchitectHitGrace", boss.level().getGameTime() + 16L);
            }
            if (!boss.vanillaProfile() && (unworthy || ArchitectConfig.HEALTH_DEBT.get())
                    && valid(player)) {
                // Shortfall is damage the hurt did not take from health, e.g. amount 3 but health
                // falling only 20 to 19 leaves 2; remaining absorption pays first, then health is
                // forced to before minus the rest, here 17.
                float shortfall = Math.max(0.0F, amount - Math.max(0.0F, before - player.getHealth()));
                float absorbed = Math.min(shortfall, player.getAbsorptionAmount());
                if (absorbed > 0.0F) {
                    player.setAbsorptionAmount(player.getAbsorptionAmount() - absorbed);
                    amount -= absorbed;
                }
                float target = Math.max(0.0F, before - amount);
                if (player.getHealth() > target) {
                    player.setHealth(target);
                    // A forced drop to zero routes death through the soul fracture service.
                    if (target <= 0.0F) {
                        SoulFractureService.death(boss, player, source);
                    }
                }
            }
            if (!boss.vanillaProfile() && ArchitectConfig.HEALTH_DEBT.get() && fracture && valid(player)) {
                // The wound level is never above current health.
                SoulFractureService.wound(boss, player, Math.min(player.getHealth(), Math.max(0.0F, before - amount)));
            }
            return false;
        } finally {
            // Runs whether the strike returned early, finished or threw.
            source.finish();
        }
    }

    private static void fracture(ScorchedArchitectEntity boss, LivingEntity player, int ticks) {
        // Zero or negative ticks, or armor fracture disabled in config, apply nothing.
        if (ticks <= 0 || !ArchitectConfig.ARMOR_FRACTURE.get()) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            FractureCleansing.mark(boss, serverPlayer);
        }
        // Bound players keep the fracture without a countdown.
        player.addEffect(new MobEffectInstance(ModContent.ARMOR_FRACTURE,
                player instanceof ServerPlayer bound && FractureCleansing.bound(bound)
                        ? MobEffectInstance.INFINITE_DURATION
                        : SunderingRules.fractureTicks(ticks),
                0, false, true, true));
        if (player instanceof ServerPlayer escrowed) {
            ArmorEscrowService.strip(boss, escrowed, ticks);
        }
    }

    public static void executeTrueDeath(ScorchedArchitectEntity boss, LivingEntity victim) {
        if (!victim.isAlive() || victim.isSpectator()) {
            return;
        }
        // Uses a dedicated damage type with the boss as source.
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE,
                Identifier.fromNamespaceAndPath("scorchedarchitect", "admin_rejection"));
        DamageSource source = new DamageSource(
                victim.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key), boss);
        // Armor is moved into escrow before the death and restored afterwards.
        victim.addEffect(new MobEffectInstance(ModContent.ARMOR_FRACTURE, 40, 0, false, false, false));
        if (victim instanceof ServerPlayer player) {
            ArmorEscrowService.strip(boss, player, 40);
        }
        // Armor taken into escrow is restored in finally, even if the death handling throws.
        try {
            SoulFractureService.death(boss, victim, source);
        } finally {
            if (victim instanceof ServerPlayer player) {
                ArmorEscrowService.restore(player);
            }
        }
    }

}
