package net.lorvifen.gameeditor.layout;

/**
 * Shared rules for editor controls. A find action is a label carrying a marker before its
 * description: it is drawn as a 24 px magnifier button and its description is shown as help.
 */
public final class EditorControlStyle {
    private static final String FIND_MARKER = "\ud83d\udd0d";
    /** Width of a find button, which shows only its icon. */
    private static final int FIND_WIDTH = 24;

    private EditorControlStyle() {
    }

    /** The find label for a description; a null description counts as empty. */
    public static String findLabel(String description) {
        return FIND_MARKER + (description == null ? "" : description);
    }

    public static boolean isFind(String label) {
        return label != null && label.startsWith(FIND_MARKER);
    }

    /** The description held by a find label; any other label is its own description, null is "". */
    public static String description(String label) {
        if (label == null) return "";
        return isFind(label) ? label.substring(FIND_MARKER.length()) : label;
    }

    /** Find buttons are always 24 px wide; other labels keep the width asked for. */
    public static int actionWidth(String label, int width) {
        return isFind(label) ? FIND_WIDTH : width;
    }

    /**
     * Draws argb over an opaque base and returns the opaque result. For example, 50% white
     * (0x80FFFFFF) over black gives 0xFF808080.
     */
    public static int composite(int argb, int base) {
        int alpha = argb >>> 24;
        int red = blend(argb >> 16 & 0xFF, base >> 16 & 0xFF, alpha);
        int green = blend(argb >> 8 & 0xFF, base >> 8 & 0xFF, alpha);
        int blue = blend(argb & 0xFF, base & 0xFF, alpha);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int blend(int top, int bottom, int alpha) {
        return (top * alpha + bottom * (255 - alpha) + 127) / 255;
    }
}
