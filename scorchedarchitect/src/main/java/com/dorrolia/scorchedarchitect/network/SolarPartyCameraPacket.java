/*
 * Serializes a cinematic scene plus a float radius to a network buffer and back, writing the scene
 * first so that decode can read the fields in that order.
 */
package com.dorrolia.scorchedarchitect.network;

import net.minecraft.network.FriendlyByteBuf;

/** Cinematic scene followed by a radius. */
public record SolarPartyCameraPacket(CinematicPacket scene, float radius) {
    public static void encode(SolarPartyCameraPacket packet, FriendlyByteBuf buffer) {
        CinematicPacket.encode(packet.scene, buffer);
        buffer.writeFloat(packet.radius);
    }

    public static SolarPartyCameraPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the scene is read before the radius, matching
        // the order encode writes them.
        return new SolarPartyCameraPacket(CinematicPacket.decode(buffer), buffer.readFloat());
    }
}
