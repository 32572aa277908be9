/*
 * Turns currency definition JSON into editable drafts and back, validates a draft before saving,
 * and keeps a sorted in-memory list of definition entries. Entries come from the local definitions
 * folder through loadLocalEntries or from a server index through parseServerIndex. draftFromRoot
 * fills a Draft from an entry's root, and the with methods derive changed copies of it. planSave
 * then checks the draft against the entry list and builds the JSON, and saveLocal writes that plan
 * and reloads CurrencyStorage. Comparisons between entries pass file names and ids through
 * sanitizeCurrencyFileName and sanitizeId, so they match lowercase names made only of letters,
 * digits, underscore, dot and dash.
 */
package net.lorvifen.gameeditor.currency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.currency.CurrencyDefinition.ItemConversion;

public final class CurrencyDefinitionService {
    /**
     * Shared pretty-printing Gson used for saved JSON, for toJson, and to hand a root to
     * CurrencyDefinition.fromJson as a string.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Base id for new drafts; nextDraftId adds numeric suffixes when it is taken, and defaults
     * uses it when given a blank id.
     */
    public static final String NEW_CURRENCY_ID = "new_currency";
    public static final String NEW_CURRENCY_NAME = "New Currency";

    private CurrencyDefinitionService() {
    }

    /**
     * One loaded definition: its id, its file name as sanitized by the loaders, and the parsed
     * root, which loaders and upsert store as a deep copy.
     */
    public record Entry(String id, String fileName, JsonObject root) {
    }

    /**
     * Editable form of one definition. loadedFileName names the file the draft came from and is
     * blank for a new draft; planSave uses it to choose between overwriting and creating a file.
     * Records are immutable, so every change goes through a with method that rebuilds the record.
     */
    public record Draft(String loadedFileName, String id, String name, boolean nameTranslationKey,
                        String displayFormat, String itemIcon, String itemNbt, String deathRule,
                        int deathLossPercent, boolean enabled, boolean autoConvertOnPickup,
                        boolean physicalItemEnabled, String physicalItemName, boolean physicalItemNameTranslationKey,
                        String physicalItemId, long physicalItemValue,
                        List<ItemConversion> conversionItems) {
        /**
         * Normalizes every draft, including those built by the with methods, so a Draft never
         * holds null strings or a null list. The physical item name falls back to the already
         * trimmed name, then the id, then a fixed label, and its translation flag is forced on
         * when that name looks like a key; nameTranslationKey itself is kept as given.
         */
        public Draft {
            loadedFileName = sanitizeCurrencyFileName(loadedFileName);
            id = id == null ? "" : id.trim();
            name = name == null ? "" : name.trim();
            displayFormat = firstNonBlank(displayFormat, "%s");
            itemIcon = itemIcon == null ? "" : itemIcon.trim();
            itemNbt = itemNbt == null ? "" : itemNbt.trim();
            deathRule = CurrencyDefinition.normalizeDeathRule(deathRule);
            deathLossPercent = CurrencyDefinition.normalizeDeathLossPercent(deathLossPercent);
            physicalItemName = firstNonBlank(physicalItemName, name, id, "Physical Currency");
            physicalItemNameTranslationKey = physicalItemNameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(physicalItemName);
            physicalItemId = physicalItemId == null ? "" : physicalItemId.trim();
            physicalItemValue = CurrencyDefinition.normalizePhysicalItemValue(physicalItemValue);
            // Copies the list so the draft does not change when the caller's list does; null
            // becomes an empty list.
            conversionItems = List.copyOf(conversionItems == null ? List.of() : conversionItems);
        }

        /**
         * Shorter form for callers without a physical item name: the name is derived from name or
         * id as in the canonical constructor, and conversions start empty.
         */
        public Draft(String loadedFileName, String id, String name, boolean nameTranslationKey,
                     String displayFormat, String itemIcon, String itemNbt, String deathRule,
                     int deathLossPercent, boolean enabled, boolean autoConvertOnPickup,
                     boolean physicalItemEnabled, String physicalItemId, long physicalItemValue) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    firstNonBlank(name, id, "Physical Currency"),
                    LorvifenGameEditorText.looksLikeTranslationKey(firstNonBlank(name, id, "Physical Currency")),
                    physicalItemId, physicalItemValue, List.of());
        }

        /**
         * Same as the shorter form but keeps the given conversion list.
         */
        public Draft(String loadedFileName, String id, String name, boolean nameTranslationKey,
                     String displayFormat, String itemIcon, String itemNbt, String deathRule,
                     int deathLossPercent, boolean enabled, boolean autoConvertOnPickup,
                     boolean physicalItemEnabled, String physicalItemId, long physicalItemValue,
                     List<ItemConversion> conversionItems) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    firstNonBlank(name, id, "Physical Currency"),
                    LorvifenGameEditorText.looksLikeTranslationKey(firstNonBlank(name, id, "Physical Currency")),
                    physicalItemId, physicalItemValue, conversionItems);
        }

        /**
         * Starting values for a new currency; for id "gems" the physical item id becomes
         * "gems_item" with unit value 1, and a blank id falls back to new_currency and
         * new_currency_item.
         */
        public static Draft defaults(String id) {
            return new Draft("", firstNonBlank(id, NEW_CURRENCY_ID), NEW_CURRENCY_NAME, false,
                    "%s", "", "", "KEEP",
                    0, true, true, false, "Physical Currency", false,
                    firstNonBlank(id, NEW_CURRENCY_ID) + "_item", 1L, List.of());
        }

        /**
         * Each with method passes every other component through unchanged and runs the canonical
         * constructor again, so the new value is trimmed or sanitized like the rest.
         */
        public Draft withLoadedFileName(String value) {
            return new Draft(value, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }

        public Draft withId(String value) {
            return new Draft(loadedFileName, value, name, nameTranslationKey, displayFormat, itemIcon, itemNbt,
                    deathRule, deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }

        public Draft withItemIcon(String value) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, value, itemNbt,
                    deathRule, deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }

        public Draft withItemNbt(String value) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, value,
                    deathRule, deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }

        /**
         * Keeps the current physical item name and its translation flag; only the id and unit
         * value change.
         */
        public Draft withPhysicalItem(String physicalItemId, long physicalItemValue) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt,
                    deathRule, deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }

        public Draft withPhysicalItem(String physicalItemName, boolean physicalItemNameTranslationKey,
                                      String physicalItemId, long physicalItemValue) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt,
                    deathRule, deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    physicalItemName, physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems);
        }
    }

    /**
     * Outcome of planSave or saveLocal. INVALID_ID also covers a null draft or plan, and IO_ERROR
     * only comes from saveLocal.
     */
    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_ITEM,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        FILE_REQUIRED,
        DUPLICATE_FILE,
        DUPLICATE_ID,
        IO_ERROR
    }

    /**
     * Result of planSave; on success root holds the built definition and json its pretty-printed
     * text, which saveLocal writes as is.
     */
    public record SavePlan(SaveStatus status, String id, String fileName, JsonObject root, String json) {
        public boolean ok() {
            return status == SaveStatus.OK;
        }

        /**
         * Failures carry a null root and empty json, so they must not be written.
         */
        static SavePlan failed(SaveStatus status, String id, String fileName, JsonObject root, String json) {
            return new SavePlan(status, id, fileName, root, json);
        }
    }

    /**
     * Status of a write and, only on OK, the root that was saved.
     */
    public record SaveResult(SaveStatus status, JsonObject root) {
    }

    /**
     * Picks the first id not used by the given entries, so new drafts made against an updated list
     * get distinct ids.
     */
    public static Draft newDraft(Collection<Entry> existingEntries) {
        return Draft.defaults(nextDraftId(existingEntries));
    }

    /**
     * Reads every field with a fallback, so a root missing keys or holding values of the wrong
     * type still yields a full draft.
     */
    public static Draft draftFromRoot(String fileName, JsonObject root) {
        String loadedFileName = sanitizeCurrencyFileName(fileName);
        // The id falls back to the file name without its extension, e.g. "gold.json" gives "gold".
        String fallbackId = stripJson(loadedFileName);
        String id = string(root, "id", fallbackId);
        String name = string(root, "name", firstNonBlank(id, NEW_CURRENCY_NAME));
        String deathRule = CurrencyDefinition.normalizeDeathRule(string(root, "deathRule", "KEEP"));
        // objectValue returns an empty object when physicalItem is absent, so the reads below get
        // their fallbacks instead of failing.
        JsonObject physicalItem = objectValue(root, "physicalItem");
        String physicalItemName = string(physicalItem, "name", firstNonBlank(name, id, "Physical Currency"));
        // Conversion items are parsed by CurrencyDefinition from the serialized root; if that
        // yields null, the draft gets an empty list.
        CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(root));
        // With no deathLossPercent key, a LOSE rule defaults to 100 and any other rule to 0 before
        // normalization; the physical item id defaults to the currency id plus "_item", or blank
        // when the id is blank.
        return new Draft(
                loadedFileName,
                id,
                name,
                boolValue(root, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(name),
                firstNonBlank(string(root, "displayFormat", ""), "%s"),
                string(root, "itemIcon", ""),
                string(root, "itemNbt", ""),
                deathRule,
                CurrencyDefinition.normalizeDeathLossPercent(intValue(root, "deathLossPercent",
                        "LOSE".equals(deathRule) ? 100 : 0)),
                boolValue(root, "enabled", true),
                boolValue(root, "autoConvertOnPickup", true),
                boolValue(physicalItem, "enabled", false),
                physicalItemName,
                boolValue(physicalItem, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(physicalItemName),
                string(physicalItem, "id", id.isBlank() ? "" : id + "_item"),
                CurrencyDefinition.normalizePhysicalItemValue(longValue(physicalItem, "unitValue", 1)),
                definition == null ? List.of() : definition.conversionItems()
        );
    }

    /**
     * Builds the saved JSON from a draft, defaulting a null draft. The type, iconType and
     * itemBacked keys are always written with fixed values, and each translation flag is set when
     * either the draft flag is on or the name looks like a key.
     */
    public static JsonObject rootFromDraft(Draft draft) {
        Draft clean = draft == null ? Draft.defaults(NEW_CURRENCY_ID) : draft;
        JsonObject root = new JsonObject();
        root.addProperty("type", "currency");
        root.addProperty("id", clean.id());
        // A blank name is written as the id.
        root.addProperty("name", firstNonBlank(clean.name(), clean.id()));
        root.addProperty("enabled", clean.enabled());
        root.addProperty("nameTranslationKey", clean.nameTranslationKey()
                || LorvifenGameEditorText.looksLikeTranslationKey(clean.name()));
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", clean.itemIcon());
        root.addProperty("itemNbt", clean.itemNbt());
        root.addProperty("itemBacked", true);
        root.addProperty("autoConvertOnPickup", clean.autoConvertOnPickup());
        root.addProperty("displayFormat", firstNonBlank(clean.displayFormat(), "%s"));
        root.addProperty("deathRule", CurrencyDefinition.normalizeDeathRule(clean.deathRule()));
        root.addProperty("deathLossPercent", CurrencyDefinition.normalizeDeathLossPercent(clean.deathLossPercent()));

        JsonObject physicalItem = new JsonObject();
        physicalItem.addProperty("enabled", clean.physicalItemEnabled());
        physicalItem.addProperty("name", firstNonBlank(clean.physicalItemName(), clean.name(), clean.id(), "Physical Currency"));
        physicalItem.addProperty("nameTranslationKey", clean.physicalItemNameTranslationKey()
                || LorvifenGameEditorText.looksLikeTranslationKey(clean.physicalItemName()));
        physicalItem.addProperty("id", clean.physicalItemId());
        physicalItem.addProperty("unitValue", CurrencyDefinition.normalizePhysicalItemValue(clean.physicalItemValue()));
        root.add("physicalItem", physicalItem);

        // Conversion items are written in list order with itemId, nbt and unitValue; an empty list
        // still writes an empty array.
        JsonArray conversionItems = new JsonArray();
        for (ItemConversion conversion : clean.conversionItems()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", conversion.itemId());
            entry.addProperty("nbt", conversion.nbt());
            entry.addProperty("unitValue", conversion.unitValue());
            conversionItems.add(entry);
        }
        root.add("conversionItems", conversionItems);
        return root;
    }

    /**
     * Reads every .json file in the definitions folder, returning an empty list when the folder is
     * missing. Files are read in case-insensitive name order, but the result is re-sorted by id
     * and file name at the end.
     */
    public static List<Entry> loadLocalEntries() {
        List<Entry> entries = new ArrayList<>();
        Path folder = CurrencyPaths.definitionsFolder();
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList()) {
                try {
                    // Non-object JSON, unreadable files and parse errors skip only that file.
                    JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject root = element.getAsJsonObject();
                    String fileName = sanitizeCurrencyFileName(file.getFileName().toString());
                    // The id falls back to the file name, and an entry is kept only when the id is
                    // not blank; a file name that fails sanitizing, such as "gold coin.json", is
                    // stored as blank.
                    String id = string(root, "id", stripJson(fileName));
                    if (!id.isBlank()) {
                        entries.add(new Entry(id, fileName, root.deepCopy()));
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Skip malformed files.
                }
            }
        } catch (IOException ignored) {
            // Keep whatever was read before the listing failed.
        }
        return sorted(entries);
    }

    /**
     * Expects an object whose files array holds objects with a file name and a json object.
     * Elements of another shape are skipped one by one; a RuntimeException, such as from malformed
     * JSON, stops parsing and keeps what was read so far.
     */
    public static List<Entry> parseServerIndex(String json) {
        List<Entry> entries = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement != null && filesElement.isJsonArray()
                    ? filesElement.getAsJsonArray()
                    : new JsonArray();
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                JsonElement definitionElement = entry.get("json");
                if (definitionElement == null || !definitionElement.isJsonObject()) {
                    continue;
                }
                JsonObject definition = definitionElement.getAsJsonObject();
                String fileName = sanitizeCurrencyFileName(string(entry, "file", ""));
                String id = string(definition, "id", stripJson(fileName));
                if (!id.isBlank()) {
                    entries.add(new Entry(id, fileName, definition.deepCopy()));
                }
            }
        } catch (RuntimeException ignored) {
            // Keep the entries parsed before the malformed part.
        }
        return sorted(entries);
    }

    /**
     * Returns a new list ordered by id, then file name, both case-insensitively; null gives an
     * empty list and the input is not changed.
     */
    public static List<Entry> sorted(Collection<Entry> entries) {
        List<Entry> out = new ArrayList<>(entries == null ? List.of() : entries);
        out.sort(Comparator.comparing((Entry entry) -> entry.id().toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.fileName().toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Case-insensitive substring search over id, file name and display name joined with spaces;
     * for search "Gold", an entry with id "coins" and name "Gold Coin" matches. A blank search
     * returns all entries sorted.
     */
    public static List<Entry> filter(Collection<Entry> entries, String search) {
        String cleanSearch = search == null ? "" : search.toLowerCase(Locale.ROOT).trim();
        if (cleanSearch.isBlank()) {
            return sorted(entries);
        }
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            String searchable = entry.id() + " " + entry.fileName() + " " + displayName(entry.root(), entry.id());
            if (searchable.toLowerCase(Locale.ROOT).contains(cleanSearch)) {
                out.add(entry);
            }
        }
        return sorted(out);
    }

    /**
     * Validates a draft against the current entries and builds the JSON to write, touching disk
     * only through the existence check in fileExists. Checks run in a fixed order and the first
     * failure is returned, so a draft with both a bad id and a bad icon reports INVALID_ID.
     */
    public static SavePlan planSave(Collection<Entry> entries, Draft draft, boolean saveAs) {
        if (draft == null) {
            return SavePlan.failed(SaveStatus.INVALID_ID, "", "", null, "");
        }
        String id = sanitizeId(draft.id());
        if (id.isBlank()) {
            return SavePlan.failed(SaveStatus.INVALID_ID, "", "", null, "");
        }
        // A draft loaded from a file keeps that file unless saveAs is set; otherwise the file name
        // comes from the id, e.g. id "gems" gives "gems.json".
        String fileName = !draft.loadedFileName().isBlank() && !saveAs
                ? sanitizeCurrencyFileName(draft.loadedFileName())
                : currencyFileNameForId(id);
        if (fileName.isBlank()) {
            return SavePlan.failed(SaveStatus.FILE_REQUIRED, id, "", null, "");
        }
        boolean replacingLoadedFile = !draft.loadedFileName().isBlank() && !saveAs;
        // Overwriting the loaded file is allowed. When saving as a new file, an existing file is
        // rejected unless it is the file the draft came from, e.g. a draft loaded from gold.json
        // with id gold and saveAs set targets gold.json again and passes.
        if (!replacingLoadedFile && fileExists(entries, fileName) && !sameCurrencyFile(fileName, draft.loadedFileName())) {
            return SavePlan.failed(SaveStatus.DUPLICATE_FILE, id, fileName, null, "");
        }
        // An id may appear only in the target file itself, so keeping a file's own currency id is
        // not a conflict.
        if (idExistsInOtherFile(entries, id, fileName)) {
            return SavePlan.failed(SaveStatus.DUPLICATE_ID, id, fileName, null, "");
        }
        // Physical item ids are checked only when the physical item is enabled, and only against
        // other entries whose physical item is enabled.
        String physicalItemId = sanitizeId(draft.physicalItemId());
        if (draft.physicalItemEnabled() && physicalItemId.isBlank()) {
            return SavePlan.failed(SaveStatus.INVALID_PHYSICAL_ID, id, fileName, null, "");
        }
        if (draft.physicalItemEnabled() && physicalItemIdExistsInOtherFile(entries, physicalItemId, fileName)) {
            return SavePlan.failed(SaveStatus.DUPLICATE_PHYSICAL_ID, id, fileName, null, "");
        }
        String itemIcon = draft.itemIcon() == null ? "" : draft.itemIcon().trim();
        if (itemIcon.isBlank() || !CurrencyStorage.isValidItemId(itemIcon)) {
            return SavePlan.failed(SaveStatus.INVALID_ITEM, id, fileName, null, "");
        }
        // Every conversion needs a valid item id and a unit value above zero; one bad entry
        // rejects the whole save.
        for (ItemConversion conversion : draft.conversionItems()) {
            if (!CurrencyStorage.isValidItemId(conversion.itemId()) || conversion.unitValue() <= 0) {
                return SavePlan.failed(SaveStatus.INVALID_ITEM, id, fileName, null, "");
            }
        }
        // The checked, sanitized values replace the draft's own before building the root, so the
        // saved JSON carries the lowercase id and the resolved file name.
        Draft normalized = draft.withLoadedFileName(fileName)
                .withId(id)
                .withItemIcon(itemIcon)
                .withItemNbt(normalizeCurrencyItemNbt(itemIcon, draft.itemNbt(), id))
                .withPhysicalItem(physicalItemId, draft.physicalItemValue());
        JsonObject root = rootFromDraft(normalized);
        return new SavePlan(SaveStatus.OK, id, fileName, root, GSON.toJson(root));
    }

    /**
     * Writes a successful plan into the definitions folder, creating the folder first, then
     * reloads CurrencyStorage. A failed plan is returned with its own status and nothing is
     * written; a null plan reports INVALID_ID.
     */
    public static SaveResult saveLocal(SavePlan plan) {
        if (plan == null || !plan.ok()) {
            return new SaveResult(plan == null ? SaveStatus.INVALID_ID : plan.status(), null);
        }
        try {
            Files.createDirectories(CurrencyPaths.definitionsFolder());
            Files.writeString(CurrencyPaths.definitionsFolder().resolve(plan.fileName()), plan.json(), StandardCharsets.UTF_8);
            CurrencyStorage.reload();
            return new SaveResult(SaveStatus.OK, plan.root());
        } catch (IOException ignored) {
            return new SaveResult(SaveStatus.IO_ERROR, null);
        }
    }

    /**
     * Returns a copy of next with a sanitized file name and a deep-copied root, or null for null;
     * the entry list is not consulted.
     */
    public static Entry upsert(Collection<Entry> entries, Entry next) {
        return next == null ? null : new Entry(next.id(), sanitizeCurrencyFileName(next.fileName()), next.root().deepCopy());
    }

    /**
     * Replaces any entry stored under next's file name with next, or adds it, and returns a new
     * sorted list. With a null next the match target is the empty name, so only entries whose file
     * name sanitizes to blank are dropped.
     */
    public static List<Entry> withUpsert(Collection<Entry> entries, Entry next) {
        List<Entry> out = new ArrayList<>();
        String fileName = next == null ? "" : sanitizeCurrencyFileName(next.fileName());
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (!sameCurrencyFile(entry.fileName(), fileName)) {
                out.add(entry);
            }
        }
        Entry clean = upsert(entries, next);
        if (clean != null) {
            out.add(clean);
        }
        return sorted(out);
    }

    /**
     * Returns a sorted copy without the entries stored under the given file name, compared after
     * sanitizing.
     */
    public static List<Entry> withoutFile(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (!sameCurrencyFile(entry.fileName(), clean)) {
                out.add(entry);
            }
        }
        return sorted(out);
    }

    /**
     * Checks the entry list first, then the definitions folder on disk, so a file present on disk
     * but not in the list still counts. A name that sanitizes to blank never exists.
     */
    public static boolean fileExists(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        if (clean.isBlank()) {
            return false;
        }
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (sameCurrencyFile(entry.fileName(), clean)) {
                return true;
            }
        }
        Path path = LorvifenSafePaths.resolve(CurrencyPaths.definitionsFolder(), clean);
        return path != null && Files.isRegularFile(path);
    }

    /**
     * Ids are compared after sanitizing, so "Gold" and "gold" clash; a blank or invalid id never
     * clashes.
     */
    public static boolean idExistsInOtherFile(Collection<Entry> entries, String id, String fileName) {
        String cleanId = sanitizeId(id);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) {
            return false;
        }
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (cleanId.equals(sanitizeId(entry.id())) && !sameCurrencyFile(entry.fileName(), cleanFile)) {
                return true;
            }
        }
        return false;
    }

    public static boolean physicalItemIdExistsInOtherFile(Collection<Entry> entries, String physicalItemId, String fileName) {
        String cleanId = sanitizeId(physicalItemId);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) {
            return false;
        }
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            JsonObject physicalItem = objectValue(entry.root(), "physicalItem");
            if (!boolValue(physicalItem, "enabled", false)) {
                continue;
            }
            String existingId = sanitizeId(string(physicalItem, "id", ""));
            if (cleanId.equals(existingId) && !sameCurrencyFile(entry.fileName(), cleanFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position of the file in sorted order. When it is absent the last index is returned, and 0
     * for an empty list.
     */
    public static int indexOfFile(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        List<Entry> sorted = sorted(entries);
        for (int i = 0; i < sorted.size(); i++) {
            if (sameCurrencyFile(sorted.get(i).fileName(), clean)) {
                return i;
            }
        }
        return sorted.isEmpty() ? 0 : sorted.size() - 1;
    }

    /**
     * A missing name starts as the id; the raw name and explicit flag go to translateIfKey, and a
     * blank result falls back to the id.
     */
    public static String displayName(JsonObject root, String fallbackId) {
        String rawName = string(root, "name", fallbackId);
        boolean explicitKey = boolValue(root, "nameTranslationKey", false);
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(rawName, explicitKey), fallbackId);
    }

    /**
     * Lowercases and trims, then accepts only letters, digits, underscore, dot and dash; anything
     * else gives blank, e.g. " Gold_Coin " gives "gold_coin" while "gold coin" gives "".
     */
    public static String sanitizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+") ? clean : "";
    }

    public static String currencyFileNameForId(String id) {
        String clean = sanitizeId(id);
        return clean.isBlank() ? "" : clean + ".json";
    }

    /**
     * Reduces any path to a bare lowercase name ending in .json whose base passes sanitizeId. For
     * example "Data\Gems" becomes "data/gems", then "gems", then "gems.json"; "gold coin.json"
     * returns blank because of the space.
     */
    public static String sanitizeCurrencyFileName(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            return "";
        }
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) {
            clean = clean.substring(slash + 1);
        }
        if (!clean.endsWith(".json")) {
            clean = clean + ".json";
        }
        String id = stripJson(clean);
        String cleanId = sanitizeId(id);
        return cleanId.isBlank() ? "" : cleanId + ".json";
    }

    /**
     * Removes a trailing .json regardless of case but keeps the case of the rest, so "GEMS.JSON"
     * gives "GEMS".
     */
    public static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Two blank or invalid names compare equal because both sanitize to blank.
     */
    public static boolean sameCurrencyFile(String a, String b) {
        return sanitizeCurrencyFileName(a).equalsIgnoreCase(sanitizeCurrencyFileName(b));
    }

    public static String toJson(JsonObject root) {
        return GSON.toJson(root == null ? new JsonObject() : root);
    }

    /**
     * Tries new_currency, then new_currency_2 up to new_currency_999, and only after all are taken
     * uses the current time in milliseconds as the suffix.
     */
    private static String nextDraftId(Collection<Entry> entries) {
        if (!containsId(entries, NEW_CURRENCY_ID)) {
            return NEW_CURRENCY_ID;
        }
        for (int i = 2; i < 1000; i++) {
            String candidate = NEW_CURRENCY_ID + "_" + i;
            if (!containsId(entries, candidate)) {
                return candidate;
            }
        }
        return NEW_CURRENCY_ID + "_" + System.currentTimeMillis();
    }

    /**
     * A blank or invalid id matches entries whose id also sanitizes to blank.
     */
    private static boolean containsId(Collection<Entry> entries, String id) {
        String cleanId = sanitizeId(id);
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (cleanId.equals(sanitizeId(entry.id()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the NBT text and turns null into blank.
     */
    private static String normalizeCurrencyItemNbt(String itemId, String nbt, String currencyId) {
        return nbt == null ? "" : nbt.trim();
    }

    /**
     * These readers return the fallback for a null object, a missing key, a JSON null, or any
     * value Gson cannot convert, such as an object read as a string.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A non-numeric string throws inside getAsInt and gives the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns a fresh empty object instead of null, so callers can read from it directly.
     */
    private static JsonObject objectValue(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or blank when none is.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
