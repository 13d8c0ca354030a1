/*
 * Overrides getEntityCollisions on every Level so that entity collisions come from
 * CorpseCollisions.refined. The helper is built from this level on the first call and kept for
 * later calls.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.entity.CorpseCollisions;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Level.class)
public abstract class CorpseCollisionMixin implements EntityGetter {
	@Unique private CorpseCollisions architect$corpseCollisions;

	@Override
	public List<VoxelShape> getEntityCollisions(Entity actor, AABB area) {
		if (architect$corpseCollisions == null) architect$corpseCollisions = new CorpseCollisions(this);
		return architect$corpseCollisions.refined(actor, area);
	}
}
