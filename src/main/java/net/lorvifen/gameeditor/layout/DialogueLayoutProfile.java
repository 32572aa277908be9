/*
 * Holds the fixed LayoutModeProfile that describes the dialogue screen GUI surface in the dialogue
 * domain.
 */
package net.lorvifen.gameeditor.layout;

/** Dialogue screen surface. */
public final class DialogueLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
        LayoutSurfaceKind.SCREEN_GUI, LayoutDomain.DIALOGUE,
        "dialogue", "default_dialogue_gui", "default_dialogue_gui.json",
        "gui", "gui");

    private DialogueLayoutProfile() {}
}
