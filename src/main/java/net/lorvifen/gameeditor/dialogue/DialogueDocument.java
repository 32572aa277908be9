/*
 * Holds a dialogue graph as a mutable Gson JSON tree and keeps that tree in a repaired shape. Each
 * construction, each serialization and each network write runs clamp. Clamp fills missing globals,
 * set names, nodes and GUI defaults, normalizes every node and choice, points start routes at the
 * lowest-ranked general node, and fixes the current-node pointer. A document can be built from a
 * full tree, from a single-node payload of nodeName, node and gui, or from legacy title, line and
 * choice arrays. Text that is blank, unparseable or not a JSON object becomes the tutorial tree
 * from defaultRoot. The static helpers get or create child objects and arrays and read values with
 * fallbacks, so callers edit the tree in place.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Dialogue document backed by a dialogue.json compatible JSON tree.
 */
public final class DialogueDocument {
    /**
     * Size cap of 1,048,576 bytes, counted on the UTF-8 encoding rather than in characters, and
     * checked by both write and read.
     */
    public static final int MAX_JSON_BYTES = 1024 * 1024;

    /**
     * Pretty printing is what toJson and therefore write use, so the indentation whitespace counts
     * toward MAX_JSON_BYTES.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Kept outside the JSON tree, so it is written to the network separately, ahead of the JSON
     * bytes, and is carried through copy and replaceJson on its own.
     */
    public boolean enabled;
    /**
     * Never null once a constructor finishes; root() hands out this live reference, so outside
     * edits change the document directly.
     */
    private JsonObject root;

    private DialogueDocument(boolean enabled, JsonObject root) {
        this.enabled = enabled;
        // A null root means the tutorial tree, which is how fromJson turns bad text into the
        // default document.
        this.root = root == null ? defaultRoot() : root;
        // Clamping here means every instance, including copies, starts out repaired.
        clamp();
    }

    public DialogueDocument() {
        this(true, defaultRoot());
    }

    public static DialogueDocument defaults() {
        return new DialogueDocument();
    }

    public static DialogueDocument empty() {
        return new DialogueDocument(true, emptyRoot());
    }

    /**
     * Parse errors are swallowed here, and a valid non-object such as "[1]" is treated the same
     * way, so both yield the tutorial tree; callers that must reject bad text have to parse it
     * first, as replaceJson and read do.
     */
    public static DialogueDocument fromJson(boolean enabled, String json) {
        JsonObject parsed = null;
        if (json != null && !json.isBlank()) {
            try {
                JsonElement e = JsonParser.parseString(json);
                if (e != null && e.isJsonObject()) parsed = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                parsed = null;
            }
        }
        // A "node" key that holds an object marks the single-node payload form, and this check
        // wins even if a "nodes" key is also present.
        if (parsed != null && parsed.has("node") && parsed.get("node").isJsonObject()) {
            return fromSingleNodeJson(enabled, parsed);
        }
        return new DialogueDocument(enabled, parsed);
    }

    private static DialogueDocument fromSingleNodeJson(boolean enabled, JsonObject payload) {
        // Starts from the default tree so that the globals, GUI and set registry are inherited,
        // then wipes the tutorial nodes.
        DialogueDocument doc = defaults();
        doc.enabled = enabled;
        JsonObject root = doc.root();
        JsonObject nodes = object(root, "nodes");
        clearObject(nodes);
        // Falls back to "dialogue_1" when nodeName is absent or cannot be read as a string.
        String nodeName = string(payload, "nodeName", "dialogue_1");
        // Deep copy, so normalizing the node does not alter the caller's payload.
        JsonObject node = payload.get("node").getAsJsonObject().deepCopy();
        if (!"start".equals(string(node, "type", "general")) && !"general".equals(string(node, "type", "general"))) {
            node.addProperty("type", "general");
        }
        normalizeNode(node, "default_set");
        // The key "start" is kept for a start-type node, so a general node sent as "start" is
        // stored as "dialogue_1" instead, and a fresh start node is then built that routes to it.
        if ("start".equals(nodeName) && !"start".equals(string(node, "type", ""))) nodeName = "dialogue_1";
        nodes.add(nodeName, node);
        // An optional gui object replaces dialogueDefaultGui as a whole; clamp afterwards runs
        // fillBlankDialogueGui over the root.
        if (payload.has("gui") && payload.get("gui").isJsonObject()) root.add("dialogueDefaultGui", payload.get("gui").getAsJsonObject().deepCopy());
        // A start-type payload becomes the current node itself, and its routes stay as supplied:
        // with no general node present, repairStartRoutes returns early and leaves them untouched.
        if ("start".equals(string(node, "type", ""))) {
            root.addProperty("current", nodeName);
        } else {
            // Otherwise a synthesized start node with one unconditional route leads into the
            // payload node, and start becomes current.
            JsonObject start = defaultNode("start", "default_set");
            JsonArray routes = array(start, "routes");
            clearArray(routes);
            routes.add(defaultRoute(nodeName));
            nodes.add("start", start);
            root.addProperty("current", "start");
        }
        doc.clamp();
        return doc;
    }

    /**
     * Builds on the tutorial tree, so start, dialogue_1, action_examples and choice_layout_test
     * already exist; only dialogue_1's text and choices are rewritten. choiceReply may be shorter
     * or longer than choiceText, and replies past choiceText's length are ignored.
     */
    public static DialogueDocument fromLegacy(boolean enabled, String title, String npcLine, String[] choiceText, String[] choiceReply) {
        DialogueDocument doc = defaults();
        doc.enabled = enabled;
        JsonObject nodes = doc.nodes();
        JsonObject start = object(nodes, "start");
        JsonObject dialog = object(nodes, "dialogue_1");
        // The NPC line wins over the title; if both are null or blank the text is empty.
        putString(dialog, "text", firstNonBlank(npcLine, title, ""));
        JsonArray choices = array(dialog, "choice");
        clearArray(choices);
        for (int i = 0; choiceText != null && i < choiceText.length; i++) {
            String label = choiceText[i] == null ? "" : choiceText[i].trim();
            String reply = choiceReply != null && i < choiceReply.length && choiceReply[i] != null ? choiceReply[i].trim() : "";
            // An index whose label and reply are both blank is skipped, but numbering stays tied
            // to the array index.
            if (label.isEmpty() && reply.isEmpty()) continue;
            JsonObject choice = defaultChoice(label);
            if (!reply.isEmpty()) {
                JsonObject replyNode = defaultNode("general", "default_set");
                replyNode.addProperty("text", reply);
                // The name uses the 1-based array index, so a reply at index 2 becomes
                // "dialogue_reply_3" even if earlier entries were skipped.
                String replyName = "dialogue_reply_" + (i + 1);
                nodes.add(replyName, replyNode);
                array(choice, "actions").add(defaultAction("goto", replyName));
            }
            choices.add(choice);
        }
        // Keeps at least one choice on the node when every legacy entry was blank.
        if (choices.size() == 0) choices.add(defaultChoice(""));
        // Appended to the tutorial start's existing conditional route, so start ends with two
        // routes to dialogue_1, the new one without conditions.
        array(start, "routes").add(defaultRoute("dialogue_1"));
        doc.clamp();
        return doc;
    }

    public DialogueDocument copy() {
        // Deep copy, so edits to the copy never reach this tree; the constructor then clamps the
        // copy.
        return new DialogueDocument(enabled, root == null ? null : root.deepCopy());
    }

    public JsonObject root() {
        return root;
    }

    /**
     * Clamps before serializing, so calling toJson can itself change this document's tree.
     */
    public String toJson() {
        clamp();
        return GSON.toJson(root);
    }

    public String toCompactJson() {
        clamp();
        return root.toString();
    }

    public void replaceJson(String json) {
        // Keeps this document's enabled flag, and only the tree is replaced. Text with a syntax
        // error throws here, so the current tree is kept.
        if (json != null) JsonParser.parseString(json);
        // A null argument skips the syntax check and resets the tree to the tutorial; valid JSON
        // that is not an object, such as "[]", does the same.
        DialogueDocument next = fromJson(enabled, json);
        root = next.root;
        clamp();
    }

    /**
     * Repairs the tree in place and can be called repeatedly; the second pass over an
     * already-clamped tree finds nothing left to change. Unknown keys are kept throughout.
     */
    public void clamp() {
        if (root == null) root = defaultRoot();
        // A version that cannot be read as an int is reset to 1.
        root.addProperty("version", intValue(root, "version", 1));
        root.addProperty("dialogueScript", true);
        JsonObject globals = object(root, "globals");
        JsonObject compatibility = object(root, "globalCompatibility");
        // For each flag the globals value wins over globalCompatibility, and both are then set
        // equal; for example, globals.ftb missing and globalCompatibility.ftb true leaves both
        // true.
        for (String key : new String[]{"ftb", "geckolib", "shopScript"}) {
            boolean value = bool(globals, key, bool(compatibility, key, false));
            globals.addProperty(key, value);
            compatibility.addProperty(key, value);
        }
        EditorDefaultSettings.fillBlankDialogueGui(root);
        JsonArray sets = array(root, "setRegistry");
        // An empty set registry gets "default_set", so firstSetName always has an entry to read.
        if (sets.size() == 0) sets.add("default_set");
        JsonObject nodes = object(root, "nodes");
        // An empty node map gets a start node that routes to dialogue_1 and a general dialogue_1,
        // which also keeps the iterator call further down from failing.
        if (nodes.size() == 0) {
            nodes.add("start", defaultNode("start", firstSetName(sets)));
            nodes.add("dialogue_1", defaultNode("general", firstSetName(sets)));
        }
        // Keys are copied to an array because the loop replaces map entries while walking them.
        for (String nodeName : nodes.keySet().toArray(new String[0])) {
            JsonElement nodeEl = nodes.get(nodeName);
            // A node stored as something other than an object is swapped for a blank general node.
            if (!nodeEl.isJsonObject()) {
                nodes.add(nodeName, defaultNode("general", firstSetName(sets)));
                continue;
            }
            normalizeNode(nodeEl.getAsJsonObject(), firstSetName(sets));
        }
        // Runs after normalization so that every node type is already settled to start or general.
        repairStartRoutes(nodes);
        String current = string(root, "current", "");
        // A blank or dangling current falls back to start, or else to the first key in the map's
        // order; the map cannot be empty at this point.
        if (current.isBlank() || !nodes.has(current)) {
            root.addProperty("current", nodes.has("start") ? "start" : nodes.keySet().iterator().next());
        }
        if (string(root, "selectedSetScope", "").isBlank()) root.addProperty("selectedSetScope", firstSetName(sets));
    }

    public JsonObject nodes() {
        return object(root, "nodes");
    }

    /**
     * Wire layout is an enabled boolean, then an int byte length, then pretty-printed UTF-8 JSON,
     * which read consumes in the same order.
     */
    public void write(FriendlyByteBuf buf) {
        clamp();
        buf.writeBoolean(enabled);
        byte[] bytes = toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Dialogue document is too large: " + bytes.length);
        }
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static DialogueDocument read(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        // The length is checked before the array is allocated, so a negative value or one over the
        // cap never reaches new byte[].
        int length = buf.readInt();
        if (length < 0 || length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Invalid dialogue document size: " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String json = new String(bytes, StandardCharsets.UTF_8);
        // A syntax error throws, so a broken payload is refused instead of read as the tutorial.
        JsonParser.parseString(json);
        // Valid JSON that is not an object still passes the parse above and comes out as the
        // tutorial tree.
        return fromJson(enabled, json);
    }

    /**
     * Any type other than "start" produces a general node. A start node gets one route to
     * dialogue_1, while a general node gets one blank choice and no routes.
     */
    public static JsonObject defaultNode(String type, String setName) {
        JsonObject node = new JsonObject();
        node.addProperty("type", "start".equals(type) ? "start" : "general");
        node.addProperty("speakerMode", "npc");
        node.addProperty("title", "");
        node.addProperty("titleTranslationKey", false);
        node.addProperty("text", "");
        node.addProperty("textTranslationKey", false);
        node.addProperty(TextBoxAlignment.key("text"), TextBoxAlignment.LEFT.serializedName());
        node.addProperty("choiceHideUntilTypingComplete", false);
        node.add("conditions", new JsonArray());
        node.add("routes", new JsonArray());
        node.add("choice", new JsonArray());
        node.add("textFx", null);
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", "set");
        // A null or blank set name becomes "default_set".
        meta.addProperty("setName", setName == null || setName.isBlank() ? "default_set" : setName);
        node.add("meta", meta);
        if ("start".equals(type)) {
            array(node, "routes").add(defaultRoute("dialogue_1"));
        } else {
            array(node, "choice").add(defaultChoice(""));
        }
        return node;
    }

    public static JsonObject defaultChoice(String label) {
        JsonObject choice = new JsonObject();
        choice.addProperty("label", label == null ? "" : label);
        choice.addProperty("labelTranslationKey", false);
        choice.addProperty("conditionMode", "and");
        choice.add("conditions", new JsonArray());
        choice.add("actions", new JsonArray());
        choice.add("fx", null);
        return choice;
    }

    /**
     * Builds an unconditional internal goto; a null target becomes an empty goto, which
     * repairStartRoutes later retargets when it sits on a start node.
     */
    public static JsonObject defaultRoute(String target) {
        JsonObject route = new JsonObject();
        route.addProperty("mode", "and");
        route.addProperty("actionType", "goto");
        route.addProperty("goto", target == null ? "" : target);
        route.addProperty("linkMode", "internal");
        route.addProperty("filePath", "");
        route.add("conditions", new JsonArray());
        return route;
    }

    /**
     * Carries every condition field with neutral values; the tutorial builder overrides key and op
     * on top of it.
     */
    public static JsonObject defaultCondition() {
        JsonObject c = new JsonObject();
        c.addProperty("type", "tag");
        c.addProperty("key", "");
        c.addProperty("op", "has");
        c.addProperty("tag", "");
        c.addProperty("advancement", "");
        c.addProperty("faction", "");
        c.addProperty("objective", "");
        c.addProperty("quest", "");
        c.addProperty("task", 0);
        c.addProperty("amount", 0);
        return c;
    }

    /**
     * Every action carries the full field set with neutral values, so builders override only the
     * fields they use, as the tutorial does for item, faction and advancement actions. A null or
     * blank type becomes "goto".
     */
    public static JsonObject defaultAction(String type, String value) {
        JsonObject a = new JsonObject();
        a.addProperty("type", type == null || type.isBlank() ? "goto" : type);
        a.addProperty("value", value == null ? "" : value);
        a.addProperty("linkMode", "internal");
        a.addProperty("filePath", "");
        a.addProperty("key", "");
        a.addProperty("op", "add");
        a.addProperty("itemOp", "give");
        a.addProperty("itemId", "minecraft:stone");
        a.addProperty("count", 1);
        a.addProperty("factionOp", "add");
        a.addProperty("faction", "");
        a.addProperty("advancementOp", "grant");
        a.addProperty("advancement", "");
        a.addProperty("criterion", "");
        a.addProperty("amount", 0);
        a.addProperty("quest", "");
        a.addProperty("task", 0);
        return a;
    }

    /**
     * Get-or-create: a value at key that is not an object, such as a string, is overwritten with a
     * new empty object, so reading through this helper can discard data.
     */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject obj = new JsonObject();
        parent.add(key, obj);
        return obj;
    }

    /**
     * Same get-or-create rule for arrays; a non-array value at key is replaced by an empty array.
     */
    public static JsonArray array(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray arr = new JsonArray();
        parent.add(key, arr);
        return arr;
    }

    /**
     * A null object, a missing key or a JSON null yields the fallback, as does any value Gson
     * cannot convert to a string.
     */
    public static String string(JsonObject obj, String key, String fallback) {
        JsonElement e = obj == null ? null : obj.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsString();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    public static void putString(JsonObject obj, String key, String value) {
        obj.addProperty(key, value == null ? "" : value);
    }

    /**
     * Returns the fallback on absence, JSON null, or any conversion failure inside getAsBoolean.
     */
    public static boolean bool(JsonObject obj, String key, boolean fallback) {
        JsonElement e = obj == null ? null : obj.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsBoolean();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Returns the fallback on absence, JSON null, or any conversion failure inside getAsInt.
     */
    public static int intValue(JsonObject obj, String key, int fallback) {
        JsonElement e = obj == null ? null : obj.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Builds the full tutorial document; rightToolMode is set only here, and clamp never adds it
     * to trees that lack it.
     */
    private static JsonObject defaultRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("dialogueScript", true);
        root.add("globals", defaultGlobals());
        // defaultGlobals returns a fresh object on each call, so globals and globalCompatibility
        // are separate trees that clamp writes to independently.
        root.add("globalCompatibility", defaultGlobals());
        EditorDefaultSettings.applyDefaultDialogueGui(root);
        JsonArray sets = new JsonArray();
        sets.add("default_set");
        root.add("setRegistry", sets);
        JsonObject nodes = defaultTutorialNodes("default_set");
        root.add("nodes", nodes);
        root.addProperty("current", "start");
        root.addProperty("selectedSetScope", "default_set");
        root.addProperty("rightToolMode", "blueprint");
        return root;
    }

    /**
     * Leaves a lone start node with no routes. When the constructor clamps, repairStartRoutes
     * finds no general node and returns early, so the routes stay empty.
     */
    private static JsonObject emptyRoot() {
        JsonObject root = defaultRoot();
        JsonObject nodes = object(root, "nodes");
        clearObject(nodes);
        JsonObject start = defaultNode("start", "default_set");
        clearArray(array(start, "routes"));
        nodes.add("start", start);
        root.addProperty("current", "start");
        return root;
    }

    /**
     * Builds four nodes: start, dialogue_1, action_examples and choice_layout_test, all tagged
     * with the given set name.
     */
    private static JsonObject defaultTutorialNodes(String setName) {
        JsonObject nodes = new JsonObject();

        JsonObject start = defaultNode("start", setName);
        JsonArray routes = array(start, "routes");
        clearArray(routes);
        JsonObject route = defaultRoute("dialogue_1");
        JsonObject condition = defaultCondition();
        // The route's single tag condition uses key tutorial_enabled with op "not".
        condition.addProperty("key", "tutorial_enabled");
        condition.addProperty("op", "not");
        array(route, "conditions").add(condition);
        routes.add(route);
        nodes.add("start", start);

        JsonObject intro = defaultNode("general", setName);
        intro.addProperty("text", "Default dialogue sample. It shows text, routes, conditions, choices, actions, FX, GUI, and shop links in a small tutorial document.");
        intro.add("textFx", sampleTextFx());
        JsonArray introChoices = array(intro, "choice");
        clearArray(introChoices);

        JsonObject openSample = defaultChoice("Show action examples");
        JsonObject hideIfSeen = defaultCondition();
        hideIfSeen.addProperty("key", "tutorial_seen");
        hideIfSeen.addProperty("op", "not");
        array(openSample, "conditions").add(hideIfSeen);
        openSample.add("fx", sampleChoiceFx());
        array(openSample, "actions").add(defaultAction("goto", "action_examples"));
        introChoices.add(openSample);

        JsonObject shop = defaultChoice("Open sample shop");
        // The shop action carries "bound" both as its value and in an extra shop field that
        // defaultAction does not create.
        JsonObject shopAction = defaultAction("go_shop", "bound");
        shopAction.addProperty("shop", "bound");
        array(shop, "actions").add(shopAction);
        introChoices.add(shop);

        JsonObject close = defaultChoice("Close");
        array(close, "actions").add(defaultAction("close", ""));
        introChoices.add(close);
        JsonObject layoutTest = defaultChoice("Choice layout test");
        array(layoutTest, "actions").add(defaultAction("goto", "choice_layout_test"));
        introChoices.add(layoutTest);
        nodes.add("dialogue_1", intro);

        JsonObject actions = defaultNode("general", setName);
        actions.addProperty("text", "These choices demonstrate command, item, faction, tag, and advancement actions. Replace the example values with your own server content.");
        JsonArray actionChoices = array(actions, "choice");
        clearArray(actionChoices);

        JsonObject command = defaultChoice("Command + tag");
        JsonArray commandActions = array(command, "actions");
        // The command text is stored twice, once in value and once in a separate command field.
        JsonObject commandAction = defaultAction("command", "title @s actionbar {\"text\":\"Lorvifen command action ran for @s\",\"color\":\"green\"}");
        commandAction.addProperty("command", "title @s actionbar {\"text\":\"Lorvifen command action ran for @s\",\"color\":\"green\"}");
        commandActions.add(commandAction);
        JsonObject tag = defaultAction("tag", "lorvifen_sample");
        tag.addProperty("key", "lorvifen_sample");
        tag.addProperty("op", "add");
        commandActions.add(tag);
        actionChoices.add(command);

        JsonObject itemFaction = defaultChoice("Item + faction score");
        JsonArray itemActions = array(itemFaction, "actions");
        JsonObject item = defaultAction("item", "");
        item.addProperty("itemOp", "give");
        item.addProperty("itemId", "minecraft:apple");
        item.addProperty("count", 1);
        itemActions.add(item);
        JsonObject faction = defaultAction("faction_score", "");
        faction.addProperty("factionOp", "add");
        faction.addProperty("faction", "Friendly");
        faction.addProperty("amount", 10);
        itemActions.add(faction);
        actionChoices.add(itemFaction);

        JsonObject advancement = defaultChoice("Advancement sample");
        JsonObject advancementAction = defaultAction("advancement", "");
        advancementAction.addProperty("advancementOp", "grant");
        advancementAction.addProperty("advancement", "minecraft:story/root");
        array(advancement, "actions").add(advancementAction);
        actionChoices.add(advancement);

        JsonObject backToTutorial = defaultChoice("Back");
        array(backToTutorial, "actions").add(defaultAction("goto", "dialogue_1"));
        actionChoices.add(backToTutorial);
        nodes.add("action_examples", actions);

        JsonObject layout = defaultNode("general", setName);
        layout.addProperty("text", "Eight-choice layout test for GUI Maker flow and scrollbar settings.");
        JsonArray layoutChoices = array(layout, "choice");
        clearArray(layoutChoices);
        // Seven choices loop back to this node and an eighth leads back to dialogue_1, giving
        // eight choices in total.
        for (int i = 1; i <= 7; i++) {
            JsonObject choice = defaultChoice("Choice " + i);
            array(choice, "actions").add(defaultAction("goto", "choice_layout_test"));
            layoutChoices.add(choice);
        }
        JsonObject backChoice = defaultChoice("Choice 8 - Back");
        array(backChoice, "actions").add(defaultAction("goto", "dialogue_1"));
        layoutChoices.add(backChoice);
        nodes.add("choice_layout_test", layout);
        return nodes;
    }

    /**
     * Text FX uses the keys id, vol, pitch and delay inside a sound array, along with an empty
     * image array.
     */
    private static JsonObject sampleTextFx() {
        JsonObject fx = new JsonObject();
        fx.add("image", new JsonArray());
        JsonArray sounds = new JsonArray();
        JsonObject sound = new JsonObject();
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("vol", 1);
        sound.addProperty("pitch", 1);
        sound.addProperty("delay", 0);
        sounds.add(sound);
        fx.add("sound", sounds);
        return fx;
    }

    /**
     * Choice FX uses a different shape from text FX: an items array of typed entries, with soundId
     * and volume for the sound entry.
     */
    private static JsonObject sampleChoiceFx() {
        JsonObject fx = new JsonObject();
        fx.addProperty("editorType", "sound");
        JsonArray items = new JsonArray();
        JsonObject sound = new JsonObject();
        sound.addProperty("fxType", "sound");
        sound.addProperty("type", "sound");
        sound.addProperty("soundId", "minecraft:block.note_block.pling");
        sound.addProperty("volume", 1);
        sound.addProperty("pitch", 1);
        items.add(sound);
        JsonObject item = new JsonObject();
        item.addProperty("fxType", "item");
        item.addProperty("type", "item");
        item.addProperty("renderType", "item");
        item.addProperty("itemId", "minecraft:apple");
        item.addProperty("count", 1);
        items.add(item);
        fx.add("items", items);
        return fx;
    }

    private static JsonObject defaultGlobals() {
        JsonObject g = new JsonObject();
        g.addProperty("ftb", false);
        g.addProperty("geckolib", false);
        g.addProperty("shopScript", false);
        return g;
    }

    /**
     * Fills and coerces fields but keeps any extra keys. A missing speakerMode becomes "custom"
     * when the title is non-blank and "npc" otherwise.
     */
    private static void normalizeNode(JsonObject node, String fallbackSet) {
        String type = string(node, "type", "general");
        if (!"start".equals(type) && !"general".equals(type)) type = "general";
        node.addProperty("type", type);
        if (!node.has("text")) node.addProperty("text", "");
        if (!node.has("speakerMode")) node.addProperty("speakerMode", string(node, "title", "").isBlank() ? "npc" : "custom");
        node.addProperty("titleTranslationKey", bool(node, "titleTranslationKey", false));
        node.addProperty("textTranslationKey", bool(node, "textTranslationKey", false));
        // Alignment is read and written back through TextBoxAlignment, with LEFT as the fallback.
        TextBoxAlignment.put(node, TextBoxAlignment.key("text"), TextBoxAlignment.from(node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT));
        if (node.has("choiceHideUntilTypingComplete")) node.addProperty("choiceHideUntilTypingComplete", bool(node, "choiceHideUntilTypingComplete", false));
        // The choice text size is rewritten only when the key is already present.
        if (node.has("choiceTextSize")) DialogueChoiceTextSize.putOverride(node, DialogueChoiceTextSize.override(node));
        array(node, "textStyles");
        array(node, "conditions");
        JsonArray routes = array(node, "routes");
        // Routes are kept only on start nodes; a general node's routes are emptied.
        if (!"start".equals(type)) clearArray(routes);
        JsonArray choices = array(node, "choice");
        // A "choices" key is dropped outright and its contents are not merged into "choice".
        if (node.has("choices")) node.remove("choices");
        for (int i = 0; i < choices.size(); i++) {
            JsonElement ce = choices.get(i);
            if (!ce.isJsonObject()) {
                // A non-object entry is replaced in place by a blank choice, so the indexes of the
                // other choices stay the same.
                choices.set(i, defaultChoice(""));
                continue;
            }
            normalizeChoice(ce.getAsJsonObject());
        }
        JsonObject meta = object(node, "meta");
        if (string(meta, "kind", "").isBlank()) meta.addProperty("kind", "set");
        // A blank or missing set name takes the fallback, and a null or blank fallback becomes
        // "default_set".
        if (string(meta, "setName", "").isBlank()) meta.addProperty("setName", fallbackSet == null || fallbackSet.isBlank() ? "default_set" : fallbackSet);
    }

    private static void normalizeChoice(JsonObject choice) {
        if (!choice.has("label")) choice.addProperty("label", "");
        choice.addProperty("labelTranslationKey", bool(choice, "labelTranslationKey", false));
        String mode = string(choice, "conditionMode", "and");
        choice.addProperty("conditionMode", "or".equalsIgnoreCase(mode) ? "or" : "and");
        array(choice, "conditions");
        array(choice, "actions");
        if (!choice.has("fx")) choice.add("fx", null);
    }

    /**
     * Applies to every start-type node. Empty routes get one route to the first general node, and
     * non-object routes are replaced. A goto route whose target is blank, missing, or another
     * start node is retargeted. When no general node exists, nothing is changed.
     */
    private static void repairStartRoutes(JsonObject nodes) {
        String firstGeneral = firstGeneralNodeName(nodes);
        if (firstGeneral.isBlank()) return;
        for (String nodeName : nodes.keySet().toArray(new String[0])) {
            JsonElement nodeEl = nodes.get(nodeName);
            if (nodeEl == null || !nodeEl.isJsonObject()) continue;
            JsonObject node = nodeEl.getAsJsonObject();
            if (!"start".equals(string(node, "type", ""))) continue;
            JsonArray routes = array(node, "routes");
            if (routes.size() == 0) {
                routes.add(defaultRoute(firstGeneral));
                continue;
            }
            for (int i = 0; i < routes.size(); i++) {
                JsonElement routeEl = routes.get(i);
                if (routeEl == null || !routeEl.isJsonObject()) {
                    routes.set(i, defaultRoute(firstGeneral));
                    continue;
                }
                JsonObject route = routeEl.getAsJsonObject();
                // Routes with a go_shop or go_teleporter action, and routes whose actionType is
                // not goto, keep their targets; a missing actionType counts as goto.
                if (routeHasExternalFlowAction(route)) continue;
                if (!"goto".equals(string(route, "actionType", "goto"))) continue;
                String target = string(route, "goto", "");
                if (target.isBlank() || !nodes.has(target) || isStartNode(nodes.get(target))) {
                    route.addProperty("goto", firstGeneral);
                }
            }
        }
    }

    private static boolean routeHasExternalFlowAction(JsonObject route) {
        for (JsonElement actionEl : array(route, "actions")) {
            if (actionEl == null || !actionEl.isJsonObject()) continue;
            String type = string(actionEl.getAsJsonObject(), "type", "");
            if ("go_shop".equals(type) || "go_teleporter".equals(type)) return true;
        }
        return false;
    }

    private static boolean isStartNode(JsonElement nodeEl) {
        return nodeEl != null && nodeEl.isJsonObject() && "start".equals(string(nodeEl.getAsJsonObject(), "type", ""));
    }

    /**
     * Ranks general nodes by a name that parses as an integer, then by case-insensitive name. For
     * "dialogue_2", "dialogue_10" and "5", "5" wins; without "5", "dialogue_10" wins because '1'
     * sorts before '2'. An empty string means there is no general node.
     */
    private static String firstGeneralNodeName(JsonObject nodes) {
        String best = "";
        int bestNumber = Integer.MAX_VALUE;
        for (String name : nodes.keySet()) {
            JsonElement nodeEl = nodes.get(name);
            if (nodeEl == null || !nodeEl.isJsonObject()) continue;
            JsonObject node = nodeEl.getAsJsonObject();
            if (!"general".equals(string(node, "type", ""))) continue;
            int number = parseNodeNumber(name);
            if (best.isBlank() || number < bestNumber
                    || (number == bestNumber && name.compareToIgnoreCase(best) < 0)) {
                best = name;
                bestNumber = number;
            }
        }
        return best;
    }

    private static int parseNodeNumber(String name) {
        try {
            // The name is trimmed first, so " 3" ranks as 3 and "-1" ranks ahead of 0; every
            // non-numeric name ranks last.
            return Integer.parseInt(name == null ? "" : name.trim());
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Only the first entry is read; a non-primitive or blank first entry gives "default_set".
     */
    private static String firstSetName(JsonArray sets) {
        if (sets != null && sets.size() > 0) {
            JsonElement first = sets.get(0);
            String name = first != null && first.isJsonPrimitive() ? first.getAsString() : "";
            if (!name.isBlank()) return name;
        }
        return "default_set";
    }

    private static String firstNonBlank(String a, String b, String fallback) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return fallback;
    }

    /**
     * Empties the array in place, so arrays already attached to a node, such as its routes, stay
     * attached.
     */
    private static void clearArray(JsonArray array) {
        while (array.size() > 0) array.remove(array.size() - 1);
    }

    /**
     * Keys are copied first so removing them does not disturb the iteration.
     */
    private static void clearObject(JsonObject object) {
        for (String key : object.keySet().toArray(new String[0])) object.remove(key);
    }
}
