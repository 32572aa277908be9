package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgJsonMapper;
import net.lorvifen.gameeditor.remnant.RemnantMsgStorageAdapter;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Editor screen for remnant message JSON drafts. It keeps one draft in memory and exchanges files
 * and listings with the server through the JSON pipeline. It also picks a GUI layout from the
 * shared "gui" folder.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final String MESSAGE_PAGE = "message";
    private static final String DEFAULT_GUI_FILE = "default_remnant_msg_gui.json";
    private static final String DEFAULT_MESSAGE_FILE = "sample_message.json";
    private static final String DEFAULT_MESSAGE_RESOURCE = "lorvifen_rpg_maker_defaults/remnant_msg/messages/sample_message.json";
    private static final String DEFAULT_GUI_RESOURCE = "lorvifen_rpg_maker_defaults/gui/default_remnant_msg_gui.json";
    private static final String REMNANT_GUI_KIND = "gui";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;
    private final List<String> files = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Starts on the same name as DEFAULT_MESSAGE_FILE, so an untouched screen saves over the
     * bundled sample.
     */
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json";
    private String page = MESSAGE_PAGE;
    private String status = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private boolean guiFindScrollbarDragging;
    /**
     * Index into guiFiles after its case-insensitive sort, not into the server's order.
     */
    private int selectedGuiFile;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    private boolean remnantMsgDefaultChecked;
    private boolean remnantGuiDefaultChecked;
    private int selectedFile;
    private boolean draggingMessageTextSelection;
    private boolean restoringUndoSnapshot;
    /**
     * A null, blank or non-object snapshot is ignored and the current draft stays. Any
     * RuntimeException is swallowed. If it comes from init, the draft has already been replaced.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            // Raised before init so the rebuild can tell a restore from a user edit. The finally
            // block lowers it even when parsing or init throws.
            restoringUndoSnapshot = true;
            draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), loadedFile);
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
            init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private void syncMessageBoxText() {
        if (messageBox == null) return;
        // Read the stored text before putString overwrites it. The style adjustment needs both the
        // old and new text to shift its ranges.
        String before = string("message", "");
        String after = getMultilineValue(messageBox);
        adjustMessageStylesForEdit(draftRoot, before, after);
        putString("message", after);
    }

    private void writeConditionFields(JsonObject condition) {
        if (condition == null) return;
        if (boxes.containsKey("condition.key")) put(condition, "key", rawFieldOr("condition.key", string(condition, "key", "")));
        if (boxes.containsKey("condition.value")) {
            String value = rawFieldOr("condition.value", string(condition, "value", ""));
            // The same box feeds both "value" and "amount", so the two always hold the same text
            // after a sync.
            put(condition, "value", value);
            put(condition, "amount", value);
        }
        if (boxes.containsKey("condition.faction")) {
            String value = rawFieldOr("condition.faction", string(condition, "faction", ""));
            put(condition, "faction", value);
            // Runs after the condition.key box, so when both boxes exist the faction text wins for
            // "key".
            put(condition, "key", value);
        }
        if (boxes.containsKey("condition.advancement")) {
            String value = rawFieldOr("condition.advancement", string(condition, "advancement", ""));
            put(condition, "advancement", value);
            // Last writer of "key". The advancement box overrides both the key and faction boxes.
            put(condition, "key", value);
        }
        if (boxes.containsKey("condition.quest")) put(condition, "quest", rawFieldOr("condition.quest", string(condition, "quest", "")));
        if (boxes.containsKey("condition.task")) put(condition, "task", rawFieldOr("condition.task", string(condition, "task", "0")));
    }

    private void writeActionFields(JsonObject action) {
        if (action == null) return;
        String type = actionType(action);
        if (boxes.containsKey("action.value")) {
            // The old value is taken from "command" first and falls back to "value" only when
            // "command" is blank.
            String value = rawFieldOr("action.value", firstNonBlank(string(action, "command", ""), string(action, "value", "")));
            if ("command".equals(type)) put(action, "command", value);
            put(action, "value", value);
        }
        if (boxes.containsKey("action.key")) put(action, "key", rawFieldOr("action.key", string(action, "key", "")));
        if (boxes.containsKey("action.itemId")) put(action, "itemId", rawFieldOr("action.itemId", string(action, "itemId", "")));
        if (boxes.containsKey("action.count")) put(action, "count", rawFieldOr("action.count", string(action, "count", "1")));
        if (boxes.containsKey("action.faction")) put(action, "faction", rawFieldOr("action.faction", string(action, "faction", "")));
        if (boxes.containsKey("action.amount")) put(action, "amount", rawFieldOr("action.amount", string(action, "amount", "0")));
        if (boxes.containsKey("action.advancement")) put(action, "advancement", rawFieldOr("action.advancement", string(action, "advancement", "")));
        if (boxes.containsKey("action.quest")) put(action, "quest", rawFieldOr("action.quest", string(action, "quest", "")));
        if (boxes.containsKey("action.task")) put(action, "task", rawFieldOr("action.task", string(action, "task", "0")));
        // Guarantees a command action always carries a "command" field, even when no action.value
        // box is on screen.
        if ("command".equals(type) && !action.has("command")) {
            String value = string(action, "value", "");
            put(action, "command", value);
        }
    }

    private void createNew() {
        // Pending box text is written into the old draft before it is replaced. Session memory is
        // cleared so the new draft has no source file.
        syncFields();
        EditorSessionMemory.clearJsonSource();
        closeSelectFlyout();
        closeTextStyleMenu();
        awaitingInitialMessage = false;
        loadedFile = "new_remnant_msg.json";
        draftRoot = RemnantMsgDefinition.defaults("new_remnant_msg");
        page = MESSAGE_PAGE;
        status = "New remnant message draft.";
        loadOpen = false;
        saveAsOpen = false;
        init();
    }

    private void openLoad() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        loadOpen = true;
        loadSearch = "";
        loadScroll = 0;
        saveAsOpen = false;
        jsonPipeline.requestList("remnant_msg");
        // The list request is answered later, so this status reflects the previous listing. An
        // empty first listing still reads "No remnant message JSON files."
        status = files.isEmpty() ? "No remnant message JSON files." : "Choose a remnant message JSON.";
        init();
    }

    private void openGuiFind() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = true;
        guiFindSearch = "";
        guiFindScroll = 0;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        // Preselects the draft's current GUI. indexOfGuiFile falls back to row 0, or -1 when no
        // GUI files are listed yet.
        selectedGuiFile = indexOfGuiFile(string("gui", DEFAULT_GUI_FILE));
        loadOpen = false;
        saveAsOpen = false;
        jsonPipeline.requestList(REMNANT_GUI_KIND);
        status = guiFiles.isEmpty()
            ? translated("screen.lorvifen_rpg_maker.remnant.picker.empty", "No matching entries")
            : translated("screen.lorvifen_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder.");
        init();
    }

    private void closeGuiFind() {
        // Captures the search text before init rebuilds the boxes and drops it.
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        guiFindOpen = false;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        init();
    }

    private void openSaveAs() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        saveAsOpen = true;
        loadOpen = false;
        init();
    }

    /**
     * This only requests a load of the chosen file. requestedGuiPath records which path was asked
     * for until the picker is reopened or closed.
     */
    private void applySelectedGuiJson() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        EditorJsonViewer.View<String> view = guiFindView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = translated("screen.lorvifen_rpg_maker.remnant.picker.empty", "No matching entries");
            return;
        }
        selectedGuiFile = view.selectedSourceIndex();
        String selectedPath = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(selectedGuiFile), DEFAULT_GUI_FILE);
        requestedGuiPath = selectedPath;
        status = translated("screen.lorvifen_rpg_maker.remnant.picker.gui.validating", "Validating Remnant Message GUI: ") + selectedPath;
        jsonPipeline.requestLoad(REMNANT_GUI_KIND, selectedPath);
    }

    private void resetDraft() {
        closeSelectFlyout();
        closeTextStyleMenu();
        draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
        page = MESSAGE_PAGE;
        status = "Draft reset.";
        init();
    }

    private void save() {
        syncFields();
        saveTo(loadedFile);
    }

    private void saveAs() {
        syncFields();
        String name = saveAsBox == null ? rawFieldOr("saveAs", "") : getBoxValue(saveAsBox);
        // A blank name keeps the dialog open and saves nothing.
        if (name.isBlank()) {
            status = "File name required.";
            return;
        }
        saveAsOpen = false;
        saveTo(ensureJson(name));
        init();
    }

    private void saveTo(String file) {
        // Saving is refused while the first message is still awaited. Otherwise the defaults draft
        // could overwrite the file being loaded.
        if (awaitingInitialMessage) return;
        syncFields();
        // loadedFile is updated before the payload is built, so later plain saves go to the new
        // name.
        loadedFile = ensureJson(file);
        RemnantMsgStorageAdapter.ServerJsonPayload payload = RemnantMsgStorageAdapter.messageSavePayload(loadedFile, draftRoot);
        jsonPipeline.save(payload.kind(), payload.path(), payload.json());
        EditorSessionMemory.rememberJsonSourceForActive(payload.kind(), payload.path(), "");
        // Refreshes the listing so the load picker shows a newly created file.
        jsonPipeline.requestList("remnant_msg");
        status = "Saved remnant message JSON: " + loadedFile;
    }

    private void loadSelected() {
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        EditorJsonViewer.View<String> view = loadView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = "No remnant message JSON files.";
            return;
        }
        closeSelectFlyout();
        closeTextStyleMenu();
        selectedFile = view.selectedSourceIndex();
        // loadedFile points at the selection right away, while its content arrives later through
        // the pipeline.
        loadedFile = files.get(selectedFile);
        jsonPipeline.requestLoad("remnant_msg", loadedFile);
        loadOpen = false;
        page = MESSAGE_PAGE;
        status = "Loading " + loadedFile;
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (REMNANT_GUI_KIND.equals(kind)) {
            // Runs before the entries are copied. It may save the default GUI and request a second
            // listing.
            ensureDefaultRemnantGuiJson(entries);
            guiFiles.clear();
            if (entries != null) guiFiles.addAll(entries);
            // GUI files are sorted case-insensitively. Message files below keep the server's
            // order.
            guiFiles.sort(String.CASE_INSENSITIVE_ORDER);
            // With an empty list this clamps to 0, which is not a valid row. View lookups must
            // check the total first.
            selectedGuiFile = clamp(selectedGuiFile, 0, Math.max(0, guiFiles.size() - 1));
            if (guiFindOpen) {
                int current = indexOfGuiFile(string("gui", DEFAULT_GUI_FILE));
                // Jumps back to the draft's GUI only when no search is active. Otherwise the
                // user's filtered selection would be moved.
                if (current >= 0 && guiFindSearch.isBlank()) selectedGuiFile = current;
                init();
            }
            return;
        }
        if (!"remnant_msg".equals(kind)) return;
        ensureDefaultRemnantMsgJson(entries);
        files.clear();
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        if (entries != null) files.addAll(entries);
        selectedFile = clamp(selectedFile, 0, Math.max(0, files.size() - 1));
        if (loadOpen) init();
    }

    private void ensureDefaultRemnantMsgJson(List<String> entries) {
        // The flag is set before the check, so the default is written at most once per screen.
        // This holds even when the save fails.
        if (remnantMsgDefaultChecked) return;
        remnantMsgDefaultChecked = true;
        if (hasEntry(entries, DEFAULT_MESSAGE_FILE)) return;
        jsonPipeline.save("remnant_msg", DEFAULT_MESSAGE_FILE, defaultRemnantMsgJson());
        jsonPipeline.requestList("remnant_msg");
    }

    private void ensureDefaultRemnantGuiJson(List<String> entries) {
        if (remnantGuiDefaultChecked) return;
        remnantGuiDefaultChecked = true;
        if (hasEntry(entries, DEFAULT_GUI_FILE)) return;
        jsonPipeline.save(REMNANT_GUI_KIND, DEFAULT_GUI_FILE, defaultRemnantGuiJson());
        jsonPipeline.requestList(REMNANT_GUI_KIND);
    }

    private static boolean hasEntry(List<String> entries, String fileName) {
        // Comparison is case-insensitive and treats '\\' as '/'. A match is either the whole entry
        // or its last path segment. For example, "sub\\Sample_Message.json" matches
        // "sample_message.json", but "my_sample_message.json" does not.
        String target = fileName == null ? "" : fileName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (target.isBlank() || entries == null) return false;
        for (String entry : entries) {
            // Null entries become "" and never match, since the target is non-blank.
            String clean = entry == null ? "" : entry.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (clean.equals(target) || clean.endsWith("/" + target)) return true;
        }
        return false;
    }

    private int indexOfGuiFile(String value) {
        String target = EditorJsonViewer.normalizeRelativeJsonPath(value, DEFAULT_GUI_FILE);
        for (int i = 0; i < guiFiles.size(); i++) {
            String candidate = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(i), DEFAULT_GUI_FILE);
            if (target.equalsIgnoreCase(candidate)) return i;
        }
        // An unknown value falls back to the first file rather than "not found". The result is -1
        // only when the list is empty.
        return guiFiles.isEmpty() ? -1 : 0;
    }

    private String defaultRemnantMsgJson() {
        String resource = DEFAULT_MESSAGE_RESOURCE;
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            // The bundled resource is read as UTF-8. A missing resource or any read error falls
            // back to the built-in JSON.
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return RemnantMsgJsonMapper.defaultMessageJson();
    }

    private String defaultRemnantGuiJson() {
        String resource = DEFAULT_GUI_RESOURCE;
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Fallback layout built in code when the bundled GUI resource cannot be read.
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "remnant_msg");
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", "default_remnant_msg_gui");
        root.addProperty("designPreset", "standard");
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        buttonConfig.add("vanillaButtons", vanillaButtons);
        root.add("buttonConfig", buttonConfig);

        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#181D24");
        style.addProperty("fillOpacity", 87);
        style.addProperty("borderColor", "#8DB7FF");
        style.addProperty("outlineGlow", 20);
        root.add("defaultUiStyle", style);

        JsonObject stage = new JsonObject();
        stage.addProperty("width", 420);
        stage.addProperty("height", 190);
        stage.addProperty("runtimeScalePercent", 100);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        stage.addProperty("backgroundOverlayColor", "");
        stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundImageOpacity", 100);
        stage.addProperty("backgroundBlur", 0);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 4);
        grid.addProperty("height", 4);
        stage.add("grid", grid);
        root.add("stage", stage);

        JsonArray elements = new JsonArray();
        // The panel spans the whole 420x190 stage, with fill and border switched off.
        JsonObject panel = new JsonObject();
        panel.addProperty("id", "message_panel");
        panel.addProperty("type", "panel");
        panel.addProperty("enabled", true);
        panel.addProperty("x", 0);
        panel.addProperty("y", 0);
        panel.addProperty("w", 420);
        panel.addProperty("h", 190);
        panel.addProperty("opacity", 0);
        panel.addProperty("fill", "");
        panel.addProperty("fillColor", "");
        panel.addProperty("fillOpacity", 0);
        panel.addProperty("fillNone", true);
        panel.addProperty("border", "");
        panel.addProperty("borderColor", "");
        panel.addProperty("borderNone", true);
        panel.addProperty("outlineGlow", 0);
        panel.addProperty("borderGlow", 0);
        panel.addProperty("effect", "none");
        panel.addProperty("effectOpacity", 0);
        elements.add(panel);

        JsonObject text = new JsonObject();
        text.addProperty("id", "message_text");
        text.addProperty("type", "dialog");
        text.addProperty("enabled", true);
        // The text area spans x 18..402 and y 48..156, leaving an 18 px margin on each side.
        text.addProperty("x", 18);
        text.addProperty("y", 48);
        text.addProperty("w", 384);
        text.addProperty("h", 108);
        text.addProperty("text", "{message}");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        text.addProperty("dialogTextAnim", "none");
        text.addProperty("dialogCursorStyle", "none");
        elements.add(text);

        JsonObject close = new JsonObject();
        close.addProperty("id", "close_button");
        close.addProperty("type", "remnant_close_button");
        close.addProperty("enabled", true);
        // The right edge is 338 + 64 = 402, aligned with the text area. The bottom is 160 + 20 =
        // 180, 10 px above the stage edge.
        close.addProperty("x", 338);
        close.addProperty("y", 160);
        close.addProperty("w", 64);
        close.addProperty("h", 20);
        close.addProperty("text", "lorvifen_rpg_maker.runtime.remnant_msg.close");
        close.addProperty("textTranslationKey", true);
        close.addProperty("fillColor", "#243D63");
        close.addProperty("fillOpacity", 100);
        close.addProperty("fillColorInherited", false);
        close.addProperty("fillOpacityInherited", false);
        close.addProperty("borderColor", "#8DB7FF");
        close.addProperty("borderNone", false);
        close.addProperty("outlineGlow", 0);
        elements.add(close);

        root.add("elements", elements);
        return GSON.toJson(root);
    }

}
