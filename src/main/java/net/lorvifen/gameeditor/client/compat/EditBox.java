/*
 * Adapts the game's text field so each event-object callback for keys, typed characters and mouse
 * buttons is routed through an int-based overload, which rebuilds an event with DrmInput and hands
 * it to the superclass. A subclass can therefore intercept input by overriding only the int form.
 * Key presses and mouse clicks also publish their original event in DrmInput holders for the
 * length of the call and restore the prior value afterwards, even when the call throws.
 */
package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** DRM-aware EditBox wrapper for physical-key text editing. */
public class EditBox extends net.minecraft.client.gui.components.EditBox {
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    public EditBox(Font font, int width, int height, Component message) {
        super(font, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height,
                   net.minecraft.client.gui.components.EditBox editBox,
                   Component message) {
        super(font, x, y, width, height, editBox, message);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // The prior holder value is kept so that a nested keyPressed restores the outer event
        // rather than leaving the holder empty.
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
     * Takes the converted key code, scan code and modifiers and turns them back into a KeyEvent
     * via DrmInput.key before the superclass handles it.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        return super.keyPressed(DrmInput.key(key, scan, mods));
    }

    /**
     * Uses the same conversion as keyPressed but does not publish the event in DrmInput.KEY, so
     * code reached from here sees whatever that holder already contains.
     */
    @Override
    public boolean keyReleased(KeyEvent input) {
        return keyReleased(DrmInput.legacyKey(input.key()), input.keycode(), DrmInput.legacyModifiers());
    }

    public boolean keyReleased(int key, int scan, int mods) {
        return super.keyReleased(DrmInput.key(key, scan, mods));
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        boolean handled = false;
        // Character.toChars yields two surrogate chars for a codepoint above U+FFFF, so an emoji
        // arrives as two calls; the non-short-circuit |= sends both and reports true if either was
        // accepted.
        for (char ch : Character.toChars(input.codepoint())) {
            handled |= charTyped(ch, DrmInput.legacyModifiers());
        }
        return handled;
    }

    /**
     * The mods argument is dropped; only the char is wrapped in a new CharacterEvent.
     */
    public boolean charTyped(char ch, int mods) {
        return super.charTyped(new CharacterEvent(ch));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // The double-click flag is saved along with the event because the int overload reads it
        // back from DrmInput.DOUBLE rather than taking it as a parameter.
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
            DrmInput.DOUBLE.set(previousDouble);
        }
    }

    /**
     * A direct call with raw coordinates uses whatever double-click value DrmInput.DOUBLE holds at
     * that moment.
     */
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
