// Stand-in for Minecraft's net.minecraft.world.level.material.FogType, written from the mod's callers.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
