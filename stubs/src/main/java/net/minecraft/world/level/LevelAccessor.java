// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader, EntityGetter, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);
    RandomSource getRandom();
    MinecraftServer getServer();
    long getGameTime();
    boolean isClientSide();
    void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);
    void blockUpdated(BlockPos pos, net.minecraft.world.level.block.Block block);

    /**
     * The recursion limit is dropped here; Minecraft's default goes the other way, with the
     * three-argument form calling this one with a limit of 512.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags); }
    /**
     * The moved argument is ignored, and where a fluid is present the whole old state is kept;
     * Minecraft places the fluid's own block state and adds the moved flag to the update flags.
     */
    default boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, getFluidState(pos).getType() == net.minecraft.world.level.material.Fluids.EMPTY
        ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : getBlockState(pos), 3); }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }
    default boolean m_46961_(BlockPos pos, boolean drop) { return destroyBlock(pos, drop); }
    default long m_46467_() { return getGameTime(); }
    default MinecraftServer m_7654_() { return getServer(); }
    default BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }
    default net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return getFluidState(pos); }
    default net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) { return getBlockEntity(pos); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    /**
     * Only blocks and entities are tested; for a non-null entity, Minecraft's check also fails
     * when the box crosses the world border.
     */
    default boolean noCollision(Entity entity, AABB box) {
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        return getEntityCollisions(entity, box).isEmpty();
    }
    default boolean m_45756_(Entity entity, AABB box) { return noCollision(entity, box); }
    default void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(except, pos, sound, source, 1.0F, 1.0F); }
}
