/*
 * Converts a GameProfile to and from NBT. write encodes it with the game's stored-profile codec
 * and merges the result into the caller's tag. read tries that codec first, and only if parsing
 * fails does it fall back to an "Id" UUID, a "Name" string and a "Properties" compound of lists.
 */
package com.dorrolia.scorchedarchitect.world;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ExtraCodecs;

public final class PortProfiles {
    private PortProfiles() {}

    public static CompoundTag write(CompoundTag target, GameProfile profile) {
        // getOrThrow turns an encoding failure into an exception, and the cast expects the codec
        // to produce a compound tag.
        Tag encoded = ExtraCodecs.STORED_GAME_PROFILE.codec().encodeStart(NbtOps.INSTANCE, profile).getOrThrow();
        return target.merge((CompoundTag) encoded);
    }

    public static GameProfile read(CompoundTag tag) {
        Optional<GameProfile> nativeProfile = ExtraCodecs.STORED_GAME_PROFILE.codec()
                .parse(NbtOps.INSTANCE, tag)
                .result();
        if (nativeProfile.isPresent()) {
            return nativeProfile.get();
        }
        // If the Id is missing or unreadable, neither layout applies and callers get null instead
        // of a profile.
        if (tag.read("Id", UUIDUtil.CODEC).isEmpty()) {
            return null;
        }
        GameProfile profile = new GameProfile(tag.read("Id", UUIDUtil.CODEC).orElseThrow(), tag.getStringOr("Name", ""));
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        ImmutableMultimap.Builder<String, Property> entries = ImmutableMultimap.builder();
        for (String key : properties.keySet()) {
            for (Tag raw : properties.getListOrEmpty(key)) {
                // Each list element is cast, so an element that is not a compound throws
                // ClassCastException. An entry with a Signature key becomes a signed property; any
                // other entry keeps only its value.
                CompoundTag entry = (CompoundTag) raw;
                entries.put(key, entry.contains("Signature")
                        ? new Property(key, entry.getStringOr("Value", ""), entry.getStringOr("Signature", ""))
                        : new Property(key, entry.getStringOr("Value", "")));
            }
        }
        return new GameProfile(profile.id(), profile.name(), new PropertyMap(entries.build()));
    }
}
