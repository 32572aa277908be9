/*
 * Single-method callback taking an entity id, a dialogue document and a background string.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/** エディタをソースタブで開く実処理を委譲するコールバック。 */
@FunctionalInterface
public interface EditorSourceOpenAction {
    void open(int entityId, DialogueDocument document, String background);
}
