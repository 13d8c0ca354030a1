/*
 * Carries a living entity's render state plus GeckoLib per-frame data, kept in one map keyed by
 * data ticket that the add, has, get and getDataMap methods all share.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** The boss's render state: living-entity fields plus GeckoLib data such as the frozen pose frame. */
public final class ArchitectRenderState extends LivingEntityRenderState implements GeoRenderState {
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) { data.put(ticket, value); }

    @Override
    public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }

    /**
     * The cast is unchecked: it returns whatever was stored under the ticket, or null if that
     * ticket was never added.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <D> D getGeckolibData(DataTicket<D> ticket) { return (D) data.get(ticket); }

    @Override
    public Map<DataTicket<?>, Object> getDataMap() { return data; }
}
