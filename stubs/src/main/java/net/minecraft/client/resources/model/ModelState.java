// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelState, written from the mod's callers.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation transformation() { return Transformation.identity(); }
}
