/*
 * Computes geometry for config controls. switchRow sizes a row with a label on the left and a
 * toggle track on the right. wrap splits text at explicit newlines and then into lines no wider
 * than a width, using a caller-supplied measure.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Geometry shared by config controls. */
public final class ConfigFormLayout {
    public static final int CONTENT_TOP  = 96;
    public static final int TRACK_WIDTH  = 42, TRACK_HEIGHT = 14, LABEL_GAP = 14;
    public static final int LINE_HEIGHT = 10;
    public static final int PALETTE_TOP  = 92;

    private ConfigFormLayout() {}

    public record SwitchRow(int labelWidth, int trackX, int trackY, int height) {}

    /**
     * Height is 10 per line plus 4, with a minimum of 20, and a line count below 1 counts as 1.
     * For example, 3 lines at width 200 give height 34, label width 144, track x 158 and track y
     * 10.
     */
    public static SwitchRow switchRow(int width, int lineCount) {
        int height = Math.max(20, Math.max(1, lineCount) * LINE_HEIGHT + 4);
        return new SwitchRow(Math.max(1, width - TRACK_WIDTH - LABEL_GAP),
            width - TRACK_WIDTH, (height - TRACK_HEIGHT) / 2, height);
    }

    /** Codepoint-safe measured wrapping for explicit config newlines. */
    public static List<String> wrap(String text, int width, ToIntFunction<String> measure) {
        List<String> result = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so blank lines and a final newline each
        // yield an empty line. Null text yields one empty line.
        for (String paragraph : (text == null ? "" : text).split("\\R", -1)) {
            if (paragraph.isEmpty()) { result.add(""); continue; }
            for (int start = 0; start < paragraph.length();) {
                int end = start, wordEnd = -1;
                // Grows the line one code point at a time and stops before the code point that
                // would exceed the width; a width below 1 counts as 1. The end > start check
                // always takes the first code point, so a glyph wider than the limit still
                // advances and the loop cannot stall.
                while (end < paragraph.length()) {
                    int next = paragraph.offsetByCodePoints(end, 1);
                    if (end > start && measure.applyAsInt(paragraph.substring(start, next)) > Math.max(1, width)) break;
                    if (Character.isWhitespace(paragraph.codePointAt(end))) wordEnd = next;
                    end = next;
                }
                // When the paragraph overflows, the line ends after the last whitespace seen on
                // it. With no such whitespace, the word is cut at the overflow point.
                int cut = end < paragraph.length() && wordEnd > start ? wordEnd : end;
                result.add(paragraph.substring(start, cut).stripTrailing());
                start = cut;
                // Skips whitespace at the cut so the next line does not start with spaces.
                while (start < paragraph.length()
                    && Character.isWhitespace(paragraph.codePointAt(start)))
                    start = paragraph.offsetByCodePoints(start, 1);
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }
}
