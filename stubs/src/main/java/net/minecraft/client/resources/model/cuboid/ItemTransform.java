// Stand-in for Minecraft's net.minecraft.client.resources.model.cuboid.ItemTransform, written from the mod's callers.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A display transform: rotation in degrees, translation and scale. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1F, 1F, 1F));

    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) return;
        float sign = leftHand ? -1F : 1F;
        pose.pose().translate(sign * translation.x(), translation.y(), translation.z());
        Quaternionf q = new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
            (float) Math.toRadians(rotation.y()) * sign, (float) Math.toRadians(rotation.z()) * sign);
        pose.pose().rotate(q);
        pose.normal().rotate(q);
        // Only the position matrix is scaled here; Minecraft scales through the pose, which also
        // adjusts the normal matrix for non-uniform or negative scales.
        pose.pose().scale(scale.x(), scale.y(), scale.z());
    }
}
