/*
 * Publishes one NpcAttackLockScriptApi instance under the name drmCombat. It reflectively reads
 * the public static Data field of CustomNPCs' ScriptContainer and inserts the instance when that
 * field holds a Map. A missing CustomNPCs class is ignored silently, and other reflective or
 * runtime failures are logged and swallowed so startup continues.
 */
package net.lorvifen.gameeditor.npccombat;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/**
 * CustomNPCs ScriptContainer に drmCombat API を追加する。
 * CustomNPCs 未導入なら何もせず、登録失敗はログに残すだけで続行する。
 */
public final class NpcAttackLockScriptBridge {

    public static final String GLOBAL_NAME = "drmCombat";

    private NpcAttackLockScriptBridge() {}

    @SuppressWarnings("unchecked")
    public static void register() {
        try {
            Class<?> container = Class.forName("noppes.npcs.controllers.ScriptContainer");
            Field dataField = container.getField("Data");
            Object value = dataField.get(null);
            // If Data is null or not a Map, nothing is registered and nothing is logged.
            if (value instanceof Map<?, ?>) {
                ((Map<String, Object>) value).put(GLOBAL_NAME, new NpcAttackLockScriptApi());
                LorvifenGameEditorMod.log("CustomNPCs script attack-lock API registered as " + GLOBAL_NAME);
            }
        } catch (ClassNotFoundException ignored) {
            // CustomNPCs が入っていない通常構成。
        } catch (ReflectiveOperationException | RuntimeException e) {
            LorvifenGameEditorMod.log("CustomNPCs script attack-lock API unavailable: " + e.getClass().getSimpleName()
                + ": " + e.getMessage());
        }
    }
}
