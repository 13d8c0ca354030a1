/*
 * Holds client-side trial state: the latest progress packet for the current dimension, and the
 * local player's maze check entry read from encounter field entities.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.entity.EncounterFieldEntity;
import com.dorrolia.scorchedarchitect.network.TrialProgressPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;

public final class TrialProgress {
    /**
     * Replaced by each accepted packet and nulled by clear.
     */
    private static TrialProgressPacket current;

    public static void accept(TrialProgressPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // A packet for another dimension is ignored and the previous one is kept.
        if (mc.level != null && mc.level.dimension().identifier().equals(packet.dimension())) {
            current = packet;
        }
    }

    public static int count(ClientEncounter.Entry entry) {
        // The count applies only when both the boss UUID and the cast tick match this entry's
        // current attack; otherwise it is 0.
        return current != null && current.boss().equals(entry.packet().entityUuid())
                && current.cast() == entry.packet().attackStart()
                ? current.count() : 0;
    }

    public static void clear() {
        current = null;
    }

    /**
     * Returns the first MazeChecks entry whose PlayerId is the local player's, or an empty
     * compound so callers read defaults.
     */
    public static CompoundTag maze() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return new CompoundTag();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof EncounterFieldEntity field)) continue;
            ListTag checks = field.state().getListOrEmpty("MazeChecks");
            for (int i = 0; i < checks.size(); i++) {
                var check = checks.getCompoundOrEmpty(i);
                if (check.getIntOr("PlayerId", 0) == mc.player.getId()) return check;
            }
        }
        return new CompoundTag();
    }

    public static int mazeLayers() {
        CompoundTag maze = maze();
        // TrialMask (low six bits) is used when present; otherwise completion comes from Seals and
        // Tempered. Example: mask 0x45 becomes 0x05, which is 2 layers.
        int seals = maze.contains("TrialMask") ? maze.getIntOr("TrialMask", 0) & 0x3F
                : PyrePattern.completedSeals(maze.getIntOr("Seals", 0), maze.getIntOr("Tempered", 0));
        return Integer.bitCount(seals);
    }
}
