/*
 * Checks how a HUD definition reads its mode, the vanilla slot it replaces and its element types
 * from JSON, and what unknown values fall back to.
 */
package net.lorvifen.gameeditor.hudmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class HudDefinitionParsingTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void replacementDefinitionNamesItsVanillaSlot() {
        // The slot name is trimmed before lookup, so ' food ' names the food slot.
        HudDefinition definition = HudDefinition.from(json("{\"mode\": \"vanilla-replacement\", \"replaceVanilla\": \" food \"}"));
        assertEquals(HudMode.VANILLA_REPLACEMENT, definition.mode());
        assertTrue(definition.replaces(VanillaHudSlot.FOOD));
    }

    @Test
    void unknownModeSlotAndTypeFallBack() {
        HudDefinition definition = HudDefinition.from(json(
                "{\"mode\": \"sideways\", \"replaceVanilla\": \"mana\", \"elements\": [{\"type\": \"widget\"}]}"));
        // Unknown values fall back: the mode to custom overlay, the replaced slot to null, and an
        // element type to group.
        assertEquals(HudMode.CUSTOM_OVERLAY, definition.mode());
        assertNull(definition.replaceVanilla());
        assertEquals(HudElementType.GROUP, definition.elements().get(0).type());
    }
}
