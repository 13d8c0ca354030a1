package com.dorrolia.scorchedarchitect.core;

/**
 * Hermite sampling of camera keys: eye, look, field of view and roll are interpolated per component,
 * with flat tangents at the ends and wherever a neighbouring segment holds still.
 */
public final class CameraSpline {
    public record Key(double t,CinematicMath.Point eye,CinematicMath.Point look,double fov,double roll){}
    private CameraSpline(){}
    private static double v(Key k,int i){return switch(i){case 0->k.eye.x();case 1->k.eye.y();case 2->k.eye.z();case 3->k.look.x();case 4->k.look.y();case 5->k.look.z();case 6->k.fov;default->k.roll;};}
    /**
     * Tangents are flat at both ends and beside any segment where the component is still, so holds
     * do not overshoot. Otherwise the tangent is 0.72 of the slope between the neighbouring keys.
     */
    private static double tangent(Key[] k,int i,int c){if(i==0||i==k.length-1||Math.abs(v(k[i],c)-v(k[i-1],c))<1.0e-12||Math.abs(v(k[i+1],c)-v(k[i],c))<1.0e-12)return 0.0;return .72*(v(k[i+1],c)-v(k[i-1],c))/(k[i+1].t-k[i-1].t);}    public static CameraShots.Shot sample(double time,Key...k){
        if(k.length<2)throw new IllegalArgumentException("Two camera keys required");
        // Picks the first segment ending at or after time, but never goes past the final pair.
        int i=0;while(i<k.length-2&&time>k[i+1].t)i++;
        // Only the chosen segment's times are checked.
        double dt=k[i+1].t-k[i].t;if(dt<=0)throw new IllegalArgumentException("Camera times must increase");
        // x is clamped, so times outside the keys hold the first or last key's values.
        double x=Math.max(0,Math.min(1,(time-k[i].t)/dt)),x2=x*x,x3=x2*x,h00=2*x3-3*x2+1,h10=x3-2*x2+x,h01=-2*x3+3*x2,h11=x3-x2;double[] o=new double[8];
        for(int c=0;c<8;c++)o[c]=h00*v(k[i],c)+h10*dt*tangent(k,i,c)+h01*v(k[i+1],c)+h11*dt*tangent(k,i+1,c);
        // Fov is clamped to 30..100 and roll to -7..7, and cut is always 0.
        return new CameraShots.Shot(new CinematicMath.Point(o[0],o[1],o[2]),new CinematicMath.Point(o[3],o[4],o[5]),Math.max(30,Math.min(100,o[6])),Math.max(-7,Math.min(7,o[7])),0);
    }
}
