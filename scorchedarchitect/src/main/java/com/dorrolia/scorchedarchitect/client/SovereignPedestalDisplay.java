/*
 * Holds the client's view of pedestal rituals by combining the last server snapshot with ritual
 * sites found on the client, and serves the merged data to rendering code. accept parses an
 * incoming tag: it replaces the offering and alchemy lists, stamps the receive time and syncs the
 * live ritual preview to the nearest ritual. offerings() is the polling entry point. It expires a
 * stale snapshot, rescans for sites at most once every 10 game ticks, shows an aiming hint, prunes
 * distant or broken sites, and pads every known site with empty placeholders. All state is static
 * and is wiped whenever the client level object changes.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;
import com.dorrolia.scorchedarchitect.port.PortStacks;
import com.dorrolia.scorchedarchitect.ritual.AttunementRecipe;
import com.dorrolia.scorchedarchitect.ritual.SovereignPedestalLedger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class SovereignPedestalDisplay {
    /**
     * The items array holds 13 stacks here; index 0 sits outside the recipe slots, which is why
     * ritualItem reads slot + 1.
     */
    public record Offering(BlockPos origin, int turn, int index, ItemStack[] items) {}

    /**
     * Game time of the last accepted snapshot, or -1 when there is none; both the 100-tick expiry
     * and reactionTime measure from it.
     */
    private static long received = -1L;
    private static List<Offering> offerings = List.of();
    /**
     * Keyed by packed origin plus ":" plus turn, so one origin at different turns gives distinct
     * sites; insertion order fixes the order of the placeholders.
     */
    private static final Map<String, SovereignPedestalLedger.Site> known = new LinkedHashMap<>();
    /**
     * Compared by identity only, to notice a world change or a disconnect.
     */
    private static Object level;
    /**
     * Starts low so that the first call always passes the 10-tick scan throttle.
     */
    private static long scanned = -100L;

    private static void enterLevel(Object current) {
        if (current != level) {
            clear();
            level = current;
        }
    }

    public static void clear() {
        known.clear();
        scanned = -100L;
        level = null;
        clearSnapshot();
    }

    /**
     * Drops only server-sent data; sites in known survive so placeholders keep appearing.
     */
    private static void clearSnapshot() {
        received = -1L;
        alchemy = List.of();
        offerings = List.of();
        SovereignRitualPreview.endLive();
    }

    private static void remember(SovereignPedestalLedger.Site site) {
        known.put(site.origin().asLong() + ":" + site.turn(), site);
    }

    public static List<Offering> offerings() {
        Minecraft minecraft = Minecraft.getInstance();
        enterLevel(minecraft.level);
        // Runs after enterLevel, so leaving a world (null level) still wipes the state.
        if (minecraft.level == null || minecraft.player == null) return List.of();
        long now = minecraft.level.getGameTime();
        // A snapshot is kept for 100 ticks; received 1000 survives at now 1100 and is cleared at
        // now 1101.
        if (received >= 0L && now - received > 100L) clearSnapshot();
        // Sites seen in server data are remembered, so their placeholders outlive the snapshot.
        for (Offering offering : offerings) remember(new SovereignPedestalLedger.Site(offering.origin(), offering.turn(), offering.index()));
        if (now - scanned >= 10L) {
            scanned = now;
            // The guide's anchor counts as a site once every block of blueprint stage 0 is
            // matched, with pedestal index 0.
            if (SovereignConstructionGuide.anchor != null && SovereignConstructionGuide.matched == SovereignRitualBlueprint.blocks(0).size()) {
                remember(new SovereignPedestalLedger.Site(SovereignConstructionGuide.anchor, SovereignConstructionGuide.turn, 0));
            }
            if (minecraft.hitResult instanceof BlockHitResult hit && minecraft.gui.screen() == null) {
                BlockPos at = hit.getBlockPos();
                boolean aiming = false;
                // For each site, tests the 2×2 cells at height 2 around each of the four centres,
                // rotated by the site's turn: 16 positions per site.
                for (SovereignPedestalLedger.Site site : known.values()) {
                    for (int i = 0; i < 4; i++) {
                        int[] c = SovereignPedestalLedger.CENTERS[i];
                        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                            if (SovereignPedestalLedger.transform(site.origin(), site.turn(), c[0] + x, 2, c[1] + z).equals(at)) aiming = true;
                        }
                    }
                }
                // Only polished blackstone that no known site covers triggers the findSite lookup.
                if (!aiming && minecraft.level.getBlockState(at).is(Blocks.POLISHED_BLACKSTONE)) {
                    SovereignPedestalLedger.Site found = SovereignPedestalLedger.findSite(minecraft.level, at);
                    if (found != null) {
                        remember(found);
                        aiming = true;
                    }
                }
                // The hint appears within 8 blocks (64 squared) and only while no ritual preview
                // is live.
                if (aiming && minecraft.player.distanceToSqr(at.getX() + 0.5D, at.getY() + 0.5D, at.getZ() + 0.5D) <= 64.0D && !SovereignRitualPreview.live()) ClientDispatch.message(minecraft.player, Component.literal("Right-click to open offerings"), true);
            }
            // Scans are at least 10 ticks apart, so this pruning runs at most once per 80-tick
            // cycle. It drops sites beyond 96 blocks and sites whose structure no longer matches.
            if (now % 80L < 10L) known.values().removeIf(site -> minecraft.player.distanceToSqr(site.origin().getX(), site.origin().getY(), site.origin().getZ()) > 96 * 96 || !SovereignPedestalLedger.matches(minecraft.level, site));
        }
        ArrayList<Offering> result = new ArrayList<>(offerings);
        // Adds an empty offering for each of the four pedestal indices that the server data lacks
        // at a known site.
        for (SovereignPedestalLedger.Site site : known.values()) for (int i = 0; i < 4; i++) {
            int index = i;
            if (result.stream().noneMatch(o -> o.origin().equals(site.origin()) && o.turn() == site.turn() && o.index() == index)) {
                ItemStack[] items = new ItemStack[13];
                Arrays.fill(items, ItemStack.EMPTY);
                result.add(new Offering(site.origin(), site.turn(), i, items));
            }
        }
        return result;
    }

    public static void accept(CompoundTag tag) {
        Minecraft minecraft = Minecraft.getInstance();
        // A tag with no Dimension key compares against "" and is ignored, as is a tag for another
        // dimension.
        if (minecraft.level == null || !minecraft.level.dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) return;
        enterLevel(minecraft.level);
        ArrayList<Offering> next = new ArrayList<>();
        for (Tag value : tag.getListOrEmpty("Pedestals")) {
            CompoundTag n = (CompoundTag) value;
            int turn = n.getIntOr("Turn", 0), index = n.getIntOr("Index", 0);
            // Entries with a turn or index outside 0..3 are skipped, not clamped.
            if (turn < 0 || turn > 3 || index < 0 || index > 3) continue;
            ItemStack[] items = new ItemStack[13];
            // A missing ItemN key reads as an empty compound, which parseOptional handles.
            for (int i = 0; i < items.length; i++) items[i] = PortStacks.parseOptional(minecraft.level.registryAccess(), n.getCompoundOrEmpty("Item" + i));
            next.add(new Offering(BlockPos.of(n.getLongOr("Origin", 0L)), turn, index, items));
        }
        level = minecraft.level;
        received = minecraft.level.getGameTime();
        offerings = List.copyOf(next);
        ArrayList<Alchemy> reactions = new ArrayList<>();
        for (Tag value : tag.getListOrEmpty("Alchemy")) {
            CompoundTag n = (CompoundTag) value;
            int turn = n.getIntOr("Turn", 0);
            if (turn < 0 || turn > 3) continue;
            ItemStack[] items = new ItemStack[6];
            for (int i = 0; i < 6; i++) items[i] = PortStacks.parseOptional(minecraft.level.registryAccess(), n.getCompoundOrEmpty("Item" + i));
            reactions.add(new Alchemy(BlockPos.of(n.getLongOr("Origin", 0L)), turn, n.getIntOr("Age", 0), n.getIntOr("Mode", 0), items));
        }
        alchemy = List.copyOf(reactions);
        // Only the ritual nearest the player is previewed. With no player, every distance is 0 and
        // the strict < keeps the first entry.
        CompoundTag closest = null;
        double best = Double.MAX_VALUE;
        for (Tag value : tag.getListOrEmpty("Rituals")) {
            CompoundTag n = (CompoundTag) value;
            BlockPos at = BlockPos.of(n.getLongOr("Origin", 0L));
            double distance = minecraft.player == null ? 0.0D : minecraft.player.distanceToSqr(at.getX(), at.getY(), at.getZ());
            if (distance < best) {
                closest = n;
                best = distance;
            }
        }
        // A tag without rituals ends any live preview.
        if (closest == null) {
            SovereignRitualPreview.endLive();
            return;
        }
        CompoundTag n = closest;
        ItemStack[] gear = new ItemStack[4];
        for (int i = 0; i < 4; i++) gear[i] = PortStacks.parseOptional(minecraft.level.registryAccess(), n.getCompoundOrEmpty("Gear" + i));
        SovereignRitualPreview.syncLive(BlockPos.of(n.getLongOr("Origin", 0L)), n.getIntOr("Turn", 0), n.getIntOr("Age", 0), gear);
    }

    /**
     * Returns the highest non-empty index above the recipe size, or else the recipe size capped at
     * length - 1. With 8 recipe slots and 13 items, a stack at index 10 gives 10; if indexes 9 to
     * 12 are empty it gives 8.
     */
    public static int slotCount(ItemStack[] items) {
        int n = Math.min(AttunementRecipe.slots().size(), items.length - 1);
        for (int j = items.length - 1; j > n; j--) if (!items[j].isEmpty()) return j;
        return n;
    }

    /**
     * The preview origin is a block centre on x and z (+0.5) and the block floor on y, so the
     * offering origin is shifted to match within 0.01.
     */
    private static Offering liveOffering(int pedestal) {
        if (!SovereignRitualPreview.live()) return null;
        Vec3 at = SovereignRitualPreview.origin();
        for (Offering o : offerings) if (o.index() == pedestal && Math.abs(o.origin().getX() + 0.5D - at.x) < 0.01D && Math.abs(o.origin().getY() - at.y) < 0.01D && Math.abs(o.origin().getZ() + 0.5D - at.z) < 0.01D) return o;
        return null;
    }

    public static int ritualSlots(int pedestal) {
        Offering o = liveOffering(pedestal);
        // With no live offering for this pedestal, the recipe's slot count is used.
        return o == null ? AttunementRecipe.slots().size() : slotCount(o.items());
    }

    public static ItemStack ritualItem(int pedestal, int slot) {
        Offering o = liveOffering(pedestal);
        if (o == null) {
            ItemStack[] shown = AttunementRecipe.layout();
            return slot < shown.length ? shown[slot] : ItemStack.EMPTY;
        }
        // Offset by 1 because item index 0 is not a ritual slot.
        return slot + 1 < o.items().length ? o.items()[slot + 1] : ItemStack.EMPTY;
    }

    public record Alchemy(BlockPos origin, int turn, int age, int mode, ItemStack[] items) {}

    private static List<Alchemy> alchemy = List.of();

    /**
     * Each known site without a reaction from the server gets an idle entry with age 0, mode 0 and
     * six empty stacks.
     */
    public static List<Alchemy> alchemy() {
        ArrayList<Alchemy> result = new ArrayList<>(alchemy);
        for (SovereignPedestalLedger.Site site : known.values()) {
            if (result.stream().noneMatch(a -> a.origin().equals(site.origin()) && a.turn() == site.turn())) {
                ItemStack[] empty = new ItemStack[6];
                Arrays.fill(empty, ItemStack.EMPTY);
                result.add(new Alchemy(site.origin(), site.turn(), 0, 0, empty));
            }
        }
        return result;
    }

    /**
     * Age 0 means idle and yields 0. Otherwise the result adds the ticks since receipt, clamped to
     * 0..12, plus partial. For example, age 40 received at 1000 with now 1005 and partial 0.3
     * gives 45.3; from now 1012 on it holds at 52.3. Needs a non-null level.
     */
    public static double reactionTime(Alchemy reaction, double partial) {
        Minecraft minecraft = Minecraft.getInstance();
        return reaction.age() == 0 ? 0.0D : reaction.age() + Math.max(0L, Math.min(12L, minecraft.level.getGameTime() - received)) + partial;
    }

    private SovereignPedestalDisplay() {}
}
