/*
 * Three dialogue action outcomes: continue, close the dialogue, or keep the dialogue.
 */
package net.lorvifen.gameeditor.api;

public enum DialogueActionOutcome {
    CONTINUE,
    CLOSE_DIALOGUE,
    KEEP_DIALOGUE
}
