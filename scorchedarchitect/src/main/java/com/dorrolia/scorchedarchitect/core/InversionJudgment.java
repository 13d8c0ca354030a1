/*
 * Counts marks toward an execution. A cast adds one mark only when the gap is insufficient and the
 * target placement differs from the last counted one; reaching LIMIT sets execute.
 */
package com.dorrolia.scorchedarchitect.core;

public final class InversionJudgment {
	private InversionJudgment() {}
	public static final int LIMIT = 3;

	public record Result(int count, long lastCast, boolean newMark, boolean execute) {}

	/** Only an unsafe, not yet counted cast adds a mark. */
	public static Result apply(int marks, long localPlacement, long targetPlacement,
			boolean sufficientGap) {
		// Incoming marks are clamped to the range 0 to LIMIT first.
		int clamped = Math.max(0, Math.min(LIMIT, marks));
		if (sufficientGap || targetPlacement == localPlacement)
			return new Result(clamped, localPlacement, false, false);
		// Once at LIMIT, a further mark keeps the count at 3 and reports execute again.
		clamped = Math.min(LIMIT, clamped + 1);
		return new Result(clamped, targetPlacement, true, clamped == LIMIT);
	}
}
