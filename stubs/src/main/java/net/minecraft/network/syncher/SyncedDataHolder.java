// Stand-in for Minecraft's SyncedDataHolder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.syncher;

/** What owns a SynchedEntityData and hears of its changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
