package com.dorrolia.scorchedarchitect.core;

import java.util.Locale;

/** Surface-only weather rules. */
public final class SurfaceWeather {
  private SurfaceWeather() {}

  /** True for terrain, water and block programs, never for shadow passes. */
  public static boolean surfaceProgram(String programName) {
    // A null name matches nothing, so it returns false. Matching ignores case.
    String name = programName == null ? "" : programName.toLowerCase(Locale.ROOT);
    // The shadow check runs first, so a name such as "shadow_terrain" is still rejected.
    if (name.contains("shadow")) return false;
    return name.contains("terrain")
        || name.contains("water")
        || name.contains("block")
        || name.equals("<sodium shaders>");
  }
}
