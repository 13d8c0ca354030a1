/*
 * Carries a devouring start or stop message as a record and converts it to and from a
 * FriendlyByteBuf. Decode must read each field in exactly the order encode writes it, because the
 * buffer holds no field tags.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Start/stop message for the devouring event. */
public record DevouringPacket(java.util.UUID token, java.util.UUID actor, ResourceLocation dimension, Vec3 origin, float yaw,
        long start, long sent, boolean grounded, boolean stop) {
    /**
     * Writes the record's components in declaration order, with origin split into three doubles.
     */
    public static void encode(DevouringPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.token); b.m_130077_(p.actor); b.m_130085_(p.dimension);
        b.writeDouble(p.origin.f_82479_); b.writeDouble(p.origin.f_82480_); b.writeDouble(p.origin.f_82481_);
        b.writeFloat(p.yaw); b.writeLong(p.start); b.writeLong(p.sent);
        b.writeBoolean(p.grounded); b.writeBoolean(p.stop);
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads run in the same sequence
     * encode wrote them.
     */
    public static DevouringPacket decode(FriendlyByteBuf b) {
        return new DevouringPacket(
                b.m_130259_(), b.m_130259_(), b.m_130281_(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readLong(), b.readLong(), b.readBoolean(), b.readBoolean());
    }
}
