/*
 * Checks how the currency picker catalog, fed a server index of JSON files, matches a query. An
 * entry without an id takes its file name minus '.json'. A query matches case-insensitively
 * against the id, the file name, or the name the supplied function returns.
 */
package net.lorvifen.gameeditor.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CurrencyPickerCatalogTest {
    @Test
    void filterMatchesIdFileNameOrGivenName() {
        CurrencyPickerCatalog catalog = new CurrencyPickerCatalog();
        catalog.replaceServerIndex("""
                {"files": [
                  {"file": "silver.json", "json": {"id": "silver", "name": "Moon coin"}},
                  {"file": "gold.json", "json": {"name": "Sun coin"}}]}""");
        // An empty query keeps every entry, listed with gold before silver.
        assertEquals(List.of("gold", "silver"), ids(catalog.filter("", CurrencyDefinition::name)));
        assertEquals(List.of("silver"), ids(catalog.filter("MOON", CurrencyDefinition::name)));
        assertEquals(List.of("gold"), ids(catalog.filter("gold.json", CurrencyDefinition::name)));
        // 'or' appears in neither id nor file name, so only the supplied name 'Oro' makes gold
        // match.
        assertEquals(List.of("gold"), ids(catalog.filter("or", definition -> definition.id().equals("gold") ? "Oro" : "")));
    }

    private static List<String> ids(List<CurrencyDefinition> definitions) {
        return definitions.stream().map(CurrencyDefinition::id).toList();
    }
}
