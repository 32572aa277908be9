/*
 * A multiline text box that keeps the inherited editing behaviour but draws its own frame,
 * clipping and scrollbar. Clicks and drags go to EditorMultilineScrollbar first, and the text box
 * only sees them if the scrollbar does not claim them; a release reaches both. Rendering draws the
 * frame, clips to the inner area, shifts the contents by the scroll amount, and then draws the
 * scrollbar after the clip is removed.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/** Keeps Minecraft's inherited input/cursor model while owning the editor text box's framed placement. */
public class EditorMultilineField extends MultiLineEditBox {
    /**
     * The character limit is set before the value so the limit is already in place when the
     * initial text is set; null becomes an empty string.
     */
    public EditorMultilineField(Font font, int x, int y, int w, int h,
                                Component titleForNarration, int limit, String value) {
        super(font, x, y, w, h, Component.empty(), titleForNarration);
        setCharacterLimit(limit);
        setValue(value == null ? "" : value);
    }

    /**
     * Leaves the character limit and the value at the superclass defaults.
     */
    public EditorMultilineField(Font font, int x, int y, int w, int h,
                                Component placeholder, Component titleForNarration) {
        super(font, x, y, w, h, placeholder, titleForNarration);
    }

    public String value() { return getValue(); }
    public void value(String value) { setValue(value == null ? "" : value); }
    /** Scrolls the field only while the pointer is over it and its contents overflow. */
    public boolean wheel(double x, double y, double delta) {
        return isMouseOver(x, y) && getMaxScrollAmount() > 0
                && mouseScrolled(x, y, 0.0, delta);
    }
    /**
     * These wrappers call the overridden handlers, so callers using them still reach the scrollbar
     * before the text box.
     */
    public void release(double x, double y, int button) { mouseReleased(x, y, button); }
    public boolean drag(double x, double y, int button, double dx, double dy) {
        return mouseDragged(x, y, button, dx, dy);
    }
    /**
     * If the scrollbar claims the click, the text box does not see it, so the cursor does not
     * move.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        return EditorMultilineScrollbar.clicked(this, x, y, button)
                || super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return EditorMultilineScrollbar.dragged(this, x, y, button)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // The scrollbar release runs first and is kept in a variable. A short-circuit after super
        // could skip it and leave the scrollbar's drag active.
        boolean captured = EditorMultilineScrollbar.released(this, button);
        return super.mouseReleased(x, y, button) || captured;
    }

    public net.minecraft.client.gui.navigation.ScreenRectangle getRectangle() {
        return new net.minecraft.client.gui.navigation.ScreenRectangle(
                getX(), getY(), getWidth(), getHeight());
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        if (!DrmUiSkinRenderer.drawClientTextField(g, x, y, w, h, isFocused())) {
            g.fill(x, y, x + w, y + h, 0xFF17212B);
            g.outline(x, y, w, h, isFocused() ? 0xFF94B8F0 : 0xFF617080);
        }
        // Clips just inside the one-pixel frame so scrolled lines never paint over the border.
        GuiPoseScissor.push(g, x + 1, y + 1, w - 2, h - 2);
        g.pose().pushMatrix();
        try {
            renderFieldContents(g, mx, my, dt);
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
            g.disableScissor();
        }
        // Drawn after the scissor is removed so the scrollbar is not clipped by the content area.
        EditorMultilineScrollbar.draw(g, this);
    }

    /**
     * Called with the pose already pushed, so the translation below is undone by the caller's
     * popMatrix; subclasses can override this to draw other contents.
     */
    protected void renderFieldContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Shift the inherited contents by the scroll amount inside the clipped area.
        g.pose().translate(0.0F, (float) -scrollAmount());
        super.renderContents(g, mx, my, dt);
    }
}
