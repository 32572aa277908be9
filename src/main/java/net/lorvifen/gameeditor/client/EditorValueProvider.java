/*
 * Builds the value lists and display names that editor fields offer, such as registry ids for
 * items, attributes, entity types, sounds and advancements, shop, GUI and teleporter file names,
 * currencies and faction options. Each list starts from fixed default entries, merges live data
 * into an insertion-ordered set, and returns a new array or list. Entity type ids are cached for
 * the process lifetime. Advancement ids are cached for five seconds per connection and advancement
 * tree. That cache uses a two-step flow: `advancementIdSnapshot` checks the cache under the class
 * lock and captures tree nodes, and `advancementIds(snapshot)` turns them into ids and stores the
 * result.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.MinecraftAttributeCompat;
import net.lorvifen.gameeditor.api.client.CurrencyEditorValueProvider;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class EditorValueProvider {
    private static final long ADVANCEMENT_CACHE_MILLIS = 5_000L;
    /**
     * These fields are compared by identity with the current connection and tree, so a new session
     * or a rebuilt tree misses the cache.
     */
    private static Object cachedAdvancementConnection;
    private static Object cachedAdvancementManager;
    private static String[] cachedAdvancementIds = new String[0];
    private static long cachedAdvancementIdsAt;
    /**
     * Stays null until the first call and is never cleared afterwards.
     */
    private static String[] cachedEntityTypeIds;

    private EditorValueProvider() {
    }

    static String[] itemIds() {
        Set<String> ids = new LinkedHashSet<>();
        // Default entries keep the list non-empty even if the registry lookup throws, and any such
        // exception is swallowed.
        ids.add("minecraft:stone");
        ids.add("minecraft:emerald");
        try {
            for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        return sortedArray(ids);
    }

    static String itemDisplayName(String itemId) {
        String fallback = itemId == null ? "" : itemId.trim();
        try {
            // `tryParse` yields null for text that is not a valid id, and that case returns the
            // trimmed input.
            Identifier id = Identifier.tryParse(fallback);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            return item == null ? fallback : ItemDisplayNameResolver.displayName(new ItemStack(item), fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static String[] attributeIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Identifier id : BuiltInRegistries.ATTRIBUTE.keySet()) {
            if (id != null) {
                ids.add(id.toString());
            }
        }
        return sortedArray(ids);
    }

    static synchronized String[] entityTypeIds() {
        if (cachedEntityTypeIds != null) {
            // A clone is returned, so callers cannot alter the cached array.
            return cachedEntityTypeIds.clone();
        }

        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:zombie");
        ids.add("minecraft:skeleton");
        try {
            for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        cachedEntityTypeIds = sortedArray(ids);
        return cachedEntityTypeIds.clone();
    }

    static String[] soundIds() {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:block.note_block.pling");
        try {
            for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        return sortedArray(ids);
    }

    static String[] advancementIds() {
        return advancementIds(advancementIdSnapshot());
    }

    static AdvancementIdSnapshot advancementIdSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection =
                minecraft == null ? null : minecraft.getConnection();
        ClientAdvancements clientAdvancements =
                connection == null ? null : connection.getAdvancements();
        AdvancementTree advancements = clientAdvancements == null ? null : clientAdvancements.getTree();
        long now = System.currentTimeMillis();
        synchronized (EditorValueProvider.class) {
            // The cache is hit only for the same live connection and the same tree object, with a
            // non-empty id list. The clock must not have gone back, and less than 5000 ms must
            // have passed. Example: data captured at 10000 hits at 14999 and misses at 15000.
            if (connection != null
                    && connection == cachedAdvancementConnection
                    && advancements == cachedAdvancementManager
                    && cachedAdvancementIds.length > 0
                    && now >= cachedAdvancementIdsAt
                    && now - cachedAdvancementIdsAt < ADVANCEMENT_CACHE_MILLIS) {
                // On a hit, the snapshot has no entries and carries a copy of the cached ids.
                return new AdvancementIdSnapshot(connection, advancements, now, new Object[0], cachedAdvancementIds.clone());
            }
            // Disconnecting wipes the cache, so ids from a past session are never served.
            if (connection == null) {
                cachedAdvancementConnection = null;
                cachedAdvancementManager = null;
                cachedAdvancementIds = new String[0];
                cachedAdvancementIdsAt = 0L;
            }
        }
        // The nodes are read and copied outside the lock. Only the cache check above and the store
        // in `advancementIds` hold it.
        Object all = advancements == null ? List.of() : advancements.nodes();
        return new AdvancementIdSnapshot(connection, advancements, now, snapshotValues(all), new String[0]);
    }

    static String[] advancementIds(AdvancementIdSnapshot snapshot) {
        // A cache-hit snapshot is answered without scanning anything.
        if (snapshot != null && snapshot.cachedIds().length > 0) {
            return snapshot.cachedIds().clone();
        }

        Set<String> ids = new LinkedHashSet<>();
        // Root ids are always present, so even a null snapshot or an empty tree gives four
        // entries.
        ids.add("minecraft:story/root");
        ids.add("minecraft:adventure/root");
        ids.add("minecraft:nether/root");
        ids.add("minecraft:end/root");

        if (snapshot != null) {
            for (Object entry : snapshot.entries()) {
                collectResourceLocations(entry, ids);
            }
        }
        String[] result = sortedArray(ids);
        // Only snapshots taken with a live connection update the cache. The stored timestamp is
        // the capture time, not the time of this call.
        if (snapshot != null
                && snapshot.connection() != null) {
            synchronized (EditorValueProvider.class) {
                cachedAdvancementConnection = snapshot.connection();
                cachedAdvancementManager = snapshot.manager();
                cachedAdvancementIds = result;
                cachedAdvancementIdsAt = snapshot.capturedAt();
            }
        }
        return result.clone();
    }

    static String[] shopIds(Path gameDirectory, boolean serverJson, String[] serverShopIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        // "bound" is always the first choice, followed by the current value, so both appear even
        // when nothing else is found.
        ids.add("bound");
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }

        // In server mode the local folder is ignored, and names keep the server's order rather
        // than being sorted.
        if (serverJson) {
            addJsonNames(ids, serverShopIds);
            return ids.toArray(new String[0]);
        }

        Path folder = LorvifenEditorPaths.npcShops(gameDirectory);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(path -> Files.isRegularFile(path)
                        && path.getFileName() != null
                        && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> addShopFileId(ids, path));
            } catch (IOException ignored) {
            }
        }
        return ids.toArray(new String[0]);
    }

    static String[] teleporterIds(String[] serverTeleporterIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("default_teleporter_set.json");
        String selected = TeleporterDocument.resolveSetPath(current);
        // The resolved current selection is added only when it is non-blank, right after the fixed
        // default.
        if (!selected.isBlank()) {
            ids.add(selected);
        }
        addJsonNames(ids, serverTeleporterIds);
        return ids.toArray(new String[0]);
    }

    static String[] serverJsonIds(String[] serverJsonIds, String current, String defaultValue) {
        Set<String> ids = new LinkedHashSet<>();
        // The order is default, then current, then the server values. Each is trimmed, and blank
        // entries are skipped. Unlike the other lists, ".json" is not stripped here.
        if (defaultValue != null && !defaultValue.isBlank()) {
            ids.add(defaultValue.trim());
        }
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        if (serverJsonIds != null) {
            for (String value : serverJsonIds) {
                if (value != null && !value.isBlank()) {
                    ids.add(value.trim());
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    static String[] guiIds(Path gameDirectory, boolean serverJson, String[] serverGuiIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        if (serverJson) {
            addJsonNames(ids, serverGuiIds);
            return ids.toArray(new String[0]);
        }

        Path folder = LorvifenEditorPaths.gui(gameDirectory);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(path -> Files.isRegularFile(path)
                        && path.getFileName() != null
                        && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> {
                            String fileName = path.getFileName().toString();
                            ids.add(fileName);
                            ids.add(stripJson(fileName));
                        });
            } catch (IOException ignored) {
            }
        }
        return ids.toArray(new String[0]);
    }

    static List<CurrencyDefinition> currencyDefinitions(boolean serverJson,
                                                        List<CurrencyDefinition> serverEntries) {
        return CurrencyEditorValueProvider.currencyDefinitions(serverJson, serverEntries);
    }

    static String[] currencyIds(boolean serverJson,
                                List<CurrencyDefinition> serverEntries,
                                String current) {
        return CurrencyEditorValueProvider.currencyIds(serverJson, serverEntries, current);
    }

    static List<InventoryItemEntry> inventoryCurrencyItems() {
        List<InventoryItemEntry> entries = new ArrayList<>();
        // Copies the shared provider's entries into this class's own record type.
        for (CurrencyEditorValueProvider.InventoryItemEntry entry : CurrencyEditorValueProvider.inventoryCurrencyItems()) {
            entries.add(new InventoryItemEntry(entry.itemId(), entry.itemNbt(), entry.count(), entry.displayName()));
        }
        return entries;
    }

    static List<FactionEntry> factionEntries(JsonArray options) {
        List<FactionEntry> entries = new ArrayList<>();
        if (options == null) {
            return entries;
        }
        for (JsonElement element : options) {
            // Non-object elements are skipped rather than failing the whole list.
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject option = element.getAsJsonObject();
            int id = DialogueDocument.intValue(option, "id", 0);
            // A missing name falls back to a label built from the id, for example "Faction 3".
            String name = DialogueDocument.string(option, "name", "Faction " + id);
            entries.add(new FactionEntry(id, name, option));
        }
        // Entries are ordered by numeric id, and equal ids are ordered by name regardless of case.
        entries.sort(Comparator.comparingInt(FactionEntry::id)
                .thenComparing(FactionEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private static void addShopFileId(Set<String> ids, Path path) {
        String fileName = path.getFileName().toString();
        String stem = stripJson(fileName);
        if (!stem.isBlank()) {
            ids.add(stem);
        }
        try {
            // An unreadable or malformed file still contributes its file stem, because errors here
            // are swallowed after the stem is added.
            ShopDocument shop = ShopDocument.fromJson(Files.readString(path, StandardCharsets.UTF_8));
            String id = ShopDocument.string(shop.root(), "id", "");
            if (!id.isBlank()) {
                ids.add(id);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void addJsonNames(Set<String> ids, String[] values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                ids.add(value.trim());
                // Each server value is added trimmed and also without ".json", so both spellings
                // can be selected.
                ids.add(stripJson(value.trim()));
            }
        }
    }

    /**
     * Walks nested collections recursively and adds every id it can pull from ids, advancement
     * nodes, holders or parsable text. Other objects are ignored.
     */
    private static void collectResourceLocations(Object source, Set<String> ids) {
        if (source instanceof Identifier location) {
            ids.add(location.toString());
            return;
        }
        // Collections are checked before the general Iterable case. Both loop the same way.
        if (source instanceof Collection<?> collection) {
            for (Object value : collection) {
                collectResourceLocations(value, ids);
            }
            return;
        }
        if (source instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                collectResourceLocations(value, ids);
            }
            return;
        }

        Identifier id = resourceLocationFromObject(source);
        if (id != null) {
            ids.add(id.toString());
        }
    }

    /**
     * Materialises the nodes into a new array, so the later scan works from this array rather than
     * the tree's collection. A single non-iterable value becomes a one-element array.
     */
    private static Object[] snapshotValues(Object source) {
        if (source instanceof Collection<?> collection) {
            return collection.toArray();
        }
        if (source instanceof Iterable<?> iterable) {
            List<Object> values = new ArrayList<>();
            for (Object value : iterable) {
                values.add(value);
            }
            return values.toArray();
        }
        return source == null ? new Object[0] : new Object[]{source};
    }

    private static Identifier resourceLocationFromObject(Object value) {
        if (value instanceof AdvancementNode node) {
            return node.holder().id();
        }
        if (value instanceof AdvancementHolder holder) {
            return holder.id();
        }
        if (value instanceof CharSequence text) {
            return Identifier.tryParse(text.toString());
        }
        return null;
    }

    private static String nbtString(ItemStack stack) {
        try {
            CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
            CompoundTag tag = data == null ? null : data.copyTag();
            return tag == null || tag.isEmpty() ? "" : tag.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // Matching is case-insensitive, and the last 5 characters are cut. Example: " Shop.JSON "
        // becomes "Shop".
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * The set removes only exact duplicates, so "Stone" and "stone" both survive. They are then
     * ordered case-insensitively.
     */
    private static String[] sortedArray(Set<String> ids) {
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted.toArray(new String[0]);
    }

    record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
    }

    /**
     * Either `cachedIds` is non-empty, on a cache hit, or `entries` holds the nodes to scan.
     */
    record AdvancementIdSnapshot(Object connection, Object manager, long capturedAt,
                                 Object[] entries, String[] cachedIds) {
    }

    record FactionEntry(int id, String name, JsonObject source) {
    }

    static String attributeDisplayName(String attributeId) {
        String fallback = attributeId == null ? "" : attributeId.trim();
        try {
            Identifier id = Identifier.tryParse(fallback);
            Attribute attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.getValue(id);
            if (attribute == null) {
                return fallback;
            }
            String key = MinecraftAttributeCompat.descriptionId(attribute);
            // A blank key skips translation. A translation that is blank or equal to the key is
            // treated as missing, and the raw id is shown.
            String translated = key == null || key.isBlank() ? "" : I18n.get(key);
            return translated.isBlank() || translated.equals(key) ? fallback : translated;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
