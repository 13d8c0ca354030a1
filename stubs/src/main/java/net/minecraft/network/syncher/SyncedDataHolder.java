// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder, written from the mod's callers.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }
}
