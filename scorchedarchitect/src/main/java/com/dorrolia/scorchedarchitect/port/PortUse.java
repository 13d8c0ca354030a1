/*
 * Turns use outcomes into InteractionResult values. fail and pass return the plain constant.
 * consume, success and sidedSuccess(ItemStack, boolean) attach the given stack as the replacement
 * for the held item.
 */
package com.dorrolia.scorchedarchitect.port;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/** Interaction results that carry the transformed held stack. */
public final class PortUse {
    private PortUse() {}

    public static InteractionResult fail(ItemStack stack) {
        return InteractionResult.FAIL;
    }

    public static InteractionResult pass(ItemStack stack) {
        return InteractionResult.PASS;
    }

    public static InteractionResult consume(ItemStack result) {
        return InteractionResult.CONSUME.heldItemTransformedTo(result);
    }

    public static InteractionResult success(ItemStack result) {
        return InteractionResult.SUCCESS.heldItemTransformedTo(result);
    }

    public static InteractionResult sidedSuccess(ItemStack result, boolean client) {
        // A client call gives SUCCESS and a server call gives CONSUME, and both carry the
        // transformed stack.
        return (client ? InteractionResult.SUCCESS : InteractionResult.CONSUME)
                .heldItemTransformedTo(result);
    }

    public static InteractionResult sidedSuccess(boolean client) {
        return client ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
