/*
 * Packs a tool-form change into one int: target form, visible form (both 1..16) and a
 * retract/deploy stage (0..7), offset by 1000 so plain form numbers 0..16 stay distinct from
 * transition codes.
 */
package com.dorrolia.scorchedarchitect.core;

/** Fixed-length client animation for changing the equipped tool form. */
public final class HandToolMorph {
    public static final int DURATION=16; private static final int[] RETRACT={7,7,6,4,2,1,0,0}, DEPLOY={0,1,2,4,5,6,7,7};
    /**
     * Example: target 3, visible 5, stage 4 gives 1000+(32+4)*8+4 = 1292. The largest code is
     * 3047.
     */
    public static int encode(int target,int visible,int stage){if(target<1||target>16||visible<1||visible>16||stage<0||stage>7)throw new IllegalArgumentException("Invalid tool form");return 1000+((target-1)*16+visible-1)*8+stage;}
    public static boolean transitional(int code){return code>=1000&&code<3048;}
    /**
     * Each target spans 128 codes, so 1292 decodes to 1+292/128 = 3.
     */
    public static int selected(int code){return transitional(code)?1+(code-1000)/128:Math.max(0,Math.min(16,code));}
    /**
     * Ages 0..7 show the source form retracting and ages 8..15 show the target deploying.
     */
    public static int frame(int source,int target,long age){if(age>=DURATION||source==target||source<1||source>16)return target;int a=(int)Math.max(0,age),visible=a<8?source:target;return encode(target,visible,a<8?RETRACT[a]:DEPLOY[a-8]);}
    private HandToolMorph(){}
}
