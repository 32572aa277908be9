package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.FactionOverviewFactory;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import org.lwjgl.glfw.GLFW;

final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private boolean applyAfterSave;
    private boolean preserveCatalogAfterReload;
    private boolean refreshingAfterApply;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private boolean customNpcsAvailable;
    /**
     * Request fields use -1 for never requested, 0 for finished or abandoned, -2 for sent with the
     * id not yet known, and otherwise the id being awaited.
     */
    private long settingsLoadRequest = -1L;
    private long settingsLoadDeadline;
    private long saveRequest = -1L;
    private long factionApplyRequest = -1L;
    private String settingsLoadKind = "faction_settings";
    private String settingsLoadPath = "settings.json";
    private boolean settingsLoadIsPreset;
    private String saveKind = "faction_settings";
    private String savePath = "settings.json";
    private boolean saveIsPreset;
    private boolean refreshingAfterSave;
    private long activeRevision;
    private int selectedState;
    private int selectedFaction;
    private int selectedManagedFaction;
    private boolean factionStateScope;
    private int selectedStateFactionId = -1;
    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect colorPickerRect;
    private String status = "";

    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * A null media value is sent as empty media in stretch mode.
     */
    private GuiMakerExternalApplyContext.MediaValue externalMediaValue(
            FactionSettings.Media media
    ) {
        FactionSettings.Media safe = media == null
                ? FactionSettings.Media.empty("stretch")
                : media;
        return new GuiMakerExternalApplyContext.MediaValue(
                safe.mode(), safe.image(), safe.imageFit(),
                safe.cropEnabled(), safe.cropX(), safe.cropY(), safe.cropW(), safe.cropH(),
                safe.sourceW(), safe.sourceH(), safe.itemId(), safe.itemCount(), safe.itemSize()
        );
    }

    /**
     * Keys are derived from the prefix: key "icon" reads "iconMedia" and "iconTexture", and uses
     * the label "Faction icon".
     */
    private FactionSettings.Media presentationMedia(JsonObject entry, String key) {
        return FactionSettings.Media.fromJson(
                object(entry, key + "Media"), string(entry, key + "Texture", ""), "Faction " + key
        );
    }

    /**
     * Label priority is the image path, then the item id in item mode, then the empty label.
     */
    private String mediaPathLabel(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null
                ? FactionSettings.Media.empty("stretch")
                : media;
        if (!safe.image().isBlank()) {
            return safe.image();
        }
        if ("item".equals(safe.mode()) && !safe.itemId().isBlank()) {
            return tr("lorvifen.faction_editor.presentation.media_item", safe.itemId());
        }
        return tr("lorvifen.faction_editor.presentation.media_empty");
    }

    private void syncRuntime() {
        // The draft is updated only when the runtime field exists in the current layout.
        if (fields.containsKey("runtime.activeGui")) {
            draft.addProperty("activeGui", value("runtime.activeGui"));
        }
    }

    private boolean handleListClipboard(int key, int modifiers) {
        if ((activeTab != Tab.STATUSES && activeTab != Tab.FACTION_MANAGEMENT) || !loaded
                || blockingFlyoutOpen() || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()
                || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        // Field contents are written into the draft before rows are copied or pasted.
        syncActiveTab();
        if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (!customNpcsAvailable) {
                return false;
            }
            if (key == GLFW.GLFW_KEY_C) {
                JsonObject selected = selectedManagedFaction();
                if (selected != null) {
                    EditorListClipboard.copy("faction.definitions", List.of(selected));
                }
            } else {
                for (JsonElement value : EditorListClipboard.read("faction.definitions")) {
                    JsonObject row = value.getAsJsonObject();
                    // Id -1 marks the pasted row as a new faction. Any delete flag copied from the
                    // source row is dropped.
                    row.addProperty("id", -1);
                    row.remove("delete");
                    String base = string(row, "name", "Faction") + " Copy";
                    String name = base;
                    int n = 2;
                    // Names are made unique by suffix, for example "Guard Copy", then "Guard Copy
                    // 2", then "Guard Copy 3".
                    while (managedFactionNameExists(name)) {
                        name = base + " " + n++;
                    }
                    row.addProperty("name", name);
                    availableFactions.add(row);
                }
                selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
                catalogDirty = true;
                dirty = true;
                init();
            }
            // The shortcut is consumed even when nothing was selected to copy.
            return true;
        }
        JsonArray states = array(activeStateProfile(), "states");
        if (key != GLFW.GLFW_KEY_C) {
            for (JsonElement value : EditorListClipboard.read("faction.states")) {
                if (states.size() >= 32) {
                    break;
                }
                JsonObject row = value.getAsJsonObject();
                // Each pasted state gets a fresh id so it cannot collide with a state already in
                // the list. Pasting stops at the 32-state cap.
                row.addProperty("id", uniqueStateId(states));
                states.add(row);
            }
            selectedState = Math.max(0, states.size() - 1);
            dirty = true;
            init();
            return true;
        }
        if (selectedState >= 0 && selectedState < states.size()) {
            EditorListClipboard.copy("faction.states", List.of(states.get(selectedState)));
        }
        return true;
    }

    private void addState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() >= 32) {
            status = tr("lorvifen.faction_editor.statuses.max_states");
            return;
        }
        JsonObject last = states.size() == 0 ? new JsonObject() : states.get(states.size() - 1).getAsJsonObject();
        // A new state starts 100 points above the last one, for example 250 gives 350. The first
        // state starts at 0.
        int min = states.size() == 0 ? 0 : integer(last, "minPoints", 0) + 100;
        JsonObject state = new JsonObject();
        state.addProperty("id", uniqueStateId(states));
        state.addProperty("minPoints", min);
        state.addProperty("name", tr("lorvifen.faction_editor.statuses.new_state"));
        state.addProperty("color", "#FFFFFF");
        state.addProperty("description", "");
        states.add(state);
        selectedState = states.size() - 1;
        dirty = true;
        init();
    }

    private void removeState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        // At least one state always remains.
        if (states.size() <= 1) {
            status = tr("lorvifen.faction_editor.statuses.min_states");
            return;
        }
        states.remove(clamp(selectedState, 0, states.size() - 1));
        // Clamp again after removal, for example removing index 2 of 3 leaves index 1 selected.
        selectedState = clamp(selectedState, 0, states.size() - 1);
        dirty = true;
        init();
    }

    private void moveState(int direction) {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        int from = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int to = clamp(from + direction, 0, Math.max(0, states.size() - 1));
        if (from == to) {
            return;
        }
        JsonObject moving = states.get(from).getAsJsonObject();
        JsonObject displaced = states.get(to).getAsJsonObject();
        int movingMin = integer(moving, "minPoints", 0);
        int displacedMin = integer(displaced, "minPoints", 0);
        // The two rows swap places but keep the minPoints of their positions, so thresholds stay
        // in list order. For example, [A 0, B 100] moved down gives [B 0, A 100].
        moving.addProperty("minPoints", displacedMin);
        displaced.addProperty("minPoints", movingMin);
        states.set(from, displaced);
        states.set(to, moving);
        selectedState = to;
        dirty = true;
        init();
    }

    private void createNewDraft() {
        if (!loaded) {
            return;
        }
        // Zeroing the pending load makes any late load result or data for it be ignored, so it
        // cannot overwrite the fresh draft.
        settingsLoadRequest = 0L;
        settingsLoadDeadline = 0L;
        cancelFactionOrderDrag();
        long revision = longValue(draft, "revision", 0L);
        // A new draft keeps the current revision.
        draft = FactionSettings.defaults().withRevision(revision).toJson();
        selectedState = 0;
        selectedFaction = 0;
        factionStateScope = false;
        selectedStateFactionId = -1;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.new_draft");
        init();
    }

    private void resetDraft() {
        createNewDraft();
        status = tr("lorvifen.faction_editor.status.reset");
    }

    private void requestSettingsLoad(String kind, String path, boolean preset) {
        settingsLoadKind = kind;
        settingsLoadPath = path;
        settingsLoadIsPreset = preset;
        settingsLoadRequest = -2L;
        // Loads time out after 15 seconds, checked in tick.
        settingsLoadDeadline = System.nanoTime() + 15_000_000_000L;
        long requestId = jsonPipeline.requestLoad(kind, path);
        // Only store the returned id if no reply arrived during the call. A reply sets the field
        // to 0, and writing the id back would turn a finished load into a pending one again.
        if (settingsLoadRequest == -2L) {
            settingsLoadRequest = requestId;
        }
    }

    private void save() {
        applyAfterSave = false;
        saveSettings();
    }

    private void applyToGame() {
        if (!loaded) return;
        // Catalog changes cannot be applied while customNpcsAvailable is false. closeAfterSave is
        // cleared so a later save does not close the screen.
        if (catalogDirty && !customNpcsAvailable) {
            closeAfterSave = false;
            status = tr("lorvifen.faction_editor.status.customnpcs_required");
            return;
        }
        applyAfterSave = true;
        saveSettings();
    }

    private void saveSettings() {
        syncActiveTab();
        try {
            // Round-tripping through FactionSettings validates the draft; only the normalized form
            // is sent.
            FactionSettings validated = FactionSettings.fromJson(draft);
            startSave("faction_settings", "settings.json", GSON.toJson(validated.toJson()), false);
        } catch (RuntimeException exception) {
            // A failed validation cancels both a pending close and a pending apply.
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    private void startSave(String kind, String path, String json, boolean preset) {
        saveKind = kind;
        savePath = path;
        saveIsPreset = preset;
        saveRequest = -2L;
        status = preset
                ? tr("lorvifen.faction_editor.file.saving_preset", path)
                : tr("lorvifen.faction_editor.status.saving");
        long requestId = jsonPipeline.save(kind, path, json);
        // Same handshake as the load request: a save result delivered during the call has already
        // cleared the -2 marker, so the id is stored only while it still stands.
        if (saveRequest == -2L) {
            saveRequest = requestId;
        }
    }

    private void requestClose() {
        cancelFactionOrderDrag();
        // Field contents are written into the draft before deciding whether to ask for
        // confirmation.
        syncActiveTab();
        if (dirty) {
            closeConfirmOpen = true;
            // The GUI picker is checked before the close confirmation when rendering, so it must
            // be closed for the confirmation to show.
            guiPickerOpen = false;
            init();
            return;
        }
        openEditorsNow();
    }

    private void saveAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = true;
        init();
        // With catalog edits pending, closing must go through apply, because a plain save does not
        // send the catalog.
        if (catalogDirty) {
            applyToGame();
        } else {
            save();
        }
    }

    private void discardAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = false;
        dirty = false;
        openEditorsNow();
    }

    private void openEditorsNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("faction_preset".equals(kind)) {
            settingsPresetFiles.clear();
            if (entries != null) {
                // Blank paths are dropped and the list is capped at 1024 entries. The scroll
                // position is clamped to the new size.
                entries.stream()
                        .filter(entryPath -> entryPath != null && !entryPath.isBlank())
                        .limit(1024)
                        .forEach(settingsPresetFiles::add);
            }
            settingsScroll = clamp(
                    settingsScroll, 0, Math.max(0, settingsPresetFiles.size() - 1)
            );
            if (settingsLoadOpen || settingsSaveAsOpen) {
                init();
            }
            return;
        }
        // GUI lists are used only while the picker is open. Each listed file, up to 1024, is
        // loaded to test whether it is a faction GUI.
        if (!guiPickerOpen || !"gui".equals(kind)) return;
        factionGuiFiles.clear();
        // Clearing pending scans makes results from an earlier scan be ignored.
        guiScanRequests.clear();
        List<String> safeEntries = entries == null ? List.of() : entries.stream().limit(1024).toList();
        for (String path : safeEntries) {
            long request = jsonPipeline.requestLoad("gui", path);
            guiScanRequests.put(request, path);
        }
        // With no files to scan, no load result will arrive to finish the scan, so report now.
        if (safeEntries.isEmpty()) {
            status = tr("lorvifen.faction_editor.runtime.none_found");
            init();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(
            long requestId, String kind, String path, boolean success, String json, String message
    ) {
        // Kind and path must match as well as the id, so a result for a different file is not
        // applied as the settings.
        if (("faction_settings".equals(kind) || "faction_preset".equals(kind))
                && requestMatches(settingsLoadRequest, requestId)
                && kind.equals(settingsLoadKind) && path.equals(settingsLoadPath)) {
            settingsLoadRequest = 0L;
            if (success) {
                applySettingsJson(json, settingsLoadIsPreset, path);
            } else {
                status = tr("lorvifen.faction_editor.status.load_failed", safeMessage(message));
                init();
            }
            return;
        }
        // Results that are not the settings load are checked against pending GUI scans. The status
        // is updated once the last scan answers.
        String scannedPath = guiScanRequests.remove(requestId);
        if (scannedPath == null) return;
        if (success && FactionOverviewFactory.isFactionGui(json)) {
            factionGuiFiles.add(scannedPath);
        }
        if (guiScanRequests.isEmpty()) {
            status = factionGuiFiles.isEmpty()
                    ? tr("lorvifen.faction_editor.runtime.none_found")
                    : tr("lorvifen.faction_editor.runtime.found", factionGuiFiles.size());
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        // Pushed data carries no request id, so it is accepted only while a load is pending (-2 or
        // a real id) and kind and path match the request.
        if (settingsLoadRequest == 0L || settingsLoadRequest == -1L
                || !settingsLoadKind.equals(kind)
                || !settingsLoadPath.equals(path)) {
            return;
        }
        settingsLoadRequest = 0L;
        applySettingsJson(json, settingsLoadIsPreset, path);
    }

    @Override
    public void tick() {
        super.tick();
        // The timeout applies only while a load is still pending.
        if (settingsLoadDeadline != 0L
                && settingsLoadRequest != 0L
                && settingsLoadRequest != -1L
                && System.nanoTime() >= settingsLoadDeadline) {
            settingsLoadRequest = 0L;
            settingsLoadDeadline = 0L;
            status = tr("lorvifen.faction_editor.status.load_timeout");
            init();
        }
    }

    @Override
    public void receiveServerJsonSaveResult(
            long requestId, String kind, String path, boolean success, String message
    ) {
        if (!requestMatches(saveRequest, requestId) || !kind.equals(saveKind) || !path.equals(savePath)) {
            return;
        }
        saveRequest = 0L;
        if (success) {
            if (saveIsPreset) {
                settingsSaveAsOpen = false;
                status = tr("lorvifen.faction_editor.file.saved_preset", path);
                jsonPipeline.requestList("faction_preset");
                init();
            } else if (applyAfterSave && catalogDirty) {
                applyAfterSave = false;
                JsonObject payload = new JsonObject();
                payload.add("factions", availableFactions.deepCopy());
                status = tr("lorvifen.faction_editor.status.applying");
                factionApplyRequest = -2L;
                long actionRequestId = LorvifenGameEditorNetwork.editorActionAcknowledged(
                        "faction", entityId, "apply_catalog", "catalog", GSON.toJson(payload)
                );
                // Keep the returned id only if the acknowledgement has not already been handled
                // inside editorActionAcknowledged.
                if (factionApplyRequest == -2L) {
                    factionApplyRequest = actionRequestId;
                }
                // The editor stays dirty until the catalog action is acknowledged in
                // receiveEditorActionResult.
                dirty = true;
                init();
            } else if (applyAfterSave) {
                applyAfterSave = false;
                dirty = false;
                status = tr("lorvifen.faction_editor.status.applied");
                if (closeAfterSave) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    refreshingAfterApply = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            } else {
                // The catalog goes to the game only through apply, so a plain save leaves the
                // editor dirty while catalog edits are pending.
                dirty = catalogDirty;
                status = tr(catalogDirty
                        ? "lorvifen.faction_editor.status.catalog_pending"
                        : "lorvifen.faction_editor.status.saved");
                if (closeAfterSave && !catalogDirty) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    // The reload after the save must not replace the unsent catalog edits with the
                    // server's list.
                    preserveCatalogAfterReload = catalogDirty;
                    refreshingAfterSave = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            }
        } else {
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("lorvifen.faction_editor.status.save_failed", safeMessage(message));
        }
    }

    void receiveEditorActionResult(
            long requestId,
            int resultEntityId,
            String editorId,
            String actionId,
            String targetId,
            boolean success,
            String message
    ) {
        // Only the apply_catalog action for this entity answers the pending apply. On failure,
        // catalogDirty stays set so the apply can be retried.
        if (!requestMatches(factionApplyRequest, requestId)
                || resultEntityId != entityId
                || !"faction".equals(editorId)
                || !"apply_catalog".equals(actionId)
                || !"catalog".equals(targetId)) {
            return;
        }
        factionApplyRequest = 0L;
        if (!success) {
            closeAfterSave = false;
            dirty = true;
            status = tr("lorvifen.faction_editor.status.apply_failed", safeMessage(message));
            init();
            return;
        }
        catalogDirty = false;
        dirty = false;
        status = tr("lorvifen.faction_editor.status.applied");
        if (closeAfterSave) {
            closeAfterSave = false;
            openEditorsNow();
        } else {
            refreshingAfterApply = true;
            requestSettingsLoad("faction_settings", "settings.json", false);
        }
    }

    private void applySettingsJson(String json, boolean preset, String path) {
        try {
            // A null payload is not passed to the parser. Whatever the parser then yields either
            // fails the object check or throws, and both end in load_failed.
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("settings root is not an object");
            }
            JsonObject received = parsed.getAsJsonObject();
            cancelFactionOrderDrag();
            FactionSettings parsedSettings = FactionSettings.fromJson(received);
            if (!preset) {
                // A normal reload takes the server catalog and clears catalogDirty, unless a save
                // asked to keep the local edits.
                if (!preserveCatalogAfterReload) {
                    availableFactions = array(received, "availableFactions").deepCopy();
                    catalogDirty = false;
                }
                customNpcsAvailable = bool(received, "customNpcsAvailable", false);
                activeRevision = parsedSettings.revision();
                draft = parsedSettings.toJson();
            } else {
                // A preset never carries its own revision; the one last loaded from the server is
                // kept.
                draft = parsedSettings.withRevision(activeRevision).toJson();
                JsonElement managed = received.get("managedFactions");
                if (managed != null && managed.isJsonArray()) {
                    availableFactions = managed.getAsJsonArray().deepCopy();
                    // A preset that lists managed factions replaces the catalog, and the catalog
                    // then needs an apply.
                    catalogDirty = true;
                }
            }
            loaded = true;
            // Preset content and unapplied catalog edits both count as unsaved work.
            dirty = preset || catalogDirty;
            // Undo starts again from the loaded draft, so undo cannot go back past a load.
            undoHistory.reset(GSON.toJson(draft));
            settingsLoadOpen = false;
            status = preset
                    ? tr("lorvifen.faction_editor.file.loaded_preset", path)
                    : refreshingAfterApply
                    ? tr("lorvifen.faction_editor.status.applied")
                    : refreshingAfterSave && catalogDirty
                    ? tr("lorvifen.faction_editor.status.catalog_pending")
                    : refreshingAfterSave
                    ? tr("lorvifen.faction_editor.status.saved")
                    : tr("lorvifen.faction_editor.status.loaded");
            refreshingAfterSave = false;
            refreshingAfterApply = false;
            preserveCatalogAfterReload = false;
            init();
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.load_failed", safeMessage(exception));
        }
    }

    // -2 marks a request that was sent but whose id has not been returned yet.
    private static boolean requestMatches(long expected, long actual) {
        return expected == -2L || expected == actual;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // The mouse is mapped to editor coordinates before drawing. The pose stack is skipped when
        // the scale is within 0.01 of 1.
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        // Only one flyout is drawn, in this priority order, with the close confirmation as the
        // fallback.
        if (guiPickerOpen || factionPickerOpen || closeConfirmOpen || settingsLoadOpen
                || settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(
                            graphics,
                            font,
                            mouseX,
                            mouseY,
                            new EditorTextAlignmentControl.Labels(
                                    tr("lorvifen.text_alignment.title"),
                                    tr("lorvifen.text_alignment.left"),
                                    tr("lorvifen.text_alignment.center"),
                                    tr("lorvifen.text_alignment.right")
                            )
                    );
                } else if (guiPickerOpen) renderGuiPicker(graphics, mouseX, mouseY);
                else if (factionPickerOpen) renderFactionPicker(graphics, mouseX, mouseY);
                else if (settingsLoadOpen) renderSettingsLoad(graphics, mouseX, mouseY);
                else if (settingsSaveAsOpen) renderSettingsSaveAs(graphics, mouseX, mouseY);
                else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (colorPickerRect != null) renderColorPicker(graphics, mouseX, mouseY);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally {
                // end runs even if a flyout renderer throws, so begin and end stay paired.
                EditorFlyoutUi.end(graphics);
            }
        }
    }

}
