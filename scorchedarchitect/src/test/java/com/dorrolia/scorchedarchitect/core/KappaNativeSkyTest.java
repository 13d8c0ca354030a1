/*
 * Runs a small shader-pack main through KappaNativeSky.source and checks three things: the sky
 * assignment is rewritten to call architectVisibleSky, the injected block declares that function
 * and none of the listed names, and patching is idempotent.
 */
package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KappaNativeSkyTest {
    @Test
    void theSkyShaderIsInjectedWithOnlyTheUniformsKappaDeclares() {
        String pack = "// RRe36 RSKY_SB_CloudVolume LOCAL_EXPOSURE\nvoid main() {\n"
                + "    sceneColor.rgb  = textureBicubic(colortex5, projectSky(sceneDir, 0)).rgb;\n}\n";
        String patched = KappaNativeSky.source(pack);
        assertTrue(patched.contains("sceneColor.rgb = architectVisibleSky(sceneDir);"));
        // The injected block runs from MARKER to the first "void main(", so the marker has to sit
        // above main.
        String injected = patched.substring(patched.indexOf(KappaNativeSky.MARKER), patched.indexOf("void main("));
        assertTrue(injected.contains("vec3 architectVisibleSky(vec3 ray)"));
        // The helpers and the body may only use what the injection declares.
        for (String absent : new String[]{"SceneColor", "DepthSampler", "HandDepth", "Wisps", "SkyBake",
                "SceneMode", "InverseProjection", "CameraRotation", "texCoord", "worldSurface", "fragColor"})
            assertFalse(injected.contains(absent), absent);
        // A second pass leaves the source as it is.
        assertTrue(KappaNativeSky.source(patched).equals(patched));
    }
}
