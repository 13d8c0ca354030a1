/*
 * A reward item that floats down a scripted path before turning into an ordinary item. For its
 * first 260 ticks on the server, tick pins it to a position taken from CrownMotion at argument 480
 * plus descent, then hands control back to normal item physics. descent is saved as CrownDescent,
 * so a reloaded item resumes mid-path, and elapsed lets a caller jump to any point in the path.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.core.CrownMotion;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class RitualRewardEntity extends ItemEntity {
    private int descent;

    public RitualRewardEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        // Nothing can destroy the item.
        this.setPermanentlyInvulnerable(true);
        this.setExtendedLifetime();
    }

    // scripted descent for the first 260 ticks, then a normal item
    @Override public void tick() {
        if (!this.level().isClientSide() && this.descent < 260) {
            this.setNoGravity(true);
            // The pickup delay is reset to 20 on every scripted tick, so nobody can take the item
            // until 20 ticks after the descent ends.
            this.setPickUpDelay(20);
            // X stays at 0.5 while the curve argument runs from 480 to 739.
            this.setPos(.5, 176.0 + CrownMotion.rewardHeight(480 + this.descent), CrownMotion.rewardZ(480 + this.descent));
            this.setDeltaMovement(Vec3.ZERO);
            this.descent++;
        } else if (!this.level().isClientSide()) {
            this.setNoGravity(false);
            // The extended lifetime is renewed every tick after the descent.
            this.setExtendedLifetime();
        }
        super.tick();
    }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag target = new CompoundTag();
        addAdditionalSaveData(target);
        TagSnapshot.write(output, target);
    }
    public void addAdditionalSaveData(CompoundTag output) {
        output.putInt("CrownDescent", this.descent);
    }
    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        readAdditionalSaveData(TagSnapshot.read(input));
    }
    public void readAdditionalSaveData(CompoundTag input) {
        // Negative values clamp to 0, and a missing key starts the descent from the beginning.
        this.descent = Math.max(0, input.getIntOr("CrownDescent", 0));
    }
    public void elapsed(int value) { this.descent = Math.max(0, value); }
}
