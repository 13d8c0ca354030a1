// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class CustomizeGuiOverlayEvent extends Event {
    private final GuiGraphicsExtractor graphics;
    private final DeltaTracker partialTick;

    protected CustomizeGuiOverlayEvent(GuiGraphicsExtractor graphics, DeltaTracker partialTick) { this.graphics = graphics; this.partialTick = partialTick; }

    public GuiGraphicsExtractor getGuiGraphics() { return graphics; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public static class BossEventProgress extends CustomizeGuiOverlayEvent implements ICancellableEvent {
        private final BossEvent bossEvent;
        private final int x, y;
        private int increment;

        public BossEventProgress(GuiGraphicsExtractor graphics, DeltaTracker partialTick, BossEvent bossEvent, int x, int y, int increment) {
            super(graphics, partialTick);
            this.bossEvent = bossEvent; this.x = x; this.y = y; this.increment = increment;
        }

        public BossEvent getBossEvent() { return bossEvent; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getIncrement() { return increment; }
        public void setIncrement(int increment) { this.increment = increment; }
    }
}
