/*
 * Rewrites the local map that getMusicDiscs stores before the method goes on to use it. The map is
 * copied, the mod's final discs are removed by value, and every disc in MusicDiscs.items is added,
 * keyed by its m_43051_ sound.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.MusicDiscs;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.RecordItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Drop the final discs from Sophisticated Backpacks' record pool and add the mod's own discs. */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.EntityBackpackAdditionHandler", remap = false)
public abstract class BackpackRecordPoolMixin {
    @ModifyVariable(method = "getMusicDiscs", at = @At("STORE"), ordinal = 0, require = 0, remap = false)
    private static Map<SoundEvent, RecordItem> architect$backpackRecords(Map<SoundEvent, RecordItem> vanillaRecords) {
        // A fresh LinkedHashMap keeps the source map's order and leaves the stored map itself
        // untouched. A null source yields a map that holds only the mod's discs.
        Map<SoundEvent, RecordItem> eligible = new LinkedHashMap<>();
        if (vanillaRecords != null) eligible.putAll(vanillaRecords);
        eligible.values().removeAll(MusicDiscs.finalItems());
        // A put replaces any earlier entry with the same sound key. Each item must be a
        // RecordItem, or the cast throws.
        for (Item item : MusicDiscs.items()) eligible.put(((RecordItem) item).m_43051_(), (RecordItem) item);
        return eligible;
    }
}
