/*
 * Holds the shared screen-GUI layout profile for the npc_shop GUI type, with its default id, file
 * name and storage kind.
 */
package net.lorvifen.gameeditor.layout;

public final class ShopLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
            LayoutSurfaceKind.SCREEN_GUI,
            LayoutDomain.NPC_SHOP, "npc_shop",
            "default_shop_gui", "default_shop_gui.json",
            "gui", "gui");

    private ShopLayoutProfile() {
    }
}
