/*
 * Forwards route and block-template requests for a chapter and restored state to
 * AuthoredRuinCatalog and RuinBlockTemplate, adding no logic of its own.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/** Public authored-ruin seam delegating to {@link AuthoredRuinCatalog} and {@link RuinBlockTemplate}. */
public final class ReferenceRuinArchitecture {
    private ReferenceRuinArchitecture() {}

    public static List<CivilizationAccess.Route> routes(int chapter, boolean restored) {
        return AuthoredRuinCatalog.routes(chapter, restored);
    }

    public static void build(MonumentPlan.Builder builder, int chapter, boolean restored) {
        builder.template(RuinBlockTemplate.load(chapter, restored));
    }
}
