/*
 * Checks that shop currency specs written onto an item or a shop root parse back with the same
 * mode, kind and currency.
 */
package net.lorvifen.gameeditor.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

class ShopCurrencySpecSystemTest {
    @Test
    void currencySystemAndNumismaticsItemsRoundTrip() {
        JsonObject item = new JsonObject();
        assertTrue(ShopCurrencySpec.writeItem(item, ShopCurrencySpec.Mode.CURRENCY_SYSTEM, "", "coins"));
        ShopCurrencySpec system = ShopCurrencySpec.parseItem(item);
        assertEquals(ShopCurrencySpec.Mode.CURRENCY_SYSTEM, system.mode());
        assertEquals(ShopCurrencySpec.Kind.CURRENCY, system.kind());
        assertEquals("coins", system.currencyId());
        // Currency system mode with no currency id is refused, and writeItem returns false.
        assertFalse(ShopCurrencySpec.writeItem(new JsonObject(), ShopCurrencySpec.Mode.CURRENCY_SYSTEM, "", ""));

        JsonObject root = new JsonObject();
        // Numismatics needs no currency id and reads back as valid and explicitly set.
        assertTrue(ShopCurrencySpec.writeRoot(root, ShopCurrencySpec.Mode.NUMISMATICS, "", ""));
        ShopCurrencySpec numismatics = ShopCurrencySpec.parseRoot(root);
        assertEquals(ShopCurrencySpec.Kind.NUMISMATICS, numismatics.kind());
        assertTrue(numismatics.valid() && numismatics.explicit());
    }
}
