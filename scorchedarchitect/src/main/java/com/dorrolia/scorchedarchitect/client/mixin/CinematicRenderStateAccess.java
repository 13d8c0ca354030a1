/*
 * Exposes the texture shard stored in a render type's composite state so client code can read it.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CinematicRenderStateAccess {

    /**
     * The mixin prefix keeps this accessor's name apart from the target class's own members.
     */
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard architect$texture();
}
