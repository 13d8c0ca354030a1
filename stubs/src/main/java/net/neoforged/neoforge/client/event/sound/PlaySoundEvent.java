// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/** Posted before a sound plays; a listener may swap it or set null to stop it. */
public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance originalSound;
    private final String name;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.engine = engine;
        this.originalSound = sound;
        this.name = sound.getIdentifier().getPath();
        this.sound = sound;
    }

    public SoundEngine getEngine() { return engine; }
    public String getName() { return name; }
    public SoundInstance getOriginalSound() { return originalSound; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
