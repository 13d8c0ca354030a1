/*
 * Picks where a cinematic camera should sit so it can see its target, choosing between numbered
 * alternatives that ShotAlternatives derives from the desired position. resolve checks the current
 * alternative at most every 4 time units. After two failed checks in a row, and at least 24 units
 * since the last switch, it tests every alternative and lets ShotAlternatives.select choose. The
 * returned position blends from the previous alternative to the chosen one, so a switch moves the
 * camera gradually rather than jumping. State is static and shared between shots until reset.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.ShotAlternatives;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CinematicVisibility {
    /**
     * selected and prior are alternative indices; blocked counts consecutive failed visibility
     * checks.
     */
    private static int selected, prior, blocked;
    /**
     * The very negative start makes the first call check at once and allows an immediate switch.
     */
    private static double lastCheck = -1_000_000_000.0, changed = -1_000_000_000.0;

    private CinematicVisibility() {}
    static void reset() { selected = prior = blocked = 0; lastCheck = changed = -1_000_000_000.0; }

    private static Vec3 at(Vec3 desired, Vec3 target, int index) {
        CinematicMath.Point point = ShotAlternatives.at(new CinematicMath.Point(desired.x, desired.y, desired.z), new CinematicMath.Point(target.x, target.y, target.z), index);
        return new Vec3(point.x(), point.y(), point.z());
    }

    static Vec3 resolve(Vec3 desired, Vec3 target, double now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return desired;
        if (now - lastCheck >= 4.0) {
            lastCheck = now;
            boolean ok = visible(at(desired, target, selected), target);
            blocked = ok ? 0 : blocked + 1;
            if (blocked >= 2 && now - changed >= 24.0) {
            boolean[] visibility = new boolean[ShotAlternatives.count()];
            for (int i = 0; i < visibility.length; i++) visibility[i] = visible(at(desired, target, i), target);
            int next = ShotAlternatives.select(visibility, selected);
                if (next != selected) { prior = selected; selected = next; changed = now; }
                blocked = 0;
            }
        }
        // The blend runs over 14 units from the switch: changed at 100 and now at 107 gives
        // smooth(0.5). While prior equals selected, as after reset, the result is that one
        // alternative whatever q is.
        double q = CinematicMath.smooth((now - changed) / 14.0);
        return at(desired, target, prior).lerp(at(desired, target, selected), q);
    }

    /**
     * False when either point lies in an unloaded chunk, or a 0.44-wide box around the camera
     * touches a block collision.
     */
    private static boolean visible(Vec3 camera, Vec3 target) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !level.hasChunkAt(BlockPos.containing(camera)) || !level.hasChunkAt(BlockPos.containing(target))) return false;
        AABB box = new AABB(camera.x - 0.22, camera.y - 0.22, camera.z - 0.22, camera.x + 0.22, camera.y + 0.22, camera.z + 0.22);
        if (level.getBlockCollisions(mc.player, box).iterator().hasNext()) return false;
        int clear = 0;
        for (double y : new double[]{-1, 0, 1}) {
            Vec3 to = target.add(0, y, 0);
            BlockHitResult hit = level.clip(new ClipContext(camera, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            // Rays go to the target's y-1, y and y+1. A ray counts as clear if it misses, or if it
            // hits within 0.4 blocks of its endpoint (squared distance under 0.16). Two of the
            // three must be clear.
            if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.16) clear++;
        }
        return clear >= 2;
    }
}
