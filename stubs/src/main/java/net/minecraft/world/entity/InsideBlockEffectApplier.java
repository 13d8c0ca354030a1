// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.function.Consumer;

/** Collects what blocks an entity stands inside do to it this tick. */
public interface InsideBlockEffectApplier {
    void apply(InsideBlockEffectType type);
    void runBefore(InsideBlockEffectType type, Consumer<Entity> effect);
    void runAfter(InsideBlockEffectType type, Consumer<Entity> effect);

    InsideBlockEffectApplier NOOP = new InsideBlockEffectApplier() {
        @Override public void apply(InsideBlockEffectType type) {}
        @Override public void runBefore(InsideBlockEffectType type, Consumer<Entity> effect) {}
        @Override public void runAfter(InsideBlockEffectType type, Consumer<Entity> effect) {}
    };
}
