/*
 * Draws a clipped, scrollable box with a wrapped title, a 2-pixel gap and a styled body, plus a
 * scrollbar that can be dragged. draw records the inner rectangle and the content height, and
 * scroll, click, drag and scrollbar read those values later, so input is measured against the
 * geometry from the last draw. The scroll offset goes back to the top whenever the selection,
 * title or body changes.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ShopDescriptionViewport {
    /**
     * Holds the values from the last draw. A change in any of them resets the offset and stops any
     * drag.
     */
    private String selection;
    private String title = "";
    private String body = "";
    private int x;
    private int y;
    private int width;
    private int height;
    private int contentHeight;
    /**
     * The number of pixels scrolled down, always clamped to 0..maxScroll.
     */
    private int offset;
    /**
     * The distance from the thumb's top to the point where it was grabbed, kept for the rest of
     * the drag.
     */
    private int grabOffset;
    private boolean dragging;

    void draw(GuiGraphicsExtractor graphics, Font font, String selection, JsonObject item, String title, String body, int x, int y, int width, int height, int titleColor, int bodyColor, UiRenderProfile renderProfile, int mouseX, int mouseY) {
        if (!Objects.equals(this.selection, selection) || !Objects.equals(this.title, title) || !Objects.equals(this.body, body)) {
            offset = 0;
            dragging = false;
        }
        this.selection = selection;
        this.title = title;
        this.body = body;
        // Adds 8 pixels of horizontal and 5 pixels of vertical padding. contains adds them back so
        // the whole box accepts the wheel.
        this.x = x + 8;
        this.y = y + 5;
        this.width = Math.max(1, width - 16);
        this.height = Math.max(1, height - 10);
        List<RichTextStyleSupport.Style> styles = ShopDescriptionText.styles(item, body);
        List<RichTextDrawSupport.LineRange> names = RichTextDrawSupport.wrapRanges(font, title, List.of(), this.width);
        List<RichTextDrawSupport.LineRange> lines = RichTextDrawSupport.wrapRanges(font, body, styles, this.width);
        // Each line takes 10 pixels, plus 2 for the gap. Two title lines and five body lines give
        // 72.
        contentHeight = (names.size() + lines.size()) * 10 + 2;
        // When the content overflows, both parts are rewrapped 10 pixels narrower to make room for
        // the scrollbar. This can add lines, so the height is recomputed.
        if (contentHeight > this.height) {
            names = RichTextDrawSupport.wrapRanges(font, title, List.of(), Math.max(1, this.width - 10));
            lines = RichTextDrawSupport.wrapRanges(font, body, styles, Math.max(1, this.width - 10));
            contentHeight = (names.size() + lines.size()) * 10 + 2;
        }
        // Clamps the offset again, because the content may have shrunk since the last frame.
        offset = Math.max(0, Math.min(maxScroll(), offset));
        graphics.enableScissor(this.x, this.y, this.x + this.width, this.y + this.height);
        try {
            int lineY = this.y - offset;
            for (RichTextDrawSupport.LineRange range : names) {
                // Lines that are partly visible are drawn and the scissor clips them. Lines
                // entirely outside the box are skipped.
                if (lineY + 10 > this.y && lineY < this.y + this.height) {
                    RichTextDrawSupport.drawRange(graphics, font, title, List.of(), range.start(), range.end(), this.x, lineY, titleColor);
                }
                lineY += 10;
            }
            lineY += 2;
            for (RichTextDrawSupport.LineRange range : lines) {
                if (lineY + 10 > this.y && lineY < this.y + this.height) {
                    RichTextDrawSupport.drawRange(graphics, font, body, styles, range.start(), range.end(), this.x, lineY, bodyColor);
                }
                lineY += 10;
            }
        } finally {
            // Runs in finally, so an exception while drawing does not leave clipping switched on.
            graphics.disableScissor();
        }
        ShopScrollbarGeometry.Geometry bar = scrollbar();
        if (bar.visible()) {
            boolean hovered = scrollbarContains(bar, mouseX, mouseY);
            // The plain fills are used only when the skin renderer reports that it drew nothing.
            // The track spans from trackX - trackW to trackX + trackW.
            if (!DrmUiSkinRenderer.drawScrollbar(graphics, renderProfile, bar.trackX(), bar.trackY(), bar.trackW(), bar.trackH(), bar.thumbY(), bar.thumbH(), true, dragging || hovered)) {
                int left = bar.trackX() - bar.trackW();
                int right = bar.trackX() + bar.trackW();
                graphics.fill(left, bar.trackY(), right, bar.trackY() + bar.trackH(), 0x80404A58);
                graphics.fill(left, bar.thumbY(), right, bar.thumbY() + bar.thumbH(), dragging ? 0xFFA7FF70 : hovered ? 0xFFA7C5FF : 0xFF8DB7FF);
            }
        }
    }

    ShopScrollbarGeometry.Geometry scrollbar() {
        return ShopScrollbarGeometry.of(x, y, width, height, 5, 0, 8, contentHeight, height, offset);
    }

    int maxScroll() {
        return Math.max(0, contentHeight - height);
    }

    boolean scroll(double mouseX, double mouseY, double delta) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // One wheel notch moves 20 pixels, and a positive delta scrolls up. For example, a delta
        // of 1.0 at offset 30 gives 10.
        offset = Math.max(0, Math.min(maxScroll(), offset - (int) Math.round(delta * 20.0)));
        return true;
    }

    boolean click(double mouseX, double mouseY) {
        ShopScrollbarGeometry.Geometry bar = scrollbar();
        if (!scrollbarContains(bar, mouseX, mouseY)) {
            return false;
        }
        dragging = true;
        // A press on the thumb keeps the grab point. A press elsewhere on the track centres the
        // thumb under the cursor and jumps there at once through drag.
        grabOffset = mouseY >= bar.thumbY() && mouseY < bar.thumbY() + bar.thumbH() ? (int) mouseY - bar.thumbY() : bar.thumbH() / 2;
        drag(mouseY);
        return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) {
            return false;
        }
        ShopScrollbarGeometry.Geometry bar = scrollbar();
        // Turns the cursor position back into the thumb centre before mapping it to an offset.
        offset = ShopScrollbarGeometry.offsetForMouse(bar, mouseY - grabOffset + bar.thumbH() / 2.0);
        return true;
    }

    boolean release() {
        // Returns whether a drag was in progress, so the caller can consume the release only in
        // that case.
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    private boolean scrollbarContains(ShopScrollbarGeometry.Geometry bar, double mouseX, double mouseY) {
        return bar.visible() && mouseX >= bar.trackX() - bar.trackW() && mouseX < bar.trackX() + bar.trackW() && mouseY >= bar.trackY() && mouseY < bar.trackY() + bar.trackH();
    }

    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= x - 8 && mouseX < x + width + 8 && mouseY >= y - 5 && mouseY < y + height + 5;
    }
}
