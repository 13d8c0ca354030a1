/*
 * Client side of a directional key-sequence challenge. accept merges server GroundEscapePacket
 * states into static fields. Presses of the four movement bindings become GroundInputPacket sends.
 * render draws the sequence as a row of arrows on the HUD. All three paths share the same static
 * state, and per-slot timestamps on ClientEncounter.clock drive the pop, shake and victory
 * animations. Input is sent only while the focused encounter is in mode 5 and belongs to the
 * packet's owner.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.GroundEscapePacket;
import com.dorrolia.scorchedarchitect.network.GroundInputPacket;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "scorchedarchitect", value = Dist.CLIENT)
public final class GroundEscapeInput {

    /**
     * sent is the step index the next press will claim; it runs ahead of server-confirmed
     * progress.
     */
    private static GroundEscapePacket state;
    private static int sent;
    /**
     * A value of -1000 keeps the reset (7-tick) and victory (18-tick) animation windows closed.
     */
    private static long resetAt = -1000, successAt = -1000;
    private static int wrongIndex = -1;
    private static final long[] acceptedAt = new long[9];
    private static ClientLevel stateLevel;

    static {
        Arrays.fill(acceptedAt, -1000);
    }

    private GroundEscapeInput() {
    }

    /**
     * Index order (up, left, down, right) matches the sequence values and the rotations in rotate.
     */
    private static KeyMapping[] bindings() {
        var options = Minecraft.getInstance().options;
        return new KeyMapping[]{options.keyUp, options.keyLeft, options.keyDown, options.keyRight};
    }

    /**
     * Packets from another dimension, with fewer than three steps, or with out-of-range progress
     * or keys are ignored. For the same hand, a lower revision, or the same revision with less
     * progress, is stale and dropped.
     */
    public static void accept(GroundEscapePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().identifier().equals(packet.dimension())
                || packet.sequence().length < 3 || packet.progress() < 0
                || packet.progress() > packet.sequence().length) return;
        for (int key : packet.sequence())
            if (key < 0 || key >= 4) return;
        boolean newHand = state == null || stateLevel != mc.level
                || !state.hand().equals(packet.hand());
        if (!newHand && (packet.revision() < state.revision()
                || packet.revision() == state.revision()
                && packet.progress() < state.progress())) return;
        boolean changed = newHand || state.revision() != packet.revision();
        long now = ClientEncounter.clock();
        if (newHand) {
            resetAt = successAt = -1000;
            wrongIndex = -1;
            Arrays.fill(acceptedAt, -1000);
        }
        // A reset on a new revision marks the slot the player was on when it failed and restarts
        // all slot animations.
        if (packet.reset() && changed) {
            wrongIndex = state == null ? 0 : state.progress();
            resetAt = now;
            successAt = -1000;
            Arrays.fill(acceptedAt, -1000);
        }
        // Stamps only the newly completed slots: with the same revision, an old progress of 2 and
        // a new progress of 4, slots 2 and 3 get now.
        int old = changed ? 0 : state.progress();
        for (int i = old; i < packet.progress(); i++) acceptedAt[i] = now;
        // Requiring a change or an advance keeps a repeated full-progress packet from restarting
        // the celebration.
        if (packet.progress() == packet.sequence().length && (changed || old < packet.progress()))
            successAt = now;
        state = packet;
        stateLevel = mc.level;
        // A new revision resyncs the counter to the server; otherwise, presses sent but not yet
        // confirmed are kept.
        if (changed) sent = packet.progress();
        else sent = Math.max(sent, packet.progress());
    }

    private static boolean sameWorld() {
        Minecraft mc = Minecraft.getInstance();
        return state != null && mc.player != null && mc.player.isAlive()
                && mc.level == stateLevel && mc.level != null
                && mc.level.dimension().identifier().equals(state.dimension())
                && !ReplayCompatibility.playbackActive();
    }

    private static boolean active() {
        ClientEncounter.Focus focus = ClientEncounter.focus();
        return sameWorld() && focus != null && focus.packet().mode() == 5
                && focus.packet().owner().equals(state.owner());
    }

    /**
     * sent++ gives each press its own step index, so quick presses don't reuse one before the
     * server answers.
     */
    private static void press(int key) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.gui.screen() != null || mc.isPaused()
                || sent >= state.sequence().length) return;
        ArchitectNetwork.sendToServer(new GroundInputPacket(
                state.owner(), state.hand(), state.revision(), sent++, key));
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        KeyMapping[] keys = bindings();
        for (int i = 0; i < keys.length; i++)
            if (keys[i].matches(event.getKeyEvent())) {
                press(i);
                return;
            }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        KeyMapping[] keys = bindings();
        for (int i = 0; i < keys.length; i++)
            if (keys[i].matchesMouse(new MouseButtonEvent(0, 0,
                    event.getMouseButtonInfo()))) {
                press(i);
                return;
            }
    }

    public static void render(GuiGraphicsExtractor g, int w, int h) {
        if (!sameWorld()) return;
        Minecraft mc = Minecraft.getInstance();
        // Adding the partial tick smooths the tick-based animations between ticks.
        double now = ClientEncounter.clock() + mc.getDeltaTracker()
                .getGameTimeDeltaPartialTick(true);
        double success = now - successAt;
        boolean victory = success >= 0 && success < 18;
        if (!active() && !victory) return;
        KeyMapping[] keys = bindings();
        int count = state.sequence().length;
        int box = 46;
        for (int key : state.sequence())
            box = Math.max(box, mc.font.width(keys[key].getTranslatedKeyMessage()) + 8);
        // Each box is at least 46 wide, or its widest label plus 8. vr shrinks the row to fit
        // within w minus 20. left and top are divided by vr because they are used inside the
        // scaled pose. For example, w 200 with five boxes gives width 230, vr about 0.78 and left
        // 12, so the row spans roughly 9 to 189 on screen.
        int width = box * count;
        float vr = Math.min(1.0f, (w - 20.0f) / width);
        int left = (int) (w / (2 * vr)) - width / 2;
        int top = (int) (Math.min(h / 2 + 22, h - 94) / vr);
        g.pose().pushMatrix();
        g.pose().scale(vr, vr);
        double wrong = now - resetAt;
        boolean resetting = wrong >= 0 && wrong < 7;
        // During victory, the row stays opaque until 10 ticks after success, then fades to zero at
        // 18.
        float alpha = victory ? (float) Math.max(0, Math.min(1, (18 - success) / 8)) : 1;
        for (int i = 0; i < count; i++) {
            int key = state.sequence()[i];
            int cx = left + box / 2;
            boolean complete = i < state.progress();
            boolean current = i == state.progress();
            double t = now - acceptedAt[i];
            // pop is a half sine over 8 ticks after a step is accepted; done is a victory wave
            // delayed 0.65 ticks per slot and lasting 9.
            double pop = t >= 0 && t < 8 ? Math.sin(Math.PI * t / 8) : 0;
            double v = victory ? Math.max(0, success - i * 0.65) : 0;
            double done = victory && v < 9 ? Math.sin(Math.PI * v / 9) : 0;
            float scale = (float) (1 + .15 * pop + .12 * done);
            // A sideways wobble of up to 2.5 pixels that decays linearly to zero over the reset
            // window.
            float shake = resetting ? (float) (Math.sin(wrong * 3.4) * 2.5
                    * (1 - wrong / 7)) : 0;
            float bounce = (float) (-2 * pop - 4 * done);
            float fade = alpha * (victory ? 1
                    : complete ? (float) (.38 + .62 * pop)
                    : current ? 1 : .58f);
            float fr = victory ? .65f : resetting ? 1
                    : complete ? (float) (.55 + .45 * pop) : 1;
            float fgreen = resetting ? .32f : 1;
            float fb = resetting ? .24f : complete ? .78f : 1;
            g.pose().pushMatrix();
            g.pose().translate(cx + shake, top + 21 + bounce);
            g.pose().scale(scale, scale);
            int fill = ((int) (255 * fade)) << 24
                    | ((int) (fr * 255)) << 16
                    | ((int) (fgreen * 255)) << 8
                    | (int) (fb * 255);
            arrow(g, key, fill);
            if (complete) {
                // The check mark draws over 4 ticks: the short stroke fills at double speed in the
                // first half, the long stroke in the second.
                float draw = (float) Math.min(1, Math.max(0, t / 4));
                stroke(g, 10, -10, 13, -7, Math.min(1, draw * 2), 0xff9ef4cb);
                if (draw > 0.5)
                    stroke(g, 13, -7, 19, -14, (draw - .5f) * 2, 0xff9ef4cb);
            }
            if (resetting && i == Math.min(count - 1, wrongIndex)) {
                stroke(g, 11, -13, 18, -6, 1, 0xffff806e);
                stroke(g, 11, -6, 18, -13, 1, 0xffff806e);
            }
            g.pose().popMatrix();
            int textColor = Math.max(4, (int) (255 * alpha)) << 24
                    | (complete ? 0x80bd9e : current ? 0xffda8a : 0x9baab9);
            PortGui.centered(g, mc.font, keys[key].getTranslatedKeyMessage(),
                    cx, top + 43, textColor);
            if (current && !victory) {
                g.fill(cx - 3, top - 4, cx + 4, top - 2, 0xffffd682);
                g.fill(cx - 1, top - 2, cx + 2, top, 0xffffd682);
            }
            if (victory) {
                int color = Math.max(4, (int) (190 * alpha)) << 24 | 0xaffae2;
                for (int p = 0; p < 4; p++) {
                    double ang = p * Math.PI / 2 + .3;
                    double radius = 15 + v * .65;
                    int px = cx + (int) (Math.cos(ang) * radius);
                    int py = top + 20 + (int) (Math.sin(ang) * radius);
                    g.fill(px, py, px + 2, py + 2, color);
                }
            }
            left += box;
        }
        g.pose().popMatrix();
    }

    /**
     * Draws an upward arrow outline rotated to the given direction; each edge gets a dark stroke
     * and then a colored stroke offset one pixel up-left.
     */
    private static void arrow(GuiGraphicsExtractor g, int direction, int color) {
        int[][] outline = {{0, -17}, {15, -2}, {6, -2}, {6, 16},
                {-6, 16}, {-6, -2}, {-15, -2}, {0, -17}};
        for (int i = 1; i < outline.length; i++) {
            int[] from = rotate(outline[i - 1], direction);
            int[] to = rotate(outline[i], direction);
            stroke(g, from[0], from[1], to[0], to[1], 1, 0xc0000000);
            stroke(g, from[0] - 1, from[1] - 1, to[0] - 1, to[1] - 1, 1, color);
        }
    }

    /**
     * Quarter turns: direction 1 moves the tip (0,-17) to (-17,0) (left), 2 to (0,17) (down), 3 to
     * (17,0) (right); any other value points up.
     */
    private static int[] rotate(int[] p, int direction) {
        return switch (direction) {
            case 1 -> new int[]{p[1], -p[0]};
            case 2 -> new int[]{-p[0], -p[1]};
            case 3 -> new int[]{-p[1], p[0]};
            default -> p;
        };
    }

    /**
     * Plots 2×2 squares at steps+1 evenly spaced points, where steps is the larger axis distance,
     * and stops at the progress fraction. For a zero-length line, the offsets are NaN, which
     * Math.round turns into 0, so one dot is drawn.
     */
    private static void stroke(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2,
            float progress, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps * Math.max(0, Math.min(1, progress)); i++) {
            int x = x1 + (int) Math.round((double) (x2 - x1) * i / steps);
            int y = y1 + (int) Math.round((double) (y2 - y1) * i / steps);
            g.fill(x, y, x + 2, y + 2, color);
        }
    }
}
