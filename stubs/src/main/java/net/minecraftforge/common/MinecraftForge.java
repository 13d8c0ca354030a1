// Stand-in for Forge's net.minecraftforge.common.MinecraftForge, written from the mod's callers.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge's game bus. This host has one game bus, NeoForge.EVENT_BUS: listeners registered here are
 * joined to it, each for the NeoForge event its Forge event stands for (see ForgeBusBridge).
 */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new ForgeBusBridge();

    private MinecraftForge() {
    }
}
