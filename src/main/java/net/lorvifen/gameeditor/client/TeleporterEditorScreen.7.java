package net.lorvifen.gameeditor.client;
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
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Insertion order of the multiline fields is kept.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();

    private final List<TextLabel> labels = new ArrayList<>();
    /**
     * Row metrics are keyed by the strings from fullDragKey.
     */
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();

    /**
     * Destinations are checked by id, so entries sharing an id share one check state.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * Gson's JsonElement.equals compares contents, so two identical commands would count as one
     * entry. An identity set keeps each array element's check state separate.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();

    private String selectedDestination = "";

    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * -1 means no command is selected.
     */
    private int selectedCommandIndex = -1;

    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private String selectedFile = "";
    private int fileScroll;
    private String saveAsName = "new_teleporter_set";
    private String status = "";

    private Section activeSection = Section.CATEGORIES;
    /**
     * This is an identity set for the same reason as checkedCommands. Membership is tested with
     * the raw element from conditionValues, not with a copy.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private int pickerScroll;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private DragTarget dragTarget = DragTarget.NONE;
    /**
     * -1 means no drop slot. The insertion marker is hidden while it is negative.
     */
    private int dragDropIndex = -1;
    private boolean dragMoved;
    private ModalRect textStyleRect;
    /**
     * Both ends are -1 until a selection is accepted. They are set together just before
     * textStyleRect.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;

    private void renderDragInsertion(GuiGraphics graphics) {
        // The marker is drawn only after the pointer has actually moved and a drop slot exists, so
        // a plain click shows nothing.
        if (!dragMoved || dragTarget == DragTarget.NONE || dragDropIndex < 0) {
            return;
        }
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) {
            return;
        }
        int scroll = scrollForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        // A drop index at or past the last row puts the marker at the list's total height; any
        // other index uses that row's top. Scroll is then subtracted and the result clamped to the
        // viewport. For example, with viewport.y 100, top(2) 60 and scroll 40, y is 120. With
        // metrics null, y is viewport.y minus scroll, clamped.
        int y = clamp(viewport.y() + (metrics == null ? 0 : dragDropIndex >= metrics.size()
                        ? metrics.totalHeight() : metrics.top(dragDropIndex)) - scroll,
                viewport.y(), viewport.y() + viewport.height());
        int right = viewport.x() + viewport.width() - 8;
        // The line spans viewport width minus 6, leaving room for the scrollbar. For example,
        // width 100 gives 94. The Math.max keeps it at least 1 pixel wide in very narrow
        // viewports.
        EditorListDragUi.drawInsertionMarker(graphics, viewport.x(), y,
                Math.max(1, right + 2 - viewport.x()));
    }

    private void renderDestinationRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // The owner clip is taken before the null check, so the outer finally always releases it,
        // even on the early return. The scissor is nested inside it and disabled first.
        boolean ownerClip = fullForms.clip(graphics, "destination");
        try {
            if (destinationViewport == null) return;
            GuiPoseScissor.push(graphics, destinationViewport.x(), destinationViewport.y(),
                    destinationViewport.width(), destinationViewport.height());
            try {
                List<JsonObject> destinations = filteredDestinations();
                for (HitRow row : destinationRows) {
                    // Rows can hold indices from an earlier layout. Entries outside the current
                    // filtered list are skipped, not drawn.
                    if (row.index() < 0 || row.index() >= destinations.size()) continue;
                    JsonObject destination = destinations.get(row.index());
                    String id = TeleporterDocument.string(destination, "id", "");
                    boolean active = selectedDestination.equals(id);
                    boolean hovered = row.contains(mouseX, mouseY);
                    int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                    int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                    // The flat fill, top stripe and outline are drawn only when the skin card call
                    // returns false.
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                            row.height(), active, hovered)) {
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active
                                ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                        graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    TeleporterDocument.string(destination, "name", id);
                    categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                    // The 20x20 checkbox is centred vertically. For example, row height 32 gives
                    // an offset of 6.
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2,
                            20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            checkedDestinations.contains(id), true, hovered);
                    // The caption is wrapped to row width minus 38 (30 left inset plus 8 right)
                    // and centred by its measured height. Disabled destinations are drawn grey.
                    drawCompleteCaption(graphics, destinationCaption(destination), row.x() + 30,
                            row.y() + (row.height() - captionHeight(destinationCaption(destination),
                                    row.width() - 38)) / 2,
                            row.width() - 38, TeleporterDocument.bool(destination, "enabled", true)
                                    ? 0xFFF1F5F9 : 0xFF888F99);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderCommandRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "command");
        try {
            if (commandViewport == null) return;
            GuiPoseScissor.push(graphics, commandViewport.x(), commandViewport.y(),
                    commandViewport.width(), commandViewport.height());
            try {
                JsonObject destination = selectedDestination();
                JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
                // Returning here still runs both finally blocks, so the scissor and owner clip are
                // released.
                if (commands == null) return;
                for (HitRow row : commandRows) {
                    // Non-object entries are skipped but keep their slot, so row numbers stay
                    // equal to array positions.
                    if (row.index() < 0 || row.index() >= commands.size()
                            || !commands.get(row.index()).isJsonObject()) continue;
                    JsonObject command = commands.get(row.index()).getAsJsonObject();
                    // A command with no timing is treated as after-teleport.
                    TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(
                            TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
                    // Selection is by array index. selectedCommandIndex -1 matches no row.
                    boolean active = row.index() == selectedCommandIndex;
                    boolean hovered = row.contains(mouseX, mouseY);
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                            row.height(), active, hovered)) {
                        int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                        int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    tr("lorvifen.teleporter_editor.command.row",
                            row.index() + 1, tr(timing.translationKey()));
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2,
                            20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            checkedCommands.contains(command), true, hovered);
                    drawCompleteCaption(graphics, commandCaption(command, row.index()), row.x() + 30,
                            row.y() + (row.height() - 9) / 2, row.width() - 38,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary());
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderConditionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // Rows can belong to either condition viewport, so each row pushes its own scissor.
        for (ConditionHitRow row : conditionRows) {
            ListViewport rowViewport = row.scope() == ConditionScope.INTERACTION
                    ? interactionConditionViewport : destinationConditionViewport;
            if (rowViewport == null) continue;
            GuiPoseScissor.push(graphics, rowViewport.x(), rowViewport.y(), rowViewport.width(), rowViewport.height());
            try {
                // The model is rebuilt per row from the current group, so each row reads the
                // latest data.
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(row.scope()));
                JsonObject condition = model.conditionAt(row.index());
                // This continue still passes through the finally, which disables the scissor
                // pushed above.
                if (condition == null) continue;
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = row.active() ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = row.active() ? 0xFFA7FF70 : hovered ? 0xFF6A7689 : 0xFF48515F;
                // The active highlight sits 2 pixels outside the row and is drawn before the card.
                if (row.active()) {
                    graphics.renderOutline(row.x() - 2, row.y() - 2, row.width() + 4, row.height() + 4,
                            0xFF4E8DFF);
                }
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
                        row.active(), hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4,
                            row.active() ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }

                DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
                DialogueDocument.string(condition, "op", "==");
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + 4, 20, 20, "",
                        EditorFormStyle.Role.CHECKBOX,
                        checkedConditions.contains(conditionValues(row.scope()).get(row.index())),
                        true, hovered && mouseX < row.x() + 28);
                drawCompleteCaption(graphics, conditionCaption(condition, row.index()),
                        row.x() + 30, row.y() + 6, row.width() - 38,
                        row.active() ? 0xFFA7FF70 : DrmUiTextColors.primary());
            } finally {
                graphics.disableScissor();
            }
        }
    }

    private void renderFileFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This is called before fileViewport and fileRows are read below.
        populateCompleteRows();
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr(flyoutMode == FlyoutMode.IMPORT
                        ? "lorvifen.teleporter_editor.file.import_title"
                        : "lorvifen.teleporter_editor.file.load_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        // The help line appears only in load mode, not in import mode.
        if (flyoutMode != FlyoutMode.IMPORT) {
            graphics.drawString(font, tr("lorvifen.teleporter_editor.file.load_help"),
                    layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
        }

        List<String> filtered = filteredFiles();
        GuiPoseScissor.push(graphics, fileViewport.x(), fileViewport.y(), fileViewport.width(), fileViewport.height());
        try {
            for (HitRow row : fileRows) {
                if (row.index() < 0 || row.index() >= filtered.size()) continue;
                String path = filtered.get(row.index());
                boolean selected = path.equals(selectedFile);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF345A78 : hovered ? 0xFF2B3B50 : 0xFF18212B;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                        row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                }
                drawCompleteCaption(graphics, path, row.x() + 7, row.y() + 6, row.width() - 14,
                        selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        // The scrollbar is drawn after the scissor is disabled, so it is not clipped to the list.
        drawListScrollbar(graphics, fileViewport, fileScroll, scrollbarDragging == ScrollTarget.FILE);

        // Draw order sets stacking: backdrops, then widgets, then buttons on top.
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        ModalRect rect = pickerRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());

        List<PickerEntry> entries = pickerEntries();
        // The list clip wraps the scissor and is released only after the scissor is disabled.
        boolean pickerListClip = pickerForms.clip(graphics, "picker-list");
        GuiPoseScissor.push(graphics, pickerViewport.x(), pickerViewport.y(),
                pickerViewport.width(), pickerViewport.height());
        try {
            for (HitRow row : pickerRows) {
                if (row.index() < 0 || row.index() >= entries.size()) continue;
                PickerEntry entry = entries.get(row.index());
                boolean selected = entry.value().equals(pickerSelection);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = selected ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                        row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, selected
                            ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                drawCompleteCaption(graphics, entry.label(), row.x() + 7, row.y() + 6, row.width() - 14,
                        selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        pickerForms.unclip(graphics, pickerListClip);
        drawListScrollbar(graphics, pickerViewport, pickerScroll, scrollbarDragging == ScrollTarget.PICKER);

        for (TextLabel label : labels) {
            // A label may be clipped by both form flows. They are released in reverse order.
            boolean labelClip = fullForms.clip(graphics, label);
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label.text),
                    label.x, label.y, Math.max(12, label.width), label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
        // The picker form flow is drawn last, so it lies over everything else in the picker.
        pickerForms.draw(graphics);
    }

    private void renderSaveAs(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr("lorvifen.teleporter_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr("lorvifen.teleporter_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, tr("lorvifen.teleporter_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        // This is a preview of the save path. "<name>" is the fallback argument passed to
        // identifier.
        graphics.drawString(font, "teleporters/" + TeleporterDocument.identifier(saveAsName, "<name>") + ".json",
                layout.pathX(), layout.pathY(), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect rect = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        graphics.drawString(font, tr("lorvifen.teleporter_editor.status.unsaved"),
                rect.x() + 18, rect.y() + 18, 0xFFA7FF70, false);
        graphics.drawString(font, tr("lorvifen.teleporter_editor.close_help"),
                rect.x() + 18, rect.y() + 46, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Returns true whenever the click is consumed, including when only a status message is set. It
     * acts only on the description box in the destinations info tab.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 120), widgetHeight(box, 48))) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("lorvifen.teleporter_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        String text = multilineTextValue(textField);
        // Selection ends may come in either order and are clamped to the text. For example, begin
        // 12 and end 5 on 10-character text give start 5 and end 10.
        int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)),
                0, text.length());
        int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)),
                start, text.length());
        // An empty range after clamping is reported like no selection.
        if (end <= start) {
            status = tr("lorvifen.teleporter_editor.text.select_first");
            return true;
        }
        // The range is stored before the draft is initialised and the rect is set.
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        // The menu is at most 520 wide and 276 high, opened at the pointer and clamped to stay 8
        // pixels inside the right and bottom edges and at least 50 from the top. For example, in
        // an 800x600 editor a click at (700,500) places it at (272,316).
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect(clamp((int) Math.round(mouseX), 8, editorWidth() - width - 8),
                clamp((int) Math.round(mouseY), 50, editorHeight() - height - 8), width, height);
        completeStyleReady = false;
        return true;
    }

    private enum DestinationDetailTab { INFO, CONDITIONS, COMMANDS }

    private enum FlyoutMode { NONE, LOAD, IMPORT }

    private enum Section { CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION }

    private enum ConditionScope { INTERACTION, DESTINATION }

    private enum ScrollTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS,
        COMMANDS, FILE, PICKER }

    private enum DragTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION }
    /**
     * A mutable label position and text, with record-style accessors.
     */
    private static final class TextLabel {

        int x;

        int y;

        String text;

        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() { return x; }
        int y() { return y; }
        String text() { return text; }
        int color() { return color; }
        int width() { return width; }

        /**
         * No width given means unlimited width, using Integer.MAX_VALUE.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    private record PickerEntry(String value, String label) {}

    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // Delegates to the screen's static hit test using this rect's bounds.
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

}
