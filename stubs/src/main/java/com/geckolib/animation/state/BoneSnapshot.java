// Stand-in for GeckoLib's com.geckolib.animation.state.BoneSnapshot, written from the mod's callers.
package com.geckolib.animation.state;

/** A bone's pose for one frame: rotation, translation, scale and whether it is drawn. */
public class BoneSnapshot {
    private final String name;
    private float rotX, rotY, rotZ;
    private float translateX, translateY, translateZ;
    private float scaleX = 1F, scaleY = 1F, scaleZ = 1F;
    private boolean skipRender, skipChildrenRender;

    public BoneSnapshot(String name) { this.name = name; }

    public String getBoneName() { return name; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }
    public float getTranslateX() { return translateX; }
    public float getTranslateY() { return translateY; }
    public float getTranslateZ() { return translateZ; }
    public void setTranslateX(float v) { translateX = v; }
    public void setTranslateY(float v) { translateY = v; }
    public void setTranslateZ(float v) { translateZ = v; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float v) { scaleX = v; }
    public void setScaleY(float v) { scaleY = v; }
    public void setScaleZ(float v) { scaleZ = v; }
    public void skipRender(boolean skip) { skipRender = skip; }
    public void skipChildrenRender(boolean skip) { skipChildrenRender = skip; }
    public boolean isHidden() { return skipRender; }
    public boolean isChildrenHidden() { return skipChildrenRender; }
}
