/*
 * Two kinds of GUI text source, each with a serialized id. fromId maps anything other than
 * "npc_name", including null, to LITERAL.
 */
package net.lorvifen.gameeditor.layout;

public enum GuiTextSource {
    LITERAL("literal"),
    NPC_NAME("npc_name");

    private final String id;

    GuiTextSource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static GuiTextSource fromId(String id) {
        return NPC_NAME.id.equals(id) ? NPC_NAME : LITERAL;
    }
}
