/*
 * Does all its work in the server side of the entity-inside callback; as a plain Block it has no
 * fluid behaviour of its own.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A non-flowing lava block that sets entities inside it on fire and burns them every ten ticks. */
public final class ContainedLavaBlock extends Block {
	public ContainedLavaBlock(BlockBehaviour.Properties properties) { super(properties); }
	@Override
	public void entityInside(BlockState state, Level level, BlockPos pos, Entity actor, InsideBlockEffectApplier effects, boolean precise) {
		// The period follows each entity's own tickCount, so different entities are hit on
		// different ticks; one staying inside takes 4 lava damage every 10 of its ticks and has
		// its 6-second burn refreshed each time.
		if (!level.isClientSide() && actor.tickCount % 10 == 0) {
			actor.igniteForSeconds(6.0F);
			actor.hurtOrSimulate(actor.damageSources().lava(), 4.0F);
		}
	}
}
