/*
 * Holds at most one pending arrival request and sends it back to the server once the client has
 * been ready in that dimension for five calls in a row. accept stores the request, tick is called
 * repeatedly to advance the counters and send, and clear resets all the shared static state. While
 * replay playback is active, requests are ignored and any pending one is dropped.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ArrivalReadyPacket;

import net.minecraft.client.Minecraft;

/** Holds an arrival request until the client has settled in the target dimension, then acknowledges it to the server. */
public final class ArrivalHandoff {
    private static ArrivalReadyPacket pending;
    private static int settled;
    private static int elapsed;
    private static boolean acknowledged;

    private ArrivalHandoff() {}

    public static void accept(ArrivalReadyPacket request) {
        if (ReplayCompatibility.playbackActive()) return;
        // An equal request keeps the existing counters, so a repeated request neither restarts the
        // wait nor triggers a second send.
        if (!request.equals(pending)) {
            pending = request;
            elapsed = 0;
            settled = 0;
            acknowledged = false;
        }
    }

    public static void clear() {
        pending = null;
        elapsed = 0;
        settled = 0;
        acknowledged = false;
    }

    public static boolean waiting() {
        Minecraft mc = Minecraft.getInstance();
        return pending != null && !ReplayCompatibility.playbackActive()
                && mc.player != null && mc.player.isAlive() && mc.level != null
                && mc.level.dimension().identifier().equals(pending.dimension());
    }

    public static void tick() {
        if (pending == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        // Gives up after 1,240 unpaused calls, whether or not the acknowledgement was sent.
        if (++elapsed > 1_240 || ReplayCompatibility.playbackActive()) {
            clear();
            return;
        }
        boolean ready = mc.level != null && mc.player != null && mc.getConnection() != null && mc.gui.screen() == null
                && !mc.isPaused() && mc.level.dimension().identifier().equals(pending.dimension())
                && mc.level.hasChunkAt(mc.player.blockPosition()) && mc.player.isAlive();
        // Any unready call resets settled, so the five ready calls must be consecutive.
        if (!ready) {
            settled = 0;
            return;
        }
        // acknowledged limits the send to once; pending stays set until timeout or clear, so
        // waiting() can still report true afterward.
        if (!acknowledged && ++settled >= 5) {
            ArchitectNetwork.sendToServer(pending);
            acknowledged = true;
        }
    }
}
