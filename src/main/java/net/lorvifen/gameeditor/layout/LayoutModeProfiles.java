/*
 * Registry of layout mode profiles. Built-in constants come first, then profiles from
 * GuiTypeRegistry descriptors, and a generated screen profile covers any other type. forGuiType
 * resolves one type name in that order, and values lists the built-ins plus registered types whose
 * ids do not repeat a built-in.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;

public final class LayoutModeProfiles {
    public static final LayoutModeProfile DIALOGUE = DialogueLayoutProfile.PROFILE;
    public static final LayoutModeProfile NPC_SHOP = ShopLayoutProfile.PROFILE;
    public static final LayoutModeProfile REMNANT_MSG = RemnantMsgLayoutProfile.PROFILE;
    public static final LayoutModeProfile CURRENCY_HUD = CurrencyHudLayoutProfile.PROFILE;
    public static final LayoutModeProfile PLAYER_STATUS = new LayoutModeProfile(LayoutSurfaceKind.HUD_OVERLAY, LayoutDomain.PLAYER_STATUS, "player_status", "player_status_hud", "player_status_hud.json", "player_status_hud", "hud/player_status");
    public static final LayoutModeProfile CUSTOM_HUD = new LayoutModeProfile(LayoutSurfaceKind.HUD_OVERLAY, LayoutDomain.CUSTOM_HUD, "custom_hud", "custom_hud_layout", "custom_hud_layout.json", "custom_hud_layout", "hud/custom");
    public static final LayoutModeProfile GENERIC = new LayoutModeProfile(LayoutSurfaceKind.SCREEN_GUI, LayoutDomain.GENERIC, "generic", "generic_layout", "generic_layout.json", "gui", "gui");
    private static final List<LayoutModeProfile> VALUES = List.of(DIALOGUE, NPC_SHOP, REMNANT_MSG, CURRENCY_HUD, PLAYER_STATUS, CUSTOM_HUD, GENERIC);

    private LayoutModeProfiles() {}

    public static LayoutModeProfile forGuiType(String value) {
        // The name is normalised before matching, so the switch sees only the normalised form.
        // Built-in names win even if the registry holds a descriptor with the same id.
        String guiType = LayoutDomain.normalizeGuiType(value);
        return switch (guiType) {
            case "dialogue" -> DIALOGUE;
            case "npc_shop" -> NPC_SHOP;
            case "remnant_msg" -> REMNANT_MSG;
            case "currency_hud" -> CURRENCY_HUD;
            case "player_status" -> PLAYER_STATUS;
            case "custom_hud" -> CUSTOM_HUD;
            case "generic" -> GENERIC;
            default -> GuiTypeRegistry.get(guiType).map(GuiTypeDescriptor::layoutProfile).orElseGet(() -> extensionProfile(guiType));
        };
    }

    public static List<LayoutModeProfile> values() {
        // Built-ins keep their fixed order. Registered descriptors are added after them, and only
        // when no listed profile already has that gui type.
        List<LayoutModeProfile> profiles = new ArrayList<>(VALUES);
        for (GuiTypeDescriptor descriptor : GuiTypeRegistry.all()) {
            if (profiles.stream().noneMatch(profile -> profile.guiType().equals(descriptor.id()))) {
                profiles.add(descriptor.layoutProfile());
            }
        }
        // The returned list is an unmodifiable copy, so callers cannot change the registry through
        // it.
        return List.copyOf(profiles);
    }

    // Fallback for gui types that are neither built in nor registered.
    private static LayoutModeProfile extensionProfile(String guiType) {
        // Colons are replaced so the id can be used as a file name: "mymod:quest" gives id
        // "mymod_quest" and file "mymod_quest.json", while the gui type keeps the colon.
        String safeId = guiType.replace(':', '_');
        return new LayoutModeProfile(LayoutSurfaceKind.SCREEN_GUI, LayoutDomain.GENERIC, guiType, safeId, safeId + ".json", "gui", "gui");
    }
}
