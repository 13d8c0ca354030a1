// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, written from the mod's callers.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Common setup, posted on the mod bus after registries and configs are loaded. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    public FMLCommonSetupEvent() {
    }

    /** Work that must run on the main thread; this loader is single-threaded, so it runs now. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
