package com.dorrolia.scorchedarchitect.core;

/**
 * Rhythm facts of a sword press: whether it entered or left a combo, and the
 * previous attack's per-hand modes and link active time.
 */
public record SwordFlow(boolean entry, boolean exit, int previousMode0, int previousMode1,
                        int previousActive) {

    /**
     * All fields are zero, so this value encodes to 0.
     */
    public static final SwordFlow NONE = new SwordFlow(false, false, 0, 0, 0);

    public SwordFlow(boolean entry, boolean exit, int previousMode0, int previousMode1) {
        // Because linkActive never returns less than 14, this constructor never yields an active
        // time below 14.
        this(entry, exit, previousMode0, previousMode1,
            Math.max(SwordCombo.linkActive(previousMode0), SwordCombo.linkActive(previousMode1)));
    }

    /** The previous attack's mode for the given hand. */
    public int previousMode(int hand) {
        return hand == 0 ? previousMode0 : previousMode1;
    }

    /** Packs the flow into one int. */
    public int encode() {
        // Bit 0 holds entry and bit 1 holds exit. Bits 4–7 and 8–11 hold the modes, and bits 12–19
        // hold the active time. Modes above 15 and active times above 255 wrap. Example: entry
        // with modes 10 and 7 and active 48 gives 1+160+1792+196608 = 198561.
        return (entry ? 1 : 0) | (exit ? 2 : 0)
            | ((previousMode0 & 0xF) << 4) | ((previousMode1 & 0xF) << 8)
            | ((previousActive & 0xFF) << 12);
    }

    public static SwordFlow decode(int encoded) {
        // Zero decodes to the shared NONE instance.
        if (encoded == 0) return NONE;
        // The stored active time is used as is, not recomputed from the modes.
        return new SwordFlow((encoded & 1) != 0, (encoded & 2) != 0,
            (encoded >> 4) & 0xF, (encoded >> 8) & 0xF,
            (encoded >> 12) & 0xFF);
    }

    /** Built from the previous attack; attacks that are not main sword actions carry no modes. */
    public static SwordFlow of(boolean entry, boolean exit, Attack previous) {
        // A null or non-main previous attack carries zero modes and zero active time.
        if (previous == null || !SwordAction.main(previous)) {
            return new SwordFlow(entry, exit, 0, 0, 0);
        }
        return new SwordFlow(entry, exit,
            SwordAction.forHand(previous, 0),
            SwordAction.forHand(previous, 1),
            SwordCombo.linkActive(previous));
    }
}
