// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** An egg that makes an entity of its type. */
public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<? extends Mob> type, Item.Properties properties) { super(properties); this.type = type; }
    public SpawnEggItem(Item.Properties properties) { super(properties); this.type = properties.spawnEggType; }

    public EntityType<?> getType(ItemStack stack) { return type; }
}
