/*
 * Extends the record item with a fixed length in ticks, stored at construction and returned
 * unchanged by getLengthInTicks. Comparator output, sound supplier and properties go to the parent
 * constructor.
 */
package com.dorrolia.scorchedarchitect.legacy;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.RecordItem;

/** Record item that exposes its length in ticks. */
public final class LegacyRecordItem extends RecordItem {
    private final int ticks;

    public LegacyRecordItem(int comparatorOutput, Supplier<SoundEvent> sound, Item.Properties properties, int lengthInTicks) {
        super(comparatorOutput, sound, properties);
        this.ticks = lengthInTicks;
    }

    public int getLengthInTicks() {
        return ticks;
    }
}
