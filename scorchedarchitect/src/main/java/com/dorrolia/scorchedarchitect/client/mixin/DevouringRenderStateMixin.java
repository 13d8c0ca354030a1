/*
 * Adds a devouring-frame slot to every entity render state, so the PortDevouringFrame.Access cast
 * used by the dispatcher hooks works on any state.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.PortDevouringFrame;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class DevouringRenderStateMixin implements PortDevouringFrame.Access {
    /**
     * Starts as null, which readers treat as vanilla rendering.
     */
    @Unique private PortDevouringFrame architect$devouring;

    @Override
    public PortDevouringFrame architect$devouring() {
        return architect$devouring;
    }

    @Override
    public void architect$devouring(PortDevouringFrame value) {
        architect$devouring = value;
    }
}
