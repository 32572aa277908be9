package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.CurrencyHudListLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    private final EditorLabelList hudTreeRows = new EditorLabelList().editorEntries(true);
    private final EditorLabelList currencyRows = new EditorLabelList();
    private Button hudListFocus;
    private boolean restoreHudListFocus;
    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private String statusKey = "lorvifen.hud_maker.status.ready";
    private int selectedCurrencyIndex;
    private int selectedHudElementIndex = 1;

    private int lastHudSelection = -1;
    private int lastCurrencySelection = -1;

    /**
     * The right edge depends on the column x falls in: inspector first, then the main area,
     * otherwise the rail. Width is at least 1, so a caption placed past its column still gets a
     * positive width.
     */
    private int hudCaptionWidth(int x) {
        HudLayout layout = hudLayout();
        int right = x >= layout.inspectorX() ? layout.inspectorX() + layout.inspectorW() - 20
                : x >= layout.mainX() ? layout.mainX() + layout.centerW() - 22
                : layout.railX() + layout.railW() - 20;
        return Math.max(1, right - x);
    }

    private void drawHudFormText(GuiGraphics graphics, String text, int x, int y, int color, boolean shadow) {
        labelUi.caption(text, x, y, hudCaptionWidth(x), color, shadow);
    }

    /**
     * Only the text and color are kept; position, shadow and graphics are ignored.
     */
    private void collectHudSummary(GuiGraphics graphics, String text, int x, int y, int color, boolean shadow) {
        labelUi.summary(text, color);
    }

    private void drawHudProse(GuiGraphics graphics, Object key, String text, int x, int y, int width, int height, int color, boolean shadow) {
        labelUi.prose(graphics, font, key, text, x, y, Math.max(1, width), Math.max(2, height), color, shadow);
    }

    /**
     * Unclip runs in finally, so a widget that throws while rendering cannot leave the clip
     * applied to later drawing.
     */
    private void renderHudWidgets(GuiGraphics graphics, int mx, int my, float partialTick) {
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable drawable) {
                boolean clipped = labelUi.clip(graphics, child);
                try {
                    drawable.render(graphics, mx, my, partialTick);
                } finally {
                    labelUi.unclip(graphics, clipped);
                }
            }
        }
    }

    /**
     * The invisible button carries narration of the selected row. restoreHudListFocus is consumed
     * here, so focus is restored only once after a selection.
     */
    private void addHudListFocus(int x, int y, int width, int height, boolean tree) {
        hudListFocus = addRenderableWidget(new InvisibleButton(x, y, width, height, ignored -> {}));
        String narration = tree ? tr("lorvifen.hud_maker.hud.tree") : tr("lorvifen.hud_maker.currency.json_list");
        if (tree) {
            List<HudEditorElement> rows = hudEditorElements();
            if (selectedHudElementIndex >= 0 && selectedHudElementIndex < rows.size()) {
                HudEditorElement row = rows.get(selectedHudElementIndex);
                narration = narration + " " + row.id() + " " + row.type();
            }
        } else {
            List<CurrencyDefinitionService.Entry> rows = filteredCurrencyEntries();
            if (selectedCurrencyIndex >= 0 && selectedCurrencyIndex < rows.size()) {
                CurrencyDefinitionService.Entry row = rows.get(selectedCurrencyIndex);
                narration = narration + " " + CurrencyDefinitionService.displayName(row.root(), row.id()) + " " + row.fileName();
            }
        }
        hudListFocus.setMessage(LorvifenGameEditorText.literal(narration));
        if (restoreHudListFocus) {
            setFocused(hudListFocus);
            restoreHudListFocus = false;
        }
    }

    private void selectHudList(int index) {
        if (activeTab == HudTab.HUD_DEFINITION) {
            List<HudEditorElement> values = hudEditorElements();
            if (index < 0 || index >= values.size()) {
                return;
            }
            // Pending field edits are written back before the index moves, so they land on the row
            // that was being edited. The screen is then rebuilt, and the row is revealed only
            // after init() has recreated the widgets.
            syncHudDefinitionFields();
            selectedHudElementIndex = index;
            markStatus("lorvifen.hud_maker.status.hud_selected", false);
            restoreHudListFocus = true;
            init();
            hudTreeRows.reveal(index);
        } else if (activeTab == HudTab.CURRENCY) {
            List<CurrencyDefinitionService.Entry> values = filteredCurrencyEntries();
            if (index < 0 || index >= values.size()) {
                return;
            }
            syncCurrencyFields();
            selectedCurrencyIndex = index;
            restoreHudListFocus = true;
            loadCurrencyEntry(values.get(index));
            currencyRows.reveal(index);
        }
    }

    /**
     * Keyboard navigation for the HUD tree and the currency list only. Other tabs, or an empty
     * list, return false so the key can go elsewhere. Page keys scroll without changing the
     * selection. Enter and Space reselect the current row, because next stays equal to selected.
     */
    private boolean handleHudListKey(int key) {
        boolean tree = activeTab == HudTab.HUD_DEFINITION;
        if (!tree && activeTab != HudTab.CURRENCY) {
            return false;
        }
        EditorLabelList rows = tree ? hudTreeRows : currencyRows;
        int count = tree ? hudEditorElements().size() : filteredCurrencyEntries().size();
        int selected = tree ? selectedHudElementIndex : selectedCurrencyIndex;
        if (count == 0) {
            return false;
        }
        int next = selected;
        if (key == GLFW.GLFW_KEY_DOWN) {
            next += 1;
        } else if (key == GLFW.GLFW_KEY_UP) {
            next -= 1;
        } else if (key == GLFW.GLFW_KEY_HOME) {
            next = 0;
        } else if (key == GLFW.GLFW_KEY_END) {
            next = count - 1;
        } else if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            rows.page(key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);
            return true;
        } else if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER && key != GLFW.GLFW_KEY_SPACE) {
            return false;
        }
        // Clamping keeps Up on row 0 and Down on the last row in place. It also pulls a stale
        // index back into range, for example index 1 when only one row exists.
        selectHudList(clamp(next, 0, count - 1));
        return true;
    }

    private float previewDrawingScale = 1.0F;

    /**
     * Uses binding.format first, then renderer.text, then "18/20". Placeholders get sample values,
     * so "{current}/{max} HP" previews as "18/20 HP".
     */
    private String hudDefinitionPreviewText(JsonObject element) {
        JsonObject renderer = objectValue(element, "renderer");
        return stringValue(objectValue(element, "binding"), "format", stringValue(renderer, "text", "18/20"))
                .replace("{current}", "18").replace("{max}", "20");
    }

    /**
     * The three lists stay index-aligned, and non-object entries are skipped in all of them. TEXT
     * and NUMBER children take their measured preview text height at scale 1 within the rect
     * width; other types keep the authored height. HudLabelFlow.place then reflows the boxes from
     * these heights.
     */
    private void drawHudDefinitionSiblings(GuiGraphics graphics, JsonArray children,
                                           PreviewRect container, JsonObject selected,
                                           int canvasX, int canvasY, float scale) {
        List<JsonObject> values = new ArrayList<>();
        List<HudLabelFlow.Box> original = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        for (JsonElement value : children) {
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject element = value.getAsJsonObject();
            PreviewRect rect = hudPreviewRect(element, container);
            String type = stringValue(element, "type", "GROUP");
            values.add(element);
            original.add(new HudLabelFlow.Box(rect.x(), rect.y(), rect.width(), rect.height()));
            heights.add("TEXT".equalsIgnoreCase(type) || "NUMBER".equalsIgnoreCase(type)
                    ? HudLabelFlow.measure(font, hudDefinitionPreviewText(element), rect.width(), 1.0F).height()
                    : rect.height());
        }
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(original, heights);
        for (int i = 0; i < values.size(); i++) {
            HudLabelFlow.Box box = placed.get(i);
            drawHudDefinitionElement(graphics, values.get(i), container, selected, canvasX,
                    canvasY, scale, new PreviewRect(box.x(), box.y(), box.width(), box.height()));
        }
    }

    /**
     * Authored size 9 maps to scale 1.0, clamped to [0.5, 3.0]. So 6 gives about 0.67, 18 gives
     * 2.0, 2 gives 0.5 and 40 gives 3.0.
     */
    private static float hudAuthoredTextScale(int size) {
        return Math.max(0.5F, Math.min(3.0F, size / 9.0F));
    }

    /**
     * Fixed sample values for the preview. Unknown types render their own type name.
     */
    private String compiledPreviewText(CompiledLayoutElement element) {
        return switch (element.type()) {
            case "currency_amount" -> formatPreviewAmount(previewCurrencyAmount());
            case "currency_delta" -> "+20";
            case "currency_name" -> previewCurrencyName();
            case "player_xp_level" -> "Lv 12";
            case "player_health" -> "HP 18/20";
            case "player_food" -> "Food 16/20";
            case "player_armor" -> "Armor 12";
            case "player_air" -> "Air 300";
            default -> element.type();
        };
    }

    /**
     * Preview height never drops below the authored height. Icons and panels keep the authored
     * height unchanged. Text types add a reserve below the measured text: 12 for player_ types
     * other than XP level, 4 for everything else.
     */
    private int compiledPreviewHeight(CompiledLayoutElement element) {
        JsonObject source = element.source();
        int width = element.width();
        float size = hudAuthoredTextScale(intValue(source, "textSize", 6));
        if ("currency_icon".equals(element.type()) || "panel".equals(element.type())) {
            return element.height();
        }
        if ("currency_list".equals(element.type())) {
            CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(source);
            // Left inset is 6, plus icon size, gap and 2 when showIcon is on (the default). The
            // name/amount text width then also subtracts a 6 right margin and any positive
            // amountOffsetX, with a floor of 1.
            int left = 6 + (boolValue(source, "showIcon", true)
                    ? layout.iconSize() + layout.iconAmountGap() + 2 : 0);
            HudLabelFlow.Pair pair = HudLabelFlow.pair(font, previewCurrencyName(),
                    formatPreviewAmount(previewCurrencyAmount()),
                    Math.max(1, width - left - 6 - Math.max(0, layout.amountOffsetX())),
                    hudAuthoredTextScale(layout.baseTextSize()),
                    hudAuthoredTextScale(layout.amountTextSize()),
                    boolValue(source, "showName", false), boolValue(source, "showAmount", true));
            int title = boolValue(source, "showTitle", false)
                    ? Math.max(16, HudLabelFlow.measure(font, stringValue(source, "text", "Currency"),
                    Math.max(1, width - 12), hudAuthoredTextScale(layout.baseTextSize())).height() + 6) : 0;
            // Example with no title, iconSize 16, pair height 9 and amountOffsetY 0: max(18,
            // max(18, 17)) + 12 = 30, unless the authored height is larger.
            return Math.max(element.height(), title + Math.max(layout.iconSize() + 2,
                    Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8)) + 12);
        }
        int reserve = element.type().startsWith("player_") && !"player_xp_level".equals(element.type()) ? 12 : 4;
        return Math.max(element.height(), HudLabelFlow.measure(font, compiledPreviewText(element),
                Math.max(1, width - 4), size).height() + reserve);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, w, h, -870966236, -13880254);
    }

    private double renderScale() {
        return EditorScale.renderScale(width, height, 960, 540);
    }

    /**
     * Screen coordinates are divided by the render scale into the 960x540 design space before hit
     * testing. The label UI goes first, then the active list (its own handling, then a left click
     * on a row), then the child widgets the label UI allows.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        double scale = renderScale();
        x /= scale;
        y /= scale;
        if (labelUi.click(x, y, button)) {
            return true;
        }
        EditorLabelList list = activeTab == HudTab.HUD_DEFINITION ? hudTreeRows
                : activeTab == HudTab.CURRENCY ? currencyRows : null;
        if (list != null) {
            if (list.mouseClicked(x, y, button)) {
                return true;
            }
            int index = list.at(x, y);
            if (button == 0 && index >= 0) {
                selectHudList(index);
                return true;
            }
        }
        for (GuiEventListener child : children()) {
            if (labelUi.allows(child, x, y) && child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Non-short-circuit | so every handler gets the release and clears its own drag state,
        // even when an earlier one already consumed it.
        boolean consumed = labelUi.release(button) | hudTreeRows.mouseReleased(button)
                | currencyRows.mouseReleased(button);
        return consumed || super.mouseReleased(x / renderScale(), y / renderScale(), button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        double scale = renderScale();
        return labelUi.drag(x / scale, y / scale, button)
                || hudTreeRows.mouseDragged(x / scale, y / scale, button)
                || currencyRows.mouseDragged(x / scale, y / scale, button)
                || super.mouseDragged(x / scale, y / scale, button, dx / scale, dy / scale);
    }

    /**
     * Scrolling never falls through to the superclass. The horizontal amount is ignored, and lists
     * react only on their own tab.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        double scale = renderScale();
        if (labelUi.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        if (activeTab == HudTab.HUD_DEFINITION && hudTreeRows.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        if (activeTab == HudTab.CURRENCY && currencyRows.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        return false;
    }

    /**
     * Layout in unscaled design units. At 960 wide: inspectorW = min(260, max(210, 240)) = 240,
     * inspectorX = 960 - 240 - 24 = 696, mainX = 24 + 224 + 16 = 264, centerW = max(220, 696 - 264
     * - 16) = 416. At 540 high, panelBottom = 516.
     */
    private HudLayout hudLayout() {
        int screenWidth = EditorScale.editorWidth(width, renderScale(), 960);
        int screenHeight = EditorScale.editorHeight(height, renderScale(), 540);
        int panelBottom = screenHeight - 24;
        int railX = 24;
        int railY = 116;
        int railW = 224;
        int mainX = railX + railW + 16;
        int inspectorW = Math.min(260, Math.max(210, screenWidth / 4));
        int inspectorX = screenWidth - inspectorW - 24;
        int centerW = Math.max(220, inspectorX - mainX - 16);
        return new HudLayout(screenWidth, screenHeight, panelBottom, railX, railY, railW,
                mainX, centerW, inspectorX, inspectorW);
    }

    /**
     * The fallback is used only when no box is registered or its value is null. An empty box
     * returns "". A null fallback becomes "".
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        String value = box.getValue();
        return value == null ? (fallback == null ? "" : fallback) : value;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    /**
     * Matches by identity. Returns "" when the focused widget is not a registered box.
     */
    private String focusedBoxKey() {
        GuiEventListener focused = focusedWidget();
        if (focused == null) {
            return "";
        }
        for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
            if (entry.getValue() == focused) {
                return entry.getKey();
            }
        }
        return "";
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int keyCode, int scanCode, int modifiers) {
        return listener != null && listener.keyPressed(keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private String tr(String key) {
        return I18n.get(key, new Object[0]);
    }

    /**
     * Trims before parsing. Null, blank, non-numeric or out-of-int-range text returns the
     * fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A missing stage defaults to 99x24; both sides are at least 1.
     */
    private static int layoutStageWidth(JsonObject layout) {
        JsonObject stage = objectValue(layout, "stage");
        return Math.max(1, intValue(stage, "width", 99));
    }

    private static int layoutStageHeight(JsonObject layout) {
        JsonObject stage = objectValue(layout, "stage");
        return Math.max(1, intValue(stage, "height", 24));
    }

    /**
     * A missing elements array yields an empty list; non-object entries are skipped.
     */
    private static List<JsonObject> layoutElements(JsonObject layout) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray array = arrayValue(layout, "elements");
        for (JsonElement element : array) {
            if (element != null && element.isJsonObject()) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    private static int countHudPlaceholderElements(JsonObject layout) {
        int count = 0;
        for (JsonObject element : layoutElements(layout)) {
            if (isHudPlaceholderType(stringValue(element, "type", ""))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isHudPlaceholderType(String type) {
        return "currency_list".equals(type)
                || "currency_icon".equals(type)
                || "currency_amount".equals(type)
                || "currency_delta".equals(type)
                || "currency_name".equals(type)
                || "player_health".equals(type)
                || "player_food".equals(type)
                || "player_armor".equals(type)
                || "player_air".equals(type)
                || "player_xp_level".equals(type);
    }

    /**
     * When the key is missing or not an object, a detached empty object is returned and writes to
     * it are lost. Use mutableObject to edit.
     */
    private static JsonObject objectValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * A missing or non-object value under key is replaced by a new attached object. A null parent
     * yields a detached object.
     */
    private static JsonObject mutableObject(JsonObject object, String key) {
        if (object == null) {
            return new JsonObject();
        }
        JsonElement element = object.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject child = new JsonObject();
        object.add(key, child);
        return child;
    }

    private static JsonArray arrayValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Same rule as mutableObject, for arrays.
     */
    private static JsonArray mutableArray(JsonObject object, String key) {
        if (object == null) {
            return new JsonArray();
        }
        JsonElement element = object.get(key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray array = new JsonArray();
        object.add(key, array);
        return array;
    }

    /**
     * Any JSON that cannot convert, such as an object or non-numeric text, returns the fallback
     * instead of throwing.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float floatValue(JsonObject object, String key, float fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Primitive numbers and booleans come back as their text. Objects and arrays give the
     * fallback.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first non-blank value trimmed, or "" if all are blank or null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY,
                             int railW, int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;
        final boolean disabled;
        final DrmUiSkinRenderer.ToolbarIcon toolbarIcon;

        StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this(button, x, y, width, height, label, disabled, null);
        }

        StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled,
                     DrmUiSkinRenderer.ToolbarIcon toolbarIcon) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
            this.toolbarIcon = toolbarIcon;
        }
    }

    private record HudEditorElement(JsonObject object, int depth, String id, String type, JsonArray parent,
                                    int index) {
    }

    /**
     * Negative sizes become 0; the position is kept as given.
     */
    private record PreviewRect(int x, int y, int width, int height) {
        private PreviewRect {
            width = Math.max(0, width);
            height = Math.max(0, height);
        }
    }

    /**
     * Each tab holds the translation keys for its tab label, heading, summary and status line.
     */
    private enum HudTab {
        COMPOSITION("lorvifen.hud_maker.tab.composition", "lorvifen.hud_maker.heading.composition", "lorvifen.hud_maker.summary.composition", "lorvifen.hud_maker.status.composition"),
        HUD_DEFINITION("lorvifen.hud_maker.tab.hud_definition", "lorvifen.hud_maker.heading.hud_definition", "lorvifen.hud_maker.summary.hud_definition", "lorvifen.hud_maker.status.hud_definition"),
        CURRENCY("lorvifen.hud_maker.tab.currency", "lorvifen.hud_maker.heading.currency", "lorvifen.hud_maker.summary.currency", "lorvifen.hud_maker.status.currency"),
        CURRENCY_LAYOUT("lorvifen.hud_maker.tab.currency_layout", "lorvifen.hud_maker.heading.currency_layout", "lorvifen.hud_maker.summary.currency_layout", "lorvifen.hud_maker.status.layout"),
        VANILLA_HUD("lorvifen.hud_maker.tab.vanilla_hud", "lorvifen.hud_maker.heading.vanilla_hud", "lorvifen.hud_maker.summary.vanilla_hud", "lorvifen.hud_maker.status.vanilla"),
        PREVIEW("lorvifen.hud_maker.tab.preview", "lorvifen.hud_maker.heading.preview", "lorvifen.hud_maker.summary.preview", "lorvifen.hud_maker.status.preview");

        final String key;
        final String headingKey;
        final String summaryKey;
        final String statusKey;

        HudTab(String key, String headingKey, String summaryKey, String statusKey) {
            this.key = key;
            this.headingKey = headingKey;
            this.summaryKey = summaryKey;
            this.statusKey = statusKey;
        }
    }
}
