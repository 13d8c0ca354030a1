// Stand-in for GeckoLib's com.geckolib.cache.model.cuboid.GeoCube, written from the mod's callers.
package com.geckolib.cache.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import com.geckolib.cache.model.GeoQuad;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** A box of the model in pixels: its quads, pivot, rotation (radians) and size. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
    public void translateToPivotPoint(PoseStack pose) {
        pose.translate((float) (pivot.x / 16.0), (float) (pivot.y / 16.0), (float) (pivot.z / 16.0));
    }
    public void rotate(PoseStack pose) {
        pose.mulPose(new Quaternionf().rotationZYX((float) rotation.z, (float) rotation.y, (float) rotation.x));
    }
    public void translateAwayFromPivotPoint(PoseStack pose) {
        pose.translate((float) (-pivot.x / 16.0), (float) (-pivot.y / 16.0), (float) (-pivot.z / 16.0));
    }
}
