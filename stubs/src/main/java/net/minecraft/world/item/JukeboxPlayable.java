// Stand-in for Minecraft's net.minecraft.world.item.JukeboxPlayable, written from the mod's callers (Item.Properties.jukeboxPlayable).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The song a record plays; a record goes into an empty jukebox. */
public record JukeboxPlayable(ResourceKey<JukeboxSong> song) {
    /** Puts one of the stack into the empty jukebox at pos (taking it from the stack unless creative); PASS elsewhere. */
    public static InteractionResult tryInsertIntoJukebox(Level level, BlockPos pos, ItemStack stack, Player player) {
        if (stack.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE) == null) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof JukeboxBlock) || state.getValue(JukeboxBlock.HAS_RECORD)) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof JukeboxBlockEntity box) {
            ItemStack record = stack.copyWithCount(1);
            if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
            box.setTheItem(record);
        }
        return InteractionResult.SUCCESS;
    }
}
