/*
 * Shows a popup menu with a title and a scrollable list of labelled entries, sized and placed to
 * fit the screen. The constructor measures the title and each row, then clamps width, height and
 * position; render, click, wheel, drag and release share the scroll offset and scrollbar drag
 * state. click reports the chosen entry's action, "close" for a click outside the panel, or an
 * empty string when the click is handled without a choice.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class SceneClipMenu {
    record Entry(String action, String label, boolean enabled) {
    }
    final int x, y, width, height;
    private final int bodyY, bodyHeight;
    private final List<Entry> entries;
    private final LabelFlowLayout.Rows rows;
    private final EditorLabelDocument heading = new EditorLabelDocument();
    private int scroll;
    private int grab;
    private boolean dragging;

    SceneClipMenu(int mx, int my, int screenWidth, int screenHeight, String title, List<Entry> entries) {
        // Uses a 52-pixel top inset by default.
        this(mx, my, screenWidth, screenHeight, title, entries, 52);
    }

    SceneClipMenu(int mx, int my, int screenWidth, int screenHeight, String title,
                  List<Entry> entries, int topInset) {
        // Entries are copied so later changes to the caller's list do not alter the menu.
        this.entries = List.copyOf(entries);
        Font font = Minecraft.getInstance().font;
        // Width is capped at 202 and kept 12 pixels from each side, never under 24; a 100-wide
        // screen gives 76.
        width = Math.max(24, Math.min(202, screenWidth - 24));
        // Height left under the top inset and an 8-pixel bottom margin; a 240-high screen with
        // inset 52 leaves 240 - 52 - 8 = 180.
        int available = Math.max(24, screenHeight - Math.min(topInset, screenHeight - 24) - 8);
        // The title takes its measured height but at most a third of the available space, with a
        // floor of 12.
        int titleHeight = Math.min(Math.max(12, available / 3),
                EditorLabelUi.height(font, Component.literal(title), width - 24));
        rows = new LabelFlowLayout.Rows(entries.stream()
                .map(entry -> EditorLabelUi.controlHeight(font, Component.literal(entry.label()), width - 24, 12))
                .toList(), 4);
        // The body shows every row when they fit and otherwise shrinks to the space left after the
        // title and 22 pixels of padding, scrolling the rest.
        bodyHeight = Math.max(1, Math.min(rows.totalHeight(), available - titleHeight - 22));
        height = titleHeight + bodyHeight + 22;
        // Position is clamped so the whole panel stays on screen.
        x = Math.max(8, Math.min(mx, screenWidth - width - 8));
        y = Math.max(4, Math.min(my, screenHeight - height - 8));
        bodyY = y + titleHeight + 14;
        heading.text(List.of(Component.literal(title)));
        heading.bounds(font, x + 10, y + 8, width - 24, titleHeight);
    }

    void render(GuiGraphicsExtractor g, Font font, int mx, int my) {
        EditorFlyoutUi.drawPanel(g, x, y, width, height);
        heading.draw(g, font, 0xffe5d5a0, false, false);
        GuiPoseScissor.push(g, x + 6, bodyY, width - 12, bodyHeight);
        try {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                int top = bodyY + rows.top(i) - scroll;
                int h = rows.height(i);
                // Rows entirely above or below the visible body are skipped.
                if (top + h <= bodyY || top >= bodyY + bodyHeight) {
                    continue;
                }
                // Hover excludes the rightmost 18 pixels, the scrollbar strip, and only the
                // visible part of a clipped row counts.
                boolean hovered = mx >= x + 6 && mx < x + width - 18
                        && my >= Math.max(top, bodyY)
                        && my < Math.min(top + h, bodyY + bodyHeight);
                DrmUiSkinRenderer.drawClientButton(g, x + 6, top, width - 24, h, entry.enabled(), hovered);
                EditorLabelUi.drawControl(g, font, Component.literal(entry.label()),
                        x + 6, top, width - 24, h, 6, true,
                        entry.enabled() ? 0xffffffff : 0xff747474, false);
            }
        } finally {
            // Runs in finally so the scissor is always removed, even when drawing a row throws.
            g.nextStratum();
            g.disableScissor();
        }
        EditorListScrollbar.draw(g, bar(), dragging);
    }

    private EditorListScrollbar.Geometry bar() {
        return EditorListScrollbar.of(x + 4, bodyY, width - 8, bodyHeight,
                rows.totalHeight(), bodyHeight, scroll);
    }

    String click(double mx, double my) {
        // The title gets the click first, then the scrollbar, so neither is taken as a row choice.
        if (heading.mouseClicked(mx, my, 0)) {
            return "";
        }
        EditorListScrollbar.Geometry bar = bar();
        if (bar.contains(mx, my)) {
            dragging = true;
            grab = bar.grabOffset(my);
            // Applies the drag at once so a click on the track moves the thumb immediately.
            drag(mx, my, 0);
            return "";
        }
        if (mx < x || mx >= x + width || my < y || my >= y + height) {
            return "close";
        }
        // Clicks in the padding, the scrollbar strip or outside the body select nothing but keep
        // the menu open.
        if (mx < x + 6 || mx >= x + width - 18 || my < bodyY || my >= bodyY + bodyHeight) {
            return "";
        }
        int row = rows.at(my - bodyY + scroll);
        // Disabled rows and gaps between rows return an empty string.
        return row >= 0 && entries.get(row).enabled() ? entries.get(row).action() : "";
    }

    boolean wheel(double mx, double my, double delta) {
        if (heading.wheel(mx, my, delta)) {
            return true;
        }
        if (mx < x || mx >= x + width || my < bodyY || my >= bodyY + bodyHeight) {
            return false;
        }
        // Each wheel step scrolls 24 pixels; a delta of 1 moves the list up by 24, clamped to the
        // content.
        scroll = rows.clampScroll(scroll - (int) Math.round(delta * 24), bodyHeight);
        return true;
    }

    boolean drag(double mx, double my, int button) {
        if (heading.mouseDragged(mx, my, button)) {
            return true;
        }
        if (button != 0 || !dragging) {
            return false;
        }
        scroll = EditorListScrollbar.scrollFromMouse(bar(), my, grab);
        return true;
    }

    boolean release(int button) {
        // The title always sees the release so its own drag ends too.
        boolean result = heading.mouseReleased(button);
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return result;
    }
}
