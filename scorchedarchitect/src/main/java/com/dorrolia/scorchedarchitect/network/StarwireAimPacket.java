/*
 * Carries a client's aim: a block position, the exact hit point, a 64-bit bits value and a
 * material number. On the main thread these go to StarwireMining.remember for the sending player.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.world.StarwireMining;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StarwireAimPacket(BlockPos pos, Vec3 point, long bits, int material) {
    public static void encode(StarwireAimPacket p, FriendlyByteBuf b) {
        b.writeBlockPos(p.pos); b.writeDouble(p.point.x); b.writeDouble(p.point.y); b.writeDouble(p.point.z);
        // Material is written as one byte, so only its low eight bits survive: 300 arrives as 44,
        // and decode always yields 0 to 255.
        b.writeLong(p.bits); b.writeByte(p.material);
    }
    public static StarwireAimPacket decode(FriendlyByteBuf b) {
        return new StarwireAimPacket(b.readBlockPos(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readLong(), b.readUnsignedByte());
    }

    public static void handle(StarwireAimPacket p, Supplier<IPayloadContext> c) {
        IPayloadContext ctx = c.get();
        // The sender is looked up inside the queued task; a context player that is not a
        // ServerPlayer is ignored.
        ctx.enqueueWork(() -> { Player user = ctx.player(); var player = user instanceof ServerPlayer sp ? sp : null; if (player != null) StarwireMining.remember(player, p.pos, p.point, p.bits, p.material); });
    }
}
