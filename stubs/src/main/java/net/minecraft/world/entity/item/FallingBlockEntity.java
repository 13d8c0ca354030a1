// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity, written from the mod's callers.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block falling as an entity; it lands as its block again. */
public class FallingBlockEntity extends Entity {
    private static final EntityType<FallingBlockEntity> TYPE = EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F).build(null);

    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public boolean dropItem = true;
    public CompoundTag blockData;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(TYPE, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        setOldPos();
    }

    /** Turns the block at the position into a falling entity: the block is cleared and the entity joins the level. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }
    public void setHurtsEntities(float perDistance, int max) { hurtEntities = true; fallDamagePerDistance = perDistance; fallDamageMax = max; }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        Vec3 m = getDeltaMovement();
        if (m.lengthSqr() < 1.0E-7) return;
        move(MoverType.SELF, m);
        BlockPos at = blockPosition();
        // On landing, the block is set only where the spot can be replaced, and the entity is
        // discarded either way. Unlike Minecraft, it never drops as an item here and hurts no
        // entities, so dropItem and setHurtsEntities have no effect.
        if (!level().isClientSide() && verticalCollision) {
            if (level().getBlockState(at).canBeReplaced()) level().setBlock(at, blockState, 3);
            discard();
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }
}
