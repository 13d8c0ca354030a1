// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose, written from the mod's callers.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0F, 0F, 0F, 0F, 0F, 0F);

    public static PartPose offset(float x, float y, float z) { return offsetAndRotation(x, y, z, 0F, 0F, 0F); }
    public static PartPose rotation(float xRot, float yRot, float zRot) { return offsetAndRotation(0F, 0F, 0F, xRot, yRot, zRot); }
    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1F, 1F, 1F);
    }
    public PartPose translated(float dx, float dy, float dz) { return new PartPose(x + dx, y + dy, z + dz, xRot, yRot, zRot, xScale, yScale, zScale); }
    public PartPose withScale(float scale) { return new PartPose(x, y, z, xRot, yRot, zRot, scale, scale, scale); }
}
