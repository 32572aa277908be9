/*
 * Reduces a free-form view setting to one of two values: only "2d", after trimming and
 * lowercasing, selects the flat icon, and null, blank or any other text falls back to "3d".
 */
package net.lorvifen.gameeditor.item;

import java.util.List;
import java.util.Locale;

public final class TooltipItemModelView {
    public static final String ICON_2D = "2d";
    public static final String EQUIPPED_3D = "3d";
    public static final List<String> VALUES = List.of(EQUIPPED_3D, ICON_2D);

    private TooltipItemModelView() {
    }

    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return ICON_2D.equals(clean) ? ICON_2D : EQUIPPED_3D;
    }
}
