/*
 * After vanilla adds an environment system's dynamic layers, arena and legacy-arena levels get
 * extra layers. These are overworld-day and moon timelines driven by a substitute clock, a zero
 * cloud color and a fixed sky light color. Other dimensions return untouched. The substitute clock
 * follows ArenaDayCycle in the arena and reports a fixed, paused tick in the legacy arena.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.ArenaDayCycle;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timelines;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Arena sky timelines read the arena day clock; the legacy arena stays paused at tick 18000. */
@Mixin(EnvironmentAttributeSystem.class)
public abstract class ArenaEnvironmentMixin {
    @Inject(method = "addDynamicLayers", at = @At("RETURN"))
    private static void architect$localSky(EnvironmentAttributeSystem.Builder builder, Level level,
            CallbackInfo ci) {
        boolean arena = WorldContent.ARENA.equals(level.dimension());
        // Two levels qualify: the arena, matched by its dimension key, and the legacy arena,
        // matched by identifier.
        if (!arena && !WorldContent.LEGACY_ARENA_ID.equals(level.dimension().identifier())) return;
        // A fresh ClockInstance is built for each clock definition. In the arena, total ticks come
        // from ArenaDayCycle, while partial tick, rate and pause state come from the level's real
        // instance for that definition. In the legacy arena, rate and partial tick are 0 and it
        // always reports paused, so its timelines stay at tick 18000.
        ClockManager clock = definition -> new ClockInstance() {
            @Override public long totalTicks() { return arena ? ArenaDayCycle.time(level) : 18000L; }
            @Override public float partialTick() {
                return arena ? level.clockManager().getInstance(definition).partialTick() : 0f;
            }
            @Override public float rate() {
                return arena ? level.clockManager().getInstance(definition).rate() : 0f;
            }
            @Override public boolean isPaused() {
                return !arena || level.clockManager().getInstance(definition).isPaused();
            }
        };
        RegistryAccess registry = level.registryAccess();
        builder.addTimelineLayer(registry.getOrThrow(Timelines.OVERWORLD_DAY), clock);
        builder.addTimelineLayer(registry.getOrThrow(Timelines.MOON), clock);
        // Vector4f(0f) sets every cloud color component, alpha included, to zero. Sky light is
        // held at a fixed color with blue at full strength.
        builder.addConstantLayer(EnvironmentAttributes.CLOUD_COLOR, color -> new Vector4f(0f));
        builder.addConstantLayer(EnvironmentAttributes.SKY_LIGHT_COLOR,
                color -> new Vector3f(0.9607843f, 0.9607843f, 1f));
    }
}
