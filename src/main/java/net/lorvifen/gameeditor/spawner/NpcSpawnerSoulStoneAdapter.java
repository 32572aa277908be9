/*
 * Finds filled soul stones in a player's inventory and turns the NPC stored in each into spawner
 * data. Both list and snapshot go through read, which loads the stored entity NBT into a
 * short-lived probe entity so that NpcClassificationRegistry can classify it. list builds a
 * summary for each valid slot, and snapshot saves one slot as an NpcSpawnerTemplate through
 * NpcSpawnerSnapshotStorage. The item's data component type is found by reflection once and cached
 * in static fields that every call shares.
 */
package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.NpcClassification;
import net.lorvifen.gameeditor.api.NpcClassificationRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NpcSpawnerSoulStoneAdapter {
    public static final String FILLED_SOULSTONE_ID = "customnpcs:npcsoulstonefilled";
    /**
     * Stays null when the reflective lookup fails or finds no DataComponentType, and read then
     * treats every slot as empty.
     */
    private static volatile DataComponentType<?> SOULSTONE_DATA_TYPE;
    /**
     * This is set once the lookup has run, so a failed lookup is never retried and dataType keeps
     * returning null from then on.
     */
    private static volatile boolean LOOKUP_ATTEMPTED;

    /**
     * Validated and detached copy of the stored NPC: the constructor copies the tag and strips the
     * type, and rejects a null classification, a blank type or empty NBT, so a type of "  "
     * throws.
     */
    public record Entry(CompoundTag entityNbt, String entityType, NpcClassification classification) {
        public Entry {
            entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
            entityType = entityType == null ? "" : entityType.strip();
            if (classification == null || entityType.isBlank() || entityNbt.isEmpty()) {
                throw new IllegalArgumentException("Soul Stone NPC payload is incomplete");
            }
        }

        @Override
        public CompoundTag entityNbt() {
            // Returns a fresh copy on each call, so callers cannot change the tag held by the
            // record.
            return entityNbt.copy();
        }
    }

    private NpcSpawnerSoulStoneAdapter() {
    }

    /**
     * Returns an immutable list, empty for a null player, in slot order; slot 3 yields source id
     * "soulstone/3" and name "soulstone_3".
     */
    public static List<NpcSpawnerSourceSummary> list(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<NpcSpawnerSourceSummary> result = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            try {
                // Besides the empty result for non-soul-stone slots, this can throw, for example
                // from the Entry constructor when the entity type key is missing.
                Entry entry = read(player, slot).orElse(null);
                if (entry == null) {
                    continue;
                }
                NpcClassification classification = entry.classification();
                result.add(new NpcSpawnerSourceSummary(
                        "soulstone/" + slot,
                        classification.id(),
                        NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT,
                        slot,
                        "soulstone_" + slot,
                        classification.displayName(),
                        classification.subject(),
                        classification.partySize(),
                        classification.level(),
                        entry.entityType()));
            } catch (RuntimeException | LinkageError ignored) {
                // An unreadable slot never blocks the rest of the inventory.
            }
        }
        return List.copyOf(result);
    }

    public static Optional<Entry> read(ServerPlayer player, int slot) {
        // Out-of-range or negative slots return empty instead of letting the inventory throw.
        if (player == null || slot < 0 || slot >= player.getInventory().getContainerSize()) {
            return Optional.empty();
        }
        ItemStack stack = player.getInventory().getItem(slot);
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (stack.isEmpty() || itemId == null || !FILLED_SOULSTONE_ID.equals(itemId.toString())) {
            return Optional.empty();
        }
        // Resolved lazily on first use and then reused for all later slots and calls.
        DataComponentType<?> type = dataType();
        if (type == null) {
            return Optional.empty();
        }
        Object component = getComponent(stack, type);
        // The pattern test also rejects a missing component, which arrives as null.
        if (!(component instanceof CustomData customData)) {
            return Optional.empty();
        }
        CompoundTag soulData = customData.copyTag();
        if (!soulData.contains("Entity")) {
            return Optional.empty();
        }
        // The copy keeps later use of the NBT from sharing the tag held by the item's data.
        CompoundTag entityNbt = soulData.getCompoundOrEmpty("Entity").copy();
        // Load a temporary probe entity to classify the stored NPC; it is always discarded.
        Entity probe = EntityType.loadEntityRecursive(entityNbt, player.level(), new EntitySpawnRequest(EntitySpawnReason.LOAD, false), entity -> entity);
        // A tag that loads nothing, a non-living entity or one the util does not accept as a
        // custom NPC all return empty, and any loaded probe is still discarded.
        if (!(probe instanceof LivingEntity living) || !LorvifenGameEditorUtil.isCustomNpc(living)) {
            if (probe != null) {
                probe.discard();
            }
            return Optional.empty();
        }
        // The finally block discards the probe even if classification throws.
        try {
            NpcClassification classification = NpcClassificationRegistry.classify(probe);
            Identifier entityType = BuiltInRegistries.ENTITY_TYPE.getKey(probe.getType());
            return Optional.of(new Entry(
                    entityNbt,
                    entityType == null ? "" : entityType.toString(),
                    classification));
        } finally {
            probe.discard();
        }
    }

    /**
     * Unlike list, this fails loudly: an unreadable slot raises IOException, and invalid template
     * data raises the IllegalArgumentException from the template constructor.
     */
    public static NpcSpawnerSourceRef snapshot(ServerPlayer player, int slot) throws IOException {
        Entry entry = read(player, slot)
                .orElseThrow(() -> new IOException("Invalid Filled Soul Stone"));
        NpcClassification classification = entry.classification();
        NpcSpawnerTemplate template = new NpcSpawnerTemplate(
                NpcSpawnerTemplate.CURRENT_SCHEMA,
                "snapshot/pending",
                "soulstone_" + slot,
                classification.id(),
                entry.entityType(),
                "1.21.1",
                List.of("customnpcs"),
                "snapshot",
                classification.displayName(),
                classification.subject(),
                classification.partySize(),
                classification.level(),
                entry.entityNbt());
        // The id returned by storage, not the template's own sourceId, becomes the id of the
        // returned ref.
        String snapshotId = NpcSpawnerSnapshotStorage.save(template);
        return new NpcSpawnerSourceRef(
                snapshotId,
                classification.id(),
                NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT);
    }

    /**
     * The raw cast lets the wildcard component type be passed to stack.get; the result is left as
     * Object and type-checked by read.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object getComponent(ItemStack stack, DataComponentType<?> type) {
        DataComponentType rawType = (DataComponentType) type;
        return stack.get(rawType);
    }

    /**
     * Double-checked locking: the fast path reads the volatile flag without locking, and the
     * second check inside the lock stops two threads from both running the reflection.
     */
    private static DataComponentType<?> dataType() {
        if (LOOKUP_ATTEMPTED) {
            return SOULSTONE_DATA_TYPE;
        }
        synchronized (NpcSpawnerSoulStoneAdapter.class) {
            if (LOOKUP_ATTEMPTED) {
                return SOULSTONE_DATA_TYPE;
            }
            try {
                Class<?> owner = Class.forName("noppes.npcs.items.ItemDataComponents");
                Field field = owner.getField("SOULSTONE_DATA");
                Object value = field.get(null);
                if (value instanceof DataComponentType<?> type) {
                    SOULSTONE_DATA_TYPE = type;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Keeps the rest of the spawner library available without a hard optional dependency.
            } finally {
                // Set after SOULSTONE_DATA_TYPE is written, so a thread that sees the flag true
                // also sees the stored type; a thrown error or an unexpected field value still
                // counts as an attempt.
                LOOKUP_ATTEMPTED = true;
            }
            return SOULSTONE_DATA_TYPE;
        }
    }
}
