// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks, written from the mod's callers.
package net.neoforged.neoforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** The game's calls into the event bus around block changes by entities and experience drops. */
public final class EventHooks {
    private EventHooks() {
    }

    /** Whether the entity may change blocks of the level: the mob_griefing game rule. */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /** Whether the entity may destroy the block at pos; air and unbreakable blocks may not be destroyed. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !state.isAir() && state.getDestroySpeed(entity.level(), pos) >= 0;
    }

    /** The experience a killed entity drops. */
    public static int getExperienceDrop(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        return Math.max(0, originalExperience);
    }

    /**
     * Posts EntityPlaceEvent for a block the entity just set; the snapshot holds what was there.
     * Returns true when a listener cancelled the placement, which the caller then undoes.
     */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockState placedAgainst = blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, placedAgainst, entity)).isCanceled();
    }
}
