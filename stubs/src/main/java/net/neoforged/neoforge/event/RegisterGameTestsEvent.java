// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterGameTestsEvent, written from the mod's callers.
package net.neoforged.neoforge.event;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus while loading: register classes whose @GameTest methods the host may run. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    public void register(Class<?> testClass) {
        GameTestRegistry.register(testClass);
    }
}
