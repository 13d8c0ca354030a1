/*
 * In the arena dimension, getDefaultClockTime and getOverworldClockTime both return
 * ArenaDayCycle.time for the level. Every other dimension keeps the normal clock.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.ArenaDayCycle;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The arena reports its own day cycle as its clock time. */
@Mixin(Level.class)
public abstract class ArenaDayTimeMixin {
    @Inject(method = {"getDefaultClockTime", "getOverworldClockTime"}, at = @At("HEAD"), cancellable = true)
    private void architect$daylight(CallbackInfoReturnable<Long> result) {
        Level level = (Level) (Object) this;
        // Setting the return value at HEAD cancels the method, so the vanilla clock lookup never
        // runs for the arena.
        if (WorldContent.ARENA.equals(level.dimension()))
            result.setReturnValue(ArenaDayCycle.time(level));
    }
}
