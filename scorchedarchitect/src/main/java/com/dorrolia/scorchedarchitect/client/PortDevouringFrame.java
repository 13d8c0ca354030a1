package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Devouring state captured for an entity on the main thread.
 *
 * @param transform pose applied by the devouring effect at the entity origin
 */
public record PortDevouringFrame(boolean affected, boolean deferred, Matrix4fc transform) {

	public interface Access {
		PortDevouringFrame architect$devouring();
		void architect$devouring(PortDevouringFrame frame);
	}

	public static PortDevouringFrame capture(net.minecraft.world.entity.Entity entity, float partialTick) {
		boolean affected = DevouringEntities.affects(entity);
		boolean deferred = DevouringScene.replaceEntity(entity);
		// Returns null when the entity is neither affected nor deferred.
		if (!affected && !deferred) return null;
		var pose = new PoseStack();
		// The origin is given as zero, so the transform is relative to the entity. The matrix is
		// copied before after() is called on the pose.
		DevouringEntities.before(entity, 0, 0, 0, partialTick, pose);
		Matrix4f transform = new Matrix4f(pose.last().pose());
		DevouringEntities.after(entity, pose);
		return new PortDevouringFrame(affected, deferred, transform);
	}
}
