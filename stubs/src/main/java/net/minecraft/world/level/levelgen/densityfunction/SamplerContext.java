// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext, written from the mod's callers.
package net.minecraft.world.level.levelgen.densityfunction;

public interface SamplerContext {
}
