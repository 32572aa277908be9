/*
 * Supplies editor previews for the eight teleporter GUI component ids, drawing a sample of each
 * from its element JSON. register() adds one callback per id under the "teleporter" group and
 * ignores repeat calls; each callback lands in render(), which stores the context in a static
 * field and then switches on the id. The centered and text helpers read that stored context for
 * bounds and render profile, so they only work during a render call. Colours, sizes and texts come
 * from lenient JSON readers that fall back to defaults on missing or malformed values, while list
 * rows use fixed sample strings.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * Built-in editor previews for teleporter GUI components.
 */
final class TeleporterGuiComponentRenderers {
    /**
     * Each id here gets its own preview callback; render() has a case for every one.
     */
    private static final List<String> COMPONENTS = List.of(
        "teleporter_search_bar",
        "teleporter_category_list",
        "teleporter_destination_list",
        "teleporter_destination_name",
        "teleporter_destination_description",
        "teleporter_destination_icon",
        "teleporter_action_button",
        "teleporter_close_button"
    );
    /**
     * Guards register() so each preview is added once.
     */
    private static boolean registered;
    /**
     * Set at the start of every render() and read by centered() and text(); it holds the most
     * recent context only.
     */
    private static GuiComponentRenderContext activeContext;

    private TeleporterGuiComponentRenderers() {
    }

    /**
     * Synchronization with the flag makes registration happen once even if called from several
     * threads.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String componentId : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(
                componentId,
                "teleporter",
                context -> render(componentId, context)
            );
        }
    }

    private static void render(String componentId, GuiComponentRenderContext context) {
        // Must be set before any helper call below, since centered() and text() read it.
        activeContext = context;
        GuiGraphicsExtractor graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        int x = context.x();
        int y = context.y();
        int width = context.width();
        int height = context.height();
        JsonObject data = context.element();
        switch (componentId) {
            // The placeholder is vertically centred: with height 20, (20 − 8) / 2 puts it 6 px
            // down, never less than 2; 6 px side insets give width − 12.
            case "teleporter_search_bar" -> text(
                graphics,
                font,
                sourceText(data, "placeholder", "screen.lorvifen.teleporter_runtime.search"),
                x + 6,
                y + Math.max(2, (height - 8) / 2),
                color(data, "placeholderColor", 0xffaeb7c5),
                width - 12
            );
            // Four fixed sample rows with the second drawn as selected; rowHeight is held to
            // 18..64 and the icon to 0..rowHeight − 4, so 28 allows icons up to 24.
            case "teleporter_category_list" -> {
                String[] rows = {"All", "Towns", "Dungeons", "Regions"};
                int rowHeight = clamp(integer(data, "rowHeight", 28), 18, 64);
                int iconSize = clamp(integer(data, "iconSize", 18), 0, Math.max(0, rowHeight - 4));
                int selectedColor = color(data, "selectedColor", 0xff345a78);
                int textColor = color(data, "textColor", 0xffe5eaf2);
                int selectedTextColor = color(data, "selectedTextColor", 0xffffffff);
                int rowY = y;
                GuiPoseScissor.push(graphics, x, y, width, height);
                // Rows stop once their top reaches the bottom edge; each row grows to fit its
                // wrapped label plus 10 px.
                for (int index = 0; index < rows.length && rowY < y + height; index++) {
                    boolean selected = index == 1;
                    int actualHeight = Math.max(
                        rowHeight,
                        EditorLabelUi.wrappedHeight(
                            font,
                            LorvifenGameEditorText.literal(rows[index]),
                            Math.max(1, width - 26 - iconSize)
                        ) + 10
                    );
                    // When the skin draws no card, only the selected row gets a flat fill, cut at
                    // the component's bottom.
                    if (!GuiSpriteComponentSkin.drawListCard(
                        graphics,
                        context.renderProfile(),
                        x + 2,
                        rowY,
                        width - 4,
                        actualHeight,
                        selected,
                        false
                    ) && selected) {
                        graphics.fill(
                            x + 2,
                            rowY,
                            x + width - 2,
                            Math.min(y + height, rowY + actualHeight),
                            selectedColor
                        );
                    }
                    // The icon is centred in the row, at least 1 px below its top.
                    int icon = rowY + Math.max(1, (actualHeight - iconSize) / 2);
                    graphics.fill(x + 6, icon, x + 6 + iconSize, icon + iconSize, 0xff607d9f);
                    int labelX = x + 11 + iconSize;
                    EditorLabelUi.drawWrappedControl(
                        graphics,
                        font,
                        LorvifenGameEditorText.literal(rows[index]),
                        labelX,
                        rowY,
                        Math.max(1, width - (labelX - x) - 7),
                        actualHeight,
                        3,
                        true,
                        index == 1 ? selectedTextColor : textColor,
                        false
                    );
                    rowY += actualHeight;
                }
                // The scrollbar is drawn on a later stratum and outside the clip pushed for the
                // rows.
                graphics.nextStratum();
                graphics.disableScissor();
                // A sample bar for 10 rows scrolled to 2; height 112 with rowHeight 28 shows 4, so
                // the bar appears because 10 > 4.
                previewScrollbar(
                    graphics,
                    data,
                    x,
                    y,
                    width,
                    height,
                    10,
                    Math.max(1, height / Math.max(1, rowHeight)),
                    2,
                    context.renderProfile()
                );
            }
            // Four sample destinations; the third stands for a locked entry and the first for the
            // selected one.
            case "teleporter_destination_list" -> {
                String[] names = {"Capital City", "Forest Village", "???", "Ancient Dungeon"};
                String[] details = {
                    "Seat of the crown",
                    "Shelter beneath the pines",
                    "Sealed route",
                    "Ruins below the old road"
                };
                // Row height 22..96, gap 0..16 and icon up to rowHeight − 6 keep the sample
                // readable at any JSON values.
                int rowHeight = clamp(integer(data, "rowHeight", 42), 22, 96);
                int rowGap = clamp(integer(data, "rowGap", 3), 0, 16);
                int iconSize = clamp(integer(data, "iconSize", 26), 0, Math.max(0, rowHeight - 6));
                // Each result feeds the next call as its minimum, so rowHeight ends as the tallest
                // row any entry needs and all rows share it.
                for (int index = 0; index < names.length; index++) {
                    rowHeight = TeleporterListText.height(
                        font,
                        names[index],
                        details[index],
                        Math.max(1, width - 21 - iconSize),
                        rowHeight
                    );
                }
                int stride = rowHeight + rowGap;
                int nameColor = color(data, "textColor", 0xfff1f5f9);
                int distanceColor = color(data, "subtextColor", 0xffaeb7c5);
                int lockedNameColor = color(data, "lockedTextColor", 0xff949ca8);
                int lockedDistanceColor = color(data, "lockedSubtextColor", 0xff7e8793);
                GuiPoseScissor.push(graphics, x, y, width, height);
                // Rows are drawn while their top lies inside the component.
                for (int index = 0; index < names.length && y + index * stride < y + height; index++) {
                    // The selected row, the locked row with dimmedOpacity percent (47 gives alpha
                    // 120), or the plain row fill.
                    int fill = index == 0
                        ? color(data, "selectedColor", 0xff4a4f57)
                        : index == 2
                            ? withOpacity(
                                color(data, "lockedColor", 0xff59616d),
                                integer(data, "dimmedOpacity", 47)
                            )
                            : color(data, "rowFillColor", 0xff18202b);
                    int actualY = y + index * stride;
                    // The card passed to the skin is trimmed to the component's bottom edge.
                    int actualHeight = Math.min(rowHeight, y + height - actualY);
                    if (!GuiSpriteComponentSkin.drawListCard(
                        graphics,
                        context.renderProfile(),
                        x + 2,
                        actualY,
                        width - 4,
                        actualHeight,
                        index == 0,
                        false
                    )) {
                        graphics.fill(x + 2, actualY, x + width - 2, Math.min(y + height, actualY + rowHeight), fill);
                    }
                    int icon = actualY + Math.max(2, (rowHeight - iconSize) / 2);
                    // The skin may draw a lock icon for the locked row; otherwise a plain square
                    // is drawn, darker when locked.
                    if (!DrmUiSkinRenderer.drawLockIcon(
                        graphics,
                        context.renderProfile(),
                        x + 7,
                        icon,
                        iconSize,
                        iconSize,
                        index == 2
                    )) {
                        graphics.fill(
                            x + 7,
                            icon,
                            x + 7 + iconSize,
                            icon + iconSize,
                            index == 2 ? 0xff4a4f57 : 0xff607d9f
                        );
                    }
                    int textX = x + 13 + iconSize;
                    TeleporterListText.draw(
                        graphics,
                        font,
                        names[index],
                        details[index],
                        textX,
                        actualY + 7,
                        Math.max(1, width - (textX - x) - 8),
                        index == 2 ? lockedNameColor : nameColor,
                        index == 2 ? lockedDistanceColor : distanceColor
                    );
                }
                graphics.nextStratum();
                graphics.disableScissor();
                // A sample bar for 12 rows scrolled to 1; visible counts rows that fit including a
                // trailing gap, so height 135 with stride 45 and gap 3 gives 138 / 45 = 3.
                previewScrollbar(
                    graphics,
                    data,
                    x,
                    y,
                    width,
                    height,
                    12,
                    Math.max(1, (height + rowGap) / Math.max(1, stride)),
                    1,
                    context.renderProfile()
                );
            }
            case "teleporter_destination_name" -> centered(
                graphics,
                font,
                I18n.get("lorvifen.gui_maker.preview.teleporter_name"),
                x,
                y,
                width,
                height,
                color(data, "textColor", 0xfff1f5f9)
            );
            case "teleporter_destination_description" -> text(
                graphics,
                font,
                I18n.get("lorvifen.gui_maker.preview.teleporter_description"),
                x + 7,
                y + 8,
                color(data, "textColor", 0xffd8dde8),
                width - 14
            );
            case "teleporter_destination_icon" -> {
                // The viewport inset is capped at a third of the smaller side so the viewport
                // never collapses.
                int viewportInset = clamp(
                    integer(data, "mediaInset", 10),
                    0,
                    Math.max(0, Math.min(width, height) / 3)
                );
                int viewportX = x + viewportInset;
                int viewportY = y + viewportInset;
                int viewportWidth = Math.max(1, width - viewportInset * 2);
                int viewportHeight = Math.max(1, height - viewportInset * 2);
                graphics.fill(
                    viewportX,
                    viewportY,
                    viewportX + viewportWidth,
                    viewportY + viewportHeight,
                    color(data, "viewportColor", 0xff0b1016)
                );
                // Placeholder item art, centered in the viewport at the configured percentage.
                int itemScale = clamp(integer(data, "itemViewportPercent", 72), 16, 100);
                // With an 80×60 viewport at 72%, 57.6 rounds to 58 and 43.2 to 43, and the art is
                // offset (80 − 58) / 2 = 11 px from the left.
                int itemWidth = Math.max(1, Math.round(viewportWidth * (itemScale / 100.0f)));
                int itemHeight = Math.max(1, Math.round(viewportHeight * (itemScale / 100.0f)));
                int itemX = viewportX + (viewportWidth - itemWidth) / 2;
                int itemY = viewportY + (viewportHeight - itemHeight) / 2;
                // Detail is only drawn when the art is at least 8 px each way: a ground band in
                // the lower third and a small square near the upper left.
                if (itemWidth >= 8 && itemHeight >= 8) {
                    graphics.fill(
                        itemX + 3,
                        itemY + Math.max(3, itemHeight * 2 / 3),
                        itemX + itemWidth - 3,
                        itemY + itemHeight - 3,
                        0xff314a3b
                    );
                    graphics.fill(
                        itemX + Math.max(3, itemWidth / 5),
                        itemY + Math.max(3, itemHeight / 5),
                        itemX + Math.max(5, itemWidth / 5 + itemWidth / 6),
                        itemY + Math.max(5, itemHeight / 5 + itemHeight / 6),
                        0xff8db7ff
                    );
                }
                graphics.outline(viewportX, viewportY, viewportWidth, viewportHeight, 0xff607d9f);
            }
            case "teleporter_action_button" -> centered(
                graphics,
                font,
                sourceText(data, "text", "screen.lorvifen.teleporter_runtime.travel"),
                x,
                y,
                width,
                height,
                color(data, "textColor", 0xfff1f5f9)
            );
            case "teleporter_close_button" -> centered(
                graphics,
                font,
                sourceText(data, "text", "screen.lorvifen.teleporter_runtime.close"),
                x,
                y,
                width,
                height,
                color(data, "textColor", 0xfff1f5f9)
            );
            default -> {
            }
        }
    }

    /**
     * Draws a centred label inside the given box with 4 px side and 2 px top and bottom padding,
     * using the active context's render profile.
     */
    private static void centered(
        GuiGraphicsExtractor graphics,
        Font font,
        String value,
        int x,
        int y,
        int width,
        int height,
        int color
    ) {
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            List.of(
                "teleporter-center",
                x,
                y
            ),
            value,
            x + 4,
            y + 2,
            Math.max(1, width - 8),
            Math.max(1, height - 4),
            color,
            1.0f,
            true,
            activeContext.renderProfile()
        );
    }

    /**
     * Vertical placement comes from the active context's bounds, 3 px in from top and bottom, and
     * not from the y argument.
     */
    private static void text(
        GuiGraphicsExtractor graphics,
        Font font,
        String value,
        int x,
        int y,
        int color,
        int width
    ) {
        int textY = activeContext.y() + 3;
        int textHeight = Math.max(1, activeContext.height() - 6);
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            List.of("teleporter-text", x, activeContext.y()),
            value,
            x,
            textY,
            Math.max(1, width),
            textHeight,
            color,
            1.0f,
            false,
            activeContext.renderProfile()
        );
    }

    /**
     * Does nothing when everything fits; otherwise the thumb is sized by visible / total, with a
     * configurable minimum.
     */
    private static void previewScrollbar(
        GuiGraphicsExtractor graphics,
        JsonObject data,
        int x,
        int y,
        int width,
        int height,
        int total,
        int visible,
        int scroll,
        UiRenderProfile renderProfile
    ) {
        if (total <= visible) return;
        int barWidth = clamp(integer(data, "scrollbarWidth", 4), 1, Math.max(1, width));
        int inset = clamp(integer(data, "scrollbarRightInset", 2), 0, Math.max(0, width - barWidth));
        int trackHeight = Math.max(1, height - 4);
        int minThumb = clamp(
            integer(data, "scrollbarMinThumbHeight", 14),
            1,
            trackHeight
        );
        // With height 112 the track is 108; 4 of 10 visible gives 43.2 → 43, above the default
        // minimum 14.
        int thumb = Math.min(
            trackHeight,
            Math.max(minThumb, Math.round(trackHeight * (visible / (float) total)))
        );
        // Continuing that case, scroll 2 of a maximum 6 puts the thumb round(65 × 2/6) = 22 px
        // below the track top.
        int thumbY = y + 2 + Math.round((trackHeight - thumb) * (scroll / (float) Math.max(1, total - visible)));
        int barX = x + width - barWidth - inset;
        // A skin that draws the bar returns true; otherwise the flat track and thumb use the JSON
        // colours.
        if (DrmUiSkinRenderer.drawScrollbar(
            graphics,
            renderProfile,
            barX,
            y + 2,
            barWidth,
            trackHeight,
            thumbY,
            thumb,
            true,
            false
        )) {
            return;
        }
        graphics.fill(
            barX,
            y + 2,
            barX + barWidth,
            y + height - 2,
            color(data, "scrollbarTrackColor", 0xff111820)
        );
        graphics.fill(
            barX,
            thumbY,
            barX + barWidth,
            thumbY + thumb,
            color(data, "scrollbarThumbColor", 0xff6fa8ff)
        );
    }

    /**
     * Non-blank JSON text is translated when "<key>TranslationKey" is true, which defaults to
     * whether the text looks like a key; blank text uses the translated fallback key.
     */
    private static String sourceText(JsonObject data, String key, String fallbackKey) {
        String raw = string(data, key, "");
        if (!raw.isBlank()) {
            return LorvifenGameEditorText.translateIfKey(
                raw,
                bool(
                    data,
                    key + "TranslationKey",
                    LorvifenGameEditorText.looksLikeTranslationKey(raw)
                )
            );
        }
        return I18n.get(fallbackKey);
    }

    /**
     * Accepts exactly six hex digits with an optional leading '#' and forces full alpha, so
     * "#1a2b3c" becomes 0xff1a2b3c; any other length or bad digit returns the fallback.
     */
    private static int color(JsonObject data, String key, int fallback) {
        String source = string(data, key, "").trim();
        if (source.startsWith("#")) source = source.substring(1);
        try {
            return source.length() == 6 ? 0xff000000 | Integer.parseInt(source, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int withOpacity(int color, int opacity) {
        // Opacity is a 0..100 percent mapped to the alpha byte, so 100 gives 255 and 47 gives 120.
        return (color & 0x00ffffff) | (Math.round(clamp(opacity, 0, 100) * 2.55f) << 24);
    }

    /**
     * A null object, a missing or JSON-null key, or a value that is not a number all give the
     * fallback.
     */
    private static int integer(JsonObject data, String key, int fallback) {
        try {
            JsonElement value = data == null ? null : data.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer(), for booleans.
     */
    private static boolean bool(JsonObject data, String key, boolean fallback) {
        try {
            JsonElement value = data == null ? null : data.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer(), for strings.
     */
    private static String string(JsonObject data, String key, String fallback) {
        try {
            JsonElement value = data == null ? null : data.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * If minimum exceeds maximum, the result is minimum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
