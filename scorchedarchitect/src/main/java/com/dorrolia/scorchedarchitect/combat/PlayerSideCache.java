package com.dorrolia.scorchedarchitect.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Player-keyed state kept in separate weak maps for server and client players, so the two
 * sides of an integrated server never read or overwrite each other's entries. */
final class PlayerSideCache<V> {
    /**
     * Weak keys drop an entry once its player object is unreachable. The synchronized wrapper
     * guards access from both sides.
     */
    private final Map<Player, V> server = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Player, V> client = Collections.synchronizedMap(new WeakHashMap<>());

    private Map<Player, V> map(Player player) {
        // Anything that is not a ServerPlayer goes to the client map.
        return player instanceof ServerPlayer ? server : client;
    }

    V get(Player player) { return map(player).get(player); }
    V remove(Player player) { return map(player).remove(player); }
    V put(Player player, V value) { return map(player).put(player, value); }
    V putIfAbsent(Player player, V value) { return map(player).putIfAbsent(player, value); }

    V computeIfAbsent(Player player, Function<? super Player, ? extends V> factory) {
        return map(player).computeIfAbsent(player, factory);
    }
}
