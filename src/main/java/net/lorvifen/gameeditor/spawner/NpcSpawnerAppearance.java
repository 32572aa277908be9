/*
 * Holds an immutable description of how an NPC spawner is drawn: as the plain default type, or as
 * an item or block named by registry id, with a scale, a billboard mode and an item transform. The
 * compact constructor normalizes every field, so any instance, whether built directly, through the
 * with-methods, by defaults or by fromTag, carries a known type, a scale inside the allowed range
 * and billboard and transform strings from the fixed lists. toTag and fromTag round-trip the five
 * fields through NBT, and keys missing from a tag take the defaults of the stored type.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.Locale;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;

public record NpcSpawnerAppearance(
        String type,
        String registryId,
        float scale,
        String billboard,
        String itemTransform
) {
    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_ITEM = "item";
    public static final String TYPE_BLOCK = "block";
    public static final float DEFAULT_SCALE = 1.0F;
    /**
     * Scales outside MIN_SCALE..MAX_SCALE, or scales that are not finite, are not clamped but
     * replaced with DEFAULT_SCALE by the constructor, so 20.0 and 0.01 both become 1.0.
     */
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
     * Accepted billboard strings; normalizeBillboard checks membership against this array, and
     * billboardValues hands out copies of it.
     */
    private static final String[] BILLBOARD_VALUES = {
            BILLBOARD_FIXED,
            BILLBOARD_VERTICAL,
            BILLBOARD_HORIZONTAL,
            BILLBOARD_CENTER
    };
    private static final String[] ITEM_TRANSFORM_VALUES = {
            ITEM_TRANSFORM_NONE,
            ITEM_TRANSFORM_THIRD_PERSON_LEFT,
            ITEM_TRANSFORM_THIRD_PERSON_RIGHT,
            ITEM_TRANSFORM_FIRST_PERSON_LEFT,
            ITEM_TRANSFORM_FIRST_PERSON_RIGHT,
            ITEM_TRANSFORM_HEAD,
            ITEM_TRANSFORM_GUI,
            ITEM_TRANSFORM_GROUND,
            ITEM_TRANSFORM_FIXED
    };

    /**
     * Declared after the value arrays because static fields initialize in order and the
     * constructor reads those arrays. It holds the plain type with an empty id, scale 1.0, a fixed
     * billboard and a fixed item transform.
     */
    public static final NpcSpawnerAppearance DEFAULT = defaults(TYPE_DEFAULT);

    public NpcSpawnerAppearance {
        type = normalizeType(type);
        // Only item and block keep a registry id; the default type always stores an empty one.
        registryId = TYPE_DEFAULT.equals(type) ? "" : clean(registryId);
        scale = Float.isFinite(scale) && scale >= MIN_SCALE && scale <= MAX_SCALE ? scale : DEFAULT_SCALE;
        // An unknown billboard falls back to the type's own default rather than one fixed value: a
        // bad string gives center for an item, and fixed for a block or the default type.
        billboard = normalizeBillboard(billboard, defaultBillboard(type));
        itemTransform = normalizeItemTransform(itemTransform);
    }

    /**
     * Builds the baseline for a type, picking the billboard from the normalized type so that item
     * gets center.
     */
    public static NpcSpawnerAppearance defaults(String type) {
        String normalizedType = normalizeType(type);
        return new NpcSpawnerAppearance(
                normalizedType,
                "",
                DEFAULT_SCALE,
                defaultBillboard(normalizedType),
                ITEM_TRANSFORM_FIXED
        );
    }

    public boolean custom() {
        return TYPE_ITEM.equals(type) || TYPE_BLOCK.equals(type);
    }

    /**
     * Changing the type resets scale, billboard and transform to the new type's defaults, while
     * keeping the type only swaps the id. For example, a block at scale 2 switched to item comes
     * back at scale 1 with a center billboard.
     */
    public NpcSpawnerAppearance withTypeAndId(String nextType, String nextRegistryId) {
        String normalized = normalizeType(nextType);
        if (!normalized.equals(type)) {
            NpcSpawnerAppearance defaults = defaults(normalized);
            return new NpcSpawnerAppearance(normalized, nextRegistryId, defaults.scale,
                    defaults.billboard, defaults.itemTransform);
        }
        return new NpcSpawnerAppearance(normalized, nextRegistryId, this.scale,
                this.billboard, this.itemTransform);
    }

    public NpcSpawnerAppearance withScale(float value) {
        return new NpcSpawnerAppearance(this.type, this.registryId, value,
                this.billboard, this.itemTransform);
    }

    public NpcSpawnerAppearance withBillboard(String value) {
        return new NpcSpawnerAppearance(this.type, this.registryId, this.scale,
                value, this.itemTransform);
    }

    public NpcSpawnerAppearance withItemTransform(String value) {
        return new NpcSpawnerAppearance(this.type, this.registryId, this.scale,
                this.billboard, value);
    }

    /**
     * Writes every field, including the empty id of the default type, under the keys that fromTag
     * reads.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", this.type);
        tag.putString("RegistryId", this.registryId);
        tag.putFloat("Scale", this.scale);
        tag.putString("Billboard", this.billboard);
        tag.putString("ItemTransform", this.itemTransform);
        return tag;
    }

    /**
     * A null or empty tag yields DEFAULT. Otherwise each absent key takes the default of the
     * stored type, and present values still pass through the constructor, so a stored scale of 50
     * loads as 1.0.
     */
    public static NpcSpawnerAppearance fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return DEFAULT;
        }
        String type = tag.getStringOr("Type", "");
        NpcSpawnerAppearance defaults = defaults(type);
        // Tag type ids: 99 = any numeric, 8 = string
        return new NpcSpawnerAppearance(
                type,
                tag.getStringOr("RegistryId", ""),
                DrmNbt.contains(tag, "Scale", 99)
                        ? tag.getFloatOr("Scale", 0.0F)
                        : defaults.scale,
                DrmNbt.contains(tag, "Billboard", 8)
                        ? tag.getStringOr("Billboard", "")
                        : defaults.billboard,
                DrmNbt.contains(tag, "ItemTransform", 8)
                        ? tag.getStringOr("ItemTransform", "")
                        : defaults.itemTransform
        );
    }

    /**
     * Trims and lowercases, so " ITEM " becomes item; anything other than item or block, null
     * included, becomes default.
     */
    public static String normalizeType(String value) {
        String clean = clean(value);
        return TYPE_ITEM.equals(clean) || TYPE_BLOCK.equals(clean) ? clean : TYPE_DEFAULT;
    }

    /**
     * Returns a copy so callers cannot alter the array used for validation.
     */
    public static String[] billboardValues() {
        return BILLBOARD_VALUES.clone();
    }

    public static String[] itemTransformValues() {
        return ITEM_TRANSFORM_VALUES.clone();
    }

    private static String defaultBillboard(String type) {
        return TYPE_ITEM.equals(normalizeType(type)) ? BILLBOARD_CENTER : BILLBOARD_FIXED;
    }

    private static String normalizeBillboard(String value, String fallback) {
        String clean = clean(value);
        // "centered" is accepted as an alias and stored as center.
        if ("centered".equals(clean)) {
            clean = BILLBOARD_CENTER;
        }
        return contains(BILLBOARD_VALUES, clean) ? clean : fallback;
    }

    /**
     * An unknown or null transform becomes fixed, which is also the default; none is a valid
     * stored choice.
     */
    private static String normalizeItemTransform(String value) {
        String clean = clean(value);
        return contains(ITEM_TRANSFORM_VALUES, clean) ? clean : ITEM_TRANSFORM_FIXED;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] values, String expected) {
        for (String value : values) {
            if (value.equals(expected)) {
                return true;
            }
        }
        return false;
    }
}
