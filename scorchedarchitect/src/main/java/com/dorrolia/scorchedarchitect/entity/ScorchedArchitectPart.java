/*
 * Hitbox entity for one body part of the boss; it syncs no data, is never saved by itself, and
 * passes every hit to the parent's hurtPart together with the part it stands for. Its size is
 * fixed at construction, except for the core, which grows to 4.6 by 4.6 while the parent reports
 * the core open. It can be targeted only while its part is unbroken and the finale phase isn't
 * showing; the core is also untargetable during the eclipse-lock attack. The save hooks write and
 * read an empty CompoundTag through TagSnapshot.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

/** Hitbox for one part of the boss; damage is forwarded to the parent. */
public final class ScorchedArchitectPart extends PartEntity<ScorchedArchitectEntity> {
    private final Part part;
    private final EntityDimensions size;

    public ScorchedArchitectPart(ScorchedArchitectEntity parent, Part part, float width, float height) {
        super(parent);
        this.part = part;
        this.size = EntityDimensions.scalable(width, height);
        // Called after size is assigned so the entity picks up this part's dimensions.
        refreshDimensions();
    }

    public Part part() {
        return part;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput value) {
        readAdditionalSaveData(TagSnapshot.read(value));
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput value) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(value, tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override public EntityDimensions getDimensions(Pose pose) {
        if (this.part == Part.CORE && this.getParent().coreIsOpen()) {
            return EntityDimensions.scalable(4.6F, 4.6F);
        }
        // size is null until the constructor assigns it, so any earlier call gets a 1 by 1 box.
        return size == null ? EntityDimensions.scalable(1.0F, 1.0F) : size;
    }
    @Override public boolean isPickable() {
        return (part != Part.CORE || getParent().attack() != Attack.ECLIPSE_LOCK)
            && !getParent().isPartBroken(part) && !getParent().visualPhase().finale();
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return getParent().hurtPart(part, source, amount);
    }
    /**
     * Treats the parent as the same entity, so an identity check against the boss also matches its
     * parts.
     */
    @Override public boolean is(Entity entity) { return this == entity || getParent() == entity; }
    @Override public boolean shouldBeSaved() { return false; }
}
