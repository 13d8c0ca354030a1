package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.item.CinderwakeItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

/** Identifies Avaritia and Cinderwake gear and the Infinity Armor exemption. */
public final class EndgameGear {
    private static boolean namespace(String namespace) {
        // Both namespaces count as Avaritia.
        return namespace.equals("avaritia") || namespace.equals("avaritia_reborn");
    }

    public static String itemId(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(EncounterCombatItemView.original(stack, stack.getItem()));
        // Returns an empty string when the original item has no registry key.
        return id == null ? "" : id.toString();
    }

    /** Checks the original item behind the combat view. */
    public static boolean avaritia(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(EncounterCombatItemView.original(stack, stack.getItem()));
        // Empty stacks never count, even though their item is looked up.
        return !stack.isEmpty() && id != null && namespace(id.getNamespace());
    }

    /** Avaritia items that act as melee weapons: tools, swords or tridents. */
    public static boolean avaritiaMelee(ItemStack stack) {
        Item original = EncounterCombatItemView.original(stack, stack.getItem());
        Identifier id = BuiltInRegistries.ITEM.getKey(original);
        // Unlike avaritia(), this does not check for an empty stack.
        return id != null && namespace(id.getNamespace()) && (stack.has(DataComponents.TOOL)
                || stack.is(ItemTags.SWORDS) || original instanceof TridentItem);
    }

    /** Player damage dealt in melee with Cinderwake or Avaritia gear, or through an Avaritia entity. */
    public static boolean weapon(DamageSource source) {
        // Only damage caused by a server player qualifies.
        if (!(source.getEntity() instanceof ServerPlayer player)) return false;
        // Direct melee is judged by the main hand. Cinderwake counts regardless of namespace.
        if (source.getDirectEntity() == player) {
            if (player.getMainHandItem().getItem() instanceof CinderwakeItem) return true;
            return avaritiaMelee(player.getMainHandItem());
        }
        // Otherwise the direct entity's type namespace decides; a missing direct entity never
        // qualifies.
        Entity entity = source.getDirectEntity();
        Identifier id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && namespace(id.getNamespace());
    }

    /** True when attunement is not required or the player counts as equipped for arena survival. */
    public static boolean infinityArmor(ServerPlayer player) { return !AttunementAccess.required() || ArenaSurvival.equipped(player); }

    /** Clamps outgoing damage to the cap. */
    public static float outgoing(DamageSource source, float original, double largestDamage) {
        // The cap can only lower damage. Example: original 50 with cap 30 gives 30.
        return (float) Math.min(original, largestDamage);
    }

    private EndgameGear() {}
}
