/*
 * Mixes into Level to keep one StarwireCover.Store per level instance. The Holder getter and
 * setter read and write that field directly, with no lazy creation.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives each level a slot for its starwire cover store. */
@Mixin(Level.class)
public abstract class StarwireCoverLevelMixin implements StarwireCover.Holder {
    /**
     * Volatile so that a store set on one thread is visible to reads on another; null until it is
     * set.
     */
    @Unique
    private volatile StarwireCover.Store architect$wireStore;

    @Override
    public StarwireCover.Store architect$getWireStore() {
        return architect$wireStore;
    }

    @Override
    public void architect$setWireStore(StarwireCover.Store store) {
        architect$wireStore = store;
    }

}
