// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor, written from the mod's callers.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Fills a level render state with the states of the level's entities. */
public class LevelExtractor {
    private final Minecraft minecraft;

    public LevelExtractor(Minecraft minecraft) { this.minecraft = minecraft; }

    public void extractEntities(ClientLevel level, LevelRenderState output, float partialTick) {
        var camera = minecraft.gameRenderer.mainCamera();
        minecraft.getDeltaTracker().setPartialTick(partialTick);
        extractVisibleEntities(camera, camera.getCullFrustum(), minecraft.getDeltaTracker(), output);
    }

    private EntityRenderState extractEntity(Entity entity, float partialTick) {
        return minecraft.getEntityRenderDispatcher().extractEntity(entity, partialTick);
    }

    private void extractVisibleEntities(net.minecraft.client.Camera camera, net.minecraft.client.renderer.culling.Frustum frustum,
                                        net.minecraft.client.DeltaTracker delta, LevelRenderState output) {
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        output.entityRenderStates.clear();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        if (minecraft.level == null) return;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == camera.entity() && !camera.isDetached()) continue;
            // The local player is drawn only from its own camera, as the game's level renderer does.
            if (entity instanceof net.minecraft.client.player.LocalPlayer && entity != camera.entity()) continue;
            // Types with no renderer here are skipped, whereas in the game every entity type has
            // one.
            if (!dispatcher.renderers().containsKey(entity.getType())) continue;
            Vec3 at = camera.position();
            if (!dispatcher.shouldRender(entity, frustum, at.x, at.y, at.z, partialTick)) continue;
            output.entityRenderStates.add(extractEntity(entity, partialTick));
        }
        output.lastEntityRenderStateCount = output.entityRenderStates.size();
        output.worldPartialTicks = partialTick;
    }
}
