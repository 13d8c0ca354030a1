package com.dorrolia.scorchedarchitect.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import host.Game;
import host.Launcher;
import host.ModLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /kill protection: CommandOrigin wraps every command, so the Architect knows a kill came from a player's command. */
class CommandOriginTest {
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }).load();
        game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }),
                new PrintStream(OutputStream.nullOutputStream()), Files.createTempDirectory("command-origin"));
        game.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void killingTheArchitectByCommandIsRefusedWithRetaliation() {
        game.perform("/summon scorchedarchitect:scorched_architect 0.5 64 12.5");
        ScorchedArchitectEntity boss = null;
        for (Entity entity : game.server().overworld().getAllEntities()) {
            if (entity instanceof ScorchedArchitectEntity architect) boss = architect;
        }
        assertNotNull(boss, String.join("\n", game.lines()));
        int printed = game.lines().size();
        game.perform("/kill @e[type=scorchedarchitect:scorched_architect]");
        List<String> shown = game.lines().subList(printed, game.lines().size());
        assertFalse(boss.isRemoved());
        assertTrue(boss.retaliating());
        assertTrue(shown.contains("[chat] [Architect] ERROR 0xA17 — deletion rejected. YOUR AUTHORITY ENDS HERE."), String.join("\n", shown));
    }
}
