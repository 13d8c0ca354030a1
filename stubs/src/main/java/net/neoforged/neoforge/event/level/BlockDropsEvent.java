// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent, written from the mod's callers.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted with the items and experience a broken block is about to drop. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, List<ItemEntity> drops, Entity breaker, int experience) {
        super(level, pos, state);
        this.drops = drops;
        this.breaker = breaker;
        this.experience = experience;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public List<ItemEntity> getDrops() {
        return drops;
    }

    public Entity getBreaker() {
        return breaker;
    }

    public int getDroppedExperience() {
        return experience;
    }

    /**
     * A negative amount is stored as 0 in this stub, unlike NeoForge, which throws an
     * IllegalArgumentException for it.
     */
    public void setDroppedExperience(int experience) {
        this.experience = Math.max(0, experience);
    }
}
