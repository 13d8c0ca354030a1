// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine engine() { return soundEngine; }
    public void play(SoundInstance sound) { soundEngine.play(sound); }
    /**
     * The delay is ignored and the sound starts at once; Minecraft holds it back for that many
     * ticks.
     */
    public void playDelayed(SoundInstance sound, int delay) { soundEngine.play(sound); }
    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }
    public void stop(SoundInstance sound) { soundEngine.stop(sound); }
    public void stop(Identifier id, SoundSource source) { soundEngine.stop(id, source); }
    public void stop() { soundEngine.stopAll(); }
    public void tick(boolean paused) { soundEngine.tick(paused); }
    public List<Identifier> drainPlayed() { return soundEngine.drainPlayed(); }
}
