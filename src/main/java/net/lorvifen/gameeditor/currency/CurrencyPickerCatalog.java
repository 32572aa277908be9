package net.lorvifen.gameeditor.currency;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The currencies a picker can offer, taken from the server's currency index and searched by id,
 * file name and display name.
 */
public final class CurrencyPickerCatalog {
    private List<Entry> entries = List.of();

    /** Replaces the whole catalog; unreadable index text leaves it empty. */
    public void replaceServerIndex(String json) {
        List<Entry> next = new ArrayList<>();
        for (CurrencyDefinitionService.Entry entry : CurrencyDefinitionService.parseServerIndex(json)) {
            CurrencyDefinition definition = CurrencyDefinition.fromJson(entry.root().toString());
            if (definition == null) continue;
            // An index entry without an id in its JSON is known by its file name.
            if (definition.id().isBlank()) definition.root().addProperty("id", entry.id());
            next.add(new Entry(entry.fileName(), definition));
        }
        entries = List.copyOf(next);
    }

    /**
     * A blank query returns every currency in index order (by id, then file name). Otherwise the
     * query must appear, ignoring case, in the id, the file name or the name given by {@code name}.
     */
    public List<CurrencyDefinition> filter(String query, Function<CurrencyDefinition, String> name) {
        String clean = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        List<CurrencyDefinition> out = new ArrayList<>();
        for (Entry entry : entries) {
            CurrencyDefinition definition = entry.definition();
            String display = name == null ? definition.name() : name.apply(definition);
            String searchable = definition.id() + " " + entry.fileName() + " " + (display == null ? "" : display);
            if (clean.isBlank() || searchable.toLowerCase(Locale.ROOT).contains(clean)) out.add(definition);
        }
        return out;
    }

    private record Entry(String fileName, CurrencyDefinition definition) {
    }
}
