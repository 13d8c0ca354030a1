// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable, written from the mod's callers.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

/** Where an item is worn, the sound of putting it on and its look. */
public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId) {
    public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

    public static class Builder {
        private final EquipmentSlot slot;
        private Holder<SoundEvent> equipSound;
        private Optional<ResourceKey<EquipmentAsset>> asset = Optional.empty();
        Builder(EquipmentSlot slot) { this.slot = slot; }
        public Builder setEquipSound(Holder<SoundEvent> sound) { equipSound = sound; return this; }
        public Builder setAsset(ResourceKey<EquipmentAsset> asset) { this.asset = Optional.ofNullable(asset); return this; }
        public Equippable build() { return new Equippable(slot, equipSound, asset); }
    }
}
