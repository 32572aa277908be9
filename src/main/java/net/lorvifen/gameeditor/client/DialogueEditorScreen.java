package net.lorvifen.gameeditor.client;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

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
    private final Map<ButtonHighlight, StyledButton> completeHighlightOwners = new IdentityHashMap<>();
    private int completeCommandSelection = -1;
    private final Map<String, String> completeRowSelections = new HashMap<>();
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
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

    /**
     * Until measured, a label is 1000 wide and 10 high.
     */
    private static final class Label {
        int x, y;
        String text;
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private static final class StyledButton {
        final Button button;
        int x, y, width, height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay,
                boolean disabled) {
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
        int x, y, width, height;
        final String name;
        final Path path;
        final boolean selected;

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
         * The edges count as inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16 by 16, ending 6 inside the right edge and starting 5 below the
         * top. A card at x 100 with width 200 covers x 278 to 294.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22
                    && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

}
