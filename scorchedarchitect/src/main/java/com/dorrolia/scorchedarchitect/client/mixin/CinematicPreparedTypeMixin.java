/*
 * Passes every prepared render type through CinematicSubjects.subjectType together with its
 * RenderType. The returned value always replaces the original, whether it is the same prepared
 * type or a different one.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.CinematicSubjects;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderType.class)
public abstract class CinematicPreparedTypeMixin {
	@Inject(method = "prepare", at = @At("RETURN"), cancellable = true)
	private void architect$subjectPipeline(CallbackInfoReturnable<PreparedRenderType> cir) {
		cir.setReturnValue(CinematicSubjects.subjectType((RenderType) (Object) this, cir.getReturnValue()));
	}
}
