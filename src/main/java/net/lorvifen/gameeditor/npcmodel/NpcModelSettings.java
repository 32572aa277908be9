/*
 * Holds an NPC's model configuration (provider, model and animation paths, texture mode, scale and
 * a keyed map of animation behaviors) and converts it to and from Gson JSON. The readers start
 * from defaults(), overwrite fields from the input, then call clamp() whenever the input is
 * non-null, and toJson() clamps before writing, so stored values stay normalized and bounded. When
 * no "behaviors" object is present, flat legacy clip keys are read into the default behaviors
 * instead. toJson writes both the behavior map and a legacy "clips" object. resolvedBehavior walks
 * a fallback chain that ends at idle.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class NpcModelSettings {
    /**
     * clamp() forces this value back and toJson always writes it, so a schema read from JSON is
     * never kept.
     */
    public static final String SCHEMA = "drm.npc_model.v3";
    public static final String PROVIDER_CUSTOM_NPCS = "customnpcs";
    public static final String PROVIDER_GECKOLIB = "geckolib";
    public static final String PROVIDER_ENTITY = "entity";
    public static final String ENTITY_TEXTURE_NATIVE = "native";
    public static final String ENTITY_TEXTURE_OVERRIDE = "override";

    /**
     * Applied by safe(), which truncates longer text instead of rejecting it.
     */
    public static final int MAX_PATH_CHARS = 512;
    public static final int MAX_CLIP_CHARS = 96;
    public static final int MAX_BEHAVIOR_ID_CHARS = 64;

    /**
     * Enforced in fromJson and clamp: entries past the 64th, in iteration order, are dropped.
     */
    public static final int MAX_BEHAVIORS = 64;

    public static final String BEHAVIOR_IDLE = "idle";
    public static final String BEHAVIOR_WALK = "walk";
    public static final String BEHAVIOR_SPRINT = "sprint";
    public static final String BEHAVIOR_ATTACK = "attack";
    public static final String BEHAVIOR_HURT = "hurt";
    public static final String BEHAVIOR_DEATH = "death";

    public String schema = SCHEMA;
    public String provider = PROVIDER_CUSTOM_NPCS;
    public String model = "";
    public String animation = "";
    /**
     * « native » ou « override » ; avec « override », un NPC de type entité utilise la texture du modèle
     * configuré.
     */
    public String entityTextureMode = ENTITY_TEXTURE_NATIVE;

    /**
     * Comportements d'animation déclaratifs. L'identifiant indique l'état visé (p. ex. idle, walk, sprint,
     * attack, hurt, death) et la liaison associée la source, le clip et le mode de lecture.
     */
    public final Map<String, NpcAnimationBinding> behaviors = new LinkedHashMap<>();
    /**
     * clamp() turns a non-finite value into 1.0 and keeps the result within 0.05 to 16.
     */
    public double assetScale = 1.0D;

    /**
     * Installing the six defaults here means every instance starts with idle, walk, sprint,
     * attack, hurt and death bindings.
     */
    public NpcModelSettings() {
        installDefaultBehaviors();
    }

    public static NpcModelSettings defaults() {
        return new NpcModelSettings();
    }

    /**
     * A null object returns the unclamped defaults. Missing keys or values of the wrong type fall
     * back to the default for that field.
     */
    public static NpcModelSettings fromJson(JsonObject object) {
        NpcModelSettings settings = defaults();
        if (object == null) return settings;

        settings.schema = text(object, "schema", SCHEMA);
        settings.provider = text(object, "provider", PROVIDER_CUSTOM_NPCS);
        settings.model = text(object, "model", "");
        settings.animation = text(object, "animation", "");
        settings.entityTextureMode = text(object, "entityTextureMode", ENTITY_TEXTURE_NATIVE);
        settings.assetScale = number(object, "assetScale", 1.0D);

        JsonObject behaviors = childOrNull(object, "behaviors");
        if (behaviors != null) {
            // The JSON map replaces the defaults rather than merging with them, so an empty
            // "behaviors" object leaves no bindings and resolvedBehavior then returns null.
            settings.behaviors.clear();
            for (Map.Entry<String, JsonElement> entry : behaviors.entrySet()) {
                // Keys that normalize to the same id overwrite one another: "Walk" and "walk" both
                // become "walk", and the later entry wins.
                String behaviorId = normalizeBehaviorId(entry.getKey());
                if (behaviorId.isBlank() || settings.behaviors.size() >= MAX_BEHAVIORS) continue;
                settings.behaviors.put(behaviorId, NpcAnimationBinding.fromJson(entry.getValue()));
            }
        } else {
            // Only older JSON without a "behaviors" object reaches this branch. It rewrites the
            // clips of the default bindings.
            settings.readLegacyClips(object);
        }

        settings.clamp();
        return settings;
    }

    /**
     * Returns plain defaults unless useGeckoLibModel is true. Otherwise the flat gecko* keys map
     * onto the GeckoLib provider and the behavior clips.
     */
    public static NpcModelSettings fromLegacyAppearance(JsonObject appearance) {
        NpcModelSettings settings = defaults();
        if (appearance == null || !bool(appearance, "useGeckoLibModel", false)) return settings;

        settings.provider = PROVIDER_GECKOLIB;
        settings.model = text(appearance, "geckoModelId", "");
        settings.animation = text(appearance, "geckoAnimationFile", "");
        settings.setClip(BEHAVIOR_IDLE, text(appearance, "geckoIdleAnimation", "idle"));
        settings.setClip(BEHAVIOR_WALK, text(appearance, "geckoWalkAnimation", "walk"));
        // This must come after the walk clip is set, because sprint copies whatever walk now
        // holds. Death copies hurt in the same way below.
        settings.setClip(BEHAVIOR_SPRINT, settings.clip(BEHAVIOR_WALK));
        settings.setClip(BEHAVIOR_ATTACK, text(appearance, "geckoAttackAnimation", "attack"));
        settings.setClip(BEHAVIOR_HURT, text(appearance, "geckoHurtAnimation", "hurt"));
        settings.setClip(BEHAVIOR_DEATH, settings.clip(BEHAVIOR_HURT));
        settings.assetScale = number(appearance, "scale", 1.0D);
        settings.clamp();
        return settings;
    }

    public JsonObject toJson() {
        // Clamping here mutates this instance, so serializing also normalizes the live object.
        clamp();
        JsonObject json = new JsonObject();
        json.addProperty("schema", SCHEMA);
        json.addProperty("provider", provider);
        json.addProperty("model", model);
        json.addProperty("animation", animation);
        json.addProperty("entityTextureMode", entityTextureMode);

        JsonObject behaviorsJson = new JsonObject();
        for (Map.Entry<String, NpcAnimationBinding> entry : behaviors.entrySet()) {
            behaviorsJson.add(entry.getKey(), entry.getValue().toJson());
        }
        json.add("behaviors", behaviorsJson);

        // Forme héritée des clips, écrite en plus du registre de comportements.
        JsonObject clips = new JsonObject();
        // Sprint and death are not written here; readLegacyClips rebuilds them from walk and hurt.
        clips.addProperty(BEHAVIOR_IDLE, clip(BEHAVIOR_IDLE));
        clips.addProperty(BEHAVIOR_WALK, clip(BEHAVIOR_WALK));
        clips.addProperty(BEHAVIOR_ATTACK, clip(BEHAVIOR_ATTACK));
        clips.addProperty(BEHAVIOR_HURT, clip(BEHAVIOR_HURT));
        json.add("clips", clips);
        json.addProperty("assetScale", assetScale);
        return json;
    }

    public NpcModelSettings copy() {
        // Makes a deep copy through a JSON round trip. Because toJson always writes "behaviors",
        // the copy is read from that map and the "clips" object is ignored.
        return fromJson(toJson());
    }

    public boolean usesGeckoLib() {
        // An empty model path counts as not using GeckoLib, even when the provider is geckolib.
        return PROVIDER_GECKOLIB.equals(provider) && !model.isBlank();
    }

    public boolean usesModdedEntity() {
        return PROVIDER_ENTITY.equals(provider) && !model.isBlank();
    }

    public boolean usesEntityTextureOverride() {
        return usesModdedEntity() && ENTITY_TEXTURE_OVERRIDE.equals(entityTextureMode);
    }

    public boolean hasRuntimeIntegration() {
        if (usesGeckoLib() || usesModdedEntity()) return true;
        // A single binding whose provider is anything other than "model" is enough to report
        // runtime integration, even with the default provider.
        for (NpcAnimationBinding binding : behaviors.values()) {
            if (binding != null && !"model".equals(binding.provider)) {
                return true;
            }
        }
        return false;
    }

    public NpcAnimationBinding behavior(String behaviorId) {
        // Exact lookup with no fallback; returns null for an unknown id.
        return behaviors.get(normalizeBehaviorId(behaviorId));
    }

    /**
     * Résout un comportement exact, puis les fallbacks : le sprint se dégrade en marche, une attaque
     * spécialisée en attaque générique, la mort en blessure, puis tout le reste en repos.
     */
    public NpcAnimationBinding resolvedBehavior(String behaviorId) {
        // Example: "Attack.Slash" normalizes to "attack.slash". If that has no usable clip,
        // "attack" is tried, then "idle". The result is null when idle is also missing or blank.
        String normalized = normalizeBehaviorId(behaviorId);
        NpcAnimationBinding direct = usable(behaviors.get(normalized));
        if (direct != null) return direct;

        if (BEHAVIOR_SPRINT.equals(normalized)) {
            direct = usable(behaviors.get(BEHAVIOR_WALK));
        } else if (normalized.startsWith(BEHAVIOR_ATTACK + ".")) {
            direct = usable(behaviors.get(BEHAVIOR_ATTACK));
        } else if (BEHAVIOR_DEATH.equals(normalized)) {
            direct = usable(behaviors.get(BEHAVIOR_HURT));
        }
        if (direct != null) return direct;

        return usable(behaviors.get(BEHAVIOR_IDLE));
    }

    public String clip(String behaviorId) {
        NpcAnimationBinding binding = behavior(behaviorId);
        // Returns "" when no binding exists, so callers never see null from this method.
        return binding == null ? "" : binding.clip;
    }

    public void setClip(String behaviorId, String clip) {
        String normalized = normalizeBehaviorId(behaviorId);
        // Ids that are blank after normalization are silently ignored.
        if (normalized.isBlank()) return;
        // A missing id gets its default binding first; for an unknown id that is the idle-style
        // looping binding. Only the clip is replaced afterwards.
        NpcAnimationBinding binding = behaviors.computeIfAbsent(normalized, NpcModelSettings::defaultBinding);
        binding.clip = clip == null ? "" : clip;
        binding.clamp();
    }

    public void clamp() {
        schema = SCHEMA;
        // Example: " GeckoLib " becomes "geckolib". Any value other than geckolib or entity
        // becomes customnpcs.
        provider = safe(provider, 32).toLowerCase(java.util.Locale.ROOT);
        if (!PROVIDER_GECKOLIB.equals(provider) && !PROVIDER_ENTITY.equals(provider)) provider = PROVIDER_CUSTOM_NPCS;
        entityTextureMode = safe(entityTextureMode, 16).toLowerCase(java.util.Locale.ROOT);
        if (!ENTITY_TEXTURE_OVERRIDE.equals(entityTextureMode)) entityTextureMode = ENTITY_TEXTURE_NATIVE;
        // Backslashes become forward slashes after truncation, so Windows-style paths are stored
        // in the same form as others.
        model = safe(model, MAX_PATH_CHARS).replace('\\', '/');
        animation = safe(animation, MAX_PATH_CHARS).replace('\\', '/');

        // The retired humanoid model is swapped and its behaviors are reset to the defaults, which
        // discards custom bindings. The retired jar-fist model keeps its behaviors. Otherwise only
        // the retired humanoid animation file is swapped.
        if (isRetiredHumanoidModel(model)) {
            model = "geometry/default_zombie.geo.json";
            animation = "animations/default_zombie.animation.json";
            behaviors.clear();
            installDefaultBehaviors();
        } else if (isRetiredJarFistModel(model)) {
            model = "geometry/jar_fist/jar_fist.geo.json";
            animation = "animations/jar_fist/jar_fist.animation.json";
        } else if ("animations/default_humanoid.animation.json".equalsIgnoreCase(animation)) {
            animation = "animations/default_zombie.animation.json";
        }

        // The map is rebuilt because normalizing can change keys. Null bindings become fresh
        // NpcAnimationBinding instances, and colliding keys keep the later binding.
        Map<String, NpcAnimationBinding> clean = new LinkedHashMap<>();
        for (Map.Entry<String, NpcAnimationBinding> entry : behaviors.entrySet()) {
            String behaviorId = normalizeBehaviorId(entry.getKey());
            if (behaviorId.isBlank() || clean.size() >= MAX_BEHAVIORS) continue;
            NpcAnimationBinding binding = entry.getValue() == null ? new NpcAnimationBinding() : entry.getValue();
            binding.clamp();
            clean.put(behaviorId, binding);
        }
        behaviors.clear();
        behaviors.putAll(clean);
        if (!Double.isFinite(assetScale)) assetScale = 1.0D;
        // Example: 40 becomes 16, 0 becomes 0.05, and NaN becomes 1.0 on the line above.
        assetScale = Math.max(0.05D, Math.min(16.0D, assetScale));
    }

    private void installDefaultBehaviors() {
        // The LinkedHashMap keeps this insertion order, which is also the key order in toJson
        // output.
        behaviors.put(BEHAVIOR_IDLE, defaultBinding(BEHAVIOR_IDLE));
        behaviors.put(BEHAVIOR_WALK, defaultBinding(BEHAVIOR_WALK));
        behaviors.put(BEHAVIOR_SPRINT, defaultBinding(BEHAVIOR_SPRINT));
        behaviors.put(BEHAVIOR_ATTACK, defaultBinding(BEHAVIOR_ATTACK));
        behaviors.put(BEHAVIOR_HURT, defaultBinding(BEHAVIOR_HURT));
        behaviors.put(BEHAVIOR_DEATH, defaultBinding(BEHAVIOR_DEATH));
    }

    private void readLegacyClips(JsonObject root) {
        // child() returns an empty object when "clips" is absent, so each text() call falls
        // through to the flat key and then to the literal.
        JsonObject clips = child(root, "clips");
        setClip(BEHAVIOR_IDLE, text(clips, BEHAVIOR_IDLE, text(root, "idleClip", "idle")));
        setClip(BEHAVIOR_WALK, text(clips, BEHAVIOR_WALK, text(root, "walkClip", "walk")));
        setClip(BEHAVIOR_SPRINT, clip(BEHAVIOR_WALK));
        // The literal fallbacks "attack1" for attack and "death" for hurt match the clips that
        // defaultBinding uses.
        setClip(BEHAVIOR_ATTACK, text(clips, BEHAVIOR_ATTACK, text(root, "attackClip", "attack1")));
        setClip(BEHAVIOR_HURT, text(clips, BEHAVIOR_HURT, text(root, "hurtClip", "death")));
        setClip(BEHAVIOR_DEATH, clip(BEHAVIOR_HURT));
    }

    private static NpcAnimationBinding defaultBinding(String behaviorId) {
        // Sprint is the walk binding with a 1.3 speed multiplier. Any id not listed, including
        // normalized custom ids, gets the idle-style binding.
        return switch (normalizeBehaviorId(behaviorId)) {
            case BEHAVIOR_WALK -> NpcAnimationBinding.of("walk", "loop", "customnpcs_movement");
            case BEHAVIOR_SPRINT -> {
                NpcAnimationBinding binding = NpcAnimationBinding.of("walk", "loop", "customnpcs_movement");
                binding.speedMultiplier = 1.3D;
                yield binding;
            }
            case BEHAVIOR_ATTACK -> NpcAnimationBinding.of("attack1", "once", "fixed");
            case BEHAVIOR_HURT -> NpcAnimationBinding.of("death", "once", "fixed");
            case BEHAVIOR_DEATH -> NpcAnimationBinding.of("death", "hold_last", "fixed");
            default -> NpcAnimationBinding.of("idle", "loop", "fixed");
        };
    }

    private static NpcAnimationBinding usable(NpcAnimationBinding binding) {
        // A blank clip counts as no binding, so resolvedBehavior moves on to its fallback.
        return binding == null || binding.clip == null || binding.clip.isBlank() ? null : binding;
    }

    public static String normalizeBehaviorId(String value) {
        // Truncation to 64 characters happens before filtering. Example: " Attack.Heavy Slash!"
        // becomes "attack.heavyslash", and null becomes "".
        String raw = safe(value, MAX_BEHAVIOR_ID_CHARS).toLowerCase(java.util.Locale.ROOT);
        StringBuilder normalized = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Every character outside a-z, 0-9, underscore, hyphen, dot and colon is dropped,
            // including non-ASCII letters.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ':') {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }

    private static boolean isRetiredHumanoidModel(String value) {
        return "geometry/default_humanoid.geo.json".equalsIgnoreCase(value);
    }

    private static boolean isRetiredJarFistModel(String value) {
        return "geometry/real_jar_fist.geo.json".equalsIgnoreCase(value);
    }

    private static JsonObject child(JsonObject parent, String key) {
        // Unlike childOrNull, this never returns null, which lets callers read keys without a
        // presence check.
        JsonObject child = childOrNull(parent, key);
        return child == null ? new JsonObject() : child;
    }

    private static JsonObject childOrNull(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        // A key that holds a non-object value, such as an array or string, is treated as absent.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String text(JsonObject parent, String key, String fallback) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        // A value Gson cannot read as a string, such as an object, yields the fallback rather than
        // an exception.
        try { return element.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static double number(JsonObject parent, String key, double fallback) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        // A non-numeric string throws inside getAsDouble and yields the fallback.
        try { return element.getAsDouble(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        // Gson parses a string primitive with Boolean.parseBoolean, so "yes" reads as false rather
        // than as the fallback.
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static String safe(String value, int maximum) {
        // Null becomes "", and surrounding whitespace is trimmed before the length check.
        String text = value == null ? "" : value.trim();
        return text.length() <= maximum ? text : text.substring(0, maximum);
    }
}
