package com.dorrolia.scorchedarchitect.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.client.ArchitectSettingsScreen;

import host.Game;
import host.Launcher;
import host.ModLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings job crosses the wire both ways through the payload codecs ArchitectNetwork builds. */
class ArchitectNetworkTest {
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }).load();
        game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }),
                new PrintStream(OutputStream.nullOutputStream()), Files.createTempDirectory("architect-network"));
        game.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** /architect settings sends OpenSettingsPacket; the server tab asks for the rules and the snapshot comes back. */
    @Test
    void settingsScreenOpensAndLoadsServerRules() {
        int before = NetworkRegistry.receivedByServer().size();
        int printed = game.lines().size();
        game.perform("/architect settings");
        assertInstanceOf(ArchitectSettingsScreen.class, game.minecraft().gui.screen());
        game.perform("click 2");
        List<CustomPacketPayload> sent = NetworkRegistry.receivedByServer();
        assertTrue(sent.subList(before, sent.size()).stream().anyMatch(p -> p.toString().contains("SettingsRequestPacket[id=")),
                sent.toString());
        List<String> shown = game.lines().subList(printed, game.lines().size());
        assertTrue(shown.stream().anyMatch(l -> l.contains("Server rules loaded.")), String.join("\n", shown));
        game.perform("close");
    }
}
