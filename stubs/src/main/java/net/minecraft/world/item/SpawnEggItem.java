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

    /** Used on a block: the entity appears on the clicked face (or in the clicked spot if it is open), and the egg is used up. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.core.BlockPos at = level.getBlockState(pos).isAir() ? pos : pos.relative(context.getClickedFace());
        ItemStack stack = context.getItemInHand();
        net.minecraft.world.entity.Entity entity = getType(stack).create(level, net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return net.minecraft.world.InteractionResult.FAIL;
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, net.minecraft.util.Mth.wrapDegrees(context.getRotation() + 180.0F), 0.0F);
        if (!level.addFreshEntity(entity)) return net.minecraft.world.InteractionResult.FAIL;
        stack.consume(1, context.getPlayer());
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
