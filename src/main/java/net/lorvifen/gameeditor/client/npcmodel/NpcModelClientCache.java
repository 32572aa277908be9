package net.lorvifen.gameeditor.client.npcmodel;

import com.geckolib.cache.GeckoLibCache;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.resources.Identifier;

/**
 * The client's copies of the GeckoLib model and animation files the server serves (server
 * paths such as "geometry/x.geo.json"), asked for with NpcModelNetwork.requestAsset and baked
 * when they arrive. Each file gets a resource id of its own under which the renderer finds it.
 * Namespaced ids are resource-pack assets that GeckoLib loads itself.
 */
final class NpcModelClientCache {
    private static final String NAMESPACE = "lorvifen_rpg_maker";
    private static final Map<String, Asset> ASSETS = new HashMap<>();
    /** Request start times (ms) of assets asked for and not answered yet. */
    private static final Map<String, Long> PENDING = new HashMap<>();
    /** Assets the server could not give, with the time (ms) from which they may be asked for again. */
    private static final Map<String, Long> UNAVAILABLE = new HashMap<>();
    private static final Map<Identifier, String> RESOURCE_PATHS = new HashMap<>();

    private NpcModelClientCache() {
    }

    /** A received file; model or animations stay empty when it did not parse. */
    private record Asset(BakedGeoModel model, Map<String, Animation> animations, boolean valid) {
    }

    static synchronized void receive(String path, String json) {
        PENDING.remove(path);
        UNAVAILABLE.remove(path);
        ASSETS.put(path, bake(path, json));
    }

    static synchronized void receiveUnavailable(String path, int retryAfterMs) {
        PENDING.remove(path);
        UNAVAILABLE.put(path, System.currentTimeMillis() + Math.max(0, retryAfterMs));
    }

    /** Asks for the settings' model and animation files that are not here or on their way. */
    static synchronized void requestSettings(NpcModelSettings settings) {
        if (settings == null) return;
        request(settings.model);
        request(settings.animation);
    }

    /** Drops the file and asks for it again. */
    static synchronized void reload(String path) {
        ASSETS.remove(path);
        PENDING.remove(path);
        UNAVAILABLE.remove(path);
        request(path);
    }

    /**
     * READY when the model and animation (if any) are baked, LOADING while they are on their way,
     * FAILED when the server refused one, it did not parse, or the request timed out. Missing
     * files are asked for.
     */
    static synchronized NpcModelRenderReadiness renderReadiness(NpcModelSettings settings) {
        if (settings == null) return NpcModelRenderReadiness.FAILED;
        return readiness(settings.model).and(readiness(settings.animation));
    }

    private static NpcModelRenderReadiness readiness(String path) {
        if (path == null || path.isBlank() || !NpcModelAssetStore.isServerPath(path)) return NpcModelRenderReadiness.READY;
        Asset asset = ASSETS.get(path);
        if (asset != null) return asset.valid ? NpcModelRenderReadiness.READY : NpcModelRenderReadiness.FAILED;
        if (UNAVAILABLE.containsKey(path)) return NpcModelRenderReadiness.FAILED;
        request(path);
        Long started = PENDING.get(path);
        return started != null && NpcModelRenderReadiness.requestExpired(started, System.currentTimeMillis())
                ? NpcModelRenderReadiness.FAILED
                : NpcModelRenderReadiness.LOADING;
    }

    private static void request(String path) {
        if (path == null || !NpcModelAssetStore.isServerPath(path) || ASSETS.containsKey(path) || PENDING.containsKey(path)
                || UNAVAILABLE.containsKey(path)) return;
        PENDING.put(path, System.currentTimeMillis());
        NpcModelNetwork.requestAsset(path);
    }

    /**
     * Refused files whose retry time has come, and requests that timed out, may be asked for
     * again on their next use.
     */
    static synchronized void clientTick() {
        long now = System.currentTimeMillis();
        UNAVAILABLE.values().removeIf(retryAt -> now >= retryAt);
        for (Iterator<Map.Entry<String, Long>> it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (NpcModelRenderReadiness.requestExpired(entry.getValue(), now)) {
                it.remove();
                UNAVAILABLE.put(entry.getKey(), now + NpcModelRenderReadiness.REQUEST_TIMEOUT_MS);
            }
        }
    }

    /** Forgets everything the server sent, as on leaving a server. */
    static synchronized void clearServerData() {
        ASSETS.clear();
        PENDING.clear();
        UNAVAILABLE.clear();
        RESOURCE_PATHS.clear();
    }

    /** The resource id the renderer uses for the model; the fallback when none is set. */
    static synchronized Identifier modelResource(String path, Identifier fallback) {
        return resource(path, fallback);
    }

    static synchronized Identifier animationResource(String path, Identifier fallback) {
        return resource(path, fallback);
    }

    /** The baked model behind one of this cache's resource ids, or null for any other id. */
    static synchronized BakedGeoModel bakedModel(Identifier id) {
        String path = RESOURCE_PATHS.get(id);
        Asset asset = path == null ? null : ASSETS.get(path);
        return asset == null ? null : asset.model;
    }

    /** The clip from a server animation file, or null when it is not one of this cache's. */
    static synchronized Animation bakedAnimation(String path, String clip) {
        Asset asset = path == null ? null : ASSETS.get(path);
        return asset == null || clip == null ? null : asset.animations.get(clip);
    }

    /** The clip names of the animation file in file order; empty when it is not loaded. */
    static synchronized List<String> animationNames(String path) {
        if (path == null || path.isBlank()) return List.of();
        if (NpcModelAssetStore.isServerPath(path)) {
            Asset asset = ASSETS.get(path);
            return asset == null ? List.of() : List.copyOf(asset.animations.keySet());
        }
        Identifier id = Identifier.tryParse(path.trim());
        Map<String, Animation> animations = id == null ? null : GeckoLibCache.getBakedAnimations().get(id);
        return animations == null ? List.of() : List.copyOf(animations.keySet());
    }

    /** The requested clip when the animation file has it, otherwise the fallback. */
    static synchronized String resolveAnimationName(String path, String requested, String fallback) {
        String clip = requested == null ? "" : requested.trim();
        return !clip.isEmpty() && animationNames(path).contains(clip) ? clip : fallback;
    }

    /**
     * A server path maps to "lorvifen_rpg_maker:npc_models/<path>" with characters a resource
     * path cannot hold replaced by '_'; a namespaced id is used as it is.
     */
    private static Identifier resource(String path, Identifier fallback) {
        String clean = path == null ? "" : path.trim();
        if (clean.isEmpty()) return fallback;
        if (!NpcModelAssetStore.isServerPath(clean)) {
            Identifier id = Identifier.tryParse(clean);
            return id == null ? fallback : id;
        }
        Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE,
                "npc_models/" + clean.replace('\\', '/').toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
        RESOURCE_PATHS.put(id, clean);
        return id;
    }

    private static Asset bake(String path, String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) return new Asset(null, Map.of(), false);
            JsonObject root = parsed.getAsJsonObject();
            if (NpcModelAssetStore.isAnimationPath(path)) {
                Map<String, Animation> animations = animations(root);
                return new Asset(null, animations, !animations.isEmpty());
            }
            BakedGeoModel model = model(root);
            return new Asset(model, Map.of(), model != null);
        } catch (RuntimeException ignored) {
            return new Asset(null, Map.of(), false);
        }
    }

    /**
     * The bone tree of the first geometry in "minecraft:geometry". A bone whose parent is not
     * named in the file is a top-level bone.
     */
    private static BakedGeoModel model(JsonObject root) {
        JsonElement geometries = root.get("minecraft:geometry");
        if (geometries == null || !geometries.isJsonArray() || geometries.getAsJsonArray().isEmpty()) return null;
        JsonElement bones = geometries.getAsJsonArray().get(0).getAsJsonObject().get("bones");
        Map<String, String> parents = new LinkedHashMap<>();
        if (bones != null && bones.isJsonArray()) {
            for (JsonElement element : bones.getAsJsonArray()) {
                JsonObject bone = element.getAsJsonObject();
                JsonElement parent = bone.get("parent");
                parents.putIfAbsent(bone.get("name").getAsString(), parent == null || parent.isJsonNull() ? "" : parent.getAsString());
            }
        }
        List<GeoBone> top = new ArrayList<>();
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            if (!parents.containsKey(entry.getValue())) top.add(bone(entry.getKey(), parents));
        }
        return new BakedGeoModel(top);
    }

    private static GeoBone bone(String name, Map<String, String> parents) {
        List<GeoBone> children = new ArrayList<>();
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            if (entry.getValue().equals(name) && !entry.getKey().equals(name)) children.add(bone(entry.getKey(), parents));
        }
        return new GeoBone(name, children);
    }

    /** The clips under "animations" with their "animation_length" in seconds (0 when not given). */
    private static Map<String, Animation> animations(JsonObject root) {
        Map<String, Animation> result = new LinkedHashMap<>();
        JsonElement animations = root.get("animations");
        if (animations == null || !animations.isJsonObject()) return result;
        for (Map.Entry<String, JsonElement> entry : animations.getAsJsonObject().entrySet()) {
            JsonElement length = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject().get("animation_length") : null;
            result.put(entry.getKey(), new Animation(entry.getKey(), length == null ? 0.0 : length.getAsDouble()));
        }
        return result;
    }
}
