/*
 * Lets client code call a texture shard's non-public texture lookup, which returns an Optional
 * that may hold no location.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface CinematicTextureAccess {

    /**
     * The mixin prefix avoids clashing with members of the target class.
     */
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> architect$textureLocation();
}
