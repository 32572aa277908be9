/*
 * Resolves per-entity model settings: a registered NPC actor that exposes settings wins, otherwise
 * the JSON in the entity's persistent data is parsed, current key before legacy key. Parsed
 * results are cached per entity together with their source JSON. save, restore and
 * restoreCloneSafeNbt keep the cache, the persistent data, the synced mirror and the change
 * notifications in step. Returned settings are copies, so mutating them changes nothing that is
 * stored.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.api.npc.NpcActor;
import net.lorvifen.gameeditor.api.npc.NpcActorHooks;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Storage for per-entity DRM NPC model settings.
 *
 * <p>Settings owned by a registered NPC actor take precedence; otherwise they
 * are read from the entity's persistent data.</p>
 */
public final class NpcModelSettingsStore {
    /** Persistent-data key for the serialized model JSON on an NPC. */
    public static final String KEY_SETTINGS_JSON = "drm.npcModel.inlineJson";

    /** Entity NBT root holding a copy of the settings for cloned entities. */
    public static final String CLONE_NBT_ROOT = "DrmNpcModel";
    /**
     * Fallback read by loadExplicit and hasExplicit; save deletes it, which moves a legacy value
     * over to KEY_SETTINGS_JSON.
     */
    private static final String LEGACY_KEY = "lorvifenRpgMakerNpcModel";
    /**
     * NBT type ids handed to DrmNbt.contains, so a key counts only when it holds a string or a
     * compound respectively.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    /**
     * A cache hit requires json to equal the string currently stored on the entity.
     */
    private record CacheEntry(String json, NpcModelSettings settings) {}

    /**
     * Weak keys let entries drop out for entities that are no longer referenced; WeakHashMap is
     * not thread-safe, so every access locks the map.
     */
    private static final Map<LivingEntity, CacheEntry> PARSED_SETTINGS = new WeakHashMap<>();

    private NpcModelSettingsStore() {
    }

    public static NpcModelSettings load(LivingEntity npc) {
        return loadExplicit(npc);
    }

    /** Loads explicit DRM settings, falling back to defaults when none are stored. */
    public static NpcModelSettings loadExplicit(LivingEntity npc) {
        if (npc == null) {
            return NpcModelSettings.defaults();
        }

        Optional<NpcActor> actor = NpcActorRegistry.extension(npc);
        Optional<NpcModelSettings> actorSettings = actor.flatMap(value -> value.access().modelSettings());
        if (actorSettings.isPresent()) {
            return actorSettings.get().copy();
        }

        CompoundTag data = LorvifenPersistentData.get(npc);
        // Picks KEY_SETTINGS_JSON if it holds a string, else LEGACY_KEY, else an empty marker
        // meaning nothing is stored, which also evicts any stale cache entry.
        String currentKey = DrmNbt.contains(data, KEY_SETTINGS_JSON, TAG_STRING)
                ? KEY_SETTINGS_JSON
                : DrmNbt.contains(data, LEGACY_KEY, TAG_STRING) ? LEGACY_KEY : "";
        if (currentKey.isEmpty()) {
            synchronized (PARSED_SETTINGS) {
                PARSED_SETTINGS.remove(npc);
            }
            return NpcModelSettings.defaults();
        }

        String json = data.getStringOr(currentKey, "");
        synchronized (PARSED_SETTINGS) {
            CacheEntry cached = PARSED_SETTINGS.get(npc);
            // Matching on the JSON means a write to persistent data that bypasses save still
            // forces a reparse.
            if (cached != null && cached.json().equals(json)) {
                return cached.settings().copy();
            }
            NpcModelSettings parsed = parseSettings(json);
            // Cache and caller get separate instances, so neither sees the other's later changes.
            PARSED_SETTINGS.put(npc, new CacheEntry(json, parsed.copy()));
            return parsed;
        }
    }

    public static boolean hasExplicit(LivingEntity npc) {
        if (npc == null) {
            return false;
        }
        // Parse-free check with loadExplicit's precedence: stored JSON that would fail to parse
        // still counts as explicit here.
        if (NpcActorRegistry.extension(npc).flatMap(actor -> actor.access().modelSettings()).isPresent()) {
            return true;
        }
        CompoundTag data = LorvifenPersistentData.get(npc);
        return DrmNbt.contains(data, KEY_SETTINGS_JSON, TAG_STRING)
                || DrmNbt.contains(data, LEGACY_KEY, TAG_STRING);
    }

    public static void save(LivingEntity npc, NpcModelSettings settings) {
        if (npc == null) {
            return;
        }
        NpcModelSettings safe = settings == null ? NpcModelSettings.defaults() : settings.copy();
        Optional<NpcActor> actor = NpcActorRegistry.extension(npc);
        // An owning actor gets its own copy through modelSettingsChanged and the hook at the end
        // is skipped, so each save fires exactly one of the two notifications; the JSON is
        // persisted either way.
        boolean actorOwned = actor.flatMap(value -> value.access().modelSettings()).isPresent();
        if (actorOwned) {
            actor.orElseThrow().access().modelSettingsChanged(safe.copy());
        }
        String json = safe.toJson().toString();
        CompoundTag data = LorvifenPersistentData.get(npc);
        data.putString(KEY_SETTINGS_JSON, json);
        data.remove(LEGACY_KEY);
        // Priming the cache with the JSON just written lets the next loadExplicit skip parsing.
        synchronized (PARSED_SETTINGS) {
            PARSED_SETTINGS.put(npc, new CacheEntry(json, safe.copy()));
        }
        if (npc instanceof NpcModelSyncedData syncedData) {
            syncedData.lorvifenRpgMaker$setModelSettingsJson(json);
        }
        if (!actorOwned) {
            NpcActorHooks.modelSettingsChanged(npc, safe);
        }
    }

    /**
     * True means a plain save; false clears both keys, the cache entry and the synced JSON, then
     * reports defaults to the hook even if an actor owns settings.
     */
    static void restore(LivingEntity npc, NpcModelSettings settings, boolean hadExplicitSettings) {
        if (npc == null) {
            return;
        }
        if (hadExplicitSettings) {
            save(npc, settings);
            return;
        }
        CompoundTag data = LorvifenPersistentData.get(npc);
        data.remove(KEY_SETTINGS_JSON);
        data.remove(LEGACY_KEY);
        synchronized (PARSED_SETTINGS) {
            PARSED_SETTINGS.remove(npc);
        }
        if (npc instanceof NpcModelSyncedData syncedData) {
            syncedData.lorvifenRpgMaker$setModelSettingsJson("");
        }
        NpcActorHooks.modelSettingsChanged(npc, NpcModelSettings.defaults());
    }

    /**
     * Writes the NPC's current settings into the given entity tag under
     * {@link #CLONE_NBT_ROOT}.
     */
    public static void writeCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null) {
            return;
        }
        // Because this goes through loadExplicit, an NPC with nothing stored still gets the
        // defaults' JSON, which restoreCloneSafeNbt would then save as explicit settings.
        NpcModelSettings settings = loadExplicit(npc);
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 1);
        root.putString("Settings", settings.toJson().toString());
        entityTag.put(CLONE_NBT_ROOT, root);
    }

    /** Applies the settings stored under {@link #CLONE_NBT_ROOT}, if present. */
    public static void restoreCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null || !DrmNbt.contains(entityTag, CLONE_NBT_ROOT, TAG_COMPOUND)) {
            return;
        }
        CompoundTag root = entityTag.getCompoundOrEmpty(CLONE_NBT_ROOT);
        if (DrmNbt.contains(root, "Settings", TAG_STRING)) {
            // Going through save gives the full write path: notification, legacy-key removal,
            // cache and synced JSON; malformed JSON is saved as defaults.
            save(npc, parseSettings(root.getStringOr("Settings", "")));
        }
    }

    private static NpcModelSettings parseSettings(String json) {
        try {
            // Null parses as an empty object; non-object JSON and any RuntimeException from
            // parsing or fromJson give defaults instead.
            JsonElement el = JsonParser.parseString(json == null ? "{}" : json);
            return el != null && el.isJsonObject()
                    ? NpcModelSettings.fromJson(el.getAsJsonObject())
                    : NpcModelSettings.defaults();
        } catch (RuntimeException ex) {
            return NpcModelSettings.defaults();
        }
    }

}
