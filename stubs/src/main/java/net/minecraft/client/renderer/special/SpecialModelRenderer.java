// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderer, written from the mod's callers.
package net.minecraft.client.renderer.special;

import java.util.function.Consumer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

/** Draws an item model in code from an argument taken from the stack. */
public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);
    void getExtents(Consumer<Vector3fc> output);
    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor);
}
