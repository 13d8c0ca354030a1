package com.dorrolia.scorchedarchitect.core;

import java.util.EnumMap;
import java.util.Map;

/**
 * The motion score of every attack as plain data. Each {@link Script} holds the coil
 * and strike poses of the upper and lower hand pairs, the strike envelope, the beat
 * timing, the finger grip and spread, and the whole-body lean. The static helpers
 * evaluate a script over an attack's {@link Attack.Timing}.
 *
 * Scripts are built once and shared by every caller, so they must be treated as
 * read-only.
 */
public final class Choreography {

    private Choreography() {}

    /** A small pose offset in the caster's local frame. */
    public record Vec(double x, double y, double z) {
        public static final Vec ZERO = new Vec(0, 0, 0);

        public Vec scale(double k) {
            return new Vec(x * k, y * k, z * k);
        }

        public Vec add(Vec o) {
            return new Vec(x + o.x, y + o.y, z + o.z);
        }

        public Vec lerp(Vec o, double t) {
            return new Vec(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t);
        }

        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** A whole-body lean style for an attack. */
    public enum Body {
        NONE, SLAM, LUNGE, ARCH, HEAVE, SPIN
    }

    /**
     * When each strike beat lands, in ticks after the wind-up ends: {@code count} beats
     * starting at {@code at}, {@code interval} apart. With {@code alternate}, odd hands
     * land half an interval later.
     */
    public record Beats(double at, int count, double interval, boolean alternate) {
        /** The moment beat {@code k} commits for hand {@code hand}, odd hands half an interval back when alternating. */
        public double time(int k, int hand) {
            // Example: at 0, interval 24, alternating: hand 1's beat 1 commits at 0 + 24 + 12 = 36
            // ticks, while hand 0's commits at 24. Without alternate, every hand shares the same
            // times.
            return at + k * interval + (alternate && hand % 2 == 1 ? interval * 0.5 : 0);
        }
    }

    /** An attack's full performance. Shared instance; treat as read-only. */
    public static final class Script {
        Vec coilUpper = Vec.ZERO, coilLower = Vec.ZERO;     // the wind (upper/lower hand)
        Vec strikeUpper = Vec.ZERO, strikeLower = Vec.ZERO; // the committed blow
        /**
         * These are either both null or both set, because strike2() assigns them together.
         */
        Vec strike2Upper, strike2Lower;        // blow for odd beats (null ⇒ same as strike)
        double rise = 3.0, hold = 4.0, decay = 14.0; // strike envelope, ticks
        /**
         * At 1.0 the coil pose is held. A negative value swings the rest pose through the origin
         * to the opposite side, as in COLOSSUS_LEAP.
         */
        double recoil = 0.3;    // rest pose after the strike, as a fraction of the coil pose
        /**
         * The default is one beat landing the moment the wind-up ends.
         */
        Beats beats = new Beats(0, 1, 1, false);
        double spin, spinRate = 0.065, tremor = 0.10;
        /** grip closure and finger spread, at the wind and at the strike */
        double coilClench = 0.34, strikeClench = 0.12, coilSplay, strikeSplay = 0.25;
        Body body = Body.NONE;
        double weight = 0.55;

        /**
         * These setters change the script in place and return it. They are meant only for build(),
         * since every caller shares the finished scripts.
         */
        Script coil(double ux, double uy, double uz, double lx, double ly, double lz) {
            coilUpper = new Vec(ux, uy, uz);
            coilLower = new Vec(lx, ly, lz);
            return this;
        }

        Script strike(double ux, double uy, double uz, double lx, double ly, double lz) {
            strikeUpper = new Vec(ux, uy, uz);
            strikeLower = new Vec(lx, ly, lz);
            return this;
        }

        Script strike2(double ux, double uy, double uz, double lx, double ly, double lz) {
            strike2Upper = new Vec(ux, uy, uz);
            strike2Lower = new Vec(lx, ly, lz);
            return this;
        }

        Script envelope(double rise, double hold, double decay) {
            this.rise = rise;
            this.hold = hold;
            this.decay = decay;
            return this;
        }

        Script recoil(double fraction) {
            this.recoil = fraction;
            return this;
        }

        Script beats(double at, int count, double interval, boolean alternate) {
            this.beats = new Beats(at, count, interval, alternate);
            return this;
        }

        Script spin(double amplitude, double rate) {
            this.spin = amplitude;
            this.spinRate = rate;
            return this;
        }

        Script tremor(double amplitude) {
            this.tremor = amplitude;
            return this;
        }

        Script fingers(double coilClench, double strikeClench, double coilSplay, double strikeSplay) {
            this.coilClench = coilClench;
            this.strikeClench = strikeClench;
            this.coilSplay = coilSplay;
            this.strikeSplay = strikeSplay;
            return this;
        }

        Script body(Body style, double weight) {
            this.body = style;
            this.weight = weight;
            return this;
        }

        public Beats beats() {
            return beats;
        }

        public Body body() {
            return body;
        }

        public double weight() {
            return weight;
        }

        public double rise() {
            return rise;
        }

        public double hold() {
            return hold;
        }

        public double decay() {
            return decay;
        }

        /** The wind pose for hand {@code hand} (0-1 upper, 2-3 lower). */
        Vec coil(int hand) {
            // Any index below 2, negatives included, reads the upper pair.
            return hand < 2 ? coilUpper : coilLower;
        }

        /** The committed pose for hand {@code hand} on beat {@code beat}. */
        Vec strike(int hand, int beat) {
            // Only strike2Upper is tested. strike2() always sets both pairs together, so one null
            // means both are null. Even beats always use the primary strike.
            boolean second = (beat % 2) == 1 && strike2Upper != null;
            return hand < 2 ? (second ? strike2Upper : strikeUpper)
                    : (second ? strike2Lower : strikeLower);
        }

        /**
         * Record equality compares doubles as Double.compare does, so a pose built from -0.0 is
         * not ZERO. TERRAIN_RUPTURE and PILLAR_HURL count as silent even though their grip and
         * lean still move.
         */
        boolean silent() {
            return coilUpper.equals(Vec.ZERO) && coilLower.equals(Vec.ZERO)
                    && strikeUpper.equals(Vec.ZERO) && strikeLower.equals(Vec.ZERO);
        }
    }

    // ---- the score ---------------------------------------------------------------

    private static Script script() {
        return new Script();
    }

    /**
     * This is built once at class initialisation, so the SwordAction.contactTick values are read
     * only then.
     */
    private static final Map<Attack, Script> SCRIPTS = build();

    private static Map<Attack, Script> build() {
        EnumMap<Attack, Script> m = new EnumMap<>(Attack.class);

        m.put(Attack.SEARING_LANCE, script()
                .coil(1.5, 1.5, -3.5, 1.0, 0.5, -2.0)
                .strike(-0.5, -1.0, 7.5, -0.3, -0.8, 3.5)
                .envelope(3, 4, 12).recoil(0.35)
                .fingers(0.40, 0.10, 0.00, 0.25)
                .body(Body.LUNGE, 1.0));
        m.put(Attack.ECLIPSE_LANCE, script()
                .coil(4.5, 3.0, -1.5, 2.5, 1.5, -1.0)
                .strike(-5.5, -2.0, 5.5, -2.5, -1.0, 3.0)
                .envelope(3, 6, 10).recoil(0.30)
                .fingers(0.42, 0.08, 0.25, 0.05)
                .body(Body.LUNGE, 0.9));
        m.put(Attack.CATACLYSM_DASH, script()
                .coil(1.0, 1.0, -4.5, 0.5, 0.5, -2.5)
                .strike(-1.0, -1.0, 6.5, -0.5, -0.5, 3.5)
                .envelope(2, 6, 12).recoil(0.20)
                .fingers(0.50, 0.20, 0.0, 0.20)
                .body(Body.LUNGE, 1.0));

        m.put(Attack.ASHEN_VOLLEY, script()
                .coil(1.0, 1.5, -2.5, 0.5, 0.5, -1.0)
                .strike(-0.5, 0.5, 5.0, -0.3, 0.0, 1.5)
                .envelope(2, 2, 9).recoil(0.50)
                .beats(0, 3, 24, true)
                .fingers(0.42, 0.12, 0.05, 0.30)
                .body(Body.LUNGE, 0.5));
        m.put(Attack.HELLFIRE_SALVO, script()
                .coil(1.5, 2.0, -3.0, 0.5, 0.5, -1.0)
                .strike(-0.5, 0.5, 6.0, -0.3, 0.0, 1.5)
                .envelope(2, 3, 10).recoil(0.50)
                .beats(0, 2, 32, true)
                .fingers(0.42, 0.12, 0.05, 0.30)
                .body(Body.LUNGE, 0.7));

        m.put(Attack.STARFALL, script()
                .coil(2.0, 7.5, -1.0, 1.0, 2.5, -1.0)
                .strike(-1.0, 3.0, 6.0, 0.5, 1.0, 2.5)
                .envelope(2, 1, 7).recoil(0.90)
                .beats(0, 5, 12, true)
                .fingers(0.34, 0.10, 0.10, 0.30)
                .body(Body.HEAVE, 0.6));

        m.put(Attack.SEISMIC_RING, script()
                .coil(1.0, 7.5, 1.0, 1.0, 5.0, 2.0)
                .strike(2.0, -10, 4.0, 1.5, -3.1, 5.0)
                .envelope(3, 8, 34).recoil(0.85)
                .fingers(0.58, 0.30, 0.0, 0.35)
                .body(Body.SLAM, 1.25));
        m.put(Attack.FRACTURE_TRIAL, script()
                .coil(1.0, 7.0, 1.0, 1.0, 4.5, 2.0)
                .strike(2.0, -10, 4.0, 1.5, -3.1, 5.0)
                .envelope(3, 6, 14).recoil(0.60)
                .beats(0, 2, 22, false)
                .fingers(0.58, 0.30, 0.0, 0.35)
                .body(Body.SLAM, 1.1));
        m.put(Attack.WORLD_BREAKER, script()
                .coil(3.0, 8.0, 0.5, 2.0, 5.0, 1.5)
                .strike(4.0, -10, 3.5, 2.5, -3.1, 4.0)
                .envelope(3, 6, 20).recoil(0.75)
                .beats(0, 3, 56, false)
                .fingers(0.58, 0.25, 0.0, 0.30)
                .body(Body.SLAM, 1.35));
        m.put(Attack.EMBER_EDICT, script()
                .coil(1.0, 6.0, -0.5, 0.5, 2.0, 0.0)
                .strike(-0.5, -2.5, 6.0, 0.0, -1.0, 2.5)
                .envelope(3, 4, 16).recoil(0.80)
                .beats(0, 3, 36, false)
                .fingers(0.34, 0.12, 0.10, 0.30)
                .body(Body.SLAM, 0.7));

        // Sword scripts move only the lower pair; the upper coil and strike stay zero.
        m.put(Attack.SWORD_THRUST, script()
                .coil(0.0, 0.0, 0.0, 1.0, 1.0, -2.0)
                .strike(0.0, 0.0, 0.0, 0.0, -1.0, 3.5)
                .envelope(3, 4, 14).recoil(0.30)
                .beats(2, 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));
        m.put(Attack.SWORD_DOWNSTROKE, script()
                .coil(0.0, 0.0, 0.0, 2.0, 1.5, -1.5)
                .strike(0.0, 0.0, 0.0, 1.0, -2.0, 2.5)
                .envelope(3, 4, 14).recoil(0.30)
                .beats(5, 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));
        m.put(Attack.SWORD_LOW_SWEEP, script()
                .coil(0.0, 0.0, 0.0, 1.6, -1.2, -2.0)
                .strike(0.0, 0.0, 0.0, 0.6, -2.4, 2.6)
                .envelope(3, 4, 12).recoil(0.30)
                .beats(SwordAction.contactTick(7), 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));
        m.put(Attack.SWORD_HIGH_SWEEP, script()
                .coil(0.0, 0.0, 0.0, 1.4, 1.6, -1.8)
                .strike(0.0, 0.0, 0.0, 0.4, 0.6, 2.8)
                .envelope(3, 4, 12).recoil(0.30)
                .beats(SwordAction.contactTick(8), 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));
        m.put(Attack.SWORD_RISING_CUT, script()
                .coil(0.0, 0.0, 0.0, 1.8, -1.0, -2.2)
                .strike(0.0, 0.0, 0.0, 0.8, 2.2, 2.0)
                .envelope(3, 5, 14).recoil(0.30)
                .beats(SwordAction.contactTick(9), 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));
        m.put(Attack.SWORD_TWIN_SPIN, script()
                .coil(0.0, 0.0, 0.0, 1.2, -2.2, -1.0)
                .strike(0.0, 0.0, 0.0, 0.6, -2.6, 1.6)
                .envelope(3, 6, 16).recoil(0.5)
                .beats(SwordAction.contactTick(10), 2, 24, false)
                .fingers(0.34, 0.34, 0.0, 0.0));

        m.put(Attack.DUAL_SMASH, script()
                .coil(2.5, 2.5, -1.0, 0, 0, 0)
                .strike(1.0, -2.0, 3.5, 0, 0, 0)
                .envelope(3, 10, 24).recoil(0.30)
                .beats(54, 1, 1, false)
                .fingers(0.34, 0.5, 0.0, 0.0)
                .body(Body.SLAM, 0.75));
        m.put(Attack.HAND_CRUSH, script()
                .coil(2.5, 2.5, -1.0, 0, 0, 0)
                .strike(1.0, -2.0, 3.5, 0, 0, 0)
                .envelope(3, 10, 24).recoil(0.30)
                .beats(54, 1, 1, false)
                .fingers(0.34, 0.5, 0.0, 0.0)
                .body(Body.SLAM, 0.65));

        // The negative recoil carries the hands past neutral to the far side of the coil pose
        // after the blow.
        m.put(Attack.COLOSSUS_LEAP, script()
                .coil(1.5, -3.5, -2.5, 1.0, -1.5, -1.5)
                .strike(2.0, -9.5, 4.0, 1.5, -3.1, 5.0)
                .envelope(3, 8, 30).recoil(-1.6)
                .beats(36, 1, 1, false)
                .fingers(0.5, 0.3, 0.0, 0.35)
                .body(Body.SLAM, 1.4));
        m.put(Attack.HORIZON_SWEEP, script()
                .coil(2.5, 3.0, -2.0, 0, 0, 0)
                .strike(-1.0, 1.0, 3.0, 0, 0, 0)
                .envelope(3, 6, 16).recoil(0.40)
                .beats(0, 2, 28, false)
                .fingers(0.40, 0.20, 0.10, 0.30)
                .body(Body.SPIN, 1.0));
        m.put(Attack.SOLAR_COLLAPSE, script()
                .coil(-4.5, 2.0, 1.5, -3.0, 1.0, 1.0)
                .strike(8.0, 4.5, 2.0, 5.0, 2.5, 2.5)
                .envelope(3, 8, 26).recoil(1.00)
                .beats(40, 1, 1, false)
                .fingers(0.60, 0.10, 0.0, 0.40)
                .body(Body.ARCH, 1.3));

        m.put(Attack.SOVEREIGN_CROSSCUT, script()
                .coil(0.0, 0.0, 0.0, 1.5, 1.0, -2.5)
                .strike(0.0, 0.0, 0.0, 0.5, -1.5, 3.0)
                .envelope(3, 4, 14).recoil(0.30)
                .beats(2, 1, 1, false)
                .fingers(0.34, 0.34, 0.0, 0.0));

        m.put(Attack.RIFT_CROSS, script()
                .coil(-5.5, 3.0, 2.0, -2, 1.0, 1.0)
                .strike(9.0, 1.0, 2.5, 4.0, 0.5, 2.0)
                .strike2(-1.0, -2.0, 6.0, -0.5, -1.0, 3.0)
                .envelope(4, 6, 22).recoil(0.55)
                .beats(0, 3, 64, false)
                .fingers(0.40, 0.15, 0.05, 0.30)
                .body(Body.SPIN, 0.9));

        m.put(Attack.FURNACE_PURGE, script()
                .coil(-2, 2.5, -2.5, -1.5, 2.0, -2.5)
                .strike(7.5, -5.0, 2.0, 4.5, -2.5, 3.0)
                .envelope(3, 5, 22).recoil(0.15)
                .fingers(0.58, 0.12, 0.0, 0.30)
                .body(Body.ARCH, 1.1));

        m.put(Attack.EXTINCTION_SPIRAL, script()
                .coil(3.0, 4.0, 1.0, 2.0, 2.0, 1.0)
                .strike(4.0, 2.0, 2.0, 2.5, 1.0, 1.5)
                .envelope(4, 10, 30).recoil(0.70)
                .spin(2.4, 0.065)
                .fingers(0.58, 0.40, 0.0, 0.10)
                .body(Body.SPIN, 1.0));
        m.put(Attack.CINDER_SPIRAL, script()
                .coil(3.5, 3.0, 1.0, 1.5, 1.0, 0.5)
                .strike(2.5, 2.0, 3.0, 1.0, 0.5, 2.0)
                .envelope(4, 8, 24).recoil(0.70)
                .spin(2.6, 0.065)
                .fingers(0.40, 0.30, 0.0, 0.15)
                .body(Body.SPIN, 0.9));
        m.put(Attack.RUNE_RECKONING, script()
                .coil(-2.0, 5.0, -1.0, 2.5, 1.0, 0.5)
                .strike(-1.5, 1.5, 6.5, 2, 0.5, 2.0)
                .envelope(4, 16, 30).recoil(0.40)
                .fingers(0.34, 0.12, 0.10, 0.30)
                .body(Body.LUNGE, 0.6));
        m.put(Attack.ECLIPSE_LOCK, script()
                .coil(2.5, 1.5, 2.0, 1.5, 1.0, 2.0)
                .strike(3.5, 2.0, 3.0, 2.0, 1.5, 2.5)
                .envelope(12, 140, 30).recoil(0.90)
                .spin(0.6, 0.035).tremor(0.04)
                .fingers(0.34, 0.25, 0.15, 0.20)
                .body(Body.NONE, 0.3));

        m.put(Attack.CINDER_TITHE, script()
                .coil(2.0, 4.5, 1.5, 1.0, 1.5, 0.5)
                .strike(1.5, 5.5, 3.0, 1.0, 2.0, 1.5)
                .envelope(3, 3, 14).recoil(0.90)
                .beats(0, 7, 40, false)
                .fingers(0.30, 0.15, 0.20, 0.30)
                .body(Body.NONE, 0.3));

        m.put(Attack.STILLNESS_EDICT, script()
                .coil(2.0, 5.0, -2.0, 1.0, 2.0, -1.0)
                .strike(-2.0, 2.5, 6.5, -1, 1.0, 3.0)
                .envelope(4, 34, 16).recoil(0.30)
                .fingers(0.34, 0.08, 0.10, 0.40)
                .body(Body.ARCH, 0.5));
        m.put(Attack.GRAVITIC_GRASP, script()
                .coil(-1.0, -2.0, 6.0, -1, -1.0, 4.0)
                .strike(2.5, 4.5, -5, 1.5, 2.5, -3.0)
                .envelope(4, 10, 30).recoil(0.40)
                .fingers(0.30, 0.64, 0.35, 0.0)
                .body(Body.HEAVE, 1.0));

        m.put(Attack.HORIZON_SNARE, script()
                .coil(5.0, 5.0, -1.0, 3.0, 2.5, -1.0)
                .strike(-6.0, -1.5, 6.5, -3, -0.5, 4.0)
                .envelope(3, 30, 40).recoil(0.30)
                .fingers(0.20, 0.64, 0.35, 0.0)
                .body(Body.LUNGE, 0.8));

        m.put(Attack.INVERSION_PROTOCOL, script()
                .coil(5.0, 5.5, -0.5, 3.0, 2.5, -0.5)
                .strike(3.0, -5.5, 3.0, 2, -2.5, 3.5)
                .envelope(4, 10, 30).recoil(0.60)
                .fingers(0.34, 0.20, 0.20, 0.35)
                .body(Body.SLAM, 0.8));

        m.put(Attack.DYSON_SHELL, script()
                .coil(2.0, 4.0, -1.0, 1.5, 5.0, -0.5)
                .strike(6.5, 3.5, 3.0, 5.0, 3.0, 3.5)
                .envelope(5, 120, 30).recoil(0.50)
                .fingers(0.34, 0.30, 0.30, 0.35)
                .body(Body.ARCH, 0.6));

        // No coil or strike poses: only the grip and the body lean move.
        m.put(Attack.TERRAIN_RUPTURE, script()
                .envelope(3, 6, 24).beats(0, 2, 70, false)
                .fingers(0.05, 0.45, 0.55, 0.0)
                .body(Body.ARCH, 1.2));
        m.put(Attack.PILLAR_HURL, script()
                .envelope(3, 6, 24).beats(0, 2, 70, false)
                .fingers(0.05, 0.45, 0.55, 0.0)
                .body(Body.ARCH, 1.2));

        return m;
    }

    // ---- reading the score ---------------------------------------------------------

    private static final Script SILENT = script();

    /** The authored score, falling back to a silent script for a null or unscored attack. */
    public static Script of(Attack attack) {
        // A null attack and an attack with no entry both get the same shared default script.
        Script s = attack == null ? null : SCRIPTS.get(attack);
        return s == null ? SILENT : s;
    }

    /**
     * The wind-up fraction: gathers from 0 to 1 over the first 78% of the wind-up, then
     * overdraws to 1.06 by the release.
     */
    public static double coil(double age, Attack.Timing timing) {
        // The wind-up is clamped to at least one tick so the division cannot be by zero. A
        // negative age counts as 0. Example: windup 20, age 10 gives u = 0.5, which is
        // gather(0.64).
        double w = Math.max(1, timing.windup());
        double u = Math.max(0, age) / w;
        // The wind-up splits at 78%: gather covers the first 78%, and the last 22% eases in the
        // extra 0.06.
        if (u < 0.78) return MotionCurves.gather(u / 0.78);
        return 1.0 + 0.06 * MotionCurves.ease((u - 0.78) / 0.22);
    }

    /**
     * The held-tell amount: ramps in over the last 22% of the wind-up and fades out over
     * four ticks after the release.
     */
    public static double hang(double age, Attack.Timing timing) {
        double w = Math.max(1, timing.windup());
        // Unlike coil, age is not clamped here.
        double u = age / w;
        // The first factor is 0 for most of the wind-up. The second factor removes the tell over
        // the four ticks after age reaches w.
        return MotionCurves.ease((u - 0.78) / 0.22)
                * (1.0 - MotionCurves.ease((age - w) / 4.0));
    }

    /**
     * The strike blend for one hand, {@code t} ticks after the release: the strongest
     * envelope among the beats that have already landed.
     */
    public static double commit(Script s, int hand, double t) {
        double best = 0;
        Beats b = s.beats;
        for (int k = 0; k < b.count(); k++) {
            double since = t - b.time(k, hand);
            // Beat times only grow with k when interval is positive, so the first beat still in
            // the future ends the scan. A beat landing exactly at t adds nothing yet.
            if (since <= 0) break;
            // The strongest envelope wins rather than the sum, so overlapping beats never push the
            // blend past a single strike.
            best = Math.max(best, MotionCurves.strike(since, s.rise, s.hold, s.decay));
        }
        return best;
    }

    /** The most recently committed beat index (the one that should be in the hands now). */
    private static int beatIndex(Script s, int hand, double t) {
        int i = 0;
        Beats b = s.beats;
        // There is no early exit and the test is >=, unlike commit's strict >. Before the first
        // beat this returns 0, so beat 0's pose is already the target while the blend is still 0.
        for (int k = 0; k < b.count(); k++) if (t >= b.time(k, hand)) i = k;
        return i;
    }

    /**
     * The coil-pose scale after the release: eases from the 1.06 overdraw to the script's
     * recoil over the length of the strike envelope.
     */
    private static double relax(Script s, double t) {
        // At t <= 0 this returns 1.06, matching the wind-up's final overdraw, so the pose does not
        // jump at the release. The max(1, …) keeps a zero-length envelope from dividing by zero.
        // Example: SEARING_LANCE's window is 3 + 4 + 12 = 19 ticks, easing from 1.06 to 0.35.
        return t <= 0 ? 1.06
                : 1.06 + (s.recoil - 1.06) * MotionCurves.ease(t / Math.max(1, s.rise + s.hold + s.decay));
    }

    /**
     * Hand {@code hand}'s pose at {@code age}: the coil pose scaled by the wind-up (with a
     * tremor on the held tell) or by the relax after the release, blended toward the current
     * beat's strike pose, plus the spin orbit for spinning scripts.
     */
    public static Vec hand(Script s, int hand, double age, Attack.Timing timing) {
        double t = age - timing.windup();
        Vec coil = s.coil(hand);
        // Before the release the coil pose follows the wind-up curve. After it, the pose follows
        // relax, which starts from the same 1.06.
        Vec base = t < 0 ? coil.scale(coil(age, timing)) : coil.scale(relax(s, t));
        // The tremor is added only before the release. hang weights it, so it is zero through most
        // of the gather.
        if (t < 0) {
            // the held tell trembles
            double h = hang(age, timing);
            base = base.add(new Vec(
                    MotionCurves.tremor(age, 0.9, s.tremor * h),
                    MotionCurves.tremor(age + 7, 1.3, s.tremor * 0.8 * h),
                    0));
        }
        // While t < 0, every beat still lies ahead (at is never negative in the score), so c stays
        // 0 and only the coil pose shows.
        double c = commit(s, hand, t);
        Vec out = base.lerp(s.strike(hand, beatIndex(s, hand, t)), c);
        // The orbit runs only after the release and only for a positive amplitude. Scripts without
        // spin() keep 0.
        if (s.spin > 0 && t > 0) {
            // the orbit eases in over 14 ticks and out over the last 14 of the active window
            double orbit = MotionCurves.ease(t / 14.0)
                    * (1.0 - MotionCurves.ease((t - timing.active() + 14.0) / 14.0));
            // Each hand is offset 0.9 radians in phase, so the hands do not orbit in step.
            double cycle = t * s.spinRate + hand * 0.9;
            out = out.add(new Vec(
                    s.spin * Math.cos(cycle) * orbit,
                    s.spin * 0.7 * Math.sin(cycle) * orbit,
                    s.spin * 0.8 * Math.sin(cycle * 0.7 + hand) * orbit));
        }
        return out;
    }

    /** The grip closure over time: 0.12 at rest, the coil clench when wound, the strike clench on commit. */
    public static double clench(Script s, int hand, double age, Attack.Timing timing) {
        double t = age - timing.windup();
        // The 1.06 overdraw is capped at 1, so the clench never passes the coil clench during the
        // wind-up. Examples: at rest a = 0 gives 0.12; fully wound and committed gives the strike
        // clench.
        double a = Math.min(1, coil(age, timing));
        // Read three ticks late, so the grip closes after the hand has started its blow.
        double c = commit(s, hand, t - 3);
        return 0.12 + (s.coilClench - 0.12) * a + (s.strikeClench - s.coilClench) * a * c;
    }

    /** Finger spread over time: the coil splay when wound, the strike splay on commit. */
    public static double splay(Script s, int hand, double age, Attack.Timing timing) {
        double t = age - timing.windup();
        double a = Math.min(1, coil(age, timing));
        // Splay lags the strike by two ticks, one tick less than the clench.
        double c = commit(s, hand, t - 2);
        // Unlike clench, there is no resting offset: with a = 0 the spread is 0.
        return s.coilSplay * a + (s.strikeSplay - s.coilSplay) * a * c;
    }

    /** Whole-body commit: the stronger of the two upper hands' commits. */
    public static double bodyCommit(Script s, double t) {
        // Only the upper pair counts. The two differ only when the beats alternate.
        return Math.max(commit(s, 0, t), commit(s, 1, t));
    }
}
