/*
 * Popup panel for choosing one style over a text range: a color picked from a palette, four
 * toggles and Apply, Clear and Close buttons. open seeds the color and toggles from the last
 * existing style overlapping the range, pins the fixed-size panel on screen near the pointer and
 * computes hit rectangles. click and drag change that state and report an Action, and on APPLY the
 * caller reads fieldKey, start, end and replacement. render lays the controls out again from the
 * panel position before drawing them, and a null panel means the popup is closed.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class EditorRichTextStyleFlyout {

    /**
     * Fixed panel size, used both for drawing and for keeping the panel on screen.
     */
    private static final int WIDTH = 420;
    private static final int HEIGHT = 286;

    /**
     * Null while closed; the control rectangles below are derived from it by layout.
     */
    private Rect panel;
    private Rect palette;
    private Rect bold;
    private Rect italic;
    private Rect underline;
    private Rect strike;
    private Rect apply;
    private Rect clear;
    private Rect close;
    private String fieldKey = "";
    private String target = "";
    private int start = -1;
    private int end = -1;
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private boolean boldEnabled;
    private boolean italicEnabled;
    private boolean underlineEnabled;
    private boolean strikeEnabled;
    /**
     * Set by Clear and reset by any toggle or palette pick; while set, replacement returns null.
     */
    private boolean clearPending;

    void open(String fieldKey, String target, int start, int end, List<RichTextStyleSupport.Style> styles, double mouseX, double mouseY, int screenWidth, int screenHeight) {
        this.fieldKey = fieldKey == null ? "" : fieldKey;
        this.target = target == null ? "" : target;
        // Orders the range and keeps it non-negative; open with 9 and 3 gives 3..9, and -5 with -2
        // gives 0..0.
        this.start = Math.max(0, Math.min(start, end));
        this.end = Math.max(this.start, Math.max(start, end));
        this.red = this.green = this.blue = 255;
        this.boldEnabled = this.italicEnabled = this.underlineEnabled = this.strikeEnabled = false;
        this.clearPending = false;

        RichTextStyleSupport.Style selected = null;
        if (styles != null) {
            // Keeps overwriting, so the last style that strictly overlaps the half-open range
            // wins.
            for (RichTextStyleSupport.Style style : styles) {
                if (style.start() < this.end && style.end() > this.start) {
                    selected = style;
                }
            }
        }
        if (selected != null) {
            // An unparsable color seeds white.
            int rgb = parseColor(selected.color(), 0xFFFFFF);
            red = rgb >> 16 & 255;
            green = rgb >> 8 & 255;
            blue = rgb & 255;
            boldEnabled = selected.bold();
            italicEnabled = selected.italic();
            underlineEnabled = selected.underline();
            strikeEnabled = selected.strikethrough();
        }

        // Puts the top-left at the pointer but keeps the panel 4 px inside the screen; at width
        // 800 and mouseX 600 the limit 800 - 420 - 4 = 376 wins, and narrow screens pin it at 4.
        int x = clamp((int) Math.round(mouseX), 4, Math.max(4, screenWidth - WIDTH - 4));
        int y = clamp((int) Math.round(mouseY), 4, Math.max(4, screenHeight - HEIGHT - 4));
        panel = new Rect(x, y, WIDTH, HEIGHT);
        layout();
    }

    boolean isOpen() {
        return panel != null;
    }

    void close() {
        panel = null;
    }

    String fieldKey() {
        return fieldKey;
    }

    int start() {
        return start;
    }

    int end() {
        return end;
    }

    RichTextStyleSupport.Style replacement() {
        // Null while a clear is pending or the range is empty; otherwise a style over start..end
        // with the current color as hex and the four toggles.
        if (clearPending || end <= start) {
            return null;
        }
        return new RichTextStyleSupport.Style(start, end, EditorRgbPalette.hex(rgb()),
                boldEnabled, italicEnabled, underlineEnabled, strikeEnabled);
    }

    Action click(double mouseX, double mouseY, int button) {
        if (panel == null) {
            return Action.NONE;
        }
        // Any button other than the left one closes the popup.
        if (button != 0) {
            close();
            return Action.CLOSE;
        }
        // The palette is checked first, so a click there only picks a color.
        if (updatePalette(mouseX, mouseY)) {
            return Action.NONE;
        }
        if (bold.contains(mouseX, mouseY)) {
            boldEnabled = !boldEnabled;
            clearPending = false;
        } else if (italic.contains(mouseX, mouseY)) {
            italicEnabled = !italicEnabled;
            clearPending = false;
        } else if (underline.contains(mouseX, mouseY)) {
            underlineEnabled = !underlineEnabled;
            clearPending = false;
        } else if (strike.contains(mouseX, mouseY)) {
            strikeEnabled = !strikeEnabled;
            clearPending = false;
        } else if (apply.contains(mouseX, mouseY)) {
            // Apply reports the action but leaves the panel open for the caller to handle.
            return Action.APPLY;
        } else if (clear.contains(mouseX, mouseY)) {
            clearPending = true;
        } else if (close.contains(mouseX, mouseY) || !panel.contains(mouseX, mouseY)) {
            close();
            return Action.CLOSE;
        }
        return Action.NONE;
    }

    boolean drag(double mouseX, double mouseY, int button) {
        // Only left-button drags inside the palette change the color.
        return panel != null && button == 0 && updatePalette(mouseX, mouseY);
    }

    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, Labels labels) {
        if (panel == null || graphics == null || font == null) {
            return;
        }
        // Recomputing rectangles each frame keeps hit areas in step with the panel position.
        layout();
        EditorFlyoutUi.drawPanel(graphics, panel.x, panel.y, panel.width, panel.height);

        int x = panel.x;
        int y = panel.y;
        graphics.text(font, labels.title(), x + 16, y + 14, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, target, x + 16, y + 32, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, "R  " + red, x + 54, y + 64, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, "G  " + green, x + 128, y + 64, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, "B  " + blue, x + 202, y + 64, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());

        int swatchWidth = 118;
        int swatchHeight = 34;
        // Swatch is 118 px wide, right-aligned with a 16 px margin.
        int swatchX = x + panel.width - swatchWidth - 16;
        int swatchY = y + 46;
        // Forces full alpha on the packed RGB.
        graphics.fill(swatchX, swatchY, x + panel.width - 16, swatchY + swatchHeight, 0xFF000000 | rgb());
        graphics.outline(swatchX, swatchY, x + panel.width - 16 - swatchX, swatchHeight, 0xFF9DC5FF);
        graphics.text(font, EditorRgbPalette.hex(rgb()), swatchX + 8, swatchY + 12,
                DrmTextColor.legacy(EditorRgbPalette.readableTextColor(rgb())), false);

        EditorRgbPalette.draw(graphics, palette.x, palette.y, palette.width, palette.height);
        drawToggle(graphics, font, bold, "B", boldEnabled, mouseX, mouseY);
        drawToggle(graphics, font, italic, "I", italicEnabled, mouseX, mouseY);
        drawToggle(graphics, font, underline, "U", underlineEnabled, mouseX, mouseY);
        drawToggle(graphics, font, strike, "S", strikeEnabled, mouseX, mouseY);
        drawButton(graphics, font, apply, labels.apply(), mouseX, mouseY, 0xFF2D4A34);
        drawButton(graphics, font, clear, labels.clear(), mouseX, mouseY, clearPending ? 0xFF6A3030 : 0xFF4A2D34);
        drawButton(graphics, font, close, labels.close(), mouseX, mouseY, 0xFF20252D);

        String guide = clearPending ? labels.clearPending() : labels.guide();
        graphics.text(font, guide, x + 16, y + panel.height - 30,
                DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    }

    private void layout() {
        if (panel == null) {
            return;
        }
        int x = panel.x;
        int y = panel.y;
        // Palette spans the panel width minus 16 px margins; one control row sits at y + 222, with
        // 44 px toggles spaced 50 px apart from the left and the action buttons right-aligned.
        palette = new Rect(x + 16, y + 88, panel.width - 32, 122);
        bold = new Rect(x + 16, y + 222, 44, 22);
        italic = new Rect(x + 66, y + 222, 44, 22);
        underline = new Rect(x + 116, y + 222, 44, 22);
        strike = new Rect(x + 166, y + 222, 44, 22);
        apply = new Rect(x + panel.width - 206, y + 222, 58, 22);
        clear = new Rect(x + panel.width - 142, y + 222, 58, 22);
        close = new Rect(x + panel.width - 78, y + 222, 62, 22);
    }

    private boolean updatePalette(double mouseX, double mouseY) {
        if (palette == null || !palette.contains(mouseX, mouseY)) {
            return false;
        }
        // Converts to palette-local coordinates, rounding the pointer to whole pixels.
        int color = EditorRgbPalette.colorAt((int) Math.round(mouseX) - palette.x,
                (int) Math.round(mouseY) - palette.y, palette.width, palette.height);
        red = color >> 16 & 255;
        green = color >> 8 & 255;
        blue = color & 255;
        // Picking a color cancels a pending clear.
        clearPending = false;
        return true;
    }

    private void drawToggle(GuiGraphicsExtractor graphics, Font font, Rect rect, String label, boolean active, int mouseX, int mouseY) {
        drawButton(graphics, font, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    private void drawButton(GuiGraphicsExtractor graphics, Font font, Rect rect, String label, int mouseX, int mouseY, int baseFill) {
        boolean hovered = rect.contains(mouseX, mouseY);
        // The skin renderer is tried first, and the fallback fill uses the hover color over the
        // base color.
        boolean drawn = DrmUiSkinRenderer.drawClientButton(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        if (!drawn) {
            graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, hovered ? 0xFF2E4A70 : baseFill);
            graphics.outline(rect.x, rect.y, rect.width, rect.height, hovered ? 0xFF9DC5FF : 0xFF5A6573);
        }
        // Centers the label, but never closer than 4 px to the left edge.
        int labelX = rect.x + Math.max(4, (rect.width - font.width(label)) / 2);
        graphics.text(font, label, labelX, rect.y + 7, DrmTextColor.legacy(0xFFFFFFFF), false);
    }

    private int rgb() {
        // Packs 0xRRGGBB; each component stays within 0..255 because every assignment is 255 or
        // masked with 255.
        return red << 16 | green << 8 | blue;
    }

    private static int parseColor(String value, int fallback) {
        // A leading '#' is dropped, and the hex value is masked to 24 bits, so "#1a2b3c" gives
        // 0x1A2B3C; null, empty or invalid text returns the fallback.
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    enum Action {
        NONE, APPLY, CLOSE
    }

    record Labels(String title, String apply, String clear, String close, String guide, String clearPending) {
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // Inclusive on all four edges.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
