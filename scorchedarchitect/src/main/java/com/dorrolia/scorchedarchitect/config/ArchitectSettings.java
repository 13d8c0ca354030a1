/*
 * Decides who may change the shared server settings and carries out change requests sent from the
 * settings screen. request is the network entry point. An empty request just gets a snapshot back.
 * A non-empty one must pass a per-player cooldown, a permission check and a match against the
 * values the client expected before ConfigOptions.apply writes it. After a save, and after a
 * reload of the server config file, broadcast sends a fresh snapshot to the other online players
 * so open screens can warn about stale edits.
 */
package com.dorrolia.scorchedarchitect.config;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SettingsRequestPacket;
import com.dorrolia.scorchedarchitect.network.SettingsSnapshotPacket;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Server-side policy and persistence for operator-managed encounter settings. */
public final class ArchitectSettings {
    private ArchitectSettings() {
    }

    /**
     * Per-player time in milliseconds before which another save is refused; the weak keys let
     * entries go away with the player object.
     */
    private static final Map<ServerPlayer, Long> saveAfter = new WeakHashMap<>();

    public static void reloaded(ModConfigEvent.Reloading event) {
        // Reloads of any other config spec are ignored.
        if (event.getConfig().getSpec() != ArchitectConfig.SERVER) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // The broadcast is queued to run on the server thread, and a null except reaches every
            // player.
            server.execute(() -> broadcast(server, null));
        }
    }

    public static boolean mayEdit(ServerPlayer player) {
        // Editing is allowed at command permission level 2, or for the owner of a singleplayer
        // world.
        return player.permissions().hasPermission(
                new Permission.HasCommandLevel(PermissionLevel.byId(2)))
                || player.level().getServer().isSingleplayerOwner(
                new NameAndId(player.getGameProfile()));
    }

    public static boolean mayEdit(CommandSourceStack source) {
        // A source such as the console passes on permission level alone; a player source can also
        // pass as the singleplayer owner.
        return source.permissions().hasPermission(
                new Permission.HasCommandLevel(PermissionLevel.byId(2)))
                || source.getEntity() instanceof ServerPlayer player
                && mayEdit(player);
    }

    public static SettingsSnapshotPacket snapshot(ServerPlayer player, int request, String message) {
        // The request id ties the reply to the screen's request; unrequested broadcasts use -1.
        return new SettingsSnapshotPacket(request, mayEdit(player), message,
                ConfigOptions.current(true));
    }

    public static void request(ServerPlayer player, SettingsRequestPacket request) {
        // nanoTime is monotonic, so wall-clock changes do not shorten or lengthen cooldowns.
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        // Only saves are throttled; empty requests are plain loads and are always answered.
        if (!request.values().isEmpty() && now < saveAfter.getOrDefault(player, 0L)) {
            ArchitectNetwork.send(player, snapshot(player, request.id(),
                    "Please wait a moment before saving again."));
            return;
        }
        String status = "Server rules loaded.";
        if (!request.values().isEmpty()) {
            if (!mayEdit(player)) {
                ArchitectNetwork.send(player, snapshot(player, request.id(),
                        "Only the world owner or an operator can change shared rules."));
                return;
            }
            // The cooldown starts before validation, so a rejected save also waits. A save at 5000
            // ms blocks further saves until 6000 ms.
            saveAfter.put(player, now + 1000);
            try {
                Map<String, String> current = ConfigOptions.current(true);
                // The client must send the value it last saw for exactly the keys it changes; any
                // mismatch in the key sets is refused.
                if (!request.expected().keySet().equals(request.values().keySet())) {
                    throw new IllegalArgumentException(
                            "Incomplete update; reload the settings.");
                }
                for (String key : request.values().keySet()) {
                    // If another editor changed a key after this screen loaded, for example
                    // expected 5 but current 6, nothing is written.
                    if (!Objects.equals(current.get(key), request.expected().get(key))) {
                        throw new IllegalArgumentException(
                                "A setting changed since you opened this screen. "
                                        + "Reload before saving.");
                    }
                }
                ConfigOptions.apply(true, request.values(), true);
                status = "Saved. Health, arena size and party scaling apply to new/reset bosses.";
                // The saver is left out because they get the direct reply below.
                broadcast(player.level().getServer(), player.getUUID());
                ScorchedArchitectMod.LOGGER.info(
                        "Architect settings changed by {}: {}",
                        player.getGameProfile().name(), request.values());
            } catch (IllegalArgumentException ex) {
                // Validation messages go back to the player unchanged; any other failure gets a
                // generic text and is logged.
                status = ex.getMessage();
            } catch (RuntimeException ex) {
                status = "Could not save settings. Check the server log.";
                ScorchedArchitectMod.LOGGER.error(status, ex);
            }
        }
        ArchitectNetwork.send(player, snapshot(player, request.id(), status));
    }

    public static void broadcast(MinecraftServer server, UUID except) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.getUUID().equals(except)) {
                ArchitectNetwork.send(player, snapshot(player, -1,
                        "Shared rules were updated. Reload if you have unsaved edits."));
            }
        }
    }
}
