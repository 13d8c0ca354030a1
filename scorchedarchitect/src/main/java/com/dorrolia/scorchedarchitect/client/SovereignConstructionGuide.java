/*
 * Client-side state for a ghost-build guide of the ritual blueprint: open proposes a site, pin
 * fixes it as the anchor, and nudge and rotate move or turn it, each rebuilding the list of
 * expected block cells. tick drops everything when the world object changes and otherwise rescans
 * placed blocks every 10 game ticks, keeping per-cell status and matched, missing and incorrect
 * counts. All state is static and shared, and autoBuild asks the server to build or clear at the
 * current anchor and turn.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.event.AttunementTestCommands;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.GuideBuildPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class SovereignConstructionGuide {

    public record Cell(BlockPos position, BlockState expected, String material, int layer) {}

    public static BlockPos anchor;
    public static int turn;
    public static int layer;
    public static boolean visible;
    public static boolean showComplete;

    /**
     * Level active at pin time, compared by identity to notice a world or dimension change.
     */
    private static Object level;
    /**
     * Game time of the last scan; -100 makes the next tick scan, since any non-negative game time
     * minus it is at least 100.
     */
    private static long scanned = -100;
    private static List<Cell> cells = List.of();
    private static final Map<BlockPos, Integer> status = new HashMap<>(); // 0 empty, 1 wrong, 2 correct
    public static int matched;
    public static int missing;
    public static int incorrect;
    public static BlockPos requested;

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Targets the block above the one under the crosshair, else 20 blocks south (+z) of the
        // player; it stays only a proposal until pin.
        requested = mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().above()
                : mc.player.blockPosition().offset(0, 0, 20);
        mc.gui.setScreen(new SovereignFieldGuide());
    }

    public static void autoBuild(boolean clear) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Clearing is allowed without an anchor, in which case BlockPos.ZERO is sent as the
        // position.
        if (anchor == null && !clear) {
            mc.gui.hud.setOverlayMessage(Component.literal("Place the guide at your chosen site first."), false);
            return;
        }
        ArchitectNetwork.sendToServer(new GuideBuildPacket(anchor == null ? BlockPos.ZERO : anchor, turn, clear));
    }

    public static void pin() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || requested == null) {
            return;
        }
        anchor = requested;
        level = mc.level;
        layer = 0;
        visible = true;
        rebuild();
    }

    public static void nudge(int east, int up, int south) {
        if (anchor == null) {
            return;
        }
        anchor = anchor.offset(east, up, south);
        visible = true;
        rebuild();
    }

    public static void rotate() {
        // floorMod keeps turn within 0..3, wrapping 3 back to 0.
        turn = Math.floorMod(turn + 1, 4);
        if (anchor != null) {
            rebuild();
        }
    }

    private static void rebuild() {
        List<Cell> out = new ArrayList<>();
        // Rotation.values() runs none, 90, 180, 270 degrees clockwise, so turn selects the same
        // rotation the coordinate loop below applies.
        Rotation rotation = Rotation.values()[turn];
        for (SovereignRitualBlueprint.Block b : SovereignRitualBlueprint.blocks(0)) {
            int x = b.x();
            int z = b.z();
            // Each pass maps (x, z) to (1 - z, x), a quarter turn about (0.5, 0.5): (3, 2) becomes
            // (-1, 3) after one turn and (-2, -1) after two.
            for (int i = 0; i < turn; i++) {
                int next = 1 - z;
                z = x;
                x = next;
            }
            out.add(new Cell(anchor.offset(x, b.y(), z),
                    SovereignRitualRenderer.state(b.material()).rotate(rotation),
                    b.material(), b.y()));
        }
        cells = List.copyOf(out);
        // Reset so tick rescans at once if the scan below cannot run because no level is loaded.
        scanned = -100;
        scan();
    }

    public static List<Cell> cells() {
        return cells;
    }

    public static int status(Cell c) {
        return status.getOrDefault(c.position, 0);
    }

    public static boolean active() {
        return visible && anchor != null
                && Minecraft.getInstance().level == level
                && !SovereignRitualPreview.active();
    }

    public static void clear() {
        anchor = null;
        level = null;
        visible = false;
        cells = List.of();
        status.clear();
        matched = missing = incorrect = 0;
    }

    /**
     * The block must match, except that expected cut copper also accepts any oxidized or waxed
     * variant; after that only facing, half, slab type and axis are compared, each only when
     * expected has it, so other properties such as waterlogging are ignored.
     */
    public static boolean matches(BlockState actual, BlockState expected) {
        if (!actual.is(expected.getBlock())
                && (!expected.is(AttunementTestCommands.state("cut_copper").getBlock())
                || !actual.is(AttunementTestCommands.state("exposed_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("weathered_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("oxidized_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("waxed_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("waxed_exposed_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("waxed_weathered_cut_copper").getBlock())
                && !actual.is(AttunementTestCommands.state("waxed_oxidized_cut_copper").getBlock()))) {
            return false;
        }
        EnumProperty<Direction> facing = BlockStateProperties.HORIZONTAL_FACING;
        if (expected.hasProperty(facing) && actual.getValue(facing) != expected.getValue(facing)) {
            return false;
        }
        EnumProperty<Half> half = BlockStateProperties.HALF;
        if (expected.hasProperty(half) && actual.getValue(half) != expected.getValue(half)) {
            return false;
        }
        EnumProperty<SlabType> slab = BlockStateProperties.SLAB_TYPE;
        if (expected.hasProperty(slab) && actual.getValue(slab) != expected.getValue(slab)) {
            return false;
        }
        EnumProperty<Direction.Axis> axis = BlockStateProperties.AXIS;
        return !expected.hasProperty(axis) || actual.getValue(axis) == expected.getValue(axis);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (anchor == null) {
            return;
        }
        // A different level object means the player changed world or dimension, so the guide is
        // dropped.
        if (mc.level != level) {
            clear();
            return;
        }
        if (mc.level.getGameTime() - scanned >= 10) {
            scan();
        }
    }

    public static void scan() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || anchor == null) {
            return;
        }
        scanned = mc.level.getGameTime();
        status.clear();
        matched = missing = incorrect = 0;
        for (Cell c : cells) {
            BlockState actual = mc.level.getBlockState(c.position);
            // Correct is checked before empty, so an expected air cell counts as matched; any
            // other non-matching block counts as incorrect.
            int value = matches(actual, c.expected) ? 2 : actual.isAir() ? 0 : 1;
            status.put(c.position, value);
            if (value == 2) {
                matched++;
            } else if (value == 0) {
                missing++;
            } else {
                incorrect++;
            }
        }
    }

    public static Map<String, Integer> materials(boolean currentLayer) {
        TreeMap<String, Integer> result = new TreeMap<>();
        for (SovereignRitualBlueprint.Block b : SovereignRitualBlueprint.blocks(0)) {
            // A negative layer disables the filter and counts every layer; counts come from the
            // unrotated blueprint, so turning never changes them.
            if (currentLayer && layer >= 0 && b.y() != layer) {
                continue;
            }
            // Keyed by the text before the first colon (the whole string if none) and summed in a
            // TreeMap, so names come back sorted.
            result.merge(b.material().split(":")[0], 1, Integer::sum);
        }
        return result;
    }

    public static String facing() {
        // turn 0 faces south and each clockwise quarter turn steps to west, north, then east,
        // matching the rotation rebuild applies.
        return new String[] {"south", "west", "north", "east"}[turn];
    }
}
