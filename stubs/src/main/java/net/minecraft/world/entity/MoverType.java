// Stand-in for Minecraft's net.minecraft.world.entity.MoverType, written from the mod's callers.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
