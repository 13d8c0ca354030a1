/*
 * Splices the arena sky shader into a Kappa composite shader as a function and swaps the bicubic
 * sky-texture lookup for a call to that function. The arena shader is read from the classpath, cut
 * at fixed anchor strings, wrapped in architectVisibleSky with its names prefixed, and inserted
 * before main.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.regex.Matcher;

/** Replaces the Kappa sky texture lookup with the arena sky shader evaluated per pixel. */
public final class KappaNativeSky {
    private KappaNativeSky(){}
    public static final String MARKER="/* Architect native full-resolution sky */";
    public static String source(String source){
        String lookup="sceneColor.rgb  = textureBicubic(colortex5, projectSky(sceneDir, 0)).rgb;";
        // Runs only on recognised Kappa sources that contain the exact lookup line and do not yet
        // carry MARKER, so repeated calls are no-ops.
        if(!KappaArenaLighting.recognizes(source)||!source.contains(lookup)||source.contains(MARKER)) return source;
        String sky; try(var in=KappaNativeSky.class.getResourceAsStream(
            "/assets/scorchedarchitect/shaders/core/arena_sky.fsh")){
            // A missing resource or a read failure is raised as IllegalStateException instead of
            // returning the source unpatched.
            if(in==null)throw new IllegalStateException("Missing original sky shader");
            sky=new String(in.readAllBytes(),java.nio.charset.StandardCharsets.UTF_8);
        }catch(java.io.IOException ex){throw new IllegalStateException("Cannot read original sky shader",ex);}
        // The arena shader must contain all four anchor strings; if one is missing, indexOf
        // returns -1 and substring throws. head holds the helpers up to worldSurface, and body
        // holds the colour computation up to the fragColor write. The renaming loop uses word
        // boundaries, so Storm does not touch StormReady and Aperture does not touch
        // architectApertureX.
        String head=sky.substring(sky.indexOf("const float PI="),sky.indexOf("vec3 worldSurface(")),
            body=sky.substring(sky.indexOf("    vec2 uv=spherical(ray)"),
            sky.indexOf("    fragColor=vec4(color,1.0);")),
            injected=MARKER+"\nuniform sampler2D Storm,Nebula,HoleA,HoleB;\nuniform float Time,Peace,Abyss,StormReady;\nuniform float architectApertureX,architectApertureY,architectApertureZ,architectApertureHalf;\n"+
            head+"\nvec3 architectVisibleSky(vec3 ray){\nvec4 Aperture=vec4(architectApertureX,architectApertureY,architectApertureZ,architectApertureHalf);\n"+body+
            "return linearToAP1(pow(max(color,vec3(0.0)),vec3(2.2)));\n}\n";
        // Prefix the injected identifiers so they cannot clash with the pack's own.
        for(String n:new String[]{"PI","spherical","vortex","cloud","hash3","noise3","clouds3","turnY","night","stormField","stormSource","StormReady","Storm","Nebula","HoleA","HoleB","Time","Peace","Abyss","Aperture"})injected=injected.replaceAll("\\b"+n+"\\b","architectNative"+n);
        // replaceFirst inserts the function only before the first main, and quoteReplacement keeps
        // any '$' in the shader code literal.
        return source.replaceFirst("void\\s+main\\s*\\(",Matcher.quoteReplacement(injected+"void main(")).replace(lookup,
            "sceneColor.rgb = architectVisibleSky(sceneDir);");
    }
}
