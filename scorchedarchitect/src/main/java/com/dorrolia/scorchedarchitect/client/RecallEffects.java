/*
 * Keeps one client-side RecallDisplayEntity per victim UUID, adding it to the current level and
 * updating it from RecallPackets. Packets are ignored when there is no level, when they fail
 * sane(), or when they name another dimension. A packet that starts earlier than the current one
 * for that victim is also ignored. Stop packets discard the entity, and at most 12 are kept. tick
 * drops stale entries and clear discards all of them.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.entity.RecallDisplayEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.network.RecallPacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class RecallEffects {
    /**
     * Insertion-ordered, so the first key is the oldest entry and is the one evicted when the cap
     * is reached.
     */
    private static final Map<UUID, RecallDisplayEntity> ACTIVE = new LinkedHashMap<>();
    private static int nextId = -1_800_000_000;

    private RecallEffects() {}

    public static void accept(RecallPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !packet.sane() || !level.dimension().identifier().equals(packet.dimension()))
            return;
        var old = ACTIVE.get(packet.victim());
        // A packet with an earlier start than the current one is ignored, so an outdated stop or
        // update cannot replace a newer recall; an equal start is accepted.
        if (old != null && old.packet() != null && old.packet().start() > packet.start()) return;
        if (packet.stop()) {
            if (old != null) { old.discard(); ACTIVE.remove(packet.victim()); }
            return;
        }
        // An entity that was removed or belongs to another level is discarded and rebuilt rather
        // than updated.
        if (old != null && (old.isRemoved() || old.level() != level)) {
            old.discard(); ACTIVE.remove(packet.victim()); old = null;
        }
        if (old == null) {
            // At 12 entries the earliest-inserted one is removed from the map and discarded before
            // a new one is added.
            if (ACTIVE.size() >= 12) ACTIVE.remove(ACTIVE.keySet().iterator().next()).discard();
            old = new RecallDisplayEntity(EntityRegistry.RECALL_DISPLAY.get(), level);
            old.update(packet);
            // Client-only IDs from a negative range, skipping any already in use.
            while (level.getEntity(nextId) != null) nextId++;
            old.setId(nextId++);
            level.addEntity(old);
            ACTIVE.put(packet.victim(), old);
        } else old.update(packet);
    }

    public static void tick() {
        var level = Minecraft.getInstance().level;
        // Entities from a different level are discarded here; already-removed ones are only
        // dropped from the map.
        ACTIVE.values().removeIf(entity -> {
            if (entity.level() != level) { entity.discard(); return true; }
            return entity.isRemoved();
        });
    }

    public static void clear() {
        for (var entity : ACTIVE.values()) entity.discard();
        ACTIVE.clear();
    }

    public static void render(PortWorldFrame event) {}
}
