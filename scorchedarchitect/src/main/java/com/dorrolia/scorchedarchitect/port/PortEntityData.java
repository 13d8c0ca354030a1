/*
 * Registers a single entity data serializer that carries a CompoundTag between server and client,
 * under the "scorchedarchitect" namespace. The deferred register has to be attached to the mod
 * event bus before registration runs, or the COMPOUND holder never resolves.
 */
package com.dorrolia.scorchedarchitect.port;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Entity data serializer that synchronises a compound tag snapshot to clients. */
public final class PortEntityData {
    private PortEntityData() {}

    public static final DeferredRegister<EntityDataSerializer<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "scorchedarchitect");

    public static final DeferredHolder<EntityDataSerializer<?>, EntityDataSerializer<CompoundTag>> COMPOUND =
            TYPES.register("encounter_snapshot", () -> new EntityDataSerializer<>() {
                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, CompoundTag> codec() {
                    // Uses the stock compound tag stream codec, so the whole tag is written and
                    // read as one unit.
                    return ByteBufCodecs.COMPOUND_TAG;
                }

                @Override
                public CompoundTag copy(CompoundTag value) {
                    // Hands back a deep copy, so a tag stored in synched entity data is not
                    // changed when the caller later edits its own instance.
                    return value.copy();
                }
            });
}
