package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

/**
 * Editor screen for faction settings. All edits go into a JSON draft that starts from
 * FactionSettings defaults, and any change sets dirty.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        private final String translationKey;
        Tab(String translationKey) { this.translationKey = translationKey; }
    }

    private enum PickerPurpose { HOSTILE, STATE_SCOPE }

    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
    private record ModalRect(int x, int y, int width, int height) { private boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); } }
    private record ListViewport(int x, int y, int width, int height, int total, int visible) {
        private boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
        /**
         * Never negative. For example, 10 rows with 4 visible allow 6 scroll steps. A visible
         * count of 0 is treated as 1.
         */
        private int maxScroll() { return Math.max(0, total - Math.max(1, visible)); }
        private ListScrollbar scrollbar(int scroll) {
            int trackX = x + width - 5; int trackY = y + 2; int trackW = 4; int trackH = Math.max(1, height - 4); int maxScroll = maxScroll();
            if (maxScroll <= 0) return new ListScrollbar(trackX, trackY, trackW, trackH, trackY, trackH, false);
            // The thumb height is proportional to visible/total, with a minimum of 18. With trackH
            // 100, 4 visible and 10 total, the thumb is 40 and travel is 60. Scroll 3 of 6 then
            // puts the thumb 30 below the track top.
            int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total)); int travel = Math.max(1, trackH - thumbH);
            int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / maxScroll; return new ListScrollbar(trackX, trackY, trackW, trackH, thumbY, thumbH, true);
        }
        private int scrollFromMouse(double mouseY, int grabOffset) {
            // Scroll 0 is enough here because the track and thumb size do not depend on the scroll
            // position.
            ListScrollbar bar = scrollbar(0); int maxScroll = maxScroll();
            if (!bar.visible() || maxScroll <= 0) return 0; int travel = Math.max(1, bar.height() - bar.thumbHeight());
            // Subtracting the grab offset keeps the cursor on the same point of the thumb as when
            // it was pressed. The result is clamped to the travel range.
            int relative = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
            // This maps travel pixels back to scroll steps, rounding to the nearest step. With
            // travel 60 and 6 steps, a relative offset of 35 gives step 4.
            return clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        }
    }
    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        /**
         * The hit area is 6 pixels wider than the track on each side, so the thin bar is easier to
         * grab.
         */
        private boolean contains(double mouseX, double mouseY) { return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height; }
        private boolean thumbContains(double mouseY) { return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight; }
        private int grabOffset(double mouseY) { return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight); }
    }
    private record FactionCatalog(int id, String name, String color, boolean hidden) {}
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    private static final class FieldStyle { EditBox box; int x; int y; int width; int height; private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; } EditBox box() { return box; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } }
    private static final class MultilineFieldStyle { MultiLineEditBox box; int x; int y; int width; int height; private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; } MultiLineEditBox box() { return box; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } }
    private static final class StyledButton { Button button; int x; int y; int width; int height; String label; boolean disabled; private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) { this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.label = label; this.disabled = disabled; } Button button() { return button; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } String label() { return label; } boolean disabled() { return disabled; } }
    private static final class ColorSwatchButton { Button button; int x; int y; int width; int height; String field; String fallbackColor; private ColorSwatchButton(Button button, int x, int y, int width, int height, String field, String fallbackColor) { this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.field = field; this.fallbackColor = fallbackColor; } Button button() { return button; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } String field() { return field; } String fallbackColor() { return fallbackColor; } }
    private static final class TextLabel { int x; int y; String text; int color; int width; private TextLabel(int x, int y, String text, int color, int width) { this.x = x; this.y = y; this.text = text; this.color = color; this.width = width; } int x() { return x; } int y() { return y; } String text() { return text; } int color() { return color; } int width() { return width; } private TextLabel(int x, int y, String text, int color) { this(x, y, text, color, Integer.MAX_VALUE); } }
    /**
     * The clip range keeps rows scrolled out of a clipped list from receiving clicks. The
     * five-argument constructor leaves the clip unbounded.
     */
    private static final class HitRow { int x; int y; int width; int height; int index; int clipTop; int clipBottom; private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) { this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.clipTop = clipTop; this.clipBottom = clipBottom; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } int index() { return index; } int clipTop() { return clipTop; } int clipBottom() { return clipBottom; } private HitRow(int x, int y, int width, int height, int index) { this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE); } boolean contains(double mx, double my) { return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height); } }

    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private Tab activeTab = Tab.STATUSES;
    private boolean dirty;
    /**
     * A left width of -1 means the default width is used. Right widths are remembered per tab
     * because each tab has its own default.
     */
    private int resizedLeftWidth = -1; private int resizingPanel; private final Map<Tab,Integer> resizedRightWidths = new EnumMap<>(Tab.class);
    private double panelResizeGrabOffset; private String panelResizeFocus = ""; private boolean panelResizeMultiline;
    private int selectedFaction;
    private boolean factionOrderDragging, factionOrderDragMoved; private int draggedFactionId = -1, factionOrderDropIndex = -1; private double factionOrderDragStartX, factionOrderDragStartY, factionOrderGrabOffsetX, factionOrderGrabOffsetY; private int factionOrderDragWidth, factionOrderDragHeight; private long lastFactionOrderAutoScrollMs;

    /**
     * Order is stored twice: as the factionOrder id array, and as each faction's sortOrder index.
     * Missing presentation entries are created on the way.
     */
    private void writeFactionOrder(List<FactionCatalog> catalog) { JsonArray order = new JsonArray(); JsonObject presentations = object(draft, "factions"); for (int index = 0; index < catalog.size(); index++) { FactionCatalog faction = catalog.get(index); order.add(faction.id); object(presentations, Integer.toString(faction.id)).addProperty("sortOrder", index); } draft.add("factionOrder", order); dirty = true; }
    /**
     * Resets every drag field so the next drag cannot reuse a stale id, offset or size.
     */
    private void cancelFactionOrderDrag() { factionOrderDragging = false; factionOrderDragMoved = false; draggedFactionId = -1; factionOrderDropIndex = -1; factionOrderDragStartX = 0; factionOrderDragStartY = 0; factionOrderGrabOffsetX = 0; factionOrderGrabOffsetY = 0; factionOrderDragWidth = 0; factionOrderDragHeight = 0; lastFactionOrderAutoScrollMs = 0L; }
    private void renderFactionOrderDragGhost(GuiGraphics graphics, int mouseX, int mouseY) {
        // The ghost only appears after the pointer has actually moved and the row size is known. A
        // plain click draws nothing.
        if (!factionOrderDragging || !factionOrderDragMoved || factionOrderDragWidth <= 0 || factionOrderDragHeight <= 0) return;
        // The dragged faction may no longer be in the catalog, for example after a server refresh.
        // In that case nothing is drawn.
        FactionCatalog dragged = factionCatalog().stream().filter(entry -> entry.id == draggedFactionId).findFirst().orElse(null); if (dragged == null) return;
        // The label width is rounded down to a multiple of 6, with a minimum of 12. A 100-wide
        // ghost gives (100-30)/6 = 11, so 66.
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, factionOrderGrabOffsetX, factionOrderGrabOffsetY, factionOrderDragWidth, factionOrderDragHeight, editorWidth(), editorHeight(), rect -> { graphics.drawString(font, "::", rect.x() + 6, rect.y() + 8, 0xFFA7FF70, false); boundedLabel(graphics, "faction.183911", dragged.name + "  [" + dragged.id + "]", rect.x() + 22, rect.y() + 8, Math.max(12, Math.max(4, (rect.width() - 30) / 6) * 6), 24, -1, false); });
    }
    /**
     * The stored index is clamped, so a stale selection still resolves to an existing entry. A
     * null or empty catalog yields null.
     */
    private FactionCatalog selectedCatalog(List<FactionCatalog> catalog) { return catalog == null || catalog.isEmpty() ? null : catalog.get(clamp(selectedFaction, 0, catalog.size() - 1)); }
    private JsonObject presentation(int factionId) { return object(object(draft, "factions"), Integer.toString(factionId)); }
    private String guiSearch = ""; private ModalRect textStyleRect; private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl(); private ModalRect colorPickerRect;
    /**
     * A blank search keeps every path. Matching and sorting ignore case, and Locale.ROOT keeps
     * lowercasing independent of the user's locale.
     */
    private List<String> filteredGuiFiles() { String needle = guiSearch == null ? "" : guiSearch.trim().toLowerCase(Locale.ROOT); return factionGuiFiles.stream().filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Numbering starts at size+1 and skips ids already taken. For two states where one is state_3,
     * the result is state_4. Non-object entries are ignored.
     */
    private String uniqueStateId(JsonArray states) { Set<String> ids = new LinkedHashSet<>(); for (JsonElement e : states) if (e != null && e.isJsonObject()) ids.add(string(e.getAsJsonObject(), "id", "")); int i = states.size() + 1; while (ids.contains("state_" + i)) i++; return "state_" + i; }
    /**
     * A single-line field wins over a multiline field with the same key. An unknown key gives an
     * empty string.
     */
    private String value(String key) { EditBox box = fields.get(key); if (box != null) return getBoxValue(box); MultiLineEditBox multiline = multilineFields.get(key); return multiline == null ? "" : getMultilineValue(multiline); }
    /**
     * The 80 pixels reserved are the 24-pixel outer margins and two 16-pixel gaps. With editor
     * width 960, available is 880 and the left panel defaults to 190, within 170..400.
     */
    private FactionLayout factionLayout() { int available = editorWidth() - 80; int minimumMain = activeTab == Tab.PRESENTATION ? 260 : 280; int leftW = clamp(resizedLeftWidth < 0 ? 190 : resizedLeftWidth, 170, Math.max(170, Math.min(400, available - minimumMain - 240)));
        // On the presentation tab the right panel takes what the main area leaves. The main area
        // gets 28% of the rest, clamped to 260..300. With 690 left over, that is 260 for main and
        // 430 for the right.
        int defaultRight = activeTab == Tab.PRESENTATION ? available - leftW - clamp(Math.round((available - leftW) * 0.28f), 260, 300) : 280;
        int rightW = clamp(resizedRightWidths.getOrDefault(activeTab, defaultRight), 240, Math.max(240, available - leftW - minimumMain));
        // On other tabs at width 960: main is 410 at x 230, right is 280 at x 656, ending at 936,
        // which is 24 before the edge.
        int mainX = 24 + leftW + 16; int mainW = available - leftW - rightW; return new FactionLayout(112, editorHeight() - 24, 24, leftW, mainX, mainW, mainX + mainW + 16, rightW); }
    /**
     * Panel 1 is the left/main border and panel 2 is the main/right border. Each rail is 8 wide,
     * set 4 into the 16-pixel gap.
     */
    private boolean panelResizeContains(FactionLayout l, int panel, double x, double y) { int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4; return inside(x, y, rail, l.top(), 8, l.bottom() - l.top()); }
    private void drawPanelResizeBars(GuiGraphics graphics, FactionLayout l, int mouseX, int mouseY) { for (int panel = 1; panel <= 2; panel++) EditorResizeBarUi.draw(graphics, panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4, l.top(), 8, l.bottom() - l.top(), false, !blockingFlyoutOpen() && panelResizeContains(l, panel, mouseX, mouseY), resizingPanel == panel); }
    /**
     * Only a left click starts a resize, and only while no flyout, picker or dropdown is open. The
     * grab offset is measured from the moved edge. The focused field's key is remembered because
     * resizing rebuilds all widgets.
     */
    private boolean beginPanelResize(double x, double y, int button) { if (button != 0 || blockingFlyoutOpen() || textAlignment.isOpen() || textStyleRect != null || colorPickerRect != null || EditorDropdownLayer.isOpen(this)) return false; FactionLayout l = factionLayout(); int panel = panelResizeContains(l, 1, x, y) ? 1 : panelResizeContains(l, 2, x, y) ? 2 : 0; if (panel == 0) return false; syncActiveTab(); resizingPanel = panel; panelResizeGrabOffset = x - (panel == 1 ? l.leftX() + l.leftW() : l.rightX()); panelResizeFocus = ""; GuiEventListener focus = focusedWidget(); for (var e : fields.entrySet()) if (e.getValue() == focus) { panelResizeFocus = e.getKey(); panelResizeMultiline = false; } for (var e : multilineFields.entrySet()) if (e.getValue() == focus) { panelResizeFocus = e.getKey(); panelResizeMultiline = true; } return true; }
    // Rebuilds the widgets at the new panel widths and restores the focus remembered when the drag began.
    private void resizePanels(double x) { syncActiveTab(); int boundary = (int) Math.round(x - panelResizeGrabOffset); if (resizingPanel == 1) resizedLeftWidth = boundary - 24; else resizedRightWidths.put(activeTab, editorWidth() - 24 - boundary); init(); GuiEventListener focus = panelResizeMultiline ? multilineFields.get(panelResizeFocus) : fields.get(panelResizeFocus); if (focus != null) invokeFocus(focus); }
    private static int statusPreviewY(FactionLayout layout) { return layout.bottom() - 50; }
    /**
     * Editor coordinates are scaled to GUI coordinates. Flooring the start and ceiling the end
     * keeps partly covered pixels inside the clip.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) { double scale = renderScale(); graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale)); }
    private static void disableEditorScissor(GuiGraphics graphics) { graphics.disableScissor(); }
    /**
     * The dialog is centered, 420 wide at most, with at least 20 pixels on each side.
     */
    private ModalRect closeConfirmRect() { int width = Math.min(420, editorWidth() - 40), height = 140; return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height); }
    /**
     * The editor is laid out for 960x540 and scaled to the real window. Mouse positions must pass
     * through toEditorMouse before any hit test.
     */
    private double renderScale() { return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale()); }
    private double toEditorMouse(double value) { return value / renderScale(); }
    private int editorWidth() { return EditorViewport.width(width, renderScale(), 960); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 540); }

    /**
     * A missing or non-object value is replaced in root by a new empty object. With a null root,
     * the object is detached and writes to it are lost.
     */
    private static JsonObject object(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); if (value != null && value.isJsonObject()) return value.getAsJsonObject(); JsonObject created = new JsonObject(); if (root != null) root.add(key, created); return created; }
    /**
     * Same rule as object(): a non-array value is overwritten with an empty array.
     */
    private static JsonArray array(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray created = new JsonArray(); if (root != null) root.add(key, created); return created; }
    /**
     * Non-primitive values and failed conversions return the fallback instead of throwing.
     */
    private static String string(JsonObject root, String key, String fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static int integer(JsonObject root, String key, int fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static long longValue(JsonObject root, String key, long fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject root, String key, boolean fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value == null ? "" : value.trim()); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * An optional leading # is allowed, followed by exactly 6 hex digits. Alpha is forced opaque,
     * so "ff8800" gives 0xFFFF8800. Short forms like "#3A7" give the fallback.
     */
    private static int parseColor(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * A null or blank text is never returned. Exceptions fall back to their class name, and other
     * values fall back to "unknown error".
     */
    private static String safeMessage(Object value) { if (value instanceof Throwable throwable) { String message = throwable.getMessage(); return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message; } String text = value == null ? "" : value.toString().trim(); return text.isBlank() ? "unknown error" : text; }
    private static String tr(String key, Object... arguments) { return I18n.get(key, arguments); }
    /**
     * The bounds are half-open, and a zero or negative size never contains a point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * This relies on addButton appending its StyledButton, so the last list entry is the one just
     * created.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false)); return button; }
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected)); return button; }
    private Button addToggle(int x, int y, int width, String label, boolean selected, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, selected)); return button; }
}
