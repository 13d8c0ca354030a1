package com.dorrolia.scorchedarchitect.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.ritual.ArchitectHandMenu;

import host.Game;
import host.Launcher;
import host.ModLoader;
import host.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's half of two jobs: screens for menus the server opens, and the mod's keys. */
class ClientJoinTest {
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        // The mod loads once per JVM (host.Session); this test plays its own world on it.
        Session.get();
        game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }),
                new PrintStream(OutputStream.nullOutputStream()), Files.createTempDirectory("client-join"));
        game.start();
    }

    private static String log() {
        return String.join("\n", game.lines());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Sneak-using the Hand opens its menu on the server; the client shows the screen ClientModEvents registered. */
    @Test
    void menuOpenedByTheServerGetsItsScreen() {
        game.perform("/give @s scorchedarchitect:architects_hand");
        game.player().setShiftKeyDown(true);
        game.perform("use");
        game.player().setShiftKeyDown(false);
        assertInstanceOf(ArchitectHandMenu.class, game.player().containerMenu);
        assertInstanceOf(ArchitectHandScreen.class, game.minecraft().gui.screen(), log());
        game.perform("close");
        assertNull(game.minecraft().gui.screen(), log());
    }

    /** The skip key during the solar ritual's camera sends the skip for that scene to the server. */
    @Test
    void skipKeySendsItsPacket() {
        game.player().getInventory().clearContent();
        game.perform("/give @s scorchedarchitect:handheld_solar_system");
        game.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        game.perform("use");
        assertTrue(CinematicCamera.active(), log());
        int before = NetworkRegistry.receivedByServer().size();
        // The ritual lasts while use is held; letting go would end it before the key is read.
        game.minecraft().options.keyUse.setDown(true);
        game.perform("key skip_cinematic");
        game.tick(1);
        game.minecraft().options.keyUse.setDown(false);
        List<CustomPacketPayload> sent = NetworkRegistry.receivedByServer();
        assertTrue(sent.subList(before, sent.size()).stream().anyMatch(p -> p.toString().contains("SkipCinematicPacket")),
                sent.toString());
        assertFalse(CinematicCamera.active());
    }
}
