/*
 * Captures up to 64 entities near a devouring origin and, while DevouringScene is active, shifts,
 * rolls and scales their rendering so they drift toward that origin. begin takes a snapshot of the
 * subjects and offset gives each one's displacement. before and after wrap each entity's render
 * with a push and a pop on the pose stack. The state is static and each begin replaces it.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.DevouringDrift;

import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DevouringEntities {
    private record Subject(Vec3 start, int seed) {}
    /**
     * Keyed by object identity, so an entity counts only while the same instance is rendered.
     */
    private static final Map<Entity, Subject> SUBJECTS = new IdentityHashMap<>();
    private static Vec3 origin = Vec3.ZERO;

    public static void begin(Vec3 at, UUID actor) {
        clear(); origin = at; ClientLevel level = Minecraft.getInstance().level; if (level == null) return;
        // The box reaches 28 blocks each way horizontally, 16 down and 24 up. It leaves out the
        // acting entity and any removed or invisible entities.
        List<Entity> nearby = level.getEntities((Entity) null, new AABB(at.add(-28, -16, -28), at.add(28, 24, 28)),
                entity -> !actor.equals(entity.getUUID()) && !entity.isRemoved() && !entity.isInvisible());
        // Sorting by squared distance before the 64-entry cap keeps the nearest entities.
        nearby.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(at)));
        for (Entity entity : nearby) {
            if (SUBJECTS.size() >= 64) break;
            SUBJECTS.put(entity, new Subject(entity.position(), entity.getUUID().hashCode()));
        }
    }
    public static int count() { return SUBJECTS.size(); }
    public static Collection<Entity> subjects() { return SUBJECTS.keySet(); }
    public static void clear() { SUBJECTS.clear(); }

    public static boolean affects(Entity entity) { return entity.level().isClientSide() && DevouringScene.active() && SUBJECTS.containsKey(entity); }
    public static Vec3 offset(Entity entity, float partial) {
        Subject subject = SUBJECTS.get(entity); if (subject == null) return Vec3.ZERO;
        DevouringDrift.Lift lift = DevouringDrift.at(DevouringScene.age(partial), subject.seed);
        // The target is the start position moved toward the origin by the inward fraction and
        // raised by height. Subtracting the interpolated position gives the render shift. For
        // example, start (10,64,0), origin (0,64,0), inward 0.5 and height 2 give a target of
        // (5,66,0), so an entity still at its start shifts by (-5,2,0).
        return subject.start.lerp(origin, lift.inward()).add(0, lift.height(), 0).subtract(entity.getPosition(partial));
    }
    public static void before(Entity entity, double x, double y, double z, float partial, PoseStack pose) {
        if (!affects(entity)) return; Vec3 shift = offset(entity, partial);
        DevouringDrift.Lift drift = DevouringDrift.at(DevouringScene.age(partial), SUBJECTS.get(entity).seed);
        pose.pushPose(); pose.translate(x + shift.x, y + shift.y, z + shift.z);
        pose.rotate(Axis.ZP.rotation((float) drift.roll()));
        pose.scale((float) drift.scale(), (float) drift.scale(), (float) drift.scale());
        // Translating back by -x,-y,-z makes the roll and scale pivot on the entity's own
        // position, which then lands at the shifted spot.
        pose.translate(-x, -y, -z);
    }
    /**
     * Pops only when affects is true, matching the push in before. Both calls must get the same
     * answer within one frame, or the pose stack goes out of balance.
     */
    public static void after(Entity entity, PoseStack pose) { if (affects(entity)) pose.popPose(); }
}
