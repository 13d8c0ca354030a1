/*
 * Decides whether a living entity can be placed at a position and, when its preferred spot fails,
 * searches around an arena centre for one that passes. findReturn feeds each candidate to
 * canStand, which checks the coordinates, moves the entity's current bounding box to the
 * candidate, and requires loaded, hazard and the block checks to pass. All methods are static and
 * only read the level.
 */
package com.dorrolia.scorchedarchitect.combat;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Conservative destination validation for placing entities on safe ground. */
public final class SafePositions {
    private SafePositions() {}

    public static boolean loaded(ServerLevel level, AABB box) {
        // Shifting right by 4 maps a block coordinate to its 16-block column index, so the loops
        // visit every column the box spans; e.g. x from -1.5 to 17.2 gives columns -1 to 1.
        int minX = (int) Math.floor(box.f_82288_) >> 4;
        int maxX = (int) Math.floor(box.f_82291_) >> 4;
        int minZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxZ = (int) Math.floor(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // One position per column, at the column origin and the box's lowest y, is tested,
                // and any failure rejects the whole box.
                if (!level.m_46805_(new BlockPos(x << 4, (int) box.f_82289_, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false when the entity's level is not a ServerLevel.
     */
    public static boolean canStand(LivingEntity player, Vec3 at) {
        return player.m_9236_() instanceof ServerLevel level &&
            canStand(level, player, at);
    }

    public static boolean canStand(ServerLevel level, LivingEntity player, Vec3 at) {
        // NaN or infinite coordinates are rejected before any block position is built from them.
        if (at == null || !Double.isFinite(at.f_82479_) ||
            !Double.isFinite(at.f_82480_) || !Double.isFinite(at.f_82481_)) return false;
        BlockPos feet = new BlockPos(at);
        if (level.m_151570_(feet) || !level.m_6857_().m_61937_(feet)) return false;
        // Offsets the entity's current box by the distance from its present position to the
        // target, so the box keeps the entity's own size.
        AABB box = player.m_20191_().m_82383_(at.m_82546_(player.m_20182_()));
        if (!level.m_6857_().m_61935_(box) || box.f_82292_ > level.m_151558_() ||
            !loaded(level, box.m_82400_(1))) return false;
        BlockPos floor = feet.m_7495_();
        // Checks the position below the feet, the feet and the one above them, stopping at the
        // first failing test.
        return level.m_8055_(floor).m_60783_(level, floor, Direction.UP) &&
            !hazard(level, floor) && !hazard(level, feet) &&
            !hazard(level, feet.m_7494_()) && level.m_6425_(feet).m_76178_() &&
            level.m_6425_(feet.m_7494_()).m_76178_() &&
            level.m_45756_(player, box);
    }

    private static boolean hazard(ServerLevel level, BlockPos at) {
        BlockState state = level.m_8055_(at);
        // Any non-empty fluid state, a block in the tag or any listed block counts as a hazard.
        return !state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_) ||
            state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_) ||
            state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_) ||
            state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_152499_);
    }

    public static Optional<Vec3> findReturn(LivingEntity player, Vec3 preferred, Vec3 arena) {
        if (preferred != null && canStand(player, preferred)) return Optional.of(preferred);
        if (arena == null || !Double.isFinite(arena.f_82479_) ||
            !Double.isFinite(arena.f_82480_) || !Double.isFinite(arena.f_82481_)) return Optional.empty();
        // Radii 12, 18 and 24, eight 45-degree headings and eight heights give at most 192
        // candidates, nearest ring and highest dy first; e.g. ring 1 with i 2 lands about 18
        // blocks along positive z.
        for (int ring = 0; ring < 3; ring++) {
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                double x = arena.f_82479_ + Math.cos(angle) * (12 + ring * 6);
                double z = arena.f_82481_ + Math.sin(angle) * (12 + ring * 6);
                for (int dy = 3; dy >= -4; dy--) {
                    // Candidates sit at block centres horizontally.
                    Vec3 at = new Vec3(Math.floor(x) + 0.5,
                        Math.floor(arena.f_82480_) + dy, Math.floor(z) + 0.5);
                    if (canStand(player, at)) return Optional.of(at);
                }
            }
        }
        return Optional.empty();
    }
}
