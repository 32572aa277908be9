package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Identity set: JsonElement equality is structural, so two identical commands would otherwise
     * share one check mark. Checks follow the exact element instance in the draft.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "";
    private String selectedCategory = "";
    private String categorySearch = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private int categoryScroll;
    private int destinationScroll;
    private int interactionConditionIndex;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    private int selectedCommandIndex = -1;
    private int commandScroll;
    private boolean initialized;
    private boolean loaded = true;
    private boolean dirty;
    private boolean closeConfirmOpen;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private boolean saveAsOpen;
    private String status = "";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Identity-based for the same reason as checkedCommands. replaceConditionGroup keeps the live
     * condition objects so these checks survive edits.
     */
    private final Set<JsonElement> checkedConditions =
        Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Snapshot screen drawn behind an open flyout, picker, save-as or close prompt. It is built
     * once per modal and dropped when no modal is open.
     */
    private TeleporterEditorScreen modalBackground;
    private String pickerSelection = "";
    private int pickerScroll;
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private Set<String> cachedSoundIds;

    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return this.jsonKey;
        }
    }

    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    private String pickerTitle() {
        return tr(switch (this.pickerMode) {
            // With no picker open, the screen title is used.
            case NONE -> "screen.lorvifen.teleporter_editor.title";
            case GUI -> "lorvifen.teleporter_editor.picker.gui";
            case GLOBAL_LOCK, DESTINATION_LOCK -> "lorvifen.teleporter_editor.picker.lock";
            case DESTINATION_CATEGORY -> "lorvifen.teleporter_editor.picker.category";
            case COMMAND_TIMING -> "lorvifen.teleporter_editor.command.section";
            case SOUND -> "lorvifen.teleporter_editor.picker.sound";
            case IMPORT_COORDINATE -> "lorvifen.teleporter_editor.picker.coordinate_source";
        });
    }

    private void openSoundFilter(Button anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        // The empty id means "all namespaces" and shows as checked only while no namespace is
        // selected.
        options.add(new EditorInlineDropdown.Option("", tr("lorvifen.teleporter_editor.sound.filter_all")));
        soundIds().stream()
            .map(id -> id.substring(0, id.indexOf(':')))
            .distinct()
            .sorted()
            .forEach(id -> options.add(new EditorInlineDropdown.Option(id, id)));
        EditorDropdownLayer.openChecks(this, this.font, anchor, options,
            id -> id.isEmpty() ? this.pickerNamespaces.isEmpty() : this.pickerNamespaces.contains(id),
            editorWidth(), editorHeight(), renderScale(), id -> {
                if (id.isEmpty()) {
                    this.pickerNamespaces.clear();
                } else if (!this.pickerNamespaces.add(id)) {
                    this.pickerNamespaces.remove(id);
                }
                // The filtered list changes length, so scrolling restarts at the top.
                this.pickerScroll = 0;
                init();
            });
    }

    private Set<String> soundIds() {
        // Built once and reused for the life of this screen. Sounds registered later are not
        // picked up.
        if (this.cachedSoundIds != null) {
            return this.cachedSoundIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet()
            .stream()
            .filter(Objects::nonNull)
            .map(ResourceLocation::toString)
            .forEach(ids::add);
        // The sound manager may add ids that are not in the registry. If it fails, only registry
        // ids are used.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager != null) {
                for (ResourceLocation id : manager.getAvailableSounds()) {
                    if (id != null) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the registry ids only.
        }
        this.cachedSoundIds = Collections.unmodifiableSet(ids);
        return this.cachedSoundIds;
    }

    private void previewPickerSound() {
        previewSound(new TeleporterSound(this.pickerSelection, this.pickerSoundVolume, this.pickerSoundPitch));
    }

    private void previewStoredSound(SoundSlot slot) {
        previewSound(TeleporterSound.from(
            TeleporterDocument.object(this.draft.root(), "transition"), slot.jsonKey()));
    }

    private void previewSound(TeleporterSound sound) {
        // The previous preview is always stopped first, so at most one preview plays at a time.
        stopSoundPreview();
        if (sound == null || sound.id().isBlank()) {
            return;
        }
        try {
            SoundInstance instance = TeleporterSoundPlayback.play(
                sound.id(),
                sound.volume(),
                sound.pitch());
            if (instance != null) {
                this.activeSoundPreviews.add(instance);
            }
        } catch (RuntimeException ignored) {
            // Preview failures are ignored.
        }
    }

    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
        if (manager != null) {
            // This iterates over a copy. The list is cleared even when no sound manager is
            // available.
            for (SoundInstance instance : new ArrayList<>(this.activeSoundPreviews)) {
                try {
                    manager.stop(instance);
                } catch (LinkageError | RuntimeException ignored) {
                    // Failures while stopping a preview are ignored.
                }
            }
        }
        this.activeSoundPreviews.clear();
    }

    private String mediaSummary(TeleporterMedia media) {
        // Item mode with an item id wins over an image. An image shows only its file name, e.g.
        // "textures/gui/a.png" becomes "a.png", and both / and \ count as separators.
        if (media != null && "item".equals(media.mode()) && !media.itemId().isBlank()) {
            return tr("lorvifen.teleporter_editor.media.item", media.itemId());
        }
        if (media != null && !media.image().isBlank()) {
            String path = media.image();
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return tr("lorvifen.teleporter_editor.media.image", slash >= 0 ? path.substring(slash + 1) : path);
        }
        return tr("lorvifen.teleporter_editor.media.none");
    }

    private List<Integer> checkedConditionIndices(JsonObject group) {
        List<Integer> indices = new ArrayList<>();
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i = 0; i < values.size(); i++) {
            if (this.checkedConditions.contains(values.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Indices past the end of the group are skipped, so a shorter group just loses those checks.
     */
    private void restoreConditionChecks(JsonObject group, List<Integer> indices) {
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int index : indices) {
            if (index < values.size()) {
                this.checkedConditions.add(values.get(index));
            }
        }
    }

    private JsonArray conditionValues(ConditionScope scope) {
        return TeleporterDocument.array(conditionGroup(scope), "conditions");
    }

    private void removeCheckedConditions(ConditionScope scope) {
        // Text still in the edit boxes is written into the draft first, so it is not lost when the
        // list is rebuilt.
        syncFields();
        JsonArray values = conditionValues(scope);
        // The selected element is remembered by identity so it can be found again after removals
        // shift indices.
        JsonElement selected = values.isEmpty()
            ? null
            : values.get(Math.min(conditionIndex(scope), values.size() - 1));
        // Removing from the end keeps the indices of elements not yet visited valid.
        for (int i = values.size() - 1; i >= 0; i--) {
            if (this.checkedConditions.remove(values.get(i))) {
                values.remove(i);
            }
        }
        // If the selected element was removed, the old index is clamped to the new size. Example:
        // 5 conditions, index 3, with 1 and 3 checked, leaves 3 conditions and index 2. If instead
        // 0 and 1 are checked, the selected element is found again at index 1.
        int next = Math.min(conditionIndex(scope), Math.max(0, values.size() - 1));
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == selected) {
                next = i;
            }
        }
        setConditionIndex(scope, next);
        this.dirty = true;
        init();
    }

    private void drawConditionBoundary(GuiGraphics graphics, ListViewport viewport, String owner) {
        if (viewport == null) {
            return;
        }
        // Unclipping in finally keeps the clip state balanced even if drawing throws.
        boolean clip = this.fullForms.clip(graphics, owner);
        try {
            DrmUiSkinRenderer.drawClientVerticalDivider(
                graphics,
                viewport.x() + viewport.width() + 8,
                viewport.y() - 24,
                viewport.height() + 24,
                0xFF556172);
        } finally {
            this.fullForms.unclip(graphics, clip);
        }
    }

    private void prepareModalBackground() {
        boolean modal = this.flyoutMode != FlyoutMode.NONE
            || this.pickerMode != PickerMode.NONE
            || this.saveAsOpen
            || this.closeConfirmOpen;
        if (!modal) {
            this.modalBackground = null;
            return;
        }
        // Already built for this modal, so it is not rebuilt on each init.
        if (this.modalBackground != null) {
            return;
        }
        TeleporterEditorScreen background = new TeleporterEditorScreen(
            this.entityId, this.editorDocument, "create_new");
        background.initialized = true;
        // The draft is copied, so the copy holds different JsonElement instances. The
        // identity-based checks below are therefore carried over by index.
        background.draft = this.draft.copy();
        background.loaded = this.loaded;
        background.dirty = this.dirty;
        background.currentPath = this.currentPath;
        background.status = this.status;
        background.activeSection = this.activeSection;
        background.destinationDetailTab = this.destinationDetailTab;
        background.selectedCategory = this.selectedCategory;
        background.selectedDestination = this.selectedDestination;
        background.categorySearch = this.categorySearch;
        background.destinationSearch = this.destinationSearch;
        background.categoryScroll = this.categoryScroll;
        background.destinationScroll = this.destinationScroll;
        background.interactionConditionIndex = this.interactionConditionIndex;
        background.destinationConditionIndex = this.destinationConditionIndex;
        background.interactionConditionScroll = this.interactionConditionScroll;
        background.destinationConditionScroll = this.destinationConditionScroll;
        background.selectedCommandIndex = this.selectedCommandIndex;
        background.commandScroll = this.commandScroll;
        background.checkedDestinations.addAll(this.checkedDestinations);
        background.checkedCategories.addAll(this.checkedCategories);
        background.fullForms.copyScrollFrom(this.fullForms);
        for (ConditionScope scope : ConditionScope.values()) {
            background.restoreConditionChecks(
                background.conditionGroup(scope),
                checkedConditionIndices(conditionGroup(scope)));
        }
        JsonObject current = selectedDestination();
        JsonObject copy = background.selectedDestination();
        if (current != null && copy != null) {
            JsonArray before = TeleporterDocument.commands(current);
            JsonArray after = TeleporterDocument.commands(copy);
            // Commands are matched by position only up to the shorter list.
            for (int i = 0; i < Math.min(before.size(), after.size()); i++) {
                if (this.checkedCommands.contains(before.get(i))) {
                    background.checkedCommands.add(after.get(i));
                }
            }
        }
        background.init(this.minecraft, this.width, this.height);
        this.modalBackground = background;
    }

    private JsonObject conditionGroup(ConditionScope scope) {
        if (scope == ConditionScope.INTERACTION) {
            return TeleporterDocument.object(this.draft.root(), "interactionConditions");
        }
        // With no destination selected, a fresh default group is returned that is not attached to
        // the draft. replaceConditionGroup then discards edits for this scope.
        JsonObject destination = selectedDestination();
        return destination == null
            ? DialogueConditionGroup.defaults()
            : TeleporterDocument.object(destination, "accessConditions");
    }

    private void replaceConditionGroup(ConditionScope scope, JsonObject group) {
        JsonObject normalized = DialogueConditionGroup.normalizeCopy(group);
        JsonArray previous = conditionValues(scope);
        JsonArray next = normalized.getAsJsonArray("conditions");
        // The normalized values are copied into the existing live objects, and those objects are
        // put back. This keeps checkedConditions, which matches by identity, pointing at the same
        // conditions. Only positions where both sides are objects are reused.
        for (int i = 0; i < Math.min(previous.size(), next.size()); i++) {
            if (previous.get(i).isJsonObject() && next.get(i).isJsonObject()) {
                JsonObject live = previous.get(i).getAsJsonObject();
                JsonObject value = next.get(i).getAsJsonObject();
                live.entrySet().clear();
                for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
                    live.add(entry.getKey(), entry.getValue());
                }
                next.set(i, live);
            }
        }
        if (scope == ConditionScope.INTERACTION) {
            this.draft.root().add("interactionConditions", normalized);
            return;
        }
        JsonObject destination = selectedDestination();
        if (destination != null) {
            destination.add("accessConditions", normalized);
        }
    }

    private int conditionIndex(ConditionScope scope) {
        return scope == ConditionScope.INTERACTION
            ? this.interactionConditionIndex : this.destinationConditionIndex;
    }

    private void setConditionIndex(ConditionScope scope, int index) {
        if (scope == ConditionScope.INTERACTION) {
            // Indices are never stored below 0.
            this.interactionConditionIndex = Math.max(0, index);
        } else {
            this.destinationConditionIndex = Math.max(0, index);
        }
    }

    private int conditionScroll(ConditionScope scope) {
        return scope == ConditionScope.INTERACTION
            ? this.interactionConditionScroll : this.destinationConditionScroll;
    }

    private void setConditionScroll(ConditionScope scope, int value) {
        if (scope == ConditionScope.INTERACTION) {
            this.interactionConditionScroll = Math.max(0, value);
        } else {
            this.destinationConditionScroll = Math.max(0, value);
        }
    }

    private void setConditionViewport(ConditionScope scope, ListViewport viewport) {
        if (scope == ConditionScope.INTERACTION) {
            this.interactionConditionViewport = viewport;
        } else {
            this.destinationConditionViewport = viewport;
        }
    }

    private void mutateConditionGroup(
        ConditionScope scope, Consumer<DialogueConditionGroupEditorModel> mutation) {
        // Edit box text is synced first so the model sees it. The current selection is applied
        // before the mutation so the mutation acts on it.
        syncFields();
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        mutation.accept(model);
        // The model's selected index is stored rather than the requested one, because the mutation
        // may move the selection.
        setConditionIndex(scope, model.selectedIndex());
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
        init();
    }

    private void selectCondition(ConditionScope scope, int index) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(index);
        setConditionIndex(scope, model.selectedIndex());
        init();
    }

    private void cycleConditionType(ConditionScope scope) {
        mutateConditionGroup(scope, model -> {
            JsonObject condition = model.selected();
            if (condition == null) {
                return;
            }
            String[] values = DialogueConditionPanel.typeValues(true);
            if (values.length == 0) {
                // Used when the panel reports no types.
                values = new String[] {"tag", "item", "faction_score", "advancement"};
            }
            String current = DialogueConditionPanel.normalizeType(
                DialogueDocument.string(condition, "type", "tag"));
            // An unrecognized type counts as index 0, so the first cycle moves it to the second
            // entry.
            int index = 0;
            for (int i = 0; i < values.length; i++) {
                if (current.equals(values[i])) {
                    index = i;
                    break;
                }
            }
            model.setSelectedType(values[(index + 1) % values.length]);
        });
    }

    private void cycleConditionOperator(ConditionScope scope) {
        mutateConditionGroup(scope, model -> {
            JsonObject condition = model.selected();
            if (condition == null) {
                return;
            }
            String[] values = DialogueConditionPanel.opsFor(condition);
            // A condition with no operators is left unchanged.
            if (values.length == 0) {
                return;
            }
            // A missing op counts as the first operator, so one cycle sets the second.
            String current = DialogueDocument.string(condition, "op", values[0]);
            int index = 0;
            for (int i = 0; i < values.length; i++) {
                if (current.equals(values[i])) {
                    index = i;
                    break;
                }
            }
            model.setSelectedOperator(values[(index + 1) % values.length]);
        });
    }

    private void updateConditionField(ConditionScope scope, String key, String value) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        JsonObject condition = model.selected();
        if (condition == null) {
            return;
        }
        // Null is stored as "". This method does not call init(), so the widgets are not rebuilt.
        condition.addProperty(key, value == null ? "" : value);
        String type = DialogueConditionPanel.normalizeType(
            DialogueDocument.string(condition, "type", ""));
        // For FTB quest types, the key is mirrored into "quest".
        if ("key".equals(key) && ("ftb".equals(type) || "ftb_task".equals(type))) {
            condition.addProperty("quest", value == null ? "" : value);
        }
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
    }

    private void cycleConditionValue(
        ConditionScope scope, String key, String[] values, String fallback) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        JsonObject condition = model.selected();
        if (condition == null || values == null || values.length == 0) {
            return;
        }
        String current = DialogueDocument.string(condition, key, fallback);
        // When the current value is not in the list, index stays -1 and the next value is
        // values[0]. Example with 3 values: index 2 wraps to 0.
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                index = i;
                break;
            }
        }
        condition.addProperty(key, values[(index + 1 + values.length) % values.length]);
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
        init();
    }

    private String conditionKey(JsonObject condition) {
        // The first non-blank field in this order wins.
        for (String key : List.of("key", "tag", "item", "faction", "advancement", "quest")) {
            String value = DialogueDocument.string(condition, key, "");
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private String conditionValue(JsonObject condition) {
        String value = DialogueDocument.string(condition, "value", "");
        // A blank "value" falls back to "amount", and to "0" when neither is set.
        return value.isBlank() ? DialogueDocument.string(condition, "amount", "0") : value;
    }

    private String conditionKeyLabel(String type) {
        return tr(switch (DialogueConditionPanel.normalizeType(type)) {
            case "tag" -> "lorvifen.teleporter_editor.conditions.key.tag";
            case "item" -> "lorvifen.teleporter_editor.conditions.key.item";
            case "faction_score" -> "lorvifen.teleporter_editor.conditions.key.faction";
            case "advancement" -> "lorvifen.teleporter_editor.conditions.key.advancement";
            case "ftb", "ftb_task" -> "lorvifen.teleporter_editor.conditions.key.quest";
            default -> "lorvifen.teleporter_editor.conditions.key.generic";
        });
    }

    private Set<String> categoryIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement element : this.draft.categories()) {
            if (element != null && element.isJsonObject()) {
                // A missing id becomes "". The linked set keeps document order and collapses
                // duplicate ids.
                ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
            }
        }
        return ids;
    }

    private Set<String> destinationIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement element : this.draft.destinations()) {
            if (element != null && element.isJsonObject()) {
                ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
            }
        }
        return ids;
    }

    private String categoryName(String id) {
        if (id == null || id.isBlank()) {
            // A blank id means the destination has no category.
            return tr("lorvifen.teleporter_editor.category_uncategorized");
        }
        for (JsonElement element : this.draft.categories()) {
            if (element != null && element.isJsonObject()) {
                JsonObject category = element.getAsJsonObject();
                if (id.equals(TeleporterDocument.string(category, "id", ""))) {
                    return TeleporterDocument.string(category, "name", id);
                }
            }
        }
        // An id that no category matches is shown as the raw id.
        return id;
    }

    private String destinationLockedMode(JsonObject destination) {
        JsonElement value = destination == null ? null : destination.get("lockedPresentation");
        // A missing or non-object lockedPresentation, or a null destination, means "inherit".
        if (value == null || !value.isJsonObject()) {
            return "inherit";
        }
        return TeleporterDocument.string(value.getAsJsonObject(), "mode", "inherit");
    }

    private String value(String key) {
        EditBox box = this.fields.get(key);
        return box == null ? "" : getBoxValue(box);
    }

    private double renderScale() {
        Minecraft minecraft = Minecraft.getInstance();
        double guiScale = minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
        // Layout is designed for 960x512 and scaled to fit the window at the current GUI scale.
        return EditorViewport.scale(this.width, this.height, 960, 512, guiScale);
    }

    private double toEditorMouse(double value) {
        // Converts screen coordinates into the 960x512 design space.
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(this.width, renderScale(), 960);
    }

}
