/*
 * Maps an editor id and action id pair to a handler in one static, synchronized map and dispatches
 * calls to it. Both ids are normalized into a single "editor/action" key, so differently cased or
 * spaced ids reach the same handler. dispatch looks the handler up, builds a context with the
 * normalized ids and an empty payload in place of null, then runs the handler outside the lock.
 */
package net.lorvifen.gameeditor.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class EditorActionRegistry {
    private static final Map<String, EditorActionHandler> HANDLERS = new LinkedHashMap<>();

    private EditorActionRegistry() {
    }

    public static synchronized void register(String editorId, String actionId, EditorActionHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("editor action handler is null");
        }

        // Registering the same pair again replaces the earlier handler.
        HANDLERS.put(key(editorId, actionId), handler);
    }

    public static synchronized Optional<EditorActionHandler> get(String editorId, String actionId) {
        return Optional.ofNullable(HANDLERS.get(key(editorId, actionId)));
    }

    public static boolean dispatch(ServerPlayer player, int entityId, String editorId, String actionId, String payloadJson) throws Exception {
        Optional<EditorActionHandler> handler = get(editorId, actionId);
        if (handler.isEmpty()) {
            return false;
        }

        handler.get().handle(new EditorActionContext(
                player,
                entityId,
                normalize(editorId),
                normalize(actionId),
                payloadJson == null ? "" : payloadJson
        ));
        return true;
    }

    private static String key(String editorId, String actionId) {
        return normalize(editorId) + "/" + normalize(actionId);
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Characters outside a-z, digits, underscore, dot, colon and dash become underscores, so "
        // Open Shop " becomes "open_shop"; a null or blank id throws, so get and dispatch fail
        // instead of returning empty.
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("editor action id is blank");
        }
        return clean;
    }
}
