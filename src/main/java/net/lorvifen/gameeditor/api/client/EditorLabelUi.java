/*
 * Measures and draws text components for editor controls, at 10 px per line throughout. The
 * measuring helpers and drawWrapped wrap text to a width, while controlHeight and drawControl
 * split only without a width limit and hand every line to drawFlow. drawFlow draws a line that
 * fits as it is; otherwise it clips the line and, while the mouse is over it, slides it sideways.
 * The hover start time of each drawn line position is kept between frames in the shared static
 * HOVER_STARTS map.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.client.GuiPoseScissor;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class EditorLabelUi {
    /**
     * Hover start times in milliseconds, keyed by a drawn line's transformed position and its text
     * width.
     */
    private static final Map<String, Long> HOVER_STARTS = new HashMap<>();
    private EditorLabelUi() {}
    public static List<FormattedCharSequence> lines(Font font, Component text, int width) {
        return font.split(text == null ? Component.empty() : text, Math.max(1, width));
    }
    public static int height(Font font, Component text, int width) {
        // Text that splits into no lines still counts as one 10 px line.
        return Math.max(1, lines(font, text, width).size()) * 10;
    }
    /** Height of the text wrapped to the given width, at least one line. */
    public static int wrappedHeight(Font font, Component text, int width) {
        return Math.max(1, font.split(text == null ? Component.empty() : text, Math.max(1, width)).size()) * 10;
    }
    /** Height of a control holding the unwrapped text lines, at least 20; width and inset are not used. */
    public static int controlHeight(Font font, Component text, int width, int inset) {
        return Math.max(20, font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE).size() * 10 + 6);
    }
    public static int draw(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        return drawWrapped(graphics, font, text, x, y, width, color, shadow);
    }
    public static void drawControl(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
        List<FormattedCharSequence> lines = font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE);
        // Lines are centred vertically in the control but start at least 2 px below its top.
        int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
        for (FormattedCharSequence line : lines) {
            // The inset is removed on both sides, so drawFlow gets width - 2 * inset.
            drawFlow(graphics, font, line, x + inset, ty, width - inset * 2, centered, color, shadow);
            ty += 10;
        }
    }
    /** Draws a line; if it overflows the width it scrolls back and forth at 24 px/s while hovered. */
    public static void drawFlow(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence line, int x, int y, int width, boolean centered, int color, boolean shadow) {
        if (width <= 0) return;
        int textWidth = font.width(line);
        if (textWidth <= width) {
            graphics.text(font, line, centered ? x + (width - textWidth) / 2 : x, y, DrmTextColor.legacy(color), shadow);
            return;
        }
        int overflow = textWidth - width;
        // travel is the number of seconds needed to slide the overflow at 24 px/s, and the extra
        // 1.2 s gives a 0.6 s pause at each end: with 48 px of overflow, a slide takes 2 s, a half
        // cycle 3.2 s and a full cycle 6.4 s.
        double travel = overflow / 24.0, halfCycle = travel + 1.2;
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        // Scales the raw window mouse position into GUI coordinates so it can be compared with the
        // pose-transformed bounds.
        double mouseX = minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
        double mouseY = minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        // The hover area is the line's width and a 20 px band around it, transformed through the
        // current pose and compared as left, top, right and bottom.
        int[] bounds = GuiPoseScissor.bounds(graphics.pose(), x, y - 5, width, 20);
        boolean hovered = mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3];
        // Position plus text width tells lines apart, so each line keeps its own timer.
        String key = bounds[0] + ":" + bounds[1] + ":" + bounds[2] + ":" + textWidth;
        long now = Util.getMillis();
        double elapsed = 0.0;
        if (hovered) {
            // Clearing once the map holds more than 64 keys bounds its size; lines still hovered
            // then restart their timer.
            if (HOVER_STARTS.size() > 64) HOVER_STARTS.clear();
            elapsed = (now - HOVER_STARTS.computeIfAbsent(key, ignored -> now)) / 1000.0;
        } else HOVER_STARTS.remove(key);
        double phase = elapsed % (halfCycle * 2.0);
        // The shift runs forward, then back, clamped to 0..overflow: with 48 px of overflow, phase
        // 1.6 s gives 24 px, and phases 2.6 to 3.2 s hold at 48.
        double distance = Math.min(overflow, Math.max(0.0, ((phase <= halfCycle ? phase - 0.6 : halfCycle * 2.0 - phase - 0.6) * 24.0)));
        // Clips so that the shifted text shows only inside the given width.
        GuiPoseScissor.push(graphics, x, y - 1, width, 12);
        try { graphics.text(font, line, x - (int) Math.round(distance), y, DrmTextColor.legacy(color), shadow); }
        finally { graphics.nextStratum(); graphics.disableScissor(); }
    }
    public static int drawWrapped(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        int top = y;
        for (FormattedCharSequence line : font.split(text, Math.max(1, width))) {
            graphics.text(font, line, x, y, DrmTextColor.legacy(color), shadow);
            y += 10;
        }
        // Returns the height drawn, 10 px per line.
        return y - top;
    }
    public static void drawWrappedControl(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width - inset * 2));
        int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
        for (FormattedCharSequence line : lines) {
            // Centring uses the full width, not the width less the inset.
            graphics.text(font, line, centered ? x + (width - font.width(line)) / 2 : x + inset, ty, DrmTextColor.legacy(color), shadow);
            ty += 10;
        }
    }
}
