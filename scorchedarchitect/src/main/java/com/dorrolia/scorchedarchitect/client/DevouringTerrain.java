/*
 * Rebuilds nearby world blocks as free-standing quad lists taken from their baked models, so they
 * can be redrawn somewhere else. sample() reads one position from the client level and rejects
 * blocks without a solid plain model. For each accepted block it records every quad with its
 * resolved tint, plus one packed light value. fragments() and island() choose which positions to
 * sample: scattered around a point, or in a bowl beneath it. The returned Pieces hold immutable
 * face lists, and render() replays them into any vertex consumer under the caller's pose.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Recreation of real terrain from the blocks' own models; faces keep their
 * normal tints. Each sampled block is capped at 96 faces.
 */
public final class DevouringTerrain {
    private record Face(BakedQuad quad, int tint) {}
    public record Piece(BlockPos at, List<Face> faces, int light) {
        public void render(PoseStack pose, VertexConsumer out) {
            QuadInstance q = new QuadInstance();
            q.setLightCoords(light);
            // The tint is a 24-bit RGB value; OR-ing in the top byte forces full alpha, so
            // untinted faces (0xffffff) draw opaque.
            for (Face f : faces) { q.setColor(0xff000000 | f.tint()); out.putBakedQuad(pose.last(), f.quad(), q); }
        }
    }
    private static Piece sample(BlockPos at) {
        Minecraft mc = Minecraft.getInstance();
        // Unloaded chunks are skipped rather than read; null tells the callers to move on to
        // another position.
        if (mc.level == null || !mc.level.hasChunkAt(at)) return null;
        BlockState s = mc.level.getBlockState(at);
        // Rejects air, block entities, blocks holding any fluid, non-model render shapes and
        // blocks with an empty collision shape.
        if (s.isAir() || s.hasBlockEntity() || !s.getFluidState().isEmpty()
                || s.getRenderShape() != RenderShape.MODEL || s.getCollisionShape(mc.level, at).isEmpty()) return null;
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(s);
        // A fixed seed makes models with random variants pick the same parts every time a given
        // state is sampled.
        List<Face> out = new ArrayList<>(); RandomSource rand = RandomSource.create(42);
        List<BlockStateModelPart> parts = new ArrayList<>(); model.collectParts(rand, parts);
        // index 6 collects the unculled (null-direction) quads
        collect:
        for (BlockStateModelPart part : parts) for (int i = 0; i < 7; i++) {
            Direction dir = i == 6 ? null : Direction.values()[i];
            for (BakedQuad q : part.getQuads(dir)) {
                BakedQuad.MaterialInfo m = q.materialInfo();
                // Quads with a negative tint index, or a state with no tint source for that index,
                // fall back to white so their texture colour is unchanged.
                BlockTintSource source = m.tintIndex() < 0 ? null : mc.getBlockColors().getTintSource(s, m.tintIndex());
                int tint = source == null ? 0xffffff : source.colorInWorld(s, mc.level, at);
                out.add(new Face(q, tint));
                // The labelled break leaves both loops at once, so a block yields at most 96 faces
                // even if later directions or parts have more.
                if (out.size() >= 96) break collect;
            }
        }
        if (out.isEmpty()) return null;
        // Light is read from the block above, because the sampled block is solid; one packed value
        // covers all its faces.
        int light = LightCoordsUtil.pack(mc.level.getBrightness(LightLayer.BLOCK, at.above()), mc.level.getBrightness(LightLayer.SKY, at.above()));
        return new Piece(at.immutable(), List.copyOf(out), light);
    }
    public static List<Piece> fragments(Vec3 origin) {
        List<Piece> out = new ArrayList<>(); Set<BlockPos> used = new HashSet<>();
        for (int i = 0; i < 36; i++) {
            // Each index turns by about 137.5 degrees and takes one of 11 radii from 5.0 to 19.0
            // blocks; for example, i=12 gives radius 6.4 at angle 28.8 radians.
            double a = i * 2.399963D, r = 5.0D + (i % 11) * 1.4D;
            BlockPos base = BlockPos.containing(origin.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            // Scans each column from 4 above to 24 below the origin height and keeps the first
            // block that samples; the set stops two indices that land on the same block from
            // adding it twice.
            for (int y = 4; y >= -24; y--) {
                BlockPos p = base.offset(0, y, 0); Piece b = sample(p);
                if (b != null) { if (used.add(p)) out.add(b); break; }
            }
        }
        return List.copyOf(out);
    }
    public static List<Piece> island(Vec3 origin) {
        List<Piece> out = new ArrayList<>();
        for (int y = 1; y <= 4; y++) for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            // The radius shrinks with depth, from 3.2 at y=1 down to 2.0 at y=4, giving a tapering
            // bowl.
            double r = 3.6D - y * 0.4D;
            if (Math.hypot(x, z) > r) continue;
            // Above the bottom layer only a rim about 1.1 blocks thick is kept, while y=4 is
            // filled solid; for example, at y=1 (r=3.2) only columns between distance 2.1 and 3.2
            // are sampled.
            if (y < 4 && Math.hypot(x, z) < r - 1.1D) continue;
            Piece b = sample(BlockPos.containing(origin).offset(x, -y, z));
            if (b != null) out.add(b);
        }
        return List.copyOf(out);
    }
}
