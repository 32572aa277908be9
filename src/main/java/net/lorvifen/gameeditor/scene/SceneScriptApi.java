/*
 * Exposes scene playback to scripts as an object stored under "drmScene" in a scripting data map
 * found by reflection. play and stop return false instead of throwing and keep the exception
 * message per thread for lastError. isPlaying returns false on any failure. Each call needs a
 * ServerPlayer, resolved through NpcModelApi, and must run on that server's own thread.
 */
package net.lorvifen.gameeditor.scene;

import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.minecraft.server.level.ServerPlayer;

/** API Data `drmScene`: play(player, path[, npc]), stop(player), isPlaying(player). */
public final class SceneScriptApi {
    private final ThreadLocal<String> error = ThreadLocal.withInitial(() -> "");

    public boolean play(Object player, String path) {
        return play(player, path, null);
    }

    public boolean play(Object player, String path, Object anchor) {
        // Clearing the error first makes lastError reflect only this call.
        error.set("");
        try {
            return SceneService.play(viewer(player), NpcModelApi.resolveTarget(anchor), path, null);
        } catch (RuntimeException exception) {
            // String.valueOf turns a null message into "null", so lastError never returns null.
            error.set(String.valueOf(exception.getMessage())); return false;
        }
    }

    public boolean stop(Object player) {
        error.set("");
        try {
            SceneService.stop(viewer(player), SceneService.Result.CANCELLED);
            return true;
        } catch (RuntimeException exception) {
            error.set(String.valueOf(exception.getMessage())); return false;
        }
    }

    public boolean isPlaying(Object player) {
        try { return SceneService.active(viewer(player)); } catch (RuntimeException exception) { return false; }
    }

    public String lastError() {
        return error.get();
    }

    private static ServerPlayer viewer(Object object) {
        // Rejects objects that do not resolve to a ServerPlayer, players with no server, and calls
        // made off the server thread.
        if (!(NpcModelApi.resolveTarget(object) instanceof ServerPlayer player)
                || player.getServer() == null || !player.getServer().isSameThread()) {
            throw SceneDocument.invalid("server player/thread required");
        }
        return player;
    }

    @SuppressWarnings("unchecked")
    public static void register() {
        try {
            Object data = Class.forName("noppes.npcs.controllers.ScriptContainer")
                    .getField("Data").get(null);
            if (data instanceof Map<?, ?> map) ((Map<String, Object>) map).put("drmScene", new SceneScriptApi());
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LorvifenGameEditorMod.log("Scene script bridge unavailable: " + exception.getClass().getSimpleName());
        }
    }
}
