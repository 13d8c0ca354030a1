// Stand-in for Minecraft's net.minecraft.client.DeltaTracker, written from the mod's callers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer();

    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    /** A tracker whose partial tick the host sets before each frame. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
        @Override public float getGameTimeDeltaTicks() { return 1.0F; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        @Override public float getRealtimeDeltaTicks() { return 1.0F; }
    }
}
