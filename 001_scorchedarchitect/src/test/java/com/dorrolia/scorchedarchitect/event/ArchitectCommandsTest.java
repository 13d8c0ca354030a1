package com.dorrolia.scorchedarchitect.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import host.Launcher;
import host.ModLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /architect, registered by the mod on RegisterCommandsEvent, typed by the player in a started game. */
class ArchitectCommandsTest {
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }).load();
        game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }),
                new PrintStream(OutputStream.nullOutputStream()), Files.createTempDirectory("architect-commands"));
        game.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** The last chat line the command printed for the player. */
    private static String said(String command) {
        int before = game.lines().size();
        game.perform(command);
        List<String> chat = game.lines().subList(before, game.lines().size()).stream()
                .filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    @Test
    void rootAnswersWithItsUsage() {
        assertTrue(said("/architect").startsWith("/architect arena enter | arena spawn"));
    }

    /** Level-2 branches run for an operator and are not even parsed for a plain player. */
    @Test
    void operatorBranchesAreHiddenFromPlayers() {
        assertEquals("No loaded Scorched Architect within 128 blocks.", said("/architect status"));
        game.player().setPermissions(LevelBasedPermissionSet.ALL);
        try {
            String refused = said("/architect status");
            assertTrue(refused.startsWith("Incorrect argument for command"), refused);
            assertTrue(said("/architect").startsWith("/architect arena enter"), "the root stays open to everyone");
        } finally {
            game.player().setPermissions(LevelBasedPermissionSet.OWNER);
        }
    }
}
