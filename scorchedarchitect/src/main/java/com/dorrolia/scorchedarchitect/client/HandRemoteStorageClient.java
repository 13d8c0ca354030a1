/*
 * Keeps one client-side copy of a block entity sent by the server, so the storage code can read it
 * through HandNativeStorage.clientSource. accept builds the copy and installs a lookup that
 * returns it only for the same level and block position. tick drops the copy when the level
 * changes, when the storage menu closes after having opened, or 100 player ticks after arrival if
 * the menu never opened.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.HandBackpackStorage;
import com.dorrolia.scorchedarchitect.item.HandNativeStorage;
import com.dorrolia.scorchedarchitect.network.HandRemoteStoragePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class HandRemoteStorageClient {
    private static BlockEntity mirror; private static Object world; private static int deadline; private static boolean bound;

    public static void accept(HandRemoteStoragePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        world = mc.level; bound = false; deadline = mc.player.tickCount + 100;
        mirror = BlockEntity.loadStatic(packet.at(), Block.stateById(packet.state()), packet.data(), mc.level.registryAccess());
        if (mirror != null) {
            mirror.setLevel(mc.level);
            HandBackpackStorage.initializeMirror(mirror);
        }
        HandNativeStorage.clientSource = (w, pos) -> w == world && mirror != null && pos.equals(mirror.getBlockPos()) ? mirror : null;
    }

    public static void tick() {
        if (mirror == null) return; Minecraft mc=Minecraft.getInstance();
        if (mc.level != world || mc.player == null) { clear(); return; }
        boolean nativeMenu=HandNativeStorage.menu(mc.player.containerMenu);
        // bound latches once a native storage menu is seen, after which the deadline no longer
        // applies and only closing the menu clears the copy.
        if (nativeMenu) bound=true; else if (bound || mc.player.tickCount > deadline) clear();
    }

    private static void clear() {
        // The lookup is replaced rather than nulled, so callers always get a function that returns
        // null.
        mirror=null; world=null; bound=false; HandNativeStorage.clientSource=(w,p)->null;
    }

    private HandRemoteStorageClient() {}
}
