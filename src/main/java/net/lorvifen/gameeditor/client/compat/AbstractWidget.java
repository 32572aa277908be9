/*
 * Adapts the platform's event-based widget callbacks to integer-argument overloads. Each event
 * override unpacks the coordinates, a converted button or key code and modifier bits, then calls
 * the matching overload. That overload rebuilds an event through DrmInput and hands it to the
 * superclass, so a subclass can override either form. keyPressed and mouseClicked store the
 * incoming event, and the double-click flag, in DrmInput's thread-locals for the length of the
 * call, then restore whatever was there before.
 */
package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget extends net.minecraft.client.gui.components.AbstractWidget {
    public AbstractWidget(int x, int y, int width, int height, Component title) {
        super(x, y, width, height, title);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean twice) {
        // The button is dropped here; the integer overload always rebuilds with legacy button 0.
        onClick(event.x(), event.y());
    }

    public void onClick(double mouseX, double mouseY) {
        // Legacy button 0 becomes native 1 via DrmInput.nativeButton. The double-click flag is
        // true only while a mouseClicked event override with twice set is running on this thread;
        // otherwise it reads its default of false.
        super.onClick(DrmInput.mouse(mouseX, mouseY, 0), DrmInput.DOUBLE.get());
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        onRelease(event.x(), event.y());
    }

    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(DrmInput.mouse(mouseX, mouseY, 0));
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        onDrag(event.x(), event.y(), dx, dy);
    }

    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {
        super.onDrag(DrmInput.mouse(mouseX, mouseY, 0), dx, dy);
    }

    protected boolean isValidClickButton(MouseButtonInfo info) {
        // Converts before delegating, so the int overload sees legacy numbering: native 1 → 0, 3 →
        // 1, 2 → 2.
        return isValidClickButton(DrmInput.legacyButton(info.button()));
    }

    protected boolean isValidClickButton(int legacyButton) {
        // By default only legacy button 0 counts as a click.
        return legacyButton == 0;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keeps any outer key event so a key press dispatched from inside another one is restored
        // on exit rather than cleared.
        final KeyEvent previous = DrmInput.KEY.get();
        DrmInput.KEY.set(event);
        try {
            // legacyModifiers reads the event just stored, so the bits reflect this key press
            // rather than live keyboard polling.
            return keyPressed(DrmInput.legacyKey(event.key()), event.keycode(), DrmInput.legacyModifiers());
        } finally {
            if (previous == null) DrmInput.KEY.remove(); else DrmInput.KEY.set(previous);
        }
    }

    public boolean keyPressed(int legacyKey, int scancode, int modifiers) {
        // DrmInput.key reuses the stored event when its key converts to the same legacy code; for
        // any other key it builds a new event from the integers.
        return super.keyPressed(DrmInput.key(legacyKey, scancode, modifiers));
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // This does not store the event, so legacyModifiers polls the keyboard unless an outer key
        // press is being dispatched.
        return keyReleased(DrmInput.legacyKey(event.key()), event.keycode(), DrmInput.legacyModifiers());
    }

    public boolean keyReleased(int legacyKey, int scancode, int modifiers) {
        return super.keyReleased(DrmInput.key(legacyKey, scancode, modifiers));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        boolean used = false;
        // Character.toChars splits a supplementary code point into two surrogate chars; each is
        // offered separately, and the result is true if any was consumed.
        for (char c : Character.toChars(event.codepoint())) used |= charTyped(c, DrmInput.legacyModifiers());
        return used;
    }

    public boolean charTyped(char c, int modifiers) {
        return super.charTyped(new CharacterEvent(c));
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        final MouseButtonEvent previous = DrmInput.MOUSE.get();
        final boolean oldTwice = DrmInput.DOUBLE.get();
        DrmInput.MOUSE.set(event);
        // Stored so mouse() can copy this event's modifiers and the integer overload can recover
        // the double-click flag.
        DrmInput.DOUBLE.set(twice);
        try {
            return mouseClicked(event.x(), event.y(), DrmInput.legacyButton(event.button()));
        } finally {
            if (previous == null) DrmInput.MOUSE.remove(); else DrmInput.MOUSE.set(previous);
            // DOUBLE always holds a value, so it is restored by setting rather than removing.
            DrmInput.DOUBLE.set(oldTwice);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int legacyButton) {
        return super.mouseClicked(DrmInput.mouse(mouseX, mouseY, legacyButton), DrmInput.DOUBLE.get());
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        // Release and drag store nothing, so the rebuilt event carries modifiers 0 unless an
        // enclosing mouseClicked is active.
        return mouseReleased(event.x(), event.y(), DrmInput.legacyButton(event.button()));
    }

    public boolean mouseReleased(double mouseX, double mouseY, int legacyButton) {
        return super.mouseReleased(DrmInput.mouse(mouseX, mouseY, legacyButton));
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(event.x(), event.y(), DrmInput.legacyButton(event.button()), dx, dy);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int legacyButton, double dx, double dy) {
        return super.mouseDragged(DrmInput.mouse(mouseX, mouseY, legacyButton), dx, dy);
    }

}
