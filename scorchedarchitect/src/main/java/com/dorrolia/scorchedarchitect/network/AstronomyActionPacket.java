/*
 * Sends an astronomy action from client to server. handle resolves the sending player inside the
 * queued work and passes the anchor, operation, sector, route and name to Astronomy.action, doing
 * nothing when the sender is not a ServerPlayer.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.world.Astronomy;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AstronomyActionPacket(BlockPos anchor, int op, int sector,
        String route, String name) {
    public static void encode(AstronomyActionPacket p, FriendlyByteBuf b) {
        b.writeBlockPos(p.anchor);
        // op and sector travel as single bytes and are read back unsigned, so only 0 to 255
        // survive the trip: 300 arrives as 44 and -1 as 255.
        b.writeByte(p.op);
        b.writeByte(p.sector);
        // Route and name are capped at 258 and 30 characters, and decode uses the same limits.
        b.writeUtf(p.route, 258);
        b.writeUtf(p.name, 30);
    }

    public static AstronomyActionPacket decode(FriendlyByteBuf b) {
        return new AstronomyActionPacket(b.readBlockPos(),
                b.readUnsignedByte(), b.readUnsignedByte(),
                b.readUtf(258), b.readUtf(30));
    }

    public static void handle(AstronomyActionPacket p,
            Supplier<IPayloadContext> c) {
        IPayloadContext context = c.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.player() instanceof ServerPlayer sp ? sp : null;
            if (player != null) Astronomy.action(player,
                    p.anchor, p.op, p.sector, p.route, p.name);
        });
    }
}
