/*
 * Lets an object read and replace its model settings as JSON text.
 */
package net.lorvifen.gameeditor.npcmodel;

public interface NpcModelSyncedData {
    String lorvifenRpgMaker$getModelSettingsJson();

    void lorvifenRpgMaker$setModelSettingsJson(String settingsJson);
}
