/*
 * Draws editor controls by role and lays out labelled forms from top to bottom. draw tries the API
 * find-action hook and skin renderers first and falls back to plain fills, then centres
 * newline-split text in the space the role leaves. Form appends Caption records to a caller-owned
 * list while advancing its y cursor and returns the Rect for each control; captions later draws
 * that list with the same 11-pixel line height the cursor arithmetic uses. Roles keeps a State per
 * control by object identity.
 */
package net.lorvifen.gameeditor.client;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared drawing and layout for editor form controls, captions and section
 * spacing.
 */
final class EditorFormStyle {
    /**
     * Chooses the background and text inset in draw and the inset in height.
     */
    enum Role {
        ACTION,
        PAGE,
        ROW,
        CHOICE,
        SWITCH,
        CHECKBOX,
        QUIET
    }

    /** Role and selection state recorded for one control. */
    record State(Role role, boolean selected) {
    }

    /** Identity map of the visible role for each row/control on a screen. */
    static final class Roles<K> {
        /**
         * Keys are compared with ==, so two equal but distinct controls keep separate states.
         */
        private final IdentityHashMap<K, State> values = new IdentityHashMap<>();

        void put(K key, State state) {
            values.put(key, state);
        }

        State get(K key) {
            return values.get(key);
        }

        void clear() {
            values.clear();
        }

        /**
         * Drops states for every key not in visible, also by identity.
         */
        void retain(Collection<K> visible) {
            Set<K> keys = Collections.newSetFromMap(new IdentityHashMap<>());
            keys.addAll(visible);
            values.keySet().retainAll(keys);
        }

        int size() {
            return values.size();
        }
    }

    record Rect(int x, int y, int width, int height) {
    }

    record Caption(int x, int y, int width, String text, boolean section) {
    }

    static List<String> wrap(Font font, String text, int width) {
        // Splits only at newlines and ignores font and width; the -1 limit keeps trailing empty
        // lines, so "a\n" gives two lines.
        return List.of((text == null ? "" : text).split("\n", -1));
    }

    static List<String> wrapCaption(Font font, String text, int width) {
        // Width-based wrapping, with width held at 1 or more.
        return ConfigFormLayout.wrap(text, Math.max(1, width), font::width);
    }

    static int height(Font font, String text, int width, Role role) {
        int inset = role == Role.SWITCH ? 46 : role == Role.CHECKBOX ? 30 : 20;
        // Height grows with line breaks at 10 pixels per line plus 4, never below 20: three lines
        // give 34.
        return Math.max(20, wrap(font, text, Math.max(1, width - inset)).size() * 10 + 4);
    }

    static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String text,
            Role role, boolean selected, boolean enabled, boolean hovered) {
        // When the find-action hook returns true, nothing else is drawn for this control.
        if (EditorControlUi.drawFindAction(g, font, x, y, w, h, text, enabled, hovered, false)) {
            return;
        }
        if (role == Role.ACTION && DrmUiSkinRenderer.drawClientToolbarButton(
                g, font, x, y, w, h, text, enabled, hovered)) {
            return;
        }
        // Disabled controls use gray text, selected ones an accent, and others the theme's primary
        // colour.
        int color = !enabled ? -9866112
                : selected ? -5767312 : DrmUiTextColors.primary();
        int textX = x + 6, textW = w - 12;
        if (role == Role.PAGE || role == Role.ROW) {
            if (!DrmUiSkinRenderer.drawClientListCard(g, x, y, w, h, selected, hovered)) {
                int fill = selected ? -13741952
                        : hovered ? -14075581 : -14799820;
                g.fill(x, y, x + w, y + h, fill);
            }
        } else if (role == Role.CHOICE) {
            // Leaves room on the right for the "▾" arrow drawn 11 pixels in from the edge.
            textX = x + 4; textW = w - 18;
            if (hovered) g.fill(x, y, x + w, y + h, 574322286);
            g.fill(x, y + h - 1, x + w, y + h, -10391424);
            g.text(font, "▾", x + w - 11, y + (h - 9) / 2, DrmTextColor.legacy(color), false);
        } else if (role == Role.SWITCH) {
            textX = x; textW = w - 44;
            // The 34 by 14 switch track sits at the right edge, and the label takes the width left
            // of it.
            int sw = x + w - 34, sy = y + (h - 14) / 2;
            if (!DrmUiSkinRenderer.drawClientSwitch(g, sw, sy, 34, 14, selected, enabled)) {
                g.fill(sw, sy, sw + 34, sy + 14, selected ? -12027031 : -13287342);
                // The knob sits at offset 22 when selected and at 2 otherwise.
                g.fill(sw + (selected ? 22 : 2), sy + 2, sw + (selected ? 32 : 12), sy + 12, -5712704);
            }
        } else if (role == Role.CHECKBOX) {
            // Text starts after the 20-pixel checkbox.
            textX = x + 26; textW = w - 30;
            if (!DrmUiSkinRenderer.drawClientCheckbox(g, x, y + (h - 20) / 2, 20, 20, selected)) {
                int box = y + (h - 12) / 2;
                g.outline(x + 4, box, 12, 12, -6436157);
                if (selected) g.fill(x + 7, y + (h - 6) / 2, x + 13, y + (h + 6) / 2, -6436157);
            }
        } else if (role == Role.QUIET) {
            if (hovered) g.fill(x, y, x + w, y + h, 859534958);
        } else if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h, enabled, hovered)) {
            g.fill(x, y, x + w, y + h, -14207935);
        }
        if (text == null || text.isBlank()) return;
        List<String> lines = wrap(font, text, Math.max(1, textW));
        // Centres a block of lines * 10 - 1 pixels: one line in a 20-pixel control starts 5 pixels
        // down.
        int ty = y + Math.max(1, (h - (lines.size() * 10 - 1)) / 2);
        for (String line : lines) {
            EditorLabelUi.drawFlow(g, font, LorvifenGameEditorText.literal(line).getVisualOrderText(), textX, ty,
                    Math.max(1, textW), role == Role.ACTION || role == Role.QUIET || role == Role.PAGE,
                    color, DrmUiTextColors.shadowEnabled());
            ty += 10;
        }
    }

    /** Linear form composer that adds captions and returns control rectangles from top to bottom. */
    static final class Form {
        final Font font;
        final int x, width;
        /**
         * Mutable cursor, advanced by each section, row and note.
         */
        int y;
        final List<Caption> captions;

        Form(Font font, int x, int y, int width, List<Caption> captions) {
            this.font = font;
            this.x = x;
            this.y = y;
            this.width = width;
            this.captions = captions;
        }

        void section(String title) {
            captions.add(new Caption(x, y, width, title, true));
            // Each title line takes 11 pixels, plus 14 pixels of space before the next item.
            y += wrapCaption(font, title, width).size() * 11 + 14;
        }

        Rect row(String label, int preferredWidth) {
            int rowW = Math.min(width, preferredWidth);
            // The label column is at least 120 pixels wide, with 12 for spacing.
            int labelW = Math.max(120, font.width(label) + 12);
            int controlX = x;
            if (!label.isBlank()) {
                // Label beside the control when both fit: width 400, a label 50 wide (column 120)
                // and a row of 200 give 320, so the control starts at x + 120; otherwise the label
                // wraps above it.
                if (labelW + rowW <= width) {
                    // The y + 5 offset lines a single-line label up with the 20-pixel control.
                    captions.add(new Caption(x, y + 5, labelW - 12, label, false));
                    controlX = x + labelW;
                } else {
                    captions.add(new Caption(x, y, width, label, false));
                    y += wrapCaption(font, label, width).size() * 11 + 5;
                }
            }
            Rect rect = new Rect(controlX, y, rowW, 20);
            // Each row takes 30 pixels: the 20-pixel control and a 10-pixel gap.
            y += 30;
            return rect;
        }

        void note(String text) {
            captions.add(new Caption(x, y, width, text, false));
            y += wrapCaption(font, text, width).size() * 11 + 10;
        }
    }

    static void captions(GuiGraphicsExtractor g, Font font, List<Caption> captions) {
        for (Caption caption : captions) {
            int yy = caption.y();
            for (String line : wrapCaption(font, caption.text(), caption.width())) {
                g.text(font, line, caption.x(), yy,
                        DrmTextColor.legacy(caption.section() ? -7489537
                                : DrmUiTextColors.secondary()), false);
                yy += 11;
            }
            if (caption.section()) {
                // Section captions get a divider 3 pixels below their last line.
                DrmUiSkinRenderer.drawClientDivider(g, caption.x(), yy + 3, caption.width(), -11181710);
            }
        }
    }

    private EditorFormStyle() {
    }
}
