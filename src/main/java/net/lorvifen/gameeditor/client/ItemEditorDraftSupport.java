package net.lorvifen.gameeditor.client;

/** Checks typed item editor numbers before they are written into the draft. */
final class ItemEditorDraftSupport {
    private ItemEditorDraftSupport() {
    }

    /** Whole numbers from minimum to maximum, both included; surrounding spaces are ignored. */
    static boolean integer(String text, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(text == null ? "" : text.trim());
            return value >= minimum && value <= maximum;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** Any finite number; NaN, infinity, blank and non-numeric text are refused. */
    static boolean decimal(String text) {
        try {
            return Double.isFinite(Double.parseDouble(text == null ? "" : text.trim()));
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
