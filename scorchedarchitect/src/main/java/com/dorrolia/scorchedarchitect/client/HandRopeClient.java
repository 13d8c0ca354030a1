/*
 * Runs client rope physics for the main-hand item when its model is 13. rope parses the item's
 * comma-separated rope data: anchor x, y, z, length, pulling flag, game tick and an optional
 * entity id. anchor follows a tied entity's mid-height while that entity is loaded. tick reshapes
 * the player's velocity into a swinging tether unless the rope is pulling, the game is paused or
 * sneak is held.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandMotion;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HandRopeClient {
    private HandRopeClient() {}

    public record Rope(Vec3 anchor, double length, boolean pulling, long tick, int entity) {}

    public static Rope rope() {
        Minecraft mc=Minecraft.getInstance();
        if (mc.player == null || mc.level == null
                || !(mc.player.getMainHandItem().getItem() instanceof ArchitectHandItem)
                || ArchitectHandService.model(mc.player.getMainHandItem()) != 13) return null;
        try {
            String[] parts=ArchitectHandMotion.ropeData(mc.player.getMainHandItem()).split(",");
            if (parts.length < 6) return null;
            long tick=Long.parseLong(parts[5]);
            // Data written more than 20 game ticks ago counts as no rope; number format errors are
            // turned into null by the catch below.
            if (mc.level.getGameTime() - tick > 20L) return null;
            return new Rope(new Vec3(Double.parseDouble(parts[0]),Double.parseDouble(parts[1]),Double.parseDouble(parts[2])),
                    Double.parseDouble(parts[3]),parts[4].equals("1"),tick,
                    parts.length > 6 ? Integer.parseInt(parts[6]) : -1);
        } catch (RuntimeException ignored) { return null; }
    }

    public static Vec3 anchor(Rope rope, float partial) {
        Minecraft mc=Minecraft.getInstance();
        Entity target=rope.entity() >= 0 && mc.level != null ? mc.level.getEntity(rope.entity()) : null;
        return target == null ? rope.anchor() : target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
    }

    public static void tick() {
        Minecraft mc=Minecraft.getInstance(); Rope value=rope();
        if (value == null || value.pulling || mc.isPaused() || mc.options.keyShift.isDown()) return;
        LocalPlayer player=mc.player; Vec3 toward=value.anchor.subtract(player.getEyePosition());
        double distance=toward.length();
        if (distance < 0.1) return;
        toward=toward.scale(1 / distance);
        Vec3 velocity=player.getDeltaMovement().multiply(1.005,1,1.005);
        // lateral is the look vector with its component along the rope removed, so steering pushes
        // at right angles to the rope; the back key reverses it.
        Vec3 look=player.getLookAngle(); Vec3 lateral=look.subtract(toward.scale(look.dot(toward)));
        boolean steering=mc.options.keyUp.isDown()||mc.options.keyDown.isDown()||mc.options.keyLeft.isDown()||mc.options.keyRight.isDown();
        if (steering) {
            double direction=mc.options.keyDown.isDown() ? -1 : 1;
            velocity=velocity.add(lateral.normalize().scale(0.035 * direction));
        }
        if (mc.options.keyUse.isDown()) velocity=velocity.add(toward.scale(0.16));
        double length=value.length;
        // Within 0.15 of full length, motion away from the anchor is removed and a pull of 0.12
        // per block of overstretch is added, capped at 0.8. For example, a distance of 12 on a
        // 10-block rope adds 0.24 toward the anchor.
        if (distance >= length - 0.15) {
            double outward=velocity.dot(toward);
            if (outward < 0) velocity=velocity.subtract(toward.scale(outward));
            velocity=velocity.add(toward.scale(Math.min(0.8, Math.max(0, distance - length) * 0.12)));
        }
        // 10.24 is 3.2 squared, so speed is capped at 3.2 blocks per tick.
        if (velocity.lengthSqr() > 10.24) velocity=velocity.normalize().scale(3.2);
        player.setDeltaMovement(velocity); player.fallDistance=0;
    }
}
