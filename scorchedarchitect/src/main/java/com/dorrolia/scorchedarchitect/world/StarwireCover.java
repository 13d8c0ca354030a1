/*
 * Keeps star wires as an overlay on top of ordinary blocks. Each covered wire's state and optional
 * assembly data sit in a per-level Store, grouped first by chunk key and then by packed block
 * position. Placement goes through place, which either sends the wire writes made during placement
 * into the store through the INSTALLING thread-local and wireWrite, or, when a non-wire block goes
 * onto a wire, snapshots the wire with capture and reinstalls it as a cover with placed. Server
 * changes pass through changed, which marks the network data dirty and sends a snapshot packet to
 * nearby players; clients apply these with receive, and watch sends a chunk's covers to a player
 * who starts watching it. Shape, signal and light hooks merge each cover into queries for the
 * block sharing its position, while nativeChanged and breakWire take covers out again.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.StarwireLayerPacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Installs a star wire in a block's own space instead of replacing the block.
 *
 * <p>Covered wires live in a per-level overlay store keyed by chunk and position, so the terrain
 * block at that position stays untouched. The server store is saved with the network data and
 * mirrored to nearby clients.
 */
public final class StarwireCover {
    private StarwireCover() {
    }

    /**
     * Accessor pair a level can implement to carry its own store; levels without it fall back to
     * the UNMIXED map.
     */
    public interface Holder {
        Store architect$getWireStore();

        void architect$setWireStore(Store store);
    }

    /** The slot for a level that the Holder mixin was not applied to. */
    private static final Map<Level, Store> UNMIXED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Returns null when no store is attached yet; callers that must write use ensure instead.
     */
    private static Store store(final Level level) {
        return level instanceof Holder holder ? holder.architect$getWireStore() : UNMIXED.get(level);
    }

    /**
     * Attaches a store on first use. A server level reuses the covers store held by its
     * StarwireNetworks data, so its covers are saved with that data, while any other level gets a
     * fresh empty store.
     */
    private static Store ensure(final Level level) {
        Store result = store(level);
        if (result == null) {
            result = level instanceof ServerLevel server ? StarwireNetworks.get(server).covers
                    : new Store();
            if (level instanceof Holder holder) holder.architect$setWireStore(result); else UNMIXED.put(level, result);
        }
        return result;
    }

    /**
     * One covered wire: its position, its wire state, and the assembly block entity, which is
     * built lazily from savedParts.
     */
    public static final class Entry {
        public final BlockPos pos;
        public BlockState state;
        public StarwireAssembly.Parts parts;
        /**
         * Serialized assembly data, kept until parts exists and refreshed from parts on every
         * snapshot.
         */
        private CompoundTag savedParts;

        /**
         * The position is stored immutable so a mutable position passed in cannot move the entry
         * later.
         */
        Entry(final BlockPos pos, final BlockState state, final CompoundTag saved) {
            this.pos = pos.immutable();
            this.state = state;
            this.savedParts = saved;
        }

        /**
         * Builds parts only when it is still null and the state is an assembly or a configured
         * cube; existing parts are kept, and any other state leaves parts as it is. Saved data is
         * loaded into the new parts right after its level is set, and it is not loaded again
         * because parts is then non-null.
         */
        void bind(final Level world) {
            if (this.parts != null && (this.state.getBlock() instanceof StarwireAssembly
                    || StarwireCube.configured(this.state))) {
                return;
            }
            if (!(this.state.getBlock() instanceof StarwireAssembly) && !StarwireCube.configured(this.state)) {
                return;
            }
            this.parts = new StarwireAssembly.Parts(this.pos, this.state);
            this.parts.setLevel(world);
            if (this.savedParts != null) {
                this.parts.loadAdditional(
                        TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), this.savedParts));
            }
        }

        /**
         * Produces the tag that decode reads back, with Position, Wire and an optional Parts. Live
         * parts data is first written back into savedParts so the tag reflects the current block
         * entity, and the copy keeps callers from changing savedParts through the returned tag.
         */
        CompoundTag snapshot() {
            final CompoundTag tag = new CompoundTag();
            tag.putLong("Position", this.pos.asLong());
            tag.put("Wire", NbtUtils.writeBlockState(this.state));
            if (this.parts != null) {
                this.savedParts = this.parts.getUpdateTag(this.parts.getLevel().registryAccess());
            }
            if (this.savedParts != null) {
                tag.put("Parts", this.savedParts.copy());
            }
            return tag;
        }
    }

    /**
     * Cover entries of one level, grouped by chunk so a whole chunk can be sent, listed or dropped
     * with a single map lookup.
     */
    public static final class Store {
        /**
         * The outer key is the packed chunk position from chunk(), the inner key the packed block
         * position; both levels are concurrent maps.
         */
        private final Map<Long, Map<Long, Entry>> chunks = new ConcurrentHashMap<>();

        public void load(final CompoundTag tag) {
            for (final Tag raw : tag.getListOrEmpty("CoveredWires")) {
                final Entry entry = decode((CompoundTag) raw);
                // Entries whose decoded Wire state is not a wire piece or filter are skipped
                // instead of stored.
                if (isWire(entry.state)) {
                    put(entry);
                }
            }
        }

        /**
         * Writes every entry under CoveredWires, the key load reads; each snapshot also refreshes
         * that entry's savedParts.
         */
        void save(final CompoundTag tag) {
            final ListTag list = new ListTag();
            for (final Map<Long, Entry> chunk : this.chunks.values()) {
                for (final Entry entry : chunk.values()) {
                    list.add(entry.snapshot());
                }
            }
            tag.put("CoveredWires", list);
        }

        void put(final Entry entry) {
            // A second entry at the same position replaces the first.
            this.chunks.computeIfAbsent(chunk(entry.pos), ignored -> new ConcurrentHashMap<>())
                    .put(entry.pos.asLong(), entry);
        }

        void remove(final BlockPos pos) {
            final Map<Long, Entry> group = this.chunks.get(chunk(pos));
            if (group == null) {
                return;
            }
            group.remove(pos.asLong());
            if (group.isEmpty()) {
                // The group is removed only if it is still the same map, so a group just replaced
                // by a concurrent put is not dropped; dropping empty groups keeps hasVisible false
                // for a store with no covers.
                this.chunks.remove(chunk(pos), group);
            }
        }

        Entry at(final BlockPos pos) {
            final Map<Long, Entry> group = this.chunks.get(chunk(pos));
            return group == null ? null : group.get(pos.asLong());
        }
    }

    private static long chunk(final BlockPos pos) {
        // An arithmetic shift gives the chunk coordinate and rounds toward negative infinity: x =
        // -1 gives chunk -1, x = 31 gives chunk 1.
        return ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static Entry decode(final CompoundTag tag) {
        // A missing Position decodes to the position packed as 0. Parts stays null when the tag
        // lacks it, so bind then builds parts with no loaded data.
        return new Entry(BlockPos.of(tag.getLongOr("Position", 0L)),
                NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Wire")),
                tag.contains("Parts") ? tag.getCompoundOrEmpty("Parts") : null);
    }

    static boolean isWire(final BlockState state) {
        // Wire blocks are the StarwirePiece and StarwireFilter instances; every placement and
        // removal rule below tests this.
        return state.getBlock() instanceof StarwirePiece || state.getBlock() instanceof StarwireFilter;
    }

    /**
     * Attaches the saved-data-owned store to a server level if it has none yet.
     */
    public static void bind(final ServerLevel level) {
        // Delegates to ensure, so calling it again once a store is attached changes nothing.
        ensure(level);
    }

    /**
     * Detaches the cover store from a level.
     */
    public static void unload(final Level level) {
        // After this the next ensure on a server level fetches the saved-data store again.
        if (level instanceof Holder holder) holder.architect$setWireStore(null); else UNMIXED.remove(level);
    }

    /**
     * Drops one chunk's overlay entries from a client store. Server stores are left untouched so
     * their covers survive chunk unloading.
     */
    public static void forgetChunk(final Level level, final ChunkPos chunk) {
        if (level instanceof ServerLevel) {
            return;
        }
        final Store store = store(level);
        if (store != null) {
            // Uses the same packed key as chunk(), so the whole group for that chunk goes at once.
            store.chunks.remove(chunk.pack());
        }
    }

    // ------------------------------------------------------------------ entries

    public static Entry at(final BlockGetter world, final BlockPos pos) {
        // Only Level readers can carry a store; any other BlockGetter reports no cover. Every hit
        // is bound first, so callers get parts for assemblies and configured cubes.
        if (!(world instanceof final Level level)) {
            return null;
        }
        final Store store = store(level);
        if (store == null) {
            return null;
        }
        final Entry entry = store.at(pos);
        if (entry != null) {
            entry.bind(level);
        }
        return entry;
    }

    static BlockState state(final BlockGetter world, final BlockPos pos) {
        final Entry entry = at(world, pos);
        // Prefers the cover's wire state over the terrain state, so wire logic sees the wire even
        // where a different block sits in the terrain.
        return entry == null ? world.getBlockState(pos) : entry.state;
    }

    static BlockEntity entity(final BlockGetter world, final BlockPos pos) {
        final Entry entry = at(world, pos);
        // At a covered position the assembly parts stand in for the block entity, which is null
        // when the cover has no parts.
        return entry == null ? world.getBlockEntity(pos) : entry.parts;
    }

    static boolean setWire(final Level world, final BlockPos pos, final BlockState state, final int flags) {
        // With no cover here the write goes straight to the level with the given flags; otherwise
        // flags are not used and the entry changes in place.
        final Entry entry = at(world, pos);
        if (entry == null) {
            return world.setBlock(pos, state, flags);
        }
        // Block states are shared instances, so an identity match means nothing changed and the
        // method returns false without broadcasting.
        if (entry.state == state) {
            return false;
        }
        // A different block voids the old assembly data so bind below starts fresh; the air
        // placeholder from place always takes this branch when the first wire lands.
        if (entry.state.getBlock() != state.getBlock()) {
            entry.parts = null;
            entry.savedParts = null;
        }
        entry.state = state;
        if (entry.parts != null) {
            entry.parts.setBlockState(state);
        }
        entry.bind(world);
        changed(world, pos);
        return true;
    }

    /**
     * Whether a non-wire block placed into an actual wire may share its position with it. An
     * assembly that already holds a fixture cannot be shared.
     */
    public static boolean shares(final BlockState state, final BlockPlaceContext context) {
        // Sharing needs a wire already here and a held block item that is not a wire.
        if (!isWire(state) || !(context.getItemInHand().getItem() instanceof final BlockItem item)
                || isWire(item.getBlock().defaultBlockState())) {
            return false;
        }
        // An assembly can be shared only while its fixture is air; other wires can always be
        // shared.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof final StarwireAssembly.Parts parts) {
            return parts.fixture().isAir();
        }
        return true;
    }

    /**
     * Runs before vanilla installs a non-wire base over an actual wire and snapshots that wire. The
     * cover is installed by {@link #placed}.
     */
    public static Entry capture(final Level world, final BlockPos pos, final BlockState incoming) {
        // Returns null when the terrain holds no wire, the incoming block is a wire, a cover
        // already exists, or an assembly holds a fixture. Reading getBlockState directly sees the
        // terrain wire, not a cover.
        final BlockState state = world.getBlockState(pos);
        if (!isWire(state) || isWire(incoming) || at(world, pos) != null) {
            return null;
        }
        final Entry entry = new Entry(pos, state, null);
        if (world.getBlockEntity(pos) instanceof final StarwireAssembly.Parts parts) {
            if (!parts.fixture().isAir()) {
                return null;
            }
            // The assembly data is captured now because the block entity goes away when the base
            // replaces the wire.
            entry.savedParts = parts.getUpdateTag(world.registryAccess());
        }
        return entry;
    }

    public static void placed(final Level world, final Entry entry) {
        // Nothing is installed if placement left a wire or air here, since a cover needs a
        // non-wire base under it.
        if (entry == null || isWire(world.getBlockState(entry.pos)) || world.getBlockState(entry.pos).isAir()) {
            return;
        }
        // On the server this attaches the saved-data store before ensure, so the entry lands in
        // the persisted store.
        if (world instanceof ServerLevel) {
            bind((ServerLevel) world);
        }
        ensure(world).put(entry);
        entry.bind(world);
        changed(world, entry.pos);
        if (world instanceof final ServerLevel server) {
            StarwireNetworks.changed(server, entry.pos, true);
        }
    }

    /**
     * Rechecks the light at a changed cover. On the server the network data is marked dirty and the
     * cover's current state is sent to nearby players.
     */
    static void changed(final Level world, final BlockPos pos) {
        // Runs on both sides; only the block below is server-only.
        world.getChunkSource().getLightEngine().checkBlock(pos);
        if (world instanceof final ServerLevel server) {
            StarwireNetworks.get(server).setDirty();
            final Entry entry = at(world, pos);
            // A removed cover sends only Position and Dimension, and the missing Wire key tells
            // receive to delete it.
            final CompoundTag payload = entry == null ? new CompoundTag() : entry.snapshot();
            payload.putLong("Position", pos.asLong());
            payload.putString("Dimension", world.dimension().identifier().toString());
            // Only players within view distance plus one chunk receive the update.
            final int radius = server.getServer().getPlayerList().getViewDistance() + 1;
            // Players are chosen by chessboard chunk distance: a view distance of 10 gives radius
            // 11, so a player 11 chunks away on either axis still gets the packet.
            final ChunkPos origin = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
            for (final ServerPlayer player : server.players()) {
                if (player.chunkPosition().getChessboardDistance(origin) <= radius) {
                    ArchitectNetwork.send(player, new StarwireLayerPacket(payload));
                }
            }
            return;
        }
    }

    /**
     * Sends every cover of a chunk to a player who starts watching it; {@link #receive} applies
     * them through the same path a live update uses.
     */
    public static void watch(final ServerLevel world, final ServerPlayer player, final ChunkPos pos) {
        bind(world);
        // bind attaches the store first, so store(world) is not null here. Unlike changed, the
        // packets go only to this one player.
        final Map<Long, Entry> group = store(world).chunks.get(pos.pack());
        if (group == null) {
            return;
        }
        for (final Entry entry : group.values()) {
            final CompoundTag tag = entry.snapshot();
            tag.putString("Dimension", world.dimension().identifier().toString());
            ArchitectNetwork.send(player, new StarwireLayerPacket(tag));
        }
    }

    /**
     * Applies one covered-wire update received from the server to the store of its level: install
     * (or replace) the cover, or remove it when the payload carries no wire.
     */
    public static void receive(final Level world, final CompoundTag tag) {
        // Does nothing for a null level or a packet whose Dimension differs from this level's.
        if (world == null || !world.dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
            return;
        }
        final Store store = ensure(world);
        // A missing Position falls back to the position packed as 0, the same default decode uses.
        final BlockPos changedPos = BlockPos.of(tag.getLong("Position").orElse(0L));
        world.getChunkSource().getLightEngine().checkBlock(changedPos);
        // Without Wire the payload is a removal; with it the decoded entry replaces any entry at
        // that position.
        if (!tag.contains("Wire")) {
            store.remove(BlockPos.of(tag.getLongOr("Position", 0L)));
        } else {
            final Entry entry = decode(tag);
            store.put(entry);
            entry.bind(world);
        }

        // Invalidate the assemblies in the surrounding 3x3x3 area, covered or not, so they
        // recompute their connections to the changed cover.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    final BlockPos pos = changedPos.offset(ox, oy, oz);
                    // Positions in chunks the level does not hold are skipped before any lookup.
                    if (!world.hasChunkAt(pos)) {
                        continue;
                    }
                    // A cover's parts take precedence; the terrain block entity is checked only
                    // when no covered parts exist.
                    final Entry neighbour = at(world, pos);
                    if (neighbour != null && neighbour.parts != null) {
                        neighbour.parts.invalidate();
                    } else if (world.getBlockEntity(pos) instanceof final StarwireAssembly.Parts parts) {
                        parts.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Whether a wire placed into a non-wire, non-air block should become a cover there: either the
     * player sneaks without a projected placement, or the position is already covered.
     */
    public static boolean canEmbed(final BlockState actual, final BlockPlaceContext context) {
        // Only a wire block item aimed at a non-air, non-wire block can embed.
        if (!(context.getItemInHand().getItem() instanceof final BlockItem item)
                || !isWire(item.getBlock().defaultBlockState()) || isWire(actual) || actual.isAir()) {
            return false;
        }
        if (context.isSecondaryUseActive() && !StarwirePartItem.projected(context)) {
            return true;
        }
        return at(context.getLevel(), context.getClickedPos()) != null;
    }

    public static boolean place(final BlockPlaceContext context, final BlockState incoming,
            final BooleanSupplier action) {
        // Wraps the placement action and returns its result. A wire going into a non-air,
        // non-wire, non-liquid block that StarwireMount does not share becomes a cover; otherwise
        // the action runs normally, with any wire displaced by a non-wire block captured before
        // and reinstalled after.
        final Level world = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        final BlockState actual = world.getBlockState(pos);
        if (isWire(incoming) && !actual.isAir() && !isWire(actual) && !(actual.getBlock() instanceof LiquidBlock)
                && !StarwireMount.canShare(actual, context)) {
            // fresh records whether this call must create, and on failure remove, the placeholder;
            // an existing cover is updated in place.
            final boolean fresh = at(world, pos) == null;
            if (world instanceof ServerLevel) {
                bind((ServerLevel) world);
            }
            final Store store = ensure(world);
            if (fresh) {
                // Air placeholder so that wire writes during the placement find an entry here and
                // go into the cover store instead of the terrain.
                store.put(new Entry(pos, Blocks.AIR.defaultBlockState(), null));
            }
            // The previous value is kept so a nested place restores the outer position instead of
            // clearing it.
            final Placing previous = INSTALLING.get();
            INSTALLING.set(new Placing(world, pos));
            boolean ok = false;
            try {
                ok = action.getAsBoolean();
                return ok;
            } finally {
                if (previous == null) {
                    INSTALLING.remove();
                } else {
                    INSTALLING.set(previous);
                }
                // If the action fails or throws, ok stays false and a placeholder made here is
                // removed, so no air cover remains.
                if (!ok && fresh) {
                    store.remove(pos);
                }
                if (ok) {
                    changed(world, pos);
                    if (world instanceof final ServerLevel server) {
                        StarwireNetworks.changed(server, pos, true);
                    }
                }
            }
        }
        // capture must run before the action, while the wire is still in the terrain.
        final Entry wire = capture(world, pos, incoming);
        final boolean ok = action.getAsBoolean();
        if (ok && wire != null) {
            placed(world, wire);
        }
        return ok;
    }

    /**
     * Reacts to a native block change on the server. A new solid base only refreshes the cover's
     * network; when the base turns into air, a wire or a liquid, the cover is removed from the store
     * and, unless a wire took its place, written back into the terrain.
     */
    public static void nativeChanged(final Level world, final BlockPos pos, final BlockState incoming) {
        // Does nothing without a store, with an empty store, or on a client.
        final Store wires = store(world);
        if (wires == null || wires.chunks.isEmpty() || !(world instanceof final ServerLevel server)) {
            return;
        }
        // Covers next to the changed block are not notified by the native update, so wake their
        // networks here.
        for (final Direction side : Direction.values()) {
            final BlockPos neighbour = pos.relative(side);
            if (wires.at(neighbour) != null) {
                StarwireNetworks.changed(server, neighbour, false);
            }
        }
        final Entry entry = at(world, pos);
        if (entry == null) {
            return;
        }
        // A new base that is neither air, a wire nor a liquid keeps the cover, so only the network
        // at this position is refreshed.
        if (!incoming.isAir() && !isWire(incoming) && !(incoming.getBlock() instanceof LiquidBlock)) {
            StarwireNetworks.changed(server, pos, true);
            return;
        }
        // Only act once the level actually holds the new state.
        if (world.getBlockState(pos) != incoming) {
            return;
        }

        // The snapshot is taken before removal so the assembly data survives for the write-back
        // below.
        final CompoundTag saved = entry.snapshot();
        store(world).remove(pos);
        // Parts data is restored only when the level write succeeds, the cover had parts and the
        // new terrain block entity is an assembly; the block update then pushes that data to
        // clients. When a wire arrives, the cover is dropped and not written back.
        if (!isWire(incoming) && world.setBlock(pos, entry.state, 3) && entry.parts != null
                && world.getBlockEntity(pos) instanceof final StarwireAssembly.Parts parts) {
            final CompoundTag data = saved.getCompoundOrEmpty("Parts");
            parts.loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), data));
            parts.setChanged();
            world.sendBlockUpdated(pos, entry.state, entry.state, 3);
        }
        changed(world, pos);
        StarwireNetworks.changed(server, pos, true);
    }

    public static VoxelShape extraShape(final BlockState actual, final BlockGetter reader, final BlockPos pos,
            final CollisionContext context, final VoxelShape nativeShape, final boolean collision) {
        // The TESTING guard, a wire in the terrain, or a reader that is not a Level leave the
        // native shape unchanged.
        if (testing() || isWire(actual) || !(reader instanceof final Level world)) {
            return nativeShape;
        }
        // Only the state currently in the level gets the overlay; queries for any other state keep
        // their native shape.
        if (world.getBlockState(pos) != actual) {
            return nativeShape;
        }
        final Entry entry = at(world, pos);
        if (entry == null) {
            return nativeShape;
        }
        boolean opaque;
        VoxelShape coverShape;
        // The shape queries below can re-enter this method; the guard makes those calls return the
        // native shape.
        TESTING.set(true);
        try {
            opaque = opaque(actual, world, pos);
            // An opaque base hides the cover, so its shape is not merged.
            if (opaque) {
                return nativeShape;
            }
            coverShape = collision ? entry.state.getCollisionShape(world, pos, context)
                    : entry.state.getShape(world, pos, context);
            // For an outline query by a player aiming at the cover, only the cover shape is
            // returned so the outline follows the wire; otherwise the native and cover shapes are
            // merged.
            if (!collision && context instanceof EntityCollisionContext entityContext
                    && entityContext.getEntity() instanceof Player player
                    && aimed(world, pos, entry, player, nativeShape) != null) {
                return coverShape;
            }
            return Shapes.or(nativeShape, coverShape);
        } finally {
            TESTING.remove();
        }

    }

    /** Set while a cover queries shapes, so re-entrant shape calls skip the overlay. */
    private static final ThreadLocal<Boolean> TESTING = new ThreadLocal<>();

    public static boolean testing() {
        return TESTING.get() != null;
    }


    /**
     * Returns the part of the cover the look ray hits, or null when it misses or the native block
     * is hit first. An assembly with parts uses StarwireMining.select; any other cover clips its
     * own shape and stores the squared hit distance as depth.
     */
    private static StarwireMining.Target aimed(final Level world, final BlockPos pos, final Entry entry,
            final Player player, final VoxelShape nativeShape) {
        final Vec3 eye = player.getEyePosition();
        // The ray is the eye-to-centre distance plus 1.8 long; an eye 3 blocks from the centre
        // gives a 4.8-block ray.
        final Vec3 end = eye.add(player.getLookAngle().scale(eye.distanceTo(Vec3.atCenterOf(pos)) + 1.8));
        final StarwireMining.Target hit;
        if (entry.state.getBlock() instanceof StarwireAssembly && entry.parts != null) {
            hit = StarwireMining.select(entry.parts, world, pos, player);
        } else {
            final VoxelShape shape = entry.state.getShape(world, pos);
            final BlockHitResult result = shape.clip(eye, end, pos);
            hit = result == null ? null : new StarwireMining.Target(-1, entry.state, shape,
                    eye.distanceToSqr(result.getLocation()), 0);
        }
        if (hit == null) {
            return null;
        }

        final BlockState actual = world.getBlockState(pos);
        final BlockHitResult nativeHit = nativeShape.clip(eye, end, pos);
        // Glass blocks and panes never shield the cover, so a wire inside glass can be targeted
        // through it.
        final boolean transparentCover = actual.is(Blocks.GLASS)
                || actual.getBlock() instanceof StainedGlassBlock || actual.getBlock() instanceof
                StainedGlassPaneBlock || actual.is(Blocks.GLASS_PANE) || actual.is(Blocks.TINTED_GLASS);
        // The native hit distance is squared to match depth. The cover wins only when it is closer
        // by more than 1.0e-7; with depth 4.0 and a squared native distance of 4.0 the native hit
        // wins and null is returned.
        return !transparentCover && nativeHit != null && !(hit.depth() + 1.0e-7 < eye.distanceToSqr(nativeHit.getLocation())) ? null : hit;
    }

    /**
     * Returns false when there is no cover, the base is opaque, or the look ray misses the cover.
     */
    public static boolean breakWire(final ServerPlayer player, final ServerLevel world, final BlockPos pos) {
        final Entry entry = at(world, pos);
        if (entry == null) {
            return false;
        }
        final BlockState actual = world.getBlockState(pos);
        if (opaque(actual, world, pos)) {
            return false;
        }
        // The guard makes the native shape query passed to aimed ignore the cover.
        TESTING.set(true);
        final StarwireMining.Target hit;
        try {
            hit = aimed(world, pos, entry, player, actual.getShape(world, pos, CollisionContext.of(player)));
        } finally {
            TESTING.remove();
        }
        if (hit == null) {
            return false;
        }

        // Shift removes the whole cover. Ordinary mining removes only the part indicated by the
        // outline ray.
        final boolean whole = player.isShiftKeyDown();
        if (entry.parts != null && entry.state.getBlock() instanceof StarwireAssembly && !whole) {
            // The hit material is cast to StarwirePiece to find its slot. The piece is removed
            // alone only while hasOther reports another piece; otherwise the whole cover is
            // removed below.
            final int slot = StarwireAssembly.slot((StarwirePiece) hit.material().getBlock());
            if (entry.parts.hasOther(slot, hit.bits())) {
                entry.parts.removePiece(slot, hit.bits());
                if (!player.isCreative()) {
                    Block.popResource(world, pos, new ItemStack(hit.material().getBlock()));
                }
                resync(world, pos, actual);
                return true;
            }
        }
        // From here the whole cover goes. Shift with assembly parts drops everything the assembly
        // holds; otherwise only the hit material drops.
        store(world).remove(pos);
        if (!player.isCreative()) {
            if (whole && entry.parts != null && entry.state.getBlock() instanceof StarwireAssembly) {
                Block.dropResources(entry.state, world, pos, entry.parts, player, player.getMainHandItem());
            } else {
                Block.popResource(world, pos, new ItemStack(hit.material().getBlock()));
            }
        }
        changed(world, pos);
        StarwireNetworks.changed(world, pos, true);
        // The logical base must wake any dependent block (for example a torch or piece of redstone
        // dust). The store is already cleared so neighbour shape queries re-enter the native path.
        world.updateNeighborsAt(pos, actual.getBlock());
        resync(world, pos, actual);
        return true;
    }

    /**
     * Pushes the terrain block and its block entity to nearby players so their view of the base is
     * refreshed after the cover changed.
     */
    private static void resync(final ServerLevel world, final BlockPos pos, final BlockState state) {
        world.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        // Resend the block and its block entity to players within view distance plus one chunk.
        final int radius = world.getServer().getPlayerList().getViewDistance() + 1;
        final ChunkPos origin = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        for (final ServerPlayer player : world.players()) {
            if (player.chunkPosition().getChessboardDistance(origin) <= radius) {
                player.connection.send(new ClientboundBlockUpdatePacket(world, pos));
                final BlockEntity entity = world.getBlockEntity(pos);
                final Packet<?> update = entity == null ? null : entity.getUpdatePacket();
                if (update != null) {
                    player.connection.send(update);
                }
            }
        }
    }

    /**
     * Level and position of the placement that place is running on this thread.
     */
    private record Placing(Level world, BlockPos pos) {
    }

    /**
     * Thread-local, so a placement on one thread never redirects writes on another.
     */
    private static final ThreadLocal<Placing> INSTALLING = new ThreadLocal<>();

    /**
     * Redirects a wire write at the position currently being installed by {@link #place} into the
     * cover store. Returns null for every other write, which then proceeds normally.
     */
    public static Boolean wireWrite(final Level level, final BlockPos pos, final BlockState state, final int flags) {
        final Placing installing = INSTALLING.get();
        // The level is compared by identity and only wire states are redirected; a null result
        // means the write is not redirected.
        if (installing != null && installing.world == level && installing.pos.equals(pos) && isWire(state)) {
            return setWire(level, pos, state, flags);
        }
        return null;
    }

    /**
     * Set while nativeSignal runs, so output returns the vanilla signal without adding the cover.
     */
    private static final ThreadLocal<Boolean> NATIVE_SIGNAL = new ThreadLocal<>();

    /** Reads a block's own signal without the cover's contribution. */
    static int nativeSignal(final BlockState state, final BlockGetter world, final BlockPos pos, final Direction side) {
        NATIVE_SIGNAL.set(true);
        try {
            return state.getSignal(world, pos, side);
        } finally {
            NATIVE_SIGNAL.remove();
        }
    }

    public static int output(final BlockState actual, final BlockGetter world, final BlockPos pos, final Direction side,
            final int vanilla) {
        // A vanilla signal of 15 is already the maximum, so the lookup is skipped. Otherwise the
        // larger value wins: vanilla 4 and cover 9 give 9.
        if (vanilla >= 15 || isWire(actual) || NATIVE_SIGNAL.get() != null) {
            return vanilla;
        }
        final Entry entry = at(world, pos);
        return entry == null ? vanilla : Math.max(vanilla, entry.state.getSignal(world, pos, side));
    }

    public static int light(final BlockState actual, final BlockGetter reader, final BlockPos pos, final int base) {
        // A base of 15 is returned unchanged; otherwise the cover's emission raises it unless the
        // base is opaque.
        if (base >= 15 || !(reader instanceof final Level level) || isWire(actual)) {
            return base;
        }
        final Store wires = store(level);
        final Entry entry = wires == null ? null : wires.at(pos);
        // Uses Store.at directly, so no binding happens; only the wire state is needed.
        return entry != null && !opaque(actual, level, pos) ? Math.max(base, entry.state.getLightEmission()) : base;
    }

    public static boolean hasVisible(final Level world) {
        final Store store = store(world);
        // True once any chunk group exists, since remove drops empty groups.
        return store != null && !store.chunks.isEmpty();
    }

    public static Iterable<Entry> visibleChunk(final Level world, final int chunkX, final int chunkZ) {
        final Store store = store(world);
        if (store == null) {
            return List.of();
        }
        final Map<Long, Entry> group = store.chunks.get(ChunkPos.pack(chunkX, chunkZ));
        // Returns the chunk group's live values view, or an empty list.
        return group == null ? List.of() : group.values();
    }

    public static boolean opaque(final BlockState actual, final Level world, final BlockPos pos) {
        // A base counts as opaque only if it both occludes and renders as a solid block.
        return actual.canOcclude() && actual.isSolidRender();
    }
}
