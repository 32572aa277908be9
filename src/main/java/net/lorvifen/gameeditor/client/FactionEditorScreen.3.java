package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    /**
     * Set whenever availableFactions changes, apart from the general dirty flag.
     */
    private boolean catalogDirty;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean customNpcsAvailable;
    private boolean guiScrollbarDragging;
    private int guiScrollbarGrabOffsetY;
    private boolean factionPickerScrollbarDragging;
    private long activeRevision;
    private int selectedState;
    /**
     * Index into the visible managed factions, not into availableFactions.
     */
    private int selectedManagedFaction;
    private boolean factionStateScope;
    /**
     * -1 means no faction is chosen for the state scope.
     */
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private int guiScroll;
    private String guiSearch = "";
    private String selectedGui = "";
    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private String settingsSearch = "";
    private String selectedSettingsEntry = "@active/settings.json";
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private int settingsScrollbarGrabOffsetY;
    private String status = "";

    private enum PickerPurpose {HOSTILE, STATE_SCOPE}

    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    private void addGuiPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("gui.search", layout.searchX(), layout.searchY(), layout.searchWidth(), guiSearch, 128);
        setBoxResponder(search, value -> {
            // Null becomes "". Scrolling resets because the filtered list changes length.
            guiSearch = value == null ? "" : value;
            guiScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.runtime.select"), button -> selectGui());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> {
            guiPickerOpen = false;
            init();
        });
    }

    private void addFactionPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("faction_picker.search", layout.searchX(), layout.searchY(), layout.searchWidth(), factionPickerSearch, 128);
        setBoxResponder(search, value -> {
            factionPickerSearch = value == null ? "" : value;
            factionPickerScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.faction_picker.done"), button -> confirmFactionPicker());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeFactionPicker());
    }

    private void openFactionPicker(PickerPurpose purpose) {
        // Field edits are written into the draft first, because init() rebuilds the widgets from
        // the draft.
        syncActiveTab();
        factionPickerPurpose = purpose;
        factionPickerSearch = "";
        factionPickerScroll = 0;
        factionPickerSelection.clear();
        // Hostile mode preloads the current hostile ids, skipping non-integer and negative
        // entries. With no managed faction selected, the picker does not open.
        if (purpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected == null) return;
            for (JsonElement element : array(selected, "hostileIds")) {
                try {
                    int id = element.getAsInt();
                    if (id >= 0) factionPickerSelection.add(id);
                } catch (RuntimeException ignored) {
                }
            }
        } else if (selectedStateFactionId >= 0) {
            factionPickerSelection.add(selectedStateFactionId);
        }
        factionPickerOpen = true;
        factionPickerScrollbarDragging = false;
        init();
    }

    private void confirmFactionPicker() {
        if (factionPickerPurpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected != null) {
                JsonArray ids = new JsonArray();
                // Ids are stored sorted no matter what order they were picked in.
                factionPickerSelection.stream().sorted().forEach(ids::add);
                selected.add("hostileIds", ids);
                catalogDirty = true;
                dirty = true;
            }
        } else {
            // Only the first selected id is used, in insertion order. An empty selection gives -1,
            // which switches the state scope off.
            selectedStateFactionId = factionPickerSelection.stream().findFirst().orElse(-1);
            factionStateScope = selectedStateFactionId >= 0;
            // The state list differs per scope, so the old index may not exist in the new one.
            selectedState = 0;
        }
        closeFactionPicker();
    }

    private void closeFactionPicker() {
        factionPickerOpen = false;
        factionPickerScrollbarDragging = false;
        factionPickerRows.clear();
        init();
    }

    private void addSettingsLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("settings.search", layout.searchX(), layout.searchY(), layout.searchWidth(), settingsSearch, 128);
        setBoxResponder(search, value -> {
            settingsSearch = value == null ? "" : value;
            settingsScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.file.load_action"), button -> loadSelectedSettings());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    private void addSettingsSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditBox name = addBox("settings.save_as_name", layout.nameX(), layout.nameY(), layout.nameWidth(), settingsSaveAsName, 96);
        setBoxResponder(name, value -> settingsSaveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.button.save_as"), button -> saveAsPreset());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    private void openSettingsLoad() {
        syncActiveTab();
        settingsLoadOpen = true;
        settingsSaveAsOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSearch = "";
        settingsScroll = 0;
        selectedSettingsEntry = "@active/settings.json";
        settingsScrollbarDragging = false;
        jsonPipeline.requestList("faction_preset");
        init();
    }

    private void openSettingsSaveAs() {
        syncActiveTab();
        settingsSaveAsOpen = true;
        settingsLoadOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSaveAsName = "faction_settings";
        jsonPipeline.requestList("faction_preset");
        init();
    }

    private void closeSettingsFlyouts() {
        settingsLoadOpen = false;
        settingsSaveAsOpen = false;
        settingsScrollbarDragging = false;
        settingsScrollbarGrabOffsetY = 0;
        init();
    }

    private void loadSelectedSettings() {
        String selected = selectedSettingsEntry == null ? "" : selectedSettingsEntry;
        // The active entry loads from the live settings file. Any other entry must be one of the
        // listed presets.
        if ("@active/settings.json".equals(selected)) {
            settingsLoadOpen = false;
            status = tr("lorvifen.faction_editor.status.loading");
            init();
            requestSettingsLoad("faction_settings", "settings.json", false);
            return;
        }
        if (!settingsPresetFiles.contains(selected)) {
            status = tr("lorvifen.faction_editor.file.select_required");
            return;
        }
        settingsLoadOpen = false;
        status = tr("lorvifen.faction_editor.file.loading_preset", selected);
        init();
        requestSettingsLoad("faction_preset", selected, true);
    }

    private void saveAsPreset() {
        syncActiveTab();
        String file = sanitizePresetFile(settingsSaveAsName);
        if (file.isBlank()) {
            status = tr("lorvifen.faction_editor.file.name_required");
            return;
        }
        // Names that differ only in case count as taken. The check uses the list requested when
        // the flyout opened.
        if (settingsPresetFiles.stream().anyMatch(file::equalsIgnoreCase)) {
            status = tr("lorvifen.faction_editor.file.exists", file);
            return;
        }
        try {
            // Validation goes through FactionSettings. Any failure is shown in the status line and
            // nothing is saved.
            FactionSettings validated = FactionSettings.fromJson(draft).withRevision(activeRevision);
            JsonObject preset = validated.toJson();
            // The preset carries a copy of the managed faction catalog next to the settings.
            preset.add("managedFactions", availableFactions.deepCopy());
            startSave("faction_preset", file, GSON.toJson(preset), true);
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    private List<String> filteredSettingsEntries() {
        String needle = settingsSearch == null ? "" : settingsSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // The active settings entry always comes first. It is shown when the search matches its
        // label or "settings.json".
        if (needle.isBlank()
                || tr("lorvifen.faction_editor.file.active_settings").toLowerCase(Locale.ROOT).contains(needle)
                || "settings.json".contains(needle)) {
            result.add("@active/settings.json");
        }
        settingsPresetFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(result::add);
        return List.copyOf(result);
    }

    private String settingsEntryLabel(String entry) {
        // Presets are shown with a "presets/" prefix.
        return "@active/settings.json".equals(entry) ? tr("lorvifen.faction_editor.file.active_settings") : "presets/" + entry;
    }

    /**
     * Turns free text into a bare preset file name. It keeps only the last path segment, drops one
     * trailing ".json" in any case, maps every character outside letters, digits, "_", "." and "-"
     * to "_", strips leading dots and appends ".json". For example " a\\b/My Preset.JSON" becomes
     * "My_Preset.json". Blank results, including ".json" or "...", give "".
     */
    private static String sanitizePresetFile(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) clean = clean.substring(0, clean.length() - 5);
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (clean.startsWith(".")) clean = clean.substring(1);
        // 91 characters plus ".json" gives at most 96, the same limit as the save-as name box.
        if (clean.length() > 91) clean = clean.substring(0, 91);
        return clean.isBlank() ? "" : clean + ".json";
    }

    private void addCloseConfirmWidgets() {
        ModalRect modal = closeConfirmRect();
        int buttonY = modal.y() + modal.height() - 34;
        // Three 82-pixel buttons with 8-pixel gaps, right-aligned 20 pixels inside the modal and
        // 34 pixels above its bottom edge.
        addButton(modal.x() + modal.width() - 282, buttonY, 82, tr("lorvifen.faction_editor.button.save"), button -> saveAndClose());
        addButton(modal.x() + modal.width() - 192, buttonY, 82, tr("lorvifen.faction_editor.button.close"), button -> discardAndClose());
        addButton(modal.x() + modal.width() - 102, buttonY, 82, tr("lorvifen.faction_editor.runtime.cancel"), button -> {
            closeConfirmOpen = false;
            init();
        });
    }

    private void openGuiPicker() {
        syncActiveTab();
        guiPickerOpen = true;
        closeConfirmOpen = false;
        guiScrollbarDragging = false;
        guiScrollbarGrabOffsetY = 0;
        guiSearch = "";
        // Preselects the current GUI, or default_faction_gui.json when none is set.
        selectedGui = string(draft, "activeGui", "default_faction_gui.json");
        // Earlier GUI results and pending scan ids are dropped before a fresh list request.
        factionGuiFiles.clear();
        guiScanRequests.clear();
        jsonPipeline.requestList("gui");
        init();
    }

    private void selectGui() {
        // A blank selection is refused and the draft stays unchanged.
        if (selectedGui.isBlank()) {
            status = tr("lorvifen.faction_editor.runtime.select_required");
            return;
        }
        draft.addProperty("activeGui", selectedGui);
        dirty = true;
        guiPickerOpen = false;
        guiScrollbarDragging = false;
        status = tr("lorvifen.faction_editor.runtime.selected", selectedGui);
        init();
    }

    private void syncActiveTab() {
        // Before loading finishes, widget values are never copied into the draft.
        if (!loaded) return;
        switch (activeTab) {
            case STATUSES -> syncStatuses();
            case FACTION_MANAGEMENT -> syncManagedFaction();
            case PRESENTATION -> syncPresentation();
            case RUNTIME_SCREEN -> syncRuntime();
            default -> {
            }
        }
    }

    private void syncStatuses() {
        // In faction scope without an override, field values are not written back.
        if (factionStateScope && !hasActiveStateOverride()) return;
        JsonObject profile = activeStateProfile();
        JsonObject nativeStates = object(profile, "nativeStates");
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            EditBox name = fields.get("native." + id + ".name");
            EditBox color = fields.get("native." + id + ".color");
            MultiLineEditBox description = multilineFields.get("native." + id + ".description");
            // Skips a state whose widgets are all absent. When only some are present, only those
            // properties are overwritten.
            if (name == null && color == null && description == null) continue;
            JsonObject entry = object(nativeStates, id);
            if (name != null) entry.addProperty("name", getBoxValue(name));
            if (color != null) entry.addProperty("color", getBoxValue(color));
            if (description != null) entry.addProperty("description", getMultilineValue(description));
            nativeStates.add(id, entry);
        }
        profile.add("nativeStates", nativeStates);
        JsonObject state = selectedStateObject();
        if (fields.containsKey("state.name")) {
            state.addProperty("name", value("state.name"));
            // An unparsable number keeps the value already stored.
            state.addProperty("minPoints", parseInt(value("state.minPoints"), integer(state, "minPoints", 0)));
            state.addProperty("color", value("state.color"));
            state.addProperty("description", value("state.description"));
        }
    }

    private void syncPresentation() {
        List<FactionCatalog> catalog = factionCatalog();
        FactionCatalog selected = selectedCatalog(catalog);
        if (selected == null || !multilineFields.containsKey("presentation.description")) return;
        JsonObject factions = object(draft, "factions");
        JsonObject entry = presentation(selected.id).deepCopy();
        entry.addProperty("description", value("presentation.description"));
        // An entry with nothing but defaults is removed from "factions" instead of being stored.
        // Entries are keyed by the faction id as a string.
        boolean empty = presentationMedia(entry, "icon").emptyValue()
                && presentationMedia(entry, "banner").emptyValue()
                && string(entry, "description", "").isBlank()
                && array(entry, "descriptionStyles").size() == 0
                && integer(entry, "sortOrder", 0) == 0
                && string(entry, "category", "").isBlank();
        if (empty) factions.remove(Integer.toString(selected.id));
        else factions.add(Integer.toString(selected.id), entry);
        draft.add("factions", factions);
    }

    private void syncManagedFaction() {
        JsonObject selected = selectedManagedFaction();
        if (selected == null || !fields.containsKey("manage.name")) return;
        selected.addProperty("name", value("manage.name").trim());
        // The current colour is passed as the fallback when the text does not parse.
        selected.addProperty("color", parseColorValue(value("manage.color"), managedFactionColorValue(selected)));
        selected.addProperty("defaultPoints", parseInt(value("manage.defaultPoints"), integer(selected, "defaultPoints", 0)));
        selected.addProperty("neutralPoints", parseInt(value("manage.neutralPoints"), integer(selected, "neutralPoints", 0)));
        selected.addProperty("friendlyPoints", parseInt(value("manage.friendlyPoints"), integer(selected, "friendlyPoints", 0)));
        if (fields.containsKey("manage.hostileIds")) {
            JsonArray hostileIds = new JsonArray();
            // Splits on commas and whitespace, so "3, 5 7" gives [3, 5, 7]. Unparsable parts
            // become 0.
            for (String part : value("manage.hostileIds").split("[,\\s]+")) {
                if (!part.isBlank()) hostileIds.add(parseInt(part, 0));
            }
            selected.add("hostileIds", hostileIds);
        }
    }

    private void addManagedFaction() {
        syncActiveTab();
        if (!customNpcsAvailable) {
            status = tr("lorvifen.faction_editor.status.customnpcs_required");
            return;
        }
        int suffix = 1;
        String name;
        // Tries suffix 1, 2, 3 and so on until the translated name is not already used by a
        // managed faction.
        do {
            name = tr("lorvifen.faction_editor.manage.new_name", suffix++);
        } while (managedFactionNameExists(name));
        JsonObject faction = new JsonObject();
        // An id of -1 marks the faction as new, which removeManagedFaction relies on.
        faction.addProperty("id", -1);
        faction.addProperty("name", name);
        faction.addProperty("color", 0xFFFFFF);
        faction.addProperty("defaultPoints", 0);
        faction.addProperty("neutralPoints", 0);
        faction.addProperty("friendlyPoints", 0);
        faction.addProperty("hidden", false);
        faction.addProperty("attackedByMobs", false);
        faction.add("hostileIds", new JsonArray());
        availableFactions.add(faction);
        // The new entry is appended with hidden false, so the selection moves to the last visible
        // row.
        selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
        catalogDirty = true;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.faction_added");
        init();
    }

    private void removeManagedFaction() {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) return;
        int id = integer(selected, "id", -1);
        // A negative id marks a faction made in this editor that does not exist yet, so it is
        // dropped from the list outright. Existing factions are only flagged "delete" and their
        // presentation, state override, order slot and hostile references are cleared.
        if (id < 0) {
            List<Integer> indexes = visibleManagedFactionIndexes();
            // selectedManagedFaction indexes the visible list, so it is mapped back to the
            // position in availableFactions before removal.
            if (!indexes.isEmpty()) availableFactions.remove(indexes.get(selectedManagedFaction).intValue());
        } else {
            selected.addProperty("delete", true);
            object(draft, "factions").remove(Integer.toString(id));
            object(draft, "stateOverrides").remove(Integer.toString(id));
            removeFactionFromOrder(id);
            removeHostileFactionReference(id);
        }
        // Keeps the selection in range after the list shrinks. With three visible rows and row 2
        // removed, the index clamps to 1.
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, visibleManagedFactionIndexes().size() - 1));
        catalogDirty = true;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.faction_removed");
        init();
    }

    private void toggleManagedFaction(String key) {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) return;
        // A missing key counts as false, so the first toggle sets it to true.
        selected.addProperty(key, !bool(selected, key, false));
        catalogDirty = true;
        dirty = true;
        init();
    }

    private void removeFactionFromOrder(int factionId) {
        JsonArray order = array(draft, "factionOrder");
        // Walks backwards so that removing an element does not shift entries that have not been
        // checked yet. Duplicates of the id are all removed, and non-integer entries are left in
        // place.
        for (int index = order.size() - 1; index >= 0; index--) {
            try {
                if (order.get(index).getAsInt() == factionId) order.remove(index);
            } catch (RuntimeException ignored) {
            }
        }
        draft.add("factionOrder", order);
    }

    private void removeHostileFactionReference(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject faction = element.getAsJsonObject();
            JsonArray filtered = new JsonArray();
            for (JsonElement hostile : array(faction, "hostileIds")) {
                try {
                    if (hostile.getAsInt() != factionId) filtered.add(hostile.deepCopy());
                } catch (RuntimeException ignored) {
                }
            }
            faction.add("hostileIds", filtered);
        }
    }

    private void openPresentationMedia(int factionId, String initialTarget) {
        // The current description is written into the draft first, so that validation and the
        // media screen see it.
        syncPresentation();
        FactionSettings.Presentation presentation;
        try {
            presentation = FactionSettings.fromJson(draft).presentation(factionId);
        } catch (RuntimeException exception) {
            // A fixed text stands in when the exception has no message.
            status = exception.getMessage() == null ? "Invalid faction presentation." : exception.getMessage();
            return;
        }
        List<GuiMakerExternalApplyContext.Target> targets = List.of(
                new GuiMakerExternalApplyContext.Target("icon", tr("lorvifen.faction_editor.presentation.icon"),
                        List.of("faction_icon", "faction_list"), externalMediaValue(presentation.icon())),
                new GuiMakerExternalApplyContext.Target("banner", tr("lorvifen.faction_editor.presentation.banner"),
                        List.of("faction_banner"), externalMediaValue(presentation.banner())));
        FactionCatalog selected = selectedCatalog(factionCatalog());
        String title = tr("lorvifen.faction_editor.presentation.apply_title",
                selected == null ? Integer.toString(factionId) : selected.name);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(title, this,
                initialTarget, targets, change -> applyPresentationMedia(factionId, change));
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction",
                string(draft, "activeGui", "default_faction_gui.json"), context, true));
    }

    private void applyPresentationMedia(int factionId, GuiMakerExternalApplyContext.Change change) {
        // Ignores changes aimed at anything other than icon or banner.
        if (change == null || (!"icon".equals(change.targetKey()) && !"banner".equals(change.targetKey()))) return;
        GuiMakerExternalApplyContext.MediaValue value = change.media();
        FactionSettings.Media media = new FactionSettings.Media(value.mode(),
                value.image(), value.imageFit(), value.cropEnabled(), value.cropX(), value.cropY(),
                value.cropW(), value.cropH(), value.sourceW(), value.sourceH(), value.itemId(),
                value.itemCount(), value.itemSize());
        JsonObject entry = presentation(factionId);
        entry.add(change.targetKey() + "Media", media.toJson());
        // The texture path is set only in image mode. Otherwise it is cleared.
        entry.addProperty(change.targetKey() + "Texture", "image".equals(media.mode()) ? media.image() : "");
        dirty = true;
    }

}
