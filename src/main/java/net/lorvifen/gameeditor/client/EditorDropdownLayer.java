/*
 * Holds at most one open dropdown for the whole client in static fields, tagged with the screen
 * that opened it and that screen's size at the time. Each open variant first clears any existing
 * dropdown, then builds an EditorInlineDropdown whose close callback is clear, so the dropdown can
 * remove itself from the layer. Render and every input method first call active, which drops the
 * dropdown if the owning screen has been resized, and forward only when the caller is that owner.
 * The input methods return true while the dropdown is active, so the calling screen can treat the
 * event as handled.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Keeps the single active dropdown of a screen, drawn in its own layer. */
final class EditorDropdownLayer {
    private static Screen owner;
    private static EditorInlineDropdown dropdown;
    /**
     * Editor scale recorded at open; click and drag divide mouse positions by it before
     * forwarding.
     */
    private static double scale;
    /**
     * Screen size captured at open; active compares it with the owner's current size and closes
     * the dropdown on any mismatch.
     */
    private static int screenWidth;
    private static int screenHeight;

    static void open(Screen screen, Font font, Button anchor, List<EditorInlineDropdown.Option> options,
            String selected, int editorWidth, int editorHeight, double editorScale, Consumer<String> onSelect) {
        // Single-choice dropdown with fitOptions false; openFitted below is the same call with
        // true.
        open(screen, font, anchor, options, selected, editorWidth, editorHeight, editorScale, onSelect, false);
    }

    static void openFitted(Screen screen, Font font, Button anchor, List<EditorInlineDropdown.Option> options,
            String selected, int editorWidth, int editorHeight, double editorScale, Consumer<String> onSelect) {
        open(screen, font, anchor, options, selected, editorWidth, editorHeight, editorScale, onSelect, true);
    }

    private static void open(Screen screen, Font font, Button anchor, List<EditorInlineDropdown.Option> options,
            String selected, int editorWidth, int editorHeight, double editorScale, Consumer<String> onSelect,
            boolean fitOptions) {
        // Clearing before the guard means a null anchor or empty option list still closes whatever
        // dropdown was open before.
        clear();
        if (anchor == null || options.isEmpty()) {
            return;
        }
        owner = screen;
        scale = editorScale;
        screenWidth = screen.width;
        screenHeight = screen.height;
        // Passing clear as the close callback lets the dropdown detach itself from the layer; null
        // stands where openChecks supplies its checked predicate.
        dropdown = new EditorInlineDropdown(font, anchor, options, selected, editorWidth, editorHeight,
                onSelect, EditorDropdownLayer::clear, null, fitOptions);
    }

    static void openChecks(Screen screen, Font font, Button anchor, List<EditorInlineDropdown.Option> options,
            Predicate<String> checked, int editorWidth, int editorHeight, double editorScale, Consumer<String> onToggle) {
        clear();
        if (anchor == null || options.isEmpty()) {
            return;
        }
        owner = screen;
        scale = editorScale;
        screenWidth = screen.width;
        screenHeight = screen.height;
        // The checks variant passes an empty selection and the checked predicate, and onToggle
        // takes the slot that onSelect fills in open.
        dropdown = new EditorInlineDropdown(font, anchor, options, "", editorWidth, editorHeight,
                onToggle, EditorDropdownLayer::clear, checked);
    }

    private static boolean active(Screen screen) {
        // A resized owner invalidates the dropdown's anchor-based position, so it is cleared
        // rather than drawn at old coordinates.
        if (owner != null && (owner.width != screenWidth || owner.height != screenHeight)) {
            clear();
        }
        return owner == screen && dropdown != null;
    }

    static boolean isOpen(Screen screen) {
        return active(screen);
    }

    static void close(Screen screen) {
        if (owner == screen) {
            clear();
        }
    }

    private static void clear() {
        owner = null;
        dropdown = null;
    }

    static void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (active(screen)) {
            dropdown.render(graphics, mouseX, mouseY);
        }
    }

    static boolean click(Screen screen, double mouseX, double mouseY, int button) {
        if (!active(screen)) {
            return false;
        }
        // Converts screen coordinates to editor units: with scale 2.0 a click at x 300 reaches the
        // dropdown as 150.
        dropdown.click(mouseX / scale, mouseY / scale, button);
        // Returns true regardless of what the dropdown did with the click, so an open dropdown
        // keeps clicks from reaching the screen.
        return true;
    }

    static boolean drag(Screen screen, double mouseY) {
        if (!active(screen)) {
            return false;
        }
        dropdown.drag(mouseY / scale);
        return true;
    }

    static boolean release(Screen screen) {
        if (!active(screen)) {
            return false;
        }
        dropdown.release();
        return true;
    }

    static boolean wheel(Screen screen, double delta) {
        if (!active(screen)) {
            return false;
        }
        // Wheel delta is forwarded unscaled, unlike the mouse positions above.
        dropdown.scroll(delta);
        return true;
    }

    static boolean key(Screen screen, int keyCode) {
        if (!active(screen)) {
            return false;
        }
        dropdown.key(keyCode);
        return true;
    }

    static boolean character(Screen screen) {
        // Typed characters are swallowed while the dropdown is open and are not forwarded to it.
        return active(screen);
    }
}
