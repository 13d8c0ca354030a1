/*
 * Rewrites the text of a GLSL post-processing shader so that pixels on a sky edge skip temporal
 * reprojection or motion blur. It injects two helper functions and early returns before one of two
 * known function headers, and only the first matching header is used. A marker comment in the
 * injected text makes repeat calls return the source unchanged. If neither header is found, the
 * source passes through as is.
 */
package com.dorrolia.scorchedarchitect.core;

/** Runtime source transform for the Iteration post-processing chain. */
public final class IterationSkyEdges {
    /**
     * The depth value is at least 0.9999999 only for sky, judged from gdepthtex. The boundary test
     * is true when any of the eight neighbours around the pixel differs from the centre pixel in
     * sky-ness. Coordinates are clamped so that edge pixels never fetch outside the texture.
     */
    private static final String GUARD = """
            /* Architect sky boundary guard */
            bool architectSkyPixel(ivec2 p) {
                ivec2 size = textureSize(gdepthtex, 0);
                p = clamp(p, ivec2(0), size - 1);
                return texelFetch(gdepthtex, p, 0).r >= 0.9999999;
            }
            bool architectSkyBoundary(vec2 coord) {
                ivec2 p = ivec2(coord * vec2(textureSize(gdepthtex, 0)));
                bool sky = architectSkyPixel(p);
                for (int y = -1; y <= 1; y++) {
                    for (int x = -1; x <= 1; x++) {
                        if (architectSkyPixel(p + ivec2(x,y)) != sky) return true;
                    }
                }
                return false;
            }
            """;

    private IterationSkyEdges() {
    }

    public static String source(String source) {
        // Without this check, a second pass would insert the helper functions again and define
        // them twice in the shader.
        if (source.contains("/* Architect sky boundary guard */")) {
            return source;
        }

        String anchor = "vec3 TemporalReprojection(vec2 coord, vec2 velocity){";
        String motionAnchor = "vec3 MotionBlur(){";
        // Both function signatures must be present. GUARD goes in ahead of the anchor so that the
        // helpers are declared before their use. String.replace rewrites every occurrence of the
        // anchor.
        if (source.contains(anchor) && source.contains("vec3 SamplePreviousColor(vec2 coord)")) {
            return source.replace(anchor, GUARD + anchor + """

                    // The final sky uses the unshifted depth footprint. At this boundary use
                    // that same current texel, not jittered bilinear taps or reprojected sky.
                    if (architectSkyBoundary(coord))
                        return texelFetch(colortex1, ivec2(coord * vec2(textureSize(colortex1,0))), 0).rgb;
                    """);
        }

        // This branch is taken only when the reprojection branch did not apply. It adds a sky-edge
        // early return to MotionBlur that yields the untouched colortex7 pixel.
        if (source.contains(motionAnchor) && source.contains("MOTION_BLUR_SUTTER_ANGLE")) {
            String guarded = source.replace(motionAnchor, GUARD + motionAnchor + """

                    if (architectSkyBoundary(texcoord))
                        return CurveToLinear(texelFetch(colortex7, ivec2(gl_FragCoord.xy), 0).rgb);
                    """);
            // A blur tap is kept only if it is on screen, has the same sky classification as the
            // current pixel, and is not itself on a sky edge.
            guarded = guarded.replace("if (saturate(coord) == coord){", """
                    if (saturate(coord) == coord
                        && architectSkyPixel(ivec2(coord * screenSize)) == architectSkyPixel(ivec2(gl_FragCoord.xy))
                        && !architectSkyBoundary(coord)) {
                    """);
            // Because of the stricter tap filter, every tap can now be rejected. In that case the
            // original pixel is returned instead of dividing by zero samples.
            return guarded.replace("color.rgb /= samples;", """
                    if (samples < 0.5) return CurveToLinear(texelFetch(colortex7, ivec2(gl_FragCoord.xy), 0).rgb);
                    color.rgb /= samples;
                    """);
        }
        return source;
    }
}
