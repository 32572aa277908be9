/*
 * Maps a HUD component type string to fixed display metadata: a label, a short badge, a section
 * heading and three packed ARGB colours, looked up through of(). A null or unknown type gets a
 * shared empty profile whose present() is false, so callers test presence instead of handling
 * null. Fill and border colours vary with an active flag: active raises the fill alpha to 238 and
 * replaces the border with one fixed colour, the same value the currency profiles store as their
 * border.
 */
package net.lorvifen.gameeditor.client;

import java.util.Map;

final class HudComponentVisualProfile {
    /**
     * Returned for a null or unregistered type; its blank type makes present() false and all three
     * of its colours are zero.
     */
    private static final HudComponentVisualProfile EMPTY = new HudComponentVisualProfile("", "", "", "", 0, 0, 0);
    /**
     * Immutable table keyed by the same string each profile stores as its type; Map.ofEntries
     * rejects duplicate keys when the class initialises, so each type appears once.
     */
    private static final Map<String, HudComponentVisualProfile> PROFILES = Map.ofEntries(
            Map.entry("currency_list", new HudComponentVisualProfile("currency_list", "Currency List", "$", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_icon", new HudComponentVisualProfile("currency_icon", "Currency Icon", "I", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_amount", new HudComponentVisualProfile("currency_amount", "Currency Amount", "#", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_delta", new HudComponentVisualProfile("currency_delta", "Currency Delta", "+", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_name", new HudComponentVisualProfile("currency_name", "Currency Name", "N", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_title", new HudComponentVisualProfile("currency_title", "Currency Title", "T", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("player_health", new HudComponentVisualProfile("player_health", "Health", "HP", "PLAYER STATUS", -868608229, -36752, -36752)),
            Map.entry("player_food", new HudComponentVisualProfile("player_food", "Food", "FD", "PLAYER STATUS", -868539118, -19364, -19364)),
            Map.entry("player_armor", new HudComponentVisualProfile("player_armor", "Armor", "AR", "PLAYER STATUS", -870898632, -7489537, -7489537)),
            Map.entry("player_air", new HudComponentVisualProfile("player_air", "Air", "O2", "PLAYER STATUS", -871222469, -8460289, -8460289)),
            Map.entry("player_xp_level", new HudComponentVisualProfile("player_xp_level", "Level", "LV", "PLAYER STATUS", -870501864, -5767312, -5767312)),
            Map.entry("irons_spellbooks_mana", new HudComponentVisualProfile("irons_spellbooks_mana", "Iron's Mana", "MP", "PLAYER STATUS", -869460422, -3577857, -3577857)),
            Map.entry("combat_roll_stamina", new HudComponentVisualProfile("combat_roll_stamina", "Combat Roll Stamina", "ST", "PLAYER STATUS", -871222981, -10954497, -10954497))
    );

    private final String type;
    private final String label;
    private final String badge;
    private final String section;
    private final int fill;
    private final int border;
    private final int accent;

    private HudComponentVisualProfile(String type, String label, String badge, String section, int fill, int border, int accent) {
        this.type = type;
        this.label = label;
        this.badge = badge;
        this.section = section;
        this.fill = fill;
        this.border = border;
        this.accent = accent;
    }

    /**
     * Null is mapped to the empty key, which has no entry, so a null type and an unknown type both
     * fall through to EMPTY.
     */
    static HudComponentVisualProfile of(String type) {
        HudComponentVisualProfile profile = PROFILES.get(type == null ? "" : type);
        return profile == null ? EMPTY : profile;
    }

    /**
     * Among the defined profiles only EMPTY has a blank type, so this tells a registered type
     * apart from a failed lookup.
     */
    boolean present() {
        return !this.type.isBlank();
    }

    String label() {
        return this.label;
    }

    String badge() {
        return this.badge;
    }

    String section() {
        return this.section;
    }

    /**
     * Active state keeps the stored RGB but forces alpha to 238; inactive returns the stored fill
     * with its own alpha.
     */
    int fill(boolean active) {
        return active ? withAlpha(this.fill, 238) : this.fill;
    }

    /**
     * Active state ignores the per-type border and returns one fixed colour.
     */
    int border(boolean active) {
        return active ? -5767312 : this.border;
    }

    int accent() {
        return this.accent;
    }

    /**
     * Clamps alpha to 0..255, shifts it into the top byte and keeps the low 24 RGB bits; alpha 238
     * puts 0xEE in bits 24-31, and 300 would clamp to 255.
     */
    private static int withAlpha(int argb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }
}
