/*
 * Handles client-side gliding while the ascendance hand is selected. pollLaunch must be called
 * once per tick, since it counts ticks off the ground and edge-detects the jump key. On a fresh
 * press after at least three airborne ticks, it turns off ability flight, starts fall-flying and
 * returns true. tick then keeps accelerating an active glide along the look direction while sprint
 * is held, and clears fall distance.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.HandAscendance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;

public final class HandGlideClient {
    private static boolean jumpDown;
    private static int airborneTicks;

    public static boolean pollLaunch() {
        LocalPlayer player = Minecraft.getInstance().player;
        // A missing or grounded player resets the count, so the check below needs three
        // consecutive airborne polls.
        if (player != null && !player.onGround()) airborneTicks++;
        else airborneTicks = 0;
        boolean down = Minecraft.getInstance().options.keyJump.isDown();
        // jumpDown keeps the previous tick's key state, so holding jump gives a press only on the
        // first tick it is down.
        boolean pressed = down && !jumpDown;
        jumpDown = down;
        if (player == null || !pressed || Minecraft.getInstance().isPaused()
                || Minecraft.getInstance().gui.screen() != null
                || !HandAscendance.selected(player) || player.onGround()
                || airborneTicks < 3
                || player.isFallFlying() || player.isInWater() || player.isInLava()
                || player.hasEffect(MobEffects.LEVITATION)
                || player.isSpectator() || !player.isAlive() || player.isPassenger()
                || !player.getAbilities().mayfly) return false;
        player.getAbilities().flying = false;
        if (!player.onGround()) player.startFallFlying();
        return true;
    }

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || Minecraft.getInstance().isPaused()
                || Minecraft.getInstance().gui.screen() != null
                || !Minecraft.getInstance().options.keySprint.isDown()
                || !player.isFallFlying()
                || !HandAscendance.canGlide(player)) return;
        player.setDeltaMovement(HandAscendance.boostedVelocity(player.getDeltaMovement(),
                player.getLookAngle()));
        player.fallDistance = 0.0D;
    }

    private HandGlideClient() {}
}
