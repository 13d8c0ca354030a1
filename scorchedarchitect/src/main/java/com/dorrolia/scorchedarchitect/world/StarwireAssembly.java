package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell holding several starwire parts at once: inlays and panels on its faces, edge strips on
 * its twelve edges, lanes bundled on a face, and an optional fixture (a lever, torch, slab...). The
 * block itself is of one ink, the ink of the piece it was made from; the parts, kept by the
 * {@link Parts} block entity, may be of any ink.
 *
 * <p>A part mask is a long: six bits per face at {@code face.ordinal() * 6} (bits 0..3 the arms in
 * {@link StellarInlay#sides} order, 0x10 the hub of an automatic piece, 0x20 the quarter-turn flag
 * of a floor or ceiling hub), then one bit per edge at 36 + edge, indexed like
 * {@link EdgeStrip#EDGES}. Bits 48..59 are left to {@link StarwireLane#face} marks.
 *
 * <p>Parts are kept per material slot: {@code style * 12 + ink * 2 + (inverted ? 1 : 0)}, where
 * style 0 is the plain inlay and edge strip, 1 the smooth ones and 2 the panel.
 */
public final class StarwireAssembly extends Block implements StarwirePiece, EntityBlock {
    /** Slots per style: two (plain and inverted) for each of the six inks. */
    static final int MATERIALS_PER_STYLE = 12;
    /** The light of the fixture held in the cell, shown while the wires are dark. */
    public static final IntegerProperty FIXTURE_LIGHT = IntegerProperty.create("fixture_light", 0, 15);

    private static final int INKS = Ink.values().length;
    private static final int FACE_BITS = 6;
    private static final int SEAM_SHIFT = 36;
    private static final long SEAMS = 0xFFFL << SEAM_SHIFT;
    /** Every bit that stands for a physical part: five per face (the 0x20 flag is not one) and the seams. */
    private static final long PARTS;
    /** The assembly host of each ink and inversion, at ink * 2 + (inverted ? 1 : 0). */
    private static final StarwireAssembly[] HOSTS = new StarwireAssembly[INKS * 2];

    static {
        long parts = SEAMS;
        for (int face = 0; face < 6; face++) parts |= 0x1FL << face * FACE_BITS;
        PARTS = parts;
    }

    private final Ink ink;
    private final boolean inverted;
    final Supplier<Block> inlay, edgeStrip, smoothInlay, smoothEdgeStrip, panel;

    /** The suppliers are, in order, the inlay, edge strip, smooth inlay, smooth edge strip and panel of this ink. */
    public StarwireAssembly(BlockBehaviour.Properties properties, Ink ink, boolean inverted,
            Supplier<Block> inlay, Supplier<Block> edgeStrip, Supplier<Block> smoothInlay,
            Supplier<Block> smoothEdgeStrip, Supplier<Block> panel) {
        super(properties);
        this.ink = ink;
        this.inverted = inverted;
        this.inlay = inlay;
        this.edgeStrip = edgeStrip;
        this.smoothInlay = smoothInlay;
        this.smoothEdgeStrip = smoothEdgeStrip;
        this.panel = panel;
        HOSTS[ink.ordinal() * 2 + (inverted ? 1 : 0)] = this;
        // Like every piece, a fresh assembly starts in the state that gives no signal.
        registerDefaultState(defaultBlockState().setValue(LIT, !inverted).setValue(FIXTURE_LIGHT, 0));
    }

    @Override
    public Ink ink() {
        return ink;
    }

    @Override
    public boolean inverted() {
        return inverted;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FIXTURE_LIGHT);
    }

    // ------------------------------------------------------------------ part masks

    /** The bit of one cube edge, 0..11 in {@link EdgeStrip#EDGES} order. */
    static long seam(int edge) {
        return 1L << SEAM_SHIFT + edge;
    }

    /** The six-bit field of one face. */
    static int face(long mask, Direction n) {
        return (int) (mask >>> n.ordinal() * FACE_BITS) & 0x3F;
    }

    /** The mask holding {@code bits} in the field of one face; the inverse of {@link #face}. */
    static long facePart(Direction n, int bits) {
        return (long) (bits & 0x3F) << n.ordinal() * FACE_BITS;
    }

    /** Whether any part (an arm or a hub) sits on the face. */
    static boolean hasFace(long mask, Direction n) {
        return (face(mask, n) & 0x1F) != 0;
    }

    /** Whether the edge where the two faces meet holds a strip; faces on one axis share no edge. */
    static boolean hasSeam(long mask, Direction normal, Direction side) {
        return normal.getAxis() != side.getAxis() && (mask & seam(EdgeStrip.edge(normal, side))) != 0;
    }

    /** Whether two part masks claim a common part. */
    static boolean overlaps(long a, long b) {
        return (a & b & PARTS) != 0;
    }

    // ------------------------------------------------------------------ slots and hosts

    /** The material slot of a piece. */
    static int slot(StarwirePiece piece) {
        int style = piece instanceof StarwirePanel ? 2 : piece.smooth() ? 1 : 0;
        return style * MATERIALS_PER_STYLE + piece.ink().ordinal() * 2 + (piece.inverted() ? 1 : 0);
    }

    /** The assembly that hosts a piece: the one of its ink and inversion. */
    static StarwireAssembly forPiece(StarwirePiece piece) {
        return HOSTS[piece.ink().ordinal() * 2 + (piece.inverted() ? 1 : 0)];
    }

    private static Ink inkOf(int slot) {
        return Ink.values()[slot % MATERIALS_PER_STYLE / 2];
    }

    private static boolean invertedSlot(int slot) {
        return slot % 2 == 1;
    }

    /** The piece block of a slot: the panel, or the inlay for faces and the edge strip for seams. */
    private static Block block(int slot, boolean seamPart) {
        StarwireAssembly host = HOSTS[slot % MATERIALS_PER_STYLE];
        if (host == null) return null;
        return switch (slot / MATERIALS_PER_STYLE) {
            case 0 -> seamPart ? host.edgeStrip.get() : host.inlay.get();
            case 1 -> seamPart ? host.smoothEdgeStrip.get() : host.smoothInlay.get();
            default -> host.panel.get();
        };
    }

    // ------------------------------------------------------------------ cell queries

    /** The part mask of whatever piece or assembly is in the cell. */
    static long read(BlockGetter world, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof StarwireAssembly)
            return StarwireCover.entity(world, pos) instanceof Parts parts ? parts.mask : 0L;
        return single(state);
    }

    private static long single(BlockState state) {
        if (state.getBlock() instanceof EdgeStrip) return seam(state.getValue(EdgeStrip.EDGE));
        if (state.getBlock() instanceof StarwirePanel) return facePart(StellarInlay.normal(state), 0x10);
        if (state.getBlock() instanceof StellarInlay) return StellarInlay.encodeAuto(state);
        return 0L;
    }

    /** As {@link #read}, limited to the parts and lanes of one ink. */
    static long colorMask(BlockGetter world, BlockPos pos, BlockState state, Ink ink) {
        if (state.getBlock() instanceof StarwireAssembly)
            return StarwireCover.entity(world, pos) instanceof Parts parts ? parts.colorMask(ink) : 0L;
        return state.getBlock() instanceof StarwirePiece piece && piece.ink() == ink ? single(state) : 0L;
    }

    /** The single pieces held in a cell: an assembly's parts and lanes, or the state itself. */
    static Iterable<BlockState> pieces(BlockGetter world, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof StarwireAssembly)) return List.of(state);
        if (!(StarwireCover.entity(world, pos) instanceof Parts parts)) return List.of();
        List<BlockState> out = new ArrayList<>(parts.models());
        for (StarwireLane lane : parts.localLanes()) out.add(lane.material());
        return out;
    }

    /**
     * The parts already taken in the layer an incoming piece goes to: panels lie under the wire
     * layer and never collide with it. A face holding lanes is marked with its lane bits.
     */
    static long occupied(BlockGetter world, BlockPos pos, BlockState old, BlockState incoming) {
        boolean panelLayer = incoming != null && incoming.getBlock() instanceof StarwirePanel;
        if (old.getBlock() instanceof StarwireAssembly)
            return StarwireCover.entity(world, pos) instanceof Parts parts ? parts.layerMask(panelLayer) : 0L;
        if (!(old.getBlock() instanceof StarwirePiece) || old.getBlock() instanceof StarwireCube) return 0L;
        return (old.getBlock() instanceof StarwirePanel) == panelLayer ? single(old) : 0L;
    }

    /**
     * The parts a placement adds. An inlay brought to a face another piece already uses adds only
     * the arm toward the click, so the two can share the face; otherwise it brings its whole hub.
     */
    static long addition(BlockState part, BlockPlaceContext context) {
        if (part == null) return 0L;
        if (!(part.getBlock() instanceof StellarInlay)) return single(part);
        Direction n = StellarInlay.normal(part);
        BlockPos pos = context.getClickedPos();
        BlockState old = StarwireCover.state(context.getLevel(), pos);
        if (!hasFace(occupied(context.getLevel(), pos, old, part), n)) return StellarInlay.encodeAuto(part);
        Direction side = StarwirePorts.end(part, context.getClickedFace(),
                context.getClickLocation().subtract(net.minecraft.world.phys.Vec3.atCenterOf(pos)));
        if (side == null) return StellarInlay.encodeAuto(part);
        Direction[] arms = StellarInlay.sides(part);
        for (int i = 0; i < 4; i++) if (arms[i] == side) return facePart(n, 1 << i);
        return StellarInlay.encodeAuto(part);
    }

    // ------------------------------------------------------------------ block behaviour

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Parts(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Everything is drawn by the parts renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StarwireCover.entity(level, pos) instanceof Parts parts ? parts.outline(level, pos) : Shapes.empty();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StarwireCover.entity(level, pos) instanceof Parts parts ? parts.collision(level, pos) : Shapes.empty();
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return StarwirePartItem.matches(state, context);
    }

    @Override
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction side, BlockPos other, BlockState neighbor, RandomSource random) {
        // Neighbours decide arm ports, tips and lane ends, so the cached layout is dropped.
        if (StarwireCover.entity(level, pos) instanceof Parts parts) parts.invalidate();
        return state;
    }

    @Override
    public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int limit) {
        if (limit <= 0 || !(level instanceof ServerLevel server)) return;
        StarwireNetworks.checkLoaded(server, pos);
        StarwireEdges.updateDiagonals(server, pos);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction facing) {
        return StarwireCover.entity(level, pos) instanceof Parts parts ? parts.signal(level, pos, facing) : 0;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moving) {
        if (level instanceof ServerLevel server && !(block instanceof StarwirePiece))
            StarwireNetworks.changed(server, pos, false);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        if (level instanceof ServerLevel server && old.getBlock() != state.getBlock())
            StarwireNetworks.changed(server, pos, true);
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
        StarwireNetworks.changed(level, pos, true);
    }

    /**
     * Mining takes out the one part under the crosshair while others remain; sneaking, or the last
     * part, breaks the whole cell.
     */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        if (level instanceof ServerLevel && !player.isShiftKeyDown()
                && level.getBlockEntity(pos) instanceof Parts parts) {
            StarwireMining.Target hit = StarwireMining.confirmed(parts, level, pos, player);
            if (hit != null && parts.takeOut(hit, !player.isCreative())) return false;
        }
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? 11 : 3);
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
        // The assembly has no item of its own: each part comes back as its piece.
        if (entity instanceof Parts parts && !player.isCreative()) parts.dropAll(level, pos);
    }

    // ------------------------------------------------------------------ block entity

    /** The parts of one assembly cell. */
    public static final class Parts extends BlockEntity {
        /** Part mask per material slot. */
        public final long[] materials = new long[3 * MATERIALS_PER_STYLE];
        /** Every part of every slot, with the lane marks of faces holding lanes. */
        public long mask;
        /** One bit per ink ordinal: that ink's network is powered. */
        public int power;
        /** Where the parts sit when the cell shares its space with a slab or stair. */
        public StarwireMount mount = StarwireMount.FULL;

        /** Powered part groups of inks whose parts here form more than one island. */
        private final int[] islandPower = new int[INKS];
        /** Closed port sides per ink, one bit per direction ordinal. */
        private final int[] closed = new int[INKS];
        private final List<Lane> stored = new ArrayList<>();
        private BlockState fixture = Blocks.AIR.defaultBlockState();

        private List<BlockState> models;
        private List<StarwireLane> local, routed;
        private List<StarwireSteps.Step> steps;
        private List<StarwireSteps.Trim> trims;
        private List<StarwireSurface.Join> joints;
        private VoxelShape outline, collision;
        /** Set while the models are built, so neighbours asking back get the plain parts. */
        private boolean building;

        /** One lane: the slot of its material, its face, index and axis. */
        private record Lane(int slot, Direction normal, int index, boolean alternate) {}

        public Parts(BlockPos pos, BlockState state) {
            super(WorldContent.STARWIRE_PARTS.get(), pos, state);
        }

        // -------------------------------------------------------------- contents

        /** Replaces the parts of one slot. */
        public void change(int slot, long bits) {
            materials[slot] = bits & ~(0xFFFL << 48);
            refresh();
        }

        /** Adds a lane on a face, first turning the face's single wire into a lane when asked. */
        void insertLane(int slot, StarwireLane.Placement placement) {
            Direction n = placement.normal();
            if (placement.moveSlot() >= 0 && placement.originalIndex() >= 0) {
                materials[placement.moveSlot()] &= ~facePart(n, 0x3F);
                stored.add(new Lane(placement.moveSlot(), n, placement.originalIndex(), placement.alternate()));
            }
            stored.add(new Lane(slot, n, placement.index(), placement.alternate()));
            refresh();
        }

        /** The lane indices used on a face, one bit each. */
        int taken(Direction face) {
            int bits = 0;
            for (Lane lane : stored) if (lane.normal == face) bits |= 1 << lane.index;
            return bits;
        }

        /** The direction the lanes of a face run in; the face's default axis while it has none. */
        Direction laneAlong(Direction face) {
            for (Lane lane : stored) if (lane.normal == face) return StarwireLane.axis(face, lane.alternate);
            return StarwireLane.axis(face, false);
        }

        /** The index of a lane here an incoming inlay should line up with, or -1. */
        int matchingLane(Direction n, Direction along, BlockState incoming, int occupied) {
            Ink wanted = ((StarwirePiece) incoming.getBlock()).ink();
            for (Lane lane : stored)
                if (lane.normal == n && StarwireLane.axis(n, lane.alternate).getAxis() == along.getAxis()
                        && inkOf(lane.slot) == wanted && (occupied & 1 << lane.index) == 0)
                    return lane.index;
            return -1;
        }

        /** Whether anything besides the given part would remain. */
        boolean hasOther(int slot, long bits) {
            if (!fixture.isAir()) return true;
            for (Lane lane : stored)
                if (!StarwireLane.isLane(bits) || StarwireLane.bit(lane.normal, lane.index) != bits) return true;
            for (int i = 0; i < materials.length; i++) {
                long left = i == slot && !StarwireLane.isLane(bits) ? materials[i] & ~bits : materials[i];
                if ((left & PARTS) != 0) return true;
            }
            return false;
        }

        /** Removes one part: a lane by its token, or the given bits of a slot. */
        void removePiece(int slot, long bits) {
            if (StarwireLane.isLane(bits)) {
                stored.removeIf(lane -> StarwireLane.bit(lane.normal, lane.index) == bits);
            } else {
                materials[slot] &= ~bits;
                // A hub leaves no quarter-turn flag behind.
                for (Direction n : Direction.values())
                    if ((face(materials[slot], n) & 0x1F) == 0) materials[slot] &= ~facePart(n, 0x3F);
            }
            refresh();
        }

        /** Takes out the mined part, dropping its piece; false when the whole cell should go. */
        private boolean takeOut(StarwireMining.Target hit, boolean drop) {
            Level level = getLevel();
            if (hit.bits() == 0L) {
                if (hit.material() != fixture || fixture.isAir() || !anyPart()) return false;
                BlockState removed = fixture;
                setFixture(Blocks.AIR.defaultBlockState());
                if (drop) Block.dropResources(removed, level, getBlockPos());
                return true;
            }
            if (!(hit.material().getBlock() instanceof StarwirePiece piece)) return false;
            int slot = slot(piece);
            if (!hasOther(slot, hit.bits())) return false;
            removePiece(slot, hit.bits());
            if (drop) Block.popResource(level, getBlockPos(), new ItemStack(hit.material().getBlock()));
            return true;
        }

        private boolean anyPart() {
            if (!stored.isEmpty()) return true;
            for (long bits : materials) if ((bits & PARTS) != 0) return true;
            return false;
        }

        /** Drops every piece and the fixture, as when the whole cell is broken. */
        private void dropAll(Level level, BlockPos pos) {
            for (int slot = 0; slot < materials.length; slot++) {
                long bits = materials[slot] & PARTS;
                // A slot may hold face parts and edge strips at once; each part is one piece.
                int seams = Long.bitCount(bits & SEAMS), faces = Long.bitCount(bits & ~SEAMS);
                Block strip = seams == 0 ? null : block(slot, true), face = faces == 0 ? null : block(slot, false);
                if (strip != null) Block.popResource(level, pos, new ItemStack(strip, seams));
                if (face != null) Block.popResource(level, pos, new ItemStack(face, faces));
            }
            for (Lane lane : stored) Block.popResource(level, pos, new ItemStack(block(lane.slot, false)));
            if (!fixture.isAir()) Block.dropResources(fixture, level, pos);
        }

        // -------------------------------------------------------------- masks

        /** The parts and lane marks of one ink. */
        long colorMask(Ink ink) {
            long out = 0L;
            for (int i = 0; i < materials.length; i++) if (inkOf(i) == ink) out |= materials[i];
            for (Lane lane : stored) if (inkOf(lane.slot) == ink) out |= StarwireLane.face(lane.normal);
            return out;
        }

        /** The panels of one ink. */
        long panelMask(Ink ink) {
            return materials[2 * MATERIALS_PER_STYLE + ink.ordinal() * 2] | materials[2 * MATERIALS_PER_STYLE + ink.ordinal() * 2 + 1];
        }

        /** The panel layer, or the wire layer (inlays, edge strips and lane marks). */
        long layerMask(boolean panels) {
            long out = 0L;
            for (int i = 0; i < materials.length; i++)
                if ((i >= 2 * MATERIALS_PER_STYLE) == panels) out |= materials[i];
            if (!panels) for (Lane lane : stored) out |= StarwireLane.face(lane.normal);
            return out;
        }

        boolean hasRails() {
            return (mask & SEAMS) != 0;
        }

        // -------------------------------------------------------------- ports and power

        /** The closed sides of an ink, one bit per direction ordinal. */
        int closed(Ink ink) {
            return closed[ink.ordinal()];
        }

        /** Opens or closes one side of an ink. */
        void toggle(Ink ink, Direction side, ServerLevel level) {
            closed[ink.ordinal()] ^= 1 << side.ordinal();
            refresh();
        }

        /** Whether the ink's parts here reach the side through an open port. */
        boolean port(Ink ink, Direction side) {
            if ((closed[ink.ordinal()] & 1 << side.ordinal()) != 0) return false;
            for (int group : islands(ink)) if (StarwireIslands.reachesFace(group, side)) return true;
            return false;
        }

        /** The connected groups the ink's parts form in this cell. */
        int[] islands(Ink ink) {
            return StarwireIslands.groups(colorMask(ink));
        }

        boolean powered(Ink ink, int island) {
            if (islands(ink).length <= 1) return (power & 1 << ink.ordinal()) != 0;
            return (islandPower[ink.ordinal()] & island) != 0;
        }

        /** Powers one part group of an ink (all of them for {@link StarwireIslands#ALL}); true when it changed. */
        boolean setPowered(Ink ink, int part, boolean value, Level level) {
            int i = ink.ordinal();
            int oldPower = power, oldIslands = islandPower[i];
            if (part == StarwireIslands.ALL || islands(ink).length <= 1) {
                power = value ? power | 1 << i : power & ~(1 << i);
                islandPower[i] = value ? StarwireIslands.ALL : 0;
            } else {
                islandPower[i] = value ? islandPower[i] | part : islandPower[i] & ~part;
                power = islandPower[i] != 0 ? power | 1 << i : power & ~(1 << i);
            }
            if (power == oldPower && islandPower[i] == oldIslands) return false;
            refresh();
            return true;
        }

        /** Whether the piece of a slot with the given part bit is lit. */
        private boolean lit(int slot, int bit) {
            Ink ink = inkOf(slot);
            int[] groups = islands(ink);
            int island = StarwireIslands.ALL;
            for (int group : groups) if ((group & bit) != 0) island = group;
            // As for single pieces: the power bit is set exactly when LIT equals inverted.
            return powered(ink, island) == invertedSlot(slot);
        }

        int signal(BlockGetter level, BlockPos pos, Direction facing) {
            Direction side = facing.getOpposite();
            int strongest = fixture.isAir() ? 0 : fixture.getSignal(level, pos, facing);
            for (Ink ink : Ink.values()) {
                if (!port(ink, side)) continue;
                for (int group : islands(ink))
                    if (StarwireIslands.reachesFace(group, side) && powered(ink, group)) return 15;
            }
            return strongest;
        }

        // -------------------------------------------------------------- fixture and mount

        public BlockState fixture() {
            return fixture;
        }

        public void setFixture(BlockState state) {
            fixture = state == null ? Blocks.AIR.defaultBlockState() : state;
            refresh();
        }

        public StarwireMount mount() {
            return mount;
        }

        /** Parts are drawn by the block entity renderer, never baked into the chunk mesh. */
        public boolean chunkRendered() {
            return false;
        }

        // -------------------------------------------------------------- layout

        /** Drops every cached layout; the next query rebuilds it from the neighbours. */
        public void invalidate() {
            models = null;
            local = routed = null;
            steps = null;
            trims = null;
            joints = null;
            outline = collision = null;
        }

        /** Rebuilds the layout now and brings the block's light and lit state up to date. */
        void reconcile(Level level) {
            invalidate();
            models();
            lanes();
            updateHost(level);
        }

        /** The single pieces, as block states connected to their neighbours. */
        public List<BlockState> models() {
            if (models != null) return models;
            if (building) return plainModels();
            building = true;
            try {
                List<BlockState> built = new ArrayList<>();
                Level level = getLevel();
                long occupied = layerMask(false);
                for (int slot = 0; slot < materials.length; slot++) {
                    long bits = materials[slot];
                    if ((bits & PARTS) == 0) continue;
                    Ink ink = inkOf(slot);
                    for (Direction n : EdgeStrip.DIR) {
                        int field = face(bits, n);
                        if ((field & 0x1F) == 0) continue;
                        BlockState state = faceModel(slot, n, field);
                        if (state == null) continue;
                        if (level != null) {
                            if (state.getBlock() instanceof StarwirePanel sheet) state = sheet.connect(state, level, getBlockPos());
                            else state = StellarInlay.compose(state, level, getBlockPos(), colorMask(ink), bits, occupied);
                        }
                        built.add(state);
                    }
                    if (slot / MATERIALS_PER_STYLE < 2) for (int edge = 0; edge < 12; edge++) {
                        if ((bits & seam(edge)) == 0) continue;
                        BlockState state = edgeModel(slot, edge);
                        if (state == null) continue;
                        if (level != null) state = ((EdgeStrip) state.getBlock()).connect(state, level, getBlockPos(), colorMask(ink));
                        built.add(state);
                    }
                }
                models = List.copyOf(built);
                return models;
            } finally {
                building = false;
            }
        }

        /** The pieces without neighbour connections. */
        private List<BlockState> plainModels() {
            List<BlockState> out = new ArrayList<>();
            for (int slot = 0; slot < materials.length; slot++) {
                for (Direction n : EdgeStrip.DIR) {
                    int field = face(materials[slot], n);
                    BlockState state = (field & 0x1F) == 0 ? null : faceModel(slot, n, field);
                    if (state != null) out.add(state);
                }
                if (slot / MATERIALS_PER_STYLE < 2) for (int edge = 0; edge < 12; edge++) {
                    BlockState state = (materials[slot] & seam(edge)) == 0 ? null : edgeModel(slot, edge);
                    if (state != null) out.add(state);
                }
            }
            return out;
        }

        private BlockState faceModel(int slot, Direction n, int field) {
            Block block = block(slot, false);
            if (block == null) return null;
            BlockState state = block instanceof StarwirePanel
                    ? block.defaultBlockState().setValue(StarwirePanel.FACING, n)
                    : StellarInlay.faceState(block.defaultBlockState(), n, (field & 0x20) != 0);
            return state.setValue(LIT, lit(slot, 1 << n.ordinal()));
        }

        private BlockState edgeModel(int slot, int edge) {
            Block block = block(slot, true);
            if (!(block instanceof EdgeStrip)) return null;
            return block.defaultBlockState().setValue(EdgeStrip.EDGE, edge).setValue(LIT, lit(slot, 1 << 6 + edge));
        }

        /** The lanes as placed, laid out across their face but not yet joined to neighbours. */
        Iterable<StarwireLane> localLanes() {
            if (local != null) return local;
            List<StarwireLane> out = new ArrayList<>();
            for (Lane lane : stored) {
                Block block = block(lane.slot, false);
                if (block == null) continue;
                int count = 0, rank = 0;
                for (Lane other : stored) {
                    if (other.normal != lane.normal) continue;
                    count++;
                    if (other.index < lane.index) rank++;
                }
                StarwireLane.Stripe stripe = StarwireLane.stripe(Math.min(count, StarwireLane.CAPACITY), Math.min(rank, StarwireLane.CAPACITY - 1));
                Direction along = StarwireLane.axis(lane.normal, lane.alternate);
                BlockState material = StellarInlay.straightIfIsolated(StellarInlay.faceState(block.defaultBlockState(),
                        lane.normal, along.getAxis() == Direction.Axis.X), along)
                        .setValue(LIT, lit(lane.slot, 1 << lane.normal.ordinal()));
                // Lanes ride over a panel on their face.
                boolean raised = hasFace(layerMask(true), lane.normal);
                out.add(new StarwireLane(material, lane.normal, along, lane.index, raised, stripe.start(),
                        stripe.width(), stripe.left(), stripe.right(), null));
            }
            local = List.copyOf(out);
            return local;
        }

        /** The lanes with their ends joined to the neighbouring cells. */
        public List<StarwireLane> lanes() {
            if (routed != null) return routed;
            List<StarwireLane> out = new ArrayList<>();
            for (StarwireLane lane : localLanes()) out.add(lane.routed(this));
            routed = List.copyOf(out);
            return routed;
        }

        public List<StarwireSteps.Step> steps() {
            // While the models are being built the steps would be measured on unconnected pieces.
            if (building || getLevel() == null) return List.of();
            if (steps == null) steps = StarwireSteps.collect(this);
            return steps;
        }

        public List<StarwireSteps.Trim> trims() {
            if (building || getLevel() == null) return List.of();
            if (trims == null) trims = StarwireSteps.trims(this);
            return trims;
        }

        /** The corner pieces where this cell's edge strips meet strips of other cells. */
        public List<StarwireSurface.Join> joints() {
            if (joints != null) return joints;
            if (building) return List.of();
            List<StarwireSurface.Join> out = new ArrayList<>();
            Level level = getLevel();
            if (level != null) for (BlockState state : models()) {
                if (!(state.getBlock() instanceof EdgeStrip)) continue;
                if (EdgeStrip.lowTip(state) >= 8) out.add(StarwireRail.joint(level, getBlockPos(), state, 0));
                if (EdgeStrip.highTip(state) >= 8) out.add(StarwireRail.joint(level, getBlockPos(), state, 1));
            }
            joints = List.copyOf(out);
            return joints;
        }

        /** The shape of one piece of this cell, as fitted into the mount and cut by steps and trims. */
        VoxelShape layerShape(BlockState part, BlockGetter world, BlockPos pos, CollisionContext context) {
            List<StarwireSteps.Step> cut = steps();
            VoxelShape shape = StarwireSteps.without(part, cut).getShape(world, pos, context);
            return mount.fit(StarwireSteps.trimShape(shape, part, trims(), cut));
        }

        VoxelShape laneShape(StarwireLane lane) {
            return mount.fit(lane.outline());
        }

        private VoxelShape outline(BlockGetter world, BlockPos pos) {
            if (outline != null) return outline;
            VoxelShape shape = Shapes.empty();
            for (BlockState part : models()) shape = Shapes.or(shape, layerShape(part, world, pos, CollisionContext.empty()));
            for (StarwireLane lane : lanes()) shape = Shapes.or(shape, laneShape(lane));
            if (!fixture.isAir()) shape = Shapes.or(shape, fixture.getShape(world, pos));
            outline = shape.optimize();
            return outline;
        }

        private VoxelShape collision(BlockGetter world, BlockPos pos) {
            if (collision != null) return collision;
            VoxelShape shape = Shapes.empty();
            for (BlockState part : models())
                shape = Shapes.or(shape, mount.fit(part.getCollisionShape(world, pos)));
            for (StarwireLane lane : lanes()) shape = Shapes.or(shape, laneShape(lane));
            if (!fixture.isAir()) shape = Shapes.or(shape, fixture.getCollisionShape(world, pos));
            collision = shape.optimize();
            return collision;
        }

        // -------------------------------------------------------------- upkeep

        /** Recomputes the mask after a change, drops the layout and tells the world. */
        private void refresh() {
            long all = 0L;
            for (long bits : materials) all |= bits;
            for (Lane lane : stored) all |= StarwireLane.face(lane.normal);
            mask = all;
            invalidate();
            Level level = getLevel();
            if (level == null) return;
            setChanged();
            if (!level.isClientSide()) updateHost(level);
        }

        /**
         * Keeps the block state in step with the parts: lit like a single piece of the block's own
         * ink, and giving the fixture's light. Clients are sent the new parts.
         */
        private void updateHost(Level level) {
            BlockPos pos = getBlockPos();
            BlockState current = StarwireCover.state(level, pos);
            if (!(current.getBlock() instanceof StarwireAssembly host)) return;
            boolean poweredHost = (power & 1 << host.ink().ordinal()) != 0;
            int light = fixture.isAir() ? 0 : Math.max(0, Math.min(15, fixture.getLightEmission()));
            BlockState next = current.setValue(LIT, poweredHost == host.inverted()).setValue(FIXTURE_LIGHT, light);
            if (next != current && StarwireCover.setWire(level, pos, next, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) return;
            if (StarwireCover.at(level, pos) != null) StarwireCover.changed(level, pos);
            else level.sendBlockUpdated(pos, current, current, Block.UPDATE_CLIENTS);
        }

        @Override
        public void setLevel(Level level) {
            super.setLevel(level);
            invalidate();
        }

        // -------------------------------------------------------------- saving

        private CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putLongArray("Materials", materials.clone());
            tag.putInt("Power", power);
            tag.putIntArray("IslandPower", islandPower.clone());
            tag.putIntArray("Closed", closed.clone());
            tag.putInt("Mount", mount.code());
            int[] lanes = new int[stored.size()];
            for (int i = 0; i < lanes.length; i++) {
                Lane lane = stored.get(i);
                lanes[i] = lane.slot | lane.normal.ordinal() << 8 | lane.index << 12 | (lane.alternate ? 1 : 0) << 16;
            }
            tag.putIntArray("Lanes", lanes);
            if (!fixture.isAir()) tag.put("Fixture", NbtUtils.writeBlockState(fixture));
            return tag;
        }

        private void read(CompoundTag tag) {
            Arrays.fill(materials, 0L);
            long[] saved = tag.getLongArray("Materials").orElseGet(() -> new long[0]);
            System.arraycopy(saved, 0, materials, 0, Math.min(saved.length, materials.length));
            power = tag.getIntOr("Power", 0);
            copy(tag.getIntArray("IslandPower").orElseGet(() -> new int[0]), islandPower);
            copy(tag.getIntArray("Closed").orElseGet(() -> new int[0]), closed);
            int code = tag.getIntOr("Mount", 0);
            mount = code > 0 && code < 27 ? new StarwireMount(code) : StarwireMount.FULL;
            stored.clear();
            for (int packed : tag.getIntArray("Lanes").orElseGet(() -> new int[0])) {
                int slot = packed & 0xFF, normal = packed >> 8 & 0xF, index = packed >> 12 & 0xF;
                // Entries outside the known slots, faces or lane count are dropped.
                if (slot < materials.length && normal < 6 && index < StarwireLane.CAPACITY)
                    stored.add(new Lane(slot, Direction.values()[normal], index, (packed >> 16 & 1) != 0));
            }
            fixture = tag.contains("Fixture")
                    ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Fixture"))
                    : Blocks.AIR.defaultBlockState();
            long all = 0L;
            for (long bits : materials) all |= bits;
            for (Lane lane : stored) all |= StarwireLane.face(lane.normal);
            mask = all;
            invalidate();
        }

        private static void copy(int[] from, int[] to) {
            Arrays.fill(to, 0);
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }

        @Override
        public void loadAdditional(ValueInput input) {
            super.loadAdditional(input);
            read(TagSnapshot.read(input));
        }

        @Override
        public void saveAdditional(ValueOutput output) {
            super.saveAdditional(output);
            TagSnapshot.write(output, write());
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            return write();
        }

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
