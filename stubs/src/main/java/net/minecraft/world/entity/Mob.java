// Stand-in for Minecraft's net.minecraft.world.entity.Mob, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A living entity with goals, a target, navigation and look/jump controls. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final LookControl lookControl;
    protected final JumpControl jumpControl;
    protected final PathNavigation navigation;
    private LivingEntity target;
    private boolean noAi, persistenceRequired, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = new PathNavigation(this, level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}

    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public PathNavigation getNavigation() { return navigation; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    /**
     * Always false here, as the stub keeps no leash holder; Minecraft's Mob reports true while a
     * leash holder is attached.
     */
    public boolean isLeashed() { return false; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distance) { return true; }
    public int getMaxHeadYRot() { return 75; }

    @Override
    public void aiStep() {
        if (!noAi && level() instanceof ServerLevel) serverAiStep();
        super.aiStep();
    }

    /** A mob without AI doesn't move on its own (no gravity, no drift). */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (!noAi) super.travel(input);
    }

    /** Runs the goals, then navigation, look and jump controls. */
    protected void serverAiStep() {
        // No sensing update, customServerAiStep or move control tick runs here, unlike Minecraft's
        // Mob.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only these two flags are saved and read back, while Minecraft's Mob also stores
        // equipment, drop chances, leash and loot table data.
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }

    // SRG names used by older callers.
    public void m_21557_(boolean noAi) { setNoAi(noAi); }
    public boolean m_21525_() { return isNoAi(); }
    public LivingEntity m_5448_() { return getTarget(); }
    public void m_6710_(LivingEntity target) { setTarget(target); }
    public void m_21530_() { setPersistenceRequired(); }
    public boolean m_6785_(double distance) { return removeWhenFarAway(distance); }
}
