// Stand-in for Minecraft's net.minecraft.world.InteractionResult, written from the mod's callers.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** What an interaction did: success (maybe swapping the held item), consumed, passed or failed. */
public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass {
    Success SUCCESS = new Success(SwingSource.CLIENT, null);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER, null);
    Success CONSUME = new Success(SwingSource.NONE, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() { return false; }

    /** The older test for a result that used up the action. */
    default boolean m_19077_() { return consumesAction(); }

    record Success(SwingSource swingSource, ItemStack heldItem) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
        public Success heldItemTransformedTo(ItemStack stack) { return new Success(swingSource, stack); }
        public Success withoutItem() { return new Success(swingSource, null); }
        public boolean wasItemInteraction() { return heldItem != null; }
    }

    record Fail() implements InteractionResult {}

    record Pass() implements InteractionResult {}

    enum SwingSource { NONE, CLIENT, SERVER }
}
