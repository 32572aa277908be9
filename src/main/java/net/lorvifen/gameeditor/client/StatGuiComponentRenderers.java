/*
 * Draws editor previews for the six stat-allocation component types, filling each component's box
 * with localized placeholder text and sample numbers. register adds one preview callback per id
 * under the "stat_allocation" group, and each callback goes through render, which switches on the
 * id. Colors and sizes come from the element's JSON, and a missing or malformed key falls back to
 * a built-in default. Text helpers trim strings to a pixel width. The list cards and the scrollbar
 * first try the sprite skin and fill flat rectangles only when that call returns false.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.FormattedCharSequence;

final class StatGuiComponentRenderers {
    /**
     * Each id here must also be a case in render; an id without a matching case reaches the empty
     * default branch and draws nothing.
     */
    private static final List<String> COMPONENTS = List.of(
            "stat_header",
            "stat_list",
            "stat_points",
            "stat_description",
            "stat_increase_button",
            "stat_close_button"
    );

    /**
     * Set once by register so repeated calls don't add duplicate previews; it is read and written
     * only inside the synchronized method.
     */
    private static boolean registered;

    private StatGuiComponentRenderers() {
    }

    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (String componentId : COMPONENTS) {
            // The lambda captures componentId, so each registered callback renders only its own
            // type.
            GuiComponentClientRegistry.registerPreview(
                    componentId,
                    "stat_allocation",
                    context -> render(componentId, context)
            );
        }
    }

    /**
     * Offsets are fixed pixels from the box's top-left corner; width and height only limit text
     * widths, separators and row counts, so content does not scale with the box.
     */
    private static void render(String type, GuiComponentRenderContext context) {
        GuiGraphicsExtractor graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject element = context.element();
        int x = context.x();
        int y = context.y();
        int width = context.width();
        int height = context.height();
        switch (type) {
            case "stat_header" -> {
                text(
                        graphics,
                        font,
                        I18n.get("screen.lorvifen.stat_runtime.title"),
                        x + 14,
                        y + 10,
                        color(element, "textColor", 0xFFF1F5F9),
                        width / 2
                );
                // One-pixel separator 12 px in from each side, just below the title line.
                graphics.fill(
                        x + 12,
                        y + 29,
                        x + width - 12,
                        y + 30,
                        color(element, "separatorColor", 0xFF607D9F)
                );
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.stat_builder.set_settings"),
                        x + 14,
                        y + 36,
                        color(element, "subtextColor", 0xFFAEB7C5),
                        width - 80
                );
                // The count is right-aligned 14 px from the right edge and trimmed to 96 px.
                right(
                        graphics,
                        font,
                        "4 " + I18n.get("lorvifen.stat_builder.stats"),
                        x + width - 14,
                        y + 10,
                        96,
                        color(element, "accentColor", 0xFFA7FF70)
                );
            }
            case "stat_list" -> renderList(
                    graphics,
                    font,
                    element,
                    x,
                    y,
                    width,
                    height,
                    context.renderProfile()
            );
            case "stat_points" -> {
                // The upper bound keeps 34 px of height spare under the icon but never drops below
                // 18. With height 60 it is min(64, 26) = 26, so the default 42 becomes 26. With
                // height 40 it is max(18, 6) = 18.
                int iconSize = clamp(integer(element, "iconSize", 42), 18, Math.max(18, Math.min(64, height - 34)));
                // The slot adds 12 px of padding around the icon, e.g. icon 42 gives a 54 px slot.
                int slotSize = iconSize + 12;
                int slotX = x + 14;
                int slotY = y + 14;
                GuiSpriteComponentSkin.drawItemSlot(graphics, context.renderProfile(), slotX, slotY, slotSize, slotSize);
                // The text column starts 14 px right of the slot, and its width subtracts that
                // offset plus a 14 px right margin. With a 54 px slot, textX is x + 82 and each
                // line may use width - 96.
                int textX = slotX + slotSize + 14;
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.gui_maker.preview.stat_name"),
                        textX,
                        y + 15,
                        color(element, "textColor", 0xFFF1F5F9),
                        width - (textX - x) - 14
                );
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.stat_runtime.value") + "  5 / 99",
                        textX,
                        y + 39,
                        color(element, "accentColor", 0xFFA7FF70),
                        width - (textX - x) - 14
                );
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.stat_runtime.effective") + " 5",
                        textX,
                        y + 60,
                        color(element, "subtextColor", 0xFFAEB7C5),
                        width - (textX - x) - 14
                );
                graphics.fill(
                        x + 12,
                        y + 86,
                        x + width - 12,
                        y + 87,
                        color(element, "separatorColor", 0xFF556172)
                );
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.gui_maker.preview.stat_cost") + "  1",
                        x + 14,
                        y + 101,
                        color(element, "textColor", 0xFFF1F5F9),
                        width - 28
                );
            }
            case "stat_description" -> {
                text(
                        graphics,
                        font,
                        I18n.get("lorvifen.common.description"),
                        x + 12,
                        y + 12,
                        color(element, "headerColor", 0xFF8DB7FF),
                        width - 24
                );
                graphics.fill(
                        x + 10,
                        y + 31,
                        x + width - 10,
                        y + 32,
                        color(element, "separatorColor", 0xFF556172)
                );
                // The height passed is the box height minus the 43 px top offset and an 8 px
                // bottom margin, so wrapped stops adding lines before the box edge.
                wrapped(
                        graphics,
                        font,
                        I18n.get("lorvifen.gui_maker.preview.stat_description"),
                        x + 12,
                        y + 43,
                        width - 24,
                        height - 51,
                        color(element, "textColor", 0xFFCDD3DC)
                );
            }
            case "stat_increase_button" -> centered(
                    graphics,
                    font,
                    I18n.get("lorvifen.stat_runtime.increase"),
                    x,
                    y,
                    width,
                    height,
                    color(element, "textColor", 0xFFF2F4F7)
            );
            case "stat_close_button" -> centered(
                    graphics,
                    font,
                    I18n.get("lorvifen.stat_runtime.close"),
                    x,
                    y,
                    width,
                    height,
                    color(element, "textColor", 0xFFF2F4F7)
            );
            // Unknown types leave the box empty.
            default -> {
            }
        }
    }

    private static void renderList(
            GuiGraphicsExtractor graphics,
            Font font,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            UiRenderProfile renderProfile
    ) {
        String[] preview = {
                I18n.get("lorvifen.gui_maker.preview.stat_name"),
                I18n.get("lorvifen.gui_maker.preview.stat_name_two"),
                I18n.get("lorvifen.gui_maker.preview.stat_name_three")
        };
        // rowHeight is clamped first because the header's upper bound depends on it.
        int rowHeight = clamp(integer(element, "rowHeight", 52), 24, 96);
        int rowGap = clamp(integer(element, "rowGap", 4), 0, 16);
        // The header can grow only while one full row still fits below it. With height 100 and
        // rowHeight 52, the header is capped at 48.
        int headerHeight = clamp(integer(element, "headerHeight", 40), 24, Math.max(24, height - rowHeight));
        int padding = clamp(integer(element, "contentPadding", 8), 2, 20);
        int scrollbarWidth = clamp(integer(element, "scrollbarWidth", 6), 3, 18);
        int scrollRight = clamp(integer(element, "scrollbarRightInset", 5), 2, 24);
        int innerX = x + padding;
        int innerY = y + headerHeight + padding;
        // Reserves padding on both sides, the scrollbar, its inset and a 4 px gap. With width 200
        // and the defaults, that gives 200 - 16 - 6 - 5 - 4 = 169, with 1 as the floor.
        int innerWidth = Math.max(1, width - padding * 2 - scrollbarWidth - scrollRight - 4);
        int innerHeight = Math.max(1, height - headerHeight - padding * 2);
        text(
                graphics,
                font,
                I18n.get("lorvifen.stat_builder.stats"),
                x + 12,
                y + 12,
                color(element, "headingColor", 0xFF8DB7FF),
                width - 80
        );
        // "8" is the placeholder total, the same total passed to the scrollbar below.
        right(graphics, font, "8", x + width - 14, y + 12, 48, color(element, "subtextColor", 0xFFAEB7C5));
        graphics.fill(
                x + 10,
                y + headerHeight - 1,
                x + width - 10,
                y + headerHeight,
                color(element, "separatorColor", 0xFF556172)
        );
        for (int index = 0; index < preview.length; index++) {
            // Rows are stacked at rowHeight + rowGap intervals.
            int rowY = innerY + index * (rowHeight + rowGap);
            // Stops at the first row that would cross the bottom of the inner area, so short boxes
            // show fewer than three rows.
            if (rowY + rowHeight > innerY + innerHeight) {
                break;
            }
            // The first row is shown as selected; this fill is drawn only when the skin call below
            // returns false.
            int fill = index == 0
                    ? color(element, "selectedColor", 0xFF345A78)
                    : 0x4418202B;
            if (!GuiSpriteComponentSkin.drawListCard(
                    graphics,
                    renderProfile,
                    innerX,
                    rowY,
                    innerWidth,
                    rowHeight,
                    index == 0,
                    false
            )) {
                graphics.fill(innerX, rowY, innerX + innerWidth, rowY + rowHeight, fill);
            }
            text(graphics, font, preview[index], innerX + 12, rowY + 10, color(element, "textColor", 0xFFF1F5F9), innerWidth - 64);
            right(
                    graphics,
                    font,
                    Integer.toString(5 - index),
                    innerX + innerWidth - 10,
                    rowY + 10,
                    40,
                    color(element, "textColor", 0xFFF1F5F9)
            );
            text(
                    graphics,
                    font,
                    I18n.get("lorvifen.stat_runtime.value") + "  " + (5 - index) + " / 99",
                    innerX + 12,
                    rowY + 29,
                    color(element, "subtextColor", 0xFFAEB7C5),
                    innerWidth - 24
            );
        }
        // The visible count adds one gap to innerHeight because the last row needs no trailing
        // gap. With height 240 and the defaults, innerHeight is 184 and (184 + 4) / 56 = 3, which
        // is below the total of 8, so the scrollbar appears.
        drawPreviewScrollbar(
                graphics,
                element,
                renderProfile,
                x + width - scrollbarWidth - scrollRight,
                innerY,
                scrollbarWidth,
                innerHeight,
                8,
                Math.max(1, (innerHeight + rowGap) / (rowHeight + rowGap))
        );
    }

    private static void drawPreviewScrollbar(
            GuiGraphicsExtractor graphics,
            JsonObject element,
            UiRenderProfile renderProfile,
            int x,
            int y,
            int width,
            int height,
            int total,
            int visible
    ) {
        // Nothing to scroll when every row fits.
        if (total <= visible) {
            return;
        }
        // The minimum thumb is bounded by the track height, but it is at least 8, so thumbHeight's
        // outer min against height still matters for very short tracks.
        int minimumThumb = clamp(integer(element, "scrollbarMinThumbHeight", 20), 8, height);
        // Thumb length is proportional to the visible share of the list, e.g. 184 * 3 / 8 = 69 px.
        // It is drawn at the track's top, as if scrolled to the start.
        int thumbHeight = Math.min(height, Math.max(minimumThumb, Math.round(height * ((float) visible / total))));
        // The skinned scrollbar takes precedence; the flat track and thumb below are drawn only
        // when it returns false.
        if (DrmUiSkinRenderer.drawScrollbar(
                graphics,
                renderProfile,
                x,
                y,
                width,
                height,
                y,
                thumbHeight,
                true,
                false
        )) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, color(element, "scrollbarTrackColor", 0x55111820));
        graphics.fill(x, y, x + width, y + thumbHeight, color(element, "scrollbarThumbColor", 0xFF6FA8FF));
    }

    private static void centered(
            GuiGraphicsExtractor graphics,
            Font font,
            String text,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        // Centers with a 2 px minimum inset, so text wider than the box starts 2 px in and runs
        // past the right edge. Vertical centering assumes an 8 px glyph height.
        int textX = x + Math.max(2, (width - font.width(text)) / 2);
        graphics.text(font, text, textX, y + Math.max(2, (height - 8) / 2), DrmTextColor.legacy(color), false);
    }

    private static void text(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            int x,
            int y,
            int color,
            int maxWidth
    ) {
        // Null is drawn as nothing rather than failing.
        String safe = value == null ? "" : value;
        // Drops one trailing character at a time until the string fits, with no ellipsis. A single
        // character is always kept even if it is wider than maxWidth.
        while (safe.length() > 1 && font.width(safe) > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        graphics.text(font, safe, x, y, DrmTextColor.legacy(color), false);
    }

    private static void right(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            int rightX,
            int y,
            int maxWidth,
            int color
    ) {
        String safe = value == null ? "" : value;
        while (safe.length() > 1 && font.width(safe) > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        // Right alignment uses the trimmed width, so the text ends exactly at rightX.
        graphics.text(font, safe, rightX - font.width(safe), y, DrmTextColor.legacy(color), false);
    }

    private static void wrapped(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        int lineY = y;
        // Wrap width is at least 8 px, and lines advance 10 px apart. A line is drawn only if its
        // 9 px fits, so height 40 shows four lines (tops at 0, 10, 20, 30) and drops the rest.
        for (FormattedCharSequence line : font.split(LorvifenGameEditorText.literal(value), Math.max(8, width))) {
            if (lineY + 9 > y + height) {
                break;
            }
            graphics.text(font, line, x, lineY, DrmTextColor.legacy(color));
            lineY += 10;
        }
    }

    /**
     * Accepts hex with or without a leading "#". Up to six digits get an opaque alpha, so
     * "#336699" becomes 0xFF336699, while "80336699" keeps its alpha as 0x80336699. A missing key
     * or non-hex text returns the fallback, and digits beyond eight keep only the low 32 bits
     * after the cast.
     */
    private static int color(JsonObject root, String key, int fallback) {
        String value = string(root, key, "");
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            long parsed = Long.parseLong(value, 16);
            return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A value that isn't a number, or is an object or array, throws from getAsInt and yields the
     * fallback.
     */
    private static int integer(JsonObject root, String key, int fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Numeric JSON values come back as their string form, so a color written as the number 336699
     * is read as hex digits.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement value = root.get(key);
            return value == null ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * When min exceeds max the result is min; callers wrap computed maxima in Math.max to keep the
     * bounds ordered.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
