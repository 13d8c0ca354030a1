// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager, written from the mod's callers.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The villager under its older package name. */
public class Villager extends net.minecraft.world.entity.npc.villager.Villager {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
}
