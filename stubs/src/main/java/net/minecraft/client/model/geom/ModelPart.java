// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart, written from the mod's callers.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import org.joml.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A posed part with boxes and children; render() walks it and sends each box's faces to the consumer. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1F, yScale = 1F, zScale = 1F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public PartPose storePose() { return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale); }
    /** storePose */
    public PartPose m_171308_() { return storePose(); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { this.initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }
    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }
    /** loadPose */
    public void m_171322_(PartPose pose) { loadPose(pose); }
    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z; xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void offsetPos(Vector3f by) { x += by.x; y += by.y; z += by.z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
    public Map<String, ModelPart> children() { return children; }
    public List<Cube> cubes() { return cubes; }
    public boolean isEmpty() { return cubes.isEmpty(); }

    /** This part and every part under it. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        collect(out);
        return out;
    }
    private void collect(List<ModelPart> out) { out.add(this); for (ModelPart child : children.values()) child.collect(out); }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0F || yRot != 0F || zRot != 0F) pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1F || yScale != 1F || zScale != 1F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) { render(pose, out, light, overlay, 0xFFFFFFFF); }
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) for (Cube cube : cubes) cube.emit(pose.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    public void visit(PoseStack pose, Consumer<ModelPart> visitor) {
        pose.pushPose();
        translateAndRotate(pose);
        visitor.accept(this);
        for (ModelPart child : children.values()) child.visit(pose, visitor);
        pose.popPose();
    }

    /** An axis-aligned box in sixteenths of a block. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float x, float y, float z, float w, float h, float d, float growX, float growY, float growZ) {
            minX = x - growX; minY = y - growY; minZ = z - growZ;
            maxX = x + w + growX; maxY = y + h + growY; maxZ = z + d + growZ;
        }

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float[][] c = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
            int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {4, 5, 1, 0}, {3, 2, 6, 7}};
            float[][] normals = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};
            for (int f = 0; f < 6; f++) for (int i = 0; i < 4; i++) {
                float[] v = c[faces[f][i]];
                // Every face spans the whole texture, from UV 0 to 1, whatever texture offset or
                // mirroring the part was built with; the game's cubes map each face to its own
                // region of the texture.
                out.addVertex(pose, v[0] / 16F, v[1] / 16F, v[2] / 16F).setColor(color)
                    .setUv(i == 1 || i == 2 ? 1F : 0F, i >= 2 ? 1F : 0F).setOverlay(overlay).setLight(light)
                    .setNormal(pose, normals[f][0], normals[f][1], normals[f][2]);
            }
        }
    }
}
