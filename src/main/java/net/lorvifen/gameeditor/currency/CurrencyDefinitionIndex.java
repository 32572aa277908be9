/*
 * Keeps an in-memory registry of currency definitions, read from one JSON file per currency in the
 * definitions folder, plus a second map from physical item id to its currency. reload rebuilds
 * both maps from disk, save writes one file and then updates the maps, and the lookups read them,
 * with every method that touches the maps synchronized on the class. Each change bumps a version
 * counter and clears the snapshot cache. A folder signature built from file names, sizes and
 * modification times lets reloadIfChanged skip rereading when nothing on disk changed.
 */
package net.lorvifen.gameeditor.currency;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class CurrencyDefinitionIndex {
    private static final Pattern CURRENCY_ID = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    /**
     * Keyed by currency id. After reload, entries follow the sorted file order, so the icon and
     * conversion lookups prefer earlier files; replacing an existing key in save keeps its
     * position.
     */
    private static final Map<String, CurrencyDefinition> CURRENCIES = new LinkedHashMap<>();
    /**
     * Only definitions with physicalItemEnabled set are entered here, and each physical id maps to
     * exactly one currency.
     */
    private static final Map<String, CurrencyDefinition> PHYSICAL_ITEMS = new LinkedHashMap<>();
    /**
     * Bumped by changed() on every reload and save; the snapshot cache compares against it.
     */
    private static long version = 0L;
    /**
     * Differs from the 0 and 1 that folderSignature gives for a missing or empty folder, so a
     * first reloadIfChanged on such a folder still reloads.
     */
    private static long loadedFolderSignature = Long.MIN_VALUE;

    private CurrencyDefinitionIndex() {
    }

    public static synchronized ReloadResult reload() {
        // Both maps are cleared first, so a missing folder leaves the index empty and a listing
        // failure keeps only what loaded before it.
        CURRENCIES.clear();
        PHYSICAL_ITEMS.clear();
        Path folder = folder();
        if (!Files.isDirectory(folder)) {
            loadedFolderSignature = folderSignature(folder);
            changed();
            return new ReloadResult(0, 0);
        }
        int loaded = 0;
        int errors = 0;
        try (Stream<Path> stream = Files.list(folder)) {
            // The case-insensitive name order decides duplicates: if Gold.json and gold_alt.json
            // both declare id gold, gold.json sorts first because '.' comes before '_', so
            // Gold.json wins and the other file counts as an error.
            for (Path file : stream
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList()) {
                try {
                    CurrencyDefinition definition = CurrencyDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
                    if (definition == null || !isValidCurrencyId(definition.id()) || CURRENCIES.containsKey(definition.id())) {
                        errors++;
                        continue;
                    }
                    // A currency kept with its binding switched off is counted in both loaded and
                    // errors.
                    if (definition.physicalItemEnabled() && (!isValidCurrencyId(definition.physicalItemId()) || PHYSICAL_ITEMS.containsKey(definition.physicalItemId()))) {
                        // An invalid or duplicate physical-item binding is disabled;
                        // the currency itself still loads.
                        definition.setPhysicalItem(false, definition.physicalItemId(), definition.physicalItemValue());
                        errors++;
                    }
                    CURRENCIES.put(definition.id(), definition);
                    if (definition.physicalItemEnabled()) {
                        PHYSICAL_ITEMS.put(definition.physicalItemId(), definition);
                    }
                    loaded++;
                } catch (IOException | RuntimeException ignored) {
                    errors++;
                }
            }
        } catch (IOException ignored) {
            changed();
            return new ReloadResult(loaded, errors + 1);
        }
        changed();
        // Taken after loading, so later checks compare against the folder as it was read.
        loadedFolderSignature = folderSignature(folder);
        return new ReloadResult(loaded, errors);
    }

    public static synchronized boolean reloadIfChanged() {
        long signature = folderSignature(folder());
        // Equal signatures are taken to mean that no .json file was added, removed, resized or
        // touched.
        if (signature == loadedFolderSignature) {
            return false;
        }
        reload();
        return true;
    }

    public static synchronized Collection<CurrencyDefinition> all() {
        return List.copyOf(CURRENCIES.values());
    }

    public static synchronized CurrencyDefinition get(String currencyId) {
        return CURRENCIES.get(currencyId);
    }

    public static synchronized boolean exists(String currencyId) {
        return CURRENCIES.containsKey(currencyId);
    }

    public static synchronized CurrencyDefinition getByPhysicalItemId(String physicalItemId) {
        String clean = physicalItemId == null ? "" : physicalItemId.trim();
        return clean.isBlank() ? null : PHYSICAL_ITEMS.get(clean);
    }

    /**
     * Looks up by icon item id only, without NBT; only currencies whose icon has no
     * NBT can match. Callers that have an ItemStack should prefer
     * {@link #firstByItemIcon(String, String)}.
     */
    public static CurrencyDefinition firstByItemIcon(String itemId) {
        return firstByItemIcon(itemId, "");
    }

    /** Finds an item-backed currency by exact display icon, including any pinned NBT snapshot. */
    public static synchronized CurrencyDefinition firstByItemIcon(String itemId, String itemNbt) {
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        // A definition with pinned NBT matches only on exact NBT equality and is returned at once;
        // definitions without NBT are fallbacks, and the first in map order is kept. For icon
        // x:coin with NBT {a:1}, the pinned definition wins even if a plain x:coin definition
        // comes earlier; with empty NBT the plain one is returned.
        CurrencyDefinition idOnlyMatch = null;
        for (CurrencyDefinition definition : CURRENCIES.values()) {
            if (!definition.itemBacked() || !clean.equals(definition.itemIcon())) {
                continue;
            }
            String definitionNbt = definition.itemNbt();
            if (!definitionNbt.isBlank()) {
                if (definitionNbt.equals(cleanNbt)) {
                    return definition;
                }
                continue;
            }
            if (idOnlyMatch == null) {
                idOnlyMatch = definition;
            }
        }
        return idOnlyMatch;
    }

    /**
     * Finds a pickup-conversion rule. An exact NBT match is preferred; a plain item-id
     * rule is used as a fallback.
     */
    public static synchronized ItemConversionMatch firstByConversionItem(String itemId, String itemNbt) {
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        ItemConversionMatch idOnlyMatch = null;
        for (CurrencyDefinition definition : CURRENCIES.values()) {
            // Only enabled currencies with pickup conversion turned on take part.
            if (!definition.enabled() || !definition.autoConvertOnPickup()) {
                continue;
            }
            for (CurrencyDefinition.ItemConversion conversion : definition.conversionItems()) {
                if (!clean.equals(conversion.itemId())) {
                    continue;
                }
                // An exact NBT rule returns immediately. A blank-NBT rule becomes the fallback,
                // and the first one found is kept; rules carrying other NBT are ignored.
                if (!conversion.nbt().isBlank() && conversion.nbt().equals(cleanNbt)) {
                    return new ItemConversionMatch(definition, conversion.unitValue());
                }
                if (conversion.nbt().isBlank() && idOnlyMatch == null) {
                    idOnlyMatch = new ItemConversionMatch(definition, conversion.unitValue());
                }
            }
        }
        return idOnlyMatch;
    }

    public static SaveResult create(String currencyId, String name) {
        if (!isValidCurrencyId(currencyId)) {
            return SaveResult.invalidId();
        }
        // Checks the file on disk as well as the map, so an id whose file failed to load is not
        // overwritten.
        if (exists(currencyId) || Files.exists(file(currencyId))) {
            return SaveResult.duplicate();
        }
        return save(CurrencyDefinition.create(currencyId, name));
    }

    public static synchronized SaveResult save(CurrencyDefinition definition) {
        if (definition == null || !isValidCurrencyId(definition.id())) {
            return SaveResult.invalidId();
        }
        if (definition.physicalItemEnabled()) {
            if (!isValidCurrencyId(definition.physicalItemId())) {
                return SaveResult.invalidPhysicalId();
            }
            // A physical id already owned by this same currency is allowed, so resaving a
            // definition does not collide with itself.
            CurrencyDefinition existing = PHYSICAL_ITEMS.get(definition.physicalItemId());
            if (existing != null && !existing.id().equals(definition.id())) {
                return SaveResult.duplicatePhysicalId();
            }
        }
        try {
            Files.createDirectories(folder());
            // The file is written before the maps change, so an IOException leaves the index as it
            // was.
            Files.writeString(file(definition.id()), definition.toJson(), StandardCharsets.UTF_8);
            // Drops any earlier binding for this currency, so a changed or disabled physical item
            // id leaves no stale entry.
            PHYSICAL_ITEMS.entrySet().removeIf(entry -> definition.id().equals(entry.getValue().id()));
            CURRENCIES.put(definition.id(), definition);
            if (definition.physicalItemEnabled()) {
                PHYSICAL_ITEMS.put(definition.physicalItemId(), definition);
            }
            changed();
            // Recording the signature after the write keeps reloadIfChanged from rereading the
            // file just saved.
            loadedFolderSignature = folderSignature(folder());
            return SaveResult.ok();
        } catch (IOException ignored) {
            return SaveResult.ioError();
        }
    }

    public static boolean isValidCurrencyId(String currencyId) {
        // Matches a nonempty run of lowercase letters, digits, '_', '.' or '-'; the id is also the
        // file name stem.
        return currencyId != null && CURRENCY_ID.matcher(currencyId).matches();
    }

    public static boolean isValidItemId(String itemId) {
        // Uses the same characters, plus one ':' between a namespace and a path that may also
        // contain '/'.
        return itemId != null && ITEM_ID.matcher(itemId).matches();
    }

    public static synchronized long version() {
        return version;
    }

    private static void changed() {
        version++;
        CurrencyDefinitionSnapshotCache.invalidate();
    }

    private static Path folder() {
        return CurrencyPaths.definitionsFolder();
    }

    private static Path file(String currencyId) {
        return folder().resolve(currencyId + ".json").normalize();
    }

    /**
     * Folds the name hash, size and modification millis of each regular .json file, in
     * case-sensitive name order, into a base-31 rolling hash, and overflow simply wraps. A missing
     * folder gives 0, a folder with no .json files gives 1, and a listing or attribute failure
     * gives Long.MIN_VALUE.
     */
    private static long folderSignature(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return 0L;
        }
        long signature = 1L;
        try (Stream<Path> stream = Files.list(folder)) {
            for (Path file : stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList()) {
                signature = 31L * signature + file.getFileName().toString().hashCode();
                signature = 31L * signature + Files.size(file);
                signature = 31L * signature + Files.getLastModifiedTime(file).toMillis();
            }
            return signature;
        } catch (IOException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * errors counts skipped files, invalid or duplicate ids, disabled physical bindings and a
     * failed folder listing.
     */
    public record ReloadResult(int loaded, int errors) {
    }

    public record ItemConversionMatch(CurrencyDefinition definition, long unitValue) {
    }

    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        DUPLICATE,
        IO_ERROR
    }

    public record SaveResult(SaveStatus status) {
        public static SaveResult ok() {
            return new SaveResult(SaveStatus.OK);
        }

        public static SaveResult invalidId() {
            return new SaveResult(SaveStatus.INVALID_ID);
        }

        public static SaveResult duplicate() {
            return new SaveResult(SaveStatus.DUPLICATE);
        }

        public static SaveResult invalidPhysicalId() {
            return new SaveResult(SaveStatus.INVALID_PHYSICAL_ID);
        }

        public static SaveResult duplicatePhysicalId() {
            return new SaveResult(SaveStatus.DUPLICATE_PHYSICAL_ID);
        }

        public static SaveResult ioError() {
            return new SaveResult(SaveStatus.IO_ERROR);
        }
    }
}
