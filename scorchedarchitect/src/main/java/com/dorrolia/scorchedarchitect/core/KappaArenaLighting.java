/*
 * Rewrites a recognised Kappa shader source as text so that its exposure, light colours, ambient
 * fill, fog and wetness follow four arena uniforms. source first turns selected #define lines into
 * #undef and forces native resolution. It then anchors a marker and the uniform declarations on
 * the LOCAL_EXPOSURE line. Each later patch is an exact string replace that does nothing when its
 * target text is absent, and the marker makes a second pass return the input unchanged.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.regex.Matcher;

/** Source patches that apply the arena lighting to the Kappa shader pack. */
public final class KappaArenaLighting {
    private KappaArenaLighting() {}

    /**
     * Captures three groups: the indentation, the macro name and the rest of the line. The name
     * group is the one checked against OFF.
     */
    private static final java.util.regex.Pattern DEFINE =
        java.util.regex.Pattern.compile("(?m)^([ \\t]*)#define[ \\t]+([A-Za-z_][A-Za-z_0-9]*)([^\\r\\n]*)");
    /** Defines that are turned into #undef. */
    private static final java.util.Set<String> OFF = java.util.Set.of("LOCAL_EXPOSURE",
        "LOCAL_EXPOSURE_DEMO", "PURKINJE_EFFECT", "bloomyFog", "RFOG_SB_FogWeather",
        "motionblurToggle", "TAAU_FXAA_PostPass");

    /**
     * A source is treated as Kappa only when all three tokens appear somewhere in it.
     */
    public static boolean recognizes(String source) {
        return source.contains("RRe36") && source.contains("RSKY_SB_CloudVolume")
            && source.contains("LOCAL_EXPOSURE");
    }

    /** Forces full render resolution and a lower TAA blend weight. */
    public static String nativeRaster(String source) {
        // $1 keeps the directive and name and replaces only the number, so "#define
        // ResolutionScale 0.75" becomes "#define ResolutionScale 1.0". A non-numeric value does
        // not match and is left as is.
        return source.replaceAll("(?m)^(\\s*#define\\s+ResolutionScale)\\s+[0-9.]+", "$1 1.0")
            .replaceAll("(?m)^(\\s*#define\\s+taaBlendWeight)\\s+[0-9.]+", "$1 0.15");
    }

    public static String source(String source) {
        // Unrecognised or already-patched sources pass through untouched.
        if (!recognizes(source) || source.contains(MARKER)) return source;
        // Kept so that a source whose LOCAL_EXPOSURE line cannot be found is returned with none of
        // the edits applied.
        String original = source;
        Matcher matcher = DEFINE.matcher(source);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // Keeps the indentation but drops the macro's value along with the rest of the line.
            String replacement = OFF.contains(matcher.group(2))
                ? matcher.group(1) + "#undef " + matcher.group(2) + " // Architect calibrated arena lighting"
                : matcher.group();
            // quoteReplacement stops '$' or backslashes in the shader text from being read as
            // group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        source = out.toString();
        source = nativeRaster(source);

        // Matches the LOCAL_EXPOSURE line whether it is a define, an undef (as the loop above
        // leaves it) or a commented-out define, and replaces it with the marker plus the uniform
        // declarations. The ifndef guard keeps the uniforms declared once if several lines match.
        source = source.replaceAll("(?m)^[ \\t]*(?://[ \\t]*)?#[ \\t]*(?:define|undef)[ \\t]+LOCAL_EXPOSURE(?:[ \\t][^\\r\\n]*)?$",
            Matcher.quoteReplacement("#undef LOCAL_EXPOSURE\n" + MARKER
                + "\n#ifndef ARCHITECT_KAPPA_UNIFORMS\n#define ARCHITECT_KAPPA_UNIFORMS"
                + "\nuniform float architectArenaPeace;\nuniform float architectKappaBrightness;"
                + "\nuniform float architectKappaFill;\nuniform float architectKappaHaze;\n#endif\n"));
        // Without an anchor line the uniforms are never declared, and the later patches refer to
        // them, so the whole rewrite is abandoned.
        if (!source.contains(MARKER)) return original;

        // Fixed exposure driven by the brightness uniform.
        source = source.replace("float temporalExp() {", "float temporalExp() {\n"
            + "    return 0.65 * architectKappaBrightness;");
        // Both exposure paths are replaced the same way, so scene brightness depends only on the
        // brightness uniform and not on the manual or automatic exposure value.
        source = source.replace("sceneHDR   *= rcp(manualExposureValue);",
            "sceneHDR *= 0.65 * architectKappaBrightness;");
        source = source.replace("sceneHDR   *= exposure * exposureBias;",
            "sceneHDR *= 0.65 * architectKappaBrightness;");

        // Light colours blend between the arena's two moods on the peace uniform.
        source = source.replace(
            "lightColor[1] *= vec3(skylightRedMult, skylightGreenMult, skylightBlueMult);",
            "lightColor[0] = mix(vec3(1.0,0.86,0.75)*3.0,vec3(0.82,0.90,1.0)*5.0,architectArenaPeace);\n" +
            "lightColor[1] = mix(vec3(0.72,0.76,0.86),vec3(0.70,0.80,1.0),architectArenaPeace)*2.5*architectKappaFill;\n");
        // The moon light slot gets the same peace blend as lightColor[0], so sun light and moon
        // light come out identical.
        source = source.replace(
            "lightColor[2]  = getAirTransmittance(airEyePos, moonDir, 6) * moonIllum * RMoonPhaseOcclusion;",
            "lightColor[2] = mix(vec3(1.0,0.86,0.75)*3.0,vec3(0.82,0.90,1.0)*5.0,architectArenaPeace);");
        // The ambient floor becomes proportional to the fill uniform: fill 1.0 gives 0.65 instead
        // of 0.005.
        source = source.replace("#define minimumAmbientMult 0.005",
            "#define minimumAmbientMult (0.65 * architectKappaFill)");
        // The sky scale no longer follows air illuminance. It runs from 3.0 at peace 0 to 5.0 at
        // peace 1.
        source = source.replace(
            "float scale=max(dot(airIlluminance,vec3(0.2126,0.7152,0.0722)),0.002)*8.0;",
            "float scale=mix(3.0,5.0,architectArenaPeace);");
        // Adds a small fill-scaled constant before scaling, so the sky keeps some light where the
        // sampled colour is black.
        source = source.replace("return pow(max(sky,vec3(0.0)),vec3(2.2))*scale;",
            "return (pow(max(sky,vec3(0.0)),vec3(2.2))+vec3(0.12,0.13,0.15)*architectKappaFill)*scale;");
        // Replace the noise-driven puddle and wetness patterns with steady values.
        source = source.replace(
            "normalOut   = mix(normalOut, flatNormal, sstep(noise, 0.5, 0.57));",
            "normalOut = mix(normalOut, flatNormal, 0.6 * intensity);");
        // Wetness keeps a constant 0.8 share with the noise term added on top, and the result is
        // scaled by intensity.
        source = source.replace(
            "wetnessOut     = sqr(linStep(noise, 0.35, 0.57));",
            "wetnessOut = (0.8 + 0.2 * sqr(linStep(noise, 0.35, 0.57))) * intensity;");
        // Wet surfaces raise material.x to at least 0.88 instead of pushing it all the way to 1.0.
        source = source.replace(
            "material.x  = mix(material.x, 1.0, wetnessOut);",
            "material.x = mix(material.x, max(material.x, 0.88), wetnessOut);");
        // This second wetness pattern becomes a flat 0.35 of intensity.
        source = source.replace(
            "wetnessOut     = sqr(linStep(noise, 0.3, 0.565));",
            "wetnessOut = 0.35 * intensity;");

        // Fog is scaled by the haze uniform.
        source = source.replace(
            "return vec3(rm * fogAirScale * fogDensityCoeff.xy * maxFade * fogDensityMult, mist);",
            "return vec3(rm * fogAirScale * fogDensityCoeff.xy * maxFade * fogDensityMult, mist)*architectKappaHaze;");
        // Haze 0 removes this fog term and haze 1 keeps the pack's own density.
        source = source.replace("d * 15e-6 * fogDensityMult * fogAirScale.x;",
            "d * 15e-6 * fogDensityMult * fogAirScale.x * architectKappaHaze;");
        // Keep normalize() away from a zero albedo, which would yield NaN.
        source = source.replace(
            "return mix(sqr(normalize(albedo)), normalize(albedo), sqrt(emitterLum));",
            "return mix(sqr(normalize(max(albedo, vec3(1e-8)))), normalize(max(albedo, vec3(1e-8))), sqrt(emitterLum));");
        // Same zero-albedo guard as above, applied to the second expression that normalizes
        // albedo.
        source = source.replace(
            "mix(sqr(normalize(albedo)), vec3(1.0), sceneColor.a)",
            "mix(sqr(normalize(max(albedo, vec3(1e-8)))), vec3(1.0), sceneColor.a)");
        return source;
    }

    /**
     * This is a compile-time constant, so its use above the declaration reads the final text. It
     * serves both as the early-exit guard and as the check that insertion succeeded.
     */
    private static final String MARKER = "/* Architect Kappa balanced lighting */";
}
