/*
 * Sizes a fixed 930x522 config panel, plus a 12-unit margin, for a given screen. of picks a scale,
 * view divides the screen size by that scale to get the virtual canvas, and View centers the panel
 * on that canvas, clamped to fit. footerActions right-aligns button rows against the panel's right
 * edge.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class ConfigScreenLayout {
    public static final int PANEL_WIDTH = 930;
    public static final int PANEL_HEIGHT = 522;
    public static final int COLUMN_WIDTH = 300;
    private static final int MIN_WIDTH = 620;
    private static final int MIN_HEIGHT = 348;
    private static final int MARGIN = 12;

    private ConfigScreenLayout() {
    }

    /**
     * The scale never exceeds 1 and shrinks the panel to fit 942x534. For example, a 471x600
     * screen gives min(0.5, 1.12) = 0.5. Math.max(1, ...) keeps zero sizes from producing a zero
     * scale.
     */
    public static View of(int width, int height) {
        double scale = Math.min(1.0D, Math.min(
                Math.max(1, width) / (double) (PANEL_WIDTH + MARGIN),
                Math.max(1, height) / (double) (PANEL_HEIGHT + MARGIN)));
        return view(width, height, scale);
    }

    /**
     * pixels is the whole number of screen pixels per GUI pixel at which the full panel fits,
     * capped at the GUI scale. The scale is then limited by the smaller 632x360 minimum, and
     * snapped down to whole screen pixels. For example, 960x540 at GUI scale 2 gives pixels 2,
     * scale min(1, 1.52, 1.5) = 1, and a snapped value of floor(2.00001) / 2 = 1.
     */
    public static View of(int width, int height, double guiScale) {
        double gui = Math.max(1.0D, guiScale);
        double pixels = Math.min(gui, Math.max(1.0D, Math.floor(Math.min(
                width * gui / (PANEL_WIDTH + MARGIN),
                height * gui / (PANEL_HEIGHT + MARGIN)))));
        // Large physical screens get at least two screen pixels per GUI pixel
        if (gui >= 2.0D
                && width * gui >= 2 * (MIN_WIDTH + MARGIN)
                && height * gui >= 2 * (MIN_HEIGHT + MARGIN)) {
            pixels = Math.max(2.0D, pixels);
        }
        double scale = Math.min(pixels / gui,
                Math.min(Math.max(1, width) / (double) (MIN_WIDTH + MARGIN),
                        Math.max(1, height) / (double) (MIN_HEIGHT + MARGIN)));
        // Snapping applies only when at least one screen pixel is available; below that the
        // fractional scale is kept. The tiny epsilon stops values like 1.9999999 from flooring to
        // 1.
        if (scale * gui >= 1.0D) {
            scale = Math.floor(scale * gui + 0.00001D) / gui;
        }
        return view(width, height, scale);
    }

    /**
     * ceil makes the virtual canvas cover the whole screen after scaling.
     */
    private static View view(int width, int height, double scale) {
        return new View(scale,
                (int) Math.ceil(width / scale),
                (int) Math.ceil(height / scale));
    }

    /**
     * Labels are first laid out from the origin, then walked from last to first. Whenever a new
     * row y appears, the offset is set so that the cell seen first in that row ends at the panel's
     * right edge minus MARGIN minus 8. The same offset then shifts every cell of that row.
     */
    public static LabelFlowLayout.Flow footerActions(View view, List<String> labels,
                                                     ToIntFunction<String> measure) {
        int right = view.x() + view.panelWidth() - MARGIN - 8;
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, 0, 0, 240, 8, 24, 140, measure);
        ArrayList<LabelFlowLayout.Cell> cells = new ArrayList<>(flow.cells());
        int rowY = -1;
        int offset = 0;
        for (int i = cells.size() - 1; i >= 0; i--) {
            LabelFlowLayout.Cell cell = cells.get(i);
            if (cell.y() != rowY) {
                rowY = cell.y();
                offset = right - cell.x() - cell.width();
            }
            cells.set(i, new LabelFlowLayout.Cell(
                    cell.index(), cell.x() + offset, cell.y(), cell.width(), cell.height()));
        }
        return new LabelFlowLayout.Flow(cells, flow.bottom());
    }

    /**
     * The panel is clamped to between 1 and its design size, then centered on the virtual canvas.
     */
    public record View(double scale, int width, int height) {
        public int panelWidth() {
            return Math.min(PANEL_WIDTH, Math.max(1, width - MARGIN));
        }

        public int panelHeight() {
            return Math.min(PANEL_HEIGHT, Math.max(1, height - MARGIN));
        }

        public int x() {
            return (width - panelWidth()) / 2;
        }

        public int y() {
            return (height - panelHeight()) / 2;
        }
    }
}
