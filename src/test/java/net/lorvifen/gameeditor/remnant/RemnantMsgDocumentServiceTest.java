/*
 * Checks that older message keys are written under their current names, and that building the
 * modern root leaves its source object unchanged.
 */
package net.lorvifen.gameeditor.remnant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class RemnantMsgDocumentServiceTest {
    @Test
    void writtenMessageCarriesLegacyKeysUnderTheirCurrentNames() {
        JsonObject legacy = JsonParser.parseString("{\"text\":\"old note\",\"trigger\":\"once_per_player\","
                + "\"conditionsEnabled\":true,\"conditions\":[{\"type\":\"tag\",\"key\":\"seen\",\"op\":\"has\"}]}").getAsJsonObject();

        // text, trigger, conditionsEnabled and conditions move to their message-prefixed names,
        // and the file name 'Intro.json' gives the id 'intro'.
        JsonObject written = JsonParser.parseString(RemnantMsgJsonMapper.writeMessage(legacy, "Intro.json")).getAsJsonObject();

        assertEquals("old note", written.get("message").getAsString());
        assertEquals("once_per_player", written.get("messageTrigger").getAsString());
        assertTrue(written.get("messageConditionsEnabled").getAsBoolean());
        assertEquals(1, written.getAsJsonArray("messageConditions").size());
        assertEquals("intro", written.get("id").getAsString());
        // The old keys are removed, not kept alongside the new ones.
        assertFalse(written.has("text") || written.has("trigger") || written.has("conditions") || written.has("conditionsEnabled"));
    }

    @Test
    void currentKeyWinsOverItsLegacyKeyAndTheSourceStaysUntouched() {
        JsonObject source = JsonParser.parseString("{\"text\":\"old\",\"message\":\"new\"}").getAsJsonObject();

        // When both keys exist the current one wins, and with an empty file name no id is added.
        JsonObject modern = RemnantMsgDocumentService.modernMessageRoot(source, "");

        assertEquals("new", modern.get("message").getAsString());
        assertFalse(modern.has("id"));
        // The source still holds its old text key afterward, so the modern root is built on a
        // separate object.
        assertEquals("{\"text\":\"old\",\"message\":\"new\"}", source.toString());
    }
}
