/*
 * Measures wrapped label text and lays out controls for editor screens, using a caller-supplied
 * width function for all measurement. text wraps through ConfigFormLayout.wrap into 10-pixel
 * lines. controlHeight pads that height up to a minimum, and actions flows buttons left to right
 * into rows. Rows stores prefix offsets for variable-height rows so that scroll clamping, hit
 * testing and reveal use array lookups and binary search.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/** 统一计算标签和按钮文字的包裹高度。 */
public final class LabelFlowLayout {
    public static final int LINE_HEIGHT = 10;

    private LabelFlowLayout() {
    }

    public record Text(List<String> lines, int width, int height) {
        public Text {
            // List.copyOf makes the line list unmodifiable and throws if the list or any line is
            // null.
            lines = List.copyOf(lines);
        }
    }

    public static Text text(String value, int width, ToIntFunction<String> measure) {
        Objects.requireNonNull(measure, "measure");
        List<String> lines = ConfigFormLayout.wrap(value, Math.max(1, width), measure);
        // The reported width is the widest measured line, or 0 when wrapping yields no lines.
        return new Text(lines, lines.stream().mapToInt(measure).max().orElse(0),
                lines.size() * LINE_HEIGHT);
    }

    public static int controlHeight(
            String label, int width, int inset, int minimum, ToIntFunction<String> measure) {
        // Six pixels of padding are added. For example, two wrapped lines give 20 + 6 = 26, which
        // beats a minimum of 20.
        return Math.max(minimum,
                text(label, Math.max(1, width - inset), measure).height() + 6);
    }

    public record Cell(int index, int x, int y, int width, int height) {
        public boolean contains(double mx, double my) {
            // The bounds are half-open, so a point on the right or bottom edge belongs to the next
            // cell.
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    public record Flow(List<Cell> cells, int bottom) {
        public Flow {
            cells = List.copyOf(cells);
        }
    }

    public static Flow actions(
            List<String> labels,
            int x,
            int y,
            int width,
            int gap,
            int minimumWidth,
            int maximumWidth,
            ToIntFunction<String> measure) {
        int available = Math.max(1, width);
        int cursor = x;
        int rowY = y;
        int rowHeight = 0;
        List<Cell> cells = new ArrayList<>();
        for (int index = 0; index < labels.size(); index++) {
            String label = labels.get(index) == null ? "" : labels.get(index);
            // The label width plus 20 is raised to minimumWidth, then capped by maximumWidth, then
            // capped by the available width, so the caps win over the minimum. Example: text 30,
            // minimum 40, maximum 120, available 100 gives max(40, 50) = 50.
            int w = Math.min(available, Math.min(Math.max(1, maximumWidth),
                    Math.max(minimumWidth, measure.applyAsInt(label) + 20)));
            // Height uses a 12-pixel inset and a 20-pixel minimum.
            int h = controlHeight(label, w, 12, 20, measure);
            // A cell wraps only when it is not first in its row, so a new row is never left empty.
            if (cursor > x && cursor + w > x + available) {
                rowY += rowHeight + Math.max(0, gap);
                cursor = x;
                rowHeight = 0;
            }
            cells.add(new Cell(index, cursor, rowY, w, h));
            cursor += w + Math.max(0, gap);
            rowHeight = Math.max(rowHeight, h);
        }
        // With no labels the bottom is just y.
        return new Flow(cells, rowY + rowHeight);
    }

    /** 预计算前缀高度，让滚动和命中测试支持超长列表而不线性扫描。 */
    public static final class Rows {
        private final int[] tops;
        private final int[] heights;
        private final int totalHeight;

        /**
         * Each row height is at least 1, and the gap goes only between rows. Example: heights [10,
         * 20] with gap 4 give tops [0, 14] and a total of 34.
         */
        public Rows(List<Integer> rowHeights, int gap) {
            tops = new int[rowHeights.size()];
            heights = new int[rowHeights.size()];
            int y = 0;
            for (int i = 0; i < tops.length; i++) {
                tops[i] = y;
                heights[i] = Math.max(1, rowHeights.get(i));
                y += heights[i] + (i + 1 < tops.length ? Math.max(0, gap) : 0);
            }
            totalHeight = y;
        }

        public int size() { return tops.length; }

        public int top(int index) { return tops[index]; }

        public int height(int index) { return heights[index]; }

        public int totalHeight() { return totalHeight; }

        public int maxScroll(int viewportHeight) {
            return Math.max(0, totalHeight - Math.max(0, viewportHeight));
        }

        public int clampScroll(int value, int viewportHeight) {
            return Math.max(0, Math.min(value, maxScroll(viewportHeight)));
        }

        /**
         * Finds the first row whose bottom lies below the given top, or size() if there is none.
         * The long cast keeps top plus height from overflowing.
         */
        public int firstIntersecting(int top) {
            int low = 0;
            int high = tops.length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if ((long) tops[mid] + heights[mid] <= top) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            return low;
        }

        /** 二分查找包含 y 的行；没有命中时返回 -1。 */
        public int at(double y) {
            int low = 0;
            int high = tops.length - 1;
            // Tops strictly increase, so the search is valid. A y inside a gap or outside every
            // row returns -1.
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (y < tops[mid]) {
                    high = mid - 1;
                } else if (y >= tops[mid] + heights[mid]) {
                    low = mid + 1;
                } else {
                    return mid;
                }
            }
            return -1;
        }

        /** 返回能显示完整目标行的最小滚动位置。 */
        public int reveal(int index, int scroll, int viewportHeight) {
            if (index < 0 || index >= size()) {
                return clampScroll(scroll, viewportHeight);
            }
            // A row above the view is aligned to the top. A row past the bottom is aligned to the
            // bottom, or to the top if it is taller than the viewport. Example: top 100, height
            // 30, scroll 50, viewport 60 gives 130 > 110, so the result is 100 + 30 - 60 = 70.
            int adjusted = tops[index] < scroll
                    ? tops[index]
                    : tops[index] + heights[index] > scroll + viewportHeight
                    ? tops[index] + Math.min(heights[index], viewportHeight) - viewportHeight
                    : scroll;
            return clampScroll(adjusted, viewportHeight);
        }

    }
}
