/*
 * Sizes rig parts for drawing, scaling every value by 1.65; the core gets its own size, and limbs
 * with limbIndex below 2 are slightly larger.
 */
package com.dorrolia.scorchedarchitect.core;

public final class PartShape {
    private PartShape() { }

    public static float width(Part part) {
        // Example: the core is 1.65 × 11.25 ≈ 18.56 wide; the product is computed in double, then
        // narrowed.
        return (float) (1.65 * (part == Part.CORE ? 11.25f
                : part.limbIndex < 2 ? 10.4f : 10.0f));
    }

    public static float height(Part part) {
        return (float) (1.65 * (part == Part.CORE ? 23.0f
                : part.limbIndex < 2 ? 10.4f : 10.0f));
    }

    /// Vertical offset of a limb's visible bottom, scaled like width and height.
    public static double bottomPadding(Part part) {
        return 1.65 * (!part.isLimb() ? 0.0
                : part.limbIndex < 2 ? -1.825 : -0.75);
    }
}
