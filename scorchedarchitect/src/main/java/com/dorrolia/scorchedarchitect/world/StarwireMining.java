/*
 * Decides which single piece of a multipart block a player's look ray selects, and ties a
 * client-reported aim to the server's choice. packet picks the piece at a client point and builds
 * an aim packet; remember stores such an aim in a map keyed by player. confirmed consumes that aim
 * and accepts the pick only when it matches the aimed bits and material slot, or uses the plain
 * look ray when no fresh aim exists. Both paths require visible to find nothing nearer in the way.
 * select and hit rank candidates by depth, then by nearness to each piece's axis.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.network.StarwireAimPacket;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Picks one outline piece from a multipart block. */
public final class StarwireMining {
    /**
     * Tolerance on squared depths; hits closer than this count as equal.
     */
    private static final double TIE = 1.0E-7;

    private StarwireMining() {
    }

    /** The selected piece, its outline, the squared hit depth and its distance from the piece axis. */
    record Target(long bits, BlockState material, VoxelShape outline, double depth,
            double tieDistance) { }

    /**
     * Extends the look direction from the eye by the eye-to-center distance plus two blocks.
     */
    private static Vec3 end(Vec3 eye, Player player, BlockPos pos) {
        return eye.add(player.getLookAngle().scale(eye.distanceTo(Vec3.atCenterOf(pos)) + 2.0));
    }

    private record Aim(ResourceKey<Level> dimension, BlockPos pos, Vec3 point, long bits,
            int material, long tick) { }

    /**
     * Keys are held weakly, so players no longer referenced elsewhere can be collected; each entry
     * is the latest aim and is removed when read.
     */
    private static final Map<Player, Aim> AIMS = new WeakHashMap<>();

    /** Stores a client-reported aim for the next confirmation, ignoring invalid or far-off points. */
    public static void remember(ServerPlayer player, BlockPos pos, Vec3 point, long bits, int material) {
        Vec3 center = Vec3.atCenterOf(pos);
        // Rejects slots outside 0 to 3 * MATERIALS_PER_STYLE - 1, empty bits, non-finite points
        // and points more than sqrt(2), about 1.41 blocks, from the block center.
        if (material < 0 || material >= StarwireAssembly.MATERIALS_PER_STYLE * 3 || bits == 0L
                || !Double.isFinite(point.distanceToSqr(center)) || point.distanceToSqr(center) > 2.0) {
            return;
        }
        AIMS.put(player, new Aim(player.level().dimension(), pos.immutable(), point, bits, material,
                player.level().getGameTime()));
    }

    /** Checks that no other block is hit before the target along the ray. */
    private static boolean visible(Level level, BlockPos pos, Player player, Target target, Vec3 end) {
        Vec3 eye = player.getEyePosition();
        // Uses outline shapes, except that assembly blocks report their shape under an empty
        // collision context rather than the player's.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player) {
            @Override
            public VoxelShape getBlockShape(BlockState state,
                    BlockGetter reader, BlockPos at) {
                if (state.getBlock() instanceof StarwireAssembly) {
                    return state.getShape(reader, at, CollisionContext.empty());
                }
                return super.getBlockShape(state, reader, at);
            }
        });
        // A blocker also passes when no nearer than the target less 0.025 blocks: target depth 9
        // (3 blocks) and a blocker at 2.98 gives 3.005 >= 3.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)
                || Math.sqrt(hit.getLocation().distanceToSqr(eye)) + 0.025
                        >= Math.sqrt(target.depth());
    }

    static Target confirmed(StarwireAssembly.Parts parts, Level level, BlockPos pos, Player player) {
        // remove makes each aim serve one confirmation; a missing, other-dimension, other-block or
        // over-20-tick aim falls back to the server's own look ray.
        Aim aim = AIMS.remove(player);
        if (aim == null || !aim.dimension().equals(level.dimension()) || !aim.pos().equals(pos)
                || level.getGameTime() - aim.tick() > 20L) {
            Vec3 end = end(player.getEyePosition(), player, pos);
            Target found = select(parts, level, pos, player, end);
            return found != null && visible(level, pos, player, found, end) ? found : null;
        }
        // Aims the ray at the reported point; the result must match the aimed bits and material
        // slot exactly and still be visible.
        Vec3 end = through(player, aim.point());
        Target found = select(parts, level, pos, player, end);
        return found == null || found.bits() == 0L || found.bits() != aim.bits()
                || StarwireAssembly.slot((StarwirePiece) found.material().getBlock()) != aim.material()
                || !visible(level, pos, player, found, end) ? null : found;
    }

    /** Extends the aimed point slightly further along the direction from the player's eye. */
    private static Vec3 through(Player player, Vec3 point) {
        // 0.04 blocks past the point, so the clip segment runs beyond the reported surface point
        // rather than ending on it.
        return point.add(point.subtract(player.getEyePosition()).normalize().scale(0.04));
    }

    static Target atPoint(StarwireAssembly.Parts parts, BlockGetter world,
            BlockPos pos, Player player, Vec3 point) {
        return select(parts, world, pos, player, through(player, point));
    }

    /** Builds the aim packet for the piece under the given point, or null when nothing is hit. */
    public static StarwireAimPacket packet(Level level, BlockPos pos, Player player, Vec3 point) {
        if (!(level.getBlockState(pos).getBlock() instanceof StarwireAssembly)
                || !(StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts)) {
            return null;
        }
        Target hit = atPoint(parts, level, pos, player, point);
        return hit == null || hit.bits() == 0L ? null : new StarwireAimPacket(pos, point, hit.bits(),
                StarwireAssembly.slot((StarwirePiece) hit.material().getBlock()));
    }

    /**
     * Picks the nearest piece hit by the player's look ray; near-equal depths go to the piece whose axis
     * lies closest to the hit point.
     */
    static Target select(StarwireAssembly.Parts parts, BlockGetter world,
            BlockPos pos, Player player) {
        return select(parts, world, pos, player, end(player.getEyePosition(), player, pos));
    }

    /**
     * Candidates are tried as fixture, then each model as edge strip or inlay hub and arms, then
     * lanes; when depths tie within TIE and axis distances are equal, the earlier candidate stays.
     */
    private static Target select(StarwireAssembly.Parts parts, BlockGetter world,
            BlockPos pos, Player player, Vec3 end) {
        Vec3 eye = player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(pos);
        CollisionContext context = CollisionContext.of(player);
        Target best = null;
        if (!parts.fixture().isAir()) {
            // The fixture gets bits 0 and a zero-length axis at the center, so its tie distance is
            // the squared distance to the center; confirmed and packet reject bits 0.
            best = hit(null, 0L, parts.fixture(), parts.fixture().getShape(world, pos, context),
                    eye, end, pos, center, center);
        }
        for (BlockState state : parts.models()) {
            if (state.getBlock() instanceof EdgeStrip) {
                int index = state.getValue(EdgeStrip.EDGE);
                Direction[] supports = EdgeStrip.EDGES[index];
                Direction axis = EdgeStrip.axis(supports[0], supports[1]);
                // The strip axis runs one block along the edge through a point 0.4 toward each of
                // its two supports.
                Vec3 mid = offset(offset(center, supports[0], 0.4), supports[1], 0.4);
                best = hit(best, StarwireAssembly.seam(index), state,
                        parts.layerShape(state, world, pos, context), eye, end, pos,
                        offset(mid, axis, -0.5), offset(mid, axis, 0.5));
                continue;
            }
            Direction normal = StellarInlay.normal(state);
            int installed = StarwireAssembly.face(parts.materials[
                    StarwireAssembly.slot((StarwirePiece) state.getBlock())], normal);
            // Hub reference point lies 0.422 against the normal from the center; installed bit 4
            // is the hub and bits 0 to 3 the arms.
            Vec3 hub = offset(center, normal, -0.422);
            if ((installed & 16) != 0) {
                BlockState hubOutline = state;
                // Installed arms are cut from the hub outline so each arm is picked on its own
                // below.
                for (int i = 0; i < 4; i++) {
                    if ((installed & 1 << i) != 0) {
                        hubOutline = StellarInlay.withoutArm(hubOutline, i);
                    }
                }
                best = hit(best, StarwireAssembly.facePart(normal, installed & 0x30), state,
                        parts.layerShape(hubOutline, world, pos, context), eye, end, pos,
                        hub, hub);
            }
            if ((installed & 0xf) == 0) {
                continue;
            }
            Direction[] directions = StellarInlay.sides(state);
            for (int arm = 0; arm < 4; arm++) {
                if ((installed & 1 << arm) != 0) {
                    VoxelShape outline = parts.layerShape(
                            StellarInlay.ownedArm(state, installed, arm), world, pos, context);
                    best = hit(best, StarwireAssembly.facePart(normal, 1 << arm), state,
                            outline, eye, end, pos, hub, offset(hub, directions[arm], 0.5));
                }
            }
        }
        for (StarwireLane lane : parts.lanes()) {
            // Lane axis sits 0.44 against the normal, 0.0625 less when raised, and across by mid
            // on the 0..320 scale, so mid 160 lies on the center line; it spans half a block each
            // way.
            Vec3 mid = offset(center, lane.normal(), -0.44 + (lane.raised() ? 0.0625 : 0.0));
            mid = offset(mid, EdgeStrip.axis(lane.normal(), lane.along()), lane.mid() / 320.0 - 0.5);
            best = hit(best, StarwireLane.bit(lane.normal(), lane.index()), lane.material(),
                    parts.laneShape(lane), eye, end, pos, offset(mid, lane.along(), -0.5),
                    offset(mid, lane.along(), 0.5));
        }
        return best;
    }

    private static Vec3 offset(Vec3 point, Direction direction, double amount) {
        return point.add(direction.getStepX() * amount, direction.getStepY() * amount,
                direction.getStepZ() * amount);
    }

    /**
     * Distance to the axis uses the nearest point of segment axisStart..axisEnd: from (0,0,0) to
     * (1,0,0), a hit at (0.3,0.2,0) projects at ratio 0.3 and gives side 0.04.
     */
    private static Target hit(Target best, long bits, BlockState material,
            VoxelShape shape,
            Vec3 eye, Vec3 end, BlockPos pos, Vec3 axisStart, Vec3 axisEnd) {
        BlockHitResult hit = shape.clip(eye, end, pos);
        if (hit == null) {
            return best;
        }
        Vec3 point = hit.getLocation();
        double depth = point.distanceToSqr(eye);
        if (best != null && depth > best.depth() + TIE) {
            return best;
        }
        Vec3 ab = axisEnd.subtract(axisStart);
        // A zero-length axis projects every point to axisStart, avoiding a division by zero.
        double ratio = ab.lengthSqr() == 0.0 ? 0.0
                : Math.max(0.0, Math.min(1.0,
                point.subtract(axisStart).dot(ab) / ab.lengthSqr()));
        double side = point.distanceToSqr(axisStart.add(ab.scale(ratio)));
        return best != null && Math.abs(depth - best.depth()) <= TIE
                && best.tieDistance() <= side ? best
                : new Target(bits, material, shape, depth, side);
    }
}
