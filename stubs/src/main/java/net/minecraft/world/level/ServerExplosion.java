// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion, written for the host's TNT.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion on the server, as the game works it out: rays from the centre lose strength to the
 * blocks they cross and mark those they get through; NeoForge's ExplosionEvent.Detonate may strike
 * blocks and entities off the lists; then the blocks left break and the entities left are hurt and thrown.
 */
public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public void explode() {
        List<BlockPos> blocks = calculateExplodedPositions();
        double reach = radius * 2.0;
        List<Entity> entities = level.getEntities(source, new AABB(center, center).inflate(reach + 1.0), e -> true);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(level, entities, blocks));
        for (Entity e : entities) {
            double distance = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (distance > 1.0) continue;
            Vec3 push = e.position().subtract(center);
            double impact = 1.0 - distance;
            e.hurtServer(level, level.damageSources().explosion(source, source instanceof PrimedTnt tnt ? tnt.getOwner() : source),
                    (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            if (push.lengthSqr() > 1.0E-8) e.push(push.normalize().scale(impact));
        }
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // TNT caught in the blast is lit with a short fuse; other blocks drop with one chance in the radius.
            if (state.getBlock() instanceof TntBlock) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                TntBlock.prime(level, pos, null, 10 + level.getRandom().nextInt(20));
            } else {
                level.destroyBlock(pos, level.getRandom().nextFloat() < 1.0F / radius, source);
            }
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F,
                (1.0F + (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.2F) * 0.7F);
    }

    /** The game's 16x16x16 rays from the centre, each starting at 0.7 to 1.3 times the radius. */
    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> hit = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            Vec3 step = new Vec3(i / 15.0 * 2.0 - 1.0, j / 15.0 * 2.0 - 1.0, k / 15.0 * 2.0 - 1.0).normalize().scale(0.3);
            float strength = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
            Vec3 at = center;
            while (strength > 0.0F) {
                BlockPos pos = BlockPos.containing(at);
                if (level.isOutsideBuildHeight(pos)) break;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() || !state.getFluidState().isEmpty())
                    strength -= (state.getBlock().properties().explosionResistance() + 0.3F) * 0.3F;
                if (strength > 0.0F && !state.isAir()) hit.add(pos);
                at = at.add(step);
                strength -= 0.22500001F;
            }
        }
        return new ArrayList<>(hit);
    }
}
