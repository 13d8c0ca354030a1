/*
 * Client entry points for settings packets: open shows ArchitectSettingsScreen over the current
 * screen, and accept passes a received snapshot to that screen.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.network.SettingsSnapshotPacket;

import net.minecraft.client.Minecraft;

public final class ClientSettingsPackets {
    private ClientSettingsPackets() { }

    public static void open() { Minecraft mc = Minecraft.getInstance(); mc.gui.setScreen(new ArchitectSettingsScreen(mc.gui.screen())); }
    public static void accept(SettingsSnapshotPacket packet) { ArchitectSettingsScreen.receive(packet); }
}
