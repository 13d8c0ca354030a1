/*
 * Builds the player-facing instruction lines for one rune and the fixed text for each family's
 * awakened special. Lines are chosen from the rune's secret flag, its family and the bits of its
 * mask. Secret runes get activation text plus follow-ups for specific ids. Other bow and sword
 * runes get text keyed to single mask bits, and three sword-only notes are appended last. Tokens
 * such as {use} and {sneak} stay unreplaced in the returned strings.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Player-facing Augment descriptions. */
public final class AugmentDescriptions {
    /**
     * The result is an immutable copy. Example: a non-secret bow rune with mask 0x104 yields the
     * full-draw line, the overhead volley line and the seeking line, in that order.
     */
    public static List<String> instructions(AugmentCatalog.Rune rune) {
        ArrayList<String> lines = new ArrayList<>();
        int m = rune.mask();
        // Secret runes skip every mask-based line of the bow and sword branches. The sword-only
        // notes after the branch still apply, because they check only family and mask.
        if (rune.secret()) {
            lines.add(rune.family() == AugmentCatalog.Family.BOW
                    ? "Secret: hold {sneak}, fully draw with {use}, then release. Six-second cooldown."
                    : "Secret: hold {sneak} and press {use}. Six-second cooldown.");
            if (rune.id().equals("comet_harpoon")) lines.add("After the spear attaches, use and release again within four seconds to recoil and detonate it.");
            if (rune.id().equals("dawn_requiem")) lines.add("After activating, land three full-strength melee hits to release the spectral finisher.");
            if (Set.of("kingbreaker", "cinder_tribunal", "phoenix_reversal").contains(rune.id()))
                lines.add("Face a blockable incoming attack, activate just before impact, then strike to use the counter window.");
            lines.add("Normal attacks keep the effects of this augment's original ingredients.");
        } else if (rune.family() == AugmentCatalog.Family.BOW) {
            // The bit with value 1 selects continuous fire; without it the full-draw instruction
            // is used.
            lines.add((m & 1) != 0 ? "Hold {use} to fire a steady stream. Release to stop." : "Hold {use} until fully drawn, then release to fire.");
            if ((m & 4) != 0) lines.add("Aim at the enemy or ground where the overhead volley should land. Under a low ceiling, the volley fires from beside the bow.");
            if ((m & 0x100) != 0) lines.add("Automatically seeks nearby hostile mobs within 32 blocks. Guidance respects walls and ignores players and allies.");
            if ((m & 0x40) != 0) lines.add("The shot pushes opposite your aim, including vertically. Aim down to launch upward.");
        } else {
            lines.add("Attack normally. Sovereign Guard removes swing recharge; other loadouts use fully recovered swings. Hits within 1.8 seconds maintain a combo.");
            if ((m & 0x80) != 0) lines.add("While airborne, press {use} for a diving strike. Its shockwave triggers on landing.");
            // With the guard bit (0x40), the dash bit (0x2) gets a combined guard-and-dash line;
            // without guard, the dash line stands alone with its own cooldown.
            if ((m & 0x40) != 0) {
                lines.add("Hold {use} for the classic sword block: Block ordinary frontal strikes and arrows. A timely block also primes a counter. No left-click recharge. Shield-bypassing attacks still get through.");
                if ((m & 0x2) != 0) lines.add("Right-click always holds your guard. Hold {sneak} and use to dash ten blocks, or activate your selected secret if one is equipped.");
            } else if ((m & 0x2) != 0) lines.add("Press {use} on clear ground to dash up to ten blocks and empower the next hit. Base cooldown: 1.75 seconds.");
            // If guard or dash is also set (any bit of 0x42), waves are described as follow-up
            // triggers rather than a separate use action with its own cooldown.
            if ((m & 0x200) != 0) lines.add((m & 0x42) != 0 ? "Cutting waves also trigger from combo finishers, dash follow-ups and guard counters." : "Press {use} to send a cutting wave. Base cooldown: 1.25 seconds. Waves count as ranged attacks.");
        }
        // Bits 0x4, 0x8 and 0x100 have bow meanings above, so the family check keeps these notes
        // off bow runes.
        if (rune.family() == AugmentCatalog.Family.SWORD && (m & 0x4) != 0) lines.add("Armor weakening affects ordinary enemies, not the Architect.");
        if (rune.family() == AugmentCatalog.Family.SWORD && (m & 0x8) != 0) lines.add("The gathering pull moves ordinary enemies, not players or bosses.");
        if (rune.family() == AugmentCatalog.Family.SWORD && (m & 0x100) != 0) lines.add("Healing returns at most one heart every three seconds and respects the arena's healing limit.");
        return List.copyOf(lines);
    }
    /**
     * Only BOW gets the Eclipse Genesis text; every other family gets the Crownfall text.
     */
    public static String awakened(AugmentCatalog.Family family) {
        return family == AugmentCatalog.Family.BOW ? "Eclipse Genesis: summon a star above your aim point. Ten converging rays strike before a heavy meteor crashes down. Normal shots retain all ten bow effects." : "Crownfall: dash into a brief guard, followed by three gathering bursts and a final cutting wave. Normal attacks retain all ten sword effects.";
    }
    private AugmentDescriptions() {}
}
