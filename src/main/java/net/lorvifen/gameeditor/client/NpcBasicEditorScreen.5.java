package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.EditorFieldSyncState;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.minecraft.client.Minecraft;

/**
 * Editor for one NPC's basic data, held as a JsonObject addressed by dotted paths such as
 * "display.tint". The boxes are keyed by those paths and are walked in insertion order when
 * syncing.
 */
final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final int entityId;
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    private JsonObject data;
    private Flyout flyout;
    private int deathRulesScroll;
    private int deathRuleEditingIndex = -1;
    private int globalFactionIndex;
    private boolean deleteConfirmOpen;
    private String status = "Loading NPC basic data...";
    private JsonObject previewBaselineData = new JsonObject();

    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        /**
         * For rows that are not files: no path, and not a directory.
         */
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }

    private void confirmDeleteNpc() {
        // A negative entity id means there is no NPC to delete, so nothing is sent.
        if (entityId < 0) {
            status = "No NPC target.";
            deleteConfirmOpen = false;
            return;
        }
        LorvifenGameEditorNetwork.editorAction("npc_basic", entityId, "delete", "{}");
        status = "NPC delete sent.";
        deleteConfirmOpen = false;
        Minecraft.getInstance().gui.setScreen(null);
    }

    private void applyPreviewScale() {
        syncFields();
        String raw = value("display.previewSize", "").trim();
        // Blank or unparseable input becomes 80, and the result is kept in 24..140, so "200" is
        // stored as 140.
        int scale = clamp(raw.isBlank() ? 80 : parseInt(raw, 80), 24, 140);
        set("display.previewSize", Integer.toString(scale));
        status = "Preview scale applied: " + scale;
        init();
    }

    private void syncFields() {
        if (data == null) {
            return;
        }
        boolean modelChanged = false;
        for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
            String raw = entry.getValue().getValue();
            String key = entry.getKey();
            // Fields that the sync state rejects leave data untouched.
            if (!fieldSyncState.shouldSynchronize(key, raw)) {
                continue;
            }
            // Any renderer field marks the model as changed. The whole modelRenderer object is
            // rebuilt only after every box has been written, so it reads the final values.
            modelChanged |= key.startsWith("display.modelRenderer.");
            if ("display.tint".equals(key)) {
                // If the colour does not parse, the stored tint is kept, or white when there is
                // none.
                setInt(key, parseColor(raw, intValue(key, 0xFFFFFF)));
            } else if ("combat.rangedAccuracy".equals(key)) {
                // Accuracy is always stored in 1..100. Unparseable text keeps the stored value, or
                // 60 when there is none.
                setInt(key, clamp(parseInt(raw, intValue(key, 60)), 1, 100));
            } else if (key.startsWith("inventory.dropChance.")) {
                setDropChance(parseTrailingIndex(key), raw);
            } else if (key.startsWith("globalFaction.")) {
                syncGlobalFactionField(key, raw);
            } else {
                setFieldValue(key, raw);
            }
        }
        if (modelChanged) {
            section("display").add("modelRenderer", modelSettings().toJson());
            section("display").addProperty("modelRendererExplicit", true);
        }
    }

    /**
     * Keeps the JSON type of an existing primitive. A number stays a number only if the text
     * parses, and a boolean accepts only "true" or "false" in any case. Anything else, including a
     * path that is not stored yet, is stored as trimmed text, so typing "abc" into a number field
     * turns it into a string.
     */
    private void setFieldValue(String path, String raw) {
        JsonElement current = element(path);
        String clean = raw == null ? "" : raw.trim();
        if (current != null && current.isJsonPrimitive()) {
            if (current.getAsJsonPrimitive().isNumber()) {
                try {
                    // BigDecimal keeps the typed digits exactly, so "0.10" is not rounded through
                    // a float.
                    setNumber(path, new BigDecimal(clean));
                    return;
                } catch (NumberFormatException ignored) {
                    // Not a number: stored as text below.
                }
            } else if (current.getAsJsonPrimitive().isBoolean() && ("true".equalsIgnoreCase(clean) || "false".equalsIgnoreCase(clean))) {
                setBool(path, Boolean.parseBoolean(clean));
                return;
            }
        }
        set(path, clean);
    }

    /**
     * Creates data when it is null. A section stored as a non-object is replaced by an empty
     * object, and its old value is lost.
     */
    private JsonObject section(String name) {
        if (data == null) {
            data = new JsonObject();
        }
        JsonElement element = data.get(name);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        data.add(name, object);
        return object;
    }

    /**
     * A preview size passed in wins over the stored one, and if both are blank it becomes "80".
     * showName is clamped to 0..2. A missing render mode falls back to the legacy
     * availability.daytime, clamped to 0..2. A missing inverted flag becomes true when
     * display.visible is 1.
     */
    private void normalizeDisplayDefaults(String previousPreviewSize) {
        JsonObject display = section("display");
        String previewSize = previousPreviewSize != null && !previousPreviewSize.isBlank()
                ? previousPreviewSize
                : text(display, "previewSize", "");
        if (previewSize == null || previewSize.isBlank()) {
            previewSize = Integer.toString(80);
        }
        display.addProperty("previewSize", previewSize);
        int showName = intFrom(display, "showName", 0);
        display.addProperty("showName", clamp(showName, 0, 2));
        JsonElement renderElement = display.get("renderVisibility");
        JsonObject renderVisibility = renderElement != null && renderElement.isJsonObject()
                ? renderElement.getAsJsonObject()
                : new JsonObject();
        display.add("renderVisibility", renderVisibility);
        int legacyMode = 0;
        JsonElement availabilityElement = display.get("availability");
        if (availabilityElement != null && availabilityElement.isJsonObject()) {
            legacyMode = clamp(intFrom(availabilityElement.getAsJsonObject(), "daytime", 0), 0, 2);
        }
        renderVisibility.addProperty("mode", clamp(intFrom(renderVisibility, "mode", legacyMode), 0, 3));
        renderVisibility.addProperty("inverted", boolFrom(renderVisibility, "inverted", intFrom(display, "visible", 0) == 1));
        JsonElement conditionElement = renderVisibility.get("conditionGroup");
        renderVisibility.add("conditionGroup", DialogueConditionGroup.normalizeCopy(conditionElement != null && conditionElement.isJsonObject()
                ? conditionElement.getAsJsonObject()
                : null));
        normalizeHitboxDefaults(display);
    }

    /**
     * Every call forces a plain box shape, drops any sweep or polygon points and overwrites all
     * three offsets. Width, height, depth and eye height are filled only when absent. With size 5
     * and state 0 the defaults are width 0.60, height 1.80, depth 0.60 and eye height 1.53.
     */
    private void normalizeHitboxDefaults(JsonObject display) {
        if (display == null) {
            return;
        }
        display.addProperty("hitboxShape", "box");
        display.remove("hitboxSweepPoints");
        display.remove("hitboxPolygonPoints");
        float defaultWidth = defaultHitboxWidth();
        float defaultHeight = defaultHitboxHeight();
        float defaultDepth = defaultHitboxDepth(defaultWidth);
        if (!display.has("hitboxWidth")) {
            display.addProperty("hitboxWidth", formatHitboxFloat(defaultWidth));
        }
        if (!display.has("hitboxHeight")) {
            display.addProperty("hitboxHeight", formatHitboxFloat(defaultHeight));
        }
        float boxHeight = defaultHeight;
        try {
            // A non-numeric string or a JSON null throws here. The stored height is clamped before
            // deriving eye height and the Y offset, so a stored 10 gives a box height of 8.00 and
            // an eye height of 6.80.
            boxHeight = clampFloat(display.get("hitboxHeight").getAsFloat(), 0.05F, 8.0F);
        } catch (RuntimeException ignored) {
            // Unreadable height: keep the default height.
        }
        if (!display.has("hitboxDepth")) {
            display.addProperty("hitboxDepth", formatHitboxFloat(defaultDepth));
        }
        if (!display.has("hitboxEyeHeight")) {
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(boxHeight)));
        }
        display.addProperty("hitboxOffsetX", "0.00");
        // The Y offset is half the clamped box height: a height of 1.80 gives "0.90".
        display.addProperty("hitboxOffsetY", formatHitboxFloat(boxHeight * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
    }

    private float hitboxWidth() {
        return hitboxFloat("hitboxWidth", defaultHitboxWidth(), 0.05F, 6.0F);
    }

    private float hitboxHeight() {
        return hitboxFloat("hitboxHeight", defaultHitboxHeight(), 0.05F, 8.0F);
    }

    private float hitboxDepth() {
        return hitboxFloat("hitboxDepth", defaultHitboxDepth(hitboxWidth()), 0.05F, 6.0F);
    }

    private float hitboxEyeHeight() {
        return hitboxFloat("hitboxEyeHeight", defaultHitboxEyeHeight(hitboxHeight()), 0.0F, 8.0F);
    }

    private float hitboxOffsetX() {
        return hitboxFloat("hitboxOffsetX", 0.0F, -3.0F, 3.0F);
    }

    private float hitboxOffsetY() {
        // The fallback is 52% of the height but at least 0.55: a height of 1.80 gives 0.936.
        return hitboxFloat("hitboxOffsetY", Math.max(0.55F, hitboxHeight() * 0.52F), -1.0F, 8.0F);
    }

    private float hitboxOffsetZ() {
        return hitboxFloat("hitboxOffsetZ", 0.0F, -3.0F, 3.0F);
    }

    /**
     * Float.parseFloat accepts "NaN" and "Infinity", so the finite check is needed before
     * clamping. Unparseable or non-finite input falls back to the caller's default.
     */
    private float hitboxFloat(String key, float fallback, float min, float max) {
        float value = parseFloat(value("display." + key, ""), fallback);
        if (!Float.isFinite(value)) {
            value = fallback;
        }
        return clampFloat(value, min, max);
    }

    private float defaultHitboxWidth() {
        // Size 5 is scale 1.0 and the scale grows linearly. Sizes below 1 count as 1, giving a
        // scale of 0.2. Size 10 with state 0 gives a width of 1.2.
        float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
        int state = intValue("display.hitboxState", 0);
        if (state == 1) {
            return 0.22F * scale;
        }
        if (state == 2) {
            return 1.1F * scale;
        }
        return 0.6F * scale;
    }

    private float defaultHitboxHeight() {
        float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
        int state = intValue("display.hitboxState", 0);
        if (state == 1) {
            return 0.7F * scale;
        }
        if (state == 2) {
            return 2.4F * scale;
        }
        return 1.8F * scale;
    }

    /**
     * Depth follows width but never drops below 0.05.
     */
    private float defaultHitboxDepth(float width) {
        return Math.max(0.05F, width);
    }

    private float defaultHitboxEyeHeight(float height) {
        return clampFloat(height * 0.85F, 0.0F, 8.0F);
    }

    /**
     * Unlike normalizeHitboxDefaults, this overwrites every box value, including values the user
     * has set.
     */
    private void resetHitboxBox() {
        syncFields();
        JsonObject display = section("display");
        display.addProperty("hitboxWidth", formatHitboxFloat(defaultHitboxWidth()));
        float height = defaultHitboxHeight();
        display.addProperty("hitboxHeight", formatHitboxFloat(height));
        display.addProperty("hitboxDepth", formatHitboxFloat(defaultHitboxDepth(defaultHitboxWidth())));
        display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(height)));
        display.addProperty("hitboxOffsetX", "0.00");
        display.addProperty("hitboxOffsetY", formatHitboxFloat(height * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
        status = "Hitbox box values reset.";
        init();
    }

    private JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * The object must be non-null, because the array is written back to it. Short arrays are
     * padded with empty objects.
     */
    private JsonArray ensureArray(JsonObject object, String key, int size) {
        JsonArray array = array(object, key);
        while (array.size() < size) {
            array.add(new JsonObject());
        }
        object.add(key, array);
        return array;
    }

    private String value(String path, String fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Keys that contain a dot can't be reached through these paths. Any non-object step along the
     * path gives null.
     */
    private JsonElement element(String path) {
        if (data == null || path == null || path.isBlank()) {
            return null;
        }
        JsonElement current = data;
        for (String part : path.split("\\.")) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    private boolean previewValueChanged(String path) {
        JsonElement current = elementAt(data, path);
        JsonElement baseline = elementAt(previewBaselineData, path);
        // Both missing counts as unchanged. JsonElement equality is deep, so nested edits are
        // detected.
        return current == null ? baseline != null : !current.equals(baseline);
    }

    private boolean previewSectionChanged(String name) {
        JsonElement current = data == null ? null : data.get(name);
        JsonElement baseline = previewBaselineData == null ? null : previewBaselineData.get(name);
        return current == null ? baseline != null : !current.equals(baseline);
    }

    private static JsonElement elementAt(JsonObject root, String path) {
        if (root == null || path == null || path.isBlank()) {
            return null;
        }
        String[] parts = path.split("\\.");
        JsonElement current = root;
        for (String part : parts) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    /**
     * A path needs at least two segments, and a single-segment path is silently ignored.
     * Intermediate non-objects are replaced by empty objects. A null value is stored as "".
     */
    private void set(String path, String value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent == null) {
            return;
        }
        parent.addProperty(parts[parts.length - 1], value == null ? "" : value.trim());
    }

    private void setBool(String path, boolean value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setInt(String path, int value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setNumber(String path, Number value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    /**
     * The first segment goes through section(), which may create data and the section itself.
     */
    private JsonObject pathParent(String[] parts) {
        if (parts == null || parts.length < 2) {
            return null;
        }
        JsonObject current = section(parts[0]);
        for (int index = 1; index < parts.length - 1; index++) {
            JsonElement child = current.get(parts[index]);
            if (child != null && child.isJsonObject()) {
                current = child.getAsJsonObject();
            } else {
                JsonObject nested = new JsonObject();
                current.add(parts[index], nested);
                current = nested;
            }
        }
        return current;
    }

    private int intValue(String path, int fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // A stored number such as 12.7 truncates to 12. The second attempt handles padded text
        // such as " 12 ".
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
        }
        try {
            return Integer.parseInt(element.getAsString().trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String formatHitboxFloat(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private boolean boolValue(String path, boolean fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
        }
        String value = value(path, Boolean.toString(fallback));
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    private void toggle(String path) {
        syncFields();
        setBool(path, !boolValue(path, false));
        init();
    }

    private void cycleInt(String path, int min, int max) {
        syncFields();
        // An unreadable value counts as min, so the first cycle gives min + 1. With a range of
        // 0..2, the value 2 wraps back to 0.
        int next = intValue(path, min) + 1;
        if (next > max) {
            next = min;
        }
        setInt(path, next);
        init();
    }

    private String labelBool(String label, String path) {
        return basicText(label);
    }

    private String attackEnabledLabel(String key, String fallback, String path) {
        return modelText(key, fallback);
    }

    private String labelInt(String label, String path) {
        return basicText(label) + ": " + intValue(path, 0);
    }

    private String factionLabel() {
        JsonObject faction = section("faction");
        String name = text(faction, "name", "Unknown");
        int id = intValue("faction.id", 0);
        return "Faction: " + name + " (#" + id + ")";
    }

    private String deathFactionLabel() {
        // With no death faction set, the NPC's own faction id is used.
        int id = intValue("faction.deathFactionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "#" + id);
        return "Death target: " + name;
    }

    /**
     * The first call migrates the legacy single-rule fields into a one-rule array. The rule uses
     * op "decrease" and the absolute points, and an empty array is stored when the rule is
     * disabled. The array is stored back, so later calls return the same live array and edits to
     * its rules persist.
     */
    private JsonArray deathRules() {
        JsonObject faction = section("faction");
        JsonElement existing = faction.get("deathRules");
        if (existing != null && existing.isJsonArray()) {
            return existing.getAsJsonArray();
        }
        JsonArray rules = new JsonArray();
        if (boolValue("faction.deathPointsEnabled", false)) {
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", intValue("faction.deathFactionId", intValue("faction.id", 0)));
            rule.addProperty("op", "decrease");
            rule.addProperty("points", Math.abs(intValue("faction.deathPoints", 0)));
            rules.add(rule);
        }
        faction.add("deathRules", rules);
        return rules;
    }

    private JsonObject deathRule(int index) {
        JsonArray rules = deathRules();
        // An out-of-range index returns a detached object, so writes to it are lost.
        if (index >= 0 && index < rules.size() && rules.get(index).isJsonObject()) {
            return rules.get(index).getAsJsonObject();
        }
        return new JsonObject();
    }

    private void openDeathRules() {
        syncFields();
        EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                this,
                NpcBasicListEditorScreen.Kind.DEATH,
                deathRules(),
                array(section("faction"), "options"),
                rows -> {
                    // The list editor hands back a complete array that replaces the stored rules.
                    section("faction").add("deathRules", rows);
                    init();
                }));
    }

    private void addDeathRule() {
        syncFields();
        JsonObject rule = new JsonObject();
        rule.addProperty("factionId", intValue("faction.id", 0));
        rule.addProperty("op", "increase");
        rule.addProperty("points", 1);
        JsonArray rules = deathRules();
        rules.add(rule);
        deathRuleEditingIndex = rules.size() - 1;
        // Scrolls so the newly added last rule is visible.
        deathRulesScroll = Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight()));
        status = "On death faction rule added.";
    }

    private void deleteDeathRule(int index) {
        syncFields();
        JsonArray rules = deathRules();
        if (index < 0 || index >= rules.size()) {
            return;
        }
        rules.remove(index);
        // Keeps the editing index on the same rule after the rows below it shift up.
        if (deathRuleEditingIndex == index) {
            deathRuleEditingIndex = -1;
        } else if (deathRuleEditingIndex > index) {
            deathRuleEditingIndex--;
        }
        deathRulesScroll = clamp(
                deathRulesScroll,
                0,
                Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight())));
        status = "On death faction rule deleted.";
    }

    private void cycleDeathRuleOp(int index) {
        syncFields();
        JsonObject rule = deathRule(index);
        String op = deathRuleOp(rule);
        // Cycles increase, then decrease, then set, then increase again. Aliases are normalised
        // first, so "take" moves on to "set".
        String next = "increase".equals(op) ? "decrease" : "decrease".equals(op) ? "set" : "increase";
        rule.addProperty("op", next);
    }

    private void openDeathRuleFactionFlyout(int index) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                JsonObject rule = deathRule(index);
                rule.addProperty("factionId", id);
                flyout = null;
                init();
            }));
        }
        // With no faction options, no flyout opens and only the status changes.
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout("On Death Faction", rows, true);
    }

    private String deathRuleFactionLabel(JsonObject rule) {
        int id = intFrom(rule, "factionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "Faction " + id);
        return name + " (#" + id + ")";
    }

    private String deathRuleOp(JsonObject rule) {
        String op = text(rule, "op", "increase").trim().toLowerCase(Locale.ROOT);
        if ("set".equals(op)) {
            return "set";
        }
        if ("decrease".equals(op) || "take".equals(op) || "remove".equals(op) || "subtract".equals(op)) {
            return "decrease";
        }
        return "increase";
    }

    private String deathRuleOpLabel(JsonObject rule) {
        String op = deathRuleOp(rule);
        if ("set".equals(op)) {
            return "Set";
        }
        return "decrease".equals(op) ? "Decrease" : "Increase";
    }

    private String deathRulePointsValue(int index) {
        JsonObject rule = deathRule(index);
        return text(rule, "points", "0");
    }

    private void setDeathRulePoints(int index, String value) {
        JsonObject rule = deathRule(index);
        String clean = value == null ? "" : value.trim();
        // A blank entry or a lone "-" is stored as typed so that a negative number can be typed in
        // steps. Other unparseable text keeps the previous points.
        if (clean.isBlank() || "-".equals(clean)) {
            rule.addProperty("points", clean);
            return;
        }
        rule.addProperty("points", parseInt(clean, intFrom(rule, "points", 0)));
    }

    private JsonObject factionOption(int id) {
        JsonArray options = array(section("faction"), "options");
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            if (entry.id() == id) {
                return entry.source();
            }
        }
        return new JsonObject();
    }

    /**
     * When empty, the list is seeded with a deep copy of the options, so editing global factions
     * never alters the options. The array is always stored back into the faction section.
     */
    private JsonArray globalFactions() {
        JsonObject faction = section("faction");
        JsonArray global = array(faction, "globalFactions");
        if (global.size() == 0) {
            JsonArray options = array(faction, "options");
            if (options.size() > 0) {
                global = options.deepCopy();
                faction.add("globalFactions", global);
            }
        }
        faction.add("globalFactions", global);
        return global;
    }

    private List<Integer> visibleGlobalFactionIndexes() {
        JsonArray factions = globalFactions();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < factions.size(); i++) {
            JsonElement element = factions.get(i);
            // Entries flagged "delete" are hidden here but stay in the array.
            if (element != null && element.isJsonObject() && !boolFrom(element.getAsJsonObject(), "delete", false)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    private void syncGlobalFactionIndex() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        // globalFactionIndex indexes the visible list, not the raw array, and stays 0 when that
        // list is empty.
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, indexes.size() - 1));
    }

    private JsonObject selectedGlobalFaction() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        if (indexes.isEmpty()) {
            return null;
        }
        globalFactionIndex = clamp(globalFactionIndex, 0, indexes.size() - 1);
        // Maps the visible index back to its position in the raw array.
        JsonElement element = globalFactions().get(indexes.get(globalFactionIndex));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

}
