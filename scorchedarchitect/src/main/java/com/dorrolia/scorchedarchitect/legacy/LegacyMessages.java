/*
 * Sends chat messages with Util.f_137441_ as the last argument, either to one entity or to a whole
 * player list. Broadcasts use GAME_INFO when overlay is true and SYSTEM otherwise.
 */
package com.dorrolia.scorchedarchitect.legacy;

import net.minecraft.Util;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

/** Chat message helpers. */
public final class LegacyMessages {
    public static void send(Entity entity, Component message) { entity.m_6352_(message, Util.f_137441_); }

    public static void broadcast(PlayerList players, Component message, boolean overlay) {
        players.m_11264_(message, overlay ? ChatType.GAME_INFO : ChatType.SYSTEM, Util.f_137441_);
    }
}
