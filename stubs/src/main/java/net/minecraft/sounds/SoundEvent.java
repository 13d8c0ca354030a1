// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent, written from the mod's callers.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;
    private final Optional<Float> fixedRange;

    private SoundEvent(Identifier location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(Identifier id, float range) { return new SoundEvent(id, Optional.of(range)); }

    public Identifier location() { return location; }
    public Optional<Float> fixedRange() { return fixedRange; }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
