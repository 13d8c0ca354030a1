/*
 * Gives every LivingEntityRenderState an extra PortActorFrame slot through the
 * PortActorFrameAccess getter and setter. Other code can then cast a render state to that
 * interface to store a frame or read it back.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.PortActorFrame;
import com.dorrolia.scorchedarchitect.client.PortActorFrameAccess;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Attaches a frame slot to each living entity render state. */
@Mixin(LivingEntityRenderState.class)
public abstract class ActorFrameStateMixin implements PortActorFrameAccess {
    /**
     * Null until a caller stores a frame. Nothing in this mixin clears it.
     */
    @Unique private PortActorFrame architect$frame;

    @Override public PortActorFrame architect$frame() { return architect$frame; }
    @Override public void architect$frame(PortActorFrame value) { architect$frame = value; }
}
