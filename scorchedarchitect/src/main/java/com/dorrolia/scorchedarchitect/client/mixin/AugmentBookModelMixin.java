/*
 * Before ItemModelResolver builds item layers, its stack argument is replaced by the result of
 * AugmentBookAppearance.prepare. Every stack passed to appendItemLayers goes through that call
 * first, augment book or not.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.AugmentBookAppearance;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Prepares augment book covers before their item layers are built. */
@Mixin(ItemModelResolver.class)
public abstract class AugmentBookModelMixin {
    /**
     * argsOnly makes the ItemStack parameter the variable being replaced.
     */
    @ModifyVariable(method = "appendItemLayers", at = @At("HEAD"), argsOnly = true)
    private ItemStack architect$cover(ItemStack item) {
        return AugmentBookAppearance.prepare(item);
    }
}
