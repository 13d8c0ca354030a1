/*
 * Timing rules for an impale. Capture is allowed only between observed ticks 1 and 17, and the
 * sword releases at tick 43. duration is the rounded-up ticks from releaseTick to 43, at least 1,
 * plus 32 follow-up ticks.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ImpaleSequence {
	public static final int RELEASE_SWORD_TICK = 43, FOLLOW_TICKS = 32;
	private ImpaleSequence() {}
	public static int duration(double releaseTick) {
		return Math.max(1, (int) Math.ceil(RELEASE_SWORD_TICK - releaseTick)) + FOLLOW_TICKS;
	}
	public static boolean mayCapture(double observedTick) {
		return Double.isFinite(observedTick) && observedTick >= 1 && observedTick <= 17;
	}
	public static boolean release(double committedTick) { return committedTick >= RELEASE_SWORD_TICK; }
}
