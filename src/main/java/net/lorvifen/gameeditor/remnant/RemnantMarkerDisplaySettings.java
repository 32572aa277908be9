/*
 * Holds a remnant marker's display options (scale, billboard mode, item transform), normalized so
 * any instance has a scale within 0.05 to 16, a listed billboard and an item transform that
 * RemnantMarkerOffsets accepts. defaults() picks values per appearance type. stored() leniently
 * rehydrates saved values, falling back to the type defaults. validate() parses strictly and
 * returns null when any supplied value is invalid. Every path ends in the compact constructor,
 * which normalizes again.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.Locale;

public record RemnantMarkerDisplaySettings(float scale, String billboard, String itemTransform) {
    public static final float DEFAULT_SCALE = 1.0F;
    public static final float MIN_SCALE = 0.05F;
    public static final float MAX_SCALE = 16.0F;
    public static final String BILLBOARD_FIXED = "fixed";
    public static final String BILLBOARD_VERTICAL = "vertical";
    public static final String BILLBOARD_HORIZONTAL = "horizontal";
    public static final String BILLBOARD_CENTER = "center";
    public static final String ITEM_TRANSFORM_NONE = "none";
    public static final String ITEM_TRANSFORM_THIRD_PERSON_LEFT = "thirdperson_lefthand";
    public static final String ITEM_TRANSFORM_THIRD_PERSON_RIGHT = "thirdperson_righthand";
    public static final String ITEM_TRANSFORM_FIRST_PERSON_LEFT = "firstperson_lefthand";
    public static final String ITEM_TRANSFORM_FIRST_PERSON_RIGHT = "firstperson_righthand";
    public static final String ITEM_TRANSFORM_HEAD = "head";
    public static final String ITEM_TRANSFORM_GUI = "gui";
    public static final String ITEM_TRANSFORM_GROUND = "ground";
    public static final String ITEM_TRANSFORM_FIXED = "fixed";

    /**
     * Order here is the order callers get from billboardValues(); the getters return clones so
     * this array cannot be changed from outside.
     */
    private static final String[] BILLBOARD_VALUES = {
            BILLBOARD_FIXED, BILLBOARD_VERTICAL, BILLBOARD_HORIZONTAL, BILLBOARD_CENTER};
    private static final String[] ITEM_TRANSFORM_VALUES = {
            ITEM_TRANSFORM_NONE,
            ITEM_TRANSFORM_THIRD_PERSON_LEFT,
            ITEM_TRANSFORM_THIRD_PERSON_RIGHT,
            ITEM_TRANSFORM_FIRST_PERSON_LEFT,
            ITEM_TRANSFORM_FIRST_PERSON_RIGHT,
            ITEM_TRANSFORM_HEAD,
            ITEM_TRANSFORM_GUI,
            ITEM_TRANSFORM_GROUND,
            ITEM_TRANSFORM_FIXED};

    /**
     * Runs for every instance, including those from stored() and validate(). Its billboard
     * fallback is always "fixed" whatever the appearance type, so type-aware fallbacks must be
     * applied before this point.
     */
    public RemnantMarkerDisplaySettings {
        scale = sanitizeScale(scale);
        billboard = normalizeBillboard(billboard, BILLBOARD_FIXED);
        itemTransform = normalizeItemTransform(itemTransform);
    }

    public static RemnantMarkerDisplaySettings defaults(String appearanceType) {
        // Items default to a center billboard; other types default to a fixed rotation.
        String billboard = "item".equals(RemnantMarkerRecord.normalizeAppearanceType(appearanceType))
                ? BILLBOARD_CENTER
                : BILLBOARD_FIXED;
        // The item transform default is "fixed" for every appearance type; only the billboard
        // depends on the type.
        return new RemnantMarkerDisplaySettings(DEFAULT_SCALE, billboard, ITEM_TRANSFORM_FIXED);
    }

    /**
     * Rehydrates persisted settings. Missing/invalid values fall back to defaults.
     */
    public static RemnantMarkerDisplaySettings stored(
            String appearanceType, float scale, String billboard, String itemTransform) {
        RemnantMarkerDisplaySettings defaults = defaults(appearanceType);
        // Out-of-range or non-finite scales fall back rather than fail: 0.0 or NaN becomes 1.0,
        // because the defaults' scale is always DEFAULT_SCALE.
        float storedScale = Float.isFinite(scale) && scale >= MIN_SCALE && scale <= MAX_SCALE
                ? scale : defaults.scale();
        // Passing the type default makes an unknown billboard such as "sideways" become "center"
        // for an item marker, where the constructor alone would give "fixed".
        String storedBillboard = normalizeBillboard(billboard, defaults.billboard());
        String storedTransform = normalizeItemTransform(itemTransform);
        return new RemnantMarkerDisplaySettings(storedScale, storedBillboard, storedTransform);
    }

    /** Strict parsing: absent options retain defaults, but present invalid values fail. */
    public static RemnantMarkerDisplaySettings validate(
            String appearanceType, float scale, String billboard, String itemTransform) {
        // Unlike stored(), a bad scale is rejected outright: 20.0 returns null here instead of
        // becoming 1.0.
        if (!Float.isFinite(scale) || scale < MIN_SCALE || scale > MAX_SCALE) {
            return null;
        }
        RemnantMarkerDisplaySettings defaults = defaults(appearanceType);
        // Null, empty and whitespace-only inputs count as absent and take the default; anything
        // else must match a listed value after the "centered" alias.
        String cleanBillboard = clean(billboard);
        if (!cleanBillboard.isBlank()
                && !contains(BILLBOARD_VALUES, aliasBillboard(cleanBillboard))) {
            return null;
        }
        String cleanTransform = clean(itemTransform);
        // Both checks apply: the string must pass RemnantMarkerOffsets.valid, and the name
        // RemnantMarkerOffsets.transform derives from it must be listed.
        if (!cleanTransform.isBlank() && (!RemnantMarkerOffsets.valid(cleanTransform)
                || !contains(ITEM_TRANSFORM_VALUES, RemnantMarkerOffsets.transform(cleanTransform)))) {
            return null;
        }
        return new RemnantMarkerDisplaySettings(scale,
                cleanBillboard.isBlank() ? defaults.billboard() : aliasBillboard(cleanBillboard),
                cleanTransform.isBlank() ? ITEM_TRANSFORM_FIXED : cleanTransform);
    }

    public static String[] billboardValues() {
        return BILLBOARD_VALUES.clone();
    }

    public static String[] itemTransformValues() {
        return ITEM_TRANSFORM_VALUES.clone();
    }

    private static float sanitizeScale(float value) {
        return Float.isFinite(value) && value >= MIN_SCALE && value <= MAX_SCALE
                ? value : DEFAULT_SCALE;
    }

    private static String normalizeBillboard(String value, String fallback) {
        String clean = aliasBillboard(clean(value));
        return contains(BILLBOARD_VALUES, clean) ? clean : fallback;
    }

    /**
     * "centered" is the only alias; it is mapped before the list lookup so it is both accepted and
     * stored as "center".
     */
    private static String aliasBillboard(String value) {
        return "centered".equals(value) ? BILLBOARD_CENTER : value;
    }

    /**
     * Anything that fails either check, including null, is replaced by "fixed"; the item transform
     * has no per-type fallback.
     */
    private static String normalizeItemTransform(String value) {
        String clean = clean(value);
        return contains(ITEM_TRANSFORM_VALUES, RemnantMarkerOffsets.transform(clean))
                && RemnantMarkerOffsets.valid(clean)
                ? clean : ITEM_TRANSFORM_FIXED;
    }

    /**
     * Null becomes an empty string, and Locale.ROOT lowercasing keeps matching the same under any
     * default locale, so "  CENTER " matches "center".
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A linear scan over a few entries; a null value simply returns false.
     */
    private static boolean contains(String[] values, String value) {
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
