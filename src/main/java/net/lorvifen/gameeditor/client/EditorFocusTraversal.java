/*
 * Moves keyboard focus on Tab (key 258), backward when modifier bit 1 (Shift) is set, through a
 * caller-supplied set of controls sorted by y and then by x. handleTab works on EditBox
 * collections and handleTabWidgets on any listeners; both find the screen's focused element in the
 * sorted list, step with wraparound, unfocus every other control and then set the screen's focus.
 * They return false only for a non-Tab key or a null or empty collection, leaving the key to the
 * caller.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Tab and Shift+Tab focus cycling through controls in position order, top to
 * bottom and then left to right.
 */
final class EditorFocusTraversal {
    private static final int KEY_TAB = 258;
    private static final int MOD_SHIFT = 1;

    private EditorFocusTraversal() {
    }

    static boolean handleTab(Screen screen, Collection<EditBox> source, int keyCode, int modifiers) {
        if (keyCode != KEY_TAB || screen == null || source == null || source.isEmpty()) return false;
        List<EditBox> boxes = new ArrayList<>();
        for (EditBox box : source) {
            if (box != null) boxes.add(box);
        }
        // A collection holding only nulls still consumes Tab without moving focus.
        if (boxes.isEmpty()) return true;
        boxes.sort(Comparator.comparingInt(EditorFocusTraversal::boxY)
                .thenComparingInt(EditorFocusTraversal::boxX));
        // The focused element is matched by identity against the boxes.
        EditBox current = currentBox(screen, boxes);
        int index = current == null ? -1 : boxes.indexOf(current);
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        // With nothing focused, forward goes to the first control and backward to the last;
        // floorMod wraps, so index 0 stepping by -1 among 3 boxes lands on 2.
        int next = index < 0 ? (direction > 0 ? 0 : boxes.size() - 1)
                : Math.floorMod(index + direction, boxes.size());
        focus(screen, boxes, boxes.get(next));
        return true;
    }

    static boolean handleTabWidgets(Screen screen, Collection<? extends GuiEventListener> source,
            int keyCode, int modifiers) {
        if (keyCode != KEY_TAB || screen == null || source == null || source.isEmpty()) return false;
        List<GuiEventListener> widgets = new ArrayList<>();
        for (GuiEventListener widget : source) {
            if (widget != null) widgets.add(widget);
        }
        widgets.sort(Comparator.comparingInt(EditorFocusTraversal::widgetY)
                .thenComparingInt(EditorFocusTraversal::widgetX));
        if (widgets.isEmpty()) return true;
        GuiEventListener focused = screen.getFocused();
        // Unlike currentBox, this lookup uses indexOf, which compares with equals.
        int index = widgets.indexOf(focused);
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        int next = index < 0 ? (direction > 0 ? 0 : widgets.size() - 1)
                : Math.floorMod(index + direction, widgets.size());
        GuiEventListener target = widgets.get(next);
        // Every other widget is unfocused before the screen's focus is set, so only one shows
        // focus.
        for (GuiEventListener widget : widgets) widget.setFocused(widget == target);
        screen.setFocused(target);
        return true;
    }

    private static EditBox currentBox(Screen screen, List<EditBox> boxes) {
        GuiEventListener current = focused(screen);
        for (EditBox box : boxes) {
            if (box == current) return box;
        }
        return null;
    }

    private static void focus(Screen screen, List<EditBox> boxes, EditBox target) {
        for (EditBox box : boxes) box.setFocused(box == target);
        screen.setFocused(target);
    }

    private static GuiEventListener focused(Screen screen) {
        return screen.getFocused();
    }

    private static int boxX(EditBox box) {
        return box.getX();
    }

    private static int boxY(EditBox box) {
        return box.getY();
    }

    private static int widgetX(GuiEventListener listener) {
        // Listeners that are not AbstractWidgets sort as if placed at (0, 0).
        return listener instanceof AbstractWidget widget ? widget.getX() : 0;
    }

    private static int widgetY(GuiEventListener listener) {
        return listener instanceof AbstractWidget widget ? widget.getY() : 0;
    }

    /**
     * Applies the same focus update as Tab for a chosen target, without stepping.
     */
    static void focusWidget(Screen screen, Collection<? extends GuiEventListener> widgets,
            GuiEventListener target) {
        for (GuiEventListener widget : widgets) widget.setFocused(widget == target);
        screen.setFocused(target);
    }
}
