// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance, written from the mod's callers.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** An effect on an entity: how strong, for how long, and how it shows. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    /** A weaker but longer instance of the same effect, put back when this one runs out. */
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Takes the stronger or longer of the two; true when something changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance older = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = older;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) hiddenEffect = new MobEffectInstance(other);
            else hiddenEffect.update(other);
        }
        // The game takes the other's ambient flag only when something else changed or when the
        // other clears it, while this stub copies it whenever it differs.
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    /** One server tick: applies the effect when due and counts down; false once it is over. */
    public boolean tickServer(LivingEntity entity) {
        if (duration == 0) return false;
        MobEffect e = effect.value();
        // For an infinite effect the game passes the entity's tick count here instead of the
        // duration, so interval checks still advance; this stub passes -1 every tick.
        if (entity.level() instanceof ServerLevel server && e.shouldApplyEffectTickThisTick(duration, amplifier)
                && !e.applyEffectTick(server, entity, amplifier)) return false;
        tickDownDuration();
        if (duration == 0 && hiddenEffect != null) {
            duration = hiddenEffect.duration;
            amplifier = hiddenEffect.amplifier;
            ambient = hiddenEffect.ambient;
            visible = hiddenEffect.visible;
            showIcon = hiddenEffect.showIcon;
            hiddenEffect = hiddenEffect.hiddenEffect;
        }
        return duration != 0;
    }

    private void tickDownDuration() {
        if (hiddenEffect != null) hiddenEffect.tickDownDuration();
        if (!isInfiniteDuration()) duration--;
    }

    /**
     * The game's order also weighs ambient, infinite duration and colour, while this stub sorts by
     * duration alone, so an infinite instance comes first.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }
    @Override public String toString() { return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration; }

    public Holder<MobEffect> m_19544_() { return getEffect(); }
    public int m_19557_() { return getDuration(); }
    public int m_19564_() { return getAmplifier(); }
    public boolean m_267577_() { return isInfiniteDuration(); }
}
