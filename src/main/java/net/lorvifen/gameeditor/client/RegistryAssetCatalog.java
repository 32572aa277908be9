/*
 * Provides searchable, paged lists of model-icon choices built from the item and block registries,
 * plus two fixed choices, a default icon and hidden. For each Type, registry ids are gathered once
 * into a sorted list, and resolveCached turns single ids into Entry records, memoized per type.
 * Paging and indexOf work on the id list, so a page only resolves the ids it shows. A search
 * matches the lower-cased id, or the search text of entries already resolved. The static helpers
 * displayNameFor and previewStack look ids up without touching any cache.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

final class RegistryAssetCatalog {
    /**
     * Stored ids are matched case-insensitively after trimming; null or unknown strings fall back
     * to DEFAULT.
     */
    enum Type {
        DEFAULT("default"),
        ITEM("item"),
        BLOCK("block"),
        HIDDEN("hidden");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }

        static Type fromId(String raw) {
            if (raw != null) {
                String clean = raw.trim().toLowerCase(Locale.ROOT);
                for (Type type : values()) {
                    if (type.id.equals(clean)) {
                        return type;
                    }
                }
            }
            return DEFAULT;
        }
    }

    /**
     * searchText is the lower-cased "displayName id" string used for substring search.
     */
    record Entry(Type type, String id, String displayName, String searchText) {
    }

    /**
     * total counts every id matching the query, not just this page; entries are copied immutably,
     * and null becomes empty.
     */
    record Page(List<Entry> entries, int total) {
        Page {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    /**
     * Nothing here clears these three caches, so a catalog keeps reflecting the registries as they
     * were when each type was first used.
     */
    private final Map<Type, List<Entry>> entriesByType = new EnumMap<>(Type.class);
    private final Map<Type, Map<String, Entry>> entriesById = new EnumMap<>(Type.class);
    private final Map<Type, List<String>> idsByType = new EnumMap<>(Type.class);

    List<Entry> entries(Type type) {
        Type safeType = type == null ? Type.DEFAULT : type;
        return entriesByType.computeIfAbsent(safeType, this::buildEntries);
    }

    /**
     * Unresolvable ids fall back to the trimmed raw id.
     */
    String displayName(Type type, String rawId) {
        Type safeType = type == null ? Type.DEFAULT : type;
        Entry entry = resolveCached(safeType, rawId);
        return entry == null ? cleanId(rawId) : entry.displayName();
    }

    /**
     * Offset is floored at 0 and limit clamped to 1..20: with 45 matching ids, offset 40 and limit
     * 50 give ids 40..44, so five entries and total 45. An offset past the end gives an empty
     * page.
     */
    Page page(Type type, String rawQuery, int offset, int limit) {
        Type safeType = type == null ? Type.DEFAULT : type;
        List<String> ids = filteredIds(safeType, rawQuery);
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(20, limit));
        int start = Math.min(ids.size(), safeOffset);
        int end = Math.min(ids.size(), start + safeLimit);
        List<Entry> entries = new ArrayList<>(end - start);
        for (int index = start; index < end; index++) {
            Entry entry = resolveCached(safeType, ids.get(index));
            // Ids that fail to resolve are skipped, so a page can be shorter than its slice while
            // total still counts them.
            if (entry != null) {
                entries.add(entry);
            }
        }
        return new Page(entries, ids.size());
    }

    /**
     * A blank id gives 0, which is where the single empty id of DEFAULT and HIDDEN sits; an id
     * outside the filtered list gives -1.
     */
    int indexOf(Type type, String rawQuery, String rawId) {
        String target = cleanId(rawId);
        if (target.isBlank()) {
            return 0;
        }
        return filteredIds(type == null ? Type.DEFAULT : type, rawQuery).indexOf(target);
    }

    /**
     * Unlike page, this resolves every entry of the type and matches on searchText only; a blank
     * query returns the cached list itself.
     */
    List<Entry> filtered(Type type, String rawQuery) {
        List<Entry> source = entries(type);
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return source;
        }
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : source) {
            if (entry.searchText().contains(query)) {
                matches.add(entry);
            }
        }
        return List.copyOf(matches);
    }

    /**
     * Resolves afresh on each call; no cache is read or filled.
     */
    static String displayNameFor(String rawType, String rawId) {
        Type type = Type.fromId(rawType);
        if (type == Type.HIDDEN) {
            return hiddenName();
        }
        if (type == Type.DEFAULT) {
            return LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.remnant.model.default", "Default icon");
        }
        Entry entry = resolve(type, rawId);
        return entry == null ? cleanId(rawId) : entry.displayName();
    }

    /**
     * Ids that cannot be parsed or are not registered give EMPTY; every type other than ITEM is
     * looked up as a block.
     */
    static ItemStack previewStack(Entry entry) {
        if (entry == null || entry.type() == Type.DEFAULT || entry.type() == Type.HIDDEN) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(entry.id());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        try {
            if (entry.type() == Type.ITEM) {
                Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
                return item == null ? ItemStack.EMPTY : new ItemStack(item);
            }
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
            return block == null ? ItemStack.EMPTY : new ItemStack(block);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private List<Entry> buildEntries(Type type) {
        List<Entry> result = new ArrayList<>();
        for (String id : ids(type)) {
            Entry entry = resolveCached(type, id);
            if (entry != null) {
                result.add(entry);
            }
        }
        return List.copyOf(result);
    }

    private List<String> filteredIds(Type type, String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return ids(type);
        }
        Map<String, Entry> resolved = entriesById.getOrDefault(type, Map.of());
        // An id matches on its own text, or on its display name, but the name only counts once
        // that id has been resolved into the cache.
        return ids(type).stream().filter(id -> {
            if (id.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
            Entry entry = resolved.get(id);
            return entry != null && entry.searchText().contains(query);
        }).toList();
    }

    private List<String> ids(Type type) {
        return idsByType.computeIfAbsent(type, this::buildIds);
    }

    private List<String> buildIds(Type type) {
        // DEFAULT and HIDDEN each hold one empty id, so they list exactly one entry.
        if (type == Type.DEFAULT || type == Type.HIDDEN) {
            return List.of("");
        }
        List<String> ids = new ArrayList<>();
        try {
            Iterable<Identifier> keys = type == Type.ITEM
                ? BuiltInRegistries.ITEM.keySet()
                : BuiltInRegistries.BLOCK.keySet();
            for (Identifier id : keys) {
                // Air is left out here and is also rejected by resolve.
                if (id != null && !"minecraft:air".equals(id.toString())) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(ids);
    }

    private Entry resolveCached(Type type, String rawId) {
        String id = cleanId(rawId);
        Map<String, Entry> cache = entriesById.computeIfAbsent(type, ignored -> new LinkedHashMap<>());
        // Only non-null entries are stored, so ids that fail to resolve are looked up again on
        // every call.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        Entry entry;
        // For HIDDEN and DEFAULT the id is ignored, and the entry's id is empty.
        if (type == Type.HIDDEN) {
            entry = entry(type, "", hiddenName());
        } else if (type == Type.DEFAULT) {
            String name = LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.remnant.model.default", "Default icon");
            entry = entry(type, "", name);
        } else {
            entry = resolve(type, id);
        }
        if (entry != null) {
            cache.put(id, entry);
        }
        return entry;
    }

    /**
     * Returns null for air, unparseable or unregistered ids, types other than ITEM and BLOCK, and
     * any runtime error.
     */
    private static Entry resolve(Type type, String rawId) {
        String clean = cleanId(rawId);
        Identifier id = Identifier.tryParse(clean);
        if (id == null || "minecraft:air".equals(id.toString())) {
            return null;
        }
        try {
            if (type == Type.ITEM) {
                Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
                if (item == null) {
                    return null;
                }
                ItemStack stack = new ItemStack(item);
                return entry(type, id.toString(), ItemDisplayNameResolver.displayName(stack, id.toString()));
            }
            if (type != Type.BLOCK) {
                return null;
            }
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
            if (block == null) {
                return null;
            }
            // A failing getName leaves the name empty, which triggers the item-name fallback
            // below.
            String name = "";
            try {
                name = block.getName().getString();
            } catch (RuntimeException ignored) {
            }
            // Fall back to the block's item name when the block has none.
            if (name.isBlank()) {
                name = ItemDisplayNameResolver.displayName(new ItemStack(block), id.toString());
            }
            return entry(type, id.toString(), name);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String hiddenName() {
        return LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.remnant.model.hidden", "Hidden");
    }

    private static Entry entry(Type type, String id, String displayName) {
        String cleanId = cleanId(id);
        // A blank name falls back to the id; for example, entry(BLOCK, " minecraft:stone ",
        // "Stone") yields id "minecraft:stone", name "Stone" and searchText "stone
        // minecraft:stone".
        String cleanName = displayName == null || displayName.isBlank() ? cleanId : displayName.trim();
        return new Entry(type, cleanId, cleanName, (cleanName + " " + cleanId).toLowerCase(Locale.ROOT));
    }

    private static String cleanId(String raw) {
        return raw == null ? "" : raw.trim();
    }
}
