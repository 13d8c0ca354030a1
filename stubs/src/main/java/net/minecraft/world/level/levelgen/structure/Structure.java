// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

/** A structure type, registered under Registries.STRUCTURE. */
public abstract class Structure {
}
