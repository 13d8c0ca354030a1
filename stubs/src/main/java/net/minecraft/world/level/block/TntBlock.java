// Stand-in for Minecraft's net.minecraft.world.level.block.TntBlock, written for the host's TNT.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/** TNT: a redstone signal, flint and steel or a fire charge lights it, and the block turns into primed TNT. */
public class TntBlock extends Block {
    /**
     * A burning projectile or a nearby explosion does not light this stub's TNT, as it does in
     * Minecraft.
     */
    public TntBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        if (!old.is(state.getBlock()) && level.hasNeighborSignal(pos)) light(level, pos, null);
    }

    @Override public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
        if (level.hasNeighborSignal(pos)) light(level, pos, null);
    }

    @Override public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        light(level, pos, player);
        // Minecraft also awards the item-used statistic here; this stub counts none.
        if (stack.is(Items.FLINT_AND_STEEL)) stack.hurtAndBreak(1, player, hand);
        else stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    private static void light(Level level, BlockPos pos, LivingEntity igniter) {
        if (level.isClientSide()) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        prime(level, pos, igniter, -1);
    }

    /** Primed TNT in place of the block (fuse -1 keeps the usual 80 ticks). */
    public static void prime(Level level, BlockPos pos, LivingEntity igniter, int fuse) {
        PrimedTnt tnt = new PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, igniter);
        if (fuse >= 0) tnt.setFuse(fuse);
        level.addFreshEntity(tnt);
        // Minecraft also sends a PRIME_FUSE game event here; this stub does not.
        level.playSound(null, tnt.getX(), tnt.getY(), tnt.getZ(), SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
