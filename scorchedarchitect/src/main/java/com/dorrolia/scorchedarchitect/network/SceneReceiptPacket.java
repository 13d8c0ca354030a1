/*
 * Reports from a client how a cinematic went for it: a state code, an age and three values from 0
 * to 100, tied to the scene by owner and token. The handler drops the report unless the context
 * player is a ServerPlayer and sane() passes. It then hands the report to CinematicService on the
 * main thread. stateName() turns the code into readable text.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.combat.CinematicService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-authored report of a cinematic's state, keyed by owner and scene token. */
public record SceneReceiptPacket(UUID owner, UUID token, int state, int age,
        int master, int hostile, int music) {
    /**
     * The state codes run from 0 to 5. sane() accepts only this range, checking against ATTACHED
     * as the lowest code and RECOVERED as the highest.
     */
    public static final int ATTACHED = 0, DISABLED = 1, SKIPPED = 2, COMPLETE = 3,
            INTERRUPTED = 4, RECOVERED = 5;

    public static void encode(SceneReceiptPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.owner);
        b.writeUUID(p.token);
        b.writeByte(p.state);
        b.writeVarInt(p.age);
        b.writeByte(p.master);
        b.writeByte(p.hostile);
        b.writeByte(p.music);
    }

    public static SceneReceiptPacket decode(FriendlyByteBuf b) {
        // The four byte fields are read unsigned, so each arrives as 0 to 255, and sane() then
        // narrows them.
        return new SceneReceiptPacket(b.readUUID(), b.readUUID(), b.readUnsignedByte(),
                b.readVarInt(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte());
    }

    public boolean sane() {
        return state >= ATTACHED && state <= RECOVERED && age >= 0 && age <= 1300
                && master <= 100 && hostile <= 100 && music <= 100
                && master >= 0 && hostile >= 0 && music >= 0;
    }

    public static void handle(SceneReceiptPacket p, Supplier<IPayloadContext> context) {
        IPayloadContext c = context.get();
        ServerPlayer sender = c.player() instanceof ServerPlayer sp ? sp : null;
        // The sender and sanity checks run before queuing, outside the queued task.
        if (sender != null && p.sane()) c.enqueueWork(() ->
                CinematicService.receiveReceipt(sender, p));
    }

    /**
     * INTERRUPTED has no case of its own and falls to the default, as any other value would.
     */
    public String stateName() {
        return switch (state) {
            case ATTACHED -> "attached";
            case DISABLED -> "camera disabled";
            case SKIPPED -> "F8 skipped";
            case COMPLETE -> "completed";
            case RECOVERED -> "recovered vanilla camera reset";
            default -> "interrupted";
        };
    }
}
