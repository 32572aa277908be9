/*
 * Wraps the game's multi-line text area in the same way as the single-line wrapper: each event
 * callback is lowered to an int-based overload, which rebuilds the event through DrmInput before
 * delegating to the superclass. Key presses and clicks expose their original event and the
 * double-click flag through DrmInput holders while the call runs. The class also fixes the area's
 * styling arguments in its constructor and republishes two protected superclass members under
 * other names.
 */
package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** DRM-aware MultiLineEditBox wrapper for physical-key text editing. */
public class MultiLineEditBox extends net.minecraft.client.gui.components.MultiLineEditBox {
    public MultiLineEditBox(Font font, int x, int y, int width, int height,
                            Component placeholder, Component message) {
        // The trailing colour and flag arguments are fixed here, so every instance gets the same
        // styling whatever the caller passes.
        super(font, x, y, width, height, placeholder, message,
                -2_039_584, true, -3_092_272, false, false);
    }

    /**
     * Public accessor for the superclass's maxScrollAmount, for code outside the widget hierarchy.
     */
    public int getMaxScrollAmount() {
        return maxScrollAmount();
    }

    /**
     * Draws the text contents by delegating to the superclass's extractContents under the name
     * renderContents.
     */
    protected void renderContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Saving the prior event lets nested presses unwind correctly; the finally block removes
        // the holder again when nothing was there before.
        KeyEvent previous = DrmInput.KEY.get();
        DrmInput.KEY.set(input);
        try {
            return keyPressed(DrmInput.legacyKey(input.key()), input.keycode(), DrmInput.legacyModifiers());
        } finally {
            if (previous == null) DrmInput.KEY.remove();
            else DrmInput.KEY.set(previous);
        }
    }

    /**
     * Callers and subclasses can supply raw key, scan and modifier ints here; they are converted
     * back into a KeyEvent for the superclass.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        return super.keyPressed(DrmInput.key(key, scan, mods));
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        boolean handled = false;
        // Supplementary codepoints are split into a surrogate pair and each half is offered
        // separately; the result is true if any half was handled.
        for (char ch : Character.toChars(input.codepoint())) {
            handled |= charTyped(ch, DrmInput.legacyModifiers());
        }
        return handled;
    }

    /**
     * Modifiers are ignored; the superclass sees only the single char.
     */
    public boolean charTyped(char ch, int mods) {
        return super.charTyped(new CharacterEvent(ch));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // The event and the flag are stashed before the int overload runs, because that overload
        // reads the flag from DrmInput.DOUBLE.
        MouseButtonEvent previousMouse = DrmInput.MOUSE.get();
        boolean previousDouble = DrmInput.DOUBLE.get();
        DrmInput.MOUSE.set(input);
        DrmInput.DOUBLE.set(doubled);
        try {
            return mouseClicked(input.x(), input.y(), DrmInput.legacyButton(input.button()));
        } finally {
            if (previousMouse == null) {
                DrmInput.MOUSE.remove();
            } else {
                DrmInput.MOUSE.set(previousMouse);
            }
            // The flag is always reset to its saved value, while the mouse holder is cleared when
            // it was empty before.
            DrmInput.DOUBLE.set(previousDouble);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(
                DrmInput.mouse(mouseX, mouseY, button),
                DrmInput.DOUBLE.get()
        );
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent input) {
        return mouseReleased(input.x(), input.y(), DrmInput.legacyButton(input.button()));
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(DrmInput.mouse(mouseX, mouseY, button));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent input, double dragX, double dragY) {
        return mouseDragged(
                input.x(),
                input.y(),
                DrmInput.legacyButton(input.button()),
                dragX,
                dragY
        );
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        return super.mouseDragged(
                DrmInput.mouse(mouseX, mouseY, button),
                dragX,
                dragY
        );
    }
}
