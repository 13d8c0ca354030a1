// Stand-in for GeckoLib's com.geckolib.animation.AnimationController, written from the mod's callers.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;

/** A named controller: its handler picks the animation to play each time it runs. */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentRawAnimation;
    private double animationSpeed = 1.0;
    private double startTick = -1;
    private PlayState lastState = PlayState.STOP;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = handler;
    }
    public AnimationController(String name, AnimationStateHandler<T> handler) { this(name, 0, handler); }

    public String getName() { return name; }
    public int transitionTicks() { return transitionTicks; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    public double getAnimationSpeed() { return animationSpeed; }
    public void setAnimationSpeed(double speed) { this.animationSpeed = speed; }
    public PlayState lastState() { return lastState; }
    public void reset() { currentRawAnimation = null; startTick = -1; }
    public void setAnimation(RawAnimation animation) {
        if (animation != currentRawAnimation) startTick = -1;
        currentRawAnimation = animation;
    }
    public double animationTime(double tick) { return startTick < 0 ? 0 : (tick - startTick) * animationSpeed; }

    /**
     * This only runs the handler and notes the start tick. Unlike GeckoLib, no keyframes are read,
     * no transition is blended over transitionTicks, and no bones are posed.
     */
    public PlayState process(T animatable, double tick) {
        lastState = stateHandler.handle(new AnimationTest<>(animatable, this, tick));
        if (lastState == PlayState.CONTINUE && startTick < 0) startTick = tick;
        return lastState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    /** What a handler sees: the animatable, its controller and the tick. */
    public record AnimationTest<A extends GeoAnimatable>(A animatable, AnimationController<A> controller, double tick) {
        public PlayState setAndContinue(RawAnimation animation) {
            controller.setAnimation(animation);
            return PlayState.CONTINUE;
        }
        public boolean isCurrentAnimation(RawAnimation animation) { return controller.getCurrentRawAnimation() == animation; }
    }
}
