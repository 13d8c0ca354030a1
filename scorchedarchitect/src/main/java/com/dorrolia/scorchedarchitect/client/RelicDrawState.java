/*
 * Remembers, per item stack, the time and use amount of its latest draw, so that once use turns
 * negative both values fade out over 12 time units rather than dropping to zero.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.MotionCurves;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

public final class RelicDrawState {
  private record Draw(double time, double age) {}
  private static final Map<ItemStack, Draw> draws = new WeakHashMap<>();

  public static double age(ItemStack stack, double time, double use) {
    // A non-negative use counts as an active draw, stored capped at 40 for a later fade.
    if (use >= 0) { draws.put(stack, new Draw(time, Math.min(40, use))); return use; }
    Draw previous = draws.get(stack);
    if (previous == null) return 0;
    double elapsed = time - previous.time();
    // Backward time or a release over 12 units old forgets the stack.
    if (elapsed < 0 || elapsed > 12) { draws.remove(stack); return 0; }
    return previous.age() * (1 - MotionCurves.ease(elapsed / 12));
  }

  public static double poseWeight(ItemStack stack, double time, double use) {
    if (use >= 0) { draws.put(stack, new Draw(time, Math.min(40, use))); return MotionCurves.ease(use / 8); }
    Draw previous = draws.get(stack);
    if (previous == null || time < previous.time()) return 0;
    // Unlike age, an expired fade keeps its entry.
    return MotionCurves.ease(previous.age() / 8) * (1 - MotionCurves.ease((time - previous.time()) / 12));
  }

  public static void clear() { draws.clear(); }
}
