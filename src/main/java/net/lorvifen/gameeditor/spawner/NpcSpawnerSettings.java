/*
 * Holds a spawner's runtime settings as an immutable record whose compact constructor normalizes
 * every field. Null enums fall back to defaults, numbers are clamped to fixed ranges, and the
 * target-condition JSON is reparsed, capped to a bounded condition list and re-serialized. The
 * with methods rebuild through copy, so each modified copy passes the same normalization. toTag
 * writes the current keys plus a legacy ActivationMode key derived from spawn mode and redstone
 * gate. fromTag reads the current keys when SpawnMode is present and otherwise maps the legacy
 * activation mode back into a spawn mode and gate; missing numeric, boolean, condition and
 * appearance keys fall back to the values DEFAULT uses.
 */
package net.lorvifen.gameeditor.spawner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Persisted runtime behavior of a spawner.
 *
 * <p>Target conditions are stored as normalized JSON text.
 */
public record NpcSpawnerSettings(
        boolean enabled,
        boolean visible,
        NpcSpawnerSpawnMode spawnMode,
        NpcSpawnerRedstoneGate redstoneGate,
        boolean requireTarget,
        boolean removeWhenInactive,
        boolean spawnParticles,
        NpcSpawnerParticleType spawnParticleType,
        int cooldownTicks,
        int maxActive,
        int waveSize,
        int targetRadius,
        int offsetX,
        int offsetY,
        int offsetZ,
        int spawnRadius,
        String targetConditionsJson,
        NpcSpawnerAppearance appearance) {
    /**
     * Written into every tag as ConfigVersion; fromTag does not read it and tells the formats
     * apart by whether SpawnMode is present.
     */
    public static final int CONFIG_VERSION = 4;
    public static final int DEFAULT_COOLDOWN_TICKS = 200;
    public static final int MIN_COOLDOWN_TICKS = 20;
    /**
     * Cooldown range in game ticks: 20 is one second and 72,000 one hour at the standard 20 ticks
     * per second.
     */
    public static final int MAX_COOLDOWN_TICKS = 72_000;
    /**
     * Caps both maxActive and waveSize in the constructor.
     */
    public static final int MAX_ACTIVE = 32;
    public static final int DEFAULT_TARGET_RADIUS = 8;
    public static final int MAX_TARGET_RADIUS = 64;
    public static final int MAX_OFFSET = 32;
    public static final int MAX_RADIUS = 32;
    public static final int MAX_TARGET_CONDITIONS = 32;
    /**
     * If the normalized conditions serialize longer than this, the whole set is replaced by the
     * defaults rather than cut short.
     */
    public static final int MAX_TARGET_CONDITIONS_JSON = 16_384;

    private static final Gson GSON = new Gson();
    /**
     * Declared before DEFAULT because static fields initialize in text order and building DEFAULT
     * runs normalizeConditionsJson, which needs both GSON and this string.
     */
    private static final String DEFAULT_CONDITIONS_JSON = GSON.toJson(DialogueConditionGroup.defaults());
    /**
     * Enabled and visible, continuous, redstone ignored, no target required, cloud particles,
     * 200-tick cooldown, one active NPC, waves of one, target radius 8, offset (0, 1, 0), spawn
     * radius 0; fromTag returns this exact instance for a null or empty tag.
     */
    public static final NpcSpawnerSettings DEFAULT = new NpcSpawnerSettings(
            true, true, NpcSpawnerSpawnMode.CONTINUOUS, NpcSpawnerRedstoneGate.IGNORE,
            false, false, true, NpcSpawnerParticleType.CLOUD,
            DEFAULT_COOLDOWN_TICKS, 1, 1, DEFAULT_TARGET_RADIUS,
            0, 1, 0, 0, DEFAULT_CONDITIONS_JSON, NpcSpawnerAppearance.DEFAULT);

    /**
     * Null enums are replaced first because the checks below dereference spawnMode and would throw
     * on null.
     */
    public NpcSpawnerSettings {
        spawnMode = spawnMode == null ? NpcSpawnerSpawnMode.CONTINUOUS : spawnMode;
        redstoneGate = redstoneGate == null ? NpcSpawnerRedstoneGate.IGNORE : redstoneGate;
        spawnParticleType = spawnParticleType == null ? NpcSpawnerParticleType.CLOUD : spawnParticleType;
        // Pulse mode keeps no redstone gate and never removes NPCs when inactive, whatever was
        // passed in.
        if (spawnMode == NpcSpawnerSpawnMode.REDSTONE_PULSE) {
            redstoneGate = NpcSpawnerRedstoneGate.IGNORE;
            removeWhenInactive = false;
        }
        // Target-driven modes always require a target.
        if (spawnMode.targetDriven()) {
            requireTarget = true;
        }
        // Example: cooldownTicks 5 becomes 20, maxActive 0 becomes 1, offsetY -40 becomes -32 and
        // spawnRadius 50 becomes 32.
        cooldownTicks = clamp(cooldownTicks, MIN_COOLDOWN_TICKS, MAX_COOLDOWN_TICKS);
        maxActive = clamp(maxActive, 1, MAX_ACTIVE);
        waveSize = clamp(waveSize, 1, MAX_ACTIVE);
        targetRadius = clamp(targetRadius, 1, MAX_TARGET_RADIUS);
        offsetX = clamp(offsetX, -MAX_OFFSET, MAX_OFFSET);
        offsetY = clamp(offsetY, -MAX_OFFSET, MAX_OFFSET);
        offsetZ = clamp(offsetZ, -MAX_OFFSET, MAX_OFFSET);
        spawnRadius = clamp(spawnRadius, 0, MAX_RADIUS);
        // The stored text is therefore always Gson output of a parsed object; null, blank or
        // invalid input becomes the default conditions.
        targetConditionsJson = normalizeConditionsJson(targetConditionsJson);
        appearance = appearance == null ? NpcSpawnerAppearance.DEFAULT : appearance;
    }

    /**
     * Goes through copy and so through the constructor, which reapplies every clamp to the
     * unchanged fields as well.
     */
    public NpcSpawnerSettings withEnabled(boolean value) {
        return copy(value, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive,
                spawnParticles, spawnParticleType, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius, targetConditionsJson, appearance);
    }

    /**
     * A null value stores the defaults; the serialized text is normalized again by the
     * constructor, so more than 32 conditions are trimmed here too.
     */
    public NpcSpawnerSettings withTargetConditions(JsonObject value) {
        return copy(enabled, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive,
                spawnParticles, spawnParticleType, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius,
                GSON.toJson(value == null ? DialogueConditionGroup.defaults() : value), appearance);
    }

    public NpcSpawnerSettings withAppearance(NpcSpawnerAppearance value) {
        return copy(enabled, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive,
                spawnParticles, spawnParticleType, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius, targetConditionsJson,
                value == null ? NpcSpawnerAppearance.DEFAULT : value);
    }

    /**
     * Parses the stored text on each call, so the record keeps only text and changes to the
     * returned object never alter it.
     */
    public JsonObject targetConditions() {
        return parseConditions(targetConditionsJson);
    }

    /** Returns null when the target conditions are the defaults. */
    JsonObject targetConditionsForScan() {
        // Compares the stored text with the default text directly, so default settings skip the
        // parse.
        return DEFAULT_CONDITIONS_JSON.equals(targetConditionsJson) ? null : targetConditions();
    }

    public boolean requiresTarget() {
        return requireTarget || spawnMode.targetDriven();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Every key written here is read back by fromTag except ConfigVersion, and ActivationMode
        // is read only when SpawnMode is absent.
        tag.putInt("ConfigVersion", CONFIG_VERSION);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Visible", visible);
        tag.putString("SpawnMode", spawnMode.id());
        tag.putString("RedstoneGate", redstoneGate.id());
        tag.putString("ActivationMode", activationMode().id()); // legacy key
        tag.putBoolean("RequireTarget", requireTarget);
        tag.putBoolean("RemoveWhenInactive", removeWhenInactive);
        tag.putBoolean("SpawnParticles", spawnParticles);
        tag.putString("SpawnParticleType", spawnParticleType.id());
        tag.putInt("CooldownTicks", cooldownTicks);
        tag.putInt("MaxActive", maxActive);
        tag.putInt("WaveSize", waveSize);
        tag.putInt("TargetRadius", targetRadius);
        tag.putInt("OffsetX", offsetX);
        tag.putInt("OffsetY", offsetY);
        tag.putInt("OffsetZ", offsetZ);
        tag.putInt("SpawnRadius", spawnRadius);
        tag.putString("TargetConditionsJson", targetConditionsJson);
        tag.put("Appearance", appearance.toTag());
        return tag;
    }

    public static NpcSpawnerSettings fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return DEFAULT;
        }
        // The presence of SpawnMode decides the format; the legacy activation mode is parsed
        // either way but used only when SpawnMode is missing.
        boolean hasModernMode = tag.contains("SpawnMode");
        NpcSpawnerActivationMode legacy = NpcSpawnerActivationMode.parse(
                tag.getStringOr("ActivationMode", ""));
        // A missing Enabled, Visible or SpawnParticles key reads as true, while a present one is
        // read as stored; RequireTarget is honoured only in the modern format; values read here
        // still pass through the constructor clamps, so a stored CooldownTicks of 0 loads as 20.
        return new NpcSpawnerSettings(
                !tag.contains("Enabled") || tag.getBooleanOr("Enabled", false),
                !tag.contains("Visible") || tag.getBooleanOr("Visible", false),
                hasModernMode
                        ? NpcSpawnerSpawnMode.parse(tag.getStringOr("SpawnMode", ""))
                        : legacySpawnMode(legacy),
                hasModernMode
                        ? NpcSpawnerRedstoneGate.parse(tag.getStringOr("RedstoneGate", ""))
                        : legacyRedstoneGate(legacy),
                hasModernMode && tag.getBooleanOr("RequireTarget", false),
                tag.getBooleanOr("RemoveWhenInactive", false),
                !tag.contains("SpawnParticles") || tag.getBooleanOr("SpawnParticles", false),
                NpcSpawnerParticleType.parse(tag.getStringOr("SpawnParticleType", "")),
                tag.contains("CooldownTicks") ? tag.getIntOr("CooldownTicks", 0) : DEFAULT_COOLDOWN_TICKS,
                tag.contains("MaxActive") ? tag.getIntOr("MaxActive", 0) : 1,
                tag.contains("WaveSize") ? tag.getIntOr("WaveSize", 0) : 1,
                tag.contains("TargetRadius") ? tag.getIntOr("TargetRadius", 0) : DEFAULT_TARGET_RADIUS,
                tag.getIntOr("OffsetX", 0),
                tag.contains("OffsetY") ? tag.getIntOr("OffsetY", 0) : 1,
                tag.getIntOr("OffsetZ", 0),
                tag.getIntOr("SpawnRadius", 0),
                tag.contains("TargetConditionsJson")
                        ? tag.getStringOr("TargetConditionsJson", "")
                        : DEFAULT_CONDITIONS_JSON,
                DrmNbt.contains(tag, "Appearance", Tag.TAG_COMPOUND)
                        ? NpcSpawnerAppearance.fromTag(tag.getCompoundOrEmpty("Appearance"))
                        : NpcSpawnerAppearance.DEFAULT);
    }

    /**
     * Pulse mode wins over the gate; for other spawn modes only the gate is encoded, and fromTag
     * recovers the mode from SpawnMode instead.
     */
    private NpcSpawnerActivationMode activationMode() {
        return spawnMode == NpcSpawnerSpawnMode.REDSTONE_PULSE
                ? NpcSpawnerActivationMode.REDSTONE_PULSE
                : switch (redstoneGate) {
                    case POWERED -> NpcSpawnerActivationMode.REDSTONE_ON;
                    case UNPOWERED -> NpcSpawnerActivationMode.REDSTONE_OFF;
                    case IGNORE -> NpcSpawnerActivationMode.ALWAYS;
                };
    }

    /**
     * Delegates straight to the canonical constructor so every copy is normalized the same way as
     * a freshly built record.
     */
    private static NpcSpawnerSettings copy(
            boolean enabled,
            boolean visible,
            NpcSpawnerSpawnMode spawnMode,
            NpcSpawnerRedstoneGate redstoneGate,
            boolean requireTarget,
            boolean removeWhenInactive,
            boolean spawnParticles,
            NpcSpawnerParticleType spawnParticleType,
            int cooldownTicks,
            int maxActive,
            int waveSize,
            int targetRadius,
            int offsetX,
            int offsetY,
            int offsetZ,
            int spawnRadius,
            String targetConditionsJson,
            NpcSpawnerAppearance appearance) {
        return new NpcSpawnerSettings(enabled, visible, spawnMode, redstoneGate, requireTarget,
                removeWhenInactive, spawnParticles, spawnParticleType, cooldownTicks, maxActive,
                waveSize, targetRadius, offsetX, offsetY, offsetZ, spawnRadius,
                targetConditionsJson, appearance);
    }

    /**
     * Example: conditions that serialize to 20,000 characters after parsing are replaced by
     * DEFAULT_CONDITIONS_JSON, while 500 characters are kept as reserialized.
     */
    private static String normalizeConditionsJson(String source) {
        JsonObject normalized = parseConditions(source);
        String json = GSON.toJson(normalized);
        return json.length() <= MAX_TARGET_CONDITIONS_JSON ? json : DEFAULT_CONDITIONS_JSON;
    }

    /**
     * Null or blank input parses the default text, and a JSON value that is not an object is
     * replaced by the default group before normalizeCopy runs.
     */
    private static JsonObject parseConditions(String source) {
        try {
            JsonElement parsed = JsonParser.parseString(
                    source == null || source.isBlank() ? DEFAULT_CONDITIONS_JSON : source);
            JsonObject root = DialogueConditionGroup.normalizeCopy(parsed.isJsonObject()
                    ? parsed.getAsJsonObject()
                    : DialogueConditionGroup.defaults());
            JsonArray bounded = new JsonArray();
            JsonArray conditions = DialogueConditionGroup.conditions(root);
            // Stops once 32 conditions are kept; entries that are not objects are dropped without
            // counting, so with 3 leading strings among 40 entries the first 32 objects survive.
            for (int index = 0; index < conditions.size()
                    && bounded.size() < MAX_TARGET_CONDITIONS; index++) {
                JsonElement condition = conditions.get(index);
                if (condition != null && condition.isJsonObject()) {
                    bounded.add(condition.deepCopy());
                }
            }
            // Replaces the conditions member of the normalized root with the bounded copy.
            root.add("conditions", bounded);
            return root;
        } catch (RuntimeException ignored) {
            return DialogueConditionGroup.defaults();
        }
    }

    /**
     * Only REDSTONE_PULSE becomes pulse mode; every other value, including null, becomes
     * CONTINUOUS.
     */
    private static NpcSpawnerSpawnMode legacySpawnMode(NpcSpawnerActivationMode mode) {
        return mode == NpcSpawnerActivationMode.REDSTONE_PULSE
                ? NpcSpawnerSpawnMode.REDSTONE_PULSE
                : NpcSpawnerSpawnMode.CONTINUOUS;
    }

    private static NpcSpawnerRedstoneGate legacyRedstoneGate(NpcSpawnerActivationMode mode) {
        // A null legacy mode is treated as ALWAYS, so it maps to IGNORE.
        return switch (mode == null ? NpcSpawnerActivationMode.ALWAYS : mode) {
            case REDSTONE_ON -> NpcSpawnerRedstoneGate.POWERED;
            case REDSTONE_OFF -> NpcSpawnerRedstoneGate.UNPOWERED;
            case ALWAYS, REDSTONE_PULSE -> NpcSpawnerRedstoneGate.IGNORE;
        };
    }

    /**
     * Each caller here passes min not greater than max; the value is first capped at max, then
     * raised to min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
