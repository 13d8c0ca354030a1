/*
 * Decides how endgame gear behaves for a player inside the boss encounter. Attribute reads go
 * through attribute, which swaps in fixed melee values and caps reach, armor, speed and step
 * height; it also zeroes creative flight while the player is grounded. armorTick runs each tick:
 * it saves the player's invulnerable flag in a per-player cache on entry and clears the flag
 * during the fight. It also grants or revokes flight from the chestplate, Cinder Tithe and
 * grounding checks, and restores the saved flag after the player leaves. tithe and grounded look
 * up nearby bosses so that attribute reads and the tick agree on whether flight is allowed.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Caps attributes and flight/invulnerability of endgame gear while a player is in the encounter. */
public final class EncounterGearRules {
    /**
     * Keeps each player's invulnerable flag from before their first armored encounter tick.
     * putIfAbsent stores only the first value, so later ticks, which force the flag to false,
     * cannot overwrite it.
     */
    private static final PlayerSideCache<Boolean> ORIGINAL_IMMUNITY = new PlayerSideCache<>();
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private EncounterGearRules() {}

    /** @return whether the player is part of the encounter. */
    public static boolean active(Player player) { return EncounterFlightSpeed.encounter(player); }

    /** @return whether any armor slot holds endgame gear. */
    public static boolean armor(Player player) {
        for (EquipmentSlot slot : ARMOR) if (EndgameGear.avaritia(player.getItemBySlot(slot))) return true;
        return false;
    }

    /** @return whether the chest slot holds the infinity chestplate. */
    public static boolean flightArmor(Player player) {
        return EndgameGear.avaritia(player.getItemBySlot(EquipmentSlot.CHEST))
                && EndgameGear.itemId(player.getItemBySlot(EquipmentSlot.CHEST)).contains("infinity");
    }

    /** @return the fixed melee damage for an endgame tool or weapon. */
    public static double meleeDamage(ItemStack stack) {
        String id = EndgameGear.itemId(stack);
        // The order of the tests matters: "pickaxe" is tested before "axe" because it contains
        // "axe", so a pickaxe id gets 6.0 rather than 10. Ids that match nothing fall back to 1.
        return id.contains("pickaxe") || id.contains("world_breaker") ? 6.0 : id.contains("shovel") || id.contains("planet_eater") ? 6.5
                : id.contains("axe") || id.contains("natures_ruin") ? 10 : id.contains("hoe") ? 1 : id.contains("trident") ? 9 : id.contains("sword") || id.contains("cosmos") ? 8 : 1;
    }

    /** @return the paired fixed attack speed. */
    private static double meleeSpeed(ItemStack stack) {
        String id = EndgameGear.itemId(stack);
        // The tests run in the same order as meleeDamage, so each tool gets a matching damage and
        // speed. Unmatched ids get 4, the same speed an exhausted weapon receives.
        return id.contains("pickaxe") || id.contains("world_breaker") ? 1.2 : id.contains("shovel") || id.contains("planet_eater") ? 1
                : id.contains("axe") || id.contains("natures_ruin") ? 1 : id.contains("hoe") ? 4 : id.contains("trident") ? 1.1 : id.contains("sword") || id.contains("cosmos") ? 1.6 : 4;
    }

    /** @return the attribute value, capped while the player is in the encounter. */
    public static double attribute(Player player, String id, double value) {
        if (!active(player)) return value;
        // The flight rule is checked before any gear test, so a grounded encounter player loses
        // creative flight even without endgame gear. With the infinity chestplate or an active
        // tithe, flight is raised to at least 1.
        if (id.endsWith("creative_flight")) {
            if (grounded(player)) return 0;
            if (flightArmor(player) || tithe(player)) return Math.max(1, value);
        }
        boolean weapon = EndgameGear.avaritia(player.getMainHandItem());
        boolean armor = armor(player);
        // Weapon damage and speed replace the incoming value outright instead of capping it. An
        // exhausted weapon drops to 1 damage and 4 speed.
        if (weapon && id.endsWith("attack_damage")) return EncounterCombatItemView.exhausted(player, player.getMainHandItem()) ? 1 : meleeDamage(player.getMainHandItem());
        if (weapon && id.endsWith("attack_speed")) return EncounterCombatItemView.exhausted(player, player.getMainHandItem()) ? 4 : meleeSpeed(player.getMainHandItem());
        // The reach caps apply when either the armor or the weapon is endgame gear. Every rule
        // after the next early return needs endgame armor.
        if (!armor && !weapon) return value;
        if (id.endsWith("entity_interaction_range") || id.endsWith("attack_range") || id.endsWith("entity_reach")) return Math.min(value, 3);
        if (id.endsWith("block_interaction_range") || id.endsWith("reach_distance") || id.endsWith("block_reach")) return Math.min(value, 4.5);
        if (!armor) return value;
        if (id.endsWith("armor") || id.endsWith("armor_toughness") || id.endsWith("knockback_resistance")) {
            // Armor Fracture zeroes armor and toughness but leaves knockback resistance capped
            // normally.
            if ((id.endsWith("armor") || id.endsWith("armor_toughness")) && player.hasEffect(ModContent.ARMOR_FRACTURE)) return 0;
            double cap = armorCap(player, id);
            // A non-finite or non-positive value is replaced by the cap itself. For example, an
            // infinite armor value becomes the summed cap of the worn pieces.
            return Double.isFinite(value) && value > 0 ? Math.min(value, cap) : cap;
        }
        // Sprinting raises the movement-speed cap from 0.1 to 0.13.
        return id.endsWith("movement_speed") ? Math.min(value, player.isSprinting() ? 0.13 : 0.1) : id.endsWith("step_height") ? Math.min(value, 0.6) : value;
    }

    /** @return the summed attribute value of the worn armor, using fixed values for endgame pieces
     * and the item modifiers for any other piece. */
    private static double armorCap(Player player, String id) {
        // A one-element array lets the modifier lambda add to the running total.
        double[] result = {0};
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = player.getItemBySlot(slot);
            if (EndgameGear.avaritia(stack)) {
                // A full endgame set sums to 3+8+6+3 = 20 armor, 12 toughness and 0.4 knockback
                // resistance.
                result[0] += id.endsWith("armor_toughness") ? 3 : id.endsWith("knockback_resistance") ? 0.1
                        : slot == EquipmentSlot.CHEST ? 8 : slot == EquipmentSlot.LEGS ? 6 : 3;
            } else stack.forEachModifier(slot, (attribute, modifier) -> {
                // A modifier counts only when the attribute key's path equals id exactly, so
                // callers must pass the bare path.
                if (attribute.unwrapKey().map(key -> key.identifier().getPath()).orElse("").equals(id)) result[0] += modifier.amount();
            });
        }
        return result[0];
    }

    /** @return whether a nearby Cinder Tithe is still in its windup or active window. */
    public static boolean tithe(Player player) {
        for (ScorchedArchitectEntity boss : player.level().getEntitiesOfClass(ScorchedArchitectEntity.class, player.getBoundingBox().inflate(180),
                candidate -> !candidate.isRemoved())) {
            // An attack age below windup plus active means the tithe has not yet reached recovery.
            // Comparing squared horizontal distances keeps players within 20 blocks outside the
            // arena radius without taking a square root.
            if (boss.attack() == Attack.CINDER_TITHE && boss.attackAge(0) < boss.attackTiming().windup() + boss.attackTiming().active()
                    && player.position().subtract(boss.arenaAnchor()).horizontalDistanceSqr()
                    <= Math.pow(boss.arenaRadius() + 20, 2)) return true;
        }
        return false;
    }

    /** @return whether the player is currently not allowed to fly. */
    public static boolean grounded(Player player) {
        // An active tithe overrides every grounding rule, so flight is never refused while it
        // runs.
        if (tithe(player)) return false;
        if (player instanceof ServerPlayer server) {
            // On the server, only the boss that owns this player's arena is consulted, and only
            // jump checks or Fracture Cleansing binding ground the player.
            ScorchedArchitectEntity boss = ArenaSurvival.owner(server);
            return boss != null && !boss.coreIsOpen() && (TrialFlight.jumpCheck(boss) || FractureCleansing.bound(server));
        }
        // Without a server player, nearby bosses are scanned instead. Here the Armor Fracture
        // effect also grounds a player within range of a combat-phase boss.
        for (ScorchedArchitectEntity boss : player.level().getEntitiesOfClass(ScorchedArchitectEntity.class, player.getBoundingBox().inflate(180),
                entity -> !entity.isRemoved())) {
            if (!boss.coreIsOpen() && boss.visualPhase().combat()
                    && !(player.position().subtract(boss.arenaAnchor()).horizontalDistanceSqr() > Math.pow(boss.arenaRadius() + 20, 2))
                    && ((SkillCheckMath.grounded(boss.attack()) && boss.attackAge(0) < boss.attackTiming().windup() + boss.attackTiming().active())
                    || player.hasEffect(ModContent.ARMOR_FRACTURE))) return true;
        }
        return false;
    }

    /** Applies the encounter's invulnerability and flight rules, restoring invulnerability afterwards. */
    public static void armorTick(Player player) {
        // On leaving, invulnerability comes back only if it was on before, endgame armor is still
        // worn, and the player is in neither creative nor spectator mode.
        if (!active(player)) {
            EncounterCombatItemView.clear(player);
            Boolean previous = ORIGINAL_IMMUNITY.remove(player);
            if (Boolean.TRUE.equals(previous) && armor(player) && !player.isCreative() && !player.isSpectator()) player.getAbilities().invulnerable = true;
            return;
        }
        // Players without endgame armor are left untouched, and no flag is cached for them.
        if (!armor(player)) return;
        ORIGINAL_IMMUNITY.putIfAbsent(player, player.getAbilities().invulnerable);
        player.getAbilities().invulnerable = false;
        // Flight needs the chestplate or a running tithe, and the player must also not be
        // grounded.
        boolean mayFly = ((flightArmor(player) || tithe(player)) && !grounded(player));
        boolean changed = player.getAbilities().mayfly != mayFly;
        player.getAbilities().mayfly = mayFly;
        // Wearers of the infinity chestplate are pulled out of elytra gliding.
        if (flightArmor(player) && player.isFallFlying()) player.stopFallFlying();
        if (!mayFly) {
            // changed collects every ability flip, so an abilities update is sent to the client
            // only when mayfly or flying actually changed.
            changed |= player.getAbilities().flying;
            player.getAbilities().flying = false;
        }
        EncounterFlightSpeed.settle(player);
        if (changed && player instanceof ServerPlayer server) server.onUpdateAbilities();
    }
}
