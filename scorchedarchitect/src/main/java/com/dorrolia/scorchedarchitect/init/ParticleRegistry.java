/*
 * Registers three particle types through a deferred register, so each SimpleParticleType is
 * created only when TYPES is processed during registration.
 */
package com.dorrolia.scorchedarchitect.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ParticleRegistry {

    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "scorchedarchitect");

    /**
     * All three pass false for SimpleParticleType's overrideLimiter flag, so none of them asks to
     * bypass the client's particle limiting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WIND_SAND =
            TYPES.register("wind_sand", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ASHFALL =
            TYPES.register("ashfall", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> IMPACT_SPARK =
            TYPES.register("impact_spark", () -> new SimpleParticleType(false));

    private ParticleRegistry() {}
}
