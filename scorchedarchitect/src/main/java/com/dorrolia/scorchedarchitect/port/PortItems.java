package com.dorrolia.scorchedarchitect.port;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Fresh item and block properties with the registry id already set, which the host needs before
 * the item or block is built.
 */
public final class PortItems {
    private PortItems() {}

    public static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)));
    }

    public static BlockBehaviour.Properties blockProperties(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id(name)));
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", name);
    }
}
