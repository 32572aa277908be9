/*
 * Converts each FactionSettings.TextStyle to a RichTextStyleSupport.Style and back, copying the
 * same seven fields, so faction code can look up, read, replace and shift styles through the
 * shared implementation.
 */
package net.lorvifen.gameeditor.faction;

import com.google.gson.JsonArray;

import java.util.List;

import net.lorvifen.gameeditor.text.RichTextStyleSupport;

/**
 * RichTextStyleSupport for faction description styles: the same rules, on FactionSettings.TextStyle.
 */
public final class FactionTextStyleSupport {
    private FactionTextStyleSupport() {
    }

    /**
     * A null list gives null; otherwise every style is converted, the lookup runs on the converted
     * list, and a null result stays null.
     */
    public static FactionSettings.TextStyle styleAt(List<FactionSettings.TextStyle> styles, int character) {
        if (styles == null) return null;
        return faction(RichTextStyleSupport.styleAt(styles.stream().map(FactionTextStyleSupport::common).toList(), character));
    }

    /**
     * Each style RichTextStyleSupport reads from the JSON for this text length comes back as a
     * faction style.
     */
    public static List<FactionSettings.TextStyle> styles(JsonArray source, int textLength) {
        return RichTextStyleSupport.styles(source, textLength).stream().map(FactionTextStyleSupport::faction).toList();
    }

    public static JsonArray replaceSelection(JsonArray source, int start, int end, FactionSettings.TextStyle style) {
        return RichTextStyleSupport.replaceSelection(source, start, end, common(style));
    }

    /**
     * Passed straight through, since it works on the JSON array and raw texts and no style record
     * is involved.
     */
    public static JsonArray adjustForEdit(JsonArray source, String oldRaw, String newRaw) {
        return RichTextStyleSupport.adjustForEdit(source, oldRaw, newRaw);
    }

    /**
     * Null maps to null in both directions.
     */
    private static RichTextStyleSupport.Style common(FactionSettings.TextStyle style) {
        return style == null ? null : new RichTextStyleSupport.Style(style.start(), style.end(), style.color(),
                style.bold(), style.italic(), style.underline(), style.strikethrough());
    }

    private static FactionSettings.TextStyle faction(RichTextStyleSupport.Style style) {
        return style == null ? null : new FactionSettings.TextStyle(style.start(), style.end(), style.color(),
                style.bold(), style.italic(), style.underline(), style.strikethrough());
    }
}
