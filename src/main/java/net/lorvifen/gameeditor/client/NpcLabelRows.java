/*
 * Tracks a scrollable vertical list of label rows of varying height. bounds sets the viewport and
 * rebuilds the layout when the measured heights change. cell and visible place rows against the
 * current scroll, while wheel, click, drag and release update the scroll. Scrollbar geometry is
 * rebuilt from this same state on every use. Call bounds first in each layout pass so that
 * positions and clamping use the current size.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class NpcLabelRows {
    private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(List.of(), 4);
    private List<Integer> heights = List.of();
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    private int grab;
    private boolean dragging;

    void bounds(int x, int y, int width, int height, List<Integer> measured) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // The layout is rebuilt only when the heights actually change, keeping a copy so later
        // edits to the caller's list have no effect here. The scroll is then clamped, because a
        // shorter list or a taller viewport can leave it past the end.
        if (!heights.equals(measured)) {
            heights = List.copyOf(measured);
            rows = new LabelFlowLayout.Rows(heights, 4);
        }
        scroll = rows.clampScroll(scroll, this.height);
    }

    List<LabelFlowLayout.Cell> visible() {
        List<LabelFlowLayout.Cell> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            LabelFlowLayout.Cell cell = cell(i);
            // Keeps any row that overlaps the viewport even partly, so rows cut at the top or
            // bottom edge are still returned and trimmed by the clip.
            if (cell.y() + cell.height() > y && cell.y() < y + height) {
                result.add(cell);
            }
        }
        return result;
    }

    LabelFlowLayout.Cell cell(int index) {
        return new LabelFlowLayout.Cell(index, x, y + rows.top(index) - scroll, Math.max(1, width - 10), rows.height(index));
    }

    int at(double mx, double my) {
        // The rightmost 10 pixels belong to the scrollbar, so points there, like points outside
        // the bounds, hit no row and return -1.
        return contains(mx, my) && mx < x + width - 10 ? rows.at(my - y + scroll) : -1;
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    boolean wheel(double mx, double my, double delta) {
        if (!contains(mx, my)) {
            return false;
        }
        // Each unit of wheel delta moves the list by 30 pixels. A delta of 1.0 lowers the scroll
        // by 30, toward the top, and the result is then clamped to the content range.
        scroll = rows.clampScroll(scroll - (int) Math.round(delta * 30.0), height);
        return true;
    }

    boolean click(double mx, double my, int button) {
        EditorListScrollbar.Geometry bar = bar();
        if (button == 0 && bar.visible() && bar.contains(mx, my)) {
            dragging = true;
            // The grab offset is reused by each later scrollFromMouse call, and drag runs once now
            // so the scroll follows the press immediately.
            grab = bar.grabOffset(my);
            drag(mx, my, button);
            return true;
        }
        return false;
    }

    boolean drag(double mx, double my, int button) {
        if (button == 0 && dragging) {
            scroll = EditorListScrollbar.scrollFromMouse(bar(), my, grab);
            return true;
        }
        return false;
    }

    boolean release(int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    void reveal(int index) {
        scroll = rows.reveal(index, scroll, height);
    }

    void reset() {
        scroll = 0;
        dragging = false;
    }

    void clip(GuiGraphicsExtractor g) {
        GuiPoseScissor.push(g, x, y, width, height);
    }

    void endClip(GuiGraphicsExtractor g) {
        g.nextStratum();
        g.disableScissor();
    }

    void drawBar(GuiGraphicsExtractor g) {
        EditorListScrollbar.draw(g, bar(), dragging);
    }

    private EditorListScrollbar.Geometry bar() {
        return EditorListScrollbar.of(x, y, width, height, rows.totalHeight(), height, scroll);
    }
}
