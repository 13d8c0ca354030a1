/*
 * Carries an owner, a dimension and a duration, encoded as a UUID, an identifier and a VarInt.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ThermalInversionPacket(UUID owner, Identifier dimension, int duration) {

    public static void encode(ThermalInversionPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.owner); b.writeIdentifier(p.dimension); b.writeVarInt(p.duration);
    }

    public static ThermalInversionPacket decode(FriendlyByteBuf b) {
        // Duration is clamped on read to the range 0 to 200: -5 becomes 0 and 500 becomes 200.
        return new ThermalInversionPacket(b.readUUID(), b.readIdentifier(),
                Math.max(0, Math.min(200, b.readVarInt())));
    }
}
