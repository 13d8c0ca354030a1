/*
 * Routes both tick paths of the Avaritia NEO infinity armor item through EncounterGearRules. When
 * the rules report both the encounter and the armor rule as active for the player, the encounter's
 * armorTick runs and the item's own logic is cancelled. Both handlers apply the same test in the
 * same order, so a player gets one armorTick from each path that fires.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replace the infinity armor tick with the encounter's own armor tick during the encounter.
 * Both the armor tick and the inventory tick of Avaritia NEO's armor are covered.
 */
@Pseudo
@Mixin(targets = "net.byAqua3.avaritia.item.ItemInfinityArmor", remap = false)
public abstract class AvaritiaNeoEncounterArmorMixin {
    @Inject(method = "onArmorTick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void architect$neutralArmor(ItemStack stack, Level level, Player player, CallbackInfo ci) {
        if (EncounterGearRules.active(player) && EncounterGearRules.armor(player)) {
            EncounterGearRules.armorTick(player);
            ci.cancel();
        }
    }

    /**
     * Both names are listed so the hook matches whichever one the loaded class carries.
     * inventoryTick also fires for holders that are not players, and the Player check lets those
     * through unchanged.
     */
    @Inject(method = {"inventoryTick", "m_6883_"}, at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private void architect$neutralInventoryArmor(ItemStack stack, Level level, Entity entity,
                                                 int slot, boolean selected, CallbackInfo ci) {
        // The slot and selected arguments are ignored, so armorTick can run for the item in any
        // inventory slot, not only an equipped one.
        if (entity instanceof Player p && EncounterGearRules.active(p) && EncounterGearRules.armor(p)) {
            EncounterGearRules.armorTick(p);
            ci.cancel();
        }
    }
}
