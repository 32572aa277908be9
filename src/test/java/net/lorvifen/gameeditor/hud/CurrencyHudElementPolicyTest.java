/*
 * Checks that a currency HUD element policy starts from defaults for an empty element and lets
 * keys on the element replace them.
 */
package net.lorvifen.gameeditor.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import org.junit.jupiter.api.Test;

class CurrencyHudElementPolicyTest {
    @Test
    void elementKeysOverrideTheDefaults() {
        CurrencyHudElementPolicy plain = CurrencyHudElementPolicy.from(new JsonObject());
        assertTrue(plain.enabled() && plain.alwaysVisible() && plain.showOnChange() && plain.showInInventory());
        // The defaults turn every flag on and show a change for 80 ticks.
        assertEquals(80, plain.changeTicks());
        CurrencyDefinition gold = CurrencyDefinition.create("gold", "Gold");
        assertEquals("1.2k", plain.formatAmount(gold, 1234));
        // The default compact format gives 1234 as 1.2k and 15000 as 15k.
        assertEquals("15k", plain.formatAmount(gold, 15_000));

        CurrencyHudElementPolicy set = CurrencyHudElementPolicy.from(JsonParser.parseString(
                "{\"alwaysVisible\": false, \"changeTicks\": 5000, \"amountFormat\": \"full\", \"displayFormat\": \"%s G\"}")
                .getAsJsonObject());
        assertFalse(set.alwaysVisible());
        // A change time of 5000 is held down to 1200 ticks.
        assertEquals(1200, set.changeTicks());
        // The 'full' format groups thousands with commas, and the display format puts the amount
        // in place of %s.
        assertEquals("1,234 G", set.formatAmount(gold, 1234));
    }
}
