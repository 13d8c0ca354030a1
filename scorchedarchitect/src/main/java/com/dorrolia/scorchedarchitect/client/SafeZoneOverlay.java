/*
 * Marks safe floor cells during a boss attack with translucent cyan squares near the local player.
 * render walks the visible encounters, and for each boss inside an attack's active window it
 * builds or reuses a list of grid points. A point is kept when SafeZoneMath calls it safe, it has
 * solid floor and free headroom, and dynamicDanger finds nothing nearby. Lists are cached per boss
 * UUID in CACHES and rebuilt after 4 ticks or when the attack changes. Entries older than 20 ticks
 * are dropped. All points are then drawn in one quad buffer with the safe_ground program.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.SafeZoneMath;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SafeZoneOverlay {
    private static final PortProgram shader =
            PortProgram.of("safe_ground");
    /**
     * This is a 64 KiB backing store, reused by the BufferBuilder created each frame.
     */
    private static final ByteBufferBuilder BUFFER_STORAGE = new ByteBufferBuilder(1 << 16);
    private static BufferBuilder BUFFER;
    private static final Map<UUID, Cache> CACHES = new HashMap<>();

    /**
     * tick records when the points were computed, while start and attack let a new attack
     * invalidate them. points holds at most the 96 cells nearest the player.
     */
    private record Cache(long tick, long start, Attack attack, List<Vec3> points) {}

    private SafeZoneOverlay() {}

    public static void register() { clear(); }

    public static void clear() { CACHES.clear(); }

    /**
     * A point counts as dangerous in any of these cases: a moving hostile bolt within 144 of the
     * boss would cross a box around the point within the next 24 ticks at its current velocity.
     * Rubble is within a 12-block box of the point. One of the four hands is active with its aim
     * within 7 blocks (49 squared). TelegraphRenderer reports floor danger.
     */
    private static boolean dynamicDanger(Vec3 point, ScorchedArchitectEntity boss, Minecraft mc) {
        for (ArchitectBoltEntity bolt : mc.level.getEntitiesOfClass(ArchitectBoltEntity.class,
                boss.getBoundingBox().inflate(144))) {
            // Bolts with squared speed below 1e-8 have no path worth testing.
            if (!bolt.hostile() || bolt.getDeltaMovement().lengthSqr() < 1.0e-8) continue;
            Vec3 start = bolt.position();
            // The box is 3 by 2.4 by 3 around the point, grown by 1 on each side to 5 by 4.4 by 5.
            if (new AABB(point.add(-1.5, 0, -1.5), point.add(1.5, 2.4, 1.5)).inflate(1.0)
                    .clip(start, start.add(bolt.getDeltaMovement().scale(24))).isPresent()) return true;
        }
        if (!mc.level.getEntitiesOfClass(ArchitectRubbleEntity.class, new AABB(point, point).inflate(12)).isEmpty()) return true;
        for (int hand = 0; hand < 4; hand++) if (boss.handAge(hand, 0) >= 0
                && boss.handAim(hand).distanceToSqr(point) < 49) return true;
        return TelegraphRenderer.floorDanger(point);
    }

    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world clears the caches, so old boss entries do not survive into the next
        // world.
        if (mc.level == null || mc.player == null) { clear(); return; }
        if (shader == null || !ArchitectConfig.SAFE_GUIDANCE.get()) return;
        // Entries for bosses no longer processed stop being refreshed, so they go stale and are
        // removed after 20 ticks.
        CACHES.values().removeIf(cache -> mc.level.getGameTime() - cache.tick() > 20);

        Collection<ClientEncounter.Entry> encounters = ClientEncounter.visible();
        // If more than one encounter is in combat, no guidance is drawn.
        if (encounters.stream().filter(e -> e.packet().phase().combat()).count() > 1) return;
        List<Vec3> safe = new ArrayList<>();
        long now = mc.level.getGameTime();
        for (ClientEncounter.Entry entry : encounters) {
            SnapshotPacket packet = entry.packet();
            // time counts from the end of the windup and is negative during it. With a windup of
            // 20 and an attack age of 25.3, time is 5.3, and the boss is skipped once time reaches
            // the active length.
            double time = entry.attackAge(frame.getPartialTick()) - packet.timing().windup();
            if (packet.retaliating() || !packet.phase().combat() || !SafeZoneMath.supported(packet.attack())
                    || time >= packet.timing().active()) continue;
            if (!(mc.level.getEntity(packet.entityId()) instanceof ScorchedArchitectEntity boss)) continue;
            Cache cache = CACHES.get(packet.entityUuid());
            // The cache is rebuilt when it is missing, at least 4 ticks old, or was made for a
            // different attack start or type.
            if (cache == null || now - cache.tick() >= 4 || cache.start() != packet.attackStart()
                    || cache.attack() != packet.attack()) {
                List<Vec3> cells = new ArrayList<>();
                // The candidates are 15 by 15 = 225 cells of 2.4 blocks around the player's cell.
                // They are snapped to a world grid, so cells do not slide as the player moves.
                int localX = (int) Math.floor(mc.player.getX() / 2.4), localZ = (int) Math.floor(mc.player.getZ() / 2.4);
                for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
                    Vec3 point = new Vec3((localX + x) * 2.4, packet.arenaCenter().y + 0.06, (localZ + z) * 2.4);
                    // Cells within 1.8 blocks of the arena edge are dropped; with radius 30 only
                    // points within 28.2 of the centre remain. SafeZoneMath receives offsets from
                    // the anchor, not world coordinates.
                    if (point.distanceToSqr(packet.arenaCenter()) > (packet.radius() - 1.8) * (packet.radius() - 1.8)
                            || !SafeZoneMath.cell(packet.attack(), point.x - packet.anchor().x,
                            point.z - packet.anchor().z, packet.radius(), time, packet.angle(), packet.patternSeed())) continue;
                    // The floor block is read 0.12 below the point. The point needs a loaded
                    // chunk, a block with a collision shape, and a clear 2 by 2.2 by 2 space
                    // above.
                    BlockPos floor = BlockPos.containing(point.add(0, -0.12, 0));
                    if (!mc.level.hasChunkAt(floor) || mc.level.getBlockState(floor).getCollisionShape(mc.level, floor).isEmpty()
                            || !mc.level.noCollision(new AABB(point.add(-1, 0, -1), point.add(1, 2.2, 1)))
                            || dynamicDanger(point, boss, mc)) continue;
                    cells.add(point);
                }
                // The cells are sorted nearest first before being cut to 96, so the cells dropped
                // are the farthest ones.
                cells.sort(Comparator.comparingDouble(p -> p.distanceToSqr(mc.player.position())));
                cache = new Cache(now, packet.attackStart(), packet.attack(), List.copyOf(cells.subList(0, Math.min(96, cells.size()))));
                CACHES.put(packet.entityUuid(), cache);
            }
            safe.addAll(cache.points());
        }
        if (safe.isEmpty()) return;

        Vec3 camera = frame.getCamera().position();
        PoseStack pose = PortRenderState.pose(frame);
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        PortGraphics.enableDepthTest();
        PortGraphics.depthMask(false);
        PortGraphics.enableBlend();
        PortGraphics.defaultBlendFunc();
        PortGraphics.disableCull();
        PortGraphics.program(shader);
        PortProgram.Uniform timeUniform = shader.getUniform("ArchitectTime");
        // The time is in seconds and wraps every 24000 ticks, which keeps the float small.
        if (timeUniform != null) timeUniform.set(new float[] {(float) ((now % 24000 + frame.getPartialTick()) / 20.0)});
        BUFFER = new BufferBuilder(BUFFER_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Vec3 point : safe) {
            float size = 0.72f;
            // Corners 0 to 3 run (-,-), (+,-), (+,+), (-,+), forming a 1.44-block square whose UVs
            // match its corners.
            for (int vertex = 0; vertex < 4; vertex++) {
                BUFFER.addVertex(pose.last().pose(),
                        (float) point.x + (vertex == 1 || vertex == 2 ? size : -size),
                        (float) point.y,
                        (float) point.z + (vertex < 2 ? -size : size))
                        .setColor(0.17f, 0.89f, 1, 0.38f)
                        .setUv(vertex == 1 || vertex == 2 ? 1 : 0, vertex < 2 ? 0 : 1);
            }
        }
        PortRenderState.draw(BUFFER);
        pose.popPose();
        // Depth writes, culling and blending are restored after the draw; the depth test stays
        // enabled.
        PortGraphics.depthMask(true);
        PortGraphics.enableCull();
        PortGraphics.disableBlend();
    }
}
