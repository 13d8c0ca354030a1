// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    /** Keeps each layer definition by its location. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public RegisterLayerDefinitions() {}

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            layers.put(location, definition);
            net.minecraft.client.Minecraft.getInstance().getEntityModels().register(location, definition);
        }
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() { return Collections.unmodifiableMap(layers); }

    }

    /** Keeps the entity renderers by entity type and the block entity renderers by block entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

        public RegisterRenderers() {}

        /**
         * NeoForge only records the provider for building renderers on the next resource reload;
         * this stub also hands it to the client's render dispatcher at once.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entityRenderers.put(type, provider);
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.getEntityRenderDispatcher().registerProvider(type, provider, mc::entityRendererContext);
        }
        /**
         * Block entity renderers are likewise handed to the client at once, not only recorded for
         * the next reload as in NeoForge.
         */
        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            blockEntityRenderers.put(type, provider);
            net.minecraft.client.Minecraft.getInstance().blockEntityRenderers().registerProvider(type, provider);
        }
        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() { return Collections.unmodifiableMap(entityRenderers); }
        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
            return Collections.unmodifiableMap(blockEntityRenderers);
        }

    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> renderers;
        private final net.minecraft.client.renderer.entity.EntityRendererProvider.Context context;

        public AddLayers(Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> renderers,
                         net.minecraft.client.renderer.entity.EntityRendererProvider.Context context) {
            this.renderers = renderers;
            this.context = context;
        }
        public net.minecraft.client.renderer.entity.EntityRenderer<?, ?> getRenderer(EntityType<?> type) { return renderers.get(type); }
        public net.minecraft.client.renderer.entity.EntityRendererProvider.Context getContext() { return context; }
    }
}
