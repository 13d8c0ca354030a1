// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public boolean initialized;
    public FogType fogType = FogType.NONE;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
