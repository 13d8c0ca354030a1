/*
 * Reads and toggles per-ink closed port sides of starwire cells, kept as bit masks indexed by
 * Direction ordinal in an assembly's Parts entity. allows checks whether an ink may pass between
 * two cells by testing the sides that face each other. end maps a local hit point to the side to
 * toggle. toggle first converts an unconfigured cube or a single piece into a configurable form,
 * flips the bit, then refreshes connections, diagonals, networks and neighbours.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class StarwirePorts {
    private static double projection(Vec3 value, Direction direction) {
        return value.x * direction.getStepX() + value.y * direction.getStepY()
            + value.z * direction.getStepZ();
    }

    static boolean closed(BlockGetter level, BlockPos pos, StarwirePiece.Ink ink, Direction side) {
        return (mask(level, pos, ink) & 1 << side.ordinal()) != 0;
    }

    private static int mask(BlockGetter level, BlockPos pos, StarwirePiece.Ink ink) {
        var state = StarwireEdges.loaded(level, pos);
        // Only assemblies and configured cubes can close ports; other cells report every side
        // open.
        if (state == null || !(state.getBlock() instanceof StarwireAssembly
            || StarwireCube.configured(state))) return 0;
        return StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts
            ? parts.closed(ink) : 0;
    }

    static boolean allows(BlockGetter level, BlockPos p, BlockPos q, StarwirePiece.Ink ink) {
        int first = mask(level, p, ink);
        int second = mask(level, q, ink);
        // With no closed sides on either cell there is nothing to block.
        if ((first | second) == 0) return true;
        int dx = q.getX() - p.getX();
        int dy = q.getY() - p.getY();
        int dz = q.getZ() - p.getZ();
        for (var side : EdgeStrip.DIR) {
            // Only sides pointing from p toward q are tested. With q directly above p, p's UP and
            // q's DOWN are checked; a diagonal offset checks each side with a positive component.
            if (dx * side.getStepX() + dy * side.getStepY() + dz * side.getStepZ() <= 0) continue;
            if ((first & 1 << side.ordinal()) != 0 || (second & 1 << side.getOpposite().ordinal()) != 0) return false;
        }
        return true;
    }

    /// The port side picked at a local hit point: an edge strip picks the end
    /// along its axis, other material the in-plane side furthest toward the hit.
    static Direction end(BlockState material, Direction face, Vec3 local) {
        if (material.getBlock() instanceof EdgeStrip) {
            var pair = EdgeStrip.EDGES[material.getValue(EdgeStrip.EDGE)];
            var axis = EdgeStrip.axis(pair[0], pair[1]);
            // The sign of the hit along the strip's axis picks which end.
            double along = projection(local, axis);
            return along < 0 ? axis.getOpposite() : axis;
        }
        var normal = material.getBlock() instanceof StellarInlay ? StellarInlay.normal(material) : face;
        // An inlay needs the hit more than 0.07 toward a side and yields null if no side
        // qualifies; other material needs more than 0.26 and otherwise keeps the clicked face.
        double best = material.getBlock() instanceof StellarInlay
            ? 0.07 : 0.26;
        var chosen = material.getBlock() instanceof StellarInlay ? null : face;
        for (var dir : EdgeStrip.DIR) {
            // Sides on the normal's axis are never candidates, so only in-plane sides are
            // considered.
            if (dir.getAxis() == normal.getAxis()) continue;
            double projection = projection(local, dir);
            if (projection > best) { best = projection; chosen = dir; }
        }
        return chosen;
    }

    /// Toggle one port side for an ink, first converting an unconfigured cube
    /// or a single piece into its configurable form.
    static boolean toggle(ServerLevel level, BlockPos pos, BlockState old, StarwirePiece.Ink ink, Direction side) {
        if (old.getBlock() instanceof StarwireCube && !StarwireCube.configured(old)) {
            if (!StarwireCover.setWire(level, pos,
                old.setValue(StarwireCube.CONFIGURED, true), Block.UPDATE_ALL)) return false;
        } else if (!(old.getBlock() instanceof StarwireAssembly) && !(old.getBlock() instanceof StarwireCube)) {
            var source = (StarwirePiece) old.getBlock();
            long variant = StarwireAssembly.read(level, pos, old);
            if (!StarwireCover.setWire(level, pos,
                StarwireAssembly.forPiece(source).defaultBlockState()
                    .setValue(StarwirePiece.LIT, old.getValue(StarwirePiece.LIT)), Block.UPDATE_ALL)) return false;
            if (!(StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts)) return false;
            // The single piece's bits become both its material slot and the port mask.
            parts.materials[StarwireAssembly.slot(source)] = variant;
            parts.mask = variant;
            // Power is set to only this ink's bit when LIT equals inverted.
            if (old.getValue(StarwirePiece.LIT) == source.inverted()) parts.power = 1 << source.ink().ordinal();
        }
        if (StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts) {
            parts.toggle(ink, side, level);
            // Neighbours' connections are refreshed first, then diagonals, networks and this cell,
            // and finally block updates are sent around the position.
            for (var dir : EdgeStrip.DIR) StellarConnections.update(level, pos.relative(dir));
            StarwireEdges.updateDiagonals(level, pos);
            StarwireNetworks.changed(level, pos, true);
            StellarConnections.update(level, pos);
            level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
            return true;
        }
        return false;
    }

    private StarwirePorts() {}
}
