/*
 * Exposes RenderType's state field, its RenderSetup, through architect$state.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface CinematicRenderTypeAccess {
	@Accessor("state")
	RenderSetup architect$state();
}
