/*
 * Intercepts onArmorTick on the Avaritia Lite infinity armor base class and on its four piece
 * subclasses. When both EncounterGearRules.active and EncounterGearRules.armor hold for the
 * wearer, EncounterGearRules.armorTick runs and the armor's own tick is cancelled; otherwise the
 * armor's tick runs as usual.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replace the infinity armor tick with the encounter's own armor tick during the encounter. */
@Pseudo
@Mixin(targets = {"net.bullfighter.avaritia.item.InfinityArmorItem",
                  "net.bullfighter.avaritia.item.InfinityArmorItem$Helmet",
                  "net.bullfighter.avaritia.item.InfinityArmorItem$Chestplate",
                  "net.bullfighter.avaritia.item.InfinityArmorItem$Leggings",
                  "net.bullfighter.avaritia.item.InfinityArmorItem$Boots"}, remap = false)
public abstract class AvaritiaLiteEncounterArmorMixin {
    // require = 0 lets the injection be skipped on any listed class that declares no onArmorTick
    // of its own.
    @Inject(method = "onArmorTick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void architect$neutralArmor(ItemStack stack, Level level, Player p, CallbackInfo ci) {
        // Both checks must pass. armorTick is called before cancelling, so the encounter's tick
        // takes the place of the original on the same call.
        if (EncounterGearRules.active(p) && EncounterGearRules.armor(p)) {
            EncounterGearRules.armorTick(p);
            ci.cancel();
        }
    }
}
