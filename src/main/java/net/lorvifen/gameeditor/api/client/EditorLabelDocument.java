/*
 * Wraps a list of text paragraphs into lines that fit a rectangle, draws them scaled and clipped,
 * and scrolls them by wheel or by dragging a scrollbar. bounds stores the rectangle and rewraps
 * only when the wrap width or height changed or the text or scale reset the cache. draw calls
 * bounds again with the stored rectangle, so bounds must have run once with real geometry first,
 * and the mouse methods rely on that same stored rectangle. Scroll is a pixel offset, and each
 * line is 10 units tall times textScale.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import java.util.List;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.client.GuiPoseScissor;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class EditorLabelDocument {
    private List<Component> paragraphs = List.of();
    private List<FormattedCharSequence> lines = List.of();
    /**
     * measuredWidth and measuredHeight remember the last wrap; setting measuredWidth to -1 forces
     * bounds to rewrap. grab is the cursor's offset from the thumb top during a drag.
     */
    private int x, y, width, height, measuredWidth = -1, measuredHeight = -1, scroll, grab;
    private boolean dragging, rightAligned;
    private UiRenderProfile profile;
    private float textScale = 1f;

    public EditorLabelDocument profile(UiRenderProfile value) { profile = value; return this; }
    public EditorLabelDocument rightAligned(boolean value) { rightAligned = value; return this; }

    public EditorLabelDocument textScale(float value) {
        // Non-finite scales become 1, others are held to 0.1–8; a real change forces a rewrap.
        float requested = Float.isFinite(value) ? Math.max(.1f, Math.min(8f, value)) : 1f;
        if (textScale != requested) { textScale = requested; measuredWidth = -1; }
        return this;
    }

    /**
     * Equal text returns early, so setting the same text every frame does not reset scroll; new
     * text scrolls back to the top.
     */
    public void text(List<? extends Component> value) {
        List<Component> copy = List.copyOf(value);
        if (paragraphs.equals(copy)) return;
        paragraphs = copy; measuredWidth = -1; scroll = 0;
    }

    /**
     * Scroll is kept and later clamped by bounds if the new text is shorter.
     */
    public void textRetainingScroll(List<? extends Component> value) {
        List<Component> copy = List.copyOf(value);
        if (paragraphs.equals(copy)) return;
        paragraphs = copy; measuredWidth = -1;
    }

    public void bounds(Font font, int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = Math.max(1, width); this.height = Math.max(1, height);
        // Wrap width is in unscaled font units: width 200 at scale 2 allows 100.
        int available = Math.max(1, (int) Math.floor(this.width / textScale));
        if (measuredWidth != available || measuredHeight != this.height) {
            lines = paragraphs.stream().flatMap(p -> font.split(p, available).stream()).toList();
            // When the text overflows, it is rewrapped 10 pixels narrower to leave room for the
            // scrollbar strip.
            if (contentHeight() > this.height) {
                int withBar = Math.max(1, (int) Math.floor((this.width - 10) / textScale));
                lines = paragraphs.stream().flatMap(p -> font.split(p, withBar).stream()).toList();
            }
            measuredWidth = available; measuredHeight = this.height;
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    public void draw(GuiGraphicsExtractor g, Font font, int color, boolean shadow, boolean centered) {
        bounds(font, x, y, width, height);
        GuiPoseScissor.push(g, x, y, width, height);
        try {
            int first = (int) (scroll / (10f * textScale));
            for (int i = first; i < lines.size() && y + i * 10 * textScale - scroll < y + height; i++) {
                FormattedCharSequence line = lines.get(i);
                // Right and centered alignment measure against the width minus the scrollbar strip
                // when scrolling is possible.
                float available = Math.max(1, width - (scrollable() ? 10 : 0));
                float lineWidth = font.width(line) * textScale;
                float tx = rightAligned ? x + available - lineWidth : centered ? x + (available - lineWidth) / 2f : x;
                g.pose().pushMatrix();
                try {
                    g.pose().translate(tx, y + i * 10 * textScale - scroll);
                    g.pose().scale(textScale, textScale);
                    g.text(font, line, 0, 0, DrmTextColor.legacy(color), shadow);
                } finally { g.pose().popMatrix(); }
            }
        } finally { g.nextStratum(); g.disableScissor(); }
        // The plain fill scrollbar is drawn only when the skin renderer reports that it drew
        // nothing; without a profile the client skin is tried.
        if (maxScroll() > 0 && (profile == null
                ? !DrmUiSkinRenderer.drawClientScrollbar(g, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging)
                : !DrmUiSkinRenderer.drawScrollbar(g, profile, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging))) {
            g.fill(x + width - 6, y, x + width - 2, y + height, 0x66111820);
            g.fill(x + width - 6, thumbY(), x + width - 2, thumbY() + thumbHeight(), 0xff8db7ff);
        }
    }

    public int contentHeight() { return (int) Math.ceil(lines.size() * 10f * textScale); }
    public boolean scrollable() { return maxScroll() > 0; }
    public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }

    public boolean wheel(double mx, double my, double delta) {
        if (!contains(mx, my)) return false;
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(delta * 30.0)));
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click in the rightmost 10 pixels of a scrollable area starts a drag.
        if (button != 0 || maxScroll() == 0 || !contains(mx, my) || mx < x + width - 10) return false;
        // A press on the thumb keeps its offset; a press elsewhere centers the thumb on the
        // cursor.
        grab = my >= thumbY() && my < thumbY() + thumbHeight() ? (int) my - thumbY() : thumbHeight() / 2;
        dragging = true; drag(my); return true;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        if (dragging && button == 0) { drag(my); return true; }
        return false;
    }

    public boolean mouseReleased(int button) {
        if (dragging && button == 0) { dragging = false; return true; }
        return false;
    }

    public void reset() { scroll = 0; dragging = false; }
    /**
     * Maps the thumb's top position to scroll: height 100 and content 300 give maxScroll 200 and
     * thumb 33, so a thumb 33.5 pixels down sets scroll to 100.
     */
    private void drag(double my) { scroll = Math.max(0, Math.min(maxScroll(), (int) Math.round((my - y - grab) * maxScroll() / Math.max(1, height - thumbHeight())))); }
    private int maxScroll() { return Math.max(0, contentHeight() - height); }
    /**
     * The thumb is proportional to the visible fraction, at least 8 pixels and at most height - 1.
     */
    private int thumbHeight() { return Math.min(Math.max(1, height - 1), Math.max(8, height * height / Math.max(1, contentHeight()))); }
    private int thumbY() { return y + (maxScroll() == 0 ? 0 : (height - thumbHeight()) * scroll / maxScroll()); }
}
