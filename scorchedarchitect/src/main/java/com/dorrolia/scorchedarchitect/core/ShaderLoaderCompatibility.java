package com.dorrolia.scorchedarchitect.core;

/** Renames a conflicting local variable in the SSAO sampling loop. */
public final class ShaderLoaderCompatibility {
    private ShaderLoaderCompatibility() {}

    public static String source(String source) {
        // Both markers must be present; otherwise the source is returned untouched, so a shader
        // without this exact loop is never partly renamed.
        if (!source.contains("sampleHemisphereCosineDistributed(i, normal)")
                || !source.contains("ViewPosToScreenPos(PlayerPosToViewPos(playerPos + sample))")) {
            return source;
        }

        // The local `sample` variable and its later use both get a non-reserved name.
        return source
                .replace("vec3 sample = sampleHemisphereCosineDistributed(i, normal)",
                        "vec3 architectHemisphereSample = sampleHemisphereCosineDistributed(i, normal)")
                .replace("PlayerPosToViewPos(playerPos + sample)",
                        "PlayerPosToViewPos(playerPos + architectHemisphereSample)");
    }
}
