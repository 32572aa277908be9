/*
 * Lets hitbox code read and set an entity's synchronized display hitbox JSON.
 */
package net.lorvifen.gameeditor.hitbox;

public interface NpcDisplayHitboxSyncedData {
   String lorvifenRpgMaker$getDisplayHitboxJson();

   void lorvifenRpgMaker$setDisplayHitboxJson(String json);
}
