/*
 * Shows a fixed 420 by 330 colour picker centred on the screen and edits one RGB value. The colour
 * can be set from a palette grid, three channel sliders, or black and white buttons; click chooses
 * what a following drag edits and reports apply or cancel. render reads the current value to draw
 * the swatch, hex text and slider markers.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class SceneColorPicker {
    private int rgb;
    /**
     * Holds what drag edits: -1 nothing, 0 to 2 a red, green or blue slider, 3 the palette.
     */
    private int drag = -1;
    SceneColorPicker(String hex) {
        Integer parsed = HexColorCode.parseRgb(hex);
        // A hex string that does not parse starts the picker at white.
        rgb = parsed == null ? 0xffffff : parsed;
    }
    String hex() {
        return HexColorCode.formatRgb(rgb);
    }
    private int x(int w) {
        return (w - 420) / 2;
    }
    private int y(int h) {
        return (h - 330) / 2;
    }
    void render(GuiGraphicsExtractor g, Font font, int w, int h) {
        int x = x(w), y = y(h);
        EditorFlyoutUi.drawPanel(g, x, y, 420, 330);
        g.text(font, Component.translatable("lorvifen.scene.color.choose"), x + 16, y + 14,
                DrmTextColor.legacy(0xffa7ff70), false);
        // The palette area is drawn in 2 by 2 pixel cells, sampling the palette at each cell's
        // top-left offset.
        for (int py = 0; py < 112; py += 2) {
            for (int px = 0; px < 388; px += 2) {
                g.fill(x + 16 + px, y + 70 + py, x + 18 + px, y + 72 + py,
                        0xff000000 | EditorRgbPalette.colorAt(px, py, 388, 112));
            }
        }
        g.fill(x + 16, y + 38, x + 74, y + 60, 0xff000000 | rgb);
        g.text(font, hex(), x + 84, y + 45, DrmTextColor.legacy(0xffffffff), false);
        for (int i = 0; i < 3; i++) {
            // Shift 16 - i * 8 picks red, green, then blue; for 0x336699 and i = 1 this is 0x66.
            int value = rgb >> 16 - i * 8 & 0xff;
            int yy = y + 195 + i * 26;
            g.text(font, "RGB".substring(i, i + 1) + " " + value, x + 16, yy + 4,
                    DrmTextColor.legacy(0xffffffff), false);
            for (int px = 0; px < 300; px++) {
                g.fill(x + 100 + px, yy, x + 101 + px, yy + 16,
                        0xff000000 | px * 255 / 299 << 16 - i * 8);
            }
            // Marker x is the value scaled back to the 300-pixel track, shifted 2 left to centre
            // the 5-pixel outline.
            g.outline(x + 98 + value * 299 / 255, yy - 2, 5, 20, 0xffffffff);
        }
        button(g, font, x + 16, y + 286, 64, "lorvifen.scene.color.black");
        button(g, font, x + 86, y + 286, 64, "lorvifen.scene.color.white");
        button(g, font, x + 234, y + 286, 80, "lorvifen.scene.apply_fields");
        button(g, font, x + 320, y + 286, 84, "lorvifen.scene.cancel");
    }
    private void button(GuiGraphicsExtractor g, Font font, int x, int y, int w, String key) {
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, 20, true, false)) {
            g.fill(x, y, x + w, y + 20, 0xff385975);
        }
        g.centeredText(font, Component.translatable(key), x + w / 2, y + 6,
                DrmTextColor.legacy(0xffffffff));
    }
    /**
     * Returns 1 for apply, 2 for cancel and 0 otherwise; the black and white buttons change the
     * colour but still return 0.
     */
    int click(double mx, double my, int w, int h) {
        double px = mx - x(w);
        double py = my - y(h);
        // Any click first stops the current drag target, so a click outside the palette and
        // sliders leaves nothing to drag.
        drag = -1;
        if (py >= 286 && py < 306) {
            if (px >= 234 && px < 314) {
                return 1;
            }
            if (px >= 320 && px < 404) {
                return 2;
            }
            if (px >= 16 && px < 80) {
                rgb = 0;
            }
            if (px >= 86 && px < 150) {
                rgb = 0xffffff;
            }
        }
        if (px >= 16 && px < 404 && py >= 70 && py < 182) {
            drag = 3;
        }
        for (int i = 0; i < 3; i++) {
            if (px >= 100 && px < 400 && py >= 195 + i * 26 && py < 211 + i * 26) {
                drag = i;
            }
        }
        // Calling drag here makes a single click on the palette or a slider set the colour
        // immediately.
        drag(mx, my, w, h);
        return 0;
    }
    void drag(double mx, double my, int w, int h) {
        if (drag == 3) {
            rgb = EditorRgbPalette.colorAt((int) (mx - x(w) - 16), (int) (my - y(h) - 70), 388, 112);
        } else if (drag >= 0) {
            int shift = 16 - drag * 8;
            // Track offset is clamped to 0..1 and scaled to 255; an offset of 250 gives 150 / 299
            // * 255, which rounds to 128.
            int value = (int) Math.round(Math.max(0, Math.min(1, (mx - x(w) - 100) / 299)) * 255);
            // Clears only the dragged channel's bits before setting them; green at 0xff turns
            // 0x336699 into 0x33ff99.
            rgb = rgb & ~(255 << shift) | value << shift;
        }
    }
}
