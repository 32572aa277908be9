/*
 * Builds an admin view of one player's quest progress and applies admin actions to it, reading and
 * writing per-player JSON held in the overworld's QuestProgressSavedData. snapshot pairs every
 * quest in QuestRegistry with that player's stored entry, while apply changes a single quest entry
 * in place. Except for complete_rewards, an edit is written straight into the saved JSON, then
 * data.changed() is called before an online player is sent a progress update. The complete_rewards
 * action goes through QuestProgressService.forceComplete instead, so it needs the player online.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.gameeditor.quest.QuestDefinition;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.lorvifen.gameeditor.quest.QuestProgressSavedData;
import net.lorvifen.gameeditor.quest.QuestProgressService;
import net.lorvifen.gameeditor.quest.QuestRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Reads and edits a player's DRM quest progress for the admin editor. */
public final class DrmQuestAdminService {
    private DrmQuestAdminService() {}

    /**
     * Works on playerCopy, so the quests object created here when missing is added to that
     * returned object, not to the player's live entry.
     */
    public static JsonArray snapshot(MinecraftServer server, UUID playerId) {
        JsonArray out = new JsonArray();
        if (server == null || playerId == null) return out;
        QuestProgressSavedData data = QuestProgressSavedData.get(server.getLevel(Level.OVERWORLD));
        JsonObject entries = object(data.playerCopy(playerId), "quests");
        for (QuestDefinition quest : QuestRegistry.all()) {
            JsonObject progress = objectOrNull(entries, quest.fullId());
            JsonObject entry = new JsonObject();
            entry.addProperty("id", quest.fullId());
            entry.addProperty("title", quest.title());
            // A quest with no stored object reads as not_started; a stored entry without a
            // readable state reads as active.
            entry.addProperty("state", progress == null ? "not_started" : string(progress, "state", "active"));
            entry.addProperty("subtitle", entry.get("state").getAsString());
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    /**
     * Returns the new state on success, "reset" after a reset, or a failure code; the action text
     * is trimmed and lower-cased first, so " Start " matches start.
     */
    public static Result apply(MinecraftServer server, UUID playerId, ServerPlayer online,
                               String action, String questId) {
        if (server == null || playerId == null) return Result.fail("invalid_player");
        QuestDefinition quest = QuestProgressService.resolveQuest(questId).orElse(null);
        if (quest == null) return Result.fail("unknown_quest");
        String cleanAction = clean(action);
        // Handled before the saved data is touched, because forceComplete is given the live player
        // and returns its own state or failure code.
        if ("complete_rewards".equals(cleanAction)) {
            if (online == null) return Result.fail("rewards_require_online");
            QuestProgressService.Result result = QuestProgressService.forceComplete(online, null, quest.fullId());
            return result.success() ? Result.ok(result.state().serialized()) : Result.fail(result.code());
        }

        if (!List.of("reset", "start", "ready", "complete_silent", "fail").contains(cleanAction))
            return Result.fail("invalid_action");
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        QuestProgressSavedData data = QuestProgressSavedData.get(overworld);
        // Unlike snapshot, this works on the player's live JSON, so object() here adds an empty
        // quests object to it when missing.
        JsonObject root = data.player(playerId);
        JsonObject entries = object(root, "quests");
        // Succeeds and marks the data changed even when the quest had no entry; the tracked quest
        // is cleared only when it names this quest.
        if ("reset".equals(cleanAction)) {
            entries.remove(quest.fullId());
            if (quest.fullId().equals(string(root, "trackedQuest", ""))) root.addProperty("trackedQuest", "");
            data.changed();
            notifyOnline(online);
            return Result.ok("reset");
        }

        // Missing entries are created, so start, ready, complete_silent and fail all work on a
        // quest the player never began.
        JsonObject progress = objectOrCreate(entries, quest.fullId());
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        // An existing startedTick is kept, so a second start leaves 1200 as 1200; only a missing
        // or non-numeric value takes the current game time.
        progress.addProperty("startedTick", longValue(progress, "startedTick", tick(overworld)));
        // Repairs objectives and claimedRewards when they are missing or of the wrong JSON type,
        // leaving valid ones untouched.
        if (!progress.has("objectives") || !progress.get("objectives").isJsonObject())
            progress.add("objectives", new JsonObject());
        if (!progress.has("claimedRewards") || !progress.get("claimedRewards").isJsonArray())
            progress.add("claimedRewards", new JsonArray());
        switch (cleanAction) {
            case "start" -> progress.addProperty("state", "active");
            case "ready" -> progress.addProperty("state", "ready_to_turn_in");
            case "complete_silent" -> {
                progress.addProperty("state", "completed");
                progress.addProperty("completedTick", tick(overworld));
            }
            case "fail" -> {
                progress.addProperty("state", "failed");
                progress.addProperty("failedTick", tick(overworld));
            }
            default -> { return Result.fail("invalid_action"); }
        }
        data.changed();
        notifyOnline(online);
        return Result.ok(string(progress, "state", "active"));
    }

    private static void notifyOnline(ServerPlayer player) {
        if (player != null) QuestNetwork.notifyProgress(player);
    }

    /**
     * Gives 0 when the overworld is not loaded.
     */
    private static long tick(ServerLevel level) { return level == null ? 0 : level.getGameTime(); }

    /**
     * Returns the child object, or replaces a missing or non-object value with a new empty object
     * attached to the parent.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject next = new JsonObject();
        if (parent != null) parent.add(key, next);
        return next;
    }

    private static JsonObject objectOrNull(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Same lookup as objectOrNull, but attaches a new object; parent must not be null.
     */
    private static JsonObject objectOrCreate(JsonObject parent, String key) {
        JsonObject value = objectOrNull(parent, key);
        if (value != null) return value;
        value = new JsonObject();
        parent.add(key, value);
        return value;
    }

    /**
     * Any getAsString failure, such as a nested object or array, yields the fallback instead of
     * throwing.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : value.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A value that cannot be read as a long, such as a non-numeric string, yields the fallback.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : value.getAsLong(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static String clean(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    /**
     * On success, code is the resulting state or "reset"; on failure it is a short reason key.
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }
}
