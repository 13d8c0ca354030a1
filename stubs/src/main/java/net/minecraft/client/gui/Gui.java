// Stand-in for Minecraft's net.minecraft.client.gui.Gui, written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;

/** Holds the open screen, the overlay and the GUI layers, and extracts a frame of GUI. */
public class Gui {
    /** A GUI layer under its id. */
    public record Layer(Identifier id, GuiLayer layer) {}

    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;
    private final List<Layer> layers = new ArrayList<>();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Closes the open screen (removed()) and opens the new one (init), or none. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        minecraft.f_91080_ = next;
        if (next != null) {
            next.added();
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void addLayer(Identifier id, GuiLayer layer) { layers.add(new Layer(id, layer)); }
    /** Replaces the layers with the registered ones, in their order. */
    public void setLayers(List<net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.Entry> entries) {
        layers.clear();
        for (var entry : entries) layers.add(new Layer(entry.id(), entry.layer()));
    }
    public List<Layer> layers() { return Collections.unmodifiableList(layers); }

    /**
     * One frame of GUI: each layer (unless hidden or a RenderGuiLayerEvent.Pre listener cancels it),
     * then the open screen. The text the layers drew and the boss bars shown are kept for hudText()
     * and bossBarsShown().
     */
    public GuiGraphicsExtractor extractFrame(DeltaTracker delta, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
            minecraft.getWindow().getGuiScaledHeight());
        bossBarsShown.clear();
        if (!minecraft.options.hideGui) {
            List<Layer> all = new ArrayList<>();
            all.add(new Layer(BOSS_OVERLAY, this::renderBossBars));
            all.add(new Layer(OVERLAY_MESSAGE, this::renderOverlayMessage));
            all.addAll(layers);
            for (Layer entry : all) {
                RenderGuiLayerEvent.Pre pre = new RenderGuiLayerEvent.Pre(graphics, delta, entry.id(), entry.layer());
                NeoForge.EVENT_BUS.post(pre);
                if (pre.isCanceled()) continue;
                entry.layer().render(graphics, delta);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, entry.id(), entry.layer()));
            }
        }
        hudText = List.copyOf(graphics.texts());
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
        return graphics;
    }

    public void tick() { hud.tick(); }

    private List<GuiGraphicsExtractor.Text> hudText = List.of();
    /** The text the last frame's HUD layers drew (not the screen's). */
    public List<GuiGraphicsExtractor.Text> hudText() { return hudText; }

    /** Vanilla's action bar layer: the overlay message above the hotbar. */
    public static final Identifier OVERLAY_MESSAGE = Identifier.withDefaultNamespace("overlay_message");
    private void renderOverlayMessage(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (hud.overlayMessage() != null) graphics.centeredText(minecraft.font, hud.overlayMessage(), graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
    }

    /** Vanilla's boss bar layer, drawn below the registered ones. */
    public static final Identifier BOSS_OVERLAY = Identifier.withDefaultNamespace("boss_overlay");
    private final java.util.Map<java.util.UUID, net.minecraft.world.BossEvent> bossEvents = new java.util.LinkedHashMap<>();
    /** The boss bars the server sent this client, by id (vanilla's BossHealthOverlay). */
    public java.util.Map<java.util.UUID, net.minecraft.world.BossEvent> bossEvents() { return bossEvents; }

    private final List<net.minecraft.world.BossEvent> bossBarsShown = new ArrayList<>();
    /** The boss bars the last frame showed: drawn plainly, or by a listener that gave them room. */
    public List<net.minecraft.world.BossEvent> bossBarsShown() { return Collections.unmodifiableList(bossBarsShown); }

    /** Each bar from y 12 down: BossEventProgress may cancel the plain bar and set the spacing; stops at a third of the height. */
    private void renderBossBars(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        int y = 12;
        for (net.minecraft.world.BossEvent event : List.copyOf(bossEvents.values())) {
            int x = graphics.guiWidth() / 2 - 91;
            var progress = new net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent.BossEventProgress(graphics, delta, event, x, y, 10 + minecraft.font.lineHeight);
            boolean plain = !NeoForge.EVENT_BUS.post(progress).isCanceled();
            if (plain || progress.getIncrement() > 0) bossBarsShown.add(event);
            if (plain) {
                graphics.fill(x, y, x + 182, y + 5, 0xFF000000);
                graphics.centeredText(minecraft.font, event.getName(), graphics.guiWidth() / 2, y - 9, 0xFFFFFFFF);
            }
            y += progress.getIncrement();
            if (y >= graphics.guiHeight() / 3) break;
        }
    }
}
