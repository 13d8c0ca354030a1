// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cow, written from the mod's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cow extends PathfinderMob {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }
}
