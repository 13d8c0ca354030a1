/*
 * Carries atlas NBT and an open flag to the client; ArchitectNetwork's handler passes the packet
 * to FallenStarsAtlas.accept.
 */
package com.dorrolia.scorchedarchitect.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record AtlasPacket(CompoundTag data, boolean open) {
    public static void encode(AtlasPacket p, FriendlyByteBuf b) {
        b.writeNbt(p.data);
        b.writeBoolean(p.open);
    }

    public static AtlasPacket decode(FriendlyByteBuf b) {
        CompoundTag n = b.readNbt();
        // Reads the tag before the flag, as encode writes them, and turns a null tag into an empty
        // compound.
        return new AtlasPacket(n == null ? new CompoundTag() : n, b.readBoolean());
    }
}
