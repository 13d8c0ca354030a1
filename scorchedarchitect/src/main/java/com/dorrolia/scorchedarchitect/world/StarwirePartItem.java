/*
 * Item for starwire panels, inlays and edge strips that redirects a click on an existing starwire
 * piece into a projected placement context, then builds or merges an assembly host. Vanilla
 * placement calls updatePlacementContext first. It may return a Projected context carrying a mount
 * side, a rail index, a lane track or a bundle flag, or null to cancel. getPlacementState and
 * placeBlock then read those fields through mount, continuedRail, projected and lanePlacement.
 * getPlacementState chooses the plain block state or an assembly host, and placeBlock writes the
 * host and moves the old piece's bits, the fixture mount and the new part's bits or lane into the
 * host's Parts entity.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Places individual starwire shapes onto faces and edge strips. */
public final class StarwirePartItem extends BlockItem {
    public StarwirePartItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Only panels, inlays and edge strips get this item; every other block gets a plain BlockItem,
     * so none of the projection logic below applies to it.
     */
    static BlockItem create(Block block, Properties properties) {
        if (block instanceof StarwirePanel || block instanceof StellarInlay || block instanceof EdgeStrip)
            return new StarwirePartItem(block, properties);
        return new BlockItem(block, properties);
    }

    /// Starwire parts merge into assemblies, surfaces and edge strips;
    /// any other item defers to the fixture rules.
    static boolean matches(BlockState state, BlockPlaceContext context) {
        // A held item that is not a starwire part, such as a plain BlockItem from create, is
        // judged entirely by StarwireFixtures.
        if (!(context.getItemInHand().getItem() instanceof StarwirePartItem)) return StarwireFixtures.accepts(state, context);
        return state.getBlock() instanceof StarwireAssembly || StellarInlay.surface(state)
            || state.getBlock() instanceof EdgeStrip;
    }

    /**
     * Placement context aimed somewhere other than the raw click. It carries the side to mount on,
     * an edge rail index (-1 when there is none), an optional lane to extend and a bundle flag.
     */
    private static final class Projected extends BlockPlaceContext {
        /**
         * Set only when the click picked an existing lane whose along axis matches the clicked
         * face's axis.
         */
        StarwireLane track;
        /**
         * When true, lanePlacement asks for a placement using the whole-face part.
         */
        boolean bundle;
        final Direction mount;
        final int rail;

        Projected(BlockPlaceContext original, BlockHitResult hit, Direction mount, int rail) {
            // Rebuilds the vanilla context around the replacement hit result, so getClickedPos and
            // canPlace reflect the projected target.
            super(original.getLevel(), original.getPlayer(), original.getHand(), original.getItemInHand(), hit);
            this.mount = mount;
            this.rail = rail;
        }
    }

    static boolean projected(BlockPlaceContext context) { return context instanceof Projected; }

    static int continuedRail(BlockPlaceContext context) {
        // Rail chosen by aimEdge, or -1 for an ordinary click or a projection without a rail.
        return context instanceof Projected aim ? aim.rail : -1;
    }

    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        // When the click is not replacing the clicked block, only an unsneaking inlay is
        // redirected, and only when the target cell's face supports a lane bundle; everything else
        // places normally.
        if (!context.replacingClickedOnBlock()) {
            if (getBlock() instanceof StellarInlay && !context.isSecondaryUseActive()) {
                BlockPos cell = context.getClickedPos();
                Direction face = context.getClickedFace();
                BlockState old = StarwireCover.state(context.getLevel(), cell);
                if (StarwireLane.bundleFace(context.getLevel(), cell, old, face)) {
                    BlockHitResult hit = new BlockHitResult(context.getClickLocation(), face, cell, false);
                    Projected aim = new Projected(context, hit, face, -1);
                    aim.bundle = true;
                    return aim;
                }
            }
            return context;
        }
        // Sneaking with a panel keeps vanilla placement; sneaking with an inlay or an edge strip
        // still goes through the rules below.
        if (context.isSecondaryUseActive() && !(getBlock() instanceof EdgeStrip) && !(getBlock() instanceof StellarInlay)) return context;

        var cell = context.getClickedPos();
        var level = context.getLevel();
        var old = StarwireCover.state(level, cell);
        // Only non-cube starwire pieces are redirected; any other block keeps the original
        // context.
        if (!(old.getBlock() instanceof StarwirePiece) || old.getBlock() instanceof StarwireCube) return context;
        var target = old;
        StarwireLane track = null;
        // In an assembly, the part under the crosshair decides the target. Without a player there
        // is no view ray to pick with, so null cancels the use.
        if (old.getBlock() instanceof StarwireAssembly && StarwireCover.entity(level, cell) instanceof StarwireAssembly.Parts parts) {
            if (context.getPlayer() == null) return null;
            var picked = StarwireMining.atPoint(parts, level, cell, context.getPlayer(), context.getClickLocation());
            if (picked == null) return null;
            target = picked.material();
            // A picked material with no bits set that is a partial fixture, and whose mount space
            // equals the assembly's stored mount, goes into this same cell on the clicked face.
            if (picked.bits() == 0L && StarwireMount.partial(target)) {
                var space = StarwireMount.space(target, context);
                if (space != null && space.equals(parts.mount))
                    return new Projected(context, new BlockHitResult(context.getClickLocation(), context.getClickedFace(), cell, false),
                        context.getClickedFace(), -1);
            }
            // A set bit from 48 upward marks a lane pick; the lane whose bit equals the picked
            // bits becomes the track to extend.
            if (getBlock() instanceof StellarInlay && picked.bits() >>> 48 != 0)
                for (var lane : parts.lanes()) if (picked.bits() == StarwireLane.bit(lane.normal(), lane.index())) { track = lane; break; }
        }
        Direction face = context.getClickedFace();
        Direction normal = face;
        int rail = -1;
        // An edge strip clicked on an edge strip skips cell projection and goes to rail selection
        // instead.
        if (target.getBlock() instanceof EdgeStrip && getBlock() instanceof EdgeStrip) return aimEdge(context, target);
        // An inlay on a same-facing surface that supports a bundle stays in this cell. This holds
        // only when the block behind the face is a non-starwire block or a cube with a non-empty
        // collision shape.
        if (!context.isSecondaryUseActive() && getBlock() instanceof StellarInlay && StellarInlay.surface(target)
            && StellarInlay.normal(target) == face && StarwireLane.bundleFace(level, cell, old, face)) {
            var support = cell.relative(face.getOpposite());
            var backing = StarwireEdges.loaded(level, support);
            if (backing != null && (!(backing.getBlock() instanceof StarwirePiece) || backing.getBlock() instanceof StarwireCube)
                && !backing.getCollisionShape(level, support).isEmpty()) {
                Projected aim = new Projected(context, new BlockHitResult(context.getClickLocation(), face, cell, false), face, -1);
                aim.bundle = true;
                return aim;
            }
        }
        // Sneaking redirects only an inlay clicked on an inlay facing the clicked side, as a
        // bundle; otherwise the unchanged context is used.
        if (context.isSecondaryUseActive()) {
            if (getBlock() instanceof StellarInlay && target.getBlock() instanceof StellarInlay
                && face == StellarInlay.normal(target)) {
                Projected aim = new Projected(context, new BlockHitResult(context.getClickLocation(), face, cell, false), face, -1);
                aim.bundle = true;
                return aim;
            }
            return context;
        }
        if (StellarInlay.surface(target) && (getBlock() instanceof StellarInlay || getBlock() instanceof StarwirePanel)) {
            Direction oldNormal = StellarInlay.normal(target);
            // layer is true when exactly one of the existing part and the held part is a panel, so
            // a panel and an inlay can stack on the same face of one cell.
            boolean layer = target.getBlock() instanceof StarwirePanel != getBlock() instanceof StarwirePanel;
            if (layer && oldNormal == face)
                return new Projected(context, new BlockHitResult(context.getClickLocation(), face, cell, false), face, -1);
            // A surface crossing the click keeps its own normal as the mount; for example, a
            // surface facing UP clicked on its NORTH side mounts UP in the next cell.
            if (oldNormal.getAxis() != face.getAxis()) normal = oldNormal;
        }
        var next = cell.relative(face);
        var local = context.getClickLocation().subtract(Vec3.atLowerCornerOf(cell));
        // Moves the hit point onto the shared face of the next cell. With face EAST the x
        // coordinate becomes 0 in next, with WEST it becomes 1, and the other two axes keep their
        // local offsets.
        double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0 : 1;
        double px = face.getAxis() == Direction.Axis.X ? plane : local.x;
        double py = face.getAxis() == Direction.Axis.Y ? plane : local.y;
        double pz = face.getAxis() == Direction.Axis.Z ? plane : local.z;
        var hit = Vec3.atLowerCornerOf(next).add(px, py, pz);
        var aim = new Projected(context, new BlockHitResult(hit, face, next, false), normal, rail);
        // The lane carries over only when the click continues along its axis.
        if (track != null && face.getAxis() == track.along().getAxis()) aim.track = track;
        // Rejects the projection if vanilla moved it to another cell or the cell cannot take the
        // block; null cancels the use.
        return aim.getClickedPos().equals(next) && aim.canPlace() ? aim : null;
    }

    /**
     * Candidate rail with its squared distance and tie rank; lower is better for both.
     */
    private record RailAim(Projected context, double distance, int tie) {}

    /**
     * Scores every free rail of one cell by the squared distance from the hit point to the rail
     * line, plus the squared overshoot past the cell along the rail.
     */
    private RailAim nearestRail(BlockPlaceContext click, BlockPos cell, boolean adjacent, int original) {
        Direction face = click.getClickedFace();
        Vec3 hit = click.getClickLocation();
        var probe = new Projected(click, new BlockHitResult(hit, face, cell, false), face, -1);
        // The cell must be the one vanilla resolves to and must accept the block; otherwise this
        // cell offers no rail.
        if (!probe.getClickedPos().equals(cell) || !probe.canPlace()) return null;
        var level = click.getLevel();
        // Rails whose seam bit is already occupied in this cell are skipped.
        long occupied = StarwireAssembly.occupied(level, cell, StarwireCover.state(level, cell), getBlock().defaultBlockState());
        double[] point = {hit.x - cell.getX(), hit.y - cell.getY(), hit.z - cell.getZ()};
        RailAim best = null;
        for (int rail = 0; rail < EdgeStrip.EDGES.length; rail++) {
            if ((occupied & StarwireAssembly.seam(rail)) != 0) continue;
            Direction[] supports = EdgeStrip.EDGES[rail];
            var along = EdgeStrip.axis(supports[0], supports[1]);
            int axis = along.getAxis().ordinal();
            // Overshoot along the rail axis, for example a point at 1.2 adds 0.2 squared, 0.04;
            // points inside 0..1 add nothing.
            double pastEnd = Math.max(0, Math.max(-point[axis], point[axis] - 1));
            double distance = pastEnd * pastEnd;
            for (Direction support : supports) {
                // Each rail runs 0.10 from a negative support side or 0.90 toward a positive one.
                // For supports DOWN and NORTH, a point at y 0.05 and z 0.05 scores 0.0025 + 0.0025
                // = 0.005.
                double center = support.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 0.10 : 0.90;
                double offset = point[support.getAxis().ordinal()] - center;
                distance += offset * offset;
            }
            boolean pointsThroughFace = face.getAxis() == along.getAxis();
            // Rank 0 continues the same rail through the face into the neighbour, 1 is a local
            // rail along the face axis, 2 is any other local rail and 3 is any other neighbour
            // rail.
            int tie = adjacent && pointsThroughFace && rail == original ? 0
                : !adjacent && pointsThroughFace ? 1 : !adjacent ? 2 : 3;
            // On equal scores the earlier rail is kept unless the new one ranks lower.
            if (best == null || betterRail(distance, tie, best))
                best = new RailAim(new Projected(click, new BlockHitResult(hit, face, cell, false), face, rail), distance, tie);
        }
        return best;
    }

    private static boolean betterRail(double distance, int tie, RailAim other) {
        // Distances within 1e-8 count as equal, so floating-point noise falls through to the tie
        // rank.
        return distance < other.distance - 1.0e-8
            || Math.abs(distance - other.distance) <= 1.0e-8 && tie < other.tie;
    }

    /// Picks the free rail nearest the hit point, either in the clicked cell or
    /// in the cell beyond the clicked face. Equal distances prefer continuing
    /// the clicked strip through that face.
    private BlockPlaceContext aimEdge(BlockPlaceContext click, BlockState part) {
        BlockPos here = click.getClickedPos();
        // Index of the clicked strip's rail, used to rank continuing that same rail through the
        // face.
        int original = part.getValue(EdgeStrip.EDGE);
        RailAim next = nearestRail(click, here.relative(click.getClickedFace()), true, original);
        // Sneaking forces a rail in the neighbouring cell.
        if (click.isSecondaryUseActive()) return next == null ? null : next.context;
        RailAim local = nearestRail(click, here, false, original);
        if (local == null) return next == null ? null : next.context;
        // Otherwise the local rail wins unless the neighbour's rail is strictly better by distance
        // or rank.
        return next != null && betterRail(next.distance, next.tie, local) ? next.context : local.context;
    }

    /// The side a new part mounts to: the projected mount, the clicked face
    /// when a solid block backs it, or else the nearest side an existing piece
    /// is mounted on.
    static Direction mount(BlockPlaceContext context) {
        if (context instanceof Projected aim) return aim.mount;
        Direction hit = context.getClickedFace();
        // A click that is not replacing the clicked block mounts on the clicked face.
        if (!context.replacingClickedOnBlock()) return hit;
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        BlockState state = StarwireCover.state(level, pos);
        if (!(state.getBlock() instanceof StarwirePiece) || state.getBlock() instanceof StarwireCube) return hit;
        if (context.getItemInHand().getItem() instanceof StarwirePartItem item
            && item.getBlock() instanceof StellarInlay) {
            // An inlay joins an existing surface at that surface's normal, or at the normal of an
            // inlay picked out of an assembly.
            if (StellarInlay.surface(state)) return StellarInlay.normal(state);
            if (StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts && context.getPlayer() != null) {
                var picked = StarwireMining.atPoint(parts, level, pos, context.getPlayer(), context.getClickLocation());
                if (picked != null && picked.material().getBlock() instanceof StellarInlay)
                    return StellarInlay.normal(picked.material());
            }
        }
        if (context.isSecondaryUseActive()) return hit;
        // The clicked face is kept when a non-starwire block, or a cube, with collision sits
        // behind it.
        var behind = pos.relative(hit.getOpposite());
        var backing = StarwireEdges.loaded(level, behind);
        if (backing != null && (!(backing.getBlock() instanceof StarwirePiece)
            || backing.getBlock() instanceof StarwireCube) && !backing.getCollisionShape(level, behind).isEmpty()) return hit;
        // Otherwise the side whose support face is nearest the hit wins among the sides that
        // pieces in the cell mount on. The distance is measured from the face opposite dir, so at
        // y 0.2 an UP mount scores 0.2 and a DOWN mount scores 0.8.
        var point = context.getClickLocation();
        double[] local = {point.x - pos.getX(), point.y - pos.getY(), point.z - pos.getZ()};
        // If no piece is mounted on any side, the clicked face is returned.
        double best = Double.MAX_VALUE;
        var surface = hit;
        for (var piece : StarwireAssembly.pieces(level, pos, state)) {
            for (var dir : EdgeStrip.DIR) {
                boolean mounted = piece.getBlock() instanceof StellarInlay
                    ? StellarInlay.normal(piece) == dir
                    : piece.getBlock() instanceof EdgeStrip && EdgeStrip.hasSide(piece, dir.getOpposite());
                if (!mounted) continue;
                double at = local[dir.getAxis().ordinal()];
                double distance = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? at : 1 - at;
                if (distance < best) { best = distance; surface = dir; }
            }
        }
        return surface;
    }

    /**
     * Bundle contexts request a whole-face lane placement. A tracked lane is forced into its own
     * index, taking over a slot move from the ordinary placement when there is one. Every other
     * context uses the ordinary placement with the part's extra bits.
     */
    private static StarwireLane.Placement lanePlacement(BlockPlaceContext context, BlockState incoming, BlockState old, long extra) {
        if (context instanceof Projected aim && aim.bundle)
            return StarwireLane.placement(context, incoming, old, StarwireAssembly.facePart(aim.mount, 16));
        if (context instanceof Projected aim && aim.track != null) {
            var lane = aim.track;
            var n = lane.normal();
            boolean alternate = lane.along() == StarwireLane.axis(n, true);
            var ordinary = StarwireLane.placement(context, incoming, old, StarwireAssembly.facePart(n, 16));
            if (ordinary == null || ordinary.moveSlot() < 0)
                return new StarwireLane.Placement(n, lane.index(), alternate, -1, -1);
            int prior = ordinary.originalIndex();
            // When the moved lane's prior index collides with the tracked index, StarwireLane.free
            // is asked instead, given the tracked bit and the next index modulo 6; a tracked index
            // of 5 therefore starts from 0.
            if (prior == lane.index()) prior = StarwireLane.free(1 << lane.index(), (prior + 1) % 6);
            return new StarwireLane.Placement(n, lane.index(), alternate, ordinary.moveSlot(), prior);
        }
        return StarwireLane.placement(context, incoming, old, extra);
    }

    @Override @javax.annotation.Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState part = getBlock().getStateForPlacement(context);
        if (part == null) return null;
        var cell = context.getClickedPos();
        BlockState old = StarwireCover.state(context.getLevel(), cell);
        boolean merge = StellarInlay.surface(old) || old.getBlock() instanceof EdgeStrip || old.getBlock() instanceof StarwireAssembly;
        long occupied = StarwireAssembly.occupied(context.getLevel(), cell, old, part);
        long add = StarwireAssembly.addition(part, context);
        var lane = lanePlacement(context, part, old, add);
        // An inlay that needed a lane, because it is a bundle or its face is already occupied, but
        // got none cannot be placed.
        if (lane == null && part.getBlock() instanceof StellarInlay && (context instanceof Projected aim && aim.bundle
            || (occupied & StarwireLane.face(StellarInlay.normal(part))) != 0)) return null;
        // A lane needs a non-negative index that is not already taken on its face in an existing
        // host.
        if (lane != null && (lane.index() < 0 || StarwireCover.entity(context.getLevel(), cell)
            instanceof StarwireAssembly.Parts holder && (holder.taken(lane.normal()) & 1 << lane.index()) != 0)) return null;
        // When the face already holds lanes, the new lane must run along the same axis as the
        // existing ones.
        if (lane != null && (occupied & StarwireLane.face(StellarInlay.normal(part))) != 0
            && StarwireCover.entity(context.getLevel(), cell) instanceof StarwireAssembly.Parts tracks
            && tracks.laneAlong(StellarInlay.normal(part)) != StarwireLane.axis(StellarInlay.normal(part), lane.alternate()))
            return null;
        // A merge needs matches to accept the old state, and without a lane the new bits must not
        // overlap occupied ones.
        if (merge && (!matches(old, context) || lane == null && StarwireAssembly.overlaps(occupied, add))) return null;
        // shaped marks an inlay whose addition lacks the whole-face 16 bit on its own face; it
        // skips the plain-block path and is placed as an assembly host.
        boolean shaped = part.getBlock() instanceof StellarInlay
            && (StarwireAssembly.face(add, StellarInlay.normal(part)) & 16) == 0;
        // Only a lane-less, unmerged, unshaped part with no fixture to share uses the plain block
        // state.
        if (lane == null && !merge && !shaped && !StarwireMount.canShare(old, context)) return super.getPlacementState(context);
        // The part goes into an assembly host, keeping the lit state of a merged piece.
        var host = StarwireAssembly.forPiece(merge ? (StarwirePiece) old.getBlock() : (StarwirePiece) getBlock()).defaultBlockState();
        if (merge) host = host.setValue(StarwirePiece.LIT, old.getValue(StarwirePiece.LIT));
        return canPlace(context, host) ? host : null;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // Non-assembly states are placed as a plain block.
        if (!(state.getBlock() instanceof StarwireAssembly)) return super.placeBlock(context, state);
        var level = context.getLevel();
        var cell = context.getClickedPos();
        BlockState old = StarwireCover.state(level, cell);
        // The old piece's bits are read before super.placeBlock overwrites the cell.
        long before = StarwireAssembly.read(level, cell, old);
        var incoming = getBlock().getStateForPlacement(context);
        long occupied = StarwireAssembly.occupied(level, cell, old, incoming);
        long extra = StarwireAssembly.addition(incoming, context);
        var lane = lanePlacement(context, incoming, old, extra);
        // The lane and overlap are recomputed against the current world, as in getPlacementState,
        // and an overlap without a lane fails.
        if (lane == null && StarwireAssembly.overlaps(occupied, extra)) return false;
        // The fixture mount is read before the host replaces the old block.
        boolean backing = StarwireMount.canShare(old, context);
        var mount = backing ? StarwireMount.space(old, context) : null;
        // The host block is written only when the cell does not already hold that same host block.
        if (old.getBlock() != state.getBlock() && !super.placeBlock(context, state)) return false;
        if (StarwireCover.entity(level, cell) instanceof StarwireAssembly.Parts parts) {
            // When converting a single piece, its bits move into its material slot, and its ink's
            // power bit is set when LIT equals inverted.
            if (before != 0L && !(old.getBlock() instanceof StarwireAssembly)) {
                var original = (StarwirePiece) old.getBlock();
                parts.materials[StarwireAssembly.slot(original)] = before;
                if (old.getValue(StarwirePiece.LIT) == original.inverted()) parts.power |= 1 << original.ink().ordinal();
            }
            if (backing) {
                // A shared fixture without a specific mount space is recorded as FULL.
                parts.mount = mount == null ? StarwireMount.FULL : mount;
                parts.setFixture(old);
            }
            int slot = StarwireAssembly.slot((StarwirePiece) getBlock());
            if (lane != null) {
                // The lane index is rechecked against the host's taken lanes just before
                // insertion.
                if (lane.index() < 0 || (parts.taken(lane.normal()) & 1 << lane.index()) != 0) return false;
                parts.insertLane(slot, lane);
            } else parts.change(slot, parts.materials[slot] | extra);
            return true;
        }
        return false;
    }
}
