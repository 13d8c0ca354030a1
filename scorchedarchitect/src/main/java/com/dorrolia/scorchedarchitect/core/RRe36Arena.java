/*
 * Rewrites shader program text that mentions RRe36 so the Architect dimension controls the sky.
 * Listed cloud and lens-flare defines become #undef and the sun, moon and star term becomes zero.
 * When a skybox path exists, the atmospheric lookup is routed to an injected environment-texture
 * sampler. Separate passes, skipped when KappaArenaLighting recognizes the original source, inject
 * sky/geometry edge checks into temporal upscaling and motion blur. CAS sharpening strength is
 * forced to 0. Each injection is keyed on exact source strings, and the guarded ones check for
 * their marker comment first.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal, source-local support for RRe36's sky and transient screen passes. */
public final class RRe36Arena {
    private RRe36Arena() {}

    /**
     * Define names that get switched off; only an exact name match counts.
     */
    private static final Set<String> CLOUDS = Set.of("RSKY_SB_CloudVolume",
            "RSKY_SB_CirrusCloud", "RSKY_SB_CirrocumulusCloud",
            "RSKY_SB_NoctilucentCloud", "cloudVolumeEnabled", "cloudCirrusEnabled",
            "cloudShadowsEnabled", "lensFlareToggle");

    /**
     * Group 1 keeps the indentation, group 2 is the macro name, and group 3 is the rest of the
     * line, which is dropped when the define is undone.
     */
    private static final Pattern DEFINE = Pattern.compile(
            "(?m)^([ \\t]*)#define[ \\t]+([A-Za-z_][A-Za-z_0-9]*)([^\\r\\n]*)");

    public static String source(String source) {
        // This marker is written only by the skybox injection below, so a source already patched
        // that way is returned as is.
        if (!source.contains("RRe36") || source.contains("/* Architect RRe36 environment */")) return source;
        Matcher matcher = DEFINE.matcher(source);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops a $ or backslash in the shader text from being read as a
            // group reference; defines not in the list are written back unchanged.
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    CLOUDS.contains(matcher.group(2))
                            ? matcher.group(1) + "#undef " + matcher.group(2)
                            + " // Architect dimension supplies its own cloud field"
                            : matcher.group()));
        }
        matcher.appendTail(out);
        String result = out.toString();
        result = result.replace(
                "sunDisk(viewDir) + moonTexture(viewDir, sceneColor.rgb) + skyStars(sceneDir)",
                "vec3(0.0) /* Architect has no sun/moon disc */");
        // When the skybox path is present, route the sky lookup to the
        // Architect environment texture.
        String att = "atmosphericScattering(direction, mat2x3(sunDir, moonDir), airIlluminance, airIllumMod, celestialLight)";
        // Both strings must be present. The helper is inserted before the first main so it is
        // declared before use. It maps the direction to equirectangular UVs, converts the texture
        // from gamma 2.2 to linear light, and scales it by the luminance of airIlluminance,
        // floored at 0.002, times 8.
        if (result.contains(att) && result.contains("skyboxData")) {
            result = result.replace(att, "architectRReSky(direction)");
            result = result.replaceFirst("void\\s+main\\s*\\(",
                    "/* Architect RRe36 environment */\n"
                            + "uniform sampler2D architectSkyEnvironment;\n"
                            + "vec3 architectRReSky(vec3 direction){\n"
                            + "    vec3 d=normalize(direction);\n"
                            + "    vec2 uv=vec2(fract(atan(d.z,d.x)/6.28318530718),"
                            + "acos(clamp(d.y,-1.0,1.0))/3.14159265359);\n"
                            + "    vec3 sky=texture(architectSkyEnvironment,uv).rgb;\n"
                            + "    // Use the pack's irradiance units so automatic exposure and PBR remain active.\n"
                            + "    float scale=max(dot(airIlluminance,vec3(0.2126,0.7152,0.0722)),0.002)*8.0;\n"
                            + "    return pow(max(sky,vec3(0.0)),vec3(2.2))*scale;\n"
                            + "}\nvoid main(");
        }
        // Near sky/geometry edges, temporal upscaling returns the raw pixel.
        String boundary = "vec3 TemporalUpscaling(float SceneDepth, float Exposure) {";
        // KappaArenaLighting is asked about the original source, not the patched result. The
        // injected check compares the pixel's sky test (depth at or above 0.9999999) against its
        // 5×5 neighbourhood, clamped to the scaled render size. On a mismatch, TemporalUpscaling
        // sets temporalAux to 1 and returns the current pixel un-tonemapped, with Exposure floored
        // at 1e-8 to avoid dividing by zero.
        if (!KappaArenaLighting.recognizes(source)
                && !result.contains("/* Architect RRe36 sky boundary guard */")
                && result.contains(boundary)
                && result.contains("TextureLanczosTonemapped(colortex0, AdjustedUV, Exposure)")) {
            result = result.replace(boundary,
                    "/* Architect RRe36 sky boundary guard */\n"
                            + "bool architectRReBoundary(ivec2 pixel){\n"
                            + "    ivec2 hi=ivec2(ceil(viewSize*ResolutionScale))-1;\n"
                            + "    bool sky=texelFetch(depthtex0,clamp(pixel,ivec2(0),hi),0).r>=0.9999999;\n"
                            + "    for(int y=-2;y<=2;y++)for(int x=-2;x<=2;x++)\n"
                            + "        if((texelFetch(depthtex0,clamp(pixel+ivec2(x,y),ivec2(0),hi),0).r>=0.9999999)!=sky)return true;\n"
                            + "    return false;\n}\n"
                            + boundary
                            + "ivec2 architectPixel=clamp(ivec2(uv*viewSize*ResolutionScale),ivec2(0),ivec2(ceil(viewSize*ResolutionScale))-1);\n"
                            + "if(architectRReBoundary(architectPixel)){\n"
                            + "    temporalAux=vec4(1.0);\n"
                            + "    return InverseReinhard(texelFetch(colortex0,architectPixel,0).rgb) / max(Exposure, 1e-8);\n"
                            + "}\n");
        }
        // Motion blur is skipped near sky/geometry edges, and samples that
        // cross such an edge are rejected.
        String motion = "vec3 RenderMotionblur(float Depth, vec2 ViewUV, bool Hand, vec2 ObjectVelocity) {";
        if (!KappaArenaLighting.recognizes(source)
                && result.contains(motion)
                && !result.contains("/* Architect RRe36 motion boundary */")) {
            // The AbyssTermination replace is chained onto this one, so the per-sample gate is
            // added only in this branch. That gate accepts a sample only when all four gathered
            // depths fall on the same side of the sky threshold as Depth.
            result = result.replace(motion,
                    "/* Architect RRe36 motion boundary */\n"
                            + "bool architectMotionSampleSafe(vec2 coord,float depth){\n"
                            + "    // One hardware gather covers the bilinear sample footprint; do not\n"
                            + "    // repeat the full boundary search for every motion-blur sample.\n"
                            + "    vec4 taps=textureGather(depthtex1,coord*ResolutionScale);\n"
                            + "    return depth>=0.9999999?all(greaterThanEqual(taps,vec4(0.9999999))):all(lessThan(taps,vec4(0.9999999)));\n"
                            + "}\n"
                            + "bool architectMotionBoundary(vec2 coord){\n"
                            + "    ivec2 hi=ivec2(ceil(viewSize*ResolutionScale))-1;\n"
                            + "    ivec2 p=clamp(ivec2(coord*viewSize*ResolutionScale),ivec2(0),hi);\n"
                            + "    bool sky=texelFetch(depthtex1,p,0).r>=0.9999999;\n"
                            + "    for(int y=-2;y<=2;y++)for(int x=-2;x<=2;x++)\n"
                            + "        if((texelFetch(depthtex1,clamp(p+ivec2(x,y),ivec2(0),hi),0).r>=0.9999999)!=sky)return true;\n"
                            + "    return false;\n}\n"
                            + motion
                            + "    if(architectMotionBoundary(ViewUV))return texelFetch(colortex0,ivec2(ViewUV*viewSize),0).rgb;\n")
                    .replace("if (!AbyssTermination) {",
                            "if (!AbyssTermination && architectMotionSampleSafe(ClippedUV,Depth)) {");
        }

        // Turn off CAS sharpening so silhouettes do not ring.
        if (result.contains("textureCAS(colortex0, uv, CAS_Strength)")) {
            // $1 keeps the define name, while the value and anything after it on the line are
            // replaced with 0.0.
            result = result.replaceAll("(?m)^(\\s*#define CAS_Strength)\\s+[^\\r\\n]+",
                    "$1 0.0 // Architect dimension: no silhouette ringing");
        }
        return result;
    }
}
