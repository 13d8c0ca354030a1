/*
 * Tracks an encounter's core health, four limb pools and phase, and turns incoming hits into
 * damage and phase changes. hit clamps each request against the limb or core pool, a desperation
 * floor and the shared RollingDamageWindow, then evaluateTransitions moves the phase on when more
 * limbs are broken or health runs out. tick counts time and advances timed phases. growParty
 * rescales rules by partyFactor, and reset divides that scaling back out. restore reloads saved
 * values clamped to the current rules.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Encounter health, limb and phase state, with party scaling and a rolling
 * damage cap.
 */
public final class EncounterState {
    /**
     * Replaced rather than mutated whenever the party scaling changes, and holds the values scaled
     * for partySize.
     */
    private EncounterRules rules;
    /**
     * Kept within 1..64. reset divides the factor for this count out of rules, so it must match
     * how rules were scaled.
     */
    private int partySize = 1;
    private final double partyHealthStep;
    private final RollingDamageWindow window;
    /**
     * Indexed 0..3; a value of 0 or below counts as broken in brokenMask.
     */
    private final double[] limbs = new double[4];
    private double health;
    private Phase phase = Phase.INTRO;
    /**
     * Reset to 0 by enter. It drives the 20-tick core grace in CORE_EXPOSED and the durations of
     * timed phases.
     */
    private int phaseTicks;

    public EncounterState(EncounterRules rules) { this(rules, 1.0); }

    public EncounterState(EncounterRules rules, double partyHealthStep) {
        // Rejects NaN, infinity and steps outside 0..3 before any state is built.
        if (!Double.isFinite(partyHealthStep) || partyHealthStep < 0.0 || partyHealthStep > 3.0) {
            throw new IllegalArgumentException("Invalid party scaling");
        }
        this.partyHealthStep = partyHealthStep;
        this.rules = rules;
        // Built once from the starting cap. scaledRules copies damageCap unchanged, so party
        // scaling never needs a new window.
        this.window = new RollingDamageWindow(rules.damageCap());
        reset();
    }

    public void reset() {
        // Undoes party scaling before refilling. With step 0.5 and a party of 3 the factor is 2,
        // so a scaled maximum of 2000 returns to 1000. partySize drops to 1 only after the
        // division, which needs the old count.
        if (partySize > 1) {
            rules = scaledRules(rules.maxHealth() / partyFactor(partySize), rules.limbHealth() / partyFactor(partySize));
            partySize = 1;
        }
        health = rules.maxHealth();
        java.util.Arrays.fill(limbs, rules.limbHealth());
        phase = Phase.INTRO;
        phaseTicks = 0;
        window.clear();
    }

    public Hit hit(Part part, double requested, long tick) {
        Phase before = phase;
        // Hits are ignored outside combat and CORE_EXPOSED, and NaN, zero or negative requests
        // land nothing; the returned Hit reports an unchanged phase.
        if ((!phase.combat() && phase != Phase.CORE_EXPOSED) || Double.isNaN(requested) || requested <= 0.0) {
            return new Hit(0.0, 0.0, false, before, phase);
        }

        if (part.isLimb() && limbs[part.limbIndex] <= 0.0) return new Hit(0.0, 0.0, false, before, phase);
        // The core can be hit only once all four limbs are broken and the phase is DESPERATION or
        // CORE_EXPOSED.
        if (part == Part.CORE && (brokenCount() != 4 || (phase != Phase.DESPERATION && phase != Phase.CORE_EXPOSED))) {
            return new Hit(0.0, 0.0, false, before, phase);
        }
        // The core stays immune for the first 20 ticks after CORE_EXPOSED is entered.
        if (phase == Phase.CORE_EXPOSED && part == Part.CORE && phaseTicks < 20) {
            return new Hit(0.0, 0.0, false, before, phase);
        }

        // In DESPERATION health cannot drop below min(1, maxHealth). For example, with health 1.4
        // and a request of 10, the limit is 0.4 and health stops at 1, which meets the
        // CORE_EXPOSED condition in evaluateTransitions.
        double procedureFloor = phase == Phase.DESPERATION ? Math.min(1.0, rules.maxHealth()) : 0.0;
        double limit;
        if (phase == Phase.CORE_EXPOSED && part == Part.CORE) {
            // A core hit in CORE_EXPOSED is sized to the remaining health, whatever amount was
            // requested.
            limit = health;
        } else if (part.isLimb()) {
            limit = Math.min(requested, limbs[part.limbIndex]);
        } else {
            limit = Math.min(requested, Math.max(0.0, health - procedureFloor));
        }

        double accepted = window.accept(tick, limit);
        // The window may trim the limit; nothing lands when it accepts zero or less.
        if (accepted <= 0.0) return new Hit(0.0, 0.0, false, before, phase);

        double oldHealth = health;
        boolean broken = false;
        if (part.isLimb()) {
            int i = part.limbIndex;
            limbs[i] = Math.max(0.0, limbs[i] - accepted);
            // This can be true only on the breaking hit, because hits on already-broken limbs
            // return early. Limb hits leave health unchanged, so their healthDamage is 0.
            broken = limbs[i] == 0.0;
        } else {
            health = Math.max(procedureFloor, health - accepted);
        }

        evaluateTransitions();
        return new Hit(accepted, oldHealth - health, broken, before, phase);
    }

    private void evaluateTransitions() {
        // The else-if chain applies at most one transition per call.
        if (phase.combat() && brokenCount() > phase.stage()) {
            enter(Phase.transitionFor(brokenCount()));
        } else if (phase == Phase.DESPERATION && health <= 1.0 && brokenCount() == 4) {
            enter(Phase.CORE_EXPOSED);
        } else if (phase == Phase.CORE_EXPOSED && health <= 0.0) {
            enter(Phase.CURSE_BROKEN);
        }
    }

    public boolean tick() {
        Phase before = phase;
        if (phase == Phase.CORE_EXPOSED || phase.combat()) {
            // Capped at 1,200,000 so a long fight cannot overflow the counter.
            phaseTicks = Math.min(1_200_000, phaseTicks + 1);
        }
        // Timed phases count up until they reach their duration. COMPLETE and DORMANT never
        // advance here, and a phase without a switch arm keeps counting.
        if (!phase.combat() && phase != Phase.COMPLETE && phase != Phase.DORMANT && phase != Phase.CORE_EXPOSED) {
            phaseTicks++;
            if (phaseTicks >= phase.duration) {
                switch (phase) {
                    case INTRO -> enter(Phase.CONSTRUCTION);
                    case FRACTURE_TRANSITION -> enter(Phase.FRACTURE);
                    case THERMAL_INVERSION -> enter(Phase.INVERSION);
                    case UNRAVELING_TRANSITION -> enter(Phase.UNRAVELING);
                    case DESPERATION_TRANSITION -> enter(Phase.DESPERATION);
                    case CURSE_BROKEN -> enter(Phase.COMPLETE);
                    default -> { }
                }
            }
        }

        // Re-checks combat transitions, which catches limb changes made outside hit, such as a
        // restore.
        if (phase.combat()) evaluateTransitions();
        return before != phase;
    }

    private void enter(Phase next) { phase = next; phaseTicks = 0; }

    /** Force encounter state for debug tooling. */
    public void debugPhase(Phase next) {
        enter(next);
        // A combat phase is given as many broken limbs as its stage, starting from limb 0, and
        // full health.
        if (next.combat()) {
            int broken = next.stage();
            java.util.Arrays.fill(limbs, rules.limbHealth());
            for (int i = 0; i < broken; i++) limbs[i] = 0.0;
            health = rules.maxHealth();
        }
        // This block runs after the combat block, so its values win. Ticks start at 20, so the
        // core is hittable at once.
        if (next == Phase.CORE_EXPOSED) {
            java.util.Arrays.fill(limbs, 0.0);
            health = Math.min(1.0, rules.maxHealth());
            phaseTicks = 20;
        }
        window.clear();
    }

    public boolean restoreHand(int hand) {
        // Only indexes 0..3, and only in phases with a non-negative stage that are not finale. The
        // limb is refilled even if it was not broken.
        if (hand < 0 || hand >= 4 || phase.stage() < 0 || phase.finale()) return false;
        limbs[hand] = rules.limbHealth();
        return true;
    }

    public EncounterRules rules() { return rules; }
    private EncounterRules scaledRules(double core, double limb) {
        return new EncounterRules(core, limb, rules.damageCap(), rules.limbTransfer(), rules.firstPhaseLimbs(),
                rules.requireAllLimbs());
    }

    public int partySize() { return partySize; }
    public double partyHealthStep() { return partyHealthStep; }
    /**
     * For example, with step 0.5, four players give a factor of 1 + 3*0.5 = 2.5, and counts below
     * 1 are treated as 1.
     */
    public double partyFactor(int players) { return 1.0 + (Math.max(1, players) - 1) * partyHealthStep; }

    /**
     * Only sets the count; rules and health are not rescaled here, yet reset later divides by this
     * count's factor.
     */
    public void restorePartySize(int saved) { partySize = Math.max(1, Math.min(64, saved)); }

    public boolean growParty(int players) {
        int next = Math.max(1, Math.min(64, players));
        // Only growth is accepted, and not in finale phases or CORE_EXPOSED.
        if (next <= partySize || phase.finale() || phase == Phase.CORE_EXPOSED) return false;
        double core = rules.maxHealth() / partyFactor(partySize) * partyFactor(next);
        // Refuse growth that would push core health past 1e10.
        if (core > 1.0E10) return false;
        double limb = rules.limbHealth() / partyFactor(partySize) * partyFactor(next);
        // Current health and each unbroken limb gain the same absolute amount as their maximums.
        // Broken limbs stay at 0, so brokenCount is unchanged.
        health += core - rules.maxHealth();
        for (int i = 0; i < 4; i++) if (limbs[i] > 0) limbs[i] += limb - rules.limbHealth();
        rules = scaledRules(core, limb); partySize = next; return true;
    }

    /** Heals health and unbroken limbs by a fraction of their maximum, during combat only. */
    public double healConduits(double fraction) {
        if (!phase.combat() || phase == Phase.CORE_EXPOSED || !Double.isFinite(fraction) || fraction <= 0.0) return 0.0;
        double before = health;
        health = Math.min(rules.maxHealth(), health + rules.maxHealth() * fraction);
        // The return value counts health gained only; limb gains are not included, and broken
        // limbs are not healed.
        for (int i = 0; i < 4; i++) if (limbs[i] > 0) limbs[i] = Math.min(rules.limbHealth(), limbs[i] + rules.limbHealth() * fraction);
        return health - before;
    }

    public double health() { return health; }
    public double maxHealth() { return rules.maxHealth(); }
    public double limbHealth(int i) { return limbs[i]; }
    public double[] limbs() { return limbs.clone(); }
    public Phase phase() { return phase; }
    public int phaseTicks() { return phaseTicks; }

    public int brokenCount() { return Integer.bitCount(brokenMask()); }

    public int brokenMask() {
        int mask = 0;
        // For example, limbs {0, 50, 0, 10} give mask 0b0101 = 5, so brokenCount is 2.
        for (int i = 0; i < 4; i++) if (limbs[i] <= 0.0) mask |= 1 << i;
        return mask;
    }

    public RollingDamageWindow window() { return window; }

    public void restore(double savedHealth, double[] savedLimbs, Phase savedPhase, int savedTicks) {
        restore(savedHealth, savedLimbs, savedPhase, savedTicks, false);
    }

    /**
     * Restore saved state, clamped to the current rules. With {@code preservePhase}
     * the saved phase is kept unless more limbs are broken than its stage allows.
     */
    public void restore(double savedHealth, double[] savedLimbs, Phase savedPhase, int savedTicks,
            boolean preservePhase) {
        // Non-finite health or a limb array that is not four long falls back to a full reset.
        // Non-finite single limbs are refilled to full.
        if (!Double.isFinite(savedHealth) || savedLimbs.length != 4) { reset(); return; }
        health = Math.max(0.0, Math.min(rules.maxHealth(), savedHealth));
        for (int i = 0; i < 4; i++) {
            limbs[i] = Double.isFinite(savedLimbs[i])
                    ? Math.max(0.0, Math.min(rules.limbHealth(), savedLimbs[i])) : rules.limbHealth();
        }
        phase = savedPhase;
        // Without preservePhase, a combat phase is rebuilt from the broken count. With it, a phase
        // of stage 2 is kept when 1 limb is broken but becomes forBroken(3) when 3 are broken.
        // CORE_EXPOSED is never rebuilt.
        if (!preservePhase && phase.combat() && phase != Phase.CORE_EXPOSED) {
            phase = Phase.forBroken(brokenCount());
        } else if (phase != Phase.CORE_EXPOSED && phase.stage() >= 0 &&
                (preservePhase ? phase.stage() < brokenCount() : phase.stage() != brokenCount())) {
            phase = Phase.forBroken(brokenCount());
        }
        // Timed phases are clamped to duration - 1 so the next tick can still advance them. With
        // duration 100 and 500 saved ticks, restore gives 99, and the next tick reaches 100 and
        // moves on.
        phaseTicks = Math.max(0, Math.min(savedTicks, phase == Phase.CORE_EXPOSED || phase.combat()
                ? 1_200_000 : Math.max(0, phase.duration - 1)));
        // Outside the finale, zero health is raised to 1 so a restore cannot leave a live phase at
        // 0.
        if (!phase.finale() && health <= 0.0) health = 1.0;
    }

    public record Hit(double accepted, double healthDamage, boolean limbBroken, Phase previous, Phase next) {
        public boolean phaseChanged() { return previous != next; }
    }
}
