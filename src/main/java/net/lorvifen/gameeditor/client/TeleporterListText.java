/*
 * Sizes and draws the two-part text of a teleporter list row, a name followed by a detail, each
 * wrapped to the given width. height() and draw() both break text through lines(), so the measured
 * height matches what draw() paints at 12 px per wrapped line.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared row sizing and rendering for teleporter lists whose details may wrap. */
final class TeleporterListText {
    private TeleporterListText() {
    }

    static int height(Font font, String name, String detail, int width, int minimumHeight) {
        int textLines = lines(font, name, width).size() + lines(font, detail, width).size();
        // 14 px padding plus 12 px per line, counting at least one line and never below the
        // minimum; a one-line name with a two-line detail gives 14 + 36 = 50.
        return Math.max(minimumHeight, 14 + Math.max(1, textLines) * 12);
    }

    static void draw(
        GuiGraphicsExtractor graphics,
        Font font,
        String name,
        String detail,
        int x,
        int y,
        int width,
        int nameColor,
        int detailColor
    ) {
        // The name lines come first and the detail lines follow; y moves 12 px per line, so a
        // blank text takes no space.
        String[] texts = {name, detail};
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i];
            int color = i == 0 ? nameColor : detailColor;
            for (RichTextDrawSupport.LineRange range : lines(font, text, width)) {
                RichTextDrawSupport.drawRange(
                    graphics,
                    font,
                    text,
                    List.of(),
                    range.start(),
                    range.end(),
                    x,
                    y,
                    color
                );
                y += 12;
            }
        }
    }

    private static List<RichTextDrawSupport.LineRange> lines(Font font, String text, int width) {
        // Null or blank text yields no lines, and the width passed to wrapping is at least 1.
        return text == null || text.isBlank()
            ? List.of()
            : RichTextDrawSupport.wrapRanges(font, text, List.of(), Math.max(1, width));
    }
}
