package com.dorrolia.scorchedarchitect.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the live pass list of a post chain.
 */
@Mixin(PostChain.class)
public interface PostChainAccess {

    /**
     * Returns the chain's own list, so changes through it change the passes the chain runs.
     */
    @Accessor("passes")
    List<PostPass> architect$passes();
}
