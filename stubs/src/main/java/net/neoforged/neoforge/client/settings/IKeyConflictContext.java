// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext, written from the mod's callers.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
