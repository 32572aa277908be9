/*
 * Finds the rich-text styles for a shop item's description and draws that description wrapped.
 * styles takes the item's descriptionStyles array and fits it to the resolved text, using as the
 * source the first non-blank field among description, text and descriptionKey. draw wraps the
 * resolved string to the given width with those styles and draws at most maxLines lines, 10 pixels
 * apart.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ShopDescriptionText {
    static List<RichTextStyleSupport.Style> styles(JsonObject item, String resolved) {
        // There are no styles when the item is missing or descriptionStyles is absent or not an
        // array.
        if (item == null || !item.has("descriptionStyles") || !item.get("descriptionStyles").isJsonArray()) {
            return List.of();
        }
        String source = ShopDocument.string(item, "description", "");
        if (source.isBlank()) {
            source = ShopDocument.string(item, "text", "");
        }
        if (source.isBlank()) {
            source = ShopDocument.string(item, "descriptionKey", "");
        }
        // Both lengths are passed, together with a flag that is true when the resolved text
        // differs from the source, for example after a key has been translated.
        return RichTextStyleSupport.resolvedStyles(item.getAsJsonArray("descriptionStyles"), source.length(), resolved.length(), !source.equals(resolved));
    }

    static void draw(GuiGraphicsExtractor g, Font font, JsonObject item, String resolved, int x, int y, int width, int maxLines, int color) {
        List<RichTextStyleSupport.Style> styles = styles(item, resolved);
        int line = 0;
        for (RichTextDrawSupport.LineRange range : RichTextDrawSupport.wrapRanges(font, resolved, styles, width)) {
            // Stops once maxLines lines are drawn, so a maxLines of 0 draws nothing.
            if (line >= maxLines) {
                break;
            }
            RichTextDrawSupport.drawRange(g, font, resolved, styles, range.start(), range.end(), x, y + 10 * line++, color);
        }
    }

    private ShopDescriptionText() {
    }
}
