/*
 * Keeps a client-side back and forward history of editor screens, capped at 32 entries, with a
 * cursor on the current one. Screens report themselves through arrived. back and forward only open
 * a neighbour, and the cursor moves when that screen calls arrived. The history is cleared
 * whenever the player logs in or out.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

final class EditorNavigation {
    private static final List<Screen> history = new ArrayList<>();
    /**
     * -1 means the history is empty.
     */
    private static int cursor = -1;

    static { NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear()); NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear()); }
    private EditorNavigation() {}

    static void arrived(Screen screen) {
        // Returning to a screen already in the history only moves the cursor, so later entries
        // stay available for forward.
        int existing = history.indexOf(screen);
        if (existing >= 0) { cursor = existing; return; }
        // A new screen discards everything after the cursor before it is appended.
        history.subList(cursor + 1, history.size()).clear();
        history.add(screen);
        // Dropping the oldest entry is safe for the cursor because the cursor is then set to the
        // last index.
        if (history.size() > 32) history.removeFirst();
        cursor = history.size() - 1;
    }

    /**
     * Both checks require the asking screen to be the one at the cursor, so a screen no longer
     * current cannot navigate.
     */
    static boolean canBack(Screen screen) { return cursor > 0 && history.get(cursor) == screen; }
    static boolean canForward(Screen screen) { return cursor >= 0 && cursor + 1 < history.size() && history.get(cursor) == screen; }

    static void forward(Screen screen) {
        if (canForward(screen)) Minecraft.getInstance().setScreen(history.get(cursor + 1));
    }

    static void back(Screen screen) {
        if (!canBack(screen)) return;
        Screen previous = history.get(cursor - 1);
        Minecraft.getInstance().setScreen(previous);
    }

    static void clear() { history.clear(); cursor = -1; }
}
