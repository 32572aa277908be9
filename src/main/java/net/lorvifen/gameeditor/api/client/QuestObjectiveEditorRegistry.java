/*
 * Process-wide registry that maps objective type strings to editors; each editor supplies a label
 * key, a summary, an optional current value and a way to open an editing screen. A type can be
 * registered only once, and find returns null for an unregistered type. ConcurrentHashMap lets
 * registration and lookup happen on different threads.
 */
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.Screen;

public final class QuestObjectiveEditorRegistry {
    private static final Map<String, Editor> VALUES = new ConcurrentHashMap<>();
    private QuestObjectiveEditorRegistry() {}

    public interface Editor {
        String labelKey();

        String summary(JsonObject value);

        /**
         * Editors without a single current value can keep this empty-string default.
         */
        default String currentValue(JsonObject value) {
            return "";
        }

        void open(Screen parent, JsonObject value, Runnable onDone);
    }

    public static void register(String type, Editor editor) {
        // putIfAbsent makes the check and the insert one atomic step; a duplicate throws and keeps
        // the first editor, and a null editor is rejected before the map is touched.
        if (VALUES.putIfAbsent(type, Objects.requireNonNull(editor)) != null)
            throw new IllegalStateException("Duplicate objective editor: " + type);
    }

    public static Editor find(String type) { return VALUES.get(type); }
}
