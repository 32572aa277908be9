/*
 * Builds a JSON snapshot of one player's admin-editable state for a permitted actor, taking live
 * values from an online player and falling back to a stored per-player JSON record when the player
 * is offline. snapshot checks config and authorization, reads the saved data, then assembles
 * target info, the visible player list, module flags, per-section rows and pending mutations,
 * serializes them and checks their size. When the target is online and the policy allows, it
 * writes a condensed record back through personalFromSections. personal builds that same condensed
 * record straight from a live player. Both writers use one stored layout, which snapshot reads
 * back through parseObject, object and array.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stateless holder of static methods; the private constructor keeps it from being instantiated.
 */
public final class DrmAdminSnapshotService {
    /**
     * HTML escaping is disabled so characters such as <, > and & are written literally in both the
     * payload and the cached record.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DrmAdminSnapshotService() {}

    public static String snapshot(ServerPlayer actor, UUID targetId) {
        // A missing actor, server or target id yields an empty object, so callers always get a
        // JSON string back.
        if (actor == null || actor.level().getServer() == null || targetId == null) return "{}";
        MinecraftServer server = actor.level().getServer();
        DrmAdminConfig.Settings policy = DrmAdminConfig.get(server);
        // A disabled feature and a refused target give the same "{}" as missing input, so a caller
        // cannot tell these cases apart.
        if (!policy.enabled() || !DrmAdminAuthorization.mayTarget(actor, targetId)) return "{}";
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        // The directory is refreshed before the online lookup and the record read, so both see the
        // refreshed state.
        DrmAdminPlayerDirectory.refresh(server, data);
        ServerPlayer target = DrmAdminPlayerDirectory.online(server, targetId);
        DrmAdminSavedData.PlayerRecord record = data.player(targetId);
        // With no record the empty string goes to parseObject, which returns an empty object, so
        // every later read of saved gets defaults rather than null.
        JsonObject saved = parseObject(record == null ? "" : record.snapshot());

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("revision", data.revision(targetId));
        root.addProperty("serverTime", System.currentTimeMillis());
        root.addProperty("canManageAll", DrmAdminAuthorization.mayManageAll(actor));
        JsonObject targetBlock = targetInfo(record, target, data.pendingCount(targetId));
        // targetInfo cannot get an id from a missing record and an offline player, so the
        // requested id is written over uuid and name to keep the block tied to the target that was
        // asked for.
        if (record == null && target == null) {
            targetBlock.addProperty("uuid", targetId.toString());
            targetBlock.addProperty("name", targetId.toString());
        }
        root.add("target", targetBlock);
        root.add("players", players(actor, server, data));
        JsonObject modules = new JsonObject();
        modules.addProperty("customnpcs", false);
        modules.addProperty("ftbquests", policy.ftbQuests() && FtbQuestAdminService.available());
        modules.addProperty("trainer_battles", CobbleTrainerAdminService.available());
        root.add("modules", modules);

        JsonObject sections = new JsonObject();
        sections.add("tags", tags(target, array(saved, "tags")));
        // array returns the child node of saved itself, so factions and stored_data are
        // deep-copied to keep the sections tree from sharing arrays with the parsed record.
        sections.add("factions", array(saved, "factions").deepCopy());
        sections.add("advancements", policy.advancements() ? AdvancementAdminService.snapshot(server, target, object(saved, "advancements")) : new JsonArray());
        sections.add("ftb_quests", policy.ftbQuests() ? FtbQuestAdminService.snapshot(target, array(saved, "ftb_quests")) : new JsonArray());
        sections.add("drm_quests", DrmQuestAdminService.snapshot(server, targetId));
        sections.add("trainer_battles", CobbleTrainerAdminService.snapshot(target, array(saved, "trainer_battles")));
        sections.add("stored_data", array(saved, "stored_data").deepCopy());
        sections.add("currency", currencies(target, object(saved, "currency")));
        root.add("sections", sections);
        JsonArray pending = new JsonArray();
        // Each pending mutation becomes a display row whose title joins section and action, for
        // example "currency / set", with the key as subtitle.
        for (DrmAdminSavedData.PendingMutation mutation : data.pending(targetId)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", mutation.id().toString());
            entry.addProperty("section", mutation.section());
            entry.addProperty("action", mutation.action());
            entry.addProperty("key", mutation.key());
            entry.addProperty("createdAt", mutation.createdAt());
            entry.addProperty("title", mutation.section() + " / " + mutation.action());
            entry.addProperty("subtitle", mutation.key());
            pending.add(entry);
        }
        root.add("pending", pending);
        String payload = GSON.toJson(root);
        // Called after the whole tree has been serialized and before the length test.
        DrmAdminReadBudget.check();
        // A payload longer than 4194304 characters aborts the snapshot with an exception instead
        // of returning a partial result.
        if (payload.length() > 4194304) throw new IllegalStateException("snapshot_limit");
        // Cache the online player's state so it can be shown while they are offline.
        if (target != null && policy.cacheOfflineSnapshots()) data.setSnapshot(targetId, GSON.toJson(personalFromSections(sections, saved, policy)));
        return payload;
    }

    /**
     * Returns an empty object for a null player or a disabled feature; otherwise the player's
     * previous stored record is the starting point, so sections not rebuilt here, such as factions
     * and stored_data, keep their saved values.
     */
    public static JsonObject personal(ServerPlayer player) {
        JsonObject root = new JsonObject();
        if (player == null || !DrmAdminConfig.get(player.level().getServer()).enabled()) return root;
        DrmAdminConfig.Settings policy = DrmAdminConfig.get(player.level().getServer());
        DrmAdminSavedData.PlayerRecord previous = DrmAdminSavedData.get(player.level().getServer()).player(player.getUUID());
        if (previous != null) root = parseObject(previous.snapshot());
        JsonArray tags = new JsonArray();
        if (player != null)
            player.entityTags().stream().sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(4096L).forEach(tags::add);
        root.add("tags", tags);
        JsonObject currency = new JsonObject();
        if (player != null) {
            for (CurrencyDefinition definition : CurrencyStorage.all())
                currency.addProperty(definition.id(),
                        CurrencyBalanceStorage.getBalance(player, definition.id()));
        }
        root.add("currency", currency);
        if (policy.advancements()) root.add("advancements", AdvancementAdminService.personal(player));
        if (policy.ftbQuests())
            root.add("ftb_quests", FtbQuestAdminService.snapshot(player, null));
        root.add("trainer_battles", CobbleTrainerAdminService.snapshot(player, null));
        return root;
    }

    /**
     * Turns the display rows built by snapshot back into the stored layout: tags become a plain
     * array of ids, currency becomes an id-to-value object and advancements an
     * id-to-completedCriteria object, all layered over a deep copy of the previous record.
     */
    private static JsonObject personalFromSections(JsonObject sections, JsonObject previous,
            DrmAdminConfig.Settings policy) {
        JsonObject out = previous.deepCopy();
        JsonArray tags = new JsonArray();
        for (JsonElement value : array(sections, "tags"))
            tags.add(value.getAsJsonObject().get("id"));
        out.add("tags", tags);
        for (String section : new String[] {"currency", "factions", "advancements"}) {
            // Factions are always skipped, so the previous value carried over by the deep copy
            // stays; other sections are skipped when the policy does not allow them.
            if (!policy.allows(section) || "factions".equals(section)) continue;
            JsonObject values = new JsonObject();
            for (JsonElement value : array(sections, section)) {
                JsonObject row = value.getAsJsonObject();
                // Example: the currency row {"id":"gold","value":12} becomes "gold": 12 in the
                // stored object.
                values.add(row.get("id").getAsString(),
                        row.get("advancements".equals(section) ? "completedCriteria" : "value"));
            }
            out.add(section, values);
        }
        if (policy.ftbQuests()) out.add("ftb_quests", array(sections, "ftb_quests"));
        out.add("trainer_battles", array(sections, "trainer_battles"));
        // Without storedData permission the previous stored_data stays untouched.
        if (policy.storedData()) out.add("stored_data", array(sections, "stored_data"));
        return out;
    }

    /**
     * Actors who may manage all players see every record; any other actor sees only their own.
     */
    private static JsonArray players(ServerPlayer actor, MinecraftServer server,
            DrmAdminSavedData data) {
        JsonArray out = new JsonArray();
        boolean all = DrmAdminAuthorization.mayManageAll(actor);
        for (DrmAdminSavedData.PlayerRecord record : data.players()) {
            if (!all && !record.id().equals(actor.getUUID())) continue;
            ServerPlayer online = DrmAdminPlayerDirectory.online(server, record.id());
            JsonObject entry = targetInfo(record, online, data.pendingCount(record.id()));
            entry.addProperty("id", record.id().toString());
            // An online player's current name is preferred over the name stored in the record.
            entry.addProperty("title", online == null ? record.name() : online.getName().getString());
            entry.addProperty("subtitle", online == null ? "offline" : "online");
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    private static JsonObject targetInfo(DrmAdminSavedData.PlayerRecord record, ServerPlayer online,
            int pendingCount) {
        JsonObject target = new JsonObject();
        // The online player takes precedence over the record for both id and name.
        UUID id = online == null ? (record == null ? new UUID(0L, 0L) : record.id()) : online.getUUID();
        String name = online == null ? (record == null ? id.toString() : record.name())
                : online.getName().getString();
        target.addProperty("uuid", id.toString());
        target.addProperty("name", name);
        target.addProperty("online", online != null);
        target.addProperty("lastSeen", record == null ? 0L : record.lastSeen());
        target.addProperty("pendingCount", pendingCount);
        // A snapshot counts as known when the player is online or the record holds a non-blank
        // cached snapshot.
        target.addProperty("snapshotKnown", online != null || (record != null && !record.snapshot().isBlank()));
        return target;
    }

    /**
     * Live entity tags win; the offline array is used only when the player is absent, and its
     * entries that are not strings throw and are skipped.
     */
    private static JsonArray tags(ServerPlayer player, JsonArray offline) {
        JsonArray out = new JsonArray();
        List<String> values = new ArrayList<>();
        if (player != null) values.addAll(player.entityTags());
        else if (offline != null)
            for (JsonElement value : offline)
                try {
                    values.add(value.getAsString());
                } catch (RuntimeException ignored) {
                }
        // Duplicates are removed before sorting; for example ["b","A","b"] gives rows A then b.
        values.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(4096L).forEach(tag -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", tag);
                    entry.addProperty("title", tag);
                    entry.addProperty("subtitle", "tag");
                    DrmAdminReadBudget.add(out, entry);
                });
        return out;
    }

    /**
     * Builds one row per defined currency, sorted by id, using the live balance when the player is
     * online and otherwise the saved currency object.
     */
    private static JsonArray currencies(ServerPlayer player, JsonObject offline) {
        JsonArray out = new JsonArray();
        List<CurrencyDefinition> definitions = new ArrayList<>(CurrencyStorage.all());
        definitions.sort(Comparator.comparing(CurrencyDefinition::id));
        for (CurrencyDefinition definition : definitions) {
            long balance = player == null ? longValue(offline, definition.id(), 0L)
                    : CurrencyBalanceStorage.getBalance(player, definition.id());
            JsonObject entry = new JsonObject();
            entry.addProperty("id", definition.id());
            entry.addProperty("title",
                    definition.name().isBlank() ? definition.id() : definition.name());
            entry.addProperty("nameTranslationKey", definition.nameTranslationKey());
            entry.addProperty("value", balance);
            entry.addProperty("enabled", definition.enabled());
            entry.addProperty("itemIcon", definition.itemIcon());
            entry.addProperty("itemNbt", definition.itemNbt());
            entry.addProperty("itemBacked", definition.itemBacked());
            entry.addProperty("autoConvertOnPickup", definition.autoConvertOnPickup());
            entry.addProperty("physicalItemEnabled", definition.physicalItemEnabled());
            entry.addProperty("physicalItemName", definition.physicalItemName());
            entry.addProperty("physicalItemNameTranslationKey",
                    definition.physicalItemNameTranslationKey());
            entry.addProperty("physicalItemId", definition.physicalItemId());
            entry.addProperty("physicalItemValue", definition.physicalItemValue());
            entry.addProperty("displayFormat", definition.displayFormat());
            entry.addProperty("deathRule", definition.deathRule());
            entry.addProperty("deathLossPercent", definition.deathLossPercent());
            // The subtitle joins id and balance, for example "gold · 12".
            entry.addProperty("subtitle", definition.id() + " · " + balance);
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    /**
     * Null, blank, malformed or non-object input all give a fresh empty object, so callers never
     * handle null or parse errors.
     */
    private static JsonObject parseObject(String json) {
        if (json == null || json.isBlank()) return new JsonObject();
        try {
            JsonElement value = JsonParser.parseString(json);
            return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns the child itself when it is an object; a missing or wrong-typed value gives a new
     * empty object.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Same contract as object, for arrays.
     */
    private static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
    /**
     * Negative stored values are raised to 0, so -5 reads as 0; a value getAsLong cannot read,
     * such as "abc", throws and gives the fallback.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null ? fallback : Math.max(0L, value.getAsLong());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
