// Stand-in for GeckoLib's com.geckolib.renderer.base.GeoRenderState, written from the mod's callers.
package com.geckolib.renderer.base;

import java.util.Map;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;

/** A render state that carries GeckoLib data by ticket. */
public interface GeoRenderState {
    <D> void addGeckolibData(DataTicket<D> ticket, D value);
    boolean hasGeckolibData(DataTicket<?> ticket);
    <D> D getGeckolibData(DataTicket<D> ticket);
    Map<DataTicket<?>, Object> getDataMap();

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D fallback) {
        D value = getGeckolibData(ticket);
        return value != null ? value : fallback;
    }
    default float getPartialTick() { return getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0F); }
}
