// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt, written for the host's TNT.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Lit TNT: it falls, counts its fuse down (80 ticks unless set), then explodes with strength 4. */
public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityTypes.TNT, level);
        setPos(x, y, z);
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        setOldPos();
        this.owner = owner;
    }

    public int getFuse() { return fuse; }
    public void setFuse(int fuse) { this.fuse = fuse; }
    public LivingEntity getOwner() { return owner; }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        // Unlike Minecraft, the burning fuse gives no smoke particles and no water push while it
        // counts down.
        if (--fuse <= 0) {
            discard();
            if (level() instanceof ServerLevel server) server.explode(this, getX(), getY(0.0625), getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putShort("fuse", (short) fuse); }
    @Override protected void readAdditionalSaveData(ValueInput input) { fuse = input.getShortOr("fuse", (short) 80); }
}
