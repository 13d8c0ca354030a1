// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A button: a click presses it for a while (20 ticks for stone); pressed, it powers as a lever does. */
public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    private final int ticksToStayPressed;

    public ButtonBlock(BlockBehaviour.Properties properties) { this(20, properties); }
    public ButtonBlock(int ticksToStayPressed, BlockBehaviour.Properties properties) {
        super(properties);
        this.ticksToStayPressed = ticksToStayPressed;
    }
    @Override protected MapCodec<ButtonBlock> codec() { return simpleCodec(p -> new ButtonBlock(ticksToStayPressed, p)); }

    @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(POWERED)) return InteractionResult.CONSUME;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        press(state, level, pos);
        return InteractionResult.SUCCESS;
    }

    public void press(BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, state.setValue(POWERED, true), 3);
        updateNeighbours(state, level, pos);
        level.scheduleTick(pos, this, ticksToStayPressed);
        // Always the stone click; Minecraft plays the on and off sounds of the button's block set
        // type.
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /**
     * Releases unconditionally; Minecraft's wooden buttons stay pressed while an arrow touches
     * them.
     */
    @Override public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(POWERED)) return;
        level.setBlock(pos, state.setValue(POWERED, false), 3);
        updateNeighbours(state, level, pos);
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
