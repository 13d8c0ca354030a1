/*
 * Resolves and changes the display names of storage block entities used as remote stations,
 * reaching backpack wrappers and unknown storage types through reflection. name tries the backpack
 * item's name, then a Nameable custom name, then reflective getters, and otherwise returns the
 * fallback. rename checks the station and the input text, writes the name through one of three
 * routes, and then pushes a block update and invalidates the linked-storage entry for that
 * position.
 */
package com.dorrolia.scorchedarchitect.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Display names and renaming for Hand Remote Station containers. */
public final class HandStationNames {
    /** The backpack item held by a backpack block entity's wrapper. */
    public static ItemStack backpack(final BlockEntity be) {
        // Two reflective calls, getBackpackWrapper and then getBackpack; if any method is missing
        // or the call fails, the result is an empty stack.
        try {
            final Object w = be.getClass().getMethod("getBackpackWrapper").invoke(be);
            return (ItemStack) w.getClass().getMethod("getBackpack").invoke(w);
        } catch (final ReflectiveOperationException e) {
            return ItemStack.EMPTY;
        }
    }

    /** Uses the displayed backpack item name for wrapper tiles. */
    public static Component name(final BlockEntity be, final Component fallback) {
        if (HandBackpackStorage.supported(be)) {
            final ItemStack stack = backpack(be);
            if (!stack.isEmpty()) return stack.getHoverName();
        }
        // Only a custom name counts here, so an unnamed Nameable continues to the reflective
        // lookup.
        if (be instanceof Nameable n && n.hasCustomName()) return n.getDisplayName();
        // Other storage block entities may expose a name without implementing
        // Nameable; look it up reflectively.
        if (be != null) {
            // getCustomName is tried first; a null or non-Component result moves on to
            // getDisplayName.
            for (final String method : new String[] {"getCustomName", "getDisplayName"}) {
                try {
                    final Object v = be.getClass().getMethod(method).invoke(be);
                    if (v instanceof Component c) return c;
                } catch (final ReflectiveOperationException ignored) {}
            }
        }
        return fallback;
    }

    /**
     * Applies a validated name to the same storage object used by the menu.
     * Blank input removes the override.
     */
    public static boolean rename(final ServerPlayer p, final HandLinkedStorage.Station station,
                                 final BlockEntity original, final String raw) {
        // A null block entity means nothing can hold a name.
        if (original == null) {
            p.sendOverlayMessage(Component.literal("This station does not support renaming."));
            return false;
        }
        // Returns false without a message if the station is missing, the block entity was
        // replaced, access is denied or the station is no longer linked.
        if (station == null
                || station.level().getBlockEntity(station.at()) != original
                || !HandLinkedStorage.allowed(p, station.level(), station.at())
                || HandLinkedStorage.stations(p).stream().noneMatch(s ->
                        s.level() == station.level() && s.at().equals(station.at())
                                && s.block() == station.block())) return false;
        // The limit counts UTF-16 units after stripping, and control characters and code point
        // 167, the section sign, are refused. For example, "  Ore  " becomes "Ore".
        final String value = raw.strip();
        if (value.length() > 48 || value.codePoints()
                .anyMatch(c -> Character.isISOControl(c) || c == 167)) return false;
        // Empty input after stripping becomes null, which each write route treats as removing the
        // name.
        final Component name = value.isEmpty() ? null : Component.literal(value);
        try {
            if (HandBackpackStorage.supported(original)) {
                // A copy of the backpack is renamed and then written back through setBackpack.
                final ItemStack stack = backpack(original).copy();
                if (stack.isEmpty()) return false;
                if (name == null) stack.remove(DataComponents.CUSTOM_NAME);
                else stack.set(DataComponents.CUSTOM_NAME, name);
                original.getClass().getMethod("setBackpack", ItemStack.class)
                        .invoke(original, stack);
            } else if (original instanceof BaseContainerBlockEntity base) {
                // Vanilla containers receive the name as a component patch applied over their
                // current components.
                final DataComponentPatch.Builder patch = DataComponentPatch.builder();
                if (name == null) patch.remove(DataComponents.CUSTOM_NAME);
                else patch.set(DataComponents.CUSTOM_NAME, name);
                base.applyComponents(base.collectComponents(), patch.build());
            } else {
                // Fallback for other storage types; null is passed to clear the name.
                original.getClass().getMethod("setCustomName", Component.class)
                        .invoke(original, name);
            }
        } catch (final ReflectiveOperationException e) {
            p.sendOverlayMessage(Component.literal("This station does not support renaming."));
            return false;
        }
        // After any successful write, the block is marked changed, an update is sent with flag 3
        // and cached linked-storage data for the position is invalidated.
        original.setChanged();
        final BlockState state = original.getBlockState();
        station.level().sendBlockUpdated(station.at(), state, state, 3);
        HandLinkedStorage.invalidate(station.level(), station.at());
        return true;
    }

    private HandStationNames() {}
}
