/*
 * Computes geometry for shop product rows without building widgets. controls packs control sizes
 * into cells that wrap left to right. product takes the resulting Controls and decides whether
 * they sit beside the product text or below it. wrap and textHeight break text into lines using a
 * width function supplied by the caller. ProductRow.height and controlsY then place the text and
 * controls vertically; no state is kept between calls.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

/** Geometry policy for dense shop rows independent of widget construction. */
public final class ShopRowFlow {
    private ShopRowFlow() {
    }

    public static final int LINE_HEIGHT = 10;

    public record Cell(int x, int y, int width, int height) {
    }

    public record Controls(List<Cell> cells, int height) {
        public int width() {
            // The right edge of the farthest-reaching cell, or 0 when there are no cells.
            return cells.stream().mapToInt(c -> c.x() + c.width()).max().orElse(0);
        }
    }

    public record ProductRow(int infoWidth, int controlsX, boolean inline) {
        public int height(int textHeight, int controlsHeight) {
            // Inline rows take the taller of text and controls, while stacked rows add both plus a
            // 2-pixel gap; 10 pixels of padding are added and the result is never below 30.
            int content = inline
                    ? Math.max(textHeight, controlsHeight)
                    : textHeight + controlsHeight + 2;
            return Math.max(30, content + 10);
        }

        public int controlsY(int rowHeight, int controlsHeight) {
            // Inline controls are centered vertically but kept at least 4 from the top; stacked
            // controls sit 4 above the bottom.
            return inline ? Math.max(4, (rowHeight - controlsHeight) / 2)
                    : rowHeight - controlsHeight - 4;
        }
    }

    /** Place the controls beside the text only when the name keeps enough readable width. */
    public static ProductRow product(int contentWidth, int textX,
                                     int preferredNameWidth, Controls controls) {
        // Example: content 400, textX 40, controls 120 wide and 20 tall, preferred name 200 gives
        // available 216 against a threshold of max(80, min(160, 200)) = 160, so the row is inline
        // with info width 216 and controls at x 272.
        int available = contentWidth - textX - controls.width() - 24;
        boolean inline = controls.height() <= 28
                && available >= Math.max(80, Math.min(160, preferredNameWidth));
        return new ProductRow(
                Math.max(1, inline ? available : contentWidth - textX - 8),
                inline ? contentWidth - controls.width() - 8 : 8,
                inline);
    }

    public static List<String> wrap(String text, int maxWidth,
                                    ToIntFunction<String> width) {
        String source = text == null ? "" : text;
        List<String> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty strings, so a trailing newline still yields an
        // empty line.
        for (String paragraph : source.split("\\n", -1)) {
            int start = 0;
            while (start < paragraph.length()) {
                int end = start;
                int lastSpace = -1;
                // The loop steps by code points so surrogate pairs stay whole, and the first code
                // point is always taken even if it is too wide, so every pass advances.
                while (end < paragraph.length()) {
                    int next = end + Character.charCount(paragraph.codePointAt(end));
                    if (end > start && width.applyAsInt(paragraph.substring(start, next))
                            > Math.max(1, maxWidth)) break;
                    // The line may later be cut just after this whitespace, which leaves the space
                    // at the end of that line.
                    if (Character.isWhitespace(paragraph.codePointAt(end))) lastSpace = next;
                    end = next;
                }
                // A line that hit the width limit breaks after its last space when there is one;
                // otherwise it breaks mid-word.
                if (end < paragraph.length() && lastSpace > start) end = lastSpace;
                lines.add(paragraph.substring(start, end));
                start = end;
            }
            // An empty paragraph adds nothing inside the loop, so it is added here as one empty
            // line.
            if (paragraph.isEmpty()) lines.add("");
        }
        return List.copyOf(lines);
    }

    public static int textHeight(String text, int maxWidth,
                                 ToIntFunction<String> width) {
        // Each wrapped line counts LINE_HEIGHT, e.g. three lines give 30.
        return wrap(text, maxWidth, width).size() * LINE_HEIGHT;
    }

    public static Controls controls(int maxWidth, int controlHeight, int gap,
                                    int[] preferredWidths) {
        int[] heights = new int[preferredWidths.length];
        Arrays.fill(heights, controlHeight);
        return controls(maxWidth, gap, preferredWidths, heights);
    }

    public static Controls controls(int maxWidth, int gap,
                                    int[] preferredWidths, int[] preferredHeights) {
        if (preferredWidths.length != preferredHeights.length) {
            throw new IllegalArgumentException("control width/height count differs");
        }
        List<Cell> cells = new ArrayList<>();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < preferredWidths.length; i++) {
            int height = Math.max(1, preferredHeights[i]);
            // Width is clamped to 1..maxWidth so a single control never overflows a row.
            int width = Math.min(Math.max(1, maxWidth), Math.max(1, preferredWidths[i]));
            // A new row starts only if the current row already has a cell, so an oversized first
            // cell stays where it is.
            if (x > 0 && x + width > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            cells.add(new Cell(x, y, width, height));
            rowHeight = Math.max(rowHeight, height);
            x += width + gap;
        }
        // Height is the last row's top plus its tallest cell, or 0 when there are no controls.
        return new Controls(List.copyOf(cells),
                preferredWidths.length == 0 ? 0 : y + rowHeight);
    }
}
