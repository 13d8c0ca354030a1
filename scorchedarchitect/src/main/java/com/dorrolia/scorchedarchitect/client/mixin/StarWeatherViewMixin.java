/*
 * Has all three weather queries on Level ask ObservationScreen.localWeather first. Any result of 0
 * or above replaces vanilla's answer. priority = 1100 sets this mixin's order among others on
 * Level, where the default is 1000.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ObservationScreen;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the observation screen reports a local weather (0 or above), rain follows it and thunder
 * is off; otherwise vanilla answers.
 */
@Mixin(value = Level.class, priority = 1100)
public abstract class StarWeatherViewMixin {
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void architect$skyRain(float partialTick, CallbackInfoReturnable<Float> callback) {
        int rain = ObservationScreen.localWeather((Level) (Object) this);
        if (rain >= 0) {
            // The integer becomes the rain level directly: 1 gives 1.0, 0 gives 0.0, and larger
            // values pass through unchanged.
            callback.setReturnValue((float) rain);
        }
    }

    @Inject(method = "isRaining", at = @At("HEAD"), cancellable = true)
    private void architect$skyWet(CallbackInfoReturnable<Boolean> callback) {
        int rain = ObservationScreen.localWeather((Level) (Object) this);
        if (rain >= 0) {
            // Only exactly 1 counts as raining; 0 and values above 1 answer false.
            callback.setReturnValue(rain == 1);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void architect$skyThunder(float partialTick, CallbackInfoReturnable<Float> callback) {
        if (ObservationScreen.localWeather((Level) (Object) this) >= 0) {
            // Any local weather at all, including rain, forces thunder to zero.
            callback.setReturnValue(0F);
        }
    }
}
