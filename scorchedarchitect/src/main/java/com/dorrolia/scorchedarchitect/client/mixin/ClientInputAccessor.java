/*
 * Provides a setter for ClientInput's moveVector field, so callers can overwrite the movement
 * input vector.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccessor {
	@Accessor("moveVector")
	void architect$moveVector(Vec2 moveVector);
}
