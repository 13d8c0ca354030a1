// Stand-in for Minecraft's net.minecraft.client.resources.model.BlockModelRotation, written from the mod's callers.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;
import org.joml.Matrix4f;

public enum BlockModelRotation implements ModelState {
    X0_Y0(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X90_Y90(90, 90), X90_Y180(90, 180), X90_Y270(90, 270),
    X180_Y0(180, 0), X180_Y90(180, 90), X180_Y180(180, 180), X180_Y270(180, 270),
    X270_Y0(270, 0), X270_Y90(270, 90), X270_Y180(270, 180), X270_Y270(270, 270);

    private final Transformation transformation;

    BlockModelRotation(int x, int y) {
        transformation = new Transformation(new Matrix4f().rotateY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x)));
    }

    @Override public Transformation transformation() { return transformation; }
}
