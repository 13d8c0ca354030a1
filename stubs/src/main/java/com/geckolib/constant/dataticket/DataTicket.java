// Stand-in for GeckoLib's com.geckolib.constant.dataticket.DataTicket, written from the mod's callers.
package com.geckolib.constant.dataticket;

/** A typed key for data carried on a render state. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) { this.id = id; this.objectType = objectType; }

    public String id() { return id; }
    public Class<? extends D> objectType() { return objectType; }
    @Override public String toString() { return "DataTicket{" + id + "}"; }
}
