// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreGeoBone, written from the mod's callers.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();
    float getPosX();
    float getPosY();
    float getPosZ();
    void setPosX(float x);
    void setPosY(float y);
    void setPosZ(float z);
}
