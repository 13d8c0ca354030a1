/*
 * Turns the visible encounter snapshots into a shared static list of floor tiles under active
 * ground attacks, then draws that list three ways: animated crack quads, rising block-dust
 * particles and thin raised copies of each block. collect() rebuilds the list and the shake value.
 * It runs at most once every 4 game ticks per dimension, and both render paths call it before
 * drawing. tick() only reads the cached list. clear() empties all cached state whenever the level
 * or player is gone.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.GroundThreat;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Draws floor cracks, dust and raised chips under telegraphed ground attacks. */
public final class GroundWarningRenderer {
    private static final PortProgram shader = PortProgram.of("stress_ground");
    /**
     * power sets crack opacity and chip lift. blue blends the crack colour from orange toward
     * blue.
     */
    private record Tile(BlockPos floor, BlockState state, double power, double blue) {}
    private static final ByteBufferBuilder BUFFER_STORAGE = new ByteBufferBuilder(65536);
    private static BufferBuilder BUFFER;
    /**
     * Replaced as a whole by collect() with an immutable copy, so readers never see a half-built
     * list.
     */
    private static List<Tile> tiles = List.of();
    /**
     * Together with a null dimension, this forces the next collect() call to rebuild.
     */
    private static long updated = Long.MIN_VALUE;
    private static Identifier dimension;
    private static double shake;
    private static final Identifier CRACK_ATLAS = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/ground_fissures_atlas.png");
    private static final RenderType CRACKS = TelegraphRenderTypes.light(CRACK_ATLAS);

    /**
     * Emits one crack quad per tile. It is skipped when the ground-stress option is off or during
     * a shader-pack shadow pass.
     */
    public static void renderEntity(PoseStack pose, PortVertexSource buffers, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !ArchitectConfig.GROUND_STRESS.get() || ShaderPackCompat.shadowPass()) return;
        collect(partial);
        if (tiles.isEmpty()) return;
        VertexConsumer out = buffers.getBuffer(CRACKS); double time = (double) mc.level.getGameTime() + partial;
        // The 4x4 atlas has 16 frames and advances one frame every 3 ticks. Each block is offset
        // by 7x+13z so neighbours animate out of step. For example, at time 30 and block (1, y,
        // 2): 10+7+26 = 43, and 43 mod 16 = 11, giving u0 .75 and v0 .5.
        for (Tile tile : tiles) { BlockPos p = tile.floor; int frame = Math.floorMod((int) (time / 3) + p.getX() * 7 + p.getZ() * 13, 16);
            // Alpha is .2 plus .72 times power, capped at .94, so power 1 gives .92. With blue 1
            // the colour is (.18, .73, 1). With blue 0 it is (1, .28, .06).
            float u0 = frame % 4 * .25f, v0 = frame / 4 * .25f, blue = (float) tile.blue, alpha = (float) Math.min(.94, .2 + tile.power * .72);
            // i = 0..3 walks the corners (0,0), (1,0), (1,1), (0,1) to form a quad 0.035 above the
            // block top, drawn at full-bright light.
            for (int i = 0; i < 4; i++) { int dx = i == 1 || i == 2 ? 1 : 0, dz = i >= 2 ? 1 : 0; out.addVertex(pose.last().pose(), p.getX() + dx, p.getY() + 1.035f, p.getZ() + dz).setColor(1 - .82f * blue, .28f + .45f * blue, .06f + .94f * blue, alpha).setUv(u0 + dx * .25f, v0 + dz * .25f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(), 0, 1, 0); }
        }
    }
    private GroundWarningRenderer() {}

    public static void register() { clear(); }
    public static void clear() { tiles = List.of(); updated = Long.MIN_VALUE; dimension = null; shake = 0; }
    public static double shake() { return shake; }

    /**
     * Every even game tick, spawns up to 6 block-dust particles on randomly picked tiles. A tile
     * may be picked more than once. The dust drifts upward at .04 to .08.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) { clear(); return; } if (mc.isPaused()) return;
        if (tiles.isEmpty() || mc.level.getGameTime() % 2 != 0) return; RandomSource random = mc.level.getRandom();
        for (int i = 0; i < Math.min(6, tiles.size()); i++) { Tile tile = tiles.get(random.nextInt(tiles.size()));
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, tile.state), tile.floor.getX() + random.nextDouble(), tile.floor.getY() + 1.12, tile.floor.getZ() + random.nextDouble(), 0, .04 + random.nextDouble() * .04, 0); }
    }

    private static void collect(float partial) {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) return; long now = mc.level.getGameTime();
        // Reuses the list for 4 ticks in the same dimension. The now >= updated check forces a
        // rebuild if game time moved backwards.
        Identifier id = mc.level.dimension().identifier(); if (Objects.equals(dimension, id) && now >= updated && now - updated < 4) return;
        dimension = id; updated = now;
        // A tableau cinematic suppresses all ground warnings and shake.
        if (CinematicCamera.kind() != null && CinematicCamera.kind().tableau()) { tiles = List.of(); shake = 0; return; }
        // Tiles are keyed by packed block position, so overlapping encounters keep only the
        // strongest tile per block.
        Map<Long, Tile> found = new HashMap<>(); int bx = (int) Math.floor(mc.player.getX()), bz = (int) Math.floor(mc.player.getZ());
        // elapsed is negative during windup and reaches 0 when the attack becomes active.
        for (ClientEncounter.Entry entry : ClientEncounter.visible()) { SnapshotPacket p = entry.packet(); double elapsed = entry.attackAge(partial) - p.timing().windup();
            if (p.attack() == Attack.DYSON_SHELL || AshfallRules.volley(p.attack()) || !p.phase().combat() || p.retaliating() || p.attack() == Attack.NONE || elapsed >= p.timing().active() || mc.player.position().distanceToSqr(p.arenaCenter()) > 144 * 144.) continue;
            // The floor layer is the block just under the arena centre's height.
            int y = (int) Math.floor(p.arenaCenter().y - .15); double blue = FragmentMotion.blue(p.phase(), p.phaseTick());
            for (int dx = -96; dx <= 96; dx++) for (int dz = -96; dz <= 96; dz++) { double x = bx + dx + .5, z = bz + dz + .5;
                // Samples a 96-block disk around the player: every block within 18, every third
                // block out to 48, and every fifth block beyond.
                if (dx * dx + dz * dz > 96 * 96) continue; int stride = dx * dx + dz * dz > 48 * 48 ? 5 : dx * dx + dz * dz > 18 * 18 ? 3 : 1;
                // The stride is checked against world coordinates, so the sample grid stays fixed
                // as the player walks. Points more than 2 blocks outside the arena radius are
                // dropped.
                if (Math.floorMod(bx + dx, stride) != 0 || Math.floorMod(bz + dz, stride) != 0 || Math.hypot(x - p.arenaCenter().x, z - p.arenaCenter().z) > p.radius() + 2) continue;
                double power = GroundThreat.intensity(p.attack(), x - p.anchor().x, z - p.anchor().z, p.radius(), elapsed, p.angle(), p.patternSeed());
                // Tiles inside the dash lane from the first mark to the aim point override the
                // base intensity: .7 during windup and .95 once active.
                if (p.attack() == Attack.CATACLYSM_DASH && !p.marks().isEmpty()) { Vec3 from = p.marks().get(0), to = p.aim(); if (AscensionRules.segmentDistance(x, z, from.x, from.z, to.x, to.z) < AscensionRules.DASH_HIT_HALF_WIDTH) power = elapsed < 0 ? .7 : .95; }
                if (p.attack() == Attack.TERRAIN_RUPTURE || p.attack() == Attack.PILLAR_HURL) for (Vec3 mark : p.marks()) if (Math.hypot(x - mark.x, z - mark.z) < (p.attack()==Attack.PILLAR_HURL?4:3.5)) power = elapsed < 0 ? .65 : .85;
                // Inside any mark's 3.6 radius the power is 0. Elsewhere, windup power ramps from
                // .25 through CinematicMath.smooth(1 + elapsed/64), and active power is .8.
                if (p.attack() == Attack.INVERSION_PROTOCOL) { double sx = x, sz = z; boolean safe = p.marks().stream().anyMatch(m -> Math.hypot(sx - m.x, sz - m.z) < 3.6); power = safe ? 0 : elapsed < 0 ? .25 + .4 * CinematicMath.smooth(1 + elapsed/64) : .8; }
                // Takes the larger of the attack value and stress from TelegraphRenderer. Tiles
                // with power 0 or less are dropped.
                Vec3 at = new Vec3(x, y + 1.03, z); power = Math.max(power, TelegraphRenderer.floorStress(at)); if (power <= 0) continue;
                BlockPos floor = new BlockPos(bx + dx, y, bz + dz); if (!mc.level.hasChunkAt(floor)) continue; BlockState state = mc.level.getBlockState(floor);
                // Accepts only full-collision blocks with no block entity or fluid and an empty
                // collision shape above.
                if (!state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(mc.level, floor) && mc.level.getBlockState(floor.above()).getCollisionShape(mc.level, floor.above()).isEmpty()) { Tile old = found.get(floor.asLong()); if (old == null || power > old.power) found.put(floor.asLong(), new Tile(floor, state, power, blue)); } } }
        ArrayList<Tile> sorted = new ArrayList<>(found.values()); sorted.sort(Comparator.comparingDouble(t -> mc.player.position().distanceToSqr(Vec3.atCenterOf(t.floor))));
        ArrayList<Tile> chosen = new ArrayList<>(); int near = 0;
        // Keeps up to 480 of the nearest tiles within 18 blocks, nearest first.
        for (Tile tile : sorted) if (mc.player.position().distanceToSqr(Vec3.atCenterOf(tile.floor)) <= 18 * 18 && near++ < 480) chosen.add(tile);
        List<Tile> far = sorted.stream().filter(tile -> mc.player.position().distanceToSqr(Vec3.atCenterOf(tile.floor)) > 18 * 18).toList();
        // Farther tiles are thinned evenly across the distance-sorted list to at most 288. For
        // example, 576 far tiles keep every second one.
        int n = Math.min(288, far.size()); for (int i = 0; i < n; i++) chosen.add(far.get((int) ((long) i * far.size() / n)));
        // Shake comes from tiles within 5 blocks: .1 × power × (1 − distance/5). A power-1 tile 3
        // blocks away gives .04.
        tiles = List.copyOf(chosen); shake = 0; for (Tile t : tiles) { double d = mc.player.position().distanceToSqr(Vec3.atCenterOf(t.floor)); if (d < 25) shake = Math.max(shake, .1 * t.power * (1 - Math.sqrt(d) / 5)); }
    }

    /**
     * Draws the raised chips at the after-particles stage, in world coordinates offset by the
     * camera.
     */
    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) { clear(); return; }
        // Time is in seconds and wraps with the 24000-tick day.
        collect(frame.getPartialTick()); if (tiles.isEmpty()) return; double time = (mc.level.getGameTime() % 24000 + frame.getPartialTick()) / 20f;
        PoseStack pose = PortRenderState.pose(frame); Vec3 cam = frame.getCamera().position();
        pose.pushPose(); pose.translate(-cam.x, -cam.y, -cam.z); PortMesh.Builder buffers = PortWorldPass.geometry();
        try {
            // The return when the config cap is reached still runs the finally block.
            int cap = ArchitectConfig.GROUND_CHIPS.get(), count = 0; for (Tile tile : tiles) { if (count >= cap) return;
                // Only blocks whose x+z is divisible by 3 get a chip.
                if ((tile.floor.getX() + tile.floor.getZ()) % 3 != 0) continue; count++; BlockPos p = tile.floor; double lift = GroundThreat.lift(p.getX(), p.getZ(), time, tile.power);
                pose.pushPose(); pose.translate(p.getX() + .5, p.getY() + 1.015 + lift, p.getZ() + .5);
                pose.rotate(Axis.XP.rotation((float) (.026 * Math.sin(time * 8 + p.getZ()) * tile.power)));
                // Tilts the chip by power-scaled wobble. It is then flattened to 6.5% height and
                // 93% width, and shifted back so the block model sits centred on the tile.
                pose.rotate(Axis.ZP.rotation((float) (.024 * Math.cos(time * 9 + p.getX()) * tile.power))); pose.scale(.93f, .065f, .93f); pose.translate(-.5, 0, -.5);
                PortMesh.block(buffers, pose, tile.state, mc.level, tile.floor);
                pose.popPose(); }
        } finally { pose.popPose(); PortGraphics.depthMask(true); PortGraphics.enableCull(); PortGraphics.disableBlend(); }
    }
}
