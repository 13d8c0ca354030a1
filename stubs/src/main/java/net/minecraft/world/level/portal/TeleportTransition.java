// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition, written from the mod's callers.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where an entity goes when it changes place or level, and what runs after it arrives. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 boolean missingRespawnBlock, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {};
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
        if (entity.level() instanceof ServerLevel level)
            level.getChunkSource().getChunk((int) Math.floor(entity.getX()) >> 4, (int) Math.floor(entity.getZ()) >> 4,
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
    };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, PostTeleportTransition post) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, post);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
