/*
 * Carries one dimension's aftermath state to the client as a record of ten components that encode
 * writes and decode reads in a fixed order. The shorter constructors chain into longer ones and
 * fill the trailing components with defaults, so every one ends in the canonical constructor.
 * ArchitectNetwork registers encode and decode as this type's clientbound codec, and liberated()
 * reads the state value that decode has clamped.
 */
package com.dorrolia.scorchedarchitect.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record AftermathPacket(Identifier dimension, int state,
        long openedAt, long serverTick, long revision,
        int victories, long skyTime, long dawnAt, boolean ritualPreview,
        long brazierAt) {
    public AftermathPacket(Identifier dimension, int state, long openedAt,
            long serverTick, long revision, int victories,
            long skyTime, long dawnAt, boolean ritualPreview) {
        this(dimension, state, openedAt, serverTick, revision, victories,
                skyTime, dawnAt, ritualPreview, -1L);
    }

    public AftermathPacket(Identifier dimension, int state, long openedAt,
            long serverTick, long revision, int victories,
            long skyTime, long dawnAt) {
        this(dimension, state, openedAt, serverTick, revision, victories,
                skyTime, dawnAt, false, -1L);
    }

    public AftermathPacket(Identifier dimension, int state, long openedAt,
            long serverTick, long revision, int victories, long skyTime) {
        this(dimension, state, openedAt, serverTick, revision, victories,
                skyTime, -1L, false, -1L);
    }

    /**
     * Chooses the sky time from state, 1000 for state 2 and 18000 otherwise, sets victories to 0,
     * and lets the eight-argument constructor set dawnAt to -1.
     */
    public AftermathPacket(Identifier dimension, int state, long openedAt,
            long serverTick, long revision) {
        this(dimension, state, openedAt, serverTick, revision, 0,
                state == 2 ? 1000L : 18000L, -1L);
    }

    public AftermathPacket(Identifier dimension, int state, long openedAt,
            long serverTick, long revision, int victories) {
        this(dimension, state, openedAt, serverTick, revision, victories,
                state == 2 ? 1000L : 18000L);
    }

    public boolean liberated() {
        // Because decode clamps state to 0..2, any received state of 2 or more reports true here.
        return state == 2;
    }

    public static void encode(AftermathPacket packet, FriendlyByteBuf buffer) {
        buffer.writeIdentifier(packet.dimension);
        buffer.writeVarInt(packet.state);
        buffer.writeLong(packet.openedAt);
        buffer.writeLong(packet.serverTick);
        buffer.writeLong(packet.revision);
        // Negative victories are sent as 0, so -3 goes out as 0, and decode clamps the value
        // again.
        buffer.writeVarInt(Math.max(0, packet.victories));
        buffer.writeLong(packet.skyTime);
        buffer.writeLong(packet.dawnAt);
        buffer.writeBoolean(packet.ritualPreview);
        buffer.writeLong(packet.brazierAt);
    }

    public static AftermathPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the reads follow encode's write order.
        // State is clamped to 0..2, so a sent 7 arrives as 2. Sky time is wrapped with floorMod,
        // so -1000 arrives as 23000 and 30000 as 6000.
        return new AftermathPacket(buffer.readIdentifier(),
                Math.max(0, Math.min(2, buffer.readVarInt())),
                buffer.readLong(), buffer.readLong(), buffer.readLong(),
                Math.max(0, buffer.readVarInt()), Math.floorMod(buffer.readLong(), 24000L),
                buffer.readLong(), buffer.readBoolean(), buffer.readLong());
    }
}
