// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Holds only these five objects, while the game's context also carries others such as the
     * equipment assets and the texture manager.
     */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final EntityModelSet modelSet;
        private final ItemModelResolver itemModelResolver;
        private final Font font;
        private final ResourceManager resourceManager;

        public Context(EntityRenderDispatcher dispatcher, EntityModelSet modelSet, ItemModelResolver itemModelResolver, Font font,
                       ResourceManager resourceManager) {
            this.dispatcher = dispatcher; this.modelSet = modelSet; this.itemModelResolver = itemModelResolver;
            this.font = font; this.resourceManager = resourceManager;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }
        public EntityModelSet getModelSet() { return modelSet; }
        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
        public Font getFont() { return font; }
        public ResourceManager getResourceManager() { return resourceManager; }
        public ModelPart bakeLayer(ModelLayerLocation location) { return modelSet.bakeLayer(location); }
    }
}
