/*
 * Manages small alignment buttons, each bound to a key, label, current alignment and change
 * callback, plus a flyout listing every TextBoxAlignment value for the button that was clicked.
 * The caller registers buttons (reset clears them), forwards click, wheel, drag and release
 * events, and renders the buttons and the flyout. While the flyout is open the buttons are neither
 * drawn nor clickable. Choosing an option closes the flyout, then passes the alignment to the
 * binding's callback. The option layout is built in an EditorOwnerFormFlow and cached under a
 * signature of content and panel bounds.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class EditorTextAlignmentControl {
    private static final int BUTTON_WIDTH = 24;
    private static final int BUTTON_HEIGHT = 18;
    private static final int PANEL_WIDTH = 246;
    private static final int PANEL_HEIGHT = 164;
    private static final int OPTION_HEIGHT = 24;
    private final List<Binding> bindings = new ArrayList<>();
    /**
     * The binding whose flyout is open. Together with panel it decides isOpen.
     */
    private Binding active;
    private Rect panel;
    private final EditorLabelDocument header = new EditorLabelDocument();
    private final EditorOwnerFormFlow optionFlow = new EditorOwnerFormFlow();
    private final List<AlignmentOption> options = new ArrayList<>();
    /**
     * Values used for the last layout build. close resets it to empty, so the next open always
     * rebuilds.
     */
    private List<?> flyoutSignature = List.of();

    private static final class AlignmentOption {
        final TextBoxAlignment alignment;
        final String text;
        /**
         * Mutable because the form flow reports final bounds through a callback after the option
         * is added.
         */
        Rect rect;
        AlignmentOption(TextBoxAlignment alignment, String text, Rect rect) {
            this.alignment = alignment;
            this.text = text;
            this.rect = rect;
        }
    }

    void reset() {
        bindings.clear();
        close();
    }

    void register(String key, String label, TextBoxAlignment alignment, int x, int y, Consumer<TextBoxAlignment> changed) {
        // A null key or label becomes empty, and a null alignment becomes LEFT. Duplicate keys are
        // kept, and relocate moves every one of them.
        bindings.add(new Binding(clean(key), clean(label), alignment == null ? TextBoxAlignment.LEFT : alignment,
                new Rect(x, y, BUTTON_WIDTH, BUTTON_HEIGHT), changed));
    }

    void relocate(String key, int x, int y) {
        String target = clean(key);
        for (int i = 0; i < bindings.size(); i++) {
            Binding before = bindings.get(i);
            if (!before.key().equals(target)) continue;
            // Bindings are immutable records, so a move makes a new record. active is swapped too,
            // otherwise it would keep the old button position.
            Binding moved = new Binding(before.key(), before.label(), before.alignment(),
                    new Rect(x, y, BUTTON_WIDTH, BUTTON_HEIGHT), before.changed());
            bindings.set(i, moved);
            if (active == before) active = moved;
        }
    }

    void move(String key, int x, int y) {
        relocate(key, x, y);
    }

    static int buttonWidth() {
        return BUTTON_WIDTH;
    }

    static int buttonHeight() {
        return BUTTON_HEIGHT;
    }

    boolean isOpen() {
        return panel != null && active != null;
    }

    boolean isButtonHovered(double mouseX, double mouseY) {
        // Buttons are hidden while the flyout is open, so they report no hover then.
        if (isOpen()) return false;
        for (Binding binding : bindings) {
            if (binding.button().contains(mouseX, mouseY)) return true;
        }
        return false;
    }

    void close() {
        active = null;
        panel = null;
        header.reset();
        optionFlow.cancelCapture();
        options.clear();
        flyoutSignature = List.of();
    }

    boolean clickButton(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        // Only the left button opens a flyout, and only when none is already open.
        if (button != 0 || isOpen()) return false;
        for (Binding binding : bindings) {
            if (!binding.button().contains(mouseX, mouseY)) continue;
            active = binding;
            // The panel is at most 246 by 164, shrinks to leave 4 pixels each side, and never goes
            // below 1 pixel.
            int width = Math.max(1, Math.min(PANEL_WIDTH, screenWidth - 8));
            int height = Math.max(1, Math.min(PANEL_HEIGHT, screenHeight - 8));
            // The panel's right edge aligns with the button's and its top sits 3 pixels below it,
            // clamped on screen. On an 800x600 screen, a 24x18 button at (700, 50) gives x = 724 -
            // 246 = 478, within 4..550, and y = 71.
            int x = clamp(binding.button().x() + binding.button().width() - width, 4, Math.max(4, screenWidth - width - 4));
            int y = clamp(binding.button().y() + binding.button().height() + 3, 4, Math.max(4, screenHeight - height - 4));
            panel = new Rect(x, y, width, height);
            return true;
        }
        return false;
    }

    boolean clickFlyout(double mouseX, double mouseY, int button) {
        if (!isOpen()) return false;
        // Any non-left button just closes the flyout.
        if (button != 0) {
            close();
            return true;
        }
        // The header and the option flow get the click first. Only a left click neither of them
        // used can pick an option.
        if (header.mouseClicked(mouseX, mouseY, button) || optionFlow.click(mouseX, mouseY, button)) return true;
        for (AlignmentOption option : options) {
            // An option the flow does not allow at this point is skipped, even when its rectangle
            // is under the pointer.
            if (!optionFlow.allows(option, mouseX, mouseY) || !option.rect.contains(mouseX, mouseY)) continue;
            // The callback and the choice are read before close, because close clears active.
            Consumer<TextBoxAlignment> changed = active.changed();
            TextBoxAlignment next = option.alignment;
            close();
            if (changed != null) changed.accept(next);
            return true;
        }
        // A click outside the panel closes it, but every click while the flyout is open is
        // consumed.
        if (!panel.contains(mouseX, mouseY)) close();
        return true;
    }

    void renderButtons(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        if (graphics == null || font == null || isOpen()) return;
        for (Binding binding : bindings) {
            drawButton(graphics, font, binding.button(), binding.alignment().icon(), binding.button().contains(mouseX, mouseY), false);
        }
    }

    void renderFlyout(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, Labels labels) {
        if (!isOpen() || graphics == null || font == null) return;
        EditorFlyoutUi.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        String title = labels == null ? "Text alignment" : labels.title();
        String[] captions = labels == null ? new String[]{"Left", "Center", "Right"}
                : new String[]{labels.left(), labels.center(), labels.right()};
        // A third of the panel height, held between 16 and 46. The full 164-pixel panel gives 46,
        // and a 60-pixel panel gives 20.
        int headingHeight = Math.min(Math.max(16, panel.height() / 3), 46);
        header.text(List.of(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(title), 0xFFA7FF70),
                LorvifenGameEditorText.literal(active.label())));
        header.bounds(font, panel.x() + 14, panel.y() + 10, Math.max(1, panel.width() - 28), headingHeight);
        header.draw(graphics, font, DrmUiTextColors.primary(), false, false);
        // Rebuild the option layout only when the flyout's content or bounds change.
        List<Object> signature = List.of(active.key(), active.label(), panel, title, captions[0], captions[1], captions[2]);
        if (!signature.equals(flyoutSignature)) {
            optionFlow.begin("alignment:" + active.key());
            options.clear();
            // Options start 16 pixels below the heading and are spaced 30 pixels apart. Each
            // option is at least OPTION_HEIGHT tall, or taller when EditorLabelUi needs more room
            // for its text.
            int top = panel.y() + headingHeight + 16;
            int width = Math.max(1, panel.width() - 36);
            optionFlow.region(panel.x() + 14, top, width, Math.max(1, panel.y() + panel.height() - 12 - top));
            // The caption index follows enum order, so captions must hold one entry per
            // TextBoxAlignment value, in that order.
            for (int index = 0; index < TextBoxAlignment.values().length; index++) {
                TextBoxAlignment alignment = TextBoxAlignment.values()[index];
                String text = alignment.icon() + "  " + captions[index];
                int height = Math.max(OPTION_HEIGHT, EditorLabelUi.controlHeight(font,
                        LorvifenGameEditorText.literal(text), width, 12));
                AlignmentOption option = new AlignmentOption(alignment, text, new Rect(panel.x() + 14, top + index * 30, width, height));
                options.add(option);
                optionFlow.add(option, option.rect.x(), option.rect.y(), width, OPTION_HEIGHT, height, text, false,
                        r -> option.rect = new Rect(r.x(), r.y(), r.width(), r.height()));
            }
            optionFlow.finish(font);
            flyoutSignature = signature;
        }
        for (AlignmentOption option : options) {
            // The finally block restores clipping even if drawing throws.
            boolean clipped = optionFlow.clip(graphics, option);
            try {
                drawButton(graphics, font, option.rect, option.text,
                        optionFlow.allows(option, mouseX, mouseY) && option.rect.contains(mouseX, mouseY),
                        option.alignment == active.alignment());
            } finally {
                optionFlow.unclip(graphics, clipped);
            }
        }
        optionFlow.draw(graphics);
    }

    private static void drawButton(GuiGraphicsExtractor graphics, Font font, Rect rect, String text, boolean hovered, boolean selected) {
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || selected);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(text), rect.x(), rect.y(), rect.width(),
                rect.height(), 6, true, 0xFFFFFFFF, false);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Binding(String key, String label, TextBoxAlignment alignment, Rect button, Consumer<TextBoxAlignment> changed) {
    }

    record Labels(String title, String left, String center, String right) {
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    boolean wheelFlyout(double mouseX, double mouseY, double verticalAmount) {
        if (!isOpen()) return false;
        // The header takes the wheel only when it can scroll and uses the event. Otherwise the
        // event goes to the option flow, and it counts as consumed whenever the flyout is open.
        if (!header.scrollable() || !header.wheel(mouseX, mouseY, verticalAmount)) {
            optionFlow.wheel(mouseX, mouseY, verticalAmount);
        }
        return true;
    }

    boolean dragFlyout(double mouseX, double mouseY, int button) {
        // Short-circuits, so the flow sees the drag only when the header did not use it.
        return isOpen() && (header.mouseDragged(mouseX, mouseY, button)
                || optionFlow.drag(mouseX, mouseY, button));
    }

    boolean releaseFlyout(int button) {
        // The non-short-circuit | lets both the header and the flow see the release even when the
        // first handles it. It runs whether or not the flyout is open.
        return header.mouseReleased(button) | optionFlow.release(button);
    }
}
