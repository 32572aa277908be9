/*
 * Builds a render plan for one dialogue set: the cards from DialogueBlueprintLayoutService plus
 * directed links between them. For each card it reads the goto of every route and every goto
 * action inside each choice's actions. A link is added only when its target names a card in the
 * same plan. Links follow card order, with routes before choice actions, and repeated links are
 * kept.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Pure typed edges derived from one document layout snapshot. */
public final class DialogueBlueprintRenderer {
    private DialogueBlueprintRenderer() {}

    public static BlueprintRenderPlan plan(
            DialogueDocument document, String setName, int cardWidth, int cardHeight) {
        List<DialogueBlueprintLayoutService.BlueprintNode> nodes =
                DialogueBlueprintLayoutService.nodes(document, setName, cardWidth, cardHeight);
        // Indexes cards by name for resolving link targets. If a name repeats, the merge function
        // keeps the first card, where toMap would otherwise throw.
        Map<String, DialogueBlueprintLayoutService.BlueprintNode> byName =
                nodes.stream().collect(Collectors.toMap(
                        DialogueBlueprintLayoutService.BlueprintNode::name, Function.identity(),
                        (left, right) -> left));
        List<BlueprintLink> links = new ArrayList<>();
        for (DialogueBlueprintLayoutService.BlueprintNode from : nodes) {
            // The node JSON is looked up again by name because cards carry only layout data.
            JsonObject node = DialogueDocumentService.nodeByName(document, from.name());
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (routeElement != null && routeElement.isJsonObject()) {
                    addLink(
                            links,
                            from,
                            byName.get(DialogueDocument.string(
                                    routeElement.getAsJsonObject(), "goto", "")),
                            "route");
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (choiceElement == null || !choiceElement.isJsonObject()) continue;
                for (JsonElement actionElement : DialogueDocument.array(
                        choiceElement.getAsJsonObject(), "actions")) {
                    if (actionElement == null || !actionElement.isJsonObject()) continue;
                    JsonObject action = actionElement.getAsJsonObject();
                    // Only actions whose type is goto make a link; other action types are ignored.
                    if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
                        addLink(
                                links,
                                from,
                                byName.get(DialogueDocument.string(action, "value", "")),
                                "choice");
                    }
                }
            }
        }
        return new BlueprintRenderPlan(nodes, List.copyOf(links));
    }

    private static void addLink(
            List<BlueprintLink> links,
            DialogueBlueprintLayoutService.BlueprintNode from,
            DialogueBlueprintLayoutService.BlueprintNode to,
            String kind) {
        // Drops links with an unresolved end and links whose target is the very same card
        // instance, such as a node whose goto names itself when that name is unique in the set.
        if (from != null && to != null && from != to) {
            links.add(new BlueprintLink(from.name(), to.name(), kind));
        }
    }

    /**
     * kind is "route" or "choice", depending on which part of the node produced the link.
     */
    public record BlueprintLink(String from, String to, String kind) {}

    public record BlueprintRenderPlan(
            List<DialogueBlueprintLayoutService.BlueprintNode> nodes,
            List<BlueprintLink> links) {}
}
