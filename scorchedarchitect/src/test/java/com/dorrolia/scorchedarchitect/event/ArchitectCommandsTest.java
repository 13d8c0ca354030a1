package com.dorrolia.scorchedarchitect.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import host.Session;

import java.util.List;

import net.minecraft.server.permissions.LevelBasedPermissionSet;

import org.junit.jupiter.api.Test;

/** /architect, registered by the mod on RegisterCommandsEvent, typed by the player in a started game. */
class ArchitectCommandsTest {
    /** The last chat line the command printed for the player. */
    private static String said(Game game, String command) {
        int before = game.lines().size();
        game.perform(command);
        List<String> chat = game.lines().subList(before, game.lines().size()).stream()
                .filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    /** Level-2 branches run for an operator and are not even parsed for a plain player. */
    @Test
    void operatorBranchesAreHiddenFromPlayers() {
        Game game = Session.newGame();
        try {
            assertEquals("No loaded Scorched Architect within 128 blocks.", said(game, "/architect status"));
            game.player().setPermissions(LevelBasedPermissionSet.ALL);
            String refused = said(game, "/architect status");
            assertTrue(refused.startsWith("Incorrect argument for command"), refused);
            assertTrue(said(game, "/architect").startsWith("/architect arena enter"), "the root stays open to everyone");
        } finally {
            game.stop();
        }
    }
}
