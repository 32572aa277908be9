/*
 * Maps guiType strings, including several aliases, to layout domains through one normalization
 * step.
 */
package net.lorvifen.gameeditor.layout;

import java.util.Locale;

public enum LayoutDomain {
    DIALOGUE("dialogue"),
    NPC_SHOP("npc_shop"),
    REMNANT_MSG("remnant_msg"),
    CURRENCY("currency_hud"),
    PLAYER_STATUS("player_status"),
    CUSTOM_HUD("custom_hud"),
    GENERIC("generic");

    private final String guiType;

    LayoutDomain(String guiType) {
        this.guiType = guiType;
    }

    public String guiType() {
        return guiType;
    }

    public static LayoutDomain fromGuiType(String value) {
        // Null or blank input normalizes to "dialogue" and so gives DIALOGUE. Unknown types give
        // GENERIC.
        String clean = normalizeGuiType(value);
        return switch (clean) {
            case "dialogue" -> DIALOGUE;
            case "npc_shop" -> NPC_SHOP;
            case "remnant_msg" -> REMNANT_MSG;
            case "currency_hud" -> CURRENCY;
            case "player_status" -> PLAYER_STATUS;
            case "custom_hud" -> CUSTOM_HUD;
            default -> GENERIC;
        };
    }

    public static String normalizeGuiType(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Characters outside lowercase letters, digits, underscore, dot, colon and hyphen become
        // underscores before alias matching. Example: "Status HUD" becomes "status_hud" and then
        // "player_status".
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.equals("currency_hud") || clean.equals("currency_hud_layout")
                || clean.equals("hud_layout") || clean.equals("currency")) {
            return "currency_hud";
        }
        if (clean.equals("remnant_msg") || clean.equals("remnant") || clean.equals("message")) {
            return "remnant_msg";
        }
        if (clean.equals("npc_shop") || clean.equals("shop")) {
            return "npc_shop";
        }
        if (clean.equals("player_status") || clean.equals("status_hud")) {
            return "player_status";
        }
        if (clean.equals("custom_hud") || clean.equals("hud")) {
            return "custom_hud";
        }
        // Unrecognized names come back cleaned but unmapped; only blank ones default to dialogue.
        return clean.isBlank() ? "dialogue" : clean;
    }
}
