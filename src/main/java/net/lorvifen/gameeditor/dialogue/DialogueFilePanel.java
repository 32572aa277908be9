/*
 * Trims a file flyout mode and maps null to the empty string, the same value closeFlyouts stores.
 */
package net.lorvifen.gameeditor.dialogue;

public final class DialogueFilePanel {

    private DialogueFilePanel() {
    }

    public static String cleanFlyoutMode(String mode) {
        return mode == null ? "" : mode.trim();
    }
}
