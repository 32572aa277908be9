/*
 * Substitutes the player name, player UUID and NPC UUID into dialogue command text. expand does
 * fixed-string replacements for the player tokens and then calls replaceNpc for @npc, while
 * containsNpc lets callers detect @npc before expansion.
 */
package net.lorvifen.gameeditor.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands dialogue command placeholders.
 */
public final class DialogueCommandPlaceholders {
    private static final Pattern NPC_SELECTOR = Pattern.compile("(?<![A-Za-z0-9_])@npc(?![A-Za-z0-9_])");

    private DialogueCommandPlaceholders() {
    }

    /**
     * Replaces player, UUID, and NPC selector placeholders using literal replacement.
     */
    public static String expand(String command, String playerName, String playerUuid, String npcUuid) {
        String expanded = command == null ? "" : command;
        String safePlayerName = playerName == null ? "" : playerName;
        String safePlayerUuid = playerUuid == null ? "" : playerUuid;
        // ${player} is replaced before {player}, since the reverse order would turn "${player}"
        // into "$" followed by the name.
        expanded = expanded
                .replace("${player}", safePlayerName)
                .replace("{player}", safePlayerName)
                .replace("%player%", safePlayerName)
                .replace("{uuid}", safePlayerUuid)
                .replace("%uuid%", safePlayerUuid);
        return replaceNpc(expanded, npcUuid);
    }

    public static boolean containsNpc(String command) {
        return command != null && NPC_SELECTOR.matcher(command).find();
    }

    /**
     * Replaces {@code @npc} without applying regex replacement syntax to user-supplied text.
     */
    public static String replaceNpc(String command, String npcUuid) {
        String value = command == null ? "" : command;
        // With no NPC UUID, @npc stays in the text rather than being replaced by nothing.
        if (npcUuid == null || npcUuid.isBlank()) {
            return value;
        }
        return NPC_SELECTOR.matcher(value).replaceAll(Matcher.quoteReplacement(npcUuid.trim()));
    }
}
