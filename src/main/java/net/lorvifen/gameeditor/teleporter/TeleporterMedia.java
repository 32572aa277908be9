/*
 * Holds how a teleporter is shown: either an image asset, with a fit mode and an optional crop
 * rectangle, or an item stack. The compact constructor normalizes every field, so any instance
 * holds cleaned values whether it comes from empty(), from() or a direct call. from() reads a
 * nested JSON object and falls back to a flat legacy image key, and toJson() writes the nested
 * form back under the same keys that from() reads.
 */
package net.lorvifen.gameeditor.teleporter;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.layout.LayoutImageFit;

public record TeleporterMedia(
    String mode,
    String image,
    String imageFit,
    boolean cropEnabled,
    int cropX,
    int cropY,
    int cropW,
    int cropH,
    int sourceW,
    int sourceH,
    String itemId,
    int itemCount,
    int itemSize
) {
    public static final String MODE_IMAGE = "image";
    public static final String MODE_ITEM = "item";

    /**
     * Any mode other than "item" becomes "image". Crop and source sizes are floored at 0,
     * itemCount is clamped to 1..999 and itemSize to 8..256. For example, itemCount 0 becomes 1,
     * itemSize 1000 becomes 256, and cropX -5 becomes 0.
     */
    public TeleporterMedia {
        mode = MODE_ITEM.equals(mode) ? MODE_ITEM : MODE_IMAGE;
        image = safeAsset(image);
        imageFit = LayoutImageFit.normalize(imageFit);
        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);
        cropW = Math.max(0, cropW);
        cropH = Math.max(0, cropH);
        sourceW = Math.max(0, sourceW);
        sourceH = Math.max(0, sourceH);
        itemId = resourceIdOrBlank(itemId);
        itemCount = clamp(itemCount, 1, 999);
        itemSize = clamp(itemSize, 8, 256);
    }

    public static TeleporterMedia empty() {
        return new TeleporterMedia(MODE_IMAGE, "", "contain", false, 0, 0, 0, 0, 0, 0, "", 1, 32);
    }

    /**
     * When complexKey is missing, is not a JSON object, or source is null, only the legacy image
     * is kept and the other fields get the same defaults as empty(). When the nested object exists
     * but its "image" is blank, the legacy image is still used.
     */
    public static TeleporterMedia from(JsonObject source, String complexKey, String legacyImageKey) {
        JsonObject media = source != null && source.has(complexKey) && source.get(complexKey).isJsonObject() ? source.getAsJsonObject(complexKey) : null;
        String legacyImage = TeleporterDocument.string(source, legacyImageKey, "");
        if (media == null) return new TeleporterMedia(MODE_IMAGE, legacyImage, "contain", false, 0, 0, 0, 0, 0, 0, "", 1, 32);
        return new TeleporterMedia(
            TeleporterDocument.string(media, "mode", MODE_IMAGE),
            first(TeleporterDocument.string(media, "image", ""), legacyImage),
            TeleporterDocument.string(media, "imageFit", "contain"),
            TeleporterDocument.bool(media, "cropEnabled", false),
            TeleporterDocument.integer(media, "cropX", 0),
            TeleporterDocument.integer(media, "cropY", 0),
            TeleporterDocument.integer(media, "cropW", 0),
            TeleporterDocument.integer(media, "cropH", 0),
            TeleporterDocument.integer(media, "sourceW", 0),
            TeleporterDocument.integer(media, "sourceH", 0),
            TeleporterDocument.string(media, "itemId", ""),
            TeleporterDocument.integer(media, "itemCount", 1),
            TeleporterDocument.integer(media, "itemSize", 32)
        );
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("mode", mode);
        json.addProperty("image", image);
        json.addProperty("imageFit", imageFit);
        json.addProperty("cropEnabled", cropEnabled);
        json.addProperty("cropX", cropX);
        json.addProperty("cropY", cropY);
        json.addProperty("cropW", cropW);
        json.addProperty("cropH", cropH);
        json.addProperty("sourceW", sourceW);
        json.addProperty("sourceH", sourceH);
        json.addProperty("itemId", itemId);
        json.addProperty("itemCount", itemCount);
        json.addProperty("itemSize", itemSize);
        return json;
    }

    /**
     * Checks only the field that belongs to the current mode. An item-mode value with an image set
     * but a blank itemId still counts as empty.
     */
    public boolean emptyValue() {
        return MODE_ITEM.equals(mode) ? itemId.isBlank() : image.isBlank();
    }

    /**
     * Trims the path and turns backslashes into slashes, so "a\\b.png" becomes "a/b.png". Any ".."
     * or NUL character blanks the whole value, and longer paths are cut to 512 characters.
     */
    private static String safeAsset(String raw) {
        String normalized = raw == null ? "" : raw.trim().replace('\\', '/');
        if (normalized.contains("..") || normalized.indexOf(0) >= 0) return "";
        return normalized.length() <= 512 ? normalized : normalized.substring(0, 512);
    }

    /**
     * Lowercases the input and keeps it only in namespace:path form. "Minecraft:Stone" becomes
     * "minecraft:stone", while "stone", which has no colon, becomes "".
     */
    private static String resourceIdOrBlank(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? normalized : "";
    }

    /**
     * Returns a when it is not blank, otherwise b, with a null b turned into "".
     */
    private static String first(String a, String b) {
        return a != null && !a.isBlank() ? a : (b == null ? "" : b);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
