/*
 * Carries a recall event for one player: the victim, the dimension, an origin point, a yaw, a
 * start tick and two flags. encode and decode walk the same field order and reuse SnapshotPacket's
 * three-double vector format, and sane() is the check a receiver can run before using the values.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record RecallPacket(UUID victim, Identifier dimension, Vec3 origin, float yaw,
        long start, boolean stop, boolean blue) {

    /**
     * Shorter form for callers without the last flag; blue becomes false.
     */
    public RecallPacket(UUID victim, Identifier dimension, Vec3 origin, float yaw,
            long start, boolean stop) { this(victim, dimension, origin, yaw, start, stop, false); }
    public static void encode(RecallPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.victim); b.writeIdentifier(p.dimension); SnapshotPacket.vec(b, p.origin);
        b.writeFloat(p.yaw); b.writeLong(p.start); b.writeBoolean(p.stop); b.writeBoolean(p.blue);
    }

    public static RecallPacket decode(FriendlyByteBuf b) {
        return new RecallPacket(b.readUUID(), b.readIdentifier(), SnapshotPacket.vec(b),
                b.readFloat(), b.readLong(), b.readBoolean(), b.readBoolean());
    }

    public boolean sane() {
        // Only x and z have a range limit, strictly below 3.0e7 in magnitude, so x = 3.0e7 fails
        // while any finite y passes.
        return start >= 0 && Float.isFinite(yaw) && Double.isFinite(origin.x)
                && Double.isFinite(origin.y) && Double.isFinite(origin.z)
                && Math.abs(origin.x) < 3.0e7 && Math.abs(origin.z) < 3.0e7;
    }
}
