/*
 * Renders a breadcrumb built from EditorFileRows.crumbs and lets the user jump to an ancestor
 * folder. Layout computes each segment's x position within the content strip and skips the work
 * when crumbs, position, width and font are unchanged. When the strip is wider than the bar, the
 * scroll offset starts at its maximum so the last, current segment sits at the right edge, and
 * gutters with arrows appear on both sides. Draw and click share the same offset and gutter
 * arithmetic; clear disables both until layout is called again.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Clickable root/folder breadcrumb that keeps the current folder visible.  Long
 * paths scroll horizontally.
 */
final class EditorFilePathBar {
    private static final int HEIGHT = 20;
    private static final int GUTTER = 15;

    /**
     * x is the segment's position inside the unscrolled content strip, not on screen.
     */
    private record Segment(String path, String text, int x, int width) {
    }

    private final List<Segment> segments = new ArrayList<>();
    private Font font;
    private Consumer<String> navigate;
    private int leftEdge;
    private int top;
    private int width;
    /**
     * Crumbs from the last layout, compared with the new ones to decide whether a relayout is
     * needed.
     */
    private List<EditorFileRows.Crumb> previous = List.of();
    /**
     * Horizontal scroll in pixels, kept between 0 and maxOffset.
     */
    private int offset;
    private int maxOffset;

    void clear() {
        navigate = null;
    }

    void layout(Font font, int leftEdge, int top, int width, String root, String path, Consumer<String> navigate) {
        // Navigate is refreshed even when the early return below skips the relayout.
        this.navigate = navigate;
        List<EditorFileRows.Crumb> now = EditorFileRows.crumbs(path, root);
        // Record lists compare by path and label, while the font is compared by identity.
        if (now.equals(previous) && leftEdge == this.leftEdge && top == this.top && width == this.width && this.font == font) {
            return;
        }
        this.font = font;
        this.leftEdge = leftEdge;
        this.top = top;
        this.width = width;
        previous = now;
        segments.clear();
        maxOffset = 0;
        int cursor = 0;
        for (EditorFileRows.Crumb crumb : now) {
            // Twelve pixels of padding, with the text drawn 6 pixels in from the segment's left
            // edge.
            int segmentWidth = font.width(crumb.label()) + 12;
            segments.add(new Segment(crumb.path(), crumb.label(), cursor, segmentWidth));
            // The 10-pixel gap between segments holds the "›" separator drawn at x + width + 3.
            cursor += segmentWidth + 10;
        }
        // Removes the gap after the last segment: one crumb whose label is 40 wide gives a segment
        // of 52, a cursor of 62 and a content width of 52.
        int contentWidth = cursor - 10;
        if (contentWidth > width) {
            // The current folder belongs at the right edge; ancestors are
            // reached by scrolling left.
            maxOffset = Math.max(0, contentWidth - Math.max(1, width - GUTTER * 2));
        }
        // Any relayout, including one caused by a path change, scrolls back to the right end.
        offset = maxOffset;
    }

    void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (navigate == null || width < 1) {
            return;
        }
        int left = leftEdge;
        int top = this.top;
        int right = leftEdge + width;
        // Gutters are zero when nothing scrolls, so a short path uses the whole bar.
        int clipLeft = left + gutter();
        int clipRight = right - gutter();
        int textY = top + (HEIGHT - font.lineHeight) / 2;
        graphics.fill(clipLeft, top, clipRight, top + HEIGHT, -14867412);
        graphics.fill(clipLeft, top + HEIGHT - 1, clipRight, top + HEIGHT, -12299676);
        // Clips to the area between the gutters so partly scrolled segments are cut off at their
        // edges.
        GuiPoseScissor.push(graphics, clipLeft, top, clipRight - clipLeft, HEIGHT);
        try {
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                // Screen x is the clip start plus the content x minus the scroll offset.
                int x = clipLeft + segment.x() - offset;
                boolean current = i == segments.size() - 1;
                // Hover is tested against the clipped extent, so the part of a segment hidden
                // under a gutter is not hovered.
                boolean hovered = mouseX >= Math.max(clipLeft, x) && mouseX < Math.min(clipRight, x + segment.width())
                        && mouseY >= top && mouseY < top + HEIGHT;
                if (current || hovered) {
                    graphics.fill(x + 1, top + 1, x + segment.width(), top + HEIGHT - 1, -14799820);
                    graphics.fill(x + 4, top + 4, x + segment.width() - 4, top + HEIGHT - 4,
                            current ? -13939067 : -14075581);
                }
                text(graphics, segment.text(), x + 6, textY, current ? -1707029 : -4470826);
                if (!current) {
                    text(graphics, "›", x + segment.width() + 3, textY, -6641224);
                }
            }
        } finally {
            // Runs even if drawing throws, pairing with the scissor pushed above.
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // Arrows are drawn after the clip is removed, inside the gutters; each is bright only
        // while further scrolling is possible in its direction.
        if (maxOffset > 0) {
            text(graphics, "‹", left + 5, textY, offset > 0 ? -1840399 : -9866112);
            text(graphics, "›", clipRight + 5, textY, offset < maxOffset ? -1840399 : -9866112);
        }
    }

    boolean click(double mouseX, double mouseY, int button) {
        // Only the left button is handled; any click inside the bar returns true, even on a gap or
        // on the current segment.
        if (navigate == null || button != 0 || mouseX < leftEdge || mouseX >= leftEdge + width
                || mouseY < top || mouseY >= top + HEIGHT) {
            return false;
        }
        int clipLeft = leftEdge + gutter();
        int clipRight = leftEdge + width - gutter();
        if (mouseX < clipLeft || mouseX >= clipRight) {
            // Pages by half the visible width but at least 24: a bar 200 wide with 15-pixel
            // gutters shows 170 and pages 85, clamped to the range 0 to maxOffset.
            int page = Math.max(24, (clipRight - clipLeft) / 2);
            offset = Math.max(0, Math.min(maxOffset, offset + (mouseX < clipLeft ? -page : page)));
            return true;
        }
        // Converts the click into content-strip coordinates.
        double absolute = mouseX - clipLeft + offset;
        // Stops before the last segment, so clicking the current folder does nothing.
        for (int i = 0; i < segments.size() - 1; i++) {
            Segment segment = segments.get(i);
            if (absolute >= segment.x() && absolute < segment.x() + segment.width()) {
                navigate.accept(segment.path());
                return true;
            }
        }
        return true;
    }

    private int gutter() {
        // Gutters shrink on narrow bars: width 20 gives (20 - 1) / 2 = 9 per side, leaving a
        // 2-pixel clip area.
        return maxOffset > 0 ? Math.min(GUTTER, Math.max(0, (width - 1) / 2)) : 0;
    }

    private void text(GuiGraphicsExtractor graphics, String value, int x, int y, int color) {
        graphics.text(font, value, x, y, color, false);
    }
}
