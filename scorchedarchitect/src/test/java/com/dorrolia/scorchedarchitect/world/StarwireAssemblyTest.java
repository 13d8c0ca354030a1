/*
 * Checks StarwireAssembly's packed long that describes the parts in one cell. Face fields, edge
 * seams and lane marks claim disjoint bits, seams are found from either face, and overlap ignores
 * the quarter-turn flag. Material slots follow the lead's rule, StarwireIslands groups floor and
 * ceiling rails as expected, and lone pieces read back as their island bit. A Parts entity keeps
 * several inks, its power and its closed ports through its update tag and through piece removal.
 */
package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;

class StarwireAssemblyTest {
    /**
     * Number of slots in each half of the material table; see the slot rule below.
     */
    private static final int M = StarwireAssembly.MATERIALS_PER_STYLE;

    @Test
    void faceFieldsSeamsAndLaneMarksUseSeparateBits() {
        // Running union of every bit handed out so far; each new part must share no bit with it.
        long used = 0L;
        for (Direction n : Direction.values()) {
            // 0x3F sets all six low bits, and reading it back whole shows that none of the six is
            // lost in any direction's field.
            long part = StarwireAssembly.facePart(n, 0x3F);
            assertEquals(0x3F, StarwireAssembly.face(part, n));
            assertEquals(0L, used & part, "face " + n);
            used |= part;
        }
        // A cube has twelve edges, and each seam must land clear of the faces and of the other
        // seams.
        for (int edge = 0; edge < 12; edge++) {
            assertEquals(0L, used & StarwireAssembly.seam(edge), "edge " + edge);
            used |= StarwireAssembly.seam(edge);
        }
        // Islands read the rails back from bits 36..47 as part bits 6..17.
        assertEquals(0x3FFC0, StarwireIslands.occupied(used) & 0x3FFC0);
        for (Direction n : Direction.values()) assertEquals(0L, used & StarwireLane.face(n), "lane mark " + n);
    }

    @Test
    void seamsAreFoundFromEitherFaceAndOverlapsIgnoreTheTurnFlag() {
        long strip = StarwireAssembly.seam(EdgeStrip.edge(Direction.DOWN, Direction.EAST));
        assertTrue(StarwireAssembly.hasSeam(strip, Direction.DOWN, Direction.EAST));
        assertTrue(StarwireAssembly.hasSeam(strip, Direction.EAST, Direction.DOWN));
        assertFalse(StarwireAssembly.hasSeam(strip, Direction.UP, Direction.EAST));
        // Every bit is set, so the false result comes from the pair: UP and DOWN are opposite
        // faces and share no edge.
        assertFalse(StarwireAssembly.hasSeam(-1L, Direction.UP, Direction.DOWN));
        // Two hubs collide, two arms on one face do not, and the quarter-turn flag is no part.
        assertTrue(StarwireAssembly.overlaps(StarwireAssembly.facePart(Direction.UP, 0x10),
                StarwireAssembly.facePart(Direction.UP, 0x11)));
        // 0x01 and 0x02 are two different arms on one face, so they share no part.
        assertFalse(StarwireAssembly.overlaps(StarwireAssembly.facePart(Direction.UP, 0x01),
                StarwireAssembly.facePart(Direction.UP, 0x02)));
        // 0x20 alone is the quarter-turn flag, so 0x21 adds only the arm 0x01 and nothing
        // collides.
        assertFalse(StarwireAssembly.overlaps(StarwireAssembly.facePart(Direction.UP, 0x20),
                StarwireAssembly.facePart(Direction.UP, 0x21)));
        assertFalse(StarwireAssembly.hasFace(StarwireAssembly.facePart(Direction.UP, 0x20), Direction.UP));
    }

    @Test
    void slotsFollowTheRuleTheLeadReadsThemBy() {
        Set<Integer> seen = new HashSet<>();
        // Covers all four inverted and smooth combinations of each ink; distinctness forces them
        // into four separate slots.
        for (StarwirePiece.Ink ink : StarwirePiece.Ink.values())
            for (boolean inverted : new boolean[]{false, true})
                for (boolean smooth : new boolean[]{false, true}) {
                    int slot = StarwireAssembly.slot(piece(ink, inverted, smooth));
                    // StarwireLead: slot i belongs to ink (i % M) / 2, and slots from M up are smooth.
                    assertEquals(ink.ordinal(), slot % M / 2);
                    // Within a half, an ink owns slots 2·ordinal and 2·ordinal + 1 counted modulo
                    // M, so inversion can only choose between those two.
                    assertEquals(smooth, slot >= M);
                    assertTrue(slot < 2 * M && seen.add(slot), "slot " + slot);
                }
    }

    @Test
    void aFloorRailJoinsTheFloorPartButACeilingRailDoesNot() {
        long floor = StarwireAssembly.facePart(Direction.UP, 0x10);
        long ceiling = StarwireAssembly.facePart(Direction.DOWN, 0x10);
        assertEquals(2, StarwireIslands.groups(floor | ceiling).length);
        // A rail on the DOWN/NORTH edge joins the UP face's hub into one group; the UP/NORTH rail
        // in the next line does not.
        assertEquals(1, StarwireIslands.groups(floor | StarwireAssembly.seam(EdgeStrip.edge(Direction.DOWN, Direction.NORTH))).length);
        assertEquals(2, StarwireIslands.groups(floor | StarwireAssembly.seam(EdgeStrip.edge(Direction.UP, Direction.NORTH))).length);
    }

    @Test
    void aSinglePieceReadsAsThePartItsIslandBitNames() {
        // Blocks are built straight from plain properties, and read receives null for level and
        // position, so the state alone has to name the part.
        var props = net.minecraft.world.level.block.state.BlockBehaviour.Properties.of();
        EdgeStrip strip = new EdgeStrip(props, StarwirePiece.Ink.GOLD, false);
        for (int edge = 0; edge < 12; edge++) {
            var state = strip.defaultBlockState().setValue(EdgeStrip.EDGE, edge);
            assertEquals(StarwireIslands.bit(state), StarwireIslands.occupied(StarwireAssembly.read(null, null, state)));
        }
        StellarInlay inlay = new StellarInlay(props, StarwirePiece.Ink.GOLD, false);
        StarwirePanel panel = new StarwirePanel(props, StarwirePiece.Ink.GOLD, false);
        for (Direction n : Direction.values()) {
            var wire = StellarInlay.faceState(inlay.defaultBlockState(), n, true);
            var sheet = panel.defaultBlockState().setValue(StarwirePanel.FACING, n);
            assertEquals(StarwireIslands.bit(wire), StarwireIslands.occupied(StarwireAssembly.read(null, null, wire)));
            assertEquals(StarwireIslands.bit(sheet), StarwireIslands.occupied(StarwireAssembly.read(null, null, sheet)));
            // A lone inlay is a whole hub, so another can only join its face by an arm.
            assertEquals(0x10, StarwireAssembly.face(StarwireAssembly.read(null, null, wire), n) & 0x1F);
        }
    }

    @Test
    void partsHoldPiecesOfSeveralInksAndKeepThemThroughSaving() {
        var registries = host.Session.get().game.server().registryAccess();
        StarwirePiece goldInlay = (StarwirePiece) CivilizationBlocks.STARWIRE_GOLD_INLAY.get();
        StarwirePiece jadeStrip = (StarwirePiece) CivilizationBlocks.STARWIRE_JADE_EDGE_STRIP.get();
        // The host state comes from the assembly block the gold inlay maps to, and both Parts
        // objects use it.
        var host = StarwireAssembly.forPiece(goldInlay).defaultBlockState();
        StarwireAssembly.Parts parts = new StarwireAssembly.Parts(BlockPos.ZERO, host);
        int gold = StarwireAssembly.slot(goldInlay), jade = StarwireAssembly.slot(jadeStrip);
        long floor = StarwireAssembly.facePart(Direction.UP, 0x10);
        long rail = StarwireAssembly.seam(EdgeStrip.edge(Direction.DOWN, Direction.NORTH));
        // change records the part bits under a slot; after both calls mask is their union, and
        // colorMask of GOLD returns only the gold bits.
        parts.change(gold, floor);
        parts.change(jade, rail);
        assertEquals(floor | rail, parts.mask);
        assertEquals(floor, parts.colorMask(StarwirePiece.Ink.GOLD));
        assertEquals(List.of(goldInlay, jadeStrip), parts.models().stream().map(BlockState::getBlock).toList());
        // A powered plain piece goes dark, as a single piece does.
        assertTrue(parts.setPowered(StarwirePiece.Ink.JADE, StarwireIslands.ALL, true, null));
        assertFalse(parts.models().get(1).getValue(StarwirePiece.LIT));
        parts.toggle(StarwirePiece.Ink.GOLD, Direction.NORTH, null);
        assertFalse(parts.port(StarwirePiece.Ink.GOLD, Direction.NORTH));
        assertTrue(parts.port(StarwirePiece.Ink.GOLD, Direction.EAST));

        StarwireAssembly.Parts copy = new StarwireAssembly.Parts(BlockPos.ZERO, host);
        // The copy loads from getUpdateTag through TagValueInput, the data a client is sent, with
        // problems discarded.
        copy.loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, registries, parts.getUpdateTag(registries)));
        assertArrayEquals(parts.materials, copy.materials);
        assertEquals(parts.power, copy.power);
        assertEquals(parts.closed(StarwirePiece.Ink.GOLD), copy.closed(StarwirePiece.Ink.GOLD));
        // Mining the inlay leaves the strip, which is then the last part of the cell.
        assertTrue(copy.hasOther(gold, floor));
        copy.removePiece(gold, floor);
        assertEquals(rail, copy.mask);
        assertFalse(copy.hasOther(jade, rail));
    }

    /**
     * A bare StarwirePiece with only ink, inverted and smooth, enough for slot to be computed
     * without a block.
     */
    private static StarwirePiece piece(StarwirePiece.Ink ink, boolean inverted, boolean smooth) {
        return new StarwirePiece() {
            @Override public Ink ink() { return ink; }
            @Override public boolean inverted() { return inverted; }
            @Override public boolean smooth() { return smooth; }
        };
    }
}
