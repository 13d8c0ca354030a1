package com.dorrolia.scorchedarchitect.core;

/** Static release identity. */
public final class ReleaseEdition {
    /**
     * Holder for static members only.
     */
    private ReleaseEdition() {}

    /** Legacy flag kept for compatibility. */
    @Deprecated
    public static final boolean VANILLA_FRIENDLY = legacyMarker();

    /** Non-constant initializer, so the value is not inlined into callers. */
    private static boolean legacyMarker() { return false; }

    /** Edition identifier. */
    public static String id() {
        // Fixed; every caller receives this identifier.
        return "unified";
    }
}
