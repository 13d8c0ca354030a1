// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities, written from the mod's callers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** The capabilities NeoForge defines. */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        /** Item storage of a block, asked for with the side (or null). */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK =
                (BlockCapability) BlockCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"),
                        ResourceHandler.class, Direction.class);

        private Item() {
        }
    }
}
