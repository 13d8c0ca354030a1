/*
 * Base for world saved data that is stored as one CompoundTag. Subclasses write themselves through
 * save, and type builds the registration that creates, loads and saves them.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public abstract class PortSavedData extends SavedData {
    public abstract CompoundTag save(CompoundTag target);

    public static <T extends PortSavedData> SavedDataType<T> type(String id, Supplier<T> factory, Function<CompoundTag, T> reader) {
        // The id is placed in the default namespace. Decoding passes the stored tag to reader, and
        // encoding calls save on a fresh empty tag.
        return new SavedDataType<>(Identifier.withDefaultNamespace(id), factory,
                CompoundTag.CODEC.xmap(reader, data -> data.save(new CompoundTag())), null);
    }
}
