package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Hover help boxes for editor controls: next to the pointer, or just below a control. Boxes are
 * kept inside the viewport, flipping to the other side of the pointer or control when they would
 * run off it.
 */
public final class EditorHoverTextUi {
    private static final int MAX_WIDTH = 240;
    private static final int PADDING = 5;
    private static final int LINE_HEIGHT = 10;
    private static final int MARGIN = 4;
    private static final int POINTER_OFFSET = 12;
    private static final int FILL = 0xF0101820;
    private static final int BORDER = 0xFF8DB7FF;
    private static final int TITLE_COLOR = 0xFFA7FF70;
    private static final int TEXT_COLOR = 0xFFE5EAF1;

    private EditorHoverTextUi() {
    }

    /** One text next to the pointer. Blank text draws nothing. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, String text, int mouseX, int mouseY,
            int viewportWidth, int viewportHeight) {
        draw(graphics, font, "", text, mouseX, mouseY, viewportWidth, viewportHeight, false);
    }

    /** A title line in the accent colour above the text, next to the pointer. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, String title, String text, int mouseX, int mouseY,
            int viewportWidth, int viewportHeight) {
        draw(graphics, font, title, text, mouseX, mouseY, viewportWidth, viewportHeight, false);
    }

    static boolean draw(GuiGraphicsExtractor graphics, Font font, String title, String text, int mouseX, int mouseY,
            int viewportWidth, int viewportHeight, boolean shadow) {
        Box box = box(font, title, text, viewportWidth);
        if (box == null) return false;
        // Right of and below the pointer; left of or above it when that side has no room.
        int x = mouseX + POINTER_OFFSET;
        if (x + box.width > viewportWidth - MARGIN) x = mouseX - POINTER_OFFSET - box.width;
        int y = mouseY + POINTER_OFFSET;
        if (y + box.height > viewportHeight - MARGIN) y = mouseY - POINTER_OFFSET - box.height;
        box.draw(graphics, font, clamp(x, viewportWidth, box.width), clamp(y, viewportHeight, box.height), shadow);
        return true;
    }

    /** The text just below the control x, y, width, height, or just above it near the bottom. */
    public static void drawBelow(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int width, int height,
            int viewportWidth, int viewportHeight) {
        Box box = box(font, "", text, viewportWidth);
        if (box == null) return;
        int boxY = y + height + MARGIN;
        if (boxY + box.height > viewportHeight - MARGIN) boxY = y - MARGIN - box.height;
        box.draw(graphics, font, clamp(x, viewportWidth, box.width), clamp(boxY, viewportHeight, box.height), false);
    }

    private static Box box(Font font, String title, String text, int viewportWidth) {
        int wrap = Math.max(40, Math.min(MAX_WIDTH, viewportWidth - MARGIN * 2 - PADDING * 2));
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        add(font, title, wrap, TITLE_COLOR, lines, colors);
        add(font, text, wrap, TEXT_COLOR, lines, colors);
        if (lines.isEmpty()) return null;
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        return new Box(lines, colors, width + PADDING * 2, lines.size() * LINE_HEIGHT - 1 + PADDING * 2);
    }

    private static void add(Font font, String text, int wrap, int color, List<FormattedCharSequence> lines, List<Integer> colors) {
        if (text == null || text.isBlank()) return;
        for (FormattedCharSequence line : font.split(Component.literal(text), wrap)) {
            lines.add(line);
            colors.add(color);
        }
    }

    /** Keeps a box of this size inside the viewport margin, preferring the top or left edge. */
    private static int clamp(int value, int viewport, int size) {
        return Math.max(MARGIN, Math.min(value, viewport - MARGIN - size));
    }

    private record Box(List<FormattedCharSequence> lines, List<Integer> colors, int width, int height) {
        void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, boolean shadow) {
            // A new stratum keeps the box above everything drawn before it.
            graphics.nextStratum();
            graphics.fill(x, y, x + width, y + height, FILL);
            graphics.outline(x, y, width, height, BORDER);
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(font, lines.get(i), x + PADDING, y + PADDING + i * LINE_HEIGHT, colors.get(i), shadow);
            }
        }
    }
}
