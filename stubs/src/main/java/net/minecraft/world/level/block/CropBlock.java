// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

/**
 * Ages only by bone meal here; Minecraft crops also grow on random ticks.
 */
public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    /** What the grown crop yields beside its seeds (the game's crop loot tables). */
    private final Supplier<Item> produce;

    public CropBlock(BlockBehaviour.Properties properties) { this(properties, () -> null); }
    public CropBlock(BlockBehaviour.Properties properties, Supplier<Item> produce) { super(properties); this.produce = produce; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    /** A grown crop gives its produce and one to four seeds; an unripe one its seed. */
    @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        if (!isMaxAge(state)) return drops;
        Item made = produce.get();
        if (made != null && made != asItem()) drops.add(new ItemStack(made));
        // Three fixed tries at 0.5714286 add up to three to the first drop; Minecraft's loot
        // tables add one try per Fortune level.
        if (!drops.isEmpty()) for (int i = 0; i < 3; i++) if (params.getLevel().getRandom().nextFloat() < 0.5714286F) drops.getFirst().grow(1);
        return drops;
    }

    // Bone meal: two to five stages at once.
    @Override public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return !isMaxAge(state); }
    @Override public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, state.setValue(AGE, Math.min(getMaxAge(), getAge(state) + 2 + random.nextInt(4))), 2);
    }
}
