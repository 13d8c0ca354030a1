// Stand-in for Minecraft's net.minecraft.world.level.block.Block, written from the mod's callers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every state ever handed out, for getId/stateById. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final java.util.Map<BlockState, Integer> STATE_ID_OF = new java.util.IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** A block type's codec: the block's properties are not written, so decoding builds the block on fresh ones. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit((Void) null).xmap(nothing -> factory.apply(BlockBehaviour.Properties.of()), block -> null);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public final BlockState m_49966_() { return defaultBlockState(); }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public StateDefinition<Block, BlockState> m_49965_() { return getStateDefinition(); }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }

    public void playerDestroy(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.LivingEntity placer, ItemStack stack) {}
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    /** NeoForge's IBlockExtension.onDestroyedByPlayer: the player's break takes the block out (its fluid stays). */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, net.minecraft.world.level.material.FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? 11 : 3);
    }

    /** The light a state gives at a position (NeoForge's per-position hook). */
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return state.getLightEmission(); }

    @Override public Item asItem() {
        if (item == null) {
            for (Item i : BuiltInRegistries.ITEM) {
                if (i instanceof BlockItem bi && bi.getBlock() == this) { item = i; break; }
            }
        }
        return item == null ? Items.AIR : item;
    }
    public Item m_5456_() { return asItem(); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        if (id == null && properties.id() != null) id = properties.id().identifier();
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) return false;
        // The face is full when the shape's boxes touching that side cover the unit square.
        double covered = 0;
        for (AABB box : shape.toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> box.minY <= 0; case UP -> box.maxY >= 1;
                case NORTH -> box.minZ <= 0; case SOUTH -> box.maxZ >= 1;
                case WEST -> box.minX <= 0; case EAST -> box.maxX >= 1;
            };
            if (!touches) continue;
            covered += switch (face.getAxis()) {
                case X -> (Math.min(1, box.maxY) - Math.max(0, box.minY)) * (Math.min(1, box.maxZ) - Math.max(0, box.minZ));
                case Y -> (Math.min(1, box.maxX) - Math.max(0, box.minX)) * (Math.min(1, box.maxZ) - Math.max(0, box.minZ));
                case Z -> (Math.min(1, box.maxX) - Math.max(0, box.minX)) * (Math.min(1, box.maxY) - Math.max(0, box.minY));
            };
        }
        return covered >= 1.0 - 1.0E-7;
    }

    /**
     * Ids here go to states in the order getId first meets them, so they shift with call order;
     * the game numbers every state once, at registration, with air's default as 0.
     */
    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        Integer id = STATE_ID_OF.get(state);
        if (id == null) {
            id = STATE_IDS.size();
            STATE_IDS.add(state);
            STATE_ID_OF.put(state, id);
        }
        return id;
    }
    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
    }
    public static BlockState m_49803_(int id) { return stateById(id); }
    public static int m_49956_(BlockState state) { return getId(state); }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // The item lands at the block's exact centre, with no random offset and no check of the
        // block-drop game rule, unlike the game.
        ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(drop);
    }
    /** Drops what the block's getDrops gives. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        // The block entity, breaker and tool never reach getDrops here, while the game's loot
        // context carries them for tool- and enchantment-based drops.
        if (!state.getBlock().properties().hasLootTable() || !(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        for (ItemStack drop : state.getBlock().getDrops(state, new net.minecraft.world.level.storage.loot.LootParams.Builder(server))) popResource(level, pos, drop);
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos) { dropResources(state, level, pos, null, null, ItemStack.EMPTY); }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id : properties.id() != null ? properties.id().identifier() : "?") + "}";
    }
}
