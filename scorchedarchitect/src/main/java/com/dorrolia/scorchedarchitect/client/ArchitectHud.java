/*
 * Draws the boss encounter's client HUD: it replaces the vanilla boss bar through a per-event hook
 * and paints per-frame fight overlays. bossBar either hides the bar during cinematics, draws a
 * plain fallback before the first snapshot, draws a compact bar with limb cells and attack cues,
 * or hands off to soulsBar. Bar data comes from the latest SnapshotPacket held by ClientEncounter;
 * posture and rage are read from the boss entity itself when it is loaded. The Souls bar keeps a
 * damage-ghost trail per boss UUID in a static map that lasts across frames until clear() empties
 * it. renderCinematic layers its overlays in a fixed order and returns early while a devouring
 * scene or the cinematic camera owns the screen.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PostureMath;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.RiftSequence;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.core.WeaponDiscipline;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** HUD overlays: boss bar, limb wounds, thermal edge vignette. */
public final class ArchitectHud {
    /**
     * Holds only static members and is never instantiated.
     */
    private ArchitectHud() {
    }

    // Per-boss bar state, keyed by the boss UUID.
    private static final Map<UUID, BossView> VIEWS = new HashMap<>();

    /** Whether the Souls-style HUD is enabled. */
    private static boolean souls() {
        return ArchitectConfig.SOULS_HUD.get();
    }

    /** Draws the custom boss bar; returns true when the vanilla bar should be cancelled. */
    public static boolean bossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Zero increment reserves no vertical space, and returning true cancels the vanilla bar,
        // so nothing is drawn at all.
        if (CinematicCamera.hidesHud() || DevouringScene.active()) {
            event.setIncrement(0);
            return true;
        }
        // With the custom bar turned off, returning false leaves the vanilla bar untouched.
        if (!ArchitectConfig.CUSTOM_BAR.get()) {
            return false;
        }
        ClientEncounter.Entry entry = ClientEncounter.forBar(event.getBossEvent().getId());
        if (entry == null) {
            // Before the first snapshot arrives, recognise our bar by its exact title and draw a plain fallback.
            String own = Component.translatable("entity.scorchedarchitect.scorched_architect").getString();
            // The comparison uses the translated name in the client's language, so any bar with a
            // different name falls through to vanilla.
            if (!event.getBossEvent().getName().getString().equals(own)) {
                return false;
            }
            // Reserves the same 34 pixels the Souls bar uses.
            event.setIncrement(34);
            Minecraft mc = Minecraft.getInstance();
            GuiGraphicsExtractor g = event.getGuiGraphics();
            // For example, a 400-wide scaled screen in Souls mode gives min(460, 336) = 336 and x
            // = (400 - 336) / 2 = 32.
            int w = Math.min(souls() ? 460 : 230, mc.getWindow().getGuiScaledWidth() - 64);
            int x = (mc.getWindow().getGuiScaledWidth() - w) / 2;
            int y = event.getY() + 11;
            String title = own;
            PortGui.text(g, mc.font, title, x, y - 11, 0xFFF1E6D0, true);
            // Three nested fills: a dark frame 2 px out, a border 1 px out, then the 5 px track.
            g.fill(x - 2, y - 2, x + w + 2, y + 7, 0xE0120A0C);
            g.fill(x - 1, y - 1, x + w + 1, y + 6, 0xFF2A1A18);
            g.fill(x, y, x + w, y + 5, 0xFF140C0E);
            // Uses the vanilla bar's progress because no snapshot exists yet; progress 0.5 on w =
            // 230 ends 115 px in.
            int end = x + Math.round(w * event.getBossEvent().getProgress());
            g.fill(x, y, end, y + 5, 0xFFC8461E);
            g.fill(x, y, end, y + 1, 0x66FFFFFF);
            return true;
        }
        SnapshotPacket p = entry.packet();
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = event.getGuiGraphics();
        if (souls()) {
            // A dormant boss reserves no space and draws nothing, but returning true still cancels
            // the vanilla bar.
            event.setIncrement(p.phase() == Phase.DORMANT ? 0 : 34);
            if (p.phase() != Phase.DORMANT) {
                soulsBar(entry, mc, g, event.getY(), event.getBossEvent().getProgress());
            }
            return true;
        }
        // The compact bar reserves 29 px; this is reset to 0 just below while dormant.
        event.setIncrement(29);
        if (p.phase() == Phase.DORMANT) {
            // Draw nothing before combat.
            event.setIncrement(0);
            return true;
        }
        int w = Math.min(230, mc.getWindow().getGuiScaledWidth() - 24);
        int x = (mc.getWindow().getGuiScaledWidth() - w) / 2;
        int y = event.getY();
        // Red while retaliating, blue in the desperate and exposed phases, orange otherwise.
        int fill = p.retaliating() ? 0xFFFF2244
                : p.phase() == Phase.DESPERATION || p.phase() == Phase.CORE_EXPOSED ? 0xFF51D8FF : 0xFFFF913A;
        String title = Component.translatable("entity.scorchedarchitect.scorched_architect").getString();
        if (ArchitectConfig.SHOW_HP.get()) {
            // Values are rounded for display, e.g. 1234.6 of 2000 shows as "1235/2000".
            title += "  " + Math.round(p.health()) + "/" + Math.round(p.maxHealth());
        }
        PortGui.centered(g, mc.font, mc.font.plainSubstrByWidth(title, w), x + w / 2, y - 10, 0xFFE9D8);
        g.fill(x, y, x + w, y + 4, 0xB020141B);
        // Length comes from snapshot health, not the event's progress, truncated to int: 500 of
        // 2000 on w = 230 gives 57 px.
        g.fill(x, y, x + (int) (w * p.health() / p.maxHealth()), y + 4, fill);
        double[] limbs = p.limbs();
        // Four cells with three 3 px gaps fit the bar: w = 230 gives cell 55, with cells starting
        // at x, x+58, x+116 and x+174, the last ending at x+229.
        int cell = (w - 9) / 4;
        for (int i = 0; i < 4; i++) {
            int xx = x + i * (cell + 3);
            g.fill(xx, y + 6, xx + cell, y + 8, 0x883A303A);
            // A cell turns amber when WeaponDiscipline.needsMelee returns true for that limb, and
            // violet otherwise.
            g.fill(xx, y + 6, xx + (int) (cell * limbs[i] / p.limbMax()), y + 8,
                    WeaponDiscipline.needsMelee(limbs[i], p.limbMax()) ? 0xFFFFBA62 : 0xFFA789C6);
        }
        // The default cue is the stage title when the stage is non-negative, and empty otherwise.
        String cue = p.phase().stage() >= 0 ? AshfallRules.stageTitle(p.phase().stage()) : "";
        // While an attack runs in combat, the cue becomes its enum name with spaces. " — OPENING"
        // is appended once the attack age reaches windup plus active, e.g. from tick 50 with
        // windup 20 and active 30.
        if (p.phase().combat() && p.attack() != Attack.NONE) {
            cue = p.attack().name().replace('_', ' ')
                    + (entry.attackAge(0) >= p.timing().windup() + p.timing().active() ? " — OPENING" : "");
        }
        // Below stage 4 and outside ECLIPSE_LOCK, any limb satisfying needsMelee overrides the
        // cue. recoveryOpening, given the current attack age and timing, picks which melee prompt
        // is shown.
        if (p.phase().combat() && p.phase().stage() < 4 && p.attack() != Attack.ECLIPSE_LOCK) {
            boolean joint = java.util.Arrays.stream(limbs)
                    .anyMatch(limb -> WeaponDiscipline.needsMelee(limb, p.limbMax()));
            if (joint) {
                cue = WeaponDiscipline.recoveryOpening(p.attack(), entry.attackAge(0), p.timing())
                        ? "MELEE — BREAK THE LOWERED HAND" : "ARMORED JOINT — FINISH WITH MELEE";
            }
        }
        if (!cue.isEmpty()) {
            PortGui.centered(g, mc.font, mc.font.plainSubstrByWidth(cue, w), x + w / 2, y + 11, 0xFFE1BC);
        }
        return true;
    }

    private static void soulsBar(ClientEncounter.Entry entry, Minecraft mc, GuiGraphicsExtractor g,
                                 int top, float healthProgress) {
        SnapshotPacket p = entry.packet();
        // Fractional game clock for smooth per-frame interpolation.
        double now = ClientEncounter.clock() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Null when there is no level, or when the id is not loaded or not this entity type. In
        // that case posture and rage read as 0 and stagger and enrage as false.
        ScorchedArchitectEntity boss = mc.level == null ? null
                : mc.level.getEntity(p.entityId()) instanceof ScorchedArchitectEntity found ? found : null;
        BossView view = VIEWS.computeIfAbsent(p.entityUuid(), id -> new BossView());

        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int w = Math.min(460, sw - 64);
        int x = (sw - w) / 2;
        int y = top + 11;

        // Clock-delta damage ghost: snap up on heals, sag after an 18-tick delay, drain toward fill.
        double frac = Math.max(0, Math.min(1, healthProgress));
        // ghost < 0 marks the first frame for this boss; the ghost also jumps straight up to the
        // fill on any heal.
        if (view.ghost < 0 || frac > view.ghost) {
            view.ghost = frac;
        } else if (frac < view.ghost && (view.lastDrop < 0 || now - view.lastDrop > 18)) {
            view.ghost = Math.max(frac, view.ghost - (view.ghost - frac) * 0.06 - 0.0008);
        }
        // On the first frame of a drop, the drop time is recorded. After that the ghost holds
        // until more than 18 ticks have passed.
        if (frac < view.ghost && view.lastDrop < 0) {
            view.lastDrop = now;
        }
        // Once the ghost has caught up, or health rose, the timer resets to -1 so the next drop
        // starts a fresh delay.
        if (frac >= view.ghost) {
            view.lastDrop = -1;
        }

        boolean staggered = boss != null && boss.staggered();
        boolean enraged = boss != null && boss.enraged();
        // Meters appear only in combat phases whose stage PostureMath.active accepts.
        boolean meters = p.phase().combat() && PostureMath.active(p.phase().stage());

        // Boss name and, if enabled, the health numbers.
        String title = Component.translatable("entity.scorchedarchitect.scorched_architect").getString();
        PortGui.text(g, mc.font, title, x, y - 11, 0xFFF1E6D0, true);
        if (ArchitectConfig.SHOW_HP.get()) {
            String hp = Math.round(p.health()) + " / " + Math.round(p.maxHealth());
            // The HP text is right-aligned to the bar's right edge.
            PortGui.text(g, mc.font, hp, x + w - mc.font.width(hp), y - 11, 0xFFD8CBB4, true);
        }

        // Main bar with the damage ghost behind it.
        int fill = p.retaliating() ? 0xFFFF2244
                : p.phase() == Phase.DESPERATION || p.phase() == Phase.CORE_EXPOSED ? 0xFF4FC8F0
                : enraged ? 0xFFE83A24 : 0xFFC8461E;
        g.fill(x - 2, y - 2, x + w + 2, y + 7, 0xE0120A0C);
        g.fill(x - 1, y - 1, x + w + 1, y + 6, 0xFF2A1A18);
        g.fill(x, y, x + w, y + 5, 0xFF140C0E);
        // The gold ghost is drawn first so the fill covers it; only the gap between frac and ghost
        // stays visible.
        g.fill(x, y, x + (int) Math.round(w * view.ghost), y + 5, 0xFFD9B23A);
        g.fill(x, y, x + (int) Math.round(w * frac), y + 5, fill);
        g.fill(x, y, x + (int) Math.round(w * frac), y + 1, 0x66FFFFFF); // lip highlight

        // Two thin centered meters under the bar: posture, then rage.
        int pw = (int) (w * 0.56);
        int px = (sw - pw) / 2;
        int py = y + 9;
        int ry = py + 5;
        // serverFlag treats an unloaded config as enabled.
        if (meters && serverFlag(ArchitectConfig.STAGGER)) {
            float posture = boss == null ? 0 : boss.postureFraction();
            g.fill(px - 1, py - 1, px + pw + 1, py + 3, 0xC0120A0C);
            g.fill(px, py, px + pw, py + 2, 0xFF2A2014);
            if (staggered) {
                // pulse swings between 0.1 and 1.0 with a period of about 10.5 ticks (2π / 0.6),
                // scaling each channel of the near-white colour.
                double pulse = 0.55 + 0.45 * Math.sin(now * 0.6);
                g.fill(px, py, px + pw, py + 2, 0xFF000000
                        | (int) (255 * pulse) << 16 | (int) (250 * pulse) << 8 | (int) (230 * pulse));
            } else {
                // The posture bar turns brighter yellow above 0.85.
                g.fill(px, py, px + Math.round(pw * posture), py + 2,
                        posture > 0.85 ? 0xFFFFE9A0 : 0xFFE0B040);
            }
        }
        if (meters && serverFlag(ArchitectConfig.RAGE)) {
            float rage = boss == null ? 0 : boss.rageFraction();
            g.fill(px - 1, ry - 1, px + pw + 1, ry + 3, 0xC0120A0C);
            g.fill(px, ry, px + pw, ry + 2, 0xFF2A1412);
            if (enraged) {
                // pulse runs from 0 to 1, so green runs from 60 to 190 and blue from 30 to 130
                // over full red; the length still follows the rage fraction.
                double pulse = 0.5 + 0.5 * Math.sin(now * 0.8);
                int gg = (int) (60 + 130 * pulse);
                int bb = (int) (30 + 100 * pulse);
                g.fill(px, ry, px + Math.round(pw * rage), ry + 2, 0xFFFF0000 | gg << 8 | bb);
            } else {
                g.fill(px, ry, px + Math.round(pw * rage), ry + 2,
                        rage > 0.85 ? 0xFFFF5A40 : 0xFFB8301E);
            }
        }
        // The state appears beside its own meter, never above the boss name.
        String state = staggered ? Component.translatable("hud.scorchedarchitect.stance_broken").getString()
                : enraged ? Component.translatable("hud.scorchedarchitect.enraged").getString() : "";
        // The label sits left of the meters on the posture row and is truncated to the gap. With
        // sw = 524, x = 32 and px = 133, it gets 95 px; it is skipped when the gap is 6 px or
        // less.
        if (!state.isEmpty() && px - 6 > x) {
            // Alpha pulses between about 0.44 and 1.0, i.e. from 112 to 255.
            double pulse = 0.72 + 0.28 * Math.sin(now * 0.55);
            int alpha = (int) (255 * pulse);
            int rgb = staggered ? 0xFFE9A0 : 0xFF5A3C;
            PortGui.text(g, mc.font, mc.font.plainSubstrByWidth(state, px - 6 - x),
                    x, py - 2, alpha << 24 | rgb, true);
        }

        // Four limb pips under the bar's right end: HP pips, amber while a melee hit is due, empty
        // once torn off.
        double[] limbs = p.limbs();
        for (int i = 0; i < 4; i++) {
            // Each pip is 7 px wide on a 9 px pitch; i = 3 starts at x+w-9 and ends at x+w-2.
            int xx = x + w - 36 + i * 9;
            // Bit i of the mask marks limb i as torn off; such a pip keeps only its dark
            // background.
            boolean broken = (p.mask() & (1 << i)) != 0;
            g.fill(xx, py - 1, xx + 7, py + 3, 0xC0120A0C);
            if (!broken) {
                // Inner width runs up to 5 px, rounded; a limb at half its max gives round(2.5) =
                // 3.
                g.fill(xx + 1, py, xx + 1 + (int) Math.round(5 * limbs[i] / p.limbMax()), py + 2,
                        WeaponDiscipline.needsMelee(limbs[i], p.limbMax()) ? 0xFFFFBA62 : 0xFFA789C6);
            }
        }
        // Uses the same melee-prompt rule as the compact bar, but suppressed while staggered and
        // drawn below the rage meter.
        if (p.phase().combat() && p.phase().stage() < 4 && p.attack() != Attack.ECLIPSE_LOCK && !staggered) {
            boolean joint = java.util.Arrays.stream(limbs)
                    .anyMatch(limb -> WeaponDiscipline.needsMelee(limb, p.limbMax()));
            if (joint) {
                PortGui.centered(g, mc.font,
                        WeaponDiscipline.recoveryOpening(p.attack(), entry.attackAge(0), p.timing())
                                ? "BREAK THE LOWERED HAND" : "ARMORED JOINT — FINISH WITH MELEE", sw / 2, ry + 5, 0xFFFFE1BC);
            }
        }
    }

    /** Per-frame state for the Souls bar: damage-ghost trail and drain timing. */
    private static final class BossView {
        /**
         * -1 means unset; otherwise the ghost is a fill fraction in [0, 1].
         */
        double ghost = -1;
        /**
         * Any negative value counts as "no pending drop"; otherwise it holds the clock time of the
         * current drop's first frame.
         */
        double lastDrop = -1e9;
    }

    /** Draws the fight overlays: cinematic, finale flash, shield cues and attack instructions. */
    public static void renderCinematic(net.minecraft.client.gui.GuiGraphicsExtractor g, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The devouring scene replaces every other overlay.
        if (DevouringScene.active()) {
            DevouringScene.hud(g, w, h);
            return;
        }
        // The camera draws its own overlay first; while it is active, nothing else is drawn.
        CinematicCamera.render(g, w, h);
        if (CinematicCamera.active()) {
            return;
        }
        double finaleAge = EncounterPostEffects.finaleAge(
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // A negative age means no finale. Alpha is 255 × white × NOVA_STRENGTH, capped at 255:
        // white 0.5 at strength 0.8 gives 102.
        if (finaleAge >= 0) {
            int white = (int) (255 * FinaleMath.white(finaleAge) * ArchitectConfig.NOVA_STRENGTH.get());
            if (white > 0) {
                g.fill(0, 0, w, h, Math.min(255, white) << 24 | 0xFFFFFF);
            }
        }
        ClientEncounter.Entry primary = ClientEncounter.primary();
        // Shield cues need a combat phase, the config toggle, and a hand item carrying the
        // BLOCKS_ATTACKS component.
        if (primary != null && primary.packet().phase().combat() && ArchitectConfig.SHIELD_CUES.get()
                && java.util.stream.Stream.of(mc.player.getMainHandItem(), mc.player.getOffhandItem())
                .anyMatch(stack -> stack.has(DataComponents.BLOCKS_ATTACKS))) {
            Attack active = primary.packet().attack();
            boolean volley = (active == Attack.ASHEN_VOLLEY || active == Attack.HELLFIRE_SALVO)
                    && ArchitectConfig.SHIELD_VOLLEYS.get();
            boolean thrust = active == Attack.SWORD_THRUST && ArchitectConfig.SHIELD_THRUSTS.get();
            boolean plannedSentinel = primary.packet().attack() == Attack.FIRE_STORM
                    && ArchitectConfig.SHIELD_SENTINELS.get();
            // A blocking item on cooldown in either hand wins over every other guard message.
            boolean disabled = java.util.stream.Stream.of(mc.player.getMainHandItem(), mc.player.getOffhandItem())
                    .anyMatch(stack -> stack.has(DataComponents.BLOCKS_ATTACKS)
                            && mc.player.getCooldowns().isOnCooldown(stack));
            // Souls mode drops the generic dodge hint, as it does for FIRE_STORM.
            String guard = disabled ? "SHIELD DISABLED — DODGE"
                    : volley ? "PALE BOLTS: BLOCK · FACE THE SHOTS"
                    : thrust ? "THRUST: BLOCK · FACE THE BLADE"
                    : plannedSentinel ? ""
                    : souls() ? "" : "AREA / HEAVY ATTACKS: DODGE";
            if (!guard.isEmpty()) {
                PortGui.centered(g, mc.font, guard, w / 2, h - 119,
                        volley || thrust ? 0xFFE6F8FF : 0xFFFFB68A);
            }
        }
        if (primary != null && primary.packet().phase() == Phase.CORE_EXPOSED) {
            int layers = TrialProgress.mazeLayers();
            // With all six layers done, the text depends on whether all four mask bits are set;
            // before that, it shows layer progress such as "3 / 6".
            String shield = layers == 6
                    ? (primary.packet().mask() != 0b1111
                    ? "CORE SHIELDED — BREAK THE REGENERATED HANDS"
                    : "SEALS BROKEN — REACH THE CORE")
                    : "SIX TRIALS · SIX SEALS   " + layers + " / 6";
            PortGui.centered(g, mc.font, shield, w / 2, h - 88, 0xFFF2DEC0);
        }
        // Instructions appear only until the attack age reaches windup plus active.
        if (primary != null && primary.attackAge(0) < primary.packet().timing().windup()
                + primary.packet().timing().active()) {
            Attack active = primary.packet().attack();
            // elapsed counts from the end of windup and is negative during windup.
            int elapsed = (int) primary.attackAge(0) - primary.packet().timing().windup();
            // Remaining active seconds are rounded up at 20 ticks per second: active 100 and
            // elapsed 35 give ceil(65/20) = 4. During windup the count is larger; elapsed -10
            // gives 6.
            int left = Math.max(0, (int) Math.ceil((primary.packet().timing().active() - elapsed) / 20.0));
            String task = switch (active) {
                case FOUR_HAND_SIEGE -> "SWEEP, THEN SLAM — PUNISH THE PLANTED HANDS";
                case ORBITING_CINDERS -> "SHOOT THE STARS — MELEE THE LOW HAND TO INTERRUPT";
                case FORGED_CANNON -> "TWO SHOTS — LEAVE THE MARKED FIRING LANES";
                case ECLIPSE_LOCK -> TrialProgress.count(primary) > 0 ? "BOW CHECK COMPLETE  ✓"
                        : "BOW CHECK — SHOOT THE GOLD TARGET  ·  " + left + "s";
                case CINDER_TITHE -> "COLLECT THE EMBERS  " + TrialProgress.count(primary) + " / 5  ·  " + left + "s";
                case RUNE_RECKONING -> {
                    // Ward 1 shows during windup, ward 2 for elapsed 0–29, and ward 3 from 30
                    // onward; elapsed 45 gives min(3, 3) = 3.
                    int ward = elapsed < 0 ? 1 : Math.min(3, 2 + elapsed / 30);
                    yield "ENTER WARD " + ward + " — FOLLOW 1 → 2 → 3";
                }
                case SOVEREIGNS_RECALL -> "DODGE THE THROW / RETURN — STRIKE THE EMPTY HAND";
                case EMBER_EDICT -> {
                    // Wave 1 shows up to elapsed 3, wave 2 for 4–39, and wave 3 from 40.
                    int wave = elapsed < 0 ? 1 : elapsed < 4 ? 1 : elapsed < 40 ? 2 : 3;
                    yield "LEAVE THE MARKED GROUND — ERUPTION " + wave + " / 3";
                }
                case RIFT_CROSS -> RiftSequence.instruction(elapsed);
                case ECLIPSE_CONDUITS -> "SHOOT THE HIGH CRYSTALS TO STOP THE HEALING";
                case INVERSION_PROTOCOL -> "ENTER A TURQUOISE WARD — STAY UNTIL JUDGMENT";
                case FRACTURE_TRIAL -> "JUMP TWICE — TWO VIOLET RIDGES";
                case SEISMIC_RING -> "JUMP ONCE — ONE GOLDEN SHOCKWAVE";
                case BURROWING_GAUNTLET -> "SIDESTEP THE RIDGE — STRIKE AFTER IT ERUPTS";
                case DYSON_SHELL -> "MOVE THROUGH THE BREAK IN THE WALL";
                case FURNACE_SWEEP -> "MOVE TO THE SAFE FLANK — FIRE IGNORES SHIELDS";
                default -> "";
            };
            // In Souls mode, only attacks that instructionAttack accepts keep their text.
            if (souls() && !instructionAttack(active)) {
                task = "";
            }
            if (!task.isEmpty()) {
                PortGui.centered(g, mc.font, task, w / 2, h - 88, 0xFFF2DEC0);
            }
        }
        if (mc.player.hasEffect(ModContent.ARMOR_FRACTURE)) {
            PortGui.centered(g, mc.font, "ARMOR FRACTURED — stand in a turquoise circle to restore it",
                    w / 2, h - 104, 0xFF8AF5D3);
        }
        int inversionMarks = ClientEncounter.inversionMarks();
        if (inversionMarks > 0) {
            // The warning suffix appears at exactly two marks; the text is red at two or more.
            String marks = "INVERSION MARKS  " + inversionMarks + " / 3"
                    + (inversionMarks == 2 ? "  — NEXT FAILURE IS FATAL" : "");
            PortGui.centered(g, mc.font, marks, w / 2, h - 66, inversionMarks >= 2 ? 0xFFFF5D5D : 0xFFFFD8A0);
        }
        ClientEncounter.Focus focus = ClientEncounter.focus();
        // The escape input overlay is drawn every frame, and the escape message is added when the
        // focus packet's mode is 2.
        GroundEscapeInput.render(g, w, h);
        if (focus != null && focus.packet().mode() == 2) {
            PortGui.centered(g, mc.font, Component.translatable("message.scorchedarchitect.escape"),
                    w / 2, h / 2 + 40, 0xEFCBFF);
        }
        float harm = ClientEncounter.thermal();
        if (harm > 0) {
            // Alpha is harm × 24 truncated into the top byte, so harm 5 gives 120; the strips are
            // 4 px at the top and bottom edges.
            int alpha = (int) (harm * 24) << 24;
            g.fill(0, 0, w, 4, alpha | 0xC552EF); // thermal edge
            g.fill(0, h - 4, w, h, alpha | 0xC552EF);
        }
    }

    /** Purges every per-boss Souls-bar buffer. */
    public static void clear() {
        // With the map emptied, the next soulsBar call starts a fresh ghost that snaps to the
        // current health.
        VIEWS.clear();
    }

    private static boolean instructionAttack(Attack attack) {
        // True for attacks owned by ReferenceAttackMotion or exclusive to SkillCheckMath, plus
        // three named attacks.
        return ReferenceAttackMotion.owns(attack) || SkillCheckMath.exclusive(attack) || attack == Attack.INVERSION_PROTOCOL
                || attack == Attack.DYSON_SHELL || attack == Attack.RIFT_CROSS;
    }

    /** Reads a server config flag, defaulting to true when the config isn't loaded. */
    private static boolean serverFlag(ModConfigSpec.BooleanValue flag) {
        try {
            // get() throws IllegalStateException before the config loads; catching it makes the
            // meters show instead of breaking the frame.
            return flag.get();
        } catch (IllegalStateException spec) {
            return true;
        }
    }
}
