/*
 * Routes the platform's render-state and input callbacks through overridable hooks with older
 * signatures. extractRenderState and extractBackground call render and renderBackground, whose
 * defaults call back into the superclass extract methods. So a subclass that overrides render and
 * calls super still gets the standard extraction. Each input event override converts to integers
 * and calls an integer overload, which rebuilds an event through DrmInput for the superclass.
 * keyPressed and mouseClicked store their event and double-click flag in DrmInput's thread-locals
 * for the call and restore the previous values afterwards.
 */
package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Screen base that keeps the legacy render hooks and integer input callbacks and forwards the
 * current event-based hooks to them.
 */
public abstract class DrmScreen extends Screen {
    protected DrmScreen(Component title) { super(title); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    /** Legacy render hook; {@link #extractRenderState} forwards to it. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Calls super explicitly; calling this.extractRenderState here would recurse endlessly
        // through the override above.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Legacy background hook; {@link #extractBackground} forwards to it. */
    public void renderBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Same pattern as render: super is named so the extractBackground override does not loop
        // back here.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the translucent backdrop. */
    public void renderTransparentBackground(GuiGraphicsExtractor graphics) {
        super.extractTransparentBackground(graphics);
    }

    /** Legacy init overload; the Minecraft argument is ignored. */
    public void init(Minecraft minecraft, int width, int height) {
        super.init(width, height);
    }

    public void resize(Minecraft minecraft, int width, int height) {
        // As with init, the Minecraft argument is not used.
        super.resize(width, height);
    }

    /**
     * These read the key event being dispatched, if any, so inside keyPressed they report that
     * event's modifiers rather than the live keyboard.
     */
    public static boolean hasControlDown() { return DrmInput.hasControlDown(); }
    public static boolean hasShiftDown() { return DrmInput.hasShiftDown(); }
    public static boolean hasAltDown() { return DrmInput.hasAltDown(); }
    /**
     * Letter keys convert to uppercase codes regardless of shift, so native 4 arrives as 'A' and
     * matches here when control is held.
     */
    public static boolean isSelectAll(int legacyKey) { return legacyKey == 'A' && hasControlDown(); }
    public static boolean isCopy(int legacyKey) { return legacyKey == 'C' && hasControlDown(); }
    public static boolean isPaste(int legacyKey) { return legacyKey == 'V' && hasControlDown(); }
    public static boolean isCut(int legacyKey) { return legacyKey == 'X' && hasControlDown(); }


    @Override
    public boolean keyPressed(KeyEvent event) {
        final KeyEvent previous = DrmInput.KEY.get();
        // Stored before legacyModifiers is called so the modifier bits are taken from this event.
        DrmInput.KEY.set(event);
        try {
            return keyPressed(DrmInput.legacyKey(event.key()), event.keycode(), DrmInput.legacyModifiers());
        } finally {
            // Removing rather than storing null leaves the thread-local empty when no outer key
            // press was active.
            if (previous == null) DrmInput.KEY.remove(); else DrmInput.KEY.set(previous);
        }
    }

    /** Legacy overload; passes the key on to the superclass event handler. */
    public boolean keyPressed(int legacyKey, int scancode, int modifiers) {
        // A subclass forwarding a different key here gets a newly built event; forwarding the same
        // key passes the original through.
        return super.keyPressed(DrmInput.key(legacyKey, scancode, modifiers));
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // No event is stored here, so modifiers come from keyboard polling unless an outer key
        // press is active.
        return keyReleased(DrmInput.legacyKey(event.key()), event.keycode(), DrmInput.legacyModifiers());
    }

    public boolean keyReleased(int legacyKey, int scancode, int modifiers) {
        return super.keyReleased(DrmInput.key(legacyKey, scancode, modifiers));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        boolean used = false;
        // Surrogate pairs are delivered as two calls; the result is true if either was consumed.
        for (char c : Character.toChars(event.codepoint())) used |= charTyped(c, DrmInput.legacyModifiers());
        return used;
    }

    /** Legacy character overload; the modifiers are not passed on. */
    public boolean charTyped(char c, int modifiers) {
        return super.charTyped(new CharacterEvent(c));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        final MouseButtonEvent previous = DrmInput.MOUSE.get();
        final boolean oldTwice = DrmInput.DOUBLE.get();
        DrmInput.MOUSE.set(event);
        // Lets mouse() copy this event's modifiers and lets the integer overload recover the
        // double-click flag.
        DrmInput.DOUBLE.set(twice);
        try {
            return mouseClicked(event.x(), event.y(), DrmInput.legacyButton(event.button()));
        } finally {
            if (previous == null) DrmInput.MOUSE.remove(); else DrmInput.MOUSE.set(previous);
            // Restored by setting, since DOUBLE always holds a value.
            DrmInput.DOUBLE.set(oldTwice);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int legacyButton) {
        // Legacy button n is converted back to native before the superclass sees it, so legacy 1
        // arrives as native 3.
        return super.mouseClicked(DrmInput.mouse(mouseX, mouseY, legacyButton), DrmInput.DOUBLE.get());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release and drag store nothing, so their rebuilt events carry modifiers 0 unless an
        // enclosing mouseClicked is active.
        return mouseReleased(event.x(), event.y(), DrmInput.legacyButton(event.button()));
    }

    public boolean mouseReleased(double mouseX, double mouseY, int legacyButton) {
        return super.mouseReleased(DrmInput.mouse(mouseX, mouseY, legacyButton));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(event.x(), event.y(), DrmInput.legacyButton(event.button()), dx, dy);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int legacyButton, double dx, double dy) {
        // Drag deltas pass through unchanged; only the button and position are rebuilt.
        return super.mouseDragged(DrmInput.mouse(mouseX, mouseY, legacyButton), dx, dy);
    }
}
