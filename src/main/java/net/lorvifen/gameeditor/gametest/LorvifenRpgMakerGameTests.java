/*
 * Game tests, run in the empty vanilla bastion template, that check the mod's wiring. Deferred
 * registry holders must resolve to the live registry entries, and entity persistent data must
 * survive NBT save and load under the ForgeData key. CustomNPC spawn data must keep model and
 * hitbox settings when that mod is present, and the scene network codecs must round-trip Unicode
 * payloads while refusing oversized request values. Each test calls helper.succeed only after all
 * its assertions pass; a failed assertTrue throws and fails the test.
 */
package net.lorvifen.gameeditor.gametest;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import net.lorvifen.gameeditor.LorvifenGameEditorBlocks;
import net.lorvifen.gameeditor.LorvifenGameEditorEntities;
import net.lorvifen.gameeditor.LorvifenGameEditorItems;
import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.scene.SceneNetwork;
import net.lorvifen.gameeditor.spawner.NpcSpawnerRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lorvifen_rpg_maker")
@PrefixGameTestTemplate(false)
public final class LorvifenRpgMakerGameTests {
   private static final String EMPTY_TEMPLATE = "bastion/mobs/empty";
   /**
    * Namespaced key written into the pig's persistent data so the round-trip test can look for its
    * exact value.
    */
   private static final String PERSISTENCE_KEY = "lorvifen_rpg_maker:gametest";

   private LorvifenRpgMakerGameTests() {
   }

   /**
    * With template prefixing turned off, the template id is used as given rather than prefixed
    * with the class name; each test gets 40 ticks before it times out.
    */
   @GameTest(templateNamespace = "minecraft", template = "bastion/mobs/empty", timeoutTicks = 40)
   public static void deferredRegistrationsAreBound(final GameTestHelper helper) {
      // Reference comparison: the holder's value must be the very object the registry returns for
      // the id, not merely an equal one.
      helper.assertTrue(
         BuiltInRegistries.ITEM.get(LorvifenGameEditorItems.DIALOGUE_EDITOR_ID) == LorvifenGameEditorItems.DIALOGUE_EDITOR.get(),
         "dialogue editor item is not bound to its final registry entry"
      );
      helper.assertTrue(
         BuiltInRegistries.BLOCK.get(LorvifenGameEditorBlocks.REMNANT_MSG_MARKER_ID) == LorvifenGameEditorBlocks.REMNANT_MSG_MARKER.get(),
         "remnant marker block is not bound to its final registry entry"
      );
      helper.assertTrue(
         BuiltInRegistries.ENTITY_TYPE.get(LorvifenGameEditorEntities.REMNANT_MSG_ID) == LorvifenGameEditorEntities.REMNANT_MSG.get(),
         "remnant entity type is not bound to its final registry entry"
      );
      helper.assertTrue(
         BuiltInRegistries.BLOCK.get(NpcSpawnerRegistry.ID) == NpcSpawnerRegistry.NPC_SPAWNER.get()
            && BuiltInRegistries.ITEM.get(NpcSpawnerRegistry.ID) == NpcSpawnerRegistry.NPC_SPAWNER_ITEM.get()
            && BuiltInRegistries.BLOCK_ENTITY_TYPE.get(NpcSpawnerRegistry.ID) == NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get(),
         "NPC spawner block, item, and block entity must share one bound registry id"
      );
      helper.succeed();
   }

   @GameTest(templateNamespace = "minecraft", template = "bastion/mobs/empty", timeoutTicks = 40)
   public static void entityPersistentDataRoundTripsThroughForgeNbt(final GameTestHelper helper) {
      final Pig original = helper.spawn(EntityType.PIG, new BlockPos(1, 1, 1));
      LorvifenPersistentData.get(original).putString(PERSISTENCE_KEY, "round_trip");

      // saveWithoutId writes the entity's full NBT, so the next assertion checks where the
      // persistent data lands inside it.
      final CompoundTag saved = original.saveWithoutId(new CompoundTag());
      helper.assertTrue(
         saved.contains("ForgeData", Tag.TAG_COMPOUND),
         "DRM compatibility data was not written under the ForgeData key"
      );

      // EntityType.create may return null, hence the explicit check before load.
      final Pig restored = EntityType.PIG.create(helper.getLevel());
      helper.assertTrue(restored != null, "failed to create the persistent-data round-trip entity");
      restored.load(saved);
      helper.assertTrue(
         "round_trip".equals(LorvifenPersistentData.get(restored).getString(PERSISTENCE_KEY)),
         "DRM persistent data did not survive an entity NBT round trip"
      );
      helper.succeed();
   }

   @GameTest(templateNamespace = "minecraft", template = "bastion/mobs/empty", timeoutTicks = 40)
   public static void customNpcModelAndHitboxSurviveNativeSpawnData(final GameTestHelper helper) {
      // Without CustomNPC installed the test passes at once, so the integration class is never
      // run.
      if (!ModList.get().isLoaded("customnpcs")) {
         helper.succeed();
         return;
      }
      CustomNpcGameTestIntegration.run(helper);
   }

   @GameTest(templateNamespace = "minecraft", template = "bastion/mobs/empty", timeoutTicks = 40)
   public static void sceneWireProtocolPreservesUnicodeAndRejectsOversizedRequests(final GameTestHelper helper) {
      final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
         Unpooled.buffer(), helper.getLevel().registryAccess()
      );
      try {
         // The document string holds non-ASCII text and the tick is a large long, so a codec that
         // mangled UTF-8 or truncated the number would fail the equality check.
         final SceneNetwork.State state = new SceneNetwork.State(
            "start", "session-1", "{\"name\":\"장면 시작\"}", 98_123L
         );
         SceneNetwork.State.CODEC.encode(buffer, state);
         // !buffer.isReadable() proves the decoder consumed exactly the bytes the encoder wrote,
         // with nothing left over.
         helper.assertTrue(
            state.equals(SceneNetwork.State.CODEC.decode(buffer)) && !buffer.isReadable(),
            "Scene S2C transport changed its Unicode document or authoritative start tick"
         );

         // clear resets the read and write indices so each codec starts on an empty buffer.
         buffer.clear();
         final SceneNetwork.Request request = new SceneNetwork.Request("skip", "session-1", "");
         SceneNetwork.Request.CODEC.encode(buffer, request);
         helper.assertTrue(
            request.equals(SceneNetwork.Request.CODEC.decode(buffer)),
            "Scene C2S transport lost the session token"
         );

         buffer.clear();
         boolean rejectedOversize = false;
         // A 257-character value must make the encoder throw EncoderException; if encoding
         // completes, rejectedOversize stays false and the assertion fails.
         try {
            SceneNetwork.Request.CODEC.encode(
               buffer, new SceneNetwork.Request("skip", "session-1", "x".repeat(257))
            );
         } catch (final EncoderException expected) {
            rejectedOversize = true;
         }
         helper.assertTrue(
            rejectedOversize,
            "Scene requests must reject oversized values before network dispatch"
         );
      } finally {
         // Released in finally so the buffer is freed even when an assertion throws.
         buffer.release();
      }
      helper.succeed();
   }
}
