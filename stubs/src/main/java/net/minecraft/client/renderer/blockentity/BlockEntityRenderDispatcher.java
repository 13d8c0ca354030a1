// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/** Block entity renderers by type, made from their providers the first time they are needed. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Supplier<BlockEntityRendererProvider.Context> context;

    public BlockEntityRenderDispatcher(Supplier<BlockEntityRendererProvider.Context> context) { this.context = context; }

    public void registerProvider(BlockEntityType<?> type, BlockEntityRendererProvider<?, ?> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E, ?> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null && providers.containsKey(type)) {
            renderer = providers.get(type).create(context.get());
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E, ?>) renderer;
    }

    /** Extracts the block entity's state and submits it, placed relative to the camera; false when it has no renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean submit(BlockEntity blockEntity, float partialTick, Vec3 camera, CameraRenderState cameraState, PoseStack pose,
                          SubmitNodeCollector collector) {
        BlockEntityRenderer renderer = getRenderer(blockEntity);
        if (renderer == null || !renderer.shouldRender(blockEntity, camera)) return false;
        BlockEntityRenderState state = renderer.createRenderState();
        // No crumbling overlay is passed, so breakProgress is always null here, while Minecraft
        // passes the block's break progress when the block is being broken.
        renderer.extractRenderState(blockEntity, state, partialTick, camera, null);
        pose.pushPose();
        pose.translate(state.blockPos.getX() - camera.x, state.blockPos.getY() - camera.y, state.blockPos.getZ() - camera.z);
        renderer.submit(state, pose, collector, cameraState);
        pose.popPose();
        return true;
    }
}
