/*
 * Turns layout JSON into a CompiledLayout. It reads the stage size and background settings, then
 * sorts the element objects by z, using array position to break ties. For each element it resolves
 * anchor, geometry, colors, image, data binding and visibility, with layered defaults. Missing,
 * null or mistyped values never throw; each reader falls back to a default, so a partial document
 * still compiles. The sprite sheet comes from the HUD profile for the currency_hud gui type and
 * from the general UI profile otherwise.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.layout.HudRenderProfile;
import net.lorvifen.gameeditor.layout.LayoutAssetService;
import net.lorvifen.gameeditor.layout.LayoutCrop;
import net.lorvifen.gameeditor.layout.LayoutDocument;
import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.layout.LayoutModeProfile;
import net.lorvifen.gameeditor.layout.LayoutStorageResolver;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;

public final class LayoutCompiler {
    private LayoutCompiler() {
    }

    /**
     * Null input yields the empty layout; otherwise the JSON is wrapped in a LayoutDocument and
     * passed to the overload below.
     */
    public static CompiledLayout compile(JsonObject layout) {
        if (layout == null) return CompiledLayout.empty();
        return compile(LayoutDocument.fromJson(layout));
    }

    public static CompiledLayout compile(LayoutDocument document) {
        if (document == null) return CompiledLayout.empty();
        JsonObject layout = document.root();
        LayoutModeProfile profile = document.profile();
        String guiType = LayoutStorageResolver.normalizeGuiType(document.guiType());
        // Stage size is floored at 1, so a zero or negative width becomes 1; when absent, the size
        // defaults to 99 by 24.
        int stageWidth = Math.max(1, intValue(object(layout, "stage"), "width", 99));
        int stageHeight = Math.max(1, intValue(object(layout, "stage"), "height", 24));
        // object() never returns null, so a missing stage reads as an empty object and each stage
        // setting below takes its default.
        JsonObject stage = object(layout, "stage");
        JsonObject defaultStyle = object(layout, "defaultUiStyle");
        // Opacity is a 0–100 percent that argb() turns into alpha; the backdrop default of 85
        // percent gives alpha 217.
        int screenBackdropColor = argb(stringValue(stage, "screenBackdropColor", "#0B1016"), intValue(stage, "screenBackdropOpacity", 85), 0x0B1016);
        boolean screenBackdropColorNone = boolValue(stage, "screenBackdropColorNone", false);
        int backgroundColor = argb(stringValue(stage, "backgroundColor", "#000000"), intValue(stage, "backgroundColorOpacity", 100), 0);
        int backgroundOverlayColor = argb(stringValue(stage, "backgroundOverlayColor", "#000000"), intValue(stage, "backgroundOverlayOpacity", 55), 0);
        // Unlike the backdrop flag, these three none-flags default to true when absent.
        boolean backgroundColorNone = boolValue(stage, "backgroundColorNone", true);
        boolean backgroundFrameNone = boolValue(stage, "backgroundFrameNone", true);
        boolean backgroundOverlayColorNone = boolValue(stage, "backgroundOverlayColorNone", true);
        // backgroundImagePath takes precedence over backgroundImage; blank values are skipped and
        // the chosen value is trimmed.
        String backgroundImage = firstNonBlank(stringValue(stage, "backgroundImagePath", ""), stringValue(stage, "backgroundImage", ""));
        // Opacity and blur are clamped to 0–100, so 150 becomes 100 and -5 becomes 0.
        int backgroundImageOpacity = clamp(intValue(stage, "backgroundImageOpacity", 100), 0, 100);
        int backgroundBlur = clamp(intValue(stage, "backgroundBlur", 0), 0, 100);
        String backgroundMaterial = stringValue(stage, "backgroundMaterial", "none").trim().toLowerCase(Locale.ROOT);
        String backgroundImageFit = LayoutImageFit.normalize(stringValue(stage, "backgroundImageFit", "stretch"));
        List<ElementOrder> ordered = new ArrayList<>();
        JsonArray elements = array(layout, "elements");
        // Non-object entries are skipped, but they still advance i, so index stays the position in
        // the original array.
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            // Without an explicit z, z is the position plus one; for example, entries at 0 and 1
            // with no z get 1 and 2 and keep array order.
            ordered.add(new ElementOrder(object, intValue(object, "z", i + 1), i));
        }
        // When two elements share a z, the original index decides, so two elements with z 5 keep
        // their array order.
        ordered.sort(Comparator.comparingInt(ElementOrder::z).thenComparingInt(ElementOrder::index));

        List<CompiledLayoutElement> compiled = new ArrayList<>();
        for (ElementOrder order : ordered) {
            JsonObject object = order.object();
            // The type defaults to panel and also serves as the id when the element has no id.
            String type = stringValue(object, "type", "panel");
            String anchor = normalizeAnchor(stringValue(object, "anchor", "top_left"));
            // The image is the first non-blank of imagePath, image, dialogImagePath and
            // dialogImage.
            String image = firstNonBlank(
                    stringValue(object, "imagePath", ""),
                    stringValue(object, "image", ""),
                    stringValue(object, "dialogImagePath", ""),
                    stringValue(object, "dialogImage", "")
            );
            // Size prefers w and h over width and height, and falls back to 164 by 74. Fill color
            // falls back from fillColor to fill to defaultUiStyle. Fill opacity falls back from
            // fillOpacity to opacity to defaultUiStyle's fillOpacity to 74. Border opacity never
            // consults the default style, and text is always at 100 percent. The stored z re-reads
            // the key with order.z() as fallback, so it equals the sort key.
            compiled.add(new CompiledLayoutElement(
                    stringValue(object, "id", type),
                    type,
                    anchor,
                    anchorX(anchor),
                    anchorY(anchor),
                    intValue(object, "x", 0),
                    intValue(object, "y", 0),
                    intValue(object, "w", intValue(object, "width", 164)),
                    intValue(object, "h", intValue(object, "height", 74)),
                    intValue(object, "z", order.z()),
                    order.index(),
                    argb(stringValue(object, "fillColor", stringValue(object, "fill", stringValue(defaultStyle, "fillColor", "#1F2228"))), intValue(object, "fillOpacity", intValue(object, "opacity", intValue(defaultStyle, "fillOpacity", 74))), 0x1F2228),
                    argb(stringValue(object, "borderColor", stringValue(object, "border", stringValue(defaultStyle, "borderColor", "#3A3F4A"))), intValue(object, "borderOpacity", 100), 0x3A3F4A),
                    argb(stringValue(object, "textColor", "#D8DDE8"), 100, 0xD8DDE8),
                    boolValue(object, "fillNone", boolValue(defaultStyle, "fillNone", false)),
                    boolValue(object, "borderNone", boolValue(defaultStyle, "borderNone", false)),
                    boolValue(object, "textColorNone", false),
                    image,
                    LayoutImageFit.normalize(stringValue(object, "imageFit", "stretch")),
                    LayoutAssetService.imageKey(image),
                    LayoutDataBinding.from(object),
                    LayoutVisibilityRule.from(object),
                    object.deepCopy()
            ));
        }
        // Only the sprite sheet is taken from this profile; the render style is read from the
        // layout directly, whatever the gui type.
        UiRenderProfile renderProfile = "currency_hud".equals(guiType)
                ? HudRenderProfile.from(layout)
                : UiRenderProfile.from(layout);
        // hudOverlay is false when the document has no mode profile.
        return new CompiledLayout(
                guiType,
                profile != null && profile.hudOverlay(),
                UiRenderStyle.from(layout),
                renderProfile.spriteSheet(),
                stageWidth,
                stageHeight,
                screenBackdropColor,
                screenBackdropColorNone,
                backgroundColor,
                backgroundOverlayColor,
                backgroundColorNone,
                backgroundFrameNone,
                backgroundOverlayColorNone,
                backgroundImage,
                backgroundImageOpacity,
                backgroundBlur,
                backgroundMaterial,
                backgroundImageFit,
                LayoutCrop.fromJson(object(stage, "backgroundImageCrop")),
                List.copyOf(compiled)
        );
    }

    /**
     * Returns a fresh empty object instead of null when the key is missing or not an object, so
     * lookups can be chained.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Likewise, a missing or non-array value reads as an empty array, which makes the element loop
     * a no-op.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Missing or JSON-null values give the fallback, and so does any value Gson cannot convert,
     * such as a non-numeric string, because the runtime exception is caught.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Uses the same fallback rules as intValue, for booleans.
     */
    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Uses the same fallback rules, for strings; a number or boolean primitive comes back in its
     * string form.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Builds an ARGB int from a hex color and a 0–100 opacity. For example, "#FF0000" at 85 gives
     * alpha round(85 × 2.55) = 217, so the result is 0xD9FF0000. An opacity of 150 is clamped to
     * 100, which gives alpha 255.
     */
    private static int argb(String hex, int opacity, int fallbackRgb) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        int rgb;
        try {
            // The mask keeps the low six hex digits, so "11223344" gives 0x223344; a value that
            // does not parse, such as "FF223344", which is beyond int range, uses fallbackRgb.
            rgb = Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            rgb = fallbackRgb;
        }
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55F)));
        return (alpha << 24) | rgb;
    }

    /**
     * Lowercases the anchor and turns hyphens and spaces into underscores before matching, so
     * "Bottom-Right" becomes bottom_right; null or any name not listed becomes top_left.
     */
    private static String normalizeAnchor(String anchor) {
        String clean = anchor == null ? "" : anchor.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "top_center", "top_right", "middle_left", "center", "middle_right", "bottom_left", "bottom_center", "bottom_right" -> clean;
            default -> "top_left";
        };
    }

    /**
     * Horizontal slot: 0 left, 1 center, 2 right; for example, bottom_center gives 1 and
     * middle_left gives 0.
     */
    private static int anchorX(String anchor) {
        String clean = normalizeAnchor(anchor);
        if (clean.endsWith("_center") || "center".equals(clean)) return 1;
        if (clean.endsWith("_right")) return 2;
        return 0;
    }

    /**
     * Vertical slot: 0 top, 1 middle, 2 bottom; center counts as middle and gives 1.
     */
    private static int anchorY(String anchor) {
        String clean = normalizeAnchor(anchor);
        if (clean.startsWith("middle_") || "center".equals(clean)) return 1;
        if (clean.startsWith("bottom_")) return 2;
        return 0;
    }

    /**
     * Returns the first non-blank value, trimmed, or an empty string when every value is null or
     * blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pairs an element object with its resolved z and its original array index for sorting.
     */
    private record ElementOrder(JsonObject object, int z, int index) {
    }
}
