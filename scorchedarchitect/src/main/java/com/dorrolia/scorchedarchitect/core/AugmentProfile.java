/*
 * Folds the runes fitted to one weapon family into a bit mask, a potency and a signature special.
 * Draw time, projectile count, per-projectile share and cooldown are then read from those fields.
 * of is the only constructor path shown; every other method works from the record alone.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/** Projection from mounted Augment ingredients into weapon behavior. */
public record AugmentProfile(AugmentCatalog.Family family, int mask, double potency, String signature) {
    public boolean has(int component) { return (mask & 1 << component) != 0; }
    public boolean awakened() { return signature.equals("eclipse_genesis") || signature.equals("crownfall"); }
    public static AugmentProfile of(AugmentCatalog.Family family, List<AugmentCatalog.Rune> runes, String selectedSpecial) {
        // Runes of another family are dropped first, so they add neither bits nor potency.
        List<AugmentCatalog.Rune> fitted = runes.stream().filter(r -> r.family() == family).toList();
        int mask = AugmentCatalog.mask(fitted);
        // The selected secret wins only if it is among the fitted secrets. Otherwise the
        // alphabetically first fitted secret id is used, or "" when none is fitted.
        String preferredSpecial = fitted.stream().filter(AugmentCatalog.Rune::secret).map(AugmentCatalog.Rune::id)
                .filter(id -> id.equals(selectedSpecial)).findFirst()
                .orElseGet(() -> fitted.stream().filter(AugmentCatalog.Rune::secret).map(AugmentCatalog.Rune::id).sorted().findFirst().orElse(""));
        // 0x3ff means all ten component bits are set, and that replaces any secret with the
        // family's awakened signature.
        String special = mask == 0x3ff ? (family == AugmentCatalog.Family.BOW ? "eclipse_genesis" : "crownfall") : preferredSpecial;
        double enhancements = fitted.stream().filter(r -> !r.base()).count();
        // Each non-base rune adds .06, capped at 1.3: five enhancements give exactly 1.3, and six
        // still give 1.3.
        return new AugmentProfile(family, mask, Math.min(1.3, 1 + enhancements * .06), special);
    }
    public int drawTicks(boolean special) {
        // A special charge takes 60 ticks whenever a signature exists. Otherwise component 0 gives
        // 12, component 1 gives 48, and neither gives 40.
        if (special && (awakened() || !signature.isEmpty())) return 60;
        return has(0) ? 12 : has(1) ? 48 : 40;
    }
    public int projectileCount() {
        // Example: components 4 and 5 without 0 give 1, doubled to 2, then 4. Components 0, 4 and
        // 5 give 4, then 8. Components 2, 4 and 5 reach the cap of 12.
        int copies = has(0) && has(4) ? 4 : has(0) ? 3 : has(2) ? 3 : 1;
        // The combined stream-and-twin count of four is not doubled again.
        if (has(4) && !has(0)) copies *= 2;
        if (has(5)) copies *= 2;
        return Math.min(12, copies);
    }
    /** A steady stream lowers the volley budget. */
    public double volleyBudget() { return potency * (has(0) ? .8 : 1); }
    /**
     * Example: potency 1 with components 0 and 4 gives a budget of .8 over 4 projectiles, a share
     * of .2 each.
     */
    public double share() { return volleyBudget() / projectileCount(); }
    /**
     * Only component 1 without component 0 gives 18; every other mask gives 12.
     */
    public int cooldown() { return has(0) ? 12 : has(1) ? 18 : 12; }
    /** True when both masks are non-empty and share no bits. */
    public static boolean disjoint(int a, int b) { return a != 0 && b != 0 && (a & b) == 0; }
}
