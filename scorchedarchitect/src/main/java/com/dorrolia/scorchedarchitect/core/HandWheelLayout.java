package com.dorrolia.scorchedarchitect.core;

/** Resolution-independent wheel geometry shared by rendering and input. */
public final class HandWheelLayout {
    /** Returns -1 in the dead centre or outside the ring. Sector zero is at the top. */
    public static int sector(double dx,double dy,double inner,double outer){double d=dx*dx+dy*dy;if(d<inner*inner||d>outer*outer)return -1;return Math.floorMod((int)Math.floor((Math.atan2(dy,dx)+Math.PI/2)/(Math.PI/8)+0.5),16);}    public static double angle(int sector){return -Math.PI/2+sector*Math.PI/8;}
    /**
     * Leaves 12 px on each side and 27 px above and below, clamped to 48..114. A 320x240 screen
     * gives min(148, 93) = 93.
     */
    public static int radius(int width,int height){return Math.max(48,Math.min(114,Math.min((width-24)/2,(height-54)/2)));}
    private HandWheelLayout(){}
}
