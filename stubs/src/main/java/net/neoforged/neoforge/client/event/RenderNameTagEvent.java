// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderNameTagEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderNameTagEvent extends Event {
    private final EntityRenderState state;
    private final Component content;

    protected RenderNameTagEvent(EntityRenderState state, Component content) { this.state = state; this.content = content; }

    public EntityRenderState getEntityRenderState() { return state; }
    public Component getContent() { return content; }

    public static class DoRender extends RenderNameTagEvent implements ICancellableEvent {
        private final PoseStack poseStack;
        private final SubmitNodeCollector collector;

        public DoRender(EntityRenderState state, Component content, PoseStack poseStack, SubmitNodeCollector collector) {
            super(state, content);
            this.poseStack = poseStack; this.collector = collector;
        }

        public PoseStack getPoseStack() { return poseStack; }
        public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
    }
}
