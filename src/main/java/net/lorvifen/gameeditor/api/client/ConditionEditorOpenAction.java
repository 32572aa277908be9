/*
 * Callback that opens the condition editor for a request.
 */
package net.lorvifen.gameeditor.api.client;

@FunctionalInterface
public interface ConditionEditorOpenAction {
    void open(ConditionEditorOpenRequest request);
}
