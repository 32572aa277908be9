/*
 * Replaces a button's play or stop glyph label with the matching translated play or stop message;
 * any other label leaves the button unchanged.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.client.gui.components.Button;

final class EditorSoundPreviewUi {
    static final String PLAY = "\u25B6";
    static final String STOP = "\u25A0";

    private EditorSoundPreviewUi() {
    }

    static void narrate(Button button, String label) {
        // A null label falls through too, since equals on a constant string returns false for
        // null.
        if (PLAY.equals(label) || STOP.equals(label)) {
            button.setMessage(LorvifenGameEditorText.translatable(PLAY.equals(label)
                    ? "lorvifen.teleporter_editor.sound.play"
                    : "lorvifen.teleporter_editor.sound.stop"));
        }
    }
}
