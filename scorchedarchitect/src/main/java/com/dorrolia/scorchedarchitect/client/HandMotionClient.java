/*
 * Smooths the movement of entities that the server reports as held by a hand. accept creates or
 * refreshes one track per entity id, marks the entity with a HandClientHeld flag and turns off its
 * gravity. tick eases each entity toward its latest target and drops stale tracks, writing back
 * the gravity flag that was saved when the track was created. Both methods empty the table when
 * the client level object changes.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.network.HandMotionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HandMotionClient {
    private static final class Track {
        UUID uuid, holder; Vec3 from, to; int step; long received; boolean gravity;
        Track(UUID uuid, Vec3 point, boolean gravity) { this.uuid=uuid; to=point; from=point; this.gravity=gravity; }
    }
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static Object world;

    public static void accept(HandMotionPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return; if (world != mc.level) { TRACKS.clear(); world = mc.level; }
        Entity entity = mc.level.getEntity(packet.entity());
        if (entity == null || !entity.getUUID().equals(packet.uuid())) return;
        if (!packet.active()) { Track old=TRACKS.remove(packet.entity()); entity.getPersistentData().remove("HandClientHeld"); if (old!=null) entity.setNoGravity(old.gravity); return; }
        // computeIfAbsent saves the no-gravity flag only on the first packet, so later packets
        // cannot capture the value that this method itself sets below.
        Track track = TRACKS.computeIfAbsent(packet.entity(), k -> new Track(packet.uuid(), entity.position(), entity.isNoGravity()));
        track.holder=packet.holder(); track.from=entity.position(); track.to=new Vec3(packet.x(), packet.y(), packet.z()); track.step=0; track.received=mc.level.getGameTime();
        entity.getPersistentData().putBoolean("HandClientHeld", true); entity.setNoGravity(true);
    }

    public static void tick() {
        HandRemoteStorageClient.tick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || world != mc.level) { TRACKS.clear(); world = mc.level; return; }
        if (mc.isPaused()) return;
        TRACKS.entrySet().removeIf(entry -> {
            Track track = entry.getValue();
            Entity entity = mc.level.getEntity(entry.getKey());
            // A track ends when its entity is gone, the id now belongs to a different UUID, or no
            // packet has arrived for more than 8 game ticks.
            if (entity == null || !entity.getUUID().equals(track.uuid) || mc.level.getGameTime() - track.received > 8L) {
                if (entity != null) { entity.getPersistentData().remove("HandClientHeld"); entity.setNoGravity(track.gravity); }
                return true;
            }
            Vec3 previous = entity.position();
            // Step 1 gives alpha 0.5 and step 2 onward gives 1.0, so the entity reaches each
            // packet target two ticks after the packet arrives. Setting xo, yo and zo to the
            // pre-move position makes rendering interpolate from there.
            double alpha = Math.min(1.0D, ++track.step / 2.0D);
            Vec3 next = track.from.lerp(track.to, alpha);
            entity.xo = previous.x; entity.yo = previous.y; entity.zo = previous.z;
            entity.setPos(next); entity.setDeltaMovement(Vec3.ZERO); return false;
        });
    }
    /**
     * True when any track updated within the last 8 ticks names the local player as its holder.
     */
    public static boolean holding() { Minecraft mc=Minecraft.getInstance(); return mc.player != null && mc.level != null && world == mc.level && TRACKS.values().stream().anyMatch(t -> mc.player.getUUID().equals(t.holder) && mc.level.getGameTime() - t.received <= 8L); }
    private HandMotionClient() {}
}
