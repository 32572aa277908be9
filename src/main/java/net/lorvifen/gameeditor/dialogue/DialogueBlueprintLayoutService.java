/*
 * Turns the nodes of one dialogue set into positioned cards for a blueprint view. nodes walks the
 * names from DialogueDocumentService.nodeNames in that order and keeps only nodes whose
 * meta.setName matches the cleaned set name. Each kept node uses the position stored under
 * positionKey in the document's blueprintNodePositions object, or a slot on a two-column grid. Its
 * label comes from detail.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Pure layout for the dialogue blueprint without client classes. */
public final class DialogueBlueprintLayoutService {
    private DialogueBlueprintLayoutService() {
    }

    public static List<BlueprintNode> nodes(
            DialogueDocument document,
            String setName,
            int cardWidth,
            int cardHeight
    ) {
        if (document == null) return List.of();
        // A null or blank set name becomes default_set, the same value a node without meta.setName
        // is given, so such nodes show up in the default set.
        String clean = setName == null || setName.isBlank() ? "default_set" : setName.trim();
        // Card sizes are floored at 64 by 48, so the grid spacing never collapses.
        int width = Math.max(64, cardWidth);
        int height = Math.max(48, cardHeight);
        List<BlueprintNode> out = new ArrayList<>();
        int index = 0;
        for (String name : DialogueDocumentService.nodeNames(document)) {
            JsonObject node = DialogueDocumentService.nodeByName(document, name);
            String nodeSet = DialogueDocument.string(DialogueDocument.object(node, "meta"), "setName", "default_set");
            if (!clean.equals(nodeSet)) continue;
            // index counts only kept nodes, so skipped sets leave no gaps. For example, the fifth
            // kept node (index 4) lands at col 0, row 2, with fallback y = 12 + 2 * (height + 24).
            int col = index % 2;
            int row = index / 2;
            int fallbackX = 12 + col * (width + 18);
            int fallbackY = 12 + row * (height + 24);
            JsonObject stored = storedPosition(document, clean, name);
            // Each coordinate falls back on its own, so a stored object with only x keeps the grid
            // y.
            int x = DialogueDocument.intValue(stored, "x", fallbackX);
            int y = DialogueDocument.intValue(stored, "y", fallbackY);
            out.add(new BlueprintNode(name, DialogueDocument.string(node, "type", "general"),
                    clean, x, y, width, height, detail(node)));
            index++;
        }
        return List.copyOf(out);
    }

    public static JsonObject storedPosition(DialogueDocument document, String setName, String nodeName) {
        // document must be non-null here; nodes checks that before calling.
        JsonElement positionsElement = document.root().get("blueprintNodePositions");
        // A missing or non-object positions entry gives a fresh empty object rather than null.
        if (positionsElement == null || !positionsElement.isJsonObject()) return new JsonObject();
        JsonObject positions = positionsElement.getAsJsonObject();
        JsonElement element = positions.get(positionKey(setName, nodeName));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * For example, set " act1 " and node "intro" give "act1/intro". Blank names become default_set
     * and start.
     */
    public static String positionKey(String setName, String nodeName) {
        String cleanSet = setName == null || setName.isBlank() ? "default_set" : setName.trim();
        String cleanNode = nodeName == null || nodeName.isBlank() ? "start" : nodeName.trim();
        return cleanSet + "/" + cleanNode;
    }

    private static String detail(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        JsonArray choices = DialogueDocument.array(node, "choice");
        // Start nodes report their route count and all other types report their choice count, so a
        // general node with two choices shows "2 choices".
        if ("start".equals(DialogueDocument.string(node, "type", "general"))) {
            return routes.size() + " routes";
        }
        return choices.size() + " choices";
    }

    public record BlueprintNode(
            String name,
            String type,
            String setName,
            int x,
            int y,
            int width,
            int height,
            String detail
    ) {
    }
}
