/*
 * Checks that a remnant message definition parsed from partial JSON keeps and normalizes the
 * values given, and fills the rest with defaults.
 */
package net.lorvifen.gameeditor.remnant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import org.junit.jupiter.api.Test;

class RemnantMsgDefinitionTest {
    @Test
    void partialJsonReadsTheDefaultsForWhatItLeavesOut() {
        RemnantMsgDefinition definition = RemnantMsgDefinition.from(JsonParser.parseString(
                "{\"message\":\"hello\",\"messageTrigger\":\"ONCE_PER_PLAYER\",\"useConditionMode\":\"OR\",\"gui\":\"frames\\\\note\"}").getAsJsonObject());

        assertEquals("hello", definition.message());
        assertTrue(definition.enabled());
        assertEquals("remnant_msg", definition.id());
        // Backslashes in the gui path become slashes, and '.json' is added.
        assertEquals("frames/note.json", definition.gui());
        assertEquals(TextBoxAlignment.LEFT, definition.messageAlignment());
        // Trigger and condition mode values are stored in lower case.
        assertEquals("once_per_player", definition.messageTrigger());
        assertEquals("or", definition.useConditionMode());
        // With their keys absent, conditions stay off and the action list is empty.
        assertFalse(definition.useConditionsEnabled());
        assertTrue(definition.messageActions().isEmpty());
    }

    @Test
    void sanitizeIdKeepsOnlyLowercaseFileSafeCharacters() {
        // Outer spaces are trimmed and letters lowercased. Other characters outside letters,
        // digits, '_', '.' and '-' become '_', so ' My Note! ' gives 'my_note_'. A blank id falls
        // back to 'remnant_msg'.
        assertEquals("my_note_", RemnantMsgDefinition.sanitizeId(" My Note! "));
        assertEquals("marker_1a.b-c", RemnantMsgDefinition.sanitizeId("marker_1A.b-c"));
        assertEquals("remnant_msg", RemnantMsgDefinition.sanitizeId("  "));
    }
}
