/*
 * Keeps a process-wide map from namespaced event ids to handlers that run with a server player, a
 * living target and the event's JSON data. Registration rejects malformed ids, null handlers and
 * duplicates. Lookups and listing share the same lock as registration, and ids come back in
 * registration order as an immutable snapshot.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Server-side cutscene event executor registry. */
public final class SceneEventRegistry {
    @FunctionalInterface
    public interface Handler {
        void execute(ServerPlayer player, LivingEntity target, JsonObject data);
    }
    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    private SceneEventRegistry() { }

    public static synchronized void register(String id, Handler handler) {
        // Ids must be lowercase namespace:path, so "lorvifen:command" passes but "Lorvifen:Cmd" or
        // "command" fails.
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") || handler == null) {
            throw new IllegalArgumentException("Invalid scene event registration");
        }
        if (HANDLERS.putIfAbsent(id, handler) != null) {
            throw new IllegalArgumentException("Duplicate scene event: " + id);
        }
    }

    public static synchronized Optional<Handler> find(String id) {
        return Optional.ofNullable(HANDLERS.get(id));
    }

    public static synchronized List<String> ids() {
        return List.copyOf(HANDLERS.keySet());
    }
}
