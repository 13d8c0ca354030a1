/*
 * Turns each GeckoLib cuboid bone into flat per-quad arrays once, then writes those quads to a
 * vertex consumer on every draw, skipping work for geometry it can show is unseen. own ties every
 * cache to one baked model and empties them all when a different model arrives; draw bakes a bone
 * on first use and keys it by the bone object's identity. Culling works at two levels: a
 * bounding-sphere depth test drops a whole bone, and a per-face test drops faces the eye sits well
 * behind. While a glow mask is set, only quads whose texture area touches mask pixels with
 * non-zero alpha are drawn, and face culling is switched off.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Cached model geometry for cuboid bones, drawn with culling and optional glow-mask filtering. */
public final class RigGeometry {
    private RigGeometry() {
    }

    /**
     * Baked form of one cuboid bone; every array is indexed by quad in the order cubes and their
     * non-null quads are visited, so index q names the same face in each array.
     */
    private static final class Bone {
        /**
         * Per mask id, which quads that mask reaches, filled by lit and dropped only with the
         * whole bone cache.
         */
        final Map<Identifier, boolean[]> lit = new HashMap<>();
        int quads;
        /**
         * Four corners per quad, three floats each, already moved through the cube's own pivot
         * rotation; quad q starts at q*12, with its UVs at q*8 and its normal at q*3.
         */
        float[] xyz;
        float[] uv;
        float[] normal;
        /**
         * +1 or -1 depending on whether the quad's winding points its cross product away from or
         * toward the cube centre; 0 for quads of flat cubes or cubes without six faces, which
         * turns face culling off for them.
         */
        float[] outward;
        /**
         * The owning cube for quads of zero-thickness cubes, null otherwise; draw passes it to
         * GeckoLib's flat-cube normal repair.
         */
        GeoCube[] flat;
        /**
         * Centre and half-diagonal of the axis-aligned box around all baked corners, in bone-local
         * space; left at zero for a bone with no quads.
         */
        float x;
        float y;
        float z;
        float radius;
    }

    private record Mask(int width, int height, BitSet visible) {
        /**
         * Tests whether any set pixel lies in the UV rectangle, widened by one pixel on the left
         * and top, rounded outward on the right and bottom, then clamped to the image. Example:
         * width 16 and u from 0.25 to 0.5 give columns 3 through 8.
         */
        boolean any(float x0, float y0, float x1, float y1) {
            int left = Math.max(0, (int) Math.floor(x0 * width) - 1);
            int right = Math.min(width - 1, (int) Math.ceil(x1 * width));
            int top = Math.max(0, (int) Math.floor(y0 * height) - 1);
            int bottom = Math.min(height - 1, (int) Math.ceil(y1 * height));
            for (int y = top; y <= bottom; y++) {
                // nextSetBit scans from the row's left bound; a hit counts only while it is still
                // within this row's right bound, because later bits belong to later rows.
                int next = visible.nextSetBit(y * width + left);
                if (next >= 0 && next <= y * width + right) return true;
            }
            return false;
        }
    }

    /**
     * Identity keys mean the lookup matches the very bone object that was baked; own clears this
     * when the model changes.
     */
    private static final Map<CuboidGeoBone, Bone> BONES = new IdentityHashMap<>();
    /**
     * One loading future per mask id; a load that fails completes with null and stays cached, so
     * it is not retried until own clears the map.
     */
    private static final Map<Identifier, CompletableFuture<Mask>> MASKS = new HashMap<>();
    private static Object model;
    /**
     * Rewritten by each draw call; true means every culling step is skipped for that bone.
     */
    private static boolean whole;
    private static Identifier glow;
    private static boolean reference;

    static boolean reference() {
        return reference;
    }

    private static final Set<GeoBone> OWNED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final float MARGIN = 0.3f;

    /**
     * The reference comparison makes repeated calls with the same model free; a new model drops
     * all baked bones and masks before its bone hierarchy is recorded.
     */
    static void own(BakedGeoModel current) {
        if (model == current) return;
        BONES.clear();
        MASKS.clear();
        OWNED.clear();
        model = current;
        for (GeoBone bone : current.topLevelBones()) {
            own(bone);
        }
    }

    private static void own(GeoBone bone) {
        OWNED.add(bone);
        for (GeoBone child : bone.children()) {
            own(child);
        }
    }

    public static boolean owns(GeoBone bone) {
        // While reference is set this reports false for every bone.
        return !reference && OWNED.contains(bone);
    }

    static void glow(Identifier mask) {
        glow = mask;
    }

    private static Mask mask(Identifier id) {
        // Reading runs on the background executor; each pixel with non-zero alpha becomes the set
        // bit y*width+x.
        CompletableFuture<Mask> loading = MASKS.computeIfAbsent(id, key -> CompletableFuture.supplyAsync(() -> {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(key);
                 NativeImage image = NativeImage.read(in)) {
                int w = image.getWidth();
                int h = image.getHeight();
                BitSet visible = new BitSet(w * h);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (image.getPixel(x, y) >>> 24 != 0) visible.set(y * w + x);
                    }
                }
                return new Mask(w, h, visible);
            } catch (IOException | RuntimeException unreadable) {
                return null;
            }
        }, Util.backgroundExecutor()));
        // Never blocks: returns null until the image has loaded, so callers treat a mask that is
        // not ready like no mask.
        return loading.isDone() ? loading.getNow(null) : null;
    }

    /** Which quads the active glow mask can reach, or null when no mask is set or loaded yet. */
    private static boolean[] lit(Bone bone) {
        if (glow == null) return null;
        boolean[] known = bone.lit.get(glow);
        if (known != null) return known;
        Mask mask = mask(glow);
        // Nothing is cached for a mask that is not ready, so a later call retries once loading
        // finishes.
        if (mask == null) return null;
        boolean[] result = new boolean[bone.quads];
        for (int q = 0; q < bone.quads; q++) {
            // Builds the quad's UV bounding box from its four corners; the MAX_VALUE seeds are
            // replaced by any real coordinate.
            float u0 = Float.MAX_VALUE;
            float u1 = -u0;
            float v0 = u0;
            float v1 = -u0;
            for (int i = 0; i < 4; i++) {
                float u = bone.uv[q * 8 + i * 2];
                float v = bone.uv[q * 8 + i * 2 + 1];
                u0 = Math.min(u0, u);
                u1 = Math.max(u1, u);
                v0 = Math.min(v0, v);
                v1 = Math.max(v1, v);
            }
            result[q] = mask.any(u0, v0, u1, v1);
        }
        bone.lit.put(glow, result);
        return result;
    }

    /**
     * Counts non-null quads first so every array is sized exactly, then fills them in the same
     * visiting order.
     */
    private static Bone bake(CuboidGeoBone source) {
        Bone bone = new Bone();
        int count = 0;
        for (GeoCube cube : source.cubes) {
            for (GeoQuad quad : cube.quads()) if (quad != null) count++;
        }
        bone.quads = count;
        bone.xyz = new float[count * 12];
        bone.uv = new float[count * 8];
        bone.normal = new float[count * 3];
        bone.outward = new float[count];
        bone.flat = new GeoCube[count];
        PoseStack pose = new PoseStack();
        Vector4f point = new Vector4f();
        Vector3f edgeA = new Vector3f();
        Vector3f edgeB = new Vector3f();
        int q = 0;
        float x0 = Float.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        for (GeoCube cube : source.cubes) {
            // Pushing and popping around each cube keeps one cube's pivot rotation out of the
            // next; the matrices copied before the pop keep it for this cube.
            pose.pushPose();
            cube.translateToPivotPoint(pose);
            cube.rotate(pose);
            cube.translateAwayFromPivotPoint(pose);
            Matrix4f local = new Matrix4f(pose.last().pose());
            Matrix3f turn = new Matrix3f(pose.last().normal());
            pose.popPose();
            Vec3 size = cube.size();
            // A zero size on any axis marks a flat cube, whose quads keep the cube for normal
            // repair and get no outward sign.
            boolean flat = size.x() == 0 || size.y() == 0 || size.z() == 0;
            int first = q;
            int faces = 0;
            float cx = 0, cy = 0, cz = 0;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                faces++;
                GeoVertex[] vertices = quad.vertices();
                for (int i = 0; i < 4; i++) {
                    GeoVertex vertex = vertices[i];
                    local.transform(point.set(vertex.posX(), vertex.posY(), vertex.posZ(), 1));
                    bone.xyz[q * 12 + i * 3] = point.x;
                    bone.xyz[q * 12 + i * 3 + 1] = point.y;
                    bone.xyz[q * 12 + i * 3 + 2] = point.z;
                    bone.uv[q * 8 + i * 2] = vertices[i].texU();
                    bone.uv[q * 8 + i * 2 + 1] = vertices[i].texV();
                    x0 = Math.min(x0, point.x);
                    y0 = Math.min(y0, point.y);
                    z0 = Math.min(z0, point.z);
                    x1 = Math.max(x1, point.x);
                    y1 = Math.max(y1, point.y);
                    z1 = Math.max(z1, point.z);
                    cx += point.x;
                    cy += point.y;
                    cz += point.z;
                }
                Vector3f n = turn.transform(new Vector3f(quad.normalX(), quad.normalY(), quad.normalZ()));
                bone.normal[q * 3] = n.x;
                bone.normal[q * 3 + 1] = n.y;
                bone.normal[q * 3 + 2] = n.z;
                if (flat) bone.flat[q] = cube;
                q++;
            }
            // A centroid is taken only for a closed box: six faces of four corners give the 24
            // summed points.
            if (flat || faces != 6) continue;
            cx /= 24;
            cy /= 24;
            cz /= 24;
            for (int i = first; i < q; i++) {
                int o = i * 12;
                edgeA.set(bone.xyz[o + 3] - bone.xyz[o], bone.xyz[o + 4] - bone.xyz[o + 1], bone.xyz[o + 5] - bone.xyz[o + 2]);
                edgeB.set(bone.xyz[o + 6] - bone.xyz[o], bone.xyz[o + 7] - bone.xyz[o + 1], bone.xyz[o + 8] - bone.xyz[o + 2]);
                edgeA.cross(edgeB);
                // (b-a)×(c-a) dotted with (a minus centroid) is positive when the winding normal
                // points away from the cube centre.
                float side = edgeA.x * (bone.xyz[o] - cx) + edgeA.y * (bone.xyz[o + 1] - cy) + edgeA.z * (bone.xyz[o + 2] - cz);
                bone.outward[i] = side > 0 ? 1 : side < 0 ? -1 : 0;
            }
        }
        // Without this guard an empty bone would take its centre and radius from the untouched
        // MAX_VALUE seeds.
        if (count > 0) {
            bone.x = (x0 + x1) / 2;
            bone.y = (y0 + y1) / 2;
            bone.z = (z0 + z1) / 2;
            // Half the box diagonal: a 2 by 2 by 1 box has diagonal 3, so radius 1.5.
            bone.radius = (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0)) / 2;
        }
        return bone;
    }

    /**
     * Bakes the bone on first use, then transforms each baked corner by the pose matrix by hand
     * and writes the surviving quads.
     */
    public static void draw(PoseStack.Pose pose, CuboidGeoBone source, VertexConsumer out, int light, int overlay, int argb) {
        Bone bone = BONES.get(source);
        if (bone == null) BONES.put(source, bone = bake(source));
        if (bone.quads == 0) return;
        whole = ShaderPackCompat.shadowPass()
                || RenderSystem.getProjectionType() != ProjectionType.PERSPECTIVE;
        Matrix4f matrix = pose.pose();
        Matrix3f normalMatrix = pose.normal();
        float m00 = matrix.m00(), m01 = matrix.m01(), m02 = matrix.m02();
        float m10 = matrix.m10(), m11 = matrix.m11(), m12 = matrix.m12();
        float m20 = matrix.m20(), m21 = matrix.m21(), m22 = matrix.m22();
        float m30 = matrix.m30(), m31 = matrix.m31(), m32 = matrix.m32();
        boolean cull = false;
        float mirrored = 1;
        if (!whole) {
            float cx = m00 * bone.x + m10 * bone.y + m20 * bone.z + m30;
            float cy = m01 * bone.x + m11 * bone.y + m21 * bone.z + m31;
            float cz = m02 * bone.x + m12 * bone.y + m22 * bone.z + m32;
            // The longest basis column keeps the sphere covering the bone under non-uniform scale;
            // reach adds one unit of slack.
            float scale = (float) Math.sqrt(Math.max(m00 * m00 + m01 * m01 + m02 * m02,
                    Math.max(m10 * m10 + m11 * m11 + m12 * m12, m20 * m20 + m21 * m21 + m22 * m22)));
            float reach = bone.radius * scale + 1;
            Matrix4f view = WorldRenderMatrices.view();
            // Projects the transformed centre onto the view matrix's third row; under the usual
            // convention, where visible points have negative depth, this drops bones lying wholly
            // behind the camera.
            if (view.m02() * cx + view.m12() * cy + view.m22() * cz > reach) return;
            // Treats the origin of the transformed space as the eye; per-face culling runs only
            // when the eye is outside the enlarged sphere and no glow mask is active.
            cull = glow == null && cx * cx + cy * cy + cz * cz > reach * reach;
            // A negative determinant means the pose mirrors geometry and reverses winding, so the
            // outward test must flip sign.
            mirrored = m00 * (m11 * m22 - m12 * m21) - m10 * (m01 * m22 - m02 * m21)
                    + m20 * (m01 * m12 - m02 * m11) < 0 ? -1 : 1;
        }
        boolean[] lit = lit(bone);
        boolean fast = FastVertices.open(out);
        // Swaps the red and blue bytes for the fast path: 0xFF112233 becomes 0xFF332211.
        int color = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
        float[] xyz = bone.xyz;
        float[] uv = bone.uv;
        Vector3f flatNormal = new Vector3f();
        for (int q = 0; q < bone.quads; q++) {
            if (lit != null && !lit[q]) continue;
            int o = q * 12;
            float ax = m00 * xyz[o] + m10 * xyz[o + 1] + m20 * xyz[o + 2] + m30;
            float ay = m01 * xyz[o] + m11 * xyz[o + 1] + m21 * xyz[o + 2] + m31;
            float az = m02 * xyz[o] + m12 * xyz[o + 1] + m22 * xyz[o + 2] + m32;
            float bx = m00 * xyz[o + 3] + m10 * xyz[o + 4] + m20 * xyz[o + 5] + m30;
            float by = m01 * xyz[o + 3] + m11 * xyz[o + 4] + m21 * xyz[o + 5] + m31;
            float bz = m02 * xyz[o + 3] + m12 * xyz[o + 4] + m22 * xyz[o + 5] + m32;
            float cx = m00 * xyz[o + 6] + m10 * xyz[o + 7] + m20 * xyz[o + 8] + m30;
            float cy = m01 * xyz[o + 6] + m11 * xyz[o + 7] + m21 * xyz[o + 8] + m31;
            float cz = m02 * xyz[o + 6] + m12 * xyz[o + 7] + m22 * xyz[o + 8] + m32;
            if (cull && bone.outward[q] != 0) {
                float ux = bx - ax, uy = by - ay, uz = bz - az;
                float vx = cx - ax, vy = cy - ay, vz = cz - az;
                float px = uy * vz - uz * vy;
                float py = uz * vx - ux * vz;
                float pz = ux * vy - uy * vx;
                // -(p·a) measures the eye, at the origin, against the face plane; outward turns p
                // into the true outward normal and mirrored undoes a reversed winding.
                float ahead = -(px * ax + py * ay + pz * az) * bone.outward[q] * mirrored;
                // 0.09 is 0.3 squared, so a face is skipped only when the eye is more than 0.3
                // units behind its plane: 1 unit behind gives 1 > 0.09, while 0.2 behind gives
                // 0.04 and the face is kept.
                if (ahead < 0 && ahead * ahead > 0.09f * (px * px + py * py + pz * pz)) continue;
            }
            // The fourth corner is transformed only after the cull test, so culled faces never pay
            // for it.
            float dx = m00 * xyz[o + 9] + m10 * xyz[o + 10] + m20 * xyz[o + 11] + m30;
            float dy = m01 * xyz[o + 9] + m11 * xyz[o + 10] + m21 * xyz[o + 11] + m31;
            float dz = m02 * xyz[o + 9] + m12 * xyz[o + 10] + m22 * xyz[o + 11] + m32;
            float sx = bone.normal[q * 3], sy = bone.normal[q * 3 + 1], sz = bone.normal[q * 3 + 2];
            float nx = normalMatrix.m00() * sx + normalMatrix.m10() * sy + normalMatrix.m20() * sz;
            float ny = normalMatrix.m01() * sx + normalMatrix.m11() * sy + normalMatrix.m21() * sz;
            float nz = normalMatrix.m02() * sx + normalMatrix.m12() * sy + normalMatrix.m22() * sz;
            if (bone.flat[q] != null) {
                RenderUtil.fixInvertedFlatCube(bone.flat[q], flatNormal.set(nx, ny, nz));
                nx = flatNormal.x;
                ny = flatNormal.y;
                nz = flatNormal.z;
            }
            int t = q * 8;
            // open reports whether the fast writer took the consumer; otherwise addVertex receives
            // the untouched argb.
            if (fast) {
                int packed = FastVertices.normal(nx, ny, nz);
                FastVertices.vertex(ax, ay, az, color, uv[t], uv[t + 1], overlay, light, packed);
                FastVertices.vertex(bx, by, bz, color, uv[t + 2], uv[t + 3], overlay, light, packed);
                FastVertices.vertex(cx, cy, cz, color, uv[t + 4], uv[t + 5], overlay, light, packed);
                FastVertices.vertex(dx, dy, dz, color, uv[t + 6], uv[t + 7], overlay, light, packed);
                FastVertices.quad();
            } else {
                out.addVertex(ax, ay, az, argb, uv[t], uv[t + 1], overlay, light, nx, ny, nz);
                out.addVertex(bx, by, bz, argb, uv[t + 2], uv[t + 3], overlay, light, nx, ny, nz);
                out.addVertex(cx, cy, cz, argb, uv[t + 4], uv[t + 5], overlay, light, nx, ny, nz);
                out.addVertex(dx, dy, dz, argb, uv[t + 6], uv[t + 7], overlay, light, nx, ny, nz);
            }
        }
        // close is paired with a successful open only.
        if (fast) FastVertices.close();
    }
}
