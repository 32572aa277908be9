/*
 * Single-method callback that receives an entity id and a dialogue document.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/** エディタを開く実処理を委譲するコールバック。 */
@FunctionalInterface
public interface EditorOpenAction {
    void open(int entityId, DialogueDocument document);
}
