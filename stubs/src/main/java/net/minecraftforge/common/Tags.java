// Stand-in for Forge's net.minecraftforge.common.Tags, written from the mod's callers.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** Forge's shared tags, in the forge namespace. */
public final class Tags {
    private Tags() {
    }

    public static final class Items {
        public static final TagKey<Item> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Item> SAND = tag("sand");
        public static final TagKey<Item> SANDSTONE = tag("sandstone");

        private Items() {
        }

        private static TagKey<Item> tag(String name) {
            return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("forge", name));
        }
    }
}
