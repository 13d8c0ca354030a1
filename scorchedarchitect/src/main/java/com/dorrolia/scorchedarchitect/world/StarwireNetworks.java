/*
 * Keeps per-level starwire connectivity as saved data. Each node id is a packed block position, or
 * an allocated id for an extra island channel of an assembly, and it maps to an ink in its top
 * byte plus 24 contact bits over fixed offsets; assemblies also get symmetric island links. Hooks
 * such as changed, checkLoaded and fitting only queue positions. tick calls flush for each cached
 * level: flush refreshes visuals, converts queued fittings, rescans queued topology, samples
 * inputs and relays for dirty nodes, and rebuilds connected groups by breadth-first search. A
 * group is powered when it holds a source or reaches one through relay inlets, and apply writes
 * that state while the applying flag mutes the hooks.
 */
package com.dorrolia.scorchedarchitect.world;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tracks starwire network connectivity, relays and power for each level. */
final class StarwireNetworks extends PortSavedData {
    /**
     * Offset tables shared by every contact mask. Indices 0-17 are the 6 face and 12 edge
     * neighbours, and 18-23 are two-block straight steps in Direction.values() order. Bit i of a
     * mask refers to offset i, and OPP[i] is the index of the reversed offset.
     */
    private static final int[] DX = new int[24], DY = new int[24], DZ = new int[24], OPP = new int[24];
    /**
     * Weak keys let a level that is no longer referenced drop its cached instance; data() fills
     * this cache and tick() flushes every entry.
     */
    private static final Map<ServerLevel, StarwireNetworks> LIVE;

    static { int c = 0; for (int dx = -1; dx <= 1; dx++)
        for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) {
            // Keeps only offsets of Manhattan length 1 or 2, which gives the 18 neighbours sharing
            // a face or an edge; the length-3 corners are skipped.
            int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz); if (n == 0 || n > 2) continue;
            DX[c] = dx; DY[c] = dy; DZ[c] = dz; c++;
        } for (Direction d : Direction.values()) { DX[c] = d.getStepX() * 2; DY[c] = d.getStepY() * 2; DZ[c] = d.getStepZ() * 2; c++; }
        // Example: offset (1,0,-1) is paired with (-1,0,1). The table is closed under negation, so
        // every OPP entry gets set.
        for (int i = 0; i < 24; i++) for (int j = 0; j < 24; j++) if (DX[j] == -DX[i] && DY[j] == -DY[i] && DZ[j] == -DZ[i]) OPP[i] = j;
        LIVE = new WeakHashMap<>(); }

    /**
     * Loads or creates the saved data through the level's data storage under a fixed name.
     */
    static StarwireNetworks get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(PortSavedData.type("scorchedarchitect_starwire_runs", StarwireNetworks::new, StarwireNetworks::load)); }
    /**
     * Caches the saved data per level so hooks and tick() skip the storage lookup; only levels
     * reached through here are flushed.
     */
    private static StarwireNetworks data(ServerLevel level) { return LIVE.computeIfAbsent(level, StarwireNetworks::get); }

    /**
     * links maps a node id to its ink ordinal in the top 8 bits and contact bits 0-23 for the
     * DX/DY/DZ offsets. colors maps an extra id to ink.ordinal() + island index * CHANNELS.
     */
    private final Long2IntOpenHashMap links = new Long2IntOpenHashMap(), colors = new Long2IntOpenHashMap();
    /**
     * inputs holds nodes sampled as sources and dirty holds nodes awaiting input sampling.
     * topology holds positions awaiting a rescan, and wireChecks holds nodes re-sampled every 8
     * game ticks.
     */
    private final LongOpenHashSet inputs = new LongOpenHashSet(), dirty = new LongOpenHashSet(), topology = new LongOpenHashSet(), wireChecks = new LongOpenHashSet();
    /**
     * relays maps a node to the relay inlet ids it samples. islandLinks holds symmetric links
     * between island nodes next to multi-island pieces, which use no mask bits.
     */
    private final Long2ObjectOpenHashMap<LongOpenHashSet> relays = new Long2ObjectOpenHashMap<>(),
            islandLinks = new Long2ObjectOpenHashMap<>();
    /**
     * Connected group of each node; an entry may point at a group already marked invalid, which
     * component() then replaces.
     */
    private final Long2ObjectOpenHashMap<Group> owner = new Long2ObjectOpenHashMap<>();
    /** Extra network ids keyed by world position, indexed by channel. */
    private final Long2ObjectOpenHashMap<long[]> extraAt = new Long2ObjectOpenHashMap<>();
    /**
     * Packed position of each extra id; ids absent here are themselves packed positions.
     */
    private final Long2LongOpenHashMap locations = new Long2LongOpenHashMap();
    private static final int CHANNELS = StarwirePiece.Ink.values().length;
    /**
     * Next extra id to hand out; remember() keeps it above every id it stores, including ids
     * restored by load().
     */
    private long nextExtra = Long.MIN_VALUE;
    /**
     * True while flush applies power, so block updates caused by apply() do not queue new changes.
     */
    private boolean applying;

    /**
     * Extra ids resolve through locations; any other id is decoded as a packed position.
     */
    private BlockPos position(long id) { return BlockPos.of(locations.getOrDefault(id, id)); }

    private long key(long pos, int color) {
        // A position with no primary node reads as -1, whose top byte is 255. When the primary
        // node has another ink, the extra id in slot color is used, falling back to the position
        // itself.
        if (links.getOrDefault(pos, -1) >>> 24 == color) return pos;
        long[] ids = extraAt.get(pos);
        return ids != null && ids[color] != 0 ? ids[color] : pos;
    }

    /**
     * Node id at offset i from pos for the given ink.
     */
    private long neighbor(BlockPos pos, int i, int color) { return key(offset(pos, i), color); }

    private void remember(long id, long pos, int ink) {
        long[] ids = extraAt.get(pos);
        // New arrays get at least CHANNELS slots, so every ink's first island fits without
        // copying.
        if (ids == null) ids = new long[Math.max(CHANNELS, ink + 1)];
        else if (ids.length <= ink) ids = Arrays.copyOf(ids, ink + 1);
        // Registers position and color too, so position() and colors resolve the id.
        ids[ink] = id; extraAt.put(pos, ids); locations.put(id, pos); colors.put(id, ink);
        // Keeps later allocations from reusing this id.
        nextExtra = Math.max(nextExtra, id + 1);
    }

    /** Allocates an id for every extra island channel of an assembly. */
    private void prepare(ServerLevel level, long raw) {
        // Only loaded assemblies with a Parts entity get ids. For the host ink, island 0 is the
        // primary node (the position itself), so allocation starts at island 1; other inks start
        // at island 0.
        BlockPos pos = BlockPos.of(raw); BlockState state = state(level, pos);
        if (state == null || !(state.getBlock() instanceof StarwireAssembly host)
                || !(StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts)) return;
        for (StarwirePiece.Ink ink : StarwirePiece.Ink.values()) {
            int[] targets = parts.islands(ink);
            for (int n = ink == host.ink() ? 1 : 0; n < targets.length; n++) {
                // Example: island 1 of an ink with ordinal 2 uses slot 2 + CHANNELS.
                int color = ink.ordinal() + n * CHANNELS;
                long[] ids = extraAt.get(raw);
                // Existing ids are kept, so repeated calls allocate nothing new.
                if (ids != null && ids.length > color && ids[color] != 0) continue;
                remember(nextExtra, raw, color); setDirty();
            }
        }
    }

    private long islandKey(long raw, int primary, int color, int n) {
        // Island 0 of the host ink is the position itself; others are read from extraAt, so
        // prepare() must have run for raw first.
        return n == 0 && primary == color ? raw : extraAt.get(raw)[n * CHANNELS + color];
    }

    /**
     * Island anchors of an ink at a position. An assembly reports its parts, a plain piece of that
     * ink counts as one island, and anything else has none.
     */
    private static int[] shape(ServerLevel world, BlockPos pos, BlockState state, StarwirePiece.Ink ink) {
        if (state.getBlock() instanceof StarwireAssembly
                && StarwireCover.entity(world, pos) instanceof StarwireAssembly.Parts parts)
            return parts.islands(ink);
        return state.getBlock() instanceof StarwirePiece wire && wire.ink() == ink
                ? StarwireIslands.SINGLE : StarwireIslands.EMPTY;
    }

    private int part(ServerLevel world, long id, BlockPos pos, BlockState state, StarwirePiece.Ink ink) {
        // Island index is colors / CHANNELS, which is 0 for primary nodes because colors has no
        // entry for them and returns 0. A single-island shape yields 0x3ffff, and an index past
        // the shape yields 0.
        int channel = colors.get(id) / CHANNELS, targets[] = shape(world, pos, state, ink);
        return targets.length == 1 ? 0x3ffff : channel < targets.length ? targets[channel] : 0;
    }

    private void attach(long first, long second) {
        // Stored in both directions so each side can find the other.
        islandLinks.computeIfAbsent(first, ignored -> new LongOpenHashSet()).add(second);
        islandLinks.computeIfAbsent(second, ignored -> new LongOpenHashSet()).add(first);
    }

    private void replaceLinks(long id, LongOpenHashSet next, LongOpenHashSet pending) {
        // Makes id's island links equal next. It returns early when both are empty or already
        // equal.
        LongOpenHashSet old = islandLinks.get(id); if (old == null && next.isEmpty()) return;
        if (next.equals(old)) return;
        // Iterates a copy because old is edited in the loop. Each dropped link is removed from
        // both sides, and its far node is invalidated.
        if (old != null) for (long other : old.toLongArray()) if (!next.contains(other)) {
            LongOpenHashSet back = islandLinks.get(other); if (back != null) {
                back.remove(id); if (back.isEmpty()) islandLinks.remove(other);
            } old.remove(other); invalidate(other, pending);
        }
        // New links are attached both ways and their far node queued.
        for (long other : next) if (old != null && old.contains(other)) continue; else {
            attach(id, other); invalidate(other, pending);
        }
        // Only the removal depends on next being empty; id itself is invalidated whenever anything
        // changed.
        if (next.isEmpty()) islandLinks.remove(id); invalidate(id, pending); setDirty();
    }

    private void include(LongOpenHashSet set, long raw) {
        // Adds the position and every allocated extra id there, so a change at a position reaches
        // all its channels.
        set.add(raw); long[] ids = extraAt.get(raw);
        if (ids != null) for (long id : ids) if (id != 0) set.add(id);
    }

    /**
     * Positions whose piece may need turning into an assembly; flush() handles them.
     */
    private final LongOpenHashSet pendingFittings = new LongOpenHashSet();

    static void fitting(ServerLevel level, BlockPos pos) { data(level).pendingFittings.add(pos.asLong()); }

    /**
     * Queues a rescan, ignored while flush is applying power.
     */
    static void checkLoaded(ServerLevel level, BlockPos pos) { StarwireNetworks data = data(level); if (!data.applying) data.topology.add(pos.asLong()); }

    private final LongOpenHashSet visualChanges = new LongOpenHashSet();

    static void changed(ServerLevel level, BlockPos pos, boolean visual) {
        // Ignored while applying, so apply()'s own updates do not loop back.
        StarwireNetworks data = data(level); if (data.applying) return;
        // Every change marks the position's nodes for input sampling and queues a rescan; a visual
        // change also records a shape refresh.
        long raw = pos.asLong(); data.include(data.dirty, raw); data.topology.add(raw); if (!visual) return;
        data.visualChanges.add(raw); data.topology.add(raw);
        // Neighbours are queued only if they already hold a node or extra ids.
        for (int i = 0; i < 24; i++) { long n = offset(pos, i); if (data.links.containsKey(n) || data.extraAt.containsKey(n)) data.topology.add(n); }
    }

    /**
     * Adds to out the powered node ids at pos that face out through face. For an assembly these
     * are the powered islands of each ink with an open port there, when the island reaches the
     * face or is the ink's only island. For a plain piece it is the position, when its port is
     * open and LIT equals inverted, which is what apply() sets for a powered network.
     */
    static void emitters(ServerLevel level, BlockPos pos, BlockState state, Direction face, LongOpenHashSet out) {
        if (state.getBlock() instanceof StarwireAssembly) {
            if (!(StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts)) return;
            // Ids must exist before islandKey reads them.
            StarwireNetworks data = data(level); data.prepare(level, pos.asLong());
            for (StarwirePiece.Ink ink : StarwirePiece.Ink.values()) if (parts.port(ink, face)) {
                int targets[] = parts.islands(ink);
                for (int n = 0; n < targets.length; n++) if (parts.powered(ink, targets[n])
                        && (targets.length == 1 || StarwireIslands.reachesFace(targets[n], face))) out.add(data.islandKey(pos.asLong(),
                        ((StarwirePiece) state.getBlock()).ink().ordinal(), ink.ordinal(), n));
            }
        } else if (state.getBlock() instanceof StarwirePiece piece && !StarwirePorts.closed(level, pos, piece.ink(), face)
                && state.getValue(StarwirePiece.LIT) == piece.inverted()) out.add(pos.asLong());
    }

    /**
     * Cover data kept in the same saved data and written by save().
     */
    final StarwireCover.Store covers = new StarwireCover.Store();

    /**
     * A connected set of nodes built by component(); an invalid group is stale and is rebuilt on
     * next use. sources counts input members, relayPorts lists members that sample relays, and
     * initialized marks that powered has been applied once.
     */
    private static final class Group {
        final Long2ObjectOpenHashMap<LongOpenHashSet> chunks = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet relayPorts = new LongOpenHashSet(); boolean valid = true, initialized, powered; int sources, size;
        /**
         * Buckets members by chunk so flush can skip unloaded chunks. The key holds chunk x in the
         * low 32 bits and chunk z in the high 32; for example, x=-1 and z=17 give 0x1FFFFFFFF.
         */
        void add(BlockPos pos, long id) { size++; long key = (pos.getX() >> 4 & 0xffffffffL) | ((long) (pos.getZ() >> 4) << 32);
            LongOpenHashSet set = chunks.get(key); if (set == null) chunks.put(key, set = new LongOpenHashSet()); set.add(id); }
    }

    private static boolean contact(ServerLevel level, BlockPos pos, BlockState state, StarwirePiece.Ink ink, Direction face) {
        // The port must be open for the ink. An assembly also needs a port for that ink on the
        // face, and a plain piece must carry that ink.
        if (!(state.getBlock() instanceof StarwirePiece piece) || StarwirePorts.closed(level, pos, ink, face)) return false;
        return piece instanceof StarwireAssembly ? StarwireCover.entity(level, pos)
                instanceof StarwireAssembly.Parts parts && parts.port(ink, face) : piece.ink() == ink;
    }

    private static boolean conductor(ServerLevel level, BlockPos pos, BlockState state, StarwirePiece.Ink ink) {
        // Only filter blocks that pass the ink bridge two pieces; a null state for an unloaded
        // position never conducts.
        return state != null && state.getBlock() instanceof StarwireFilter && StarwireFilter.passes(state, ink);
    }

    /** Whether two pieces on a diagonal connect through a conducting filter in either orthogonal middle. */
    private static boolean aroundBlock(ServerLevel level, BlockPos first, BlockState firstState,
            BlockPos second, BlockState secondState, StarwirePiece.Ink ink) {
        if (!(secondState.getBlock() instanceof StarwirePiece)) return false;
        int dx = second.getX() - first.getX(), dy = second.getY() - first.getY(), dz = second.getZ() - first.getZ();
        // Straight two-block offsets also sum to 2, but only one direction then points toward
        // second, so b stays null below and the method returns false.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) != 2) return false;
        Direction a = null, b = null;
        // For second at first + (1,1,0), a and b become the two directions with a positive dot
        // product with the offset.
        for (Direction d : EdgeStrip.DIR) if (dx * d.getStepX() + dy * d.getStepY() + dz * d.getStepZ() > 0) {
            if (a == null) a = d; else b = d;
        }
        if (b == null) return false;
        // The middle block first.relative(a) must conduct, with first touching face a and second
        // touching b's opposite.
        BlockPos pos = first.relative(a); BlockState middle = state(level, pos);
        if (conductor(level, pos, middle, ink) && contact(level, first, firstState, ink, a)
                && contact(level, second, secondState, ink, b.getOpposite())) return true;
        // Same test through the other middle block, with the roles of a and b swapped.
        pos = first.relative(b); middle = state(level, pos);
        return conductor(level, pos, middle, ink) && contact(level, first, firstState, ink, b)
                && contact(level, second, secondState, ink, a.getOpposite());
    }

    private void scan(ServerLevel level, long id, LongOpenHashSet pending) {
        // Recomputes one node's contact mask and island links from loaded blocks, fixes
        // neighbours' reverse bits, and adds every node needing a group rebuild to pending. An
        // unloaded position is left untouched.
        BlockPos pos = position(id); BlockState state = state(level, pos); if (state == null) return;
        // Ink comes from colors for extra ids and from the block for primaries; channel is the
        // island index, 0 for primaries.
        int old = links.getOrDefault(id, -1), mask = -1, color = locations.containsKey(id) ? colors.get(id) % CHANNELS
                : state.getBlock() instanceof StarwirePiece piece ? piece.ink().ordinal() : -1, channel = colors.get(id) / CHANNELS;
        LongOpenHashSet local = new LongOpenHashSet(); StarwirePiece.Ink scanInk = color < 0 ? null : StarwirePiece.Ink.values()[color];
        int[] islands = scanInk == null ? StarwireIslands.EMPTY : shape(level, pos, state, scanInk);
        // A node is scanned only if its island exists. A primary must be island 0 of the block's
        // own ink, and an extra must sit on an assembly without duplicating that primary.
        // Otherwise mask stays -1 and the node's links and contacts are cleared below.
        if (channel < islands.length && (id == pos.asLong() ? channel == 0 && ((StarwirePiece) state.getBlock()).ink().ordinal() == color
                : state.getBlock() instanceof StarwireAssembly && (channel != 0
                        || ((StarwirePiece) state.getBlock()).ink().ordinal() != color))) {
            int anchor = islands[channel]; LongOpenHashSet linked = islandLinks.get(id);
            if (linked != null) for (long other : linked) {
                BlockPos otherPos = position(other); int dx = otherPos.getX() - pos.getX(),
                        dy = otherPos.getY() - pos.getY(), dz = otherPos.getZ() - pos.getZ();
                // Keeps links that cannot be checked now: the other node is unloaded, or it is two
                // steps away with an unloaded block between. && binds tighter, so the second case
                // needs both tests.
                if (state(level, otherPos) == null || (Math.abs(dx) == 2 || Math.abs(dy) == 2 || Math.abs(dz) == 2)
                        && state(level, pos.offset(dx / 2, dy / 2, dz / 2)) == null) local.add(other);
            }
            mask = color << 24;
            for (int i = 0; i < 24; i++) { BlockPos nearPos = pos.offset(DX[i], DY[i], DZ[i]); BlockState near = state(level, nearPos);
                // An unloaded neighbour keeps the old bit when the ink is unchanged, so unloaded
                // chunks do not cut contacts.
                if (near == null) { if (old >= 0 && old >>> 24 == color) mask |= old & 1 << i; continue; }
                int nearIslands[] = shape(level, nearPos, near, scanInk); if (nearIslands.length == 0) continue;
                // Between two single-island pieces, connections are mask bits; if either side has
                // several islands they become island links instead.
                if (islands.length <= 1 && nearIslands.length <= 1) {
                    // A two-step straight offset connects only through a conducting block between,
                    // with both pieces touching the faces toward it.
                    if (i >= 18) { Direction face = Direction.values()[i - 18]; BlockPos mid = pos.relative(face);
                        // An unloaded middle block keeps the old bit, as for an unloaded
                        // neighbour.
                        BlockState midState = state(level, mid); if (midState == null) { if (old >= 0 && old >>> 24 == color) mask |= old & 1 << i; continue; }
                        boolean adjacent = conductor(level, mid, midState, scanInk);
                        if (adjacent && contact(level, pos, state, scanInk, face)
                                && contact(level, nearPos, near, scanInk, face.getOpposite())) mask |= 1 << i;
                    } else if (StarwireEdges.touches(level, pos, state, nearPos, near, scanInk)
                            || aroundBlock(level, pos, state, nearPos, near, scanInk)) mask |= 1 << i;
                    continue;
                } if (!StarwirePorts.allows(level, pos, nearPos, scanInk)) continue;
                // Neighbour ids must exist before islandKey reads them.
                prepare(level, nearPos.asLong()); for (int slot = 0; slot < nearIslands.length; slot++) {
                    int other = nearIslands[slot]; boolean connected;
                    if (i >= 18) { Direction face = EdgeStrip.DIR[i - 18]; BlockPos mid = pos.relative(face);
                        connected = conductor(level, mid, state(level, mid), scanInk)
                                && contact(level, pos, state, scanInk, face)
                                && contact(level, nearPos, near, scanInk, face.getOpposite())
                                && StarwireIslands.reachesFace(anchor, face)
                                && StarwireIslands.reachesFace(other, face.getOpposite());
                    } else connected = StarwireEdges.betweenPieces(level, pos, state, anchor, nearPos, near, other, scanInk);
                    // The link targets the neighbour's node for this ink and island slot.
                    if (connected) local.add(islandKey(nearPos.asLong(),
                            ((StarwirePiece) near.getBlock()).ink().ordinal(), color, slot));
                } }
        } replaceLinks(id, local, pending);
        // An unchanged mask still queues the node in pending and dirty, so its group and input get
        // refreshed.
        if (old == mask) { if (mask >= 0) { pending.add(id); dirty.add(id); } return; }
        // A split is possible only when the node vanishes, changes ink or loses a contact bit;
        // added bits merely merge groups. Example: old bits 0b101 against new 0b001 lose bit 2, so
        // split is true.
        boolean split = old >= 0 && (mask < 0 || old >>> 24 != mask >>> 24 || (old & ~mask & 0xffffff) != 0);
        if (split) invalidate(id, pending); else pending.add(id);
        // A vanished node is dropped from every per-node map.
        if (mask < 0) { links.remove(id); owner.remove(id); inputs.remove(id); wireChecks.remove(id); relays.remove(id); } else { links.put(id, mask); dirty.add(id); }
        // Keeps contacts symmetric. A removed or recoloured bit clears OPP[i] on the old-ink
        // neighbour and invalidates it, and an added bit sets OPP[i] on the new-ink neighbour.
        // Neighbours with another stored ink are left alone.
        for (int i = 0; i < 24; i++) { int bit = 1 << i, reverse = 1 << OPP[i]; boolean had = old >= 0 && (old & bit) != 0,
                has = mask >= 0 && (mask & bit) != 0; if (had && (!has || old >>> 24 != mask >>> 24)) {
                long n = neighbor(pos, i, old >>> 24); int m = links.getOrDefault(n, -1); if (m >= 0 && m >>> 24 == old >>> 24) { invalidate(n, pending); links.put(n, m & ~reverse); } }
            if (has && (!had || old >>> 24 != mask >>> 24)) { long n = neighbor(pos, i, mask >>> 24); int m = links.getOrDefault(n, -1);
                if (m >= 0 && m >>> 24 == mask >>> 24) { pending.add(n); links.put(n, m | reverse); } } }
        setDirty();
    }

    /**
     * Marks the node's group stale and queues the node so component() rebuilds it.
     */
    private void invalidate(long id, LongOpenHashSet pending) { Group group = owner.get(id); if (group != null) group.valid = false; pending.add(id); }

    private Group join(Group a, Group b, LongOpenHashSet refresh) {
        // Merges the smaller group into the larger and returns the survivor; the absorbed group
        // becomes invalid. Moved members are queued in refresh unless both groups were initialized
        // with the same power, because only then is their applied state already right.
        if (a == b) return a; if (a.size < b.size) { Group tmp = a; a = b; b = tmp; } int sources = a.sources + b.sources; b.valid = false;
        for (LongOpenHashSet set : b.chunks.values()) for (long id : set) { owner.put(id, a); a.add(position(id), id);
            if (!(b.initialized && a.initialized && a.powered == b.powered)) refresh.add(id); }
        a.relayPorts.addAll(b.relayPorts); a.sources = sources; return a;
    }

    private Group component(long start, LongOpenHashSet refresh) {
        // Returns the valid group holding start, or builds one by breadth-first search over island
        // links and contact bits. Nodes with no group or an invalid one are claimed, and valid
        // groups met on the way are joined afterwards, so the result may be one of those.
        Group existing = owner.get(start); if (existing != null && existing.valid) return existing;
        Group group = new Group(); HashSet<Group> adjacent = new HashSet<>(); LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start); owner.put(start, group);
        while (!queue.isEmpty()) { long visiting = queue.dequeueLong(); BlockPos pos = position(visiting);
            group.add(pos, visiting); if (inputs.contains(visiting)) group.sources++; if (relays.containsKey(visiting)) group.relayPorts.add(visiting);
            LongOpenHashSet branches = islandLinks.get(visiting); if (branches != null) for (long linked : branches) {
                // Linked ids without a links entry are no longer nodes and are skipped.
                if (!links.containsKey(linked)) continue; Group other = owner.get(linked); if (other == group) continue;
                if (other == null || !other.valid) { owner.put(linked, group); queue.enqueue(linked); } else adjacent.add(other); }
            // Reads contact bits lowest first; mask &= mask - 1 clears the bit just read, e.g.
            // 0b1100 becomes 0b1000.
            int mask = links.get(visiting) & 0xffffff; while (mask != 0) { int i = Integer.numberOfTrailingZeros(mask); mask &= mask - 1;
                // A neighbour counts only if its stored ink matches.
                int ink = links.get(visiting) >>> 24; long linked = neighbor(pos, i, ink); if (links.getOrDefault(linked, -1) >>> 24 != ink) continue;
                Group other = owner.get(linked); if (other == group) continue;
                if (other == null || !other.valid) { owner.put(linked, group); queue.enqueue(linked); } else adjacent.add(other); } }
        for (Group other : adjacent) if (other.valid) group = join(group, other, refresh); return group;
    }

    private boolean driven(Group group) {
        // A group with no source is driven if a breadth-first walk reaches a group with a source:
        // from each relay port to the groups owning its inlets. seen stops cycles between groups
        // that relay to each other.
        if (group.sources > 0) return true; if (group.relayPorts.isEmpty()) return false;
        HashSet<Group> seen = new HashSet<>(); ArrayDeque<Group> work = new ArrayDeque<>(); seen.add(group); work.add(group);
        while (!work.isEmpty()) { Group current = work.remove(); for (long port : current.relayPorts) {
                LongOpenHashSet inlets = relays.get(port); if (inlets == null) continue;
                for (long inlet : inlets) { Group other = owner.get(inlet); if (other == null || !other.valid || !seen.add(other)) continue;
                    if (other.sources > 0) return true; work.add(other); } } }
        return false;
    }

    /** Applies the changes collected since the last flush. */
    private void flush(ServerLevel level) {
        // A visual change refreshes every piece that could border the changed block: the block
        // itself, its 24 offsets and its 8 corners.
        if (!visualChanges.isEmpty()) {
            LongOpenHashSet affected = new LongOpenHashSet();
            for (long raw : visualChanges) { BlockPos pos = BlockPos.of(raw); affected.add(raw);
                for (int i = 0; i < 24; i++) affected.add(offset(pos, i));
                for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2)
                    affected.add(pos.offset(x, y, z).asLong()); }
            visualChanges.clear();
            for (long raw : affected) { BlockPos pos = BlockPos.of(raw); BlockState state = StarwireEdges.loaded(level, pos);
                if (state == null || !(state.getBlock() instanceof StarwirePiece)) continue;
                StellarConnections.update(level, pos);
                if (state.getBlock() instanceof StarwireAssembly) { BlockState current = level.getBlockState(pos);
                    // Flag 2 sends the unchanged state to clients so the assembly's parts are
                    // redrawn.
                    level.sendBlockUpdated(pos, current, current, 2); }
            } }
        if (!pendingFittings.isEmpty()) {
            // Copied and cleared first, since the replacements may queue new fittings.
            long[] postponed = pendingFittings.toLongArray(); pendingFittings.clear();
            for (long raw : postponed) { BlockPos pos = BlockPos.of(raw); BlockState state = StarwireEdges.loaded(level, pos); if (state == null) continue;
                // Edge strips with a tip of 8 or more, and inlays that need steps, become
                // assemblies of the same ink, keeping LIT and the slots read beforehand.
                boolean limited = state.getBlock() instanceof EdgeStrip && (EdgeStrip.lowTip(state) >= 8 || EdgeStrip.highTip(state) >= 8);
                boolean step = state.getBlock() instanceof StellarInlay && StarwireSteps.needed(level, pos, state);
                if (limited || step) { StarwirePiece piece = (StarwirePiece) state.getBlock();
                    long slots = StarwireAssembly.read(level, pos, state);
                    if (StarwireCover.setWire(level, pos, StarwireAssembly.forPiece(piece).defaultBlockState()
                            .setValue(StarwirePiece.LIT, state.getValue(StarwirePiece.LIT)), Block.UPDATE_ALL)
                            && StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts) {
                        // LIT equal to inverted means powered, so the piece's ink power bit
                        // carries over to the parts.
                        if (state.getValue(StarwirePiece.LIT) == piece.inverted()) parts.power |= 1 << piece.ink().ordinal();
                        parts.change(StarwireAssembly.slot(piece), slots); }
                }
            }
        }
        // Every 8 game ticks the nodes in wireChecks are sampled again.
        if (level.getGameTime() % 8L == 0) dirty.addAll(wireChecks);
        if (topology.isEmpty() && dirty.isEmpty()) return;
        LongOpenHashSet affected = new LongOpenHashSet(), touched = new LongOpenHashSet();
        // Allocates any new extra ids, then rescans every node at each queued position, extras
        // included; scanned nodes land in affected.
        for (long id : topology) { prepare(level, id); include(touched, id); } for (long id : touched) scan(level, id, affected); topology.clear();
        for (long id : dirty) { if (!links.containsKey(id)) continue; BlockPos pos = position(id); BlockState state = state(level, pos);
            // An unloaded node stops its periodic checks.
            if (state == null) { wireChecks.remove(id); continue; }
            if (!(state.getBlock() instanceof StarwirePiece)) continue;
            LongOpenHashSet relay = new LongOpenHashSet(); StarwirePiece.Ink queryInk = StarwirePiece.Ink.values()[links.get(id) >>> 24];
            // A nonzero status marks the node as a source; relay receives the inlet ids it
            // samples.
            int status = StarwireInput.sample(level, pos, relay, queryInk, part(level, id, pos, state, queryInk));
            Group sourceGroup = owner.get(id);
            // A source keeps no relays; otherwise inlets in its own group are dropped, so a group
            // cannot drive itself.
            if (status != 0) relay.clear(); else if (sourceGroup != null && sourceGroup.valid)
                relay.removeIf(neighbor -> owner.get(neighbor) == sourceGroup);
            LongOpenHashSet old = relays.get(id); if (relay.isEmpty()) { if (old != null) { relays.remove(id);
                if (sourceGroup != null) sourceGroup.relayPorts.remove(id); setDirty(); } }
            else if (!relay.equals(old)) { relays.put(id, relay); if (sourceGroup != null) sourceGroup.relayPorts.add(id); setDirty(); }
            // Status 2, or any relay, keeps the node in periodic checks.
            if (status == 2 || !relay.isEmpty()) wireChecks.add(id); else wireChecks.remove(id);
            boolean oldInput = inputs.contains(id), newInput = status != 0; if (oldInput != newInput) {
                if (newInput) inputs.add(id); else inputs.remove(id); Group group = owner.get(id);
                // A valid group's source count is adjusted in place; an invalid group is recounted
                // when rebuilt.
                if (group != null && group.valid) group.sources += newInput ? 1 : -1; setDirty(); } affected.add(id); }
        dirty.clear(); HashSet<Group> groups = new HashSet<>(); LongOpenHashSet refresh = new LongOpenHashSet();
        for (long id : affected) { if (!links.containsKey(id)) continue;
            // Touched nodes are also joined with each contact neighbour's group, so a new contact
            // merges groups that were both still valid.
            Group group = component(id, refresh); if (touched.contains(id)) { int mask = links.get(id) & 0xffffff; BlockPos pos = position(id);
                while (mask != 0) { int i = Integer.numberOfTrailingZeros(mask); mask &= mask - 1; int ink = links.get(id) >>> 24;
                    long linked = neighbor(pos, i, ink); if (links.getOrDefault(linked, -1) >>> 24 != ink) continue;
                    Group other = component(linked, refresh); group = join(owner.get(id), other, refresh); } }
            // Members moved by joins whose power may differ are applied as well.
            groups.add(group); } affected.addAll(refresh); LongOpenHashSet changed = new LongOpenHashSet(); applying = true;
        try {
        // Power is recomputed per valid group. Groups already initialized with the same power are
        // skipped; the others are applied to all members in loaded chunks.
        for (Group group : groups) { if (!group.valid) continue; boolean powered = driven(group);
            if (group.initialized && powered == group.powered) continue; group.initialized = true; group.powered = powered;
            for (var loaded : group.chunks.long2ObjectEntrySet()) { long key = loaded.getLongKey();
                // Decodes the chunk key built by Group.add: low 32 bits x, high 32 bits z.
                if (level.getChunkSource().getChunkNow((int) key, (int) (key >> 32)) == null) continue;
                for (long id : loaded.getValue()) apply(level, id, powered, changed); } }
        // Affected nodes are applied from their group's current power, which also covers those in
        // groups skipped above.
        for (long id : affected) { Group group = owner.get(id); if (group != null && group.valid) apply(level, id, group.powered, changed); }
        } finally { applying = false; }
        // Touched extra ids that no longer have a node are freed: position and color are dropped
        // and the slot cleared. The slot array goes once all its slots are zero.
        for (long id : touched) if (locations.containsKey(id) && !links.containsKey(id)) { long raw = locations.remove(id);
            long[] ids = extraAt.get(raw); ids[colors.remove(id)] = 0; boolean empty = true; for (long item : ids) empty &= item == 0;
        if (empty) extraAt.remove(raw); setDirty(); }
        // Neighbour updates run after applying is cleared, so changes they cause are queued for
        // the next flush.
        for (long id : changed) { BlockPos pos = BlockPos.of(id); BlockState state = state(level, pos);
            if (state != null) level.updateNeighborsAt(pos, state.getBlock()); }
    }

    private void apply(ServerLevel level, long id, boolean powered, LongOpenHashSet changed) {
        // Sets one node's powered state; unloaded positions and non-starwire blocks are ignored.
        BlockPos pos = position(id); BlockState state = state(level, pos); if (state == null || !(state.getBlock() instanceof StarwirePiece piece)) return;
        // For an assembly, the island part of this node's ink is set, and the position is queued
        // when setPowered reports a change.
        if (piece instanceof StarwireAssembly) { StarwirePiece.Ink ink = StarwirePiece.Ink.values()[links.get(id) >>> 24];
            if (StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts
                    && parts.setPowered(ink, part(level, id, pos, state, ink), powered, level)) changed.add(pos.asLong()); return; }
        // LIT becomes inverted == powered; e.g. a non-inverted piece that is powered gets LIT
        // false.
        boolean lit = piece.inverted() == powered;
        if (state.getValue(StarwirePiece.LIT) == lit) return;
        // Updates clients without neighbour updates. The node is queued in changed only when a
        // non-air, non-starwire block borders it, so flush sends neighbour updates just there.
        StarwireCover.setWire(level, pos,
                state.setValue(StarwirePiece.LIT, lit),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        for (Direction side : Direction.values()) { BlockState neighbor = state(level, pos.relative(side));
            if (neighbor != null && !neighbor.isAir() && !(neighbor.getBlock() instanceof StarwirePiece)) { changed.add(id); break; } }
    }

    /**
     * Iterates a copy of the entries, so LIVE may change while levels are flushed.
     */
    static void tick() { for (var entry : new ArrayList<>(LIVE.entrySet())) entry.getValue().flush(entry.getKey()); }

    /**
     * Drops the cached instances; the saved data itself stays in level storage.
     */
    static void stop() { LIVE.clear(); }

    private static long offset(BlockPos pos, int i) {
        // Packed position at offset i from pos.
        return BlockPos.asLong(pos.getX() + DX[i], pos.getY() + DY[i], pos.getZ() + DZ[i]); }

    /**
     * Block state for loaded positions only, null otherwise, which every caller checks before use.
     */
    private static BlockState state(ServerLevel level, BlockPos pos) { return StarwireEdges.loaded(level, pos); }

    private static StarwireNetworks load(CompoundTag tag) {
        // Groups are not stored, so after loading no node has an owner until component() rebuilds
        // one.
        StarwireNetworks data = new StarwireNetworks();
        data.covers.load(tag);
        long[] nodes = tag.getLongArray("Nodes").orElseGet(() -> new long[0]);
        // Data without Contacts24 uses an older layout with the ink above bit 18 and 18 contact
        // bits. Example: ink 3 with bits 0x5 is stored as (3 << 18) | 5 and becomes (3 << 24) | 5.
        boolean previous = !tag.contains("Contacts24");
        for (int i = 0; i + 1 < nodes.length; i += 2) {
            int value = (int) nodes[i + 1]; data.links.put(nodes[i], previous
                    ? ((value >>> 18) << 24) | (value & 0x3ffff) : value);
        }
        // Inputs and relays naming unknown nodes are dropped.
        for (long id : tag.getLongArray("Inputs").orElseGet(() -> new long[0]))
            if (data.links.containsKey(id)) data.inputs.add(id);
        long[] arcs = tag.getLongArray("WireRelays").orElseGet(() -> new long[0]);
        for (int i = 0; i + 1 < arcs.length; i += 2) {
            long source = arcs[i], target = arcs[i + 1]; if (!data.links.containsKey(source)
                    || !data.links.containsKey(target)) continue;
            data.relays.computeIfAbsent(source, ignored -> new LongOpenHashSet()).add(target);
        }
        long[] channels = tag.getLongArray("Channels").orElseGet(() -> new long[0]);
        // Each entry is id, position, color; remember() also raises nextExtra past the id.
        for (int i = 0; i + 2 < channels.length; i += 3) data.remember(channels[i], channels[i + 1], (int) channels[i + 2]);
        long[] linked = tag.getLongArray("IslandLinks").orElseGet(() -> new long[0]);
        // attach() restores both directions from each stored pair.
        for (int i = 0; i + 1 < linked.length; i += 2) data.attach(linked[i], linked[i + 1]);
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag) {
        // Writes nodes as id/mask pairs, relays as source/inlet pairs and extra ids as
        // id/position/color triples. Each island link is written once, smaller id first, and the
        // Contacts24 marker tells load() the mask layout.
        covers.save(tag);
        long[] nodes = new long[links.size() * 2]; int n = 0;
        for (var entry : links.long2IntEntrySet()) { nodes[n++] = entry.getLongKey(); nodes[n++] = entry.getIntValue(); }
        LongArrayList arcs = new LongArrayList();
        for (var entry : relays.long2ObjectEntrySet()) for (long targetKey : entry.getValue()) {
            arcs.add(entry.getLongKey()); arcs.add(targetKey);
        }
        LongArrayList channels = new LongArrayList();
        for (var entry : locations.long2LongEntrySet()) {
            channels.add(entry.getLongKey()); channels.add(entry.getLongValue());
            channels.add(colors.get(entry.getLongKey()));
        }
        LongArrayList linked = new LongArrayList();
        for (var entry : islandLinks.long2ObjectEntrySet()) { long id = entry.getLongKey();
            for (long other : entry.getValue()) if (id < other) { linked.add(id); linked.add(other); } }
        tag.putLongArray("IslandLinks", linked.toLongArray());
        tag.putLongArray("Channels", channels.toLongArray()); tag.putBoolean("Contacts24", true);
        tag.putLongArray("WireRelays", arcs.toLongArray()); tag.putLongArray("Nodes", nodes);
        tag.putLongArray("Inputs", inputs.toLongArray()); return tag;
    }
}
