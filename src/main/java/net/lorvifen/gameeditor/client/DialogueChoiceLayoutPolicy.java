package net.lorvifen.gameeditor.client;

import java.util.function.ToIntFunction;

/** Layout rules for dialogue choices at runtime. */
final class DialogueChoiceLayoutPolicy {
    private static final int MIN_WIDTH = 18;

    private DialogueChoiceLayoutPolicy() {
    }

    /**
     * The width a choice button takes when it sizes to its label: its widest line plus the inset,
     * at least 18 and at most the available width.
     */
    static int naturalWidth(String label, int availableWidth, int insetX, ToIntFunction<String> measure) {
        int widest = 0;
        for (String line : (label == null ? "" : label.trim()).split("\\R", -1)) {
            widest = Math.max(widest, measure.applyAsInt(line.trim()));
        }
        return Math.max(MIN_WIDTH, Math.min(Math.max(MIN_WIDTH, availableWidth), widest + insetX));
    }

    /**
     * Whether an element's own image is drawn as its background. The choice container's image
     * is the choice button art; with the sprite style the buttons draw that art themselves, so the
     * container does not repeat it.
     */
    static boolean shouldRenderContainerAsset(boolean spriteStyle, String elementType) {
        return !spriteStyle || !"choice".equals(elementType);
    }
}
