// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectType, written from the mod's callers.
package net.minecraft.world.entity;

public enum InsideBlockEffectType {
    FREEZE, CLEAR_FREEZE, FIRE_IGNITE, LAVA_IGNITE, EXTINGUISH
}
