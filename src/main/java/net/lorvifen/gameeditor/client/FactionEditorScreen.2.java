package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.components.Button;

final class FactionEditorScreen extends DrmCustomBackgroundScreen
        implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles =
            new EditorFormStyle.Roles<>();
    /**
     * Pretty-printed, and HTML escaping is turned off, so characters such as <, > and & stay
     * literal in undo snapshots.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final int entityId;
    private final DialogueDocument document;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();

    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * The draft starts as the default settings' JSON, so it is never null while the widgets are
     * being built.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();
    private boolean dirty;
    private boolean customNpcsAvailable;
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;

    private int selectedManagedFaction;
    private int managedFactionScroll;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private String status = "";
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;

    private enum PickerPurpose { HOSTILE, STATE_SCOPE }

    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    private record FactionCatalog(int id, String name, String color, boolean hidden) {}

    private static final class StyledButton {
        Button button; int x; int y; int width; int height; String label; boolean disabled;
        private StyledButton(Button button, int x, int y, int width, int height,
                             String label, boolean disabled) {
            this.button = button; this.x = x; this.y = y; this.width = width;
            this.height = height; this.label = label; this.disabled = disabled;
        }

        Button button() { return button; }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        String label() { return label; }

        boolean disabled() { return disabled; }
    }

    private static final class TextLabel {
        int x; int y; String text; int color; int width;
        private TextLabel(int x, int y, String text, int color) {
            // A width of Integer.MAX_VALUE means the label has no width limit.
            this(x, y, text, color, Integer.MAX_VALUE);
        }
        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x; this.y = y; this.text = text; this.color = color; this.width = width;
        }

        int x() { return x; }

        int y() { return y; }

        String text() { return text; }

        int color() { return color; }

        int width() { return width; }
    }

    private void addNativeStateWidgets(FactionLayout layout) {
        JsonObject nativeStates = object(activeStateProfile(), "nativeStates");
        int x = layout.mainX() + 12;
        int width = layout.mainW() - 24;
        int helpLines = addWrappedLabels(x, layout.top() + 136, width,
                tr("lorvifen.faction_editor.statuses.native_help"),
                DrmUiTextColors.secondary());
        // Each wrapped help line is 12 px tall, and 12 px of spacing follows. For example, 2 lines
        // put the list at top + 172.
        int listY = layout.top() + 136 + helpLines * 12 + 12;
        List<String> ids = List.of("unfriendly", "neutral", "friendly");
        // selectedState is shared with the custom-state tab, so it can arrive out of range here;
        // it is clamped to the three fixed ids (0..2).
        selectedState = clamp(selectedState, 0, ids.size() - 1);
        int listW = Math.min(240, width);
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            JsonObject state = object(nativeStates, id);
            String name = string(state, "name", id);
            // Rows are at least 24 px high and grow when the state name wraps at listW.
            int rowH = Math.max(24, EditorFormStyle.height(font, name, listW, EditorFormStyle.Role.ROW));
            // A copy of the loop index, because the click lambda needs an effectively final value.
            int stateIndex = index;
            // addRenderableWidget returns the control it was given, so the cast lets the label be
            // set directly afterwards.
            Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, listY, listW, rowH, ignored -> {
                // Syncing comes first, while the boxes still belong to the old state, so typed
                // edits are saved under it before the selection changes and init() rebuilds the
                // widgets.
                syncActiveTab();
                selectedState = stateIndex;
                init();
            }));
            button.setMessage(LorvifenGameEditorText.literal(name));
            StyledButton style = new StyledButton(button, x, listY, listW, rowH, name, false);
            styledButtons.add(style);
            // Only the currently selected row gets the selected style.
            formStyles.put(style, new EditorFormStyle.State(EditorFormStyle.Role.ROW, index == selectedState));
            listY += rowH + 4;
        }
        String id = ids.get(selectedState);
        JsonObject entry = object(nativeStates, id);
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.statuses.state_name"), DrmUiTextColors.primary()));
        // Box keys include the state id, so each native state edits its own fields.
        addBox("native." + id + ".name", detailX, detailY + 16,
                Math.min(200, detailW), string(entry, "name", id), 128);
        labels.add(new TextLabel(detailX, detailY + 48, tr("lorvifen.faction_editor.statuses.color"), DrmUiTextColors.primary()));
        String field = "native." + id + ".color";
        // The length limit of 7 fits a "#RRGGBB" value.
        addBox(field, detailX, detailY + 64, 82, string(entry, "color", ""), 7);
        addColorSwatchButton(detailX + 90, detailY + 64, 24, field, string(entry, "color", "#FFFFFF"),
                button -> openColorPicker(field, string(entry, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 96, tr("lorvifen.faction_editor.statuses.state_description"), DrmUiTextColors.secondary()));
        int descriptionY = detailY + 112;
        // The description height is kept between 36 and 96 and stops 8 px above the status
        // preview. For example, if the preview sits 60 px below descriptionY, the height is 52.
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("native." + id + ".description", detailX, descriptionY, detailW, descriptionH,
                string(entry, "description", ""), 512);
    }

    private void addCustomStateWidgets(FactionLayout layout) {
        JsonArray states = array(activeStateProfile(), "states");
        // Math.max(0, ...) keeps the range valid when the list is empty (0..0 instead of 0..-1),
        // so selectedStateObject must cope with an index that has no state.
        selectedState = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int listX = layout.mainX() + 12;
        int listY = layout.top() + 144;
        int listW = layout.mainW() - 24;
        int actionY = layout.bottom() - 30;
        int viewportH = Math.max(28, actionY - listY - 8);
        // Each row takes 28 px: a 24 px hit row plus a 4 px gap. A 100 px viewport shows 3 rows,
        // and there is always at least 1.
        int visible = Math.max(1, viewportH / 28);
        stateViewport = new ListViewport(listX, listY, listW, viewportH, states.size(), visible);
        // Rows are built only for the scrolled window, and the loop stops at the end of the list,
        // so a scroll offset past the end produces no rows instead of indexing out of bounds.
        for (int row = 0; row < visible && stateScroll + row < states.size(); row++) {
            int index = stateScroll + row;
            // Hit rows stop 10 px short of the viewport's right edge.
            stateRows.add(new HitRow(listX, listY + row * 28, listW - 10, 24, index));
        }
        int buttonGap = 6;
        String addLabel = tr("lorvifen.faction_editor.statuses.add");
        String removeLabel = tr("lorvifen.faction_editor.statuses.remove");
        String upLabel = tr("lorvifen.faction_editor.statuses.up");
        String downLabel = tr("lorvifen.faction_editor.statuses.down");
        // Each width is capped by the space the earlier buttons and gaps leave free, so the four
        // buttons share listW. For example, with listW 300 and add at 104, remove may use at most
        // 190.
        int addW = compactButtonWidth(addLabel, 60, 104, listW);
        int removeW = compactButtonWidth(removeLabel, 72, 116, listW - addW - buttonGap);
        int upW = compactButtonWidth(upLabel, 52, 88, listW - addW - removeW - buttonGap * 2);
        int downW = compactButtonWidth(downLabel, 60, 96,
                listW - addW - removeW - upW - buttonGap * 3);
        int buttonX = listX;
        addButton(buttonX, actionY, addW, addLabel, button -> addState());
        buttonX += addW + buttonGap;
        addButton(buttonX, actionY, removeW, removeLabel, button -> removeState());
        buttonX += removeW + buttonGap;
        addButton(buttonX, actionY, upW, upLabel, button -> moveState(-1));
        buttonX += upW + buttonGap;
        addButton(buttonX, actionY, downW, downLabel, button -> moveState(1));
        JsonObject selected = selectedStateObject();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.statuses.state_name"), DrmUiTextColors.primary()));
        addBox("state.name", detailX, detailY + 16,
                Math.min(200, detailW), string(selected, "name", "State"), 128);
        // Each half is at least 72 px wide, even when the detail column is narrower than that.
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 50, tr("lorvifen.faction_editor.statuses.min_points"), DrmUiTextColors.primary()));
        addBox("state.minPoints", detailX, detailY + 66, halfW, Integer.toString(integer(selected, "minPoints", 0)), 12);
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 50, tr("lorvifen.faction_editor.statuses.color"), DrmUiTextColors.primary()));
        int colorX = detailX + halfW + 8;
        int colorW = detailW - halfW - 8;
        // The box is 28 px narrower than the column, which leaves room for the 24 px swatch at the
        // right edge plus a 4 px gap.
        addBox("state.color", colorX, detailY + 66, colorW - 28,
                string(selected, "color", "#FFFFFF"), 7);
        addColorSwatchButton(colorX + colorW - 24, detailY + 66, 24, "state.color",
                string(selected, "color", "#FFFFFF"),
                button -> openColorPicker("state.color", string(selected, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 100, tr("lorvifen.faction_editor.statuses.state_description"), DrmUiTextColors.primary()));
        int descriptionY = detailY + 116;
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("state.description", detailX, descriptionY, detailW, descriptionH,
                string(selected, "description", ""), 512);
    }

    private void addPresentationWidgets() {
        FactionLayout layout = factionLayout();
        List<FactionCatalog> catalog = factionCatalog();
        selectedFaction = clamp(selectedFaction, 0, Math.max(0, catalog.size() - 1));
        int x = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(x, layout.top() + 12, tr("lorvifen.faction_editor.tab.presentation"), 0xFF8DB7FF));
        int hintLines = addWrappedLabels(x, layout.top() + 27, listW,
                tr("lorvifen.faction_editor.presentation.drag_hint"),
                DrmUiTextColors.secondary());
        // The list starts below the hint, at 12 px per wrapped line.
        int y = layout.top() + 36 + hintLines * 12;
        int viewportH = Math.max(28, layout.bottom() - y - 12);
        int visible = Math.max(1, viewportH / 28);
        factionViewport = new ListViewport(x, y, listW, viewportH, catalog.size(), visible);
        for (int row = 0; row < visible && factionScroll + row < catalog.size(); row++) {
            int index = factionScroll + row;
            factionRows.add(new HitRow(x, y + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        FactionCatalog selected = selectedCatalog(catalog);
        // There is no selection only when the catalog is empty; the message tells an empty catalog
        // apart from an unavailable one.
        if (selected == null) {
            labels.add(new TextLabel(detailX, layout.top() + 12,
                    tr(customNpcsAvailable
                            ? "lorvifen.faction_editor.presentation.empty"
                            : "lorvifen.faction_editor.presentation.unavailable"),
                    0xFFFFA870));
            return;
        }
        JsonObject presentation = presentation(selected.id);
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, selected.name + "  [" + selected.id + "]",
                parseColor(selected.color, 0xFF8DB7FF)));
        FactionSettings.Presentation mediaPresentation;
        // A draft that fails to parse into settings must not stop the tab from drawing, so the
        // media labels fall back to an empty presentation instead.
        try { mediaPresentation = FactionSettings.fromJson(draft).presentation(selected.id); }
        catch (RuntimeException ignored) { mediaPresentation = FactionSettings.Presentation.empty(); }
        labels.add(new TextLabel(detailX, detailY + 32, tr("lorvifen.faction_editor.presentation.icon"),
                DrmUiTextColors.primary()));
        FactionSettings.Media iconMedia = mediaPresentation.icon();
        int mediaSettingsW = 82;
        addChoice(detailX, detailY + 48, mediaSettingsW,
                tr("lorvifen.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "icon"));
        // The path label turns green only when the media has a non-blank image.
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 54,
                mediaPathLabel(iconMedia),
                iconMedia != null && !iconMedia.image().isBlank()
                        ? 0xFFA7FF70 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 82, tr("lorvifen.faction_editor.presentation.banner"),
                DrmUiTextColors.primary()));
        FactionSettings.Media bannerMedia = mediaPresentation.banner();
        addChoice(detailX, detailY + 98, mediaSettingsW,
                tr("lorvifen.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "banner"));
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 104,
                mediaPathLabel(bannerMedia),
                bannerMedia != null && !bannerMedia.image().isBlank()
                        ? 0xFFA7FF70 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 132, tr("lorvifen.faction_editor.presentation.description"), DrmUiTextColors.primary()));
        addMultilineBox("presentation.description", detailX, detailY + 148, detailW,
                104, string(presentation, "description", ""), 4096);
        // The alignment button sits at the right edge, directly above the description box.
        textAlignment.register("presentation.description",
                tr("lorvifen.faction_editor.presentation.description"),
                TextBoxAlignment.from(presentation,
                        TextBoxAlignment.key("description"),
                        TextBoxAlignment.LEFT),
                detailX + detailW - EditorTextAlignmentControl.buttonWidth(),
                detailY + 148 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // The presentation is looked up again when the button is clicked rather than
                    // reusing the object captured at build time, so the alignment lands in
                    // whatever draft is current at that moment.
                    JsonObject selectedPresentation =
                            presentation(selected.id);
                    TextBoxAlignment.put(selectedPresentation,
                            TextBoxAlignment.key("description"), next);
                    dirty = true;
                    status = tr("lorvifen.text_alignment.changed");
                    // The snapshot is taken after the alignment is written, so the recorded state
                    // already includes the change; the tag names the kind of edit.
                    undoHistory.record(GSON.toJson(draft), "description-alignment");
                    // Widgets are rebuilt so the alignment button shows the new value.
                    init();
                });
        labels.add(new TextLabel(detailX, detailY + 258, tr("lorvifen.faction_editor.presentation.text_help"),
                DrmUiTextColors.secondary()));
        addWrappedLabels(detailX, detailY + 278, detailW,
                tr("lorvifen.faction_editor.presentation.resource_hint"),
                DrmUiTextColors.secondary());
    }

    private void addFactionManagementWidgets() {
        FactionLayout layout = factionLayout();
        List<Integer> indexes = visibleManagedFactionIndexes();
        // selectedManagedFaction is a position in the visible-index list, not a faction id; it is
        // clamped the same way, to 0 when the list is empty.
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, indexes.size() - 1));

        int listX = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(listX, layout.top() + 12,
                tr("lorvifen.faction_editor.tab.manage"), 0xFF8DB7FF));
        String help = tr(customNpcsAvailable
                ? "lorvifen.faction_editor.manage.help"
                : "lorvifen.faction_editor.manage.unavailable");
        int helpLines = addWrappedLabels(listX, layout.top() + 28, listW, help,
                customNpcsAvailable ? DrmUiTextColors.secondary() : 0xFFFFA870);
        // The action buttons sit below the wrapped help text, and the list starts 28 px below the
        // buttons.
        int actionY = layout.top() + 32 + helpLines * 12;
        int listY = actionY + 28;
        int viewportH = Math.max(28, layout.bottom() - listY - 12);
        int visible = Math.max(1, viewportH / 28);
        managedFactionViewport = new ListViewport(listX, listY, listW, viewportH, indexes.size(), visible);
        for (int row = 0; row < visible && managedFactionScroll + row < indexes.size(); row++) {
            int index = managedFactionScroll + row;
            managedFactionRows.add(new HitRow(listX, listY + row * 28, Math.max(48, listW - 10), 24, index));
        }

        int gap = 8;
        String addLabel = tr("lorvifen.faction_editor.manage.add");
        String removeLabel = tr("lorvifen.faction_editor.manage.remove");
        int addButtonW = EditorControlSizing.boundedContentWidth(
                font.width(addLabel), 24, 84, 132, listW);
        // The remove button gets whatever is left after the add button and the gap, but never less
        // than 24 px.
        int removeButtonW = EditorControlSizing.boundedContentWidth(
                font.width(removeLabel), 24, 96, 152,
                Math.max(24, listW - addButtonW - gap));
        addButton(listX, actionY, addButtonW, addLabel, button -> addManagedFaction());
        addButton(listX + addButtonW + gap, actionY, removeButtonW, removeLabel,
                button -> removeManagedFaction());

        JsonObject selected = selectedManagedFaction();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.manage.details"), 0xFF8DB7FF));
        if (selected == null) {
            labels.add(new TextLabel(detailX, detailY + 34,
                    tr("lorvifen.faction_editor.manage.empty"), DrmUiTextColors.secondary()));
            return;
        }

        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 28,
                tr("lorvifen.faction_editor.manage.name"), DrmUiTextColors.primary()));
        addManagedBox("manage.name", detailX, detailY + 44, detailW,
                string(selected, "name", ""), 64);
        labels.add(new TextLabel(detailX, detailY + 78,
                tr("lorvifen.faction_editor.manage.color"), DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 78,
                tr("lorvifen.faction_editor.manage.default_points"), DrmUiTextColors.primary()));
        // The box ends 28 px before halfW, so the 24 px swatch placed at halfW - 24 fits beside
        // it.
        addManagedBox("manage.color", detailX, detailY + 94, halfW - 28,
                managedFactionColor(selected), 7);
        addColorSwatchButton(detailX + halfW - 24, detailY + 94, 24, "manage.color",
                managedFactionColor(selected),
                button -> openColorPicker("manage.color", managedFactionColor(selected)));
        addManagedBox("manage.defaultPoints", detailX + halfW + 8, detailY + 94, detailW - halfW - 8,
                Integer.toString(integer(selected, "defaultPoints", 0)), 12);

        labels.add(new TextLabel(detailX, detailY + 128,
                tr("lorvifen.faction_editor.manage.neutral_points"), DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 128,
                tr("lorvifen.faction_editor.manage.friendly_points"), DrmUiTextColors.primary()));
        addManagedBox("manage.neutralPoints", detailX, detailY + 144, halfW,
                Integer.toString(integer(selected, "neutralPoints", 0)), 12);
        addManagedBox("manage.friendlyPoints", detailX + halfW + 8, detailY + 144, detailW - halfW - 8,
                Integer.toString(integer(selected, "friendlyPoints", 0)), 12);

        addToggle(detailX, detailY + 176,
                compactButtonWidth(tr("lorvifen.editor.form.faction.hidden"), 96, 220, detailW),
                tr("lorvifen.editor.form.faction.hidden"),
                bool(selected, "hidden", false),
                button -> toggleManagedFaction("hidden"));
        addToggle(detailX, detailY + 202,
                compactButtonWidth(tr("lorvifen.editor.form.faction.attacked"), 96, 220, detailW),
                tr("lorvifen.editor.form.faction.attacked"),
                bool(selected, "attackedByMobs", false),
                button -> toggleManagedFaction("attackedByMobs"));

        labels.add(new TextLabel(detailX, detailY + 220,
                tr("lorvifen.faction_editor.manage.hostile_ids"), DrmUiTextColors.primary()));
        String hostileLabel = hostileFactionSummary(selected);
        addChoice(detailX, detailY + 236,
                compactButtonWidth(hostileLabel, 132, 260, detailW), hostileLabel,
                button -> openFactionPicker(PickerPurpose.HOSTILE));
        addWrappedLabels(detailX, detailY + 272, detailW,
                tr("lorvifen.faction_editor.manage.apply_help"), DrmUiTextColors.secondary());
    }

    private void addRuntimeWidgets() {
        FactionLayout layout = factionLayout();
        int x = layout.mainX() + 12;
        int y = layout.top() + 12;
        int width = layout.mainW() - 24;
        // The find button takes a quarter of the width, clamped to 72..92 px. A width of 300 gives
        // 75; a width of 400 gives 92.
        int findW = Math.min(92, Math.max(72, width / 4));
        labels.add(new TextLabel(x, y, tr("lorvifen.faction_editor.tab.runtime_screen"), 0xFF8DB7FF));
        labels.add(new TextLabel(x, y + 42, tr("lorvifen.faction_editor.runtime.active_gui"), DrmUiTextColors.primary()));
        addBox("runtime.activeGui", x, y + 58, width - findW - 8,
                string(draft, "activeGui", "default_faction_gui.json"), 256);
        addButton(x + width - findW, y + 58, findW,
                EditorControlStyle.findLabel(tr("lorvifen.faction_editor.runtime.find")), button -> openGuiPicker());
        String openGuiMakerLabel = tr("lorvifen.faction_editor.runtime.open_gui_maker");
        addButton(x, y + 102, compactButtonWidth(openGuiMakerLabel, 112, 180, width), openGuiMakerLabel, button -> {
            // Synced before leaving this screen, in the same way the row buttons sync before
            // rebuilding, so edits typed on the active tab are not dropped.
            syncActiveTab();
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction"));
        });

        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        labels.add(new TextLabel(rightX, y, tr("lorvifen.faction_editor.runtime.active_gui"), 0xFF8DB7FF));
        addWrappedLabels(rightX, y + 42, rightW, tr("lorvifen.faction_editor.runtime.help"), DrmUiTextColors.secondary());
        labels.add(new TextLabel(rightX, y + 72, "config/lorvifen_rpg_maker/gui/", 0xFF6FA8FF));
        labels.add(new TextLabel(rightX, y + 112, tr("lorvifen.faction_editor.runtime.dialogue_hover"), 0xFF8DB7FF));
        String dialogueHoverLabel = tr("lorvifen.faction_editor.runtime.dialogue_hover_value",
                bool(draft, "dialogueNpcFactionHover", false) ? "ON" : "OFF");
        addButton(rightX, y + 130, compactButtonWidth(dialogueHoverLabel, 112, 220, rightW), dialogueHoverLabel,
                button -> {
                    // A missing key counts as false, so the first click stores true.
                    draft.addProperty("dialogueNpcFactionHover", !bool(draft, "dialogueNpcFactionHover", false));
                    dirty = true;
                    init();
                });
        addWrappedLabels(rightX, y + 158, rightW, tr("lorvifen.faction_editor.runtime.dialogue_hover_help"), DrmUiTextColors.secondary());
    }

}
