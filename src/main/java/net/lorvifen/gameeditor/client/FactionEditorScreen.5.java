package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.CustomNpcFactionAdapter;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.faction.FactionStateResolver;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Editor screen for faction settings, with tabs for statuses, faction management, presentation and
 * the runtime screen, and a live status preview.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {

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
     * Three side-by-side panel columns that share the same top and bottom edges.
     */
    private record FactionLayout(
            int top,
            int bottom,
            int leftX,
            int leftW,
            int mainX,
            int mainW,
            int rightX,
            int rightW) {
    }

    private record FactionCatalog(int id, String name, String color, boolean hidden) {}

    /**
     * Pairs a text box with the rectangle its backdrop is drawn in; entries before the field
     * overlay start are drawn in the main pass.
     */
    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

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

        /**
         * Without a width, Integer.MAX_VALUE leaves the label with no width limit; drawing still
         * applies a minimum of 12.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private final List<HitRow> guiRows = new ArrayList<>();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean listScrollbarDragging;
    private boolean guiScrollbarDragging;
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private int managedFactionScroll;
    private boolean factionStateScope;
    /**
     * -1 means no faction is selected for faction-scoped states.
     */
    private int selectedStateFactionId = -1;
    private boolean factionOrderDragging;
    private boolean factionOrderDragMoved;
    /**
     * -1 marks that no faction is being dragged and no drop position has been chosen.
     */
    private int draggedFactionId = -1;
    private int factionOrderDropIndex = -1;
    private int guiScroll;
    private String selectedGui = "";
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private String status = "";
    private ListViewport guiViewport;
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    /**
     * Each overlay start marks the index in its list where overlay entries begin;
     * Integer.MAX_VALUE means no such boundary has been set, and the pass at line 241 reads these
     * together with each list's current size.
     */
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayLabelStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;

    private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rows and viewports are built first, since everything below reads them.
        populateCompleteRows();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        FactionLayout layout = factionLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xee111820);
        DrmUiSkinRenderer.drawClientMainPanel(
                graphics, 12, 50, screenWidth - 24, screenHeight - 62, 0xb51f2228, 0xff3a3f4a);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        graphics.drawString(
                this.font,
                "factions/settings.json",
                36,
                86,
                DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, layout.leftX(), layout.top(), layout.leftW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.mainX(), layout.top(), layout.mainW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.rightX(), layout.top(), layout.rightW(), layout.bottom() - layout.top());
        drawPanelResizeBars(graphics, layout, mouseX, mouseY);
        graphics.drawString(
                this.font,
                tr(activeTab.translationKey),
                layout.leftX() + 14,
                layout.top() + 14,
                0xff8db7ff,
                false);
        // Each base end stops the main pass where overlay entries begin, so controls added for an
        // open overlay are not drawn a second time underneath it.
        int baseFieldEnd = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int baseMultilineEnd = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int baseLabelEnd = baseEnd(overlayLabelStart, labels.size());
        int baseChildEnd = baseEnd(overlayChildStart, children().size());
        int baseButtonEnd = baseEnd(overlayButtonStart, styledButtons.size());
        int baseSwatchEnd = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());

        // Field backdrops are drawn before the widgets at line 306 so the text boxes paint over
        // their backgrounds.
        renderFieldBackdrops(graphics, 0, baseFieldEnd);
        for (int index = 0; index < baseMultilineEnd; index++) {
            MultilineFieldStyle field = multilineFieldStyles.get(index);
            boolean focused = isFocusedWidget(field.box);
            // When the skin renderer returns false, nothing was drawn, and a flat fill plus
            // outline is drawn instead.
            if (!DrmUiSkinRenderer.drawClientTextField(
                    graphics,
                    field.x,
                    field.y,
                    field.width,
                    field.height,
                    focused)) {
                graphics.fill(
                        field.x,
                        field.y,
                        field.x + field.width,
                        field.y + field.height,
                        focused ? 0xff101d2c : 0xff080d14);
                graphics.renderOutline(
                        field.x,
                        field.y,
                        field.width,
                        field.height,
                        focused ? 0xff9dc5ff : 0xff5a6573);
            }
        }
        renderStateRows(graphics, mouseX, mouseY);
        renderManagedFactionRows(graphics, mouseX, mouseY);
        renderFactionRows(graphics, mouseX, mouseY);
        drawListScrollbar(
                graphics,
                stateViewport,
                stateScroll,
                listScrollbarDragging && activeTab == Tab.STATUSES);
        drawListScrollbar(
                graphics,
                managedFactionViewport,
                managedFactionScroll,
                listScrollbarDragging && activeTab == Tab.FACTION_MANAGEMENT);
        drawListScrollbar(
                graphics,
                factionViewport,
                factionScroll,
                listScrollbarDragging && activeTab == Tab.PRESENTATION);
        for (int index = 0; index < baseLabelEnd; index++) {
            TextLabel label = labels.get(index);
            boolean labelClip = fullForms.clip(graphics, label);
            EditorLabelUi.draw(
                    graphics,
                    this.font,
                    LorvifenGameEditorText.literal(label.text),
                    label.x,
                    label.y,
                    Math.max(12, label.width),
                    label.color,
                    false);
            fullForms.unclip(graphics, labelClip);
        }
        renderStatusPreview(graphics);
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, baseChildEnd);
        renderMultilineWidgets(graphics, 0, baseMultilineEnd);
        renderButtons(graphics, mouseX, mouseY, 0, baseButtonEnd, 0, baseSwatchEnd);
        // The alignment buttons use the same clip as the presentation description box, and the
        // finally ensures that clip is released even if rendering the buttons throws.
        boolean completeAlignmentClip = fullForms.clip(
                graphics,
                multilineFields.get("presentation.description"));
        try {
            textAlignment.renderButtons(graphics, this.font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // Any status containing "fail", in any case, is shown red, otherwise green;
            // Locale.ROOT keeps the lowercase mapping the same in every locale.
            int color = status.toLowerCase(Locale.ROOT).contains("fail") ? 0xffff7070 : 0xffa7ff70;
            // The width is rounded down to a multiple of 6 with a floor of 120, e.g. screen width
            // 854 gives (854 - 260) / 6 = 99, so 594; width 300 gives 20 * 6 = 120.
            boundedLabel(
                    graphics,
                    "faction.83562",
                    status,
                    24,
                    screenHeight - 20,
                    Math.max(12, Math.max(20, (screenWidth - 260) / 6) * 6),
                    20,
                    color,
                    false);
        }
        if (dirty) {
            String unsaved = tr("lorvifen.faction_editor.status.unsaved");
            graphics.drawString(
                    this.font,
                    unsaved,
                    Math.max(24, screenWidth - 24 - this.font.width(unsaved)),
                    22,
                    0xffffc970,
                    false);
        }
        // Form flow and the drag ghost are drawn last so they appear above every panel and list.
        fullForms.draw(graphics);
        renderFactionOrderDragGhost(graphics, mouseX, mouseY);
    }

    private void renderFieldBackdrops(GuiGraphics graphics) {
        renderFieldBackdrops(graphics, 0, fieldStyles.size());
    }

    private void renderFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        // The range is limited so from lies in [0, size] and to in [from, size]; an inverted range
        // or a Integer.MAX_VALUE end draws what fits instead of throwing.
        int from = clamp(fromIndex, 0, fieldStyles.size());
        int to = clamp(toIndex, from, fieldStyles.size());
        for (int index = from; index < to; index++) {
            FieldStyle field = fieldStyles.get(index);
            // The clip is undone in finally, so a throwing draw call cannot leave this field's
            // clip active for the next field or the rest of the frame.
            boolean formClip = fullForms.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(
                        graphics,
                        field.x,
                        field.y,
                        field.width,
                        field.height,
                        focused)) {
                    graphics.fill(
                            field.x,
                            field.y,
                            field.x + field.width,
                            field.y + field.height,
                            focused ? 0xff162538 : 0xff141b25);
                    graphics.fill(
                            field.x + 1,
                            field.y + 1,
                            field.x + field.width - 1,
                            field.y + 4,
                            focused ? 0x553a7bff : 0x221f5c9a);
                    graphics.renderOutline(
                            field.x,
                            field.y,
                            field.width,
                            field.height,
                            focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally {
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    private void renderStateRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // The clip is taken before the null check, but the early return still runs the outer
        // finally, so clip and unclip stay paired.
        boolean ownerClip = fullForms.clip(graphics, "states");
        try {
            if (stateViewport == null) {
                return;
            }
            // The scissor clips rows partly scrolled out of the viewport; it is disabled in
            // finally so a failure does not leave it set.
            GuiPoseScissor.push(graphics, stateViewport.x(), stateViewport.y(), stateViewport.width(), stateViewport.height());
            try {
                JsonArray states = array(activeStateProfile(), "states");
                for (HitRow row : stateRows) {
                    // Rows can hold indexes past the current states array, for example after a
                    // state was removed; such rows are skipped instead of failing in get().
                    if (row.index < 0 || row.index >= states.size()) {
                        continue;
                    }
                    JsonObject state = states.get(row.index).getAsJsonObject();
                    boolean selected = row.index == selectedState;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected,
                            hovered,
                            parseColor(string(state, "color", "#607D9F"), 0xff607d9f));
                    // The caption shows the state name and its point threshold, e.g. "Friendly
                    // [500]", using "State" and 0 when fields are missing.
                    String text = string(state, "name", "State") + "  [" + integer(state, "minPoints", 0) + "]";
                    drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14, 0xfff1f5f9);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "factions");
        try {
            if (factionViewport == null) {
                return;
            }
            GuiPoseScissor.push(graphics, factionViewport.x(), factionViewport.y(), factionViewport.width(), factionViewport.height());
            try {
                List<FactionCatalog> catalog = factionCatalog();
                for (HitRow row : factionRows) {
                    if (row.index < 0 || row.index >= catalog.size()) {
                        continue;
                    }
                    FactionCatalog faction = catalog.get(row.index);
                    // The faction being dragged is drawn as selected with a green accent, so it
                    // stands out while it moves.
                    boolean dragged = factionOrderDragging && faction.id == draggedFactionId;
                    boolean selected = row.index == selectedFaction;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected || dragged,
                            hovered,
                            dragged ? 0xffa7ff70 : parseColor(faction.color, 0xff607d9f));
                    // The "::" grip sits at the left of the row, which is why the caption starts
                    // 22 pixels in.
                    graphics.drawString(this.font, "::", row.x + 6, row.y + 8, dragged ? 0xffa7ff70 : 0xff8db7ff, false);
                    drawCompleteCaption(
                            graphics,
                            faction.name + "  [" + faction.id + "]",
                            row.x + 22,
                            row.y + 6,
                            row.width - 30,
                            faction.hidden ? 0xff8a929e : 0xfff1f5f9);
                }
                // The insertion marker shows only once the drag has actually moved and a drop
                // index has been chosen; a press without movement draws none.
                if (factionOrderDragging && factionOrderDragMoved && factionViewport != null && factionOrderDropIndex >= 0) {
                    int visibleIndex = factionOrderDropIndex;
                    if (visibleIndex >= 0 && visibleIndex < factionCatalog().size()) {
                        LabelFlowLayout.Rows rows = fullRowMetrics.get("factions");
                        // The marker sits at the drop row's top in content space shifted by the
                        // scroll, e.g. viewport y 100, row top 60, scroll 20 gives 140, drawn one
                        // pixel lower at 141.
                        int markerY = factionViewport.y() + (rows == null ? 0 : rows.top(visibleIndex)) - factionScroll;
                        EditorListDragUi.drawInsertionMarker(
                                graphics,
                                factionViewport.x(),
                                markerY + 1,
                                factionViewport.width() - 9);
                    }
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderManagedFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "managed");
        try {
            if (managedFactionViewport == null) {
                return;
            }
            GuiPoseScissor.push(graphics, managedFactionViewport.x(), managedFactionViewport.y(), managedFactionViewport.width(), managedFactionViewport.height());
            try {
                // Row indexes count positions in the visible list, not in availableFactions, so
                // the bound check uses the visible list and the lookup goes through it.
                List<Integer> indexes = visibleManagedFactionIndexes();
                for (HitRow row : managedFactionRows) {
                    if (row.index < 0 || row.index >= indexes.size()) {
                        continue;
                    }
                    JsonElement element = availableFactions.get(indexes.get(row.index));
                    // Entries that are not JSON objects are skipped rather than cast.
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject faction = element.getAsJsonObject();
                    boolean selected = row.index == selectedManagedFaction;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected,
                            hovered,
                            0xff000000 | managedFactionColorValue(faction));
                    int id = integer(faction, "id", -1);
                    // A negative id means the faction has no id assigned yet and gets the new
                    // badge; otherwise it shows as "#" followed by the id.
                    String suffix = id < 0 ? tr("lorvifen.faction_editor.manage.new_badge") : "#" + id;
                    String text = string(faction, "name", "Faction") + "  [" + suffix + "]";
                    drawCompleteCaption(
                            graphics,
                            text,
                            row.x + 6,
                            row.y + 6,
                            row.width - 14,
                            bool(faction, "hidden", false) ? 0xff8a929e : 0xfff1f5f9);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderStatusPreview(GuiGraphics graphics) {
        // The preview is shown only on the statuses tab once data has loaded; before that the
        // draft holds only defaults.
        if (activeTab != Tab.STATUSES || !loaded) {
            return;
        }
        // 850 is the sample point total used when the samplePoints field does not parse.
        int points = parseInt(value("samplePoints"), 850);
        try {
            FactionSettings settings = FactionSettings.fromJson(draft);
            // The preview uses the selected faction only when faction scope is on and a faction is
            // chosen; otherwise -1 asks for the general preview faction.
            int factionId = factionStateScope && selectedStateFactionId >= 0
                    ? selectedStateFactionId
                    : -1;
            CustomNpcFactionAdapter.FactionDefinition sample = previewFaction(factionId);
            FactionStateResolver.Result result = FactionStateResolver.resolve(settings, sample, points);
            FactionLayout layout = factionLayout();
            int x = layout.rightX() + 12;
            int width = layout.rightW() - 24;
            int y = statusPreviewY(layout);
            int accent = parseColor(result.color(), 0xff607d9f);
            if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    x,
                    y,
                    width,
                    38,
                    false,
                    false)) {
                graphics.fill(x, y, x + width, y + 38, 0xff18212b);
                graphics.renderOutline(x, y, width, 38, accent);
            } else {
                // With a skinned card, only a 2-pixel accent bar is drawn, inset 4 pixels from the
                // top and bottom of the 38-pixel card.
                graphics.fill(x, y + 4, x + 2, y + 34, accent);
            }
            // A null next threshold means the resolved state is the highest one, so no
            // points-to-next count applies.
            String next = result.nextMinPoints() == null
                    ? tr("lorvifen.faction_editor.statuses.top_state")
                    : tr("lorvifen.faction_editor.statuses.next_in", result.pointsToNext());
            GuiComponentLabelViewport.drawParagraphs(
                    graphics,
                    this.font,
                    "faction.status.preview",
                    List.of(
                            LorvifenGameEditorText.color(
                                    LorvifenGameEditorText.literal(
                                            result.name() + "  (" + points + ")"),
                                    parseColor(result.color(), DrmUiTextColors.primary())),
                            LorvifenGameEditorText.color(
                                    LorvifenGameEditorText.literal(next),
                                    DrmUiTextColors.secondary())),
                    x + 8,
                    y + 6,
                    width - 16,
                    26,
                    DrmUiTextColors.primary(),
                    1.0F,
                    false,
                    null);
        } catch (RuntimeException ignored) {
            // The preview is skipped when the draft cannot be resolved.
        }
    }

    private void drawEditorListCard(
            GuiGraphics graphics,
            HitRow row,
            boolean selected,
            boolean hovered,
            int accent) {
        if (!DrmUiSkinRenderer.drawClientListCard(
                graphics,
                row.x,
                row.y,
                row.width,
                row.height,
                selected,
                hovered)) {
            // Selection wins over hover when both apply.
            int fill = selected ? 0xff4a4f57 : hovered ? 0xff2b3b50 : 0xff18212b;
            graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
            graphics.renderOutline(row.x, row.y, row.width, row.height, accent);
            return;
        }
        graphics.fill(row.x, row.y + 4, row.x + 2, row.y + row.height - 4, accent);
    }

    private void renderGuiPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(
                this.font,
                tr("lorvifen.faction_editor.runtime.picker_title"),
                layout.titleX(),
                layout.titleY(),
                0xffa7ff70,
                false);
        graphics.drawString(
                this.font,
                tr("lorvifen.faction_editor.runtime.picker_filter"),
                layout.extensionX(),
                layout.extensionY() + 6,
                DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        List<String> files = filteredGuiFiles();
        guiViewport = completeRows(
                "guiViewport",
                new ListViewport(
                        layout.listX(),
                        layout.listY(),
                        layout.listWidth(),
                        layout.listHeight(),
                        0,
                        layout.listHeight()),
                guiRows,
                files,
                guiScroll,
                14);
        // The offset is read back from the store under the same key, so any change that
        // completeRows made to the scroll position is kept for the next frame.
        guiScroll = fullRowOffsets.getOrDefault("guiViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : guiRows) {
                int index = hit.index;
                String file = files.get(index);
                drawFlyoutListRow(graphics, hit, file.equals(selectedGui), hit.contains(mouseX, mouseY));
                drawCompleteCaption(graphics, file, hit.x + 6, hit.y + 6, hit.width - 14, 0xfff1f5f9);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, guiViewport, guiScroll, guiScrollbarDragging);
        // Overlay controls are drawn after the picker panel and list so they appear on top.
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

}
