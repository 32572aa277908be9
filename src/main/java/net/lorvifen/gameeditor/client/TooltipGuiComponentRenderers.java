/*
 * Registers preview renderers for six tooltip component types and draws each one from its JSON
 * element. `register` adds one renderer per type under "tooltip", and each renderer passes its
 * type to `render`. `render` reads settings through lenient helpers that return a fallback for
 * missing or malformed values. It draws the image layer through `TooltipImageRenderer` and then
 * the type's own content; the item type instead hands the image layer to the item renderer. Images
 * come from one shared loader, whose cache `clearImageCache` empties.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.item.TooltipTextScale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

final class TooltipGuiComponentRenderers {
    /**
     * Read and set only inside the synchronized `register`, so repeated or concurrent calls
     * register the six renderers once.
     */
    private static boolean registered;
    /**
     * Shared by every preview render, so loaded images stay cached until `clearImageCache` is
     * called.
     */
    private static final GuiImageAssetLoader IMAGE_LOADER =
        new GuiImageAssetLoader("tooltip_maker");

    private TooltipGuiComponentRenderers() {
    }

    static void clearImageCache() {
        IMAGE_LOADER.clear();
    }

    synchronized static void register() {
        if (registered) return;
        registered = true;
        List.of(
            "tooltip_item", "tooltip_text", "tooltip_pair", "tooltip_section",
            "tooltip_divider", "tooltip_split"
        ).forEach(type -> GuiComponentClientRegistry.registerPreview(type, "tooltip",
            context -> render(type, context)));
    }

    private static void render(String type, GuiComponentRenderContext context) {
        GuiGraphicsExtractor guiGraphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject data = context.element();
        int x = context.x();
        int y = context.y();
        int width = context.width();
        // Draws the image at opacity 100, with elapsed time from `_previewEntranceElapsedMs`
        // (default 0) and layer alpha from `_previewLayerOpacity` as a percent (100 becomes 1.0F).
        // It is wrapped in a Runnable so `tooltip_item` can pass it to `ItemRenderUtil`; every
        // other type runs it first, so its content draws over the image.
        Runnable assetLayer = () -> TooltipImageRenderer.draw(IMAGE_LOADER, guiGraphics, data,
            x, y, width, context.height(), 100,
            longValue(data, "_previewEntranceElapsedMs", 0L),
            integer(data, "_previewLayerOpacity", 100) / 100.0F);
        if (!"tooltip_item".equals(type)) assetLayer.run();
        switch (type) {
            case "tooltip_item" -> {
                // `_previewTimeMs` lets a preview fix the time; otherwise the wall clock is used.
                long now = longValue(data, "_previewTimeMs", System.currentTimeMillis());
                ItemRenderUtil.renderTooltipItem(guiGraphics, font,
                    TooltipItemContent.previewStack(data), context.renderProfile(), data,
                    x, y, width, context.height(), now, assetLayer);
            }
            // Placeholders are expanded against the preview item before styling. The default text
            // is "{item_name}", the line height is 10, and wrapping is on unless `wrap` is false.
            case "tooltip_text" -> TooltipTextRenderer.draw(guiGraphics, font,
                styled(expandPreview(string(data, "text", "{item_name}"), data),
                    bool(data, "textTranslationKey", false), string(data, "textColor", "#D8DDE8"),
                    string(data, "font", "")),
                x, y, width, context.height(), TooltipTextScale.percent(data), 10,
                bool(data, "wrap", true));
            case "tooltip_pair" -> {
                Component label = styled(
                    expandPreview(string(data, "left", "Label"), data),
                    bool(data, "leftTranslationKey", false), string(data, "leftColor", "#D8DDE8"),
                    string(data, "font", "")
                );
                Component value = styled(
                    expandPreview(string(data, "right", "Value"), data),
                    bool(data, "rightTranslationKey", false), string(data, "rightColor", "#A7FF70"),
                    string(data, "font", "")
                );
                TooltipTextRenderer.pair(guiGraphics, font, label, value, x, y,
                    width, context.height(), TooltipTextScale.percent(data),
                    integer(data, "gap", 12));
            }
            case "tooltip_section" -> {
                string(data, "source", "lore");
                // The line height is kept within 10..32, and `advance` is its scaled extent.
                // `limit` counts the whole lines that fit: a height of 50 with an advance of 12
                // shows 4 lines.
                int lineHeight = clamp(integer(data, "lineHeight", 10), 10, 32);
                int scale = TooltipTextScale.percent(data);
                int advance = TooltipTextScale.renderedExtent(lineHeight, scale);
                int limit = Math.max(0, context.height() / advance);
                List<Component> sections = TooltipItemContent.lines(
                    TooltipItemContent.previewStack(data)
                ).stream().limit(limit).toList();
                for (int index = 0; index < sections.size(); index++) {
                    // Each line gets the height left below it, at most one advance, so the last
                    // line is clipped to the component.
                    TooltipTextRenderer.draw(guiGraphics, font,
                        LorvifenGameEditorText.font(sections.get(index).copy(), string(data, "font", "")),
                        x, y + index * advance, width,
                        Math.min(advance, context.height() - index * advance),
                        scale, lineHeight, false);
                }
            }
            case "tooltip_divider" -> {
                // Thickness 1..4 is drawn as stacked one-pixel dividers centred vertically. For
                // example, a height of 9 with thickness 2 draws at y + 3 and y + 4.
                int thickness = clamp(integer(data, "thickness", 1), 1, 4);
                int top = y + Math.max(0, (context.height() - thickness) / 2);
                int color = argb(string(data, "lineColor", "#80556172"), 0x80556172);
                for (int index = 0; index < thickness; index++) {
                    DrmUiSkinRenderer.drawDivider(guiGraphics, context.renderProfile(),
                        x, top + index, width, color);
                }
            }
            case "tooltip_split" -> {
                int thickness = clamp(integer(data, "thickness", 1), 1, 4);
                // The split sits at 10..90 percent, and the 0..64 gap is shared between both ends
                // of the line. For a horizontal split at 50% of height 40 with thickness 3, the
                // lines are at y + 19 through y + 21, because half the thickness is subtracted to
                // centre them.
                int position = clamp(integer(data, "splitPercent", 50), 10, 90);
                int gap = clamp(integer(data, "splitGap", 8), 0, 64);
                int color = argb(string(data, "lineColor", "#80556172"), 0x80556172);
                // Any direction other than "horizontal" gives a vertical line.
                if ("horizontal".equals(string(data, "splitDirection", "vertical"))) {
                    int top = y + Math.round(context.height() * position / 100.0F);
                    top -= Math.max(0, thickness / 2);
                    for (int index = 0; index < thickness; index++) {
                        DrmUiSkinRenderer.drawDivider(guiGraphics, context.renderProfile(),
                            x + gap / 2, top + index, Math.max(1, width - gap), color);
                    }
                } else {
                    int left = x + Math.round(width * position / 100.0F);
                    left -= Math.max(0, thickness / 2);
                    for (int index = 0; index < thickness; index++) {
                        DrmUiSkinRenderer.drawVerticalDivider(guiGraphics, context.renderProfile(),
                            left + index, y + gap / 2, Math.max(1, context.height() - gap), color);
                    }
                }
            }
            // An unknown type still shows the image layer, which has already run above.
            default -> {
            }
        }
    }

    private static String expandPreview(String value, JsonObject data) {
        return TooltipItemContent.expand(value, TooltipItemContent.previewStack(data));
    }

    /**
     * The text is treated as a translation key or as literal text. The colour is applied through
     * `rgb` with a light grey fallback, and the font reference is applied last.
     */
    private static MutableComponent styled(
        String text, boolean key, String colorHex, String fontReference
    ) {
        MutableComponent line = key ? LorvifenGameEditorText.translatable(text) : LorvifenGameEditorText.literal(text);
        return LorvifenGameEditorText.font(
            LorvifenGameEditorText.color(line, rgb(colorHex, 0xD8DDE8)), fontReference
        );
    }

    /**
     * A missing key gives the fallback. So does a JSON null, an object or an array, because Gson
     * throws when reading those as a string.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject root, String key, int fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Gson reads a string primitive by `Boolean.parseBoolean`, so only "true", in any case, gives
     * true; a missing or unreadable value gives the fallback.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Also falls back for NaN and infinite values.
     */
    private static double decimal(JsonObject root, String key, double fallback) {
        try {
            JsonElement value = root.get(key);
            double result = value == null ? fallback : value.getAsDouble();
            return Double.isFinite(result) ? result : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject root, String key, long fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Gives null for null, blank or unparsable text instead of throwing.
     */
    private static Identifier resource(String value) {
        try {
            return value == null || value.isBlank() ? null : Identifier.parse(value.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A missing key, or a value that is not an object, gives a new empty object, which is not
     * added to `root`.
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
     * Every '#' is removed. Eight digits are read as AARRGGBB with the alpha dropped, so
     * "#80FF0000" becomes 0xFF0000. Any other length, or a non-hex digit, gives the fallback.
     */
    private static int rgb(String value, int fallback) {
        String normalized = value == null ? "" : value.replace("#", "");
        if (normalized.length() == 8) normalized = normalized.substring(2);
        try {
            return normalized.length() == 6 ? Integer.parseInt(normalized, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Six digits get an opaque "FF" alpha. Parsing goes through a long because values above
     * 7FFFFFFF do not fit an int, and the cast keeps the bits, so "#FF112233" becomes 0xFF112233.
     */
    private static int argb(String value, int fallback) {
        String normalized = value == null ? "" : value.replace("#", "");
        if (normalized.length() == 6) normalized = "FF" + normalized;
        try {
            return normalized.length() == 8 ? (int) Long.parseLong(normalized, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Expects `min <= max`; otherwise `min` is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
