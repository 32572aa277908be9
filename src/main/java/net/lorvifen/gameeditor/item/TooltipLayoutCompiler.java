/*
 * Turns an editor layout JSON object whose guiType is "tooltip" into a TooltipTemplateDefinition.
 * compile works on a cleaned deep copy and builds a fresh output object from header fields, a
 * frame of ARGB colours and a layout block, then serializes it and parses it back through
 * TooltipTemplateDefinition.fromJson. Every source value passes through the small readers and
 * sanitizers at the bottom, which clamp numbers, check colours and resource ids and fall back to
 * defaults, so malformed values become defaults rather than errors. Elements are filtered, ordered
 * by z, compiled to one uniform shape and then laid out by TooltipWorkspacePolicy against the
 * stage size.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.layout.UiRenderProfile;

public final class TooltipLayoutCompiler {
    public static final String GUI_TYPE = "tooltip";
    /**
     * Element types compileElement accepts; an element whose trimmed, lowercased type is not in
     * this set is dropped from the output.
     */
    private static final Set<String> ELEMENT_TYPES = Set.of(
            "panel", "image",
            "tooltip_item",
            "tooltip_text", "tooltip_pair", "tooltip_section",
            "tooltip_divider", "tooltip_split"
    );

    private TooltipLayoutCompiler() {
    }

    public static boolean isTooltipLayout(JsonObject root) {
        // The match ignores case and surrounding whitespace, so " Tooltip " qualifies; a null root
        // or a missing guiType gives false.
        return root != null && GUI_TYPE.equals(TooltipJson.string(root, "guiType", "").trim().toLowerCase(Locale.ROOT));
    }

    public static TooltipTemplateDefinition compile(JsonObject source) {
        // A non-tooltip layout gives null rather than an exception, so callers must check the
        // result.
        if (!isTooltipLayout(source)) return null;
        // cleanLayout runs on the copy, so the caller's JSON object is not touched by compilation.
        JsonObject root = source.deepCopy();
        TooltipContentPolicy.cleanLayout(root);
        JsonObject output = new JsonObject();
        output.addProperty("format", "lorvifen_rpg_maker.item_tooltip_template");
        output.addProperty("version", 2);
        String id = TooltipJson.normalizeId(TooltipJson.string(root, "id", "tooltip_layout"));
        // An id that normalizes to blank falls back to "tooltip_layout", and a blank displayName
        // then falls back to that final id.
        output.addProperty("id", id.isBlank() ? "tooltip_layout" : id);
        String displayName = TooltipJson.string(root, "displayName", "").trim();
        output.addProperty("displayName", displayName.isBlank() ? output.get("id").getAsString() : displayName);
        output.addProperty("enabled", TooltipJson.bool(root, "enabled", true));
        output.add("frame", compileFrame(root));
        // components is always written empty; all content goes into layout.elements.
        output.add("components", new JsonArray());
        output.add("layout", compileLayout(root));
        return TooltipTemplateDefinition.fromJson(output.toString());
    }

    private static JsonObject compileFrame(JsonObject root) {
        // Explicit tooltipAppearance colours override the values derived from defaultUiStyle, key
        // by key.
        JsonObject explicit = object(root, "tooltipAppearance");
        JsonObject style = object(root, "defaultUiStyle");
        String fill = color(style, "fillColor", "#17202A");
        int opacity = clamp(TooltipJson.integer(style, "fillOpacity", 94), 0, 100);
        // With the defaults, opacity 94 gives alpha round(94 * 255 / 100) = round(239.7) = 240 =
        // F0, so the derived background is #F017202A, the same as the fallback.
        String background = withOpacity(fill, opacity, "#F017202A");
        // The border takes no opacity: a 6-digit colour gains FF alpha, e.g. #8DB7FF becomes
        // #FF8DB7FF, while an 8-digit one is kept as given.
        String border = opaque(color(style, "borderColor", "#8DB7FF"), "#FF8DB7FF");
        JsonObject frame = new JsonObject();
        frame.addProperty("backgroundStart", argb(explicit, "backgroundStart", background));
        frame.addProperty("backgroundEnd", argb(explicit, "backgroundEnd", background));
        frame.addProperty("borderStart", argb(explicit, "borderStart", border));
        frame.addProperty("borderEnd", argb(explicit, "borderEnd", border));
        return frame;
    }

    private static JsonObject compileLayout(JsonObject root) {
        JsonObject stage = object(root, "stage");
        // Width is clamped to 32..512 and height to 1..512; every element below is clamped and
        // filtered against these two values.
        int width = clamp(TooltipJson.integer(stage, "width", 240), 32, 512);
        int height = clamp(TooltipJson.integer(stage, "height", 160), 1, 512);
        JsonObject layout = new JsonObject();
        var renderProfile = UiRenderProfile.from(root);
        layout.addProperty("renderStyle", renderProfile.style().serializedName());
        layout.addProperty("spriteSheet", renderProfile.spriteSheet());
        layout.addProperty("spriteLayout", firstNonBlank(
                TooltipJson.string(root, "spriteLayout", ""),
                "drm_v1"
        ));
        layout.addProperty("replaceVanilla", TooltipJson.bool(root, "replaceVanillaTooltip", true));
        layout.addProperty("width", width);
        layout.addProperty("height", height);

        JsonObject background = new JsonObject();
        background.addProperty("color", color(stage, "backgroundColor", "#17202A"));
        background.addProperty("colorNone", TooltipJson.bool(stage, "backgroundColorNone", true));
        background.addProperty("frameNone", TooltipJson.bool(stage, "backgroundFrameNone", true));
        background.addProperty("opacity", clamp(TooltipJson.integer(stage, "backgroundColorOpacity", 100), 0, 100));
        // backgroundImage takes precedence over backgroundImagePath; unlike element images, this
        // value is not length-limited.
        background.addProperty("image", firstNonBlank(
                TooltipJson.string(stage, "backgroundImage", ""),
                TooltipJson.string(stage, "backgroundImagePath", "")
        ));
        background.addProperty("imageFit", imageFit(TooltipJson.string(stage, "backgroundImageFit", "stretch")));
        background.addProperty("imageOpacity", clamp(TooltipJson.integer(stage, "backgroundImageOpacity", 100), 0, 100));
        background.add("imageCrop", crop(object(stage, "backgroundImageCrop")));
        layout.add("background", background);
        layout.add("entranceAnimation", TooltipEntranceAnimation.normalize(object(root, "entranceAnimation")));

        JsonArray elements = new JsonArray();
        JsonArray sourceElements = array(root, "elements");
        // Order matters here: elements outside the stage are dropped before sorting, the stable
        // sort by z (default 0) keeps source order among equal z, and the cap of 64 applies before
        // compileElement, so elements of unknown type still use up slots.
        sourceElements.asList().stream()
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .filter(value -> TooltipWorkspacePolicy.contains(TooltipWorkspacePolicy.bounds(value), width, height))
                .sorted(Comparator.comparingInt(value -> TooltipJson.integer(value, "z", 0)))
                .limit(64L)
                .map(value -> compileElement(value, width, height))
                .filter(value -> value != null)
                .forEach(elements::add);
        // The bounds check is repeated after TooltipWorkspacePolicy.normalize has run on the
        // array, and only elements that pass it reach the output.
        TooltipWorkspacePolicy.normalize(elements, width, height);
        JsonArray visible = new JsonArray();
        for (JsonElement element : elements) {
            if (TooltipWorkspacePolicy.contains(
                    TooltipWorkspacePolicy.bounds(element.getAsJsonObject()), width, height)) {
                visible.add(element);
            }
        }
        layout.add("elements", visible);
        return layout;
    }

    /**
     * Every accepted element is written with the full set of keys regardless of its type; the type
     * only changes the default entranceStage.
     */
    private static JsonObject compileElement(JsonObject source, int stageWidth, int stageHeight) {
        String type = TooltipJson.string(source, "type", "").trim().toLowerCase(Locale.ROOT);
        if (!ELEMENT_TYPES.contains(type)) return null;
        JsonObject value = new JsonObject();
        value.addProperty("type", type);
        // Position and size are clamped to the stage separately, so x + w can still exceed it: x
        // 200 and w 100 on a 240-wide stage stay 200 and 100.
        value.addProperty("x", clamp(TooltipJson.integer(source, "x", 0), 0, stageWidth));
        value.addProperty("y", clamp(TooltipJson.integer(source, "y", 0), 0, stageHeight));
        // Size reads w, then width, then defaults to 16; fill opacity likewise falls back to
        // opacity before 100.
        value.addProperty("w", clamp(TooltipJson.integer(source, "w", TooltipJson.integer(source, "width", 16)), 1, stageWidth));
        value.addProperty("h", clamp(TooltipJson.integer(source, "h", TooltipJson.integer(source, "height", 16)), 1, stageHeight));
        value.addProperty("text", limit(TooltipJson.string(source, "text", ""), 2048));
        value.addProperty("textTranslationKey", TooltipJson.bool(source, "textTranslationKey", false));
        value.addProperty("fillColor", color(source, "fillColor", "#17202A"));
        value.addProperty("fillOpacity", clamp(TooltipJson.integer(source, "fillOpacity", TooltipJson.integer(source, "opacity", 100)), 0, 100));
        value.addProperty("fillNone", TooltipJson.bool(source, "fillNone", false));
        value.addProperty("borderColor", color(source, "borderColor", "#8DB7FF"));
        value.addProperty("borderNone", TooltipJson.bool(source, "borderNone", false));
        value.addProperty("image", limit(firstNonBlank(
                TooltipJson.string(source, "image", ""),
                TooltipJson.string(source, "imagePath", "")
        ), 512));
        value.addProperty("imageFit", imageFit(TooltipJson.string(source, "imageFit", "stretch")));
        value.add("imageCrop", crop(object(source, "imageCrop")));
        // Texture-animation keys are merged in as deep copies, so the element shares no JSON nodes
        // with the normalized result.
        JsonObject textureAnimation = TooltipTextureAnimation.normalize(source);
        for (String key : textureAnimation.keySet()) {
            value.add(key, textureAnimation.get(key).deepCopy());
        }
        value.addProperty("textColor", color(source, "textColor", "#D8DDE8"));
        value.addProperty("font", resource(TooltipJson.string(source, "font", "")));
        value.addProperty("textScalePercent", TooltipTextScale.normalize(TooltipJson.integer(source, "textScalePercent", 100)));
        value.addProperty("wrap", TooltipJson.bool(source, "wrap", true));
        value.addProperty("left", limit(TooltipJson.string(source, "left", ""), 1024));
        value.addProperty("right", limit(TooltipJson.string(source, "right", ""), 1024));
        value.addProperty("leftTranslationKey", TooltipJson.bool(source, "leftTranslationKey", false));
        value.addProperty("rightTranslationKey", TooltipJson.bool(source, "rightTranslationKey", false));
        value.addProperty("leftColor", color(source, "leftColor", "#D8DDE8"));
        value.addProperty("rightColor", color(source, "rightColor", "#A7FF70"));
        value.addProperty("gap", clamp(TooltipJson.integer(source, "gap", 12), 0, 64));
        // source is fixed to "lore" for every element; any source value in the input is ignored.
        value.addProperty("source", "lore");
        value.addProperty("lineHeight", clamp(TooltipJson.integer(source, "lineHeight", 10), 8, 32));
        value.addProperty("lineColor", color(source, "lineColor", "#80556172"));
        value.addProperty("thickness", clamp(TooltipJson.integer(source, "thickness", 1), 1, 4));
        String splitDirection = TooltipJson.string(source, "splitDirection", "vertical").trim().toLowerCase(Locale.ROOT);
        // Anything other than "horizontal", including blank or misspelled values, becomes
        // "vertical".
        value.addProperty("splitDirection", "horizontal".equals(splitDirection) ? "horizontal" : "vertical");
        value.addProperty("splitPercent", clamp(TooltipJson.integer(source, "splitPercent", 50), 10, 90));
        value.addProperty("splitGap", clamp(TooltipJson.integer(source, "splitGap", 8), 0, 64));
        value.addProperty("previewItem", resource(TooltipJson.string(source, "previewItem", "minecraft:netherite_sword")));
        value.addProperty("itemRenderMode", TooltipItemRenderMode.normalize(TooltipJson.string(source, "itemRenderMode", "item_spin")));
        value.addProperty("itemModelView", TooltipItemModelView.normalize(TooltipJson.string(source, "itemModelView", "3d")));
        value.addProperty("itemEntranceMode", TooltipEntranceAnimation.normalizeItemEntranceMode(
                TooltipJson.string(source, "itemEntranceMode", "grow")));
        value.addProperty("itemSize", clamp(TooltipJson.integer(source, "itemSize", 24), 8, 96));
        value.addProperty("modelScalePercent", clamp(TooltipJson.integer(source, "modelScalePercent", 100), 25, 200));
        value.addProperty("slotFrame", TooltipJson.bool(source, "slotFrame", true));
        value.addProperty("showDecorations", TooltipJson.bool(source, "showDecorations", false));
        value.addProperty("spinSpeed", clamp(TooltipJson.integer(source, "spinSpeed", 42), -360, 360));
        // Legacy tiltDegrees, clamped to -80..80, only serves as the default for rotationXDegrees,
        // and the final rotationX is written under both keys; e.g. tiltDegrees 100 with no
        // rotationXDegrees gives 80 for both.
        int legacyTilt = clamp(TooltipJson.integer(source, "tiltDegrees", -24), -80, 80);
        int rotationX = clamp(TooltipJson.integer(source, "rotationXDegrees", legacyTilt), -180, 180);
        value.addProperty("rotationXDegrees", rotationX);
        value.addProperty("rotationYDegrees", clamp(TooltipJson.integer(source, "rotationYDegrees", 0), -180, 180));
        value.addProperty("rotationZDegrees", clamp(TooltipJson.integer(source, "rotationZDegrees", 0), -180, 180));
        value.addProperty("tiltDegrees", rotationX);
        // The default stage is item for tooltip_item, surface for panel and content for every
        // other type.
        String defaultEntranceStage = "tooltip_item".equals(type) ? "item"
                : "panel".equals(type) ? "surface"
                : "content";
        String entranceStage = TooltipJson.string(source, "entranceStage", defaultEntranceStage)
                .trim()
                .toLowerCase(Locale.ROOT);
        // An unrecognized entranceStage becomes content, not the type's default, so a tooltip_item
        // with an invalid stage gets content rather than item.
        value.addProperty(
                "entranceStage",
                Set.of("none", "surface", "frame", "item", "content").contains(entranceStage)
                        ? entranceStage
                        : "content"
        );
        return value;
    }

    /**
     * A missing or non-object crop gives enabled false with all zeros; offsets and sizes are only
     * floored at 0, while the source dimensions are also capped at 8192.
     */
    private static JsonObject crop(JsonObject source) {
        JsonObject crop = new JsonObject();
        crop.addProperty("enabled", TooltipJson.bool(source, "enabled", false));
        crop.addProperty("x", Math.max(0, TooltipJson.integer(source, "x", 0)));
        crop.addProperty("y", Math.max(0, TooltipJson.integer(source, "y", 0)));
        crop.addProperty("w", Math.max(0, TooltipJson.integer(source, "w", 0)));
        crop.addProperty("h", Math.max(0, TooltipJson.integer(source, "h", 0)));
        crop.addProperty("sourceW", clamp(TooltipJson.integer(source, "sourceW", 0), 0, 8192));
        crop.addProperty("sourceH", clamp(TooltipJson.integer(source, "sourceH", 0), 0, 8192));
        return crop;
    }

    /**
     * Returns the live child object, or a fresh empty one when root is null or the value is
     * missing or not an object, so callers never receive null.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * Uppercases the value and adds a leading # if absent, then accepts 6 or 8 hex digits:
     * "8db7ff" becomes "#8DB7FF", while "#8DB7F" returns the fallback unchanged.
     */
    private static String color(JsonObject root, String key, String fallback) {
        String clean = TooltipJson.string(root, key, fallback).trim().toUpperCase(Locale.ROOT);
        if (!clean.startsWith("#")) clean = "#" + clean;
        return clean.matches("#[0-9A-F]{6}([0-9A-F]{2})?") ? clean : fallback;
    }

    /**
     * Widens a 6-digit colour to #AARRGGBB with FF alpha, e.g. #8DB7FF becomes #FF8DB7FF; 8-digit
     * colours pass through.
     */
    private static String argb(JsonObject root, String key, String fallback) {
        String clean = color(root, key, fallback);
        if (clean.length() == 7) clean = "#FF" + clean.substring(1);
        return clean.length() == 9 ? clean : fallback;
    }

    private static String opaque(String color, String fallback) {
        String clean = color == null ? "" : color.trim();
        if (clean.matches("#[0-9A-Fa-f]{6}")) {
            return "#FF" + clean.substring(1).toUpperCase(Locale.ROOT);
        }
        if (clean.matches("#[0-9A-Fa-f]{8}")) {
            return clean.toUpperCase(Locale.ROOT);
        }
        return fallback;
    }

    /**
     * An 8-digit input is read as #AARRGGBB and its alpha is replaced: #80112233 at opacity 50
     * gives round(127.5) = 128 = 80, so #80112233; an invalid colour returns the fallback as is.
     */
    private static String withOpacity(String color, int opacity, String fallback) {
        String clean = color == null ? "" : color.trim();
        if (!clean.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) return fallback;
        String rgb = clean.length() == 9 ? clean.substring(3) : clean.substring(1);
        int alpha = Math.round(clamp(opacity, 0, 100) * 255.0F / 100.0F);
        return String.format(Locale.ROOT, "#%02X%s", alpha, rgb.toUpperCase(Locale.ROOT));
    }

    /**
     * Accepts only a namespace:path id after lowercasing, so "Minecraft:Diamond" becomes
     * "minecraft:diamond" and a value without a colon becomes empty.
     */
    private static String resource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    /**
     * Only contain and cover are kept; anything else, including null or blank, maps to stretch.
     */
    private static String imageFit(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.equals("contain") || clean.equals("cover") ? clean : "stretch";
    }

    /**
     * Returns the first non-blank value trimmed, or an empty string when every value is null or
     * blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    /**
     * Trims before truncating, so the limit counts characters after trimming.
     */
    private static String limit(String value, int max) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
