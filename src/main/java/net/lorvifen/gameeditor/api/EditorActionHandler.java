/*
 * Callback run for one editor action; it may throw any checked exception.
 */
package net.lorvifen.gameeditor.api;

@FunctionalInterface
public interface EditorActionHandler {
    void handle(EditorActionContext context) throws Exception;
}
