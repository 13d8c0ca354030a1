package com.dorrolia.scorchedarchitect.core;

/** Arena-specific Sildur overrides that are not part of the ritual overlay. */
public final class SildurArena {
    private SildurArena() {}

    /**
     * Every edit either needs the original text or checks for its own marker, so running this
     * twice on one source changes nothing further.
     */
    public static String source(String fragment) {
        String source = fragment;

        // Replace the fixed purple emissive tint with a neutral one.
        source = source.replace(
                "vec3 emissiveLightC = vec3(0.5, 0.0, 1.0); //purple eyes",
                "vec3 emissiveLightC = vec3(1.0); // Architect: keep the emissive texture's own hue");

        // Give black sand (entity id 31998) a sentinel specular value, then exempt
        // that value from the wetness term in the composite pass.
        if (source.contains("#define ENTITY_SMALLGRASS")
                && source.contains("normal.a = 0.02;")
                && !source.contains("// Architect dry black sand")) {
            // Inserted just before the last closing brace in the source. The marker comment on the
            // line is what the guard above looks for.
            int end = source.lastIndexOf('}');
            if (end >= 0) source = source.substring(0, end)
                    + "\nif (int(mc_Entity.x) == 31998) normal.a = 0.04; // Architect dry black sand\n"
                    + source.substring(end);
        }
        if (source.contains("float iswet = wetness*pow(sky_lightmap, 20.0)")) {
            // Only a specular value within 0.006 of the 0.04 sentinel gets zero wetness. The
            // global wetness factor no longer appears in this expression.
            source = source.replace(
                            "float iswet = wetness*pow(sky_lightmap, 20.0)",
                            "float iswet = (abs(mats - 0.04) < 0.006 ? 0.0 : 1.0)*pow(sky_lightmap, 20.0)")
                    // Drop the biome temperature gate so the sentinel check alone decides.
                    .replace("(BiomeTemp >= 0.15) && (BiomeTemp <= 1.0) && iswet",
                            "iswet");
        }

        // Make getSkyc sample the shared sky environment texture instead of
        // Sildur's synthetic background.
        if (source.contains("vec3 getSkyc(vec3 fposition) {")
                && source.contains("uniform mat4 gbufferModelViewInverse;")
                && !source.contains("/* Architect shared Sildur reflection environment */")) {
            // Maps the world direction to equirectangular UV: u = atan(z, x) / 2π wrapped into [0,
            // 1), and v = acos(y) / π, so straight up samples v = 0. The sample is raised to 2.2
            // and scaled by rawAvg's length, with that length floored at 0.001.
            source = source.replace(
                    "vec3 getSkyc(vec3 fposition) {",
                    "/* Architect shared Sildur reflection environment */\n"
                            + "uniform sampler2D architectSkyEnvironment;\n"
                            + "vec3 getSkyc(vec3 fposition) {\n"
                            + "    vec3 architectDirection = normalize(mat3(gbufferModelViewInverse) * fposition);\n"
                            + "    vec2 architectUV = vec2(fract(atan(architectDirection.z, architectDirection.x)/6.28318530718),acos(clamp(architectDirection.y,-1.0,1.0))/3.14159265359);\n"
                            + "    return pow(max(texture2D(architectSkyEnvironment,architectUV).rgb,vec3(0.0)),vec3(2.2))*max(length(rawAvg),0.001)*6.0;\n");
        }

        // Make Sildur's sun and moon draws return the incoming color unchanged.
        source = source.replaceAll(
                "(vec3 draw(?:Sun|Moon)\\(vec3 fposition, vec3 color, float vis\\) \\{)(?! return color; // Architect)",
                "$1 return color; // Architect custom sky\n");
        return source;
    }
}
