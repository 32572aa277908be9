/*
 * Keeps per-player quest progress as JSON objects inside one SavedData attached to the server's
 * overworld, stored in NBT as a Players list of UUID and JSON-text entries. Callers change the
 * object returned by player() and then call changed(), since only setDirty gets it saved. load
 * moves entries that fail to parse into unreadable, and write emits those unchanged ahead of the
 * parsed players.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-overworld backing store for per-player quest progress and objective state.
 *
 * <p>Each player's progress is kept as one JSON object root. Malformed player blobs are preserved as
 * original {@link CompoundTag}s and written back unchanged, so one invalid record does not erase other
 * players during a read/rewrite cycle.</p>
 */
public final class QuestProgressSavedData extends SavedData {
    private static final String DATA_NAME = "lorvifen_rpg_maker_quest_progress";
    /**
     * The codec builds an instance with load and turns one back into a tag with save.
     */
    private static final SavedDataType<QuestProgressSavedData> FACTORY = new SavedDataType<>(
            Identifier.withDefaultNamespace(DATA_NAME), QuestProgressSavedData::new,
            CompoundTag.CODEC.xmap(QuestProgressSavedData::load, value -> value.save(new CompoundTag())),
            null);

    /**
     * Insertion order means players are written in the order they were loaded or created.
     */
    private final Map<UUID, JsonObject> players = new LinkedHashMap<>();
    private final List<CompoundTag> unreadable = new ArrayList<>();

    public static QuestProgressSavedData get(ServerPlayer player) {
        // The fallback instances are not registered with any storage, so changes to them are not
        // saved.
        if (player == null || player.getServer() == null) return new QuestProgressSavedData();
        return get(player.getServer().overworld());
    }

    public static QuestProgressSavedData get(ServerLevel overworld) {
        if (overworld == null) return new QuestProgressSavedData();
        return overworld.getDataStorage().computeIfAbsent(FACTORY);
    }

    public static QuestProgressSavedData load(CompoundTag tag) {
        QuestProgressSavedData data = new QuestProgressSavedData();
        if (tag == null) return data;
        ListTag entries = DrmNbt.list(tag, "Players", Tag.TAG_COMPOUND);
        for (Tag value : entries) {
            // Non-compound entries are neither parsed nor kept in unreadable, so the next write
            // leaves them out.
            if (!(value instanceof CompoundTag entry)) continue;
            try {
                UUID playerId = DrmNbt.uuid(entry, "Player");
                // A missing Json string, malformed JSON or a non-object root all end in the catch
                // below.
                JsonElement parsed = JsonParser.parseString(entry.getStringOr("Json", ""));
                if (!parsed.isJsonObject()) {
                    throw new IllegalArgumentException("player quest data is not an object");
                }
                data.players.put(playerId, parsed.getAsJsonObject());
            } catch (RuntimeException exception) {
                // The copy keeps later changes to the loaded tag out of what gets written back.
                data.unreadable.add(entry.copy());
            }
        }
        return data;
    }

    /**
     * Both overloads write the same data; the registry lookup is not used.
     */
    @SuppressWarnings("deprecation")
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return write(tag);
    }

    private CompoundTag write(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (CompoundTag value : unreadable) entries.add(value.copy());
        for (Map.Entry<UUID, JsonObject> value : players.entrySet()) {
            CompoundTag entry = new CompoundTag();
            DrmNbt.putUuid(entry, "Player", value.getKey());
            entry.putString("Json", value.getValue().toString());
            entries.add(entry);
        }
        // The schema version is written, but load does not read it.
        tag.putInt("SchemaVersion", 1);
        tag.put("Players", entries);
        return tag;
    }

    /**
     * Returns the live stored object and creates a default root on first use without marking the
     * data dirty. A null id gets a detached root that is never stored.
     */
    public JsonObject player(UUID playerId) {
        if (playerId == null) return newPlayerRoot();
        return players.computeIfAbsent(playerId, ignored -> newPlayerRoot());
    }

    /**
     * For reading only: the deep copy leaves stored data untouched, and no entry is created.
     */
    public JsonObject playerCopy(UUID playerId) {
        JsonObject value = players.get(playerId);
        return value == null ? newPlayerRoot() : value.deepCopy();
    }

    public void changed() {
        setDirty();
    }

    private static JsonObject newPlayerRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("trackedQuest", "");
        root.add("quests", new JsonObject());
        return root;
    }
}
