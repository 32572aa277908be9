package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;

/**
 * Edits a dialogue set draft and reacts to server JSON lists and payloads. Each reply rebuilds the
 * screen only when the part showing it is open.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private final DialogueDocument draft;

    private final EditorJsonPipeline jsonPipeline;

    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    /**
     * Empty means no dialogue GUI load is pending.
     */
    private String requestedDialogueGuiPath = "";

    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];

    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;

    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean serverDefaultsRequested;
    private static final class ImportEntry {
        final String name;
        final Path path;
        ImportEntry(String name, Path path) { this.name = name; this.path = path; }
    }

    /**
     * Wraps a lone node file into a one-node set payload. For "greet_folder/hello.json" without
     * "nodeName", the set name is the sanitized "greet_folder" and the node is "hello". Without a
     * parent folder, the current set name is used.
     */
    private JsonObject singleNodeImportPayload(Path file, JsonObject wrapper) {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = file.getParent() != null && file.getParent().getFileName() != null
                ? sanitizeSetName(file.getParent().getFileName().toString())
                : currentSetName();
        JsonObject node = nodeFromImportWrapper(wrapper);
        if (node == null) throw new IllegalArgumentException("json is not a dialogue node or dialogue set");
        normalizeImportedNode(node);
        DialogueDocument.object(node, "meta").addProperty("setName", setName);
        String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
        JsonObject nodes = new JsonObject();
        nodes.add(nodeName, node);
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonElement guiElement = wrapper.get("gui");
        // A "gui" object in the wrapper wins. Otherwise the default dialogue GUI is copied.
        payload.add("dialogueDefaultGui", guiElement != null && guiElement.isJsonObject()
                ? guiElement.getAsJsonObject().deepCopy()
                : DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy());
        payload.add("nodes", nodes);
        payload.addProperty("current", nodeName);
        return payload;
    }

    private JsonObject nodeFromImportWrapper(JsonObject wrapper) {
        if (wrapper == null) return null;
        JsonElement nodeElement = wrapper.get("node");
        if (nodeElement != null && nodeElement.isJsonObject()) return nodeElement.getAsJsonObject().deepCopy();
        String type = DialogueDocument.string(wrapper, "type", "");
        // Without a "node" object, the wrapper itself is taken only if its type is "start" or
        // "general". A deep copy is returned, so callers can normalize it without changing the
        // wrapper.
        if (!"start".equals(type) && !"general".equals(type)) return null;
        return wrapper.deepCopy();
    }

    private void normalizeImportedNode(JsonObject node) {
        normalizeConditionArray(DialogueDocument.array(node, "conditions"));
        for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
            if (routeElement != null && routeElement.isJsonObject()) normalizeImportedRoute(routeElement.getAsJsonObject());
        }
        for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
            if (!choiceElement.isJsonObject()) continue;
            JsonObject choice = choiceElement.getAsJsonObject();
            normalizeConditionArray(DialogueDocument.array(choice, "conditions"));
            for (JsonElement actionElement : DialogueDocument.array(choice, "actions")) {
                if (actionElement.isJsonObject()) normalizeImportedAction(actionElement.getAsJsonObject());
            }
        }
    }

    private void normalizeImportedRoute(JsonObject route) {
        normalizeConditionArray(DialogueDocument.array(route, "conditions"));
        JsonArray actions = DialogueDocument.array(route, "actions");
        for (JsonElement actionElement : actions) {
            if (actionElement != null && actionElement.isJsonObject()) normalizeImportedAction(actionElement.getAsJsonObject());
        }
        String actionType = DialogueDocument.string(route, "actionType", "");
        // Only plain routes (blank or "goto" actionType) are rewritten. A route that already names
        // another action type keeps its own target.
        if (!actionType.isBlank() && !"goto".equals(actionType)) return;
        // A plain route takes over the target of its first shop or teleporter action.
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) continue;
            JsonObject action = actionElement.getAsJsonObject();
            String flowType = DialogueDocument.string(action, "type", "");
            if (!"go_shop".equals(flowType) && !"go_teleporter".equals(flowType)) continue;
            String targetKey = "go_shop".equals(flowType) ? "shop" : "teleporter";
            // Target lookup order: the action's own shop/teleporter key, then the action's
            // "value", then the route's key, then the route's "value", then a fallback. For
            // example, a go_shop action with no shop or value, on a route with value "smith",
            // gives "smith". With nothing set anywhere, shops get "bound" and teleporters get
            // "default_teleporter_set.json".
            String target = firstNonBlank(firstNonBlank(DialogueDocument.string(action, targetKey, ""), DialogueDocument.string(action, "value", ""), DialogueDocument.string(route, targetKey, "")), firstNonBlank(DialogueDocument.string(route, "value", ""), "go_teleporter".equals(flowType) ? "default_teleporter_set.json" : "bound"));
            if ("go_teleporter".equals(flowType)) target = TeleporterDocument.resolveSetPath(target);
            DialogueDocument.putString(route, "actionType", flowType);
            DialogueDocument.putString(route, targetKey, target);
            DialogueDocument.putString(route, "value", target);
            // Only the first go_shop or go_teleporter action counts. Later flow actions on the
            // same route are ignored.
            return;
        }
    }

    private void normalizeConditionArray(JsonArray conditions) {
        for (JsonElement element : conditions) {
            if (element != null && element.isJsonObject()) normalizeConditionForUi(element.getAsJsonObject());
        }
    }

    private void normalizeImportedAction(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        // The quest is copied from "key" only when quest is blank and key is present. The key
        // stays in place.
        if (("ftb_task".equals(type) || "ftb_complete".equals(type)) && DialogueDocument.string(action, "quest", "").isBlank() && !DialogueDocument.string(action, "key", "").isBlank()) {
            action.addProperty("quest", DialogueDocument.string(action, "key", ""));
        }
    }

    private int dialogueNodeFileCount(Path folder) {
        if (!Files.isDirectory(folder)) return 0;
        try (Stream<Path> stream = Files.list(folder)) {
            return (int) stream.filter(p -> Files.isRegularFile(p) && isDialogueNodeJson(p) && looksLikeDialogueNodeJson(p)).count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private boolean looksLikeDialogueNodeJson(Path path) {
        try {
            JsonObject wrapper = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file that is a whole set payload is not counted as a single node, even if it also
            // looks like one. Unreadable or non-object files count as false.
            return !isDialogueSetPayload(wrapper) && nodeFromImportWrapper(wrapper) != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean isDialogueNodeJson(Path path) {
        String name = path != null && path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        // Lower-cased first, so ".JSON" matches. The set file itself, "dialogue_set.json", is
        // excluded.
        return name.endsWith(".json") && !"dialogue_set.json".equals(name);
    }

    private int compareDialogueNodeJson(Path left, Path right) {
        String a = stripJson(left.getFileName().toString());
        String b = stripJson(right.getFileName().toString());
        int ai = parseSortInt(a);
        int bi = parseSortInt(b);
        // Numeric names sort first, in numeric order. Every other name maps to Integer.MAX_VALUE
        // and sorts after them, case-insensitively. Example: "2" < "10" < "Intro" < "outro".
        if (ai != bi) return Integer.compare(ai, bi);
        return a.compareToIgnoreCase(b);
    }

    private int parseSortInt(String value) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return Integer.MAX_VALUE; }
    }

    private String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // Drops only a trailing ".json" in any case (5 characters). "a.json.bak" is kept whole.
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    private String firstStartNodeName(JsonObject nodes) {
        for (String name : nodes.keySet()) {
            JsonElement element = nodes.get(name);
            if (element != null && element.isJsonObject() && "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) return name;
        }
        // Falls back to the first key when no node has type "start". The nodes object must not be
        // empty, or the iterator throws.
        return nodes.keySet().iterator().next();
    }



    private List<ImportEntry> guiSearchEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // The list is requested only while the cache is empty. This call returns what is cached
        // now, possibly nothing. The reply refills the cache and rebuilds the screen.
        if (serverGuiEntries.isEmpty()) jsonPipeline.requestList("gui");
        entries.addAll(serverGuiEntries);
        return entries;
    }

    private void applyGuiSearch(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(rawPath, "default_dialogue_gui.json");
        // Remembers the pending load, so the later "gui" response can be matched to it.
        requestedDialogueGuiPath = relative;
        jsonPipeline.requestLoad("gui", relative);
        showStatus("[system] validating dialogue GUI: " + relative);
    }

    private void applyDialogueGuiPath(String relative) {
        // Split at the last '/': "npc/talk/box.json" gives subPath "npc/talk" and fileName
        // "box.json". Without a slash, subPath is "".
        int slash = relative.lastIndexOf('/');
        String subPath = slash < 0 ? "" : relative.substring(0, slash);
        String fileName = slash < 0 ? relative : relative.substring(slash + 1);
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        DialogueDocument.putString(gui, "guiSource", "custom");
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", relative);
        // Cleared so a repeated response for the same path is not applied again.
        requestedDialogueGuiPath = "";
    }


    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // A null list is treated as empty.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("dialogue_set".equals(kind)) {
            replaceServerDialogueSetEntries(safeEntries);
            // Rebuild only when the flyout showing this list is open.
            if ("import".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            serverGuiEntries.clear();
            for (String entry : safeEntries) {
                if (entry != null && !entry.isBlank()) serverGuiEntries.add(new ImportEntry(entry, Path.of(entry)));
            }
            if ("guiSearch".equals(fileFlyoutMode)) init();
            return;
        }
        if ("npc_shop".equals(kind)) {
            serverShopIds = safeEntries.toArray(new String[0]);
            if ("action.shop".equals(selectFlyoutKey) || "route.shop".equals(selectFlyoutKey)) init();
            return;
        }
        if ("teleporter_set".equals(kind)) {
            serverTeleporterIds = safeEntries.toArray(new String[0]);
            if ("action.teleporter".equals(selectFlyoutKey) || "route.teleporter".equals(selectFlyoutKey)) init();
            return;
        }
        // Any other kind goes to the add-on picker of the open select flyout. Kinds are compared
        // case-insensitively.
        DialogueActionJsonPicker picker = addonJsonPicker(selectFlyoutKey);
        if (picker != null && picker.serverJsonKind().equalsIgnoreCase(kind)) init();
    }

    private void replaceServerDialogueSetEntries(List<String> entries) {
        serverDialogueSetEntries.clear();
        for (String entry : entries == null ? List.<String>of() : entries) {
            if (entry == null || entry.isBlank()) continue;
            // Entries that Path.of rejects are skipped instead of failing the whole list.
            try { serverDialogueSetEntries.add(new ImportEntry(entry, Path.of(entry))); }
            catch (RuntimeException ignored) { }
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Server default GUI is applied only while there are no unsaved edits and the GUI is
            // still unset. The snapshot and undo baseline are then reset, so the applied defaults
            // don't show up as an unsaved change.
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            // Backslashes are turned into '/' so a server path can equal the normalized requested
            // path.
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // A GUI response is applied only if it answers the pending request. Stale or unrelated
            // GUI loads fall through and are ignored.
            if (!requestedDialogueGuiPath.isBlank() && requestedDialogueGuiPath.equals(cleanPath)) {
                // A non-dialogue GUI is refused and the pending request is dropped, so the current
                // GUI stays.
                if (!EditorJsonViewer.matchesGuiTypeJson(json, "dialogue")) {
                    requestedDialogueGuiPath = "";
                    showStatus("[system] selected GUI JSON is not a dialogue GUI: " + cleanPath);
                    return;
                }
                applyDialogueGuiPath(cleanPath);
                showStatus("[system] selected dialogue GUI: " + cleanPath);
                init();
            }
            return;
        }
        if (!"dialogue_set".equals(kind)) return;
        try {
            // A null body parses to a JSON null, and getAsJsonObject then throws. That is caught
            // below and shown as a status line.
            JsonObject payload = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            importSetPayload(payload, Path.of(path == null ? "" : path));
            // Clamp and the single-start rule run before the snapshot is taken. That way the
            // loaded set counts as saved, and undo can't step back into the previous set.
            draft.clamp();
            enforceSingleStart();
            savedSnapshot = currentSnapshot();
            undoHistory.reset(savedSnapshot);
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", path, "");
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            showStatus("[system] loaded server dialogue set: " + path);
            init();
        } catch (RuntimeException e) {
            showStatus("[system] server dialogue load failed: " + e.getMessage());
        }
    }

    private String defaultSetFolder() { return LorvifenEditorPaths.display("dialogue_sets/" + setFolderName(currentSetName())); }

    private boolean currentDialogueSaveProtected() { return isProtectedDialogueSet(currentSetName()); }

    private boolean isProtectedDialogueSet(String setName) {
        String folderName = setFolderName(setName);
        // A set is protected if storage marks it, or if its folder resolves to the same file as
        // default_set. Existence is checked first because isSameFile throws on missing paths. Any
        // failure counts as not protected.
        if (ServerJsonStorage.isProtectedDefault("dialogue_set", folderName)) return true;
        try {
            Path candidate = safeDialogueSetFolder(folderName);
            Path protectedFolder = safeDialogueSetFolder("default_set");
            return Files.exists(candidate) && Files.exists(protectedFolder) && Files.isSameFile(candidate, protectedFolder);
        } catch (IOException | RuntimeException ignored) { return false; }
    }

    private JsonObject blueprintPositions() { return DialogueDocument.object(draft.root(), "blueprintNodePositions"); }

    /**
     * Key form is "<set folder>/<sanitized node name>". Export and storage must build it the same
     * way.
     */
    private String blueprintPositionKey(String setName, String nodeName) { return setFolderName(setName) + "/" + sanitizeName(nodeName); }

    private int blueprintStoredInt(String key, String property, int fallback) {
        JsonElement positionElement = blueprintPositions().get(key);
        if (positionElement == null || !positionElement.isJsonObject()) return fallback;
        JsonObject position = positionElement.getAsJsonObject();
        JsonElement element = position.get(property);
        // Non-primitive values, and strings that aren't integers (getAsInt throws), return the
        // fallback.
        if (element == null || !element.isJsonPrimitive()) return fallback;
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void storeBlueprintPosition(String nodeName, int x, int y) {
        String setName = setNameOf(nodeByName(nodeName));
        JsonObject position = DialogueDocument.object(blueprintPositions(), blueprintPositionKey(setName, nodeName));
        position.addProperty("x", x);
        position.addProperty("y", y);
    }

    private JsonObject exportSetPayload(String setName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", draft.enabled);
        payload.add("globals", DialogueDocument.object(draft.root(), "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(draft.root(), "globalCompatibility").deepCopy());
        payload.add("dialogueDefaultGui", DialogueDocument.object(draft.root(), "dialogueDefaultGui").deepCopy());
        JsonObject exportedNodes = new JsonObject();
        for (String name : nodeNames()) {
            JsonObject node = nodeByName(name);
            // Only nodes whose meta setName equals the exported set are written. Positions are
            // copied only for those nodes.
            if (setName.equals(setNameOf(node))) exportedNodes.add(name, node.deepCopy());
        }
        payload.add("nodes", exportedNodes);
        JsonObject exportedPositions = new JsonObject();
        JsonObject positions = blueprintPositions();
        for (String name : exportedNodes.keySet()) {
            String key = blueprintPositionKey(setName, name);
            JsonElement position = positions.get(key);
            if (position != null && position.isJsonObject()) exportedPositions.add(key, position.deepCopy());
        }
        payload.add("blueprintNodePositions", exportedPositions);
        payload.addProperty("current", currentName());
        return payload;
    }

    private void importSetPayload(JsonObject payload, Path folder) {
        if (payload == null) throw new IllegalArgumentException("empty set payload");
        dialogueSetPasteTargetSelected = false;
        selectedNodeNames.clear();
        recentlyPastedNodeNames.clear();
        recentlyPastedUntil = 0L;
        String importedSet = DialogueDocument.string(payload, "setName", "");
        if (importedSet.isBlank() && folder != null && folder.getFileName() != null) importedSet = folder.getFileName().toString();
        if (importedSet.isBlank()) importedSet = currentSetName();
        importedSet = sanitizeSetName(importedSet);
        JsonObject incomingNodes = DialogueDocument.object(payload, "nodes");
        // This check runs before the draft root is touched, so an empty set leaves the document as
        // it was. Only the selection state has been cleared by then.
        if (incomingNodes.size() == 0) throw new IllegalArgumentException("set has no nodes");
        JsonObject nodes = new JsonObject();
        JsonArray sets = new JsonArray();
        sets.add(importedSet);
        // The registry is replaced with a one-element list: an import switches the whole draft to
        // the imported set.
        draft.root().add("setRegistry", sets);
        draft.root().addProperty("selectedSetScope", importedSet);
        // Each section is copied only when it is a JSON object. Missing or malformed sections keep
        // the draft's current values.
        if (payload.has("globals") && payload.get("globals").isJsonObject()) draft.root().add("globals", payload.get("globals").getAsJsonObject().deepCopy());
        if (payload.has("globalCompatibility") && payload.get("globalCompatibility").isJsonObject()) draft.root().add("globalCompatibility", payload.get("globalCompatibility").getAsJsonObject().deepCopy());
        if (payload.has("dialogueDefaultGui") && payload.get("dialogueDefaultGui").isJsonObject()) draft.root().add("dialogueDefaultGui", payload.get("dialogueDefaultGui").getAsJsonObject().deepCopy());
        if (payload.has("blueprintNodePositions") && payload.get("blueprintNodePositions").isJsonObject()) draft.root().add("blueprintNodePositions", payload.get("blueprintNodePositions").getAsJsonObject().deepCopy());
        Map<String, String> renameMap = new HashMap<>();
        List<String> addedNames = new ArrayList<>();
        for (String oldName : incomingNodes.keySet()) {
            JsonElement element = incomingNodes.get(oldName);
            // Non-object node entries are dropped and never enter renameMap.
            if (element == null || !element.isJsonObject()) continue;
            // Names are sanitized, and blank results become "dialogue". Two source names that
            // sanitize alike get a numeric suffix. renameMap keys on the raw name so references
            // and "current" can be remapped.
            String newName = sanitizeName(oldName);
            if (newName.isBlank()) newName = "dialogue";
            if (nodes.has(newName)) newName = uniqueImportedNodeName(nodes, newName);
            JsonObject node = element.getAsJsonObject().deepCopy();
            normalizeImportedNode(node);
            DialogueDocument.object(node, "meta").addProperty("setName", importedSet);
            nodes.add(newName, node);
            renameMap.put(oldName, newName);
            addedNames.add(newName);
        }
        draft.root().add("nodes", nodes);
        updateImportedReferences(renameMap, addedNames);
        String importedCurrent = DialogueDocument.string(payload, "current", "");
        // The saved "current" is used only if it survived the rename. Otherwise the set's start
        // node is used, then the first imported node.
        String current = renameMap.getOrDefault(importedCurrent, "");
        if (current.isBlank()) current = findStartNodeName(importedSet);
        if (current == null || current.isBlank()) current = addedNames.isEmpty() ? currentName() : addedNames.get(0);
        draft.root().addProperty("selectedSetScope", importedSet);
        draft.root().addProperty("current", current);
    }

    private String uniqueImportedNodeName(JsonObject nodes, String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) base = "dialogue";
        if (!nodes.has(base)) return base;
        // The suffix starts at nodes.size() + 1, but never below 2. With "intro" among 3 nodes,
        // the first try is "intro_4".
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do { next = base + "_" + (index++); } while (nodes.has(next));
        return next;
    }
}
