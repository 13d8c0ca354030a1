/*
 * Adds per-instance caches to MultiPart that fill only when the model's state definition is owned
 * by a StarwirePiece. getMaterials returns the recorded texture collection while the
 * missing-texture set passed in is the same object that was recorded. That set is held weakly so
 * it can still be collected. bake returns the remembered model whenever the rotation is X0_Y0,
 * ignoring the bakery, the sprite function and the id. Each cache is filled only by a RETURN hook,
 * so the first call on an instance always computes normally and later matching calls reuse its
 * result.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.datafixers.util.Pair;
import com.dorrolia.scorchedarchitect.world.StarwirePiece;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For Starwire multipart models, reuse the texture set gathered for the same
 * missing-texture collector and the model baked with the identity rotation.
 */
@Mixin(MultiPart.class)
public abstract class StarwireMultipartMixin {
    /**
     * Supplies the owner block that decides whether this model is a Starwire one.
     */
    @Shadow @Final private StateDefinition<Block, BlockState> definition;

    /**
     * A weak reference to the set passed as missing on the recorded call; it is compared by
     * identity, not by contents.
     */
    @Unique private WeakReference<Set<?>> architect$collector;
    /**
     * The collection returned for that collector, which is served back unchanged.
     */
    @Unique private Collection<Material> architect$textureSet;
    /**
     * Volatile, so a model stored by one thread is visible to others. There is no locking, so
     * concurrent first bakes may each compute and store a model.
     */
    @Unique private volatile BakedModel architect$identityModel;

    @Inject(method = "getMaterials", at = @At("HEAD"), cancellable = true)
    private void architect$reuseMaterials(
            Function<ResourceLocation, UnbakedModel> lookup,
            Set<Pair<String, String>> missing,
            CallbackInfoReturnable<Collection<Material>> ci) {
        // A cleared weak reference returns null, so it stops matching any non-null set passed
        // afterwards, and the materials are gathered again.
        if (architect$collector != null && architect$collector.get() == missing
                && architect$textureSet != null) {
            ci.setReturnValue(architect$textureSet);
        }
    }

    @Inject(method = "getMaterials", at = @At("RETURN"))
    private void architect$rememberMaterials(
            Function<ResourceLocation, UnbakedModel> lookup,
            Set<Pair<String, String>> missing,
            CallbackInfoReturnable<Collection<Material>> ci) {
        // Only Starwire-owned models record their materials; other MultiPart instances keep null
        // fields and never short-circuit.
        if (definition.getOwner() instanceof StarwirePiece) {
            architect$textureSet = ci.getReturnValue();
            // The reference is replaced only when the collector changes, so repeated calls with
            // the same set keep one WeakReference.
            if (architect$collector == null || architect$collector.get() != missing) {
                architect$collector = new WeakReference<>(missing);
            }
        }
    }

    @Inject(method = "bake",
            at = @At("HEAD"),
            cancellable = true)
    private void architect$reuse(ModelBakery bakery,
                                 Function<Material, TextureAtlasSprite> sprites,
                                 ModelState rotation,
                                 ResourceLocation id,
                                 CallbackInfoReturnable<BakedModel> ci) {
        // Identity comparison means only the X0_Y0 constant can hit the cache; every other
        // rotation is baked afresh.
        if (rotation == BlockModelRotation.X0_Y0 && architect$identityModel != null) {
            ci.setReturnValue(architect$identityModel);
        }
    }

    @Inject(method = "bake", at = @At("RETURN"))
    private void architect$remember(ModelBakery bakery,
                                    Function<Material, TextureAtlasSprite> sprites,
                                    ModelState rotation,
                                    ResourceLocation id,
                                    CallbackInfoReturnable<BakedModel> ci) {
        // Models baked for other rotations are never stored, so the cache only ever holds the
        // X0_Y0 result.
        if (rotation == BlockModelRotation.X0_Y0
                && definition.getOwner() instanceof StarwirePiece) {
            architect$identityModel = ci.getReturnValue();
        }
    }
}
