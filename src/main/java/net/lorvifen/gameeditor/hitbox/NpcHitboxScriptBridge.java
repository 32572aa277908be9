/*
 * Registers the hitbox API as a script global by reflection, so the mod needs no compile-time
 * dependency on CustomNPCs. It loads the ScriptContainer class, reads its static Data field and,
 * when that holds a Map, stores a new NpcHitboxScriptApi under GLOBAL_NAME. If the class is
 * missing, it returns quietly; other failures are logged.
 */
package net.lorvifen.gameeditor.hitbox;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/** Bridge that adds the hitbox API into CustomNPCs script evaluation. */
public final class NpcHitboxScriptBridge {
    public static final String GLOBAL_NAME = "drmHitbox";
    private NpcHitboxScriptBridge() {}

    @SuppressWarnings("unchecked")
    public static void register() {
        try {
            Class<?> container = Class.forName("noppes.npcs.controllers.ScriptContainer");
            // getField finds only public fields, and get(null) works only if the field is static.
            Field dataField = container.getField("Data");
            Object value = dataField.get(null);
            // If Data holds anything other than a Map, nothing is registered and nothing is
            // logged.
            if (value instanceof Map<?, ?> raw) {
                ((Map<String, Object>) raw).put(GLOBAL_NAME, new NpcHitboxScriptApi());
                LorvifenGameEditorMod.log("CustomNPCs script hitbox API registered as " + GLOBAL_NAME);
            }
        } catch (ClassNotFoundException ignored) {
            // CustomNPCs is not installed or changed its package layout.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reflection and runtime errors are turned into a log line, so register never throws
            // them to its caller.
            LorvifenGameEditorMod.log("CustomNPCs script hitbox API unavailable: " +
                exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }
}
