/*
 * Persists, for one server level, the 13-slot pedestal containers, the running attunement rituals
 * and the alchemy benches of each structure, and drives them every tick. A click on polished
 * blackstone is matched against the blueprint in every rotation and corner to find a Site, and the
 * pedestal for it is registered by its anchor position. A ritual starts only when all four corner
 * pedestals of a site are prepared and the structure is complete. It then snapshots their gear and
 * ages one step per tick while the gear stays the same, with the structure rechecked every 10
 * ticks. At DURATION it attunes the gear and consumes the offerings. State is dirty-marked for
 * saving and pushed to each player as a distance-filtered snapshot.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.event.AttunementTestCommands;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.PedestalSnapshotPacket;
import com.dorrolia.scorchedarchitect.port.PortStacks;
import com.dorrolia.scorchedarchitect.world.PortSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class SovereignPedestalLedger extends PortSavedData {
    /**
     * Corner offsets, one per Site index. Each pedestal top covers the 2x2 cells from (c[0], c[1])
     * to (c[0]+1, c[1]+1) at height 2, before rotation.
     */
    public static final int[][] CENTERS = {{7, 7}, {-7, 7}, {-7, -7}, {7, -7}};
    private final ServerLevel level;
    /**
     * Pedestals keyed by anchor position; insertion order fixes the order used by save, snapshots
     * and lookups.
     */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();

    /**
     * Keyed by site origin, so at most one ritual exists per origin, shared by all four pedestals
     * of that site.
     */
    private final Map<Long, Ritual> rituals = new LinkedHashMap<>();

    private final Map<Long, SovereignAlchemyBench> alchemy = new LinkedHashMap<>();

    /**
     * The bench is created at most once per origin, and the data is marked dirty only when a new
     * one is made.
     */
    public SovereignAlchemyBench alchemy(Site site) {
        return alchemy.computeIfAbsent(site.origin().asLong(), key -> {
            setDirty();
            return new SovereignAlchemyBench(level, this, site);
        });
    }

    public void removeAlchemy(SovereignAlchemyBench bench) {
        alchemy.remove(bench.site.origin().asLong());
        setDirty();
    }

    public boolean alchemyBusy(Site site) {
        SovereignAlchemyBench bench = alchemy.get(site.origin().asLong());
        return bench != null && bench.busy();
    }

    private ListTag alchemyData() {
        var list = new ListTag();
        for (var bench : alchemy.values()) list.add(bench.save());
        return list;
    }

    /** Ritual length in ticks. */
    public static final int DURATION = 360;
    /**
     * gear holds copies of the four gear stacks taken at start; age counts ticks toward DURATION.
     */
    private static final class Ritual {
        final Site site;
        final ItemStack[] gear;
        int age;

        Ritual(Site site, ItemStack[] gear, int age) {
            this.site = site;
            this.gear = gear;
            this.age = age;
        }
    }
    /**
     * Collects the four corner pedestals of the site's structure, ignoring site.index; a corner
     * that was never registered is null.
     */
    private Entry[] group(Site site) {
        var result = new Entry[4];
        for (int i = 0; i < 4; i++) {
            result[i] = entries.get(anchor(new Site(site.origin(), site.turn(), i)).asLong());
        }
        return result;
    }

    /**
     * Linear scan that matches this site's anchor against all four anchors of every ritual, so any
     * corner pedestal finds its group's ritual; returns null when none does.
     */
    private Ritual ritual(Site site) {
        long key = anchor(site).asLong();
        for (var ritual : rituals.values()) {
            for (int i = 0; i < 4; i++) {
                if (anchor(new Site(ritual.site.origin(), ritual.site.turn(), i)).asLong() == key) return ritual;
            }
        }
        return null;
    }

    /**
     * Checks every chunk the blueprint footprint touches, plus one block of margin. >> 4 turns a
     * block coordinate into a chunk coordinate; for example, x = 20 gives chunk 1, whose first
     * block is 16.
     */
    private boolean loaded(Site site) {
        int min = SovereignRitualBlueprint.minimum(0) - 1;
        int max = SovereignRitualBlueprint.maximum(0) + 1;
        for (int x = (site.origin().getX() + min) >> 4; x <= (site.origin().getX() + max) >> 4; x++) {
            for (int z = (site.origin().getZ() + min) >> 4; z <= (site.origin().getZ() + max) >> 4; z++) {
                if (!level.hasChunkAt(new BlockPos(x * 16, site.origin().getY(), z * 16))) return false;
            }
        }
        return true;
    }

    /**
     * Slot 0 holds the gear; slots 1 to 12 are the offerings, returned in recipe position order 0
     * to 11.
     */
    private static ItemStack[] offered(Entry entry) {
        var held = new ItemStack[12];
        for (int i = 0; i < held.length; i++) held[i] = entry.getItem(i + 1);
        return held;
    }

    /**
     * For each offering slot, the recipe says how many to keep and the surplus goes back to the
     * player. For example, 10 held with keep 4 leaves 4 in the slot and returns 6. If the
     * inventory add fails, the surplus is dropped.
     */
    private static void settle(ServerPlayer player, Entry entry) {
        for (int j = 1; j < entry.getContainerSize(); j++) {
            ItemStack held = entry.getItem(j);
            if (held.isEmpty()) continue;
            int keep = AttunementRecipe.keeps(j - 1, held);
            if (keep == held.getCount()) continue;
            ItemStack stack = held.copy();
            stack.setCount(held.getCount() - keep);
            ItemStack left = held.copy();
            left.setCount(keep);
            entry.setItem(j, keep == 0 ? ItemStack.EMPTY : left);
            if (!player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }
    /**
     * Prepared means a live pedestal holding exactly one gear item that is not yet attuned, with
     * offerings that satisfy the recipe.
     */
    private boolean prepared(Entry entry) {
        if (entry == null || !entry.valid) return false;
        ItemStack gear = entry.getItem(0);
        return !gear.isEmpty() && gear.getCount() == 1
                && !SovereignAttunement.has(gear) && AttunementRecipe.satisfied(offered(entry));
    }

    public int preparedCount(Site site) {
        int count = 0;
        for (Entry entry : group(site)) if (prepared(entry)) count++;
        return count;
    }

    public boolean busy(Site site) {
        return ritual(site) != null;
    }

    public int age(Site site) {
        Ritual ritual = ritual(site);
        return ritual == null ? 0 : ritual.age;
    }
    /**
     * Checks run in order and any failure returns false: a usable pedestal with no ritual, no busy
     * alchemy bench, all four pedestals prepared (else a recipe hint), no ritual on any corner,
     * and then loaded chunks and a matching structure.
     */
    public boolean start(ServerPlayer player, Entry clicked) {
        if (!clicked.stillValid(player) || busy(clicked.site)) return false;
        Site site = clicked.site;
        if (alchemyBusy(site)) return false;
        Entry[] all = group(site);
        if (preparedCount(site) != 4) {
            player.sendOverlayMessage(Component.literal(AttunementRecipe.startHint()));
            return false;
        }
        // preparedCount was 4, so every group entry is non-null here.
        for (Entry entry : all) if (busy(entry.site)) return false;
        if (!loaded(site) || !matches(level, site)) {
            player.sendOverlayMessage(Component.literal("The Sanctum is incomplete. Check the construction guide."));
            return false;
        }
        // Copies are kept so that later slot changes are detected by unchanged() instead of
        // mutating the snapshot.
        var gear = new ItemStack[4];
        for (int i = 0; i < 4; i++) gear[i] = all[i].getItem(0).copy();
        rituals.put(site.origin().asLong(), new Ritual(site, gear, 0));
        setDirty();
        // Once the ritual is stored, open pedestal menus that report locked are closed so nobody
        // edits mid-ritual.
        for (ServerPlayer open : level.players()) {
            if (open.containerMenu instanceof SovereignPedestalMenu menu && menu.locked()) open.closeContainer();
        }
        sync();
        return true;
    }
    /**
     * Only drops the ritual record; pedestal contents are left untouched.
     */
    private void cancel(Ritual ritual) {
        rituals.remove(ritual.site.origin().asLong());
        setDirty();
    }

    /**
     * Fails as soon as any corner stops being prepared or its gear differs from the snapshot in
     * item, count or components.
     */
    private boolean unchanged(Ritual ritual) {
        var all = group(ritual.site);
        for (int i = 0; i < 4; i++) {
            if (!prepared(all[i]) || !ItemStack.matches(all[i].getItem(0), ritual.gear[i])) return false;
        }
        return true;
    }
    /**
     * All-or-nothing. Attuned results and each pedestal's consumption are computed first, and if
     * any consumption is null the ritual is cancelled with nothing changed. Otherwise the gear is
     * replaced and each offering is shrunk by spent[i][j-1]. For example, 5 held with 2 spent
     * leaves 3, and a slot reaching 0 becomes EMPTY.
     */
    private void finish(Ritual ritual) {
        var all = group(ritual.site);
        var results = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            results[i] = all[i].getItem(0).copy();
            SovereignAttunement.apply(results[i], level);
        }
        var spent = new int[4][];
        for (int i = 0; i < 4; i++) {
            spent[i] = AttunementRecipe.consumption(offered(all[i]));
            if (spent[i] == null) { cancel(ritual); return; }
        }
        for (int i = 0; i < 4; i++) {
            all[i].setItem(0, results[i]);
            for (int j = 1; j < all[i].getContainerSize(); j++) {
                ItemStack left = all[i].getItem(j).copy();
                left.shrink(spent[i][j - 1]);
                all[i].setItem(j, left.isEmpty() ? ItemStack.EMPTY : left);
            }
        }
        cancel(ritual);
    }
    /**
     * The site index is not stored, because a ritual belongs to the whole four-pedestal group.
     * This form is used both for saving and for client snapshots.
     */
    private CompoundTag writeRitual(Ritual ritual) {
        var node = new CompoundTag();
        node.putLong("Origin", ritual.site.origin().asLong());
        node.putInt("Turn", ritual.site.turn());
        node.putInt("Age", ritual.age);
        for (int i = 0; i < 4; i++) node.put("Gear" + i, PortStacks.save(ritual.gear[i], level.registryAccess()));
        return node;
    }
    /**
     * Drops records with a turn outside 0 to 3 or an age outside [0, DURATION). A ritual is
     * restored only if unchanged() holds, so the pedestals must already be loaded when this runs,
     * as load() ensures.
     */
    private void readRituals(CompoundTag tag) {
        for (var value : tag.getListOrEmpty("Rituals")) {
            var node = (CompoundTag) value;
            int turn = node.getIntOr("Turn", 0);
            int age = node.getIntOr("Age", 0);
            if (turn < 0 || turn > 3 || age < 0 || age >= DURATION) continue;
            var gear = new ItemStack[4];
            for (int i = 0; i < 4; i++) {
                gear[i] = PortStacks.parseOptional(level.registryAccess(), node.getCompoundOrEmpty("Gear" + i));
            }
            var ritual = new Ritual(new Site(BlockPos.of(node.getLongOr("Origin", 0L)), turn, 0), gear, age);
            if (unchanged(ritual)) rituals.put(ritual.site.origin().asLong(), ritual);
        }
    }

    private SovereignPedestalLedger(ServerLevel level) {
        this.level = level;
    }

    /**
     * Uses the saved copy through load() when one exists, and otherwise starts an empty ledger for
     * this level.
     */
    public static SovereignPedestalLedger get(ServerLevel level) {
        return (SovereignPedestalLedger) level.getDataStorage().computeIfAbsent(
                PortSavedData.type("scorchedarchitect_sovereign_pedestals", () -> new SovereignPedestalLedger(level),
                        name -> load(level, name)));
    }

    /**
     * turn is the number of quarter-turns (0 to 3); index selects the corner from CENTERS.
     */
    public record Site(BlockPos origin, int turn, int index) {}

    /**
     * Each quarter-turn maps (x, z) to (1 - z, x), rotating about the cell centre (0.5, 0.5) so a
     * 2x2 footprint maps onto itself. For example, (7, 7) with turn 1 becomes (-6, 7), and with
     * turn 2 becomes (-6, -6). y is left unchanged.
     */
    public static BlockPos transform(BlockPos origin, int turn, int x, int y, int z) {
        int nx = x;
        int nz = z;
        for (int i = 0; i < turn; i++) {
            int old = nx;
            nx = 1 - nz;
            nz = old;
        }
        return origin.offset(nx, y, nz);
    }

    /**
     * The pedestal's first top cell, two blocks above the origin; it serves as the entry key and
     * the drop point.
     */
    public static BlockPos anchor(Site site) {
        int[] c = CENTERS[site.index()];
        return transform(site.origin(), site.turn(), c[0], 2, c[1]);
    }

    /**
     * The block must match, except that an expected cut copper block also accepts its exposed,
     * weathered, oxidized and waxed forms. After that, only facing, half, slab type and axis are
     * compared, and only where the expected state has them.
     */
    public static boolean same(BlockState actual, BlockState expected) {
        if (!(actual.is(expected.getBlock()))
                && !(expected.is(AttunementTestCommands.state("cut_copper").getBlock())
                && (actual.is(AttunementTestCommands.state("exposed_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("weathered_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("oxidized_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("waxed_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("waxed_exposed_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("waxed_weathered_cut_copper").getBlock())
                || actual.is(AttunementTestCommands.state("waxed_oxidized_cut_copper").getBlock())))) return false;
        for (var property : List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF,
                BlockStateProperties.SLAB_TYPE, BlockStateProperties.AXIS)) {
            if (expected.hasProperty(property) && !((Enum<?>) actual.getValue(property)).equals(expected.getValue(property))) return false;
        }
        return true;
    }
    /**
     * The lodestone marker sits at (0, 5, 0) before rotation, so for turn 1 it is found at (1, 5,
     * 0). Each blueprint state is rotated by the same turn, and a block in an unloaded chunk
     * counts as a mismatch.
     */
    public static boolean matches(Level level, Site site) {
        if (!level.getBlockState(transform(site.origin(), site.turn(), 0, 5, 0)).is(Blocks.LODESTONE)) return false;
        for (var block : SovereignRitualBlueprint.blocks(0)) {
            var at = transform(site.origin(), site.turn(), block.x(), block.y(), block.z());
            if (!level.hasChunkAt(at) || !same(level.getBlockState(at),
                    AttunementTestCommands.state(block.material()).rotate(Rotation.values()[site.turn()]))) {
                return false;
            }
        }
        return true;
    }
    /**
     * True when the position is one of the four rotated top cells of this pedestal.
     */
    private static boolean clicked(Site site, BlockPos at) {
        int[] c = CENTERS[site.index()];
        for (int x = 0; x < 2; x++) {
            for (int z = 0; z < 2; z++) {
                if (transform(site.origin(), site.turn(), c[0] + x, 2, c[1] + z).equals(at)) return true;
            }
        }
        return false;
    }
    public Entry at(BlockPos clicked) {
        for (Entry entry : entries.values()) if (clicked(entry.site, clicked)) return entry;
        return null;
    }

    /**
     * Tries 4 turns × 4 corners × 4 cells, which is 64 candidate origins. Each one is derived by
     * subtracting the rotated offset from the click; for turn 0, index 0 and cell (0, 0) the
     * origin is clicked minus (7, 2, 7). The first candidate whose structure matches wins.
     */
    public static Site findSite(Level level, BlockPos clicked) {
        if (!level.getBlockState(clicked).is(Blocks.POLISHED_BLACKSTONE)) return null;
        for (int turn = 0; turn < 4; turn++) {
            for (int index = 0; index < 4; index++) {
                for (int dx = 0; dx < 2; dx++) {
                    for (int dz = 0; dz < 2; dz++) {
                        int[] c = CENTERS[index];
                        var offset = transform(BlockPos.ZERO, turn, c[0] + dx, 2, c[1] + dz);
                        var site = new Site(clicked.subtract(offset), turn, index);
                        if (matches(level, site)) return site;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keyed by anchor, so registering the same pedestal again returns the existing entry without
     * marking dirty.
     */
    public Entry register(Site site) {
        long key = anchor(site).asLong();
        return entries.computeIfAbsent(key, ignored -> {
            setDirty();
            return new Entry(this, site);
        });
    }

    /**
     * The player must be a non-spectator in this level within 8 blocks (squared distance 64) of
     * the clicked block's centre. A locked pedestal still returns true, so the click counts as
     * handled but no menu opens.
     */
    public boolean open(ServerPlayer player, BlockPos clicked) {
        if (player.isSpectator() || player.level() != level
                || player.distanceToSqr(clicked.getX() + .5, clicked.getY() + .5, clicked.getZ() + .5) > 64) return false;
        Entry entry = at(clicked);
        if (entry == null) {
            Site site = findSite(level, clicked);
            if (site == null) return false;
            entry = register(site);
        }
        if (entry.locked()) return true;
        // Surplus offerings are returned before the menu opens.
        settle(player, entry);
        player.openMenu(entry);
        sync();
        return true;
    }

    /**
     * Returns a copy so callers may remove entries while iterating.
     */
    public Collection<Entry> entries() { return List.copyOf(entries.values()); }
    /**
     * A 13-slot container with the gear in slot 0 and offerings in slots 1 to 12, served to
     * players as its own menu provider.
     */
    public final class Entry extends SimpleContainer implements MenuProvider {
        private final SovereignPedestalLedger owner;
        public final Site site;
        /**
         * Cleared by remove(); stillValid and prepared both reject an entry once this is false.
         */
        private boolean valid = true;

        private Entry(SovereignPedestalLedger owner, Site site) {
            super(13);
            this.owner = owner;
            this.site = site;
        }

        public boolean locked() { return owner.busy(site); }
        /**
         * Read-only values for the menu: 0 gives the prepared count, 1 gives the lock flag as 0 or
         * 1, and any other index gives the ritual age. set() ignores writes.
         */
        public ContainerData menuData() {
            return new ContainerData() {
                @Override public int get(int index) {
                    return index == 0 ? owner.preparedCount(site) : index == 1 ? (locked() ? 1 : 0) : owner.age(site);
                }
                @Override public void set(int index, int value) {}
                @Override public int getCount() { return 3; }
            };
        }
        public boolean begin(Player player) { return player instanceof ServerPlayer server && owner.start(server, this); }

        @Override public boolean canPlaceItem(int slot, ItemStack stack) {
            return !locked() && SovereignPedestalMenu.accepts(slot, stack);
        }
        /**
         * Item changes mark the ledger dirty so they are saved.
         */
        @Override public void setChanged() {
            super.setChanged();
            if (owner != null) owner.setDirty();
        }
        /**
         * Distance is measured from the anchor with the same 8-block limit used in open().
         */
        @Override public boolean stillValid(Player player) {
            var at = anchor(site);
            return valid && player.isAlive() && !player.isSpectator() && player.level() == level
                    && player.distanceToSqr(at.getX() + .5, at.getY() + .5, at.getZ() + .5) <= 64;
        }
        @Override public Component getDisplayName() { return Component.literal("Scorched Horizon Pedestal"); }
        @Override public AbstractContainerMenu createMenu(int id, Inventory inventory,
                                                          Player player) {
            return new SovereignPedestalMenu(id, inventory, this);
        }
    }

    /**
     * The valid flag makes this run only once per entry. It cancels any group ritual, unregisters
     * the entry, spills its items at the anchor and then syncs.
     */
    public void remove(Entry entry) {
        if (!entry.valid) return;
        Ritual running = ritual(entry.site);
        if (running != null) cancel(running);
        entry.valid = false;
        entries.remove(anchor(entry.site).asLong());
        setDirty();
        var drop = anchor(entry.site);
        Containers.dropContents(level, drop, entry);
        sync();
    }

    /**
     * Every 10 game ticks, any loaded pedestal whose 2x2 top is no longer polished blackstone is
     * removed. Rituals in unloaded areas are skipped without aging. Gear is checked each tick and
     * the structure only on those check ticks, with a final structure check at DURATION before
     * finishing.
     */
    public void tick() {
        for (SovereignAlchemyBench bench : List.copyOf(alchemy.values())) bench.tick();
        boolean blast = false;
        boolean check = level.getGameTime() % 10L == 0L;
        if (check) {
            for (Entry entry : new ArrayList<>(entries.values())) {
                var at = anchor(entry.site);
                if (!level.hasChunkAt(at)) continue;
                int[] c = CENTERS[entry.site.index()];
                boolean supported = true;
                for (int x = 0; x < 2; x++) {
                    for (int z = 0; z < 2; z++) {
                        if (!level.getBlockState(transform(entry.site.origin(), entry.site.turn(),
                                c[0] + x, 2, c[1] + z)).is(Blocks.POLISHED_BLACKSTONE)) supported = false;
                    }
                }
                if (!supported) {
                    remove(entry);
                    blast = true;
                }
            }
        }
        // Iterates over a copy because cancel() and finish() remove from rituals.
        for (Ritual ritual : new ArrayList<>(rituals.values())) {
            if (!loaded(ritual.site)) continue;
            boolean alive = unchanged(ritual) && (!check || matches(level, ritual.site));
            if (!alive) { cancel(ritual); blast = true; continue; }
            ritual.age++;
            setDirty();
            if (ritual.age >= DURATION) {
                if (matches(level, ritual.site)) finish(ritual); else cancel(ritual);
                blast = true;
            }
        }
        // Syncs on check ticks or whenever a pedestal or ritual ended this tick.
        if (check || blast) sync();
    }
    /**
     * Each player gets a snapshot filtered to their own position.
     */
    public void sync() {
        for (ServerPlayer player : level.players()) {
            ArchitectNetwork.send(player, new PedestalSnapshotPacket(snapshot(player)));
        }
    }
    /**
     * Squared distances avoid square roots. Pedestals are included within 96 blocks of their
     * anchor centre, and rituals and benches within 128 blocks.
     */
    public CompoundTag snapshot(ServerPlayer player) {
        var root = new CompoundTag();
        root.putString("Dimension", level.dimension().identifier().toString());
        var list = new ListTag();
        for (Entry entry : entries.values()) {
            if (player.distanceToSqr(anchor(entry.site).getX() + .5, anchor(entry.site).getY() + .5,
                    anchor(entry.site).getZ() + .5) < 96.0 * 96.0) {
                list.add(write(entry));
            }
        }
        root.put("Pedestals", list);
        var runs = new ListTag();
        for (Ritual ritual : rituals.values()) {
            if (player.distanceToSqr(ritual.site.origin().getX(), ritual.site.origin().getY(),
                    ritual.site.origin().getZ()) < 128.0 * 128.0) runs.add(writeRitual(ritual));
        }
        root.put("Rituals", runs);
        var nearby = new ListTag();
        for (SovereignAlchemyBench bench : alchemy.values()) {
            if (player.distanceToSqr(bench.center().getX(), bench.center().getY(),
                    bench.center().getZ()) < 128.0 * 128.0) nearby.add(bench.save());
        }
        root.put("Alchemy", nearby);
        return root;
    }

    /**
     * Only non-empty slots are written; a missing ItemN key reads back through an empty compound
     * on load.
     */
    public CompoundTag write(Entry entry) {
        var node = new CompoundTag();
        node.putLong("Origin", entry.site.origin().asLong());
        node.putInt("Turn", entry.site.turn());
        node.putInt("Index", entry.site.index());
        for (int i = 0; i < 13; i++) {
            if (!entry.getItem(i).isEmpty()) node.put("Item" + i, PortStacks.save(entry.getItem(i), level.registryAccess()));
        }
        return node;
    }

    /**
     * Pedestals are read before rituals, because readRituals validates rituals against them, and
     * alchemy benches come last. Pedestal records with an index or turn outside 0 to 3 are
     * skipped.
     */
    public static SovereignPedestalLedger load(ServerLevel level, CompoundTag tag) {
        var data = new SovereignPedestalLedger(level);
        for (var value : tag.getListOrEmpty("Pedestals")) {
            var node = (CompoundTag) value;
            int idx = node.getIntOr("Index", 0);
            int turn = node.getIntOr("Turn", 0);
            if (idx < 0 || idx >= 4 || turn < 0 || turn >= 4) continue;
            var entry = data.register(new Site(BlockPos.of(node.getLongOr("Origin", 0L)), turn, idx));
            for (int i = 0; i < 13; i++) {
                entry.setItem(i, PortStacks.parseOptional(level.registryAccess(), node.getCompoundOrEmpty("Item" + i)));
            }
        }
        data.readRituals(tag);
        for (var value : tag.getListOrEmpty("Alchemy")) {
            var node = (CompoundTag) value;
            int turn = node.getIntOr("Turn", 0);
            if (turn >= 0 && turn < 4) {
                data.alchemy(new Site(BlockPos.of(node.getLongOr("Origin", 0L)), turn, 0)).load(node);
            }
        }
        return data;
    }

    /**
     * Empty pedestals are not saved, so after a reload they exist again only once clicked; every
     * ritual and bench is saved.
     */
    @Override public CompoundTag save(CompoundTag tag) {
        var list = new ListTag();
        for (Entry entry : entries.values()) if (!entry.isEmpty()) list.add(write(entry));
        tag.put("Pedestals", list);
        var runs = new ListTag();
        for (Ritual ritual : rituals.values()) runs.add(writeRitual(ritual));
        tag.put("Rituals", runs);
        tag.put("Alchemy", alchemyData());
        return tag;
    }
}
