/*
 * Builds and sends trial progress to one player. It is tagged with the boss UUID, the boss's
 * dimension and the boss's attack start tick, which serves as the cast key.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Trial progress addressed to one player and keyed by boss identity and cast. */
public record TrialProgressPacket(UUID boss, Identifier dimension, long cast, int count,
        int total) {
    public static void encode(TrialProgressPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.boss); b.writeIdentifier(p.dimension); b.writeLong(p.cast);
        // count and total go out as single bytes, are read unsigned, then are capped at 5: 7
        // arrives as 5, and 260 arrives as 4 because only its low byte is kept.
        b.writeByte(p.count); b.writeByte(p.total);
    }

    public static TrialProgressPacket decode(FriendlyByteBuf b) {
        return new TrialProgressPacket(b.readUUID(), b.readIdentifier(), b.readLong(),
                Math.min(5, b.readUnsignedByte()), Math.min(5, b.readUnsignedByte()));
    }

    public static void send(ScorchedArchitectEntity boss, ServerPlayer p, int count, int total) {
        ArchitectNetwork.send(p, new TrialProgressPacket(boss.getUUID(),
                boss.level().dimension().identifier(), boss.attackStart(), count, total));
    }
}
