/*
 * Wraps the getAttributeModifiers call inside forEachModifier. When the stack's item implements
 * PortConfiguredAttributes, it receives the stack and the original modifiers and returns the
 * modifiers that are used; every other item keeps the original.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.dorrolia.scorchedarchitect.port.PortConfiguredAttributes;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Configured items adjust the attribute modifiers that {@code forEachModifier} reads. */
@Mixin(ItemStack.class)
public abstract class ConfiguredEquipmentMixin {
	@ModifyExpressionValue(
		method = "forEachModifier",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;getAttributeModifiers()Lnet/minecraft/world/item/component/ItemAttributeModifiers;")
	)
	private ItemAttributeModifiers architect$configuredAttributes(ItemAttributeModifiers original) {
		ItemStack stack = (ItemStack) (Object) this;
		return stack.getItem() instanceof PortConfiguredAttributes configured ? configured.configureAttributes(stack, original) : original;
	}
}
