/*
 * Reads, caches, migrates and writes an NPC's render visibility settings, stored as a JSON string
 * under PERSISTENT_KEY in the entity's persistent data. read gives unmanaged defaults for entities
 * that are not custom NPCs. When no string is stored, it builds an unmanaged profile from the
 * NPC's native daytime and visible-mode values. Otherwise it parses the JSON, reusing the cached
 * profile while the raw string is unchanged. writeFromEditor and migrateLegacyIfRequired both
 * build a managed profile and store it through persist, which also refreshes the cache. Both then
 * set the native daytime and visible-mode values to 0. Instances are immutable.
 */
package net.lorvifen.gameeditor.visibility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.api.CustomNpcVisibilityService;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-authoritative render visibility profile for a custom NPC.
 *
 * <p>The profile is stored as JSON in the NPC's persistent data and cached
 * per entity until the stored string changes.</p>
 */
public final class NpcRenderVisibilityProfile {

    public static final String PERSISTENT_KEY = "lorvifen_rpg_maker_render_visibility";

    /**
     * Modes outside this range never survive construction: normalizeMode turns 7 into
     * MODE_CONDITIONS and -2 into MODE_ALWAYS.
     */
    public static final int MODE_ALWAYS = 0;
    public static final int MODE_NIGHT = 1;
    public static final int MODE_DAY = 2;
    public static final int MODE_CONDITIONS = 3;

    private static final int VERSION = 1;
    /**
     * Weak keys let an entity be collected while it still has a cache entry. WeakHashMap is not
     * synchronized itself, so every access locks on the map.
     */
    private static final Map<LivingEntity, CachedProfile> CACHE = new WeakHashMap<>();

    private final boolean managed;
    private final int mode;
    private final boolean inverted;
    private final JsonObject conditionGroup;
    private final long revision;
    private final boolean migratedLegacy;

    /**
     * Mode is clamped, the condition group is normalized into a copy, and a negative revision
     * becomes 0. A profile therefore never holds out-of-range values, whatever its source.
     */
    private NpcRenderVisibilityProfile(boolean managed, int mode, boolean inverted,
                                       JsonObject conditionGroup, long revision,
                                       boolean migratedLegacy) {
        this.managed = managed;
        this.mode = normalizeMode(mode);
        this.inverted = inverted;
        this.conditionGroup = DialogueConditionGroup.normalizeCopy(conditionGroup);
        this.revision = Math.max(0L, revision);
        this.migratedLegacy = migratedLegacy;
    }

    /**
     * Three outcomes. A non-custom entity or null gets unmanaged defaults. A custom NPC without a
     * stored string gets an unmanaged profile: its native daytime value becomes the mode, and
     * inverted is true only when the native visible mode is 1. A stored string is parsed into a
     * managed profile. An unparsable string or a non-object root is logged and replaced by managed
     * defaults.
     */
    public static NpcRenderVisibilityProfile read(LivingEntity npc) {
        if (npc == null || !CustomNpcVisibilityService.isCustomNpc(npc)) {
            return defaults(false);
        }

        CompoundTag persistent = LorvifenPersistentData.get(npc);
        if (!DrmNbt.contains(persistent, PERSISTENT_KEY, Tag.TAG_STRING)) {
            synchronized (CACHE) {
                // Dropping the entry keeps a profile cached from an earlier string from being
                // returned if a string with the same text is stored again later.
                CACHE.remove(npc);
            }
            return new NpcRenderVisibilityProfile(
                    false,
                    CustomNpcVisibilityService.daytime(npc),
                    CustomNpcVisibilityService.nativeVisibleMode(npc) == 1,
                    DialogueConditionGroup.defaults(),
                    0L,
                    false);
        }

        String raw = persistent.getStringOr(PERSISTENT_KEY, "");
        synchronized (CACHE) {
            CachedProfile cached = CACHE.get(npc);
            // Equality of the raw text is the only validity check, so any edit to the stored
            // string, even whitespace, forces a reparse.
            if (cached != null && cached.raw.equals(raw)) {
                return cached.profile;
            }
        }

        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("profile root is not an object");
            }
            NpcRenderVisibilityProfile profile = fromJson(parsed.getAsJsonObject(), true);
            cache(npc, raw, profile);
            return profile;
        } catch (RuntimeException ex) {
            LorvifenGameEditorMod.log("invalid NPC render visibility profile on "
                    + npc.getUUID() + ": " + ex.getMessage());
            NpcRenderVisibilityProfile profile = defaults(true);
            // The fallback is cached against the bad string, so the failure is logged once rather
            // than on every read until the string changes.
            cache(npc, raw, profile);
            return profile;
        }
    }

    /**
     * Checks only that a string is stored, not that it parses. read also reports such an NPC as
     * managed, through defaults(true).
     */
    public static boolean isManaged(LivingEntity npc) {
        return npc != null
                && CustomNpcVisibilityService.isCustomNpc(npc)
                && DrmNbt.contains(LorvifenPersistentData.get(npc), PERSISTENT_KEY, Tag.TAG_STRING);
    }

    /**
     * Turns native settings into a stored managed profile. It returns false, without writing, for
     * an already managed profile and for the neutral case of mode 0 not inverted. A native daytime
     * of 1, for example, becomes a managed mode 1 profile with revision 1 and migratedLegacy true.
     * Because the string is then stored, the next read is managed and repeat calls return false.
     */
    public static boolean migrateLegacyIfRequired(LivingEntity npc) {
        NpcRenderVisibilityProfile current = read(npc);
        if (current.managed || (current.mode == MODE_ALWAYS && !current.inverted)) {
            return false;
        }
        NpcRenderVisibilityProfile migrated = new NpcRenderVisibilityProfile(
                true, current.mode, current.inverted, current.conditionGroup, 1L, true);
        persist(npc, migrated);
        neutralizeNativeVisibility(npc);
        return true;
    }

    /**
     * The result is always managed. The revision comes from the current profile plus one, so a
     * stored revision 4 gives 5 whatever revision the editor sent. migratedLegacy stays true once
     * set.
     */
    public static NpcRenderVisibilityProfile writeFromEditor(LivingEntity npc, JsonObject editorJson) {
        NpcRenderVisibilityProfile current = read(npc);
        JsonObject normalized = normalizeEditorJson(editorJson);
        NpcRenderVisibilityProfile updated = new NpcRenderVisibilityProfile(
                true,
                DialogueDocument.intValue(normalized, "mode", MODE_ALWAYS),
                DialogueDocument.bool(normalized, "inverted", false),
                normalized.getAsJsonObject("conditionGroup"),
                current.revision + 1L,
                current.migratedLegacy || DialogueDocument.bool(normalized, "migratedLegacy", false));
        persist(npc, updated);
        neutralizeNativeVisibility(npc);
        return updated;
    }

    /**
     * Builds a fresh object containing only the known keys. A null source yields all defaults. A
     * missing or non-object conditionGroup is normalized from null. An unreadable revision falls
     * back to 0, and a negative one is raised to 0. Any managed key in the input is dropped.
     */
    public static JsonObject normalizeEditorJson(JsonObject source) {
        JsonObject input = source == null ? new JsonObject() : source;
        JsonObject normalized = new JsonObject();
        normalized.addProperty("version", VERSION);
        normalized.addProperty("mode", normalizeMode(DialogueDocument.intValue(input, "mode", MODE_ALWAYS)));
        normalized.addProperty("inverted", DialogueDocument.bool(input, "inverted", false));
        JsonElement group = input.get("conditionGroup");
        normalized.add("conditionGroup", DialogueConditionGroup.normalizeCopy(
                group != null && group.isJsonObject() ? group.getAsJsonObject() : null));
        normalized.addProperty("revision", Math.max(0L, longValue(input, "revision", 0L)));
        normalized.addProperty("migratedLegacy", DialogueDocument.bool(input, "migratedLegacy", false));
        return normalized;
    }

    /**
     * Also the persisted format, since persist stores this text. The managed value written here is
     * ignored on reading back: read marks a parsed profile managed because the string exists.
     */
    public JsonObject toEditorJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        json.addProperty("managed", managed);
        json.addProperty("mode", mode);
        json.addProperty("inverted", inverted);
        json.add("conditionGroup", conditionGroup.deepCopy());
        json.addProperty("revision", revision);
        json.addProperty("migratedLegacy", migratedLegacy);
        return json;
    }

    public boolean managed() { return managed; }
    public int mode() { return mode; }
    public boolean inverted() { return inverted; }
    /**
     * Returns a deep copy so callers cannot alter the profile's group.
     */
    public JsonObject conditionGroup() { return conditionGroup.deepCopy(); }
    public long revision() { return revision; }
    public boolean migratedLegacy() { return migratedLegacy; }

    /**
     * Managed comes from the caller, not the JSON; the source passes through normalizeEditorJson
     * first, so every field read here is present and in range.
     */
    private static NpcRenderVisibilityProfile fromJson(JsonObject source, boolean managed) {
        JsonObject normalized = normalizeEditorJson(source);
        return new NpcRenderVisibilityProfile(
                managed,
                DialogueDocument.intValue(normalized, "mode", MODE_ALWAYS),
                DialogueDocument.bool(normalized, "inverted", false),
                normalized.getAsJsonObject("conditionGroup"),
                longValue(normalized, "revision", 0L),
                DialogueDocument.bool(normalized, "migratedLegacy", false));
    }

    private static NpcRenderVisibilityProfile defaults(boolean managed) {
        return new NpcRenderVisibilityProfile(
                managed, MODE_ALWAYS, false, DialogueConditionGroup.defaults(), 0L, false);
    }

    /**
     * The exact string written is cached with its profile, so the next read matches on equality
     * and skips parsing.
     */
    private static void persist(LivingEntity npc, NpcRenderVisibilityProfile profile) {
        String raw = profile.toEditorJson().toString();
        LorvifenPersistentData.get(npc).putString(PERSISTENT_KEY, raw);
        cache(npc, raw, profile);
    }

    private static void cache(LivingEntity npc, String raw, NpcRenderVisibilityProfile profile) {
        synchronized (CACHE) {
            CACHE.put(npc, new CachedProfile(raw, profile));
        }
    }

    private static void neutralizeNativeVisibility(LivingEntity npc) {
        CustomNpcVisibilityService.setDaytime(npc, 0);
        CustomNpcVisibilityService.setNativeVisibleMode(npc, 0);
    }

    private static int normalizeMode(int mode) {
        return Math.max(MODE_ALWAYS, Math.min(MODE_CONDITIONS, mode));
    }

    /**
     * Missing keys, a null object and any runtime failure of getAsLong give the fallback;
     * "revision": "abc", for example, yields 0.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object == null || !object.has(key) ? fallback : object.get(key).getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private record CachedProfile(String raw, NpcRenderVisibilityProfile profile) { }
}
