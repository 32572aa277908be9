package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.components.EditBox;

/**
 * The screen builds labels, separators and hit rows into these lists on each layout pass and edits
 * the draft document in place.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
  private final List<TextLabel> labels = new ArrayList<>();
  private final List<SectionSeparator> separators = new ArrayList<>();
  private final List<HitRow> categoryRows = new ArrayList<>();
  /**
   * These hold ids ticked for bulk deletion. They are separate from the single selected id that
   * drives the edit panel.
   */
  private final Set<String> checkedDestinations = new HashSet<>();
  private final Set<String> checkedCategories = new HashSet<>();
  private final List<HitRow> destinationRows = new ArrayList<>();
  /**
   * The draft starts from defaults until a document is loaded into it.
   */
  private TeleporterDocument draft = TeleporterDocument.defaults();
  private String selectedCategory = "";
  private String categorySearch = "";
  private String selectedDestination = "";
  private String destinationSearch = "";
  private int categoryScroll;
  private int destinationScroll;
  private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
  private boolean dirty;
  private String status = "";
  private ListViewport categoryViewport;
  private ListViewport destinationViewport;
  private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

  private void addCategorySection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    JsonObject root = draft.root();
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.categories"), -7489537));
    labels.add(new TextLabel(middleX, top + 44, tr("lorvifen.teleporter_editor.field.display_name"), DrmUiTextColors.primary()));
    // The field width is clamped to 90..240 px after the 86 px label column.
    addBox("set.displayName", middleX + 86, top + 38, Math.min(240, Math.max(90, middleW - 86)),
        TeleporterDocument.string(root, "displayName", "Teleporter Set"), 128);
    labels.add(new TextLabel(middleX, top + 72, tr("lorvifen.teleporter_editor.field.gui"), DrmUiTextColors.primary()));
    int guiFieldWidth = Math.max(72, middleW - 118);
    EditBox guiPathBox = addBox("set.gui.readonly", middleX + 86, top + 66, guiFieldWidth,
        TeleporterDocument.string(root, "gui", "default_teleporter_gui.json"), 256);
    // The path is changed only through the picker button beside it, not by typing.
    guiPathBox.setEditable(false);
    addButton(middleX + 86 + guiFieldWidth + 8, top + 66, 24,
        EditorControlStyle.findLabel(tr("lorvifen.teleporter_editor.button.choose_gui")), button -> openGuiPicker());
    // The width fits the label plus 18 px, never wider than the column.
    addButton(middleX, top + 92, Math.min(middleW, font.width(tr("lorvifen.teleporter_editor.button.open_gui_maker")) + 18),
        tr("lorvifen.teleporter_editor.button.open_gui_maker"), button -> openGuiMaker());
    labels.add(new TextLabel(middleX, top + 126, tr("lorvifen.teleporter_editor.field.locked_presentation"), DrmUiTextColors.primary()));
    // The second argument is a fresh empty object, not a destination, so this label reflects the
    // set-level value.
    String lockedLabel = tr("lorvifen.teleporter_editor.locked_mode", TeleporterDocument.effectiveLockedMode(root, new JsonObject()));
    int lockedW = Math.min(middleW, font.width(lockedLabel) + 30);
    addChoice(middleX, top + 142, lockedW, lockedLabel, button -> openPicker(PickerMode.GLOBAL_LOCK, middleX, top + 142, lockedW));
    labels.add(new TextLabel(middleX, top + 180, tr("lorvifen.teleporter_editor.section.categories"), -7489537));
    EditBox categorySearchBox = addBox("category.search", middleX, top + 196, middleW, categorySearch, 96,
        value -> {
          categorySearch = value == null ? "" : value;
          // A narrower filter can leave fewer rows than the old offset, so scrolling restarts at
          // the top.
          categoryScroll = 0;
          ensureCategorySelection();
          // The viewport is null until the first layout pass. Later, only its total is updated
          // here, without a full rebuild.
          if (categoryViewport != null) {
            categoryViewport = categoryViewport.withTotal(filteredCategories().size());
          }
        });
    setBoxHint(categorySearchBox, LorvifenGameEditorText.translatable("lorvifen.teleporter_editor.field.search"));
    List<JsonObject> categories = filteredCategories();
    // If the selected id is not among the known categories, the first filtered one becomes
    // selected so the right column has something to edit.
    if (selectedCategoryObject() == null && !categories.isEmpty()) {
      selectedCategory = TeleporterDocument.string(categories.get(0), "id", "");
    }
    int categoryActionY = top + 220;
    String addLabel = tr("lorvifen.teleporter_editor.button.add_category");
    String removeLabel = tr("lorvifen.teleporter_editor.button.remove_category");
    int addW = Math.min(middleW, font.width(addLabel) + 20);
    int removeW = Math.min(middleW, font.width(removeLabel) + 20);
    // This is false for an empty filtered list, so the header check is never shown ticked when
    // nothing matches the search.
    boolean allCategories = !categories.isEmpty() && categories.stream()
        .allMatch(entry -> checkedCategories.contains(TeleporterDocument.string(entry, "id", "")));
    // The toggle only touches entries that pass the current filter, using the list captured when
    // this screen was built. Checked ids hidden by the search stay checked.
    addSelectionCheck(middleX, categoryActionY, allCategories, button -> {
      syncFields();
      for (JsonObject entry : categories) {
        String id = TeleporterDocument.string(entry, "id", "");
        if (allCategories) {
          checkedCategories.remove(id);
        } else {
          checkedCategories.add(id);
        }
      }
      // The whole screen is rebuilt so the check state and the delete button's active flag reflect
      // the new set.
      init();
    });
    addButton(middleX + 30, categoryActionY, addW, addLabel, button -> addCategory());
    // When the add and delete buttons plus their 36 px of spacing don't fit in middleW, delete
    // wraps to a second row under add. For example, middleW 150 with addW 70 and removeW 60 gives
    // 166 > 150, so it wraps.
    boolean flowRemove = addW + removeW + 36 > middleW;
    addButton(flowRemove ? middleX + 30 : middleX + addW + 36, categoryActionY + (flowRemove ? 28 : 0), removeW, tr("lorvifen.common.delete"),
        button -> removeCategory()).active = !checkedCategories.isEmpty();
    // The list starts one 28 px row lower when the delete button wrapped, so the list never
    // overlaps it.
    int categoryListY = categoryActionY + (flowRemove ? 56 : 28);
    // The height is at least one 23 px row. Rows repeat every 26 px, so a 88 px area shows 3 rows.
    int categoryListH = Math.max(23, layout.bottom() - categoryListY - 12);
    int visibleCategories = Math.max(1, categoryListH / 26);
    categoryViewport = new ListViewport(middleX, categoryListY, middleW, categoryListH,
        categories.size(), visibleCategories, 26);
    // When the list can scroll, 8 px are taken off the row width.
    int categoryRowWidth = middleW - (categoryViewport.maxScroll() > 0 ? 8 : 0);
    // A row is made only for an item that exists. Its index is the absolute position in the
    // filtered list, scroll offset included.
    for (int row = 0; row < visibleCategories && categoryScroll + row < categories.size(); row++) {
      categoryRows.add(new HitRow(middleX, categoryListY + row * 26, categoryRowWidth, 23, categoryScroll + row));
    }
    labels.add(new TextLabel(rightX, top + 14, tr("lorvifen.teleporter_editor.section.categories_edit"), -7489537));
    JsonObject category = selectedCategoryObject();
    // With no category selected, only help text is shown and no category fields are built.
    if (category == null) {
      addWrappedLabels(rightX, top + 44, rightW, tr("lorvifen.teleporter_editor.category_all_help"), DrmUiTextColors.secondary());
      return;
    }
    labels.add(new TextLabel(rightX, top + 44, tr("lorvifen.teleporter_editor.field.name"), DrmUiTextColors.primary()));
    addBox("category.name", rightX + 74, top + 38, Math.min(240, Math.max(100, rightW - 74)),
        TeleporterDocument.string(category, "name", selectedCategory), 128);
    labels.add(new TextLabel(rightX, top + 78, tr("lorvifen.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
    addButton(rightX + 74, top + 72, 100, tr("lorvifen.gui_maker.option.media.image"), button -> openCategoryMedia());
    addButton(rightX + 182, top + 72, 100, tr("lorvifen.gui_maker.option.media.item"), button -> openIconItem(category));
    addWrappedLabels(rightX, top + 112, Math.min(520, rightW), tr("lorvifen.teleporter_editor.media.help"), DrmUiTextColors.secondary());
  }

  private void addInteractionSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    // The section spans the middle and right columns plus the 24 px between them.
    int width = middleW + 24 + rightW;
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.interaction"), -7489537));
    addWrappedLabels(middleX, top + 38, Math.min(720, width), tr("lorvifen.teleporter_editor.interaction.help"), DrmUiTextColors.primary());
    // The editor is given at least 160 px of height even when the layout is shorter.
    addConditionEditor(ConditionScope.INTERACTION, middleX, top + 78, width, Math.max(160, layout.bottom() - top - 90));
  }

  private void addDestinationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.section.destinations"), -7489537));
    EditBox destinationSearchBox = addBox("destination.search", middleX, top + 32, middleW, destinationSearch, 96,
        value -> {
          destinationSearch = value == null ? "" : value;
          destinationScroll = 0;
          ensureSelection();
          if (destinationViewport != null) {
            destinationViewport = destinationViewport.withTotal(filteredDestinations().size());
          }
        });
    setBoxHint(destinationSearchBox, LorvifenGameEditorText.translatable("lorvifen.teleporter_editor.field.search"));
    int actionY = top + 56;
    // Two buttons share the width left after the 30 px check and the gaps, clamped to 48..76 px.
    // For example, middleW 200 gives 82, which is capped to 76.
    int actionW = Math.min(76, Math.max(48, (middleW - 36) / 2));
    List<JsonObject> visibleDestinations = filteredDestinations();
    boolean allDestinations = !visibleDestinations.isEmpty() && visibleDestinations.stream()
        .allMatch(entry -> checkedDestinations.contains(TeleporterDocument.string(entry, "id", "")));
    addSelectionCheck(middleX, actionY, allDestinations, button -> {
      syncFields();
      for (JsonObject entry : visibleDestinations) {
        String id = TeleporterDocument.string(entry, "id", "");
        if (allDestinations) {
          checkedDestinations.remove(id);
        } else {
          checkedDestinations.add(id);
        }
      }
      init();
    });
    addButton(middleX + 30, actionY, actionW, tr("lorvifen.teleporter_editor.button.add_destination"),
        button -> addDestination());
    addButton(middleX + 30 + actionW + 6, actionY, actionW, tr("lorvifen.common.delete"), button -> removeDestination())
        .active = !checkedDestinations.isEmpty();
    List<JsonObject> destinations = filteredDestinations();
    int listY = top + 84;
    // Rows are 30 px tall with a 4 px gap, i.e. 34 px apart. At least one row is always counted,
    // and the viewport height never drops below 30.
    int visible = Math.max(1, (layout.bottom() - listY - 12) / 34);
    destinationViewport = new ListViewport(middleX, listY, middleW, Math.max(30, layout.bottom() - listY - 12),
        destinations.size(), visible, 34);
    int destinationRowWidth = middleW - (destinationViewport.maxScroll() > 0 ? 8 : 0);
    for (int row = 0; row < visible && destinationScroll + row < destinations.size(); row++) {
      destinationRows.add(new HitRow(middleX, listY + row * 34, destinationRowWidth, 30, destinationScroll + row));
    }
    labels.add(new TextLabel(rightX, top + 14, tr("lorvifen.teleporter_editor.section.destination"), -7489537));
    // Everything in the detail column below the section title is placed relative to this shifted
    // top.
    top += 28;
    int tabGap = 4;
    int infoW = 58;
    int conditionsW = 88;
    int commandsW = 82;
    int tabX = rightX;
    // The tabs run left to right with 4 px gaps, so with these widths they start at offsets 0, 62
    // and 154.
    addDetailTab(tabX, top + 8, infoW, DestinationDetailTab.INFO, tr("lorvifen.teleporter_editor.tab.info"));
    addDetailTab(tabX + infoW + tabGap, top + 8, conditionsW, DestinationDetailTab.CONDITIONS, tr("lorvifen.teleporter_editor.tab.conditions"));
    addDetailTab(tabX + infoW + conditionsW + tabGap * 2, top + 8, commandsW, DestinationDetailTab.COMMANDS,
        tr("lorvifen.teleporter_editor.tab.commands"));
    JsonObject destination = selectedDestination();
    // The tabs stay visible even without a destination, but no tab content is built.
    if (destination == null) {
      labels.add(new TextLabel(rightX, top + 44, tr("lorvifen.teleporter_editor.empty_destination"), DrmUiTextColors.secondary()));
      return;
    }
    if (destinationDetailTab == DestinationDetailTab.CONDITIONS) {
      addConditionEditor(ConditionScope.DESTINATION, rightX, top + 46, rightW, Math.max(150, layout.bottom() - top - 58));
      return;
    }
    if (destinationDetailTab == DestinationDetailTab.COMMANDS) {
      addDestinationCommandEditor(layout, rightX, rightW, top, destination);
      return;
    }
    int rowY = top + 48;
    labels.add(new TextLabel(rightX, rowY, tr("lorvifen.teleporter_editor.field.name"), DrmUiTextColors.primary()));
    addBox("destination.name", rightX + 88, rowY - 6, Math.min(380, Math.max(100, rightW - 88)),
        TeleporterDocument.string(destination, "name", "Destination"), 128);
    separators.add(new SectionSeparator(rightX, top + 78, rightW, tr("lorvifen.teleporter_editor.field.description")));
    int descriptionWidth = Math.min(560, rightW);
    addMultilineBox("destination.description", rightX, top + 94, descriptionWidth, 90,
        TeleporterDocument.string(destination, "description", ""), 4096);
    // The alignment button sits just above the top-right corner of the description box.
    textAlignment.register("destination.description", tr("lorvifen.teleporter_editor.field.description"),
        TextBoxAlignment.from(destination, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
        rightX + descriptionWidth - EditorTextAlignmentControl.buttonWidth(), top + 94 - EditorTextAlignmentControl.buttonHeight(),
        next -> {
          // The destination is looked up again when clicked, and nothing is marked dirty if none
          // is selected. The screen is rebuilt either way.
          JsonObject selected = selectedDestination();
          if (selected != null) {
            TextBoxAlignment.put(selected, TextBoxAlignment.key("description"), next);
            dirty = true;
            status = tr("lorvifen.text_alignment.changed");
          }
          init();
        });
    int detailControlW = Math.min(380, rightW);
    int detailControlRight = rightX + detailControlW;
    separators.add(new SectionSeparator(rightX, top + 192, detailControlW, tr("lorvifen.teleporter_editor.section.media")));
    rowY = top + 208;
    labels.add(new TextLabel(rightX, rowY + 6, tr("lorvifen.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
    int iconW = Math.min(180, Math.max(100, detailControlW - 88));
    addChoice(detailControlRight - iconW, rowY, iconW,
        mediaSummary(TeleporterMedia.from(destination, "iconMedia", "icon")), button -> openDestinationMedia());
    separators.add(new SectionSeparator(rightX, top + 238, detailControlW, tr("lorvifen.teleporter_editor.section.availability")));
    rowY = top + 254;
    int toggleW = 132;
    // rowY is reassigned later, so the lambda cannot capture it; this copy keeps the picker
    // anchored at the row where the category choice was drawn.
    int categoryY = rowY;
    addToggle(rightX, rowY, toggleW, tr("lorvifen.editor.form.enabled"), TeleporterDocument.bool(destination, "enabled", true),
        button -> toggleDestinationEnabled());
    int categoryW = Math.min(240, Math.max(120, detailControlW - toggleW - 6));
    addChoice(rightX + toggleW + 6, rowY, categoryW,
        tr("lorvifen.teleporter_editor.category", categoryName(TeleporterDocument.string(destination, "categoryId", ""))),
        button -> openPicker(PickerMode.DESTINATION_CATEGORY, rightX + toggleW + 6, categoryY, categoryW));
    rowY += 28;
    int lockedW = detailControlW;
    // This is a copy for the same reason: rowY changes again below and lambdas need an effectively
    // final value.
    int lockedY = rowY;
    addChoice(rightX, rowY, lockedW, tr("lorvifen.teleporter_editor.locked_mode", destinationLockedMode(destination)),
        button -> openPicker(PickerMode.DESTINATION_LOCK, rightX, lockedY, lockedW));
    separators.add(new SectionSeparator(rightX, top + 312, detailControlW, tr("lorvifen.teleporter_editor.section.position")));
    rowY = top + 330;
    JsonObject target = TeleporterDocument.object(destination, "target");
    int numericFieldW = 60;
    int numericFieldRightInset = 8;
    // Each axis gets a third of the control width, capped at 118. The last slot stretches to the
    // right edge, so 380 px gives slots at 0, 118 and 236 ending at 380.
    int coordinateSlotW = Math.min(118, detailControlW / 3);
    List<String> axes = List.of("x", "y", "z");
    for (int index = 0; index < axes.size(); index++) {
      String axis = axes.get(index);
      int slotX = rightX + coordinateSlotW * index;
      int slotRight = index == axes.size() - 1 ? detailControlRight : rightX + coordinateSlotW * (index + 1);
      labels.add(new TextLabel(slotX, rowY + 6, axis.toUpperCase(Locale.ROOT), DrmUiTextColors.primary()));
      // An absent y reads as 64.0 and an absent x or z as 0.5.
      addBox("destination." + axis, slotX + 24, rowY, numericFieldW,
          numberText(TeleporterDocument.number(target, axis, "y".equals(axis) ? 64.0 : 0.5)), 24);
    }
    rowY += 32;
    int rotationSlotW = Math.min(174, detailControlW / 2);
    labels.add(new TextLabel(rightX, rowY + 6, tr("lorvifen.teleporter_editor.field.yaw"), DrmUiTextColors.primary()));
    addBox("destination.yaw", rightX + 64, rowY, numericFieldW,
        numberText(TeleporterDocument.number(target, "yaw", 0.0)), 16);
    labels.add(new TextLabel(rightX + rotationSlotW, rowY + 6, tr("lorvifen.teleporter_editor.field.pitch"), DrmUiTextColors.primary()));
    addBox("destination.pitch", rightX + rotationSlotW + 64, rowY, numericFieldW,
        numberText(TeleporterDocument.number(target, "pitch", 0.0)), 16);
  }

  private void addPresentationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    JsonObject transition = TeleporterDocument.object(draft.root(), "transition");
    int width = middleW + 24 + rightW;
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.presentation"), -7489537));
    labels.add(new TextLabel(middleX, top + 44, tr("lorvifen.teleporter_editor.field.fade_out"), DrmUiTextColors.primary()));
    // A max length of 3 limits input to three characters. Both fades default to 10 ticks when
    // absent.
    addBox("set.fadeOut", middleX + 112, top + 38, 64,
        Integer.toString(TeleporterDocument.integer(transition, "fadeOutTicks", 10)), 3);
    labels.add(new TextLabel(middleX + 208, top + 44, tr("lorvifen.teleporter_editor.field.fade_in"), DrmUiTextColors.primary()));
    addBox("set.fadeIn", middleX + 294, top + 38, 64,
        Integer.toString(TeleporterDocument.integer(transition, "fadeInTicks", 10)), 3);
    TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
    TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
    addSoundRow(SoundSlot.DEPARTURE, middleX, top + 88, Math.min(620, width), departure);
    addSoundRow(SoundSlot.ARRIVAL, middleX, top + 178, Math.min(620, width), arrival);
    addWrappedLabels(middleX, top + 280, Math.min(720, width), tr("lorvifen.teleporter_editor.presentation.help"), DrmUiTextColors.secondary());
  }

  private enum PickerMode {
    NONE,
    GUI,
    GLOBAL_LOCK,
    DESTINATION_LOCK,
    DESTINATION_CATEGORY,
    COMMAND_TIMING,
    SOUND,
    IMPORT_COORDINATE;
  }

  /**
   * The keys match the ones addPresentationSection reads for the departure and arrival sounds.
   */
  private enum SoundSlot {
    DEPARTURE("departureSound"),
    ARRIVAL("arrivalSound");
    private final String jsonKey;
    SoundSlot(String jsonKey) {
      this.jsonKey = jsonKey;
    }
    String jsonKey() {
      return jsonKey;
    }
  }

  private enum ConditionScope {
    INTERACTION,
    DESTINATION
  }

  private enum DestinationDetailTab {
    INFO,
    CONDITIONS,
    COMMANDS
  }

  private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX, int rightW) {
  }

  private static final class TextLabel {
    /**
     * The four-argument constructor passes Integer.MAX_VALUE as the width.
     */
    private TextLabel(int x, int y, String text, int color, int width) {
      this.x = x;
      this.y = y;
      this.text = text;
      this.color = color;
      this.width = width;
    }

    private TextLabel(int x, int y, String text, int color) {
      this(x, y, text, color, Integer.MAX_VALUE);
    }

    int x() {
      return x;
    }

    int y() {
      return y;
    }

    String text() {
      return text;
    }

    int color() {
      return color;
    }

    int width() {
      return width;
    }

    int x;
    int y;
    String text;
    int color;
    int width;
  }

  private record SectionSeparator(int x, int y, int width, String label) {
  }
}
