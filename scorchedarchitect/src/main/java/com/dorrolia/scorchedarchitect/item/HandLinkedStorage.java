/*
 * Keeps one linked region per player and serves that region's containers and menu blocks as a
 * remote storage pool. Sneak-style input calls select, which collects two corners into a state
 * string kept in the player's VoyageJournal memory and copied onto the held item. scan decodes
 * that string, walks the region's block entities and block states, and caches the storage handlers
 * and menu stations it finds for 40 ticks. combined and withdraw read the cached handlers, after
 * the player's HandWorkshop contents, and recheck each block before touching it.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Resolves vanilla containers and Sophisticated Storage within a 32-block linked region. */
public final class HandLinkedStorage {
    /**
     * Used both as the journal memory key and as the item custom-data key; the journal value is
     * the source and sync copies it onto the item.
     */
    public static final String KEY = "HandLinkedRegion";

    /**
     * Last input flags per player UUID, kept so controls reacts only when a button is first
     * pressed; entries are removed by controls, forget and clear.
     */
    private static final Map<UUID, Integer> INPUT = new HashMap<>();
    /**
     * Weak keys let an entry go once its player object is no longer referenced; select,
     * invalidate, forget and clear also drop entries.
     */
    private static final Map<ServerPlayer, Cache> CACHE = new WeakHashMap<>();

    private static final class Cache {
        /**
         * The encoded journal string this scan was built from; any change to it forces a rescan.
         */
        String key;
        /**
         * Game time at which this result expires, set 40 ticks after the scan.
         */
        long next;
        List<Node> nodes = new ArrayList<>();
        List<Station> stations = new ArrayList<>();
    }

    /**
     * The block entity instance is kept so live can tell when the block at that position has been
     * replaced.
     */
    private record Node(ServerLevel level, BlockPos at, BlockEntity block, HandStoragePort storage) {}

    public record Station(ServerLevel level, BlockPos at, Block block, String name, ItemStack icon) {
        public boolean storage() {
            return HandNativeStorage.storage(block);
        }
    }

    public static String itemData(ItemStack item) {
        // Reads from a copy of the custom-data tag and yields "" when the key is absent.
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getStringOr(KEY, "");
    }

    /**
     * Copies the tag, writes the key and sets the component again, so other custom-data keys on
     * the item are kept.
     */
    private static void itemData(ItemStack item, String value) {
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(KEY, value);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static String value(ServerPlayer player) {
        return VoyageJournal.memory(player).getStringOr(KEY, "");
    }

    /**
     * Writes only when the held item's value differs from the journal, which avoids a menu
     * broadcast every call.
     */
    public static void sync(ServerPlayer player) {
        if (ArchitectHandService.holds(player)
                && !itemData(player.getMainHandItem()).equals(value(player))) {
            itemData(player.getMainHandItem(), value(player));
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * Returns false and forgets the flags unless mode 3 is selected; in mode 3 the input is
     * claimed even when nothing is selected.
     */
    public static boolean controls(ServerPlayer player, int flags) {
        if (ArchitectHandService.selected(player) != 3) {
            INPUT.remove(player.getUUID());
            return false;
        }
        int old = INPUT.getOrDefault(player.getUUID(), 0);
        INPUT.put(player.getUUID(), flags);
        // Needs bits 2 and 4 now and bit 2 not set last time. For example, old 0 and flags 6
        // selects once, and a following call with old 6 and flags 6 does nothing.
        if ((flags & 6) == 6 && (old & 2) == 0
                && ArchitectHandService.holds(player)
                && ArchitectHandService.available(player, 3)
                && ArchitectHandService.capable(player)) {
            BlockHitResult hit = HandBlueprints.target(player);
            if (hit.getType() == HitResult.Type.BLOCK) select(player, hit.getBlockPos());
        }
        return true;
    }

    /**
     * Rejects targets more than 64 blocks from the player, compared squared as 4096, or where the
     * level forbids interaction.
     */
    public static boolean select(ServerPlayer player, BlockPos at) {
        if (!ArchitectHandService.available(player, 3)
                || player.distanceToSqr(Vec3.atCenterOf(at)) > 64.0 * 64.0
                || !player.level().mayInteract(player, at)) {
            return false;
        }
        HandBlueprints.State state = HandBlueprints.decode(value(player));
        String dim = HandBlueprints.dimension(player.level());
        // With no pending corner, or one from another dimension, this click starts over as a
        // one-block region at the clicked block.
        if (state.pending == null || !state.pending.dimension().equals(dim)) {
            state.pending = new HandBlueprints.Region(dim, at.immutable(), at.immutable());
            tell(player, "Vault: first corner set. Sneak + left-click the opposite corner.");
        } else {
            HandBlueprints.Region region = new HandBlueprints.Region(dim, state.pending.a(), at.immutable());
            // Each axis may differ by at most 31, which is 32 blocks inclusive. Corners at x 0 and
            // 31 pass, while 0 and 32 fail.
            if (Math.abs(region.a().getX() - at.getX()) >= 32
                    || Math.abs(region.a().getY() - at.getY()) >= 32
                    || Math.abs(region.a().getZ() - at.getZ()) >= 32) {
                tell(player, "The linked region must fit within 32 x 32 x 32 blocks.");
                // Returns before saving, so the first corner stays pending for another try.
                return false;
            }
            // Any earlier region is replaced, so a player holds at most one linked region.
            state.regions.clear();
            state.regions.add(region);
            state.pending = null;
            tell(player, "Vault linked: " + region.size() + ". Containers remain available across dimensions.");
        }
        // The cache entry is dropped because its key no longer matches, and sync updates the held
        // item.
        VoyageJournal.memory(player).putString(KEY, HandBlueprints.encode(state));
        CACHE.remove(player);
        sync(player);
        return true;
    }

    private static void tell(ServerPlayer player, String text) {
        player.sendOverlayMessage(Component.literal(text));
    }

    /**
     * Checked again for every block during scans and before each use of a node, so a change in
     * permissions or world border applies at once.
     */
    public static boolean allowed(ServerPlayer player, ServerLevel level, BlockPos at) {
        if (!player.isAlive() || player.isSpectator()
                || !HandWorkshop.hasHand(player)
                || !ArchitectHandService.available(player, 3)
                || !level.getWorldBorder().isWithinBounds(at)
                || !level.mayInteract(player, at)) return false;
        BlockEntity be = level.getBlockEntity(at);
        return HandNativeStorage.accessible(be)
                && (!(be instanceof BaseContainerBlockEntity container)
                    || container.canOpen(player));
    }

    /**
     * Builds the player's node and station lists, or returns the cached ones while they are still
     * valid.
     */
    private static Cache scan(ServerPlayer player) {
        String key = value(player);
        long now = player.level().getGameTime();
        Cache cached = CACHE.get(player);
        // A cached result is reused only while the game time lies in its 40-tick window; a time
        // before the scan also forces a rescan.
        if (cached != null && key.equals(cached.key)
                && now < cached.next && now >= cached.next - 40L) return cached;

        // The entry is stored before any checks, so an empty result from a bad region is also
        // cached for 40 ticks.
        Cache c = new Cache();
        c.key = key;
        c.next = now + 40L;
        CACHE.put(player, c);
        HandBlueprints.State state = HandBlueprints.decode(key);
        if (state.regions.isEmpty()) return c;
        HandBlueprints.Region region = state.regions.get(0);
        var box = region.box();
        // A region wider than 32 on any axis gives no nodes or stations.
        if (box.getXsize() > 32.0 || box.getYsize() > 32.0 || box.getZsize() > 32.0) return c;
        ServerLevel level;
        // A dimension string that cannot be parsed, or names no loaded level, gives an empty
        // result.
        try {
            level = player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(region.dimension())));
        } catch (RuntimeException e) {
            return c;
        }
        if (level == null) return c;

        int minX = (int) box.minX;
        int minY = (int) box.minY;
        int minZ = (int) box.minZ;
        // The box maximum is treated as exclusive, so 1 is subtracted to give inclusive block
        // bounds.
        int maxX = (int) box.maxX - 1;
        int maxY = (int) box.maxY - 1;
        int maxZ = (int) box.maxZ - 1;
        if (level.isOutsideBuildHeight(new BlockPos(minX, minY, minZ))
                || level.isOutsideBuildHeight(new BlockPos(maxX, maxY, maxZ))) return c;

        HashSet<BlockPos> stationPositions = new HashSet<>();
        // Compares identities by reference, so block entities that report the same identity object
        // add only one node.
        Set<Object> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        // Block coordinates shifted right by 4 give chunk coordinates; each chunk the box touches
        // is fetched.
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                LevelChunk chunk = level.getChunk(x, z);
                // Iterates a copy of the values, so changes to the chunk's map during the loop do
                // not affect iteration.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    BlockPos at = be.getBlockPos();
                    if (at.getX() < minX || at.getX() > maxX
                            || at.getY() < minY || at.getY() > maxY
                            || at.getZ() < minZ || at.getZ() > maxZ
                            || !allowed(player, level, at)) continue;
                    HandStoragePort storage = HandStoragePort.find(level, at, be);
                    if (storage != null && identities.add(storage.identity())) {
                        c.nodes.add(new Node(level, at.immutable(), be, storage));
                    }
                    MenuProvider provider = HandNativeStorage.provider(level, at, be);
                    if (provider != null) {
                        var stateAt = level.getBlockState(at);
                        // Backpacks use a copy of their own icon stack; other blocks use their
                        // item form, and the crafting table stands in when that is empty.
                        ItemStack icon = HandBackpackStorage.supported(be)
                                ? HandStationNames.backpack(be).copy()
                                : new ItemStack(stateAt.getBlock());
                        if (icon.isEmpty()) icon = new ItemStack(Items.CRAFTING_TABLE);
                        c.stations.add(new Station(level, at.immutable(), stateAt.getBlock(),
                                HandStationNames.name(be, provider.getDisplayName()).getString(), icon));
                        // Recorded so the block-state pass below does not list the same position
                        // twice.
                        stationPositions.add(at);
                    }
                }
            }
        // Visits every position in the box, up to 32,768, to find menu blocks without a block
        // entity. The loop position is a reused mutable cursor, which is why immutable is called
        // before storing it.
        for (BlockPos at : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (stationPositions.contains(at)) continue;
            var stateAt = level.getBlockState(at);
            if (stateAt.isAir()) continue;
            MenuProvider provider = stateAt.getMenuProvider(level, at);
            if (provider == null || !allowed(player, level, at)) continue;
            ItemStack icon = new ItemStack(stateAt.getBlock());
            if (icon.isEmpty()) icon = new ItemStack(Items.CRAFTING_TABLE);
            c.stations.add(new Station(level, at.immutable(), stateAt.getBlock(),
                    provider.getDisplayName().getString(), icon));
        }
        return c;
    }

    public static List<Station> stations(ServerPlayer player) {
        // Returns a copy so callers cannot change the cached list.
        return List.copyOf(scan(player).stations);
    }

    /**
     * A node counts only if the same block entity instance is still there and the player may still
     * use it.
     */
    private static boolean live(ServerPlayer player, Node n) {
        return n.level.getBlockEntity(n.at) == n.block && allowed(player, n.level, n.at);
    }

    public static List<HandWorkshop.Entry> combined(ServerPlayer player) {
        return combined(player, 0);
    }

    /**
     * Source 1 gives HandWorkshop entries only, source 2 gives linked storage only, and any other
     * value gives both.
     */
    public static List<HandWorkshop.Entry> combined(ServerPlayer player, int source) {
        ArrayList<HandWorkshop.Entry> result = new ArrayList<>(source == 2
                ? List.of() : HandWorkshop.entries(player));
        HashMap<Item, List<HandWorkshop.Entry>> buckets = new HashMap<>();
        // Entries are grouped by item type so each slot is compared with HandWorkshop.same only
        // against entries of the same item.
        for (HandWorkshop.Entry e : result) buckets.computeIfAbsent(e.item.getItem(), k -> new ArrayList<>()).add(e);
        if (source == 1) return result;

        for (Node node : scan(player).nodes) {
            if (!live(player, node)) continue;
            HandStoragePort handler = node.storage;
            for (int slot = 0; slot < handler.size(); slot++) {
                ItemStack item = handler.item(slot);
                long amount = handler.amount(slot);
                // Empty stacks and non-positive amounts are skipped, so they add no rows.
                if (item.isEmpty() || amount <= 0) continue;
                var b = buckets.computeIfAbsent(item.getItem(), k -> new ArrayList<>());
                HandWorkshop.Entry match = null;
                for (HandWorkshop.Entry e : b)
                    if (HandWorkshop.same(e.item, item)) { match = e; break; }
                if (match != null) {
                    // Totals are added as BigInteger, so merging many large slot amounts cannot
                    // overflow.
                    match.count = match.count.add(BigInteger.valueOf(amount));
                } else {
                    // A new row keeps a one-item copy as its prototype, and the total stays in
                    // count.
                    ItemStack prototype = item.copy();
                    prototype.setCount(1);
                    HandWorkshop.Entry row = new HandWorkshop.Entry(prototype, BigInteger.valueOf(amount));
                    result.add(row);
                    b.add(row);
                }
            }
        }
        return result;
    }

    public static ItemStack withdraw(ServerPlayer player, ItemStack wanted, int amount) {
        return withdraw(player, wanted, amount, 0);
    }

    /**
     * Takes from HandWorkshop first unless source is 2, then from linked nodes unless source is 1,
     * up to one stack.
     */
    public static ItemStack withdraw(ServerPlayer player, ItemStack wanted, int amount, int source) {
        if (!ArchitectHandService.available(player, 3)) return ItemStack.EMPTY;
        // The request is capped at the item's stack size, so asking for 100 of a 64-stack item
        // takes at most 64.
        amount = Math.min(amount, wanted.getMaxStackSize());
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack result = source == 2
                ? ItemStack.EMPTY : HandWorkshop.withdraw(player, wanted, amount);
        int have = result.getCount();
        // Linked storage is only searched when the workshop came up short and source allows it.
        if (have >= amount || source == 1) return result;

        for (Node node : scan(player).nodes) {
            if (!live(player, node)) continue;
            for (int slot = 0; slot < node.storage.size() && have < amount; slot++) {
                if (!HandWorkshop.same(node.storage.item(slot), wanted)) continue;
                // Requests only the part still missing, for example 24 when 40 of 64 are already
                // held.
                ItemStack found = node.storage.extract(slot, amount - have);
                if (found.isEmpty()) continue;
                // An extracted stack that does not match is given to the player, or dropped at the
                // player's feet if the inventory is full, so it is not lost.
                if (!HandWorkshop.same(found, wanted)) {
                    if (!player.getInventory().add(found)) {
                        player.level().addFreshEntity(new ItemEntity(
                                player.level(), player.getX(), player.getY(), player.getZ(), found));
                    }
                } else {
                    if (result.isEmpty()) result = found;
                    else result.grow(found.getCount());
                    have = result.getCount();
                }
            }
            // Stops scanning further nodes once the request is filled.
            if (have >= amount) break;
        }
        return result;
    }

    /**
     * Clears every player's cache whatever the world or position, so the next scan by any player
     * rebuilds from the world.
     */
    public static void invalidate(ServerLevel world, BlockPos at) {
        CACHE.clear();
    }

    /**
     * Removes all per-player state this class holds.
     */
    public static void forget(ServerPlayer player) {
        INPUT.remove(player.getUUID());
        CACHE.remove(player);
    }

    public static void clear() {
        INPUT.clear();
        CACHE.clear();
    }

    private HandLinkedStorage() {}
}
