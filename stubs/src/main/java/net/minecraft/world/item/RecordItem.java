// Stand-in for Minecraft's net.minecraft.world.item.RecordItem, written from the mod's callers.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/** The older music disc: a comparator signal and a sound. */
public class RecordItem extends Item {
    private final int analogOutput;
    private final Supplier<SoundEvent> sound;

    public RecordItem(int analogOutput, Supplier<SoundEvent> sound, Item.Properties properties) {
        super(properties.stacksTo(1));
        this.analogOutput = analogOutput;
        this.sound = sound;
    }
    /** Forge's record length; the plain record keeps none. */
    public int getLengthInTicks() { return 0; }
    public int m_43036_() { return getLengthInTicks(); }
    public int m_43049_() { return analogOutput; }
    public SoundEvent m_43051_() { return sound.get(); }
}
