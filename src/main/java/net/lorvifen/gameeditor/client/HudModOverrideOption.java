/*
 * Lists two toggleable mod HUD overlays, and reads or flips their hide flags on an immutable
 * ModOverrides value. Null overrides fall back to defaults, and a null or unknown id is treated as
 * the empty string, so visible() returns true and toggle() returns the input unchanged, or
 * defaults when the input is null.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.layout.HudComposition;

final class HudModOverrideOption {
    /**
     * These strings serve as both option ids and switch labels, so they must stay compile-time
     * constants.
     */
    static final String IRONS = "hideIronsSpellbooksMana";
    static final String COMBAT_ROLL = "hideCombatRollHud";

    static final List<Option> OPTIONS = List.of(
            new Option(IRONS, "lorvifen.hud_maker.hud.source.irons_mana", "Iron's Mana", "MP"),
            new Option(COMBAT_ROLL, "lorvifen.hud_maker.hud.source.combat_roll", "Combat Roll Stamina", "ST")
    );

    private HudModOverrideOption() {}

    static boolean visible(HudComposition.ModOverrides overrides, String id) {
        HudComposition.ModOverrides safe = overrides == null ? HudComposition.ModOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case IRONS -> !safe.hideIronsSpellbooksMana();
            case COMBAT_ROLL -> !safe.hideCombatRollHud();
            default -> true;
        };
    }

    /**
     * Builds a new ModOverrides with only the matching flag inverted; toggling the same id twice
     * restores the original flags.
     */
    static HudComposition.ModOverrides toggle(HudComposition.ModOverrides overrides, String id) {
        HudComposition.ModOverrides safe = overrides == null ? HudComposition.ModOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case IRONS -> new HudComposition.ModOverrides(!safe.hideIronsSpellbooksMana(), safe.hideCombatRollHud());
            case COMBAT_ROLL -> new HudComposition.ModOverrides(safe.hideIronsSpellbooksMana(), !safe.hideCombatRollHud());
            default -> safe;
        };
    }

    /**
     * fallbackLabel and badge match the label and badge that HudComponentVisualProfile holds for
     * the corresponding component types.
     */
    record Option(String id, String labelKey, String fallbackLabel, String badge) {}
}
