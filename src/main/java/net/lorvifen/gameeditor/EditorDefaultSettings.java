/*
 * Keeps the editor's default settings (currency and the dialogue, shop and quest GUI files) as one
 * Gson JSON object. The object is loaded from defaults.json, from a JSON string, or from an
 * in-memory client copy, and saved back pretty-printed. Every entry point runs normalize, which
 * rebuilds each GUI sub-object from its nested or flat keys and then mirrors it back into flat
 * root keys so both forms agree. The apply and fill methods read the current defaults and write
 * them into shop or dialogue JSON; apply overwrites fields, while fill sets only blank ones.
 */
package net.lorvifen.gameeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class EditorDefaultSettings {
    /**
     * Type tag for these settings; FILE_NAME is the file that is read and written inside the
     * editor's settings folder.
     */
    public static final String KIND = "settings";
    public static final String FILE_NAME = "defaults.json";
    public static final String DEFAULT_CURRENCY_ID = "";
    public static final String DEFAULT_DIALOGUE_GUI_PATH = "default_dialogue_gui.json";
    public static final String DEFAULT_SHOP_GUI_PATH = "default_shop_gui.json";
    public static final String DEFAULT_QUEST_GUI_PATH = "default_quest_journal_gui.json";
    /**
     * Old GUI file names; normalizeDefaultGuiPath rewrites them to the current defaults when a
     * stored path equals one of them exactly.
     */
    public static final String LEGACY_DIALOGUE_GUI_PATH = "sample_gui.json";
    public static final String LEGACY_DIALOGUE_SAMPLE_GUI_PATH = "default_sample_gui.json";
    public static final String LEGACY_SHOP_GUI_PATH = "shop_gui_default.json";

    /**
     * Pretty printing makes the saved defaults.json multi-line and indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared fallback used when no defaults.json exists. Each write swaps in a whole normalized
     * copy and each read hands out a copy, so callers never hold the shared object itself.
     */
    private static volatile JsonObject clientRoot = defaultRoot();

    private EditorDefaultSettings() {}

    /**
     * Builds a fresh root on every call, so callers may change it freely. Each GUI block is
     * mirrored right after it is added, so the flat keys exist from the start.
     */
    public static JsonObject defaultRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "editor_defaults");
        root.addProperty("version", 1);
        root.addProperty("defaultCurrencyId", DEFAULT_CURRENCY_ID);
        root.addProperty("defaultCurrencyItem", "");
        root.addProperty("currencyEnabled", false);
        JsonObject dialogueGui = new JsonObject();
        dialogueGui.addProperty("guiSource", "default");
        dialogueGui.addProperty("guiJsonSubPath", "");
        dialogueGui.addProperty("guiJsonFileName", DEFAULT_DIALOGUE_GUI_PATH);
        dialogueGui.addProperty("guiJsonPath", DEFAULT_DIALOGUE_GUI_PATH);
        root.add("defaultDialogueGui", dialogueGui);
        mirrorDialogueGui(root, dialogueGui);
        JsonObject shopGui = new JsonObject();
        shopGui.addProperty("guiSource", "default");
        shopGui.addProperty("guiJsonSubPath", "");
        shopGui.addProperty("guiJsonFileName", DEFAULT_SHOP_GUI_PATH);
        shopGui.addProperty("guiJsonPath", DEFAULT_SHOP_GUI_PATH);
        root.add("defaultShopGui", shopGui);
        mirrorShopGui(root, shopGui);
        JsonObject questGui = new JsonObject();
        questGui.addProperty("guiSource", "default");
        questGui.addProperty("guiJsonSubPath", "");
        questGui.addProperty("guiJsonFileName", DEFAULT_QUEST_GUI_PATH);
        questGui.addProperty("guiJsonPath", DEFAULT_QUEST_GUI_PATH);
        root.add("defaultQuestGui", questGui);
        mirrorQuestGui(root, questGui);
        return root;
    }

    /**
     * Falls back to the client copy only when defaults.json is not a regular file; a file that
     * exists but cannot be read or parsed yields defaultRoot instead.
     */
    public static JsonObject loadOrDefaults() {
        JsonObject loaded = loadIfExists();
        return loaded == null ? clientRoot() : loaded;
    }

    public static JsonObject loadOrDefaults(Path gameRoot) {
        JsonObject loaded = loadIfExists(gameRoot);
        return loaded == null ? clientRoot() : loaded;
    }

    /**
     * Always writes the result back to disk, even when the file loaded fine, so the saved file
     * ends up in normalized form.
     */
    public static JsonObject loadOrCreate() throws IOException {
        JsonObject loaded = loadIfExists();
        JsonObject root = loaded == null ? defaultRoot() : loaded;
        saveLocal(root);
        return root;
    }

    /**
     * Normalizes a deep copy, so the caller can edit the result without touching the shared client
     * state.
     */
    public static JsonObject clientRoot() {
        return normalize(clientRoot == null ? defaultRoot() : clientRoot.deepCopy());
    }

    public static void setClientRoot(JsonObject root) {
        clientRoot = normalize(root == null ? defaultRoot() : root.deepCopy());
    }

    /**
     * Any blank, malformed or non-object input quietly yields defaults; the parse exception is
     * swallowed so the caller always gets a usable root.
     */
    public static JsonObject fromJson(String json) {
        if (json == null || json.isBlank()) return defaultRoot();
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element != null && element.isJsonObject()) return normalize(element.getAsJsonObject());
        } catch (RuntimeException ignored) {
        }
        return defaultRoot();
    }

    public static String toJson(JsonObject root) {
        return GSON.toJson(normalize(root == null ? defaultRoot() : root.deepCopy()));
    }

    /**
     * Writes to the default settings folder; the overload below takes a game root.
     */
    public static void saveLocal(JsonObject root) throws IOException {
        saveLocal(null, root);
    }

    /**
     * Creates the folder if needed and overwrites defaults.json in UTF-8. The caller's object is
     * copied before normalizing, so it is left unchanged.
     */
    public static void saveLocal(Path gameRoot, JsonObject root) throws IOException {
        JsonObject normalized = normalize(root == null ? defaultRoot() : root.deepCopy());
        Path folder = gameRoot == null ? LorvifenEditorPaths.settings() : LorvifenEditorPaths.settings(gameRoot);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(FILE_NAME), GSON.toJson(normalized), StandardCharsets.UTF_8);
    }

    /**
     * Example: currencyId " Gold Coin! " is stored as "goldcoin"; currencyItem " Mod:Gem " as
     * "mod:gem", while "gem" (no colon) is stored as "".
     */
    public static JsonObject withDefaultCurrency(JsonObject current, String currencyId, String currencyItem) {
        JsonObject root = normalize(current == null ? defaultRoot() : current.deepCopy());
        root.addProperty("defaultCurrencyId", sanitizeId(currencyId));
        root.addProperty("defaultCurrencyItem", sanitizeResource(currencyItem));
        return normalize(root);
    }

    public static JsonObject withCurrencyEnabled(JsonObject current, boolean enabled) {
        JsonObject root = normalize(current == null ? defaultRoot() : current.deepCopy());
        root.addProperty("currencyEnabled", enabled);
        return normalize(root);
    }

    /**
     * out is the live defaultDialogueGui child of root, so writes to it change root directly. The
     * path is chosen from the source in this order: guiJsonPath, then sub-path joined with file
     * name, then file name. Example: blank path, sub-path "menus/", file "talk" gives
     * "menus/talk.json", file name "talk.json" and sub-path "menus".
     */
    public static JsonObject withDefaultDialogueGui(JsonObject current, JsonObject gui) {
        JsonObject root = normalize(current == null ? defaultRoot() : current.deepCopy());
        // With no gui given, the current block is reapplied. It is read from a separate normalized
        // copy, so it is not the same object as out.
        JsonObject source = gui == null ? defaultDialogueGui(root) : gui;
        JsonObject out = object(root, "defaultDialogueGui");
        out.addProperty("guiSource", normalizeGuiSource(string(source, "guiSource", "default")));
        out.addProperty("guiJsonSubPath", normalizeSubPath(string(source, "guiJsonSubPath", "")));
        String path = normalizeDefaultGuiPath(firstNonBlank(
                string(source, "guiJsonPath", ""),
                joinGuiPath(string(source, "guiJsonSubPath", ""), string(source, "guiJsonFileName", "")),
                string(source, "guiJsonFileName", DEFAULT_DIALOGUE_GUI_PATH)
        ), DEFAULT_DIALOGUE_GUI_PATH);
        // File name and sub-path are recomputed from the resolved path so the three fields stay
        // consistent; this replaces the sub-path written above.
        out.addProperty("guiJsonPath", path);
        out.addProperty("guiJsonFileName", guiFileName(path));
        out.addProperty("guiJsonSubPath", guiSubPath(path));
        // Refreshes the flat root keys so they match the new nested block.
        mirrorDialogueGui(root, out);
        return normalize(root);
    }

    /**
     * Same resolution as withDefaultDialogueGui, with the shop default file as the fallback.
     */
    public static JsonObject withDefaultShopGui(JsonObject current, JsonObject gui) {
        JsonObject root = normalize(current == null ? defaultRoot() : current.deepCopy());
        JsonObject source = gui == null ? defaultShopGui(root) : gui;
        JsonObject out = object(root, "defaultShopGui");
        out.addProperty("guiSource", normalizeGuiSource(string(source, "guiSource", "default")));
        out.addProperty("guiJsonSubPath", normalizeSubPath(string(source, "guiJsonSubPath", "")));
        String path = normalizeDefaultGuiPath(firstNonBlank(
                string(source, "guiJsonPath", ""),
                joinGuiPath(string(source, "guiJsonSubPath", ""), string(source, "guiJsonFileName", "")),
                string(source, "guiJsonFileName", DEFAULT_SHOP_GUI_PATH)
        ), DEFAULT_SHOP_GUI_PATH);
        out.addProperty("guiJsonPath", path);
        out.addProperty("guiJsonFileName", guiFileName(path, DEFAULT_SHOP_GUI_PATH));
        out.addProperty("guiJsonSubPath", guiSubPath(path, DEFAULT_SHOP_GUI_PATH));
        mirrorShopGui(root, out);
        return normalize(root);
    }

    /**
     * Overwrites the shop's four currency fields with the loaded defaults. When currency is
     * disabled, the shop is set to the plain item type with an empty id. When enabled, the type is
     * "currency" only if a default id exists; otherwise it stays "item".
     */
    public static void applyDefaultCurrencyToShop(JsonObject shopRoot) {
        if (shopRoot == null) return;
        JsonObject root = loadOrDefaults();
        if (!currencyEnabled(root)) {
            shopRoot.addProperty("currency", defaultCurrencyItem(root));
            shopRoot.addProperty("currencyItem", defaultCurrencyItem(root));
            shopRoot.addProperty("currencyType", "item");
            shopRoot.addProperty("currencyId", "");
            return;
        }
        String currencyId = defaultCurrencyId(root);
        String currencyItem = defaultCurrencyItem(root);
        shopRoot.addProperty("currency", currencyItem);
        shopRoot.addProperty("currencyItem", currencyItem);
        shopRoot.addProperty("currencyType", currencyId.isBlank() ? "item" : "currency");
        shopRoot.addProperty("currencyId", currencyId);
    }

    /**
     * Buy, sell and the shop-wide default each get their own deep copy, so editing one later does
     * not change the others. A shopGuis value that is not an object is replaced.
     */
    public static void applyDefaultShopGuiToShop(JsonObject shopRoot) {
        if (shopRoot == null) return;
        JsonObject gui = defaultShopGui(loadOrDefaults()).deepCopy();
        shopRoot.add("shopDefaultGui", gui.deepCopy());
        JsonObject shopGuis = object(shopRoot, "shopGuis");
        shopGuis.add("buy", gui.deepCopy());
        shopGuis.add("sell", gui.deepCopy());
    }

    /**
     * Replaces the dialogue's GUI block with a copy of the current default.
     */
    public static void applyDefaultDialogueGui(JsonObject dialogueRoot) {
        if (dialogueRoot == null) return;
        dialogueRoot.add("dialogueDefaultGui", defaultDialogueGui(loadOrDefaults()).deepCopy());
    }

    /**
     * Only blank fields are filled. The item comes from currencyItem, then currency, then the
     * default item. Type and id are set to the default currency only when all four fields were
     * blank; a shop already typed "currency" with a blank id only gets the id. Example: currency
     * "mod:gem" with the rest blank copies "mod:gem" into currencyItem and leaves the type blank.
     */
    public static void fillBlankShopCurrency(JsonObject shopRoot) {
        if (shopRoot == null) return;
        JsonObject root = loadOrDefaults();
        String existingCurrency = string(shopRoot, "currency", "");
        String existingCurrencyItem = string(shopRoot, "currencyItem", "");
        String existingCurrencyType = string(shopRoot, "currencyType", "");
        String existingCurrencyId = string(shopRoot, "currencyId", "");
        boolean blankCurrencyContract = existingCurrency.isBlank()
                && existingCurrencyItem.isBlank()
                && existingCurrencyType.isBlank()
                && existingCurrencyId.isBlank();

        String currencyItem = firstNonBlank(existingCurrencyItem, existingCurrency, defaultCurrencyItem(root));
        if (string(shopRoot, "currency", "").isBlank()) shopRoot.addProperty("currency", currencyItem);
        if (string(shopRoot, "currencyItem", "").isBlank()) shopRoot.addProperty("currencyItem", currencyItem);
        // Needs a non-blank default id; otherwise currencyType stays blank on an empty shop.
        if (blankCurrencyContract && !defaultCurrencyId(root).isBlank()) {
            shopRoot.addProperty("currencyType", "currency");
            shopRoot.addProperty("currencyId", defaultCurrencyId(root));
        } else if ("currency".equals(string(shopRoot, "currencyType", ""))
                && string(shopRoot, "currencyId", "").isBlank()
                && !defaultCurrencyId(root).isBlank()) {
            shopRoot.addProperty("currencyId", defaultCurrencyId(root));
        }
    }

    /**
     * Creates shopDefaultGui if missing and fills only blank keys from the defaults.
     * guiJsonSubPath is filled only when absent, so an existing empty sub-path is kept.
     */
    public static void fillBlankShopGui(JsonObject shopRoot) {
        if (shopRoot == null) return;
        JsonObject defaults = defaultShopGui(loadOrDefaults());
        JsonObject gui = object(shopRoot, "shopDefaultGui");
        if (string(gui, "guiSource", "").isBlank()) gui.addProperty("guiSource", string(defaults, "guiSource", "default"));
        if (!gui.has("guiJsonSubPath")) gui.addProperty("guiJsonSubPath", string(defaults, "guiJsonSubPath", ""));
        if (string(gui, "guiJsonFileName", "").isBlank()) gui.addProperty("guiJsonFileName", string(defaults, "guiJsonFileName", DEFAULT_SHOP_GUI_PATH));
        if (!gui.has("guiJsonPath") || string(gui, "guiJsonPath", "").isBlank()) gui.addProperty("guiJsonPath", string(defaults, "guiJsonPath", string(defaults, "guiJsonFileName", DEFAULT_SHOP_GUI_PATH)));
    }

    /**
     * Same filling rules as fillBlankShopGui, applied to the dialogue's GUI block.
     */
    public static void fillBlankDialogueGui(JsonObject dialogueRoot) {
        if (dialogueRoot == null) return;
        JsonObject defaults = defaultDialogueGui(loadOrDefaults());
        JsonObject gui = object(dialogueRoot, "dialogueDefaultGui");
        if (string(gui, "guiSource", "").isBlank()) gui.addProperty("guiSource", string(defaults, "guiSource", "default"));
        if (!gui.has("guiJsonSubPath")) gui.addProperty("guiJsonSubPath", string(defaults, "guiJsonSubPath", ""));
        if (string(gui, "guiJsonFileName", "").isBlank()) gui.addProperty("guiJsonFileName", string(defaults, "guiJsonFileName", DEFAULT_DIALOGUE_GUI_PATH));
        if (!gui.has("guiJsonPath") || string(gui, "guiJsonPath", "").isBlank()) gui.addProperty("guiJsonPath", string(defaults, "guiJsonPath", string(defaults, "guiJsonFileName", DEFAULT_DIALOGUE_GUI_PATH)));
    }

    /**
     * These getters read from a normalized copy, so the caller's root is never changed.
     */
    public static String defaultCurrencyId(JsonObject root) {
        return sanitizeId(string(normalize(root == null ? defaultRoot() : root.deepCopy()), "defaultCurrencyId", ""));
    }

    public static String defaultCurrencyItem(JsonObject root) {
        return sanitizeResource(string(normalize(root == null ? defaultRoot() : root.deepCopy()), "defaultCurrencyItem", ""));
    }

    /**
     * normalize always writes currencyEnabled, falling back to false, so a root without the flag
     * reads as disabled here despite the true fallback.
     */
    public static boolean currencyEnabled(JsonObject root) {
        return booleanValue(normalize(root == null ? defaultRoot() : root.deepCopy()), "currencyEnabled", true);
    }
    /**
     * The returned block belongs to a throwaway copy, so changes to it do not reach root.
     */
    public static JsonObject defaultDialogueGui(JsonObject root) {
        JsonObject normalized = normalize(root == null ? defaultRoot() : root.deepCopy());
        return object(normalized, "defaultDialogueGui");
    }

    public static JsonObject defaultShopGui(JsonObject root) {
        JsonObject normalized = normalize(root == null ? defaultRoot() : root.deepCopy());
        return object(normalized, "defaultShopGui");
    }

    public static JsonObject defaultQuestGui(JsonObject root) {
        JsonObject normalized = normalize(root == null ? defaultRoot() : root.deepCopy());
        return object(normalized, "defaultQuestGui");
    }

    /**
     * Mutates root in place and returns it, or returns a new default root for null. Version is
     * clamped to at least 1 (0, -3 or a non-number becomes 1). For each GUI, the source is the
     * nested guiSource, then the flat source, then "default". The path is taken from the nested
     * path, then the flat path, then the nested sub-path and file joined, then the flat file name,
     * then the built-in default. Mirroring then rewrites the flat keys to match.
     */
    public static JsonObject normalize(JsonObject root) {
        JsonObject out = root == null ? defaultRoot() : root;
        out.addProperty("type", "editor_defaults");
        out.addProperty("version", Math.max(1, intValue(out, "version", 1)));
        out.addProperty("defaultCurrencyId", sanitizeId(string(out, "defaultCurrencyId", "")));
        out.addProperty("defaultCurrencyItem", sanitizeResource(string(out, "defaultCurrencyItem", "")));
        out.addProperty("currencyEnabled", booleanValue(out, "currencyEnabled", false));
        JsonObject dialogueGui = object(out, "defaultDialogueGui");
        String dialogueGuiSource = normalizeGuiSource(firstNonBlank(string(dialogueGui, "guiSource", ""), string(out, "defaultDialogueGuiSource", "default")));
        String dialogueGuiPath = normalizeDefaultGuiPath(firstNonBlank(
                string(dialogueGui, "guiJsonPath", ""),
                string(out, "defaultDialogueGuiPath", ""),
                joinGuiPath(string(dialogueGui, "guiJsonSubPath", ""), string(dialogueGui, "guiJsonFileName", "")),
                string(out, "defaultDialogueGuiFileName", ""),
                DEFAULT_DIALOGUE_GUI_PATH
        ), DEFAULT_DIALOGUE_GUI_PATH);
        dialogueGui.addProperty("guiSource", dialogueGuiSource);
        dialogueGui.addProperty("guiJsonPath", dialogueGuiPath);
        dialogueGui.addProperty("guiJsonFileName", guiFileName(dialogueGuiPath, DEFAULT_DIALOGUE_GUI_PATH));
        dialogueGui.addProperty("guiJsonSubPath", guiSubPath(dialogueGuiPath, DEFAULT_DIALOGUE_GUI_PATH));
        mirrorDialogueGui(out, dialogueGui);
        JsonObject shopGui = object(out, "defaultShopGui");
        String shopGuiSource = normalizeGuiSource(firstNonBlank(string(shopGui, "guiSource", ""), string(out, "defaultShopGuiSource", "default")));
        String shopGuiPath = normalizeDefaultGuiPath(firstNonBlank(
                string(shopGui, "guiJsonPath", ""),
                string(out, "defaultShopGuiPath", ""),
                joinGuiPath(string(shopGui, "guiJsonSubPath", ""), string(shopGui, "guiJsonFileName", "")),
                string(out, "defaultShopGuiFileName", ""),
                DEFAULT_SHOP_GUI_PATH
        ), DEFAULT_SHOP_GUI_PATH);
        shopGui.addProperty("guiSource", shopGuiSource);
        shopGui.addProperty("guiJsonPath", shopGuiPath);
        shopGui.addProperty("guiJsonFileName", guiFileName(shopGuiPath, DEFAULT_SHOP_GUI_PATH));
        shopGui.addProperty("guiJsonSubPath", guiSubPath(shopGuiPath, DEFAULT_SHOP_GUI_PATH));
        mirrorShopGui(out, shopGui);
        JsonObject questGui = object(out, "defaultQuestGui");
        String questGuiSource = normalizeGuiSource(firstNonBlank(string(questGui, "guiSource", ""), string(out, "defaultQuestGuiSource", "default")));
        String questGuiPath = normalizeDefaultGuiPath(firstNonBlank(
                string(questGui, "guiJsonPath", ""),
                string(out, "defaultQuestGuiPath", ""),
                joinGuiPath(string(questGui, "guiJsonSubPath", ""), string(questGui, "guiJsonFileName", "")),
                string(out, "defaultQuestGuiFileName", ""),
                DEFAULT_QUEST_GUI_PATH
        ), DEFAULT_QUEST_GUI_PATH);
        questGui.addProperty("guiSource", questGuiSource);
        questGui.addProperty("guiJsonPath", questGuiPath);
        questGui.addProperty("guiJsonFileName", guiFileName(questGuiPath, DEFAULT_QUEST_GUI_PATH));
        questGui.addProperty("guiJsonSubPath", guiSubPath(questGuiPath, DEFAULT_QUEST_GUI_PATH));
        mirrorQuestGui(out, questGui);
        return out;
    }

    /**
     * Delegates with no game root, which selects the default settings folder.
     */
    private static JsonObject loadIfExists() {
        return loadIfExists(null);
    }

    /**
     * Returns null only when the file is absent or not a regular file. Read errors, parse errors
     * and non-object JSON all give defaultRoot, which is why loadOrDefaults' client fallback is
     * not used in those cases.
     */
    private static JsonObject loadIfExists(Path gameRoot) {
        Path file = (gameRoot == null ? LorvifenEditorPaths.settings() : LorvifenEditorPaths.settings(gameRoot)).resolve(FILE_NAME).normalize();
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return element != null && element.isJsonObject() ? normalize(element.getAsJsonObject()) : defaultRoot();
        } catch (IOException | RuntimeException ignored) {
            return defaultRoot();
        }
    }

    /**
     * Copies the nested block into flat root keys. normalize reads back the flat source, path and
     * file name, but not the flat sub-path.
     */
    private static void mirrorDialogueGui(JsonObject root, JsonObject dialogueGui) {
        root.addProperty("defaultDialogueGuiSource", string(dialogueGui, "guiSource", "default"));
        root.addProperty("defaultDialogueGuiSubPath", string(dialogueGui, "guiJsonSubPath", ""));
        root.addProperty("defaultDialogueGuiFileName", string(dialogueGui, "guiJsonFileName", DEFAULT_DIALOGUE_GUI_PATH));
        root.addProperty("defaultDialogueGuiPath", string(dialogueGui, "guiJsonPath", DEFAULT_DIALOGUE_GUI_PATH));
    }

    private static void mirrorShopGui(JsonObject root, JsonObject shopGui) {
        root.addProperty("defaultShopGuiSource", string(shopGui, "guiSource", "default"));
        root.addProperty("defaultShopGuiSubPath", string(shopGui, "guiJsonSubPath", ""));
        root.addProperty("defaultShopGuiFileName", string(shopGui, "guiJsonFileName", DEFAULT_SHOP_GUI_PATH));
        root.addProperty("defaultShopGuiPath", string(shopGui, "guiJsonPath", DEFAULT_SHOP_GUI_PATH));
    }

    private static void mirrorQuestGui(JsonObject root, JsonObject questGui) {
        root.addProperty("defaultQuestGuiSource", string(questGui, "guiSource", "default"));
        root.addProperty("defaultQuestGuiSubPath", string(questGui, "guiJsonSubPath", ""));
        root.addProperty("defaultQuestGuiFileName", string(questGui, "guiJsonFileName", DEFAULT_QUEST_GUI_PATH));
        root.addProperty("defaultQuestGuiPath", string(questGui, "guiJsonPath", DEFAULT_QUEST_GUI_PATH));
    }

    /**
     * Returns the live child object, so changes go into parent. A missing or non-object value is
     * replaced by a new empty object, which is attached when parent is not null.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        JsonObject out = new JsonObject();
        if (parent != null) parent.add(key, out);
        return out;
    }

    /**
     * Any value that cannot be read as a string, such as an object, yields the fallback instead of
     * an exception, as does a JSON null.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A non-numeric string or an object makes getAsInt throw, and the fallback is returned.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Returns the first value that is not blank, trimmed, or "" when all are blank or none are
     * given.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim();
        return "";
    }

    /**
     * Keeps only lower-case letters, digits, '_', '-' and '.' after lower-casing; other characters
     * are dropped, not replaced. Example: " Gold Coin! " becomes "goldcoin".
     */
    private static String sanitizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') out.append(c);
        }
        return out.toString();
    }

    /**
     * A resource must be namespaced: the value is lower-cased, and one without a colon becomes "".
     */
    private static String sanitizeResource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.contains(":") ? clean : "";
    }

    /**
     * Anything other than "custom" in any case, including blank input, becomes "default".
     */
    private static String normalizeGuiSource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "custom".equals(clean) ? "custom" : "default";
    }


    /**
     * Single-argument form falls back to the dialogue default file.
     */
    private static String normalizeGuiJsonPath(String raw) {
        return normalizeGuiJsonPath(raw, DEFAULT_DIALOGUE_GUI_PATH);
    }

    /**
     * Turns backslashes into slashes, strips leading slashes, collapses repeated slashes, and
     * appends ".json" unless it is already there in any case. Blank input becomes the fallback.
     * Example: "\\menus//shop" becomes "menus/shop.json".
     */
    private static String normalizeGuiJsonPath(String raw, String fallback) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.contains("//")) value = value.replace("//", "/");
        if (value.isBlank()) value = firstNonBlank(fallback, DEFAULT_DIALOGUE_GUI_PATH);
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) value += ".json";
        return value;
    }


    /**
     * Legacy names are matched against the whole path without regard to case, so
     * "menus/sample_gui.json" is left as it is.
     */
    private static String normalizeDefaultGuiPath(String raw, String fallback) {
        String value = normalizeGuiJsonPath(raw, fallback);
        if (LEGACY_DIALOGUE_GUI_PATH.equalsIgnoreCase(value) || LEGACY_DIALOGUE_SAMPLE_GUI_PATH.equalsIgnoreCase(value)) return DEFAULT_DIALOGUE_GUI_PATH;
        if (LEGACY_SHOP_GUI_PATH.equalsIgnoreCase(value)) return DEFAULT_SHOP_GUI_PATH;
        return value;
    }

    /**
     * Strips leading and trailing slashes only; doubled inner slashes are kept.
     */
    private static String normalizeSubPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * A blank file name gives "" so firstNonBlank moves on to the next candidate. A file name that
     * already holds a slash ignores the sub-path: "menus" with "other/x.json" gives
     * "other/x.json".
     */
    private static String joinGuiPath(String subPath, String fileName) {
        String sub = normalizeSubPath(subPath);
        String file = fileName == null ? "" : fileName.trim().replace('\\', '/');
        if (file.isBlank()) return "";
        return sub.isBlank() || file.contains("/") ? file : sub + "/" + file;
    }

    private static String guiFileName(String path) {
        return guiFileName(path, DEFAULT_DIALOGUE_GUI_PATH);
    }

    /**
     * Text after the last slash of the normalized path: "menus/talk.json" gives "talk.json".
     */
    private static String guiFileName(String path, String fallback) {
        String value = normalizeGuiJsonPath(path, fallback);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(slash + 1);
    }

    private static String guiSubPath(String path) {
        return guiSubPath(path, DEFAULT_DIALOGUE_GUI_PATH);
    }

    /**
     * Text before the last slash, or "" when there is none: "menus/talk.json" gives "menus",
     * "talk.json" gives "".
     */
    private static String guiSubPath(String path, String fallback) {
        String value = normalizeGuiJsonPath(path, fallback);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? "" : value.substring(0, slash);
    }
}
