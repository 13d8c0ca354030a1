/*
 * Builds a fixed list of lit faces for the ritual structure and shades each face, once per frame,
 * against a handful of moving lights. A static initialiser runs once. It marks every block of
 * `SovereignRitualBlueprint.blocks(0)` in an occupancy grid, keeps the exposed faces and orders
 * them by distance from the centre. `lights(t)` derives one orbiting core light and four basin
 * lights from the motion curves. `shade` sums the diffuse and specular light from each light that
 * reaches the face unblocked and returns a translucent orange-to-white overlay colour.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Shared, renderer-independent lighting for the sovereign ritual. */
public final class SovereignRitualLighting {

  /**
   * The grid covers x and z from -16 to 17 (34 cells each) and y from 0 to 28; `index` lays cells
   * out x-major, then z, with y contiguous.
   */
  private static final int W = 34, H = 29;
  public static final int MAX_SURFACES = 2400;
  public static final int MAX_RAY_STEPS = 96;
  private static final boolean[] OCCUPIED = new boolean[W * W * H];
  private static int index(int x, int y, int z) { return ((x + 16) * W + z + 16) * H + y; }
  private static boolean solid(int x, int y, int z) {
    return x >= -16 && x <= 17 && z >= -16 && z <= 17 && y >= 0 && y < H && OCCUPIED[index(x, y, z)];
  }
  public record Surface(double x, double y, double z, int nx, int ny, int nz,
                        double roughness, double metallic, String material) {}
  public record Light(CinematicMath.Point position, double radius, double intensity, boolean primary) {}
  public record Shade(float red, float green, float blue, float alpha) {}

  private static final List<Surface> SURFACES;
  static {
    // Every blueprint block must lie inside the grid range, or `index` falls outside `OCCUPIED`.
    for (var b : SovereignRitualBlueprint.blocks(0)) OCCUPIED[index(b.x(), b.y(), b.z())] = true;
    var out = new ArrayList<Surface>();
    for (var b : SovereignRitualBlueprint.blocks(0)) {
      if (b.material().contains("stairs") || b.material().contains("bars")
          || b.material().contains("wall")) continue;
      boolean copper = b.material().contains("copper");
      boolean polished = b.material().contains("polished");
      for (int[] n : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
      // Downward faces and faces pressed against a solid neighbour are dropped, so only exposed
      // tops and sides remain.
      if (n[1] < 0 || solid(b.x() + n[0], b.y() + n[1], b.z() + n[2])) continue;
        double x = b.x() + n[0] * 0.5, y = b.y() + 0.5 + n[1] * 0.5, z = b.z() + n[2] * 0.5;
        // A side face is kept only if its normal points back toward the central column at x = z =
        // 0.5. For a block at x = 5, the +x face sits at 5.5 and gives -5, so it is dropped; the
        // -x face at 4.5 gives 4, so it is kept.
        if (n[1] == 0 && n[0] * (0.5 - x) + n[2] * (0.5 - z) < -0.1) continue;
        out.add(new Surface(x, y, z, n[0], n[1], n[2], copper ? 0.29 : polished ? 0.5 : 0.72,
            copper ? 0.78 : 0.0, b.material()));
      }
    }
    // Surfaces are ranked by distance from the point (0.5, 6, 0.5), with height weighted at 0.35.
    // Only the nearest `MAX_SURFACES` are kept, in an unmodifiable list.
    out.sort(java.util.Comparator.comparingDouble(s -> Math.pow(s.x() - 0.5, 2)
        + Math.pow(s.z() - 0.5, 2) + 0.35 * Math.pow(s.y() - 6.0, 2)));
    SURFACES = List.copyOf(out.subList(0, Math.min(MAX_SURFACES, out.size())));
  }
  public static List<Surface> surfaces() { return SURFACES; }

  public static boolean visible(double ax, double ay, double az, double bx, double by, double bz) {
    final double dx = bx - ax, dy = by - ay, dz = bz - az;
    // A sample is taken about every 0.45 units, capped at 96. A 9-unit ray uses 20 steps and tests
    // the 19 interior points, so neither endpoint block is ever tested.
    final int steps = Math.min(MAX_RAY_STEPS, Math.max(1,
        (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.45)));
    for (int i = 1; i < steps; i++) {
      double u = (double) i / steps;
      // The +0.5 on x and z treats block b as spanning [b-0.5, b+0.5) on those axes, while y spans
      // [y, y+1), matching the face positions built above.
      if (solid((int) Math.floor(ax + dx * u + 0.5), (int) Math.floor(ay + dy * u),
          (int) Math.floor(az + dz * u + 0.5))) return false;
    }
    return true;
  }

  public static Light[] lights(double t) {
    final double clock = SovereignRitualMotion.flameTime(t), glow = SovereignRitualMotion.glow(t);
    // Two slow sines keep the core light within about ±7% of its base intensity.
    final double flicker = 1 + 0.045 * Math.sin(clock * 0.31) + 0.025 * Math.sin(clock * 0.73 + 1.2);
    final double travel = SovereignRitualMotion.vortex(t), orbit = 0.35 * travel;
    Light[] out = new Light[5];
    out[0] = new Light(new CinematicMath.Point(0.5 + Math.cos(clock * 0.03) * orbit,
        7.0 + 9.5 * travel, 0.5 + Math.sin(clock * 0.03) * orbit), 28,
        glow * flicker * (1 + 0.75 * SovereignRitualMotion.corePressure(t)), true);
    int[][] basins = {{-8, -13}, {9, -13}, {-8, 14}, {9, 14}};
    for (int i = 0; i < 4; i++) {
      out[i + 1] = new Light(new CinematicMath.Point(basins[i][0], 4.2, basins[i][1]), 8,
          0.58 * SovereignRitualMotion.basinFill(i, t)
              * (0.65 + 0.35 * SovereignRitualMotion.charge(t)), false);
    }
    return out;
  }

  public static Shade shade(Surface s, Light[] lights, CinematicMath.Point camera) {
    double vx = camera.x() - s.x, vy = camera.y() - s.y, vz = camera.z() - s.z;
    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
    if (vl < 0.01) return new Shade(0, 0, 0, 0);
    vx /= vl; vy /= vl; vz /= vl;
    double nv = Math.max(0, s.nx * vx + s.ny * vy + s.nz * vz);
    if (nv <= 0) return new Shade(0, 0, 0, 0);

    double diffuse = 0, specular = 0;
    for (var l : lights) {
      if (l.intensity < 0.002) continue;
      double dx = l.position.x() - s.x, dy = l.position.y() - s.y, dz = l.position.z() - s.z;
      double d2 = dx * dx + dy * dy + dz * dz;
      if (d2 > l.radius * l.radius || d2 < 0.001) continue;
      double d = Math.sqrt(d2), lx = dx / d, ly = dy / d, lz = dz / d;
      double nl = Math.max(0, s.nx * lx + s.ny * ly + s.nz * lz);
      // The ray starts 0.04 units off the face so the face's own block does not block it.
      if (nl <= 0 || !visible(s.x + s.nx * 0.04, s.y + s.ny * 0.04, s.z + s.nz * 0.04,
          l.position.x(), l.position.y(), l.position.z())) continue;
      // Falloff reaches about 0.107 of intensity at the light's radius, since 1 / (1 + 1/0.12) ≈
      // 0.107.
      double radiance = l.intensity / (1 + d2 / (l.radius * l.radius * 0.12));
      diffuse += radiance * nl * (1 - s.metallic * 0.6);

      double hx = lx + vx, hy = ly + vy, hz = lz + vz;
      double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
      if (hl < 0.001) continue;
      hx /= hl; hy /= hl; hz /= hl;
      double nh = Math.max(0, s.nx * hx + s.ny * hy + s.nz * hz);
      double vh = Math.max(0, vx * hx + vy * hy + vz * hz);
      // The specular term is Cook-Torrance with a GGX distribution (alpha = roughness²),
      // Schlick-GGX geometry and Schlick Fresnel, clamped per light at 1.5.
      double a = s.roughness * s.roughness, a2 = a * a;
      double den = nh * nh * (a2 - 1) + 1;
      double dd = a2 / (Math.PI * den * den);
      double kk = Math.pow(s.roughness + 1, 2) / 8;
      double g = (nl / (nl * (1 - kk) + kk)) * (nv / (nv * (1 - kk) + kk));
      double f0 = 0.04 + 0.55 * s.metallic;
      double f = f0 + (1 - f0) * Math.pow(1 - vh, 5);
      specular += radiance * Math.min(1.5, dd * g * f / Math.max(0.01, 4 * nl * nv));
    }
    double alpha = Math.min(0.48, diffuse * 0.28 + specular * 0.42);
    double heat = Math.min(1.0, specular * 1.4);
    // Red stays at 1, while green and blue rise with `heat` from orange toward near white. `heat`
    // saturates once specular reaches about 0.71, and alpha is capped at 0.48.
    return new Shade(1.0f, (float) (0.2706 + heat * 0.7294),
        (float) (heat * 0.8784), (float) alpha);
  }

  private SovereignRitualLighting() {}
}
