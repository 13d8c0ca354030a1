// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound, written from the mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file of a sound event. */
public class Sound {
    private final Identifier location;
    private final boolean stream;

    public Sound(Identifier location, boolean stream) { this.location = location; this.stream = stream; }

    public Identifier getLocation() { return location; }
    public Identifier getPath() { return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg"); }
    public boolean shouldStream() { return stream; }
}
