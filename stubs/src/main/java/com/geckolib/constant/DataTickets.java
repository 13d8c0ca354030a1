// Stand-in for GeckoLib's com.geckolib.constant.DataTickets, written from the mod's callers.
package com.geckolib.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    private DataTickets() {}

    private static final Map<String, DataTicket<?>> TICKETS = new ConcurrentHashMap<>();

    public static final DataTicket<Float> PARTIAL_TICK = create("partial_tick", Float.class);
    public static final DataTicket<Double> TICK = create("tick", Double.class);

    /** The ticket for the id; asking twice gives the same ticket. */
    @SuppressWarnings("unchecked")
    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return (DataTicket<D>) TICKETS.computeIfAbsent(id, k -> new DataTicket<>(id, objectType));
    }
}
