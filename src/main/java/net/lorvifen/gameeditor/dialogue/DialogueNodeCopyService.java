/*
 * Copies selected dialogue nodes and their blueprint positions into an immutable clipboard, then
 * pastes them into a target document under fresh names. capture walks the document's own node
 * order, deep-copying each selected object node and the position stored under its set/node key.
 * paste first reserves a unique "_copy" name for every clipboard node. It then rewrites goto
 * references between the copied nodes, stamps the target set name into each node's meta, demotes
 * surplus start nodes and writes shifted positions. The caller's pasteCount scales the shift, so
 * repeated pastes land further from the source.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DialogueNodeCopyService {
    /**
     * Amount added to both x and y of a pasted position, multiplied by the paste count.
     */
    private static final int PASTE_OFFSET = 24;

    private DialogueNodeCopyService() {
    }

    /**
     * Result order follows the document's node order, not orderedNames; names absent from the
     * document or not bound to JSON objects are skipped, and duplicates collapse in the set. A
     * null document or a null or empty name list gives the shared empty clipboard.
     */
    public static ClipboardData capture(DialogueDocument document, List<String> orderedNames, String sourceSet, JsonObject blueprintPositions) {
        if (document == null || orderedNames == null || orderedNames.isEmpty()) {
            return ClipboardData.empty();
        }
        JsonObject nodes = document.nodes();
        LinkedHashMap<String, JsonObject> copyNodes = new LinkedHashMap<>();
        LinkedHashMap<String, JsonObject> copyPositions = new LinkedHashMap<>();
        Set<String> selected = new LinkedHashSet<>(orderedNames);
        for (String nodeName : nodes.keySet()) {
            if (!selected.contains(nodeName)) {
                continue;
            }
            JsonElement element = nodes.get(nodeName);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            copyNodes.put(nodeName, element.getAsJsonObject().deepCopy());
            // The key uses cleaned names, so set "quests/intro" and node "Hello world" look up
            // "intro/Hello_world"; a missing position just leaves the node without one.
            JsonElement positionElement = blueprintPositions == null ? null : blueprintPositions.get(positionKey(sourceSet, nodeName));
            if (positionElement != null && positionElement.isJsonObject()) {
                copyPositions.put(nodeName, positionElement.getAsJsonObject().deepCopy());
            }
        }
        return new ClipboardData(sourceSet, copyNodes, copyPositions);
    }

    /**
     * Mutates the target's nodes and the given positions object in place. All new names are
     * assigned before any node is added, so references between copied nodes can be remapped to
     * names that exist once the paste is done.
     */
    public static PasteResult paste(DialogueDocument target, ClipboardData clipboard, String targetSet, JsonObject blueprintPositions, int pasteCount) {
        if (target == null || clipboard == null || clipboard.isEmpty()) {
            return PasteResult.empty();
        }
        JsonObject nodes = target.nodes();
        // Holds existing names plus names handed out in this paste, so "a b" and "a_b" both
        // cleaning to "a_b" become "a_b_copy" and "a_b_copy_2".
        Set<String> reservedNames = new LinkedHashSet<>(nodes.keySet());
        LinkedHashMap<String, String> renameMap = new LinkedHashMap<>();
        for (String oldName : clipboard.nodeNames()) {
            String nextName = uniqueCopyName(oldName, reservedNames);
            renameMap.put(oldName, nextName);
            reservedNames.add(nextName);
        }
        // Computed once from the target; it is then set by the first pasted start node that is
        // kept, so later ones are demoted.
        boolean hasStart = containsStartNode(nodes);
        List<String> pastedNames = new ArrayList<>();
        // A pasteCount of zero or below counts as 1; e.g. pasteCount 3 shifts each position by 72.
        int offsetAmount = PASTE_OFFSET * Math.max(1, pasteCount);
        for (String oldName : clipboard.nodeNames()) {
            String newName = renameMap.get(oldName);
            // node returns a fresh deep copy, so the edits below never touch the clipboard and the
            // same clipboard can be pasted again.
            JsonObject copiedNode = clipboard.node(oldName);
            if (copiedNode == null) {
                continue;
            }
            // Only references to nodes in the clipboard are rewritten; gotos to nodes outside the
            // selection keep their old names.
            remapInternalReferences(copiedNode, renameMap);
            // cleanSetName keeps the last path segment, so target "quests/intro" is stored as
            // "intro".
            DialogueDocument.object(copiedNode, "meta").addProperty("setName", cleanSetName(targetSet));
            // Only one start node is kept; further pasted start nodes become general nodes without routes.
            if ("start".equals(DialogueDocument.string(copiedNode, "type", "general"))) {
                if (hasStart) {
                    copiedNode.addProperty("type", "general");
                    clear(DialogueDocument.array(copiedNode, "routes"));
                } else {
                    hasStart = true;
                }
            }
            // newName is not among the reserved names, so this never replaces a node already in
            // the target.
            nodes.add(newName, copiedNode);
            pastedNames.add(newName);
            JsonObject sourcePosition = clipboard.position(oldName);
            // Missing or non-numeric x or y read as 0 before the offset is added.
            if (sourcePosition != null && blueprintPositions != null) {
                JsonObject copiedPosition = sourcePosition.deepCopy();
                copiedPosition.addProperty("x", intValue(sourcePosition, "x") + offsetAmount);
                copiedPosition.addProperty("y", intValue(sourcePosition, "y") + offsetAmount);
                blueprintPositions.add(positionKey(targetSet, newName), copiedPosition);
            }
        }
        return new PasteResult(pastedNames, renameMap);
    }

    /**
     * Rewrites the goto field of each route, plus goto actions inside routes and inside choice
     * entries; non-object entries are skipped.
     */
    private static void remapInternalReferences(JsonObject node, Map<String, String> renameMap) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        for (JsonElement routeElement : routes) {
            if (!routeElement.isJsonObject()) {
                continue;
            }
            JsonObject route = routeElement.getAsJsonObject();
            String goTo = DialogueDocument.string(route, "goto", "");
            if (renameMap.containsKey(goTo)) {
                route.addProperty("goto", renameMap.get(goTo));
            }
            remapGotoActions(DialogueDocument.array(route, "actions"), renameMap);
        }
        JsonArray choices = DialogueDocument.array(node, "choice");
        for (JsonElement choiceElement : choices) {
            if (choiceElement.isJsonObject()) {
                remapGotoActions(DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"), renameMap);
            }
        }
    }

    private static void remapGotoActions(JsonArray actions, Map<String, String> renameMap) {
        for (JsonElement actionElement : actions) {
            if (!actionElement.isJsonObject()) {
                continue;
            }
            JsonObject action = actionElement.getAsJsonObject();
            String value = DialogueDocument.string(action, "value", "");
            // Only actions of type "goto" whose value names a copied node are changed.
            if ("goto".equals(DialogueDocument.string(action, "type", "")) && renameMap.containsKey(value)) {
                action.addProperty("value", renameMap.get(value));
            }
        }
    }

    private static boolean containsStartNode(JsonObject nodes) {
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            // A node with no type counts as not being a start node.
            if (element != null && element.isJsonObject() && "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "intro" with "intro_copy" and "intro_copy_2" reserved yields "intro_copy_3"; a name
     * that cleans to blank becomes "dialogue_copy".
     */
    private static String uniqueCopyName(String nodeName, Set<String> reservedNames) {
        String clean = cleanNodeName(nodeName);
        if (clean.isBlank()) {
            clean = "dialogue";
        }
        String base = clean + "_copy";
        if (!reservedNames.contains(base)) {
            return base;
        }
        int index = 2;
        String candidate;
        do {
            candidate = base + "_" + index++;
        } while (reservedNames.contains(candidate));
        return candidate;
    }

    private static String positionKey(String setName, String nodeName) {
        return cleanSetName(setName) + "/" + cleanNodeName(nodeName);
    }

    private static String cleanSetName(String raw) {
        // Keeps only the last segment after turning backslashes into slashes; e.g.
        // "\chapters\intro " gives "intro", while a trailing slash leaves a blank that becomes
        // "default_set".
        String value = raw == null ? "" : raw.replace('\\', '/').trim();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        return value.isBlank() ? "default_set" : value;
    }

    private static String cleanNodeName(String raw) {
        // Spaces become underscores and any character other than ASCII letters, digits,
        // underscore, hyphen or dot is dropped, so "Hi there!" becomes "Hi_there".
        String value = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Returns 0 for a missing or non-primitive value and for a primitive that Gson cannot read as
     * an int, such as the string "abc".
     */
    private static int intValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return 0;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Removes from the end so no remaining element shifts on each removal.
     */
    private static void clear(JsonArray array) {
        while (array.size() > 0) {
            array.remove(array.size() - 1);
        }
    }

    /**
     * Snapshot of copied nodes and positions: the constructor deep-copies both maps and node and
     * position hand out deep copies, so stored JSON cannot be changed through this object. Entries
     * with a null key or value are dropped.
     */
    public static final class ClipboardData {
        private static final ClipboardData EMPTY = new ClipboardData("", Map.of(), Map.of());

        private final String sourceSet;
        private final LinkedHashMap<String, JsonObject> nodes;
        private final LinkedHashMap<String, JsonObject> positions;

        private ClipboardData(String sourceSet, Map<String, JsonObject> nodes, Map<String, JsonObject> positions) {
            this.sourceSet = sourceSet == null ? "" : sourceSet;
            this.nodes = deepCopy(nodes);
            this.positions = deepCopy(positions);
        }

        public static ClipboardData empty() {
            return EMPTY;
        }

        public boolean isEmpty() {
            return nodes.isEmpty();
        }

        public int size() {
            return nodes.size();
        }

        public String sourceSet() {
            return sourceSet;
        }

        /**
         * Returns a read-only snapshot of names in capture order.
         */
        public List<String> nodeNames() {
            return Collections.unmodifiableList(new ArrayList<>(nodes.keySet()));
        }

        private JsonObject node(String name) {
            JsonObject node = nodes.get(name);
            return node == null ? null : node.deepCopy();
        }

        private JsonObject position(String name) {
            JsonObject position = positions.get(name);
            return position == null ? null : position.deepCopy();
        }

        private static LinkedHashMap<String, JsonObject> deepCopy(Map<String, JsonObject> source) {
            LinkedHashMap<String, JsonObject> copy = new LinkedHashMap<>();
            if (source == null) {
                return copy;
            }
            for (Map.Entry<String, JsonObject> entry : source.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    copy.put(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            return copy;
        }
    }

    /**
     * Outcome of a paste: names added to the target in paste order and the map from each clipboard
     * name to its new name, both held as read-only copies.
     */
    public static final class PasteResult {
        private static final PasteResult EMPTY = new PasteResult(List.of(), Map.of());

        private final List<String> pastedNames;
        private final Map<String, String> renameMap;

        private PasteResult(List<String> pastedNames, Map<String, String> renameMap) {
            this.pastedNames = List.copyOf(pastedNames);
            this.renameMap = Collections.unmodifiableMap(new LinkedHashMap<>(renameMap));
        }

        public static PasteResult empty() {
            return EMPTY;
        }

        public boolean isEmpty() {
            return pastedNames.isEmpty();
        }

        public List<String> pastedNames() {
            return pastedNames;
        }

        public Map<String, String> renameMap() {
            return renameMap;
        }
    }
}
