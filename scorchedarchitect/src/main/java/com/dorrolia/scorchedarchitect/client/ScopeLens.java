/*
 * Runs a client-side stargazing eyepiece for one sky instrument. While aiming, the cursor is
 * grabbed, relative mouse motion turns the player's view, 96 star directions are projected onto a
 * round field, and clicks join stars into a path string. The same screen also has two other modes:
 * a naming desk with an edit box and buttons, and a menu of plate buttons. The desk and plates
 * flags pick the mode, and rebuildWidgets re-runs init to apply it. Finishing a chart, or focusing
 * on the missing patch, sends an AstronomyActionPacket; recorded takes the reply, and tick counts
 * down the timers that block input.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AstronomyActionPacket;
import com.dorrolia.scorchedarchitect.world.StarSurvey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class ScopeLens extends Screen {
    private final BlockPos instrument;
    private final int sky;
    private final boolean missing;
    private CameraType previousCamera;
    /**
     * cx/cy give the field centre and radius its aperture. flash counts down the 40 ticks after a
     * completed chart. focus counts the ticks spent holding aim on the gap. sector is the sector
     * of the path's first star. plate is -1 when no guide plate is shown.
     */
    private int cx, cy, radius, flash, focus, sector, plate = -1, plateSector;
    private float zoomFov = 47.0f;
    private boolean plates, crouchMouse;
    /**
     * pending blocks input for up to 20 ticks after a record request. plateChoice is the
     * highlighted menu index, where 0 is free drawing. skyWait counts consecutive ticks without a
     * usable sky.
     */
    private int pending, plateChoice, skyWait;
    /**
     * sampled says whether lastX/lastY hold an earlier motion total, so the first sample after a
     * change only sets the baseline. started makes sure the camera mode is saved only once.
     */
    private boolean desk, captured, sampled, started;
    /**
     * path starts with "~" and is followed by two-character star tokens; a "." ends a stroke. Its
     * length is capped at 257 by press and at 255 for adding a ".".
     */
    private String path = "~", name = "", notice = "";
    private EditBox nameBox;
    private final double[] rawX = {0}, rawY = {0};
    /**
     * lastX/lastY are the motion totals from the previous frame. scale is the focal length in
     * pixels that basis derives from zoomFov.
     */
    private double lastX, lastY, scale;
    /**
     * The camera basis stays null until basis runs with a player present; aimedLine and focused
     * check front for null.
     */
    private Vec3 front, right, up;
    private int hovered = -1;
    private static final int GOLD = 0xffffc978, STAR = 0xfff3eedc;
    private static final int FAINT = 0xff98b9ce;

    ScopeLens(BlockPos at, int sky, boolean missing) {
        super(Component.literal("Stargazing"));
        instrument = at;
        this.sky = sky;
        this.missing = missing;
    }

    /**
     * Returns 0 when no lens is open, so a caller can tell "no override" apart from a real field
     * of view.
     */
    public static float activeFov() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gui.screen() instanceof ScopeLens lens ? lens.zoomFov : 0.0f;
    }

    static boolean at(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        return mc.gui.screen() instanceof ScopeLens lens && lens.instrument.equals(pos);
    }

    /**
     * Clearing pending unblocks input at once instead of waiting out the 20-tick timeout. On
     * completion, the 40-tick flash starts; tick then clears path and name when the flash reaches
     * zero.
     */
    void recorded(String message, boolean complete) {
        pending = 0;
        notice = message;
        if (complete) {
            flash = 40;
            if (desk) toggleDesk();
        }
    }

    /**
     * Motion is summed only while the cursor is grabbed; mouseLook reads these running totals and
     * works out each frame's delta itself.
     */
    public static void motion(double dx, double dy) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof ScopeLens l && l.captured) {
            l.sdlX += dx;
            l.sdlY += dy;
        }
    }

    private double sdlX, sdlY;

    /**
     * Grabs or releases the system cursor; while grabbed, relative motion arrives
     * through {@link #motion(double, double)}.
     */
    private void capture(boolean on) {
        // Zeroing the totals and sampled after a grab or release keeps the first frame afterwards
        // from turning the view by a stale delta.
        if (captured == on) return;
        Window w = Minecraft.getInstance().getWindow();
        if (on) {
            InputConstants.grabMouse(w, w.getScreenWidth() / 2.0, w.getScreenHeight() / 2.0);
        } else {
            InputConstants.releaseMouse(w, w.getScreenWidth() / 2.0, w.getScreenHeight() / 2.0);
        }
        sdlX = 0;
        sdlY = 0;
        captured = on;
        sampled = false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        crouchMouse = false;
        // Releasing the cursor and restoring the saved camera mode undoes what init set up,
        // whichever way the screen closes.
        capture(false);
        if (previousCamera != null) Minecraft.getInstance().options.setCameraType(previousCamera);
        super.removed();
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        cx = width / 2;
        cy = height / 2;
        // Fits the aperture within the screen, with a floor of 42. For example, a 854x480 screen
        // gives min(417, 217) = 217.
        radius = Math.max(42, Math.min(width / 2 - 10, height / 2 - 23));
        // init runs again on each rebuildWidgets and resize, so this guard keeps previousCamera as
        // the mode in use before the lens opened.
        if (!started) {
            started = true;
            previousCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // A pitch above -14 means the view is near the horizon or lower, so it is tilted up to
            // -38 degrees.
            if (mc.player != null && mc.player.getXRot() > -14) orient(mc.player.getYRot(), -38.0f);
        }
        if (plates) {
            capture(false);
            plateMenu();
            return;
        }
        // In live mode the cursor is grabbed and no widgets are added. Both other modes release
        // the cursor so the buttons can be clicked.
        if (!desk) {
            capture(true);
            return; // the live eyepiece is not a screen of widgets
        }
        capture(false);
        int w = Math.min(width - 30, 232);
        int x = cx - w / 2, y = cy - 58;
        int half = (w - 5) / 2;
        nameBox = new EditBox(font, x, y + 17, w, 20, Component.literal("Chart name"));
        nameBox.setMaxLength(30);
        nameBox.setValue(name);
        // Keeping name in sync with the box lets a later rebuild restore the typed text through
        // setValue.
        nameBox.setResponder(v -> name = v);
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);
        key("Finish chart", x, y + 43, half, this::record);
        key("Resume aiming", x + half + 5, y + 43, half, this::toggleDesk);
    }

    /**
     * Reinstalls this same instance, so path, plate and zoom carry over. started stays true, so
     * the camera mode is not saved again.
     */
    void resumeLens() {
        desk = false;
        plates = false;
        sampled = false;
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(this);
        rebuildWidgets();
    }

    private void key(String label, int x, int y, int w, Runnable act) {
        addRenderableWidget(AtlasBookArt.ritualButton(label, x, y, w, 19, act));
    }

    private void toggleDesk() {
        plates = false;
        desk = !desk;
        focus = 0;
        rebuildWidgets();
    }

    /**
     * Op 0 (record) carries the chart's sector; the other ops send 3 in that field. Path and name
     * are sent every time.
     */
    private void send(int op) {
        ArchitectNetwork.sendToServer(new AstronomyActionPacket(instrument, op,
                op == 0 ? sector : 3, path, name));
    }

    /**
     * Ignored during the flash or while a request is pending. The path is first normalised by
     * StarCharts.finished, and is stored and sent only if that result is valid.
     */
    private void record() {
        if (flash > 0 || pending > 0) return;
        String finished = StarCharts.finished(path);
        if (!StarCharts.valid(finished)) {
            notice = "Connect three different stars before recording.";
            return;
        }
        path = finished;
        pending = 20;
        send(0);
    }

    private void plateMenu() {
        int w = Math.min(300, width - 20), x = cx - w / 2, half = (w - 4) / 2;
        // The buttons are laid out in two columns, 20 pixels per row. Index 0 is free drawing,
        // 1..FORMS.length are the forms, and an extra last index is the historical plate when
        // SkyCommissions is non-zero.
        int count = plateCount();
        for (int i = 0; i < count; i++) {
            int choice = i;
            String title = i == 0 ? "Free drawing" : i > FORMS.length ? "Historical plate" : FORMS[i - 1].title;
            key(title, x + (i % 2) * (half + 4), cy - 58 + (i / 2) * 20, half,
                    () -> plateChoice = choice);
        }
        key("Use this plate", x, cy + 54, half, () -> {
            selectPlate(plateChoice);
            plates = false;
            rebuildWidgets();
        });
        key("Back", cx + 2, cy + 54, half, () -> {
            plates = false;
            rebuildWidgets();
        });
    }

    private static final StarPatterns.Power[] FORMS = StarPatterns.FORMS;

    private int plateCount() {
        return 1 + FORMS.length + (StarSurvey.getInt(FallenStarsAtlas.survey(),
                "SkyCommissions") != 0 ? 1 : 0);
    }

    private void selectPlate(int choice) {
        // plate is choice - 1, so -1 means free drawing and FORMS.length means the historical
        // plate. The sector is a 90-degree quadrant of yaw offset by 225: yaw 0 gives 225/90 = 2,
        // yaw 90 gives 3, yaw 180 gives 405 mod 360 = 45, which is 0.
        plate = choice - 1;
        plateSector = Math.floorMod(Math.round((Minecraft.getInstance().player.getYRot()
                + 225.0f)), 360) / 90;
        notice = plate < 0 ? "Free drawing" : plate < FORMS.length
                ? FORMS[plate].title : "Historical plate";
    }

    /**
     * Either shift key counts, as does a sneak binding on a mouse button (tracked in crouchMouse)
     * or on a keyboard key. The check that the value is at least 0 skips an unbound key.
     */
    private boolean eraseModifier() {
        Minecraft mc = Minecraft.getInstance();
        InputConstants.Key bound = mc.options.keyShift.getKey();
        return InputConstants.isKeyDown(InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(InputConstants.KEY_RSHIFT) || crouchMouse
                || (bound.getType() == InputConstants.Type.KEYBOARD && bound.getValue() >= 0
                && InputConstants.isKeyDown(bound.getValue()));
    }

    /**
     * Picks the traced link whose on-screen segment passes closest to the field centre. The start
     * value of 144 limits this to 12 pixels. For ends at (cx-20, cy+5) and (cx+20, cy+5): k =
     * 800/1600 = 0.5, the closest point is (cx, cy+5), and d = 25 < 144, so that link is picked.
     */
    private StarCharts.Link aimedLine() {
        if (front == null) return null;
        double best = 144.0;
        StarCharts.Link picked = null;
        for (StarCharts.Link e : StarCharts.links(sector, path)) {
            if (!visible(e.a()) && !visible(e.b())) continue;
            int[] a = project(star(e.a())), b = project(star(e.b()));
            if (a == null || b == null) continue;
            double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
            // A segment shorter than a pixel is skipped so that k never divides by zero.
            if (len < 1) continue;
            double k = Math.max(0, Math.min(1, ((cx - a[0]) * dx + (cy - a[1]) * dy) / len));
            double d = Math.pow(a[0] + k * dx - cx, 2) + Math.pow(a[1] + k * dy - cy, 2);
            if (d < best) {
                best = d;
                picked = e;
            }
        }
        return picked;
    }

    private void eraseLine() {
        // aim is called first so that front and scale match the current view before the lines are
        // projected.
        aim();
        StarCharts.Link picked = aimedLine();
        if (picked == null) {
            notice = "Aim at the middle of a traced line.";
            return;
        }
        path = StarCharts.erase(path, picked);
        notice = "Line erased.";
    }

    /**
     * substring(1) drops the leading "~". Matches are tested only at even offsets, so a token
     * split across two neighbouring tokens is never counted.
     */
    private boolean selected(int id) {
        String key = StarCharts.token(id);
        for (String stroke : path.substring(1).split("\\.")) {
            for (int i = 0; i + 1 < stroke.length(); i += 2) {
                if (stroke.startsWith(key, i)) return true;
            }
        }
        return false;
    }

    private void newStroke() {
        if (path.endsWith(".")) {
            notice = "Pen lifted. Choose a star to begin.";
            return;
        }
        // len is the number of characters in the current stroke. For "~" plus one token,
        // lastIndexOf gives -1 and is clamped to 0, so len = 3 - 0 - 1 = 2. A lone star cannot
        // form a line, so it is dropped; a stroke of two or more stars gets a "." to close it.
        int len = path.length() - Math.max(0, path.lastIndexOf('.')) - 1;
        if (len == 2) path = path.substring(0, path.length() - 2);
        else if (len >= 4 && path.length() < 255) path += ".";
        notice = "Pen lifted. Choose a star to begin.";
    }

    private void undo() {
        // Removes a trailing "." or else the last two-character token; a bare "~" is left as it
        // is.
        if (path.endsWith(".")) path = path.substring(0, path.length() - 1);
        else if (path.length() > 2) path = path.substring(0, path.length() - 2);
        notice = "";
    }

    private void orient(float yaw, float pitch) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        p.setYRot(yaw);
        // Pitch is clamped to between -88 and -4, so the view always stays above the horizon.
        // Copying the values into the previous-rotation fields stops the frame from interpolating
        // from the old angle.
        p.setXRot(Math.max(-88, Math.min(-4, pitch)));
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
    }

    private void mouseLook() {
        // Any mode other than live, focused aiming drops the baseline so that motion made
        // elsewhere is not applied later.
        if (desk || plates || !captured || !Minecraft.getInstance().isWindowActive()) {
            sampled = false;
            return;
        }
        rawX[0] = sdlX;
        rawY[0] = sdlY;
        if (sampled) {
            double dx = rawX[0] - lastX, dy = rawY[0] - lastY;
            LocalPlayer p = Minecraft.getInstance().player;
            // Vanilla sensitivity curve, scaled down as the eyepiece zooms in.
            double sensitivity = Minecraft.getInstance().options.sensitivity().get();
            // At sensitivity 0.5: (0.3 + 0.2)^3 = 0.125, times 1.2 gives 0.15 degrees per unit at
            // the default field of 47. At a field of 18 this drops to about 0.057.
            double gain = Math.pow(sensitivity * 0.6 + 0.2, 3.0) * 1.2 * zoomFov / 47.0;
            // Zero moves, and jumps of 2000 units or more, are ignored so that a burst of motion
            // cannot spin the view.
            if (p != null && Math.abs(dx) < 2000 && Math.abs(dy) < 2000 && (dx != 0 || dy != 0)) {
                orient((float) (p.getYRot() + dx * gain
                                * (Minecraft.getInstance().options.invertMouseX().get() ? -1 : 1)),
                        (float) (p.getXRot() + dy * gain
                                * (Minecraft.getInstance().options.invertMouseY().get() ? -1 : 1)));
            }
        }
        lastX = rawX[0];
        lastY = rawY[0];
        sampled = true;
    }

    private void basis() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        double yaw = Math.toRadians(p.getYRot()), pitch = Math.toRadians(-p.getXRot());
        // Pitch is negated because in Minecraft a negative X rotation means looking up; front is
        // the unit view direction.
        front = new Vec3(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw)
                * Math.cos(pitch));
        right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        up = right.cross(front).normalize();
        // Focal length in pixels: a height of 480 at a field of 47 gives 240 / tan(23.5°), about
        // 552.
        scale = height * 0.5 / Math.tan(Math.toRadians(zoomFov * 0.5));
    }

    private int[] project(Vec3 dir) {
        double d = dir.dot(front);
        // Perspective divide by the depth d. A depth under 0.06 (about 86.6 degrees off-axis, or
        // behind the viewer) is rejected, which also keeps the divide away from zero.
        if (d < 0.06) return null;
        return new int[]{cx + (int) Math.round(dir.dot(right) * scale / d),
                height / 2 - (int) Math.round(dir.dot(up) * scale / d)};
    }

    private Vec3 star(int id) {
        // Ids 0..95 are split into sectors of 24: id / 24 is the sector and id % 24 is the star
        // within it.
        return ObservationScreen.direction(sky, id / 24, id % 24);
    }

    // Line of sight per star, cached for ten ticks.
    private final Map<Integer, Boolean> sight = new HashMap<>();
    private long sightTick = -100;

    private boolean visible(int id) {
        Minecraft mc = Minecraft.getInstance();
        long time = mc.level.getGameTime();
        // The cache is flushed every ten ticks, or when game time runs backwards, such as after a
        // level change.
        if (time - sightTick >= 10 || time < sightTick) {
            sight.clear();
            sightTick = time;
        }
        return sight.computeIfAbsent(id, k -> {
            Vec3 eye = mc.player.getEyePosition(1.0f);
            // Casts 96 blocks from the eye towards the star, against block colliders and ignoring
            // fluids; a miss means open sky.
            Vec3 to = eye.add(star(k).scale(96.0));
            return mc.level.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mc.player)).getType() == HitResult.Type.MISS;
        });
    }

    // Fixed direction of the patch of missing stars.
    private Vec3 gap() {
        return new Vec3(-0.73, 0.68, 0).normalize();
    }

    private boolean inGap(Vec3 dir) {
        // A dot product above 0.958 puts the star within about 16.7 degrees of the gap's centre,
        // where stars are hidden.
        return missing && dir.dot(gap()) > 0.958;
    }

    private boolean focused() {
        // Focus needs a tighter cone of about 8.9 degrees, so it triggers only when aiming near
        // the centre of the hidden patch.
        return missing && front != null && front.dot(gap()) > 0.988;
    }

    private void aim() {
        basis();
        hovered = -1;
        if (front == null) return;
        // The start threshold is the angle that spans 8 pixels at the current scale (about 0.83
        // degrees at 552). The loop keeps the visible star with the highest dot product, which is
        // the one closest to the centre.
        double best = Math.cos(Math.atan2(8.0, scale));
        for (int id = 0; id < 96; id++) {
            Vec3 d = star(id);
            double dot = front.dot(d);
            if (dot > best && !inGap(d) && visible(id)) {
                hovered = id;
                best = dot;
            }
        }
    }

    private boolean press(int button, boolean shift) {
        if (desk || plates) return false;
        // While a flash or request is pending, clicks are swallowed so the path cannot change.
        if (flash > 0 || pending > 0) return true;
        if (button == 1) {
            newStroke();
            return true;
        }
        if (button != 0) {
            // Other mouse buttons go through the same bindings as keys.
            InputConstants.Key input = InputConstants.Type.MOUSE.getOrCreate(button);
            return boundAction(input);
        }
        if (shift || eraseModifier()) {
            eraseLine();
            return true;
        }
        aim();
        if (hovered < 0) {
            // Clicking on empty sky while focused on the gap starts the focus sequence (op 1).
            // tick sends op 2 if the aim holds.
            if (focused() && focus == 0) {
                send(1);
                focus = 1;
                notice = "Hold your aim on the gap.";
            }
            return true;
        }
        String token = StarCharts.token(hovered);
        // The first star of a fresh path sets the chart's sector.
        if (path.equals("~")) sector = hovered / 24;
        // The same star is not added twice in a row, and the length cap stops the path from
        // growing without bound.
        if (!path.endsWith(token) && path.length() < 257) {
            path += token;
            notice = "";
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                // One of four sound pitches is chosen from the star id modulo 4.
                float pitch = switch (hovered % 4) {
                    case 1 -> 1.12246f;
                    case 2 -> 1.25992f;
                    case 3 -> 0.94387f;
                    default -> 1.0f;
                };
                Minecraft.getInstance().level.playLocalSound(player.getX(), player.getEyeY(),
                        player.getZ(), ModContent.STARGAZING_LINK.get(), SoundSource.PLAYERS,
                        0.65f, pitch, false);
            }
        }
        return true;
    }

    private boolean boundAction(InputConstants.Key input) {
        // The bindings are checked in a fixed order and the first match wins. Undo is skipped
        // while input is blocked, but the key is still consumed.
        if (ScopeControls.UNDO.isActiveAndMatches(input)) {
            if (flash == 0 && pending == 0) undo();
            return true;
        }
        if (ScopeControls.FINISH.isActiveAndMatches(input)) {
            record();
            return true;
        }
        if (ScopeControls.JOURNAL.isActiveAndMatches(input)) {
            ObservationScreen.fromLens(this);
            return true;
        }
        if (ScopeControls.NAME.isActiveAndMatches(input)) {
            toggleDesk();
            return true;
        }
        if (ScopeControls.PLATES.isActiveAndMatches(input)) {
            plates = true;
            // Preselects the plate that is already shown; the menu index is one ahead of plate.
            plateChoice = plate + 1;
            focus = 0;
            rebuildWidgets();
            return true;
        }
        return false;
    }

    private boolean shortcut(int k, InputConstants.Key input) {
        // Escape leaves the desk or the plate menu and returns to the eyepiece instead of closing
        // the screen.
        if (k == GLFW.GLFW_KEY_ESCAPE && desk) {
            toggleDesk();
            return true;
        }
        if (plates && k == GLFW.GLFW_KEY_ESCAPE) {
            plates = false;
            rebuildWidgets();
            return true;
        }
        // In the plate menu, other keys fall through to the default handling for the buttons.
        if (plates) return false;
        if (desk) {
            // Enter records the chart even while the name box has focus.
            if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
                record();
                return true;
            }
            return false;
        }
        if (boundAction(input)) return true;
        // Keypad Enter also finishes the chart, but only while the finish binding is left at its
        // default.
        if (k == GLFW.GLFW_KEY_KP_ENTER && ScopeControls.FINISH.isDefault()) {
            record();
            return true;
        }
        // Space acts like a plain left click on the hovered star.
        if (k == GLFW.GLFW_KEY_SPACE) return press(0, false);
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_RIGHT
                || k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_DOWN)) {
            // The arrow keys nudge yaw or pitch by 2 degrees.
            if (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_RIGHT)
                orient(p.getYRot() + (k == GLFW.GLFW_KEY_LEFT ? -2 : 2), p.getXRot());
            else orient(p.getYRot(), p.getXRot() + (k == GLFW.GLFW_KEY_UP ? -2 : 2));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        // Tracks a sneak binding on a mouse button so eraseModifier can treat it like a held
        // shift.
        if (!desk && !plates && Minecraft.getInstance().options.keyShift.matchesMouse(e)) {
            crouchMouse = true;
        }
        // The lens handles clicks first. In the desk or plate menu press returns false, so the
        // widgets get the click.
        return press(e.button(), e.hasShiftDown()) || super.mouseClicked(e, twice);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (Minecraft.getInstance().options.keyShift.matchesMouse(e)) crouchMouse = false;
        return super.mouseReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return shortcut(e.key(), InputConstants.getKey(e)) || super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double delta) {
        if (desk || plates) return false;
        if (delta == 0) return false;
        // With the erase modifier, scrolling steps through the plates and wraps. Example: plate
        // -1, 5 choices, scrolling up gives floorMod(-1 + 1 + 1, 5) = 1, so plate 0.
        if (eraseModifier()) {
            selectPlate(Math.floorMod(plate + 1 + (delta > 0 ? 1 : -1), plateCount()));
            return true;
        }
        // Each scroll notch changes the field by 4 degrees, kept between 18 and 65. For example,
        // 47 becomes 43, a zoom of about 1.1x.
        zoomFov = (float) Math.max(18.0, Math.min(65.0, zoomFov - delta * 4.0));
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (pending > 0) pending--;
        if (!Minecraft.getInstance().isWindowActive()) crouchMouse = false;
        // Close after a second without a usable sky.
        if (!ObservationScreen.scopeSky(sky, instrument)) {
            if (++skyWait >= 20) onClose();
            return;
        }
        skyWait = 0;
        // The path and name are cleared only on the tick the flash reaches zero.
        if (flash > 0 && --flash == 0) {
            path = "~";
            name = "";
        }
        if (focus > 0) {
            basis();
            // Focus breaks if the desk opens or the aim drifts out of the gap.
            if (desk || !focused()) {
                focus = 0;
                notice = "Focus lost.";
            } else if (++focus == 46) {
                send(2);
                focus = 0;
            }
        }
    }

    // Clips the segment to the round field before drawing it.
    private void stroke(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        double dx = x2 - x1, dy = y2 - y1, ux = x1 - cx, uy = y1 - height / 2.0;
        double a = dx * dx + dy * dy;
        if (a < 1) return;
        double b = ux * dx + uy * dy;
        double c = ux * ux + uy * uy - radius * radius;
        // Solves |u + t·d|² = r² with a half-b discriminant; a negative discriminant means the
        // line misses the circle. t is clamped to [0, 1] so only the part inside the field is
        // drawn.
        double disc = b * b - a * c;
        if (disc < 0) return;
        double t0 = Math.max(0, (-b - Math.sqrt(disc)) / a);
        double t1 = Math.min(1, (-b + Math.sqrt(disc)) / a);
        if (t0 > t1) return;
        ObservationScreen.segment(g, (int) (x1 + dx * t0), (int) (y1 + dy * t0), (int) (x1 + dx * t1),
                (int) (y1 + dy * t1), color);
    }

    private void drawRoute(GuiGraphicsExtractor g, int sector, String route, int color) {
        for (StarCharts.Link link : StarCharts.links(sector, route)) {
            int[] a = project(star(link.a())), b = project(star(link.b()));
            // A link is drawn when both ends project in front of the viewer and at least one end
            // has a clear line of sight.
            if (a != null && b != null && (visible(link.a()) || visible(link.b()))) {
                stroke(g, a[0], a[1], b[0], b[1], color);
            }
        }
    }

    private void text(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        PortGui.text(g, font, text, x, y, color, true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or a usable sky; tick closes the screen after 20 such
        // ticks.
        if (mc.player == null || !ObservationScreen.scopeSky(sky, instrument)) return;
        // mouseLook must run before aim, because aim rebuilds the basis from the newly turned
        // view.
        mouseLook();
        aim();
        cy = height / 2;
        // Dark tube around the round aperture, with a thin rim at its edge.
        for (int row = 0; row < height; row++) {
            int dy = row - cy;
            // span is the half-width of the aperture at this row; rows outside the radius are dark
            // across their full width.
            int span = Math.abs(dy) >= radius ? 0 : (int) Math.sqrt(radius * radius - dy * dy);
            g.fill(0, row, cx - span, row + 1, 0xff0f0d0c);
            g.fill(cx + span, row, width, row + 1, 0xff0f0d0c);
            if (span > 0) {
                g.fill(cx - span, row, cx - span + 2, row + 1, 0xff8b6742);
                g.fill(cx + span - 2, row, cx + span, row + 1, 0xff8b6742);
            }
        }
        if (missing) {
            Vec3 gap = gap();
            int[] center = project(gap);
            if (center != null) {
                // The patch spans about 0.29 of the focal length. Its rows are limited to the
                // aperture, and cap clips each row's width to the round field.
                int rad = (int) (scale * 0.29);
                for (int row = Math.max(cy - radius, center[1] - rad * 2); row
                        < Math.min(cy + radius, center[1] + rad * 2); row++) {
                    double v = (double) (row - center[1]) / rad;
                    // Wobbly outline of the missing patch.
                    double rr = 1 + 0.10 * Math.sin(v * 8.0) + 0.05 * Math.cos(v * 17.0);
                    if (Math.abs(v) > rr) continue;
                    int half = (int) (rad * Math.sqrt(rr * rr - v * v));
                    int cap = (int) Math.sqrt(Math.max(0, radius * radius
                            - (row - cy) * (row - cy)));
                    int l = Math.max(cx - cap, center[0] - half);
                    int r = Math.min(cx + cap, center[0] + half);
                    if (r > l) g.fill(l, row, r, row + 1, 0xff05060b);
                }
            }
        }
        // A plate index equal to FORMS.length draws the historical plate; lower indices draw a
        // form in the sector saved when it was chosen.
        if (plate >= 0) drawRoute(g, plateSector, plate == StarPatterns.FORMS.length
                ? StarCharts.historicalPlate(sky, plateSector)
                : StarPatterns.plate(sky, plate, plateSector), 0xff75aebb);
        drawRoute(g, sector, path, flash > 0 ? 0xffffe6a8 : GOLD);
        for (int id = 0; id < 96; id++) {
            Vec3 d = star(id);
            int[] p = project(d);
            // Stars within 4 pixels of the rim, inside the gap, or blocked from view are skipped.
            if (p == null || Math.hypot(p[0] - cx, p[1] - cy) > radius - 4 || inGap(d)
                    || !visible(id)) continue;
            boolean chosen = selected(id);
            int size = StarCharts.bright(sky, id / 24, id % 24) ? 3 : 2;
            int color = chosen ? GOLD : size == 3 ? STAR : FAINT;
            g.fill(p[0] - size, p[1], p[0] + size + 1, p[1] + 1, color);
            g.fill(p[0], p[1] - size, p[0] + 1, p[1] + size + 1, color);
            if (chosen && flash > 0) {
                // The ring radius grows from 3 to 21 and then wraps, since (40 - flash) % 19 runs
                // from 0 to 18. Alpha falls from 190 at r = 3 to a floor of 15.
                int r = 3 + (40 - flash) % 19;
                int glow = (Math.max(15, 220 - r * 10)) << 24 | 0x00ffe0a0;
                g.fill(p[0] - r, p[1], p[0] - r + 2, p[1] + 1, glow);
                g.fill(p[0] + r, p[1], p[0] + r + 2, p[1] + 1, glow);
            }
        }
        if (plates) {
            int panel = Math.min(300, width - 20), x = cx - panel / 2;
            g.fill(x - 5, cy - 78, x + panel + 5, cy + 77, 0xff241e1b);
            String title = plateChoice == 0 ? "Free drawing" : plateChoice > FORMS.length
                    ? "Historical plate" : FORMS[plateChoice - 1].title;
            text(g, title, cx - font.width(title) / 2, cy - 72, STAR);
            String description = plateChoice == 0
                    ? "Connect any three stars. Larger drawings unlock Aurora and Starfall."
                    : plateChoice > FORMS.length
                    ? "Trace an ancient figure to unlock Starlight sight in Surveys."
                    : FORMS[plateChoice - 1].description;
            int labelY = cy + 25;
            for (FormattedCharSequence line : font.split(Component.literal(description), panel - 16)) {
                PortGui.text(g, font, line, x + 8, labelY, STAR, false);
                labelY += 10;
            }
        } else if (!desk) {
            // The reticle turns gold when a star is under the aim or the gap can be focused.
            int c = hovered < 0 && !focused() ? 0xffb1a58f : GOLD;
            g.fill(cx - 10, cy, cx - 4, cy + 1, c);
            g.fill(cx + 5, cy, cx + 11, cy + 1, c);
            g.fill(cx, cy - 10, cx + 1, cy - 4, c);
            g.fill(cx, cy + 5, cx + 1, cy + 11, c);
            // While a stroke is open, a faint line runs from its last star to the centre; the last
            // token starts two characters from the end.
            if (path.length() >= 3 && !path.endsWith(".") && flash == 0) {
                int[] last = project(star(StarCharts.id(path, path.length() - 2)));
                if (last != null) stroke(g, last[0], last[1], cx, cy, 0x779c8e75);
            }
            // Azimuth is yaw + 180. For yaw 0, az = 180 and the field index is (180 + 45) / 90 =
            // 2. The magnification is 47 / zoomFov, so 18 shows 2.6x.
            double az = Math.floorMod(Math.round(
                    Minecraft.getInstance().player.getYRot() + 180.0f), 360);
            String compass = String.format(Locale.ROOT, "Stargazing   |   %s  %03d°    %.1fx",
                    StarCharts.FIELDS[(int) ((az + 45) / 90) % 4], (int) az,
                    47.0f / zoomFov);
            text(g, compass, cx - font.width(compass) / 2, 6, STAR);
            boolean shift = eraseModifier();
            if (shift && flash == 0) {
                // While the erase modifier is held, the line a click would erase is drawn in
                // orange.
                StarCharts.Link edge = aimedLine();
                if (edge != null) {
                    int[] a = project(star(edge.a())), b = project(star(edge.b()));
                    stroke(g, a[0], a[1], b[0], b[1], 0xffff8b63);
                }
            }
            // The gap prompt takes priority over any notice, and a notice over the default help
            // text.
            String hint = focused() ? "Click to focus on the missing stars"
                    : !notice.isBlank() ? notice
                    : shift ? "Click: erase line    Scroll: change plate" :
                    "Click: join    Shift + click: erase    Right-click: lift pen";
            String keys = ScopeControls.label(ScopeControls.UNDO) + ": undo    "
                    + ScopeControls.label(ScopeControls.FINISH) + ": finish    "
                    + ScopeControls.label(ScopeControls.NAME) + ": name    "
                    + ScopeControls.label(ScopeControls.PLATES) + ": plates    "
                    + ScopeControls.label(ScopeControls.JOURNAL) + ": journal";
            hint = font.plainSubstrByWidth(hint, width - 12);
            keys = font.plainSubstrByWidth(keys, width - 12);
            text(g, hint, cx - font.width(hint) / 2, height - 24, STAR);
            text(g, keys, cx - font.width(keys) / 2, height - 13, FAINT);
            // The focus bar grows one pixel per tick, up to 45 pixels.
            if (focus > 0) g.fill(cx - 22, cy + 18, cx - 22 + focus, cy + 20, GOLD);
        } else {
            int pw = Math.min(width - 30, 232);
            g.fill(cx - pw / 2 - 6, cy - 67, cx + pw / 2 + 6, cy + 9, 0xff2a211f);
            text(g, "Chart name (optional)", cx - pw / 2, cy - 55, STAR);
            if (!notice.isEmpty()) text(g, font.plainSubstrByWidth(notice, width - 16), 8,
                    height - 16, STAR);
        }
        // The widgets are drawn last, on top of the field and panels.
        super.extractRenderState(g, mx, my, partial);
    }
}
