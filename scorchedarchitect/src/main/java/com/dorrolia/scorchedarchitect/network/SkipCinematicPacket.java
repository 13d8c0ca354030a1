/*
 * Carries a client's request to skip a cinematic, named by token and owner. On the main thread the
 * request goes to four server systems that run cinematic cameras.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SolarPartyService;
import com.dorrolia.scorchedarchitect.world.ReturnJourney;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to skip the cinematic identified by token and owner. */
public record SkipCinematicPacket(UUID token, UUID owner) {

    public static void encode(SkipCinematicPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.token); b.writeUUID(p.owner);
    }
    public static SkipCinematicPacket decode(FriendlyByteBuf b) {
        return new SkipCinematicPacket(b.readUUID(), b.readUUID());
    }

    public static void handle(SkipCinematicPacket p, Supplier<IPayloadContext> source) {
        IPayloadContext c = source.get();
        ServerPlayer pl = c.player() instanceof ServerPlayer sp ? sp : null;
        // The packet does not say which system owns the scene. Each of the four gets the same
        // player, token and owner in turn: tableau, item ritual, solar party, then return journey.
        if (pl != null) c.enqueueWork(() -> {
            CinematicService.skipTableau(pl, p.token, p.owner);
            ItemRitualService.skipCamera(pl, p.token, p.owner);
            SolarPartyService.skipCamera(pl, p.token, p.owner);
            ReturnJourney.skipCamera(pl, p.token, p.owner);
        });
    }
}
