/*
 * Logs once that the CustomNPCs quest dialog bridge is enabled, and only when the customnpcs mod
 * is loaded; the atomic flag turns later or concurrent register calls into no-ops.
 */
package net.lorvifen.gameeditor.quest.compat;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenPlatform;

public final class CustomNpcQuestEventBridge {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private CustomNpcQuestEventBridge() {
    }

    public static void register() {
        // compareAndSet flips the flag only on the first call with the mod present, so the log
        // line appears at most once; without the mod the flag stays false.
        if (!LorvifenPlatform.isModLoaded("customnpcs") || !REGISTERED.compareAndSet(false, true)) {
            return;
        }
        LorvifenGameEditorMod.log("CustomNPCs quest dialog mixin bridge enabled");
    }
}
