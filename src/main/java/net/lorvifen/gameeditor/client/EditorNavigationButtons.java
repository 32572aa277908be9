/*
 * Adds back and forward buttons to a screen through a factory supplied by the caller. The screen
 * is first registered with EditorNavigation so the history reflects it. A press runs the sync
 * callback and navigates only if the step is still possible and the callback returns true. Each
 * button's enabled state is set once, when it is added.
 */
package net.lorvifen.gameeditor.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/** Small UI-only adapter for the back and forward navigation controls. */
public final class EditorNavigationButtons {
    @FunctionalInterface
    public interface Factory {
        Button add(int x, int y, int width, String label, Button.OnPress action);
    }

    private EditorNavigationButtons() {}

    public static void add(Screen owner, Factory factory, Runnable sync) {
        add(owner, factory, sync, 16, 16);
    }

    public static void add(Screen owner, Factory factory, Runnable sync, int x, int y) {
        // Wraps the Runnable so syncing never blocks navigation.
        addChecked(owner, factory, () -> { sync.run(); return true; }, x, y);
    }

    public static void addChecked(Screen owner, Factory factory, BooleanSupplier sync, int x, int y) {
        // Must run before the active checks below, or canBack and canForward would test a cursor
        // that does not point at this screen.
        EditorNavigation.arrived(owner);
        Button back = factory.add(x, y, 20, I18n.get("lorvifen.editor.button.back"), btn -> {
            // Rechecked at press time, and sync does not run when no step is possible; false from
            // sync cancels the navigation.
            if (EditorNavigation.canBack(owner) && sync.getAsBoolean()) EditorNavigation.back(owner);
        });
        if (back != null) back.active = EditorNavigation.canBack(owner);
        // Placed 26 pixels right of back: the 20-pixel width plus a 6-pixel gap.
        Button forward = factory.add(x + 26, y, 20, I18n.get("lorvifen.editor.button.forward"), btn -> {
            if (EditorNavigation.canForward(owner) && sync.getAsBoolean()) EditorNavigation.forward(owner);
        });
        if (forward != null) forward.active = EditorNavigation.canForward(owner);
    }
}
