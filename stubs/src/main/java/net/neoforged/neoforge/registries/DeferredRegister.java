// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects entries of one registry under one namespace and registers them when the mod bus posts
 * the RegisterEvent of that registry.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final Collection<DeferredHolder<T, ? extends T>> entriesView = Collections.unmodifiableSet(entries.keySet());
    private boolean seenRegisterEvent;
    private boolean registeredEventBus;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    /** Adds an entry whose value the supplier makes when the registry is filled. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, id);
        if (entries.putIfAbsent(holder, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return holder;
    }

    /** Listens for the registry's RegisterEvent on the mod bus; a register may be attached once. */
    public void register(IEventBus bus) {
        if (registeredEventBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registeredEventBus = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return entriesView;
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        for (var entry : entries.entrySet()) {
            // Holders are not bound here, so each one finds its value on first use. NeoForge's
            // DeferredRegister binds every holder right after registering its entry.
            event.register(registryKey, entry.getKey().getId(), entry.getValue());
        }
    }
}
