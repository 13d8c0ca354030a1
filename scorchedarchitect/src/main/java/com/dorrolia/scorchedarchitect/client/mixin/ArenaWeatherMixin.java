/*
 * Adjusts weather reads on Level. In precipitationAt, the isRaining check is redirected so
 * StarFields can decide per position on server levels. Separately, getRainLevel, isRaining and
 * getThunderLevel return zero or false in the arena dimension.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarFields;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The arena reports no rain or thunder; star fields may override local precipitation. */
@Mixin(Level.class)
public abstract class ArenaWeatherMixin {
    @Redirect(method = "precipitationAt",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isRaining()Z"))
    private boolean architect$localRain(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            int weather = StarFields.weather(server, pos);
            // A negative code means no override, 1 means rain, and any other non-negative code
            // means dry. For example, 0 gives false, 1 gives true and -1 falls through. Client
            // levels always fall through.
            if (weather >= 0) return weather == 1;
        }
        // This call goes through the isRaining hook below, so the arena still reports dry on the
        // fallback path.
        return level.isRaining();
    }


    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void architectRain(float partial, CallbackInfoReturnable<Float> ci) {
        Level level = (Level) (Object) this;
        // Only the arena is forced to zero; every other dimension reaches the vanilla rain level.
        if (level.dimension().equals(WorldContent.ARENA)) ci.setReturnValue(0.0F);
    }

    @Inject(method = "isRaining", at = @At("HEAD"), cancellable = true)
    private void architectIsRaining(CallbackInfoReturnable<Boolean> ci) {
        Level level = (Level) (Object) this;
        if (level.dimension().equals(WorldContent.ARENA)) ci.setReturnValue(false);
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void architectThunder(float partial, CallbackInfoReturnable<Float> ci) {
        if (((Level) (Object) this).dimension().equals(WorldContent.ARENA))
            ci.setReturnValue(0.0F);
    }
}
