/*
 * Carries a numbered settings change from a client: a map of the values it expects the server to
 * hold, and a map of new values. write and read define the map format that SettingsSnapshotPacket
 * also uses. handle passes the decoded request to ArchitectSettings on the main thread.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.config.ArchitectSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client proposal of new settings values, together with the values it expects to replace. */
public record SettingsRequestPacket(int id, Map<String, String> expected,
        Map<String, String> values) {
    public static void encode(SettingsRequestPacket p, FriendlyByteBuf b) {
        b.writeVarInt(p.id);
        write(b, p.expected);
        write(b, p.values);
    }

    public static SettingsRequestPacket decode(FriendlyByteBuf b) {
        return new SettingsRequestPacket(b.readVarInt(), read(b), read(b));
    }

    /**
     * Writes a VarInt count, then each key of at most 128 characters and each value of at most
     * 4096. There is no count limit here, so maps must stay at 128 entries or fewer to be
     * readable.
     */
    static void write(FriendlyByteBuf b, Map<String, String> values) {
        b.writeVarInt(values.size());
        values.forEach((key, value) -> {
            b.writeUtf(key, 128); b.writeUtf(value, 4096);
        });
    }

    static Map<String, String> read(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > 128) throw new IllegalArgumentException("Invalid settings count");
        var out = new LinkedHashMap<String, String>();
        for (int i = 0; i < count; i++) {
            String key = b.readUtf(128), value = b.readUtf(4096);
            // A duplicate key rejects the whole payload instead of letting the later value win.
            if (out.put(key, value) != null) throw new IllegalArgumentException("Duplicate setting");
        }
        // Map.copyOf returns an immutable map whose iteration order is unspecified, so the read
        // order is not kept.
        return Map.copyOf(out);
    }

    public static void handle(SettingsRequestPacket p, Supplier<IPayloadContext> context) {
        IPayloadContext c = context.get();
        c.enqueueWork(() -> { Player user = c.player(); var sender = user instanceof ServerPlayer sp ? sp : null; if (sender != null) ArchitectSettings.request(sender, p); });
    }
}
