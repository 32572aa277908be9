/*
 * Draws and measures slices of a styled string, where RichTextStyleSupport.styleAt gives the style
 * at each character offset and each maximal run of equal style becomes one segment. The legacy
 * path (drawRange, widthRange) turns a segment into a §-coded string, carrying over & or § codes
 * found earlier in the full text. The editor path (drawEditorRange, editorWidthRange, component)
 * builds chat components with ChatFormatting instead. fitEditorEnd and wrapRanges call the width
 * methods to choose line ends. Null text is treated as empty, and indices are clamped to the text.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.MutableComponent;

/**
 * Static helpers only; the private constructor blocks instances.
 */
final class RichTextDrawSupport {
    private RichTextDrawSupport() {
    }

    /**
     * Same as the full overload with colorAlpha 1.0, which keeps the style color's own alpha byte.
     */
    static int drawRange(
            GuiGraphicsExtractor graphics,
            Font font,
            String text,
            List<RichTextStyleSupport.Style> styles,
            int start,
            int end,
            int x,
            int y,
            int defaultColor
    ) {
        return drawRange(graphics, font, text, styles, start, end, x, y, defaultColor, 1.0F);
    }

    /**
     * Walks the range one code point at a time and draws the pending run each time the style
     * changes. Each run starts at the pixel after the previous one. Example: "abcd" with style A
     * on 0..1 and B on 2..3 draws "ab" at x, then "cd" at x plus the width of the first run.
     * Returns the total advance in pixels, not the end x.
     */
    static int drawRange(
            GuiGraphicsExtractor graphics,
            Font font,
            String text,
            List<RichTextStyleSupport.Style> styles,
            int start,
            int end,
            int x,
            int y,
            int defaultColor,
            float colorAlpha
    ) {
        String value = text == null ? "" : text;
        int safeStart = clamp(start, 0, value.length());
        // End is clamped to at least safeStart, so a reversed range such as start 5, end 2 becomes
        // 5..5 and returns 0.
        int safeEnd = clamp(end, safeStart, value.length());
        if (graphics == null || font == null || safeEnd <= safeStart) {
            return 0;
        }
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int cursorX = x;
        int segmentStart = safeStart;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(safeStyles, safeStart);
        // Stepping by Character.charCount keeps a surrogate pair inside one segment.
        for (int offset = safeStart; offset < safeEnd;) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(safeStyles, offset);
            if (!Objects.equals(active, next)) {
                cursorX += drawSegment(graphics, font, value, segmentStart, offset, active, cursorX, y, defaultColor, colorAlpha);
                segmentStart = offset;
                active = next;
            }
            offset += Character.charCount(value.codePointAt(offset));
        }
        // Draws the last run, which the loop never reaches because it only draws when the style
        // changes.
        if (segmentStart < safeEnd) {
            cursorX += drawSegment(graphics, font, value, segmentStart, safeEnd, active, cursorX, y, defaultColor, colorAlpha);
        }
        return cursorX - x;
    }

    /**
     * Uses the same run splitting as drawRange and measures through renderSegment, so the width
     * matches what drawRange draws for the same arguments.
     */
    static int widthRange(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int end) {
        String value = text == null ? "" : text;
        int safeStart = clamp(start, 0, value.length());
        int safeEnd = clamp(end, safeStart, value.length());
        if (font == null || safeEnd <= safeStart) {
            return 0;
        }
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int width = 0;
        int segmentStart = safeStart;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(safeStyles, safeStart);
        for (int offset = safeStart; offset < safeEnd;) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(safeStyles, offset);
            if (!Objects.equals(active, next)) {
                width += segmentWidth(font, value, segmentStart, offset, active);
                segmentStart = offset;
                active = next;
            }
            offset += Character.charCount(value.codePointAt(offset));
        }
        if (segmentStart < safeEnd) {
            width += segmentWidth(font, value, segmentStart, safeEnd, active);
        }
        return width;
    }

    /**
     * Editor variant: each run is drawn as a component built by editorComponent, with no alpha
     * scaling and no carry-over of inline codes that come before start.
     */
    static int drawEditorRange(
            GuiGraphicsExtractor graphics,
            Font font,
            String text,
            List<RichTextStyleSupport.Style> styles,
            int start,
            int end,
            int x,
            int y,
            int defaultColor
    ) {
        String value = text == null ? "" : text;
        int safeStart = clamp(start, 0, value.length());
        int safeEnd = clamp(end, safeStart, value.length());
        if (graphics == null || font == null || safeEnd <= safeStart) {
            return 0;
        }
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int cursorX = x;
        int segmentStart = safeStart;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(safeStyles, safeStart);
        for (int offset = safeStart; offset < safeEnd;) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(safeStyles, offset);
            if (!Objects.equals(active, next)) {
                cursorX += drawEditorSegment(
                        graphics,
                        font,
                        value.substring(segmentStart, offset),
                        active,
                        cursorX,
                        y,
                        defaultColor
                );
                segmentStart = offset;
                active = next;
            }
            offset += Character.charCount(value.codePointAt(offset));
        }
        if (segmentStart < safeEnd) {
            cursorX += drawEditorSegment(
                    graphics,
                    font,
                    value.substring(segmentStart, safeEnd),
                    active,
                    cursorX,
                    y,
                    defaultColor
            );
        }
        return cursorX - x;
    }

    /**
     * Width counterpart of drawEditorRange, measured with the same components.
     */
    static int editorWidthRange(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int end) {
        String value = text == null ? "" : text;
        int safeStart = clamp(start, 0, value.length());
        int safeEnd = clamp(end, safeStart, value.length());
        if (font == null || safeEnd <= safeStart) {
            return 0;
        }
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int width = 0;
        int segmentStart = safeStart;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(safeStyles, safeStart);
        for (int offset = safeStart; offset < safeEnd;) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(safeStyles, offset);
            if (!Objects.equals(active, next)) {
                width += editorSegmentWidth(font, value.substring(segmentStart, offset), active);
                segmentStart = offset;
                active = next;
            }
            offset += Character.charCount(value.codePointAt(offset));
        }
        if (segmentStart < safeEnd) {
            width += editorSegmentWidth(font, value.substring(segmentStart, safeEnd), active);
        }
        return width;
    }

    /**
     * Grows the end one code point at a time until the editor width from start would exceed
     * maxWidth, which is raised to at least 1. At least one code point is taken whenever start is
     * inside the text, so a glyph wider than the limit still moves forward. Returns start when
     * start is at or past the end. Each step measures again from start.
     */
    static int fitEditorEnd(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int maxWidth) {
        String value = text == null ? "" : text;
        int safeStart = clamp(start, 0, value.length());
        int width = Math.max(1, maxWidth);
        int end = safeStart;
        while (end < value.length()) {
            int next = end + Character.charCount(value.codePointAt(end));
            // The end > safeStart test lets the first code point through even when it alone is too
            // wide.
            if (editorWidthRange(font, value, styles, safeStart, next) > width && end > safeStart) {
                break;
            }
            end = next;
        }
        return end;
    }

    /**
     * Splits the text into LineRanges, breaking at \n, \r or \r\n and also where the legacy width
     * would exceed width, which is raised to at least 8. A width break is placed at the last
     * whitespace after the line start if there is one, otherwise just before the code point that
     * overflows. Line-break characters and the whitespace used for a wrap belong to no range. The
     * result holds at least one range; empty text gives (0,0).
     */
    static List<LineRange> wrapRanges(Font font, String text, List<RichTextStyleSupport.Style> styles, int width) {
        String value = text == null ? "" : text;
        int maxWidth = Math.max(8, width);
        List<LineRange> ranges = new ArrayList<>();
        int lineStart = 0;
        int lastSpace = -1;
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                ranges.add(new LineRange(lineStart, offset));
                // Takes \r\n as a single break so it does not produce an extra empty line.
                if (codePoint == '\r' && next < value.length() && value.charAt(next) == '\n') {
                    next++;
                }
                lineStart = next;
                offset = next;
                lastSpace = -1;
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                lastSpace = offset;
            }
            // On overflow with a non-empty line, offset does not advance, and the same code point
            // is measured again on the new line. Example: if "aa bb" overflows at the second b,
            // the ranges become (0,2) and then (3,5).
            if (widthRange(font, value, styles, lineStart, next) > maxWidth && lineStart < offset) {
                // lastSpace must lie after lineStart; a space at the very start of the line cannot
                // serve as the break, so the line breaks hard at offset.
                int end = lastSpace > lineStart ? lastSpace : offset;
                ranges.add(new LineRange(lineStart, end));
                lineStart = lastSpace > lineStart ? lastSpace + 1 : offset;
                lastSpace = -1;
                continue;
            }
            offset = next;
        }
        // The tail is added unconditionally, so text ending in a newline gets a final empty range.
        ranges.add(new LineRange(lineStart, value.length()));
        return List.copyOf(ranges);
    }

    /**
     * Draws one run without shadow, with the style color (or defaultColor) scaled by colorAlpha,
     * and returns the pixel width of the exact string drawn.
     */
    private static int drawSegment(
            GuiGraphicsExtractor graphics,
            Font font,
            String text,
            int start,
            int end,
            RichTextStyleSupport.Style style,
            int x,
            int y,
            int defaultColor,
            float colorAlpha
    ) {
        if (text == null || end <= start) {
            return 0;
        }
        // The prefix rebuilds formatting from codes earlier in the full text, so a slice that
        // starts mid-string keeps color and format codes set before start.
        String render = renderSegment(text, start, end, style);
        int color = withAlpha(RichTextStyleSupport.color(style, defaultColor), colorAlpha);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        return font.width(render);
    }

    /**
     * Uses defaultColor as the draw color when style is null; otherwise it uses the style's color
     * with defaultColor as fallback.
     */
    private static int drawEditorSegment(
            GuiGraphicsExtractor graphics,
            Font font,
            String segment,
            RichTextStyleSupport.Style style,
            int x,
            int y,
            int defaultColor
    ) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        MutableComponent component = editorComponent(segment, style);
        graphics.text(font, component, x, y, DrmTextColor.legacy(style == null ? defaultColor : RichTextStyleSupport.color(style, defaultColor)));
        return font.width(component);
    }

    private static int editorSegmentWidth(Font font, String segment, RichTextStyleSupport.Style style) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        return font.width(editorComponent(segment, style));
    }

    /**
     * Builds one component for the whole text, with one child per run of equal style. Each child
     * is passed through LegacyTextFormatting.render and editorComponent, then colored with the
     * run's style color, falling back to defaultColor.
     */
    static MutableComponent component(
            String text,
            List<RichTextStyleSupport.Style> styles,
            int defaultColor
    ) {
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        String value = text == null ? "" : text;
        MutableComponent out = LorvifenGameEditorText.literal("");
        for (int start = 0; start < value.length();) {
            RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(safeStyles, start);
            int end = start + Character.charCount(value.codePointAt(start));
            // Extends the run while the next code point has the same style.
            while (end < value.length() && Objects.equals(
                    active,
                    RichTextStyleSupport.styleAt(safeStyles, end)
            )) {
                end += Character.charCount(value.codePointAt(end));
            }
            MutableComponent child = editorComponent(
                    LegacyTextFormatting.render(value.substring(start, end)),
                    active
            );
            child = LorvifenGameEditorText.color(child, RichTextStyleSupport.color(active, defaultColor));
            out.append(child);
            start = end;
        }
        return out;
    }

    /**
     * Returns a plain literal when style is null. Otherwise it applies the style color, falling
     * back to opaque white 0xFFFFFFFF, and adds bold, italic, underline and strikethrough formats
     * for the flags that are set.
     */
    private static MutableComponent editorComponent(String segment, RichTextStyleSupport.Style style) {
        MutableComponent component = LorvifenGameEditorText.literal(segment);
        if (style == null) {
            return component;
        }
        component = LorvifenGameEditorText.color(component, RichTextStyleSupport.color(style, 0xFFFFFFFF));
        List<ChatFormatting> formats = new ArrayList<>();
        if (style.bold()) {
            formats.add(ChatFormatting.BOLD);
        }
        if (style.italic()) {
            formats.add(ChatFormatting.ITALIC);
        }
        if (style.underline()) {
            formats.add(ChatFormatting.UNDERLINE);
        }
        if (style.strikethrough()) {
            formats.add(ChatFormatting.STRIKETHROUGH);
        }
        return LorvifenGameEditorText.formatted(component, formats.toArray(ChatFormatting[]::new));
    }

    /**
     * Measures the same string that drawSegment renders, so measured and drawn widths agree.
     */
    private static int segmentWidth(
            Font font,
            String text,
            int start,
            int end,
            RichTextStyleSupport.Style style
    ) {
        if (text == null || end <= start) {
            return 0;
        }
        return font.width(renderSegment(text, start, end, style));
    }

    /**
     * Order matters: inherited codes come first, then the style flags, so the style's formats are
     * added on top of any inherited color.
     */
    private static String renderSegment(
            String text,
            int start,
            int end,
            RichTextStyleSupport.Style style
    ) {
        return legacyPrefixBefore(text, start) + stylePrefix(style) +
                LegacyTextFormatting.render(text.substring(start, end));
    }

    /**
     * Emits only format codes (§l, §o, §n, §m) and no color; color is passed separately to
     * graphics.text.
     */
    private static String stylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('§').append('l');
        }
        if (style.italic()) {
            out.append('§').append('o');
        }
        if (style.underline()) {
            out.append('§').append('n');
        }
        if (style.strikethrough()) {
            out.append('§').append('m');
        }
        return out.toString();
    }

    /**
     * Replays the & or § codes in text before end, case-insensitively, to find the color and
     * formats in effect there. A color code or r clears every format flag. Example: "&cHi &lthere"
     * with end 7 gives color c and bold, so it returns "§c§l".
     */
    private static String legacyPrefixBefore(String text, int end) {
        String value = text == null ? "" : text;
        int limit = clamp(end, 0, value.length());
        char color = 0;
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strike = false;
        boolean obfuscated = false;
        // index + 1 < limit ignores a marker whose code character sits at or past end.
        for (int index = 0; index + 1 < limit; index++) {
            char marker = value.charAt(index);
            char code = Character.toLowerCase(value.charAt(index + 1));
            if ((marker != '&' && marker != '§') || "0123456789abcdefklmnor".indexOf(code) < 0) {
                continue;
            }
            // Skips the code character so it cannot be read as the next marker.
            index++;
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                color = code;
                bold = italic = underline = strike = obfuscated = false;
            } else if (code == 'r') {
                color = 0;
                bold = italic = underline = strike = obfuscated = false;
            } else if (code == 'k') {
                obfuscated = true;
            } else if (code == 'l') {
                bold = true;
            } else if (code == 'm') {
                strike = true;
            } else if (code == 'n') {
                underline = true;
            } else if (code == 'o') {
                italic = true;
            }
        }
        StringBuilder out = new StringBuilder();
        // color 0 means no color code was seen, or r reset it, so no color code is emitted.
        if (color != 0) {
            out.append('§').append(color);
        }
        if (obfuscated) {
            out.append('§').append('k');
        }
        if (bold) {
            out.append('§').append('l');
        }
        if (strike) {
            out.append('§').append('m');
        }
        if (underline) {
            out.append('§').append('n');
        }
        if (italic) {
            out.append('§').append('o');
        }
        return out.toString();
    }

    /**
     * Scales the existing alpha byte by alpha, clamped to 0..1, and keeps the RGB bits. Example:
     * alpha byte 0xFF with alpha 0.5 gives round(127.5) = 128, which is 0x80. A color whose alpha
     * byte is 0 stays at 0.
     */
    private static int withAlpha(int color, float alpha) {
        int source = (color >>> 24) & 0xFF;
        int next = clamp(Math.round(source * Math.max(0.0F, Math.min(1.0F, alpha))), 0, 255);
        return (next << 24) | (color & 0x00FFFFFF);
    }

    /**
     * If min exceeds max, the result is min; the callers here keep min no greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Half-open [start, end) char offsets into the wrapped text.
     */
    record LineRange(int start, int end) {
    }
}
