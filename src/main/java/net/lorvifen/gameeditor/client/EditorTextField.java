/*
 * Builds a borderless text field on the compat EditBox that draws its own background and insets
 * text by a fixed padding. Rendering draws the skin or a fallback box, then shifts the pose so the
 * base widget draws text in the padded, vertically centered area. Clicks are shifted by the same
 * padding.
 */
package net.lorvifen.gameeditor.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.network.chat.Component;

public class EditorTextField extends EditBox {
    private static final int PADDING = 6;

    public EditorTextField(Font fieldFont, int x, int y, int w, int h, Component label) {
        super(fieldFont, x, y, w, h, label);
        setBordered(false);
    }

    public void value(String value) { setValue(value); }

    public String value() { return getValue(); }

    public void limit(int length) { setMaxLength(length); }

    public void responder(Consumer<String> change) { setResponder(change); }

    public void placeholder(Component text) { setHint(text); }

    public int getInnerWidth() { return getWidth() - PADDING * 2; }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The flat fill and outline are drawn only when the skin renderer reports it drew nothing;
        // the outline is brighter when focused.
        if (!DrmUiSkinRenderer.drawClientTextField(g, getX(), getY(), getWidth(), getHeight(), isFocused())) {
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF17212B);
            g.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? 0xFF94B8F0 : 0xFF617080);
        }
        g.nextStratum();
        g.pose().pushMatrix();
        try {
            // For height 20 the origin moves right 6 and down (20 - 8) / 2 = 6. Mouse coordinates
            // get the same offset so hover lines up with the text.
            g.pose().translate(PADDING, (getHeight() - 8) / 2);
            super.extractWidgetRenderState(g, mx - PADDING, my - (getHeight() - 8) / 2, dt);
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Clicks inside the field move left by the padding, clamped at the left edge, to match the
        // translated text origin.
        if (isMouseOver(x, y)) x = Math.max(getX(), x - PADDING);
        return super.mouseClicked(x, y, button);
    }
}
