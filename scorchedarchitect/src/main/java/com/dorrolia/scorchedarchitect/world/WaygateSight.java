/*
 * Decides which waygate the player is looking at by drawing each gate's star pattern in the
 * player's view and testing the crosshair against it. For each gate on the requested sky within
 * 384 blocks, rim points are placed 92 blocks out from the gate along StarPatterns directions and
 * projected onto a screen plane. The crosshair hits a gate when it falls inside the rim, near a
 * rim edge, or near one of the sector's link lines. Among the hits, the gate with the smallest
 * mean depth wins, but only if a block raycast to that depth finds nothing in the way; otherwise
 * the result is null.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WaygateSight {
   /**
    * Tangent of 1.4 degrees: projected coordinates are tangents of view angles, so a segment
    * within this distance is within about 1.4 degrees of the crosshair; it is compared squared.
    */
   private static final double EDGE = Math.tan(Math.toRadians(1.4));

   public static StarCharts.Note pick(Player player, int sky, List<StarCharts.Note> gates) {
      if (gates.isEmpty()) {
         return null;
      } else {
         Vec3 eye = player.getEyePosition();
         Vec3 look = player.getLookAngle().normalize();
         // When looking nearly straight up or down, the world up axis is almost parallel to look,
         // so the X axis is used instead to keep the cross product from collapsing.
         Vec3 right = look.cross(Math.abs(look.y) > 0.98 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
         Vec3 up = right.cross(look);
         StarCharts.Note best = null;
         double bestDistance = Double.MAX_VALUE;

         for (StarCharts.Note note : gates) {
            if (note.sky() == sky) {
               Vec3 origin = new Vec3(note.x() + 0.5, note.y() + 1.6, note.z() + 0.5);
               // 147456 is 384 squared, the farthest gate origin considered.
               if (!(eye.distanceToSqr(origin) > 147456.0)) {
                  int sector = StarCharts.id(note.route(), 1) / 24;
                  // The rim is the plate text after its first character, up to the first dot, read
                  // as two-character star ids.
                  String rim = StarPatterns.plate(sky, 4, sector).substring(1).split("\\.")[0];
                  boolean inside = false;
                  boolean near = false;
                  boolean behind = false;
                  double prevX = 0.0;
                  double prevY = 0.0;
                  double depth = 0.0;
                  int points = 0;

                  // project the rim onto the view plane and test the crosshair against it
                  for (int i = 0; i < rim.length(); i += 2) {
                     double[] dir = StarPatterns.vector(sky, StarCharts.id(rim, i));
                     Vec3 offset = origin.add(dir[0] * 92.0, dir[1] * 92.0, dir[2] * 92.0).subtract(eye);
                     double z = offset.dot(look);
                     // A rim point behind the eye or within 0.5 blocks of it cannot be projected,
                     // so the whole gate is skipped.
                     if (z < 0.5) {
                        behind = true;
                        break;
                     }

                     double x = offset.dot(right) / z;
                     double y = offset.dot(up) / z;
                     if (i > 0) {
                        // Ray cast from the crosshair along +x: each edge that crosses y = 0 to
                        // the right of the origin flips inside.
                        if ((prevY > 0.0) != (y > 0.0) && prevX + (x - prevX) * -prevY / (y - prevY) > 0.0) {
                           inside = !inside;
                        }

                        if (edgeDistance(prevX, prevY, x, y) < EDGE * EDGE) {
                           near = true;
                        }
                     }

                     depth += z;
                     points++;
                     prevX = x;
                     prevY = y;
                  }

                  if (!behind && points != 0) {
                     boolean hit = inside || near;
                     if (!hit) {
                        for (StarCharts.Link line : StarCharts.links(sector, StarPatterns.plate(sky, 4, sector))) {
                           double[] a = StarPatterns.vector(sky, line.a());
                           double[] b = StarPatterns.vector(sky, line.b());
                           Vec3 v = origin.add(a[0] * 92.0, a[1] * 92.0, a[2] * 92.0).subtract(eye);
                           Vec3 w = origin.add(b[0] * 92.0, b[1] * 92.0, b[2] * 92.0).subtract(eye);
                           double vz = v.dot(look);
                           double wz = w.dot(look);
                           if (vz > 0.0
                              && wz > 0.0
                              && edgeDistance(
                                    v.dot(right) / vz, v.dot(up) / vz, w.dot(right) / wz, w.dot(up) / wz
                                 )
                                 < EDGE * EDGE) {
                              hit = true;
                              break;
                           }
                        }
                     }

                     // The mean depth of the rim points along look ranks the gates and sets the
                     // raycast length.
                     double distance = depth / points;
                     if (hit && !(distance >= bestDistance)) {
                        HitResult result = player.level().clip(new ClipContext(eye, eye.add(look.scale(distance)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                        // MISS means no block collider lies between the eye and that depth.
                        if (result.getType() == HitResult.Type.MISS) {
                           best = note;
                           bestDistance = distance;
                        }
                     }
                  }
               }
            }
         }

         return best;
      }
   }

   // squared distance from the origin to the segment (x, y)-(X, Y)
   private static double edgeDistance(double x, double y, double X, double Y) {
      // Example: segment (-1, 1)-(1, 1) gives length 4 and t 0.5, so the closest point is (0, 1)
      // and the result is 1; a zero-length segment uses t 0, the first endpoint.
      double dx = X - x;
      double dy = Y - y;
      double length = dx * dx + dy * dy;
      double t = length == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, -(x * dx + y * dy) / length));
      return Math.pow(x + t * dx, 2.0) + Math.pow(y + t * dy, 2.0);
   }

   private WaygateSight() {
   }
}
