/*
 * Lists the vanilla HUD elements the editor can hide, and reads or flips the matching flag in a
 * HudComposition.VanillaOverrides record. Each Option id is also a case label in hidden and
 * toggle, so the list and the two switches must stay in step. An id missing from a switch reads as
 * visible and toggles to no change. Both methods treat null overrides as
 * VanillaOverrides.defaults() and a null id as an unknown id.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.layout.HudComposition;

final class HudVanillaOverrideOption {
    /**
     * Entries keep this order in the list. Each one pairs a flag id with a display label, a short
     * badge and a packed int color.
     */
    static final List<Option> OPTIONS = List.of(
            new Option("hideHealth", "Health", "HP", 0xFFFF7070),
            new Option("hideArmor", "Armor", "AR", 0xFF8DB7FF),
            new Option("hideFood", "Food", "FD", 0xFFFFB45C),
            new Option("hideAir", "Air", "O2", 0xFF7EE7FF),
            new Option("hideExperienceBar", "XP Bar", "XP", 0xFFA7FF70),
            new Option("hideExperienceLevel", "Level", "LV", 0xFFA7FF70),
            new Option("hideHotbar", "Hotbar", "HB", 0xFFD8DDE8),
            new Option("hideCrosshair", "Crosshair", "+", 0xFFD8DDE8),
            new Option("hideBossBar", "Bossbar", "BB", 0xFFFF70C8)
    );

    private HudVanillaOverrideOption() {
    }

    static boolean visible(HudComposition.VanillaOverrides overrides, String id) {
        return !hidden(overrides, id);
    }

    /**
     * Ids are compared exactly, with no trimming or case folding, so "HideHealth" falls to the
     * default branch and reports false.
     */
    static boolean hidden(HudComposition.VanillaOverrides overrides, String id) {
        HudComposition.VanillaOverrides o = overrides == null ? HudComposition.VanillaOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case "hideHealth" -> o.hideHealth();
            case "hideArmor" -> o.hideArmor();
            case "hideFood" -> o.hideFood();
            case "hideAir" -> o.hideAir();
            case "hideExperienceBar" -> o.hideExperienceBar();
            case "hideExperienceLevel" -> o.hideExperienceLevel();
            case "hideHotbar" -> o.hideHotbar();
            case "hideCrosshair" -> o.hideCrosshair();
            case "hideBossBar" -> o.hideBossBar();
            default -> false;
        };
    }

    /**
     * The record is never changed in place. Each case builds a new VanillaOverrides with every
     * flag copied from o and only the named one negated, keeping the same argument positions as
     * the other cases. For example, toggling "hideAir" on a record with all flags false yields one
     * where only hideAir is true, and toggling it again restores the original values. An unknown
     * id returns o itself, which is the defaults record when overrides was null.
     */
    static HudComposition.VanillaOverrides toggle(HudComposition.VanillaOverrides overrides, String id) {
        HudComposition.VanillaOverrides o = overrides == null ? HudComposition.VanillaOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case "hideHealth" -> new HudComposition.VanillaOverrides(!o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideArmor" -> new HudComposition.VanillaOverrides(o.hideHealth(), !o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideFood" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), !o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideAir" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), !o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideExperienceBar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), !o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideExperienceLevel" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), !o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideHotbar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), !o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideCrosshair" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), !o.hideCrosshair(), o.hideBossBar());
            case "hideBossBar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), !o.hideBossBar());
            default -> o;
        };
    }

    /**
     * One selectable entry. Its id must match a case label in hidden and toggle for those methods
     * to act on it.
     */
    record Option(String id, String label, String badge, int color) {
    }
}
