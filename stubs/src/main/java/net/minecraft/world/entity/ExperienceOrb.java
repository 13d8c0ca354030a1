// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience lying in the level. */
public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE = EntityTypes.EXPERIENCE_ORB;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(TYPE, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }

    /** Puts orbs worth the amount into the level at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int part = Math.min(amount, 2477);
            amount -= part;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, part));
        }
    }
}
