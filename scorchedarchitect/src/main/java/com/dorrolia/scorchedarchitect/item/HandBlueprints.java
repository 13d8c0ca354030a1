/*
 * Keeps each player's measured regions and foundation size as one delimited string in
 * VoyageJournal memory, mirrored into the held item's custom data. Every change follows state,
 * then decode, edit, encode and save, which writes the journal first and then the main-hand item.
 * measure builds regions from two corners; controls reacts to a fresh left-click, resizing the
 * foundation in mode 1 or removing the aimed-at region in mode 0. INPUT stores the last flags per
 * player so only press edges act, and forget drops them.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Measurement and foundation blueprint state for the Architect hand. */
public final class HandBlueprints {
    /**
     * The same key names the string in the journal memory tag and in the item's custom data.
     */
    public static final String KEY = "HandBlueprints";

    /**
     * Corners may be given in any order; a pending region has a equal to b.
     */
    public record Region(String dimension, BlockPos a, BlockPos b) {
        /**
         * Block-aligned bounds with the max side plus one, so both corner blocks are inside:
         * a=(0,0,0), b=(2,1,0) gives (0,0,0) to (3,2,1).
         */
        public AABB box() { return new AABB(Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1,
                Math.max(a.getZ(), b.getZ()) + 1); }
        /**
         * Inclusive block count per axis; the same corners give "3 x 2 x 1".
         */
        public String size() { return (Math.abs(a.getX() - b.getX()) + 1) + " x "
                + (Math.abs(a.getY() - b.getY()) + 1) + " x "
                + (Math.abs(a.getZ() - b.getZ()) + 1); }
    }

    /**
     * size is the foundation edge, which decode keeps odd and between 1 and 9; pending is a first
     * corner awaiting its second; regions holds finished measurements, capped at eight by measure.
     */
    public static final class State {
        public int size = 3; public Region pending; public final List<Region> regions = new ArrayList<>();
    }

    private HandBlueprints() { }

    /**
     * Seven comma fields, the dimension and then a and b coordinates, matching the length check in
     * decode.
     */
    private static String region(Region r) {
        return r.dimension + "," + r.a.getX() + "," + r.a.getY() + "," + r.a.getZ()
                + "," + r.b.getX() + "," + r.b.getY() + "," + r.b.getZ();
    }

    public static String encode(State s) {
        // The pending field is written even when empty, so field 1 is always the pending slot:
        // size 5 with no pending and one region encodes as "5;;" plus that region.
        StringBuilder b = new StringBuilder(s.size + ";" + (s.pending == null ? "" : region(s.pending)));
        for (Region r : s.regions) b.append(';').append(region(r));
        return b.toString();
    }

    public static State decode(String text) {
        // Null or over-long text returns the defaults: size 3, no pending, no regions.
        State s = new State(); if (text == null || text.length() > 4096) return s;
        // Limit -1 keeps empty fields, so an empty pending slot still sits at index 1.
        try { String[] f = text.split(";", -1); int size = Integer.parseInt(f[0]);
            // Any size that is not odd and between 1 and 9 falls back to 3.
            s.size = size >= 1 && size <= 9 && (size & 1) == 1 ? size : 3;
            // Reads at most fields 1 to 9, one pending plus eight regions; empty fields are
            // skipped.
            for (int i = 1; i < f.length && i <= 9; ++i) if (!f[i].isEmpty()) {
                String[] p = f[i].split(",");
                if (p.length != 7) continue;
                Region r = new Region(p[0], new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                        new BlockPos(Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6])));
                if (i == 1) s.pending = r; else s.regions.add(r);
            }
        } catch (RuntimeException ignored) { }
        return s;
    }

    public static String itemData(ItemStack item) { return item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(KEY, ""); }
    /**
     * Edits a copied tag and sets a new component, so other custom data keys survive.
     */
    private static void itemData(ItemStack item, String value) { CompoundTag n = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); n.putString(KEY, value); item.set(DataComponents.CUSTOM_DATA, CustomData.of(n)); }

    public static State state(ServerPlayer p) { return decode(VoyageJournal.memory(p).getStringOr(KEY, "")); }
    /**
     * Mirrors to the main-hand stack, then broadcasts so the client sees the updated slot.
     */
    private static void save(ServerPlayer p, State state) { String data = encode(state); VoyageJournal.memory(p).putString(KEY, data); itemData(p.getMainHandItem(), data); p.inventoryMenu.broadcastChanges(); }
    /**
     * Rewrites the item only when the hand is held and its copy differs, avoiding needless
     * broadcasts.
     */
    public static void sync(ServerPlayer p) { HandLinkedStorage.sync(p); if (!ArchitectHandService.holds(p)) return; String v = VoyageJournal.memory(p).getStringOr(KEY, ""); if (!itemData(p.getMainHandItem()).equals(v)) { itemData(p.getMainHandItem(), v); p.inventoryMenu.broadcastChanges(); } }
    private static void tell(ServerPlayer p, String s) { p.sendOverlayMessage(Component.literal(s)); }

    /**
     * Ray of 64 blocks from the eyes against block outlines, ignoring fluids.
     */
    public static BlockHitResult target(Player p) { return p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(64)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p)); }

    /** Dimension id used to tag measurements. */
    public static String dimension(Level level) { return level.dimension().identifier().toString(); }

    public static void measure(ServerPlayer p, BlockPos pos) {
        State s = state(p); String dim = dimension(p.level());
        // A pending corner in another dimension is replaced by a fresh first corner; because a
        // corner is only started below eight regions, closing it never exceeds eight.
        if (s.pending != null && s.pending.dimension.equals(dim)) {
            Region r = new Region(dim, s.pending.a, pos.immutable()); s.regions.add(r); s.pending = null;
            tell(p, "Measurement " + s.regions.size() + " / 8: " + r.size() + " blocks.");
        } else if (s.regions.size() >= 8) { tell(p, "Eight measurements saved. Look at one and left-click to remove it."); return; }
        else { s.pending = new Region(dim, pos.immutable(), pos.immutable()); tell(p, "First corner set. Aim to measure; right-click to lock."); }
        save(p, s);
    }

    public static List<BlockPos> foundation(BlockPos center, int size) {
        ArrayList<BlockPos> out = new ArrayList<>();
        // Offsets run from -size/2 to size/2, rows by z then x: size 3 gives nine positions from
        // -1 to 1.
        for (int z = -size / 2; z <= size / 2; ++z) for (int x = -size / 2; x <= size / 2; ++x) out.add(center.offset(x, 0, z));
        return out;
    }

    // Last input flags per player, so only a newly pressed key acts.
    private static final Map<UUID, Integer> INPUT = new HashMap<>();

    /** Handles a left-click press edge; returns false when no editor tool is selected. */
    public static boolean controls(ServerPlayer p, int flags) {
        int mode = ArchitectHandService.selected(p);
        // Only modes 0 and 1 are editors; any other mode clears the stored flags so the next press
        // counts as new.
        if (mode != 0 && mode != 1) { INPUT.remove(p.getUUID()); return false; }
        int old = INPUT.getOrDefault(p.getUUID(), 0); INPUT.put(p.getUUID(), flags);
        // Bit 2 is the left click; it acts only on the press edge, but held clicks still return
        // true so they stay consumed.
        if ((flags & 2) == 0 || (old & 2) != 0) return true;
        if (!ArchitectHandService.holds(p) || !ArchitectHandService.capable(p) || !ArchitectHandService.available(p, mode)) return true;
        State s = state(p);
        // Cycles 1, 3, 5, 7, 9 through index (size-1)/2 modulo 5; bit 4 (sneak) steps down. From
        // 9: index 4+1 wraps to 0, giving 1; sneaking at 1: index -1 wraps to 4, giving 9.
        if (mode == 1) { s.size = 1 + 2 * Math.floorMod((s.size - 1) / 2 + ((flags & 4) != 0 ? -1 : 1), 5);
            tell(p, "Foundation: " + s.size + " x " + s.size + ". Left-click increases; sneak + left-click decreases.");
        } else {
            Vec3 eye = p.getEyePosition(), end = eye.add(p.getLookAngle().scale(64)); double nearest = Double.MAX_VALUE; int chosen = -1; String dim = dimension(p.level());
            for (int i = 0; i < s.regions.size(); ++i) { Region r = s.regions.get(i);
                if (!r.dimension.equals(dim)) continue;
                // Inflating slightly makes a ray grazing a face still hit.
                Optional<Vec3> hit = r.box().inflate(0.02).clip(eye, end);
                // An eye inside a box counts as distance 0; squared distances are only compared,
                // and strict less-than keeps the earliest region on ties.
                double distance = r.box().contains(eye) ? 0.0 : hit.isPresent() ? hit.get().distanceToSqr(eye) : Double.MAX_VALUE;
                if (distance < nearest) { nearest = distance; chosen = i; } }
            // With no region hit, the pending corner is cleared instead; with neither, the state
            // is saved unchanged.
            if (chosen >= 0) { s.regions.remove(chosen); tell(p, "Measurement removed. " + s.regions.size() + " / 8 saved."); }
            else if (s.pending != null) { s.pending = null; tell(p, "Unfinished measurement cleared."); }
        }
        save(p, s); return true;
    }

    /** True when the item is an Architect hand whose model handles left-clicks itself. */
    public static boolean ownsLeftClick(ItemStack item) {
        if (!(item.getItem() instanceof ArchitectHandItem)) return false;
        // Only these four model values claim the left click.
        int mode = ArchitectHandService.model(item);
        return mode == 1 || mode == 3 || mode == 4 || mode == 13;
    }

    public static void forget(ServerPlayer p) { INPUT.remove(p.getUUID()); }
}
