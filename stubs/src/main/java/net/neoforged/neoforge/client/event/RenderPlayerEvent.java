// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderPlayerEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderPlayerEvent extends Event {
    private final AvatarRenderState renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;

    protected RenderPlayerEvent(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        this.renderState = state; this.poseStack = poseStack; this.collector = collector;
    }

    public AvatarRenderState getRenderState() { return renderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }

    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) { super(state, poseStack, collector); }
    }
    public static class Post extends RenderPlayerEvent {
        public Post(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) { super(state, poseStack, collector); }
    }
}
