package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.StarterArts;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prepares the starter art from the bow's draw time before release and clears it afterwards.
 */
@Mixin(BowItem.class)
public abstract class StarterBowMixin {
    /** Passes the draw time to the starter art before the standard bow creates the arrow. */
    @Inject(method = "releaseUsing", at = @At("HEAD"))
    private void architectDraw(ItemStack stack, Level level, LivingEntity actor, int left,
            CallbackInfoReturnable<Boolean> ci) {
        // Ticks drawn are the full use duration minus the ticks left. For example, a duration of
        // 72000 with 71980 left gives 20.
        StarterArts.prepareBow(stack, actor, stack.getUseDuration(actor) - left);
    }

    /** Clears the prepared state after release. */
    @Inject(method = "releaseUsing", at = @At("RETURN"))
    private void architectClear(ItemStack stack, Level level, LivingEntity actor, int left,
            CallbackInfoReturnable<Boolean> ci) {
        // Runs at every return point of releaseUsing, including ones where no arrow is made, so
        // prepared state does not carry over.
        StarterArts.endBow(actor);
    }

}
