/*
 * Delegates preview work to RemnantMsgRenderHelper: parsing a GUI from JSON, or wrapping a message
 * into fallback lines.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

public final class RemnantMsgPreviewRenderer {
    private RemnantMsgPreviewRenderer() {
    }

    public static RemnantMsgRenderHelper.RuntimeGui parsePreviewGui(String guiJson) {
        return RemnantMsgRenderHelper.RuntimeGui.fromJson(guiJson);
    }

    public static List<String> fallbackPreviewLines(String message, int maxChars) {
        // Clamps the width to at least 1, so zero or negative maxChars wraps at one character.
        return RemnantMsgRenderHelper.wrapChars(message, Math.max(1, maxChars));
    }
}
