package com.dorrolia.scorchedarchitect.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrolia.scorchedarchitect.ritual.ArchitectHandMenu;

import host.Game;
import host.Session;

import org.junit.jupiter.api.Test;

/** The client's half of a menu job: the screen for a menu the server opens. */
class ClientJoinTest {
    /** Sneak-using the Hand opens its menu on the server; the client shows the screen ClientModEvents registered. */
    @Test
    void menuOpenedByTheServerGetsItsScreen() {
        Game game = Session.newGame();
        try {
            game.perform("/give @s scorchedarchitect:architects_hand");
            game.player().setShiftKeyDown(true);
            game.perform("use");
            game.player().setShiftKeyDown(false);
            assertInstanceOf(ArchitectHandMenu.class, game.player().containerMenu);
            assertInstanceOf(ArchitectHandScreen.class, game.minecraft().gui.screen(), String.join("\n", game.lines()));
            game.perform("close");
            assertNull(game.minecraft().gui.screen(), String.join("\n", game.lines()));
        } finally {
            game.stop();
        }
    }
}
