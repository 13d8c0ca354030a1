/*
 * Maps an attack to a Hit and decides whether a shield stops it: volley, sword and read produce
 * the Hit, and blockable admits only the three blockable kinds, each by its own flag, never DODGE
 * or HEAVY.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ShieldRules {
    public enum Hit { DODGE, HEAVY, LIGHT_VOLLEY, THRUST, SENTINEL_MELEE }
    private ShieldRules() {}
    public static boolean blockable(Hit hit, boolean vsVolleys, boolean vsThrusts, boolean vsSentinel) {
        return switch (hit) {
            case LIGHT_VOLLEY -> vsVolleys;
            case THRUST -> vsThrusts;
            case SENTINEL_MELEE -> vsSentinel;
            default -> false;
        };
    }
    public static Hit volley(Attack lane) {
        return lane == Attack.ASHEN_VOLLEY || lane == Attack.HELLFIRE_SALVO ? Hit.LIGHT_VOLLEY : Hit.DODGE;
    }
    public static Hit sword(int mode) { return mode == 4 ? Hit.THRUST : Hit.HEAVY; }
    public static Hit read(String id) {
        // Unknown names fall back to DODGE, which is never blockable.
        try { return Hit.valueOf(id); } catch (IllegalArgumentException ignored) { return Hit.DODGE; }
    }
}
