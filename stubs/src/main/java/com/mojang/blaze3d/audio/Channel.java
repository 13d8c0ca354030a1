// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel, written from the mod's callers.
package com.mojang.blaze3d.audio;

/** A sound source with no OpenAL device behind it: it only keeps its play state. */
public class Channel {
    private static int nextSource = 1;
    private final int source = nextSource++;
    private boolean playing, paused, stopped;

    public void destroy() { stop(); }
    public void updateStream() { removeProcessedBuffers(); }
    private int removeProcessedBuffers() { return 0; }

    public void play() { playing = true; stopped = false; }
    public void pause() { if (playing) paused = true; }
    public void unpause() { paused = false; }
    public void stop() { stopped = true; playing = false; }
    public boolean playing() { return playing && !paused; }
    public boolean stopped() { return stopped; }
    public void setVolume(float volume) {}
    public void setPitch(float pitch) {}
}
