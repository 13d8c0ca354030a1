// Stand-in for Minecraft's net.minecraft.client.Camera, written from the mod's callers.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Follows its entity's eyes; update() moves it there. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot, roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Frustum frustum = new Frustum();
    private boolean detached;
    private FogType fluidInCamera = FogType.NONE;

    public Entity entity() { return entity; }
    public Entity getEntity() { return entity; }
    public void setEntity(Entity entity) { this.entity = entity; }

    /** Aligns with the entity, then NeoForge's hook may turn and roll the view before the frame uses it. */
    public void update(DeltaTracker tracker) {
        if (entity == null) return;
        float partialTick = tracker.getGameTimeDeltaPartialTick(true);
        // The partial tick is ignored: the view takes the entity's current rotation and eye
        // position, where Minecraft interpolates both between ticks.
        alignWithEntity(partialTick);
        // Only the flag follows the camera type; Minecraft would also pull a detached camera back
        // behind the entity and turn it round when the type is mirrored.
        detached = !Minecraft.getInstance().options.getCameraType().isFirstPerson();
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, partialTick, yRot, xRot, roll));
        setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
    }

    protected void alignWithEntity(float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition());
    }

    protected void setPosition(Vec3 position) { this.position = position; }
    protected void setRotation(float yRot, float xRot) { setRotation(yRot, xRot, 0F); }
    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
    }

    public Vec3 position() { return position; }
    /** getPosition */
    public Vec3 m_90583_() { return position; }
    public Quaternionf rotation() { return rotation; }
    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(position.x, position.y, position.z); }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f forwardVector() { return new Vector3f(0F, 0F, -1F).rotate(rotation); }
    public boolean isDetached() { return detached; }
    public boolean isInitialized() { return entity != null; }
    public Frustum getCullFrustum() { return frustum; }
    public FogType getFluidInCamera() { return fluidInCamera; }
    public void setFluidInCamera(FogType type) { this.fluidInCamera = type; }
}
