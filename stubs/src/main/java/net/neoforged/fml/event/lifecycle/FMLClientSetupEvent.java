// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent, written from the mod's callers.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Client setup, posted on the mod bus after common setup, on the client only. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    public FMLClientSetupEvent() {
    }

    /** Work that must run on the main thread; this loader is single-threaded, so it runs now. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
