/*
 * Filters node names for the dialogue editor's search. For each node it joins the node name, its
 * text and its choice labels into one string, adding their translations when flagged. It keeps the
 * node only if every query word occurs in that string. An anchor node narrows the candidates to
 * itself and its one-step neighbours through internal goto links, found by related, targets and
 * addActions. Results follow the order of the document's node keys.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Filters dialogue node names by search words over node names, texts and choice labels. */
public final class DialogueNodeSearch {
    /**
     * Matches § or & followed by a color or format character, case-insensitively, so formatting
     * codes don't split words.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)[§&][0-9a-fk-or]");

    private DialogueNodeSearch() {
    }

    public static List<String> names(DialogueDocument document, String query, String anchorNode,
                                     Function<String, String> translation) {
        if (document == null) {
            return List.of();
        }
        JsonObject nodes = document.nodes();
        // With a blank anchor every node is a candidate; an anchor that names no node yields an
        // empty set and so no results.
        Set<String> candidates = anchorNode == null || anchorNode.isBlank()
                ? null : related(nodes, anchorNode);
        String normalized = normalize(query).trim();
        // An empty query gives no terms, so every candidate matches.
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        List<String> names = new ArrayList<>();
        for (String node : nodes.keySet()) {
            if (candidates != null && !candidates.contains(node)) {
                continue;
            }
            JsonObject object = object(nodes.get(node));
            StringBuilder searchable = new StringBuilder(node);
            appendText(searchable, object, "text", "textTranslationKey", translation);
            for (JsonElement choiceElement : array(object, "choice")) {
                JsonObject choice = object(choiceElement);
                appendText(searchable, choice, "label", "labelTranslationKey", translation);
            }
            String text = normalize(searchable.toString());
            boolean matches = true;
            // Terms must all match, as substrings in any order: text "Hello &aWorld" normalizes to
            // "hello world" and matches the query "world hel".
            for (String term : terms) {
                if (!text.contains(term)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                names.add(node);
            }
        }
        return List.copyOf(names);
    }

    /**
     * Collects start, the nodes it links to and the nodes that link to it, one step in each
     * direction; retainAll then drops link targets that name no existing node.
     */
    private static Set<String> related(JsonObject nodes, String start) {
        Set<String> result = new LinkedHashSet<>();
        if (!nodes.has(start)) {
            return result;
        }
        result.add(start);
        for (String node : nodes.keySet()) {
            Set<String> targets = targets(object(nodes.get(node)));
            if (node.equals(start)) {
                result.addAll(targets);
            }
            if (targets.contains(start)) {
                result.add(node);
            }
        }
        result.retainAll(nodes.keySet());
        return result;
    }

    /**
     * Routes count when actionType is "goto" or missing and linkMode is "internal" or missing;
     * node and choice actions need an explicit type of "goto". Empty target ids are removed at the
     * end.
     */
    private static Set<String> targets(JsonObject node) {
        Set<String> result = new LinkedHashSet<>();
        for (JsonElement element : array(node, "routes")) {
            JsonObject route = object(element);
            if ("goto".equals(string(route, "actionType", "goto")) && internal(route)) {
                result.add(string(route, "goto", ""));
            }
        }
        addActions(result, array(node, "actions"));
        for (JsonElement element : array(node, "choice")) {
            addActions(result, array(object(element), "actions"));
        }
        result.remove("");
        return result;
    }

    private static void addActions(Set<String> target, JsonArray actions) {
        for (JsonElement element : actions) {
            JsonObject action = object(element);
            if ("goto".equals(string(action, "type", "")) && internal(action)) {
                target.add(string(action, "value", ""));
            }
        }
    }

    private static boolean internal(JsonObject object) {
        return "internal".equals(string(object, "linkMode", "internal"));
    }

    /**
     * The literal is always added; when the translation flag is true the resolved text is added
     * too, so a node matches on either its key or its displayed text.
     */
    private static void appendText(StringBuilder builder, JsonObject object, String key,
                                   String translationKey, Function<String, String> translation) {
        String literal = string(object, key, "");
        builder.append('\n').append(literal);
        if (translation != null && DialogueDocument.bool(object, translationKey, false)) {
            String resolved = translation.apply(literal);
            if (resolved != null) {
                builder.append('\n').append(resolved);
            }
        }
    }

    /**
     * Strips formatting codes and lowercases with Locale.ROOT so matching doesn't depend on the
     * default locale; null reads as "".
     */
    private static String normalize(String text) {
        return LEGACY_CODE.matcher(text == null ? "" : text)
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * These helpers turn missing or wrongly typed JSON into an empty object, an empty array or the
     * fallback, so malformed nodes are searched as empty instead of throwing.
     */
    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }
}
