/*
 * Rewrites shader source text so the arena renders under a fixed sky. source() removes raster
 * jitter, switches selected #define flags off or to zero, bounds parallax division, blanks the sun
 * and moon discs, routes atmosphere lookups to a shared sky texture, and fades sunlight by an
 * architectArenaPeace uniform. Each edit is keyed on an exact snippet, so text without that
 * snippet passes the step unchanged. The pack-specific passes then run in a fixed order.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ArenaShaderPolicy {
    /**
     * Each of these switches becomes an #undef that keeps the line's indentation; names match
     * case-sensitively, hence the several lens-flare spellings.
     */
    private static final Set<String> OFF = Set.of("STARS","LENS_FLARE","Lens_Flares",
            "LENSFLARE","LIGHTSHAFTS","LIGHTSHAFTS_ACTIVE","VFOG","LANDSCATTERING",
            "VOLUMETRIC_CLOUDS","PLANAR_CLOUDS");
    /**
     * These switches are rewritten as "#define NAME 0", dropping whatever value and trailing text
     * the line had.
     */
    private static final Set<String> ZERO = Set.of("POST_SHARPENING",
            "LENSFLARE_MODE","LIGHTSHAFTS_MODE","LIGHTSHAFT_QUALI","LIGHTSHAFT_QUALI_DEFINE");
    /**
     * The groups are the indentation, the macro name and the rest of the line; (?m) lets ^ match
     * at every line start.
     */
    private static final Pattern DEFINE = Pattern.compile(
            "(?m)^([ \\t]*)#[ \\t]*define[ \\t]+([A-Za-z_][A-Za-z_0-9]*)([^\\r\\n]*)");

    private ArenaShaderPolicy() {}

    /**
     * Returns 1 for Kappa-recognized text, for text lacking either downscaling marker, and when
     * there is no numeric ResolutionScale define or it does not parse.
     */
    public static float depthScale(String source) {
        if (KappaArenaLighting.recognizes(source)) return 1f;
        if (!source.contains("ViewProjectionDownscaling") || !source.contains("VertexDownscaling")) return 1f;
        var match = Pattern.compile("(?m)^\\s*#\\s*define\\s+ResolutionScale\\s+([0-9.]+)")
                .matcher(source);
        if (!match.find()) return 1f;
        // Clamps the value to [0.25, 1]: 0.5 stays, 0.1 becomes 0.25 and 2 becomes 1; "1.2.3"
        // matches the regex but fails to parse, giving 1.
        try { return Math.max(.25f, Math.min(1f, Float.parseFloat(match.group(1)))); }
        catch (NumberFormatException ignored) { return 1f; }
    }

    /** Replaces the pack's TAA jitter uniform with a zero constant so the arena raster stays fixed. */
    private static String stableRaster(String text) {
        // The first marker test wins if both match; with neither, the text is returned untouched.
        String name = text.contains("RRe36") && text.contains("ResolutionScale")
                ? "taaOffset" : text.contains("MOTION_BLUR_SUTTER_ANGLE") ? "taaJitter" : null;
        if (name == null) return text;
        // For "uniform vec2 taaOffset, viewSize;" the output is "uniform vec2 viewSize;" plus a
        // zero const taaOffset; a declaration naming only taaOffset becomes just the const.
        var uniform = Pattern.compile("uniform\\s+vec2\\s+([^;]+);").matcher(text);
        var out = new StringBuffer();
        while (uniform.find()) {
            var names = new ArrayList<>(Arrays.stream(uniform.group(1).split(","))
                    .map(String::trim).toList());
            // Only the first matching entry is removed; other declarations are re-emitted
            // verbatim, and quoteReplacement keeps any $ or backslash literal.
            if (names.remove(name))
                uniform.appendReplacement(out, Matcher.quoteReplacement((names.isEmpty() ? "" :
                        "uniform vec2 " + String.join(",", names) + ";\n")
                        + "const vec2 " + name + "=vec2(0.0); /* Architect stable arena raster */"));
            else uniform.appendReplacement(out, Matcher.quoteReplacement(uniform.group()));
        }
        uniform.appendTail(out);
        return out.toString();
    }

    public static String source(String text) {
        return source(text, KappaArenaLighting.recognizes(text));
    }

    public static String source(String text, boolean kappa) {
        if (kappa) text = KappaArenaLighting.nativeRaster(text);
        if (!kappa) text = stableRaster(text);
        // The sky rewrite below inserts this marker, so marked text counts as processed and skips
        // every remaining edit, including the chained passes.
        if (text.contains("/* Architect shared reflection environment */")) return text;
        var matcher = DEFINE.matcher(text);
        var out = new StringBuffer();
        while (matcher.find()) {
            var name = matcher.group(2);
            var replacement = matcher.group();
            if (OFF.contains(name)) replacement = matcher.group(1) + "#undef " + name
                    + " // Architect arena: stable sky / no celestial lens effects";
            else if (ZERO.contains(name)) replacement =
                    matcher.group(1) + "#define " + name + " 0";
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        var result = out.toString();
        // Dividing by a near-zero z at grazing angles explodes the step; the rewrite keeps the
        // original division's sign but bounds the divisor at 0.025, so z = -0.01 scales by 40
        // rather than 100.
        if (result.contains("CalculateParallaxCoord(")) result = result
                .replace("viewVector /= -viewVector.z;",
                        "viewVector /= (viewVector.z > 0.0 ? -1.0 : 1.0) * max(abs(viewVector.z), 0.025); /* Architect finite grazing POM */")
                .replace("shadowVector /= shadowVector.z;",
                        "shadowVector /= (shadowVector.z < 0.0 ? -1.0 : 1.0) * max(abs(shadowVector.z), 0.025); /* Architect finite grazing POM shadow */");
        // Blank the sun and moon discs.
        result = result
                .replaceAll("(vec3\\s+RenderSunDisc\\s*\\([^)]*\\)\\s*\\{)(?! /\\* Architect)",
                        "$1 /* Architect arena: no HDR celestial disc */ return vec3(0.0);")
                .replaceAll("(float\\s+RenderMoonDisc(?:Reflection)?\\s*\\([^)]*\\)\\s*\\{)(?! /\\* Architect)",
                        "$1 /* Architect arena: no HDR moon */ return 0.0;")
                .replaceAll("moonDisc\\s*=\\s*gbuffer\\.albedo[^;]+;",
                        "moonDisc = vec3(0.0); /* Architect arena: no texture moon */");
        // Route the pack's atmosphere lookup to the shared sky environment texture.
        var sky = Pattern.compile("vec3\\s+atmosphere\\s*=\\s*GetSkyRadiance\\([^;]+?,\\s*(worldDir|viewVector),[^;]+;").matcher(result);
        // Every such statement passing worldDir or viewVector is replaced, keeping that argument;
        // resetting transmittance and ground intersection gives later code an unobstructed sky.
        if (sky.find()) {
            result = sky.replaceAll("vec3 atmosphere = architectSkyRadiance($1); transmittance = vec3(1.0); ray_r_mu_intersects_ground = false;");
            // The helper maps the direction to equirectangular texture coordinates, linearizes
            // with a 2.2 power and scales by skylight luminance, dividing by a value that moves
            // from 0.025 to 0.043 as peace rises.
            result = result.replaceFirst("void\\s+main\\s*\\(",
                    "/* Architect shared reflection environment */\n"
                            + "uniform sampler2D architectSkyEnvironment;\n"
                            + "uniform float architectArenaPeace;\n"
                            + "vec3 architectSkyRadiance(vec3 direction){\n"
                            + "    vec3 d = normalize(direction);\n"
                            + "    vec2 uv = vec2(fract(atan(d.z,d.x)/6.28318530718),acos(clamp(d.y,-1.0,1.0))/3.14159265359);\n"
                            + "    vec3 sky = texture(architectSkyEnvironment,uv).rgb;\n"
                            + "    float exposure = max(dot(colorSkylight,vec3(0.2126,0.7152,0.0722)),0.001)*0.25;\n"
                            + "    // The environment is display-referred; the pack expects linear radiance.\n"
                            + "    // Feeding encoded RGB here inflated dark blues into a pale HDR fringe.\n"
                            + "    return pow(max(sky,vec3(0.0)),vec3(2.2)) * exposure / mix(0.025,0.043,architectArenaPeace);\n"
                            + "}\nvoid main(");
        }
        // Sun and moon light fade to zero as peace reaches 1, and skylight blends toward a blue
        // tint of equal luminance; the uniform is declared only if the sky rewrite did not already
        // add it.
        if (result.contains("colorShadowlight = colorSunlight + colorMoonlight;")) {
            if (!result.contains("uniform float architectArenaPeace;"))
                result = result.replaceFirst("void\\s+main\\s*\\(",
                        "uniform float architectArenaPeace;\nvoid main(");
            result = result
                    .replace("colorShadowlight = colorSunlight + colorMoonlight;",
                            "colorShadowlight = (colorSunlight + colorMoonlight) * (1.0 - architectArenaPeace);")
                    .replace("colorSkylight = colorSunSkylight + colorMoonSkylight;",
                            "colorSkylight = mix(colorSunSkylight + colorMoonSkylight, vec3(0.6, 0.72, 1.0) * dot(colorSunSkylight + colorMoonSkylight, vec3(0.2126,0.7152,0.0722)), architectArenaPeace);");
        }
        // Removes every earlier architectArenaPeace declaration and declares it once, together
        // with architectCombatLightGain, directly before SkyLighting, which uses both.
        if (result.contains("vec3 SkyLighting(vec3 worldNormal, float lightmap, CloudProperties cp){")) {
            result = result.replace("uniform float architectArenaPeace;\n", "")
                    .replace("vec3 SkyLighting(vec3 worldNormal, float lightmap, CloudProperties cp){",
                    "uniform float architectArenaPeace;\nuniform float architectCombatLightGain;\nvec3 SkyLighting(vec3 worldNormal, float lightmap, CloudProperties cp){")
                    .replace("return skylight * max(isEyeInWater",
                            "skylight *= architectCombatLightGain;\nskylight = mix(skylight, vec3(0.60,0.72,1.0) * dot(colorSunSkylight + colorMoonSkylight, vec3(0.2126,0.7152,0.0722)) * (worldNormal.y * 0.18 + 0.62), architectArenaPeace);\nreturn skylight * max(isEyeInWater");
        }
        // Mark entity id 31998 (black sand) as dry before the end of main.
        if (result.contains("v_noWetItem") && result.contains("mc_Entity") && result.contains("void main")) {
            // The assignment goes before the last closing brace of the whole text, taken here as
            // the end of main.
            var end = result.lastIndexOf('}');
            if (end >= 0) result = result.substring(0, end)
                    + "\nif (int(mc_Entity.x) == 31998) v_noWetItem = 1.0; // Architect dry black sand\n"
                    + result.substring(end);
        }
        // Keep the surface sheen without rain and keep puddles off black sand.
        if (result.contains("puddleLightFactor * inRainy * puddleNormalFactor"))
            result = result
                    .replace("puddleLightFactor * inRainy * puddleNormalFactor",
                            "puddleLightFactor * puddleNormalFactor /* Architect rainless-biome surface sheen */")
                    .replace("pow2(pow2(wetnessM)) * puddleMixer - noPuddles",
                            "pow2(pow2(wetnessM)) * puddleMixer - max(noPuddles, mat == 31998 ? 1.0 : 0.0)");
        // The passes apply innermost first: IterationSkyEdges, SildurArena, RRe36Arena,
        // KappaArenaLighting, then KappaNativeSky.
        return KappaNativeSky.source(KappaArenaLighting.source(RRe36Arena.source(SildurArena.source(
                IterationSkyEdges.source(result)))));
    }
}
