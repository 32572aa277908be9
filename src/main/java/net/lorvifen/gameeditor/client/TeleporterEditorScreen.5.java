package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Editor for a teleporter set. Every edit goes through syncFields, which copies widget text into
 * the draft and re-parses it.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private enum Section { CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION }

  private enum ConditionScope { INTERACTION, DESTINATION }

  private enum DestinationDetailTab { INFO, CONDITIONS, COMMANDS }

  private enum FlyoutMode { NONE, LOAD, IMPORT }

  private enum ImportMode { FULL, COORDINATES }

  private enum SoundSlot {
    /**
     * The constant's key names the sound property inside the transition object.
     */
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

  private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }

  private final EditorJsonPipeline jsonPipeline;
  private final Map<String, EditBox> fields = new LinkedHashMap<>();
  private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
  /**
   * Category and destination checks are kept by id string, so they survive re-parsing.
   */
  private final Set<String> checkedDestinations = new HashSet<>();
  private final Set<String> checkedCategories = new HashSet<>();
  /**
   * Identity set, because JsonElement equality is structural and two identical commands would
   * otherwise count as one check. The catch is that these checks do not survive a re-parse of the
   * draft.
   */
  private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
  private TeleporterDocument draft = TeleporterDocument.defaults();
  private String selectedCategory = "";
  private String selectedDestination = "";
  private int destinationConditionIndex;
  private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
  /**
   * -1 means no command is selected.
   */
  private int selectedCommandIndex = -1;
  private int commandScroll;
  private boolean loaded = true;
  private boolean dirty;
  private FlyoutMode flyoutMode = FlyoutMode.NONE;
  private ImportMode importMode = ImportMode.FULL;
  private String fileSearch = "";
  private String selectedFile = "";
  private int fileScroll;
  private long loadRequest = -1L;
  private boolean importing;
  private String status = "";
  private String clipboardList = "category";
  private Section activeSection = Section.CATEGORIES;

  private PickerMode pickerMode = PickerMode.NONE;
  private String pickerSearch = "";
  private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
  private String pickerSelection = "";
  private int pickerScroll;

  /**
   * Held between choosing a coordinate-import file and picking its source destination.
   */
  private TeleporterDocument pendingCoordinateImport;

  private boolean handleListClipboard(int key, int modifiers) {
    if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
    syncFields();
    if (activeSection == Section.PRESENTATION) return false;
    // In the destination section a stale clipboardList of "category" or "interaction" falls back
    // to "destination". The values "command" and "condition" pass through unchanged.
    String focus = activeSection == Section.CATEGORIES
        ? "category"
        : activeSection == Section.INTERACTION
            ? "interaction"
            : "category".equals(clipboardList) || "interaction".equals(clipboardList) ? "destination" : clipboardList;
    boolean category = "category".equals(focus);
    boolean destination = "destination".equals(focus);
    boolean command = "command".equals(focus);
    // Destination, command and destination-condition operations need a selected destination.
    // Interaction conditions do not.
    if ((destination || command || "condition".equals(focus)) && selectedDestination() == null) return false;
    ConditionScope scope = "interaction".equals(focus) ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
    JsonArray values = category ? draft.categories() : destination ? draft.destinations()
        : command ? TeleporterDocument.commands(selectedDestination()) : conditionValues(scope);
    Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    int active = command ? selectedCommandIndex : conditionIndex(scope);
    if (category || destination) {
      Set<String> ids = category ? this.checkedCategories : this.checkedDestinations;
      String selected = category ? selectedCategory : this.selectedDestination;
      // For id-based lists, the active row is found by matching ids. It stays -1 when the selected
      // id is not in the list.
      active = -1;
      for (int i = 0; i < values.size(); i++) {
        String id = TeleporterDocument.string(values.get(i).getAsJsonObject(), "id", "");
        if (ids.contains(id)) checked.add(values.get(i));
        if (id.equals(selected)) active = i;
      }
    } else checked.addAll(command ? this.checkedCommands : this.checkedConditions);
    String type = category ? "teleporter.category" : destination ? "teleporter.destination"
        : command ? "teleporter.command" : "drm.conditions";
    // Key 67 copies. Any other key that shortcut accepted is treated as paste.
    if (key == 67) EditorListClipboard.copy(type, EditorListClipboard.targets(values, checked, active));
    else {
      JsonArray pasted = EditorListClipboard.read(type);
      // An empty clipboard still consumes the key, but the draft stays unchanged and is not marked
      // dirty.
      if (pasted.isEmpty()) return true;
      if (category || destination) {
        Set<String> ids = category ? categoryIds() : destinationIds();
        Set<String> selected = category ? this.checkedCategories : this.checkedDestinations;
        // After a paste, the checked rows become exactly the pasted rows. Each pasted row gets a
        // fresh internal id, which is added to ids so rows in the same batch cannot collide.
        selected.clear();
        for (JsonElement value : pasted) {
          JsonObject copy = value.getAsJsonObject();
          String id = internalId(category ? "category" : "destination", ids);
          ids.add(id);
          copy.addProperty("id", id);
          values.add(copy);
          selected.add(id);
        }
      } else EditorListClipboard.append(values, pasted,
          command ? this.checkedCommands : this.checkedConditions);
      dirty = true;
      init();
    }
    return true;
  }

  private void addCategory() {
    syncFields();
    JsonArray categories = draft.categories();
    Set<String> ids = categoryIds();
    String id = internalId("category", ids);
    JsonObject category = new JsonObject();
    category.addProperty("id", id);
    // The number in the default name is the list size plus one and need not be unique.
    category.addProperty("name", tr("lorvifen.teleporter_editor.new_category", categories.size() + 1));
    category.addProperty("nameTranslationKey", false);
    category.add("iconMedia", TeleporterMedia.empty().toJson());
    categories.add(category);
    selectedCategory = id;
    dirty = true;
    init();
  }

  private void removeCategory() {
    syncFields();
    if (checkedCategories.isEmpty()) {
      status = tr("lorvifen.teleporter_editor.status.select_category");
      return;
    }
    JsonArray categories = draft.categories();
    // Iterating backwards keeps the indices of unvisited entries valid while removing.
    for (int index = categories.size() - 1; index >= 0; index--) {
      JsonObject category = categories.get(index).isJsonObject() ? categories.get(index).getAsJsonObject() : null;
      if (category != null && checkedCategories.contains(TeleporterDocument.string(category, "id", ""))) categories.remove(index);
    }
    // Destinations in a removed category are kept but moved to categoryId "", not deleted.
    for (JsonElement element : draft.destinations()) {
      if (element != null && element.isJsonObject()) {
        JsonObject destination = element.getAsJsonObject();
        if (checkedCategories.contains(TeleporterDocument.string(destination, "categoryId", ""))) destination.addProperty("categoryId", "");
      }
    }
    checkedCategories.clear();
    selectedCategory = "";
    dirty = true;
    ensureSelection();
    init();
  }

  private void addDestination() {
    syncFields();
    JsonArray destinations = draft.destinations();
    Set<String> ids = destinationIds();
    String id = internalId("destination", ids);
    JsonObject destination = new JsonObject();
    destination.addProperty("id", id);
    destination.addProperty("enabled", true);
    destination.addProperty("categoryId", selectedCategory);
    destination.addProperty("name", tr("lorvifen.teleporter_editor.new_destination", destinations.size() + 1));
    destination.addProperty("description", "");
    destination.addProperty("nameTranslationKey", false);
    destination.addProperty("descriptionTranslationKey", false);
    destination.add("descriptionStyles", new JsonArray());
    destination.add("iconMedia", TeleporterMedia.empty().toJson());
    destination.add("target", TeleporterDocument.normalizeTarget(null));
    destination.add("accessConditions", DialogueConditionGroup.defaults());
    destination.add("commands", new JsonArray());
    destinations.add(destination);
    selectedDestination = id;
    destinationConditionIndex = 0;
    destinationDetailTab = DestinationDetailTab.INFO;
    selectedCommandIndex = -1;
    commandScroll = 0;
    dirty = true;
    init();
  }

  private void removeDestination() {
    syncFields();
    if (checkedDestinations.isEmpty()) return;
    JsonArray destinations = draft.destinations();
    for (int index = destinations.size() - 1; index >= 0; index--) {
      JsonObject destination = destinations.get(index).isJsonObject() ? destinations.get(index).getAsJsonObject() : null;
      if (destination != null && checkedDestinations.contains(TeleporterDocument.string(destination, "id", ""))) destinations.remove(index);
    }
    checkedDestinations.clear();
    // All command checks are cleared, including those on surviving destinations.
    checkedCommands.clear();
    destinationConditionIndex = 0;
    dirty = true;
    ensureSelection();
    init();
  }

  private void syncFields() {
    // Before any widgets exist there is nothing to copy, and the draft is not re-normalized.
    if (fields.isEmpty() && multilineFields.isEmpty()) return;
    JsonObject root = draft.root();
    if (fields.containsKey("set.displayName")) setString(root, "displayName", value("set.displayName"));
    if (fields.containsKey("set.gui")) setString(root, "gui", value("set.gui"));
    JsonObject transition = TeleporterDocument.object(root, "transition");
    // Unparsable fade values fall back to 10 ticks.
    if (fields.containsKey("set.fadeOut")) transition.addProperty("fadeOutTicks", parseInt(value("set.fadeOut"), 10));
    if (fields.containsKey("set.fadeIn")) transition.addProperty("fadeInTicks", parseInt(value("set.fadeIn"), 10));
    syncSoundFields(transition, SoundSlot.DEPARTURE, "departure"); syncSoundFields(transition, SoundSlot.ARRIVAL, "arrival");

    JsonObject category = selectedCategoryObject();
    if (category != null && fields.containsKey("category.name")) {
      String before = TeleporterDocument.string(category, "name", "");
      String after = value("category.name");
      setString(category, "name", after);
      // Unchanged text keeps an earlier translation-key flag, or sets it if the text looks like a
      // key. Edited text is judged only by its look. For example, a flagged "Home" stays flagged
      // until it is renamed to "Spawn", which clears the flag unless "Spawn" looks like a key.
      category.addProperty("nameTranslationKey", before.equals(after)
          ? TeleporterDocument.bool(category, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
          : LorvifenGameEditorText.looksLikeTranslationKey(after));
    }
    JsonObject destination = selectedDestination();
    if (destination != null) {
      if (fields.containsKey("destination.name")) {
        String before = TeleporterDocument.string(destination, "name", "");
        String after = value("destination.name");
        setString(destination, "name", after);
        destination.addProperty("nameTranslationKey", before.equals(after)
            ? TeleporterDocument.bool(destination, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
            : LorvifenGameEditorText.looksLikeTranslationKey(after));
      }
      if (multilineFields.containsKey("destination.description")) {
        String before = TeleporterDocument.string(destination, "description", "");
        String after = multilineValue("destination.description");
        destination.addProperty("description", after);
        destination.addProperty("descriptionTranslationKey", before.equals(after)
            ? TeleporterDocument.bool(destination, "descriptionTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
            : LorvifenGameEditorText.looksLikeTranslationKey(after));
      }
      JsonObject target = TeleporterDocument.object(destination, "target");
      // Only the x field's presence is checked, and y, z, yaw and pitch are read with it. The
      // fallbacks are x/z 0.5, y 64 and yaw/pitch 0.
      if (fields.containsKey("destination.x")) {
        target.addProperty("x", parseDouble(value("destination.x"), 0.5d));
        target.addProperty("y", parseDouble(value("destination.y"), 64.0d));
        target.addProperty("z", parseDouble(value("destination.z"), 0.5d));
        target.addProperty("yaw", parseDouble(value("destination.yaw"), 0.0d));
        target.addProperty("pitch", parseDouble(value("destination.pitch"), 0.0d));
      }
      JsonObject command = selectedCommand();
      if (command != null && multilineFields.containsKey("destination.command")) {
        command.addProperty("command", multilineValue("destination.command"));
      }
    }
    // Runs on every sync, so each sync rebuilds the whole draft object tree.
    normalizeDraftKeepingChecks(root);
  }

  /**
   * Re-parsing the root creates new JsonElement instances, so the identity-based command and
   * condition checks would all be lost. They are first recorded as indices keyed by destination id
   * ("" for interaction conditions), then re-attached to the new elements. Destinations sharing an
   * id share one entry, and the last one wins.
   */
  private void normalizeDraftKeepingChecks(JsonObject root) {
    Map<String, List<Integer>> selection = new HashMap<>();
    Map<String, List<Integer>> conditionSelection = new HashMap<>();
    conditionSelection.put("", checkedConditionIndices(TeleporterDocument.object(root, "interactionConditions")));
    for (JsonElement value : draft.destinations()) {
      if (value.isJsonObject()) {
        JsonObject destination = value.getAsJsonObject();
        JsonArray commands = TeleporterDocument.commands(destination);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) if (checkedCommands.contains(commands.get(i))) indices.add(i);
        selection.put(TeleporterDocument.string(destination, "id", ""), indices);
        conditionSelection.put(TeleporterDocument.string(destination, "id", ""), checkedConditionIndices(TeleporterDocument.object(destination, "accessConditions")));
      }
    }
    // Replaces the draft wholesale. Any JsonObject fetched from the old draft before this point is
    // detached, which is why callers run syncFields before reading draft arrays.
    draft = TeleporterDocument.fromJson(GSON.toJson(root));
    checkedCommands.clear();
    checkedConditions.clear();
    restoreConditionChecks(TeleporterDocument.object(draft.root(), "interactionConditions"), conditionSelection.getOrDefault("", List.of()));
    for (JsonElement value : draft.destinations()) {
      if (value.isJsonObject()) {
        JsonObject destination = value.getAsJsonObject();
        JsonArray commands = TeleporterDocument.commands(destination);
        restoreConditionChecks(TeleporterDocument.object(destination, "accessConditions"), conditionSelection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of()));
        // Indices past the new command count are dropped instead of failing. For example, a check
        // on index 5 is lost if only 3 commands survive.
        for (int i : selection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of())) if (i < commands.size()) checkedCommands.add(commands.get(i));
      }
    }
  }

  private void addDestinationCommand() {
    syncFields();
    JsonObject destination = selectedDestination();
    if (destination == null) return;
    JsonArray commands = TeleporterDocument.commands(destination);
    // Each destination holds at most 64 commands. Further adds only set a status message.
    if (commands.size() >= 64) {
      status = tr("lorvifen.teleporter_editor.command.limit", 64);
      return;
    }
    JsonObject command = new JsonObject();
    command.addProperty("timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
    command.addProperty("command", "");
    commands.add(command);
    selectedCommandIndex = commands.size() - 1;
    // Scrolls so the new command sits among the last rows shown. For example, index 10 gives
    // scroll 7.
    commandScroll = Math.max(0, selectedCommandIndex - 3);
    dirty = true;
    init();
  }

  private void removeDestinationCommand() {
    syncFields();
    JsonObject destination = selectedDestination();
    JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
    if (commands == null || checkedCommands.isEmpty()) return;
    // The active command is remembered by identity so its new index can be found after the
    // removals below.
    JsonElement active = selectedCommandIndex >= 0 && selectedCommandIndex < commands.size() ? commands.get(selectedCommandIndex) : null;
    for (int i = commands.size() - 1; i >= 0; i--) if (checkedCommands.remove(commands.get(i))) commands.remove(i);
    // If the active command itself was removed, the old index is kept and then clamped into range
    // on the next line.
    for (int i = 0; i < commands.size(); i++) if (commands.get(i) == active) selectedCommandIndex = i;
    selectedCommandIndex = commands.size() == 0 ? -1 : Math.min(selectedCommandIndex, commands.size() - 1);
    commandScroll = clamp(commandScroll, 0, Math.max(0, commands.size() - 1));
    dirty = true;
    init();
  }

  private void ensureCommandSelection() {
    JsonObject destination = selectedDestination();
    JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
    if (commands == null || commands.size() == 0) {
      selectedCommandIndex = -1;
      commandScroll = 0;
      return;
    }
    // A negative selection becomes the first command once any command exists.
    selectedCommandIndex = clamp(selectedCommandIndex < 0 ? 0 : selectedCommandIndex, 0, commands.size() - 1);
  }

  private JsonObject selectedCommand() {
    JsonObject destination = selectedDestination();
    if (destination == null) return null;
    JsonArray commands = TeleporterDocument.commands(destination);
    return selectedCommandIndex >= 0 && selectedCommandIndex < commands.size() && commands.get(selectedCommandIndex).isJsonObject()
        ? commands.get(selectedCommandIndex).getAsJsonObject() : null;
  }

  private void syncSoundFields(JsonObject transition, SoundSlot slot, String prefix) {
    String idKey = "sound." + prefix + ".id";
    if (!fields.containsKey(idKey)) return;
    // The stored sound supplies the volume and pitch used when those fields do not parse.
    TeleporterSound current = TeleporterSound.from(transition, slot.jsonKey());
    float volume = parseFloat(value("sound." + prefix + ".volume"), current.volume());
    float pitch = parseFloat(value("sound." + prefix + ".pitch"), current.pitch());
    transition.add(slot.jsonKey(), new TeleporterSound(value(idKey), volume, pitch).toJson());
  }

  private void openFileFlyout(FlyoutMode mode) {
    syncFields();
    flyoutMode = mode;
    fileSearch = "";
    selectedFile = "";
    fileScroll = 0;
    jsonPipeline.requestList("teleporter_set");
    init();
  }

  private void confirmFileFlyout() {
    if (selectedFile.isBlank()) {
      status = tr("lorvifen.teleporter_editor.status.select_file");
      return;
    }
    requestLoad(selectedFile, flyoutMode == FlyoutMode.IMPORT);
  }

  private void requestLoad(String path, boolean importDocument) {
    this.importing = importDocument;
    this.loaded = false;
    this.loadRequest = -2L;
    this.loadRequest = jsonPipeline.requestLoad("teleporter_set", path);
    this.status = tr(importDocument ? "lorvifen.teleporter_editor.status.importing" : "lorvifen.teleporter_editor.status.loading", path);
  }

  private void closeFlyout() {
    flyoutMode = FlyoutMode.NONE;
    fileSearch = "";
    selectedFile = "";
    init();
  }

  private void importDocument(TeleporterDocument source) {
    syncFields();
    if (source == null) return;
    // Coordinate import leaves the draft untouched. It parks the source document and opens a
    // picker preselected on the source's first destination.
    if (importMode == ImportMode.COORDINATES) {
      if (selectedDestination() == null || source.destinations().isEmpty()) {
        status = tr("lorvifen.teleporter_editor.status.coordinate_import_unavailable");
        return;
      }
      pendingCoordinateImport = source;
      pickerMode = PickerMode.IMPORT_COORDINATE;
      pickerSearch = "";
      pickerScroll = 0;
      JsonObject first = source.destinations().get(0).isJsonObject() ? source.destinations().get(0).getAsJsonObject() : null;
      pickerSelection = first == null ? "" : TeleporterDocument.string(first, "id", "");
      status = tr("lorvifen.teleporter_editor.status.choose_coordinate_source");
      return;
    }
    copyMissingCategories(source.categories());
    JsonArray targetDestinations = draft.destinations();
    Set<String> ids = destinationIds();
    int imported = 0;
    for (JsonElement element : source.destinations()) {
      // Import stops adding once the draft holds 1,024 destinations. Skipped and non-object
      // entries are not counted as imported.
      if (element == null || !element.isJsonObject() || targetDestinations.size() >= 1_024) continue;
      JsonObject sourceDestination = element.getAsJsonObject();
      // Deep copy so the source document is left unchanged. Only the id is replaced, and
      // categoryId and every other field are kept.
      JsonObject copy = sourceDestination.deepCopy();
      copy.addProperty("id", internalId("destination", ids));
      ids.add(TeleporterDocument.string(copy, "id", ""));
      targetDestinations.add(copy);
      imported++;
    }
    normalizeDraftKeepingChecks(draft.root());
    // An import that adds nothing leaves an earlier dirty state as it was.
    dirty = imported > 0 || dirty;
    ensureSelection();
    status = tr("lorvifen.teleporter_editor.status.imported", imported, 0);
  }

  private void applyCoordinateImport(String sourceId) {
    JsonObject current = selectedDestination();
    JsonObject source = pendingCoordinateImport == null ? null : pendingCoordinateImport.destination(sourceId);
    if (current == null || source == null) {
      status = tr("lorvifen.teleporter_editor.status.coordinate_import_unavailable");
      return;
    }
    // Only the target of the selected destination is replaced. The name and the other fields stay.
    current.add("target", TeleporterDocument.normalizeTarget(TeleporterDocument.object(source, "target")));
    status = tr("lorvifen.teleporter_editor.status.coordinates_imported", TeleporterDocument.string(source, "name", sourceId));
  }

}
