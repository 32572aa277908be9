package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Matches 8 to 16 hex digits as a whole word. cleanFtbQuestId pads a shorter match with zeros
     * to 16, so "1a2b3c4d" becomes "000000001A2B3C4D".
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    /**
     * These three fields are written together in soundAssetIds; the ready flag is set last.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static boolean soundAssetCatalogReady;

    private final EditorJsonPipeline jsonPipeline;
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new LinkedHashSet<>();
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            // Nulls become "" so display() and sorting never see null.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        String display() {
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

    private FtbQuestEntry[] ftbQuestCache;
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();

    private int actionIndex;

    private JsonObject selectedAction() {
        JsonObject choice = selectedChoice();
        if (choice == null) {
            return null;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        // An empty action list yields null rather than the default goto action.
        return actions.size() == 0 ? null : objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""));
    }

    /**
     * Any owner other than "node" or "route" is treated as the choice. Without a route or choice,
     * a new array attached to nothing is returned.
     */
    private JsonArray conditionsForOwner(String owner) {
        if ("node".equals(owner)) {
            return DialogueDocument.array(currentNode(), "conditions");
        }
        if ("route".equals(owner)) {
            JsonObject route = selectedRoute();
            return route == null ? new JsonArray() : DialogueDocument.array(route, "conditions");
        }
        JsonObject choice = selectedChoice();
        return choice == null ? new JsonArray() : DialogueDocument.array(choice, "conditions");
    }

    private int conditionRowsForOwner(String owner) {
        int count = 0;
        for (ConditionRow row : conditionRows) {
            if (row.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    private JsonObject conditionAtOrNull(JsonArray conditions, int index) {
        return conditions.size() == 0 ? null : conditionAt(conditions, index);
    }

    private String selectProperty(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker != null) {
            return picker.property();
        }
        // Without an addon picker, the property is the text after the last dot, so "route.moneyOp"
        // gives "moneyOp".
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    private String selectFallback(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker != null) {
            return picker.defaultValue();
        }
        // Defaults are looked up by the full key, including its prefix. Unknown keys default to
        // "".
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> "and";
            case "route.actionType", "action.type" -> "goto";
            case "route.goto" -> "";
            case "route.shop", "action.shop" -> "bound";
            case "route.teleporter", "action.teleporter" -> "default_teleporter_set.json";
            case "action.value" -> "";
            case "route.linkMode", "action.linkMode" -> "internal";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "tag";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "has";
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> "player";
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> "auto";
            case "route.op", "route.moneyOp", "route.factionOp", "action.op", "action.moneyOp", "action.factionOp" -> "add";
            case "route.itemOp", "action.itemOp" -> "give";
            case "route.advancementOp", "action.advancementOp" -> "grant";
            case "route.itemId", "action.itemId" -> "minecraft:stone";
            case "route.playback", "action.playback" -> "once";
            case "guiSource" -> "default";
            case "choiceFx.editorType" -> "image";
            case "choiceFx.itemId" -> "minecraft:stone";
            case "textSound.id", "choiceSound.soundId" -> "minecraft:block.note_block.pling";
            default -> "";
        };
    }

    private String[] itemIds() {
        return EditorValueProvider.itemIds();
    }

    private String[] conditionKeyValues(JsonObject condition) {
        // A null condition is treated as type "tag", which offers no key values.
        String type = condition == null ? "tag" : normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        return switch (type) {
            case "advancement" -> EditorValueProvider.advancementIds();
            case "ftb", "ftb_task" -> ftbQuestIds();
            case "item" -> EditorValueProvider.itemIds();
            default -> new String[0];
        };
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    /**
     * Built once per screen and never rebuilt. When the mod is absent or reflection fails, an
     * empty array is cached and reused.
     */
    private FtbQuestEntry[] ftbQuestEntries() {
        if (ftbQuestCache != null) {
            return ftbQuestCache;
        }
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorts case-insensitively by title, or by id when the title is blank. Equal keys fall
        // back to id order, so the result is deterministic.
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(java.util.Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!LorvifenPlatform.isModLoaded("ftbquests")) {
            return;
        }
        // The getAllObjects scan runs when collect failed or found nothing. A non-iterable collect
        // result counts as success, but it leaves the map empty, so the scan still runs.
        boolean collected = tryCollectFtbQuestEntries(entries);
        if (!collected || entries.isEmpty()) {
            tryCollectFtbAllObjects(entries);
        }
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collectMethod = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collectMethod.invoke(file, questClass);
            if (!(collected instanceof Iterable<?> iterable)) {
                return true;
            }
            for (Object quest : iterable) {
                addFtbQuestObjectEntry(entries, quest);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method allObjectsMethod = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = allObjectsMethod.invoke(file);
            if (!(allObjects instanceof Iterable<?> iterable)) {
                return;
            }
            for (Object object : iterable) {
                if (questClass.isInstance(object)) {
                    addFtbQuestObjectEntry(entries, object);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = ftbQuestObjectId(object);
        // Blank ids are dropped, and the first entry seen for an id wins. A quest reached twice
        // keeps its first title.
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = method.invoke(object);
            if (id instanceof Number number) {
                // A numeric id becomes 16 uppercase hex digits, matching what cleanFtbQuestId
                // produces, so both kinds of id compare equal. A negative long gives its two's
                // complement, so -1 becomes "FFFFFFFFFFFFFFFF".
                return String.format(java.util.Locale.ROOT, "%016X", number.longValue());
            }
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = findFieldInHierarchy(object.getClass(), "id", "id");
                field.setAccessible(true);
                Object id = field.get(object);
                if (id instanceof Number number) {
                    return String.format(java.util.Locale.ROOT, "%016X", number.longValue());
                }
                return cleanFtbQuestId(String.valueOf(id));
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return "";
            }
        }
    }

    /**
     * Candidates are tried in this order. The first cleaned value that does not look like a
     * translation key is returned. Otherwise the first key-like value is kept, so a title is still
     * shown when no translation exists.
     */
    private String ftbQuestObjectTitle(Object object) {
        String unresolved = "";
        for (String candidate : new String[]{
                invokeStringNoArg(object, "getCustomTitle"),
                invokeStringNoArg(object, "getRawCustomTitle"),
                invokeStringNoArg(object, "getRawTitle"),
                invokeStringNoArg(object, "getTitle"),
                invokeStringNoArg(object, "getName"),
                invokeStringNoArg(object, "getDisplayName"),
                readStringField(object, "customTitle"),
                readStringField(object, "rawTitle"),
                readStringField(object, "title"),
                readStringField(object, "name")
        }) {
            String title = cleanDisplayText(candidate);
            if (title.isBlank()) {
                continue;
            }
            if (!looksLikeTranslationKey(title)) {
                return title;
            }
            if (unresolved.isBlank()) {
                unresolved = title;
            }
        }
        return unresolved;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            method.setAccessible(true);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String fieldName) {
        if (object == null) {
            return "";
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            field.setAccessible(true);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Prefers Component.getString() when it differs from toString() and is not itself debug text.
     * Otherwise it parses the toString() debug form. Raw text is returned only when parsing finds
     * nothing and raw does not look like debug output, so debug dumps never reach the list.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String raw = String.valueOf(value);
        String component = componentString(value).trim();
        if (!component.isBlank() && !component.equals(raw) && !looksLikeComponentDebug(component)) {
            return component;
        }
        String parsed = componentDebugDisplay(raw);
        return parsed.isBlank() && !looksLikeComponentDebug(raw) ? raw : parsed;
    }

    /**
     * Tries "translation{key=" first, then any "key=" after "translation", then "literal{". A
     * found key shows its translation, or the key itself when untranslated.
     */
    private String componentDebugDisplay(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        String key = extractComponentDebugValueIgnoreCase(value, "translation{key=");
        if (key.isBlank()) {
            key = extractComponentDebugKey(value);
        }
        if (!key.isBlank()) {
            return firstNonBlank(translateDisplayKey(key), key);
        }
        String literal = extractComponentDebugValueIgnoreCase(value, "literal{");
        return literal;
    }

    private String extractComponentDebugValueIgnoreCase(String raw, String marker) {
        String value = raw == null ? "" : raw;
        String needle = marker == null ? "" : marker;
        int start = value.toLowerCase(java.util.Locale.ROOT).indexOf(needle.toLowerCase(java.util.Locale.ROOT));
        return start < 0 ? "" : extractComponentDebugValueAt(value, start + needle.length());
    }

    private String extractComponentDebugKey(String raw) {
        String value = raw == null ? "" : raw;
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        int translation = lower.indexOf("translation");
        // Math.max keeps indexOf from starting at -1. A missing "translation" is still rejected by
        // the check below.
        int key = lower.indexOf("key=", Math.max(0, translation));
        if (translation < 0 || key < 0) {
            return "";
        }
        return extractComponentDebugValueAt(value, key + "key=".length());
    }

    private boolean looksLikeComponentDebug(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return clean.contains("siblings=[")
                || clean.contains("translation{")
                || clean.contains("literal@")
                || clean.contains("literal{");
    }

    private String extractComponentDebugValue(String raw, String marker) {
        int start = raw == null ? -1 : raw.indexOf(marker);
        if (start < 0) {
            return "";
        }
        return extractComponentDebugValueAt(raw, start + marker.length());
    }

    /**
     * A value opening with a quote runs to the matching quote. An unquoted value stops at ',', '}'
     * or ']'. So "literal{Hello}" gives "Hello" and "key='a.b', args=[]" gives "a.b". An unclosed
     * quote runs to the end of the string.
     */
    private String extractComponentDebugValueAt(String raw, int start) {
        if (start >= raw.length()) {
            return "";
        }
        char quote = raw.charAt(start);
        int valueStart = quote == '\'' || quote == '"' ? start + 1 : start;
        int end = valueStart;
        while (end < raw.length()) {
            char ch = raw.charAt(end);
            if ((quote == '\'' || quote == '"') ? ch == quote : (ch == ',' || ch == '}' || ch == ']')) {
                break;
            }
            end++;
        }
        return raw.substring(valueStart, end).trim();
    }

    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            if (id.equals(entry.id)) {
                return firstNonBlank(entry.title, id);
            }
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        String clean = matcher.group().toUpperCase(java.util.Locale.ROOT);
        // Left-pads with zeros to 16 digits. Matches of 16 digits are kept as they are, only
        // uppercased.
        return clean.length() < 16 ? String.format(java.util.Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Removes section-sign formatting codes, meaning colours 0-9 and a-f, styles k-o and reset
        // r, in either case.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // Strips only one outer pair of braces.
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return firstNonBlank(translateDisplayKey(value), value);
    }

    private String translateDisplayKey(String key) {
        // Only text with a dot and no space is treated as a key. An empty result means no
        // translation, including when the lookup returns the key unchanged.
        if (key == null || key.isBlank() || key.indexOf('.') < 0 || key.indexOf(' ') >= 0) {
            return "";
        }
        String translated = Component.translatable(key).getString().trim();
        return translated.isBlank() || translated.equals(key) ? "" : translated;
    }

    private boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank() && clean.indexOf('.') >= 0 && clean.indexOf(' ') < 0;
    }

    private String[] shopIds(String key) {
        // Asks the server again on each call while the list is still empty, and meanwhile returns
        // whatever EditorValueProvider builds without it.
        if (serverShopIds.length == 0) {
            jsonPipeline.requestList("npc_shop");
        }
        return EditorValueProvider.shopIds(gameDirectory(), true, serverShopIds, currentSelectValue(key));
    }

    private String[] teleporterIds(String key) {
        if (serverTeleporterIds.length == 0) {
            jsonPipeline.requestList("teleporter_set");
        }
        return EditorValueProvider.teleporterIds(serverTeleporterIds, currentSelectValue(key));
    }

    private String[] addonServerJsonIds(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker == null) {
            return new String[0];
        }
        List<String> cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        if (cached == null) {
            // The set allows one list request per addon kind for the life of this screen, even
            // while the cache stays empty.
            if (requestedAddonJsonKinds.add(picker.serverJsonKind())) {
                jsonPipeline.requestList(picker.serverJsonKind());
            }
            cached = java.util.List.of();
        }
        return EditorValueProvider.serverJsonIds(cached.toArray(new String[0]), currentSelectValue(key), picker.defaultValue());
    }

    private DialogueActionJsonPicker addonJsonPicker(String key) {
        String type;
        // Route pickers are found by the route's "actionType", action pickers by the action's
        // "type".
        if ("route.addonJson".equals(key)) {
            JsonObject owner = selectedRoute();
            type = owner == null ? "" : DialogueDocument.string(owner, "actionType", "");
        } else if ("action.addonJson".equals(key)) {
            JsonObject owner = selectedAction();
            type = owner == null ? "" : DialogueDocument.string(owner, "type", "");
        } else {
            return null;
        }
        return DialogueActionJsonPickerRegistry.find(type).orElse(null);
    }

    private boolean isAddonJsonSelectKey(String key) {
        return "route.addonJson".equals(key) || "action.addonJson".equals(key);
    }

    /**
     * The catalog is static, so it is built once for all editor screens and not rebuilt after
     * sounds change. The default pling sound is always present. Ids are sorted, and namespaces are
     * derived from the same array.
     */
    private String[] soundAssetIds() {
        if (soundAssetCatalogReady) {
            return cachedSoundAssetIds;
        }
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        ids.add("minecraft:block.note_block.pling");
        addRegistrySoundIds(ids);
        addSoundManagerAvailableSoundIds(ids);
        java.util.List<String> sorted = new java.util.ArrayList<>(ids);
        Collections.sort(sorted);
        cachedSoundAssetIds = sorted.toArray(new String[0]);
        cachedSoundNamespaces = soundNamespaceArray(cachedSoundAssetIds);
        soundAssetCatalogReady = true;
        return cachedSoundAssetIds;
    }

    private boolean isSoundSelectKey(String key) {
        return "textSound.id".equals(key) || "choiceSound.soundId".equals(key);
    }

    private void addRegistrySoundIds(java.util.Set<String> ids) {
        try {
            for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void addSoundManagerAvailableSoundIds(java.util.Set<String> ids) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager soundManager = minecraft == null ? null : minecraft.getSoundManager();
            if (soundManager == null) {
                return;
            }
            for (ResourceLocation id : soundManager.getAvailableSounds()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Single-line values are trimmed, but multi-line values are returned as typed. A key present
     * in both maps reads from the single-line box.
     */
    private String field(String key) {
        EditBox box = boxes.get(key);
        if (box != null) {
            return getBoxValue(box).trim();
        }
        MultiLineEditBox multiline = multilineBoxes.get(key);
        return multiline == null ? "" : getMultilineValue(multiline);
    }

    /**
     * The fallback applies only when no box exists for the key. An empty box yields "".
     */
    private String fieldOr(String key, String fallback) {
        return boxes.containsKey(key) || multilineBoxes.containsKey(key) ? field(key) : fallback;
    }

    private String countLabel(int index, int count) {
        // An empty list shows "0/0". Otherwise the clamped index is shown 1-based, for example
        // index 0 of 3 as "1/3".
        return count == 0 ? "0/0" : (clampIndex(index, count) + 1) + "/" + count;
    }

    private String localizedNodeText(JsonObject node, String fallback) {
        String text = DialogueDocument.string(node, "text", fallback);
        if (DialogueDocument.bool(node, "textTranslationKey", false)) {
            text = translateKey(text);
        }
        return text.isBlank() ? fallback : text;
    }

    private String localizedChoiceLabel(JsonObject choice, int index, String fallback) {
        String label = DialogueDocument.string(choice, "label", fallback);
        if (DialogueDocument.bool(choice, "labelTranslationKey", false)) {
            label = translateKey(label);
        }
        // With a null fallback, a blank label becomes "Choice N" with a 1-based N.
        return label.isBlank() ? (fallback == null ? "Choice " + (index + 1) : fallback) : label;
    }

    /**
     * Unlike translateDisplayKey, this falls back to the trimmed key instead of "", so a missing
     * translation still shows the key.
     */
    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        return translated == null || translated.isBlank() ? clean : translated;
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        /**
         * The position in the owner's conditions array.
         */
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        /**
         * Bounds are inclusive on all four edges.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // The delete button is a 16-by-16 area, 6 pixels in from the right edge and 5 down
            // from the top.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }
}
