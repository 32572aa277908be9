/*
 * Lays out, draws and scrolls a column of rows, each built from one or more text paragraphs, with
 * an optional checkbox lane, per-row indentation and file icons. Setters are chained, and each
 * setter that changes text metrics either resets measuredWidth to -1 or changes the text width.
 * bounds must run before draw, because it builds the cached lines and the row heights in
 * LabelFlowLayout.Rows, and it does so only when the computed text width differs from
 * measuredWidth. A single scroll offset is shared by wheel, scrollbar drag, paging and reveal, and
 * each of them clamps it through rows.clampScroll against contentHeight.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.client.DrmUiTextColors;
import net.lorvifen.gameeditor.client.GuiPoseScissor;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class EditorLabelList {
    private List<List<Component>> entries = List.of();
    /**
     * Identity of the list last passed to entriesSnapshot, used to skip re-copying the same
     * instance; entries clears it.
     */
    private Object submittedEntries;
    /**
     * Lines split from each entry, at the same indexes as entries, rebuilt by bounds.
     */
    private List<List<FormattedCharSequence>> lines = List.of();
    private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(List.of(), 5);
    private int x, y, width, height, scroll;
    /**
     * Text width that the cached lines and rows were built for; -1 forces bounds to remeasure.
     */
    private int measuredWidth = -1;
    /**
     * Horizontal padding subtracted from the text width; leading also shifts the text right of the
     * row start, as for the 24 px checkbox lane.
     */
    private int leading, trailing;
    private boolean dragging, centered, editorEntries, wrapped;
    private IntPredicate checked;
    private IntUnaryOperator indentation = index -> 0;
    /**
     * Distance from the cursor to the thumb top when a scrollbar drag began, so the thumb does not
     * jump under the cursor while dragging.
     */
    private int grabOffset;

    public EditorLabelList indentation(IntUnaryOperator value) {
        // null restores zero indentation; invalidating measuredWidth makes bounds re-split each
        // row at its new width.
        indentation = value == null ? index -> 0 : value;
        measuredWidth = -1;
        return this;
    }

    private int inset(int index) {
        // Clamps the indentation into 0..width-64 so an indented row keeps some width: with width
        // 200 an indentation of 300 becomes 136, and with width 50 every indentation becomes 0.
        return Math.max(0, Math.min(Math.max(0, width - 64), indentation.applyAsInt(index)));
    }

    /** Reserves or removes the leading checkbox lane of each row. */
    public EditorLabelList checkedRows(IntPredicate value) {
        checked = value;
        // The checkbox lane is a 24 px leading padding, and the trailing padding is kept.
        return padding(value == null ? 0 : 24, trailing);
    }

    public EditorLabelList wrapped(boolean value) {
        if (wrapped != value) {
            wrapped = value;
            measuredWidth = -1;
        }
        return this;
    }
    private int minimumRowHeight = 24, rowGap = 5;
    private UiRenderProfile profile;

    /**
     * Only a change between null and non-null matters to layout, since splitting wraps to the row
     * width whenever a profile is set; switching between two profiles keeps the cached lines.
     */
    public EditorLabelList profile(UiRenderProfile value) { if ((profile == null) != (value == null)) measuredWidth = -1; profile = value; return this; }

    public EditorLabelList rowMetrics(int minimum, int gap) {
        // Heights below 1 and negative gaps are raised, and only a real change forces a remeasure.
        int h = Math.max(1, minimum), g = Math.max(0, gap);
        if (minimumRowHeight != h || rowGap != g) {
            minimumRowHeight = h; rowGap = g; measuredWidth = -1;
        }
        return this;
    }

    public EditorLabelList centered(boolean value) { centered = value; return this; }

    public EditorLabelList editorEntries(boolean value) { editorEntries = value; return this; }

    public EditorLabelList padding(int leading, int trailing) {
        this.leading = Math.max(0, leading);
        this.trailing = Math.max(0, trailing);
        return this;
    }

    public LabelFlowLayout.Cell rowBounds(int index) {
        // Screen rectangle of a row: a 4 px left margin plus the inset, 5 px top padding, shifted
        // by scroll, and 14 px narrower than the list to leave the scrollbar lane. It is valid
        // only after bounds has built rows.
        return new LabelFlowLayout.Cell(index, x + 4 + inset(index), y + 5 + rows.top(index) - scroll, width - 14 - inset(index), rows.height(index));
    }

    public List<LabelFlowLayout.Cell> visibleRows() {
        List<LabelFlowLayout.Cell> result = new ArrayList<>();
        // scroll - 5 converts the list's top screen edge into the content coordinates Rows uses,
        // because row tops sit 5 px below y.
        for (int i = rows.firstIntersecting(scroll - 5); i < rows.size(); i++) {
            var cell = rowBounds(i);
            // Rows come in top order, so the first one starting below the list ends the scan.
            if (cell.y() >= y + height) break;
            if (cell.y() + cell.height() > y && cell.y() < y + height) result.add(cell);
        }
        return List.copyOf(result);
    }

    public void entriesSnapshot(List<? extends List<? extends Component>> value) {
        // The same instance returns at once, so in-place changes to a list that was already
        // submitted are not seen; entries resets submittedEntries, which is why it is stored after
        // that call.
        if (submittedEntries == value) return; entries(value); submittedEntries = value;
    }

    public void entries(List<? extends List<? extends Component>> value) {
        submittedEntries = null;
        // Each paragraph list is copied so that later changes by the caller cannot alter the
        // layout; equal content keeps measuredWidth and avoids re-splitting.
        List<List<Component>> copied = value.stream().<List<Component>>map(entry -> List.copyOf(entry)).toList();
        if (entries.equals(copied)) return;
        entries = copied;
        measuredWidth = -1;
    }

    public void bounds(Font font, int x, int y, int width, int height) {
        // Sizes below 1 are raised to 1.
        this.x = x; this.y = y; this.width = Math.max(1, width); this.height = Math.max(1, height);
        // Text width is the list width minus 34 px of fixed margins and the padding: width 200
        // with a 24 px checkbox lane gives 142.
        int textWidth = Math.max(1, this.width - 34 - leading - trailing);
        if (measuredWidth != textWidth) {
            List<List<FormattedCharSequence>> cachedLines = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();
            for (int index = 0; index < entries.size(); index++) {
                var entry = entries.get(index);
                int rowTextWidth = Math.max(1, textWidth - inset(index));
                List<FormattedCharSequence> entryLines = new ArrayList<>();
                for (Component paragraph : entry)
                    entryLines.addAll(font.split(paragraph, profile == null && !wrapped ? Integer.MAX_VALUE : rowTextWidth));
                cachedLines.add(List.copyOf(entryLines));
                // Each line takes 10 px plus 12 px of padding, with minimumRowHeight as the floor:
                // with the default 24, one line gives 24 and three lines give 42.
                heights.add(Math.max(minimumRowHeight, entryLines.size() * 10 + 12));
            }
            lines = List.copyOf(cachedLines);
            rows = new LabelFlowLayout.Rows(heights, rowGap);
            measuredWidth = textWidth;
        }
        // Scroll is re-clamped on every call, since fewer rows or a taller viewport can lower the
        // maximum.
        scroll = rows.clampScroll(scroll, contentHeight());
    }

    public void draw(GuiGraphicsExtractor g, Font font, int selected, int mx, int my) {
        // Clips the rows to the list rectangle; the finally block ends the clip even if drawing a
        // row throws.
        g.nextStratum(); GuiPoseScissor.push(g, x, y, width, height);
        try {
            // The same visible-row scan as visibleRows, inlined to keep each row's top and height.
            for (int index = rows.firstIntersecting(scroll - 5); index < rows.size(); index++) {
                int top = y + 5 + rows.top(index) - scroll, h = rows.height(index);
                if (top >= y + height) break;
                if (top + h > y) {
                    int rowX = x + inset(index), rowWidth = width - inset(index);
                    // A row is hovered only with the cursor inside the list and between the row's
                    // left edge and the scrollbar lane, 10 px from the right edge.
                    boolean hovered = contains(mx, my) && mx >= rowX + 4 && mx < x + width - 10 && my >= top && my < top + h;
                    // The skin renderers return whether they drew a frame; false falls back to the
                    // flat fill below, whose colour is chosen by selection first, then hover.
                    boolean framed = editorEntries
                            ? DrmUiSkinRenderer.drawClientEditorEntry(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered)
                            : profile == null
                                    ? DrmUiSkinRenderer.drawClientListCard(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered)
                                    : DrmUiSkinRenderer.drawListCard(g, profile, rowX + 4, top, rowWidth - 14, h, index == selected, hovered);
                    if (!framed) g.fill(rowX + 4, top, x + width - 10, top + h,
                                    index == selected ? -13939067 : hovered ? -14075581 : -14799820);
                    // Centres the 20 px checkbox vertically; when the skin draws no checkbox, a 12
                    // px outline is drawn, with a 6 px filled square for a checked row.
                    int checkY = top + (h - 20) / 2;
                    if (checked != null && !DrmUiSkinRenderer.drawClientCheckbox(g, rowX + 5, checkY, 20, 20, checked.test(index))) {
                        g.outline(rowX + 9, checkY + 4, 12, 12, -6436157);
                        if (checked.test(index)) g.fill(rowX + 12, checkY + 7, rowX + 18, checkY + 13, -6436157);
                    }
                    // Centres the block of lines vertically: a 24 px row with one line starts its
                    // text at top + 7.
                    int ty = top + (h - lines.get(index).size() * 10 + 1) / 2;
                    for (FormattedCharSequence line : lines.get(index)) {
                        if (profile == null) {
                            // Without a profile each line goes through drawFlow, so a line wider
                            // than the text width scrolls on hover.
                            EditorLabelUi.drawFlow(g, font, line, rowX + 10 + leading, ty,
                                    Math.max(1, textWidth() - inset(index)), centered,
                                    index == selected ? -5767312 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                            ty += 10; continue;
                        }
                        // With a profile, lines are drawn directly, and centring offsets each one
                        // by half the spare text width.
                        int tx = centered ? rowX + 10 + leading + (Math.max(1, textWidth() - inset(index))
                                - font.width(line)) / 2 : rowX + 10 + leading;
                        g.text(font, line, tx, ty, index == selected ? -5767312 : profile == null ? DrmUiTextColors.primary() : -2564632,
                                profile == null && DrmUiTextColors.shadowEnabled());
                        ty += 10;
                    }
                }
            }
        } finally { g.nextStratum(); g.disableScissor(); }
        // The scrollbar is drawn after the clip ends, in a 4 px lane 6 px from the right edge, and
        // only when the content overflows; plain track and thumb fills are used when the skin
        // draws nothing.
        if (maxScroll() > 0 && (profile == null ? !DrmUiSkinRenderer.drawClientScrollbar(g, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging)
                : !DrmUiSkinRenderer.drawScrollbar(g, profile, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging))) { g.fill(x + width - 6, y, x + width - 2, y + height, 1712396320); g.fill(x + width - 6, thumbY(), x + width - 2, thumbY() + thumbHeight(), dragging ? -5767312 : -9459457); }
    }

    /**
     * Shows an icon on every visible row.
     */
    public void drawFileIcons(GuiGraphicsExtractor g, IntPredicate directory) { drawFileIcons(g, index -> true, directory); }

    /**
     * Draws a folder or a file icon in the leading lane of each visible row that shows one. The
     * lane is the padding the caller reserved, just left of the text.
     */
    public void drawFileIcons(GuiGraphicsExtractor g, IntPredicate shown, IntPredicate directory) {
        g.nextStratum(); GuiPoseScissor.push(g, x, y, width, height);
        try {
            for (var cell : visibleRows()) {
                if (!shown.test(cell.index())) continue;
                // Text starts at rowX + 10 + leading, so the 12x10 icon starts at rowX + 10.
                int ix = cell.x() + 6, iy = cell.y() + (cell.height() - 10) / 2;
                if (directory.test(cell.index())) {
                    // A folder: a tab over the body.
                    g.fill(ix + 1, iy, ix + 6, iy + 2, -2050470);
                    g.fill(ix, iy + 2, ix + 12, iy + 10, -2050470);
                } else {
                    // A page with two text lines.
                    g.outline(ix + 2, iy - 1, 9, 12, DrmUiTextColors.secondary());
                    g.fill(ix + 4, iy + 3, ix + 9, iy + 4, DrmUiTextColors.secondary());
                    g.fill(ix + 4, iy + 6, ix + 9, iy + 7, DrmUiTextColors.secondary());
                }
            }
        } finally { g.nextStratum(); g.disableScissor(); }
    }

    public int at(double mx, double my) {
        // Points in the rightmost 10 px belong to the scrollbar and give -1.
        if (!contains(mx, my) || mx >= x + width - 10) return -1;
        // Converts screen y to content y: with y 100, scroll 30 and my 120, Rows is asked about
        // 45.
        int index = rows.at(my - y - 5.0 + scroll);
        // The rowBounds check rejects the gaps between rows and the indented area left of a row.
        return index >= 0 && rowBounds(index).contains(mx, my) ? index : -1;
    }
    public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }
    public boolean wheel(double mx, double my, double delta) {
        if (!contains(mx, my)) return false;
        // Each wheel unit moves 30 px, and a positive delta scrolls toward the top.
        scroll = rows.clampScroll(scroll - (int) Math.round(delta * 30), contentHeight());
        return true;
    }
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks in the 10 px scrollbar lane of a scrollable list start a drag.
        if (button != 0 || maxScroll() == 0 || !contains(mx, my) || mx < x + width - 10) return false;
        // A click on the thumb keeps its offset; a click on the track centres the thumb on the
        // cursor, and the drag below jumps there.
        grabOffset = my >= thumbY() && my < thumbY() + thumbHeight() ? (int) my - thumbY() : thumbHeight() / 2;
        dragging = true; drag(my); return true;
    }
    public boolean mouseDragged(double mx, double my, int button) {
        if (!dragging || button != 0) return false; drag(my); return true;
    }
    public boolean mouseReleased(int button) { if (!dragging || button != 0) return false; dragging = false; return true; }
    private void drag(double my) {
        int travel = Math.max(1, height - thumbHeight());
        // Maps the thumb top over its travel to scroll: height 100 with a 20 px thumb gives a
        // travel of 80, so with maxScroll 400, a thumb top 40 px down gives scroll 200.
        scroll = rows.clampScroll((int) Math.round((my - y - grabOffset) * maxScroll() / travel), contentHeight());
    }
    public void reveal(int index) { scroll = rows.reveal(index, scroll, contentHeight()); }
    public void reset() { scroll = 0; dragging = false; }
    /**
     * Moves by whole viewport heights, clamped at both ends.
     */
    public void page(int delta) { scroll = rows.clampScroll(scroll + delta * contentHeight(), contentHeight()); }
    /**
     * At the bottom the last page is reported directly, since the clamped scroll divided by the
     * page height can fall short of the final partial page.
     */
    public int page() { return scroll == maxScroll() ? pageCount() - 1 : scroll / contentHeight(); }
    /**
     * Ceiling of the total height over the page height: 250 px of rows with a 90 px page gives 3.
     */
    public int pageCount() { return Math.max(1, (rows.totalHeight() + contentHeight() - 1) / contentHeight()); }
    public boolean previous() { return scroll > 0; }
    public boolean next() { return scroll < maxScroll(); }
    /**
     * The viewport is 10 px shorter than the list, for the 5 px padding above and below.
     */
    private int contentHeight() { return Math.max(1, height - 10); }
    /**
     * Matches the width computed in bounds, so drawing centres within the same width the lines
     * were split to.
     */
    private int textWidth() { return Math.max(1, width - 34 - leading - trailing); }
    private int maxScroll() { return rows.maxScroll(contentHeight()); }
    /**
     * The thumb is proportional to the visible share, at least 12 px and below the full height:
     * height 100, viewport 90 and 450 px of rows give 20.
     */
    private int thumbHeight() { return Math.min(Math.max(1, height - 1), Math.max(12, height * contentHeight() / Math.max(1,
            rows.totalHeight()))); }
    /**
     * The thumb moves from y down to y + height - thumbHeight as scroll goes from 0 to maxScroll.
     */
    private int thumbY() { return y + (maxScroll() == 0 ? 0 : (height - thumbHeight()) * scroll / maxScroll()); }
}
