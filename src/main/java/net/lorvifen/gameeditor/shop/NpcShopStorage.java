/*
 * Keeps an NPC shop on a living entity as string entries in its persistent data compound. The shop
 * is either inline JSON or a reference (source kind plus path) to a document in server JSON
 * storage. Definition loads prefer the referenced document and fall back to inline JSON or
 * defaults. Runtime loads parse the same places with the runtime parser, then pass the definition,
 * the entity UUID, a world identity, a storage key and an overworld-based restock time to
 * NpcShopRuntimeState. save writes all five keys, and clear blanks them and also clears runtime
 * state.
 */
package net.lorvifen.gameeditor.shop;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class NpcShopStorage {

    public static final String KEY_PREFIX = "lorvifen_rpg_maker.shop.";
    public static final String KEY_SCHEMA = "lorvifen_rpg_maker.shop.schema";
    public static final String KEY_JSON = "lorvifen_rpg_maker.shop.json";
    public static final String KEY_ENABLED = "lorvifen_rpg_maker.shop.enabled";
    public static final String KEY_SOURCE_KIND = "lorvifen_rpg_maker.shop.source.kind";
    public static final String KEY_SOURCE_PATH = "lorvifen_rpg_maker.shop.source.path";

    private NpcShopStorage() {
    }

    /**
     * A loadable source document wins even when inline JSON is also stored. If the source is
     * unset, fails or is blank, the inline JSON is used, and blank inline JSON gives the defaults.
     * Both paths return the result of definitionCopy.
     */
    public static ShopDocument load(LivingEntity entity) {
        ShopDocument source = loadSourceDocument(entity);
        if (source != null) {
            return source.definitionCopy();
        }
        String raw = readString(entity, KEY_JSON, "");
        ShopDocument document = raw.isBlank() ? ShopDocument.defaults() : ShopDocument.fromJson(raw);
        return document.definitionCopy();
    }

    /**
     * Returns null when no runtime definition can be built; otherwise loads the runtime state
     * under runtimeKey.
     */
    public static ShopDocument loadRuntime(LivingEntity entity) {
        ShopDocument definition = loadRuntimeDefinition(entity);
        if (definition == null) {
            return null;
        }
        return loadRuntime(entity, runtimeKey(entity), definition);
    }

    /**
     * There are three cases. With neither kind nor path set, the inline JSON (possibly empty) goes
     * to fromRuntimeJson. With only one of them set, the result is null. With both set, the source
     * is loaded, and any throwable gives null. Unlike load, there is no fallback to inline JSON or
     * defaults here.
     */
    private static ShopDocument loadRuntimeDefinition(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        String kind = readString(entity, KEY_SOURCE_KIND, "").trim();
        String path = readString(entity, KEY_SOURCE_PATH, "").trim();
        if (kind.isBlank() && path.isBlank()) {
            String raw = readString(entity, KEY_JSON, "");
            return ShopDocument.fromRuntimeJson(raw);
        }
        if (kind.isBlank() || path.isBlank()) {
            return null;
        }
        try {
            String source = ServerJsonStorage.load(kind, path);
            return ShopDocument.fromRuntimeJson(source);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Needs a server-side level, so a null entity or a level without a server gives null. The
     * restock time is computed from the definition being loaded.
     */
    public static ShopDocument loadRuntime(LivingEntity entity, String key, ShopDocument definition) {
        if (entity == null || entity.level().getServer() == null) {
            return null;
        }
        return NpcShopRuntimeState.load(LorvifenPersistentData.get(entity),
            ShopRuntimeWorldIdentity.get(entity.level().getServer()), entity.getUUID(), key, definition,
            restockTime(entity, definition));
    }

    public static boolean saveRuntime(LivingEntity entity, String key, ShopDocument document) {
        return entity != null && entity.level().getServer() != null
            && NpcShopRuntimeState.save(LorvifenPersistentData.get(entity),
                ShopRuntimeWorldIdentity.get(entity.level().getServer()), entity.getUUID(), key, document,
                restockTime(entity, document));
    }

    /**
     * Uses the untrimmed stored kind and path, while hasSource checks trimmed values. For example,
     * kind " town" still counts as a source, and its key is built from " town".
     */
    public static String runtimeKey(LivingEntity entity) {
        return hasSource(entity)
            ? DialogueRuntimeManager.shopStorageKey(readString(entity, KEY_SOURCE_KIND, ""), readString(entity, KEY_SOURCE_PATH, ""))
            : "inline";
    }

    /**
     * Gives 0 without a server or overworld, and clamps a negative overworld game time to 0.
     */
    public static long gameTime(LivingEntity entity) {
        return entity == null || entity.level().getServer() == null || entity.level().getServer().overworld() == null
            ? 0L
            : Math.max(0L, entity.level().getServer().overworld().getGameTime());
    }

    /**
     * Always reads the overworld clocks, whatever dimension the entity is in;
     * ShopRestockClock.of(document) chooses between game time and overworld clock time.
     */
    public static long restockTime(LivingEntity entity, ShopDocument document) {
        if (entity == null || entity.level().getServer() == null || entity.level().getServer().overworld() == null) {
            return 0L;
        }
        ServerLevel level = entity.level().getServer().overworld();
        return ShopRestockClock.of(document).select(level.getGameTime(), level.getOverworldClockTime());
    }

    /**
     * A missing enabled key counts as "true". Only "false" in any case, or "0", disables the shop;
     * text such as "no" leaves it enabled. A source path alone is enough here, because the kind is
     * not checked.
     */
    public static boolean hasShop(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        String enabled = readString(entity, KEY_ENABLED, "true");
        if ("false".equalsIgnoreCase(enabled) || "0".equals(enabled)) {
            return false;
        }
        return !readString(entity, KEY_SOURCE_PATH, "").isBlank() || !readString(entity, KEY_JSON, "").isBlank();
    }

    public static boolean hasSource(LivingEntity entity) {
        return entity != null
            && !readString(entity, KEY_SOURCE_KIND, "").trim().isBlank()
            && !readString(entity, KEY_SOURCE_PATH, "").trim().isBlank();
    }

    /**
     * Passes blank source fields, so saving this way detaches the entity from any source document.
     */
    public static void save(LivingEntity entity, ShopDocument document) {
        save(entity, document, "", "");
    }

    /**
     * clamp is called on the caller's document itself, because saved is the same reference. The
     * inline JSON is written even when a source is given. Backslashes in the path become slashes,
     * so "shops\town.json" is stored as "shops/town.json".
     */
    public static void save(LivingEntity entity, ShopDocument document, String sourceKind, String sourcePath) {
        if (entity == null || document == null) {
            return;
        }
        ShopDocument saved = document;
        saved.clamp();
        writeString(entity, KEY_SCHEMA, "1");
        writeString(entity, KEY_ENABLED, "true");
        writeString(entity, KEY_JSON, saved.toDefinitionJson());
        writeString(entity, KEY_SOURCE_KIND, sourceKind == null ? "" : sourceKind.trim());
        writeString(entity, KEY_SOURCE_PATH, sourcePath == null ? "" : sourcePath.replace('\\', '/').trim());
    }

    /**
     * Writes only runtime state under the source key and never the definition. Returns false when
     * there is no source or the runtime save fails.
     */
    public static boolean saveSourceIfPresent(LivingEntity entity, ShopDocument document) {
        if (!hasSource(entity)) {
            return false;
        }
        if (!saveRuntime(entity, runtimeKey(entity), document)) {
            return false;
        }
        return true;
    }

    /**
     * Keys are set to empty strings, not removed. After a clear, hasShop reads enabled as "",
     * which does not disable the shop, but the blank path and blank JSON make it return false.
     */
    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        writeString(entity, KEY_SCHEMA, "");
        writeString(entity, KEY_ENABLED, "");
        writeString(entity, KEY_JSON, "");
        writeString(entity, KEY_SOURCE_KIND, "");
        writeString(entity, KEY_SOURCE_PATH, "");
        NpcShopRuntimeState.clear(LorvifenPersistentData.get(entity));
    }

    /**
     * Returns null for a missing half of the reference, blank content or any throwable, which
     * sends load to its inline fallback.
     */
    private static ShopDocument loadSourceDocument(LivingEntity entity) {
        final String kind;
        final String path;
        final String source;
        kind = readString(entity, KEY_SOURCE_KIND, "").trim();
        path = readString(entity, KEY_SOURCE_PATH, "").trim();
        if (kind.isBlank() || path.isBlank()) {
            return null;
        }
        try {
            source = ServerJsonStorage.load(kind, path);
            return source == null || source.isBlank() ? null : ShopDocument.fromJson(source);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readString(LivingEntity entity, String key, String fallback) {
        String value = readString(entity, key);
        return value == null ? fallback : value;
    }

    /**
     * Gives null when the key is absent or not a string tag, so the caller's fallback applies. A
     * stored empty string is returned as it is, not replaced by the fallback.
     */
    private static String readString(LivingEntity entity, String key) {
        if (entity == null) {
            return null;
        }
        CompoundTag data = LorvifenPersistentData.get(entity);
        return DrmNbt.contains(data, key, Tag.TAG_STRING)
            ? data.getStringOr(key, "")
            : null;
    }

    /**
     * The tag is only rewritten when it is missing, not a string, or holds different text.
     */
    private static void writeString(LivingEntity entity, String key, String value) {
        if (entity == null) {
            return;
        }
        String safe = value == null ? "" : value;
        CompoundTag data = LorvifenPersistentData.get(entity);
        if (!DrmNbt.contains(data, key, Tag.TAG_STRING) || !safe.equals(data.getStringOr(key, ""))) {
            data.putString(key, safe);
        }
    }

}
