/*
 * Turns a "remnant_msg" GUI layout JSON into immutable runtime objects and provides small helpers
 * for colours, alignment, text wrapping and texture names. RuntimeGui.fromJson parses the text,
 * then fromRoot checks guiType and walks the elements array. It builds each RuntimeElement with a
 * RuntimeStyle that inherits from the document's defaultUiStyle, plus an optional
 * RuntimeImageCrop. Blank or malformed JSON, a wrong guiType, or no usable elements all produce
 * RuntimeGui.fallback() instead of an exception. Every constructor re-clamps and null-defaults its
 * inputs, so readers of the public fields need no checks of their own.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;

public final class RemnantMsgRenderHelper {
    private RemnantMsgRenderHelper() {
    }

    /**
     * Puts alpha derived from a 0–100 percentage on top of the parsed RGB. The percentage is
     * clamped first. Example: opacity 50 gives 50*255/100 = 127.5, which rounds to 128 (0x80), so
     * "#FF0000" becomes 0x80FF0000. Any alpha of 0x80 or more makes the returned int negative,
     * which is still the intended ARGB bit pattern.
     */
    public static int argbColor(String value, int opacity, int fallbackRgb) {
        int rgb = rgbColor(value, fallbackRgb);
        int alpha = clamp((int) Math.round(clamp(opacity, 0, 100) * 255.0d / 100.0d), 0, 255);
        return (alpha << 24) | rgb;
    }

    /**
     * Accepts RRGGBB or AARRGGBB hex, with or without a leading '#', ignoring surrounding
     * whitespace. Null, any other length, or non-hex digits return fallbackRgb masked to 24 bits,
     * so the result never carries alpha bits.
     */
    public static int rgbColor(String value, int fallbackRgb) {
        String text = value == null ? "" : value.trim();
        if (text.startsWith("#")) text = text.substring(1);
        try {
            return switch (text.length()) {
                case 6 -> Integer.parseInt(text, 16) & 0x00ffffff;
                // AARRGGBB: the alpha byte is dropped
                case 8 -> Integer.parseUnsignedInt(text.substring(2), 16) & 0x00ffffff;
                default -> fallbackRgb & 0x00ffffff;
            };
        } catch (RuntimeException ignored) {
            return fallbackRgb & 0x00ffffff;
        }
    }

    /**
     * Case-insensitive and whitespace-tolerant. "repeat" is an alias for "tile", and null or any
     * unknown value becomes "stretch", so callers only ever see contain, cover, tile or stretch.
     */
    public static String normalizeImageFit(String fit) {
        String clean = fit == null ? "" : fit.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "contain", "cover", "tile" -> clean;
            case "repeat" -> "tile";
            default -> "stretch";
        };
    }

    /**
     * Only "center" and "right" survive, compared case-insensitively. Null, blank or unknown
     * values all map to "left".
     */
    public static String normalizeAlign(String align) {
        String clean = align == null ? "" : align.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "center", "right" -> clean;
            default -> "left";
        };
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Measures width in Unicode code points, so a surrogate pair counts as one character. A
     * maxChars of zero or less is raised to 1.
     */
    public static List<String> wrapChars(String text, int maxChars) {
        return ConfigFormLayout.wrap(text, Math.max(1, maxChars), value -> value.codePointCount(0, value.length()));
    }

    /**
     * Trims the path and turns backslashes into forward slashes, so both spellings of one path
     * produce the same key. Null yields "".
     */
    public static String imageKey(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }

    /**
     * Flattens a key into a single lowercase name. Every character outside a-z, 0-9, '/', '.', '_'
     * and '-' becomes '_', and then each '/' also becomes '_'. Example: "UI\Bg Main.png" becomes
     * "ui/bg main.png", then "ui/bg_main.png", then "ui_bg_main.png". A null or blank result
     * becomes "image".
     */
    public static String textureCachePath(String imageKey) {
        String clean = imageKey == null ? "image" : imageKey.toLowerCase(Locale.ROOT).replace('\\', '/');
        clean = clean.replaceAll("[^a-z0-9/._-]", "_").replace('/', '_');
        return clean.isBlank() ? "image" : clean;
    }

    /**
     * Returns the first argument that is non-null and not blank, exactly as given and untrimmed.
     * Returns "" when there is none or the array itself is null.
     */
    public static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Shrinks the box by the padding on every side. Padding is clamped to 0–64, and width and
     * height never drop below 1. Example: (10, 20, 200, 100, 18) gives (28, 38, 164, 64).
     */
    public static RuntimeRect dialogTextRect(int x, int y, int w, int h, int padding) {
        int inset = clamp(padding, 0, 64);
        return new RuntimeRect(x + inset, y + inset, Math.max(1, w - inset * 2), Math.max(1, h - inset * 2));
    }

    public record RuntimeRect(int x, int y, int w, int h) {
    }

    public record RuntimeFrame(int x, int y, int w, int h, double scale) {
    }

    /**
     * Immutable snapshot of one parsed layout. custom is true only when fromRoot built it from a
     * valid document; fallback() sets it false.
     */
    public static final class RuntimeGui {
        public final boolean custom;
        public final UiRenderProfile renderProfile;
        public final UiRenderStyle renderStyle;
        public final int layoutVersion;
        public final int stageWidth;
        public final int stageHeight;
        public final int runtimeScalePercent;
        public final String backgroundColor;
        public final boolean backgroundColorNone;
        public final boolean backgroundFrameNone;
        public final int backgroundColorOpacity;
        public final String backgroundOverlayColor;
        public final boolean backgroundOverlayColorNone;
        public final int backgroundOverlayOpacity;
        public final String backgroundImage;
        public final int backgroundImageOpacity;
        public final String backgroundImageFit;
        public final RuntimeImageCrop backgroundCrop;
        public final Set<String> vanillaButtons;
        public final List<RuntimeElement> elements;

        /**
         * Re-applies limits regardless of caller: stage size at least 1, scale 25–100, opacities
         * 0–100, and fit normalized. vanillaButtons is copied into an unmodifiable set, while
         * elements is stored as passed. renderStyle is always taken from the resolved profile,
         * which defaults to the drawing profile.
         */
        RuntimeGui(boolean custom, UiRenderProfile renderProfile, int layoutVersion, int stageWidth, int stageHeight, int runtimeScalePercent, String backgroundColor, boolean backgroundColorNone, boolean backgroundFrameNone, int backgroundColorOpacity, String backgroundOverlayColor, boolean backgroundOverlayColorNone, int backgroundOverlayOpacity, String backgroundImage, int backgroundImageOpacity, String backgroundImageFit, RuntimeImageCrop backgroundCrop, Set<String> vanillaButtons, List<RuntimeElement> elements) {
            this.custom = custom;
            this.renderProfile = renderProfile == null ? UiRenderProfile.drawing() : renderProfile;
            this.renderStyle = this.renderProfile.style();
            this.layoutVersion = Math.max(0, layoutVersion);
            this.stageWidth = Math.max(1, stageWidth);
            this.stageHeight = Math.max(1, stageHeight);
            this.runtimeScalePercent = clamp(runtimeScalePercent, 25, 100);
            this.backgroundColor = backgroundColor == null ? "" : backgroundColor;
            this.backgroundColorNone = backgroundColorNone;
            this.backgroundFrameNone = backgroundFrameNone;
            this.backgroundColorOpacity = clamp(backgroundColorOpacity, 0, 100);
            this.backgroundOverlayColor = backgroundOverlayColor == null ? "" : backgroundOverlayColor;
            this.backgroundOverlayColorNone = backgroundOverlayColorNone;
            this.backgroundOverlayOpacity = clamp(backgroundOverlayOpacity, 0, 100);
            this.backgroundImage = backgroundImage == null ? "" : backgroundImage;
            this.backgroundImageOpacity = clamp(backgroundImageOpacity, 0, 100);
            this.backgroundImageFit = normalizeImageFit(backgroundImageFit);
            this.backgroundCrop = backgroundCrop == null ? RuntimeImageCrop.none() : backgroundCrop;
            this.vanillaButtons = vanillaButtons == null ? Set.of() : Set.copyOf(vanillaButtons);
            this.elements = elements == null ? List.of() : elements;
        }

        /**
         * Default used for every rejected document: a 420x190 stage at 100% scale, background
         * colour and overlay both marked none, no image, no buttons and no elements.
         */
        public static RuntimeGui fallback() {
            return new RuntimeGui(false, UiRenderProfile.drawing(), 0, 420, 190, 100, "", true, false, 0, "", true, 0, "", 100, "stretch", RuntimeImageCrop.none(), Set.of(), List.of());
        }

        /**
         * Never throws. Null or blank text, Gson parse errors (runtime exceptions), non-object
         * roots and any runtime failure inside fromRoot all return fallback().
         */
        public static RuntimeGui fromJson(String json) {
            if (json == null || json.isBlank()) return fallback();
            try {
                JsonElement parsed = JsonParser.parseString(json);
                return parsed != null && parsed.isJsonObject() ? fromRoot(parsed.getAsJsonObject()) : fallback();
            } catch (RuntimeException ignored) {
                return fallback();
            }
        }

        private static RuntimeGui fromRoot(JsonObject root) {
            // guiType must equal "remnant_msg" exactly, with no trimming or case folding.
            if (root == null || !"remnant_msg".equals(DialogueDocument.string(root, "guiType", ""))) return fallback();
            JsonArray array = DialogueDocument.array(root, "elements");
            if (array.isEmpty()) return fallback();
            JsonObject stage = DialogueDocument.object(root, "stage");
            // Built once and passed to every element as the base its own style keys override.
            RuntimeStyle defaultStyle = RuntimeStyle.fromDefault(DialogueDocument.object(root, "defaultUiStyle"));
            // Read before the elements so each RuntimeElement can flag whether its id is listed as
            // a vanilla button.
            Set<String> vanillaButtons = vanillaButtonKeys(root);
            List<RuntimeElement> out = new ArrayList<>();
            int index = 0;
            // index counts only object entries and is pre-incremented, so the first object is 1.
            // Example: for [5, {...}, {...}] the two objects get indices 1 and 2. That index
            // becomes the default z and the suffix of a generated id.
            for (JsonElement element : array) {
                if (element == null || !element.isJsonObject()) continue;
                RuntimeElement runtimeElement = RuntimeElement.fromJson(element.getAsJsonObject(), defaultStyle, ++index, vanillaButtons);
                if (runtimeElement != null) out.add(runtimeElement);
            }
            // Entries may all be skipped, for example if none is an object, so an empty result
            // also falls back.
            if (out.isEmpty()) return fallback();
            String bg = DialogueDocument.string(stage, "backgroundColor", "");
            String overlay = DialogueDocument.string(stage, "backgroundOverlayColor", "");
            // backgroundImage takes precedence over the older-style key backgroundImagePath when
            // both are present.
            String image = firstNonBlank(DialogueDocument.string(stage, "backgroundImage", ""), DialogueDocument.string(stage, "backgroundImagePath", ""));
            // fromRoot clamps the stage tighter than the constructor does, to 120–1600 wide and
            // 90–1200 tall. backgroundColorNone and backgroundOverlayColorNone default to true
            // when their colour is blank, so an unset colour is not drawn. Overlay opacity
            // defaults to 0 and backgroundFrameNone to true.
            return new RuntimeGui(
                    true,
                    UiRenderProfile.from(root),
                    Math.max(0, DialogueDocument.intValue(root, "layoutVersion", 0)),
                    clamp(DialogueDocument.intValue(stage, "width", 420), 120, 1600),
                    clamp(DialogueDocument.intValue(stage, "height", 190), 90, 1200),
                    clamp(DialogueDocument.intValue(stage, "runtimeScalePercent", 100), 25, 100),
                    bg,
                    DialogueDocument.bool(stage, "backgroundColorNone", bg.isBlank()),
                    DialogueDocument.bool(stage, "backgroundFrameNone", true),
                    clamp(DialogueDocument.intValue(stage, "backgroundColorOpacity", 100), 0, 100),
                    overlay,
                    DialogueDocument.bool(stage, "backgroundOverlayColorNone", overlay.isBlank()),
                    clamp(DialogueDocument.intValue(stage, "backgroundOverlayOpacity", 0), 0, 100),
                    image,
                    clamp(DialogueDocument.intValue(stage, "backgroundImageOpacity", 100), 0, 100),
                    DialogueDocument.string(stage, "backgroundImageFit", "stretch"),
                    RuntimeImageCrop.from(DialogueDocument.object(stage, "backgroundImageCrop")),
                    vanillaButtons,
                    out
            );
        }

        /**
         * buttonConfig may be an object holding a "vanillaButtons" array or a bare array; any
         * other shape yields an empty set. Non-primitive entries are skipped and keys are trimmed,
         * with blanks dropped. Duplicates collapse while first-seen order is kept.
         */
        private static Set<String> vanillaButtonKeys(JsonObject root) {
            Set<String> out = new LinkedHashSet<>();
            JsonElement configElement = root == null ? null : root.get("buttonConfig");
            JsonArray array = null;
            if (configElement != null && configElement.isJsonObject()) {
                JsonElement keysElement = configElement.getAsJsonObject().get("vanillaButtons");
                if (keysElement != null && keysElement.isJsonArray()) array = keysElement.getAsJsonArray();
            } else if (configElement != null && configElement.isJsonArray()) {
                array = configElement.getAsJsonArray();
            }
            if (array == null) return out;
            for (JsonElement element : array) {
                if (element == null || !element.isJsonPrimitive()) continue;
                String key = element.getAsString().trim();
                if (!key.isBlank()) out.add(key);
            }
            return out;
        }
    }

    /**
     * One positioned layout item. source holds a deep copy of the element's JSON, so later edits
     * to the parsed tree do not reach it.
     */
    public static final class RuntimeElement {
        public final String id;
        public final String type;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int z;
        public final int padding;
        public final String text;
        public final boolean textTranslationKey;
        public final boolean vanillaButton;
        public final String image;
        public final String imageFit;
        public final String dialogImage;
        public final RuntimeImageCrop imageCrop;
        public final RuntimeStyle style;
        public final String textAlign;
        public final boolean enabled;
        public final JsonObject source;

        /**
         * Width and height are kept at least 1 and padding at 0–64, while x, y and z pass through
         * unclamped. type is stored as given, since fromJson has already normalized it.
         */
        RuntimeElement(String id, String type, int x, int y, int w, int h, int z, int padding, String text, boolean textTranslationKey, boolean vanillaButton, String image, String imageFit, String dialogImage, RuntimeImageCrop imageCrop, RuntimeStyle style, String textAlign, boolean enabled, JsonObject source) {
            this.id = id == null ? "" : id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.w = Math.max(1, w);
            this.h = Math.max(1, h);
            this.z = z;
            this.padding = clamp(padding, 0, 64);
            this.text = text == null ? "" : text;
            this.textTranslationKey = textTranslationKey;
            this.vanillaButton = vanillaButton;
            this.image = image == null ? "" : image;
            this.imageFit = normalizeImageFit(imageFit);
            this.dialogImage = dialogImage == null ? "" : dialogImage;
            this.imageCrop = imageCrop == null ? RuntimeImageCrop.none() : imageCrop;
            this.style = style == null ? RuntimeStyle.defaultStyle() : style;
            this.textAlign = normalizeAlign(textAlign);
            this.enabled = enabled;
            this.source = source == null ? new JsonObject() : source.deepCopy();
        }

        /**
         * For dialog elements, dialogImage wins and falls back to image when blank. Every other
         * type uses image only.
         */
        public String primaryImage() {
            return "dialog".equals(type) ? firstNonBlank(dialogImage, image) : image;
        }

        public RuntimeImageCrop primaryImageCrop() {
            return imageCrop;
        }

        /**
         * type is lowercased, and anything neither built in nor registered for "remnant_msg" in
         * GuiComponentClientRegistry becomes "panel". Default padding is 18 for dialog and 12
         * otherwise. dialogTextAlign overrides align. vanillaButton is true when the resolved id
         * is in the set.
         */
        static RuntimeElement fromJson(JsonObject element, RuntimeStyle defaultStyle, int index, Set<String> vanillaButtons) {
            String type = DialogueDocument.string(element, "type", "panel").trim().toLowerCase(Locale.ROOT);
            if (!List.of("panel", "image", "dialog", "remnant_close_button").contains(type)
                    && GuiComponentClientRegistry.runtime(type, "remnant_msg").isEmpty()) {
                type = "panel";
            }
            // A missing or blank id is generated from type and index. Example: the third object
            // element, of type image, with no id gets "image_3".
            String id = firstNonBlank(DialogueDocument.string(element, "id", ""), type + "_" + index).trim();
            Set<String> vanilla = vanillaButtons == null ? Set.of() : vanillaButtons;
            return new RuntimeElement(
                    id,
                    type,
                    DialogueDocument.intValue(element, "x", 0),
                    DialogueDocument.intValue(element, "y", 0),
                    DialogueDocument.intValue(element, "w", 120),
                    DialogueDocument.intValue(element, "h", 60),
                    DialogueDocument.intValue(element, "z", index),
                    DialogueDocument.intValue(element, "padding", "dialog".equals(type) ? 18 : 12),
                    DialogueDocument.string(element, "text", ""),
                    DialogueDocument.bool(element, "textTranslationKey", false),
                    vanilla.contains(id),
                    firstNonBlank(DialogueDocument.string(element, "image", ""), DialogueDocument.string(element, "imagePath", "")),
                    DialogueDocument.string(element, "imageFit", "stretch"),
                    firstNonBlank(DialogueDocument.string(element, "dialogImage", ""), DialogueDocument.string(element, "dialogImagePath", "")),
                    RuntimeImageCrop.from(DialogueDocument.object(element, "imageCrop")),
                    RuntimeStyle.fromElement(element, defaultStyle, type),
                    firstNonBlank(DialogueDocument.string(element, "dialogTextAlign", ""), DialogueDocument.string(element, "align", "left")),
                    DialogueDocument.bool(element, "enabled", true),
                    element
            );
        }
    }

    /**
     * Colours stay as the raw strings from JSON. Opacity and glow are kept at 0–100 and border
     * width at 0 or more.
     */
    public static final class RuntimeStyle {
        public final String fillColor;
        public final int fillOpacity;
        public final boolean fillNone;
        public final String borderColor;
        public final int borderWidth;
        public final boolean borderNone;
        public final int glow;
        public final String textColor;

        /**
         * A null text colour becomes "#e8edf7", while null fill and border colours become "".
         */
        RuntimeStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, int borderWidth, boolean borderNone, int glow, String textColor) {
            this.fillColor = fillColor == null ? "" : fillColor;
            this.fillOpacity = clamp(fillOpacity, 0, 100);
            this.fillNone = fillNone;
            this.borderColor = borderColor == null ? "" : borderColor;
            this.borderWidth = Math.max(0, borderWidth);
            this.borderNone = borderNone;
            this.glow = clamp(glow, 0, 100);
            this.textColor = textColor == null ? "#e8edf7" : textColor;
        }

        static RuntimeStyle defaultStyle() {
            return new RuntimeStyle("#181D24", 87, false, "#8DB7FF", 1, false, 20, "#e8edf7");
        }

        /**
         * Each key has an alias, where the first one found non-blank wins: fillColor/fill,
         * fillOpacity/opacity, borderColor/border, outlineGlow/borderGlow and
         * dialogTextColor/textColor. Unset keys take defaultStyle() values, while fillNone and
         * borderNone default to false.
         */
        static RuntimeStyle fromDefault(JsonObject style) {
            RuntimeStyle base = defaultStyle();
            return new RuntimeStyle(
                    firstNonBlank(DialogueDocument.string(style, "fillColor", ""), DialogueDocument.string(style, "fill", ""), base.fillColor),
                    clamp(DialogueDocument.intValue(style, "fillOpacity", DialogueDocument.intValue(style, "opacity", base.fillOpacity)), 0, 100),
                    DialogueDocument.bool(style, "fillNone", false),
                    firstNonBlank(DialogueDocument.string(style, "borderColor", ""), DialogueDocument.string(style, "border", ""), base.borderColor),
                    Math.max(0, DialogueDocument.intValue(style, "borderWidth", base.borderWidth)),
                    DialogueDocument.bool(style, "borderNone", false),
                    clamp(DialogueDocument.intValue(style, "outlineGlow", DialogueDocument.intValue(style, "borderGlow", base.glow)), 0, 100),
                    firstNonBlank(DialogueDocument.string(style, "dialogTextColor", ""), DialogueDocument.string(style, "textColor", ""), base.textColor)
            );
        }

        /**
         * Every unset key inherits from base. For image and dialog elements, fillNone and
         * borderNone default to true only when the element sets no colour of its own.
         */
        static RuntimeStyle fromElement(JsonObject element, RuntimeStyle base, String type) {
            RuntimeStyle fallback = base == null ? defaultStyle() : base;
            String fill = firstNonBlank(DialogueDocument.string(element, "fillColor", ""), DialogueDocument.string(element, "fill", ""), fallback.fillColor);
            String border = firstNonBlank(DialogueDocument.string(element, "borderColor", ""), DialogueDocument.string(element, "border", ""), fallback.borderColor);
            boolean imageLike = "dialog".equals(type) || "image".equals(type);
            // Checks only the element's own colour keys, not the inherited one. Example: an image
            // element with no fill gets fillNone true even though the base fill is "#181D24". A
            // panel gets false whatever base.fillNone is.
            boolean fillNoneDefault = imageLike && firstNonBlank(DialogueDocument.string(element, "fillColor", ""), DialogueDocument.string(element, "fill", "")).isBlank();
            boolean borderNoneDefault = imageLike && firstNonBlank(DialogueDocument.string(element, "borderColor", ""), DialogueDocument.string(element, "border", "")).isBlank();
            return new RuntimeStyle(
                    fill,
                    clamp(DialogueDocument.intValue(element, "fillOpacity", DialogueDocument.intValue(element, "opacity", fallback.fillOpacity)), 0, 100),
                    DialogueDocument.bool(element, "fillNone", fillNoneDefault),
                    border,
                    Math.max(0, DialogueDocument.intValue(element, "borderWidth", fallback.borderWidth)),
                    DialogueDocument.bool(element, "borderNone", borderNoneDefault),
                    clamp(DialogueDocument.intValue(element, "outlineGlow", DialogueDocument.intValue(element, "borderGlow", fallback.glow)), 0, 100),
                    firstNonBlank(DialogueDocument.string(element, "dialogTextColor", ""), DialogueDocument.string(element, "textColor", ""), fallback.textColor)
            );
        }
    }

    /**
     * Source-image crop rectangle plus the source size it refers to. The constructor does no
     * clamping; from() keeps every number at 0 or more.
     */
    public static final class RuntimeImageCrop {
        public final boolean enabled;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int sourceW;
        public final int sourceH;

        RuntimeImageCrop(boolean enabled, int x, int y, int w, int h, int sourceW, int sourceH) {
            this.enabled = enabled;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.sourceW = sourceW;
            this.sourceH = sourceH;
        }

        static RuntimeImageCrop none() {
            return new RuntimeImageCrop(false, 0, 0, 0, 0, 0, 0);
        }

        /**
         * A null object yields the disabled all-zero crop, and enabled otherwise defaults to
         * false.
         */
        static RuntimeImageCrop from(JsonObject crop) {
            if (crop == null) return none();
            return new RuntimeImageCrop(
                    DialogueDocument.bool(crop, "enabled", false),
                    Math.max(0, DialogueDocument.intValue(crop, "x", 0)),
                    Math.max(0, DialogueDocument.intValue(crop, "y", 0)),
                    Math.max(0, DialogueDocument.intValue(crop, "w", 0)),
                    Math.max(0, DialogueDocument.intValue(crop, "h", 0)),
                    Math.max(0, DialogueDocument.intValue(crop, "sourceW", 0)),
                    Math.max(0, DialogueDocument.intValue(crop, "sourceH", 0))
            );
        }
    }
}
