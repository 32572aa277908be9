package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueActionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String[] LOGIC_MODES = {"and", "or"};
    private static final String[] LINK_MODES = {"internal"};
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = {"add", "remove", "set"};
    private static final String[] GUI_SOURCES = {"default", "custom"};
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};

    /**
     * Shared by all screen instances. soundNamespaces compares a value array against
     * cachedSoundAssetIds by reference, not by contents.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];

    private final DialogueDocument draft;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceConditionIndex;
    private String selectFlyoutKey;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    /**
     * Inputs and output of the last sound filter. A later call reuses soundFilterResult only while
     * all three inputs still match.
     */
    private String[] soundFilterSource;
    private String soundFilterQuery = "";
    private Set<String> soundFilterNamespaces = Set.of();
    private String[] soundFilterResult;

    /**
     * Any owner other than "node" or "route" sets the choice index. Negative indexes are clamped
     * to 0.
     */
    private void setConditionIndex(String owner, int index) {
        if ("node".equals(owner)) {
            nodeConditionIndex = Math.max(0, index);
        } else if ("route".equals(owner)) {
            routeConditionIndex = Math.max(0, index);
        } else {
            choiceConditionIndex = Math.max(0, index);
        }
    }

    /**
     * Any owner other than "node" or "route" maps to the choice prefix.
     */
    private String conditionFieldPrefix(String owner) {
        return switch (owner) {
            case "node" -> "nodeCond";
            case "route" -> "routeCond";
            default -> "choiceCond";
        };
    }

    private String[] opsForConditionType(JsonObject condition) {
        return DialogueConditionPanel.opsFor(condition);
    }

    private String[] conditionTypeValues() {
        return DialogueConditionPanel.typeValues(ftbCompatibilityEnabled());
    }

    private String normalizeConditionType(String type) {
        return DialogueConditionPanel.normalizeType(type);
    }

    private String normalizeActionType(String type) {
        return DialogueActionPanel.normalizeType(type);
    }

    private String[] actionTypeValues() {
        return DialogueActionPanel.typeValues(ftbCompatibilityEnabled(), geckoCompatibilityEnabled());
    }

    private String[] routeActionTypeValues() {
        return DialogueActionPanel.routeTypeValues(ftbCompatibilityEnabled(), geckoCompatibilityEnabled());
    }

    /**
     * The same array is returned when FTB compatibility is on. Otherwise null entries and every
     * value starting with "ftb" are dropped.
     */
    private String[] filterFtbValues(String[] values) {
        if (ftbCompatibilityEnabled()) {
            return values;
        }
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.startsWith("ftb")) {
                filtered.add(value);
            }
        }
        return filtered.toArray(new String[0]);
    }

    /**
     * A condition key counts as an item select only while its condition's normalized type is
     * "item". The three fixed item keys always count.
     */
    private boolean isSharedItemSelectKey(String key) {
        if (Set.of("route.itemId", "action.itemId", "choiceFx.itemId").contains(key)) {
            return true;
        }
        return key.endsWith("Cond.key") && "item".equals(normalizeConditionType(DialogueDocument.string(selectObject(key), "type", "")));
    }

    /**
     * "route.goto" and "action.value" both list node names of the current set. Unknown keys use
     * addon JSON ids when an addon picker claims them, else an empty array.
     */
    private String[] selectValues(String key) {
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> LOGIC_MODES;
            case "route.actionType" -> routeActionTypeValues();
            case "route.linkMode", "action.linkMode" -> LINK_MODES;
            case "route.goto" -> nodeNamesInSet(currentSetName()).toArray(new String[0]);
            case "route.shop" -> shopIds(key);
            case "route.teleporter" -> teleporterIds(key);
            case "route.itemId" -> itemIds();
            case "route.itemOp" -> ACTION_ITEM_OPS;
            case "route.factionOp" -> ACTION_FACTION_OPS;
            case "route.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "route.advancement" -> EditorValueProvider.advancementIds();
            case "route.op" -> ACTION_TAG_OPS;
            case "route.quest" -> ftbQuestIds();
            case "route.playback" -> ACTION_GECKO_PLAYBACK;
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> conditionTypeValues();
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> opsForConditionType(selectObject(key));
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> DialogueConditionPanel.scopeValues("cnpc_stored_data");
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> DialogueConditionPanel.valueTypeValues("cnpc_stored_data");
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> conditionKeyValues(selectObject(key));
            case "action.quest" -> ftbQuestIds();
            case "action.type" -> actionTypeValues();
            case "action.value" -> nodeNamesInSet(currentSetName()).toArray(new String[0]);
            case "action.shop" -> shopIds(key);
            case "action.teleporter" -> teleporterIds(key);
            case "action.itemId" -> itemIds();
            case "action.itemOp" -> ACTION_ITEM_OPS;
            case "action.factionOp" -> ACTION_FACTION_OPS;
            case "action.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "action.advancement" -> EditorValueProvider.advancementIds();
            case "action.op" -> ACTION_TAG_OPS;
            case "action.playback" -> ACTION_GECKO_PLAYBACK;
            case "action.moneyOp" -> MONEY_OPS;
            case "guiSource" -> GUI_SOURCES;
            case "choiceFx.editorType" -> CHOICE_FX_TYPES;
            case "choiceFx.itemId" -> itemIds();
            case "textSound.id", "choiceSound.soundId" -> soundAssetIds();
            default -> isAddonJsonSelectKey(key) ? addonServerJsonIds(key) : new String[0];
        };
    }

    /**
     * Only sound lists are cached, and the cache hit compares the source array by identity, so a
     * fresh array with the same ids is filtered again. The quest branch runs before the namespace
     * test, so quest lists never get namespace filtering. With no namespace selected at all, every
     * sound is hidden.
     */
    private String[] filteredSelectValues(String[] values) {
        // The search is lowercased with Locale.ROOT so matching ignores case the same way in every
        // locale.
        String search = firstNonBlank(fieldOr("selectSearch", selectFlyoutSearch), "").trim().toLowerCase(Locale.ROOT);
        // Sound lists are large, so the last filter result is reused while the inputs are unchanged.
        if (isSoundSelectKey(selectFlyoutKey) && values == soundFilterSource
                && search.equals(soundFilterQuery) && selectedSoundNamespaces.equals(soundFilterNamespaces)) {
            return soundFilterResult;
        }
        // Namespace filtering applies only to sound keys. For other keys the empty set skips that
        // test.
        Set<String> namespaces = isSoundSelectKey(selectFlyoutKey) ? new LinkedHashSet<>(soundNamespaces(values)) : Set.of();
        if (isFtbQuestSelectKey(selectFlyoutKey)) {
            return filteredFtbQuestValues(values, search);
        }
        // When there is no search text and every namespace is selected, or the list has none, the
        // input array is returned unchanged, null entries included.
        if (search.isBlank() && (namespaces.isEmpty() || selectedSoundNamespaces.containsAll(namespaces))) {
            return values;
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (!namespaces.isEmpty() && !selectedSoundNamespaces.contains(soundNamespace(value))) {
                continue;
            }
            if (!search.isBlank() && !selectSearchText(value).contains(search)) {
                continue;
            }
            out.add(value);
        }
        String[] result = out.toArray(new String[0]);
        // The namespace set is snapshotted with Set.copyOf because selectedSoundNamespaces is
        // changed in place. A stored reference would always compare equal and keep a stale result.
        if (isSoundSelectKey(selectFlyoutKey)) {
            soundFilterSource = values;
            soundFilterQuery = search;
            soundFilterNamespaces = Set.copyOf(selectedSoundNamespaces);
            soundFilterResult = result;
        }
        return result;
    }

    /**
     * A value matches on its raw id or its quest title. Only a non-blank search is capped at 160
     * results. A blank or null search returns the whole array.
     */
    private String[] filteredFtbQuestValues(String[] values, String search) {
        if (search == null || search.isBlank()) {
            return values;
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String raw = value.toLowerCase(Locale.ROOT);
            if (raw.contains(search) || ftbQuestTitle(value).toLowerCase(Locale.ROOT).contains(search)) {
                out.add(value);
                // Search results are capped at 160 entries.
                if (out.size() >= 160) {
                    break;
                }
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * For quest and action type lists the search text also covers the shown label, so users can
     * search by title as well as by id.
     */
    private String selectSearchText(String value) {
        String raw = value == null ? "" : value;
        if (!isFtbQuestSelectKey(selectFlyoutKey) && !isActionTypeSelectKey(selectFlyoutKey)) {
            return raw.toLowerCase(Locale.ROOT);
        }
        return (raw + " " + displaySelectValue(selectFlyoutKey, raw)).toLowerCase(Locale.ROOT);
    }

    /**
     * Playback values use the translation key "playback.<value>". An action type whose label is
     * blank or unregistered shows its raw id.
     */
    private String displaySelectValue(String key, String value) {
        String raw = value == null ? "" : value;
        if (isFtbQuestSelectKey(key)) {
            return ftbQuestTitle(raw);
        }
        if ("route.playback".equals(key) || "action.playback".equals(key)) {
            return tr("playback." + raw, raw);
        }
        if (isActionTypeSelectKey(key)) {
            return DialogueActionRegistry.find(raw)
                    .map(type -> LorvifenGameEditorText.translateIfKey(type.label()))
                    .filter(label -> !label.isBlank())
                    .orElse(raw);
        }
        return raw;
    }

    private boolean isActionTypeSelectKey(String key) {
        return "route.actionType".equals(key) || "action.type".equals(key);
    }

    /**
     * Gives "label - description", or the label alone when the description is blank. An
     * unregistered type shows itself, and null gives "".
     */
    private String addonActionHelp(String type) {
        return DialogueActionRegistry.find(type)
                .map(descriptor -> {
                    String label = LorvifenGameEditorText.translateIfKey(descriptor.label());
                    String description = LorvifenGameEditorText.translateIfKey(descriptor.description());
                    return description.isBlank() ? label : label + " - " + description;
                })
                .orElse(type == null ? "" : type);
    }

    /**
     * Resets the stored filter to blank as a side effect when it names a namespace absent from
     * values.
     */
    private String validSoundNamespaceFilter(String[] values) {
        if (selectSoundNamespaceFilter == null || selectSoundNamespaceFilter.isBlank()) {
            return "";
        }
        for (String namespace : soundNamespaces(values)) {
            if (selectSoundNamespaceFilter.equals(namespace)) {
                return selectSoundNamespaceFilter;
            }
        }
        selectSoundNamespaceFilter = "";
        return "";
    }

    /**
     * Shows the selection count over the namespaces on offer. For example, 2 of 5 selected gives
     * "2/5".
     */
    private String soundNamespaceFilterLabel(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (namespaces.isEmpty() || selectedSoundNamespaces.containsAll(namespaces)) {
            return tr("sound_filter.all", "All");
        }
        return selectedSoundNamespaces.size() + "/" + namespaces.size();
    }

    /**
     * Returns false when values has no namespaces, even though the label then reads "All".
     */
    private boolean allSoundNamespacesSelected(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        return !namespaces.isEmpty() && selectedSoundNamespaces.containsAll(namespaces);
    }

    /**
     * If not everything is selected, the selection is replaced by exactly the current namespaces,
     * which drops stale entries.
     */
    private void toggleAllSoundNamespaces(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (allSoundNamespacesSelected(values)) {
            selectedSoundNamespaces.clear();
        } else {
            selectedSoundNamespaces.clear();
            selectedSoundNamespaces.addAll(namespaces);
        }
    }

    /**
     * Input is trimmed and blank input is ignored. A second call with the same namespace removes
     * it again.
     */
    private void toggleSoundNamespace(String namespace) {
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return;
        }
        if (!selectedSoundNamespaces.add(clean)) {
            selectedSoundNamespaces.remove(clean);
        }
    }

    /**
     * Cycles blank, then each namespace in order, then back to blank. For example, with [a, b]: ""
     * to a, to b, to "". An unknown current value also resets to blank.
     */
    private void cycleSoundNamespaceFilter(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (namespaces.isEmpty()) {
            selectSoundNamespaceFilter = "";
            return;
        }
        if (selectSoundNamespaceFilter == null || selectSoundNamespaceFilter.isBlank()) {
            selectSoundNamespaceFilter = namespaces.get(0);
            return;
        }
        int index = namespaces.indexOf(selectSoundNamespaceFilter);
        if (index < 0 || index + 1 >= namespaces.size()) {
            selectSoundNamespaceFilter = "";
        } else {
            selectSoundNamespaceFilter = namespaces.get(index + 1);
        }
    }

    /**
     * The precomputed namespaces are used only when values is the very cachedSoundAssetIds array
     * and that cache is non-empty. Otherwise they are rebuilt in first-seen order. The cached
     * branch returns an unmodifiable list.
     */
    private List<String> soundNamespaces(String[] values) {
        if (values == cachedSoundAssetIds && cachedSoundNamespaces.length > 0) {
            return List.of(cachedSoundNamespaces);
        }
        Set<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return new ArrayList<>(namespaces);
    }

    private String[] soundNamespaceArray(String[] values) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return namespaces.toArray(new String[0]);
    }

    /**
     * Null gives "", which the namespace collectors skip. split <= 0 also sends a leading colon,
     * as in ":click", to "minecraft". "mymod:click" gives "mymod".
     */
    private String soundNamespace(String value) {
        if (value == null) {
            return "";
        }
        // Ids without a namespace prefix belong to "minecraft".
        int split = value.indexOf(':');
        return split <= 0 ? "minecraft" : value.substring(0, split).trim();
    }

    private void syncSelectSearchField() {
        selectFlyoutSearch = firstNonBlank(fieldOr("selectSearch", selectFlyoutSearch), "").trim();
    }

    /**
     * A blank field falls back to the stored value, then to "1".
     */
    private void syncSelectSoundFields() {
        selectSoundVolume = firstNonBlank(fieldOr("selectSoundVolume", selectSoundVolume), "1").trim();
        selectSoundPitch = firstNonBlank(fieldOr("selectSoundPitch", selectSoundPitch), "1").trim();
    }

    /**
     * Text sounds store volume under "vol", choice sounds under "volume". applySelectSoundFields
     * must write the same key it reads.
     */
    private String soundVolumeForSelect(String key) {
        JsonObject sound = selectObject(key);
        if (sound == null) {
            return "1";
        }
        return "textSound.id".equals(key)
                ? DialogueDocument.string(sound, "vol", "1")
                : DialogueDocument.string(sound, "volume", "1");
    }

    private String soundPitchForSelect(String key) {
        JsonObject sound = selectObject(key);
        return sound == null ? "1" : DialogueDocument.string(sound, "pitch", "1");
    }

    /**
     * Does nothing when the key has no target object. A blank volume or pitch is written as "1".
     */
    private void applySelectSoundFields(String key) {
        JsonObject sound = selectObject(key);
        if (sound == null) {
            return;
        }
        if ("textSound.id".equals(key)) {
            putNumberOrString(sound, "vol", firstNonBlank(selectSoundVolume, "1"));
        } else {
            putNumberOrString(sound, "volume", firstNonBlank(selectSoundVolume, "1"));
        }
        putNumberOrString(sound, "pitch", firstNonBlank(selectSoundPitch, "1"));
    }

    /**
     * These lists get the wide flyout: sounds, items, FTB quests and addon JSON pickers.
     */
    private boolean isWideSelectKey(String key) {
        return isSoundSelectKey(key) || isItemSelectKey(key) || isFtbQuestSelectKey(key) || isAddonJsonSelectKey(key);
    }

    private boolean isItemSelectKey(String key) {
        return "choiceFx.itemId".equals(key) || "action.itemId".equals(key) || "route.itemId".equals(key);
    }

    /**
     * All three condition key selects count as quest selects here, whatever the condition's type.
     * That also routes their search through filteredFtbQuestValues.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return "nodeCond.key".equals(key)
                || "routeCond.key".equals(key)
                || "choiceCond.key".equals(key)
                || "route.quest".equals(key)
                || "action.quest".equals(key);
    }

    /**
     * Keys not listed take the addon picker label when one exists, else the raw key.
     */
    private String selectTitle(String key) {
        return switch (key) {
            case "route.mode" -> "route mode";
            case "route.actionType" -> "route action";
            case "route.linkMode", "action.linkMode" -> "link mode";
            case "route.goto" -> "route target";
            case "route.shop", "action.shop" -> "shop JSON";
            case "route.itemId", "action.itemId" -> "item asset";
            case "route.itemOp", "action.itemOp" -> "item op";
            case "route.factionOp", "action.factionOp" -> "faction op";
            case "route.advancementOp", "action.advancementOp" -> "advancement op";
            case "route.op", "action.op" -> "action op";
            case "route.playback", "action.playback" -> tr("gecko_playback", "playback");
            case "route.quest" -> "FTB quest";
            case "choice.conditionMode" -> "choice condition mode";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "condition type";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "condition op";
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> "FTB quest";
            case "action.type" -> tr("action_type", "Action type");
            case "action.value" -> "goto node";
            case "action.moneyOp" -> "money op";
            case "action.quest" -> "FTB quest";
            case "guiSource" -> "GUI type";
            case "choiceFx.editorType" -> "choice FX type";
            case "choiceFx.itemId" -> "item asset";
            case "textSound.id", "choiceSound.soundId" -> "sound asset";
            default -> {
                DialogueActionJsonPicker picker = addonJsonPicker(key);
                yield picker == null ? key : LorvifenGameEditorText.translateIfKey(picker.label());
            }
        };
    }

    /**
     * Returns "" when the key has no target object.
     */
    private String currentSelectValue(String key) {
        JsonObject object = selectObject(key);
        if (object == null) {
            return "";
        }
        return DialogueDocument.string(object, selectProperty(key), selectFallback(key));
    }

    /**
     * Unknown keys return null, and callers treat that as having no target. Route and choice
     * conditions yield null when no route or choice is selected.
     */
    private JsonObject selectObject(String key) {
        return switch (key) {
            case "route.mode", "route.actionType", "route.linkMode", "route.goto", "route.shop", "route.op", "route.moneyOp", "route.quest", "route.itemId", "route.itemOp", "route.factionOp", "route.advancementOp", "route.playback" -> selectedRoute();
            case "route.addonJson" -> selectedRoute();
            case "choice.conditionMode" -> selectedChoice();
            case "nodeCond.type", "nodeCond.op", "nodeCond.key", "nodeCond.scope", "nodeCond.valueType" -> conditionAtOrNull(DialogueDocument.array(currentNode(), "conditions"), nodeConditionIndex);
            case "routeCond.type", "routeCond.op", "routeCond.scope", "routeCond.valueType" -> {
                JsonObject route = selectedRoute();
                yield route == null ? null : conditionAtOrNull(DialogueDocument.array(route, "conditions"), routeConditionIndex);
            }
            case "routeCond.key" -> {
                JsonObject route = selectedRoute();
                yield route == null ? null : conditionAtOrNull(DialogueDocument.array(route, "conditions"), routeConditionIndex);
            }
            case "choiceCond.type", "choiceCond.op", "choiceCond.key", "choiceCond.scope", "choiceCond.valueType" -> {
                JsonObject choice = selectedChoice();
                yield choice == null ? null : conditionAtOrNull(DialogueDocument.array(choice, "conditions"), choiceConditionIndex);
            }
            case "action.type", "action.linkMode", "action.value", "action.shop", "action.op", "action.moneyOp", "action.quest", "action.itemId", "action.itemOp", "action.factionOp", "action.advancementOp", "action.playback" -> selectedAction();
            case "action.addonJson" -> selectedAction();
            case "guiSource" -> DialogueDocument.object(draft.root(), "dialogueDefaultGui");
            case "choiceFx.editorType" -> selectedChoiceFx();
            case "choiceFx.itemId" -> selectedChoiceItem();
            case "textSound.id" -> selectedTextSound();
            case "choiceSound.soundId" -> selectedChoiceSound();
            default -> null;
        };
    }

    /**
     * Returns null unless the choice has "fx" as a JSON object.
     */
    private JsonObject selectedChoiceFx() {
        JsonObject choice = selectedChoice();
        if (choice != null && choice.has("fx") && choice.get("fx").isJsonObject()) {
            return choice.get("fx").getAsJsonObject();
        }
        return null;
    }

    /**
     * Returns null unless the current node's "textFx" is a JSON object.
     */
    private JsonObject selectedTextSound() {
        JsonObject node = currentNode();
        if (node.has("textFx") && node.get("textFx").isJsonObject()) {
            return firstTextSoundFx(node.get("textFx").getAsJsonObject());
        }
        return null;
    }

    /**
     * Returns null unless the choice FX editor type is "sound".
     */
    private JsonObject selectedChoiceSound() {
        JsonObject fx = selectedChoiceFx();
        if (fx != null && "sound".equals(choiceFxEditorType(fx))) {
            return firstChoiceSoundFx(fx);
        }
        return null;
    }

    /**
     * Returns null unless the choice FX editor type is "item".
     */
    private JsonObject selectedChoiceItem() {
        JsonObject fx = selectedChoiceFx();
        if (fx != null && "item".equals(choiceFxEditorType(fx))) {
            return firstChoiceItemFx(fx);
        }
        return null;
    }

    /**
     * Returns null only when the node has no routes. objectAt is given a blank default route for
     * the index.
     */
    private JsonObject selectedRoute() {
        JsonArray routes = DialogueDocument.array(currentNode(), "routes");
        return routes.size() == 0 ? null : objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
    }

}
