// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.isAir ? Shapes.empty() : Shapes.block(); // as AirBlock: air has no outline
    }
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction side,
                                  BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return state;
    }
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {}
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {}
    public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int recursion) {}
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    public InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                       net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {}
    /**
     * The held item is ignored here; Minecraft does not let a replaceable block be replaced by
     * placing its own item.
     */
    public boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return properties.replaceable; }
    public boolean isSignalSource(BlockState state) { return false; }
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    public boolean hasAnalogOutputSignal(BlockState state) { return false; }
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) { return 0; }
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }
    public BlockState rotate(BlockState state, Rotation rotation) { return state; }
    public BlockState mirror(BlockState state, Mirror mirror) { return state; }
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    public boolean isRandomlyTicking(BlockState state) { return properties.randomTicks; }
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) { return false; }
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    /** What breaking the state drops; there are no loot tables in the stand-in host, so the block's own item. */
    protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        // noLootTable and requiresCorrectToolForDrops are not read here; in Minecraft a block
        // without a loot table drops nothing.
        net.minecraft.world.item.Item item = state.getBlock().asItem();
        return item == net.minecraft.world.item.Items.AIR ? java.util.List.of() : java.util.List.of(new net.minecraft.world.item.ItemStack(item));
    }
    public FluidState getFluidState(BlockState state) { return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState(); }
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        // The player's tool and mining speed are ignored and the divisor is always 30, where
        // Minecraft uses 100 without the right tool; stone, with destroy time 1.5, gains 1 / 1.5 /
        // 30 ≈ 0.022 per call here, so 45 calls break it.
        return speed < 0 ? 0 : speed == 0 ? 1 : 1.0F / speed / 30.0F;
    }

    /** The state half of the block API (BlockState extends it): each call goes to the state's block. */
    public abstract static class BlockStateBase {
        public abstract Block getBlock();
        protected abstract BlockState asState();

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getBlock().getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getBlock().getCollisionShape(asState(), level, pos, ctx); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction side) { return getBlock().getSignal(asState(), level, pos, side); }
        public boolean canBeReplaced(BlockPlaceContext ctx) { return getBlock().canBeReplaced(asState(), ctx); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { getBlock().randomTick(asState(), level, pos, random); }
        public boolean skipRendering(BlockState adjacent, Direction side) { return getBlock().skipRendering(asState(), adjacent, side); }
    }

    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectToolForDrops;
        boolean randomTicks;
        boolean dynamicShape;
        boolean replaceable;
        boolean isAir;
        boolean noLootTable;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        protected Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties ofLegacyCopy(BlockBehaviour other) {
            Properties s = other.properties, p = new Properties();
            p.mapColor = s.mapColor; p.destroyTime = s.destroyTime; p.explosionResistance = s.explosionResistance;
            p.hasCollision = s.hasCollision; p.canOcclude = s.canOcclude; p.requiresCorrectToolForDrops = s.requiresCorrectToolForDrops;
            p.randomTicks = s.randomTicks; p.dynamicShape = s.dynamicShape; p.replaceable = s.replaceable; p.isAir = s.isAir;
            p.soundType = s.soundType; p.lightEmission = s.lightEmission; p.noLootTable = s.noLootTable;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0, resistance); return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties destroyTime(float t) { destroyTime = t; return this; }
        public Properties explosionResistance(float r) { explosionResistance = Math.max(0, r); return this; }
        public Properties instabreak() { return strength(0); }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }

        public ResourceKey<Block> id() { return id; }
        public MapColor mapColor() { return mapColor; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isAir() { return isAir; }
        public boolean isReplaceable() { return replaceable; }
        public boolean hasLootTable() { return !noLootTable; }
        public SoundType soundType() { return soundType; }
        public int lightEmission(BlockState s) { return lightEmission.applyAsInt(s); }
    }
}
