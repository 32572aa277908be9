/*
 * Checks, inside a game test, that a CustomNPC entity's model settings and display hitbox survive
 * being written to native spawn data and read into a fresh entity. run builds an NPC, saves
 * default model settings and a 1.4 × 2.6 × 1.2 hitbox with eye height 2.2, then serializes it with
 * writeSpawnData. It loads that data into a second NPC and asserts the settings, bounds, eye
 * height and published synced JSON on the copy. createNpc supplies both entities from the entity
 * registry.
 */
package net.lorvifen.gameeditor.gametest;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.lorvifen.gameeditor.hitbox.NpcDisplayHitboxSyncedData;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelSyncedData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

import noppes.npcs.entity.EntityCustomNpc;

final class CustomNpcGameTestIntegration {
   static void run(final GameTestHelper helper) {
      final EntityCustomNpc original = createNpc(helper);
      // Both mixin interfaces must sit on the same entity, because the hitbox code reads and
      // writes its JSON through NpcDisplayHitboxSyncedData on the entity itself.
      helper.assertTrue(
         original instanceof NpcModelSyncedData && original instanceof NpcDisplayHitboxSyncedData,
         "CustomNPC model and hitbox mixins must share the native synchronized data owner"
      );
      final NpcModelSettings settings = NpcModelSettings.defaults();
      NpcModelSettingsStore.save(original, settings);
      final JsonObject displayHitbox = new JsonObject();
      displayHitbox.addProperty("hitboxWidth", 1.4);
      displayHitbox.addProperty("hitboxHeight", 2.6);
      displayHitbox.addProperty("hitboxDepth", 1.2);
      displayHitbox.addProperty("hitboxEyeHeight", 2.2);
      NpcDisplayHitbox.writeFrom(original, displayHitbox);

      final CompoundTag spawnData = original.writeSpawnData();
      final EntityCustomNpc clone = createNpc(helper);
      clone.readSpawnData(spawnData);
      helper.assertTrue(
         NpcModelSettingsStore.hasExplicit(clone) && NpcModelSettingsStore.loadExplicit(clone).toJson().equals(settings.toJson()),
         "native CustomNPC spawn/clone data lost the DRM model settings"
      );
      // Sizes pass through float storage, so 1.4 comes back as roughly 1.3999999762; the checks
      // allow 0.001 of slack instead of demanding exact equality.
      helper.assertTrue(
         Math.abs(clone.getBoundingBox().getXsize() - 1.4) < 0.001
            && Math.abs(clone.getBoundingBox().getYsize() - 2.6) < 0.001
            && Math.abs(NpcDisplayHitbox.eyeHeight(clone) - 2.2) < 0.001,
         "spawn data did not restore collision bounds and eye height"
      );
      helper.assertTrue(
         !((NpcDisplayHitboxSyncedData)clone).lorvifenRpgMaker$getDisplayHitboxJson().isBlank(),
         "restored hitbox was not published to tracking clients"
      );
      helper.succeed();
   }

   private static EntityCustomNpc createNpc(final GameTestHelper helper) {
      // Takes the first customnpcs-namespaced entity type whose new instance is an
      // EntityCustomNpc; instances of other types are created and dropped, and with no such type
      // the test ends in an exception.
      for (final EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
         if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("customnpcs")
            && type.create(helper.getLevel()) instanceof EntityCustomNpc npc) {
            return npc;
         }
      }
      throw new IllegalStateException("Required CustomNPC entity type is unavailable");
   }
}
