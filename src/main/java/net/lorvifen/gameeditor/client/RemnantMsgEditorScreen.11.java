package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.remnant.RemnantMsgActionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgConditionPanel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    /**
     * Identity membership marks which widgets belong to the popup layer, whatever their equals
     * does.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private int completeMouseX;
    private int completeMouseY;
    private int completeEditReveal = -1;
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private String page = "message";
    private String selectFlyoutKey = "";

    private int selectedGuiFile;

    private int selectedFile;
    /**
     * Gson elements compare by content, so an identity set keeps two equal rules in the same array
     * checked or unchecked independently.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int useConditionScroll;
    private int messageConditionScroll;
    private int messageActionScroll;
    private EditorListScrollbar.Geometry editListScrollbar;
    private int editListScrollbarGrabOffsetY;

    private record RemnantLayout(
            int top,
            int bottom,
            int leftX,
            int leftW,
            int mainX,
            int mainW,
            int rightX,
            int rightW
    ) {
    }

    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        int contentWidth(int total) {
            // A scrollbar takes 10 pixels only when rows overflow. With width 166 and 8 rows of
            // which 5 are visible, content is 156. The result is never below 24.
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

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
            EditBox box() { return box; }
            int x() { return x; }
            int y() { return y; }
            int width() { return width; }
            int height() { return height; }
    }

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void drawCompleteEditList(GuiGraphics graphics, EditListLayout list, JsonArray values, boolean actions, int selected) {
        baseLabels.content("edit-list", list.x(), list.y(), list.width(), list.height(), r -> {
            List<List<Component>> rows = new ArrayList<>();
            for (JsonElement element : values) {
                // Non-object entries are shown as a default action or condition. The array itself
                // is left unchanged.
                JsonObject v = element.isJsonObject() ? element.getAsJsonObject() : actions ? defaultAction() : defaultCondition();
                rows.add(List.of(LorvifenGameEditorText.literal(actions ? actionType(v) : conditionType(v)), LorvifenGameEditorText.literal(actions ? RemnantMsgActionPanel.summary(v) : conditionOp(v) + " " + RemnantMsgConditionPanel.summary(v))));
            }
            completeEdit.entries(rows);
            // The size check keeps indexes past the end of the array from being reported as
            // checked.
            completeEdit.checkedRows(index -> index < values.size() && checkedRules.contains(values.get(index)));
            completeEdit.bounds(font, r.x(), r.y(), r.width(), r.height());
            // A pending reveal is applied once, after bounds are set, and then cleared. -1 means
            // none is pending.
            if (completeEditReveal >= 0) {
                completeEdit.reveal(completeEditReveal);
                completeEditReveal = -1;
            }
            completeEdit.draw(graphics, font, selected, completeMouseX, completeMouseY);
            completeRowHits(editRows, completeEdit, r, null);
        });
    }

    private void drawCompleteFiles(GuiGraphics graphics, boolean gui) {
        EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.View<String> view = gui ? guiFindView() : loadView();
        List<EditorJsonViewer.IndexedEntry<String>> entries = view.matches();
        EditorLabelList list = gui ? completeGui : completeLoad;
        int source = gui ? selectedGuiFile : selectedFile;
        int selected = -1;
        // This maps the stored source index to its position in the filtered matches. It stays -1
        // when the file is filtered out.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).sourceIndex() == source) selected = i;
        list.entries(entries.stream().map(v -> List.<Component>of(LorvifenGameEditorText.literal(v.value()))).toList());
        list.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        list.draw(graphics, font, selected, completeMouseX, completeMouseY);
        // Source indexes are passed along so that a clicked row resolves to the unfiltered file
        // index.
        completeRowHits(gui ? guiFindRows : loadRows, list, new EditorOwnerFormFlow.Rect(l.listX(), l.listY(), l.listWidth(), l.listHeight()), entries.stream().map(v -> v.sourceIndex()).toList());
    }

    // mouseScrolled is looked up by reflection so both the three- and four-argument signatures work.
    private boolean scrollCompleteMessage(double x, double y, double delta) {
        try {
            for (Method method : messageBox.getClass().getMethods()) {
                // The first method matching either name with three or four parameters is used. The
                // four-argument form gets 0 as its horizontal delta before the vertical one.
                if ((method.getName().equals("mouseScrolled") || method.getName().equals("m_6050_")) && (method.getParameterCount() == 3 || method.getParameterCount() == 4)) {
                    method.setAccessible(true);
                    Object result = method.getParameterCount() == 4
                            ? method.invoke(messageBox, x, y, 0D, delta)
                            : method.invoke(messageBox, x, y, delta);
                    // Only a Boolean true counts as handled. Any reflective or runtime failure
                    // ends in false.
                    return Boolean.TRUE.equals(result);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return false;
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        // Only controls at y 50 or lower on screen that are not find controls get a style-measured
        // height. The others stay at 20.
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        // Find controls show their description as the widget message.
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, false, false, false));
        return button;
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        // The minimum width is 38 for a blank label and 72 otherwise.
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, true, active, false));
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        // No native border is drawn, because drawFieldBackdrops paints the field background from
        // the matching FieldStyle.
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        // The backdrop uses the same clamped width and fixed 20 height as the box, so the two line
        // up.
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        // Widget references are dropped with the widgets, so nothing from an earlier init is used
        // after a rebuild.
        messageBox = null;
        saveAsBox = null;
        loadSearchBox = null;
    }

    private void drawFieldBackdrops(GuiGraphics graphics) { drawFieldBackdrops(graphics, fieldStyles); }

    private void drawFieldBackdrops(GuiGraphics graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            // Each pass draws only its own layer. The base pass skips popup widgets, and the popup
            // pass draws only them.
            if ((activeLabels == popupLabels) != popupNativeKeys.contains(field.box)) continue;
            // Every clip is paired with an unclip in the finally block, so a failed draw cannot
            // leave the clip applied.
            boolean completeClip = activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box());
                // If the skin renderer draws nothing, the plain fill, strip and outline are used
                // instead.
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) {
                    graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), focused ? -15325896 : -15459547);
                    graphics.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(field.x(), field.y(), field.width(), field.height(), focused ? -6437377 : -10853005);
                }
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) { drawStyledButtons(graphics, mouseX, mouseY, styledButtons); }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            if ((activeLabels == popupLabels) != popupNativeKeys.contains(b.button)) continue;
            boolean completeClip = activeLabels.clip(graphics, b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                // Switches always use the SWITCH role. A button with no form-style entry falls
                // back to ACTION and its own active flag. Hover is shown only when the button is
                // not disabled.
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(), b.label(),
                        b.switchStyle() ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(), style == null ? b.active() : style.selected(), !b.disabled(), !b.disabled() && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModal(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        if (rect == null) {
            return;
        }
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -233431511, -7489537);
    }

    /**
     * Fixed columns give mainX = 24 + 184 + 12 = 220. At an editor width of 960, rightX = 936 and
     * mainW = 716. rightW is 0.
     */
    private RemnantLayout remnantLayout() {
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 12;
        int rightX = editorWidth() - 24;
        return new RemnantLayout(112, editorHeight() - 24, leftX, leftW, mainX, rightX - mainX, rightX, 0);
    }

    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        // Editor coordinates are scaled to screen space. Starts are floored and ends ceiled, so
        // partly covered pixels stay inside the scissor.
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    /**
     * Rows sit on a 28 pixel pitch. At an editor height of 540: y = 200, bottom = 516, height =
     * 304, giving 10 visible rows. At least one row is always visible.
     */
    private EditListLayout editListLayout(RemnantLayout layout) {
        int x = layout.mainX() + 16;
        int y = layout.top() + 88;
        int width = 166;
        int height = Math.max(28, layout.bottom() - y - 12);
        return new EditListLayout(x, y, width, height, Math.max(1, height / 28));
    }

    private boolean hasEditableListPage() {
        return "use_conditions".equals(page) || "message_conditions".equals(page) || "message_actions".equals(page);
    }

    private int editListSize() {
        return switch (page) {
            case "use_conditions" -> array("useConditions").size();
            case "message_conditions" -> array("messageConditions").size();
            case "message_actions" -> array("messageActions").size();
            default -> 0;
        };
    }

    private int editListScroll() {
        return switch (page) {
            case "use_conditions" -> useConditionScroll;
            case "message_conditions" -> messageConditionScroll;
            case "message_actions" -> messageActionScroll;
            default -> 0;
        };
    }

    private void setEditListScroll(int value) {
        // Negative values are stored as 0. Pages without an edit list ignore the value.
        int clean = Math.max(0, value);
        switch (page) {
            case "use_conditions" -> useConditionScroll = clean;
            case "message_conditions" -> messageConditionScroll = clean;
            case "message_actions" -> messageActionScroll = clean;
            default -> {
            }
        }
    }

    private int editListMaxScroll() {
        EditListLayout list = editListLayout(remnantLayout());
        return Math.max(0, editListSize() - list.visibleRows());
    }

    private void rebuildEditRows(RemnantLayout layout, int total) {
        EditListLayout list = editListLayout(layout);
        // The clamped scroll is written back, so a shrunken list cannot leave a stale offset.
        int scroll = clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows()));
        setEditListScroll(scroll);
        int contentWidth = list.contentWidth(total);
        int end = Math.min(total, scroll + list.visibleRows());
        for (int i = scroll; i < end; i++) {
            // Rows are 24 tall on the 28 pitch, leaving a 4 pixel gap. Each row keeps its absolute
            // list index, not its on-screen position.
            editRows.add(new HitRow(list.x(), list.y() + (i - scroll) * 28, contentWidth, 24, i));
        }
        editListScrollbar = EditorListScrollbar.of(list.x(), list.y(), list.width(), list.height(), total, list.visibleRows(), scroll);
    }

    private void ensureEditSelectionVisible(int total, int selected) {
        // The reveal is deferred to the next list draw, where bounds are known.
        completeEditReveal = selected;
    }

    private void clampEditListScroll(int total) {
        EditListLayout list = editListLayout(remnantLayout());
        setEditListScroll(clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows())));
    }

    private void updateEditListScrollFromMouse(double mouseY) {
        // With no visible scrollbar, the list is reset to the top.
        if (editListScrollbar == null || !editListScrollbar.visible()) {
            setEditListScroll(0);
            return;
        }
        int next = EditorListScrollbar.scrollFromMouse(editListScrollbar, mouseY, editListScrollbarGrabOffsetY);
        if (next != editListScroll()) {
            setEditListScroll(next);
            // Widgets are rebuilt only when the offset actually changes, because row positions
            // depend on it.
            init();
        }
    }

    private double renderScale() { return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale()); }
    private double toEditorMouse(double value) { return value / renderScale(); }
    private int editorWidth() { return EditorViewport.width(width, renderScale(), 960); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 540); }
    private int loadW() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).width(); }
    private int loadH() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).height(); }
    private int loadX() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).x(); }
    private int loadY() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).y(); }

    private String pageTitle() {
        return switch (page) {
            case "use_conditions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.use_conditions_3f56a7");
            case "message_conditions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_conditions_e12fae");
            case "message_actions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_actions_4467ad");
            default -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_cfc6df");
        };
    }

    private String pageButtonLabel(String label, String targetPage) {
        return page.equals(targetPage) ? "> " + label : label;
    }

    private String modeLabel(String mode) { return LorvifenGameEditorText.translate("lorvifen.editor.labels.mode_fc04a4") + modeTextValue(mode); }
    /**
     * A missing key reads as "and".
     */
    private String modeText(String key) { return modeTextValue(string(key, "and")); }
    /**
     * Only "or", matched case-insensitively, shows the OR label. Any other value shows AND.
     */
    private String modeTextValue(String value) { return "or".equalsIgnoreCase(value) ? LorvifenGameEditorText.translate("lorvifen.editor.labels.or_f579c5") : LorvifenGameEditorText.translate("lorvifen.editor.labels.and_c2f934"); }

    /**
     * Focus is read by reflection and compared by identity. A reflective failure counts as not
     * focused.
     */
    private boolean isFocusedWidget(GuiEventListener listener) {
        try {
            Method method = findMethodInHierarchy(this.getClass(), "m_7222_", "getFocused");
            return method.invoke(this) == listener;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * The focused widget gets the character first, then the others. The first widget that consumes
     * it stops the search.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget == null) {
            return;
        }
        try {
            // Widgets without a matching setter, and failed calls, are ignored.
            Method method = findMethodInHierarchy(widget.getClass(), "m_93692_", "setFocused", boolean.class);
            method.invoke(widget, focused);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        // Only the left button is handled here.
        if (button != 0) return false;
        for (StyledButton styledButton : styledButtons) {
            // Left-click dispatch skips disabled buttons and buttons that the owning label layer
            // does not allow at this point. While a select flyout is open, buttons outside the
            // popup are skipped as well; with no flyout open, this last clause skips nothing.
            if (styledButton.disabled() || !nativeLabels(styledButton.button()).allows(styledButton.button(), mouseX, mouseY) || !selectFlyoutKey.isBlank() != popupNativeKeys.contains(styledButton.button()) && !selectFlyoutKey.isBlank()) continue;
            // Buttons are tested in the order they were added, so the first one that contains the
            // point takes the click.
            if (inside(mouseX, mouseY, styledButton.x(), styledButton.y(), styledButton.width(), styledButton.height())) {
                invokeButtonPress(styledButton.press(), styledButton.button());
                return true;
            }
        }
        return false;
    }

    private static void invokeButtonPress(Button.OnPress press, Button button) {
        // A missing press handler or button makes the click do nothing.
        if (press != null && button != null) {
            press.onPress(button);
        }
    }
}
