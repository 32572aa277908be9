/*
 * Holds the shared screen-GUI layout profile for the remnant_msg GUI type, with its default id,
 * file name and storage kind.
 */
package net.lorvifen.gameeditor.layout;

public final class RemnantMsgLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
            LayoutSurfaceKind.SCREEN_GUI,
            LayoutDomain.REMNANT_MSG, "remnant_msg",
            "default_remnant_msg_gui", "default_remnant_msg_gui.json",
            "gui", "gui");

    private RemnantMsgLayoutProfile() {
    }
}
