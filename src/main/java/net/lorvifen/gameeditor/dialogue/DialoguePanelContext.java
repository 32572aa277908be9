/*
 * Bundles the document, editor state and a compatibility flag for panels, replacing a null
 * document or state with defaults.
 */
package net.lorvifen.gameeditor.dialogue;

public record DialoguePanelContext(DialogueDocument document, DialogueEditorState state, boolean ftbCompatibilityEnabled) {
    public DialoguePanelContext {
        document = document == null ? DialogueDocument.defaults() : document;
        state = state == null ? DialogueEditorState.empty() : state;
    }
}
