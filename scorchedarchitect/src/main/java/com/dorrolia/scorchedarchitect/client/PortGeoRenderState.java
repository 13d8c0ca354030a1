/*
 * Extends the plain entity render state with a GeckoLib data map keyed by ticket, and all four
 * overrides read or write that one map.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Plain entity render state that carries GeckoLib's per-frame data tickets. */
public class PortGeoRenderState extends EntityRenderState implements GeoRenderState {
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    /**
     * Adding a ticket again replaces its earlier value, since the map holds one value per ticket.
     */
    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) { data.put(ticket, value); }

    @Override
    public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }

    @Override
    @SuppressWarnings("unchecked")
    public <D> D getGeckolibData(DataTicket<D> ticket) { return (D) data.get(ticket); }

    /**
     * Returns the live map itself, so changes made through it show up in the other methods.
     */
    @Override
    public Map<DataTicket<?>, Object> getDataMap() { return data; }
}
