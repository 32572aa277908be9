/*
 * Checks that adjusting a style list for a text edit trims a style range cut by a deletion. A bold
 * range from 1 to 4 over "abcdef" becomes the range 1 to 2 once "cde" is removed.
 */
package net.lorvifen.gameeditor.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

class RichTextStyleSupportTest {
    @Test
    void deletionEndingInsideAStyleKeepsTheStyledPrefix() {
        JsonArray styles = new JsonArray();
        styles.add(new RichTextStyleSupport.Style(1, 4, "#FF0000", true, false, false, false).toJson());
        // "bcd" is bold; deleting "cde" from "abcdef" leaves "abf" with "b" still bold.
        JsonArray adjusted = RichTextStyleSupport.adjustForEdit(styles, "abcdef", "abf");
        assertEquals(1, adjusted.size());
        assertEquals(1, adjusted.get(0).getAsJsonObject().get("start").getAsInt());
        // The end falls from 4 to 2: index 2 is where the deleted span began, and only "b" at
        // index 1 is left inside the range.
        assertEquals(2, adjusted.get(0).getAsJsonObject().get("end").getAsInt());
    }
}
