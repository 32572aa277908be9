/*
 * Converts between two integer input conventions and the event objects. The editor numbers keys,
 * buttons and modifier bits one way, while KeyEvent and MouseButtonEvent carry native codes. Three
 * thread-locals hold the key event, mouse event and double-click flag being dispatched. The event
 * overrides in AbstractWidget and DrmScreen set and restore them, while the conversions and
 * modifier queries read them so rebuilt events keep the original's data. The public forwarding
 * helpers let code that holds only integers call any GuiEventListener.
 */
package net.lorvifen.gameeditor.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Translates between the editor's legacy integer input callbacks (key codes, button numbers,
 * modifier bits) and the object input events.
 */
public final class DrmInput {
    /**
     * Set only while an event-based keyPressed runs; when null, the modifier checks poll the
     * keyboard instead.
     */
    static final ThreadLocal<KeyEvent> KEY = new ThreadLocal<>();
    static final ThreadLocal<MouseButtonEvent> MOUSE = new ThreadLocal<>();
    /**
     * Defaults to false so reading it outside mouseClicked never unboxes null.
     */
    static final ThreadLocal<Boolean> DOUBLE = ThreadLocal.withInitial(() -> false);

    private DrmInput() {}

    /**
     * Pairs of {native code, legacy code} for keys outside the contiguous ranges; both directions
     * search it linearly.
     */
    private static final int[][] SPECIAL = {
            {41,256},{40,257},{43,258},{42,259},{73,260},{76,261},{88,335},{79,262},{80,263},{81,264},
            {82,265},{75,266},{78,267},{74,268},{77,269},{44,32},{45,45},{46,61},{47,91},{48,93},
            {49,92},{51,59},{52,39},{54,44},{55,46},{56,47},{53,96}
    };

    static int legacyKey(int nativeCode) {
        // Ranges map by offset: native 4 → 'A', 29 → 'Z', 30 → '1', 38 → '9', 39 → '0', 58 → 290,
        // 69 → 301. Other codes go through SPECIAL, and unmatched ones give -1.
        if (nativeCode >= 4 && nativeCode <= 29) return 'A' + nativeCode - 4;
        if (nativeCode >= 30 && nativeCode <= 38) return '1' + nativeCode - 30;
        if (nativeCode == 39) return '0';
        if (nativeCode >= 58 && nativeCode <= 69) return 290 + nativeCode - 58;
        for (int[] pair : SPECIAL) if (pair[0] == nativeCode) return pair[1];
        return -1;
    }

    /**
     * Inverse of legacyKey over the same ranges and table; returns -1 when nothing matches.
     */
    public static int nativeKey(int legacy) {
        if (legacy >= 'A' && legacy <= 'Z') return 4 + legacy - 'A';
        if (legacy >= '1' && legacy <= '9') return 30 + legacy - '1';
        if (legacy == '0') return 39;
        if (legacy >= 290 && legacy <= 301) return 58 + legacy - 290;
        for (int[] pair : SPECIAL) if (pair[1] == legacy) return pair[0];
        return -1;
    }

    static int legacyButton(int nativeButton) {
        // Native 1 → 0, 3 → 1, 2 → 2, and any other n → n - 1, so native 4 → 3 and native 0 → -1.
        return nativeButton == 1 ? 0 : nativeButton == 3 ? 1 : nativeButton == 2 ? 2 : nativeButton - 1;
    }
    static int nativeButton(int legacyButton) {
        // Inverse of legacyButton: legacy 0 → 1, 1 → 3, 2 → 2, other n → n + 1.
        return legacyButton == 0 ? 1 : legacyButton == 1 ? 3 : legacyButton == 2 ? 2 : legacyButton + 1;
    }

    /**
     * During a key press the answer comes from the event itself; otherwise either of two key codes
     * being held counts.
     */
    public static boolean hasControlDown() {
        KeyEvent event = KEY.get();
        return event != null ? event.hasControlDownWithQuirk()
                : InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
    }

    public static boolean hasShiftDown() {
        KeyEvent event = KEY.get();
        return event != null ? event.hasShiftDown()
                : InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    public static boolean hasAltDown() {
        KeyEvent event = KEY.get();
        return event != null ? event.hasAltDown()
                : InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230);
    }

    static int legacyModifiers() {
        // Bit layout is shift 1, control 2, alt 4; shift plus alt gives 5.
        return (hasShiftDown() ? 1 : 0) | (hasControlDown() ? 2 : 0) | (hasAltDown() ? 4 : 0);
    }

    static KeyEvent key(int legacyKey, int scancode, int modifiers) {
        KeyEvent event = KEY.get();
        // The stored event is reused only if it converts to the requested legacy key, and then the
        // scancode and modifiers arguments are ignored; a different key gets a fresh event.
        return event != null && legacyKey(event.key()) == legacyKey ? event
                : new KeyEvent(nativeKey(legacyKey), scancode, nativeModifiers(modifiers));
    }
    static int nativeModifiers(int legacy) {
        // Legacy bits 1, 2, 4 and 8 become native 1, 64, 256 and 1024, so legacy 3 → 65; other
        // bits are dropped.
        return ((legacy & 1) != 0 ? 1 : 0) | ((legacy & 2) != 0 ? 64 : 0)
                | ((legacy & 4) != 0 ? 256 : 0) | ((legacy & 8) != 0 ? 1024 : 0);
    }
    static MouseButtonEvent mouse(double x, double y, int legacyButton) {
        MouseButtonEvent current = MOUSE.get();
        // Modifiers are copied from the mouse event being dispatched, or are 0 when none is
        // stored.
        return new MouseButtonEvent(x, y, new MouseButtonInfo(nativeButton(legacyButton), current == null ? 0 : current.modifiers()));
    }

    public static boolean keyPressed(GuiEventListener target, int legacyKey, int scancode, int modifiers) {
        return target.keyPressed(key(legacyKey, scancode, modifiers));
    }
    public static boolean keyReleased(GuiEventListener target, int legacyKey, int scancode, int modifiers) {
        return target.keyReleased(key(legacyKey, scancode, modifiers));
    }
    public static boolean charTyped(GuiEventListener target, char codePoint, int modifiers) {
        return target.charTyped(new CharacterEvent(codePoint));
    }
    public static boolean mouseClicked(GuiEventListener target, double x, double y, int legacyButton) {
        // The double-click flag is true only inside a mouseClicked dispatch that had twice set.
        return target.mouseClicked(mouse(x, y, legacyButton), DOUBLE.get());
    }
    public static boolean mouseReleased(GuiEventListener target, double x, double y, int legacyButton) {
        return target.mouseReleased(mouse(x, y, legacyButton));
    }
    public static boolean mouseDragged(GuiEventListener target, double x, double y, int legacyButton,
                                       double dragX, double dragY) {
        return target.mouseDragged(mouse(x, y, legacyButton), dragX, dragY);
    }

}
