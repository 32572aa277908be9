// Stand-in for Minecraft's GuiTextRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fc;

/** One line of text queued for the GUI. */
public record GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2fc pose, int x, int y,
        int color, int backgroundColor, boolean dropShadow, ScreenRectangle scissor, ScreenRectangle bounds) {
    public GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2fc pose, int x, int y,
            int color, int backgroundColor, boolean dropShadow, ScreenRectangle scissor) {
        this(font, text, pose, x, y, color, backgroundColor, dropShadow, scissor,
                GuiRenderState.bounds(x, y, x + font.width(text), y + font.lineHeight, pose, scissor));
    }

    /** The text as plain characters. */
    public String plainText() { return Font.plain(text); }
}
