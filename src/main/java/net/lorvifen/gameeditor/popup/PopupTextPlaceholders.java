/*
 * Substitutes the player name, player uuid and NPC name into popup text in ${key}, {key} and %key%
 * forms, and the names also as bare @player and @npc tokens. A blank value leaves its placeholders
 * as literal text.
 */
package net.lorvifen.gameeditor.popup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Restricted local placeholders for server-evaluated popup text. Names are deliberately fixed-vocabulary. */
public final class PopupTextPlaceholders {
    private static final Pattern NPC_TOKEN =
            Pattern.compile("(?<![A-Za-z0-9_])@npc(?![A-Za-z0-9_])");
    private static final Pattern PLAYER_TOKEN =
            Pattern.compile("(?<![A-Za-z0-9_])@player(?![A-Za-z0-9_])");

    private PopupTextPlaceholders() {}

    public static String resolve(String value, String playerName, String playerUuid,
            String npcName, String npcUuid) {
        String resolved = value == null ? "" : value;
        String safePlayer = clean(playerName);
        String safePlayerUuid = clean(playerUuid);
        String safeNpc = clean(npcName);
        String safeNpcUuid = clean(npcUuid);
        if (!safePlayer.isBlank()) {
            resolved = replaceForms(resolved, "player", safePlayer);
            // quoteReplacement keeps a dollar sign or backslash in a name from being read as a
            // group reference.
            resolved = PLAYER_TOKEN.matcher(resolved).replaceAll(Matcher.quoteReplacement(safePlayer));
        }
        // The uuid placeholders refer to the player.
        if (!safePlayerUuid.isBlank()) {
            resolved = resolved.replace("${uuid}", safePlayerUuid)
                    .replace("{uuid}", safePlayerUuid)
                    .replace("%uuid%", safePlayerUuid);
        }
        if (!safeNpc.isBlank()) {
            resolved = replaceForms(resolved, "npc", safeNpc);
            resolved = NPC_TOKEN.matcher(resolved).replaceAll(Matcher.quoteReplacement(safeNpc));
            if (!safeNpcUuid.isBlank()) {
                // Any literal occurrence of the NPC uuid is also shown as the NPC name.
                resolved = resolved.replace(safeNpcUuid, safeNpc);
            }
        }
        return resolved;
    }

    private static String replaceForms(String value, String key, String replacement) {
        // The ${key} form is replaced before {key}; the reverse order would leave a stray dollar
        // sign, turning ${npc} into $Bob.
        return value.replace("${" + key + "}", replacement)
                .replace("{" + key + "}", replacement)
                .replace("%" + key + "%", replacement);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
