package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.lorvifen.gameeditor.DialogueSetNamePolicy;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueActionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueChoicePulse;
import net.lorvifen.gameeditor.dialogue.DialogueChoiceTextSize;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueDocumentService;
import net.lorvifen.gameeditor.dialogue.DialogueEditorDirtyTracker;
import net.lorvifen.gameeditor.dialogue.DialogueEditorSelection;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.lorvifen.gameeditor.dialogue.DialogueNodeCopyService;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Dialogue editor screen. Every widget, caption and decoration is laid out through two flows:
 * completeForm for the page and completeOverlay for modal popups. Each input handler sends events
 * only to the flow that matches hasModalOverlay().
 *
 * Editor screen for one dialogue draft, tied to an entity id, which also receives server JSON
 * through the editor pipeline. Every edit goes to the draft, and init() rebuilds the whole widget
 * tree from it.
 *
 * Editor screen for one dialogue draft. Each rebuild fills the label and button lists for the open
 * page, then adds any open overlay: the select flyout or a close or delete confirm.
 *
 * Every page is built into the labels and styledButtons lists. Each handler calls
 * syncVisibleFields before it changes the node and reopen(page) after.
 *
 * Editor screen for a dialogue draft. Its pages run 0 to 5. The index fields pick which node
 * condition, route, route condition, choice condition and action the visible fields are bound to.
 *
 * Editor screen for dialogue nodes, their routes and actions.
 *
 * Editor for dialogue sets. Saves go through the JSON pipeline and are tracked by a single pending
 * request: its snapshot, set name and id.
 *
 * Edits a dialogue set draft and reacts to server JSON lists and payloads. Each reply rebuilds the
 * screen only when the part showing it is open.
 *
 * Editor screen for one dialogue document. Most layout changes go through reopen, which builds a
 * new instance around the same draft and carries the session state across.
 *
 * Dialogue editor screen. It keeps parallel registries of the widgets it builds (styled buttons,
 * fields, overlays, blueprint cards) and routes mouse input through a fixed priority chain before
 * the ordinary widgets see it.
 *
 * Editor screen for dialogue documents. Row and card lists hold hit boxes for the current layout,
 * and drawing re-checks each index against the live JSON.
 *
 * Dialogue editor screen. Row lists are rebuilt from layout and hit-tested by mouse. The text
 * style menu works on a draft that is written back only on Apply.
 *
 * Dialogue editor screen working on a mutable draft document. Layout, widgets and highlights are
 * rebuilt by init() whenever the sidebar width changes.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect dialogueSetCardRect;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private String dynamicTextHelp = "";
    private int dynamicTextHelpColor = 11450309;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;
    /**
     * Page 0 uses the condition list, 2 the route list and 3 the choice list. Page 1 holds the
     * node text box. Any other page falls back to the action list.
     */
    private int page;
    private String fileFlyoutMode;
    private String selectFlyoutKey;
    private int pageScroll;
    private int maxPageScroll;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect deleteConfirmRect;
    private final EditorOwnerFormFlow completeForm = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow completeOverlay = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Keyed by instance identity, because highlights define no equals and can share coordinates.
     */
    private final Map<ButtonHighlight, StyledButton> completeHighlightOwners = new IdentityHashMap<>();
    /**
     * Starts at -1 so the first render always reveals the selected suggestion.
     */
    private int completeCommandSelection = -1;
    private final Map<String, String> completeRowSelections = new HashMap<>();
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    /**
     * Insertion order is kept because the wheel, click and drag handlers walk the lists in this
     * order and stop at the first one that consumes the event.
     */
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * Keyed by identity because the keys are the row objects themselves, both NodeRow and
     * ImportEntryCard. Each build creates new row objects, so two rows never share an entry.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    /**
     * This map is keyed by identity, so a row widget belongs to exactly one FlowList even when two
     * widgets compare equal. Anything found here is hit-tested and clipped through its list, not
     * on its own.
     */
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();
    private final EditorLabelList completeCommandRows = new EditorLabelList();

    /**
     * dx and dy are offsets from the row's cell origin.
     */
    private record RowText(Label label, int dx, int dy, int width, int height) {}

    private record RowControl(StyledButton style, int dx, int dy, int width, int height) {}

    private final class RowPaint {
        final Object value;
        final int sourceX;
        final int sourceY;
        final int sourceW;
        final int sourceH;
        final List<RowText> texts = new ArrayList<>();
        final List<RowControl> controls = new ArrayList<>();
        int height;

        RowPaint(Object value) {
            this.value = value;
            this.sourceX = rowInt(value, "x");
            this.sourceY = rowInt(value, "y");
            this.sourceW = rowInt(value, "width");
            this.sourceH = rowInt(value, "height");
        }
    }

    private final class FlowList {
        final String key;
        final boolean overlay;
        final NpcLabelRows rows;
        final List<RowPaint> paints = new ArrayList<>();
        final EditorOwnerFormFlow.Rect source;
        EditorOwnerFormFlow.Rect actual;

        FlowList(String key, int x, int y, int width, int height, boolean overlay) {
            this.key = key;
            this.overlay = overlay;
            // source and actual begin as the same rect, with a height of at least 20.
            this.source = actual = new EditorOwnerFormFlow.Rect(x, y, width, Math.max(20, height));
            // The same NpcLabelRows object is reused for a key across rebuilds, because
            // retainedRows outlives each FlowList.
            this.rows = retainedRows.computeIfAbsent(key, ignored -> new NpcLabelRows());
        }

        void move(EditorOwnerFormFlow.Rect rect) {
            actual = rect;
            // The heights are in paint order, which matches the indexes used by rows.cell.
            List<Integer> heights = paints.stream().map(paint -> paint.height).toList();
            rows.bounds(rect.x(), rect.y(), rect.width(), rect.height(), heights);
            update();
        }

        void update() {
            for (int index = 0; index < paints.size(); index++) {
                RowPaint paint = paints.get(index);
                LabelFlowLayout.Cell cell = rows.cell(index);
                rowRect(paint.value, cell.x(), cell.y(), cell.width(), cell.height());
                for (RowText text : paint.texts) {
                    Label label = text.label();
                    label.x = cell.x() + text.dx();
                    label.y = cell.y() + text.dy();
                    label.width = text.width();
                    label.height = text.height();
                }
                for (RowControl control : paint.controls) {
                    StyledButton style = control.style();
                    style.x = cell.x() + control.dx();
                    style.y = cell.y() + control.dy();
                    style.width = control.width();
                    style.height = control.height();
                    if (style.button != null)
                        EditorOwnerFormFlow.widget(style.button,
                                new EditorOwnerFormFlow.Rect(style.x, style.y, style.width, style.height));
                }
                // Keeps each paired highlight on its button's updated bounds.
                syncCompleteHighlights();
            }
        }
    }

    /**
     * Rebuilds each row's text bands from its current label text and then re-lays the list at its
     * present position. Text with the same dy counts as one band, so this relies on
     * bindCompleteRows having stored the band top as dy.
     */
    private void remeasureCompleteRows(FlowList list) {
        for (RowPaint paint : list.paints) {
            List<RowText> next = new ArrayList<>();
            int previous = Integer.MIN_VALUE;
            int top = 6;
            int bandTop = 6;
            int bandHeight = 0;
            for (RowText text : paint.texts) {
                if (text.dy() != previous) {
                    if (previous != Integer.MIN_VALUE)
                        top = bandTop + bandHeight + 3;
                    bandTop = top;
                    bandHeight = 0;
                    previous = text.dy();
                }
                int h = EditorLabelUi.height(font, LorvifenGameEditorText.literal(text.label().text), text.width());
                next.add(new RowText(text.label(), text.dx(), bandTop, text.width(), h));
                bandHeight = Math.max(bandHeight, h);
            }
            paint.texts.clear();
            paint.texts.addAll(next);
            // The row never shrinks below its declared height. Each control also needs its offset
            // plus its height plus 4.
            paint.height = Math.max(paint.sourceH, bandTop + bandHeight + 6);
            for (RowControl control : paint.controls)
                paint.height = Math.max(paint.height, control.dy() + control.height() + 4);
        }
        // Uses the current rect, not the source rect, so the list keeps whatever placement the
        // flow already gave it.
        list.move(list.actual);
    }

    /**
     * Reads an int field declared directly on the row's own class, so inherited fields are not
     * found. A missing field becomes an IllegalStateException.
     */
    private static int rowInt(Object value, String field) {
        try {
            java.lang.reflect.Field f = value.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Dialogue row geometry " + field, ex);
        }
    }

    /**
     * Writes the flowed cell back into the row object's own x, y, width and height fields.
     */
    private static void rowRect(Object value, int x, int y, int w, int h) {
        try {
            String[] names = {"x", "y", "width", "height"};
            int[] values = {x, y, w, h};
            for (int i = 0; i < names.length; i++) {
                java.lang.reflect.Field f = value.getClass().getDeclaredField(names[i]);
                f.setAccessible(true);
                f.setInt(value, values[i]);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Dialogue row geometry", ex);
        }
    }

    private void syncCompleteHighlights() {
        for (Map.Entry<ButtonHighlight, StyledButton> pair : completeHighlightOwners.entrySet()) {
            ButtonHighlight h = pair.getKey();
            StyledButton b = pair.getValue();
            h.x = b.x;
            h.y = b.y;
            h.width = b.width;
            h.height = b.height;
        }
    }

    private void rowViewport(String key, int x, int y, int w, int h, boolean overlay) {
        // The size floor is 32 by 20. Re-putting an existing key keeps its first place in the
        // LinkedHashMap, and that order is the order lists enter the flows.
        completeLists.put(key, new FlowList(key, x, y, Math.max(32, w), Math.max(20, h), overlay));
    }

    private void bindCompleteRows(String key, List<?> values) {
        // A key with no viewport registered this pass is skipped without binding.
        FlowList list = completeLists.get(key);
        if (list == null)
            return;
        List<Label> captions = list.overlay ? overlayLabels : labels;
        for (Object value : values) {
            RowPaint paint = new RowPaint(value);
            rowOwners.put(value, list);
            if (value instanceof ImportEntryCard card) {
                Label name = new Label(card.x + 12, card.y + 6, card.name,
                        DrmUiTextColors.primary());
                captions.add(name);
            }
            List<Label> contained = new ArrayList<>(declaredRowLabels.getOrDefault(value, List.of()));
            // The import card's caption is always the label added just above, so the last caption
            // in the list is taken.
            if (value instanceof ImportEntryCard)
                contained.add(captions.get(captions.size() - 1));
            // Sort by y and then x so that bands form top to bottom and labels on one line stay
            // left to right.
            contained.sort(java.util.Comparator.comparingInt((Label l) -> l.y).thenComparingInt(l -> l.x));
            List<StyledButton> controls = declaredRowControls.getOrDefault(value, List.of());
            int targetY = 6;
            int lastY = Integer.MIN_VALUE;
            int bandHeight = 0;
            int bandY = 6;
            for (Label label : contained) {
                if (label.y != lastY) {
                    if (lastY != Integer.MIN_VALUE)
                        targetY = bandY + bandHeight + 3;
                    bandY = targetY;
                    bandHeight = 0;
                    lastY = label.y;
                }
                // By default the right edge stops 26 inside the row. A label on the same line
                // (within 3 px) or a control within 10 px vertically that sits further right cuts
                // the edge to 6 px before it. For example, a row at x 100 with width 200 starts
                // with 274; a button at x 220 lowers it to 214.
                int right = paint.sourceX + paint.sourceW - 26;
                for (Label next : contained)
                    if (next != label && Math.abs(next.y - label.y) <= 3 && next.x > label.x)
                        right = Math.min(right, next.x - 6);
                for (StyledButton next : controls)
                    if (Math.abs(next.y - label.y) <= 10 && next.x > label.x)
                        right = Math.min(right, next.x - 6);
                // Text keeps at least 12 px of width, even when a neighbour overlaps it.
                int width = Math.max(12, right - label.x);
                int height = EditorLabelUi.height(font, LorvifenGameEditorText.literal(label.text), width);
                // dx is relative to the row. dy is the band top, not the label's original offset,
                // so labels on one source line share a dy.
                paint.texts.add(new RowText(label, label.x - paint.sourceX, bandY, width, height));
                rowOwners.put(label, list);
                bandHeight = Math.max(bandHeight, height);
            }
            int extent = bandY + bandHeight + 6;
            for (StyledButton control : controls) {
                // Clamps a control so it ends 10 px inside the list width, measured from its
                // offset in the row. With a list 180 wide and an offset of 150, the width is at
                // most 20, with a floor of 12.
                int actualWidth = Math.max(12, Math.min(control.width, list.source.width() - 10 - (control.x - paint.sourceX)));
                int h = EditorLabelUi.controlHeight(font, LorvifenGameEditorText.literal(control.label), actualWidth, 8);
                // Every control is pinned 4 px below the row top, whatever band it sat beside.
                paint.controls.add(new RowControl(control, control.x - paint.sourceX, 4, actualWidth, h));
                rowOwners.put(control, list);
                if (control.button != null)
                    rowOwners.put(control.button, list);
                // A row is at least as tall as any control in it plus 8.
                extent = Math.max(extent, h + 8);
            }
            paint.height = Math.max(paint.sourceH, extent);
            list.paints.add(paint);
        }
        // Binding always lays the list out at its declared source rect first.
        list.move(list.source);
        int selected = -1;
        for (int i = 0; i < values.size(); i++)
            if (rowSelected(values.get(i)))
                selected = i;
        // The signature covers page, current name, selected index and row count. The list only
        // scrolls to the selection when the signature changes, so an unchanged rebuild leaves the
        // scroll alone. If several rows are selected, the last one wins.
        String selection = page + ":" + currentName() + ":" + selected + ":" + values.size();
        if (!selection.equals(completeRowSelections.put(key, selection)) && selected >= 0) {
            list.rows.reveal(selected);
            list.update();
        }
    }

    /**
     * Tries "active" before "selected". The first field that exists decides the result, even when
     * it is false. If neither field exists, the row counts as not selected.
     */
    private static boolean rowSelected(Object value) {
        for (String key : List.of("active", "selected")) {
            try {
                java.lang.reflect.Field field = value.getClass().getDeclaredField(key);
                field.setAccessible(true);
                return field.getBoolean(value);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private void buildCompleteDialogueFlow() {
        Layout l = layout();
        // Highlights are paired with a button when x and y are within 2 px and the width is within
        // 4 px. The first match wins, so the button's later moves can drag the highlight along.
        completeHighlightOwners.clear();
        for (ButtonHighlight highlight : buttonHighlights)
            for (StyledButton style : styledButtons)
                if (Math.abs(style.x - highlight.x) <= 2 && Math.abs(style.y - highlight.y) <= 2
                        && Math.abs(style.width - highlight.width) <= 4) {
                    completeHighlightOwners.put(highlight, style);
                    break;
                }
        // Overlay highlights may only pair with overlay buttons.
        for (ButtonHighlight highlight : overlayHighlights)
            for (StyledButton style : styledButtons)
                if (style.overlay && Math.abs(style.x - highlight.x) <= 2 && Math.abs(style.y - highlight.y) <= 2
                        && Math.abs(style.width - highlight.width) <= 4) {
                    completeHighlightOwners.put(highlight, style);
                    break;
                }
        // 대사 입력 칸 아래에 도움말을 두고 스크롤 영역에 넣는다.
        if (page == 1 && !dynamicTextHelp.isBlank()) {
            // The help label goes 12 below the text box. If the box height cannot be read, 48 is
            // used in its place.
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            if (box != null) {
                Label help = new Label(widgetX(box, 0), widgetY(box, 0) + widgetHeight(box, 48) + 12,
                        dynamicTextHelp, dynamicTextHelpColor);
                labels.add(help);
                scrollableLabels.add(help);
            }
        }
        // 행 소유 정보를 비우고 각 목록의 행을 다시 묶는다.
        rowOwners.clear();
        bindCompleteRows("node", nodeRows);
        bindCompleteRows("route", routeRows);
        bindCompleteRows("choice", choiceRows);
        bindCompleteRows("condition", conditionRows);
        bindCompleteRows("action", actionRows);
        bindCompleteRows("file", importEntryCards);
        bindCompleteRows("select", selectEntryCards);
        completeForm.begin("dialogue:" + page + ":" + currentName());
        completeOverlay.begin("dialogue-overlay:" + fileFlyoutMode + ":" + selectFlyoutKey);
        // A rebuild always starts with the page scrolled back to the top.
        maxPageScroll = 0;
        pageScroll = 0;
        // Page 6 flows only inside the blueprint detail rect, inset by 8 on each side.
        if (page == 6) {
            if (blueprintDetailRect != null)
                completeForm.region(blueprintDetailRect.x + 8, blueprintDetailRect.y + 8,
                        blueprintDetailRect.width - 16, blueprintDetailRect.height - 16);
        } else {
            // Maps each page to its main list: 0 condition, 2 route, 3 choice and 4 action. No
            // list is ever stored under "", so other pages have no primary list.
            FlowList primary = completeLists.get(page == 2 ? "route"
                    : page == 3 ? "choice"
                    : page == 4 ? "action" : page == 0 ? "condition" : "");
            if (primary != null) {
                EditorOwnerFormFlow.Rect r = primary.source;
                int right = r.x() + r.width() + 10;
                // The detail column starts 42 above the list on page 0 and 16 above it elsewhere,
                // but never above the content body.
                int detailTop = Math.max(contentBodyTop(l), r.y() - (page == 0 ? 42 : 16));
                // The detail column sits 10 to the right of the list and stops 20 short of the
                // main panel's right edge. Both sizes have a floor of 24.
                completeForm.region(right, detailTop, Math.max(24, l.mainX + l.mainWidth - 20 - right),
                        Math.max(24, contentPanelBottom(l) - detailTop));
                completeForm.region(r.x(), r.y(), r.width(), r.height());
            }
            FlowList nodes = completeLists.get("node");
            if (nodes != null)
                completeForm.region(nodes.source.x(), nodes.source.y(), nodes.source.width(), nodes.source.height());
            // The sidebar region ends 60 above the node list, or fills height minus 120 when there
            // is no node list.
            completeForm.region(l.left + 12, l.top + 58, Math.max(24, l.sidebarWidth - 8),
                    Math.max(24, nodes == null ? l.height - 120 : nodes.source.y() - l.top - 60));
            completeForm.region(l.mainX + 8, contentBodyTop(l), l.mainWidth - 20,
                    Math.max(24, contentPanelBottom(l) - contentBodyTop(l)));
            completeForm.region(l.mainX + 8, l.top + 58, l.mainWidth - 20,
                    contentOriginTop(l) - l.top - 64);
            completeForm.region(l.mainX + 8, contentOriginTop(l) + 4, l.mainWidth - 20, 20);
        }
        // Only one modal region is used, in this order: file flyout, select flyout, delete
        // confirm, close confirm.
        BlueprintRect modal = fileFlyoutRect != null ? fileFlyoutRect
                : selectFlyoutRect != null ? selectFlyoutRect
                        : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect;
        if (modal != null)
            completeOverlay.region(modal.x + 8, modal.y + 6, modal.width - 16, modal.height - 12);
        for (FlowList list : completeLists.values()) {
            EditorOwnerFormFlow flow = list.overlay ? completeOverlay : completeForm;
            EditorOwnerFormFlow.Rect r = list.source;
            // list::move lets the flow's placement re-lay every row inside the list.
            flow.add(list, r.x(), r.y(), r.width(), r.height(), r.height(), "", false, list::move);
        }
        for (StyledButton style : styledButtons) {
            // Row-owned buttons are skipped here because their row positions them.
            if (rowOwners.containsKey(style))
                continue;
            EditorOwnerFormFlow flow = style.overlay ? completeOverlay : completeForm;
            // Buttons wider than 24 px that are not find buttons get a height measured from their
            // wrapped label. Others keep their fixed height.
            int h = !EditorControlStyle.isFind(style.label) && style.width > 24
                    ? EditorLabelUi.controlHeight(font, LorvifenGameEditorText.literal(style.label), style.width, 8)
                    : style.height;
            // The widget itself is the flow key when one exists, and the style object is used
            // otherwise.
            Object key = style.button == null ? style : style.button;
            flow.add(key, style.x, style.y, style.width, style.height, h, style.label, false, bounds -> {
                style.x = bounds.x();
                style.y = bounds.y();
                style.width = bounds.width();
                style.height = bounds.height();
                if (style.button != null)
                    EditorOwnerFormFlow.widget(style.button, bounds);
                syncCompleteHighlights();
            });
        }
        for (FieldStyle field : fieldStyles) {
            // An edit box counts as overlay only if it is listed in overlayBoxes.
            EditorOwnerFormFlow flow = overlayBoxes.contains(field.box) ? completeOverlay : completeForm;
            flow.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, bounds -> {
                field.x = bounds.x();
                field.y = bounds.y();
                field.width = bounds.width();
                field.height = bounds.height();
                EditorOwnerFormFlow.widget(field.box, bounds);
            });
        }
        // Multiline boxes always go in the main form, never the overlay.
        for (MultilineFieldStyle field : multilineFieldStyles) {
            completeForm.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false,
                    bounds -> {
                field.x = bounds.x();
                field.y = bounds.y();
                field.width = bounds.width();
                field.height = bounds.height();
                EditorOwnerFormFlow.widget(field.box, bounds);
                // Keeps the alignment buttons sitting just above the top-right corner of the node
                // text box.
                if (field.box == multilineBoxes.get("nodeText"))
                    textAlignment.relocate("nodeText",
                            bounds.x() + bounds.width() - EditorTextAlignmentControl.buttonWidth(),
                            bounds.y() - EditorTextAlignmentControl.buttonHeight());
            });
        }
        // 행에 속하지 않은 라벨은 본문 또는 겹침 흐름에 캡션으로 넣는다.
        for (Label label : labels)
            if (!rowOwners.containsKey(label))
                addCompleteCaption(completeForm, label, labels, l);
        for (Label label : overlayLabels)
            if (!rowOwners.containsKey(label))
                addCompleteCaption(completeOverlay, label, overlayLabels, l);
        for (BlueprintRect rule : sectionRules)
            completeForm.add(rule, rule.x, rule.y, rule.width, rule.height, rule.height, "", false, bounds -> {
                rule.x = bounds.x();
                rule.y = bounds.y();
                rule.width = bounds.width();
                rule.height = bounds.height();
            });
        if (dialogueSetCardRect != null) {
            BlueprintRect card = dialogueSetCardRect;
            // The card is as tall as the set name wrapped at the card width minus 24, plus 16. The
            // width has a floor of 1.
            completeForm.add(card, card.x, card.y, card.width, card.height,
                    EditorLabelUi.height(font, LorvifenGameEditorText.literal(currentSetName()), Math.max(1, card.width - 24))
                            + 16, currentSetName(), false, bounds -> {
                card.x = bounds.x();
                card.y = bounds.y();
                card.width = bounds.width();
                card.height = bounds.height();
            });
        }
        // 선택지 신호 색상 영역은 장식으로 흐름에 넣는다.
        if (choicePulsePaletteRect != null)
            addCompleteDecoration(choicePulsePaletteRect);
        if (choicePulseSwatchRect != null)
            addCompleteDecoration(choicePulseSwatchRect);
        // Both flows are finished only after every element has been added to them.
        completeForm.finish(font);
        completeOverlay.finish(font);
    }

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    private static final class Label {
        int x, y;
        String text;
        /**
         * The width of 1000 is only a placeholder. addCompleteCaption narrows it to the free space
         * on the label's row before the label is added to a flow.
         */
        int width = 1000, height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    /**
     * Layout record for each button made by addButton, so the button can be styled after creation.
     * The default height of 20 matches the fixed control height in addButton.
     */
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    private static final class FieldStyle {
        final EditBox box;
        int x, y, width, height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class ButtonHighlight {
        int x, y, width, height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    private static final class ImportEntryCard {
        final String name;
        final Path path;
        final boolean selected;
        int x;
        int y;
        int width;
        int height;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        /**
         * The bounds are inclusive on all four edges, so a point on the right or bottom border
         * still counts as a hit.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hitbox is a 16x16 square near the card's top-right corner, 6 px in from the
         * right and 5 px down from the top. For a card at x=0, width 200, it spans x 178..194.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Edges are inclusive, so a rect at x = 10 with width 24 accepts mouseX from 10 to 34.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Pairs a button with its full label and the number of characters to show; addStreamingButton
     * stores at least 4 here.
     */
    private static final class StreamButton {
        final Button button;

        final String text;

        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The callback writes the flow's relaid geometry back into the rect, so later hit tests see
     * the position the flow chose.
     */
    private void addCompleteDecoration(BlueprintRect rect) { completeForm.add(rect, rect.x, rect.y, rect.width, rect.height, rect.height, "", false, r -> { rect.x = r.x(); rect.y = r.y(); rect.width = r.width(); rect.height = r.height(); }); }
    private void addCompleteCaption(EditorOwnerFormFlow flow, Label label, List<Label> peers, Layout l) {
        // Sets the caption's right limit by region. Labels within 50 px of the top run to the
        // screen edge minus 12. Sidebar labels stop 4 px past the sidebar. Main-column labels stop
        // 20 px short of the column's right edge.
        int right = label.y < l.top + 50 ? l.left + l.width - 12 : label.x < l.mainX ? l.left + l.sidebarWidth + 4 : l.mainX + l.mainWidth - 20;
        // Page 6 is "Blueprint" in PAGES. Labels inside the detail panel are clamped to that panel
        // instead of the main column.
        if (page == 6 && blueprintDetailRect != null && label.x >= blueprintDetailRect.x) right = blueprintDetailRect.x + blueprintDetailRect.width - 12;
        // Overlay captions are clamped to whichever popup is open. The check order is file flyout,
        // select flyout, delete confirm, then close confirm.
        if (peers == overlayLabels) { BlueprintRect rect = fileFlyoutRect != null ? fileFlyoutRect : selectFlyoutRect != null ? selectFlyoutRect : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect; if (rect != null) right = rect.x + rect.width - 16; }
        // A caption stops 6 px before the next label on the same row (within 4 px vertically) to
        // its right. Labels owned by a FlowList are ignored because they scroll separately.
        for (Label other : peers) if (other != label && !rowOwners.containsKey(other) && Math.abs(other.y - label.y) <= 4 && other.x > label.x) right = Math.min(right, other.x - 6);
        // Buttons and fields count as on the same row within 10 px vertically, and only those in
        // the same layer (page or overlay) as the caption are checked.
        for (StyledButton b : styledButtons) if (!rowOwners.containsKey(b) && b.overlay == (peers == overlayLabels) && Math.abs(b.y - label.y) <= 10 && b.x > label.x) right = Math.min(right, b.x - 6);
        for (FieldStyle f : fieldStyles) if (overlayBoxes.contains(f.box) == (peers == overlayLabels) && Math.abs(f.y - label.y) <= 10 && f.x > label.x) right = Math.min(right, f.x - 6);
        // A caption is never narrower than 12 px. For example, a label at x=100 with a button at
        // x=180 gets right=174 and width 74.
        label.width = Math.max(12, right - label.x);
        // Caption height is always 10. The callback copies back the position and size the flow
        // assigned.
        flow.add(label, label.x, label.y, label.width, 10, 10, label.text, true, r -> { label.x = r.x(); label.y = r.y(); label.width = r.width(); label.height = r.height(); });
    }
    private EditorOwnerFormFlow activeCompleteForm() { return hasModalOverlay() ? completeOverlay : completeForm; }
    /**
     * A row owned by a FlowList accepts input only if three things hold: its list is in the active
     * layer, the point is inside the list's row viewport, and the active form allows the list
     * itself.
     */
    private boolean completeAllows(Object key, double x, double y) { FlowList list = rowOwners.get(key); if (list == null) return activeCompleteForm().allows(key, x, y); return list.overlay == hasModalOverlay() && list.rows.contains(x, y) && activeCompleteForm().allows(list, x, y); }
    /**
     * Returns how many scissor regions were pushed: 0 or 1 for a free widget, and 1 or 2 for a
     * list row, since the row viewport is always clipped. Pass this count to completeUnclip.
     */
    private int completeClip(GuiGraphicsExtractor g, Object key) { FlowList list = rowOwners.get(key); EditorOwnerFormFlow form = list == null ? (!overlayLabels.contains(key) && !overlayBoxes.contains(key) && !overlayButtons.contains(key) ? completeForm : completeOverlay) : (list.overlay ? completeOverlay : completeForm); boolean clipped = form.clip(g, list == null ? key : list); if (list != null) { list.rows.clip(g); return clipped ? 2 : 1; } return clipped ? 1 : 0; }
    /**
     * The flush draws buffered geometry while the scissor is still active. Disabling first would
     * let queued drawing escape the clip.
     */
    private void completeUnclip(GuiGraphicsExtractor g, int count) { while (count-- > 0) { g.nextStratum(); g.disableScissor(); } }
    /**
     * finally pops the scissor even if drawing throws, so later draws are not left clipped.
     */
    private void drawCompleteCaption(GuiGraphicsExtractor g, Label label) { int clipped = completeClip(g, label); try { EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(label.text), label.x, label.y, label.width, label.color, false); } finally { completeUnclip(g, clipped); } }
    /**
     * Wheel priority runs in this order: command preview (only while command input is focused),
     * multiline boxes (only without a modal overlay), label overflow, FlowLists in the active
     * layer, then the form's own scroll. The first handler that consumes the event wins. update()
     * resyncs a list after its rows move.
     */
    private boolean completeWheel(double x, double y, double delta) { if (commandPreviewRect != null && isCommandInputFocused() && commandPreviewRect.contains(x, y)) return completeCommandRows.wheel(x, y, delta); if (!hasModalOverlay()) for (MultiLineEditBox box : multilineBoxes.values()) if (completeAllows(box, x, y) && inside(x, y, widgetX(box, 0), widgetY(box, 0), widgetWidth(box, 1), widgetHeight(box, 1)) && invokeMouseScrolled(box, x, y, 0.0D, delta)) return true; if (completeLabels.wheelOverflow(x, y, delta)) return true; for (FlowList list : completeLists.values()) if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y) && list.rows.wheel(x, y, delta)) { list.update(); return true; } return activeCompleteForm().wheel(x, y, delta); }
    private boolean completeClick(double x, double y, int button) { if (completeLabels.clicked(x, y, button)) return true; for (FlowList list : completeLists.values()) if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y) && list.rows.click(x, y, button)) { list.update(); return true; } return activeCompleteForm().click(x, y, button); }
    /**
     * Unlike wheel and click, dragging is not filtered by layer or hit test, so every list is
     * offered the drag.
     */
    private boolean completeDrag(double x, double y, int button) { if (completeLabels.dragged(x, y, button) || completeCommandRows.mouseDragged(x, y, button)) return true; for (FlowList list : completeLists.values()) if (list.rows.drag(x, y, button)) { list.update(); return true; } return activeCompleteForm().drag(x, y, button); }
    /**
     * The non-short-circuit | makes every handler see the release even after one has consumed it,
     * so no drag state is left active.
     */
    private boolean completeRelease(int button) { boolean result = completeLabels.released(button) | completeForm.release(button) | completeOverlay.release(button) | completeCommandRows.mouseReleased(button); for (FlowList list : completeLists.values()) result |= list.rows.release(button); return result; }
    /**
     * Each list's scrollbar is drawn inside that list's clip in the flow for its layer. The flow
     * itself is drawn afterwards, over the bars.
     */
    private void drawCompleteBars(GuiGraphicsExtractor g, boolean overlay) { for (FlowList list : completeLists.values()) if (list.overlay == overlay) { boolean clip = (overlay ? completeOverlay : completeForm).clip(g, list); list.rows.drawBar(g); (overlay ? completeOverlay : completeForm).unclip(g, clip); } if (overlay) completeOverlay.draw(g); else completeForm.draw(g); }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SET_EXPORT_FILE = "dialogue_set.json";
    /**
     * The index into this array is the page number. Code that checks page == 6 depends on
     * "Blueprint" staying last.
     */
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    /**
     * These are the values offered for a route's "mode", which defaults to "and".
     */
    private static final String[] LOGIC_MODES = {"and", "or"};
    private static final String[] LINK_MODES = {"internal"};
    private static final String[] CONDITION_OPS = {"==", "!=", ">", ">=", "<", "<="};
    private static final String[] TAG_CONDITION_OPS = {"has", "not"};
    private static final String[] ITEM_CONDITION_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_CONDITION_OPS = {"completed", "started", "not_completed", "not_started"};
    /**
     * Option lists for the action select buttons. The default passed at each call site is the
     * first entry.
     */
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = {"add", "remove", "set"};
    /**
     * The values offered by the guiSource selector. The selector falls back to "default".
     */
    private static final String[] GUI_SOURCES = new String[]{"default", "custom"};
    /**
     * Option order for the FX type selector.
     */
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final String ROUTE_ADDON_JSON_KEY = "route.addonJson";
    private static final String ACTION_ADDON_JSON_KEY = "action.addonJson";
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    private static final long SAVE_REQUEST_ID_PENDING_ASSIGNMENT = -1L;

    /**
     * This matches a whole run of 8 to 16 hex digits. "1A2B3C4D" matches, but a run of 17 hex
     * digits does not, because \b finds no boundary inside it.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    /**
     * These static fields are shared by every instance of the screen, so the sound catalog
     * outlives a single open editor.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static long cachedSoundAssetIdsAt;
    private static boolean soundAssetCatalogReady;

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Buttons are tracked by identity, so two distinct widget instances are never merged even if
     * they compare equal.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    /**
     * Instances started by this screen, kept so stopSoundPreview can stop each one.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    /**
     * Empty means no dialogue GUI load is pending.
     */
    private String requestedDialogueGuiPath = "";
    private com.google.gson.JsonObject editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new java.util.LinkedHashSet<>();
    /**
     * Kinds whose list this screen has asked for while its copy was empty. An empty reply rebuilds
     * the open flyout, so asking again on each rebuild would never end.
     */
    private final Set<String> requestedListKinds = new java.util.LinkedHashSet<>();
    private FtbQuestEntry[] ftbQuestCache;
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect blueprintGraphRect;
    private Button dialogueSetPanelTargetButton;
    private final ApplyManager applyManager = new ApplyManager();
    private String lastPreviewSoundId = "";
    private int dynamicTextHelpX;
    private BlueprintRect textStyleRect;
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleHexRect;
    private BlueprintRect textStyleCopyRect;
    private BlueprintRect textStylePasteRect;
    private boolean draggingChoicePulsePalette;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    private EditBox textStyleHexBox;
    /**
     * Half-open selection range [start, end) in the node text. It is set only when the menu opens
     * with a non-empty selection.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Draft colour channels, each 0..255. They reset to white whenever the menu opens.
     */
    private int textStyleR = 0xFF;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    /**
     * Set by Clear and cancelled by any later draft edit. While set, Apply removes styling instead
     * of writing the draft.
     */
    private boolean textStyleClearPending;
    private boolean draggingNodeTextSelection;
    private boolean dialogueSetPasteTargetSelected;
    /**
     * Insertion order is kept, so the selection order stays stable for whatever iterates the
     * selection.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int nodeListOffset;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    /**
     * Insertion order is kept.
     */
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    /**
     * An empty name means no card is being dragged; checked with isBlank.
     */
    private String draggingBlueprintName = "";
    private double draggingBlueprintOffsetX;
    private double draggingBlueprintOffsetY;
    private boolean blueprintDragMoved;
    /**
     * An empty type means no list drag is active.
     */
    private String draggingListType = "";
    /**
     * Read only for condition rows, whose indexes repeat across owners.
     */
    private String draggingListOwner = "";
    /**
     * -1 means no list row is being dragged.
     */
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private double draggingListGrabOffsetX;
    private double draggingListGrabOffsetY;
    private int draggingListWidth;
    private int draggingListHeight;
    /**
     * Stays false until the pointer moves, so a plain click shows no insertion marker.
     */
    private boolean draggingListMoved;
    /**
     * Divided into card sizes during a drag, where it is floored at 0.05.
     */
    private double blueprintZoom = 1.0;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;
    private boolean forceClosing;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;
    /**
     * 0 means no save is pending. -1 means a save call is in progress and no id is known yet. A
     * positive value is the id to wait for.
     */
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;
    /**
     * Inputs and output of the last sound filter. A later call reuses soundFilterResult only while
     * all three inputs still match.
     */
    private String[] soundFilterSource;
    private String[] soundFilterResult;

    /**
     * Opens on the page remembered in EditorSessionMemory. All scroll offsets, indexes and flags
     * start at zero, empty or false.
     */
    DialogueEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0,
                false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

    /**
     * A null document starts empty. The page comes from session memory, and the "import" mode
     * opens the load flyout at once.
     */
    static DialogueEditorScreen openLoadDialogue(int entityId, DialogueDocument document) {
        return new DialogueEditorScreen(entityId,
                document == null ? DialogueDocument.empty() : document.copy(),
                EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0,
                false, false, "import", 0, "", "", 0, 0, 0, 0, "", "",
                0, false, false, false, "", false);
    }

    /**
     * The remembered JSON source is cleared so a later save is not tied to a previously loaded
     * file.
     */
    static DialogueEditorScreen openCreateDialogue(int entityId) {
        EditorSessionMemory.clearJsonSource();
        return new DialogueEditorScreen(entityId, newDialogueSetDocument(newDialogueSetId()), 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, "create", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

    /**
     * Builds a document with exactly one set. The registry, selected scope, active set and each
     * node's meta.setName all hold the same sanitised id.
     */
    private static DialogueDocument newDialogueSetDocument(String setId) {
        String cleanId = sanitizeSetName(setId);
        DialogueDocument document = DialogueDocument.empty();
        JsonObject root = document.root();
        JsonArray sets = new JsonArray();
        sets.add(cleanId);
        root.add("setRegistry", sets);
        root.addProperty("selectedSetScope", cleanId);
        root.addProperty("activeSet", cleanId);
        JsonObject nodes = document.nodes();
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            if (element != null && element.isJsonObject()) {
                DialogueDocument.object(element.getAsJsonObject(), "meta").addProperty("setName", cleanId);
            }
        }
        document.clamp();
        return document;
    }

    /**
     * The id has second resolution, e.g. "dialogue_YYYYMMDD_HHMMSS". Two creates within the same
     * second get the same id. Locale.ROOT keeps the digits ASCII whatever the default locale is.
     */
    private static String newDialogueSetId() {
        LocalDateTime now = LocalDateTime.now();
        return String.format(Locale.ROOT, "dialogue_%04d%02d%02d_%02d%02d%02d",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());
    }

    /**
     * Opens on Choices (page 3) with the choice editor on section 2. The node becomes current only
     * if it exists, and a negative choice index becomes 0.
     */
    static DialogueEditorScreen reopenChoiceFx(int entityId, DialogueDocument document, String nodeName, int choiceIndex) {
        DialogueDocument next = (document == null ? DialogueDocument.defaults() : document).copy();
        String node = nodeName == null ? "" : nodeName.trim();
        if (!node.isBlank() && next.nodes().has(node)) {
            next.root().addProperty("current", node);
        }
        DialogueEditorScreen screen = new DialogueEditorScreen(entityId, next, 3, 0, 0, 0, 0, Math.max(0, choiceIndex), 0, 0,
                false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
        // Set after construction because the constructor takes no section argument.
        screen.choiceEditorSection = 2;
        return screen;
    }

    /**
     * Arguments are positional and follow the field order. The static factories pass them by
     * position, so any insertion or reordering has to be applied to every call.
     */
    private DialogueEditorScreen(int entityId, DialogueDocument document, int page, int nodeListOffset, int nodeConditionIndex,
                                 int routeIndex, int routeConditionIndex, int choiceIndex, int choiceConditionIndex, int actionIndex,
                                 boolean setsCollapsed, boolean utilCollapsed, String fileFlyoutMode, int fileFlyoutScroll,
                                 String importSelectedPath, String selectFlyoutKey, int selectFlyoutScroll,
                                 int selectFlyoutX, int selectFlyoutY, int selectFlyoutWidth, String selectPendingValue,
                                 String selectFlyoutSearch, int pageScroll, boolean choicesFolded, boolean conditionsFolded,
                                 boolean actionsFolded, String savedSnapshot, boolean closeConfirmOpen) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker"));
        Minecraft minecraft = Minecraft.getInstance();
        DialogueNodeClipboard.bindWorld(minecraft == null ? null : minecraft.level);
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.draft = (document == null ? DialogueDocument.defaults() : document).copy();

        // 166 is the fallback width passed in when no stored preference is loaded.
        this.sidebarWidthPreference = DialogueEditorUiState.loadSidebarWidth(gameDirectory(), 166);

        // The zoom is stored in the document as an integer percent. 100 gives 1.0, 250 is clamped
        // to 1.60 and 40 to 0.60.
        this.blueprintZoom = clampDouble(DialogueDocument.intValue(this.draft.root(), "blueprintZoom", 100) / 100.0D, 0.60D, 1.60D);
        this.page = clamp(page, 0, PAGES.length - 1);
        this.nodeListOffset = Math.max(0, nodeListOffset);
        this.nodeConditionIndex = Math.max(0, nodeConditionIndex);
        this.routeIndex = Math.max(0, routeIndex);
        this.routeConditionIndex = Math.max(0, routeConditionIndex);
        this.choiceIndex = Math.max(0, choiceIndex);
        this.choiceConditionIndex = Math.max(0, choiceConditionIndex);
        this.actionIndex = Math.max(0, actionIndex);
        this.setsCollapsed = setsCollapsed;
        this.utilCollapsed = utilCollapsed;
        this.fileFlyoutMode = fileFlyoutMode == null ? "" : fileFlyoutMode;
        this.fileFlyoutScroll = Math.max(0, fileFlyoutScroll);
        this.importSelectedPath = importSelectedPath == null ? "" : importSelectedPath;
        this.selectFlyoutKey = selectFlyoutKey == null ? "" : selectFlyoutKey;
        this.selectFlyoutScroll = Math.max(0, selectFlyoutScroll);
        this.selectFlyoutX = selectFlyoutX;
        this.selectFlyoutY = selectFlyoutY;
        this.selectFlyoutWidth = Math.max(0, selectFlyoutWidth);
        this.selectPendingValue = selectPendingValue == null ? "" : selectPendingValue;
        this.selectFlyoutSearch = selectFlyoutSearch == null ? "" : selectFlyoutSearch;
        this.pageScroll = Math.max(0, pageScroll);
        this.choicesFolded = choicesFolded;
        this.conditionsFolded = conditionsFolded;
        this.actionsFolded = actionsFolded;
        // A blank snapshot means the screen starts clean, with the draft as loaded counted as
        // saved.
        this.savedSnapshot = savedSnapshot == null || savedSnapshot.isBlank() ? currentSnapshot() : savedSnapshot;
        // Undo starts from the current state, so the first undo cannot step back past the loaded
        // document.
        this.undoHistory.reset(this.currentSnapshot());
        this.closeConfirmOpen = closeConfirmOpen;
        EditorSessionMemory.rememberDialoguePage(this.page);
    }

    @Override
    protected void init() {
        this.completeLists.clear();
        this.rowOwners.clear();
        this.declaredRowLabels.clear();
        this.declaredRowControls.clear();
        try {
        // Restoring an undo snapshot rebuilds the screen. Recording it again would push the
        // restored state back onto the history.
        if (!restoringUndoSnapshot) {
            undoHistory.record(currentSnapshot());
        }
        // Order matters here. The draft is clamped and normalised to one set and one start node,
        // and the selection is pruned, before any widget reads from it.
        this.clearScreenWidgets();
        this.draft.clamp();
        this.requestEditorDefaultsIfNeeded();
        this.normalizeSingleSet();
        this.enforceSingleStart();
        this.pruneNodeSelection();
        // A hidden Actions page (4) falls back to Choices (3). Any other hidden page falls back to
        // Info (0).
        if (!pageVisible(page)) page = page == 4 ? 3 : 0;
        EditorSessionMemory.rememberDialoguePage(this.page);
        labels.clear();
        overlayLabels.clear();
        streamButtons.clear();
        styledButtons.clear();
        formStyles.clear();
        nodeListButtons.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        buttonHighlights.clear();
        overlayHighlights.clear();
        overlayButtons.clear();
        overlayBoxes.clear();
        importEntryCards.clear();
        selectEntryCards.clear();
        scrollableLabels.clear();
        scrollableButtons.clear();
        scrollableWidgets.clear();
        blueprintCards.clear();
        nodeRows.clear();
        routeRows.clear();
        choiceRows.clear();
        conditionRows.clear();
        actionRows.clear();
        sectionRules.clear();
        textStyleRect = null;
        textAlignment.reset();
textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        choicePulsePaletteRect = null;
        choicePulseSwatchRect = null;
draggingChoicePulsePalette = false;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
        textStyleHexBox = null;
        textStyleStart = -1;
        textStyleEnd = -1;
        textStyleClearPending = false;
        draggingNodeTextSelection = false;
        blueprintDetailRect = null;
        blueprintGraphRect = null;
        dialogueSetCardRect = null;
        dialogueSetPanelTargetButton = null;
        fileFlyoutRect = null;
        selectFlyoutRect = null;
        dynamicTextHelp = "";
        // The flyout search boxes are handed to completeSearchBoxes before boxes is cleared, so
        // their instances survive the rebuild.
        for (String key : List.of("fileFlyoutSearch", "selectSearch")) {
            EditBox existing = boxes.get(key);
            if (existing != null) {
                completeSearchBoxes.put(key, existing);
            }
        }
        boxes.clear();
        multilineBoxes.clear();
        commandCompletion.cancel();
        this.commandInputBox = null;
        this.commandPreviewSuggestions.clear();
        this.commandPreviewQuery = null;
        this.commandPreviewSelectedIndex = 0;
        this.commandPreviewRect = null;

        Layout layout = layout();
        buildTopbar(layout);
        // The Blueprint page (6) uses the full width with 20-pixel margins and no sidebar, utility
        // or section tabs.
        if (page == 6) {
            buildBlueprintPage(layout.left + 20, layout.top + 58, layout.width - 40);
            // While the delete confirmation is open, the file and select flyouts and the close
            // confirmation are not built.
            if (deleteConfirmOpen) {
                buildDeleteConfirmOverlay(layout);
            } else {
                buildFileFlyout(layout);
                buildSelectFlyout(layout);
                buildCloseConfirmOverlay(layout);
            }
            return;
        }

        buildSidebar(layout);
        buildUtility(layout);
        buildGlobalCompatibility(layout);
        buildSectionTabs(layout);
        // The title is added before the marks below are taken, so it stays fixed while the page
        // content scrolls.
        labels.add(new Label(layout.mainX + 12, contentOriginTop(layout) + 4, pageTitle(page), 0xFFFFFF));
        // Sizes are captured before buildPage so only the widgets it adds are copied into the
        // scrollable lists.
        int labelStart = labels.size();
        int buttonStart = styledButtons.size();
        int childStart = children().size();
        buildPage(layout);
        scrollableLabels.addAll(labels.subList(labelStart, labels.size()));
        scrollableButtons.addAll(styledButtons.subList(buttonStart, styledButtons.size()));
        List<? extends GuiEventListener> currentChildren = children();
        for (int i = childStart; i < currentChildren.size(); i++) scrollableWidgets.add(currentChildren.get(i));
        // The scroll limit is computed after the page content exists and before the overlays, so
        // overlays never count toward it.
        updatePageScrollLimit(layout);
        // Overlays are built last, after the scrollable ranges are taken, so they sit above page
        // widgets and do not scroll.
        if (deleteConfirmOpen) {
            buildDeleteConfirmOverlay(layout);
        } else {
            buildFileFlyout(layout);
            buildSelectFlyout(layout);
            buildCloseConfirmOverlay(layout);
        }
        } finally {
            // This runs from finally so the flow list is rebuilt even after the early return on
            // the Blueprint page or an exception in a build step.
            buildCompleteDialogueFlow();
        }
    }

    /**
     * Top bar buttons are spaced 26 pixels apart. Apply UI appears only for a non-negative entity
     * id and moves the help button right by 78.
     */
    private void buildTopbar(Layout layout) {
        int y = 16;
        EditorNavigationButtons.add(this, this::addButton, this::syncVisibleFields);
        // Field contents are written into the draft before leaving, so unsynced typing is carried
        // to the next screen.
        addButton(68, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), b -> { syncVisibleFields(); EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, draft)); });
        addButton(94, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), b -> EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openCreateDialogue(entityId)));
        addButton(120, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), b -> {
            syncVisibleFields();
            // The list request goes out before the rebuild, so the import flyout opens while the
            // server answer is pending.
            jsonPipeline.requestList("dialogue_set");
            fileFlyoutMode = "import"; fileFlyoutScroll = 0; importSelectedPath = "";
            selectFlyoutKey = ""; selectFlyoutSearch = "";
            reopen(page);
        });
        // A protected dialogue gets a disabled Save, so only Save As can write it.
        if (currentDialogueSaveProtected()) addDisabledButton(146, y, 20, "Save");
        else addButton(146, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), b -> quickSave());
        addButton(172, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), b -> {
            syncVisibleFields();
            fileFlyoutMode = "export"; fileFlyoutScroll = 0; importSelectedPath = "";
            selectFlyoutKey = ""; reopen(page);
        });
        addButton(198, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), b -> resetDialogueDraft());
        int rightX = 228;
        if (entityId >= 0) {
            addButton(rightX, y, 70, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.apply_ui", "Apply UI"), b -> requestApplyUi());
            rightX += 78;
        }
        addButton(rightX, y, 20, "?", b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    private void resetDialogueDraft() {
        syncVisibleFields();
        JsonObject root = draft.root();
        JsonObject defaults = DialogueDocument.defaults().root();

        // Resets the draft in place, keeping the existing root object.
        for (String key : new ArrayList<>(root.keySet())) root.remove(key);
        // Defaults are deep-copied so the draft never shares JSON elements with the defaults
        // document.
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            root.add(entry.getKey(), entry.getValue() == null ? JsonNull.INSTANCE : entry.getValue().deepCopy());
        }

        // All navigation, flyout and fold state goes back to its initial values so no index points
        // past the reset draft.
        page = 0;
        nodeListOffset = 0;
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        pageScroll = 0;
        choicesFolded = false;
        conditionsFolded = false;
        actionsFolded = false;
        closeConfirmOpen = false;
        showStatus("Dialogue draft reset to defaults.");
        reopen(0);
    }

    @Override
    public void onClose() {
        // Without forceClosing the close is routed through requestClose, and the editor release
        // below is skipped.
        if (!forceClosing) { requestClose(); return; }
        commandCompletion.cancel();
        // The editor is released only on a forced close.
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    /**
     * removed() also runs when this screen is replaced by another one. Dropdowns and pending
     * completions are closed there, not only in onClose.
     */
    @Override public void removed() {
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.removed();
    }

    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Hit area of one visible node-list row. A null name is stored as "", so selection sets never
     * hold null.
     */
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Edges are inclusive, so a point on the border between two touching rows matches both.
         * Callers take the first match in list order.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private void buildSidebar(Layout l) {
        int x = l.left + 16;
        int y = l.top + 58;
        // Width never drops below 20, even when the sidebar is narrower than its 16-pixel inset.
        int w = Math.max(20, l.sidebarWidth - 16);
        // When collapsed, only the expand button and the "S" marker are built. The node list, the
        // clipboard controls and the panel paste target are all skipped.
        if (setsCollapsed) {
            addButton(x, y - 6, Math.max(20, w), ">", b -> {
                // Field values are synced before the rebuild so visible input is carried into the
                // reopened screen.
                syncVisibleFields();
                setsCollapsed = false;
                reopen(page);
            });
            labels.add(new Label(x + 6, y + 24, "S", 0x8DB7FF));
            return;
        }
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.dialogue_sets_ca1720"), 0x8DB7FF));
        addButton(x + w - 28, y - 6, 28, "<", b -> {
            syncVisibleFields();
            setsCollapsed = true;
            reopen(page);
        });
        y += 24;
        dialogueSetCardRect = new BlueprintRect(x, y, w, 24);
        y += 30;
        // Two buttons share the row with a 6-pixel gap. With w = 200, half is 97 and the second
        // button starts at x + 103.
        int half = (w - 6) / 2;
        addButton(x, y, half, LorvifenGameEditorText.translate("lorvifen.editor.ui.general_d26b46"), b -> {
            syncVisibleFields();
            addNode("general");
            reopen(0);
        });
        addButton(x + half + 6, y, half, LorvifenGameEditorText.translate("lorvifen.editor.ui.start_0b83cc"), b -> {
            syncVisibleFields();
            selectOrCreateStart();
            reopen(0);
        });
        y += 24;
        if (!nodeNames().isEmpty()) {
            addButton(x, y, half, tr("copy_nodes", "Copy"), b -> copySelectedNodes());
        } else {
            addDisabledButton(x, y, half, tr("copy_nodes", "Copy"));
        }
        // Paste is enabled only after the sets panel was picked as target and the clipboard holds
        // nodes.
        if (dialogueSetPasteTargetSelected && !DialogueNodeClipboard.isEmpty()) {
            addButton(x + half + 6, y, half, tr("paste_nodes", "Paste"), b -> pasteCopiedNodes());
        } else {
            addDisabledButton(x + half + 6, y, half, tr("paste_nodes", "Paste"));
        }
        y += 24;
        String clipboardText = DialogueNodeClipboard.isEmpty()
                ? tr("clipboard_status_empty", "Clipboard: empty")
                : tr("clipboard_status", "Clipboard:") + " " + DialogueNodeClipboard.size();
        labels.add(new Label(x, y + 1, clipboardText, DialogueNodeClipboard.isEmpty() ? 0xAEB7C5 : 0xA7FF70));
        y += 15;

        // With no nodes this is false, so the button offers Select All.
        boolean allSelected = !nodeNames().isEmpty() && selectedNodeNames.containsAll(nodeNames());
        addButton(x, y, half, allSelected
                        ? tr("clear_selection", "Clear")
                        : tr("select_all", "Select All"),
                b -> {
                    // allSelected is the value from build time. The screen is rebuilt after
                    // selection changes, so this label and action stay consistent.
                    if (allSelected) {
                        clearNodeSelection();
                    } else {
                        selectAllNodes();
                    }
                });
        addButton(x + half + 6, y, half,
                tr("delete_current", LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe")), b -> {
            syncVisibleFields();
            deleteCurrentNode();
            reopen(0);
        });
        y += 30;

        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.nodes_72b0d9"), 0x8DB7FF));
        int listY = y + 15;
        int listBottom = contentPanelBottom(l);
        int rowHeight = 24;
        List<String> nodeNames = nodeNames();
        // The offset is reset to 0 on every build. The loop bound of nodeNames.size() keeps
        // get(nodeListOffset + i) in range only while this holds.
        nodeListOffset = 0;
        rowViewport("node", x, listY, w, Math.max(rowHeight, listBottom - listY), false);
        String current = currentName();
        for (int i = 0; i < nodeNames.size(); i++) {
            // Record the list sizes before the row adds anything, so the later subList holds only
            // what this row created.
            int firstDeclaredLabel = labels.size();
            int firstDeclaredControl = styledButtons.size();
            String nodeName = nodeNames.get(nodeListOffset + i);
            JsonObject node = nodeByName(nodeName);
            boolean selected = nodeName.equals(current);
            boolean checked = selectedNodeNames.contains(nodeName);
            // Two-character prefix. '>' marks the current node and '+' marks a checked node, so
            // current and checked gives ">+", checked only gives "+ ", neither gives "  ".
            String selectionMark = selected && checked ? ">+" : selected ? "> " : checked ? "+ " : "  ";
            String type = nodeTypeLabel(node);
            String text = selectionMark + nodeName;
            // Rows are 24 apart, with i = 2 at listY + 48. The hit area is 22 tall, leaving a
            // 2-pixel gap between rows.
            int rowY = listY + i * rowHeight;
            nodeRows.add(new NodeRow(x, rowY, w, rowHeight - 2, nodeListOffset + i, nodeName, selected));
            addNodeListButton(x, rowY, w, nodeName + "  /  " + type, selected, b -> {
                syncVisibleFields();
                draft.root().addProperty("current", nodeName);
                resetNestedSelection();
                reopen(page);
            });
            if (selected) {
                // The highlight is 20 tall, matching the row button rather than the 22-pixel hit
                // area.
                buttonHighlights.add(new ButtonHighlight(x, rowY, w, 20, 0xFF9DC5FF));
            }
            // Remember which labels and controls were created for this row.
            NodeRow completedRow = nodeRows.get(nodeRows.size() - 1);
            // List.copyOf takes a snapshot. A subList view would stop being valid once more labels
            // are added to the backing list.
            declaredRowLabels.put(completedRow, List.copyOf(labels.subList(firstDeclaredLabel, labels.size())));
            declaredRowControls.put(completedRow, List.copyOf(styledButtons.subList(firstDeclaredControl, styledButtons.size())));
        }
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // The panel-wide target is added after every row button, so the buttons sit earlier in the
        // widget list and get clicks first. The panel only receives presses that land outside
        // them.
        dialogueSetPanelTargetButton = (Button) addRenderableWidget(new SilentButton(
                panel.x,
                panel.y,
                panel.width,
                panel.height,
                b -> selectDialogueSetPanelPasteTarget()
        ));
    }

    /**
     * Button with no default look that plays the editor's own click sound instead of the default
     * one.
     */
    private static final class SilentButton extends InvisibleButton {
        private final int silentX;

        private final int silentY;

        private final int silentWidth;

        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            silentX = x;
            silentY = y;
            silentWidth = width;
            silentHeight = height;
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(DialogueEditorScreen.widgetX(this, silentX), DialogueEditorScreen.widgetY(this, silentY), DialogueEditorScreen.widgetWidth(this, silentWidth), DialogueEditorScreen.widgetHeight(this, silentHeight));
        }
    }

    private void buildUtility(Layout l) {
        int x = l.mainX + 12;
        int y = l.top + 58;
        int right = l.mainX + l.mainWidth - 12;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.set_folder_tools_1c1a1b"), 0x8DB7FF));
        int fy = y + 10;
        int buttonW = Math.min(620, Math.max(220, right - x - 10));
        // -1 is 0xFFFFFFFF, every colour and alpha bit set.
        labels.add(new Label(x + 6, fy + 6, defaultSetFolder(), -1));
    }

    private void buildFileFlyout(Layout l) {
        // fileFlyoutMode must never be null; closing resets it to "". A blank mode means no
        // flyout.
        if (fileFlyoutMode.isBlank()) return;
        // Export and create share the Save-As layout. Import, guiSearch and any other mode
        // continue below.
        if ("export".equals(fileFlyoutMode) || "create".equals(fileFlyoutMode)) {
            buildExportFlyout(l);
            return;
        }
        boolean active = "import".equals(fileFlyoutMode);
        boolean guiSearch = "guiSearch".equals(fileFlyoutMode);
        boolean searchFlyout = active || guiSearch;
        // A missing or blank search becomes "" before trimming, so filtering always gets a
        // non-null string.
        String searchInput = searchFlyout ? firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch),
                "").trim() : "";
        List<ImportEntry> entries = active
                ? filteredImportEntries(importEntries(), searchInput)
                : guiSearch ? filteredImportEntries(guiSearchEntries(), searchInput) : List.of();
        // sharedLoad is null outside the two search modes. Every use below is guarded by
        // searchFlyout.
        EditorFlyoutUi.LoadLayout sharedLoad = searchFlyout
                ? EditorJsonViewer.layout(editorWidth(), editorHeight()) : null;
        int searchVisibleRows = searchFlyout ? EditorJsonViewer.visibleRows(sharedLoad) : 0;
        // The plain flyout is a third of mainWidth clamped to 300..420. With mainWidth 900 it is
        // 300, and with 1500 it is 420.
        int w = searchFlyout ? sharedLoad.width() : Math.min(420, Math.max(300, l.mainWidth / 3));
        int h = searchFlyout ? sharedLoad.height() : 112;
        int x = searchFlyout ? sharedLoad.x() : l.mainX + l.mainWidth - w - 12;
        int y = searchFlyout ? sharedLoad.y() : l.top + 112;
        fileFlyoutRect = new BlueprintRect(x, y, w, h);
        boolean creating = "create".equals(fileFlyoutMode);
        String title = active ? LorvifenGameEditorText.translate("lorvifen.editor.labels.load_dialogue_set_9e2feb")
                : guiSearch ? LorvifenGameEditorText.translate("lorvifen.editor.labels.search_gui_json_3099e1")
                : creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_dialogue_set_e65b65")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_dialogue_set_as_6ddb6c");
        String action = active ? LorvifenGameEditorText.translate("lorvifen.editor.labels.load_ddcb77")
                : guiSearch ? LorvifenGameEditorText.translate("lorvifen.editor.labels.use_1d4d43")
                : creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_6e157c")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_as_ae3a12");
        overlayLabels.add(new Label(
                searchFlyout ? sharedLoad.titleX() : x + 18,
                searchFlyout ? sharedLoad.titleY() : y + 14,
                title,
                searchFlyout ? 0xFFA7FF70 : 0xFFFFFF
        ));
        if (searchFlyout) {
            overlayLabels.add(new Label(
                    sharedLoad.extensionX(),
                    sharedLoad.extensionY() + 5,
                    guiSearch ? "Available GUI files" : "Available sets",
                    0xFFA7FF70
            ));
            EditBox searchBox = addOverlayBox(
                    "fileFlyoutSearch",
                    sharedLoad.searchX(),
                    sharedLoad.searchY(),
                    sharedLoad.searchWidth(),
                    searchInput,
                    96
            );
            searchBox.setHint(Component.literal(
                    LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
            // Keep the search text so the next rebuild shows the same filter.
            selectFlyoutSearch = searchInput;
        }
        if (searchFlyout) {
            int listY = sharedLoad.listY();
            // Scroll restarts at 0 on every build, so the clamp below always yields 0.
            fileFlyoutScroll = 0;
            rowViewport("file", sharedLoad.listX(), listY,
                    sharedLoad.listWidth(), sharedLoad.listHeight(), true);
            // With 10 entries and 6 visible rows, maxScroll is 4. It is never negative when fewer
            // entries than rows exist.
            int maxScroll = Math.max(0, entries.size() - searchVisibleRows);
            fileFlyoutScroll = clamp(fileFlyoutScroll, 0, maxScroll);
            if (entries.isEmpty()) {
                overlayLabels.add(new Label(
                        sharedLoad.listX() + 4,
                        listY + 4,
                        guiSearch
                                ? LorvifenGameEditorText.translate("lorvifen.editor.labels.no_gui_json_files_found_7dd6c4")
                                : LorvifenGameEditorText.translate("lorvifen.editor.labels.no_saved_set_folders_517b8f"),
                        0xAEB7C5
                ));
            } else {
                // importSelectedPath must be non-null; it is cleared to "". With nothing chosen,
                // the first entry is preselected so the primary action has a path.
                if (importSelectedPath.isBlank()) {
                    importSelectedPath = entries.get(0).path.toString();
                }
                // The second condition keeps entryIndex inside the list whenever the scroll is
                // above 0.
                for (int i = 0; i < entries.size() && fileFlyoutScroll + i < entries.size(); i++) {
                    int firstDeclaredLabel = overlayLabels.size();
                    int firstDeclaredControl = styledButtons.size();
                    int entryIndex = fileFlyoutScroll + i;
                    ImportEntry entry = entries.get(entryIndex);
                    EditorJsonViewer.RowRect row = EditorJsonViewer.row(sharedLoad, i);
                    boolean selected = entry.path.toString().equals(importSelectedPath);
                    importEntryCards.add(new ImportEntryCard(
                            row.x(),
                            row.y(),
                            row.width(),
                            row.height(),
                            entry.name,
                            entry.path,
                            selected
                    ));
                    ImportEntryCard completedCard = importEntryCards.get(importEntryCards.size() - 1);
                    declaredRowLabels.put(
                            completedCard,
                            List.copyOf(overlayLabels.subList(firstDeclaredLabel, overlayLabels.size())));
                    declaredRowControls.put(
                            completedCard,
                            List.copyOf(styledButtons.subList(firstDeclaredControl, styledButtons.size())));
                }
            }
        } else {
            overlayLabels.add(new Label(x + 18, y + 56, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.folder")));
            overlayLabels.add(new Label(x + 78, y + 56, defaultSetFolder(), -1));
        }

        if (active) {
            addOverlayButton(
                    sharedLoad.destructiveX(),
                    sharedLoad.footerY(),
                    sharedLoad.destructiveWidth(),
                    LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe"),
                    b -> {
                        syncVisibleFields();
                        // Falls back to the current set name when no entry is selected. init()
                        // rebuilds with the flyout still open, because the mode is not cleared.
                        promptDeleteDialogueSet(firstNonBlank(importSelectedPath, currentSetName()));
                        init();
                    }
            );
        }

        addOverlayButton(
                searchFlyout ? sharedLoad.primaryX() : x + w - 206,
                searchFlyout ? sharedLoad.footerY() : y + h - 30,
                searchFlyout ? sharedLoad.primaryWidth() : 92,
                action,
                b -> {
                    syncVisibleFields();
                    // Load falls back to the current set name. GUI search passes
                    // importSelectedPath as it is, which may be blank.
                    String pathText = firstNonBlank(importSelectedPath, currentSetName());
                    if (active) {
                        jsonPipeline.requestLoad("dialogue_set", pathText);
                    } else if (guiSearch) {
                        // The search text is read from the field before the flyout closes, since
                        // selectFlyoutSearch is kept after closing.
                        selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
                        applyGuiSearch(importSelectedPath);
                    } else {
                        // Modes other than import and guiSearch that reach this flyout save to the
                        // default set folder.
                        exportDraft(defaultSetFolder());
                    }
                    // Flyout state is cleared after the action. The search text is left untouched.
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    init();
                }
        );
        addOverlayButton(
                searchFlyout ? sharedLoad.cancelX() : x + w - 106,
                searchFlyout ? sharedLoad.footerY() : y + h - 30,
                searchFlyout ? sharedLoad.cancelWidth() : 88,
                LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"),
                b -> {
                    // Cancel does not sync fields and clears the search, so unsaved input in the
                    // flyout is dropped.
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    selectFlyoutSearch = "";
                    reopen(page);
                }
        );
    }

    private void buildExportFlyout(Layout l) {
        boolean creating = "create".equals(fileFlyoutMode);
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        fileFlyoutRect = new BlueprintRect(saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        overlayLabels.add(new Label(
                saveAs.titleX(),
                saveAs.titleY(),
                creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_dialogue_set_e65b65")
                        : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_dialogue_set_as_6ddb6c"),
                0xFFFFFF
        ));
        overlayLabels.add(new Label(
                saveAs.nameLabelX(),
                saveAs.nameLabelY(),
                creating ? "Dialogue Set ID" : "Save As ID"
        ));
        addOverlayBox(
                "setName",
                saveAs.nameX(),
                saveAs.nameY(),
                saveAs.nameWidth(),
                currentSetName(),
                96
        );
        overlayLabels.add(new Label(
                saveAs.pathLabelX(),
                saveAs.pathLabelY(),
                LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path")
        ));
        // The path preview is computed when the flyout is built. It changes only when the screen
        // is rebuilt.
        overlayLabels.add(new Label(
                saveAs.pathX(),
                saveAs.pathY(),
                LorvifenEditorPaths.display(
                        "dialogue_sets/" + setFolderName(fieldOr("setName", currentSetName()))
                ),
                0xA7FF70
        ));
        addOverlayButton(
                saveAs.primaryX(),
                saveAs.footerY(),
                saveAs.primaryWidth(),
                creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_6e157c")
                        : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_as_ae3a12"),
                b -> {
                    syncVisibleFields();
                    // Saves under the typed ID, or under the current set name when the field is
                    // missing.
                    exportDraft(fieldOr("setName", currentSetName()));
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    reopen(page);
                }
        );
        addOverlayButton(
                saveAs.cancelX(),
                saveAs.footerY(),
                saveAs.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"),
                b -> {
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    reopen(page);
                }
        );
    }
    private static final String GLOBAL_COMPAT_FTB = "ftb";
    private static final String GLOBAL_COMPAT_SHOP_SCRIPT = "shopScript";
    private static final String GLOBAL_COMPAT_GECKOLIB = "geckolib";

    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a null or blank display falls back to the value, so a
            // card always has text to draw.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive, so a point on the right or bottom border still hits.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Does nothing while the key is blank. The key must be non-null. At most six rows are visible:
     * with 10 values, maxScroll is 4 and the page indicator reads "1/5".
     */
    private void buildSelectFlyout(Layout l) {
        if (selectFlyoutKey.isBlank()) return;
        String[] allValues = selectValues(selectFlyoutKey);
        boolean soundPicker = isSoundSelectKey(selectFlyoutKey);
        String[] values = (soundPicker && soundNamespaceListOpen)
                ? soundNamespaces(allValues).toArray(new String[0])
                : filteredSelectValues(allValues);
        boolean itemPicker = isItemSelectKey(selectFlyoutKey);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        int visible = Math.min(SELECT_VISIBLE_ROWS, values.length);
        int maxScroll = Math.max(0, values.length - visible);
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        // The width is the larger of the remembered flyout width and a share of the main area,
        // then bounded. Normal keys get a quarter, kept within 220..380. Wide keys get a third,
        // kept within 330..540.
        int width = isWideSelectKey(selectFlyoutKey)
                ? Math.min(540, Math.max(330, Math.max(selectFlyoutWidth, l.mainWidth / 3)))
                : Math.min(380, Math.max(220, Math.max(selectFlyoutWidth, l.mainWidth / 4)));
        if (soundPicker) width = Math.min(580, Math.max(460, Math.max(selectFlyoutWidth, l.mainWidth / 3)));
        if (ftbPicker) {
            // The FTB picker aims for 560..900, then is capped to the screen width minus 16. With
            // mainWidth 1000 and screen width 700 it gets 684.
            int idealWidth = Math.max(560, Math.min(900, Math.max(selectFlyoutWidth * 3 / 2, l.mainWidth * 3 / 4)));
            width = Math.min(idealWidth, Math.max(220, l.width - 16));
        }
        int rowH = selectFlyoutRowHeight(selectFlyoutKey);
        // At least one row is reserved, so an empty list still has room for its "No matches" line.
        int rowCount = Math.max(1, visible);
        // Six rows at 24 px give 248. The sound picker adds 68 for its volume and pitch row,
        // giving 316.
        int height = 104 + rowCount * rowH + (soundPicker ? 68 : 0);
        // A stored position of zero or less means "use the default". Either way the flyout is kept
        // 8 px inside the sides, and between top+50 and 34 px above the bottom.
        int x = clamp(selectFlyoutX <= 0 ? l.mainX + 12 : selectFlyoutX, l.left + 8, l.left + l.width - width - 8);
        int y = clamp(selectFlyoutY <= 0 ? l.top + 120 : selectFlyoutY, l.top + 50, l.top + l.height - height - 34);
        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        overlayLabels.add(new Label(x + 10, y + 8, selectTitle(selectFlyoutKey), 11009904));
        String current = currentSelectValue(selectFlyoutKey);
        // The sound picker marks the pending choice as active. Other pickers mark the stored
        // current value.
        String pending = firstNonBlank(selectPendingValue, current);
        overlayLabels.add(new Label(x + 10, y + 22, "Current: " + displaySelectValue(selectFlyoutKey, current), 9287679));
        overlayLabels.add(new Label(x + 10, y + 43, LorvifenGameEditorText.translate("lorvifen.editor.select.search"), 14212584));
        int searchWidth = soundPicker ? Math.min(340, Math.max(180, width - 224)) : width - 84;
        addOverlayBox("selectSearch", x + 70, y + 38, searchWidth, selectFlyoutSearch, 96);
        if (soundPicker) {
            int filterX = x + 78 + searchWidth;
            int filterW = Math.max(82, width - (filterX - x) - 18);
            addOverlayButton(filterX, y + 38, filterW, soundNamespaceListOpen
                    ? tr("sound_filter.sounds", "Sounds")
                    : tr("sound_filter.mods", "Mods") + ": " + soundNamespaceFilterLabel(allValues), button -> {
                // The search text is read back before reopen rebuilds the fields. Search and
                // scroll are reset because the list switches between sound ids and namespaces.
                syncSelectSearchField();
                soundNamespaceListOpen = !soundNamespaceListOpen;
                selectFlyoutSearch = "";
                selectFlyoutScroll = 0;
                reopen(page);
            });
        }
        if (maxScroll > 0) {
            overlayLabels.add(new Label(x + width - 82, y + 22, (selectFlyoutScroll + 1) + "/" + (maxScroll + 1), 14212584));
        }
        if (soundPicker && soundNamespaceListOpen) {
            overlayLabels.add(new Label(x + 40, y + 83, tr("sound_filter.all_mods", "All sound mods"), 14212584));
            addSilentOverlayButton(x + 10, y + 78, 24, "", button -> {
                syncSelectSearchField();
                toggleAllSoundNamespaces(allValues);
                reopen(page);
            });
            // This styles the most recently added button, so it must stay directly after the add
            // call.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, allSoundNamespacesSelected(allValues)));
        } else if (soundPicker) {
            overlayLabels.add(new Label(x + 10, y + 63, "Selected: " + pending, 14212584));
            overlayLabels.add(new Label(x + 10, y + 84, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume"), 14212584));
            overlayLabels.add(new Label(x + 154, y + 84, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch"), 14212584));
            // A blank in-flyout volume or pitch falls back to the value stored for this key.
            addOverlayBox("selectSoundVolume", x + 78, y + 79, 54, firstNonBlank(selectSoundVolume, soundVolumeForSelect(selectFlyoutKey)), 16);
            addOverlayBox("selectSoundPitch", x + 214, y + 79, 54, firstNonBlank(selectSoundPitch, soundPitchForSelect(selectFlyoutKey)), 16);
            addSilentOverlayButton(x + 280, y + 78, 24, "▶", button -> {
                // Typed search, volume and pitch are synced first, so the preview uses what is on
                // screen.
                syncSelectSearchField();
                syncSelectSoundFields();
                playSelectSoundPreview(firstNonBlank(selectPendingValue, currentSelectValue(selectFlyoutKey)));
            });
            addSilentOverlayButton(x + 310, y + 78, 24, "■", button -> stopSoundPreview());
        }
        // Sound rows start lower to clear the volume and pitch row.
        int rowY = y + (soundPicker ? 108 : 66);
        // The key is captured so the Apply handler still has it after it clears selectFlyoutKey.
        String key = selectFlyoutKey;
        rowViewport("select", x + 16, rowY, width - 32, Math.max(24, rowCount * rowH), true);
        if (values.length == 0) {
            overlayLabels.add(new Label(x + 16, rowY + 8, allValues.length == 0 ? "No values available." : "No matches.", 11450309));
        } else {
            for (int i = 0; i < values.length; i++) {
                // Sizes are taken before this row adds anything, so only its own labels and
                // buttons are sliced out below. copyOf snapshots them, because both lists keep
                // growing.
                int completeLabelStart = overlayLabels.size();
                int completeButtonStart = styledButtons.size();
                int index = selectFlyoutScroll + i;
                String value = values[index];
                boolean active = soundPicker && soundNamespaceListOpen
                        ? selectedSoundNamespaces.contains(value)
                        : value.equals(soundPicker ? pending : current);
                String display = displaySelectValue(key, value);
                int by = rowY + i * rowH;
                selectEntryCards.add(new SelectEntryCard(x + 16, by, width - 32, rowH - 4, value, display, active));
                int labelX = x + (itemPicker ? 50 : 26);
                if (ftbPicker) {
                    int idX = x + width - 176;
                    overlayLabels.add(new Label(labelX, by + 6, (active ? "> " : "") + display,
                            active ? -5767312 : DrmUiTextColors.primary()));
                    overlayLabels.add(new Label(idX, by + 6, "ID: " + cleanFtbQuestId(value),
                            active ? -7489537 : DrmUiTextColors.secondary()));
                } else {
                    overlayLabels.add(new Label(labelX, by + (itemPicker ? 6 : 6),
                            (soundPicker && soundNamespaceListOpen ? "" : (active ? "> " : "")) + display,
                            active ? -5767312 : DrmUiTextColors.primary()));
                }
                if (itemPicker) {
                    overlayLabels.add(new Label(labelX, by + 19, LorvifenGameEditorText.translate("lorvifen.editor.ui.item_asset_8e86f1"), active ? -7489537 : DrmUiTextColors.secondary()));
                }
                // The card object itself is the identity key for its row's labels and controls.
                Object completeRow = selectEntryCards.get(selectEntryCards.size() - 1);
                declaredRowLabels.put(completeRow, List.copyOf(overlayLabels.subList(completeLabelStart, overlayLabels.size())));
                declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
            }
        }
        if (soundPicker) {
            addOverlayButton(x + width - 148, y + height - 26, 64, "Apply", button -> {
                // Apply syncs the fields, stores pending (or current, if nothing is pending), then
                // the sound fields, and then clears all flyout state.
                syncSelectSearchField();
                syncSelectSoundFields();
                applyManager.applySelectValue(key, firstNonBlank(selectPendingValue, currentSelectValue(key)));
                applySelectSoundFields(key);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
                reopen(page);
            });
        }
        addOverlayButton(x + width - 76, y + height - 26, 66, soundPicker
                ? tr("cancel", LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"))
                : tr("close", "Close"), button -> {
            // Close or Cancel drops the pending choice without applying it.
            selectFlyoutKey = "";
            selectFlyoutScroll = 0;
            selectPendingValue = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
    }

    private void buildCloseConfirmOverlay(Layout l) {
        // The rects are cleared on every build, so hit tests see no dialog once it is closed.
        closeConfirmRect = null;
        closeDiscardRect = null;
        closeCancelRect = null;
        if (!closeConfirmOpen) return;
        // The dialog is centred, and its width is half the main area kept within 320..420. Both
        // buttons are anchored to the right edge.
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        closeConfirmRect = new BlueprintRect(x, y, width, height);
        closeDiscardRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        closeCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.close.title"), -5767312));
        overlayLabels.add(new Label(x + 18, y + 44,
                LorvifenGameEditorText.translate("lorvifen.editor.ui.current_dialogue_has_unsaved_changes_ed7a71"), DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62, returnToApplyUiPending
                ? "Discard changes and return to Apply UI?"
                : "Discard changes and close?", DrmUiTextColors.secondary()));
    }

    private void buildDeleteConfirmOverlay(Layout l) {
        // Cleared on every build, for the same reason as the close-confirm rects.
        deleteConfirmRect = null;
        deleteConfirmYesRect = null;
        deleteConfirmCancelRect = null;
        if (!deleteConfirmOpen) return;
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        deleteConfirmRect = new BlueprintRect(x, y, width, height);
        deleteConfirmYesRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        deleteConfirmCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16, LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_json_dfc79c"), -20368));
        overlayLabels.add(new Label(x + 18, y + 44, deleteConfirmTarget, DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62, LorvifenGameEditorText.translate("lorvifen.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), DrmUiTextColors.secondary()));
    }

    private void buildGlobalCompatibility(Layout l) {
        int x = l.mainX + 12;
        int y = compatibilityTop(l);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.global_compatibility_72fa09"), 16777215));
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        // Runs before the buttons are drawn, so the flags of unloaded mods show as off and are
        // stored as false.
        syncUnavailableCompatibility(globals);
        int buttonY = compatibilityButtonsTop(l);
        int buttonX = x;
        buttonX = addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_FTB, "FTB");
        buttonX = addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_GECKOLIB, "GeckoLib");
        addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_SHOP_SCRIPT, "NPC Shop");
    }

    private int addGlobalButton(int x, int y, JsonObject globals, String key, String label) {
        boolean available = compatibilityAvailable(key);
        boolean active = available && DialogueDocument.bool(globals, key, false);
        // Width is 8 px per character plus 38, at least 74. "GeckoLib" gives 102 and "FTB" gives
        // 74.
        int width = Math.max(74, label.length() * 8 + 38);
        String marker = !available ? "[-] " : active ? "[v] " : "[ ] ";
        addButton(x, y, width, label, button -> {
            syncVisibleFields();
            // Availability is checked again on click. An unloaded mod is forced off instead of
            // toggled.
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, Boolean.valueOf(false));
                DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, Boolean.valueOf(false));
                showStatus(label + " compatibility mod is not loaded.");
                reopen(page);
                return;
            }
            // Both "globals" and "globalCompatibility" get the same flag, so they stay in step.
            boolean next = !DialogueDocument.bool(globals, key, false);
            globals.addProperty(key, Boolean.valueOf(next));
            DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, Boolean.valueOf(next));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, active));
        // Returns the next button's x, leaving an 8 px gap.
        return x + width + 8;
    }

    private void syncUnavailableCompatibility(JsonObject globals) {
        JsonObject compat = DialogueDocument.object(draft.root(), "globalCompatibility");
        // Only FTB and GeckoLib depend on a loaded mod. The shop script flag is never forced off.
        for (String key : new String[] {GLOBAL_COMPAT_FTB, GLOBAL_COMPAT_GECKOLIB}) {
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, Boolean.valueOf(false));
                compat.addProperty(key, Boolean.valueOf(false));
            }
        }
    }

    private boolean compatibilityAvailable(String key) {
        if (GLOBAL_COMPAT_FTB.equals(key)) return isModLoaded("ftbquests");
        if (GLOBAL_COMPAT_GECKOLIB.equals(key)) return isModLoaded("geckolib");
        return true;
    }

    private boolean ftbCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable(GLOBAL_COMPAT_FTB)
                && DialogueDocument.bool(globals, GLOBAL_COMPAT_FTB, false);
    }

    private boolean geckoCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable(GLOBAL_COMPAT_GECKOLIB)
                && DialogueDocument.bool(globals, GLOBAL_COMPAT_GECKOLIB, false);
    }

    private boolean isAnyModLoaded(String... modIds) {
        // Returns on the first loaded id. Given no ids, the result is false.
        for (String modId : modIds) {
            if (isModLoaded(modId)) return true;
        }
        return false;
    }

    private boolean isModLoaded(String modId) {
        // Any Throwable from the platform lookup counts as "not loaded", so a failed lookup
        // disables the compatibility instead of breaking the screen.
        try {
            return LorvifenPlatform.isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean pageVisible(int pageIndex) {
        // Routes is shown only for start nodes, and the Actions tab is always hidden.
        if (pageIndex == 2 && !"start".equals(nodeType(currentNode()))) return false;
        if (pageIndex == 4) return false;
        return true;
    }

    private String pageTitle(int pageIndex) {
        // Page 5 has a fixed title, and out-of-range indices are clamped onto PAGES.
        if (pageIndex == 5) return "GUI";
        String pageName = PAGES[clamp(pageIndex, 0, PAGES.length - 1)];
        return tr("page." + pageName.toLowerCase(Locale.ROOT), pageName);
    }

    private void buildSectionTabs(Layout l) {
        int x = l.mainX + 12;
        int y = sectionTabsTop(l);
        int available = Math.max(260, l.mainWidth - 24);
        int tabGap = 5;
        int visibleCount = 0;
        for (int i = 0; i < PAGES.length; i++) if (pageVisible(i)) visibleCount++;
        // Tabs share the usable width, which is at least 260, with 5 px gaps and each tab kept
        // within 50..82 wide. With 600 px and 6 tabs the result is 82.
        int width = Math.max(50, Math.min(82, (available - tabGap * Math.max(0, visibleCount - 1)) / Math.max(1, visibleCount)));
        for (int i = 0; i < PAGES.length; i++) {
            if (!pageVisible(i)) continue;
            final int next = i;
            String label = pageTitle(i);
            addButton(x, y, width, label, button -> {
                // Visible fields are synced before the page switch, because init rebuilds them
                // from the draft.
                syncVisibleFields();
                pageScroll = 0;
                page = next;
                init();
            });
            // Styles the tab just added, marking it active when its index equals the current page.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, i == page));
            x += width + tabGap;
        }
    }

    private void buildPage(Layout l) {
        int x = l.mainX + 12;
        int y = contentBodyTop(l) + 10;
        int width = l.mainWidth - 32;
        // Scroll is reset on every build. Any index above 5 falls through to the Blueprint page.
        pageScroll = 0;
        if (page == 0) buildInfoPage(x, y, width);
        else if (page == 1) buildTextPage(x, y, width);
        else if (page == 2) buildRoutesPage(x, y, width);
        else if (page == 3) buildChoicesPage(x, y, width);
        else if (page == 4) buildActionsPage(x, y, width);
        else if (page == 5) buildFxGuiPage(x, y, width);
        else buildBlueprintPage(x, y, width);
    }
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive, so a row of width 200 accepts 201 pixel columns.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }
    private void buildInfoPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.node_name_924ced")));
        addBox("nodeName", x + 90, y - 4, 190, currentName(), 96);
        addButton(x + 290, y - 5, 70, LorvifenGameEditorText.translate("screen.lorvifen.admin.action.rename"), button -> {
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
        });
        labels.add(new Label(x + 372, y, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type")));
        addButton(x + 410, y - 5, 110, nodeTypeLabel(node), button -> {
            syncVisibleFields();
            EditorDropdownLayer.open(this, font, button, List.of(
                            new EditorInlineDropdown.Option("general", LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type.general")),
                    new EditorInlineDropdown.Option("start", LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type.start"))),
                    nodeType(node), editorWidth(), editorHeight(), renderScale(), type -> {
                        // toggleCurrentNodeType flips the type, so it runs only when a different
                        // type was picked. Choosing the current type would otherwise change it.
                        if (!type.equals(nodeType(node))) {
                            toggleCurrentNodeType();
                        }
                        reopen(page);
                    });
        });
        // This must come directly after the addButton call, because it styles whichever button was
        // appended last to styledButtons.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        y += 30;
        String speakerMode = speakerMode(node);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.speaker_7c23b0")));
        addButton(x + 90, y - 5, 150, tr("speaker", "Speaker") + ": " + speakerModeLabel(speakerMode), button -> {
            syncVisibleFields();
            // This reads the node at click time, not the captured speakerMode. Any value other
            // than "npc", including a missing one, becomes "npc".
            node.addProperty("speakerMode", "npc".equals(speakerMode(node)) ? "custom" : "npc");
            reopen(page);
        });
        if ("custom".equals(speakerMode)) {
            labels.add(new Label(x + 252, y, LorvifenGameEditorText.translate("lorvifen.gui_maker.hud.currency.part.title")));
            addBox("nodeTitle", x + 292, y - 4, Math.min(260, Math.max(120, width - 292)), DialogueDocument.string(node, "title", ""), 256);
        } else {
            labels.add(new Label(x + 252, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.uses_current_npc_display_name_d4a32f"), 0xAEB7C5));
        }

        y += 34;
        addSectionRule(x, y - 12, width);
        JsonArray nodeConditions = DialogueDocument.array(node, "conditions");
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.node_conditions_40d766")));
        labels.add(new Label(x + 130, y, nodeConditions.size() + " conditions", 0xD8DDE8));
        addButton(x + 230, y - 5, 70, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            nodeConditions.add(DialogueDocument.defaultCondition());
            // A newly added condition becomes the selected one.
            nodeConditionIndex = nodeConditions.size() - 1;
            reopen(page);
        });
        y += 26;
        if (nodeConditions.size() > 0) {
            // The index is only clamped and the editor only shown when at least one condition
            // exists.
            nodeConditionIndex = clampIndex(nodeConditionIndex, nodeConditions.size());
            addConditionListEditor(x, y, width, nodeConditions, "node");
        }
    }

    private void buildTextPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.dialogue_text_a2193d")));
        y += 18;
        String text = DialogueDocument.string(node, "text", "");
        // This leaves 98 pixels below the text box for the sound section, with a floor of 70. For
        // example, top 20, height 300 and y 60 give 20 + 300 - 60 - 98 = 162.
        int maxHeight = Math.max(70, layout().top + layout().height - y - 98);
        int textHeight = computeMultilineHeight(text, width, maxHeight);
        addMultilineBox("nodeText", x, y, width, textHeight, text, 4096, maxHeight);
        TextBoxAlignment currentAlignment = TextBoxAlignment.from(
                node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        textAlignment.register("nodeText", LorvifenGameEditorText.translate("lorvifen.text_alignment.field.dialogue_text"), currentAlignment,
                x + width - EditorTextAlignmentControl.buttonWidth(),
                y - EditorTextAlignmentControl.buttonHeight(), next -> {
                    TextBoxAlignment.put(currentNode(), TextBoxAlignment.key("text"), next);
                    // An alignment change records an undo snapshot and rebuilds through init(),
                    // unlike the other handlers, which call reopen(page).
                    undoHistory.record(currentSnapshot());
                    init();
                });
        dynamicTextHelp = "Drag text, then right-click to style it. @playername shows the player's name.";
        dynamicTextHelpX = x;
        dynamicTextHelpColor = 0xAEB7C5;
        y += textHeight + 40;
        addSectionRule(x, y - 12, width);
        JsonObject textFx = textFxObject(node, false);
        boolean soundEnabled = hasTextSoundFx(textFx);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.open_sound_9115c5"), 0x8DB7FF));
        addButton(x + 94, y - 5, 86, soundEnabled ? "Sound ON" : "Sound OFF", button -> {
            syncVisibleFields();
            // Sound state is checked again at click time instead of using the captured
            // soundEnabled, so the toggle follows the current node.
            if (hasTextSoundFx(textFxObject(node, false))) {
                removeTextSoundFx(node);
            } else {
                firstTextSoundFx(textFxObject(node, true));
            }
            reopen(page);
        });
        if (soundEnabled) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.sound_id_e284f0")));
            // The sound id box is 140 to 320 wide. A width of 500 gives 244, and the picker, play
            // and stop buttons are placed from that width.
            int soundBoxW = Math.min(320, Math.max(140, width - 256));
            addBox("textSoundId", x + 70, y - 4, soundBoxW, DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling"), 256);
            addPickerButton("textSound.id", x + 78 + soundBoxW, y - 5, 72,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            addButton(x + 108 + soundBoxW, y - 5, 24, "\u25B6", button -> playSoundFromFields("textSoundId", "textSoundVolume", "textSoundPitch"));
            addButton(x + 138 + soundBoxW, y - 5, 24, "\u25A0", button -> stopSoundPreview());
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume")));
            addBox("textSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "vol", "1"), 16);
            labels.add(new Label(x + 142, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch")));
            addBox("textSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
            labels.add(new Label(x + 268, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.tick_aeddfe")));
            addBox("textSoundDelay", x + 306, y - 4, 64, DialogueDocument.string(sound, "delay", "0"), 16);
            y += 30;
        } else {
            y += 30;
        }

    }

    private void buildRoutesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        // Routes apply only to start nodes. Other node types get a notice and no route controls.
        if (!"start".equals(nodeType(node))) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.routes_are_active_only_on_start_nodes_be7f29")));
            return;
        }
        JsonArray routes = DialogueDocument.array(node, "routes");
        // The index is clamped before the count label and objectAt use it, because deletions can
        // leave it past the end.
        routeIndex = clampIndex(routeIndex, routes.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.start_routes_01674c")));
        addButton(x + 110, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_4101fa"), button -> {
            syncVisibleFields();
            routes.add(DialogueDocument.defaultRoute(""));
            routeIndex = routes.size() - 1;
            reopen(page);
        });
        // Deletes every checked route row at once; disabled while none is checked.
        Button deleteRoutes = addButton(x + 184, y - 5, 62,
                LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
                    syncVisibleFields();
                    // delete returns the routeIndex to use after the checked rows are removed.
                    routeIndex = checkedRows.delete(routes, routeIndex);
                    reopen(page);
                });
        // The vanilla active flag and the styled disabled flag are set together, so the button
        // looks and behaves disabled while no route is checked.
        deleteRoutes.active = checkedRows.any(routes);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(routes);
        labels.add(new Label(x + 258, y, countLabel(routeIndex, routes.size()), 0xD8DDE8));
        y += 30;
        addSectionRule(x, y - 12, width);
        if (routes.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_routes_add_a_route_to_select_the_first_dialogue_node_a31a02")));
            return;
        }
        // The route list takes a third of the width, clamped to 210..300. A width of 900 gives
        // 300, and 600 gives 210.
        int listWidth = Math.min(300, Math.max(210, width / 3));
        int rowHeight = 38;
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        Math.min(routes.size(), Math.max(1, availableHeight / rowHeight));
        int first = 0;
        addSelectionCheck(x, y - 5, routes);
        labels.add(new Label(x + 28, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_list_e694ff"), 0x8DB7FF));
        int rowY = y + 16;
        rowViewport("route", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < routes.size(); i++) {
            // These list sizes, taken before the row is built, mark where this row's labels and
            // buttons begin, so lines 251-252 can attach only this row's entries.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowRoute = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            boolean active = index == routeIndex;
            // Rows are 38 pixels apart, but each hit box is 34 high, which leaves a 4 pixel gap
            // between rows.
            int by = rowY + i * rowHeight;
            routeRows.add(new RouteRow(x, by, listWidth, rowHeight - 4, index, active));
            String actionType = DialogueDocument.string(rowRoute, "actionType", "goto");
            String target = routeSummary(rowRoute);
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("route.actionType", actionType), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, target, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = routeRows.get(routeRows.size() - 1);
            // subList is only a view over lists that keep growing, so each row stores a copy of
            // exactly the labels and buttons added since its start marks.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        // Routes is non-empty here and routeIndex is clamped, so the default route is only a
        // fallback.
        JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
        int editorX = x + listWidth + 16;
        // The route editor is at least 120 wide and stops 24 pixels short of the main area's right
        // edge.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_route_4756fa"), 0x8DB7FF));
        y += 28;
        addSelectButton("route.mode", editorX, y - 5, 112, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.mode"), route, "mode", LOGIC_MODES, "and");
        addSelectButton("route.actionType", editorX + 122, y - 5, 146, LorvifenGameEditorText.translate("screen.lorvifen.quest_editor.inspector.action"), route, "actionType", routeActionTypeValues(), "goto");
        String routeAction = DialogueDocument.string(route, "actionType", "goto");
        int nextY = y + 36;
        if ("goto".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
        } else if ("gecko_animation".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        } else if ("go_shop".equals(routeAction)) {
            // Building this page writes into the route: a blank "shop" is filled from "value", or
            // "bound" when both are blank.
            if (DialogueDocument.string(route, "shop", "").isBlank()) {
                DialogueDocument.putString(route, "shop", firstNonBlank(DialogueDocument.string(route, "value", ""), "bound"));
            }
            addSelectButton("route.shop", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), route, "shop", shopIds("route.shop"), "bound");
        } else if ("go_teleporter".equals(routeAction)) {
            // The teleporter path is rewritten on every build. It comes from resolveSetPath of
            // "teleporter", or of "value" when that is blank.
            DialogueDocument.putString(route, "teleporter",
                    TeleporterDocument.resolveSetPath(firstNonBlank(
                            DialogueDocument.string(route, "teleporter", ""),
                            DialogueDocument.string(route, "value", ""))));
            addSelectButton("route.teleporter", editorX + 278, y - 5,
                    Math.min(260, Math.max(120, editorWidth - 278)),
                    "Teleporter", route, "teleporter", teleporterIds("route.teleporter"),
                    "default_teleporter_set.json");
        } else if ("close".equals(routeAction)) {
            labels.add(new Label(editorX + 278, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.close_dialogue_after_route_conditions_pass_2c6147")));
        } else {
            // Action types not matched above get the generic action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        }

        // nextY stays at y + 36 unless the action type added extra fields below the selectors.
        y = nextY;
        addSectionRule(editorX, y - 12, editorWidth);
        JsonArray conditions = DialogueDocument.array(route, "conditions");
        // This keeps the selected route condition in range after the route changes or conditions
        // are removed.
        routeConditionIndex = clampIndex(routeConditionIndex, conditions.size());
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_conditions_ae1962")));
        addButton(editorX + 136, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            routeConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        labels.add(new Label(editorX + 214, y, countLabel(routeConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditions.size() > 0) {
            addConditionListEditor(editorX, y, editorWidth, conditions, "route");
        }
    }

    /**
     * A clickable row in the choice list. The position and size fields can change after
     * construction, but index and active are fixed.
     */
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive, so a point exactly on the right or bottom border still counts as
         * inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16x16. It sits 6px in from the right edge and 5px down from the
         * top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private void buildChoicesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        JsonArray choices = DialogueDocument.array(node, "choice");
        // Keep the selected choice inside 0..size before it is used below and in countLabel.
        choiceIndex = clampIndex(choiceIndex, choices.size());
        addButton(x, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_7a3ae6"), button -> {
            // Visible field text is synced before the choice list changes and the page is
            // reopened.
            syncVisibleFields();
            choices.add(DialogueDocument.defaultChoice(""));
            choiceIndex = choices.size() - 1;
            reopen(page);
        });
        Button deleteChoices = addButton(x + 82, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            choiceIndex = checkedRows.delete(choices, choiceIndex);
            // The condition and action indexes pointed into the previous selected choice, so they
            // restart at 0.
            choiceConditionIndex = 0;
            actionIndex = 0;
            reopen(page);
        });
        deleteChoices.active = checkedRows.any(choices);
        // This takes the last styledButtons entry to be the delete button just added. No button
        // may be added between addButton and this line.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(choices);
        labels.add(new Label(x + 154, y, countLabel(choiceIndex, choices.size()), 0xD8DDE8));
        boolean revealAfterTyping = DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false);
        String timingLabel = LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.gui_maker.choice.reveal_after_typing", "Reveal after typing");
        int timingWidth = font.width(timingLabel) + 46;
        int timingX = x + 220;
        // If the toggle does not fit to the right of the counter, it moves to the start of the
        // next line. Example: width 300 and a 100px label give timingWidth 146; 220 + 146 > 300,
        // so it wraps by 28px.
        if (timingX + timingWidth > x + width) {
            y += 28;
            timingX = x;
        }
        addButton(timingX, y - 5, timingWidth, timingLabel, button -> {
            syncVisibleFields();
            // This reads currentNode() at click time rather than the captured node, so the toggle
            // flips whatever is stored when the click happens.
            currentNode().addProperty("choiceHideUntilTypingComplete",
                    !DialogueDocument.bool(currentNode(), "choiceHideUntilTypingComplete", false));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, revealAfterTyping));
        y += 30;
        labels.add(new Label(x, y, LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.dialogue.choice.text_size", "Choice text size (px; 0 = GUI default)")));
        addBox("choiceTextSize", x + 232, y - 4, 48,
                String.valueOf(DialogueChoiceTextSize.override(node)), 2);
        y += 28;

        addSectionRule(x, y - 10, width);
        if (choices.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choices_add_one_to_create_a_player_branch_e01c0a")));
            return;
        }

        // The list takes a third of the width, held between 230 and 330. Example: width 900 gives
        // 300.
        int listWidth = Math.min(330, Math.max(230, width / 3));
        int rowHeight = 38;
        // Reserve at least 96px even when the panel bottom is close.
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        // Rows are 38px apart. Example: 200px available and 12 choices gives 5 visible rows, and
        // at least 1 row is always shown.
        int visible = Math.min(choices.size(), Math.max(1, availableHeight / rowHeight));
        // first is always 0 here, so the range label reads "1-visible".
        int first = 0;
        addSelectionCheck(x, y - 5, choices);
        labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_list_6cb550"), 0x8DB7FF));
        if (choices.size() > visible) {
            // Example: 12 choices with 5 visible shows "1-5/12".
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + choices.size(), 0xD8DDE8));
        }

        int rowY = y + 16;
        rowViewport("choice", x, rowY, listWidth, Math.max(34, availableHeight), false);
        // Every choice gets a row, not only the visible ones.
        for (int i = 0; i < choices.size(); i++) {
            // Sizes before the row is built, so this row's labels and buttons can be sliced out
            // afterwards.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowChoice = choiceAt(choices, index);
            JsonArray rowConditions = DialogueDocument.array(rowChoice, "conditions");
            JsonArray rowActions = DialogueDocument.array(rowChoice, "actions");
            boolean active = index == choiceIndex;
            int by = rowY + i * rowHeight;
            // Rows are 4px shorter than their 38px step, which leaves a gap between them.
            choiceRows.add(new ChoiceRow(x, by, listWidth, rowHeight - 4, index, active));
            labels.add(new Label(x + 30, by + 7, "Choice " + (index + 1), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 112, by + 7, localizedChoiceLabel(rowChoice, i, "(empty)"), active ? 0xFFFFFF : 0xC9D1DF));
            labels.add(new Label(x + 30, by + 21, rowActions.size() + " actions / " + rowConditions.size() + " conditions", active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = choiceRows.get(choiceRows.size() - 1);
            // copyOf takes a snapshot. subList is only a view, and it would be disturbed as more
            // labels are appended.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        // choices is non-empty here, and choiceIndex was clamped above.
        JsonObject choice = choiceAt(choices, choiceIndex);
        int editorX = x + listWidth + 18;
        // The editor width is never under 120. It is also capped by the remaining width and by the
        // main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 18, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_choice_84f82f"), 0x8DB7FF));
        labels.add(new Label(editorX, y + 24, LorvifenGameEditorText.translate("lorvifen.editor.ui.label_74341e")));
        addBox("choiceLabel", editorX + 52, y + 20, Math.min(360, Math.max(150, editorWidth - 52)), DialogueDocument.string(choice, "label", ""), 512);

        y += 54;
        addSectionRule(editorX, y - 12, editorWidth);
        y = buildChoicePulseControls(editorX, y, editorWidth, choice);
        addSectionRule(editorX, y - 10, editorWidth);
        y += 6;
        y = buildChoiceCategoryTabs(editorX, y, editorWidth);
        // Section 0 is conditions, 1 is actions and 2 is FX. Any other value falls through to
        // conditions.
        if (choiceEditorSection == 1) {
            buildChoiceActionsInline(editorX, y, editorWidth, choice);
            return;
        }
        if (choiceEditorSection == 2) {
            buildChoiceFxInline(editorX, y, editorWidth, choice);
            return;
        }
        buildChoiceConditionsInline(editorX, y, editorWidth, choice);
    }

    private int buildChoiceCategoryTabs(int x, int y, int width) {
        int gap = 6;
        // Three tabs with two 6px gaps. Example: width 400 gives 129 each. The 72px floor can push
        // tabs past width when space is narrow.
        int tabWidth = Math.max(72, (width - gap * 2) / 3);
        String[] labels = {
                LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78"),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_fx_9c9b89")
        };
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy, so each lambda captures its own section number.
            int section = i;
            addButton(x + i * (tabWidth + gap), y - 5, tabWidth, labels[i], button -> {
                syncVisibleFields();
                choiceEditorSection = section;
                reopen(page);
            });
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, choiceEditorSection == i));
        }
        return y + 32;
    }

    private void buildChoiceConditionsInline(int fieldX, int y, int editorWidth, JsonObject choice) {
        // The condition mode cycles through LOGIC_MODES and defaults to "and".
        addSelectButton("choice.conditionMode", fieldX, y - 5, 150, LorvifenGameEditorText.translate("lorvifen.editor.ui.condition_2f4979"), choice, "conditionMode", LOGIC_MODES, "and");
        JsonArray conditions = DialogueDocument.array(choice, "conditions");
        // Keep the condition index inside 0..size before countLabel uses it.
        choiceConditionIndex = clampIndex(choiceConditionIndex, conditions.size());
        addButton(fieldX + 166, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            choiceConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        Button deleteConditions = addButton(fieldX + 244, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            choiceConditionIndex = checkedRows.delete(conditions, choiceConditionIndex);
            reopen(page);
        });
        deleteConditions.active = checkedRows.any(conditions);
        // Same last-entry rule as in buildChoicesPage: nothing may be added between the delete
        // button and this line.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(conditions);
        // "v" shows while folded, "^" while expanded.
        addButton(fieldX + 312, y - 5, 24, conditionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            conditionsFolded = !conditionsFolded;
            reopen(page);
        });
        labels.add(new Label(fieldX + 344, y, countLabel(choiceConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditionsFolded) {
            labels.add(new Label(fieldX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.conditions_folded_e0d70c")));
        } else if (conditions.size() > 0) {
            addConditionListEditor(fieldX, y, editorWidth, conditions, "choice", false);
        } else {
            labels.add(new Label(fieldX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choice_conditions_this_choice_is_always_visible_ca3dda")));
        }
    }

    private int buildChoicePulseControls(int x, int y, int width, JsonObject choice) {
        // pulse is read once to lay out the controls. The toggle below re-reads the choice at
        // click time, after syncing.
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        labels.add(new Label(x, y, pulseText("title", "Pulse highlight"), 0x8DB7FF));
        addButton(x + 146, y - 5, 76, pulseText(pulse.enabled() ? "on" : "off", pulse.enabled() ? "ON" : "OFF"), button -> {
            syncVisibleFields();
            DialogueChoicePulse current = DialogueChoicePulse.read(choice);
            new DialogueChoicePulse(!current.enabled(), current.ticks(), current.count(),
                    current.rgb(), current.intensity()).write(choice);
            reopen(page);
        });
        y += 28;
        // When the pulse is off, only the toggle row is built and no pulse boxes are created.
        if (!pulse.enabled()) return y;
        labels.add(new Label(x, y, pulseText("ticks", "Total ticks")));
        // The box limits are 5 characters for ticks, 3 for count, 4 for intensity and 7 for color.
        addBox("choicePulseTicks", x + 130, y - 4, 72, String.valueOf(pulse.ticks()), 5);
        y += 24;
        labels.add(new Label(x, y, pulseText("count", "Pulse count")));
        addBox("choicePulseCount", x + 130, y - 4, 72, String.valueOf(pulse.count()), 3);
        y += 24;
        labels.add(new Label(x, y, pulseText("intensity", "Intensity (0-100)")));
        addButton(x + 130, y - 5, 20, "<", button -> adjustChoicePulseIntensity(-5));
        addBox("choicePulseIntensity", x + 156, y - 4, 48,
                String.valueOf(pulse.intensity()), 4);
        addButton(x + 210, y - 5, 20, ">", button -> adjustChoicePulseIntensity(5));
        y += 24;
        labels.add(new Label(x, y, pulseText("color", "Color (RGB)")));
        addBox("choicePulseColor", x + 130, y - 4, 82, pulse.hex(), 7);
        choicePulseSwatchRect = new BlueprintRect(x + 218, y - 4, 20, 18);
        y += 24;
        // The palette is at most 320px wide and 64px tall. 10px of spacing follows it.
        choicePulsePaletteRect = new BlueprintRect(x, y, Math.min(320, width - 8), 64);
        y += 74;
        labels.add(new Label(x, y, pulseText("hint", "Total duration; 20 ticks = 1 sec."),
                DrmUiTextColors.secondary()));
        return y + 28;
    }

    private static String pulseText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.dialogue.choice.pulse." + key, fallback);
    }

    private void syncChoicePulse(JsonObject choice) {
        // The pulse boxes exist only when the pulse was enabled at build time. Without them,
        // nothing is written.
        if (!boxes.containsKey("choicePulseTicks")) return;
        DialogueChoicePulse previous = DialogueChoicePulse.read(choice);
        previous.edit(field("choicePulseTicks"), field("choicePulseCount"), field("choicePulseColor"))
                .withIntensity(field("choicePulseIntensity"))
                .write(choice);
    }

    private void adjustChoicePulseIntensity(int delta) {
        syncVisibleFields();
        JsonObject choice = selectedChoice();
        DialogueChoicePulse current = DialogueChoicePulse.read(choice);
        // Each arrow click steps intensity by 5. The value is written back to the box from next,
        // so the box shows whatever withIntensity produced.
        DialogueChoicePulse next = current.withIntensity(String.valueOf(current.intensity() + delta));
        next.write(choice);
        setBoxValue(boxes.get("choicePulseIntensity"), String.valueOf(next.intensity()));
    }

    private void drawChoicePulsePalette(GuiGraphicsExtractor graphics) {
        // The palette rect stays null until pulse controls have been built.
        if (choicePulsePaletteRect == null) return;
        BlueprintRect rect = choicePulsePaletteRect;
        EditorRgbPalette.draw(graphics, rect.x, rect.y, rect.width, rect.height);
        BlueprintRect swatch = choicePulseSwatchRect;
        // The swatch follows the box text as typed. The stored colour is passed as the second
        // argument.
        int rgb = DialogueChoicePulse.color(field("choicePulseColor"), DialogueChoicePulse.read(selectedChoice()).rgb());
        // The rgb value carries no alpha byte. OR-ing in 0xff000000 gives fill an opaque ARGB
        // colour.
        graphics.fill(swatch.x, swatch.y, swatch.x + swatch.width, swatch.y + swatch.height, 0xff000000 | rgb);
        graphics.outline(swatch.x, swatch.y, swatch.width, swatch.height, 0xFF9DC5FF);
    }

    private boolean updateChoicePulsePalette(double mouseX, double mouseY) {
        // Clicks are ignored under a modal, outside the content body, or before the palette
        // exists.
        if (hasModalOverlay() || !insideContentBody(mouseX, mouseY, layout())
                || choicePulsePaletteRect == null || !choicePulsePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        BlueprintRect rect = choicePulsePaletteRect;
        // The mouse position is converted to palette-local coordinates. The int cast truncates
        // fractional positions.
        int rgb = EditorRgbPalette.colorAt((int) mouseX - rect.x, (int) mouseY - rect.y, rect.width, rect.height);
        setBoxValue(boxes.get("choicePulseColor"), EditorRgbPalette.hex(rgb));
        // The picked colour is written to the choice straight away, without reopening the page.
        syncChoicePulse(selectedChoice());
        return true;
    }

    private void buildActionsPage(int x, int y, int width) {
        JsonObject choice = selectedChoice();
        // With no selected choice there is nothing to edit, so only a hint is shown.
        if (choice == null) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_selected_choice_add_a_choice_first_1a400b")));
            return;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78")));
        addButton(x + 120, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 202, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        // Same last-entry rule: the delete button must be the most recent styled button.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        labels.add(new Label(x + 274, y, countLabel(actionIndex, actions.size()), 0xD8DDE8));
        y += 30;
        if (actions.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_add_goto_command_item_faction_tag_advancement_close_or_quest_actions_e47460")));
            return;
        }
        addActionListEditor(x, y, width, actions);
    }

    private int buildChoiceActionsInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78"), 0x8DB7FF));
        addButton(x + 112, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 194, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        addButton(x + 262, y - 5, 24, actionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            actionsFolded = !actionsFolded;
            reopen(page);
        });
        labels.add(new Label(x + 294, y, countLabel(actionIndex, actions.size()), 0xD8DDE8));
        y += 30;
        if (actionsFolded) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.actions_folded_470cd0")));
            // Folded and empty states each return 28px below the hint label.
            return y + 28;
        }
        if (actions.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_for_this_choice_29a35a")));
            return y + 28;
        }
        return addActionListEditor(x, y, width, actions);
    }
    private int addActionListEditor(int x, int y, int width, JsonArray actions) {
        actionIndex = clampIndex(actionIndex, actions.size());
        int selected = actionIndex;
        // List width is a third of the width, clamped to 190..280. Width 900 gives 280 and width
        // 450 gives 190.
        int listWidth = Math.min(280, Math.max(190, width / 3));
        int rowHeight = 38;
        // At most five rows set the viewport height, with at least one so an empty list still
        // reserves space.
        int visible = Math.max(1, Math.min(actions.size(), 5));
        int first = 0;
        addSelectionCheck(x, y - 5, actions);
        labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_list_67f349"), 0x8DB7FF));
        if (actions.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + actions.size(), 0xD8DDE8));
        }
        int rowY = y + 16;
        rowViewport("action", x, rowY, listWidth, Math.max(34, visible * rowHeight), false);
        for (int i = 0; i < actions.size(); i++) {
            // Label and button counts before this row, so the subList below takes exactly what
            // this iteration added. List.copyOf takes a snapshot, so later additions for other
            // rows and the editor pane are not attached to this row.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            actionRows.add(new ActionRow(x, by, listWidth, rowHeight - 4, index, active));
            // Rendering the list also repairs the document: a type that normalises to something
            // else, or is missing, is written back before the row labels are built.
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            if (!type.equals(DialogueDocument.string(action, "type", ""))) {
                action.addProperty("type", type);
            }
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("action.type", type), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, actionSummary(action), active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = actionRows.get(actionRows.size() - 1);
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));

        }
        int editorX = x + listWidth + 16;
        // At least 120 wide, and never past the main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_action_9d298b"), 0x8DB7FF));
        labels.add(new Label(editorX + 124, y, countLabel(selected, actions.size()), 0xD8DDE8));
        addActionFields(editorX, y + 28, editorWidth, objectAt(actions, selected, DialogueDocument.defaultAction("goto", "")));
        // Reserves at least 190 pixels. Five visible rows give 26 + 5 * 38 = 216.
        return y + Math.max(190, 26 + visible * rowHeight);
    }

    private int buildChoiceFxInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonObject fx = choice.has("fx") && choice.get("fx").isJsonObject() ? choice.get("fx").getAsJsonObject() : null;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_fx_9c9b89"), 0x8DB7FF));
        // Fields are synced before the toggle because reopen rebuilds the screen and unsynced text
        // would be lost. Turning FX on starts with enabled=true and an empty items list.
        addButton(x + 86, y - 5, 82, fx == null ? "FX OFF" : "FX ON", button -> {
            syncVisibleFields();
            if (choice.has("fx") && choice.get("fx").isJsonObject()) {
                choice.remove("fx");
            } else {
                JsonObject next = new JsonObject();
                next.addProperty("enabled", true);
                next.add("items", new JsonArray());
                choice.add("fx", next);
            }
            reopen(page);
        });

        if (fx == null) {
            return y + 28;
        }
        // May write editorType into fx as a side effect when it was missing or not recognised.
        String fxType = choiceFxEditorType(fx);
        addSelectButton("choiceFx.editorType", x + 178, y - 5, 134, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), fx, "editorType", CHOICE_FX_TYPES, fxType);
        if ("image".equals(fxType) || "entity".equals(fxType)) {
            // Image and entity FX have no inline fields. Editing happens in GuiMakerScreen, which
            // receives the current choice index.
            addButton(x + 322, y - 5, 126, fxType.equals("entity") ? "Entity Manager" : "Image Manager", button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            labels.add(new Label(x, y + 28, fxType.equals("entity") ? "Entity render FX uses Apply Manager targets only." : "Image render FX uses Apply Manager targets only.", 0xAEB7C5));
            return y + 56;
        }
        if ("item".equals(fxType)) {
            // Building the UI can change the draft: if there is no item entry, a default one is
            // appended to fx.items.
            JsonObject item = firstChoiceItemFx(fx);
            addButton(x + 322, y - 5, 126, LorvifenGameEditorText.translate("lorvifen.editor.ui.target_manager_cf274f"), button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            // itemId wins when non-blank, otherwise the item key, otherwise minecraft:stone. The
            // same precedence applies to count over itemCount.
            String itemId = firstNonBlank(DialogueDocument.string(item, "itemId", ""), DialogueDocument.string(item, "item", "minecraft:stone"));
            String count = firstNonBlank(DialogueDocument.string(item, "count", ""), DialogueDocument.string(item, "itemCount", "1"));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.item_id")));
            // Item box width is clamped to 140..320. Width 400 gives 232.
            int itemBoxW = Math.min(320, Math.max(140, width - 168));
            addBox("choiceFxItemId", x + 70, y - 4, itemBoxW, itemId, 256);
            addPickerButton("choiceFx.itemId", x + 78 + itemBoxW, y - 5, 72, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("choiceFxItemCount", x + 70, y - 4, 64, count, 16);
            labels.add(new Label(x + 148, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.shown_through_the_choice_item_target_29d1e1"), 0xAEB7C5));
            return y + 30;
        }

        JsonObject sound = firstChoiceSoundFx(fx);
        y += 28;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.sound_id_e284f0")));
        // Sound box width is clamped to 140..300 and leaves room for the picker, play and stop
        // buttons to its right.
        int soundBoxW = Math.min(300, Math.max(140, width - 256));
        addBox("choiceFxSoundId", x + 70, y - 4, soundBoxW, firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")), 256);
        addPickerButton("choiceSound.soundId", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
        addButton(x + 108 + soundBoxW, y - 5, 24, "▶", button -> playSoundFromFields("choiceFxSoundId", "choiceFxSoundVolume", "choiceFxSoundPitch"));
        addButton(x + 138 + soundBoxW, y - 5, 24, "■", button -> stopSoundPreview());
        y += 28;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume")));
        addBox("choiceFxSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "volume", "1"), 16);
        labels.add(new Label(x + 142, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch")));
        addBox("choiceFxSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
        return y + 30;
    }

    /**
     * Precedence is a recognised editorType, then the first object item whose fxType, or failing
     * that type, normalises to a known kind, then "image". The two fallbacks store their result in
     * editorType.
     */
    private String choiceFxEditorType(JsonObject fx) {
        String raw = DialogueDocument.string(fx, "editorType", "");
        if (isChoiceFxType(raw)) {
            return normalizeChoiceFxType(raw);
        }
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) continue;
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(element.getAsJsonObject(), "fxType", ""), DialogueDocument.string(element.getAsJsonObject(), "type", "")));
            if (isChoiceFxType(type)) {
                fx.addProperty("editorType", type);
                return type;
            }
        }
        fx.addProperty("editorType", "image");
        return "image";
    }

    /**
     * Trims and lowercases with Locale.ROOT and maps aliases to canonical names, for example "
     * EntityRender " gives "entity". Unknown values pass through normalised, and null gives "".
     */
    private static String normalizeChoiceFxType(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "entity_render", "entityrender", "npc" -> "entity";
            case "image_render", "imagerender" -> "image";
            case "item_render", "itemrender" -> "item";
            default -> value;
        };
    }

    private static boolean isChoiceFxType(String raw) {
        String type = normalizeChoiceFxType(raw);
        return "image".equals(type) || "entity".equals(type) || "item".equals(type) || "sound".equals(type);
    }

    /**
     * Only an entry whose raw fxType is exactly "sound" matches. The type key and aliases are not
     * consulted. With no match, a default sound entry is appended and returned.
     */
    private JsonObject firstChoiceSoundFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                if ("sound".equals(DialogueDocument.string(item, "fxType", ""))) {
                    return item;
                }
            }
        }
        // The sound id goes under both soundId and id, and readers here prefer soundId and fall
        // back to id.
        JsonObject sound = new JsonObject();
        sound.addProperty("fxType", "sound");
        sound.addProperty("soundMode", "playsound");
        sound.addProperty("soundId", "minecraft:block.note_block.pling");
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("volume", 1);
        sound.addProperty("pitch", 1);
        items.add(sound);
        return sound;
    }

    private JsonObject firstChoiceItemFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if ("item".equals(type)) {
                return item;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("fxType", "item");
        item.addProperty("type", "item");
        item.addProperty("renderType", "item");
        item.addProperty("itemId", "minecraft:stone");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("itemCount", 1);
        String target = defaultDialogueItemTargetKey();
        if (!target.isBlank()) {
            writeItemApplyTarget(item, target);
        }
        items.add(item);
        return item;
    }

    private void syncChoiceFx(JsonObject choice) {
        if (!choice.has("fx") || !choice.get("fx").isJsonObject()) {
            return;
        }
        JsonObject fx = choice.get("fx").getAsJsonObject();
        // The default argument runs before the read, and choiceFxEditorType rewrites an
        // unrecognised editorType with the inferred one, so the value read here is already
        // repaired.
        String fxType = normalizeChoiceFxType(DialogueDocument.string(fx, "editorType", choiceFxEditorType(fx)));
        if (!isChoiceFxType(fxType)) {
            fxType = choiceFxEditorType(fx);
        }
        fx.addProperty("editorType", fxType);
        // Pruning comes before the lookup below, so only entries of the chosen type remain and the
        // lookup reuses one of them instead of matching a stale entry. Non-object entries are
        // never pruned.
        pruneChoiceFxItems(fx, fxType);

        if ("sound".equals(fxType)) {
            JsonObject sound = firstChoiceSoundFx(fx);
            String id = fieldOr("choiceFxSoundId", firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "")));
            DialogueDocument.putString(sound, "fxType", "sound");
            DialogueDocument.putString(sound, "soundMode", "playsound");
            DialogueDocument.putString(sound, "soundId", id);
            DialogueDocument.putString(sound, "id", id);
            putNumberOrString(sound, "volume", fieldOr("choiceFxSoundVolume", DialogueDocument.string(sound, "volume", "1")));
            putNumberOrString(sound, "pitch", fieldOr("choiceFxSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            return;
        }
        if ("item".equals(fxType)) {
            JsonObject item = firstChoiceItemFx(fx);
            DialogueDocument.putString(item, "fxType", "item");
            DialogueDocument.putString(item, "type", "item");
            DialogueDocument.putString(item, "renderType", "item");
            DialogueDocument.putString(item, "itemId", fieldOr("choiceFxItemId", DialogueDocument.string(item, "itemId", "minecraft:stone")));
            putNumberOrString(item, "count", fieldOr("choiceFxItemCount", DialogueDocument.string(item, "count", "1")));
        }
    }

    private void pruneChoiceFxItems(JsonObject fx, String fxType) {
        JsonArray items = DialogueDocument.array(fx, "items");
        // Walks backwards so removing index i never shifts entries not yet visited. An item with a
        // blank or different type is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemType = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if (!fxType.equals(itemType)) {
                items.remove(i);
            }
        }
    }

    private JsonObject textFxObject(JsonObject node, boolean create) {
        if (node == null) {
            return null;
        }
        JsonElement element = node.get("textFx");
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (!create) {
            return null;
        }
        JsonObject textFx = new JsonObject();
        node.add("textFx", textFx);
        return textFx;
    }

    private boolean hasTextSoundFx(JsonObject textFx) {
        // A missing or non-array sound value counts as no sound, and nothing is created.
        JsonArray sounds = optionalArray(textFx, "sound");
        return sounds != null && sounds.size() > 0;
    }

    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Returns the first object entry. With none, a default sound with delay 0 is appended to
     * textFx.sound.
     */
    private JsonObject firstTextSoundFx(JsonObject textFx) {
        JsonArray sounds = DialogueDocument.array(textFx, "sound");
        for (JsonElement element : sounds) {
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("vol", 1);
        sound.addProperty("pitch", 1);
        sound.addProperty("delay", 0);
        sounds.add(sound);
        return sound;
    }

    private void removeTextSoundFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        // The sound key is kept as an empty array rather than removed, and cleanupTextFx then
        // decides what to drop.
        textFx.add("sound", new JsonArray());
        cleanupTextFx(node);
    }

    private void syncTextFx(JsonObject node) {
        // Item media is removed from textFx on every sync, whether or not sound fields are shown.
        removeTextItemMediaFx(node);
        // Sound values are written only while the sound fields exist on screen, so a hidden editor
        // leaves stored sound data alone.
        if (boxes.containsKey("textSoundId")) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            DialogueDocument.putString(sound, "id", fieldOr("textSoundId", DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")));
            putNumberOrString(sound, "vol", fieldOr("textSoundVolume", DialogueDocument.string(sound, "vol", "1")));
            putNumberOrString(sound, "pitch", fieldOr("textSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            putInt(sound, "delay", fieldOr("textSoundDelay", DialogueDocument.string(sound, "delay", "0")));
        }
        cleanupTextFx(node);
    }

    private void removeTextItemMediaFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) return;
        textFx.remove("item");
        JsonArray items = optionalArray(textFx, "items");
        if (items == null) return;
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            // The type is taken from the first non-blank of fxType, type and renderType.
            String type = normalizeChoiceFxType(firstNonBlank(
                    DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", ""),
                    DialogueDocument.string(item, "renderType", "")));
            if ("item".equals(type)) {
                items.remove(i);
            }
        }
    }

    private void writeItemApplyTarget(JsonObject item, String target) {
        if (item == null || target == null || target.isBlank()) return;
        item.addProperty("target", target.trim());
        item.addProperty("targetType", "gui_target");
        item.addProperty("targetProperty", "item");
    }

    /**
     * A target is preselected only when exactly one exists. With zero or several the result is "",
     * and no target is written.
     */
    private String defaultDialogueItemTargetKey() {
        List<DialogueItemTarget> targets = dialogueItemTargets();
        return targets.size() == 1 ? targets.get(0).key : "";
    }

    private List<DialogueItemTarget> dialogueItemTargets() {
        JsonObject gui = currentDialogueGuiJson();
        JsonArray elements = optionalArray(gui, "elements");
        if (elements == null || elements.size() == 0) {
            return List.of();
        }
        Map<String, DialogueItemTarget> targets = new LinkedHashMap<>();
        // Keys are deduplicated, the first wins and document order is kept. An element without an
        // id gets a 1-based position name, so the third element becomes "item_3.item".
        for (int i = 0; i < elements.size(); i++) {
            JsonElement elementValue = elements.get(i);
            if (elementValue == null || !elementValue.isJsonObject()) continue;
            JsonObject element = elementValue.getAsJsonObject();
            String type = DialogueDocument.string(element, "type", "").trim().toLowerCase(Locale.ROOT);
            if (!"item".equals(type)) continue;
            String id = DialogueDocument.string(element, "id", "").trim();
            if (id.isBlank()) {
                id = "item_" + (i + 1);
            }
            String key = id + ".item";
            String label = firstNonBlank(DialogueDocument.string(element, "text", ""), id) + " - Item Render";
            targets.putIfAbsent(key, new DialogueItemTarget(key, label));
        }
        return new ArrayList<>(targets.values());
    }

    /**
     * Lookup order: dialogueDefaultGui, then guiMakerDraft, then a file on disk, then the bundled
     * copy. An object without elements is skipped.
     */
    private JsonObject currentDialogueGuiJson() {
        JsonObject root = draft.root();
        JsonObject gui = optionalObject(root, "dialogueDefaultGui");
        if (hasElements(gui)) return gui;
        JsonObject guiDraft = optionalObject(root, "guiMakerDraft");
        if (hasElements(guiDraft)) return guiDraft;
        JsonObject file = loadDialogueGuiJsonFile(gui);
        if (file != null) return file;
        return loadBundledDialogueGuiJson();
    }

    private JsonObject loadDialogueGuiJsonFile(JsonObject gui) {
        // Path precedence is guiJsonPath, guiOffset, then subpath joined with file name, then the
        // file name alone, ending in "default_dialogue_gui.json" when all are blank.
        String raw = firstNonBlank(
                firstNonBlank(
                        DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiOffset", ""),
                        joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""))),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"),
                "default_dialogue_gui.json");
        // The first candidate that is a regular file, parses and has elements wins. Read or parse
        // failures move on to the next candidate, and null means none qualified.
        for (Path candidate : dialogueGuiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) continue;
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (hasElements(parsed)) return parsed;
            } catch (IOException | RuntimeException ignored) {
                // Unreadable or malformed candidates are skipped.
            }
        }
        return null;
    }

    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            // A null key becomes "", and a null or blank label falls back to the key.
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }

    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Bounds are inclusive on every edge.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * A 16x16 delete box, inset 6 from the right edge and 5 from the top of the row.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        /**
         * The position in the owner's conditions array.
         */
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        /**
         * Bounds are inclusive on all four edges.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // The delete button is a 16-by-16 area, 6 pixels in from the right edge and 5 down
            // from the top.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active, String title, String meta, String text, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * Integer division rounds the center down for odd sizes.
         */
        int centerX() {
            return this.x + this.width / 2;
        }

        int centerY() {
            return this.y + this.height / 2;
        }
    }

    /**
     * Candidates are added in this order: the absolute path, the gui folder, the default file for
     * the sample names, the name with its prefix stripped, then the customnpcs dc_gui folder.
     * Blank or null input yields an empty list.
     */
    private List<Path> dialogueGuiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<Path>();
        // Backslashes become slashes before normalizing, so Windows-style input resolves the same
        // way.
        String clean = DialogueEditorScreen.normalizeGuiJsonPath(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }

        Path root = this.gameDirectory();
        String stripped = DialogueEditorScreen.stripGuiPrefix(clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), clean);
        // Both sample names also resolve to default_dialogue_gui.json.
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), stripped);
        }
        LorvifenSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledDialogueGuiJson() {
        // try-with-resources accepts a null resource and skips closing it, so the null check
        // inside still runs.
        try (InputStream stream = DialogueEditorScreen.bundledDialogueGuiStream("default_dialogue_gui.json", "default_sample_gui.json", "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // Only an object with an "elements" array is accepted. A parse failure or any other
            // shape returns null.
            return parsed == null || !this.hasElements(parsed) ? null : parsed;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The first resource that exists wins. Null or blank names are skipped.
     */
    private static InputStream bundledDialogueGuiStream(String ... fileNames) {
        ClassLoader loader = DialogueEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("lorvifen_rpg_maker_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private JsonObject optionalObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private boolean hasElements(JsonObject object) {
        JsonElement element = object == null ? null : object.get("elements");
        return element != null && element.isJsonArray();
    }

    /**
     * Replaces textFx with JSON null when every entry is null, an empty array or an empty object.
     * An empty textFx object is nulled as well. Any other value leaves the node unchanged.
     */
    private void cleanupTextFx(JsonObject node) {
        JsonObject textFx = this.textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : textFx.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonArray() && value.getAsJsonArray().size() == 0) {
                continue;
            }
            if (value.isJsonObject() && value.getAsJsonObject().size() == 0) {
                continue;
            }
            return;
        }
        node.add("textFx", JsonNull.INSTANCE);
    }

    private void buildFxGuiPage(int x, int y, int width) {
        JsonObject root = this.draft.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.default_gui_2e4198")));
        y += 24;
        this.addSelectButton("guiSource", x, y - 5, 124, LorvifenGameEditorText.translate("lorvifen.editor.ui.gui_type_220714"), gui, "guiSource", GUI_SOURCES, "default");
        this.labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.file_2c3caf")));
        // The file box is kept between 120 and 320. For example, a width of 600 gives 600 - 330 =
        // 270.
        int guiFileWidth = Math.min(320, Math.max(120, width - 330));
        this.addBox("guiFileName", x + 184, y - 4, guiFileWidth, DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"), 160);
        this.addButton(x + 192 + guiFileWidth, y - 5, 24, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.select.search")), button -> {
            this.syncVisibleFields();
            this.fileFlyoutMode = "guiSearch";
            this.fileFlyoutScroll = 0;
            this.importSelectedPath = "";
            this.selectFlyoutKey = "";
            this.selectFlyoutSearch = "";
            this.reopen(this.page);
        });
        this.addButton(x + 222 + guiFileWidth, y - 5, 86, LorvifenGameEditorText.translate("lorvifen.editor.ui.set_default_6eaa24"), button -> this.setCurrentDialogueGuiAsDefault());
        y += 28;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected")));
        // Shows guiJsonPath when it is set, and otherwise the file name.
        this.labels.add(new Label(x + 70, y, DialogueEditorScreen.firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")), 0x8DB7FF));
    }

    private void buildBlueprintPage(int x, int y, int width) {
        String setName = this.currentSetName();
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.blueprint_06992d"), 0xFFFFFF));
        this.labels.add(new Label(x + 82, y, "Set: " + setName, 0x8DB7FF));
        // The zoom is shown as a rounded percentage, so 1.25 shows as 125%.
        this.labels.add(new Label(x + 236, y, "Zoom " + Math.round(this.blueprintZoom * 100.0) + "%", 0xD8DDE8));
        this.addButton(x + width - 62, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.close"), button -> {
            this.syncVisibleFields();
            this.reopen(0);
        });
        y += 24;
        // Page 6 leaves a 22px bottom margin; every other page leaves 62.
        int bottom = this.layout().top + this.layout().height - (this.page == 6 ? 22 : 62);
        int height = Math.max(120, bottom - y);
        // The detail panel appears only from 720px wide and is 260 to 310 wide. A width of 1000
        // gives 250, raised to 260. A width of 1400 gives 350, lowered to 310.
        int detailWidth = width >= 720 ? Math.min(310, Math.max(260, width / 4)) : 0;
        int gap = detailWidth > 0 ? 14 : 0;
        int graphWidth = width - detailWidth - gap;
        int graphX = x;
        int graphY = y;
        this.blueprintGraphRect = new BlueprintRect(graphX, graphY, graphWidth, height);
        int worldGraphWidth = this.blueprintWorldSpan(graphWidth);
        int worldGraphHeight = this.blueprintWorldSpan(height);
        int worldBottom = graphY + worldGraphHeight;
        int detailX = graphX + graphWidth + gap;
        if (detailWidth > 0) {
            this.blueprintDetailRect = new BlueprintRect(detailX, graphY, detailWidth, height);
        }

        List<String> names = this.nodeNamesInSet(setName);
        if (names.isEmpty()) {
            this.labels.add(new Label(graphX + 12, graphY + 14, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_nodes_in_this_set_6ef5ed"), 0xD8DDE8));
            return;
        }

        // The card width is kept between 176 and 260. For example, a graph width of 600 gives (600
        // - 42) / 2 = 279, which is capped to 260.
        int cardWidth = Math.max(176, Math.min(260, (graphWidth - 42) / 2));
        int cardHeight = 96;
        // Columns are counted with a 24px gap, while placement below steps by cardWidth + 18. For
        // example, a world width of 900 and cards 260 wide give 900 / 284 = 3 columns.
        int columns = Math.max(1, worldGraphWidth / (cardWidth + 24));
        int i = 0;
        String current = this.currentName();
        while (i < names.size()) {
            String name = names.get(i);
            JsonObject node = this.nodeByName(name);
            int col = i % columns;
            int row = i / columns;
            int worldX = graphX + 12 + col * (cardWidth + 18);
            int worldY = graphY + 12 + row * (cardHeight + 24);
            // The on-screen size scales with zoom but never drops below 128 by 70. At zoom 0.5 a
            // 260 by 96 card still draws at 130 by 70.
            int screenW = Math.max(128, (int)Math.round(cardWidth * this.blueprintZoom));
            int screenH = Math.max(70, (int)Math.round(cardHeight * this.blueprintZoom));
            int bx = this.blueprintScreenX(worldX);
            int by = this.blueprintScreenY(worldY);
            // The fit test uses the default grid slot, before any stored position is applied.
            // Building stops at the first card whose slot overflows, so none of the later cards
            // are created. The warning appears only when even the first card does not fit.
            if (by + screenH > bottom) {
                if (i == 0) {
                    this.labels.add(new Label(bx, by, LorvifenGameEditorText.translate("lorvifen.editor.ui.not_enough_space_for_blueprint_9e431e"), 0xFFB4B4));
                }
                break;
            }
            String positionKey = this.blueprintPositionKey(setName, name);
            // Stored positions replace the grid slot. They are then clamped so the card stays
            // inside the world graph area.
            worldX = this.blueprintStoredInt(positionKey, "x", worldX);
            worldY = this.blueprintStoredInt(positionKey, "y", worldY);
            // The Math.max keeps the clamp range from inverting when the area is narrower than a
            // card. In that case the card is pinned to the left inset.
            worldX = DialogueEditorScreen.clamp(worldX, graphX + 6, Math.max(graphX + 6, graphX + worldGraphWidth - cardWidth - 6));
            worldY = DialogueEditorScreen.clamp(worldY, graphY + 8, Math.max(graphY + 8, worldBottom - cardHeight - 6));
            bx = this.blueprintScreenX(worldX);
            by = this.blueprintScreenY(worldY);
            boolean active = name.equals(current);
            Math.max(10, (screenW - 24) / 6);
            this.blueprintCards.add(new BlueprintCard(bx, by, screenW, screenH, worldX, worldY, name, active, name, this.nodeType(node).toUpperCase() + " / " + this.setNameOf(node), this.localizedNodeText(node, "(empty)"), this.blueprintDetail(node)));
            ++i;
        }
        if (detailWidth > 0) {
            this.buildBlueprintDetailLabels(detailX + 14, graphY + 14, detailWidth - 28, height - 28);
        }
    }

    private void buildBlueprintDetailLabels(int x, int y, int width, int height) {
        JsonObject node = this.currentNode();
        int limitY = y + height;
        this.labels.add(new Label(x, y, this.currentName(), 0xFFFFFF));
        y += 16;
        this.labels.add(new Label(x, y, this.nodeType(node) + " / " + this.setNameOf(node), 0x8DB7FF));
        y += 24;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.text_7d4e42"), 0x8DB7FF));
        y += 14;
        this.labels.add(new Label(x, y, this.localizedNodeText(node, "(empty)"), 0xE8ECF5));
        y += 28;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.routes_cc0ad6"), 0x8DB7FF));
        y += 14;
        JsonArray routes = DialogueDocument.array(node, "routes");
        // Routes are listed only for start nodes that have at least one. Every other node shows
        // the no-routes label even if it has routes.
        if ("start".equals(this.nodeType(node)) && routes.size() > 0) {
            for (int i = 0; i < routes.size(); ++i) {
                // Missing or non-object entries are shown as a default route with an empty goto.
                JsonObject route = this.objectAt(routes, i, DialogueDocument.defaultRoute(""));
                this.labels.add(new Label(x, y, "Route " + (i + 1) + " -> " + DialogueDocument.string(route, "goto", ""), 0xD8DDE8));
                y += 14;
            }
        } else {
            this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_routes_c15d71"), 0xAEB7C5));
            y += 14;
        }
        y += 12;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choices_actions_54dbb3"), 0x8DB7FF));
        y += 14;
        JsonArray choices = DialogueDocument.array(node, "choice");
        if (choices.size() == 0) {
            this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choices_c2da96"), 0xAEB7C5));
            return;
        }
        for (int i = 0; i < choices.size(); ++i) {
            JsonObject choice = this.choiceAt(choices, i);
            this.labels.add(new Label(x, y, "Choice " + (i + 1) + ": " + this.localizedChoiceLabel(choice, i, "(empty)"), 0xE8ECF5));
            y += 14;
            JsonArray actions = DialogueDocument.array(choice, "actions");
            if (actions.size() == 0) {
                this.labels.add(new Label(x + 8, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_b6403c"), 0xAEB7C5));
                y += 14;
                continue;
            }
            for (int j = 0; j < actions.size(); ++j) {
                JsonObject action = this.objectAt(actions, j, DialogueDocument.defaultAction("goto", ""));
                this.labels.add(new Label(x + 8, y, this.actionSummary(action), 0xAEB7C5));
                y += 14;
            }
        }
    }

    private void addConditionNav(int x, int y, JsonArray conditions, int index, String prefix) {
        this.addButton(x, y, 48, LorvifenGameEditorText.translate("lorvifen.editor.ui.prev_e96fea"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
        this.addButton(x + 54, y, 48, LorvifenGameEditorText.translate("lorvifen.item_settings.next"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                // There is no upper bound here. addConditionListEditor clamps the index to the
                // list size when the page is built again.
                ++this.nodeConditionIndex;
            } else if ("route".equals(prefix)) {
                ++this.routeConditionIndex;
            } else {
                ++this.choiceConditionIndex;
            }
            this.reopen(this.page);
        });
        this.addButton(x + 108, y, 58, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
            this.syncVisibleFields();
            // This removes the index captured when the page was built. The selection then steps
            // back one so it points at an element that still exists, and stays at 0 when the first
            // element is deleted.
            this.removeAt(conditions, index);
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner) {
        return this.addConditionListEditor(x, y, width, conditions, owner, true);
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner, boolean deleteInListHeader) {
        // The stored index is clamped against the current list size on every build, and the
        // clamped value is written back. That is what corrects the unbounded Next button and any
        // index left over from a longer list.
        final int selected = DialogueEditorScreen.clampIndex(this.conditionIndex(owner), conditions.size());
        this.setConditionIndex(owner, selected);
        int listWidth = Math.min(250, Math.max(180, width / 3));
        int rowHeight = 38;
        int remainingHeight = Math.max(34, DialogueEditorScreen.this.contentPanelBottom(DialogueEditorScreen.this.layout()) - y - 42);
        // The choice list grows at 38px per row, with a 34px minimum, up to max(114, half the
        // content body). For example, three conditions give 114. With a 400px body the cap is 200.
        int listHeight = "choice".equals(owner)
                ? Math.min(Math.max(34, conditions.size() * rowHeight), Math.max(114, (DialogueEditorScreen.this.contentPanelBottom(DialogueEditorScreen.this.layout()) - DialogueEditorScreen.this.contentBodyTop(DialogueEditorScreen.this.layout())) / 2))
                : remainingHeight;
        // first is always 0, so index equals i and rows are laid out from the top without offset.
        int first = 0;

        this.addSelectionCheck(x, y - 5, conditions);
        this.labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"), 0x8DB7FF));
        int rowY;
        if (deleteInListHeader) {
            Button deleteConditions = this.addButton(x + 30, y + 16, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
                this.syncVisibleFields();
                this.setConditionIndex(owner, this.checkedRows.delete(conditions, this.conditionIndex(owner)));
                this.reopen(this.page);
            });
            deleteConditions.active = this.checkedRows.any(conditions);
            // Mirrors the disabled look onto the most recently added StyledButton. This only holds
            // while addButton appends its styled counterpart last.
            this.styledButtons.get(this.styledButtons.size() - 1).disabled = !this.checkedRows.any(conditions);
            rowY = y + 42;
        } else {
            rowY = y + 18;
        }
        this.rowViewport("condition", x, rowY, listWidth, listHeight, false);
        for (int i = 0; i < conditions.size(); ++i) {
            // The list sizes are recorded before the row adds anything, so the sublists below hold
            // exactly this row's labels and buttons. List.copyOf snapshots them so that labels
            // added later do not shift into this row.
            int completeLabelStart = this.labels.size();
            int completeButtonStart = this.styledButtons.size();
            int index = first + i;
            JsonObject condition = this.conditionAt(conditions, index);
            this.normalizeConditionForUi(condition);
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            // The row box is 4px shorter than the row pitch, which leaves a gap between rows.
            this.conditionRows.add(new ConditionRow(x, by, listWidth, rowHeight - 4, owner, index, active));
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            String key = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            this.labels.add(new Label(x + 30, by + 7, (index + 1) + " " + type + " " + op, active ? 0xFFFFFF : 0xD8DDE8));
            this.labels.add(new Label(x + 30, by + 21, key.isBlank() ? "(empty)" : key, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = this.conditionRows.get(this.conditionRows.size() - 1);
            declaredRowLabels.put(completeRow, List.copyOf(this.labels.subList(completeLabelStart, this.labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(this.styledButtons.subList(completeButtonStart, this.styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        // The editor is at least 120 wide. Otherwise it is bounded by both the width left after
        // the list and the main panel's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, DialogueEditorScreen.this.layout().mainX + DialogueEditorScreen.this.layout().mainWidth - 24 - editorX));
        String prefix = this.conditionFieldPrefix(owner);
        this.labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_condition_af13b0"), 0x8DB7FF));
        this.labels.add(new Label(editorX + 134, y, this.countLabel(selected, conditions.size()), 0xD8DDE8));
        int detailLabelsStart = this.labels.size();
        int detailFieldsStart = this.fieldStyles.size();
        this.addConditionFields(editorX, y + 28, editorWidth, prefix, this.conditionAt(conditions, selected));

        // The returned bottom is the lowest of the list, the detail labels (counted as 20px tall)
        // and the detail fields, plus 20px of spacing for whatever follows.
        int bottom = rowY + listHeight;
        for (int i = detailLabelsStart; i < this.labels.size(); ++i) {
            bottom = Math.max(bottom, this.labels.get(i).y + 20);
        }
        for (int i = detailFieldsStart; i < this.fieldStyles.size(); ++i) {
            bottom = Math.max(bottom, this.fieldStyles.get(i).y + this.fieldStyles.get(i).height);
        }
        return bottom + 20;
    }

    private void addConditionFields(int x, int y, int width, String prefix, com.google.gson.JsonObject condition) {
        // Normalisation has to come first. It may rewrite type, op and key, and the controls below
        // read those values back from the condition.
        normalizeConditionForUi(condition);
        String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        String op = DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]);
        addSelectButton(prefix + ".type", x, y - 5, 116, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), condition, "type", conditionTypeValues(), "tag");
        addSelectButton(prefix + ".op", x + 126, y - 5, 94, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), condition, "op", opsForConditionType(condition), opsForConditionType(condition)[0]);
        int fieldY = y + 30;
        int right = x + width;
        if ("cnpc_stored_data".equals(type)) {
            labels.add(new Label(x, fieldY, tr("screen.lorvifen.condition.scope", "Scope")));
            addSelectButton(prefix + ".scope", x + 58, fieldY - 5, 154, "", condition, "scope",
                    DialogueConditionPanel.scopeValues(type), "player");
            labels.add(new Label(x, fieldY + 28, tr("screen.lorvifen.condition_editor.key", "Key")));
            // Boxes use min(max, max(min, available)) throughout. The box fills the free width but
            // stays within fixed bounds, e.g. right - x = 300 gives 242, while 100 gives 120.
            addBox(prefix + ".key", x + 58, fieldY + 24, Math.min(360, Math.max(120, right - x - 58)),
                DialogueDocument.string(condition, "key", ""), 256);
            if (conditionNeedsValue(type, op)) {
                labels.add(new Label(x, fieldY + 56, tr("screen.lorvifen.condition.value_type", "Value Type")));
                addSelectButton(prefix + ".valueType", x + 82, fieldY + 51, 138, "", condition, "valueType",
                        DialogueConditionPanel.valueTypeValues(type), "auto");
                int valueX = x + 234;
                String expectedLabel = tr("screen.lorvifen.condition.expected_value", "Expected");
                // The value box starts 8px after the measured label text, so translations of any
                // length do not overlap it.
                int expectedWidth = font.width(expectedLabel) + 8;
                labels.add(new Label(valueX, fieldY + 56, expectedLabel));
                addBox(prefix + ".value", valueX + expectedWidth, fieldY + 52,
                        Math.min(250, Math.max(80, right - valueX - expectedWidth)),
                        DialogueDocument.string(condition, "value", ""), 256);
            } else {
                labels.add(new Label(x, fieldY + 56, tr("screen.lorvifen.condition.presence_only",
                        "This operator only checks whether the key exists.")));
            }
            // Only one warning is shown: missing CustomNPCs takes precedence over the
            // context-entity note.
            if (!LorvifenPlatform.isModLoaded("customnpcs")) {
                labels.add(new Label(x, fieldY + 84, tr("screen.lorvifen.condition.customnpcs_unavailable",
                        "CustomNPCs is unavailable; this condition evaluates false."), 0xFFFFB26B));
            } else if ("context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))) {
                labels.add(new Label(x, fieldY + 84, tr("screen.lorvifen.condition.context_entity_required",
                        "Context Entity requires an NPC-driven check."), 0xFFFFB26B));
            }
        } else if ("tag".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            // The key falls back to the legacy "tag" field when "key" is blank.
            addBox(prefix + ".key", x + 42, fieldY - 4, Math.min(320, Math.max(120, right - x - 42)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", "")), 256);
            labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("lorvifen.editor.ui.tag_compares_presence_only_2e1bc6")));
        } else if ("item".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.item_id")));
            int findW = 58;
            // When an amount is shown, the key box takes half of what is left after 250px is
            // reserved, clamped to 110..210. For example, right - x = 500 gives (500 - 250) / 2 =
            // 125.
            int keyBoxW = conditionNeedsValue(type, op) ? Math.min(210, Math.max(110, (right - x - 250) / 2)) : Math.min(360, Math.max(120, right - x - 58));
            // This caps the box so the 58px find button and its 8px gap still fit, but the box
            // never drops below 100px. It may overflow on narrow screens.
            int actualKeyBoxW = Math.min(keyBoxW, Math.max(100, right - x - 58 - findW - 8));
            addBox(prefix + ".key", x + 58, fieldY - 4, actualKeyBoxW, DialogueDocument.string(condition, "key", ""), 256);
            addPickerButton(prefix + ".key", x + 66 + actualKeyBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if (conditionNeedsValue(type, op)) {
                // The amount starts after the key box, the find button and a 24px gap. That leaves
                // 16px between the end of the button (x + 124 + width) and the amount label.
                int amountX = x + 58 + actualKeyBoxW + findW + 24;
                labels.add(new Label(amountX, fieldY, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.restock.amount")));
                addBox(prefix + ".value", amountX + 62, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 62)),
                    numericText(firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", "1")), "1"), 16);
            }
        } else if ("faction_score".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction")));
            int keyBoxW = Math.min(260, Math.max(120, (right - x - 156) / 2));
            addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(keyBoxW, Math.max(100, right - x - 68)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "faction", "")), 128);
            int amountX = x + 68 + keyBoxW + 14;
            labels.add(new Label(amountX, fieldY, LorvifenGameEditorText.translate("lorvifen.editor.ui.points_4b2a6a")));
            addBox(prefix + ".value", amountX + 58, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 58)),
                numericText(DialogueDocument.string(condition, "value", "0"), "0"), 16);
        } else if ("advancement".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.advancement")));
            int findW = 58;
            int boxW = Math.min(360, Math.max(120, right - x - 96 - findW - 8));
            addBox(prefix + ".key", x + 96, fieldY - 4, boxW,
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "advancement", "")), 256);
            addPickerButton(prefix + ".key", x + 104 + boxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("lorvifen.editor.ui.checks_whether_the_player_has_completed_it_e3d91e")));
        } else if ("ftb".equals(type) || "ftb_task".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.quest")));
            int findW = 58;
            int questBoxW = Math.min(360, Math.max(140, right - x - 68 - findW - 8));
            addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(questBoxW, Math.max(100, right - x - 68 - findW - 8)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "quest", "")), 256);
            addPickerButton(prefix + ".key", x + 76 + questBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) {
                labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.task")));
                addBox(prefix + ".task", x + 68, fieldY + 24, 80, numericText(DialogueDocument.string(condition, "task", "0"), "0"), 16);
            }
        } else {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("lorvifen.editor.ui.key_id_503589")));
            int keyBoxW = Math.min(280, Math.max(100, (right - x - 140) / 2));
            addBox(prefix + ".key", x + 54, fieldY - 4, keyBoxW, DialogueDocument.string(condition, "key", ""), 256);
            int valueLabelX = x + 54 + keyBoxW + 14;
            labels.add(new Label(valueLabelX, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.value")));
            int valueBoxX = valueLabelX + 50;
            addBox(prefix + ".value", valueBoxX, fieldY - 4, Math.min(260, Math.max(90, right - valueBoxX)), DialogueDocument.string(condition, "value", ""), 512);
        }
    }

    /**
     * Rewrites the condition in place so the stored JSON matches the controls. The order is fixed:
     * type, then type defaults, then the op list, then legacy migrations, then op validation, and
     * finally removal of fields the type does not use.
     */
    private void normalizeConditionForUi(com.google.gson.JsonObject condition) {
        String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        if (!type.equals(DialogueDocument.string(condition, "type", ""))) {
            condition.addProperty("type", type);
        }
        DialogueConditionPanel.applyTypeDefaults(condition);
        String[] ops = opsForConditionType(condition);
        String op = DialogueDocument.string(condition, "op", ops.length == 0 ? "" : ops[0]);
        // The legacy "quest" is copied into "key" only when "key" is blank. This copy must come
        // before the removal of "quest" at the end of this method.
        if (("ftb".equals(type) || "ftb_task".equals(type)) && DialogueDocument.string(condition, "key", "").isBlank()
                && !DialogueDocument.string(condition, "quest", "").isBlank()) {
            condition.addProperty("key", DialogueDocument.string(condition, "quest", ""));
        }
        if ("ftb".equals(type) || "ftb_task".equals(type)) {
            // This must run before the op check and before "value" is stripped below, because the
            // old FTB form keeps its boolean in "value". Stripping "value" afterwards also keeps
            // the inversion from running twice: a second pass would flip a negated op back.
            op = normalizeLegacyFtbBooleanCondition(condition, op);
        }
        boolean valid = false;
        for (String candidate : ops) {
            if (candidate.equals(op)) {
                valid = true;
                break;
            }
        }
        // An op not offered for the type falls back to the first entry. With an empty op list, any
        // op, including "", is kept as is.
        if (!valid && ops.length > 0) {
            condition.addProperty("op", ops[0]);
            op = ops[0];
        }
        // && binds tighter than ||, so the operator test applies only to "item". Tag, advancement
        // and FTB conditions always lose "value" and "amount".
        if ("tag".equals(type) || "advancement".equals(type) || "ftb".equals(type) || "ftb_task".equals(type)
                || "item".equals(type) && !conditionNeedsValue(type, op)) {
            condition.remove("value");
            condition.remove("amount");
        }
        // Item ops that need a value get a numeric 1 when the value is blank. Faction scores get 0
        // in the same way.
        if ("item".equals(type) && conditionNeedsValue(type, op) && DialogueDocument.string(condition, "value", "").isBlank()) {
            condition.addProperty("value", 1);
        }
        if ("faction_score".equals(type) && DialogueDocument.string(condition, "value", "").isBlank()) {
            condition.addProperty("value", 0);
        }
        if (!"ftb_task".equals(type)) {
            condition.remove("task");
        }
        if ("ftb".equals(type) || "ftb_task".equals(type)) {
            condition.remove("quest");
        }
    }

    /** Converts old FTB boolean aliases (`key=<quest>, value=false`) into the current fixed-state operator. */
    private String normalizeLegacyFtbBooleanCondition(com.google.gson.JsonObject condition, String op) {
        String value = DialogueDocument.string(condition, "value", "");
        if (value.isBlank()) {
            return op;
        }
        // "true"/"false" match in any case, but "0" and "1" must match exactly. Any other value
        // leaves the op unchanged.
        boolean falsey = "false".equalsIgnoreCase(value) || "0".equals(value);
        boolean truthy = "true".equalsIgnoreCase(value) || "1".equals(value);
        if (!falsey && !truthy) {
            return op;
        }
        // A truthy value already agrees with the op, so only a falsey value leads to inversion.
        if (!falsey) {
            return op;
        }
        // A falsey value turns the op into its opposite, for example completed with false becomes
        // not_completed. Ops not listed are still written back unchanged.
        String next = switch (op) {
            case "completed" -> "not_completed";
            case "started" -> "not_started";
            case "not_completed" -> "completed";
            case "not_started" -> "started";
            default -> op;
        };
        condition.addProperty("op", next);
        return next;
    }

    private boolean conditionNeedsValue(String type, String op) {
        return DialogueConditionPanel.needsValue(type, op);
    }

    /**
     * Lays out the controls for the route's action type and returns the next free y. Rows are 28px
     * apart and each branch ends 32px below its last row.
     */
    private int addRouteActionFields(int x, int y, int width, com.google.gson.JsonObject route) {
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        // The normalised action type is written back so the stored route matches the branch used.
        if (!type.equals(DialogueDocument.string(route, "actionType", ""))) route.addProperty("actionType", type);
        // Quest actions are checked first, so a type DialogueQuestAction accepts never reaches the
        // branches below.
        if (DialogueQuestAction.editable(type)) return addQuestActionFields("route", x, y, width, route);
        if ("command".equals(type)) {
            labels.add(new Label(x, y, "Command"));
            // The command falls back to the generic "value" field when "command" is blank.
            EditBox box = addBox("route.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(route, "command", ""), DialogueDocument.string(route, "value", "")), 512);
            attachCommandSuggestions(box);
            return y + 32;
        } else if ("item".equals(type)) {
            addSelectButton("route.itemOp", x, y - 5, 106, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), route, "itemOp", ACTION_ITEM_OPS, "give");
            labels.add(new Label(x + 124, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int itemBoxW = Math.min(300, Math.max(120, width - 228));
            // The item id falls back to the generic "key", and to minecraft:stone when both are
            // blank.
            addBox("route.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(route, "itemId", ""), DialogueDocument.string(route, "key", ""), "minecraft:stone"), 256);
            addPickerButton("route.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("route.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(route, "count", "1"), "1"), 16);
            return y + 32;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("route.factionOp", x, y - 5, 126, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), route, "factionOp", ACTION_FACTION_OPS, "add");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.id_name_bcf5c9")));
            addBox("route.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(route, "faction", ""), DialogueDocument.string(route, "key", "")), 128);
            y += 28;
            labels.add(new Label(x, y, "Amount"));
            addBox("route.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(route, "amount", "0"), "0"), 16);
            return y + 32;
        }
        if ("tag".equals(type)) {
            addSelectButton("route.op", x, y - 5, 92, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), route, "op", ACTION_TAG_OPS, "add");
            labels.add(new Label(x + 112, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            addBox("route.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(route, "key", ""), 256);
            return y + 32;
        }
        if ("advancement".equals(type)) {
            addSelectButton("route.advancementOp", x, y - 5, 128, LorvifenGameEditorText.translate("lorvifen.editor.ui.adv_9a7699"), route, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int findW = 58;
            int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
            addBox("route.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(route, "advancement", ""), DialogueDocument.string(route, "value", "")), 256);
            addPickerButton("route.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            y += 28;
            labels.add(new Label(x, y, "Criterion"));
            addBox("route.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(route, "criterion", ""), 128);
            return y + 32;
        }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
            addBox("route.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)),
                    firstNonBlank(DialogueDocument.string(route, "animation", ""),
                            DialogueDocument.string(route, "clip", ""),
                            DialogueDocument.string(route, "value", "idle")), 160);
            y += 28;
            addSelectButton("route.playback", x, y - 5, 150, tr("gecko_playback", "Playback"),
                    route, "playback", ACTION_GECKO_PLAYBACK, "once");
            labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
            addBox("route.speed", x + 216, y - 4, 72,
                    DialogueDocument.string(route, "speed", "1.0"), 12);
            y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
            addBox("route.durationTicks", x + 104, y - 4, 84,
                    DialogueDocument.string(route, "durationTicks", "120"), 8);
            return y + 32;
        }
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            labels.add(new Label(x, y, "Quest"));
            int findW = 58;
            int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
            addBox("route.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(route, "quest", ""), 256);
            addPickerButton("route.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) {
                y += 28;
                labels.add(new Label(x, y, "Task"));
                addBox("route.task", x + 50, y - 4, 80, DialogueDocument.string(route, "task", "0"), 32);
            }
            return y + 32;
        }
        // A negative result means no addon picker handled this type. The help text is shown
        // instead.
        int addonPickerY = addAddonActionJsonPicker(x, y, width, route, type, true);
        if (addonPickerY >= 0) return addonPickerY;
        labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
        return y + 32;
    }

    /**
     * Builds the controls for one action and returns after the branch for its type. A stored type
     * is normalized first. Types with no branch here fall through to a registered addon picker or
     * to help text.
     */
    private void addActionFields(int x, int y, int width, JsonObject action) {
        String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
        // A missing type reads as "" here but normalizes from "goto", so an action with no type
        // gets one written in. A type that is already normalized is left untouched.
        if (!type.equals(DialogueDocument.string(action, "type", ""))) {
            action.addProperty("type", type);
        }
        addSelectButton("action.type", x, y - 5, 132,
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), action, "type", actionTypeValues(),
                "goto");
        y += 30;
        if (DialogueQuestAction.editable(type)) {
            addQuestActionFields("action", x, y, width, action);
            return;
        }
        if ("goto".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc")));
            addSelectButton("action.value", x + 46, y - 5, Math.min(280, Math.max(130, width - 46)),
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.node_260f7a"), action, "value", new String[0], "");
            return;
        }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
            addBox("action.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)),
                    firstNonBlank(DialogueDocument.string(action, "animation", ""),
                    DialogueDocument.string(action, "clip", ""), DialogueDocument.string(action, "value", "idle")), 160);
            y += 28;
            addSelectButton("action.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), action, "playback",
                    ACTION_GECKO_PLAYBACK, "once");
            labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
            addBox("action.speed", x + 216, y - 4, 72, DialogueDocument.string(action, "speed", "1.0"), 12);
            y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
            addBox("action.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(action, "durationTicks", "120"),
                    8);
            return;
        }
        if ("go_shop".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88")));
            // Older actions kept the shop id in "value". It is copied into "shop" only when "shop"
            // is blank, so the select button always has a stored id to show.
            if (DialogueDocument.string(action, "shop", "").isBlank()) {
                DialogueDocument.putString(action, "shop",
                        firstNonBlank(DialogueDocument.string(action, "value", ""), "bound"));
            }
            addSelectButton("action.shop", x + 46, y - 5, Math.min(320, Math.max(130, width - 46)),
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), action, "shop",
                    shopIds("action.shop"), "bound");
            return;
        }
        if ("go_teleporter".equals(type)) {
            labels.add(new Label(x, y, "Teleporter"));
            // Unlike the shop branch, this always rewrites "teleporter" through resolveSetPath, so
            // just opening the fields can change the stored value.
            DialogueDocument.putString(action, "teleporter",
                    TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""),
                    DialogueDocument.string(action, "value", ""))));
            addSelectButton("action.teleporter", x + 72, y - 5, Math.min(320, Math.max(130, width - 72)), "Teleporter",
                    action, "teleporter", teleporterIds("action.teleporter"), "default_teleporter_set.json");
            return;
        }
        if ("close".equals(type)) {
            labels.add(new Label(x, y, "No extra values for " + type + "."));
            return;
        }
        if ("command".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.command.value")));
            EditBox box = addBox("action.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)),
                    firstNonBlank(DialogueDocument.string(action, "command", ""),
                    DialogueDocument.string(action, "value", "")), 512);
            attachCommandSuggestions(box);
            return;
        }
        if ("item".equals(type)) {
            addSelectButton("action.itemOp", x, y - 5, 106,
                    LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), action, "itemOp", ACTION_ITEM_OPS,
                    "give");
            labels.add(new Label(x + 124, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            // The id box fills the width left after the op button and label, clamped to 120..300.
            // The picker sits 8 px after the box, which starts at x+150. Example: width 400 gives
            // 172, so the picker sits at x+330.
            int itemBoxW = Math.min(300, Math.max(120, width - 228));
            addBox("action.itemId", x + 150, y - 4, itemBoxW,
                    firstNonBlank(DialogueDocument.string(action, "itemId", ""),
                    DialogueDocument.string(action, "key", ""), "minecraft:stone"), 256);
            addPickerButton("action.itemId", x + 158 + itemBoxW, y - 5, 70,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.count")));
            addBox("action.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(action, "count", "1"), "1"),
                    16);
            return;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("action.factionOp", x, y - 5, 126,
                    LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), action, "factionOp",
                    ACTION_FACTION_OPS, "add");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.id_name_bcf5c9")));
            addBox("action.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)),
                    firstNonBlank(DialogueDocument.string(action, "faction", ""),
                    DialogueDocument.string(action, "key", "")), 128);
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.restock.amount")));
            addBox("action.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(action, "amount", "0"), "0"),
                    16);
            return;
        }
        if ("tag".equals(type)) {
            addSelectButton("action.op", x, y - 5, 92, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"),
                    action, "op", ACTION_TAG_OPS, "add");
            labels.add(new Label(x + 112, y,
                    LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            addBox("action.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)),
                    DialogueDocument.string(action, "key", ""), 256);
            return;
        }
        if ("advancement".equals(type)) {
            addSelectButton("action.advancementOp", x, y - 5, 128,
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.adv_9a7699"), action, "advancementOp",
                    ACTION_ADVANCEMENT_OPS, "grant");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int findW = 58;
            // This is the width minus the label offset, the find button and an 8 px gap, clamped
            // to 120..360. Example: width 500 gives 500-172-58-8 = 262, so the button lands at
            // x+442.
            int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
            addBox("action.advancement", x + 172, y - 4, boxW,
                    firstNonBlank(DialogueDocument.string(action, "advancement", ""),
                    DialogueDocument.string(action, "value", "")), 256);
            addPickerButton("action.advancement", x + 180 + boxW, y - 5, findW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.quest_editor.actions.criterion")));
            addBox("action.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)),
                    DialogueDocument.string(action, "criterion", ""), 128);
            return;
        }
        // ftb_task and ftb_complete share the quest box below. Only ftb_task adds the task index
        // box.
        if (!"ftb_task".equals(type) && !"ftb_complete".equals(type)) {
            // Addon action types: use a registered JSON picker if one exists, otherwise show help text.
            if (addAddonActionJsonPicker(x, y, width, action, type, false) >= 0) {
                return;
            }
            labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
            return;
        }
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.quest")));
        int findW = 58;
        int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
        addBox("action.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(action, "quest", ""), 256);
        addPickerButton("action.quest", x + 58 + questBoxW, y - 5, findW,
                EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
        if ("ftb_task".equals(type)) {
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.task")));
            addBox("action.task", x + 50, y - 4, 80, DialogueDocument.string(action, "task", "0"), 32);
        }
    }

    // Returns the next free y position, or -1 when no picker is registered for the action type.
    private int addAddonActionJsonPicker(int x, int y, int width, JsonObject owner, String actionType, boolean route) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(actionType).orElse(null);
        if (picker == null) {
            return -1;
        }
        String value = firstNonBlank(DialogueDocument.string(owner, picker.property(), ""),
                DialogueDocument.string(owner, "value", ""), picker.defaultValue());
        DialogueDocument.putString(owner, picker.property(), value);
        String label = LorvifenGameEditorText.translateIfKey(picker.label());
        String selectKey = route ? "route.addonJson" : "action.addonJson";
        addSelectButton(selectKey, x, y - 5, Math.min(420, Math.max(130, width)), label, owner, picker.property(),
                addonServerJsonIds(selectKey), picker.defaultValue());
        if ("lorvifen:scene".equals(actionType)) {
            // Scene actions get three continuation boxes. Their responders write into the owner on
            // every edit, so these keys do not depend on the sync pass.
            for (String property : List.of("next", "onSkip", "onFailure")) {
                y += 28;
                labels.add(new Label(x, y, LorvifenGameEditorText.translateIfKey("lorvifen.scene.continue." + property.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT))));
                EditBox continuation = addBox((route ? "route." : "action.") + property, x + 100, y - 4,
                        Math.min(320, Math.max(100, width - 100)), DialogueDocument.string(owner, property, ""), 128);
                continuation.setResponder(valueText -> DialogueDocument.putString(owner, property, valueText));
            }
        }
        // Callers here only test for a result of at least 0 to learn that a picker was shown.
        return y + 32;
    }

    /**
     * Does nothing unless the size box is on screen. Text that is not an integer leaves the stored
     * override as it was.
     */
    private void syncChoiceTextSize() {
        if (!boxes.containsKey("choiceTextSize")) {
            return;
        }

        try {
            DialogueChoiceTextSize.putOverride(currentNode(), Integer.parseInt(field("choiceTextSize").trim()));
        } catch (NumberFormatException ignored) {
            // Keep the previous valid value while the user types.
        }
    }

    private void syncVisibleFields() {
        applyManager.syncVisibleFields();
    }

    /**
     * Copies only the current page's fields into the draft. Only the entry at the current index of
     * each list is synced, and an empty list is skipped. clamp runs after every page.
     */
    private void applyVisibleFieldsDirect() {
        if (page == 0) {
            JsonObject node = currentNode();
            JsonObject meta = DialogueDocument.object(node, "meta");
            // Page 0 always marks the node's meta as a set and makes sure the named set exists.
            DialogueDocument.putString(meta, "kind", "set");
            String setName = currentSetName();
            DialogueDocument.putString(meta, "setName", setName);
            ensureSet(setName);
            syncSpeakerFields(node);
            JsonArray conditions = DialogueDocument.array(node, "conditions");
            if (conditions.size() > 0) {
                syncCondition(conditionAt(conditions, nodeConditionIndex), "nodeCond");
            }
        } else if (page == 1) {
            DialogueDocument.putString(currentNode(), "text", field("nodeText"));
            syncTextFx(currentNode());
        } else if (page == 2) {
            JsonArray routes = DialogueDocument.array(currentNode(), "routes");
            if (routes.size() > 0) {
                JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
                syncRoute(route);
                JsonArray conditions = DialogueDocument.array(route, "conditions");
                if (conditions.size() > 0) {
                    syncCondition(conditionAt(conditions, routeConditionIndex), "routeCond");
                }
            }
        } else if (page == 3) {
            syncChoiceTextSize();
            JsonObject choice = selectedChoice();
            if (choice != null) {
                DialogueDocument.putString(choice, "label", field("choiceLabel"));
                syncChoicePulse(choice);
                String mode = fieldOr("choiceConditionMode", DialogueDocument.string(choice, "conditionMode", "and"));
                // Any mode other than "or", in any case, is stored as "and".
                choice.addProperty("conditionMode", "or".equalsIgnoreCase(mode) ? "or" : "and");
                JsonArray conditions = DialogueDocument.array(choice, "conditions");
                if (conditions.size() > 0) {
                    syncCondition(conditionAt(conditions, choiceConditionIndex), "choiceCond");
                }
                JsonArray actions = DialogueDocument.array(choice, "actions");
                if (actions.size() > 0) {
                    syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", "")));
                }
                syncChoiceFx(choice);
            }
        } else if (page == 4) {
            JsonObject choice = selectedChoice();
            if (choice != null) {
                JsonArray actions = DialogueDocument.array(choice, "actions");
                if (actions.size() > 0) {
                    syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", "")));
                }
            }
        } else if (page == 5) {
            JsonObject root = draft.root();
            JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
            syncDialogueGuiFields(gui);
        }
        draft.clamp();
    }

    /**
     * Rebuilds four stored keys from one path so that guiJsonPath, guiJsonSubPath and
     * guiJsonFileName always agree.
     */
    private void syncDialogueGuiFields(JsonObject gui) {
        if (gui == null) {
            return;
        }
        String source = fieldOr("guiSource", DialogueDocument.string(gui, "guiSource", "default")).trim();
        if (source.isBlank()) {
            source = "default";
        }
        String rawFile = fieldOr("guiFileName", DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")).trim().replace('\\', '/');
        // The current path comes from guiJsonPath, else subpath plus file name, else the file name
        // alone.
        String existingPath = firstNonBlank(
                DialogueDocument.string(gui, "guiJsonPath", ""),
                joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", "")
        );
        String normalizedFile = normalizeGuiJsonPath(rawFile);
        String existingFile = guiFileName(existingPath);
        // A bare file name that matches the current file keeps the current folder. Example: stored
        // "menus/default_dialogue_gui.json" and typed "default_dialogue_gui" keep "menus/...". Any
        // other bare name drops the folder.
        String path = !rawFile.contains("/") && !existingPath.isBlank() && normalizedFile.equals(existingFile)
                ? normalizeGuiJsonPath(existingPath)
                : normalizedFile;
        String fileName = guiFileName(path);
        String subPath = guiSubPath(path);
        DialogueDocument.putString(gui, "guiSource", source);
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", path);
    }

    /**
     * Turns backslashes into slashes, strips leading slashes and collapses repeated ones, then
     * adds ".json" if it is missing. Blank input becomes "default_dialogue_gui.json". The blank
     * check comes before the suffix so "" never becomes ".json". Example: " \a//b " gives
     * "a/b.json".
     */
    private static String normalizeGuiJsonPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        // One replace pass can leave "//" behind: "a///b" becomes "a//b". The loop repeats until
        // none are left.
        while (value.contains("//")) {
            value = value.replace("//", "/");
        }
        if (value.isBlank()) {
            value = "default_dialogue_gui.json";
        }
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value + ".json";
        }
        // This name is always mapped to the default GUI file.
        if ("sample_gui.json".equalsIgnoreCase(value)) {
            return "default_dialogue_gui.json";
        }
        return value;
    }

    /**
     * Normalizes before splitting, so a blank path yields the default file name.
     */
    private static String guiFileName(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(slash + 1);
    }

    /**
     * The folder is everything before the last slash, or "" when there is no slash.
     */
    private static String guiSubPath(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? "" : value.substring(0, slash);
    }

    /**
     * Joins without normalizing. Slashes at the seam are trimmed, and a blank side returns the
     * other side as is.
     */
    private static String joinGuiPath(String folder, String file) {
        String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
        String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
        while (cleanFolder.endsWith("/")) {
            cleanFolder = cleanFolder.substring(0, cleanFolder.length() - 1);
        }
        while (cleanFile.startsWith("/")) {
            cleanFile = cleanFile.substring(1);
        }
        if (cleanFolder.isBlank()) {
            return cleanFile;
        }
        if (cleanFile.isBlank()) {
            return cleanFolder;
        }
        return cleanFolder + "/" + cleanFile;
    }

    /**
     * Strips leading "./" pieces, then at most one each of the config prefix, the
     * "lorvifen_rpg_maker/" prefix and "gui/", in that order. Example:
     * "./config/lorvifen_rpg_maker/gui/x.json" gives "x.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Writes the condition fields named by prefix into the condition.
     */
    private void syncCondition(JsonObject condition, String prefix) {
        // The older key and value are read before any removal below, with "tag"/"quest" and
        // "amount" as fallbacks, so values stored under those names carry over.
        String oldKey = firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
        String oldValue = firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", ""));
        String oldTask = DialogueDocument.string(condition, "task", "0");
        String oldScope = DialogueConditionPanel.normalizeScope(fieldOr(prefix + ".scope", DialogueDocument.string(condition, "scope", "player")));
        String oldValueType = DialogueConditionPanel.normalizeValueType(fieldOr(prefix + ".valueType", DialogueDocument.string(condition, "valueType", "auto")));
        String type = normalizeConditionType(fieldOr(prefix + ".type", DialogueDocument.string(condition, "type", "tag")));
        // The default op comes from the type still stored on the condition, not from the newly
        // chosen one.
        String op = fieldOr(prefix + ".op", DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]));
        // Types the built-in editor does not handle keep their other properties. Only type, op,
        // key and a needed value are written.
        if (!DialogueConditionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(condition, "type", type);
            DialogueDocument.putString(condition, "op", op);
            DialogueDocument.putString(condition, "key", fieldOr(prefix + ".key", oldKey));
            if (conditionNeedsValue(type, op)) {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            }
            return;
        }
        // Built-in types are rebuilt from scratch, so stale keys from an earlier type do not stay
        // behind.
        condition.remove("key");
        condition.remove("value");
        condition.remove("tag");
        condition.remove("quest");
        condition.remove("task");
        condition.remove("amount");
        DialogueDocument.putString(condition, "type", type);
        DialogueDocument.putString(condition, "op", op);
        DialogueDocument.putString(condition, "key", fieldOr(prefix + ".key", oldKey));
        if (conditionNeedsValue(type, op)) {
            if ("cnpc_stored_data".equals(type)) {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            } else if ("item".equals(type)) {
                // Item counts and faction scores are stored as integers. Other numeric comparisons
                // keep a number as text.
                putInt(condition, "value", numericText(fieldOr(prefix + ".value", firstNonBlank(oldValue, "1")), "1"));
            } else if ("faction_score".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(prefix + ".value", firstNonBlank(oldValue, "0")), "0"));
            } else if (isNumericComparison(op)) {
                DialogueDocument.putString(condition, "value", numberText(fieldOr(prefix + ".value", oldValue), "0"));
            } else {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            }
        } else {
            condition.remove("value");
        }
        // scope and valueType are kept only for cnpc_stored_data. The task index is kept only for
        // ftb_task.
        if ("cnpc_stored_data".equals(type)) {
            DialogueDocument.putString(condition, "scope", oldScope);
            DialogueDocument.putString(condition, "valueType", oldValueType);
        } else {
            condition.remove("scope");
            condition.remove("valueType");
        }
        if ("ftb_task".equals(type)) {
            putInt(condition, "task", numericText(fieldOr(prefix + ".task", oldTask), "0"));
        }
        normalizeConditionForUi(condition);
    }

    /**
     * Adds the quest id row, an optional objective row and the wrapped help text. Returns the y
     * just below these, plus a 12-pixel gap, for the next control.
     */
    private int addQuestActionFields(
            String prefix,
            int x,
            int y,
            int width,
            JsonObject owner
    ) {
        String questKey = prefix + ".drmQuest";
        String questLabel = tr("lorvifen.dialogue.quest.id", "Quest ID");
        String findLabel = tr("lorvifen.dialogue.quest.find", "Find");
        // The Find button is at least 48 wide, or the label width plus 16. The field takes the
        // remaining width, clamped to 80..320. With width 400 and findWidth 48 the field is 320,
        // and with width 100 it is 80.
        int findWidth = Math.max(48, font.width(findLabel) + 16);

        labels.add(new Label(x, y, questLabel));
        int fieldY = y + 14;
        int fieldWidth = Math.min(320, Math.max(80, width - findWidth - 8));
        EditBox questBox = addBox(questKey, x, fieldY, fieldWidth, DialogueQuestAction.questId(owner), 256);
        // Each keystroke updates the owner and repaints the summary of the active row. Route
        // summaries get row width minus 20, and action summaries minus 42, which keeps clear of
        // the delete box at the right edge.
        questBox.setResponder(value -> {
            DialogueQuestAction.setQuestId(owner, value);
            if (prefix.equals("route")) {
                for (RouteRow row : routeRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 20, routeSummary(owner));
                    }
                }
            } else {
                for (ActionRow row : actionRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 42, actionSummary(owner));
                    }
                }
            }
        });
        questBox.setHint(LorvifenGameEditorText.literal("pack_id:quest_id"));

        addButton(
                x + fieldWidth + 8,
                fieldY - 1,
                findWidth,
                EditorControlStyle.findLabel(findLabel),
                button -> {
                    // Runs the same syncVisibleFields step that save() starts with before
                    // switching to the picker. The picker callback sets both the JSON and the box.
                    syncVisibleFields();
                    DrmQuestPickerScreen.open(this, DialogueQuestAction.questId(owner), selected -> {
                        DialogueQuestAction.setQuestId(owner, selected);
                        questBox.setValue(selected);
                    });
                }
        );

        // Routes keep their type under "actionType" and actions under "type".
        String actionType = DialogueDocument.string(owner, prefix.equals("route") ? "actionType" : "type", "");
        String hint = addonActionHelp(actionType);
        int helpY = fieldY + 28;
        if (DialogueQuestAction.objectiveAction(actionType)) {
            labels.add(new Label(
                    x,
                    helpY,
                    tr("lorvifen.dialogue.quest.objective_id", "Objective ID")));
            int objectiveY = helpY + 14;
            EditBox objectiveBox = addBox(
                    prefix + ".drmObjective",
                    x,
                    objectiveY,
                    fieldWidth,
                    DialogueQuestAction.objectiveId(owner),
                    256
            );
            objectiveBox.setResponder(value -> DialogueQuestAction.setObjectiveId(owner, value));
            addButton(
                    x + fieldWidth + 8,
                    objectiveY - 1,
                    findWidth,
                    EditorControlStyle.findLabel(findLabel),
                    button -> {
                        syncVisibleFields();
                        DrmQuestPickerScreen.openObjective(this, DialogueQuestAction.questId(owner),
                                DialogueQuestAction.objectiveId(owner), selected -> {
                                    DialogueQuestAction.setObjectiveId(owner, selected);
                                    objectiveBox.setValue(selected);
                                });
                    }
            );
            helpY = objectiveY + 28;
        }
        // The help text is wrapped to at least 80 pixels. The code points of each line are copied
        // into a plain String because Label holds text only.
        for (FormattedCharSequence hintLine : font.split(LorvifenGameEditorText.literal(hint), Math.max(80, width))) {
            StringBuilder hintText = new StringBuilder();
            hintLine.accept((index, style, codePoint) -> {
                hintText.appendCodePoint(codePoint);
                return true;
            });
            labels.add(new Label(x, helpY, hintText.toString(), 0x8db7ff));
            helpY += font.lineHeight + 2;
        }
        return helpY + 12;
    }

    /**
     * Finds the painted row at exactly this x and y and replaces its last text, which is taken to
     * be the summary. Only the first match changes, and the list is remeasured because the new
     * text may wrap differently.
     */
    private void updateQuestSummaryLabel(int x, int y, int width, String summary) {
        for (FlowList list : completeLists.values()) {
            for (RowPaint paint : list.paints) {
                // Position is re-read from the row value, not from sourceX/sourceY, so the match
                // uses the current layout.
                int paintX = rowInt(paint.value, "x");
                int paintY = rowInt(paint.value, "y");
                if (paintX == x && paintY == y && !paint.texts.isEmpty()) {
                    paint.texts.get(paint.texts.size() - 1).label().text = summary;
                    remeasureCompleteRows(list);
                    return;
                }
            }
        }
    }

    /**
     * Writes the visible route fields back into the route JSON. Each field falls back to the value
     * already stored when no box with that key is on screen.
     */
    private void syncRoute(JsonObject route) {
        // All current values are read before the remove block further down deletes them. Moving
        // these reads below it would reset every field to its default.
        String currentGoto = DialogueDocument.string(route, "goto", "");
        String currentValue = DialogueDocument.string(route, "value", "");
        // A shop falls back from "shop" to the shared "value" and then to "bound". The teleporter
        // path is resolved through resolveSetPath both when read here and when written below.
        String currentShop = firstNonBlank(DialogueDocument.string(route, "shop", ""), currentValue, "bound");
        String currentTeleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(firstNonBlank(
                DialogueDocument.string(route, "teleporter", ""),
                currentValue));
        String currentCommand = firstNonBlank(DialogueDocument.string(route, "command", ""), currentValue);
        String currentKey = DialogueDocument.string(route, "key", "");
        String currentOp = DialogueDocument.string(route, "op", "add");
        String currentQuest = DialogueDocument.string(route, "quest", "");
        String currentTask = DialogueDocument.string(route, "task", "0");
        String currentItemOp = DialogueDocument.string(route, "itemOp", "give");
        String currentItemId = firstNonBlank(DialogueDocument.string(route, "itemId", ""), currentKey, "minecraft:stone");
        String currentCount = DialogueDocument.string(route, "count", "1");
        String currentFactionOp = DialogueDocument.string(route, "factionOp", "add");
        String currentFaction = firstNonBlank(DialogueDocument.string(route, "faction", ""), currentKey);
        String currentAmount = DialogueDocument.string(route, "amount", "0");
        String currentAdvancementOp = DialogueDocument.string(route, "advancementOp", "grant");
        String currentAdvancement = firstNonBlank(DialogueDocument.string(route, "advancement", ""), currentValue);
        String currentCriterion = DialogueDocument.string(route, "criterion", "");
        String currentAnimation = firstNonBlank(
                DialogueDocument.string(route, "animation", ""),
                DialogueDocument.string(route, "clip", ""),
                firstNonBlank(currentValue, "idle"));
        String currentPlayback = DialogueDocument.string(route, "playback", "once");
        String currentSpeed = DialogueDocument.string(route, "speed", "1.0");
        String currentDuration = DialogueDocument.string(route, "durationTicks", "120");
        String modeValue = fieldOr("route.mode", DialogueDocument.string(route, "mode", "and"));
        String actionType = normalizeActionType(fieldOr("route.actionType", DialogueDocument.string(route, "actionType", "goto")));
        // Any mode other than a case-insensitive "or" is stored as "and", so "OR" becomes "or" and
        // "xor" becomes "and".
        DialogueDocument.putString(route, "mode", "or".equalsIgnoreCase(modeValue) ? "or" : "and");
        DialogueDocument.putString(route, "actionType", actionType);
        // Mode and actionType are already written for every type. Quest types then update only the
        // quest and objective ids and return before any other key is removed.
        if (DialogueQuestAction.editable(actionType)) {
            DialogueQuestAction.setQuestId(route, fieldOr("route.drmQuest", DialogueQuestAction.questId(route)));
            if (DialogueQuestAction.objectiveAction(actionType)) {
                DialogueQuestAction.setObjectiveId(route, fieldOr("route.drmObjective", DialogueQuestAction.objectiveId(route)));
            }
            return;
        }
        // Routes whose type has no built-in editor keep all their other keys as they are.
        if (!DialogueActionPanel.isBuiltInEditorType(actionType)) {
            return;
        }
        // Removes every built-in key so that only the fields of the current type remain after the
        // branch below.
        route.remove("goto");
        route.remove("linkMode");
        route.remove("filePath");
        route.remove("command");
        route.remove("key");
        route.remove("op");
        route.remove("storeOp");
        route.remove("moneyOp");
        route.remove("itemOp");
        route.remove("itemId");
        route.remove("count");
        route.remove("factionOp");
        route.remove("faction");
        route.remove("advancementOp");
        route.remove("advancement");
        route.remove("criterion");
        route.remove("amount");
        route.remove("quest");
        route.remove("task");
        route.remove("scriptCall");
        route.remove("jsSubPath");
        route.remove("jsFileName");
        route.remove("jsPath");
        route.remove("shop");
        route.remove("teleporter");
        route.remove("value");
        route.remove("animation");
        route.remove("clip");
        route.remove("playback");
        route.remove("speed");
        route.remove("durationTicks");
        if ("goto".equals(actionType)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", currentGoto));
        } else if ("command".equals(actionType)) {
            String command = fieldOr("route.command", currentCommand);
            DialogueDocument.putString(route, "command", command);
            DialogueDocument.putString(route, "value", command);
        } else if ("go_shop".equals(actionType)) {
            // Even an explicitly blank shop box is stored as "bound". The same text goes into
            // "shop" and "value".
            String shop = firstNonBlank(fieldOr("route.shop", currentShop), "bound");
            DialogueDocument.putString(route, "shop", shop);
            DialogueDocument.putString(route, "value", shop);
        } else if ("go_teleporter".equals(actionType)) {
            String teleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(
                    fieldOr("route.teleporter", currentTeleporter));
            DialogueDocument.putString(route, "teleporter", teleporter);
            DialogueDocument.putString(route, "value", teleporter);
        } else if ("item".equals(actionType)) {
            DialogueDocument.putString(route, "itemOp", fieldOr("route.itemOp", currentItemOp));
            DialogueDocument.putString(route, "itemId", fieldOr("route.itemId", currentItemId));
            putInt(route, "count", fieldOr("route.count", currentCount));
        } else if ("faction_score".equals(actionType)) {
            DialogueDocument.putString(route, "factionOp", fieldOr("route.factionOp", currentFactionOp));
            DialogueDocument.putString(route, "faction", fieldOr("route.faction", currentFaction));
            putInt(route, "amount", fieldOr("route.amount", currentAmount));
        } else if ("tag".equals(actionType)) {
            DialogueDocument.putString(route, "op", fieldOr("route.op", currentOp));
            DialogueDocument.putString(route, "key", fieldOr("route.key", currentKey));
        } else if ("advancement".equals(actionType)) {
            DialogueDocument.putString(route, "advancementOp", fieldOr("route.advancementOp", currentAdvancementOp));
            DialogueDocument.putString(route, "advancement", fieldOr("route.advancement", currentAdvancement));
            DialogueDocument.putString(route, "criterion", fieldOr("route.criterion", currentCriterion));
        } else if ("gecko_animation".equals(actionType)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", currentGoto));
            DialogueDocument.putString(route, "animation", fieldOr("route.animation", currentAnimation));
            DialogueDocument.putString(route, "playback", fieldOr("route.playback", currentPlayback));
            putNumberOrString(route, "speed", fieldOr("route.speed", currentSpeed));
            putInt(route, "durationTicks", fieldOr("route.durationTicks", currentDuration));
        } else if ("ftb_task".equals(actionType) || "ftb_complete".equals(actionType)) {
            DialogueDocument.putString(route, "quest", fieldOr("route.quest", currentQuest));
            if ("ftb_task".equals(actionType)) {
                putInt(route, "task", fieldOr("route.task", currentTask));
            }
        }
    }

    /**
     * Mirrors syncRoute for an action object. The order is the same: read every current field,
     * handle quest and addon types, clear the built-in keys, then write only the keys the chosen
     * type uses.
     */
    private void syncAction(JsonObject action) {
        // These reads must stay above the remove block below. Once a key is removed, its old value
        // is gone, and the fallbacks would then return only the literal defaults.
        String currentValue = DialogueDocument.string(action, "value", "");
        String currentCommand = firstNonBlank(DialogueDocument.string(action, "command", ""), currentValue);
        String currentShop = firstNonBlank(DialogueDocument.string(action, "shop", ""), currentValue, "bound");
        String currentTeleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(firstNonBlank(
                DialogueDocument.string(action, "teleporter", ""),
                currentValue));
        String currentKey = DialogueDocument.string(action, "key", "");
        String currentOp = DialogueDocument.string(action, "op", "add");
        String currentQuest = DialogueDocument.string(action, "quest", "");
        String currentTask = DialogueDocument.string(action, "task", "0");
        String currentItemOp = DialogueDocument.string(action, "itemOp", "give");
        // The item id falls back to "key", then to "minecraft:stone". A stored
        // {"key":"minecraft:apple"} with no itemId therefore loads as an apple.
        String currentItemId = firstNonBlank(DialogueDocument.string(action, "itemId", ""), currentKey, "minecraft:stone");
        String currentCount = DialogueDocument.string(action, "count", "1");
        String currentFactionOp = DialogueDocument.string(action, "factionOp", "add");
        String currentFaction = firstNonBlank(DialogueDocument.string(action, "faction", ""), currentKey);
        String currentAmount = DialogueDocument.string(action, "amount", "0");
        String currentAdvancementOp = DialogueDocument.string(action, "advancementOp", "grant");
        String currentAdvancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), currentValue);
        String currentCriterion = DialogueDocument.string(action, "criterion", "");
        String currentAnimation = firstNonBlank(
                DialogueDocument.string(action, "animation", ""),
                DialogueDocument.string(action, "clip", ""),
                firstNonBlank(currentValue, "idle"));
        String currentPlayback = DialogueDocument.string(action, "playback", "once");
        String currentSpeed = DialogueDocument.string(action, "speed", "1.0");
        String currentDuration = DialogueDocument.string(action, "durationTicks", "120");
        String type = normalizeActionType(fieldOr("action.type", DialogueDocument.string(action, "type", "goto")));
        // Quest actions keep every other key untouched and only take the quest and objective ids
        // from the visible boxes.
        if (DialogueQuestAction.editable(type)) {
            DialogueDocument.putString(action, "type", type);
            DialogueQuestAction.setQuestId(action, fieldOr("action.drmQuest", DialogueQuestAction.questId(action)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(action, fieldOr("action.drmObjective", DialogueQuestAction.objectiveId(action)));
            }
            return;
        }
        // For types without a built-in editor, only "type" is rewritten, so any extra keys on the
        // action survive the sync.
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(action, "type", type);
            return;
        }
        // Clears every key any built-in type may write. Switching from "item" to "tag" therefore
        // leaves no itemId or count behind.
        action.remove("value");
        action.remove("command");
        action.remove("linkMode");
        action.remove("filePath");
        action.remove("key");
        action.remove("op");
        action.remove("storeOp");
        action.remove("moneyOp");
        action.remove("itemOp");
        action.remove("itemId");
        action.remove("count");
        action.remove("factionOp");
        action.remove("faction");
        action.remove("advancementOp");
        action.remove("advancement");
        action.remove("criterion");
        action.remove("amount");
        action.remove("quest");
        action.remove("task");
        action.remove("scriptCall");
        action.remove("jsSubPath");
        action.remove("jsFileName");
        action.remove("jsPath");
        action.remove("shop");
        action.remove("teleporter");
        action.remove("animation");
        action.remove("clip");
        action.remove("playback");
        action.remove("speed");
        action.remove("durationTicks");
        DialogueDocument.putString(action, "type", type);
        if ("goto".equals(type)) {
            DialogueDocument.putString(action, "linkMode", "internal");
            DialogueDocument.putString(action, "value", fieldOr("action.value", currentValue));
        } else if ("command".equals(type)) {
            String command = fieldOr("action.command", currentCommand);
            DialogueDocument.putString(action, "command", command);
            DialogueDocument.putString(action, "value", command);
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(action, "animation", fieldOr("action.animation", currentAnimation));
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", currentPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", currentSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", currentDuration));
        } else if ("go_shop".equals(type)) {
            String shop = firstNonBlank(fieldOr("action.shop", currentShop), "bound");
            DialogueDocument.putString(action, "shop", shop);
            DialogueDocument.putString(action, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(
                    fieldOr("action.teleporter", currentTeleporter));
            DialogueDocument.putString(action, "teleporter", teleporter);
            DialogueDocument.putString(action, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(action, "itemOp", fieldOr("action.itemOp", currentItemOp));
            DialogueDocument.putString(action, "itemId", fieldOr("action.itemId", currentItemId));
            putInt(action, "count", fieldOr("action.count", currentCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(action, "factionOp", fieldOr("action.factionOp", currentFactionOp));
            DialogueDocument.putString(action, "faction", fieldOr("action.faction", currentFaction));
            putInt(action, "amount", fieldOr("action.amount", currentAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(action, "op", fieldOr("action.op", currentOp));
            DialogueDocument.putString(action, "key", fieldOr("action.key", currentKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(action, "advancementOp", fieldOr("action.advancementOp", currentAdvancementOp));
            DialogueDocument.putString(action, "advancement", fieldOr("action.advancement", currentAdvancement));
            DialogueDocument.putString(action, "criterion", fieldOr("action.criterion", currentCriterion));
        } else if ("gecko_animation".equals(type)) {
            String animation = fieldOr("action.animation", currentAnimation);
            DialogueDocument.putString(action, "animation", animation);
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", currentPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", currentSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", currentDuration));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(action, "quest", fieldOr("action.quest", currentQuest));
            if ("ftb_task".equals(type)) {
                putInt(action, "task", fieldOr("action.task", currentTask));
            }
        }
    }

    /**
     * The order matters. Fields are synced first, then the start node is made unique and the draft
     * clamped, all before it is sent and the screen closes.
     */
    private void save() {
        syncVisibleFields();
        enforceSingleStart();
        draft.clamp();
        LorvifenGameEditorNetwork.saveDialogue(entityId, draft);
        onClose();
    }

    /**
     * Always returns true, so the key press counts as handled even when saving is refused or a
     * rename fails.
     */
    private boolean quickSave() {
        if (currentDialogueSaveProtected()) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.quick_save_protected",
                    "Default dialogue set is read-only. Use Save As with a new ID."
            ));
            return true;
        }
        // The name is captured before the sync so that a rename done during this save can be
        // detected afterwards.
        String nodeNameBeforeSave = currentName();
        syncVisibleFields();
        if (!applyPendingNodeRenameForSave()) {
            return true;
        }
        // Quick save exports the draft into the default set folder and does not close the screen.
        exportDraft(defaultSetFolder());
        if (!nodeNameBeforeSave.equals(currentName())) {
            // The layout is rebuilt only when the node name changed, so the screen shows the new
            // name.
            init();
        }
        return true;
    }

    /**
     * Returns false when the pending name is blank or already used, which stops quick save before
     * exporting. With no name box on screen there is nothing to rename.
     */
    private boolean applyPendingNodeRenameForSave() {
        EditBox nodeNameBox = boxes.get("nodeName");
        if (nodeNameBox == null) {
            return true;
        }
        String rawName = field("nodeName");
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        if (nextName.equals(oldName)) {
            return true;
        }
        if (nextName.isBlank()) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.node_name_empty",
                    "Node name cannot be empty."
            ));
            return false;
        }
        if (draft.nodes().has(nextName)) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.node_name_exists",
                    "A node with that name already exists."
            ));
            return false;
        }
        // The raw text is passed on, but success is judged against the sanitized name. A rename
        // that ends under a different name counts as failed.
        renameCurrentNode(rawName);
        return nextName.equals(currentName());
    }

    private boolean exportDraft(String folderText) {
        try {
            enforceSingleStart();
            String setName = exportSetName(folderText, currentSetName());
            if (isProtectedDialogueSet(setName)) {
                showStatus("Default dialogue set is read-only. Use Save As with a new ID.");
                return false;
            }
            ensureSet(setName);
            JsonObject payload = exportSetPayload(setName);
            String snapshot = currentSnapshot();
            // Pending state is set before the save call, because the pipeline may deliver the save
            // result during that call.
            pendingServerSaveSnapshot = snapshot;
            pendingServerSaveSetName = setName;
            // While the id is -1, the save-result handler accepts any positive id. If the result
            // arrives during the call, the handler resets the id to 0, and the check below then
            // leaves that outcome alone.
            pendingServerSaveRequestId = SAVE_REQUEST_ID_PENDING_ASSIGNMENT;
            long requestId = jsonPipeline.save("dialogue_set", setFolderName(setName), GSON.toJson(payload));
            if (pendingServerSaveRequestId == SAVE_REQUEST_ID_PENDING_ASSIGNMENT) {
                // A non-positive id means the request was not sent, so the pending state is rolled
                // back.
                if (requestId <= 0L) {
                    pendingServerSaveRequestId = 0L;
                    pendingServerSaveSnapshot = "";
                    pendingServerSaveSetName = "";
                    showStatus("Dialogue set save request failed: " + setName);
                    return false;
                }
                pendingServerSaveRequestId = requestId;
                showStatus("Dialogue set save requested: " + setName);
            }
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", setFolderName(setName), "");
            return true;
        } catch (RuntimeException ex) {
            pendingServerSaveRequestId = 0L;
            pendingServerSaveSnapshot = "";
            pendingServerSaveSetName = "";
            showStatus("Save failed: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String errorMessage) {
        // Only failures for the three kinds this editor requests are reported. Successful loads
        // are ignored here.
        if (success || (!"dialogue_set".equals(kind) && !"gui".equals(kind) && !"settings".equals(kind))) {
            return;
        }
        if ("gui".equals(kind)) {
            // Forget the requested GUI path, so it does not stay marked as outstanding after a
            // failure. A failed settings load stays marked as requested, so a rebuild does not
            // send it again.
            requestedDialogueGuiPath = "";
        }
        showStatus("JSON load failed: " + errorDetail(errorMessage));
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String errorMessage) {
        if ("settings".equals(kind)) {
            showStatus(success ? "Default dialogue GUI saved." : "Default GUI save failed: " + errorDetail(errorMessage));
            return;
        }
        // A result counts when it matches the pending id, or arrives during the save call (-1), or
        // arrives when the pipeline is not server-authoritative and nothing is pending.
        boolean expectedAck = (!jsonPipeline.serverAuthoritative() && pendingServerSaveRequestId == 0L)
                || pendingServerSaveRequestId == SAVE_REQUEST_ID_PENDING_ASSIGNMENT
                || requestId == pendingServerSaveRequestId;
        // The result must also be for a dialogue set whose folder matches the pending set name,
        // compared case-insensitively.
        if (requestId <= 0L || !expectedAck || !"dialogue_set".equals(kind) || !setFolderName(pendingServerSaveSetName).equalsIgnoreCase(setFolderName(path))) {
            return;
        }
        String savedSet = pendingServerSaveSetName;
        String sentSnapshot = pendingServerSaveSnapshot;
        // Pending state is cleared before acting, whatever the outcome.
        pendingServerSaveRequestId = 0L;
        pendingServerSaveSnapshot = "";
        pendingServerSaveSetName = "";
        if (success) {
            savedSnapshot = sentSnapshot;
            // The saved set becomes the NPC's dialogue (enabled), kept with the set as its source.
            if (entityId >= 0) {
                DialogueDocument attached = draft.copy();
                attached.enabled = true;
                LorvifenGameEditorNetwork.saveDialogue(entityId, attached, "dialogue_set", setFolderName(savedSet));
            }
            // Close only if the editor still holds exactly what was sent. Edits made after the
            // request keep the editor open.
            if (closeAfterPendingSave && sentSnapshot.equals(currentSnapshot())) {
                closeAfterPendingSave = false;
                leaveEditorWithoutPrompt();
                return;
            }
            closeAfterPendingSave = false;
            showStatus("Dialogue set saved: " + savedSet);
        } else {
            closeAfterPendingSave = false;
            showStatus("Dialogue set save failed" + (errorMessage == null || errorMessage.isBlank() ? "." : ": " + errorMessage));
        }
    }

    /**
     * Reduces folder text to its last path segment and drops one trailing ".json", in any case.
     * Example: " foo\bar/Intro.JSON/ " gives "Intro" before sanitizing. Blank text falls back to
     * the given name, then to "default_set".
     */
    private String exportSetName(String folderText, String fallback) {
        String value = folderText == null ? "" : folderText.trim().replace('\\', '/');
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - ".json".length());
        }
        return sanitizeSetName(firstNonBlank(value, fallback, "default_set"));
    }

    private void promptDeleteDialogueSet(String folderText) {
        deleteConfirmTarget = firstNonBlank(folderText, currentSetName());
        deleteConfirmOpen = true;
    }

    private void deleteSelectedDialogueSet(String folderText) {
        String target = firstNonBlank(folderText, currentSetName());
        jsonPipeline.delete("dialogue_set", target);
        // Drops matching entries by exact path string, so the deleted set disappears before the
        // refreshed list arrives.
        serverDialogueSetEntries.removeIf(entry -> entry != null && entry.path != null && entry.path.toString().equals(target));
        importSelectedPath = "";
        jsonPipeline.requestList("dialogue_set");
        showStatus("[system] dialogue set delete requested: " + target);
    }

    private void writeDialogueSetAtomically(Path folder, JsonObject payload) throws IOException {
        Path parent = folder.getParent();
        if (parent == null) {
            throw new IOException("Dialogue set folder has no parent.");
        }
        Files.createDirectories(parent);
        // Staging lives in the same parent directory, so the final moves stay on one file store
        // and can be atomic.
        Path staging = Files.createTempDirectory(parent, "." + folder.getFileName() + ".save-");
        Set<String> expectedNodeFiles = new LinkedHashSet<>();
        try {
            JsonObject exportedNodes = DialogueDocument.object(payload, "nodes");
            for (String name : exportedNodes.keySet()) {
                JsonElement element = exportedNodes.get(name);
                // Non-object nodes get no file of their own. They remain only inside
                // dialogue_set.json.
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                String fileName = sanitizeName(name) + ".json";
                expectedNodeFiles.add(fileName);
                Files.writeString(staging.resolve(fileName), GSON.toJson(element.getAsJsonObject()), StandardCharsets.UTF_8);
            }
            Files.writeString(staging.resolve("dialogue_set.json"), GSON.toJson(payload), StandardCharsets.UTF_8);
            // For a new set, the whole staged folder is moved into place in one step.
            if (!Files.exists(folder)) {
                moveReplacing(staging, folder);
                return;
            }
            // An existing set folder is kept; its files are replaced one by one and stale node files removed.
            Files.createDirectories(folder);
            // Node files are moved first and the manifest last. Stale node files are deleted only
            // after every current file is in place.
            for (String fileName : expectedNodeFiles) {
                moveReplacing(staging.resolve(fileName), folder.resolve(fileName));
            }
            moveReplacing(staging.resolve("dialogue_set.json"), folder.resolve("dialogue_set.json"));
            clearExportedNodeJsons(folder, expectedNodeFiles);
        } finally {
            // After a whole-folder move, staging no longer exists and this cleanup does nothing.
            deleteTemporaryTree(staging);
        }
    }

    private void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Some file systems cannot move atomically. This fallback still replaces the target,
            // but not in one step.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteTemporaryTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private void clearExportedNodeJsons(Path folder, Set<String> expectedNodeFiles) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // A null expected set deletes every dialogue node JSON in the folder. Other files and
            // subfolders are left alone.
            List<Path> stale = stream.filter(candidate -> Files.isRegularFile(candidate)
                            && isDialogueNodeJson(candidate)
                            && (expectedNodeFiles == null || !expectedNodeFiles.contains(candidate.getFileName().toString())))
                    .toList();
            for (Path path : stale) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Blank input uses the set name. A bare relative name without ".json" goes under
     * dialogue_sets. Other relative paths resolve against the game directory. A ".json" path is
     * replaced by its parent folder.
     */
    private Path resolveSetFolder(String raw, String setName) {
        Path base = gameDirectory().toAbsolutePath().normalize();
        Path dialogueRoot = LorvifenEditorPaths.dialogueSets(base).toAbsolutePath().normalize();
        String value = raw == null ? "" : raw.trim();
        Path path = value.isBlank() ? safeDialogueSetFolder(setName) : Path.of(value);
        if (!path.isAbsolute()) {
            path = path.getNameCount() == 1 && !value.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? dialogueRoot.resolve(setFolderName(value))
                    : base.resolve(path);
        }
        if (path.getFileName() != null && path.getFileName().toString().endsWith(".json")) {
            path = path.getParent() == null ? base.resolve(setFolderName(setName)) : path.getParent();
        }
        path = path.toAbsolutePath().normalize();
        // After normalization the result must lie strictly inside dialogue_sets. This rejects the
        // root itself and any "../" escape.
        if (path.startsWith(dialogueRoot) && !path.equals(dialogueRoot)) {
            return path;
        }
        throw new IllegalArgumentException("Dialogue set path is outside the dialogue_sets folder.");
    }

    private Path safeDialogueSetFolder(String setName) {
        Path root = LorvifenEditorPaths.dialogueSets(gameDirectory()).toAbsolutePath().normalize();
        Path folder = root.resolve(setFolderName(setName)).toAbsolutePath().normalize();
        if (folder.startsWith(root) && !folder.equals(root)) {
            return folder;
        }
        throw new IllegalArgumentException("Invalid dialogue set folder name.");
    }

    private Path resolveSetImportFile(Path folder) throws IOException {
        if (Files.isRegularFile(folder)) {
            return folder;
        }
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path primary = folder.resolve("dialogue_set.json");
        if (Files.exists(primary)) {
            return primary;
        }
        return dialogueNodeFileCount(folder) > 0 ? folder : null;
    }

    private List<ImportEntry> importEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        if (serverDialogueSetEntries.isEmpty()) {
            List<String> cachedEntries = ClientServerJsonListCache.get("dialogue_set");
            if (cachedEntries != null) {
                replaceServerDialogueSetEntries(cachedEntries);
            }
            if (serverDialogueSetEntries.isEmpty() && requestedListKinds.add("dialogue_set")) {
                jsonPipeline.requestList("dialogue_set");
            }
        }
        entries.addAll(serverDialogueSetEntries);
        return entries;
    }

    private boolean isFileFlyoutListMode() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode) || "export".equals(fileFlyoutMode);
    }

    private List<ImportEntry> fileFlyoutEntries() {
        if ("import".equals(fileFlyoutMode)) {
            return filteredImportEntries(importEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("guiSearch".equals(fileFlyoutMode)) {
            return filteredImportEntries(guiSearchEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("export".equals(fileFlyoutMode)) {
            return exportDirectoryEntries(exportSelectedFolder());
        }
        return List.of();
    }

    private List<ImportEntry> filteredImportEntries(List<ImportEntry> entries, String rawSearch) {
        String search = rawSearch == null ? "" : rawSearch.trim().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return entries == null ? List.of() : entries;
        }
        List<ImportEntry> out = new ArrayList<>();
        for (ImportEntry entry : entries == null ? List.<ImportEntry>of() : entries) {
            String name = entry == null || entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
            String path = entry == null || entry.path == null ? "" : entry.path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (!name.contains(search) && !path.contains(search)) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    private Path exportBrowseRoot() {
        return LorvifenEditorPaths.dialogueSets(gameDirectory());
    }

    private Path exportSelectedFolder() {
        Path root = exportBrowseRoot();
        Path selected;
        if (importSelectedPath != null && !importSelectedPath.isBlank()) {
            String value = importSelectedPath.trim();
            String normalized = value.replace('\\', '/');
            Path raw = Path.of(value);
            // Paths already prefixed with the dialogue_sets folder are relative to the game directory.
            if (!raw.isAbsolute() && normalized.startsWith(LorvifenEditorPaths.display("dialogue_sets") + "/")) {
                selected = gameDirectory().resolve(raw);
            } else if (!raw.isAbsolute()) {
                selected = root.resolve(raw);
            } else {
                selected = raw;
            }
            if (selected.getFileName() != null && selected.getFileName().toString().endsWith(".json")) {
                selected = selected.getParent() == null ? root.resolve(setFolderName(currentSetName())) : selected.getParent();
            }
        } else {
            selected = root;
        }
        selected = selected.normalize();
        // Selections that normalize outside the browse root fall back to the root.
        if (!selected.startsWith(root)) {
            selected = root;
        }
        return selected;
    }

    private List<ImportEntry> exportDirectoryEntries(Path selected) {
        List<ImportEntry> entries = new ArrayList<>();
        Path folder = selected == null ? exportSelectedFolder() : selected.normalize();
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            stream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> entries.add(new ImportEntry(path.getFileName().toString(), path.normalize())));
        } catch (IOException ignored) {
            // An unreadable folder lists no entries.
        }
        return entries;
    }

    private String displayPath(Path path) {
        if (path == null) {
            return "";
        }
        Path root = exportBrowseRoot();
        try {
            // relativize throws IllegalArgumentException for paths of a different type, so those
            // are shown as they are. An empty relative path is the root itself.
            String relative = root.relativize(path.normalize()).toString().replace('\\', '/');
            return relative.isBlank() ? LorvifenEditorPaths.display("dialogue_sets") : relative;
        } catch (IllegalArgumentException ignored) {
            return path.toString();
        }
    }

    private String sanitizeFolderSegment(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Example: "My Set/../x" becomes "My Set_.._x" and then "My Set_._x".
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ' || ch == '.') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        value = builder.toString();
        // Repeated because one replace pass leaves "..." as ".."; the loop ends with single dots.
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_").replace("\\", "_").trim();
        return value;
    }

    private boolean importableSetFolder(Path folder) {
        return Files.isRegularFile(folder.resolve("dialogue_set.json"))
                || dialogueNodeFileCount(folder) > 0;
    }

    private JsonObject readSetImportPayload(Path target) throws IOException {
        // For a folder, a manifest merged with its node files is used if one exists. Otherwise the
        // folder is read as node files, which throws when there are none.
        if (Files.isDirectory(target)) {
            Path setFile = target.resolve("dialogue_set.json");
            if (Files.isRegularFile(setFile)) {
                return setPayloadWithNodeFileOverrides(target, JsonParser.parseString(Files.readString(setFile, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            if (dialogueNodeFileCount(target) > 0) {
                return nodeFolderImportPayload(target);
            }
            return nodeFolderImportPayload(target);
        }
        JsonObject parsed = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        // A file that is itself a set payload is returned unchanged. Otherwise the file's folder
        // is tried before treating the file as a single node.
        if (isDialogueSetPayload(parsed)) {
            return parsed;
        }
        Path parent = target.getParent();
        if (parent != null && Files.isRegularFile(parent.resolve("dialogue_set.json"))) {
            return readSetImportPayload(parent);
        }
        if (parent != null && dialogueNodeFileCount(parent) > 0) {
            return nodeFolderImportPayload(parent);
        }
        return singleNodeImportPayload(target, parsed);
    }

    private JsonObject setPayloadWithNodeFileOverrides(Path folder, JsonObject payload) throws IOException {
        // The merge works on a deep copy, so the caller's payload is never modified.
        JsonObject root = payload == null ? new JsonObject() : payload.deepCopy();
        if (dialogueNodeFileCount(folder) <= 0) {
            return root;
        }
        JsonObject nodePayload = nodeFolderImportPayload(folder);
        JsonObject manifestNodes = DialogueDocument.object(root, "nodes");
        JsonObject fileNodes = DialogueDocument.object(nodePayload, "nodes");
        JsonObject mergedNodes = new JsonObject();
        for (String nodeName : manifestNodes.keySet()) {
            JsonElement manifestNode = manifestNodes.get(nodeName);
            // A node file overrides the manifest entry with the same name. Manifest order is kept,
            // and nodes found only in files are appended after it.
            JsonElement chosen = fileNodes.has(nodeName) ? fileNodes.get(nodeName) : manifestNode;
            if (chosen != null && chosen.isJsonObject()) {
                mergedNodes.add(nodeName, chosen.getAsJsonObject().deepCopy());
            }
        }
        for (String nodeName : fileNodes.keySet()) {
            if (!mergedNodes.has(nodeName)) {
                JsonElement node = fileNodes.get(nodeName);
                if (node != null && node.isJsonObject()) {
                    mergedNodes.add(nodeName, node.getAsJsonObject().deepCopy());
                }
            }
        }
        root.add("nodes", mergedNodes);
        String current = DialogueDocument.string(root, "current", "");
        // "current" is repaired only when it is blank or names a node that is no longer present.
        if (current.isBlank() || !mergedNodes.has(current)) {
            String importedCurrent = DialogueDocument.string(nodePayload, "current", "");
            root.addProperty("current", mergedNodes.has(importedCurrent) ? importedCurrent : firstStartNodeName(mergedNodes));
        }
        if (DialogueDocument.string(root, "setName", "").isBlank()) {
            root.addProperty("setName", DialogueDocument.string(nodePayload, "setName", ""));
        }
        return root;
    }

    private boolean isDialogueSetPayload(JsonObject object) {
        // A payload counts as a set when it has the format marker or a non-empty "nodes" object.
        return object != null && ("lorvifen_rpg_maker.dialogue_set".equals(DialogueDocument.string(object, "format", ""))
                || hasObject(object, "nodes") && object.getAsJsonObject("nodes").size() > 0);
    }

    private boolean hasObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject();
    }

    /**
     * Builds a set payload from the node files in a folder. Globals come from the defaults, and
     * the set name comes from the folder name.
     */
    private JsonObject nodeFolderImportPayload(Path folder) throws IOException {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = folder.getFileName() == null ? currentSetName() : sanitizeSetName(folder.getFileName().toString());
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonObject nodes = new JsonObject();
        JsonObject gui = null;
        try (Stream<Path> stream = Files.list(folder)) {
            List<Path> files = stream.filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path))
                    .sorted(this::compareDialogueNodeJson)
                    .toList();
            for (Path file : files) {
                JsonObject wrapper = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Whole set payloads found among the node files are skipped, not imported as
                // nodes.
                if (isDialogueSetPayload(wrapper)) {
                    continue;
                }
                JsonObject node = nodeFromImportWrapper(wrapper);
                if (node == null) {
                    continue;
                }
                normalizeImportedNode(node);
                DialogueDocument.object(node, "meta").addProperty("setName", setName);
                // The name in the wrapper wins over the file name. With duplicate names, the file
                // sorted later replaces the earlier node.
                String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
                nodes.add(nodeName, node);
                JsonElement guiElement = wrapper.get("gui");
                // The first GUI object in sorted file order becomes the set's default GUI.
                if (gui == null && guiElement != null && guiElement.isJsonObject()) {
                    gui = guiElement.getAsJsonObject().deepCopy();
                }
            }
        }
        // A folder that yields no nodes is rejected, not imported as an empty set.
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("set has no node json files");
        }
        payload.add("dialogueDefaultGui", gui == null ? DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy() : gui);
        payload.add("nodes", nodes);
        payload.addProperty("current", firstStartNodeName(nodes));
        return payload;
    }

    /**
     * Wraps a lone node file into a one-node set payload. For "greet_folder/hello.json" without
     * "nodeName", the set name is the sanitized "greet_folder" and the node is "hello". Without a
     * parent folder, the current set name is used.
     */
    private JsonObject singleNodeImportPayload(Path file, JsonObject wrapper) {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = file.getParent() != null && file.getParent().getFileName() != null
                ? sanitizeSetName(file.getParent().getFileName().toString())
                : currentSetName();
        JsonObject node = nodeFromImportWrapper(wrapper);
        if (node == null) throw new IllegalArgumentException("json is not a dialogue node or dialogue set");
        normalizeImportedNode(node);
        DialogueDocument.object(node, "meta").addProperty("setName", setName);
        String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
        JsonObject nodes = new JsonObject();
        nodes.add(nodeName, node);
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonElement guiElement = wrapper.get("gui");
        // A "gui" object in the wrapper wins. Otherwise the default dialogue GUI is copied.
        payload.add("dialogueDefaultGui", guiElement != null && guiElement.isJsonObject()
                ? guiElement.getAsJsonObject().deepCopy()
                : DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy());
        payload.add("nodes", nodes);
        payload.addProperty("current", nodeName);
        return payload;
    }

    private JsonObject nodeFromImportWrapper(JsonObject wrapper) {
        if (wrapper == null) return null;
        JsonElement nodeElement = wrapper.get("node");
        if (nodeElement != null && nodeElement.isJsonObject()) return nodeElement.getAsJsonObject().deepCopy();
        String type = DialogueDocument.string(wrapper, "type", "");
        // Without a "node" object, the wrapper itself is taken only if its type is "start" or
        // "general". A deep copy is returned, so callers can normalize it without changing the
        // wrapper.
        if (!"start".equals(type) && !"general".equals(type)) return null;
        return wrapper.deepCopy();
    }

    private void normalizeImportedNode(JsonObject node) {
        normalizeConditionArray(DialogueDocument.array(node, "conditions"));
        for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
            if (routeElement != null && routeElement.isJsonObject()) normalizeImportedRoute(routeElement.getAsJsonObject());
        }
        for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
            if (!choiceElement.isJsonObject()) continue;
            JsonObject choice = choiceElement.getAsJsonObject();
            normalizeConditionArray(DialogueDocument.array(choice, "conditions"));
            for (JsonElement actionElement : DialogueDocument.array(choice, "actions")) {
                if (actionElement.isJsonObject()) normalizeImportedAction(actionElement.getAsJsonObject());
            }
        }
    }

    private void normalizeImportedRoute(JsonObject route) {
        normalizeConditionArray(DialogueDocument.array(route, "conditions"));
        JsonArray actions = DialogueDocument.array(route, "actions");
        for (JsonElement actionElement : actions) {
            if (actionElement != null && actionElement.isJsonObject()) normalizeImportedAction(actionElement.getAsJsonObject());
        }
        String actionType = DialogueDocument.string(route, "actionType", "");
        // Only plain routes (blank or "goto" actionType) are rewritten. A route that already names
        // another action type keeps its own target.
        if (!actionType.isBlank() && !"goto".equals(actionType)) return;
        // A plain route takes over the target of its first shop or teleporter action.
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) continue;
            JsonObject action = actionElement.getAsJsonObject();
            String flowType = DialogueDocument.string(action, "type", "");
            if (!"go_shop".equals(flowType) && !"go_teleporter".equals(flowType)) continue;
            String targetKey = "go_shop".equals(flowType) ? "shop" : "teleporter";
            // Target lookup order: the action's own shop/teleporter key, then the action's
            // "value", then the route's key, then the route's "value", then a fallback. For
            // example, a go_shop action with no shop or value, on a route with value "smith",
            // gives "smith". With nothing set anywhere, shops get "bound" and teleporters get
            // "default_teleporter_set.json".
            String target = firstNonBlank(firstNonBlank(DialogueDocument.string(action, targetKey, ""), DialogueDocument.string(action, "value", ""), DialogueDocument.string(route, targetKey, "")), firstNonBlank(DialogueDocument.string(route, "value", ""), "go_teleporter".equals(flowType) ? "default_teleporter_set.json" : "bound"));
            if ("go_teleporter".equals(flowType)) target = TeleporterDocument.resolveSetPath(target);
            DialogueDocument.putString(route, "actionType", flowType);
            DialogueDocument.putString(route, targetKey, target);
            DialogueDocument.putString(route, "value", target);
            // Only the first go_shop or go_teleporter action counts. Later flow actions on the
            // same route are ignored.
            return;
        }
    }

    private void normalizeConditionArray(JsonArray conditions) {
        for (JsonElement element : conditions) {
            if (element != null && element.isJsonObject()) normalizeConditionForUi(element.getAsJsonObject());
        }
    }

    private void normalizeImportedAction(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        // The quest is copied from "key" only when quest is blank and key is present. The key
        // stays in place.
        if (("ftb_task".equals(type) || "ftb_complete".equals(type)) && DialogueDocument.string(action, "quest", "").isBlank() && !DialogueDocument.string(action, "key", "").isBlank()) {
            action.addProperty("quest", DialogueDocument.string(action, "key", ""));
        }
    }

    private int dialogueNodeFileCount(Path folder) {
        if (!Files.isDirectory(folder)) return 0;
        try (Stream<Path> stream = Files.list(folder)) {
            return (int) stream.filter(p -> Files.isRegularFile(p) && isDialogueNodeJson(p) && looksLikeDialogueNodeJson(p)).count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private boolean looksLikeDialogueNodeJson(Path path) {
        try {
            JsonObject wrapper = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file that is a whole set payload is not counted as a single node, even if it also
            // looks like one. Unreadable or non-object files count as false.
            return !isDialogueSetPayload(wrapper) && nodeFromImportWrapper(wrapper) != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean isDialogueNodeJson(Path path) {
        String name = path != null && path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        // Lower-cased first, so ".JSON" matches. The set file itself, "dialogue_set.json", is
        // excluded.
        return name.endsWith(".json") && !"dialogue_set.json".equals(name);
    }

    private int compareDialogueNodeJson(Path left, Path right) {
        String a = stripJson(left.getFileName().toString());
        String b = stripJson(right.getFileName().toString());
        int ai = parseSortInt(a);
        int bi = parseSortInt(b);
        // Numeric names sort first, in numeric order. Every other name maps to Integer.MAX_VALUE
        // and sorts after them, case-insensitively. Example: "2" < "10" < "Intro" < "outro".
        if (ai != bi) return Integer.compare(ai, bi);
        return a.compareToIgnoreCase(b);
    }

    private int parseSortInt(String value) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return Integer.MAX_VALUE; }
    }

    private String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // Drops only a trailing ".json" in any case (5 characters). "a.json.bak" is kept whole.
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    private String firstStartNodeName(JsonObject nodes) {
        for (String name : nodes.keySet()) {
            JsonElement element = nodes.get(name);
            if (element != null && element.isJsonObject() && "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) return name;
        }
        // Falls back to the first key when no node has type "start". The nodes object must not be
        // empty, or the iterator throws.
        return nodes.keySet().iterator().next();
    }

    private List<ImportEntry> guiSearchEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // The list is requested once per screen, and only while the cache is empty. This call
        // returns what is cached now, possibly nothing. The reply refills the cache and rebuilds
        // the screen.
        if (serverGuiEntries.isEmpty() && requestedListKinds.add("gui")) jsonPipeline.requestList("gui");
        entries.addAll(serverGuiEntries);
        return entries;
    }

    private void applyGuiSearch(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(rawPath, "default_dialogue_gui.json");
        // Remembers the pending load, so the later "gui" response can be matched to it.
        requestedDialogueGuiPath = relative;
        jsonPipeline.requestLoad("gui", relative);
        showStatus("[system] validating dialogue GUI: " + relative);
    }

    private void applyDialogueGuiPath(String relative) {
        // Split at the last '/': "npc/talk/box.json" gives subPath "npc/talk" and fileName
        // "box.json". Without a slash, subPath is "".
        int slash = relative.lastIndexOf('/');
        String subPath = slash < 0 ? "" : relative.substring(0, slash);
        String fileName = slash < 0 ? relative : relative.substring(slash + 1);
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        DialogueDocument.putString(gui, "guiSource", "custom");
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", relative);
        // Cleared so a repeated response for the same path is not applied again.
        requestedDialogueGuiPath = "";
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // A null list is treated as empty.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("dialogue_set".equals(kind)) {
            replaceServerDialogueSetEntries(safeEntries);
            // Rebuild only when the flyout showing this list is open.
            if ("import".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            serverGuiEntries.clear();
            for (String entry : safeEntries) {
                if (entry != null && !entry.isBlank()) serverGuiEntries.add(new ImportEntry(entry, Path.of(entry)));
            }
            if ("guiSearch".equals(fileFlyoutMode)) init();
            return;
        }
        if ("npc_shop".equals(kind)) {
            serverShopIds = safeEntries.toArray(new String[0]);
            if ("action.shop".equals(selectFlyoutKey) || "route.shop".equals(selectFlyoutKey)) init();
            return;
        }
        if ("teleporter_set".equals(kind)) {
            serverTeleporterIds = safeEntries.toArray(new String[0]);
            if ("action.teleporter".equals(selectFlyoutKey) || "route.teleporter".equals(selectFlyoutKey)) init();
            return;
        }
        // Any other kind goes to the add-on picker of the open select flyout. Kinds are compared
        // case-insensitively.
        DialogueActionJsonPicker picker = addonJsonPicker(selectFlyoutKey);
        if (picker != null && picker.serverJsonKind().equalsIgnoreCase(kind)) init();
    }

    private void replaceServerDialogueSetEntries(List<String> entries) {
        serverDialogueSetEntries.clear();
        for (String entry : entries == null ? List.<String>of() : entries) {
            if (entry == null || entry.isBlank()) continue;
            // Entries that Path.of rejects are skipped instead of failing the whole list.
            try { serverDialogueSetEntries.add(new ImportEntry(entry, Path.of(entry))); }
            catch (RuntimeException ignored) { }
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Server default GUI is applied only while there are no unsaved edits and the GUI is
            // still unset. The snapshot and undo baseline are then reset, so the applied defaults
            // don't show up as an unsaved change.
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            // Backslashes are turned into '/' so a server path can equal the normalized requested
            // path.
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // A GUI response is applied only if it answers the pending request. Stale or unrelated
            // GUI loads fall through and are ignored.
            if (!requestedDialogueGuiPath.isBlank() && requestedDialogueGuiPath.equals(cleanPath)) {
                // A non-dialogue GUI is refused and the pending request is dropped, so the current
                // GUI stays.
                if (!EditorJsonViewer.matchesGuiTypeJson(json, "dialogue")) {
                    requestedDialogueGuiPath = "";
                    showStatus("[system] selected GUI JSON is not a dialogue GUI: " + cleanPath);
                    return;
                }
                applyDialogueGuiPath(cleanPath);
                showStatus("[system] selected dialogue GUI: " + cleanPath);
                init();
            }
            return;
        }
        if (!"dialogue_set".equals(kind)) return;
        try {
            // A null body parses to a JSON null, and getAsJsonObject then throws. That is caught
            // below and shown as a status line.
            JsonObject payload = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            importSetPayload(payload, Path.of(path == null ? "" : path));
            // Clamp and the single-start rule run before the snapshot is taken. That way the
            // loaded set counts as saved, and undo can't step back into the previous set.
            draft.clamp();
            enforceSingleStart();
            savedSnapshot = currentSnapshot();
            undoHistory.reset(savedSnapshot);
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", path, "");
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            showStatus("[system] loaded server dialogue set: " + path);
            init();
        } catch (RuntimeException e) {
            showStatus("[system] server dialogue load failed: " + e.getMessage());
        }
    }

    private String defaultSetFolder() { return LorvifenEditorPaths.display("dialogue_sets/" + setFolderName(currentSetName())); }

    private boolean currentDialogueSaveProtected() { return isProtectedDialogueSet(currentSetName()); }

    private boolean isProtectedDialogueSet(String setName) {
        String folderName = setFolderName(setName);
        // A set is protected if storage marks it, or if its folder resolves to the same file as
        // default_set. Existence is checked first because isSameFile throws on missing paths. Any
        // failure counts as not protected.
        if (ServerJsonStorage.isProtectedDefault("dialogue_set", folderName)) return true;
        try {
            Path candidate = safeDialogueSetFolder(folderName);
            Path protectedFolder = safeDialogueSetFolder("default_set");
            return Files.exists(candidate) && Files.exists(protectedFolder) && Files.isSameFile(candidate, protectedFolder);
        } catch (IOException | RuntimeException ignored) { return false; }
    }

    private JsonObject blueprintPositions() { return DialogueDocument.object(draft.root(), "blueprintNodePositions"); }

    /**
     * Key form is "<set folder>/<sanitized node name>". Export and storage must build it the same
     * way.
     */
    private String blueprintPositionKey(String setName, String nodeName) { return setFolderName(setName) + "/" + sanitizeName(nodeName); }

    private int blueprintStoredInt(String key, String property, int fallback) {
        JsonElement positionElement = blueprintPositions().get(key);
        if (positionElement == null || !positionElement.isJsonObject()) return fallback;
        JsonObject position = positionElement.getAsJsonObject();
        JsonElement element = position.get(property);
        // Non-primitive values, and strings that aren't integers (getAsInt throws), return the
        // fallback.
        if (element == null || !element.isJsonPrimitive()) return fallback;
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void storeBlueprintPosition(String nodeName, int x, int y) {
        String setName = setNameOf(nodeByName(nodeName));
        JsonObject position = DialogueDocument.object(blueprintPositions(), blueprintPositionKey(setName, nodeName));
        position.addProperty("x", x);
        position.addProperty("y", y);
    }

    private JsonObject exportSetPayload(String setName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", draft.enabled);
        payload.add("globals", DialogueDocument.object(draft.root(), "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(draft.root(), "globalCompatibility").deepCopy());
        payload.add("dialogueDefaultGui", DialogueDocument.object(draft.root(), "dialogueDefaultGui").deepCopy());
        JsonObject exportedNodes = new JsonObject();
        for (String name : nodeNames()) {
            JsonObject node = nodeByName(name);
            // Only nodes whose meta setName equals the exported set are written. Positions are
            // copied only for those nodes.
            if (setName.equals(setNameOf(node))) exportedNodes.add(name, node.deepCopy());
        }
        payload.add("nodes", exportedNodes);
        JsonObject exportedPositions = new JsonObject();
        JsonObject positions = blueprintPositions();
        for (String name : exportedNodes.keySet()) {
            String key = blueprintPositionKey(setName, name);
            JsonElement position = positions.get(key);
            if (position != null && position.isJsonObject()) exportedPositions.add(key, position.deepCopy());
        }
        payload.add("blueprintNodePositions", exportedPositions);
        payload.addProperty("current", currentName());
        return payload;
    }

    private void importSetPayload(JsonObject payload, Path folder) {
        if (payload == null) throw new IllegalArgumentException("empty set payload");
        dialogueSetPasteTargetSelected = false;
        selectedNodeNames.clear();
        recentlyPastedNodeNames.clear();
        recentlyPastedUntil = 0L;
        String importedSet = DialogueDocument.string(payload, "setName", "");
        if (importedSet.isBlank() && folder != null && folder.getFileName() != null) importedSet = folder.getFileName().toString();
        if (importedSet.isBlank()) importedSet = currentSetName();
        importedSet = sanitizeSetName(importedSet);
        JsonObject incomingNodes = DialogueDocument.object(payload, "nodes");
        // This check runs before the draft root is touched, so an empty set leaves the document as
        // it was. Only the selection state has been cleared by then.
        if (incomingNodes.size() == 0) throw new IllegalArgumentException("set has no nodes");
        JsonObject nodes = new JsonObject();
        JsonArray sets = new JsonArray();
        sets.add(importedSet);
        // The registry is replaced with a one-element list: an import switches the whole draft to
        // the imported set.
        draft.root().add("setRegistry", sets);
        draft.root().addProperty("selectedSetScope", importedSet);
        // Each section is copied only when it is a JSON object. Missing or malformed sections keep
        // the draft's current values.
        if (payload.has("globals") && payload.get("globals").isJsonObject()) draft.root().add("globals", payload.get("globals").getAsJsonObject().deepCopy());
        if (payload.has("globalCompatibility") && payload.get("globalCompatibility").isJsonObject()) draft.root().add("globalCompatibility", payload.get("globalCompatibility").getAsJsonObject().deepCopy());
        if (payload.has("dialogueDefaultGui") && payload.get("dialogueDefaultGui").isJsonObject()) draft.root().add("dialogueDefaultGui", payload.get("dialogueDefaultGui").getAsJsonObject().deepCopy());
        if (payload.has("blueprintNodePositions") && payload.get("blueprintNodePositions").isJsonObject()) draft.root().add("blueprintNodePositions", payload.get("blueprintNodePositions").getAsJsonObject().deepCopy());
        Map<String, String> renameMap = new HashMap<>();
        List<String> addedNames = new ArrayList<>();
        for (String oldName : incomingNodes.keySet()) {
            JsonElement element = incomingNodes.get(oldName);
            // Non-object node entries are dropped and never enter renameMap.
            if (element == null || !element.isJsonObject()) continue;
            // Names are sanitized, and blank results become "dialogue". Two source names that
            // sanitize alike get a numeric suffix. renameMap keys on the raw name so references
            // and "current" can be remapped.
            String newName = sanitizeName(oldName);
            if (newName.isBlank()) newName = "dialogue";
            if (nodes.has(newName)) newName = uniqueImportedNodeName(nodes, newName);
            JsonObject node = element.getAsJsonObject().deepCopy();
            normalizeImportedNode(node);
            DialogueDocument.object(node, "meta").addProperty("setName", importedSet);
            nodes.add(newName, node);
            renameMap.put(oldName, newName);
            addedNames.add(newName);
        }
        draft.root().add("nodes", nodes);
        updateImportedReferences(renameMap, addedNames);
        String importedCurrent = DialogueDocument.string(payload, "current", "");
        // The saved "current" is used only if it survived the rename. Otherwise the set's start
        // node is used, then the first imported node.
        String current = renameMap.getOrDefault(importedCurrent, "");
        if (current.isBlank()) current = findStartNodeName(importedSet);
        if (current == null || current.isBlank()) current = addedNames.isEmpty() ? currentName() : addedNames.get(0);
        draft.root().addProperty("selectedSetScope", importedSet);
        draft.root().addProperty("current", current);
    }

    private String uniqueImportedNodeName(JsonObject nodes, String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) base = "dialogue";
        if (!nodes.has(base)) return base;
        // The suffix starts at nodes.size() + 1, but never below 2. With "intro" among 3 nodes,
        // the first try is "intro_4".
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do { next = base + "_" + (index++); } while (nodes.has(next));
        return next;
    }

    /**
     * Rewrites "goto" targets inside the imported nodes only, using the old-to-new name map. Route
     * "goto" fields and choice actions of type "goto" are rewritten. Targets not in the map and
     * other action types stay as they are.
     */
    private void updateImportedReferences(Map<String, String> renameMap, List<String> importedNames) {
        if (renameMap.isEmpty()) {
            return;
        }
        for (String nodeName : importedNames) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (routeElement.isJsonObject()) {
                    JsonObject route = routeElement.getAsJsonObject();
                    String target = DialogueDocument.string(route, "goto", "");
                    if (renameMap.containsKey(target)) {
                        route.addProperty("goto", renameMap.get(target));
                    }
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    if (actionElement.isJsonObject()) {
                        JsonObject action = actionElement.getAsJsonObject();
                        String target = DialogueDocument.string(action, "value", "");
                        if ("goto".equals(DialogueDocument.string(action, "type", "")) && renameMap.containsKey(target)) {
                            action.addProperty("value", renameMap.get(target));
                        }
                    }
                }
            }
        }
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance, paths resolve against the working directory.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * The server defaults are requested once per editor session, because the flag is carried
     * through reopen. The default dialogue GUI is filled in only while the draft still equals the
     * saved snapshot. Resetting savedSnapshot and the undo history afterwards keeps that fill-in
     * from counting as an unsaved or undoable edit.
     */
    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            serverDefaultsRequested = true;
            jsonPipeline.requestLoad("settings", "defaults.json");
        }
        if (!defaultDialogueGuiChecked) {
            defaultDialogueGuiChecked = true;
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
            }
        }
    }

    private void setCurrentDialogueGuiAsDefault() {
        // Flush typed field values into the draft before its GUI object is copied.
        syncVisibleFields();
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        editorDefaults = EditorDefaultSettings.withDefaultDialogueGui(editorDefaults, gui);
        EditorDefaultSettings.setClientRoot(editorDefaults);
        // The status line names guiJsonPath when set, otherwise the file name, otherwise the
        // built-in default name.
        String selected = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"));
        jsonPipeline.save("settings", "defaults.json", EditorDefaultSettings.toJson(editorDefaults));
        showStatus("[system] saving default dialogue GUI: " + selected);
        reopen(page);
    }

    private boolean dialogueGuiLooksUnset() {
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        String path = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""));
        // A blank path or either built-in file name (any case) counts as unset.
        return path.isBlank() || "default_dialogue_gui.json".equalsIgnoreCase(path) || "sample_gui.json".equalsIgnoreCase(path);
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(LorvifenGameEditorText.literal(message), false);
        }
    }

    /**
     * Keys already starting with "screen." or "lorvifen." are used as given. Anything else is looked
     * up under the dialogue editor prefix. A null suffix becomes the bare prefix.
     */
    private String tr(String suffix, String fallback) {
        String key = suffix == null ? "" : suffix.trim();
        if (key.startsWith("screen.") || key.startsWith("lorvifen.")) {
            return LorvifenGameEditorText.translateOrFallback(key, fallback);
        }
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.dialogue." + key, fallback);
    }

    private void selectDialogueSetPanelPasteTarget() {
        // Paste target selection is ignored on the Blueprint page (index 6) and when already
        // selected, which avoids a needless reopen.
        if (hasModalOverlay() || setsCollapsed || page == 6 || dialogueSetPasteTargetSelected) {
            return;
        }
        dialogueSetPasteTargetSelected = true;
        showStatus(tr("paste_target_selected", "Dialogue Sets panel selected as paste target.") + " " + currentSetName());
        reopen(page);
    }

    private void selectAllNodes() {
        selectedNodeNames.clear();
        selectedNodeNames.addAll(nodeNames());
        showStatus(tr("selected_nodes", "Selected nodes:") + " " + selectedNodeNames.size());
        reopen(page);
    }

    private void clearNodeSelection() {
        selectedNodeNames.clear();
        showStatus(tr("selection_cleared", "Node selection cleared."));
        reopen(page);
    }

    private void copySelectedNodes() {
        syncVisibleFields();
        // Copy order follows the node list, not the order in which nodes were clicked.
        List<String> ordered = orderedNodeNamesForCopy();
        DialogueNodeCopyService.ClipboardData copied = DialogueNodeCopyService.capture(draft, ordered, currentSetName(), blueprintPositions());
        if (copied.isEmpty()) {
            showStatus(tr("copy_empty", "Add a dialogue node before copying."));
            return;
        }
        DialogueNodeClipboard.set(copied);
        showStatus(tr("copied_nodes", "Copied nodes:") + " " + copied.size());
        reopen(page);
    }

    private void pasteCopiedNodes() {
        if (!dialogueSetPasteTargetSelected) {
            showStatus(tr("select_paste_target", "Click inside the Dialogue Sets panel to select the paste target."));
            return;
        }
        if (DialogueNodeClipboard.isEmpty()) {
            showStatus(tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        syncVisibleFields();
        // Recorded before pasting, so one undo returns to the pre-paste document.
        undoHistory.record(currentSnapshot());
        DialogueNodeCopyService.PasteResult result = DialogueNodeCopyService.paste(
                draft,
                DialogueNodeClipboard.data(),
                currentSetName(),
                blueprintPositions(),
                DialogueNodeClipboard.nextPasteOrdinal(currentSetName())
        );
        if (result.isEmpty()) {
            showStatus(tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        String first = result.pastedNames().get(0);
        // The first pasted node becomes current. enforceSingleStart and clamp then run against the
        // new current node.
        draft.root().addProperty("current", first);
        enforceSingleStart();
        draft.clamp();
        resetNestedSelection();
        selectedNodeNames.clear();
        recentlyPastedNodeNames.clear();
        recentlyPastedNodeNames.addAll(result.pastedNames());
        // Pasted rows stay marked for 2500 ms after the paste.
        recentlyPastedUntil = System.currentTimeMillis() + 2500L;
        // Scroll the node list so the first pasted node is at the top.
        int firstIndex = nodeNames().indexOf(first);
        if (firstIndex >= 0) {
            nodeListOffset = firstIndex;
        }
        showStatus(tr("pasted_nodes", "Pasted nodes; save to apply at runtime:") + " " + result.pastedNames().size());
        reopen(page);
    }

    /**
     * Selected names in list order, falling back to the current node when nothing is selected. For
     * the list [a, b, c] with c then a selected, the result is [a, c]. It is empty only when the
     * current name is not in the list.
     */
    private List<String> orderedNodeNamesForCopy() {
        List<String> names = nodeNames();
        List<String> ordered = new ArrayList<>();
        for (String name : names) {
            if (selectedNodeNames.contains(name)) {
                ordered.add(name);
            }
        }
        if (ordered.isEmpty()) {
            String current = currentName();
            if (names.contains(current)) {
                ordered.add(current);
            }
        }
        return ordered;
    }

    /**
     * Drops selections and paste highlights for nodes that no longer exist in the draft.
     */
    private void pruneNodeSelection() {
        selectedNodeNames.retainAll(new LinkedHashSet<>(nodeNames()));
        recentlyPastedNodeNames.retainAll(new LinkedHashSet<>(nodeNames()));
    }

    /**
     * Shift-drag over node rows. The first row decides the direction: if it was unselected, the
     * whole drag selects, otherwise it deselects.
     */
    private boolean beginNodeSelectionDrag(double mouseX, double mouseY) {
        if (!DrmInput.hasShiftDown() || setsCollapsed || hasModalOverlay()) {
            return false;
        }
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                nodeSelectionDragTargetState = !selectedNodeNames.contains(row.name);
                nodeSelectionDragVisited.clear();
                draggingNodeSelection = true;
                applyNodeSelectionRow(row);
                return true;
            }
        }
        return false;
    }

    private void updateNodeSelectionDrag(double mouseX, double mouseY) {
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                applyNodeSelectionRow(row);
                return;
            }
        }
    }

    private void applyNodeSelectionRow(NodeRow row) {
        // Each row is applied at most once per drag, so hovering over a row or re-entering it does
        // not flip it back.
        if (row == null || !nodeSelectionDragVisited.add(row.name)) {
            return;
        }
        if (nodeSelectionDragTargetState) {
            selectedNodeNames.add(row.name);
        } else {
            selectedNodeNames.remove(row.name);
        }
    }

    private void finishNodeSelectionDrag() {
        draggingNodeSelection = false;
        nodeSelectionDragVisited.clear();
        reopen(page);
    }

    private boolean handleNodeClipboardShortcut(int keyCode, int modifiers) {
        // A list clipboard that is armed takes precedence over node copy and paste.
        if (handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // Ctrl modifier bit; key codes 67 and 86 are C and V.
        if ((modifiers & 2) == 0 || anyEditorFieldFocused() || hasModalOverlay()) {
            return false;
        }
        if (keyCode == 67) {
            copySelectedNodes();
            return true;
        }
        if (keyCode == 86) {
            pasteCopiedNodes();
            return true;
        }
        return false;
    }

    /**
     * Copies or pastes rows of the armed list (choices, routes, conditions or actions), but only
     * on the page that shows that list. Conditions use the Info page for the "node" owner, Routes
     * for "route" and Choices for any other owner.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (clipboardList.isBlank() || anyEditorFieldFocused() || hasModalOverlay()
                || !EditorListClipboard.shortcut(this, key, modifiers) || currentNode() == null) {
            return false;
        }
        syncVisibleFields();
        JsonArray values;
        int active;
        String type;
        switch (clipboardList) {
            case "choice":
                if (page != 3) return false;
                values = DialogueDocument.array(currentNode(), "choice");
                active = choiceIndex;
                type = "dialogue.choice";
                break;
            case "route":
                if (page != 2) return false;
                values = DialogueDocument.array(currentNode(), "routes");
                active = routeIndex;
                type = "dialogue.route";
                break;
            case "condition":
                if (page != (clipboardOwner.equals("node") ? 0 : clipboardOwner.equals("route") ? 2 : 3)) return false;
                values = conditionsForOwner(clipboardOwner);
                active = conditionIndex(clipboardOwner);
                type = "drm.conditions";
                break;
            case "action":
                if (page != 3 || selectedChoice() == null) return false;
                values = DialogueDocument.array(selectedChoice(), "actions");
                active = actionIndex;
                type = "dialogue.action";
                break;
            default:
                return false;
        }
        // An identity set is used because Gson elements compare by value. Two identical rows must
        // stay distinct checks.
        Set<JsonElement> checks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonElement value : values) if (checkedRows.contains(value)) checks.add(value);
        // Key 67 (C) copies the checked rows. Any other key accepted by the shortcut appends the
        // clipboard rows to the list.
        if (key == 67) {
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checks, active));
        } else {
            JsonArray copied = EditorListClipboard.read(type);
            for (JsonElement value : copied) { values.add(value); checkedRows.toggle(value); }
            reopen(page);
        }
        return true;
    }

    private boolean anyEditorFieldFocused() {
        for (EditBox box : boxes.values()) {
            if (isFocusedWidget(box)) {
                return true;
            }
        }
        for (MultiLineEditBox box : multilineBoxes.values()) {
            if (isFocusedWidget(box)) {
                return true;
            }
        }
        return false;
    }

    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entityId makes this a no-op.
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        syncVisibleFields();
        String snapshot = currentSnapshot();
        // If a server save is already in flight for exactly this content, the close waits for that
        // save instead of prompting.
        if (pendingServerSaveRequestId > 0L && !pendingServerSaveSnapshot.isBlank() && snapshot.equals(pendingServerSaveSnapshot)) {
            closeAfterPendingSave = true;
            return;
        }
        // Unsaved changes open the confirm dialog and close both flyouts. init rebuilds the screen
        // in place, without reopen.
        if (DialogueEditorDirtyTracker.isDirty(savedSnapshot, snapshot)) {
            closeConfirmOpen = true;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    private boolean hasUnsavedChanges() {
        return DialogueEditorDirtyTracker.isDirty(savedSnapshot, currentSnapshot());
    }

    /**
     * This also normalizes the draft itself (clamp, single set, single start) before serializing.
     * Every snapshot compared against savedSnapshot therefore goes through the same normalization.
     */
    private String currentSnapshot() {
        draft.clamp();
        normalizeSingleSet();
        enforceSingleStart();
        return DialogueEditorDirtyTracker.snapshot(draft);
    }

    private void undoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // A null or blank result means there is no undo or redo step to apply.
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            restoringUndoSnapshot = true;
            draft.replaceJson(snapshot);
            draft.clamp();
            normalizeSingleSet();
            enforceSingleStart();
            closeConfirmOpen = false;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            clearListDrag();
            init();
        } catch (RuntimeException ignored) {
        } finally {
            // The flag is cleared even when loading the snapshot throws.
            restoringUndoSnapshot = false;
        }
    }

    /**
     * init replaces every widget, so the old box instance is gone. Focus is moved to the new box
     * registered under the same key.
     */
    private void relayoutMultilineField(String key) {
        init();
        MultiLineEditBox next = multilineBoxes.get(key);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private void clearScreenWidgets() {
        clearWidgets();
        setFocused(null);
    }

    /**
     * Any new per-session field must be passed to the constructor or copied below. Otherwise it
     * resets on every page switch or relayout.
     */
    private void reopen(int nextPage) {
        EditorSessionMemory.rememberDialoguePage(clamp(nextPage, 0, PAGES.length - 1));
        DialogueEditorScreen next = new DialogueEditorScreen(entityId, draft, nextPage, nodeListOffset,
                nodeConditionIndex, routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex,
                setsCollapsed, utilCollapsed, fileFlyoutMode, fileFlyoutScroll, importSelectedPath,
                selectFlyoutKey, selectFlyoutScroll, selectFlyoutX, selectFlyoutY, selectFlyoutWidth,
                selectPendingValue, selectFlyoutSearch, pageScroll, choicesFolded, conditionsFolded,
                actionsFolded, savedSnapshot, closeConfirmOpen);
        checkedRows.copyTo(next.checkedRows, draft.root(), next.draft.root());
        next.clipboardList = clipboardList;
        next.clipboardOwner = clipboardOwner;
        next.pendingServerSaveRequestId = pendingServerSaveRequestId;
        next.pendingServerSaveSnapshot = pendingServerSaveSnapshot;
        next.pendingServerSaveSetName = pendingServerSaveSetName;
        next.dialogueSetPasteTargetSelected = dialogueSetPasteTargetSelected;
        next.selectedNodeNames.addAll(selectedNodeNames);
        next.recentlyPastedNodeNames.addAll(recentlyPastedNodeNames);
        next.recentlyPastedUntil = recentlyPastedUntil;
        next.serverDefaultsRequested = serverDefaultsRequested;
        next.localDefaultsLoaded = localDefaultsLoaded;
        next.defaultDialogueGuiChecked = defaultDialogueGuiChecked;
        // A deep copy keeps the old and new screens from sharing one defaults object.
        next.editorDefaults = editorDefaults == null ? EditorDefaultSettings.clientRoot() : editorDefaults.deepCopy();
        next.selectSoundVolume = selectSoundVolume;
        next.selectSoundPitch = selectSoundPitch;
        next.selectSoundNamespaceFilter = selectSoundNamespaceFilter;
        next.selectedSoundNamespaces.addAll(selectedSoundNamespaces);
        next.soundNamespaceListOpen = soundNamespaceListOpen;
        next.choiceEditorSection = choiceEditorSection;
        next.undoHistory.copyFrom(undoHistory);
        EditorGuiScaleGuard.openEditorScreen(next);
    }

    private void addSelectionCheck(int x, int y, JsonArray rows) {
        Button button = addButton(x, y, 24, "", clicked -> {
            syncVisibleFields();
            checkedRows.toggleAll(rows);
            init();
        });
        button.setMessage(LorvifenGameEditorText.translatable("lorvifen_rpg_maker.editor.dialogue.select_all"));
        // This relies on addButton having just appended this button as the last entry of
        // styledButtons. The checkbox shows checked only when every row is checked.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checkedRows.all(rows)));
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // The width is first adjusted for the label, then raised to at least 24. The height is
        // always 20.
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        // Find-style labels show their description text instead of the label itself.
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        }
        if (!EditorControlStyle.isFind(label)) {
            setButtonMessage(button, label);
        }
        // A null label is stored as "".
        styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false));
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }

    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        // The null button marks a disabled entry. A null label is stored as "" and the width is at
        // least 24.
        styledButtons.add(new StyledButton(null, x, y, java.lang.Math.max(24, width), label == null ? "" : label, false, true));
    }

    private Button addOverlayButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        Button widget = addButton(x, y, width, label, press);
        overlayButtons.add(widget);
        setStyledOverlay(widget);
        return widget;
    }

    private Button addSilentOverlayButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        width = java.lang.Math.max(24, width);
        // Always 20 high, unlike node rows, whose height follows the label.
        Button widget = addRenderableWidget(new DialogueEditorScreen.SilentButton(x, y, width, 20, press));
        styledButtons.add(new StyledButton(widget, x, y, width, label == null ? "" : label, true));
        EditorSoundPreviewUi.narrate(widget, label);
        overlayButtons.add(widget);
        return widget;
    }

    private Button addNodeListButton(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        // The row height comes from how the label lays out at this width, so long names give
        // taller rows.
        int h = EditorFormStyle.height(font, label, width, EditorFormStyle.Role.ROW);
        Button widget = addRenderableWidget(new DialogueEditorScreen.SilentButton(x, y, width, h, press));
        styledButtons.add(new StyledButton(widget, x, y, width, label, false));
        nodeListButtons.add(widget);
        return widget;
    }

    private Button addStreamingButton(int x, int y, int width, String label, int visibleChars, Button.OnPress press) {
        Button widget = addButton(x, y, width, streamText(label, visibleChars), press);
        // Stores the full text and at least 4 visible characters, while the initial label uses the
        // raw count.
        streamButtons.add(new StreamButton(widget, label == null ? "" : label, Math.max(4, visibleChars)));
        return widget;
    }

    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            // Visible fields are synced first so typed values survive the rebuild that follows.
            syncVisibleFields();
            if (isSharedItemSelectKey(selectKey)) {
                // Shared item keys open the item picker and skip the flyout; the choice is
                // applied, then the screen is rebuilt.
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            selectFlyoutKey = selectKey;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            // Anchors the flyout 22 px down, just under the 20 px button. The picker flyout is at
            // least 220 wide.
            selectFlyoutY = y + 22;
            selectFlyoutWidth = java.lang.Math.max(220, width);
            selectPendingValue = currentSelectValue(selectKey);
            selectFlyoutSearch = "";
            // Sound keys load the stored volume and pitch, reset the namespace filter to every
            // namespace among the values, and collapse the namespace list.
            if (isSoundSelectKey(selectKey)) {
                selectSoundVolume = soundVolumeForSelect(selectKey);
                selectSoundPitch = soundPitchForSelect(selectKey);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(selectValues(selectKey)));
                soundNamespaceListOpen = false;
            }
            // Clears any file flyout so only the select flyout is open after reopen.
            fileFlyoutMode = "";
            reopen(page);
        });
    }

    private void addSelectButton(String selectKey, int x, int y, int width, String label, JsonObject object, String key, String[] values, String fallback) {
        String value = DialogueDocument.string(object, key, fallback);
        addButton(x, y, width, label + ": " + displaySelectValue(selectKey, value), button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(selectKey)) {
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            // These two keys build their values from the current document. The values passed in
            // are used for every other key.
            String[] dropdownValues = "route.goto".equals(selectKey) || "action.value".equals(selectKey) ? selectValues(selectKey) : values;
            // A plain inline dropdown is only used for non-empty lists that are not sound, FTB
            // Quests, shop, teleporter or advancement keys; those use the searchable flyout below.
            if (dropdownValues.length > 0 && !isSoundSelectKey(selectKey) && !isFtbQuestSelectKey(selectKey) && !selectKey.endsWith(".shop") && !selectKey.endsWith(".teleporter") && !selectKey.endsWith(".advancement")) {
                List<EditorInlineDropdown.Option> options = Arrays.stream(dropdownValues).map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id))).toList();
                EditorDropdownLayer.open(this, font, button, options, currentSelectValue(selectKey), editorWidth(), editorHeight(), renderScale(), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    reopen(page);
                });
                return;
            }
            selectFlyoutKey = selectKey;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            // Unlike addPickerButton, the flyout width here is not raised to 220.
            selectFlyoutWidth = width;
            selectPendingValue = currentSelectValue(selectKey);
            selectFlyoutSearch = "";
            if (isSoundSelectKey(selectKey)) {
                selectSoundVolume = soundVolumeForSelect(selectKey);
                selectSoundPitch = soundPitchForSelect(selectKey);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(dropdownValues));
                soundNamespaceListOpen = false;
            }
            fileFlyoutMode = "";
            reopen(page);
        });
        if (values.length > 0 || "route.goto".equals(selectKey) || "action.value".equals(selectKey)) {
            // Takes the last styled entry to be the button just added, and marks it as a choice
            // control.
            formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        // Fields are at least 24 wide and always 18 high.
        int safeWidth = java.lang.Math.max(24, width);
        // Search boxes are reused so their typed text survives a rebuild
        EditBox widget = ("fileFlyoutSearch".equals(key) || "selectSearch".equals(key)) ? completeSearchBoxes.get(key) : null;
        if (widget == null) {
            widget = new EditorTextField(font, x, y, safeWidth, 18, LorvifenGameEditorText.literal(key));
        }
        EditorOwnerFormFlow.widget(widget, new EditorOwnerFormFlow.Rect(x, y, safeWidth, 18));
        setBoxMaxLength(widget, maxLength);
        setBoxBordered(widget, false);
        // Only writes when the text differs, so a reused search box that already holds the value
        // is left as it is.
        if (!getBoxValue(widget).equals(value == null ? "" : value)) {
            setBoxValue(widget, value);
        }
        // A later box with the same key replaces the earlier map entry, while fieldStyles keeps
        // both.
        boxes.put(key, widget);
        fieldStyles.add(new FieldStyle(widget, x, y, safeWidth, 18));
        addRenderableWidget(widget);
        return widget;
    }

    private EditBox addOverlayBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox widget = addBox(key, x, y, width, value, maxLength);
        overlayBoxes.add(widget);
        return widget;
    }

    private void attachCommandSuggestions(EditBox input) {
        commandInputBox = input;
        refreshCommandPreviewSuggestions();
    }

    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, int maxHeight) {
        // Multiline fields are at least 48 by 36.
        MultiLineEditBox widget = new EditorMultilineField(font, x, y, java.lang.Math.max(48, width), java.lang.Math.max(36, height), LorvifenGameEditorText.literal(key), LorvifenGameEditorText.literal(""));
        setMultilineMaxLength(widget, maxLength);
        setMultilineValue(widget, value == null ? "" : value);
        setMultilineValueListener(widget, next -> {
            int nextHeight = computeMultilineHeight(next, width, maxHeight);
            // Read before the height is changed, so the comparison below sees the old height.
            int oldHeight = widgetHeight(widget, height);
            setWidgetHeight(widget, nextHeight);
            if ("nodeText".equals(key) && page == 1) {
                // Styles are shifted using both the old and the new text, so this must run before
                // the node's text is overwritten.
                adjustNodeTextStylesForEdit(currentNode(), DialogueDocument.string(currentNode(), "text", ""), next == null ? "" : next);
                DialogueDocument.putString(currentNode(), "text", next == null ? "" : next);
                syncTextFx(currentNode());
                if (nextHeight != oldHeight) {
                    // Relayout only when the height actually changed, not on every keystroke.
                    relayoutMultilineField(key);
                }
            }
        });
        multilineBoxes.put(key, widget);
        multilineFieldStyles.add(new MultilineFieldStyle(widget, x, y, java.lang.Math.max(48, width), java.lang.Math.max(36, height)));
        addRenderableWidget(widget);
        return widget;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown gets the click first and hides everything beneath it.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Each handler below may consume the click, so the order is the priority: flyouts and menus,
     * then overlays, drags and rows, then blueprint cards, then plain widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double mx = toEditorMouse(mouseX);
        double my = toEditorMouse(mouseY);
        if (completeClick(mx, my, button)) {
            return true;
        }
        if (textAlignment.isOpen()) {
            // While the alignment flyout is open, it decides every click, even ones it rejects.
            return textAlignment.clickFlyout(mx, my, button);
        }
        if (textAlignment.clickButton(mx, my, button, editorWidth(), editorHeight())) {
            // Closes the text style menu when the alignment button takes the click.
            textStyleRect = null;
            return true;
        }
        if (button == 1 && openNodeTextStyleMenu(mx, my)) {
            return true;
        }
        if (handleTextStyleMenuClick(mx, my, button)) {
            return true;
        }
        if (button == 0 && handleOverlayClick(mx, my)) {
            return true;
        }
        if (handleCommandSuggestionMouseClicked(mx, my, button)) {
            return true;
        }
        // Gets both the raw and the editor-space coordinates.
        if (button == 0 && beginNodeTextSelectionDrag(mouseX, mouseY, mx, my)) {
            return true;
        }
        Layout l = layout();
        boolean insideBody = insideContentBody(mx, my, l);
        if (button == 0 && updateChoicePulsePalette(mx, my)) {
            draggingChoicePulsePalette = true;
            return true;
        }
        if (button == 0 && page != 6 && !setsCollapsed && sidebarResizeRect(l).contains(mx, my)) {
            // Records whether a node name box exists and its text before syncVisibleFields runs.
            sidebarResizeHasPendingNodeName = boxes.get("nodeName") != null;
            sidebarResizePendingNodeName = boxes.get("nodeName") == null ? "" : field("nodeName");
            syncVisibleFields();
            // Grab offset from the sidebar edge at left + 8 + sidebarWidth. With left 10 and width
            // 150 the edge is at 168, so a click at 170 gives 2.
            sidebarResizeGrabOffsetX = (int) Math.round(mx) - (l.left + 8 + l.sidebarWidth);
            draggingSidebarResize = true;
            return true;
        }
        if (button == 0 && beginNodeSelectionDrag(mx, my)) {
            return true;
        }
        if (button == 0 && handleNodeRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && pageScrollbarContains(mx, my, l)) {
            pageScrollbarGrabOffsetY = pageScrollbarGrabOffset(my, l);
            draggingPageScrollbar = true;
            // Applied at once, so a click on the track moves the thumb without waiting for a drag.
            updatePageScrollbarDrag(my);
            return true;
        }
        if (button == 0 && handleRouteRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleChoiceRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleConditionRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleActionRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && page == 6) {
            // Topmost card first
            for (int i = blueprintCards.size() - 1; i >= 0; i--) {
                BlueprintCard card = blueprintCards.get(i);
                if (card.contains(mx, my)) {
                    syncVisibleFields();
                    selectedNodeNames.clear();
                    // A click on a card makes it the current node, clears the multi-selection and
                    // starts a drag. The moved flag separates a plain click from a drag.
                    draft.root().addProperty("current", card.name);
                    resetNestedSelection();
                    draggingBlueprintName = card.name;
                    // The offset is kept in world space so the card does not jump under the cursor
                    // at any zoom.
                    draggingBlueprintOffsetX = blueprintWorldX(mx) - card.worldX;
                    draggingBlueprintOffsetY = blueprintWorldY(my) - card.worldY;
                    blueprintDragMoved = false;
                    return true;
                }
            }
        }
        // Scrollable widgets outside the content body are skipped, so fields scrolled out of view
        // cannot take clicks. The first widget that accepts gets focus.
        for (GuiEventListener widget : children()) {
            if (isScrollableWidget(widget, l) && !insideBody) {
                continue;
            }
            if (completeAllows(widget, mx, my) && invokeMouseClicked(widget, mx, my, button)) {
                invokeFocus(widget);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Dropdown drags come first, as with clicks.
        if (EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        }
        return handleMouseDragged(mouseX, mouseY, button, dx, dy);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double mx = toEditorMouse(mouseX);
        double my = toEditorMouse(mouseY);
        // Multiline scrollbar drags win over every other drag.
        for (MultiLineEditBox scrollTarget : multilineBoxes.values()) {
            if (EditorMultilineScrollbar.dragged(scrollTarget, mx, my, button)) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(mx, my, button)) {
            return true;
        }
        if (completeDrag(mx, my, button)) {
            return true;
        }
        if (button == 0 && draggingChoicePulsePalette) {
            updateChoicePulsePalette(mx, my);
            return true;
        }
        // The deltas go through the same mapping as the positions, so widgets get editor-space
        // movement.
        double sdx = toEditorMouse(mouseX + dx) - mx;
        double sdy = toEditorMouse(mouseY + dy) - my;
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mx, false);
            return true;
        }
        if (button == 0 && draggingNodeSelection) {
            updateNodeSelectionDrag(mx, my);
            return true;
        }
        if (button == 0 && !draggingListType.isBlank()) {
            updateListDrag(mx, my);
            return true;
        }
        if (button == 0 && updateTextStylePaletteFromMouse(mx, my)) {
            return true;
        }
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox textBox = multilineBoxes.get("nodeText");
            boolean handled = textBox != null && invokeMouseDragged(textBox, mx, my, button, sdx, sdy);
            // While selecting node text, the drag is consumed whenever the box exists, even if it
            // did not handle it.
            return handled || textBox != null;
        }
        if (button == 0 && draggingSelectScrollbar) {
            updateSelectFlyoutScrollbarDrag(my);
            return true;
        }
        if (button == 0 && draggingFileFlyoutScrollbar) {
            updateFileFlyoutScrollbarDrag(my);
            return true;
        }
        if (button == 0 && draggingPageScrollbar) {
            updatePageScrollbarDrag(my);
            return true;
        }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            BlueprintCard active = null;
            for (BlueprintCard card : blueprintCards) {
                if (card.name.equals(draggingBlueprintName)) {
                    active = card;
                    break;
                }
            }
            if (active == null) {
                // The dragged card may no longer exist after a rebuild; the drag is then not
                // consumed.
                return false;
            }
            // Used before the graph has been drawn: inset 18 on each side, 74 at the top and 18 at
            // the bottom.
            BlueprintRect r = blueprintGraphRect == null ? new BlueprintRect(layout().left + 18, layout().top + 74, layout().width - 36, layout().height - 92) : blueprintGraphRect;
            // Card size without zoom, used to keep the card inside the graph area
            int baseW = Math.max(1, (int) Math.round(active.width / Math.max(0.05, blueprintZoom)));
            int baseH = Math.max(1, (int) Math.round(active.height / Math.max(0.05, blueprintZoom)));
            // Margins of 6 on the left, 8 at the top and 6 on the right and bottom.
            int minX = r.x + 6, minY = r.y + 8;
            int maxX = r.x + blueprintWorldSpan(r.width) - baseW - 6;
            int maxY = r.y + blueprintWorldSpan(r.height) - baseH - 6;
            // Math.max keeps the range valid when a card is larger than the graph; it is then
            // pinned at the minimum.
            int worldX = clamp((int) Math.round(blueprintWorldX(mx) - draggingBlueprintOffsetX), minX, Math.max(minX, maxX));
            int worldY = clamp((int) Math.round(blueprintWorldY(my) - draggingBlueprintOffsetY), minY, Math.max(minY, maxY));
            active.worldX = worldX;
            active.worldY = worldY;
            active.x = blueprintScreenX(worldX);
            active.y = blueprintScreenY(worldY);
            // The world position is what gets stored; the screen position is derived from it.
            storeBlueprintPosition(active.name, worldX, worldY);
            blueprintDragMoved = true;
            return true;
        }
        Layout l = layout();
        boolean insideBody = insideContentBody(mx, my, l);
        // Same body filtering as for clicks.
        for (GuiEventListener widget : children()) {
            if (isScrollableWidget(widget, l) && !insideBody) {
                continue;
            }
            if (completeAllows(widget, mx, my) && invokeMouseDragged(widget, mx, my, button, sdx, sdy)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        boolean releasedField = false;
        // Every box is released, not just the first that reports a hit; `|=` does not
        // short-circuit, so each box can end its own scrollbar drag.
        for (MultiLineEditBox box : multilineBoxes.values()) {
            releasedField |= EditorMultilineScrollbar.released(box, button);
        }
        if (releasedField) return true;
        if (button == 0 && draggingChoicePulsePalette) {
            draggingChoicePulsePalette = false;
            return true;
        }
        // The checks above don't use the pointer, so raw coordinates are fine there; everything
        // below works in editor coordinates.
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        if (textAlignment.releaseFlyout(button)) return true;
        if (completeRelease(button)) return true;
        // Ending a resize takes one last update at the release position, then clears the drag
        // state before saving. A failed save only shows a status; the drag still ends and the
        // release is consumed.
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mouseX, true);
            draggingSidebarResize = false;
            sidebarResizeGrabOffsetX = 0;
            sidebarResizeHasPendingNodeName = false;
            sidebarResizePendingNodeName = "";
            try {
                DialogueEditorUiState.saveSidebarWidth(gameDirectory(), sidebarWidthPreference);
            } catch (IOException e) {
                showStatus(LorvifenGameEditorText.translateOrFallback(
                        "lorvifen_rpg_maker.editor.dialogue.sidebar_save_failed",
                        "Could not save dialogue sidebar width."));
            }
            return true;
        }
        // The release position is applied before finishing, so the final pointer move counts
        // toward the selection.
        if (button == 0 && draggingNodeSelection) {
            updateNodeSelectionDrag(mouseX, mouseY);
            finishNodeSelectionDrag();
            return true;
        }
        // An active list drag is marked only by a non-blank type, which `clearListDrag` resets to
        // "".
        if (button == 0 && !draggingListType.isBlank()) {
            updateListDrag(mouseX, mouseY);
            finishListDrag();
            return true;
        }
        // Whenever the node text box exists, the release is consumed even if the box ignores it,
        // so it does not reach other widgets.
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean handledByBox = box != null && invokeMouseReleased(box, mouseX, mouseY, button);
            draggingNodeTextSelection = false;
            return handledByBox || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) {
            draggingSelectScrollbar = false;
            selectScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && draggingFileFlyoutScrollbar) {
            draggingFileFlyoutScrollbar = false;
            fileFlyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && draggingPageScrollbar) {
            draggingPageScrollbar = false;
            pageScrollbarGrabOffsetY = 0;
            return true;
        }
        // Blueprint drags exist only on page 6, and the page is rebuilt whether or not the node
        // moved.
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            String releasedNode = draggingBlueprintName;
            draggingBlueprintName = "";
            // A click without dragging selects the node.
            if (!blueprintDragMoved) {
                draft.root().addProperty("current", releasedNode);
            }
            blueprintDragMoved = false;
            reopen(6);
            return true;
        }
        Layout l = layout();
        boolean inContentBody = insideContentBody(mouseX, mouseY, l);
        // Scrollable widgets get the release only while the pointer is inside the content body.
        // The first widget that handles it wins.
        for (GuiEventListener listener : children()) {
            if (isScrollableWidget(listener, l) && !inContentBody
                    || !invokeMouseReleased(listener, mouseX, mouseY, button)) continue;
            return true;
        }
        return false;
    }

    /**
     * Ignored while sets are collapsed or a modal overlay is open. The press that selects a node
     * also starts a possible reorder drag of that row.
     */
    private boolean handleNodeRowClick(double mouseX, double mouseY) {
        if (setsCollapsed || hasModalOverlay()) return false;
        for (NodeRow row : nodeRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            // Runs before "current" changes, while the visible fields still belong to the
            // previously selected node.
            syncVisibleFields();
            selectedNodeNames.clear();
            draft.root().addProperty("current", row.name);
            resetNestedSelection();
            beginListDrag("node", "", row.index, mouseX, mouseY);
            init();
            return true;
        }
        return false;
    }

    private boolean handleChoiceRowClick(double mouseX, double mouseY) {
        if (page != 3) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ChoiceRow row : choiceRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "choice";
            syncVisibleFields();
            // The leftmost strip of a row toggles its checkbox.
            if (mouseX < row.x + 28) {
                // The toggled key is the JSON element itself, not its index.
                checkedRows.toggle(DialogueDocument.array(currentNode(), "choice").get(row.index));
                init();
                return true;
            }
            // Selecting a row does not rebuild the screen; the rebuild comes from `finishListDrag`
            // on release.
            choiceIndex = row.index;
            beginListDrag("choice", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleRouteRowClick(double mouseX, double mouseY) {
        if (page != 2) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (RouteRow row : routeRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "route";
            syncVisibleFields();
            // The same 28-pixel checkbox strip as choice rows.
            if (mouseX < row.x + 28) {
                checkedRows.toggle(DialogueDocument.array(currentNode(), "routes").get(row.index));
                init();
                return true;
            }
            routeIndex = row.index;
            beginListDrag("route", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleConditionRowClick(double mouseX, double mouseY) {
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ConditionRow row : conditionRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "condition";
            // Condition lists are kept per owner, so the owner is recorded along with the list
            // type.
            clipboardOwner = row.owner;
            syncVisibleFields();
            if (mouseX < row.x + 28) {
                checkedRows.toggle(conditionsForOwner(row.owner).get(row.index));
                init();
                return true;
            }
            setConditionIndex(row.owner, row.index);
            beginListDrag("condition", row.owner, row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleActionRowClick(double mouseX, double mouseY) {
        if (actionRows.isEmpty()) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        JsonObject choice = selectedChoice();
        // Without a selected choice there is no action list, so action clicks pass through.
        if (choice == null) return false;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        for (ActionRow row : actionRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "action";
            syncVisibleFields();
            if (mouseX < row.x + 28) {
                checkedRows.toggle(actions.get(row.index));
                init();
                return true;
            }
            actionIndex = row.index;
            beginListDrag("action", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Null type or owner becomes "" and negative indexes become 0. The start point feeds the
     * activation threshold in `updateListDrag`. The grab offset keeps the dragged row at the same
     * spot under the pointer. Without a source rectangle the ghost falls back to 120 by 30.
     */
    private void beginListDrag(String type, String owner, int index, double mouseX, double mouseY) {
        draggingListType = type == null ? "" : type;
        draggingListOwner = owner == null ? "" : owner;
        draggingListFromIndex = Math.max(0, index);
        draggingListTargetIndex = Math.max(0, index);
        draggingListStartX = mouseX;
        draggingListStartY = mouseY;
        BlueprintRect source = draggedListSourceRect();
        draggingListGrabOffsetX = source == null ? 0.0 : mouseX - source.x;
        draggingListGrabOffsetY = source == null ? 0.0 : mouseY - source.y;
        draggingListWidth = source == null ? 120 : source.width;
        draggingListHeight = source == null ? 30 : source.height;
        draggingListMoved = false;
    }

    private void updateListDrag(double mouseX, double mouseY) {
        // Nothing moves until the pointer passes the activation threshold. Once passed, the drag
        // stays moved even if the pointer returns.
        if (!draggingListMoved && EditorListDragUi.activated(
                draggingListStartX, draggingListStartY, mouseX, mouseY)) {
            draggingListMoved = true;
        }
        if (!draggingListMoved) return;
        String listKey = "condition".equals(draggingListType) ? "condition" : draggingListType;
        FlowList list = completeLists.get(listKey);
        if (list != null) {
            // Auto-scroll the list while the pointer is near its top or bottom edge.
            int top = list.actual.y(), bottom = top + list.actual.height();
            // Within 12 pixels of the list's top edge the list scrolls by +0.5, and near the
            // bottom edge by -0.5. The wheel position is clamped into rows top..bottom-1 so the
            // event lands inside the list.
            if (mouseY < top + 12 || mouseY > bottom - 12) {
                list.rows.wheel(list.actual.x() + 8,
                        Math.max(top, Math.min(bottom - 1, mouseY)),
                        mouseY < top + 12 ? 0.5 : -0.5);
                list.update();
            }
        }
        int target = switch (draggingListType) {
            case "node" -> nodeDropTarget(mouseY);
            case "route" -> routeDropTarget(mouseY);
            case "choice" -> choiceDropTarget(mouseY);
            case "condition" -> conditionDropTarget(mouseY, draggingListOwner);
            case "action" -> actionDropTarget(mouseY);
            default -> -1;
        };
        // A result of -1 (no visible row) keeps the previous target instead of resetting it.
        if (target >= 0) draggingListTargetIndex = target;
    }

    private void finishListDrag() {
        // State is copied and cleared before the move, so the rebuild in `reopen` sees no active
        // drag.
        String type = draggingListType;
        String owner = draggingListOwner;
        int from = draggingListFromIndex;
        int target = draggingListTargetIndex;
        // A drag that never passed the threshold, or that ends on its start row, changes nothing
        // but still rebuilds the page.
        boolean moved = draggingListMoved && from != target;
        clearListDrag();
        if (moved) {
            switch (type) {
                case "node" -> moveNode(from, target);
                case "route" -> {
                    JsonArray routes = DialogueDocument.array(currentNode(), "routes");
                    moveJsonArrayElement(routes, from, target);
                    // The selection follows the moved element to its new index.
                    routeIndex = clampIndex(target, routes.size());
                }
                case "choice" -> {
                    JsonArray choices = DialogueDocument.array(currentNode(), "choice");
                    moveJsonArrayElement(choices, from, target);
                    choiceIndex = clampIndex(target, choices.size());
                }
                case "condition" -> {
                    JsonArray conditions = conditionsForOwner(owner);
                    moveJsonArrayElement(conditions, from, target);
                    setConditionIndex(owner, clampIndex(target, conditions.size()));
                }
                case "action" -> {
                    JsonObject choice = selectedChoice();
                    if (choice != null) {
                        JsonArray actions = DialogueDocument.array(choice, "actions");
                        moveJsonArrayElement(actions, from, target);
                        actionIndex = clampIndex(target, actions.size());
                    }
                }
                default -> {
                }
            }
        }
        reopen(page);
    }

    private void clearListDrag() {
        draggingListType = "";
        draggingListOwner = "";
        draggingListFromIndex = -1;
        draggingListTargetIndex = -1;
        draggingListStartX = 0.0;
        draggingListStartY = 0.0;
        draggingListGrabOffsetX = 0.0;
        draggingListGrabOffsetY = 0.0;
        draggingListWidth = 0;
        draggingListHeight = 0;
        draggingListMoved = false;
    }

    /**
     * Does nothing for an out-of-range source or fewer than two nodes. The target is clamped after
     * removal. Example: [a,b,c], from 0 to 2: removing a gives [b,c], the target stays 2, and the
     * result is [b,c,a].
     */
    private void moveNode(int from, int target) {
        List<String> names = new ArrayList<>(nodeNames());
        if (from < 0 || from >= names.size() || names.size() < 2) return;
        String movedName = names.remove(from);
        int destination = clamp(target, 0, names.size());
        names.add(destination, movedName);
        // Rebuild the nodes object so its key order follows the new order.
        JsonObject existing = draft.nodes();
        JsonObject ordered = new JsonObject();
        for (String name : names) {
            JsonElement value = existing.get(name);
            if (value != null) ordered.add(name, value);
        }
        draft.root().add("nodes", ordered);
        draft.root().addProperty("current", movedName);
    }

    /**
     * Reorders the same array in place rather than replacing it, so any other reference to this
     * array sees the new order. Example: [x,y,z], from 2 to 0 gives [z,x,y].
     */
    private void moveJsonArrayElement(JsonArray array, int from, int target) {
        if (array == null || from < 0 || from >= array.size() || array.size() < 2) return;
        List<JsonElement> values = new ArrayList<>(array.size());
        for (JsonElement value : array) values.add(value);
        JsonElement moved = values.remove(from);
        values.add(clamp(target, 0, values.size()), moved);
        while (array.size() > 0) array.remove(array.size() - 1);
        for (JsonElement value : values) array.add(value);
    }

    /**
     * Rows scrolled fully outside their list viewport are skipped. The first visible row is the
     * default target, and each later row whose midpoint is at or above the pointer replaces it.
     * Example: rows at y 0, 30, 60 with height 30 and pointer y 50: the target goes 0, then 1
     * (midpoint 45), and stays 1 (midpoint 75).
     */
    private int nodeDropTarget(double mouseY) {
        int target = -1;
        for (NodeRow row : nodeRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int routeDropTarget(double mouseY) {
        int target = -1;
        for (RouteRow row : routeRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int choiceDropTarget(double mouseY) {
        int target = -1;
        for (ChoiceRow row : choiceRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    /**
     * Only rows of the dragged owner count, so a condition cannot be dropped into another owner's
     * list.
     */
    private int conditionDropTarget(double mouseY, String owner) {
        int target = -1;
        for (ConditionRow row : conditionRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()) || !row.owner.equals(owner)) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int actionDropTarget(double mouseY) {
        int target = -1;
        for (ActionRow row : actionRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    /**
     * Once any overlay rect exists, this always returns true, so the screen beneath never gets the
     * click. The checks run in this order: delete confirm, close confirm, scrollbars, select
     * cards, import cards, boxes, buttons. A click inside a flyout is swallowed, and a click
     * outside closes it.
     */
    private boolean handleOverlayClick(double mouseX, double mouseY) {
        // A non-null rect is what marks an overlay as shown for click routing.
        boolean hasOverlay = fileFlyoutRect != null || selectFlyoutRect != null || closeConfirmRect != null || deleteConfirmRect != null;
        if (!hasOverlay) {
            return false;
        }
        if (deleteConfirmOpen) {
            if (deleteConfirmYesRect != null && deleteConfirmYesRect.contains(mouseX, mouseY)) {
                // The target is copied before the fields are cleared, so the delete receives the
                // value that was confirmed.
                String target = deleteConfirmTarget;
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                deleteSelectedDialogueSet(target);
                reopen(page);
                return true;
            }
            if (deleteConfirmCancelRect != null && deleteConfirmCancelRect.contains(mouseX, mouseY)) {
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                init();
                return true;
            }
            // While the delete prompt is open, a click anywhere else is consumed and does nothing.
            return true;
        }
        if (closeConfirmOpen) {
            if (closeDiscardRect != null && closeDiscardRect.contains(mouseX, mouseY)) {
                leaveEditorWithoutPrompt();
                return true;
            }
            if (closeCancelRect != null && closeCancelRect.contains(mouseX, mouseY)) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                init();
                return true;
            }
            // The close prompt is modal in the same way.
            return true;
        }
        if (selectFlyoutScrollbarContains(mouseX, mouseY)) {
            selectScrollbarGrabOffsetY = selectFlyoutScrollbarGrabOffset(mouseY);
            draggingSelectScrollbar = true;
            updateSelectFlyoutScrollbarDrag(mouseY);
            return true;
        }
        if (fileFlyoutScrollbarContains(mouseX, mouseY)) {
            fileFlyoutScrollbarGrabOffsetY = fileFlyoutScrollbarGrabOffset(mouseY);
            draggingFileFlyoutScrollbar = true;
            updateFileFlyoutScrollbarDrag(mouseY);
            return true;
        }
        for (SelectEntryCard card : selectEntryCards) {
            if (completeAllows(card, mouseX, mouseY) && card.contains(mouseX, mouseY)) {
                syncSelectSearchField();
                // For sound keys, an open namespace list toggles the clicked namespace. Otherwise
                // the value is only staged as pending and the flyout stays open. Other keys apply
                // the value at once and reset all flyout state.
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    toggleSoundNamespace(card.value);
                } else if (isSoundSelectKey(selectFlyoutKey)) {
                    selectPendingValue = card.value;
                } else {
                    syncVisibleFields();
                    applyManager.applySelectValue(selectFlyoutKey, card.value);
                    selectFlyoutKey = "";
                    selectFlyoutScroll = 0;
                    selectPendingValue = "";
                    selectFlyoutSearch = "";
                }
                reopen(page);
                return true;
            }
        }
        if (isFileFlyoutListMode()) {
            for (ImportEntryCard card : importEntryCards) {
                if (completeAllows(card, mouseX, mouseY) && card.contains(mouseX, mouseY)) {
                    importSelectedPath = card.path.toString();
                    // In export mode a pick resets the scroll and rebuilds. In import mode only
                    // the path is recorded.
                    if ("export".equals(fileFlyoutMode)) {
                        fileFlyoutScroll = 0;
                        reopen(page);
                    }
                    return true;
                }
            }
        }
        for (EditBox box : overlayBoxes) {
            if (completeAllows(box, mouseX, mouseY) && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                return true;
            }
        }
        for (Button overlayButton : overlayButtons) {
            if (completeAllows(overlayButton, mouseX, mouseY) && invokeMouseClicked(overlayButton, mouseX, mouseY, 0)) {
                return true;
            }
        }
        if (fileFlyoutRect != null && fileFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        if (selectFlyoutRect != null && selectFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        // A click outside every flyout closes both of them and clears the pending import path and
        // the search text.
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) {
            return true;
        }
        // While a list row is being dragged, the wheel is swallowed so nothing scrolls under the
        // drag.
        if (!draggingListType.isBlank()) {
            return true;
        }
        // Every hit test below uses editor coordinates, not raw screen coordinates.
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignment.wheelFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (completeWheel(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollFileFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollSelectFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (isCommandInputFocused() && commandPreviewRect != null && commandPreviewRect.contains(editorMouseX, editorMouseY)) {
            if (completeCommandRows.wheel(editorMouseX, editorMouseY, delta)) {
                return true;
            }
        }
        if (scrollBlueprintZoom(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollRouteRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollChoiceRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollConditionRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollActionRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollPageContent(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        Layout l = layout();
        boolean inContentBody = insideContentBody(editorMouseX, editorMouseY, l);
        for (GuiEventListener listener : children()) {
            // Scrollable widgets get the wheel only while the pointer is inside the content body.
            // Other children are always offered it.
            if (isScrollableWidget(listener, l) && !inContentBody) {
                continue;
            }
            if (invokeMouseScrolled(listener, editorMouseX, editorMouseY, scrollX, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::quickSave)) {
            return true;
        }
        if (handleNodeClipboardShortcut(keyCode, modifiers)) {
            return true;
        }
        // Escape (256) is handled before command suggestions. handleEscapeKey always returns true,
        // so Escape never reaches the default handler.
        if (keyCode == 256) {
            return handleEscapeKey();
        }
        if (handleCommandSuggestionKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Enter or keypad Enter in the node name box renames the node instead of moving focus.
        if ((keyCode == 257 || keyCode == 335) && isFocusedBox("nodeName")) {
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
            return true;
        }
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        // The default handling may have edited the command box, so suggestions are refreshed
        // afterwards.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    /**
     * The innermost open state is closed first, one per press. Page 6 steps back to page 0, and
     * only after all of these is closing the screen requested.
     */
    private boolean handleEscapeKey() {
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return true;
        }
        if (draggingNodeSelection) {
            draggingNodeSelection = false;
            nodeSelectionDragVisited.clear();
            reopen(page);
            return true;
        }
        if (!draggingListType.isBlank()) {
            clearListDrag();
            reopen(page);
            return true;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (!fileFlyoutMode.isBlank() || !selectFlyoutKey.isBlank()) {
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            importSelectedPath = "";
            selectFlyoutSearch = "";
            reopen(page);
            return true;
        }
        if (page == 6) {
            syncVisibleFields();
            reopen(0);
            return true;
        }
        requestClose();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    private boolean handleCommandSuggestionKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isCommandInputFocused()) {
            return false;
        }
        // Refreshed first so the list and index match the current box text before any key is
        // applied.
        refreshCommandPreviewSuggestions();
        // Down (264) and Up (265) are consumed even when there are no rows. Before that, guide
        // rows are filled in if the list is empty.
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                if (keyCode == 264) {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size();
                } else {
                    // The size is added before the modulo because Java's % keeps the sign of the
                    // dividend. With 3 rows and index 0, Up gives (0 - 1 + 3) % 3 = 2, wrapping to
                    // the last row.
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
                }
            }
            return true;
        }
        // Enter (257), keypad Enter (335) and Tab (258) take the selected row. Guide-only rows are
        // usage hints, so the key is consumed without inserting anything.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == 257 || keyCode == 335 || keyCode == 258)) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            }
            return true;
        }
        if (keyCode == 258 && !commandPreviewSuggestions.isEmpty()) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(0));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        if (isCommandInputFocused() && commandPreviewRect != null && commandPreviewRect.contains(mouseX, mouseY)) {
            if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            // A negative row means the pointer is not on a row. The upper bound is checked against
            // the suggestion list because the row list may differ in size.
            int row = completeCommandRows.at(mouseX, mouseY);
            if (button == 0 && row >= 0 && row < commandPreviewSuggestions.size()) {
                commandPreviewSelectedIndex = row;
                if (!commandPreviewGuideOnly) {
                    applyCommandPreviewSuggestion(commandPreviewSuggestions.get(row));
                }
            }
            // Any click inside the preview is consumed, even one that misses every row.
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseScrolled(double delta) {
        return isCommandInputFocused() && commandPreviewRect != null && !commandPreviewSuggestions.isEmpty();
    }

    private void refreshCommandSuggestions() {
        refreshCommandPreviewSuggestions();
    }

    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // An unchanged query returns early. This keeps the shown list, the selected index and any
        // request in flight when key events do not change the text.
        if (query.equals(commandPreviewQuery)) {
            return;
        }
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // With no space yet, the user is still typing the root command. Names are filtered
        // locally, at most 8 are kept, and no request is sent.
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                // A blank query lists the first 8 root names in case-insensitive order.
                if (lowerQuery.isBlank() || name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) {
                    commandPreviewSuggestions.add("/" + name);
                    if (commandPreviewSuggestions.size() >= 8) {
                        break;
                    }
                }
            }
            updateCommandPreviewSelection();
            return;
        }

        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        ensureCommandPreviewGuide();
        commandCompletion.request(query, dispatcher, source, commandNpcUuid(), this::acceptCommandCompletion);
    }

    private String commandNpcUuid() {
        Minecraft minecraft = Minecraft.getInstance();
        // A negative entityId means no entity. An empty string is returned unless the entity is a
        // custom NPC.
        if (minecraft == null || minecraft.level == null || entityId < 0) {
            return "";
        }
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living)
                ? living.getUUID().toString() : "";
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        // Completion may finish after the screen was closed or the command box lost focus; such
        // results are dropped.
        if (result == null || minecraft == null || minecraft.screen != this || !isCommandInputFocused() || commandInputBox == null) {
            return;
        }
        // A completion result can arrive after the text has changed. It is used only if it answers
        // the query that was requested and that query still matches the box, so older results
        // never replace newer ones.
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        if (commandPreviewSuggestions.isEmpty()) {
            ensureCommandPreviewGuide();
        }
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // The index stays within 0..size-1, or 0 when the list is empty. Callers read get(index)
        // only after checking that the list is not empty.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty() ? 0 : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    /**
     * Leading whitespace and every leading slash are stripped, so "  //tp x" becomes "tp x".
     * Trailing spaces are kept because the space test relies on them.
     */
    private String currentCommandQuery() {
        String raw = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) {
            query = query.substring(1);
        }
        return query;
    }

    /**
     * Guide rows fill only an empty list. The guide-only flag marks them as hints that must not be
     * inserted.
     */
    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // A trailing space is always added. On the next refresh the query then contains a space,
        // so argument completion is requested instead of root-name filtering.
        setBoxValue(commandInputBox, suggestion.endsWith(" ") ? suggestion : suggestion + " ");
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) {
                continue;
            }
            names.add(child.getName());
        }
        // Case-insensitive order, so "Give" and "give" sort together.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        return connection == null ? null : connection.getCommands();
    }

    private Object clientCommandSource() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        // Without a connection, the player is used as the source, and it may be null.
        return connection == null ? (minecraft == null ? null : minecraft.player) : connection.getSuggestionsProvider();
    }

    // Returns the target itself or the first non-null result of a no-argument getter that looks like a suggestion provider.
    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        if (looksLikeCommandSuggestionSource(type)) {
            return target;
        }
        // getMethods lists only public methods, inherited ones included. A getter that throws is
        // skipped and the next one is tried.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (!looksLikeCommandSuggestionSource(returnType)) {
                continue;
            }
            try {
                Object value = method.invoke(target);
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * This walks the name through all interfaces and superclasses, and ends at the null superclass
     * of Object.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) {
                return true;
            }
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    /**
     * Returns true when the handled input went to one of the two flyout search fields. In that
     * case the filter is updated, the list scroll reset and the screen rebuilt. Otherwise the
     * incoming flag is passed through.
     */
    private boolean handleSearchInputRefresh(boolean handled) {
        EditBox fileSearch = boxes.get("fileFlyoutSearch");
        if (handled && fileFlyoutRect != null
            && ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
            && fileSearch != null && isFocusedWidget(fileSearch)) {
            // Both the import and guiSearch file flyout modes write their text into
            // selectFlyoutSearch, trimmed, with blank treated as empty.
            selectFlyoutSearch = firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim();
            // Scroll resets to the top so a narrowed result list is not shown from a stale offset.
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus("fileFlyoutSearch");
            return true;
        }
        EditBox search = boxes.get("selectSearch");
        if (handled && selectFlyoutRect != null && search != null && isFocusedWidget(search)) {
            syncSelectSearchField();
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus("selectSearch");
            return true;
        }
        return handled;
    }

    private void refreshCurrentScreenFocus(String focusedBoxKey) {
        // init() rebuilds the widgets, so any held EditBox reference is stale afterwards. The box
        // is looked up again by key before focus is restored.
        init();
        EditBox next = boxes.get(focusedBoxKey);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private boolean isSelectSearchFocused() {
        EditBox search = boxes.get("selectSearch");
        return search != null && isFocusedWidget(search);
    }

    private boolean isFileFlyoutSearchFocused() {
        EditBox search = boxes.get("fileFlyoutSearch");
        return search != null && isFocusedWidget(search);
    }

    private boolean isFocusedBox(String key) {
        EditBox box = boxes.get(key);
        return box != null && isFocusedWidget(box);
    }

    private boolean scrollPageContent(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollBlueprintZoom(double mouseX, double mouseY, double delta) {
        // Zoom only applies on page 6 with the pointer inside the graph rect. Otherwise the scroll
        // is left unhandled.
        if (page == 6 && blueprintGraphRect != null && blueprintGraphRect.contains(mouseX, mouseY)) {
            // Each wheel step multiplies zoom by 1.1 or 0.9, kept within 0.60 to 1.60. The steps
            // are not inverses: 1.0 up then down gives 0.99.
            blueprintZoom = clampDouble(blueprintZoom * (delta > 0 ? 1.1 : 0.9), 0.60, 1.60);
            // Zoom is stored in the draft as a whole percent. For example, 1.21 is stored as 121.
            draft.root().addProperty("blueprintZoom", (int) Math.round(blueprintZoom * 100));
            // The screen is rebuilt so widgets and rects take the new zoom.
            init();
            return true;
        }
        return false;
    }

    private boolean scrollChoiceRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollRouteRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollConditionRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollActionRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollFileFlyout(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollSelectFlyout(double mouseX, double mouseY, double delta) {
        return false;
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // The mouse is turned into editor units before anything uses it. At scale 2.0, a pointer
        // at 400 becomes 200.
        mouseX = (int) Math.round(toEditorMouse(mouseX));
        mouseY = (int) Math.round(toEditorMouse(mouseY));
        // At a scale within 0.01 of 1 the pose push and scale are skipped. The same two layers are
        // drawn either way.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            // While a dropdown is open, the screen beneath gets mouse coordinates of -1000 so
            // nothing under it shows hover. Only the dropdown layer gets the real position.
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : mouseX, EditorDropdownLayer.isOpen(this) ? -1000 : mouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : mouseX, EditorDropdownLayer.isOpen(this) ? -1000 : mouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        completeLabels.beginFrame();
        Layout l = layout();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // While a blocking flyout or confirm is open, ordinary widgets are not drawn and the
        // overlays are drawn over the panels.
        boolean modalOpen = hasBlockingOverlay();
        graphics.fill(0, 0, screenWidth, screenHeight, -804253418);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, l.left, l.top, l.width, l.height, -266855132, -9800055);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        // Page 6 has its own full-width blueprint layout and returns early. The sidebar, set panel
        // and content rows are never drawn there.
        if (page == 6) {
            drawBlueprintPanel(graphics, l.left + 12, l.top + 50, l.width - 24, l.height - 62);
            drawBlueprintArtwork(graphics);
            for (Label label : labels) drawCompleteCaption(graphics, label);
            updateStreamingButtons();
            if (!modalOpen) {
                for (GuiEventListener child : children()) renderChildWidget(child, graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY, false);
                drawButtonHighlights(graphics);
            }
            drawCompleteBars(graphics, false);
            renderOverlays(graphics, mouseX, mouseY, partialTick);
            return;
        }
        drawPanel(graphics, l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
        drawDialogueSetTargetPanel(graphics, l, mouseX, mouseY);
        drawSidebarResizeBar(graphics, l, mouseX, mouseY);
        // Header panel above the content area.
        drawPanel(graphics, l.mainX, l.top + 50, l.mainWidth, contentOriginTop(l) - l.top - 56);
        // Content panel.
        drawPanel(graphics, l.mainX, contentOriginTop(l), l.mainWidth, contentPanelBottom(l) - contentOriginTop(l));
        DrmUiSkinRenderer.drawClientDivider(graphics, l.mainX, contentOriginTop(l) - 3, l.mainWidth, -11181710);
        // Scrollable widgets are skipped here and drawn later inside the content scissor. Overlay
        // widgets are left to renderOverlays.
        if (!modalOpen) for (GuiEventListener listener : children()) {
            if (isScrollableWidget(listener, l)) continue;
            if (overlayButtons.contains(listener) || overlayBoxes.contains(listener)) continue;
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
        drawDialogueSetCard(graphics);
        drawFixedLabels(graphics, l);
        updateStreamingButtons();
        drawStyledButtons(graphics, mouseX, mouseY, false, l, false);
        drawButtonHighlights(graphics, l, false);
        drawNodeSelectionHighlights(graphics);
        drawNodeListDragMarker(graphics);
        // Everything until disableEditorScissor is clipped to the content body. The scrollbar,
        // dragged card and overlays come after it so they are not clipped.
        enableEditorScissor(graphics, l.mainX + 1, contentBodyTop(l), l.mainX + l.mainWidth - 1, contentPanelBottom(l));
        drawRouteRows(graphics);
        drawChoiceRows(graphics);
        drawConditionRows(graphics);
        drawActionRows(graphics);
        drawContentListDragMarker(graphics);
        drawSectionRules(graphics);
        drawFieldBackdrops(graphics, l, true);
        drawContentLabels(graphics, l);
        drawChoicePulsePalette(graphics);
        if (!modalOpen) {
            // Within the clip, single-line widgets come first, then the command suggestion list,
            // then multiline backdrops and text. After those come the late styled buttons, help
            // and alignment buttons.
            renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick);
            renderCommandSuggestions(graphics, mouseX, mouseY);
            drawMultilineFieldBackdrops(graphics, l);
            renderMultilineWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, false, l, true);
            renderDynamicTextHelp(graphics);
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
            drawButtonHighlights(graphics, l, true);
        }
        disableEditorScissor(graphics);
        drawPageScrollbar(graphics, l);
        drawDraggedListCard(graphics, mouseX, mouseY);
        drawCompleteBars(graphics, false);
        renderOverlays(graphics, mouseX, mouseY, partialTick);
        // The placeholder tooltip is drawn last so it sits above everything else.
        if (!modalOpen) renderNodeTextPlaceholderTooltip(graphics, mouseX, mouseY);
    }

    // Like hasBlockingOverlay, but an open text alignment menu also counts.
    private boolean hasModalOverlay() {
        return fileFlyoutRect != null
            || selectFlyoutRect != null
            || closeConfirmRect != null
            || deleteConfirmRect != null
            || textStyleRect != null
            || textAlignment.isOpen();
    }

    /**
     * The alignment menu is left out here, so widgets keep rendering while it is open, unlike
     * hasModalOverlay.
     */
    private boolean hasBlockingOverlay() {
        return fileFlyoutRect != null
            || selectFlyoutRect != null
            || closeConfirmRect != null
            || deleteConfirmRect != null
            || textStyleRect != null;
    }

    private void drawDialogueSetCard(GuiGraphicsExtractor graphics) {
        if (dialogueSetCardRect == null) return;
        // When the skin does not draw the card, a plain fill and outline are drawn instead.
        if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width, dialogueSetCardRect.height)) {
            graphics.fill(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.x + dialogueSetCardRect.width, dialogueSetCardRect.y + dialogueSetCardRect.height, -299883476);
            graphics.outline(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width, dialogueSetCardRect.height, -11116173);
        }
        int clip = completeClip(graphics, dialogueSetCardRect);
        // Unclip runs in finally so the clip stack stays balanced even if drawing throws.
        try {
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(currentSetName()), dialogueSetCardRect.x + 12, dialogueSetCardRect.y + 8, Math.max(1, dialogueSetCardRect.width - 24), 0xFFFFFFFF, false);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawDialogueSetTargetPanel(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        if (dialogueSetPanelTargetButton == null || setsCollapsed || page == 6) return;
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // Hover is ignored while any overlay, including the alignment menu, is open.
        boolean hovered = !hasModalOverlay() && panel.contains(mouseX, mouseY);
        // The outline shows only while the panel is the selected paste target or hovered.
        if (!dialogueSetPasteTargetSelected && !hovered) return;
        final int outer = dialogueSetPasteTargetSelected ? -5767312 : -7489537;
        graphics.outline(panel.x - 2, panel.y - 2, panel.width + 4, panel.height + 4, outer);
        if (dialogueSetPasteTargetSelected) graphics.outline(panel.x + 2, panel.y + 2, panel.width - 4, panel.height - 4, -7489537);
        // The badge is drawn only when the panel is at least 190 px wide, so it does not overlap
        // the panel's own content.
        if (dialogueSetPasteTargetSelected && panel.width >= 190) graphics.text(font, tr("paste_target_badge", "TARGET"), panel.x + 112, panel.y + 8, -5767312, false);
    }

    private void drawNodeSelectionHighlights(GuiGraphicsExtractor graphics) {
        // Recently pasted rows are highlighted only until recentlyPastedUntil. A selected row
        // always gets the selection style instead.
        boolean showRecent = System.currentTimeMillis() <= recentlyPastedUntil;
        for (NodeRow row : nodeRows) {
            int clip = completeClip(graphics, row);
            try {
                if (selectedNodeNames.contains(row.name)) {
                    graphics.outline(row.x, row.y, row.width, row.height, -5767312);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -5767312);
                } else if (showRecent && recentlyPastedNodeNames.contains(row.name)) {
                    graphics.outline(row.x, row.y, row.width, row.height, -14249);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -14249);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void renderCommandSuggestions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused()) return;
        renderCommandPreviewSuggestions(graphics, mouseX, mouseY);
    }

    private void renderCommandPreviewSuggestions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The rect is cleared when nothing is shown, so later hit tests do not use last frame's
        // bounds.
        if (commandInputBox == null || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        int x = Math.max(8, widgetX(commandInputBox, 8));
        int y = widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4;
        int w = Math.max(180, widgetWidth(commandInputBox, 180));
        String header = commandPreviewGuideOnly
                ? LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_guide", "Command guide - @s = current player")
                : LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The rows start below the wrapped header plus 8 px of padding.
        int headerHeight = EditorLabelUi.height(font, LorvifenGameEditorText.literal(header), w - 20) + 8;
        // Height is the space left down to the content bottom, kept within 48 to 200. For example,
        // y 400 with bottom 500 gives 100.
        int h = Math.max(48, Math.min(200, contentPanelBottom(layout()) - y));
        // Flip the list above the input when it would run past the content panel.
        if (y + h > contentPanelBottom(layout()))
            y = Math.max(contentBodyTop(layout()), widgetY(commandInputBox, 0) - h - 4);
        commandPreviewRect = new BlueprintRect(x, y, w, h);
        graphics.fill(x, y, x + w, y + h, -267382506);
        graphics.outline(x, y, w, h, -9789953);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(header), x + 8, y + 4, w - 20, -7489537, false);
        completeCommandRows.entries(commandPreviewSuggestions.stream().map(t -> List.of(LorvifenGameEditorText.literal(t))).toList());
        completeCommandRows.bounds(font, x + 2, y + headerHeight, w - 4, Math.max(20, h - headerHeight - 2));
        // The list scrolls to the selected row only when the selection changes. This way a manual
        // scroll of the list is not undone every frame.
        if (completeCommandSelection != commandPreviewSelectedIndex) {
            completeCommandRows.reveal(commandPreviewSelectedIndex);
            completeCommandSelection = commandPreviewSelectedIndex;
        }
        completeCommandRows.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private void renderWidgetsExceptMultiline(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (!isScrollableWidget(listener, layout())) continue;
            if (overlayButtons.contains(listener) || overlayBoxes.contains(listener)) continue;
            if (listener instanceof MultiLineEditBox) continue;
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderMultilineWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (!(listener instanceof MultiLineEditBox box)) continue;
            int clip = completeClip(graphics, listener);
            try {
                renderMultilineWidgetText(graphics, box);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    // Draws the visible lines of a multiline box with styling, selection highlight and a blinking cursor.
    private void renderMultilineWidgetText(GuiGraphicsExtractor graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // Nothing is drawn, not even the scrollbar, when the text field or its lines are
        // unavailable.
        if (textField == null || lines == null) return;
        int x = widgetX(box, 0) + 4;
        int y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8);
        int height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The cursor blinks in 300 ms phases: on while the elapsed 300 ms count is even, off while
        // it is odd, and only in the focused box.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L == 0L);
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            int begin = stringViewBegin(line);
            int end = stringViewEnd(line);
            // Row position comes from the line's index among all lines, not among visible ones, so
            // the scroll offset stays correct. For example, line 5 with scroll 27 sits 45 - 27 =
            // 18 px below the top inset.
            int lineY = y + lineIndex * 9 - scroll;
            // The index advances before the visibility test, so skipped lines still take up their
            // 9 px row.
            lineIndex++;
            // Lines that fall wholly above or below the inner area are skipped. Partly visible
            // lines are still drawn and left to the clip.
            if (lineY + 9 < y || lineY > y + height) continue;
            // Begin and end are clamped into the text, with end never below begin, so the
            // substring calls below cannot throw on out-of-range views.
            begin = clamp(begin, 0, value.length());
            end = clamp(end, begin, value.length());
            if (selection != null) {
                // The highlight is the overlap of the selection with this line. An empty overlap
                // draws nothing.
                int highlightStart = Math.max(begin, selectionStart);
                int highlightEnd = Math.min(end, selectionEnd);
                if (highlightStart < highlightEnd) {
                    int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                    int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            String lineText = value.substring(begin, end);
            if (!lineText.isEmpty()) drawStyledEditorTextRange(graphics, value, begin, end, x, lineY, 0xFFE0E0E0);
            cursor = clamp(cursor, 0, value.length());
            // A cursor at a wrap point equals both the end of one line and the begin of the next.
            // The flag makes only the first such line draw it.
            if (!cursorDrawn && showCursor && cursor >= begin && cursor <= end) {
                int cursorX = x + font.width(value.substring(begin, cursor));
                // The cursor is kept inside the box's inner width so it never draws past the right
                // edge.
                cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Start is inclusive and end exclusive, both char offsets into the node text. Colour holds
     * RGB, and the alpha is added at draw time.
     */
    private static final class EditorTextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    /**
     * Splits [start, end) into runs of equal style and draws them left to right, advancing by each
     * run's measured width. Spans are built against the full text length, so offsets are absolute
     * indices into text, not relative to start.
     */
    private void drawStyledEditorTextRange(GuiGraphicsExtractor graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> spans = editorTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = editorStyleAt(spans, start);
        int cursorX = x;
        for (int offset = start; offset < end; ) {
            EditorTextStyleSpan nextStyle = editorStyleAt(spans, offset);
            if (!sameEditorTextStyle(active, nextStyle)) {
                cursorX += drawStyledEditorSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            // Advance by whole code points so a surrogate pair is never split between two
            // substrings when the style changes inside the range.
            offset += Character.charCount(text.codePointAt(offset));
        }
        if (segmentStart < end) {
            drawStyledEditorSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    private int drawStyledEditorSegment(GuiGraphicsExtractor graphics, String segment, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = editorStylePrefix(style) + segment;
        // Span colours are masked to 24-bit RGB and forced opaque, so 0xE0E0E0 draws as
        // 0xFFE0E0E0. The default colour is used unchanged when no span applies.
        int color = style == null ? defaultColor : 0xff000000 | (style.color & 0xffffff);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        // The width is measured on the prefixed string, so the cursor advance matches what
        // drawString rendered, including any bold widening.
        int width = font.width(render);
        if (style != null && style.underline) {
            // The underline and strike lines are filled manually at fixed offsets below the
            // baseline row, using the same colour and measured width as the text.
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<EditorTextStyleSpan> editorTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        // Style spans exist only on page 1. On any other page the text draws in the default colour
        // with no decoration.
        if (page != 1) {
            return spans;
        }
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // A missing start (-1) clamps to 0. End is clamped to at least start, so a missing end
            // collapses the span to zero length and it is dropped. Example: start -1, end 5, text
            // length 3 gives the span 0..3.
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                start,
                end,
                parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0xe0e0e0),
                DialogueDocument.bool(object, "bold", false),
                DialogueDocument.bool(object, "italic", false),
                DialogueDocument.bool(object, "underline", false),
                DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

    private static EditorTextStyleSpan editorStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            // There is no break, so when spans overlap the last matching one in the array wins for
            // that index. The end is exclusive.
            if (span.start <= index && index < span.end) {
                found = span;
            }
        }
        return found;
    }

    private static boolean sameEditorTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        // Only visual fields are compared, not offsets, so adjacent spans with identical styling
        // merge into one drawn segment. Two nulls compare equal through the identity check above.
        return left.color == right.color
            && left.bold == right.bold
            && left.italic == right.italic
            && left.underline == right.underline
            && left.strikethrough == right.strikethrough;
    }

    // Builds the section-sign formatting codes for the span's text decorations.
    private static String editorStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold) {
            out.append('\u00A7').append('l');
        }
        if (style.italic) {
            out.append('\u00A7').append('o');
        }
        if (style.underline) {
            out.append('\u00A7').append('n');
        }
        if (style.strikethrough) {
            out.append('\u00A7').append('m');
        }
        return out.toString();
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            // The clip is released in finally so an exception while rendering cannot leave it
            // active. Listeners that are not Renderable are skipped.
            int clip = completeClip(graphics, listener);
            try {
                renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean overlayOnly) {
        for (StyledButton button : styledButtons) {
            if (button.overlay != overlayOnly) continue;
            drawCompleteButton(graphics, button, mouseX, mouseY);
        }
    }

    /**
     * Also splits scrollable content buttons from fixed ones, so each group can be drawn in its
     * own pass.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean overlayOnly, Layout l, boolean contentOnly) {
        for (StyledButton button : styledButtons) {
            if (button.overlay != overlayOnly) continue;
            if (isScrollableButton(button, l) != contentOnly) continue;
            drawCompleteButton(graphics, button, mouseX, mouseY);
        }
    }

    private void drawCompleteButton(GuiGraphicsExtractor graphics, StyledButton button, int mouseX, int mouseY) {
        // Buttons without a backing widget use the StyledButton itself as the key for clipping and
        // hit tests.
        Object key = button.button == null ? button : button.button;
        int clip = completeClip(graphics, key);
        try {
            // Hover needs the button enabled, allowed at this point by completeAllows, and the
            // cursor within its bounds.
            boolean hovered = !button.disabled && completeAllows(key, mouseX, mouseY) && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            boolean active = isHighlighted(button.x, button.y, button.width, button.height, button.overlay);
            // Renderers are tried in priority order and the first that draws wins. Each early
            // return still reaches the finally, so the clip is always released.
            if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered, true)) {
                return;
            }
            EditorFormStyle.State state = formStyles.get(button);
            if (state != null) {
                EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label, state.role(), state.selected(), !button.disabled, hovered);
                return;
            }
            if (nodeListButtons.contains(button.button)) {
                // A node list row shows as selected when an active NodeRow's vertical range covers
                // this button's y: r.y <= y < r.y + height.
                EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label, EditorFormStyle.Role.ROW, nodeRows.stream().anyMatch(r -> r.active && r.y <= button.y && r.y + r.height > button.y), !button.disabled, hovered);
                return;
            }
            // Toolbar skinning applies only to non-overlay buttons. Overlay buttons fall through
            // to the arrow and generic control styles.
            if (!button.overlay && DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered)) {
                return;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            if (arrow != null && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height, arrow, !button.disabled)) {
                return;
            }
            DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y, button.width, button.height, !button.disabled, active || hovered);
            int color = button.disabled ? -8419178 : DrmUiTextColors.primary();
            if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, color)) {
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(button.label), button.x, button.y, button.width, button.height, 4, true, color, false);
            }
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics, Layout l, boolean contentOnly) {
        for (FieldStyle field : fieldStyles) {
            // Overlay field backdrops are skipped here and drawn by drawOverlayFieldBackdrops
            // during the overlay pass, so they sit above the scrim with their boxes.
            if (overlayBoxes.contains(field.box)) continue;
            if (isScrollableWidget(field.box, l) != contentOnly) continue;
            drawFieldBackdrop(graphics, field);
        }
    }

    private void drawOverlayFieldBackdrops(GuiGraphicsExtractor graphics) {
        for (FieldStyle field : fieldStyles) {
            if (overlayBoxes.contains(field.box)) {
                drawFieldBackdrop(graphics, field);
            }
        }
    }

    private void drawFieldBackdrop(GuiGraphicsExtractor graphics, FieldStyle field) {
        int clip = completeClip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15325896 : -15459547;
            int border = focused ? -6437377 : -10853005;
            // The skin renderer takes precedence. The flat fill, the 3 px top highlight strip and
            // the outline are only the fallback.
            if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                return;
            }
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, fill);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 1429896191 : 572480666);
            graphics.outline(field.x, field.y, field.width, field.height, border);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawMultilineFieldBackdrops(GuiGraphicsExtractor graphics, Layout l) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            // Only multiline boxes inside the scrollable area get a backdrop. The geometry comes
            // from widgetX/Y/Width/Height, with the stored values passed alongside.
            if (!isScrollableWidget(field.box, l)) continue;
            int x = widgetX(field.box, field.x);
            int y = widgetY(field.box, field.y);
            int width = widgetWidth(field.box, field.width);
            int height = widgetHeight(field.box, field.height);
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15721172 : -16249580;
            int border = focused ? -6437377 : -10853005;
            if (DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, focused)) {
                // The skinned path uses continue, not return, so the remaining fields still draw.
                continue;
            }
            graphics.fill(x, y, x + width, y + height, fill);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 4, focused ? 1429896191 : 572480666);
            graphics.outline(x, y, width, height, border);
        }
    }

    private boolean isHighlighted(int x, int y, int width, int height, boolean overlayOnly) {
        List<ButtonHighlight> highlights = overlayOnly ? overlayHighlights : buttonHighlights;
        for (ButtonHighlight highlight : highlights) {
            // Matching is fuzzy: position within 2 px and size within 4 px. Example: a highlight
            // at (100, 40, 60, 20) marks a button at (101, 42, 62, 20).
            if (Math.abs(highlight.x - x) <= 2 && Math.abs(highlight.y - y) <= 2
                && Math.abs(highlight.width - width) <= 4 && Math.abs(highlight.height - height) <= 4) {
                return true;
            }
        }
        return false;
    }

    private void updatePageScrollLimit(Layout l) {
        // Both values are always zeroed, so the page content never scrolls here.
        maxPageScroll = 0;
        pageScroll = 0;
    }

    private void drawPageScrollbar(GuiGraphicsExtractor graphics, Layout l) {
    }

    private boolean pageScrollbarContains(double mouseX, double mouseY, Layout l) {
        return false;
    }

    private void updatePageScrollbarDrag(double mouseY) {
        // Page 6 and an empty scroll range never scroll. The drag is cancelled and the offset
        // reset.
        if (page == 6 || maxPageScroll <= 0) {
            draggingPageScrollbar = false;
            pageScroll = 0;
            return;
        }
        syncVisibleFields();
        Layout l = layout();
        int top = contentBodyTop(l);
        int bottom = contentPanelBottom(l);
        int height = Math.max(1, bottom - top);
        // The thumb height is proportional to the visible share of the content, with a minimum of
        // 24. Example: height 200 and maxPageScroll 100 give thumbH 40000/300 = 133 and travel 67.
        int thumbH = Math.max(24, height * height / Math.max(height + maxPageScroll, 1));
        int travel = Math.max(1, height - thumbH);
        // Subtracting the grab offset keeps the thumb under the point where it was grabbed.
        // Example: mouseY = top + 40 with offset 10 gives relative 30, so pageScroll = round(30 *
        // 100 / 67) = 45.
        int relative = clamp((int) Math.round(mouseY) - top - clamp(pageScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        pageScroll = clamp(Math.round((float) (relative * maxPageScroll) / travel), 0, maxPageScroll);
        // init() rebuilds the widgets at the new scroll position. syncVisibleFields runs first so
        // field contents survive the rebuild.
        init();
    }

    private int pageScrollbarGrabOffset(double mouseY, Layout l) {
        if (page == 6 || maxPageScroll <= 0) {
            return 0;
        }
        int top = contentBodyTop(l);
        int bottom = contentPanelBottom(l);
        int height = Math.max(1, bottom - top);
        int thumbH = Math.max(24, height * height / Math.max(height + maxPageScroll, 1));
        // This uses the same thumb formula as updatePageScrollbarDrag, so a drag that starts here
        // does not make the thumb jump.
        int thumbY = top + ((height - thumbH) * pageScroll) / Math.max(maxPageScroll, 1);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void renderOverlays(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean modal = hasModalOverlay();
        // The label frame and the flyout layer start only for modal overlays. The finally ends the
        // flyout only in that case, keeping begin and end paired even if drawing throws.
        if (modal) {
            completeLabels.beginFrame();
        }
        if (modal) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        }
        try {
            if (fileFlyoutRect != null) {
                // The JSON viewer shell is laid out from the full editor size rather than from
                // fileFlyoutRect.
                if (fileFlyoutUsesJsonViewer()) {
                    EditorJsonViewer.drawShell(graphics, EditorJsonViewer.layout(editorWidth(), editorHeight()));
                } else {
                    drawFlyoutPanel(graphics, fileFlyoutRect);
                }
                drawImportEntryCards(graphics);
                drawFileFlyoutScrollBar(graphics);
            }
            if (selectFlyoutRect != null) {
                drawFlyoutPanel(graphics, selectFlyoutRect);
                drawSelectEntryCards(graphics);
                drawSelectFlyoutScrollBar(graphics);
            }
            if (closeConfirmRect != null) {
                drawFlyoutPanel(graphics, closeConfirmRect);
                drawConfirmButton(graphics, closeDiscardRect, "Discard", mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, closeCancelRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            if (deleteConfirmRect != null) {
                drawFlyoutPanel(graphics, deleteConfirmRect);
                drawConfirmButton(graphics, deleteConfirmYesRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe"), mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, deleteConfirmCancelRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            for (Label label : overlayLabels) {
                drawCompleteCaption(graphics, label);
            }
            // Field backdrops are drawn before the edit boxes so the boxes render on top of them.
            drawOverlayFieldBackdrops(graphics);
            for (EditBox box : overlayBoxes) {
                int clip = completeClip(graphics, box);
                try {
                    box.extractRenderState(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            for (Button button : overlayButtons) {
                int clip = completeClip(graphics, button);
                try {
                    button.extractRenderState(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            drawStyledButtons(graphics, mouseX, mouseY, true);
            for (ButtonHighlight highlight : overlayHighlights) {
                drawHighlight(graphics, highlight);
            }
            drawCompleteBars(graphics, true);
            drawTextStyleMenu(graphics, mouseX, mouseY);
            // The alignment flyout is drawn last so it stays above every other overlay element.
            if (textAlignment.isOpen()) {
                textAlignment.renderFlyout(
                    graphics,
                    font,
                    mouseX,
                    mouseY,
                    new EditorTextAlignmentControl.Labels(
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.title"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.left"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.center"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.right")
                    )
                );
            }
        } finally {
            if (modal) {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private void drawBlurScrim(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    }

    private void drawFlyoutPanel(GuiGraphicsExtractor graphics, BlueprintRect rect) {
        EditorFlyoutUi.drawPanel(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    private void drawConfirmButton(GuiGraphicsExtractor graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int activeFill) {
        // A null rect draws nothing. These rects are only set while their dialog is shown.
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? activeFill : -14670547;
        int border = hovered ? -6437377 : -12037793;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        // The label is inset 4 px horizontally and 2 px vertically, with width and height kept at
        // least 1.
        completeLabels.draw(graphics, font, rect, label, rect.x + 4, rect.y + 2, Math.max(1, rect.width - 8), Math.max(1, rect.height - 4), -1, false, true, null);
    }

    private void drawImportEntryCards(GuiGraphicsExtractor graphics) {
        for (ImportEntryCard card : importEntryCards) {
            // Each card is clipped on its own so a card partly outside the visible area is cut
            // off.
            int clip = completeClip(graphics, card);
            try {
                boolean selected = importCardSelected(card);
                DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width, card.height, selected, false);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawFileFlyoutScrollBar(GuiGraphicsExtractor graphics) {
    }

    private boolean fileFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Maps the pointer's Y to a scroll offset while the file flyout scrollbar is dragged. If the
     * flyout is gone or not listing, the drag is cancelled.
     */
    private void updateFileFlyoutScrollbarDrag(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            draggingFileFlyoutScrollbar = false;
            return;
        }
        // The search text is synced first so the entry count below matches the filtered list on
        // screen.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            // Import and guiSearch lists use the JSON viewer layout, so the scroll comes from that
            // helper and the local math below is skipped.
            fileFlyoutScroll = EditorJsonViewer.scrollFromMouse(EditorJsonViewer.layout(editorWidth(), editorHeight()), entries.size(), mouseY, fileFlyoutScrollbarGrabOffsetY);
            refreshCurrentScreenFocus(isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        // When every entry fits, scroll is pinned to 0 so a shrunken list does not stay scrolled
        // past its end.
        if (maxScroll <= 0) {
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        // Thumb size is proportional to visible/total, with a minimum of 18px. For 6 visible rows
        // of 20 entries in a 144px list, thumbH = 144*6/20 = 43.
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        // At least 1, so the division below cannot be by zero when the thumb fills the track.
        int travel = Math.max(1, listH - thumbH);
        // The grab offset is subtracted so the thumb keeps its position under the cursor instead
        // of jumping its top edge to it.
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(fileFlyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Pixels map linearly to rows. With travel 101 and maxScroll 14, a relative of 50 gives
        // round(700/101) = 7.
        fileFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
    }

    /**
     * Distance from the thumb's top to the pointer, recorded when a drag starts. It is 0 when
     * there is nothing to scroll.
     */
    private int fileFlyoutScrollbarGrabOffset(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) return 0;
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.scrollbar(EditorJsonViewer.layout(editorWidth(), editorHeight()), entries.size(), fileFlyoutScroll).grabOffset(mouseY);
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        if (maxScroll <= 0) return 0;
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        return listScrollbarGrabOffset(fileFlyoutScroll, rowY, listH, entries.size(), visible, mouseY);
    }

    private int fileFlyoutVisibleRows(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(editorWidth(), editorHeight()));
        // Shows at most 6 rows, and never fewer than 1, even for an empty list.
        return Math.max(1, Math.min(6, entryCount));
    }

    private int fileFlyoutListHeight(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) return EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight();
        // Rows are 24px tall. The minimum of 24 keeps an empty list one row high.
        return Math.max(24, fileFlyoutVisibleRows(entryCount) * 24);
    }

    private int fileFlyoutRowY() {
        if (fileFlyoutRect == null) return 0;
        // Import and guiSearch take the list top from the viewer layout. Other modes offset from
        // the flyout's top edge.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) return EditorJsonViewer.layout(editorWidth(), editorHeight()).listY();
        if ("export".equals(fileFlyoutMode)) return fileFlyoutRect.y + 68;
        return fileFlyoutRect.y + 62;
    }

    private boolean fileFlyoutUsesJsonViewer() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode);
    }

    private boolean importCardSelected(ImportEntryCard card) {
        // Matches on the path's string form. A null card or path is never selected.
        return card != null && card.path != null && card.path.toString().equals(importSelectedPath);
    }

    private void drawSelectEntryCards(GuiGraphicsExtractor graphics) {
        for (SelectEntryCard card : selectEntryCards) {
            // Unclipping in finally keeps a failed draw from leaving the clip active for later
            // cards.
            int clip = completeClip(graphics, card);
            try {
                int fill = card.selected ? 0xEE233758 : 0xEE1B222D;
                int border = card.selected ? 0xFF9DC5FF : 0xFF3A3F4A;
                // A false return means the skin did not draw the card, so a flat fill and outline
                // are drawn instead.
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width, card.height, card.selected, false)) {
                    graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
                    graphics.outline(card.x, card.y, card.width, card.height, border);
                }
                if (isItemSelectKey(selectFlyoutKey)) {
                    DrmUiSkinRenderer.drawClientItemSlot(graphics, card.x + 7, card.y + 4, 18, 18);
                    renderItemIcon(graphics, card.value, card.x + 8, card.y + 5);
                }
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    EditorFormStyle.draw(graphics, font, card.x + 4, card.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, selectedSoundNamespaces.contains(card.value), true, false);
                }
                // The extra selection outline is drawn only when the texture style is off.
                if (card.selected && !ClientUiStyleSettings.current().texture()) graphics.outline(card.x - 2, card.y - 2, card.width + 4, card.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawSelectFlyoutScrollBar(GuiGraphicsExtractor graphics) {
    }

    private boolean selectFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Same mapping as the file flyout drag, but over the filtered select values.
     */
    private void updateSelectFlyoutScrollbarDrag(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            draggingSelectScrollbar = false;
            return;
        }
        // Syncs the search field first so the filtered length matches what is shown.
        syncSelectSearchField();
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
            return;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        int travel = Math.max(1, listH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(selectScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        selectFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
    }

    private int selectFlyoutScrollbarGrabOffset(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) return 0;
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) return 0;
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        return listScrollbarGrabOffset(selectFlyoutScroll, rowY, listH, values.length, visible, mouseY);
    }

    /**
     * Computes where the thumb sits for the given scroll and clamps the pointer's offset into it.
     * A press above the thumb gives 0, and one below gives thumbH.
     */
    private int listScrollbarGrabOffset(int scroll, int rowY, int listH, int total, int visible, double mouseY) {
        // Visible is floored at 1 here, so a zero count cannot make maxScroll equal total.
        int maxScroll = Math.max(0, total - Math.max(1, visible));
        if (maxScroll <= 0) return 0;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        // For scroll 7 of 14, listH 144 and thumbH 43, the thumb top is rowY + 101*7/14 = rowY +
        // 50.
        int thumbY = rowY + (listH - thumbH) * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int selectFlyoutVisibleRows(int valueCount) {
        return Math.max(1, Math.min(SELECT_VISIBLE_ROWS, valueCount));
    }

    private int selectFlyoutRowHeight() {
        return selectFlyoutRowHeight(selectFlyoutKey);
    }

    private int selectFlyoutRowHeight(String key) {
        // Item rows are 30px tall to fit the 18px slot drawn at y+4. Other rows are 24px.
        return isItemSelectKey(key) ? 30 : 24;
    }

    private int selectFlyoutRowY() {
        // Sound lists start lower than other select lists.
        return selectFlyoutRect.y + (isSoundSelectKey(selectFlyoutKey) ? 108 : 66);
    }

    private int selectFlyoutListHeight(int valueCount) {
        // Never less than one row height, even with no values.
        return Math.max(selectFlyoutRowHeight(), selectFlyoutVisibleRows(valueCount) * selectFlyoutRowHeight());
    }

    private void renderItemIcon(GuiGraphicsExtractor graphics, String itemId, int x, int y) {
        try {
            // tryParse returns null for malformed ids. Unknown ids draw nothing, and runtime
            // errors are swallowed so one bad id cannot break the frame.
            Identifier id = Identifier.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) return;
            graphics.item(new ItemStack(item), x, y);
        } catch (RuntimeException ignored) {
        }
    }

    private void drawChoiceRows(GuiGraphicsExtractor graphics) {
        for (ChoiceRow row : choiceRows) {
            // The live array is read on every draw. Rows whose index has fallen out of range after
            // an edit are skipped rather than throwing.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "choice");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC20242C;
                int border = row.active ? 0xFF9DC5FF : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.outline(row.x, row.y, row.width, row.height, border);
                }
                // The checked state is looked up by the live JSON element, not by the row index.
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.outline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawRouteRows(GuiGraphicsExtractor graphics) {
        for (RouteRow row : routeRows) {
            JsonArray liveRows = DialogueDocument.array(currentNode(), "routes");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC20242C;
                int border = row.active ? 0xFF9DC5FF : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.outline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.outline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawConditionRows(GuiGraphicsExtractor graphics) {
        for (ConditionRow row : conditionRows) {
            // Each row reads the conditions of its own owner, so equal indices from different
            // owners point to different arrays.
            JsonArray liveRows = conditionsForOwner(row.owner);
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC1B2028;
                int border = row.active ? 0xFFA7FF70 : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.outline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.outline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawActionRows(GuiGraphicsExtractor graphics) {
        for (ActionRow row : actionRows) {
            // Actions belong to the selected choice, not to the node.
            JsonArray liveRows = DialogueDocument.array(selectedChoice(), "actions");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC1B2028;
                int border = row.active ? 0xFFA7FF70 : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.outline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.outline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawNodeListDragMarker(GuiGraphicsExtractor graphics) {
        // A marker appears only once the pointer has moved during a node drag. The first matching
        // row gets it.
        if (!draggingListMoved || !"node".equals(draggingListType)) return;
        for (NodeRow row : nodeRows) {
            if (row.index != draggingListTargetIndex) continue;
            int clip = completeClip(graphics, row);
            try {
                drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
            } finally {
                completeUnclip(graphics, clip);
            }
            return;
        }
    }

    private void drawContentListDragMarker(GuiGraphicsExtractor graphics) {
        if (!draggingListMoved) return;
        if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                // Index alone is ambiguous across owners, so the owner must match as well.
                if (!row.owner.equals(draggingListOwner) || row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        }
    }

    private void drawListDragMarker(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // When moving down, the marker goes below the target row, and otherwise above it. Dragging
        // from 2 to 5 marks the bottom edge of row 5.
        int markerY = draggingListTargetIndex > draggingListFromIndex ? y + height : y;
        EditorListDragUi.drawInsertionMarker(graphics, x, markerY, width);
    }

    /**
     * Finds the current layout rect of the dragged row. Returns null when no drag is active or the
     * row is no longer laid out. Conditions must also match the owner.
     */
    private BlueprintRect draggedListSourceRect() {
        if (draggingListType.isBlank() || draggingListFromIndex < 0) {
            return null;
        }
        if ("node".equals(draggingListType)) {
            for (NodeRow row : nodeRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                if (row.owner.equals(draggingListOwner) && row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        }
        return null;
    }

    /**
     * Draws nothing until the pointer has moved and the grabbed row's size is known.
     */
    private void drawDraggedListCard(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!draggingListMoved || draggingListWidth <= 0 || draggingListHeight <= 0) {
            return;
        }
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, draggingListGrabOffsetX, draggingListGrabOffsetY,
                draggingListWidth, draggingListHeight, editorWidth(), editorHeight(),
                rect -> drawDraggedListCardContents(graphics, rect.x(), rect.y(), rect.width()));
    }

    /**
     * Contents come from the document at the drag's source index. Out-of-range route and action
     * indexes render a default entry. An out-of-range node index renders nothing.
     */
    private void drawDraggedListCardContents(GuiGraphicsExtractor graphics, int x, int y, int width) {
        int index = draggingListFromIndex;
        if ("node".equals(draggingListType)) {
            List<String> names = nodeNames();
            if (index >= 0 && index < names.size()) {
                String name = names.get(index);
                // "[s]" marks a start node, and every other type shows "[g]".
                String typeLabel = "start".equals(nodeType(nodeByName(name))) ? "[s]" : "[g]";
                graphics.text(font, typeLabel, x, y + 6, 0xFFFFFFFF, false);
                graphics.text(font, "> " + name, x + 30, y + 6, 0xFFFFFFFF, false);
            }
        } else if ("route".equals(draggingListType)) {
            JsonArray routes = DialogueDocument.array(currentNode(), "routes");
            JsonObject route = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            String type = DialogueDocument.string(route, "actionType", "goto");
            graphics.text(font, (index + 1) + " " + type, x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.text(font, routeSummary(route), x + 10, y + 21, 0xFFA7FF70, false);
        } else if ("choice".equals(draggingListType)) {
            JsonArray choices = DialogueDocument.array(currentNode(), "choice");
            JsonObject choice = choiceAt(choices, index);
            JsonArray conditions = DialogueDocument.array(choice, "conditions");
            JsonArray actions = DialogueDocument.array(choice, "actions");
            graphics.text(font, "Choice " + (index + 1), x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.text(font, localizedChoiceLabel(choice, index, "(empty)"), x + 92, y + 7, 0xFFFFFFFF, false);
            graphics.text(font, actions.size() + " actions / " + conditions.size() + " conditions",
                    x + 10, y + 21, 0xFFA7FF70, false);
            drawRowDelete(graphics, x + width - 22, y + 5);
        } else if ("condition".equals(draggingListType)) {
            JsonArray conditions = conditionsForOwner(draggingListOwner);
            JsonObject condition = conditionAt(conditions, index);
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            // The label prefers "key", then "tag", then "quest".
            String key = firstNonBlank(DialogueDocument.string(condition, "key", ""),
                    DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            graphics.text(font, (index + 1) + " " + type + " " + op, x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.text(font, key.isBlank() ? "(empty)" : key, x + 10, y + 21, 0xFFA7FF70, false);
            drawRowDelete(graphics, x + width - 22, y + 5);
        } else if ("action".equals(draggingListType)) {
            JsonObject choice = selectedChoice();
            // With no selected choice, the empty array makes the default action render.
            JsonArray actions = choice == null ? new JsonArray() : DialogueDocument.array(choice, "actions");
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            graphics.text(font, (index + 1) + " " + type, x + 30, y + 7, 0xFFFFFFFF, false);
            graphics.text(font, actionSummary(action), x + 30, y + 21, 0xFFA7FF70, false);
        }
    }

    /**
     * A one-pixel-high rule. Width is at least 1 so a zero or negative width still draws.
     */
    private void addSectionRule(int x, int y, int width) {
        sectionRules.add(new BlueprintRect(x, y, Math.max(1, width), 1));
    }

    private void drawSectionRules(GuiGraphicsExtractor graphics) {
        for (BlueprintRect rect : sectionRules) {
            // Each rule is clipped separately. The finally block restores the clip even if drawing
            // throws.
            int clip = completeClip(graphics, rect);
            try {
                DrmUiSkinRenderer.drawClientDivider(graphics, rect.x, rect.y, rect.width, 0xFF556172);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
        // The primary list for the current page sets where detail dividers start.
        FlowList primary = completeLists.get(page == 2 ? "route"
                : page == 3 ? "choice" : page == 0 ? "condition" : "action");
        // Detail dividers start 42 px above the primary list on page 0 and 16 px above on other
        // pages, never above the content body. A list at y 200 on page 0 gives 158.
        int detailTop = primary == null ? contentBodyTop(layout()) : Math.max(contentBodyTop(layout()),
                primary.source.y() - (page == 0 ? 42 : 16));
        for (String key : List.of("route", "choice", "condition", "action")) {
            FlowList list = completeLists.get(key);
            if (list == null) {
                continue;
            }
            // The vertical divider sits 8 px right of each list.
            int x = list.actual.x() + list.actual.width() + 8;
            int top = Math.max(detailTop, list.actual.y() - 20);
            int bottom = Math.min(contentPanelBottom(layout()), list.actual.y() + list.actual.height());
            // Skipped when clamping to the panel bottom leaves no height.
            if (bottom > top) {
                DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x, top, bottom - top, 0xFF556172);
            }
        }
    }

    private void drawRowDelete(GuiGraphicsExtractor graphics, int x, int y) {
        // The skin renderer returns true when it drew the button. Otherwise a plain 16x16 box with
        // an "x" is drawn.
        if (DrmUiSkinRenderer.drawClientRowClose(graphics, x, y, 17, 17, true, false)) {
            return;
        }
        graphics.fill(x, y, x + 16, y + 16, 0xFF2C3440);
        graphics.outline(x, y, 16, 16, 0xFF6A7689);
        graphics.text(font, "x", x + 5, y + 4, 0xFFFFA0A0, false);
    }

    private void renderDynamicTextHelp(GuiGraphicsExtractor graphics) {}

    private void renderNodeTextPlaceholderTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The hint is suppressed while the style menu is open or the alignment control is open or
        // hovered.
        if (page != 1 || textStyleRect != null || textAlignment.isOpen() || textAlignment.isButtonHovered(mouseX, mouseY)) {
            return;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        // Regions are cleared each frame so only the box's current rect triggers the hint.
        hoverText.clearRegions();
        hoverText.addRegion(x, y, width, height,
                () -> LorvifenGameEditorText.translateIfKey("lorvifen.editor.hover.dialogue.node_text", true));
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    /**
     * Hit-testing and placement use the editor coordinates.
     */
    private boolean beginNodeTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX,
                                               double editorMouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        // The click is forwarded first. The cursor is then placed explicitly and focus forced, so
        // later drag events extend the selection from this point.
        boolean handledByBox = invokeMouseClicked(box, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(box, editorMouseX, editorMouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingNodeTextSelection = true;
        // Counts as handled if the box consumed the click or ended up focused.
        return handledByBox || isFocusedWidget(box);
    }

    private boolean openNodeTextStyleMenu(double mouseX, double mouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection view may run backwards. Begin 12 and end 5 become start 5 and end 12.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        // Clamped so a selection longer than the current text cannot index past it. End is kept at
        // or after start.
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        // A collapsed selection opens no menu.
        if (start == end) {
            return false;
        }
        // Runs before the range is stored and the draft is read from the node's stored styles.
        syncVisibleFields();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        int menuWidth = 420;
        int menuHeight = 306;
        // The 420x306 menu is kept 4 px inside the editor. In an 800 px wide editor, x is at most
        // 376.
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        layoutTextStyleMenuRects();
        createTextStyleHexBox();
        return true;
    }

    /**
     * Resets the draft to plain white, then copies the last stored style that overlaps the
     * selection, if any.
     */
    private void initTextStyleDraftFromSelection() {
        textStyleR = 0xFF;
        textStyleG = 0xFF;
        textStyleB = 0xFF;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        // An unparseable colour falls back to white. "#FF8000" gives R 255, G 128, B 0.
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Half-open overlap test. A style [3,8) overlaps a selection [7,10), but [8,10) does not. The
     * last match in array order wins. Entries that are not objects, or that lack start and end,
     * never match.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * All rects are relative to the menu origin. Apply, Clear and Close are anchored to the right
     * edge. At width 420 they start at x+214, x+278 and x+342, leaving a 16 px margin.
     */
    private void layoutTextStyleMenuRects() {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        textStyleHexRect = new BlueprintRect(x + 16, y + 50, 112, 20);
        textStyleCopyRect = new BlueprintRect(x + 136, y + 49, 58, 22);
        textStylePasteRect = new BlueprintRect(x + 200, y + 49, 58, 22);
        textStylePaletteRect = new BlueprintRect(x + 16, y + 108, textStyleRect.width - 32, 122);
        textStyleBoldRect = new BlueprintRect(x + 16, y + 242, 44, 22);
        textStyleItalicRect = new BlueprintRect(x + 66, y + 242, 44, 22);
        textStyleUnderlineRect = new BlueprintRect(x + 116, y + 242, 44, 22);
        textStyleStrikeRect = new BlueprintRect(x + 166, y + 242, 44, 22);
        textStyleApplyRect = new BlueprintRect(x + textStyleRect.width - 206, y + 242, 58, 22);
        textStyleClearRect = new BlueprintRect(x + textStyleRect.width - 142, y + 242, 58, 22);
        textStyleCloseRect = new BlueprintRect(x + textStyleRect.width - 78, y + 242, 62, 22);
    }

    /**
     * Max length 7 fits "#RRGGBB". The responder updates the draft on every edit, not only on
     * Apply.
     */
    private void createTextStyleHexBox() {
        if (textStyleHexRect == null) {
            return;
        }
        EditBox box = new EditBox(font, textStyleHexRect.x + 6, textStyleHexRect.y + 5,
                Math.max(12, textStyleHexRect.width - 12), 10, LorvifenGameEditorText.literal(tr("text_style_hex", "Hex color")));
        setBoxMaxLength(box, 7);
        setBoxBordered(box, false);
        setBoxValue(box, textStyleHexColor());
        box.setResponder(this::updateTextStyleDraftFromHexInput);
        // Registered under "textStyleHex" so closeTextStyleMenu can remove exactly this box.
        boxes.put("textStyleHex", box);
        addRenderableWidget(box);
        textStyleHexBox = box;
    }

    /**
     * Only some rects are nulled here. The rest are reassigned by layoutTextStyleMenuRects on the
     * next open, and clicks are ignored while textStyleRect is null.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        if (textStyleHexBox != null) {
            removeWidget(textStyleHexBox);
            // Removes the entry only if it still maps to this box.
            boxes.remove("textStyleHex", textStyleHexBox);
            textStyleHexBox = null;
        }
    }

    /**
     * While the menu is open it consumes every click. A non-left button or a click outside closes
     * it. A click inside on no control is swallowed. Controls are tested in the order shown.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleHexBox != null && textStyleHexRect != null && textStyleHexRect.contains(mouseX, mouseY)) {
            invokeMouseClicked(textStyleHexBox, mouseX, mouseY, button);
            invokeFocus(textStyleHexBox);
            return true;
        }
        if (textStyleCopyRect != null && textStyleCopyRect.contains(mouseX, mouseY)) {
            copyTextStyleColorCode();
            return true;
        }
        if (textStylePasteRect != null && textStylePasteRect.contains(mouseX, mouseY)) {
            pasteTextStyleColorCode();
            return true;
        }
        if (updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // A pending clear applies without reading the hex field. Otherwise nothing is applied
            // unless the hex field syncs into the draft. The menu stays open either way.
            if (textStyleClearPending || syncTextStyleDraftFromHexField(true)) {
                applyTextStyleToSelection(textStyleClearPending, true);
            }
            return true;
        }
        if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only marks the request. Styling is removed on the next Apply unless a draft
            // edit cancels it first.
            textStyleClearPending = true;
            return true;
        }
        if (textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        return true;
    }

    /**
     * Picks a colour from coordinates relative to the palette origin. The hex box is then
     * rewritten so both inputs show the same colour.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x,
                (int) Math.round(mouseY) - textStylePaletteRect.y,
                textStylePaletteRect.width, textStylePaletteRect.height);
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        return true;
    }

    private void updateTextStyleDraftFromHexInput(String value) {
        Integer rgb = parseTextStyleHexInput(value);
        if (rgb == null) {
            return;
        }
        // rgb is packed as 0xRRGGBB; each channel is shifted down and masked to 0-255. Picking any
        // colour cancels a pending Clear.
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
    }

    /**
     * Returns false and leaves the draft colour untouched when the field does not parse. On
     * success the field is rewritten in the formatted form of the draft.
     */
    private boolean syncTextStyleDraftFromHexField(boolean showInvalidMessage) {
        Integer rgb = parseTextStyleHexInput(getBoxValue(textStyleHexBox));
        if (rgb == null) {
            if (showInvalidMessage) {
                showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
            }
            return false;
        }
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
        setBoxValue(textStyleHexBox, textStyleHexColor());
        return true;
    }

    private void copyTextStyleColorCode() {
        // An unparsable field is reset to the current draft, so the copied code and the visible
        // field match.
        if (!syncTextStyleDraftFromHexField(false) && textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(textStyleHexColor());
        }
        showStatus(tr("text_style_color_copied", "Color code copied:") + " " + textStyleHexColor());
    }

    private void pasteTextStyleColorCode() {
        Minecraft minecraft = Minecraft.getInstance();
        String clipboard = minecraft == null ? "" : minecraft.keyboardHandler.getClipboard();
        Integer rgb = parseTextStyleHexInput(clipboard);
        // On an unparsable clipboard the field is restored to the draft colour rather than left
        // holding partial input.
        if (rgb == null) {
            if (textStyleHexBox != null) {
                setBoxValue(textStyleHexBox, textStyleHexColor());
            }
            showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
            return;
        }
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        showStatus(tr("text_style_color_pasted", "Color code pasted:") + " " + textStyleHexColor());
    }

    private void applyTextStyleToSelection(boolean clear, boolean closeAfter) {
        // The selection is half-open [textStyleStart, textStyleEnd). An empty or unset selection
        // (-1) saves nothing and just closes the menu.
        if (textStyleStart < 0 || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonObject node = currentNode();
        JsonArray styles = DialogueDocument.array(node, "textStyles");
        JsonArray next = new JsonArray();
        for (JsonElement element : styles) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            // Any existing style touching the selection is dropped whole, not trimmed. The
            // selection then has at most the one new style. A style with missing bounds reads as
            // end -1 and so is always kept.
            if (start >= textStyleEnd || end <= textStyleStart) {
                next.add(style);
            }
        }
        if (!clear) {
            JsonObject style = new JsonObject();
            style.addProperty("start", textStyleStart);
            style.addProperty("end", textStyleEnd);
            style.addProperty("color", textStyleHexColor());
            style.addProperty("bold", textStyleBold);
            style.addProperty("italic", textStyleItalic);
            style.addProperty("underline", textStyleUnderline);
            style.addProperty("strikethrough", textStyleStrike);
            next.add(style);
        }
        node.add("textStyles", next);
        if (closeAfter) {
            closeTextStyleMenu();
        }
        showStatus(clear ? "Text style cleared." : "Text style applied.");
    }

    /**
     * Shifts the node's saved style ranges so they stay on the same characters after the text
     * changes from oldText to newText. Styles that become empty or had no valid range are dropped.
     * Surviving style objects are updated in place and written back as a new array.
     */
    private void adjustNodeTextStylesForEdit(JsonObject node, String oldText, String newText) {
        if (node == null) {
            return;
        }
        String before = oldText == null ? "" : oldText;
        String after = newText == null ? "" : newText;
        if (before.equals(after) || !node.has("textStyles")) {
            return;
        }

        // The changed span is found by trimming the common prefix, then the common suffix.
        // Example: "hello world" to "hello brave world" gives start 6, removed 0, inserted 6,
        // delta 6.
        int start = 0;
        int maxCommon = Math.min(before.length(), after.length());
        while (start < maxCommon && before.charAt(start) == after.charAt(start)) {
            start++;
        }

        int oldEnd = before.length();
        int newEnd = after.length();
        // Suffix trimming stops at start so prefix and suffix never overlap. Without this, "aa" to
        // "aaa" would count the same characters twice and give a negative removed length.
        while (oldEnd > start && newEnd > start && before.charAt(oldEnd - 1) == after.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }

        int removedLength = oldEnd - start;
        int insertedLength = newEnd - start;
        int delta = insertedLength - removedLength;
        int replacedEnd = start + removedLength;

        JsonArray adjusted = new JsonArray();
        for (JsonElement element : DialogueDocument.array(node, "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < 0 || styleEnd <= styleStart) {
                continue;
            }

            // Ranges are half-open [start, end). In the example above, a style [0,5) is untouched
            // and a style on "world" [6,11) shifts to [12,17). A style overlapping the edit keeps
            // its start and only moves its end, so [3,8) becomes [3,14); a start inside a replaced
            // span moves to the end of the inserted text.
            if (styleEnd <= start) {
                // Text before the edit.
            } else if (styleStart >= replacedEnd) {
                styleStart += delta;
                styleEnd += delta;
            } else {
                if (styleStart > start) {
                    styleStart = start + insertedLength;
                }
                styleEnd = styleEnd >= replacedEnd ? styleEnd + delta : Math.min(styleEnd, newEnd);
            }

            styleStart = clamp(styleStart, 0, after.length());
            // The end is clamped to at least the new start, so a deletion that swallows a whole
            // style collapses it to zero length; the next check then drops it.
            styleEnd = clamp(styleEnd, styleStart, after.length());
            if (styleEnd <= styleStart) {
                continue;
            }
            style.addProperty("start", styleStart);
            style.addProperty("end", styleEnd);
            adjusted.add(style);
        }
        node.add("textStyles", adjusted);
    }

    private void drawTextStyleMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        // Rects are laid out again each frame before anything reads them, because the draw calls
        // below rely on those positions.
        layoutTextStyleMenuRects();
        drawFlyoutPanel(graphics, textStyleRect);
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        int w = textStyleRect.width;
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.text.palette"), x + 16, y + 14, 0xffa7ff70, false);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.target_dialogue_text_6222c5"), x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.text(font, tr("text_style_hex", "Hex color"), x + 16, y + 38, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (textStyleHexRect != null) {
            boolean focused = isFocusedWidget(textStyleHexBox);
            graphics.fill(textStyleHexRect.x, textStyleHexRect.y,
                    textStyleHexRect.x + textStyleHexRect.width,
                    textStyleHexRect.y + textStyleHexRect.height,
                    focused ? 0xff162538 : 0xff141b25);
            graphics.outline(textStyleHexRect.x, textStyleHexRect.y,
                    textStyleHexRect.width, textStyleHexRect.height, focused ? 0xff9dc5ff : 0xff5a6573);
            if (textStyleHexBox != null) {
                textStyleHexBox.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            }
        }
        drawTextStyleButton(graphics, textStyleCopyRect, tr("text_style_copy", "Copy"), mouseX, mouseY, 0xff20252d);
        drawTextStyleButton(graphics, textStylePasteRect, tr("text_style_paste", "Paste"), mouseX, mouseY, 0xff20252d);
        graphics.text(font, "R " + clamp(textStyleR, 0, 255), x + 16, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.text(font, "G " + clamp(textStyleG, 0, 255), x + 92, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.text(font, "B " + clamp(textStyleB, 0, 255), x + 168, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Channels are masked to 0-255 and combined with full alpha for the swatch fill.
        int color = 0xff000000 | ((textStyleR & 0xff) << 16) | ((textStyleG & 0xff) << 8) | (textStyleB & 0xff);
        int swatchX = x + w - 134;
        int swatchY = y + 50;
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected"), swatchX, swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.fill(swatchX, swatchY, x + w - 16, swatchY + 34, color);
        graphics.outline(swatchX, swatchY, x + w - 16 - swatchX, 34, 0xff9dc5ff);
        graphics.text(font, textStyleHexColor(), swatchX + 8, swatchY + 12, DrmTextColor.legacy(textStyleReadableTextColor()), false);
        drawTextStylePalette(graphics);
        drawTextStyleToggle(graphics, textStyleBoldRect, "B", textStyleBold, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleItalicRect, "I", textStyleItalic, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleUnderlineRect, "U", textStyleUnderline, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleStrikeRect, "S", textStyleStrike, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleApplyRect, "Apply", mouseX, mouseY, 0xff2d4a34);
        drawTextStyleButton(graphics, textStyleClearRect, "Clear", mouseX, mouseY, textStyleClearPending ? 0xff6a3030 : 0xff4a2d34);
        drawTextStyleButton(graphics, textStyleCloseRect, "Close", mouseX, mouseY, 0xff20252d);
        String guide = textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it.";
        graphics.text(font, guide, x + 16, y + textStyleRect.height - 30, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The tooltip is drawn last so it sits above every control in the menu.
        renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
    }

    private void drawTextStylePalette(GuiGraphicsExtractor graphics) {
        if (textStylePaletteRect == null) {
            return;
        }
        int cell = 3;
        // The palette is filled in 3px cells; min() clips the last row and column to the palette
        // bounds when the size is not a multiple of 3.
        for (int py = 0; py < textStylePaletteRect.height; py += cell) {
            for (int px = 0; px < textStylePaletteRect.width; px += cell) {
                int color = textStyleColorFromPalette(px, py, textStylePaletteRect.width, textStylePaletteRect.height);
                graphics.fill(
                        textStylePaletteRect.x + px,
                        textStylePaletteRect.y + py,
                        textStylePaletteRect.x + Math.min(textStylePaletteRect.width, px + cell),
                        textStylePaletteRect.y + Math.min(textStylePaletteRect.height, py + cell),
                        0xff000000 | color
                );
            }
        }
        graphics.outline(textStylePaletteRect.x, textStylePaletteRect.y, textStylePaletteRect.width, textStylePaletteRect.height, 0xff9dc5ff);
    }

    private void drawTextStyleToggle(GuiGraphicsExtractor graphics, BlueprintRect rect, String text, boolean active, int mouseX, int mouseY) {
        drawTextStyleButton(graphics, rect, text, mouseX, mouseY, active ? 0xff345a32 : 0xff20252d);
    }

    private void drawTextStyleButton(GuiGraphicsExtractor graphics, BlueprintRect rect, String text, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xff2e4a70 : baseFill;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, fill);
        // The label is centred but kept at least 4px from the left edge when it is wider than the
        // button.
        int tx = rect.x + Math.max(4, (rect.width - font.width(text)) / 2);
        graphics.text(font, text, tx, rect.y + 7, 0xffffffff, false);
    }

    private void renderTextStyleButtonTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Regions are rebuilt each frame so the hover areas follow the current layout and null
        // rects add nothing.
        hoverText.clearRegions();

        addTextStyleHover(textStyleBoldRect, "lorvifen.editor.hover.text_style.bold");
        addTextStyleHover(textStyleItalicRect, "lorvifen.editor.hover.text_style.italic");
        addTextStyleHover(textStyleUnderlineRect, "lorvifen.editor.hover.text_style.underline");
        addTextStyleHover(textStyleStrikeRect, "lorvifen.editor.hover.text_style.strikethrough");
        addTextStyleHover(textStyleCopyRect, "lorvifen_rpg_maker.editor.dialogue.text_style_copy_help");
        addTextStyleHover(textStylePasteRect, "lorvifen_rpg_maker.editor.dialogue.text_style_paste_help");
        addTextStyleHover(textStyleApplyRect, "lorvifen.editor.hover.text_style.apply");
        addTextStyleHover(textStyleClearRect, "lorvifen.editor.hover.text_style.clear");
        addTextStyleHover(textStyleCloseRect, "lorvifen.editor.hover.text_style.close");

        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private void addTextStyleHover(BlueprintRect rect, String key) {
        if (rect == null) {
            return;
        }
        hoverText.addRegion(
                rect.x,
                rect.y,
                rect.width,
                rect.height,
                () -> LorvifenGameEditorText.translateIfKey(key, true)
        );
    }

    /**
     * Channels are clamped before packing so an out-of-range field cannot spill into a
     * neighbouring channel.
     */
    private String textStyleHexColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        return HexColorCode.formatRgb((r << 16) | (g << 8) | b);
    }

    private int textStyleReadableTextColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        // Weighted luminance picks dark or white text on the swatch. White (255,255,255) gives
        // 255, which is over 150, so dark text is used. Pure blue (0,0,255) gives 29, so white
        // text is used.
        int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
        return luminance > 150 ? 0xff101116 : 0xffffffff;
    }

    private int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorRgbPalette.colorAt(x, y, width, height);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int parseEditorHexColor(String value, int fallback) {
        Integer parsed = parseTextStyleHexInput(value);
        return parsed == null ? fallback : parsed.intValue();
    }

    static Integer parseTextStyleHexInput(String value) {
        return HexColorCode.parseRgb(value);
    }

    private void drawBlueprintPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xe50b1c30);
        // Grid spacing scales with zoom but never drops below 8px; at zoom 1.0 it is 18px. Because
        // grid is at least 8, the max() is always grid * 4, so every fourth line (72px at zoom
        // 1.0) is drawn brighter.
        int grid = Math.max(8, (int) Math.round(18.0D * blueprintZoom));
        for (int vx = x; vx < x + w; vx += grid) {
            int color = ((vx - x) % Math.max(grid, grid * 4) == 0) ? 0x88478dff : 0x33478dff;
            graphics.fill(vx, y, vx + 1, y + h, color);
        }
        for (int vy = y; vy < y + h; vy += grid) {
            int color = ((vy - y) % Math.max(grid, grid * 4) == 0) ? 0x88478dff : 0x33478dff;
            graphics.fill(x, vy, x + w, vy + 1, color);
        }
        graphics.outline(x, y, w, h, 0xff6fa8ff);
    }

    private void drawBlueprintArtwork(GuiGraphicsExtractor graphics) {
        if (blueprintDetailRect != null) {
            drawPanel(graphics, blueprintDetailRect.x, blueprintDetailRect.y, blueprintDetailRect.width, blueprintDetailRect.height);
        }

        // Links are drawn before the cards so card fills cover the line ends inside the cards.
        drawBlueprintLinks(graphics);

        for (BlueprintCard card : blueprintCards) {
            int fill = card.active ? 0xee233758 : 0xee252a33;
            int border = card.active ? 0xff9dc5ff : 0xff566173;
            graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
        if (card.active) {
            graphics.outline(card.x - 3, card.y - 3, card.width + 6, card.height + 6, 0xff4e8dff);
            graphics.outline(card.x - 1, card.y - 1, card.width + 2, card.height + 2, 0xffbbd6ff);
        }
            graphics.outline(card.x, card.y, card.width, card.height, border);
            graphics.fill(card.x + 8, card.y + card.height - 18, card.x + card.width - 8, card.y + card.height - 17, card.active ? 0xff8db7ff : 0xff3a4558);
            completeLabels.drawParagraphs(
                    graphics,
                    font,
                    card.name,
                    List.of(LorvifenGameEditorText.literal(card.title), LorvifenGameEditorText.literal(card.meta), LorvifenGameEditorText.literal(card.text), LorvifenGameEditorText.literal(card.detail)),
                    card.x + 10,
                    card.y + 8,
                    card.width - 20,
                    card.height - 16,
                    DrmUiTextColors.primary(),
                    false,
                    false,
                    null,
                    1.0F
            );
        }
    }

    private void drawBlueprintLinks(GuiGraphicsExtractor graphics) {
        // Cards are looked up by name. If two cards share a name, the later one wins as the link
        // target.
        Map<String, BlueprintCard> cardByName = new HashMap<>();
        for (BlueprintCard card : blueprintCards) {
            cardByName.put(card.name, card);
        }

        for (BlueprintCard sourceCard : blueprintCards) {
            JsonObject node = nodeByName(sourceCard.name);
            // Only "start" nodes draw their routes, in one colour. Choice actions of type "goto"
            // draw links in a second colour from any node. Unknown targets are skipped inside
            // drawBlueprintLink.
            if ("start".equals(nodeType(node))) {
                for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                    if (!routeElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject route = routeElement.getAsJsonObject();
                    BlueprintCard target = cardByName.get(DialogueDocument.string(route, "goto", ""));
                    drawBlueprintLink(graphics, sourceCard, target, 0xff4ec2a5);
                }
            }

            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    if (!actionElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject action = actionElement.getAsJsonObject();
                    if (!"goto".equals(DialogueDocument.string(action, "type", ""))) {
                        continue;
                    }
                    BlueprintCard target = cardByName.get(DialogueDocument.string(action, "value", ""));
                    drawBlueprintLink(graphics, sourceCard, target, 0xff7b8fda);
                }
            }
        }
    }

    private void drawBlueprintLink(GuiGraphicsExtractor graphics, BlueprintCard source, BlueprintCard target, int color) {
        // Links to a missing card and self-links are not drawn, since a self-link would have zero
        // length.
        if (source == null || target == null || source == target) {
            return;
        }
        // Start the line on the source card's border, toward the target centre.
        int[] from = cardEdgePoint(source, target.centerX(), target.centerY());
        // End the line on the target card's border, toward the source centre.
        int[] to = cardEdgePoint(target, source.centerX(), source.centerY());
        drawDottedLine(graphics, from[0], from[1], to[0], to[1], color);
        // Square marker at the target end, showing the link's direction.
        graphics.fill(to[0] - 3, to[1] - 3, to[0] + 4, to[1] + 4, color);
    }

    /**
     * Returns the point on {@code card}'s border along the ray from the card centre
     * toward ({@code targetX}, {@code targetY}). Used to start/end link lines on a
     * card's edge rather than through its interior.
     */
    private int[] cardEdgePoint(BlueprintCard card, int targetX, int targetY) {
        double cx = card.centerX();
        double cy = card.centerY();
        double dx = targetX - cx;
        double dy = targetY - cy;
        // When the centres coincide both ratios would be 0/0 (NaN), so the centre itself is
        // returned.
        if (Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D) {
            return new int[]{(int) Math.round(cx), (int) Math.round(cy)};
        }
        double halfW = card.width / 2.0D;
        double halfH = card.height / 2.0D;
        double scale = Math.min(Math.abs(halfW / dx), Math.abs(halfH / dy));
        return new int[]{
                (int) Math.round(cx + dx * scale),
                (int) Math.round(cy + dy * scale)
        };
    }

    private void drawDottedLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0) return;
        double step = 8.0;
        // Places a 4x4 dot every 8 px from the start point. The end point gets a dot only when the
        // length is an exact multiple of 8. Lines shorter than 1 px draw nothing.
        for (double distance = 0.0; distance <= length; distance += step) {
            double ratio = distance / length;
            int x = (int) Math.round(x1 + dx * ratio);
            int y = (int) Math.round(y1 + dy * ratio);
            graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
        }
    }

    private int blueprintScreenX(int worldX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        // Scales around the graph origin. With origin 100, world 150 and zoom 2.0, the result is
        // 100 + 100 = 200. Before the graph rect exists, the origin falls back to the layout
        // corner.
        return origin + (int) Math.round((worldX - origin) * blueprintZoom);
    }

    private int blueprintScreenY(int worldY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (int) Math.round((worldY - origin) * blueprintZoom);
    }

    private int blueprintWorldSpan(int screenSpan) {
        // The returned span is never smaller than the screen span, and zoom is floored at 0.05 so
        // the division stays finite. A span of 40 gives 80 at zoom 0.5, but stays 40 at zoom 2.0.
        return Math.max(screenSpan, (int) Math.round(screenSpan / Math.max(0.05, blueprintZoom)));
    }

    private double blueprintWorldX(double screenX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        // Inverse of blueprintScreenX with the same origin fallback and zoom floor. At origin 100
        // and zoom 2.0, screen 200 maps back to world 150.
        return origin + (screenX - origin) / Math.max(0.05, blueprintZoom);
    }

    private double blueprintWorldY(double screenY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (screenY - origin) / Math.max(0.05, blueprintZoom);
    }

    private void drawButtonHighlights(GuiGraphicsExtractor graphics) {
        for (ButtonHighlight highlight : buttonHighlights) {
            drawHighlight(graphics, highlight);
        }
    }

    private void drawButtonHighlights(GuiGraphicsExtractor graphics, Layout layout, boolean contentOnly) {
        for (ButtonHighlight highlight : buttonHighlights) {
            // Each highlight is drawn in exactly one pass. A true contentOnly draws only
            // highlights tied to scrollable buttons, and false draws all the others.
            if (isScrollableHighlight(highlight) == contentOnly) {
                drawHighlight(graphics, highlight);
            }
        }
    }

    private void drawHighlight(GuiGraphicsExtractor graphics, ButtonHighlight highlight) {
        // With an owning button registered, the clip is derived from the button rather than from
        // the highlight rectangle.
        StyledButton owner = completeHighlightOwners.get(highlight);
        int clip = completeClip(graphics, owner == null ? highlight : owner.button);
        try {
            graphics.outline(highlight.x - 2, highlight.y - 2, highlight.width + 4, highlight.height + 4, highlight.color);
            graphics.outline(highlight.x - 3, highlight.y - 3, highlight.width + 6, highlight.height + 6, 0x884E8DFF);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFixedLabels(GuiGraphicsExtractor graphics, Layout layout) {
        for (Label label : labels) {
            if (!isScrollableLabel(label, layout)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    private void drawContentLabels(GuiGraphicsExtractor graphics, Layout layout) {
        for (Label label : labels) {
            if (isScrollableLabel(label, layout)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    /**
     * The header stacks top-down: path text, compatibility heading, buttons (26), section tabs
     * (30), then a 24 px content header. Each step depends on the wrapped text height of the
     * previous one.
     */
    private int compatibilityTop(Layout layout) {
        int pathHeight = EditorLabelUi.height(
                font, LorvifenGameEditorText.literal(defaultSetFolder()), Math.max(24, layout.mainWidth - 40));
        return layout.top + 74 + pathHeight + 6;
    }

    private int compatibilityButtonsTop(Layout layout) {
        int headingHeight = EditorLabelUi.height(
                font, LorvifenGameEditorText.translatable("lorvifen.editor.ui.global_compatibility_72fa09"),
                Math.max(24, layout.mainWidth - 32));
        return compatibilityTop(layout) + headingHeight + 6;
    }

    private int sectionTabsTop(Layout layout) {
        return compatibilityButtonsTop(layout) + 26;
    }

    private int contentOriginTop(Layout layout) {
        return sectionTabsTop(layout) + 30;
    }

    private int contentBodyTop(Layout layout) {
        return contentOriginTop(layout) + 24;
    }

    private int contentPanelBottom(Layout layout) {
        return layout.top + layout.height - 12;
    }

    private boolean insideContentBody(double mouseX, double mouseY, Layout layout) {
        return mouseX >= layout.mainX && mouseX <= layout.mainX + layout.mainWidth
                && mouseY >= contentBodyTop(layout) && mouseY <= contentPanelBottom(layout);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Right and bottom edges are exclusive here, unlike BlueprintRect.contains and
        // insideContentBody.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isScrollableLabel(Label label, Layout layout) {
        return scrollableLabels.contains(label);
    }

    private boolean isScrollableButton(StyledButton button, Layout layout) {
        return scrollableButtons.contains(button);
    }

    /**
     * Highlights hold no reference to their button, so they are matched by geometry. A highlight
     * counts as scrollable when it lies within 2 px of a scrollable button's position and within 4
     * px of its width.
     */
    private boolean isScrollableHighlight(ButtonHighlight highlight) {
        for (StyledButton button : scrollableButtons) {
            if (Math.abs(button.x - highlight.x) <= 2
                    && Math.abs(button.y - highlight.y) <= 2
                    && Math.abs(button.width - highlight.width) <= 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isScrollableWidget(GuiEventListener listener, Layout layout) {
        return scrollableWidgets.contains(listener);
    }

    private boolean isScrollableRect(int x, int y, int width, int height, Layout layout) {
        // pageScroll is added back to y, so the test uses the unscrolled position against the
        // content origin.
        return x + width >= layout.mainX && x <= layout.mainX + layout.mainWidth
                && y + pageScroll + height >= contentOriginTop(layout);
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        // 에디터 좌표를 렌더 배율로 변환하고, 바깥쪽으로 반올림해 경계 픽셀이 잘리지 않게 한다.
        double scale = renderScale();
        // Edges are rounded outward, so boundary pixels are not clipped after scaling.
        graphics.enableScissor(
                (int) Math.floor(x1 * scale),
                (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale),
                (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }

    private Layout layout() {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // The editor is at least 640x360. On a smaller screen, left and top go negative, for
        // example a 600 wide screen gives left = -20.
        int width = Math.max(640, screenWidth - 12);
        int height = Math.max(360, screenHeight - 12);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        // A collapsed sidebar is a fixed 30 px strip and ignores the stored preference.
        int sidebarWidth = setsCollapsed ? 30 : clampSidebarWidth(sidebarWidthPreference, width);
        int gap = 8;
        int mainX = left + 8 + sidebarWidth + gap;
        int mainWidth = left + width - 8 - mainX;
        return new Layout(left, top, width, height, sidebarWidth, mainX, mainWidth);
    }

    private int clampSidebarWidth(int requested, int editorWidth) {
        // Sidebar width stays between 136 and 420 and leaves 520 px for the main area where
        // possible. An editor 900 wide allows up to 380, and one below 656 allows only 136.
        int maxForScreen = Math.max(136, Math.min(420, editorWidth - 520));
        return clamp(DialogueEditorUiState.clamp(requested), 136, maxForScreen);
    }

    private BlueprintRect sidebarResizeRect(Layout layout) {
        return new BlueprintRect(
                layout.left + 8 + layout.sidebarWidth + 1,
                layout.top + 54,
                6,
                Math.max(24, layout.height - 70)
        );
    }

    private BlueprintRect dialogueSetsPanelRect(Layout layout) {
        return new BlueprintRect(
                layout.left + 8,
                layout.top + 50,
                layout.sidebarWidth,
                layout.height - 62
        );
    }

    private void updateSidebarResize(double mouseX, boolean force) {
        Layout current = layout();
        // Subtracting the grab offset keeps the bar at the same spot under the cursor where the
        // drag began.
        int requested = (int) Math.round(mouseX) - (current.left + 8) - sidebarResizeGrabOffsetX;
        int next = clampSidebarWidth(requested, current.width);
        if (next == sidebarWidthPreference) {
            return;
        }
        long now = System.nanoTime();
        // Applies the new width at most about once per 16 ms (16,000,000 ns) while dragging, since
        // each change calls init() and rebuilds every widget. A forced call skips the throttle,
        // but an unchanged width still returns early.
        if (!force && now - sidebarResizeLastLayoutNanos < 16_000_000L) {
            return;
        }
        sidebarResizeLastLayoutNanos = now;
        sidebarWidthPreference = next;
        init();
        // init() recreates the edit boxes, so a node name typed but not yet committed is put back
        // into the new "nodeName" box. Otherwise the rebuild would drop it.
        if (sidebarResizeHasPendingNodeName) {
            EditBox nodeName = boxes.get("nodeName");
            if (nodeName != null) {
                setBoxValue(nodeName, sidebarResizePendingNodeName);
            }
        }
    }

    private void drawSidebarResizeBar(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        if (setsCollapsed) {
            return;
        }
        BlueprintRect rect = sidebarResizeRect(layout);
        EditorResizeBarUi.draw(graphics, rect.x, rect.y, rect.width, rect.height, false, rect.contains(mouseX, mouseY), draggingSidebarResize);
    }

    private JsonObject currentNode() {
        return DialogueDocumentService.currentNode(draft);
    }

    private JsonObject nodeByName(String name) {
        return DialogueDocumentService.nodeByName(draft, name);
    }

    private String currentName() {
        return DialogueDocumentService.currentName(draft);
    }

    private List<String> nodeNames() {
        return DialogueDocumentService.nodeNames(draft);
    }

    private List<String> nodeNamesInSet(String setName) {
        return nodeNames();
    }

    private String nodeTypeLabel(JsonObject node) {
        return LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type." + nodeType(node));
    }

    private String nodeType(JsonObject node) {
        return DialogueDocument.string(node, "type", "general");
    }

    private String speakerMode(JsonObject node) {
        String mode = DialogueDocument.string(node, "speakerMode", "").trim().toLowerCase(Locale.ROOT);
        // Any other or missing mode falls back to "custom" when a title is set, otherwise to
        // "npc".
        if (!"npc".equals(mode) && !"custom".equals(mode)) {
            // 사용자 지정 칭호가 있으면 사용자 지정, 아니면 NPC 이름으로 동작한다.
            return DialogueDocument.string(node, "title", "").isBlank() ? "npc" : "custom";
        }
        return mode;
    }

    private String speakerModeLabel(String mode) {
        return "npc".equals(mode) ? tr("npc_name", "NPC name") : tr("custom_title", "Custom title");
    }

    private void syncSpeakerFields(JsonObject node) {
        String mode = speakerMode(node);
        DialogueDocument.putString(node, "speakerMode", mode);
        if ("custom".equals(mode)) {
            DialogueDocument.putString(node, "title", fieldOr("nodeTitle", DialogueDocument.string(node, "title", "")));
        } else if (!node.has("title")) {
            DialogueDocument.putString(node, "title", "");
        }
        // Rewrites the flag as an explicit boolean, defaulting to false.
        node.addProperty("titleTranslationKey", DialogueDocument.bool(node, "titleTranslationKey", false));
    }

    private String currentSetName() {
        String selectedRaw = DialogueDocument.string(draft.root(), "selectedSetScope", "");
        if (!selectedRaw.isBlank()) return sanitizeSetName(selectedRaw);
        // sanitizeSetName never returns blank, so the first node in key order always decides the
        // set when no scope is selected. "default_set" is returned only when there are no nodes.
        for (String name : draft.nodes().keySet()) {
            String fromNode = sanitizeSetName(setNameOf(nodeByName(name)));
            if (!fromNode.isBlank()) return fromNode;
        }
        return "default_set";
    }

    private String setNameOf(JsonObject node) {
        return DialogueDocument.string(DialogueDocument.object(node, "meta"), "setName", "default_set");
    }

    private String uniqueNodeName(String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) base = "dialogue";
        JsonObject nodes = draft.nodes();
        if (!nodes.has(base)) return base;
        // The suffix search starts at the node count plus one, and never below 2. With 3 nodes and
        // "dialogue" taken, "dialogue_4" is tried first.
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do {
            next = base + "_" + index++;
        } while (nodes.has(next));
        return next;
    }

    private void addNode(String type) {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String existingStart = findStartNodeName(setName);
        // A set holds one start node, so asking for another selects the existing one.
        if ("start".equals(type) && existingStart != null) {
            draft.root().addProperty("current", existingStart);
            resetNestedSelection();
            return;
        }
        String base = "start".equals(type) ? "start" : "dialogue";
        String name = uniqueNodeName(base);
        nodes.add(name, DialogueDocument.defaultNode(type, setName));
        draft.root().addProperty("current", name);
        // Runs after insertion so the new node is included in the single-start pass and the
        // set-name stamping.
        enforceSingleStart();
        resetNestedSelection();
    }

    private void selectOrCreateStart() {
        String startName = findStartNodeName(currentSetName());
        if (startName != null) {
            draft.root().addProperty("current", startName);
            resetNestedSelection();
            return;
        }
        addNode("start");
    }

    private void deleteCurrentNode() {
        JsonObject nodes = draft.nodes();
        // The last remaining node is never deleted.
        if (nodes.size() <= 1) return;
        String current = currentName();
        nodes.remove(current);
        List<String> names = nodeNames();
        String next = names.isEmpty() ? "start" : names.get(0);
        draft.root().addProperty("current", next);
        resetNestedSelection();
    }

    private void renameCurrentNode(String rawName) {
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        JsonObject nodes = draft.nodes();
        // Blank names, unchanged names and names already in use are ignored without any change.
        if (nextName.isBlank() || oldName.equals(nextName) || nodes.has(nextName)) return;
        // The nodes object is rebuilt instead of being re-keyed in place, so the renamed node
        // keeps its position in the key order.
        JsonObject replacement = new JsonObject();
        for (String key : nodes.keySet()) {
            replacement.add(oldName.equals(key) ? nextName : key, nodes.get(key));
        }
        draft.root().add("nodes", replacement);
        draft.root().addProperty("current", nextName);
        // Only route "goto" fields and choice actions of type "goto" are rewritten. Other string
        // references to the old name stay unchanged.
        updateReferences(oldName, nextName);
    }

    private void toggleCurrentNodeType() {
        JsonObject node = currentNode();
        String next = "start".equals(nodeType(node)) ? "general" : "start";
        String existingStart = findStartNodeName(currentSetName());
        // Another start node in the set is demoted first, so the current node becomes the only
        // start.
        if ("start".equals(next) && existingStart != null && !existingStart.equals(currentName())) {
            nodeByName(existingStart).addProperty("type", "general");
        }
        node.addProperty("type", next);
        // A start node always gets at least one empty route.
        if ("start".equals(next) && DialogueDocument.array(node, "routes").size() == 0) {
            DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
        }
        enforceSingleStart();
        draft.clamp();
    }

    /**
     * Keeps at most one start node. A node literally named "start" wins if its type is start,
     * otherwise the first start node in key order. Every other start node is demoted to general
     * and its routes are cleared. Every node is also stamped with the current set name.
     */
    private void enforceSingleStart() {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String keep = null;
        if (nodes.has("start")) {
            JsonObject start = nodeByName("start");
            if ("start".equals(nodeType(start))) keep = "start";
        }
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            DialogueDocument.object(node, "meta").addProperty("setName", setName);
            if (keep == null && "start".equals(nodeType(node))) {
                keep = name;
                if (DialogueDocument.array(node, "routes").size() == 0) {
                    DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
                }
            }
        }
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            if (!"start".equals(nodeType(node)) || name.equals(keep)) continue;
            node.addProperty("type", "general");
            JsonArray routes = DialogueDocument.array(node, "routes");
            while (routes.size() > 0) routes.remove(0);
        }
    }

    /**
     * Prefers the node named "start" when it is a start node in the given set. Otherwise returns
     * the first match in key order, or null when the set has none.
     */
    private String findStartNodeName(String setName) {
        JsonObject nodes = draft.nodes();
        if (nodes.has("start") && "start".equals(nodeType(nodeByName("start")))
                && setName.equals(setNameOf(nodeByName("start")))) {
            return "start";
        }
        for (String name : nodes.keySet()) {
            JsonObject node = nodeByName(name);
            if ("start".equals(nodeType(node)) && setName.equals(setNameOf(node))) return name;
        }
        return null;
    }

    private void updateReferences(String oldName, String nextName) {
        for (String nodeName : draft.nodes().keySet()) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (!routeElement.isJsonObject()) continue;
                JsonObject route = routeElement.getAsJsonObject();
                if (oldName.equals(DialogueDocument.string(route, "goto", ""))) {
                    route.addProperty("goto", nextName);
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) continue;
                JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
                for (JsonElement actionElement : actions) {
                    if (!actionElement.isJsonObject()) continue;
                    JsonObject action = actionElement.getAsJsonObject();
                    if ("goto".equals(DialogueDocument.string(action, "type", ""))
                            && oldName.equals(DialogueDocument.string(action, "value", ""))) {
                        action.addProperty("value", nextName);
                    }
                }
            }
        }
    }

    private JsonObject selectedChoice() {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (choices.size() == 0) return null;
        // Stores the clamped index back, so later edits use the same in-range choice.
        choiceIndex = clampIndex(choiceIndex, choices.size());
        return choiceAt(choices, choiceIndex);
    }

    private JsonObject choiceAt(JsonArray choices, int index) {
        return DialogueDocumentService.choiceAt(choices, index);
    }

    private JsonObject conditionAt(JsonArray conditions, int index) {
        return DialogueDocumentService.conditionAt(conditions, index);
    }

    private JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
        return DialogueDocumentService.objectAt(array, index, fallback);
    }

    /**
     * The set registry is replaced by a single entry, and every node's meta.setName is rewritten
     * to match.
     */
    private void ensureSet(String rawName) {
        String name = sanitizeSetName(rawName);
        draft.root().addProperty("selectedSetScope", name);
        JsonArray sets = DialogueDocument.array(draft.root(), "setRegistry");
        while (sets.size() > 0) sets.remove(0);
        sets.add(name);
        for (String nodeName : draft.nodes().keySet()) {
            DialogueDocument.object(nodeByName(nodeName), "meta").addProperty("setName", name);
        }
    }

    private void normalizeSingleSet() {
        // 문서 전체를 현재 세트 하나로 맞춘다.
        ensureSet(currentSetName());
    }

    private static String sanitizeSetName(String rawName) {
        String name = setFolderName(rawName);
        return name.isBlank() ? "default_set" : name;
    }

    private String setSummary() {
        return currentSetName();
    }

    /**
     * The clipboard is cleared along with the indexes, because both refer to entries of the
     * previously selected node.
     */
    private void resetNestedSelection() {
        clipboardList = "";
        clipboardOwner = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
    }

    /**
     * Any owner other than "node" or "route" uses the choice condition index.
     */
    private int conditionIndex(String owner) {
        return switch (owner) {
            case "node" -> nodeConditionIndex;
            case "route" -> routeConditionIndex;
            default -> choiceConditionIndex;
        };
    }
    private String soundFilterQuery = "";
    private Set<String> soundFilterNamespaces = Set.of();

    /**
     * Any owner other than "node" or "route" sets the choice index. Negative indexes are clamped
     * to 0.
     */
    private void setConditionIndex(String owner, int index) {
        if ("node".equals(owner)) {
            nodeConditionIndex = Math.max(0, index);
        } else if ("route".equals(owner)) {
            routeConditionIndex = Math.max(0, index);
        } else {
            choiceConditionIndex = Math.max(0, index);
        }
    }

    /**
     * Any owner other than "node" or "route" maps to the choice prefix.
     */
    private String conditionFieldPrefix(String owner) {
        return switch (owner) {
            case "node" -> "nodeCond";
            case "route" -> "routeCond";
            default -> "choiceCond";
        };
    }

    private String[] opsForConditionType(JsonObject condition) {
        return DialogueConditionPanel.opsFor(condition);
    }

    private String[] conditionTypeValues() {
        return DialogueConditionPanel.typeValues(ftbCompatibilityEnabled());
    }

    private String normalizeConditionType(String type) {
        return DialogueConditionPanel.normalizeType(type);
    }

    private String normalizeActionType(String type) {
        return DialogueActionPanel.normalizeType(type);
    }

    private String[] actionTypeValues() {
        return DialogueActionPanel.typeValues(ftbCompatibilityEnabled(), geckoCompatibilityEnabled());
    }

    private String[] routeActionTypeValues() {
        return DialogueActionPanel.routeTypeValues(ftbCompatibilityEnabled(), geckoCompatibilityEnabled());
    }

    /**
     * The same array is returned when FTB compatibility is on. Otherwise null entries and every
     * value starting with "ftb" are dropped.
     */
    private String[] filterFtbValues(String[] values) {
        if (ftbCompatibilityEnabled()) {
            return values;
        }
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.startsWith("ftb")) {
                filtered.add(value);
            }
        }
        return filtered.toArray(new String[0]);
    }

    /**
     * A condition key counts as an item select only while its condition's normalized type is
     * "item". The three fixed item keys always count.
     */
    private boolean isSharedItemSelectKey(String key) {
        if (Set.of("route.itemId", "action.itemId", "choiceFx.itemId").contains(key)) {
            return true;
        }
        return key.endsWith("Cond.key") && "item".equals(normalizeConditionType(DialogueDocument.string(selectObject(key), "type", "")));
    }

    /**
     * "route.goto" and "action.value" both list node names of the current set. Unknown keys use
     * addon JSON ids when an addon picker claims them, else an empty array.
     */
    private String[] selectValues(String key) {
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> LOGIC_MODES;
            case "route.actionType" -> routeActionTypeValues();
            case "route.linkMode", "action.linkMode" -> LINK_MODES;
            case "route.goto" -> nodeNamesInSet(currentSetName()).toArray(new String[0]);
            case "route.shop" -> shopIds(key);
            case "route.teleporter" -> teleporterIds(key);
            case "route.itemId" -> itemIds();
            case "route.itemOp" -> ACTION_ITEM_OPS;
            case "route.factionOp" -> ACTION_FACTION_OPS;
            case "route.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "route.advancement" -> EditorValueProvider.advancementIds();
            case "route.op" -> ACTION_TAG_OPS;
            case "route.quest" -> ftbQuestIds();
            case "route.playback" -> ACTION_GECKO_PLAYBACK;
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> conditionTypeValues();
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> opsForConditionType(selectObject(key));
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> DialogueConditionPanel.scopeValues("cnpc_stored_data");
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> DialogueConditionPanel.valueTypeValues("cnpc_stored_data");
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> conditionKeyValues(selectObject(key));
            case "action.quest" -> ftbQuestIds();
            case "action.type" -> actionTypeValues();
            case "action.value" -> nodeNamesInSet(currentSetName()).toArray(new String[0]);
            case "action.shop" -> shopIds(key);
            case "action.teleporter" -> teleporterIds(key);
            case "action.itemId" -> itemIds();
            case "action.itemOp" -> ACTION_ITEM_OPS;
            case "action.factionOp" -> ACTION_FACTION_OPS;
            case "action.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "action.advancement" -> EditorValueProvider.advancementIds();
            case "action.op" -> ACTION_TAG_OPS;
            case "action.playback" -> ACTION_GECKO_PLAYBACK;
            case "action.moneyOp" -> MONEY_OPS;
            case "guiSource" -> GUI_SOURCES;
            case "choiceFx.editorType" -> CHOICE_FX_TYPES;
            case "choiceFx.itemId" -> itemIds();
            case "textSound.id", "choiceSound.soundId" -> soundAssetIds();
            default -> isAddonJsonSelectKey(key) ? addonServerJsonIds(key) : new String[0];
        };
    }

    /**
     * Only sound lists are cached, and the cache hit compares the source array by identity, so a
     * fresh array with the same ids is filtered again. The quest branch runs before the namespace
     * test, so quest lists never get namespace filtering. With no namespace selected at all, every
     * sound is hidden.
     */
    private String[] filteredSelectValues(String[] values) {
        // The search is lowercased with Locale.ROOT so matching ignores case the same way in every
        // locale.
        String search = firstNonBlank(fieldOr("selectSearch", selectFlyoutSearch), "").trim().toLowerCase(Locale.ROOT);
        // Sound lists are large, so the last filter result is reused while the inputs are unchanged.
        if (isSoundSelectKey(selectFlyoutKey) && values == soundFilterSource
                && search.equals(soundFilterQuery) && selectedSoundNamespaces.equals(soundFilterNamespaces)) {
            return soundFilterResult;
        }
        // Namespace filtering applies only to sound keys. For other keys the empty set skips that
        // test.
        Set<String> namespaces = isSoundSelectKey(selectFlyoutKey) ? new LinkedHashSet<>(soundNamespaces(values)) : Set.of();
        if (isFtbQuestSelectKey(selectFlyoutKey)) {
            return filteredFtbQuestValues(values, search);
        }
        // When there is no search text and every namespace is selected, or the list has none, the
        // input array is returned unchanged, null entries included.
        if (search.isBlank() && (namespaces.isEmpty() || selectedSoundNamespaces.containsAll(namespaces))) {
            return values;
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (!namespaces.isEmpty() && !selectedSoundNamespaces.contains(soundNamespace(value))) {
                continue;
            }
            if (!search.isBlank() && !selectSearchText(value).contains(search)) {
                continue;
            }
            out.add(value);
        }
        String[] result = out.toArray(new String[0]);
        // The namespace set is snapshotted with Set.copyOf because selectedSoundNamespaces is
        // changed in place. A stored reference would always compare equal and keep a stale result.
        if (isSoundSelectKey(selectFlyoutKey)) {
            soundFilterSource = values;
            soundFilterQuery = search;
            soundFilterNamespaces = Set.copyOf(selectedSoundNamespaces);
            soundFilterResult = result;
        }
        return result;
    }

    /**
     * A value matches on its raw id or its quest title. Only a non-blank search is capped at 160
     * results. A blank or null search returns the whole array.
     */
    private String[] filteredFtbQuestValues(String[] values, String search) {
        if (search == null || search.isBlank()) {
            return values;
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String raw = value.toLowerCase(Locale.ROOT);
            if (raw.contains(search) || ftbQuestTitle(value).toLowerCase(Locale.ROOT).contains(search)) {
                out.add(value);
                // Search results are capped at 160 entries.
                if (out.size() >= FTB_SEARCH_RESULT_LIMIT) {
                    break;
                }
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * For quest and action type lists the search text also covers the shown label, so users can
     * search by title as well as by id.
     */
    private String selectSearchText(String value) {
        String raw = value == null ? "" : value;
        if (!isFtbQuestSelectKey(selectFlyoutKey) && !isActionTypeSelectKey(selectFlyoutKey)) {
            return raw.toLowerCase(Locale.ROOT);
        }
        return (raw + " " + displaySelectValue(selectFlyoutKey, raw)).toLowerCase(Locale.ROOT);
    }

    /**
     * Playback values use the translation key "playback.<value>". An action type whose label is
     * blank or unregistered shows its raw id.
     */
    private String displaySelectValue(String key, String value) {
        String raw = value == null ? "" : value;
        if (isFtbQuestSelectKey(key)) {
            return ftbQuestTitle(raw);
        }
        if ("route.playback".equals(key) || "action.playback".equals(key)) {
            return tr("playback." + raw, raw);
        }
        if (isActionTypeSelectKey(key)) {
            return DialogueActionRegistry.find(raw)
                    .map(type -> LorvifenGameEditorText.translateIfKey(type.label()))
                    .filter(label -> !label.isBlank())
                    .orElse(raw);
        }
        return raw;
    }

    private boolean isActionTypeSelectKey(String key) {
        return "route.actionType".equals(key) || "action.type".equals(key);
    }

    /**
     * Gives "label - description", or the label alone when the description is blank. An
     * unregistered type shows itself, and null gives "".
     */
    private String addonActionHelp(String type) {
        return DialogueActionRegistry.find(type)
                .map(descriptor -> {
                    String label = LorvifenGameEditorText.translateIfKey(descriptor.label());
                    String description = LorvifenGameEditorText.translateIfKey(descriptor.description());
                    return description.isBlank() ? label : label + " - " + description;
                })
                .orElse(type == null ? "" : type);
    }

    /**
     * Resets the stored filter to blank as a side effect when it names a namespace absent from
     * values.
     */
    private String validSoundNamespaceFilter(String[] values) {
        if (selectSoundNamespaceFilter == null || selectSoundNamespaceFilter.isBlank()) {
            return "";
        }
        for (String namespace : soundNamespaces(values)) {
            if (selectSoundNamespaceFilter.equals(namespace)) {
                return selectSoundNamespaceFilter;
            }
        }
        selectSoundNamespaceFilter = "";
        return "";
    }

    /**
     * Shows the selection count over the namespaces on offer. For example, 2 of 5 selected gives
     * "2/5".
     */
    private String soundNamespaceFilterLabel(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (namespaces.isEmpty() || selectedSoundNamespaces.containsAll(namespaces)) {
            return tr("sound_filter.all", "All");
        }
        return selectedSoundNamespaces.size() + "/" + namespaces.size();
    }

    /**
     * Returns false when values has no namespaces, even though the label then reads "All".
     */
    private boolean allSoundNamespacesSelected(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        return !namespaces.isEmpty() && selectedSoundNamespaces.containsAll(namespaces);
    }

    /**
     * If not everything is selected, the selection is replaced by exactly the current namespaces,
     * which drops stale entries.
     */
    private void toggleAllSoundNamespaces(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (allSoundNamespacesSelected(values)) {
            selectedSoundNamespaces.clear();
        } else {
            selectedSoundNamespaces.clear();
            selectedSoundNamespaces.addAll(namespaces);
        }
    }

    /**
     * Input is trimmed and blank input is ignored. A second call with the same namespace removes
     * it again.
     */
    private void toggleSoundNamespace(String namespace) {
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return;
        }
        if (!selectedSoundNamespaces.add(clean)) {
            selectedSoundNamespaces.remove(clean);
        }
    }

    /**
     * Cycles blank, then each namespace in order, then back to blank. For example, with [a, b]: ""
     * to a, to b, to "". An unknown current value also resets to blank.
     */
    private void cycleSoundNamespaceFilter(String[] values) {
        List<String> namespaces = soundNamespaces(values);
        if (namespaces.isEmpty()) {
            selectSoundNamespaceFilter = "";
            return;
        }
        if (selectSoundNamespaceFilter == null || selectSoundNamespaceFilter.isBlank()) {
            selectSoundNamespaceFilter = namespaces.get(0);
            return;
        }
        int index = namespaces.indexOf(selectSoundNamespaceFilter);
        if (index < 0 || index + 1 >= namespaces.size()) {
            selectSoundNamespaceFilter = "";
        } else {
            selectSoundNamespaceFilter = namespaces.get(index + 1);
        }
    }

    /**
     * The precomputed namespaces are used only when values is the very cachedSoundAssetIds array
     * and that cache is non-empty. Otherwise they are rebuilt in first-seen order. The cached
     * branch returns an unmodifiable list.
     */
    private List<String> soundNamespaces(String[] values) {
        if (values == cachedSoundAssetIds && cachedSoundNamespaces.length > 0) {
            return List.of(cachedSoundNamespaces);
        }
        Set<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return new ArrayList<>(namespaces);
    }

    private String[] soundNamespaceArray(String[] values) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return namespaces.toArray(new String[0]);
    }

    /**
     * Null gives "", which the namespace collectors skip. split <= 0 also sends a leading colon,
     * as in ":click", to "minecraft". "mymod:click" gives "mymod".
     */
    private String soundNamespace(String value) {
        if (value == null) {
            return "";
        }
        // Ids without a namespace prefix belong to "minecraft".
        int split = value.indexOf(':');
        return split <= 0 ? "minecraft" : value.substring(0, split).trim();
    }

    private void syncSelectSearchField() {
        selectFlyoutSearch = firstNonBlank(fieldOr("selectSearch", selectFlyoutSearch), "").trim();
    }

    /**
     * A blank field falls back to the stored value, then to "1".
     */
    private void syncSelectSoundFields() {
        selectSoundVolume = firstNonBlank(fieldOr("selectSoundVolume", selectSoundVolume), "1").trim();
        selectSoundPitch = firstNonBlank(fieldOr("selectSoundPitch", selectSoundPitch), "1").trim();
    }

    /**
     * Text sounds store volume under "vol", choice sounds under "volume". applySelectSoundFields
     * must write the same key it reads.
     */
    private String soundVolumeForSelect(String key) {
        JsonObject sound = selectObject(key);
        if (sound == null) {
            return "1";
        }
        return "textSound.id".equals(key)
                ? DialogueDocument.string(sound, "vol", "1")
                : DialogueDocument.string(sound, "volume", "1");
    }

    private String soundPitchForSelect(String key) {
        JsonObject sound = selectObject(key);
        return sound == null ? "1" : DialogueDocument.string(sound, "pitch", "1");
    }

    /**
     * Does nothing when the key has no target object. A blank volume or pitch is written as "1".
     */
    private void applySelectSoundFields(String key) {
        JsonObject sound = selectObject(key);
        if (sound == null) {
            return;
        }
        if ("textSound.id".equals(key)) {
            putNumberOrString(sound, "vol", firstNonBlank(selectSoundVolume, "1"));
        } else {
            putNumberOrString(sound, "volume", firstNonBlank(selectSoundVolume, "1"));
        }
        putNumberOrString(sound, "pitch", firstNonBlank(selectSoundPitch, "1"));
    }

    /**
     * These lists get the wide flyout: sounds, items, FTB quests and addon JSON pickers.
     */
    private boolean isWideSelectKey(String key) {
        return isSoundSelectKey(key) || isItemSelectKey(key) || isFtbQuestSelectKey(key) || isAddonJsonSelectKey(key);
    }

    private boolean isItemSelectKey(String key) {
        return "choiceFx.itemId".equals(key) || "action.itemId".equals(key) || "route.itemId".equals(key);
    }

    /**
     * All three condition key selects count as quest selects here, whatever the condition's type.
     * That also routes their search through filteredFtbQuestValues.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return "nodeCond.key".equals(key)
                || "routeCond.key".equals(key)
                || "choiceCond.key".equals(key)
                || "route.quest".equals(key)
                || "action.quest".equals(key);
    }

    /**
     * Keys not listed take the addon picker label when one exists, else the raw key.
     */
    private String selectTitle(String key) {
        return switch (key) {
            case "route.mode" -> "route mode";
            case "route.actionType" -> "route action";
            case "route.linkMode", "action.linkMode" -> "link mode";
            case "route.goto" -> "route target";
            case "route.shop", "action.shop" -> "shop JSON";
            case "route.itemId", "action.itemId" -> "item asset";
            case "route.itemOp", "action.itemOp" -> "item op";
            case "route.factionOp", "action.factionOp" -> "faction op";
            case "route.advancementOp", "action.advancementOp" -> "advancement op";
            case "route.op", "action.op" -> "action op";
            case "route.playback", "action.playback" -> tr("gecko_playback", "playback");
            case "route.quest" -> "FTB quest";
            case "choice.conditionMode" -> "choice condition mode";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "condition type";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "condition op";
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> "FTB quest";
            case "action.type" -> tr("action_type", "Action type");
            case "action.value" -> "goto node";
            case "action.moneyOp" -> "money op";
            case "action.quest" -> "FTB quest";
            case "guiSource" -> "GUI type";
            case "choiceFx.editorType" -> "choice FX type";
            case "choiceFx.itemId" -> "item asset";
            case "textSound.id", "choiceSound.soundId" -> "sound asset";
            default -> {
                DialogueActionJsonPicker picker = addonJsonPicker(key);
                yield picker == null ? key : LorvifenGameEditorText.translateIfKey(picker.label());
            }
        };
    }

    /**
     * Returns "" when the key has no target object.
     */
    private String currentSelectValue(String key) {
        JsonObject object = selectObject(key);
        if (object == null) {
            return "";
        }
        return DialogueDocument.string(object, selectProperty(key), selectFallback(key));
    }

    /**
     * Unknown keys return null, and callers treat that as having no target. Route and choice
     * conditions yield null when no route or choice is selected.
     */
    private JsonObject selectObject(String key) {
        return switch (key) {
            case "route.mode", "route.actionType", "route.linkMode", "route.goto", "route.shop", "route.teleporter", "route.op", "route.moneyOp", "route.quest", "route.itemId", "route.itemOp", "route.factionOp", "route.advancementOp", "route.advancement", "route.playback" -> selectedRoute();
            case "route.addonJson" -> selectedRoute();
            case "choice.conditionMode" -> selectedChoice();
            case "nodeCond.type", "nodeCond.op", "nodeCond.key", "nodeCond.scope", "nodeCond.valueType" -> conditionAtOrNull(DialogueDocument.array(currentNode(), "conditions"), nodeConditionIndex);
            case "routeCond.type", "routeCond.op", "routeCond.scope", "routeCond.valueType" -> {
                JsonObject route = selectedRoute();
                yield route == null ? null : conditionAtOrNull(DialogueDocument.array(route, "conditions"), routeConditionIndex);
            }
            case "routeCond.key" -> {
                JsonObject route = selectedRoute();
                yield route == null ? null : conditionAtOrNull(DialogueDocument.array(route, "conditions"), routeConditionIndex);
            }
            case "choiceCond.type", "choiceCond.op", "choiceCond.key", "choiceCond.scope", "choiceCond.valueType" -> {
                JsonObject choice = selectedChoice();
                yield choice == null ? null : conditionAtOrNull(DialogueDocument.array(choice, "conditions"), choiceConditionIndex);
            }
            case "action.type", "action.linkMode", "action.value", "action.shop", "action.teleporter", "action.op", "action.moneyOp", "action.quest", "action.itemId", "action.itemOp", "action.factionOp", "action.advancementOp", "action.advancement", "action.playback" -> selectedAction();
            case "action.addonJson" -> selectedAction();
            case "guiSource" -> DialogueDocument.object(draft.root(), "dialogueDefaultGui");
            case "choiceFx.editorType" -> selectedChoiceFx();
            case "choiceFx.itemId" -> selectedChoiceItem();
            case "textSound.id" -> selectedTextSound();
            case "choiceSound.soundId" -> selectedChoiceSound();
            default -> null;
        };
    }

    /**
     * Returns null unless the choice has "fx" as a JSON object.
     */
    private JsonObject selectedChoiceFx() {
        JsonObject choice = selectedChoice();
        if (choice != null && choice.has("fx") && choice.get("fx").isJsonObject()) {
            return choice.get("fx").getAsJsonObject();
        }
        return null;
    }

    /**
     * Returns null unless the current node's "textFx" is a JSON object.
     */
    private JsonObject selectedTextSound() {
        JsonObject node = currentNode();
        if (node.has("textFx") && node.get("textFx").isJsonObject()) {
            return firstTextSoundFx(node.get("textFx").getAsJsonObject());
        }
        return null;
    }

    /**
     * Returns null unless the choice FX editor type is "sound".
     */
    private JsonObject selectedChoiceSound() {
        JsonObject fx = selectedChoiceFx();
        if (fx != null && "sound".equals(choiceFxEditorType(fx))) {
            return firstChoiceSoundFx(fx);
        }
        return null;
    }

    /**
     * Returns null unless the choice FX editor type is "item".
     */
    private JsonObject selectedChoiceItem() {
        JsonObject fx = selectedChoiceFx();
        if (fx != null && "item".equals(choiceFxEditorType(fx))) {
            return firstChoiceItemFx(fx);
        }
        return null;
    }

    /**
     * Returns null only when the node has no routes. objectAt is given a blank default route for
     * the index.
     */
    private JsonObject selectedRoute() {
        JsonArray routes = DialogueDocument.array(currentNode(), "routes");
        return routes.size() == 0 ? null : objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
    }
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        String display() {
            // Example: title "Start" and id "q1" give "Start [q1]"; a blank title shows just the
            // id.
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

    private JsonObject selectedAction() {
        JsonObject choice = selectedChoice();
        if (choice == null) {
            return null;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        // An empty action list yields null rather than the default goto action.
        return actions.size() == 0 ? null : objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""));
    }

    /**
     * Any owner other than "node" or "route" is treated as the choice. Without a route or choice,
     * a new array attached to nothing is returned.
     */
    private JsonArray conditionsForOwner(String owner) {
        if ("node".equals(owner)) {
            return DialogueDocument.array(currentNode(), "conditions");
        }
        if ("route".equals(owner)) {
            JsonObject route = selectedRoute();
            return route == null ? new JsonArray() : DialogueDocument.array(route, "conditions");
        }
        JsonObject choice = selectedChoice();
        return choice == null ? new JsonArray() : DialogueDocument.array(choice, "conditions");
    }

    private int conditionRowsForOwner(String owner) {
        int count = 0;
        for (ConditionRow row : conditionRows) {
            if (row.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    private JsonObject conditionAtOrNull(JsonArray conditions, int index) {
        return conditions.size() == 0 ? null : conditionAt(conditions, index);
    }

    private String selectProperty(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker != null) {
            return picker.property();
        }
        // Without an addon picker, the property is the text after the last dot, so "route.moneyOp"
        // gives "moneyOp".
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    private String selectFallback(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker != null) {
            return picker.defaultValue();
        }
        // Defaults are looked up by the full key, including its prefix. Unknown keys default to
        // "".
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> "and";
            case "route.actionType", "action.type" -> "goto";
            case "route.goto" -> "";
            case "route.shop", "action.shop" -> "bound";
            case "route.teleporter", "action.teleporter" -> "default_teleporter_set.json";
            case "action.value" -> "";
            case "route.linkMode", "action.linkMode" -> "internal";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "tag";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "has";
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> "player";
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> "auto";
            case "route.op", "route.moneyOp", "route.factionOp", "action.op", "action.moneyOp", "action.factionOp" -> "add";
            case "route.itemOp", "action.itemOp" -> "give";
            case "route.advancementOp", "action.advancementOp" -> "grant";
            case "route.itemId", "action.itemId" -> "minecraft:stone";
            case "route.playback", "action.playback" -> "once";
            case "guiSource" -> "default";
            case "choiceFx.editorType" -> "image";
            case "choiceFx.itemId" -> "minecraft:stone";
            case "textSound.id", "choiceSound.soundId" -> "minecraft:block.note_block.pling";
            default -> "";
        };
    }

    private String[] itemIds() {
        return EditorValueProvider.itemIds();
    }

    private String[] conditionKeyValues(JsonObject condition) {
        // A null condition is treated as type "tag", which offers no key values.
        String type = condition == null ? "tag" : normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        return switch (type) {
            case "advancement" -> EditorValueProvider.advancementIds();
            case "ftb", "ftb_task" -> ftbQuestIds();
            case "item" -> EditorValueProvider.itemIds();
            default -> new String[0];
        };
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    /**
     * Built once per screen and never rebuilt. When the mod is absent or reflection fails, an
     * empty array is cached and reused.
     */
    private FtbQuestEntry[] ftbQuestEntries() {
        if (ftbQuestCache != null) {
            return ftbQuestCache;
        }
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorts case-insensitively by title, or by id when the title is blank. Equal keys fall
        // back to id order, so the result is deterministic.
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(java.util.Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!LorvifenPlatform.isModLoaded("ftbquests")) {
            return;
        }
        // The getAllObjects scan runs when collect failed or found nothing. A non-iterable collect
        // result counts as success, but it leaves the map empty, so the scan still runs.
        boolean collected = tryCollectFtbQuestEntries(entries);
        if (!collected || entries.isEmpty()) {
            tryCollectFtbAllObjects(entries);
        }
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collectMethod = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collectMethod.invoke(file, questClass);
            if (!(collected instanceof Iterable<?> iterable)) {
                return true;
            }
            for (Object quest : iterable) {
                addFtbQuestObjectEntry(entries, quest);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method allObjectsMethod = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = allObjectsMethod.invoke(file);
            if (!(allObjects instanceof Iterable<?> iterable)) {
                return;
            }
            for (Object object : iterable) {
                if (questClass.isInstance(object)) {
                    addFtbQuestObjectEntry(entries, object);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = ftbQuestObjectId(object);
        // Blank ids are dropped, and the first entry seen for an id wins. A quest reached twice
        // keeps its first title.
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = method.invoke(object);
            if (id instanceof Number number) {
                // A numeric id becomes 16 uppercase hex digits, matching what cleanFtbQuestId
                // produces, so both kinds of id compare equal. A negative long gives its two's
                // complement, so -1 becomes "FFFFFFFFFFFFFFFF".
                return String.format(java.util.Locale.ROOT, "%016X", number.longValue());
            }
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = findFieldInHierarchy(object.getClass(), "id", "id");
                field.setAccessible(true);
                Object id = field.get(object);
                if (id instanceof Number number) {
                    return String.format(java.util.Locale.ROOT, "%016X", number.longValue());
                }
                return cleanFtbQuestId(String.valueOf(id));
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return "";
            }
        }
    }

    /**
     * Candidates are tried in this order. The first cleaned value that does not look like a
     * translation key is returned. Otherwise the first key-like value is kept, so a title is still
     * shown when no translation exists.
     */
    private String ftbQuestObjectTitle(Object object) {
        String unresolved = "";
        for (String candidate : new String[]{
                invokeStringNoArg(object, "getCustomTitle"),
                invokeStringNoArg(object, "getRawCustomTitle"),
                invokeStringNoArg(object, "getRawTitle"),
                invokeStringNoArg(object, "getTitle"),
                invokeStringNoArg(object, "getName"),
                invokeStringNoArg(object, "getDisplayName"),
                readStringField(object, "customTitle"),
                readStringField(object, "rawTitle"),
                readStringField(object, "title"),
                readStringField(object, "name")
        }) {
            String title = cleanDisplayText(candidate);
            if (title.isBlank()) {
                continue;
            }
            if (!looksLikeTranslationKey(title)) {
                return title;
            }
            if (unresolved.isBlank()) {
                unresolved = title;
            }
        }
        return unresolved;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            method.setAccessible(true);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String fieldName) {
        if (object == null) {
            return "";
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            field.setAccessible(true);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Prefers Component.getString() when it differs from toString() and is not itself debug text.
     * Otherwise it parses the toString() debug form. Raw text is returned only when parsing finds
     * nothing and raw does not look like debug output, so debug dumps never reach the list.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String raw = String.valueOf(value);
        String component = componentString(value).trim();
        if (!component.isBlank() && !component.equals(raw) && !looksLikeComponentDebug(component)) {
            return component;
        }
        String parsed = componentDebugDisplay(raw);
        return parsed.isBlank() && !looksLikeComponentDebug(raw) ? raw : parsed;
    }

    /**
     * Tries "translation{key=" first, then any "key=" after "translation", then "literal{". A
     * found key shows its translation, or the key itself when untranslated.
     */
    private String componentDebugDisplay(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        String key = extractComponentDebugValueIgnoreCase(value, "translation{key=");
        if (key.isBlank()) {
            key = extractComponentDebugKey(value);
        }
        if (!key.isBlank()) {
            return firstNonBlank(translateDisplayKey(key), key);
        }
        return extractComponentDebugValueIgnoreCase(value, "literal{");
    }

    private String extractComponentDebugValueIgnoreCase(String raw, String marker) {
        String value = raw == null ? "" : raw;
        String needle = marker == null ? "" : marker;
        int start = value.toLowerCase(java.util.Locale.ROOT).indexOf(needle.toLowerCase(java.util.Locale.ROOT));
        return start < 0 ? "" : extractComponentDebugValueAt(value, start + needle.length());
    }

    private String extractComponentDebugKey(String raw) {
        String value = raw == null ? "" : raw;
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        int translation = lower.indexOf("translation");
        // Math.max keeps indexOf from starting at -1. A missing "translation" is still rejected by
        // the check below.
        int key = lower.indexOf("key=", Math.max(0, translation));
        if (translation < 0 || key < 0) {
            return "";
        }
        return extractComponentDebugValueAt(value, key + "key=".length());
    }

    private boolean looksLikeComponentDebug(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return clean.contains("siblings=[")
                || clean.contains("translation{")
                || clean.contains("literal@")
                || clean.contains("literal{");
    }

    private String extractComponentDebugValue(String raw, String marker) {
        int start = raw == null ? -1 : raw.indexOf(marker);
        if (start < 0) {
            return "";
        }
        return extractComponentDebugValueAt(raw, start + marker.length());
    }

    /**
     * A value opening with a quote runs to the matching quote. An unquoted value stops at ',', '}'
     * or ']'. So "literal{Hello}" gives "Hello" and "key='a.b', args=[]" gives "a.b". An unclosed
     * quote runs to the end of the string.
     */
    private String extractComponentDebugValueAt(String raw, int start) {
        if (start >= raw.length()) {
            return "";
        }
        char quote = raw.charAt(start);
        int valueStart = quote == '\'' || quote == '"' ? start + 1 : start;
        int end = valueStart;
        while (end < raw.length()) {
            char ch = raw.charAt(end);
            if ((quote == '\'' || quote == '"') ? ch == quote : (ch == ',' || ch == '}' || ch == ']')) {
                break;
            }
            end++;
        }
        return raw.substring(valueStart, end).trim();
    }

    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            if (id.equals(entry.id)) {
                return firstNonBlank(entry.title, id);
            }
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        String clean = matcher.group().toUpperCase(java.util.Locale.ROOT);
        // Left-pads with zeros to 16 digits. Matches of 16 digits are kept as they are, only
        // uppercased.
        return clean.length() < 16 ? String.format(java.util.Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Removes section-sign formatting codes, meaning colours 0-9 and a-f, styles k-o and reset
        // r, in either case.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // Strips only one outer pair of braces.
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return firstNonBlank(translateDisplayKey(value), value);
    }

    private String translateDisplayKey(String key) {
        // Only text with a dot and no space is treated as a key. An empty result means no
        // translation, including when the lookup returns the key unchanged.
        if (key == null || key.isBlank() || key.indexOf('.') < 0 || key.indexOf(' ') >= 0) {
            return "";
        }
        String translated = Component.translatable(key).getString().trim();
        return translated.isBlank() || translated.equals(key) ? "" : translated;
    }

    private boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank() && clean.indexOf('.') >= 0 && clean.indexOf(' ') < 0;
    }

    private String[] shopIds(String key) {
        // Asks the server once per screen while the list is still empty, and meanwhile returns
        // whatever EditorValueProvider builds without it.
        if (serverShopIds.length == 0 && requestedListKinds.add("npc_shop")) {
            jsonPipeline.requestList("npc_shop");
        }
        return EditorValueProvider.shopIds(gameDirectory(), true, serverShopIds, currentSelectValue(key));
    }

    private String[] teleporterIds(String key) {
        if (serverTeleporterIds.length == 0 && requestedListKinds.add("teleporter_set")) {
            jsonPipeline.requestList("teleporter_set");
        }
        return EditorValueProvider.teleporterIds(serverTeleporterIds, currentSelectValue(key));
    }

    private String[] addonServerJsonIds(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker == null) {
            return new String[0];
        }
        List<String> cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        if (cached == null) {
            // The set allows one list request per addon kind for the life of this screen, even
            // while the cache stays empty.
            if (requestedAddonJsonKinds.add(picker.serverJsonKind())) {
                jsonPipeline.requestList(picker.serverJsonKind());
            }
            cached = java.util.List.of();
        }
        return EditorValueProvider.serverJsonIds(cached.toArray(new String[0]), currentSelectValue(key), picker.defaultValue());
    }

    private DialogueActionJsonPicker addonJsonPicker(String key) {
        String type;
        // Route pickers are found by the route's "actionType", action pickers by the action's
        // "type".
        if ("route.addonJson".equals(key)) {
            JsonObject owner = selectedRoute();
            type = owner == null ? "" : DialogueDocument.string(owner, "actionType", "");
        } else if ("action.addonJson".equals(key)) {
            JsonObject owner = selectedAction();
            type = owner == null ? "" : DialogueDocument.string(owner, "type", "");
        } else {
            return null;
        }
        return DialogueActionJsonPickerRegistry.find(type).orElse(null);
    }

    private boolean isAddonJsonSelectKey(String key) {
        return "route.addonJson".equals(key) || "action.addonJson".equals(key);
    }

    /**
     * The catalog is static, so it is built once for all editor screens and not rebuilt after
     * sounds change. The default pling sound is always present. Ids are sorted, and namespaces are
     * derived from the same array.
     */
    private String[] soundAssetIds() {
        if (soundAssetCatalogReady) {
            return cachedSoundAssetIds;
        }
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        ids.add("minecraft:block.note_block.pling");
        addRegistrySoundIds(ids);
        addSoundManagerAvailableSoundIds(ids);
        java.util.List<String> sorted = new java.util.ArrayList<>(ids);
        Collections.sort(sorted);
        cachedSoundAssetIds = sorted.toArray(new String[0]);
        cachedSoundNamespaces = soundNamespaceArray(cachedSoundAssetIds);
        soundAssetCatalogReady = true;
        return cachedSoundAssetIds;
    }

    private boolean isSoundSelectKey(String key) {
        return "textSound.id".equals(key) || "choiceSound.soundId".equals(key);
    }

    private void addRegistrySoundIds(java.util.Set<String> ids) {
        try {
            for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void addSoundManagerAvailableSoundIds(java.util.Set<String> ids) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager soundManager = minecraft == null ? null : minecraft.getSoundManager();
            if (soundManager == null) {
                return;
            }
            for (Identifier id : soundManager.getAvailableSounds()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Single-line values are trimmed, but multi-line values are returned as typed. A key present
     * in both maps reads from the single-line box.
     */
    private String field(String key) {
        EditBox box = boxes.get(key);
        if (box != null) {
            return getBoxValue(box).trim();
        }
        MultiLineEditBox multiline = multilineBoxes.get(key);
        return multiline == null ? "" : getMultilineValue(multiline);
    }

    /**
     * The fallback applies only when no box exists for the key. An empty box yields "".
     */
    private String fieldOr(String key, String fallback) {
        return boxes.containsKey(key) || multilineBoxes.containsKey(key) ? field(key) : fallback;
    }

    private String countLabel(int index, int count) {
        // An empty list shows "0/0". Otherwise the clamped index is shown 1-based, for example
        // index 0 of 3 as "1/3".
        return count == 0 ? "0/0" : (clampIndex(index, count) + 1) + "/" + count;
    }

    private String localizedNodeText(JsonObject node, String fallback) {
        String text = DialogueDocument.string(node, "text", fallback);
        if (DialogueDocument.bool(node, "textTranslationKey", false)) {
            text = translateKey(text);
        }
        return text.isBlank() ? fallback : text;
    }

    private String localizedChoiceLabel(JsonObject choice, int index, String fallback) {
        String label = DialogueDocument.string(choice, "label", fallback);
        if (DialogueDocument.bool(choice, "labelTranslationKey", false)) {
            label = translateKey(label);
        }
        // With a null fallback, a blank label becomes "Choice N" with a 1-based N.
        return label.isBlank() ? (fallback == null ? "Choice " + (index + 1) : fallback) : label;
    }

    /**
     * Unlike translateDisplayKey, this falls back to the trimmed key instead of "", so a missing
     * translation still shows the key.
     */
    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        return translated == null || translated.isBlank() ? clean : translated;
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    /**
     * Start nodes summarize their routes and the first route's goto; every other node summarizes
     * its choices and the first goto action found among them.
     */
    private String blueprintDetail(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        JsonArray choices = DialogueDocument.array(node, "choice");
        StringBuilder out = new StringBuilder();
        if ("start".equals(nodeType(node))) {
            out.append(routes.size()).append(" routes");
            if (routes.size() > 0 && routes.get(0).isJsonObject()) {
                out.append(" -> ").append(DialogueDocument.string(routes.get(0).getAsJsonObject(), "goto", ""));
            }
        } else {
            out.append(choices.size()).append(" choices");
            String target = firstChoiceTarget(choices);
            if (!target.isBlank()) out.append(" -> ").append(target);
        }
        return out.toString();
    }

    /**
     * Scans choices and their actions in order, skipping non-object entries, and returns the value
     * of the first "goto" action, or "" if there is none.
     */
    private String firstChoiceTarget(JsonArray choices) {
        for (JsonElement element : choices) {
            if (!element.isJsonObject()) continue;
            JsonArray actions = DialogueDocument.array(element.getAsJsonObject(), "actions");
            for (JsonElement actionElement : actions) {
                if (!actionElement.isJsonObject()) continue;
                JsonObject action = actionElement.getAsJsonObject();
                if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
                    return DialogueDocument.string(action, "value", "");
                }
            }
        }
        return "";
    }

    /**
     * Quest actions are checked first. Other types fall through to fixed per-type formats, and
     * unknown types show their raw type name.
     */
    private String actionSummary(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "action");
        if (DialogueQuestAction.editable(type)) {
            return displaySelectValue("action.type", type) + ": "
                    + firstNonBlank(DialogueQuestAction.questId(action), tr("lorvifen.dialogue.quest.unassigned", "Select a quest"))
                    + (DialogueQuestAction.objectiveAction(type)
                    ? " / " + DialogueQuestAction.objectiveId(action)
                    : "");
        }
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(action, "value", ""), "(select node)");
        if ("close".equals(type)) return "close dialogue";
        if ("go_shop".equals(type)) return "shop -> " + firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""), "bound");
        if ("go_teleporter".equals(type)) return "teleporter -> " + TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")));
        if ("command".equals(type)) return "command: " + firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""), "(empty)");
        if ("gecko_animation".equals(type)) return "GeckoLib: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), "(clip)") + " [" + DialogueDocument.string(action, "playback", "once") + "]";
        if ("item".equals(type)) return "item: " + DialogueDocument.string(action, "itemOp", "give") + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), "minecraft:stone") + " x" + DialogueDocument.string(action, "count", "1");
        if ("faction_score".equals(type)) return "faction: " + DialogueDocument.string(action, "factionOp", "add") + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), "(id/name)") + " " + DialogueDocument.string(action, "amount", "0");
        if ("tag".equals(type)) return "tag: " + DialogueDocument.string(action, "op", "add") + " " + firstNonBlank(DialogueDocument.string(action, "key", ""), "(tag)");
        if ("advancement".equals(type)) return "advancement: " + DialogueDocument.string(action, "advancementOp", "grant") + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), "(id)");
        if ("gecko_animation".equals(type)) return "gecko: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), "idle") + " / " + DialogueDocument.string(action, "playback", "once");
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) return type + ": " + firstNonBlank(DialogueDocument.string(action, "quest", ""), "(quest)");
        return type;
    }

    /**
     * A goto route is summarized directly. Any other route is copied, given a "type" and
     * summarized as an action, so the route object itself is never modified.
     */
    private String routeSummary(JsonObject route) {
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        JsonObject action = route == null ? new JsonObject() : route.deepCopy();
        action.addProperty("type", type);
        String summary = actionSummary(action);
        // Routes carrying an animation also name a next node, so the target is appended.
        if ("gecko_animation".equals(type)) summary += " -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        return summary;
    }

    private String jsonText(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.toString();
    }

    /**
     * Blank or malformed JSON becomes JsonNull rather than an exception; jsonText maps JsonNull
     * back to "".
     */
    private JsonElement parseJsonOrNull(String raw) {
        if (raw == null || raw.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(raw);
        } catch (RuntimeException ex) {
            return JsonNull.INSTANCE;
        }
    }

    private void putNumberOrString(JsonObject object, String key, String value) {
        if (value == null || value.isBlank()) {
            object.addProperty(key, "");
            return;
        }
        try {
            // A dot selects double, otherwise int. Input that fits neither, such as "1e5" or
            // "3000000000", is kept as the raw string, and blank input is stored as "".
            if (value.contains(".")) {
                object.addProperty(key, Double.parseDouble(value));
            } else {
                object.addProperty(key, Integer.parseInt(value));
            }
        } catch (NumberFormatException ex) {
            object.addProperty(key, value);
        }
    }

    /**
     * Unparsable or null input is stored as 0; Integer.parseInt throws NumberFormatException for
     * null too.
     */
    private void putInt(JsonObject object, String key, String value) {
        try {
            object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            object.addProperty(key, 0);
        }
    }

    /**
     * NullPointerException is caught because Float.parseFloat throws it for null rather than
     * NumberFormatException.
     */
    private float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * Visible fields are synced first so fieldOr reads the values being edited. Blank volume or
     * pitch falls back to "1".
     */
    private void playSoundFromFields(String soundKey, String volumeKey, String pitchKey) {
        syncVisibleFields();
        selectSoundVolume = firstNonBlank(fieldOr(volumeKey, "1"), "1");
        selectSoundPitch = firstNonBlank(fieldOr(pitchKey, "1"), "1");
        playSelectSoundPreview(fieldOr(soundKey, ""));
    }

    // Tries the sound manager by resource id first, then the registered SoundEvent.
    private void playSelectSoundPreview(String rawSound) {
        String soundRaw = rawSound == null ? "" : rawSound.trim();
        logSoundDebug("request id=" + soundRaw + " volumeField=" + selectSoundVolume + " pitchField=" + selectSoundPitch);
        if (soundRaw.isBlank()) {
            logSoundDebug("skip blank sound id");
            showStatus("No sound selected.");
            return;
        }
        try {
            Identifier sound = Identifier.tryParse(soundRaw);
            if (sound == null) {
                showStatus("Invalid sound id: " + soundRaw);
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null || minecraft.player == null) {
                logSoundDebug("abort missing active world/player minecraft=" + (minecraft != null) + " level=" + (minecraft != null && minecraft.level != null) + " player=" + (minecraft != null && minecraft.player != null));
                showStatus("Sound preview requires an active world.");
                return;
            }
            // Volume is floored at 0 and pitch at 0.05; blank or unparsable fields fall back to
            // 1.0.
            float volume = Math.max(0.0F, parseFloatValue(firstNonBlank(selectSoundVolume, "1"), 1.0F));
            float pitch = Math.max(0.05F, parseFloatValue(firstNonBlank(selectSoundPitch, "1"), 1.0F));
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(sound).orElse(null);
            logSoundDebug("registry lookup id=" + sound + " found=" + (event != null) + " player=" + minecraft.player.getClass().getName() + " level=" + minecraft.level.getClass().getName() + " volume=" + volume + " pitch=" + pitch);
            // Resource-id lookup goes first because it can resolve ids that have no registered
            // SoundEvent; the event-based chain runs only if that fails.
            boolean played = invokeSoundManagerPreview(minecraft, sound, volume, pitch);
            if (!played) {
                played = invokeLocalSound(minecraft, event, volume, pitch);
            }
            if (played) {
                logSoundDebug("play result success id=" + soundRaw);
            } else {
                logSoundDebug("play result failed all local methods id=" + soundRaw);
                showStatus("Sound preview failed. Check " + LorvifenEditorPaths.display("debug/sound_preview.log"));
            }
        } catch (Throwable ex) {
            logSoundDebug("play request exception " + soundError(ex));
            showStatus("Sound preview failed.");
        }
    }

    private boolean invokePlaySoundCommand(Minecraft minecraft, String soundRaw, float volume, float pitch) {
        String target = soundCommandTarget(minecraft);
        // The command has no leading slash. Volume and pitch use Float.toString, so 1 becomes
        // "1.0".
        String command = "playsound " + soundRaw + " master " + target + " ~ ~ ~ " + volume + " " + pitch;
        return invokeClientCommand(minecraft, command);
    }

    private String soundCommandTarget(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return "@s";
        LocalPlayer player = minecraft.player;
        String name = player.getGameProfile().name();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = player.getScoreboardName();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = minecraft.getUser().getName();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = player.getName().getString();
        return sanitizeCommandTarget(name);
    }

    private String sanitizeCommandTarget(String raw) {
        String clean = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9_]", "");
        return clean.isBlank() ? "@s" : clean;
    }

    /**
     * Sends through the connection as a server command. It returns false without a player, a
     * connection or a non-blank command, and never throws.
     */
    private boolean invokeClientCommand(Minecraft minecraft, String command) {
        if (minecraft == null || minecraft.player == null || command == null || command.isBlank()) return false;
        try {
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) return false;
            connection.sendCommand(command);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Fallback order is player sound, then level sound at the player position, then a UI instance
     * through the sound manager; the first success wins. A null event skips all three.
     */
    private boolean invokeLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (event == null) {
            logSoundDebug("skip player/level sound because SoundEvent is null");
            return false;
        }
        logSoundDebug("try player direct sound");
        if (invokePlayerSound(minecraft, event, volume, pitch)) {
            logSoundDebug("player direct sound success");
            return true;
        }
        logSoundDebug("try level local sound");
        if (invokeLevelLocalSound(minecraft, event, volume, pitch)) {
            logSoundDebug("level local sound success");
            return true;
        }
        logSoundDebug("try sound manager preview");
        return invokeSoundManagerPreview(minecraft, event, volume, pitch);
    }

    private RandomSource previewRandom(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return null;
        try {
            return minecraft.player.getRandom();
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player random failed " + soundError(ex));
            return null;
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, Identifier soundId, float volume, float pitch) {
        if (minecraft == null || soundId == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null for resource preview");
                return false;
            }
            Object resolved = invokeSoundManagerResourceLookup(soundManager, soundId);
            logSoundDebug("sound manager lookup id=" + soundId + " found=" + (resolved != null) + (resolved == null ? "" : " class=" + resolved.getClass().getName()));
            if (resolved == null) return false;
            // The instance needs the player's RandomSource, so this path fails without a player.
            RandomSource random = previewRandom(minecraft);
            if (random == null) {
                logSoundDebug("sound manager resource preview failed random source missing");
                return false;
            }
            // Attenuation NONE with relative=true at 0,0,0 plays at the listener at full level
            // wherever the player stands, and looping=false with delay 0 makes it a one-shot
            // preview.
            SimpleSoundInstance instance = new SimpleSoundInstance(
                    soundId,
                    SoundSource.MASTER,
                    volume,
                    pitch,
                    random,
                    false,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0D,
                    0.0D,
                    0.0D,
                    true);
            // The id is recorded before play is tried, so the stop path can target it by id and by
            // stopsound command even when play then fails.
            lastPreviewSoundId = soundId.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager resource preview success");
            return true;
        } catch (Throwable ex) {
            logSoundDebug("sound manager resource preview failed " + soundError(ex));
            return false;
        }
    }

    private Object invokeSoundManagerResourceLookup(SoundManager soundManager, Identifier soundId) {
        if (soundManager == null || soundId == null) return null;
        try {
            return soundManager.getSoundEvent(soundId);
        } catch (RuntimeException ex) {
            logSoundDebug("sound manager lookup failed " + soundError(ex));
            return null;
        }
    }

    private boolean playSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.play(instance);
            activeSoundPreviews.add(instance);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager play failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokeLevelLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.level.playLocalSound(
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ(),
                    event,
                    SoundSource.MASTER,
                    volume,
                    pitch,
                    false);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("level local sound failed " + soundError(ex));
            return false;
        }
    }

    /**
     * If playNotifySound throws, playSound with the same event, volume and pitch is tried before
     * giving up.
     */
    private boolean invokePlayerSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.player.playNotifySound(event, SoundSource.MASTER, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player playNotifySound failed " + soundError(ex));
            try {
                minecraft.player.playSound(event, volume, pitch);
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                logSoundDebug("player playSound failed " + soundError(ex2));
                return false;
            }
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || event == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null");
                return false;
            }
            // forUI takes pitch before volume, so the arguments are in that order on purpose.
            SoundInstance instance = SimpleSoundInstance.forUI(event, pitch, volume);
            Identifier key = BuiltInRegistries.SOUND_EVENT.getKey(event);
            if (key != null) lastPreviewSoundId = key.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager preview success");
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager preview failed " + soundError(ex));
            return false;
        }
    }

    /**
     * Each line is appended with a local timestamp and the directory is created on demand. IO
     * failures are swallowed so logging can never break a preview.
     */
    private void logSoundDebug(String line) {
        try {
            Path logDir = LorvifenEditorPaths.editorRoot(gameDirectory()).resolve("debug");
            Files.createDirectories(logDir);
            Path log = logDir.resolve("sound_preview.log");
            String out = LocalDateTime.now() + " " + (line == null ? "" : line) + System.lineSeparator();
            Files.writeString(log, out, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private String soundError(Throwable ex) {
        if (ex == null) return "(null)";
        String message = ex.getMessage();
        return ex.getClass().getName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Stops happen in layers: stopsound commands for sounds the server may be playing, then
     * tracked instances, then the last id on MASTER, then everything the sound manager is playing.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        String target = soundCommandTarget(minecraft);
        invokeClientCommand(minecraft, "stopsound " + target);
        invokeClientCommand(minecraft, "stopsound " + target + " master");
        // Only sent when a preview id has been recorded; the two commands above run regardless.
        if (!lastPreviewSoundId.isBlank()) {
            invokeClientCommand(minecraft, "stopsound " + target + " master " + lastPreviewSoundId);
        }
        try {
            if (minecraft != null) {
                SoundManager soundManager = minecraft.getSoundManager();
                if (soundManager != null) {
                    stopTrackedSoundPreviews(soundManager);
                    stopSoundByLastId(soundManager);
                    // This stops every sound the client sound manager is playing, not just
                    // previews.
                    soundManager.stop();
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        logSoundDebug("stop requested");
    }

    private void stopTrackedSoundPreviews(SoundManager soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) return;
        // Iterates over a copy so that stop callbacks cannot change the list mid-loop; the list is
        // cleared after all stops are tried.
        for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) {
            stopSoundManagerInstance(soundManager, instance);
        }
        activeSoundPreviews.clear();
    }

    private boolean stopSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.stop(instance);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private void stopSoundByLastId(SoundManager soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) return;
        try {
            Identifier id = Identifier.tryParse(lastPreviewSoundId);
            if (id != null) soundManager.stop(id, SoundSource.MASTER);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * An empty array is a no-op; any other index goes through clampIndex before removal.
     */
    private void removeAt(JsonArray array, int index) {
        if (array.size() <= 0) return;
        array.remove(clampIndex(index, array.size()));
    }

    private static int clampIndex(int index, int count) {
        return DialogueEditorSelection.clampIndex(index, count);
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Trims, turns spaces into underscores and then keeps only ASCII letters, digits, '_', '-' and
     * '.', so " My Set!" becomes "My_Set". The result may be empty.
     */
    private static String sanitizeName(String raw) {
        String clean = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String setFolderName(String raw) {
        return DialogueSetNamePolicy.folderName(raw);
    }

    /**
     * Example: width 200 gives 182 usable pixels, so 30 chars per line. A 65-char single line then
     * needs 3 lines, and 28 + 3*12 = 64. The result is kept between 48 and max(48, baseHeight).
     */
    private static int computeMultilineHeight(String text, int width, int baseHeight) {
        int usable = Math.max(40, width) - 18;
        int charsPerLine = Math.max(8, usable / 6);
        // Null or empty text counts as one line. The -1 limit keeps trailing empty lines, so a
        // final line break adds a line.
        String[] parts = (text == null || text.isEmpty() ? " " : text).split("\\R", -1);
        int lines = 0;
        for (String part : parts) {
            lines += Math.max(1, (part.length() + charsPerLine - 1) / charsPerLine);
        }
        int desired = 28 + lines * 12;
        return clamp(desired, 48, Math.max(48, baseHeight));
    }

    /**
     * Characters below 0x20, such as line breaks and tabs, become spaces before trimming. Null or
     * blank input shows "(empty)".
     */
    private static String singleLine(String value) {
        if (value == null || value.isBlank()) return "(empty)";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(c < 0x20 ? ' ' : c);
        }
        return out.toString().trim();
    }

    /**
     * The button message holds the full text while the visible label shows what streamText returns
     * for the stored char count.
     */
    private void updateStreamingButtons() {
        for (StreamButton streamButton : streamButtons) {
            String text = streamText(streamButton.text, streamButton.chars);
            setButtonMessage(streamButton.button, streamButton.text);
            setStyledLabel(streamButton.button, text);
        }
    }

    /**
     * Matches by identity and updates only the first registered entry. It does nothing if the
     * button was never added to styledButtons.
     */
    private void setStyledOverlay(Button button) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.overlay = true;
                return;
            }
        }
    }

    private void setStyledLabel(Button button, String label) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                // A null label is stored as an empty string so rendering never sees null.
                styledButton.label = label == null ? "" : label;
                return;
            }
        }
    }

    private static String streamText(String text, int visibleChars) {
        return text == null ? "" : text;
    }

    private static String firstNonBlank(String a, String b, String fallback) {
        // Whitespace-only strings count as blank. The chosen string is returned untrimmed.
        if (a != null && !a.isBlank()) {
            return a;
        }
        if (b != null && !b.isBlank()) {
            return b;
        }
        return fallback;
    }

    private static String firstNonBlank(String a, String b) {
        return firstNonBlank(a, b, "");
    }

    private static String errorDetail(String message) {
        // Null or blank messages become "unknown error", and any other message is trimmed.
        return message != null && !message.isBlank() ? message.trim() : "unknown error";
    }

    // Returns the trimmed value if it is a whole number, otherwise the fallback.
    private static String numericText(String value, String fallback) {
        // Only an optional leading minus and digits are accepted. "+5", "1e3" and "1,000" fall
        // back, " 12 " returns "12", and values too large for int still pass as text.
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+")) {
            return raw;
        }
        return fallback;
    }

    // Returns the trimmed value if it is a whole or decimal number, otherwise the fallback.
    private static String numberText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        // A decimal needs digits on both sides of the point, so "3." and ".5" fall back while
        // "-2.25" is kept.
        if (raw.matches("-?\\d+(\\.\\d+)?")) {
            return raw;
        }
        return fallback;
    }

    private static boolean isNumericComparison(String op) {
        // Only the ordering operators count; equality and any other operator return false.
        return ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        // A null box reads as an empty string.
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        // A null box reads as an empty string.
        return box == null ? "" : box.getValue();
    }

    private static void setWidgetHeight(Object widget, int height) {
        // Widgets that are not AbstractWidget are left unchanged.
        if (widget instanceof AbstractWidget abstractWidget) {
            abstractWidget.setHeight(height);
        }
    }

    private static void setButtonMessage(Button button, String text) {
        // A null button is ignored.
        if (button != null) {
            button.setMessage(LorvifenGameEditorText.literal(text));
        }
    }

    /**
     * These position readers return the caller's fallback for anything that is not an
     * AbstractWidget.
     */
    private static int widgetY(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getY() : fallback;
    }

    private static int widgetX(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getX() : fallback;
    }

    private static int widgetWidth(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getWidth() : fallback;
    }

    private static int widgetHeight(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getHeight() : fallback;
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    /**
     * Each of these accessors turns a null text field into a neutral default: empty text, no
     * lines, cursor 0, no selection.
     */
    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Text is inset 4 px inside the box and each line is 9 px tall, with the scroll offset
        // added back. Example: box at y 100 gives textY 104; with scroll 18 and mouse at y 130,
        // (130 - 104 + 18) / 9 = 4.9, which floors to line 4. Clicks above the text clamp to line
        // 0.
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0D));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Line bounds are clamped into the current value, so an out-of-range line view can
            // never make substring throw later.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX), box);
            }
            lineIndex++;
        }

        // Reached only when the target line is past the last line, or when there are no lines at
        // all. Past the end puts the cursor at the end of the text; with no lines and target 0 it
        // goes to 0.
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback, box);
    }

    /**
     * Puts the cursor before character i when the mouse is left of that character's horizontal
     * midpoint. Example: textX 10 and 6 px glyphs give a midpoint of 13 for the first character,
     * so x 12 yields begin and x 14 yields begin + 1. Empty lines and clicks at or left of the
     * text edge return begin.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            // Width is measured on the whole prefix rather than summed per character, so the
            // midpoints follow the font's own measurement of the run.
            int nextWidth = font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (editorMouseX < midpoint) return i;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * The cursor is clamped to [0, length]. When textField is non-null, box must also be non-null
     * because it is focused unconditionally.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
        if (textField == null) return false;
        int safeCursor = Math.max(0, Math.min(cursor, textField.value().length()));
        // Selecting is turned off before the seek so the jump moves the cursor instead of
        // extending a selection.
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        // Only GuiEventListener instances can take focus; anything else is ignored.
        if (widget instanceof GuiEventListener listener) {
            listener.setFocused(focused);
        }
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    /**
     * The focused child gets the character first. Other children are then tried in children()
     * order, and the first that consumes it stops the search.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener)) continue;
            if (invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        // These forwarders treat a null listener as not handling the event.
        return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && DrmInput.charTyped(listener, codePoint, modifiers);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double scrollX, double scrollY) {
        return listener != null && listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && DrmInput.mouseDragged(listener, mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseReleased(listener, mouseX, mouseY, button);
    }

    // Walks up the class hierarchy, trying the runtime name first and then the mapped name.
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = cursor.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + " / " + mappedName);
    }

    /**
     * Same search order as the method lookup, but the field is returned without changing its
     * accessibility.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(runtimeName);
            } catch (NoSuchFieldException ignored) {
                try {
                    return cursor.getDeclaredField(mappedName);
                } catch (NoSuchFieldException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + " / " + mappedName);
    }

    private final class ApplyManager {
        void syncVisibleFields() {
            applyVisibleFieldsDirect();
        }

        void applySelectValue(String key, String value) {
            JsonObject object = selectObject(key);
            // Does nothing when no object is found for the key.
            if (object != null) object.addProperty(selectProperty(key), value);
        }
    }
}
