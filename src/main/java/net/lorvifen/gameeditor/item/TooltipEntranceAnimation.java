/*
 * Builds, cleans and evaluates a staged entrance animation for four tooltip targets: surface,
 * frame, item and content. defaults() supplies the built-in stages, and normalize() lays a stored
 * JSON object over them target by target, clamping every number and replacing unknown easings, so
 * its result always holds exactly four stages in default order. fromLayout() turns that normalized
 * JSON into an immutable Profile, whose transform methods map elapsed milliseconds to alpha,
 * scale, offset and rotation. stage() and withTiming() read or edit one stage by normalizing the
 * whole animation first.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TooltipEntranceAnimation {
    public static final String SURFACE = "surface";
    public static final String FRAME = "frame";
    public static final String ITEM = "item";
    public static final String CONTENT = "content";
    public static final String ITEM_GROW = "grow";
    public static final String ITEM_SPIN = "spin";
    public static final String ITEM_FADE_IN_OUT = "fade_in_out";
    /**
     * Order matters only for listing; normalizeItemEntranceMode() falls back to grow for anything
     * outside this list.
     */
    public static final List<String> ITEM_ENTRANCE_MODES = List.of(ITEM_GROW, ITEM_SPIN, ITEM_FADE_IN_OUT);
    /**
     * target() accepts only these names, after trimming and lowercasing; anything else becomes the
     * empty string and is ignored.
     */
    private static final Set<String> TARGETS = Set.of(SURFACE, FRAME, ITEM, CONTENT);
    /**
     * normalizeStage() replaces any easing outside this set with the default stage's easing, while
     * ease() treats "linear" and every unmatched name as the identity curve.
     */
    private static final Set<String> EASINGS = Set.of("linear", "smoothstep", "out_cubic", "out_quart", "out_back");

    private TooltipEntranceAnimation() {
    }

    /**
     * Each call builds a fresh object, so normalize() can read it as a fallback without sharing
     * state. For example, the item stage starts at 80 ms and lasts 260 ms, finishing at 340 ms,
     * and the content stage finishes at 125 + 190 = 315 ms.
     */
    public static JsonObject defaults() {
        JsonObject value = new JsonObject();
        value.addProperty("enabled", true);
        value.addProperty("restartGapMs", 180);
        JsonArray stages = new JsonArray();
        stages.add(stageJson(SURFACE, 0, 140, "out_cubic", 0, 96, -4, 0, 0));
        stages.add(stageJson(FRAME, 45, 150, "out_quart", 0, 100, 0, 0, 0));
        stages.add(stageJson(ITEM, 80, 260, "out_back", 0, 34, 0, 3, -24));
        stages.add(stageJson(CONTENT, 125, 190, "out_cubic", 0, 100, 0, 4, 0));
        value.add("stages", stages);
        return value;
    }

    /**
     * Output is always a newly built object. Authored stages are keyed by their cleaned target, so
     * a later duplicate of the same target replaces an earlier one. Non-object entries and unknown
     * targets are skipped, and a target with no authored stage passes null as its source.
     */
    public static JsonObject normalize(JsonObject source) {
        JsonObject fallback = defaults();
        JsonObject value = new JsonObject();
        value.addProperty("enabled", TooltipJson.bool(source, "enabled", true));
        // Keeps the restart gap within 50–2000 ms, so a stored 10 becomes 50.
        value.addProperty("restartGapMs", clamp(TooltipJson.integer(source, "restartGapMs", 180), 50, 2000));
        Map<String, JsonObject> authored = new LinkedHashMap<>();
        JsonArray sourceStages = array(source, "stages");
        for (JsonElement element : sourceStages) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject stage = element.getAsJsonObject();
            String target = target(TooltipJson.string(stage, "target", ""));
            if (!target.isBlank()) {
                authored.put(target, stage);
            }
        }
        JsonArray stages = new JsonArray();
        // Walking the default stages rather than the authored ones fixes both the count and the
        // order of the output.
        for (JsonElement fallbackElement : fallback.getAsJsonArray("stages")) {
            JsonObject fallbackStage = fallbackElement.getAsJsonObject();
            String target = fallbackStage.get("target").getAsString();
            stages.add(normalizeStage(authored.get(target), fallbackStage));
        }
        value.add("stages", stages);
        return value;
    }

    /**
     * A missing or non-object "entranceAnimation" gives an empty object, which normalize() then
     * fills entirely from defaults.
     */
    public static Profile fromLayout(JsonObject layout) {
        JsonObject source = object(layout, "entranceAnimation");
        JsonObject normalized = normalize(source);
        Map<String, Stage> stages = new LinkedHashMap<>();
        for (JsonElement element : normalized.getAsJsonArray("stages")) {
            JsonObject stage = element.getAsJsonObject();
            String target = stage.get("target").getAsString();
            stages.put(target, new Stage(
                    target,
                    stage.get("delayMs").getAsInt(),
                    stage.get("durationMs").getAsInt(),
                    stage.get("easing").getAsString(),
                    stage.get("fromAlpha").getAsInt(),
                    stage.get("fromScalePercent").getAsInt(),
                    stage.get("fromX").getAsInt(),
                    stage.get("fromY").getAsInt(),
                    stage.get("fromRotation").getAsInt()));
        }
        return new Profile(normalized.get("enabled").getAsBoolean(), normalized.get("restartGapMs").getAsInt(), Map.copyOf(stages));
    }

    /**
     * Returns a deep copy. An unknown target cleans to "", which matches no stage, so the result
     * is an empty object.
     */
    public static JsonObject stage(JsonObject animation, String target) {
        String cleanTarget = target(target);
        JsonObject normalized = normalize(animation);
        for (JsonElement element : normalized.getAsJsonArray("stages")) {
            JsonObject stage = element.getAsJsonObject();
            if (cleanTarget.equals(TooltipJson.string(stage, "target", ""))) {
                return stage.deepCopy();
            }
        }
        return new JsonObject();
    }

    /**
     * Returns the whole normalized animation, not the input object. With an unknown target, no
     * stage is changed, but the result is still normalized.
     */
    public static JsonObject withTiming(JsonObject animation, String target, int delayMs, int durationMs) {
        JsonObject normalized = normalize(animation);
        String cleanTarget = target(target);
        for (JsonElement element : normalized.getAsJsonArray("stages")) {
            JsonObject stage = element.getAsJsonObject();
            if (cleanTarget.equals(TooltipJson.string(stage, "target", ""))) {
                stage.addProperty("delayMs", clamp(delayMs, 0, 5000));
                stage.addProperty("durationMs", clamp(durationMs, 1, 5000));
                break;
            }
        }
        return normalized;
    }

    /**
     * Null, blank or unknown text yields grow, and " SPIN " yields spin.
     */
    public static String normalizeItemEntranceMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return ITEM_ENTRANCE_MODES.contains(clean) ? clean : ITEM_GROW;
    }

    /**
     * The target always comes from the fallback, so an authored stage's spelling or case never
     * reaches the output. Every numeric field is clamped; for example, fromScalePercent 5 becomes
     * 10 and fromRotation 720 becomes 360.
     */
    private static JsonObject normalizeStage(JsonObject source, JsonObject fallback) {
        JsonObject value = new JsonObject();
        String target = fallback.get("target").getAsString();
        value.addProperty("target", target);
        value.addProperty("delayMs", clamp(TooltipJson.integer(source, "delayMs", fallback.get("delayMs").getAsInt()), 0, 5000));
        value.addProperty("durationMs", clamp(TooltipJson.integer(source, "durationMs", fallback.get("durationMs").getAsInt()), 1, 5000));
        // Trimmed and lowercased before the check, so "Out_Cubic" is kept as "out_cubic" while
        // "ease_in" falls back to the default stage's easing.
        String easing = TooltipJson.string(source, "easing", fallback.get("easing").getAsString()).trim().toLowerCase(Locale.ROOT);
        value.addProperty("easing", EASINGS.contains(easing) ? easing : fallback.get("easing").getAsString());
        value.addProperty("fromAlpha", clamp(TooltipJson.integer(source, "fromAlpha", fallback.get("fromAlpha").getAsInt()), 0, 100));
        value.addProperty("fromScalePercent", clamp(TooltipJson.integer(source, "fromScalePercent", fallback.get("fromScalePercent").getAsInt()), 10, 200));
        value.addProperty("fromX", clamp(TooltipJson.integer(source, "fromX", fallback.get("fromX").getAsInt()), -256, 256));
        value.addProperty("fromY", clamp(TooltipJson.integer(source, "fromY", fallback.get("fromY").getAsInt()), -256, 256));
        value.addProperty("fromRotation", clamp(TooltipJson.integer(source, "fromRotation", fallback.get("fromRotation").getAsInt()), -360, 360));
        return value;
    }

    /**
     * Writes its values as given with no clamping, so it suits only trusted defaults.
     */
    private static JsonObject stageJson(String target, int delayMs, int durationMs, String easing, int fromAlpha,
            int fromScalePercent, int fromX, int fromY, int fromRotation) {
        JsonObject value = new JsonObject();
        value.addProperty("target", target);
        value.addProperty("delayMs", delayMs);
        value.addProperty("durationMs", durationMs);
        value.addProperty("easing", easing);
        value.addProperty("fromAlpha", fromAlpha);
        value.addProperty("fromScalePercent", fromScalePercent);
        value.addProperty("fromX", fromX);
        value.addProperty("fromY", fromY);
        value.addProperty("fromRotation", fromRotation);
        return value;
    }

    private static String target(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return TARGETS.contains(clean) ? clean : "";
    }

    /**
     * Returns an empty object when the key is missing or holds another type, so callers can read
     * it without null checks.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Returns an empty array in the same cases, so normalize() can iterate without a null check.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The compact constructor clamps the gap again and copies the stage map, treating null as
     * empty, so a Profile built directly keeps the same rules as one built by fromLayout().
     */
    public record Profile(boolean enabled, int restartGapMs, Map<String, Stage> stages) {
        public Profile {
            restartGapMs = clamp(restartGapMs, 50, 2000);
            stages = stages == null ? Map.of() : Map.copyOf(stages);
        }

        /**
         * The fallback stage starts at its end values, with alpha 100, scale 100 and no offset or
         * rotation, so an unknown target animates as the identity at every time.
         */
        public Stage stage(String target) {
            return stages.getOrDefault(target, new Stage(target, 0, 1, "linear", 100, 100, 0, 0, 0));
        }

        /**
         * Example with the default item stage at 210 ms: raw = (210 − 80) / 260 = 0.5 and out_back
         * gives about 1.088, so scale is 0.34 + 0.66 × 1.088 ≈ 1.058 and rotation is −24 + 24 ×
         * 1.088 ≈ 2.1, both overshooting, while alpha follows the linear 0.5.
         */
        public Transform transform(String target, long elapsedMs) {
            if (!enabled) {
                return Transform.IDENTITY;
            }
            Stage stage = stage(target);
            // Before the delay, raw is negative and clamps to 0, so the stage holds its starting
            // values. After delay plus duration, it holds at 1. Math.max(1, …) avoids dividing by
            // a zero duration.
            double raw = (double) (elapsedMs - stage.delayMs()) / Math.max(1, stage.durationMs());
            double progress = clamp01(raw);
            double eased = ease(stage.easing(), progress);
            // Alpha follows linear progress rather than the eased value, so out_back overshoot
            // cannot push opacity past full. The clamp below still bounds it to 0–1.
            float alpha = (float) lerp(stage.fromAlpha() / 100.0, 1.0, progress);
            float scale = (float) lerp(stage.fromScalePercent() / 100.0, 1.0, eased);
            float offsetX = (float) lerp(stage.fromX(), 0.0, eased);
            float offsetY = (float) lerp(stage.fromY(), 0.0, eased);
            float rotation = (float) lerp(stage.fromRotation(), 0.0, eased);
            return new Transform(Math.max(0.0F, Math.min(1.0F, alpha)), scale, offsetX, offsetY, rotation);
        }

        /**
         * Only the item stage's timing and easing are used, and its starting values are ignored.
         * Spin fades alpha with progress and turns from −180° to 0. Fade_in_out drives alpha
         * alone. Grow, also used for any unknown mode, fades alpha and scales from 0.25 to 1.
         */
        public Transform itemTransform(String mode, long elapsedMs) {
            if (!enabled) {
                return Transform.IDENTITY;
            }
            Stage stage = stage(ITEM);
            double raw = (double) (elapsedMs - stage.delayMs()) / Math.max(1, stage.durationMs());
            double progress = clamp01(raw);
            double eased = ease(stage.easing(), progress);
            return switch (normalizeItemEntranceMode(mode)) {
                case ITEM_SPIN -> new Transform((float) progress, 1.0F, 0.0F, 0.0F, (float) lerp(-180.0, 0.0, eased));
                case ITEM_FADE_IN_OUT -> new Transform(itemFadeInOut(progress), 1.0F, 0.0F, 0.0F, 0.0F);
                default -> new Transform((float) progress, (float) lerp(0.25, 1.0, eased), 0.0F, 0.0F, 0.0F);
            };
        }
    }

    /**
     * Ranges are enforced only when a stage comes from normalize(), not when the record is built
     * directly.
     */
    public record Stage(String target, int delayMs, int durationMs, String easing, int fromAlpha,
                        int fromScalePercent, int fromX, int fromY, int fromRotation) {
    }

    public record Transform(float alpha, float scale, float offsetX, float offsetY, float rotation) {
        public static final Transform IDENTITY = new Transform(1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Curves map 0 to 0 and 1 to 1; for example, out_cubic at 0.5 gives 1 − 0.5³ = 0.875. out_back
     * overshoots above 1 before settling, and at 0 it gives 1 − 2.70158 + 1.70158 = 0.
     */
    private static double ease(String easing, double progress) {
        double value = clamp01(progress);
        return switch (easing) {
            case "smoothstep" -> value * value * (3.0 - 2.0 * value);
            case "out_cubic" -> 1.0 - Math.pow(1.0 - value, 3.0);
            case "out_quart" -> 1.0 - Math.pow(1.0 - value, 4.0);
            case "out_back" -> {
                double c1 = 1.70158;
                double c3 = c1 + 1.0;
                yield 1.0 + c3 * Math.pow(value - 1.0, 3.0) + c1 * Math.pow(value - 1.0, 2.0);
            }
            default -> value;
        };
    }

    private static double lerp(double start, double end, double progress) {
        return start + (end - start) * progress;
    }

    // Fades in, dips to 32% opacity, then fades back to full.
    private static float itemFadeInOut(double progress) {
        double value = clamp01(progress);
        // Pins the finished state to exactly full opacity.
        if (value >= 1.0) {
            return 1.0F;
        }
        // The three segments meet without jumps: the first ends at 1, the dip runs from 1 to 0.32
        // and the last rises from 0.32. For example, progress 0.57 gives (0.57 − 0.42) / 0.30 =
        // 0.5, smoothstep keeps 0.5, and the alpha is 0.66.
        if (value < 0.42) {
            return (float) ease("smoothstep", value / 0.42);
        }
        if (value < 0.72) {
            return (float) lerp(1.0, 0.32, ease("smoothstep", (value - 0.42) / 0.30));
        }
        return (float) lerp(0.32, 1.0, ease("smoothstep", (value - 0.72) / 0.28));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
