package net.lorvifen.gameeditor.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;

/**
 * Editor for a teleporter set held as TeleporterDocument JSON. Flyouts, the save-as dialog, the
 * close confirmation and pickers are modal states that init() rebuilds from these fields.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private enum FlyoutMode { NONE, LOAD, IMPORT }
    private enum ImportMode { FULL, COORDINATES }
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }
    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");
        private final String jsonKey;
        SoundSlot(String jsonKey) { this.jsonKey = jsonKey; }
        String jsonKey() { return jsonKey; }
    }
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW,
                                int rightX, int rightW) {}
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;
        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x; this.y = y; this.text = text; this.color = color; this.width = width;
        }
        /**
         * Labels built without a width have no width limit.
         */
        private TextLabel(int x, int y, String text, int color) { this(x, y, text, color, Integer.MAX_VALUE); }
        int x() { return x; }
        int y() { return y; }
        String text() { return text; }
        int color() { return color; }
        int width() { return width; }
    }
    private record PickerEntry(String value, String label) {}
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
    }
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    private final List<TextLabel> labels = new ArrayList<>();
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * Gson JsonElement equality compares content, so an identity set is used to keep two commands
     * with identical JSON counted as separate checked entries.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());

    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<String> setFiles = new ArrayList<>();

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "";
    private String selectedCategory = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private boolean dirty;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private boolean saveAsOpen;
    private String saveAsName = "new_teleporter_set";
    private long saveRequest = -1;
    private String status = "";
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    /**
     * Insertion order is kept so the filter label lists namespaces in the order they were picked.
     */
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    private String pickerSelection = "";
    private int pickerScroll;
    private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    private float pickerSoundVolume = 1F;
    private float pickerSoundPitch = 1F;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    private Set<String> cachedSoundIds;

    private void addFileFlyoutWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // Changing the search resets scroll and selection, so a saved index never points past the
        // newly filtered list.
        addBox("file.search", layout.searchX(), layout.searchY(), layout.searchWidth(), fileSearch, 128, value -> {
            fileSearch = value == null ? "" : value;
            fileScroll = 0;
            selectedFile = "";
        });
        if (flyoutMode == FlyoutMode.IMPORT) {
            addButton(layout.extensionX(), layout.extensionY(), Math.min(230, layout.extensionWidth()), tr(importMode == ImportMode.FULL
                    ? "lorvifen.teleporter_editor.import.full" : "lorvifen.teleporter_editor.import.coordinates"), button -> {
                // Flipping the import mode rebuilds the widgets so the button text follows it.
                importMode = importMode == ImportMode.FULL ? ImportMode.COORDINATES : ImportMode.FULL;
                init();
            });
        }
        List<String> filtered = filteredFiles();
        int visible = layout.visibleRows(22);
        // Rows stop at whichever comes first, the visible count or the end of the filtered list.
        // Each HitRow stores the absolute list index fileScroll + row.
        for (int row = 0; row < visible && fileScroll + row < filtered.size(); row++) {
            fileRows.add(new HitRow(layout.listX(), layout.listY() + row * 22, layout.listWidth() - 8, 20,
                    fileScroll + row));
        }
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr(flyoutMode == FlyoutMode.IMPORT ? "lorvifen.teleporter_editor.button.import" : "lorvifen.teleporter_editor.button.load"),
                button -> confirmFileFlyout());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("lorvifen.teleporter_editor.button.cancel"), button -> closeFlyout());
    }

    private void addPickerWidgets() {
        ModalRect rect = pickerRect();
        int x = rect.x() + 10;
        int width = rect.width() - 20;
        boolean soundPicker = pickerMode == PickerMode.SOUND;
        int searchY = rect.y() + 38;
        labels.add(new TextLabel(x, rect.y() + 8, pickerTitle(), 0xFFA7FF70));
        if (soundPicker) {
            TeleporterSound current = TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), soundSlot.jsonKey());
            labels.add(new TextLabel(x, rect.y() + 22, tr("lorvifen.teleporter_editor.sound.current", current.id()),
                    0xFF8DB7FF));
        }
        labels.add(new TextLabel(x, rect.y() + 43, tr("lorvifen.teleporter_editor.field.search"), DrmUiTextColors.primary()));
        int searchX = x + 60;
        // The sound picker narrows the search box to 170..340 so the namespace filter fits to its
        // right. A width of 500 gives 500 - 214 = 286.
        int searchWidth = soundPicker ? Math.min(340, Math.max(170, width - 214)) : width - 60;
        addBox("picker.search", searchX, searchY, searchWidth, pickerSearch, 128, value -> {
            pickerSearch = value == null ? "" : value;
            pickerScroll = 0;
        });
        int listY = rect.y() + 66;
        if (soundPicker) {
            int filterX = searchX + searchWidth + 8;
            // The filter takes the rest of the row up to a 10 pixel right margin, but never less
            // than 82, even if that overflows.
            addChoice(filterX, searchY - 1, Math.max(82, rect.x() + rect.width() - 10 - filterX),
                    tr("lorvifen.teleporter_editor.sound.filter",
                            pickerNamespaces.isEmpty() ? tr("lorvifen.teleporter_editor.sound.filter_all") : String.join(", ", pickerNamespaces)),
                    this::openSoundFilter);
            labels.add(new TextLabel(x, rect.y() + 64,
                    tr("lorvifen.teleporter_editor.sound.selected", pickerSelection), DrmUiTextColors.primary()));
            labels.add(new TextLabel(x, rect.y() + 84, tr("lorvifen.teleporter_editor.sound.volume"),
                    DrmUiTextColors.primary()));
            // The text is parsed into a float, and input that cannot be parsed keeps the previous
            // volume. Pitch below works the same way.
            addBox("sound.volume", x + 68, rect.y() + 79, 54, numberText(pickerSoundVolume), 8,
                    value -> pickerSoundVolume = parseFloat(value, pickerSoundVolume));
            labels.add(new TextLabel(x + 144, rect.y() + 84,
                    tr("lorvifen.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
            addBox("sound.pitch", x + 194, rect.y() + 79, 54, numberText(pickerSoundPitch), 8,
                    value -> pickerSoundPitch = parseFloat(value, pickerSoundPitch));
            addButton(x + 260, rect.y() + 78, 24, "▶", button -> previewPickerSound());
            addButton(x + 290, rect.y() + 78, 24, "■", button -> stopSoundPreview());
            // The sound controls take the upper rows, so the list starts lower in sound mode.
            listY = rect.y() + 108;
        }
        int footerY = rect.y() + rect.height() - 34;
        List<PickerEntry> entries = pickerEntries();
        // Row count is clamped to between 1 and 6. For example, 120 pixels between listY and
        // footerY gives (120 - 8) / 26 = 4 rows.
        int visible = Math.min(6, Math.max(1, (footerY - listY - 8) / 26));
        for (int row = 0; row < visible && pickerScroll + row < entries.size(); row++) {
            pickerRows.add(new HitRow(x, listY + row * 26, width, 23, pickerScroll + row));
        }
        addButton(rect.x() + rect.width() - 148, footerY, 64, tr("lorvifen.teleporter_editor.button.apply"),
                button -> applyPickerSelection());
        addButton(rect.x() + rect.width() - 76, footerY, 66, tr("lorvifen.teleporter_editor.button.cancel"),
                button -> closePicker());
        reflowPickerLabels();
    }

    private void addSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("save_as.name", layout.nameX(), layout.nameY(), layout.nameWidth(), saveAsName, 128, value -> saveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.teleporter_editor.button.save"),
                button -> confirmSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.teleporter_editor.button.cancel"),
                button -> { saveAsOpen = false; init(); });
    }

    private void addCloseConfirmWidgets() {
        ModalRect rect = closeConfirmRect();
        addButton(rect.x() + 18, rect.y() + rect.height() - 38, 92, tr("lorvifen.teleporter_editor.button.save"),
                button -> { closeAfterSave = true; closeConfirmOpen = false; save(); });
        addButton(rect.x() + 118, rect.y() + rect.height() - 38, 92, tr("lorvifen.teleporter_editor.button.discard"),
                button -> closeNow());
        addButton(rect.x() + rect.width() - 104, rect.y() + rect.height() - 38, 86, tr("lorvifen.teleporter_editor.button.cancel"),
                button -> { closeConfirmOpen = false; init(); });
    }

    private void createNew() {
        // New refuses to drop unsaved work, unlike resetDraft, which discards it without asking.
        if (dirty) { status = tr("lorvifen.teleporter_editor.status.unsaved_first"); return; }
        draft = TeleporterDocument.defaults();
        checkedDestinations.clear();
        checkedCommands.clear();
        currentPath = "";
        selectedCategory = "";
        selectedDestination = "";
        destinationSearch = "";
        dirty = false;
        ensureSelection();
        status = tr("lorvifen.teleporter_editor.status.new_set");
        init();
    }

    private void resetDraft() {
        draft = TeleporterDocument.defaults();
        checkedDestinations.clear();
        checkedCommands.clear();
        currentPath = "";
        selectedCategory = "";
        selectedDestination = "";
        destinationSearch = "";
        // After a reset the draft has no path and differs from any saved file, so it is left
        // marked dirty.
        dirty = true;
        ensureSelection();
        status = tr("lorvifen.teleporter_editor.status.reset");
        init();
    }

    private void save() {
        syncFields();
        // Without a path, the save-as dialog collects a name and then calls save() again with
        // currentPath set.
        if (currentPath.isBlank()) { openSaveAs(); return; }
        saveRequest = -2;
        saveRequest = jsonPipeline.save("teleporter_set", currentPath, draft.toJson());
        status = tr("lorvifen.teleporter_editor.status.saving", currentPath);
    }

    private void openSaveAs() {
        syncFields();
        // The default name is the setId for an unsaved draft, otherwise the current file name with
        // its folder and .json removed, for example "sets/town.json" becomes "town".
        saveAsName = currentPath.isBlank()
                ? TeleporterDocument.string(draft.root(), "setId", "new_teleporter_set")
                : stripJson(currentPath.substring(currentPath.lastIndexOf('/') + 1));
        saveAsOpen = true;
        init();
    }

    private void confirmSaveAs() {
        // An empty fallback means a name with nothing usable left after normalising is rejected
        // below.
        String name = TeleporterDocument.identifier(saveAsName, "");
        if (name.isBlank()) { status = tr("lorvifen.teleporter_editor.status.name_required"); return; }
        String path = name + ".json";
        // The name collision check ignores case, so "Town.json" is refused when "town.json" is
        // already listed, and nothing is overwritten.
        if (setFiles.stream().anyMatch(path::equalsIgnoreCase)) {
            status = tr("lorvifen.teleporter_editor.status.file_exists", path); return;
        }
        syncFields();
        // setId is written to match the chosen file name before the draft is serialised.
        draft.root().addProperty("setId", name);
        currentPath = path;
        saveAsOpen = false;
        save();
        init();
    }

    private void openGuiPicker() {
        syncFields();
        pickerMode = PickerMode.GUI;
        pickerSearch = "";
        pickerSelection = TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json");
        pickerScroll = 0;
        EditorLayout layout = editorLayout();
        pickerAnchorX = layout.middleX() + 98;
        pickerAnchorY = layout.top() + 66;
        pickerAnchorWidth = Math.max(120, layout.middleW() - 110);
        // The GUI file list is requested fresh each time the picker opens.
        jsonPipeline.requestList("gui");
        init();
    }

    private void openGuiMaker() {
        syncFields();
        net.lorvifen.gameeditor.client.EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, editorDocument, "teleporter",
                TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json"), null));
    }

    private void openCategoryMedia() {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category != null) openMediaEditor(category, "lorvifen.teleporter_editor.teleporter_category_icon", "teleporter_category_list");
    }

    private void openIconItem(JsonObject owner) {
        syncFields();
        JsonObject current = selectedCategoryObject();
        if (current == null) return;
        LorvifenRpgMakerClientApi.openItemPicker(this,
                TeleporterMedia.from(current, "iconMedia", "icon").itemId(), id -> {
                    JsonObject icon = TeleporterMedia.empty().toJson();
                    icon.addProperty("mode", "item");
                    icon.addProperty("itemId", id);
                    // The legacy "icon" key is removed so that only iconMedia describes the icon,
                    // since TeleporterMedia.from reads both keys.
                    current.add("iconMedia", icon);
                    current.remove("icon");
                    dirty = true;
                });
    }

    private void openDestinationMedia() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) openMediaEditor(destination, "lorvifen.teleporter_editor.teleporter_destination_icon", "teleporter_destination_list");
    }

    private void openMediaEditor(JsonObject owner, String titleKey, String previewType) {
        TeleporterMedia media = TeleporterMedia.from(owner, "iconMedia", "icon");
        GuiMakerExternalApplyContext.MediaValue value = new GuiMakerExternalApplyContext.MediaValue(
                media.mode(), media.image(), media.imageFit(), media.cropEnabled(), media.cropX(), media.cropY(),
                media.cropW(), media.cropH(), media.sourceW(), media.sourceH(), media.itemId(), media.itemCount(), media.itemSize());
        // Destination icons get an extra preview type, while category icons use only the given
        // one.
        List<String> previewTypes = titleKey.contains("destination")
                ? List.of(previewType, "teleporter_destination_icon") : List.of(previewType);
        GuiMakerExternalApplyContext.Target target = new GuiMakerExternalApplyContext.Target("icon", tr("lorvifen.teleporter_editor.field.icon"), previewTypes, value);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(tr("lorvifen.teleporter_editor.media.apply_title", tr(titleKey)),
                this, "icon", List.of(target), change -> {
                    GuiMakerExternalApplyContext.MediaValue next = change.media();
                    TeleporterMedia updated = new TeleporterMedia(next.mode(), next.image(), next.imageFit(),
                            next.cropEnabled(), next.cropX(), next.cropY(), next.cropW(), next.cropH(),
                            next.sourceW(), next.sourceH(), next.itemId(), next.itemCount(), next.itemSize());
                    // The change is written into the same owner object held in the draft, so the
                    // draft updates without a reload.
                    owner.add("iconMedia", updated.toJson());
                    owner.remove("icon");
                    dirty = true;
                });
        net.lorvifen.gameeditor.client.EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, editorDocument, "teleporter",
                TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json"), context, true));
    }

    private void openPicker(PickerMode mode, int anchorX, int anchorY, int anchorWidth) {
        // Clearing the cached sound ids makes the next sound list build from scratch.
        if (mode == PickerMode.SOUND) cachedSoundIds = null;
        syncFields();
        pickerMode = mode;
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        pickerAnchorWidth = anchorWidth;
        pickerSearch = "";
        pickerScroll = 0;
        // Each mode preselects the stored value or the same default that applyPickerSelection
        // writes for a blank choice.
        String selection = switch (mode) {
            case GLOBAL_LOCK -> TeleporterDocument.string(TeleporterDocument.object(draft.root(), "lockedPresentation"), "mode", "dimmed");
            case DESTINATION_LOCK -> {
                JsonObject destination = selectedDestination();
                yield destination == null ? "inherit" : TeleporterDocument.string(TeleporterDocument.object(destination, "lockedPresentation"), "mode", "inherit");
            }
            case DESTINATION_CATEGORY -> {
                JsonObject destination = selectedDestination();
                yield destination == null ? "" : TeleporterDocument.string(destination, "categoryId", "");
            }
            case COMMAND_TIMING -> {
                JsonObject command = selectedCommand();
                yield command == null ? TeleporterCommandTiming.AFTER_TELEPORT.id() : TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
            }
            default -> "";
        };
        pickerSelection = selection;
        // These four modes open as a dropdown at the anchor. GUI, sound and coordinate import open
        // as modals through init().
        if (mode == PickerMode.GLOBAL_LOCK || mode == PickerMode.DESTINATION_LOCK
                || mode == PickerMode.DESTINATION_CATEGORY || mode == PickerMode.COMMAND_TIMING) {
            openPickerDropdown();
        } else {
            init();
        }
    }

    private void openSoundPicker(SoundSlot slot, int anchorX, int anchorY, int anchorWidth) {
        syncFields();
        soundSlot = slot;
        TeleporterSound sound = TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), slot.jsonKey());
        pickerSelection = sound.id();
        pickerSoundVolume = sound.volume();
        pickerSoundPitch = sound.pitch();
        pickerMode = PickerMode.SOUND;
        pickerSearch = "";
        // The namespace filter starts empty ("all") on every open. Volume and pitch start from the
        // slot's stored sound.
        pickerNamespaces.clear();
        pickerScroll = 0;
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        pickerAnchorWidth = anchorWidth;
        init();
    }

    private void closePicker() {
        stopSoundPreview();
        pickerMode = PickerMode.NONE;
        // Closing the picker also drops any coordinate import waiting on a choice.
        pendingCoordinateImport = null;
        pickerRows.clear();
        init();
    }

    private void applyPickerSelection() {
        switch (pickerMode) {
            // A blank selection falls back to the default GUI file, not an empty value.
            case GUI -> draft.root().addProperty("gui", pickerSelection.isBlank() ? "default_teleporter_gui.json" : pickerSelection);
            case GLOBAL_LOCK -> TeleporterDocument.object(draft.root(), "lockedPresentation").addProperty("mode", pickerSelection.isBlank() ? "dimmed" : pickerSelection);
            case DESTINATION_LOCK -> {
                JsonObject destination = selectedDestination();
                if (destination != null) TeleporterDocument.object(destination, "lockedPresentation").addProperty("mode", pickerSelection.isBlank() ? "inherit" : pickerSelection);
            }
            case DESTINATION_CATEGORY -> {
                JsonObject destination = selectedDestination();
                // The category id is stored as chosen, so a blank selection writes an empty
                // categoryId.
                if (destination != null) destination.addProperty("categoryId", pickerSelection);
            }
            case COMMAND_TIMING -> {
                JsonObject command = selectedCommand();
                // The stored timing is always the id of a TeleporterCommandTiming constant,
                // whatever text the selection holds.
                if (command != null) command.addProperty("timing", TeleporterCommandTiming.fromId(pickerSelection).id());
            }
            case SOUND -> TeleporterDocument.object(draft.root(), "transition")
                    .add(soundSlot.jsonKey(), new TeleporterSound(pickerSelection, pickerSoundVolume, pickerSoundPitch).toJson());
            case IMPORT_COORDINATE -> applyCoordinateImport(pickerSelection);
            // NONE returns before the dirty flag and picker reset, so nothing changes.
            case NONE -> { return; }
        }
        dirty = true;
        // Any preview still playing is stopped before the picker closes.
        stopSoundPreview();
        pickerMode = PickerMode.NONE;
        pendingCoordinateImport = null;
        init();
    }

    private void toggleDestinationEnabled() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            // A destination without an "enabled" key counts as enabled, so the first toggle writes
            // false.
            destination.addProperty("enabled", !TeleporterDocument.bool(destination, "enabled", true));
            dirty = true;
            init();
        }
    }

}
