// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor, written from the mod's callers.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

/** Fills a level render state with the states of the level's entities. */
public class LevelExtractor {
    private final Minecraft minecraft;

    public LevelExtractor(Minecraft minecraft) { this.minecraft = minecraft; }

    public void extractEntities(ClientLevel level, LevelRenderState output, float partialTick) {
        output.entityRenderStates.clear();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson()) continue;
            if (!dispatcher.renderers().containsKey(entity.getType())) continue;
            output.entityRenderStates.add(dispatcher.extractEntity(entity, partialTick));
        }
        output.lastEntityRenderStateCount = output.entityRenderStates.size();
        output.worldPartialTicks = partialTick;
    }
}
