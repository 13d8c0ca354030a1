// Stand-in for GeckoLib's com.geckolib.animation.RawAnimation, written from the mod's callers.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of animations to play, each once, looped or held. */
public final class RawAnimation {
    public enum LoopType { PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME }
    public record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { stages.add(new Stage(name, LoopType.PLAY_ONCE)); return this; }
    public RawAnimation thenLoop(String name) { stages.add(new Stage(name, LoopType.LOOP)); return this; }
    public RawAnimation thenPlayAndHold(String name) { stages.add(new Stage(name, LoopType.HOLD_ON_LAST_FRAME)); return this; }
    public List<Stage> getAnimationStages() { return List.copyOf(stages); }
    @Override public String toString() { return "RawAnimation" + stages; }
}
