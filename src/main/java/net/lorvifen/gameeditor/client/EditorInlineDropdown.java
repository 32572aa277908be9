/*
 * Shows a scrollable popup list of options next to an anchor button and reports the option the
 * user picks. The constructor cleans up the labels, lays out a fixed 24-pixel slot for each row
 * and sizes and places the panel within the screen. It also focuses the row whose id matches the
 * current selection. The input methods `click`, `key`, `scroll`, `drag` and `release` change the
 * shared `focus`, `scroll` and `dragging` state, which `render` then draws. Picking a row passes
 * its id to `select`; when a `checked` predicate is given, the rows are checkboxes and the popup
 * stays open after a pick.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

final class EditorInlineDropdown {
    private final Font font;
    private final List<Option> options;
    private final String selected;
    private final Consumer<String> select;
    private final Runnable close;
    private final Predicate<String> checked;
    private final int x;
    private final int y;
    private final int width;
    /**
     * Row offsets from the panel top, including the 4-pixel padding, kept in parallel with
     * `options`.
     */
    private final List<Integer> tops = new ArrayList<>();
    private final List<Integer> heights = new ArrayList<>();
    private final int contentHeight;
    private final int height;
    private int focus;
    /**
     * Pixels scrolled, kept between 0 and `maxScroll()` by every method that changes it.
     */
    private int scroll;
    private boolean dragging;

    record Option(String id, String label) {
    }

    EditorInlineDropdown(
            Font font,
            Button anchor,
            List<Option> rows,
            String selectedId,
            int screenWidth,
            int screenHeight,
            Consumer<String> select,
            Runnable close
    ) {
        this(font, anchor, rows, selectedId, screenWidth, screenHeight, select, close, null);
    }

    EditorInlineDropdown(
            Font font,
            Button anchor,
            List<Option> rows,
            String selectedId,
            int screenWidth,
            int screenHeight,
            Consumer<String> select,
            Runnable close,
            Predicate<String> checked
    ) {
        this(font, anchor, rows, selectedId, screenWidth, screenHeight, select, close, checked, false);
    }

    EditorInlineDropdown(
            Font font,
            Button anchor,
            List<Option> rows,
            String selectedId,
            int screenWidth,
            int screenHeight,
            Consumer<String> select,
            Runnable close,
            Predicate<String> checked,
            boolean compactWidth
    ) {
        this.font = font;
        this.checked = checked;
        this.options = rows.stream()
                .map(row -> new Option(row.id(), row.label().replaceAll("(?U)\\s+", " ").strip()))
                .toList();
        this.selected = selectedId;
        this.select = select;
        this.close = close;
        // Rows start 4 pixels down and are 24 high: three rows give tops 4, 28 and 52, and
        // `contentHeight` 80. If several ids match `selectedId`, the last one gets focus.
        int top = 4;
        for (int index = 0; index < rows.size(); index++) {
            tops.add(top);
            heights.add(24);
            top += 24;
            if (rows.get(index).id().equals(selectedId)) {
                focus = index;
            }
        }
        contentHeight = top + 4;
        int below = anchor.getY() + anchor.getHeight() + 2;
        // `room` is the larger of the space below the anchor, keeping a 16-pixel bottom margin,
        // and the space above it.
        int room = Math.max(screenHeight - 16 - below, anchor.getY() - 18);
        // The height is capped at the content and otherwise held between 32 and 280. For example,
        // content 80 with room 500 gives 80.
        height = Math.min(contentHeight, Math.max(32, Math.min(280, room)));
        int minimum = 80;
        // Horizontal space kept beside the widest label: 28 for plain rows and 54 for checkbox
        // rows. Compact mode uses 20, or 28 when a scrollbar will show.
        int indicator = checked == null ? 28 : 54;
        if (compactWidth) {
            minimum = 32;
            indicator = contentHeight > height ? 28 : 20;
        }
        int measured = this.options.stream().mapToInt(row -> font.width(row.label())).max().orElse(0) + indicator;
        int naturalWidth = compactWidth ? measured : Math.max(anchor.getWidth(), measured);
        // The width is at most the screen width minus 32, but never under 32, and at least
        // `minimum`.
        width = Math.min(Math.max(32, screenWidth - 32), Math.max(minimum, naturalWidth));
        x = Math.max(16, Math.min(screenWidth - width - 16, anchor.getX()));
        // The panel opens below the anchor when it fits above the bottom margin; otherwise it
        // opens above, but no higher than y = 16.
        y = below + height <= screenHeight - 16 ? below : Math.max(16, anchor.getY() - height - 2);
        // Scrolls so the preselected row starts in view.
        revealFocus();
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
            // Clips the rows to the area inside the 4-pixel padding, so partly hidden rows are cut
            // off.
            GuiPoseScissor.push(graphics, x + 4, y + 4, width - 8, height - 8);
            try {
                for (int index = 0; index < options.size(); index++) {
                    Option option = options.get(index);
                    int optionTop = y + tops.get(index) - scroll;
                    int optionHeight = heights.get(index);
                    // Skips rows that lie wholly outside the clipped area.
                    if (optionTop + optionHeight <= y + 4 || optionTop >= y + height - 4) {
                        continue;
                    }
                    boolean hovered = mouseX >= x + 4 && mouseX < x + width - 4
                            && mouseY >= optionTop && mouseY < optionTop + optionHeight;
                    int indicatorWidth = checked == null ? 0 : 26;
                    // In checkbox mode a plain row background is drawn first, and the checkbox and
                    // label are drawn over it. Both narrow by 8 pixels when the scrollbar shows.
                    if (checked != null) {
                        EditorFormStyle.draw(
                                graphics,
                                font,
                                x + 4,
                                optionTop,
                                width - 8 - (maxScroll() > 0 ? 8 : 0),
                                optionHeight - 2,
                                "",
                                EditorFormStyle.Role.ROW,
                                checked.test(option.id()),
                                true,
                                hovered || index == focus
                        );
                    }
                    EditorFormStyle.draw(
                            graphics,
                            font,
                            x + 4,
                            optionTop,
                            width - 8 - (maxScroll() > 0 ? 8 : 0),
                            optionHeight - 2,
                            option.label(),
                            checked == null ? EditorFormStyle.Role.ROW : EditorFormStyle.Role.CHECKBOX,
                            checked == null ? option.id().equals(selected) : checked.test(option.id()),
                            true,
                            hovered || index == focus
                    );
                }
            } finally {
                // The clip is removed before the scrollbar is drawn, so the scrollbar at the edge
                // is not cut off.
                graphics.nextStratum();
                graphics.disableScissor();
            }
            if (maxScroll() > 0) {
                int track = height - 8;
                // The thumb size follows the visible share of the content, with a minimum of 16.
                // For example, height 280 and content 580 give track 272, thumb 129 and
                // `maxScroll` 300, and scroll 150 puts the thumb 71 pixels down.
                int thumb = Math.max(16, track * track / (contentHeight - 8));
                int thumbTop = y + 4 + (track - thumb) * scroll / maxScroll();
                // If the skin renderer reports that it drew nothing, a plain track and thumb are
                // filled instead.
                if (!DrmUiSkinRenderer.drawClientScrollbar(
                        graphics, x + width - 9, y + 4, 5, track, thumbTop, thumb, true, dragging)) {
                    graphics.fill(x + width - 9, y + 4, x + width - 4, y + height - 4, 0xFF26303B);
                    graphics.fill(x + width - 9, thumbTop, x + width - 4, thumbTop + thumb, 0xFF9DCAC3);
                }
            }
        } finally {
            graphics.nextStratum();
            graphics.pose().popMatrix();
        }
    }

    void click(double mouseX, double mouseY, int button) {
        // Only the left button acts. A press in the 12-pixel strip at the right edge starts a drag
        // and jumps the thumb there.
        if (button != 0) {
            return;
        }
        if (maxScroll() > 0 && mouseX >= x + width - 12 && mouseX < x + width
                && mouseY >= y + 4 && mouseY < y + height - 4) {
            dragging = true;
            drag(mouseY);
            return;
        }
        // A click outside the padded area, or inside it but below the last row, closes the popup.
        if (mouseX < x + 4 || mouseX >= x + width - 4 || mouseY < y + 4 || mouseY >= y + height - 4) {
            close.run();
            return;
        }
        // Only y is tested here, because x was already bounded above.
        for (int index = 0; index < options.size(); index++) {
            if (mouseY >= y + tops.get(index) - scroll
                    && mouseY < y + tops.get(index) - scroll + heights.get(index)) {
                choose(index);
                return;
            }
        }
        close.run();
    }

    void key(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Every key, Escape included, ends with `revealFocus`, so arrow keys scroll the
            // focused row into view.
            close.run();
        } else if (keyCode == GLFW.GLFW_KEY_DOWN) {
            focus = Math.min(options.size() - 1, focus + 1);
        } else if (keyCode == GLFW.GLFW_KEY_UP) {
            focus = Math.max(0, focus - 1);
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            choose(focus);
        }
        revealFocus();
    }

    void scroll(double delta) {
        // Each unit of delta moves one 24-pixel row, and a positive delta scrolls up. For example,
        // delta 1 from scroll 48 gives 24.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(delta * 24.0)));
    }

    void drag(double mouseY) {
        if (!dragging) {
            return;
        }
        int track = height - 8;
        int thumb = Math.max(16, track * track / (contentHeight - 8));
        int travel = Math.max(1, track - thumb);
        // Maps the pointer so the thumb centre follows it, and `travel` of at least 1 avoids
        // dividing by zero. With track 272, thumb 129 and `maxScroll` 300, a pointer 136 pixels
        // below the track top gives (136 − 64.5) × 300 / 143 = 150.
        scroll = Math.max(0, Math.min(maxScroll(), (int) Math.round((mouseY - y - 4.0 - thumb / 2.0) * maxScroll() / travel)));
    }

    void release() {
        // After this, `drag` does nothing until a new click on the scrollbar.
        dragging = false;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - height);
    }

    private void revealFocus() {
        if (options.isEmpty()) {
            return;
        }
        // Row bounds are measured against the padded viewport, which is `height` − 8 pixels tall.
        // For example, with height 104 and focus 5: top 120, bottom 144 exceeds 96, so scroll
        // becomes 48.
        int top = tops.get(focus) - 4;
        int bottom = top + heights.get(focus);
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + height - 8) {
            scroll = bottom - height + 8;
        }
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void choose(int index) {
        if (index < 0 || index >= options.size()) {
            return;
        }
        String id = options.get(index).id();
        // A single-select popup closes before reporting the id; checkbox mode stays open so
        // several rows can be toggled.
        if (checked == null) {
            close.run();
        }
        select.accept(id);
    }
}
