// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationState, written from the mod's callers.
package software.bernie.geckolib.core.animation;

/** What a GeckoLib 4 animation pass knows: the animatable and the partial tick. */
public class AnimationState<T> {
    private final T animatable;
    private final float partialTick;

    public AnimationState(T animatable, float partialTick) { this.animatable = animatable; this.partialTick = partialTick; }

    public T getAnimatable() { return animatable; }
    public float getPartialTick() { return partialTick; }
}
