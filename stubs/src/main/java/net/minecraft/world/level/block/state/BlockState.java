// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() { return owner; }
    @Override protected BlockState asState() { return this; }
    public Block m_60734_() { return getBlock(); }
    public long getSeed(BlockPos pos) { return net.minecraft.util.Mth.getSeed(pos); }
    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(Holder<Block> block) { return block != null && block.value() == owner; }
    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
    public boolean m_60713_(Block block) { return is(block); }
    public boolean m_204336_(TagKey<Block> tag) { return is(tag); }
    public boolean isAir() { return owner.properties().isAir(); }
    public boolean m_60795_() { return isAir(); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return (T) v;
    }
    public <T extends Comparable<T>> T m_61143_(Property<T> p) { return getValue(p); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) { return Optional.ofNullable((T) values.get(p)); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return definition.state(m);
    }
    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> p, V value) {
        return hasProperty(p) ? setValue(p, value) : this;
    }
    public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
        java.util.List<T> vals = p.getPossibleValues();
        int i = vals.indexOf(getValue(p));
        return setValue(p, vals.get((i + 1) % vals.size()));
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }
    /**
     * Reads the collision shape directly, while Minecraft's check uses the block's support shape,
     * which a block can override to differ from its collision shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return Block.isFaceFull(getCollisionShape(level, pos), face);
    }
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face); }
    public boolean canOcclude() { return owner.properties().canOcclude(); }
    public boolean isSolidRender() { return canOcclude() && Block.isShapeFullBlock(getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)); }
    /**
     * Derived from isSolidRender and isSignalSource, ignoring level and pos; Minecraft instead
     * asks a predicate set in the block's properties, which by default tests whether the collision
     * shape is a full block.
     */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolidRender() && !isSignalSource(); }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction side) { return owner.getDirectSignal(this, level, pos, side); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public int getAnalogOutputSignal(Level level, BlockPos pos, Direction side) { return owner.getAnalogOutputSignal(this, level, pos, side); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return getDestroySpeed(level, pos) >= 0; }
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return owner.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return owner.properties().mapColor(); }
    public FluidState m_60819_() { return getFluidState(); }
    public int getLightEmission() { return owner.properties().lightEmission(this); }
    public int m_60791_() { return getLightEmission(); }
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }
    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) { owner.affectNeighborsAfterRemoval(this, level, pos, moved); }
    public void entityInside(Level level, BlockPos pos, Entity entity, net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean precise) {
        owner.entityInside(this, level, pos, entity, effects, precise);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return useWithoutItem(level, player, hit); }
    public boolean isEmpty() { return getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty(); }

    @Override public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return "Block{" + id + "}";
        return "Block{" + id + "}[" + values.entrySet().stream()
            .map(e -> e.getKey().getName() + "=" + nameOf(e.getKey(), e.getValue())).collect(Collectors.joining(",")) + "]";
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property p, Comparable v) { return p.getName(v); }
}
