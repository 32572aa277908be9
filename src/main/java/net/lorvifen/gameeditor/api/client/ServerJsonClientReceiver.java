/*
 * Callbacks for JSON traffic from the server: the path lists for each kind, raw file contents, and
 * the results of load and save requests identified by request id. Every method has an empty
 * default, so an implementor overrides only the messages it handles.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.List;

public interface ServerJsonClientReceiver {
    default void receiveServerJsonList(String kind, List<String> paths) {}

    default void receiveServerJsonData(String kind, String path, String json) {}

    default void receiveServerJsonLoadResult(
            long requestId,
            String kind,
            String path,
            boolean success,
            String json,
            String message
    ) {
    }

    default void receiveServerJsonSaveResult(
            long requestId,
            String kind,
            String path,
            boolean success,
            String message
    ) {
    }
}
