/*
 * Adds entries to the shader loader's block-state material map after createBlockStateIdMap has
 * built it. It writes into the returned map in place and does not replace the map.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.WorldContent;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping",
        remap = false)
public abstract class OculusDrySandMixin {
    // Gives every black sand state the shader material id 31998.
    @Inject(method = "createBlockStateIdMap", at = @At("RETURN"), remap = false)
    private static void architect$drySand(
            CallbackInfoReturnable<Object2IntMap<BlockState>> ci) {
        DeferredHolder<Block, Block> block = WorldContent.BLACK_SAND;
        // isBound skips the change when the registry entry is not yet filled; a null map is also
        // left alone.
        if (block.isBound() && ci.getReturnValue() != null)
            for (BlockState state : block.get().getStateDefinition().getPossibleStates())
                ci.getReturnValue().put(state, 31998);
    }
}
