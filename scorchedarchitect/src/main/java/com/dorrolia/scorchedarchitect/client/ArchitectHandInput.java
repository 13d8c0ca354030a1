/*
 * Each client tick packs key states into a bitmask, sends it when it changes or every fourth
 * active tick, then ticks the motion, rope and glide helpers in that order. Scrolling sends
 * separate codes 32 and 33, which lie above the mask's maximum of 31.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.HandAscendance;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.HandInputPacket;

import net.minecraft.client.Minecraft;

public final class ArchitectHandInput {
    /**
     * last starts at, and resets to, -1, which no mask equals, so the first mask after a reset is
     * always sent.
     */
    private static int last = -1, ticks;
    public static boolean held() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getMainHandItem().getItem() instanceof ArchitectHandItem;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance(); int flags = 0;
        if (minecraft.player == null || minecraft.getConnection() == null) { last = -1; return; }
        boolean selectedFlight = HandAscendance.selected(minecraft.player);
        boolean launched = HandGlideClient.pollLaunch();
        boolean active = (held() || selectedFlight) && minecraft.gui.screen() == null && !minecraft.isPaused();
        // Bits: 1 use, 2 attack, 4 shift, 8 sprint, 16 launch.
        if (active) flags = (minecraft.options.keyUse.isDown() ? 1:0) | (minecraft.options.keyAttack.isDown() ? 2:0)
            | (minecraft.options.keyShift.isDown() ? 4:0) | (minecraft.options.keySprint.isDown() ? 8:0)
            | (launched ? 16 : 0);
        // Without the hand equipped only the sprint and launch bits are kept.
        if (!held()) flags &= 0x18;
        // ticks advances only while active, giving a resend every fourth tick; a change, including
        // a drop to 0, is sent at once.
        if ((active && ++ticks % 4 == 0) || flags != last) {
            ArchitectNetwork.sendToServer(new HandInputPacket(flags));
            last = flags;
        }
        HandMotionClient.tick();
        HandRopeClient.tick();
        HandGlideClient.tick();
    }

    public static boolean scroll(double vertical) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only model 3 hands with HandMotionClient.holding() consume scroll; true is returned only
        // after packets go out.
        if (vertical == 0.0 || !Double.isFinite(vertical) || !held() || minecraft.gui.screen() != null
                || minecraft.isPaused() || ArchitectHandService.model(minecraft.player.getMainHandItem()) != 3
                || !HandMotionClient.holding()) return false;
        // Magnitude rounds up and is clamped to 1..4, so 2.3 sends three packets and 0.2 sends
        // one.
        int steps = Math.max(1, Math.min(4, (int) Math.ceil(Math.abs(vertical))));
        for (int i = 0; i < steps; i++) ArchitectNetwork.sendToServer(new HandInputPacket(vertical > 0
            ? 33 : 32));
        return true;
    }
    private ArchitectHandInput() {}
}
