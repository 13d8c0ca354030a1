// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability, written from the mod's callers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;

/** A kind of service a block may offer, asked for with a context value (usually a side). */
public final class BlockCapability<T, C> {
    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * Each call builds a new capability in this stub; NeoForge hands back the one already made
     * under that name.
     */
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public Identifier name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    /** Answers the capability for one block (registered providers are asked in order). */
    @FunctionalInterface
    public interface Provider<T, C> {
        T getCapability(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                        net.minecraft.world.level.block.state.BlockState state,
                        net.minecraft.world.level.block.entity.BlockEntity blockEntity, C context);
    }

    private final java.util.List<Provider<T, C>> providers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Providers here answer for every block; NeoForge ties each one to chosen blocks.
     */
    public void registerProvider(Provider<T, C> provider) {
        providers.add(provider);
    }

    public T getCapability(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                           net.minecraft.world.level.block.state.BlockState state,
                           net.minecraft.world.level.block.entity.BlockEntity blockEntity, C context) {
        for (Provider<T, C> p : providers) {
            T value = p.getCapability(level, pos, state, blockEntity, context);
            if (value != null) return value;
        }
        return null;
    }
}
