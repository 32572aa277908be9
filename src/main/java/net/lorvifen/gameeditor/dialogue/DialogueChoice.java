/*
 * Mutable pair of choice text and reply; both constructors turn null into an empty string so
 * neither field starts null.
 */
package net.lorvifen.gameeditor.dialogue;

public final class DialogueChoice {
    public String text;
    public String reply;

    public DialogueChoice() {
        this("", "");
    }

    public DialogueChoice(String text, String reply) {
        this.text = text == null ? "" : text;
        this.reply = reply == null ? "" : reply;
    }
}
