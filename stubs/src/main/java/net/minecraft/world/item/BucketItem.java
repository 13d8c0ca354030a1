// Stand-in for Minecraft's net.minecraft.world.item.BucketItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bucket, empty or holding a fluid. Used, it looks along the player's view (to their block reach):
 * an empty one scoops the source block it meets, a full one pours its fluid into the block it meets,
 * or the one before that block's face.
 */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        // The client's level mirrors the server's, where the fluid moves.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockPos pos = hit.getBlockPos();
        ItemStack result;
        if (content == Fluids.EMPTY) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isSource()) return InteractionResult.FAIL;
            boolean lava = fluid.is(Fluids.LAVA);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
            level.playSound(null, pos, lava ? SoundEvents.BUCKET_FILL_LAVA : SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.0F, 1.0F);
            ItemStack filled = new ItemStack(lava ? Items.LAVA_BUCKET : Items.WATER_BUCKET);
            ItemStack held = player.getItemInHand(hand);
            if (player.hasInfiniteMaterials()) result = held;
            else if (held.getCount() == 1) result = filled;
            else {
                held.shrink(1);
                if (!player.getInventory().add(filled)) player.drop(filled, false);
                result = held;
            }
        } else {
            BlockPos target = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
            if (!level.getBlockState(target).canBeReplaced()) return InteractionResult.FAIL;
            boolean lava = content == Fluids.LAVA;
            level.setBlock(target, (lava ? Blocks.LAVA : Blocks.WATER).defaultBlockState(), 11);
            level.playSound(null, target, lava ? SoundEvents.BUCKET_EMPTY_LAVA : SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
            result = player.hasInfiniteMaterials() ? player.getItemInHand(hand) : new ItemStack(Items.BUCKET);
        }
        // The game's server hands the transformed stack back to the hand.
        player.setItemInHand(hand, result);
        return InteractionResult.SUCCESS.heldItemTransformedTo(result);
    }
}
