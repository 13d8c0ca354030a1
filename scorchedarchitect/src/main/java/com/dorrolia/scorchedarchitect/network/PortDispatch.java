/*
 * Provides two helpers shared by the packet handlers: running a task only on one dist, and
 * resolving the sending ServerPlayer.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PortDispatch {
	private PortDispatch() {}

	public static void runOn(Dist dist, Supplier<Runnable> task) {
		// The Runnable is taken from the supplier only when the dist matches, so code in the inner
		// lambda is never reached on the other dist.
		if (FMLEnvironment.getDist() == dist) task.get().run();
	}

	public static ServerPlayer sender(IPayloadContext context) {
		// Returns null for any player that is not a ServerPlayer, including none at all. Every
		// handler here checks for null before acting.
		return context.player() instanceof ServerPlayer player ? player : null;
	}
}
