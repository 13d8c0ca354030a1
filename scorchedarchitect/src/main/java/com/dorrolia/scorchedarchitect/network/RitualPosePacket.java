/*
 * Wraps a CinematicPacket scene with an optional walking route and circle radius, written after
 * the scene's own bytes. Decoding accepts payloads that stop right after the scene or right after
 * the route, and fills in an empty route and a zero radius.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record RitualPosePacket(CinematicPacket scene, List<Vec3> route, float circleRadius) {
    public RitualPosePacket(CinematicPacket scene) {
        this(scene, List.of(), 0F);
    }

    public RitualPosePacket(CinematicPacket scene, List<Vec3> route) {
        this(scene, route, 0F);
    }

    /**
     * Stores an immutable copy, so later changes to the caller's list do not reach the packet.
     */
    public RitualPosePacket { route = List.copyOf(route); }

    public static void encode(RitualPosePacket p, FriendlyByteBuf b) {
        CinematicPacket.encode(p.scene, b); b.writeVarInt(p.route.size());
        // The radius is written once, after the loop. Senders must keep the route to 128 points or
        // fewer, because decode rejects larger counts.
        for (Vec3 at : p.route) SnapshotPacket.vec(b, at); b.writeFloat(p.circleRadius);
    }

    public static RitualPosePacket decode(FriendlyByteBuf b) {
        CinematicPacket scene = CinematicPacket.decode(b);
        // Route and radius are optional at the end of the payload.
        int size = b.isReadable() ? b.readVarInt() : 0;
        if (size < 0 || size > 128) {
            throw new IllegalArgumentException("Invalid ritual walk length");
        }
        ArrayList<Vec3> route = new ArrayList<>();
        for (int i = 0; i < size; i++) route.add(SnapshotPacket.vec(b));
        // The radius is read only if at least four bytes remain; with three or fewer it stays 0F.
        float radius = b.readableBytes() >= 4 ? b.readFloat() : 0F;
        return new RitualPosePacket(scene, route, radius);
    }
}
