/*
 * Places one PopupScriptApi instance into the static Data map of the CustomNPCs ScriptContainer
 * class, found by reflection so this code loads without CustomNPCs. Other reflective, runtime or
 * linkage failures are logged and swallowed, so the caller continues.
 */
package net.lorvifen.gameeditor.popup;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/**
 * Registers a fixed CustomNPCs script global. Without CustomNPCs the lookup is simply absent.
 */
public final class PopupScriptBridge {
    public static final String GLOBAL_NAME = "drmPopup";

    private PopupScriptBridge() {}

    public static void register() {
        try {
            Class<?> container = Class.forName("noppes.npcs.controllers.ScriptContainer");
            Field dataField = container.getField("Data");
            Object value = dataField.get(null);
            // If the field does not hold a Map, registration is skipped without a log line.
            if (value instanceof Map<?, ?> raw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) raw;
                // Map.put replaces any earlier value under this name, so calling register again
                // installs a new instance.
                data.put(GLOBAL_NAME, new PopupScriptApi());
                LorvifenGameEditorMod.log("CustomNPCs script popup API registered as " + GLOBAL_NAME);
            }
        } catch (ClassNotFoundException ignored) {
            // CustomNPCs is not installed.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A changed CustomNPCs internal shape only skips registration.
            LorvifenGameEditorMod.log("CustomNPCs script popup API unavailable: "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }
}
