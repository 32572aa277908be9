/*
 * Accepts an id unless its namespace, the trimmed, lowercased text before the first colon, is one
 * of four listed names; a null id or one with no colon is judged as a whole.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

public final class DrmExtensionOwnership {
    private DrmExtensionOwnership() {
    }

    public static boolean accepts(String id) {
        String value = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        String namespace = value.split(":", 2)[0];
        return switch (namespace) {
            case "lorvifen_warfare", "lorvifen_warfare_vehicle", "lorvifen_warfare_expanded", "tacznpcfire" -> false;
            default -> true;
        };
    }
}
