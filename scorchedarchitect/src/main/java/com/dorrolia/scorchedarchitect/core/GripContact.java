package com.dorrolia.scorchedarchitect.core;

/** Offset of the grip cavity in hand-local space. */
public final class GripContact {
    /**
     * Subtracted after rotation in GrabPose.motion so this point lands on the grip target.
     */
    public static final CinematicMath.Point CAVITY =
            new CinematicMath.Point(0.0, -1.05, -1.36);

    private GripContact() {}
}
