package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.ShopEditorViewport;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private final EditorJsonPipeline jsonPipeline;
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();

    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";

    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";

    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private String shopGuiJsonPath = "default_shop_gui.json";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;

    /**
     * Integer.MIN_VALUE means no position has been saved or dragged yet, so the computed default
     * placement is used.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int itemDetailsScroll;
    private int itemDetailsContentHeight;
    private int itemDetailsViewportX;
    private int itemDetailsViewportY;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}

    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            // Width and height are kept at least 1 so containment checks never work against an
            // empty or negative clip.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * Zero or negative box sizes count as 1, so even a degenerate widget must lie wholly
         * inside the clip.
         */
        boolean fullyContains(int boxX, int boxY, int boxWidth, int boxHeight) {
            return boxX >= x
                    && boxY >= y
                    && boxX + Math.max(1, boxWidth) <= x + width
                    && boxY + Math.max(1, boxHeight) <= y + height;
        }
    }

    private record MetricCell(int labelX, int fieldX, int fieldW) {}

    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {}

    /** Four equal quads: padding on edges, gap between fields, label + field per cell. */
    private static MetricGrid metricGrid(int mainX, int formW) {
        // Example: formW 600 gives rowW min(520, max(320, 576)) = 520, cellW (520 - 36) / 4 = 121,
        // labelW 40 and fieldX = cellX + 46.
        final int padding = 12;
        final int gap = 12;
        final int labelTrackW = 6;
        int rowX = mainX + padding;
        // The row is held between 320 and 520 wide whatever the form width, so on narrow forms
        // cells can run past the form edge.
        int rowW = Math.min(520, Math.max(320, formW - padding * 2));
        int cellW = Math.max(68, (rowW - gap * 3) / 4);
        MetricCell[] cells = new MetricCell[4];
        for (int i = 0; i < cells.length; i++) {
            int cellX = rowX + i * (cellW + gap);
            int labelW = Math.min(44, Math.max(34, cellW / 3));
            int fieldX = cellX + labelW + labelTrackW;
            // The first cell (count) is capped at 48 wide and the others at 80; with cellW 121
            // that gives 48 and 75.
            int fieldW = Math.min(i == 0 ? 48 : 80, Math.max(24, cellW - labelW - labelTrackW));
            cells[i] = new MetricCell(cellX, fieldX, fieldW);
        }
        return new MetricGrid(cells[0], cells[1], cells[2], cells[3]);
    }

    private WidgetClip itemDetailsWidgetClip() {
        return new WidgetClip(itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    private int itemDetailsMaxScroll() {
        // Example: content 400 high in a 100-high viewport allows scrolling 0..300; content that
        // fits gives 0.
        return Math.max(0, itemDetailsContentHeight - Math.max(1, itemDetailsViewportH));
    }

    private boolean itemDetailsViewportContains(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY,
                itemDetailsViewportW, itemDetailsViewportH);
    }

    private boolean itemDetailsScrollAreaContains(double mouseX, double mouseY) {
        if (selectedItem() == null) {
            return false;
        }
        // The scrollbar strip only counts as part of the wheel area while there is something to
        // scroll.
        int scrollbarRight = itemDetailsMaxScroll() > 0
                ? itemDetailsScrollbarX() + 6
                : itemDetailsViewportX + itemDetailsViewportW;
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY,
                Math.max(1, scrollbarRight - itemDetailsViewportX),
                itemDetailsViewportH);
    }

    private int itemDetailsScrollbarX() {
        return itemDetailsViewportX + itemDetailsViewportW + 2;
    }

    private int itemDetailsScrollbarThumbHeight() {
        if (itemDetailsMaxScroll() <= 0 || itemDetailsContentHeight <= 0) {
            return itemDetailsViewportH;
        }
        // The thumb is proportional to the visible share but never under 18 px: viewport 100 over
        // content 400 gives 25.
        return Math.max(18, itemDetailsViewportH * itemDetailsViewportH / itemDetailsContentHeight);
    }

    private int itemDetailsScrollbarThumbY() {
        // Travel is kept at least 1, as is the divisor below, so a full-height thumb or zero max
        // scroll never divides by zero.
        int travel = Math.max(1, itemDetailsViewportH - itemDetailsScrollbarThumbHeight());
        return itemDetailsViewportY + travel * itemDetailsScroll / Math.max(1, itemDetailsMaxScroll());
    }

    private void drawItemDetailsScrollbar(GuiGraphicsExtractor graphics) {
        if (itemDetailsMaxScroll() <= 0) {
            return;
        }
        int x = itemDetailsScrollbarX();
        int thumbY = itemDetailsScrollbarThumbY();
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x,
                itemDetailsViewportY, 6, itemDetailsViewportH,
                thumbY, itemDetailsScrollbarThumbHeight(), true,
                itemDetailsScrollbarDragging)) {
            return;
        }
        graphics.fill(x, itemDetailsViewportY, x + 6, itemDetailsViewportY + itemDetailsViewportH,
                0x66111820);
        graphics.fill(x, thumbY, x + 6, thumbY + itemDetailsScrollbarThumbHeight(), 0xFF6FA8FF);
    }

    private boolean beginItemDetailsScrollbarDrag(double mouseX, double mouseY) {
        // The hit zone is 12 px wide, starting 4 px left of the 6 px bar, so it is easier to grab
        // than the drawn bar.
        if (itemDetailsMaxScroll() <= 0
                || !inside(mouseX, mouseY, itemDetailsScrollbarX() - 4, itemDetailsViewportY,
                12, itemDetailsViewportH)) {
            return false;
        }
        int thumbY = itemDetailsScrollbarThumbY();
        int thumbHeight = itemDetailsScrollbarThumbHeight();
        // Grabbing the thumb keeps the cursor at the same point on it; clicking the track
        // elsewhere centers the thumb on the cursor.
        itemDetailsScrollbarGrabOffsetY = mouseY >= thumbY && mouseY <= thumbY + thumbHeight
                ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight)
                : thumbHeight / 2;
        itemDetailsScrollbarDragging = true;
        updateItemDetailsScrollFromMouse(mouseY);
        return true;
    }

    private void updateItemDetailsScrollFromMouse(double mouseY) {
        int maxScroll = itemDetailsMaxScroll();
        if (maxScroll <= 0) {
            itemDetailsScroll = 0;
            return;
        }
        int thumbHeight = itemDetailsScrollbarThumbHeight();
        int travel = Math.max(1, itemDetailsViewportH - thumbHeight);
        int relative = clamp((int) Math.round(mouseY) - itemDetailsViewportY - itemDetailsScrollbarGrabOffsetY, 0,
                travel);
        // The float cast keeps the fraction so rounding, not truncation, picks the nearest scroll
        // step.
        int next = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        // Leaving early on an unchanged value avoids re-running init() for every drag event that
        // stays on the same step.
        if (next == itemDetailsScroll) {
            return;
        }
        // Field text is synced into the draft before init() lays the screen out again at the new
        // offset.
        syncFields();
        itemDetailsScroll = next;
        init();
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        renderScale();
        graphics.enableScissor(x1, y1, x2, y2);
    }

    private void disableEditorScissor(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }

    private int inventoryPanelWidth(int mainW) {
        // The inventory panel is only shown when the main area is at least 760 wide; otherwise the
        // form takes the full width.
        return mainW >= 760 ? 204 : 0;
    }

    private int formWidth(int mainW) {
        int inventoryW = inventoryPanelWidth(mainW);
        // Example: mainW 800 leaves max(240, 800 - 204 - 24) = 572 for the form.
        return inventoryW > 0 ? Math.max(240, mainW - inventoryW - 24) : mainW;
    }

    private int resolvedInventoryPanelX(int defaultX, int panelW, int screenWidth) {
        int raw = inventoryPanelX == Integer.MIN_VALUE ? defaultX : inventoryPanelX;
        // The panel keeps a 16 px margin; the inner max stops the bounds from inverting when the
        // screen is narrower than the panel.
        return clamp(raw, 16, Math.max(16, screenWidth - panelW - 16));
    }

    private int resolvedInventoryPanelY(int defaultY, int panelH, int screenHeight) {
        int raw = inventoryPanelY == Integer.MIN_VALUE ? defaultY : inventoryPanelY;
        // The top bound of 56 keeps the panel below the header area.
        return clamp(raw, 56, Math.max(56, screenHeight - panelH - 16));
    }

    private String field(String key) {
        EditBox box = boxes.get(key);
        return box == null ? "" : getBoxValue(box).trim();
    }

    private String rawFieldOr(String key, String fallback) {
        // Multiline values are returned untrimmed after pending styles are flushed; single-line
        // values are trimmed.
        if (multilineBoxes.containsKey(key)) {
            EditorMultilineField box = multilineBoxes.get(key);
            if (box instanceof EditorStyledMultilineField styled) {
                styled.flushStyles();
            }
            return box.value();
        }
        EditBox box = boxes.get(key);
        if (box == null) {
            // The fallback is used only when no widget exists for the key, not when the widget is
            // empty.
            return fallback == null ? "" : fallback;
        }
        String value = getBoxValue(box);
        return value == null ? "" : value.trim();
    }

    private FieldStyle fieldStyleFor(String key) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return null;
        }
        for (FieldStyle style : fieldStyles) {
            // Matching is by widget identity, not by key or contents.
            if (style.box == box) {
                return style;
            }
        }
        return null;
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private Path npcShopEditorUiFile() {
        return LorvifenEditorPaths.npcShops(gameDirectory()).resolve("editor_ui.json").normalize();
    }

    private void loadInventoryPanelUi() {
        Path path = npcShopEditorUiFile();
        // A missing file leaves the current positions alone; a read or parse failure resets both
        // to the unset sentinel.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
            if (root == null) {
                return;
            }
            inventoryPanelX = jsonInt(root, "inventoryPanelX", Integer.MIN_VALUE);
            inventoryPanelY = jsonInt(root, "inventoryPanelY", Integer.MIN_VALUE);
        } catch (IOException | RuntimeException ignored) {
            inventoryPanelX = Integer.MIN_VALUE;
            inventoryPanelY = Integer.MIN_VALUE;
        }
    }

    private void saveInventoryPanelUi() {
        // Nothing is written until both coordinates have a real value.
        if (inventoryPanelX == Integer.MIN_VALUE || inventoryPanelY == Integer.MIN_VALUE) {
            return;
        }
        try {
            Path path = npcShopEditorUiFile();
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("inventoryPanelX", inventoryPanelX);
            root.addProperty("inventoryPanelY", inventoryPanelY);
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            showStatus("NPC shop inventory panel position save failed: " + e.getMessage());
        }
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            DrmMinecraft.message(minecraft.player,
                LorvifenGameEditorText.literal(message), false);
        }
    }

    private double renderScale() {
        return ShopEditorViewport.scale(width, height,
            Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            // The flag is set before the request, so defaults are asked for at most once per
            // screen instance, even if the reply never comes.
            serverDefaultsRequested = true;
            jsonPipeline.requestLoad("settings", "defaults.json");
        }
    }

    private void applyDefaultCurrencyToDraft() {
        // Applying defaults drops any preserved legacy root currency, and the GUI defaults are
        // applied along with the currency.
        markRootCurrencyExplicit();
        applyDefaultShopGuiToDraft();
        String defaultCurrencyId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        String defaultItem = EditorDefaultSettings.defaultCurrencyItem(editorDefaults);
        // The item falls back from the configured default to the current item, then emerald, and
        // is reset to stone if the result is blank after sanitizing.
        currency = sanitizeResource(firstNonBlank(defaultItem, currency, "minecraft:emerald"));
        currencyItemNbt = "";
        // With the currency system disabled the draft is always forced back to plain item mode,
        // whatever default id is set.
        if (!EditorDefaultSettings.currencyEnabled(editorDefaults)) {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
            return;
        }
        if (!defaultCurrencyId.isBlank()) {
            currencyMode = "currency";
            // currencyId must be set before selectedCurrencyDefinition() is called, which reads
            // it.
            currencyId = defaultCurrencyId;
            CurrencyDefinition definition = selectedCurrencyDefinition();
            // A definition icon replaces the item and NBT only when it is non-blank; otherwise the
            // fallback item stays with empty NBT.
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
            return;
        }
        currencyMode = "item";
        currencyItemNbt = "";
        currencyId = "";
    }

    private void applyDefaultShopGuiToDraft() {
        JsonObject defaults = EditorDefaultSettings.defaultShopGui(editorDefaults);
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(defaults, "guiSource", "default"));
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(
                ShopDocument.string(defaults, "guiJsonPath", ""),
                ShopDocument.string(defaults, "guiJsonFileName", "")));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
    }

    private boolean shopDraftLooksNew() {
        // A draft counts as new only while both id and title still hold their initial values; the
        // id check ignores case.
        return "npc_shop".equalsIgnoreCase(shopId) && "NPC Shop".equals(title);
    }

    private double toEditorMouse(double rawMouse) {
        return rawMouse / renderScale();
    }

    private int editorWidth() {
        return ShopEditorViewport.width(width, renderScale());
    }

    private int editorHeight() {
        return ShopEditorViewport.height(height, renderScale());
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double x, double y, int button) {
        return listener != null && DrmInput.mouseClicked(listener, x, y, button);
    }

    private void invokeFocus(GuiEventListener listener) {
        for (GuiEventListener child : children()) {
            child.setFocused(child == listener);
        }
        setFocused(listener);
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String sanitize(String input) {
        // Example: "../a b/c" becomes "../a_b/c", then "./a_b/c", then "._a_b_c"; the result never
        // contains "/" or "..".
        String value = input == null ? "" : input.trim().replace('\\', '/');
        value = value.replaceAll("[^a-zA-Z0-9_./-]", "_");
        // ".." is collapsed repeatedly because one pass can leave a new pair, as with "...".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_");
        return value.isBlank() ? "npc_shop" : value;
    }

    private static String sanitizeResource(String input) {
        String value = input == null ? "" : input.trim();
        // Colons and slashes are kept so namespaced ids survive; blank input becomes
        // minecraft:stone.
        value = value.replaceAll("[^a-zA-Z0-9_:.\\-/]", "_");
        return value.isBlank() ? "minecraft:stone" : value;
    }

    private static String sanitizeGuiJsonFile(String input) {
        String value = input == null ? "" : input.trim().replace('\\', '/');
        String guiPrefix = LorvifenEditorPaths.display("gui") + "/";
        if (value.startsWith(guiPrefix)) {
            value = value.substring(guiPrefix.length());
        }
        // Only the last path segment is kept, so "a/b/My Shop" yields "My_Shop.json".
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        if (value.isBlank()) {
            value = "default_shop_gui.json";
        }
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value + ".json";
        }
        // The older name shop_gui_default.json, in any case, maps to default_shop_gui.json.
        if ("shop_gui_default.json".equalsIgnoreCase(value)) {
            return "default_shop_gui.json";
        }
        return value;
    }

    private static String sanitizeCurrencyId(String input) {
        String value = input == null ? "" : input.trim();
        return value.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    private static String normalizeCurrencyMode(String input) {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            // Matching is on the trimmed lower-case value; anything unrecognized, including blank
            // or null, becomes "item".
            case "currency", "currency_system", "numismatics", "cobbledollars" -> value;
            default -> "item";
        };
    }

    private void markRootCurrencyExplicit() {
        preserveLegacyRootCurrency = false;
        legacyRootCurrencyId = "";
    }

    private static String normalizeShopGuiSource(String input) {
        String value = input == null ? "" : input.trim();
        return "custom".equalsIgnoreCase(value) ? "custom" : "default";
    }

    private String currencyModeLabel() {
        if ("currency_system".equals(currencyMode) || "numismatics".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode." + currencyMode, currencyMode);
        }
        if ("currency".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode.currency", "DRM Currency");
        }
        if ("cobbledollars".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars");
        }
        return shopEditorText("shop_currency.mode.item", "Item");
    }

    private String shopGuiSourceLabel() {
        return "custom".equals(shopGuiSource) ? "Custom" : "Default";
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Blank or null input and unparsable text both give the fallback.
            return Integer.parseInt(value == null || value.isBlank() ? String.valueOf(fallback) : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int jsonInt(JsonObject root, String key, int fallback) {
        try {
            // A missing key, or a value getAsInt cannot read such as text or an object, gives the
            // fallback.
            return root != null && root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * If min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Edges are inclusive, so the hit area is w + 1 by h + 1 pixels.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static Item itemFromId(String id) {
        return LorvifenRegistryUtil.item(Identifier.tryParse(sanitizeResource(id)));
    }

    private static ItemStack stackFromItemId(String id) {
        Item item = itemFromId(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack stackFromItemId(String id, int count) {
        Item item = itemFromId(id);
        // Counts are clamped to 1..64, so zero or negative counts still give one item.
        return item == null ? ItemStack.EMPTY : new ItemStack(item, clamp(count, 1, 64));
    }

    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        // NBT is never applied to a null or empty stack; otherwise the given stack is changed in
        // place and returned.
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static String nbtString(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "" : LorvifenItemStackCompat.stackDataString(stack);
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String stockText(int stock) {
        // Any negative stock means unlimited.
        return stock < 0 ? LorvifenGameEditorText.translate("lorvifen.editor.shop.unlimited") : String.valueOf(stock);
    }

    /**
     * Keeps restock fields consistent: unlimited stock clears all restock state, and finite stock
     * forces maxStock >= stock and 1 <= restockAmount <= maxStock.
     */
    private static void normalizeRestockFields(ShopItem item) {
        if (item == null) {
            return;
        }
        if (item.stock < 0) {
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            return;
        }
        item.maxStock = Math.max(item.stock, item.maxStock);
        // Example: stock 5, maxStock 3, restockAmount 0 becomes maxStock 5 and restockAmount 1.
        item.restockAmount = item.maxStock <= 0 ? 0 : clamp(item.restockAmount <= 0 ? 1 : item.restockAmount, 1, item.maxStock);
        // Restock is switched off whenever there is no capacity or no positive interval, and the
        // next restock time is cleared whenever restock is off or stock is already full.
        if (item.maxStock <= 0 || item.restockAmount <= 0 || item.restockIntervalTicks <= 0) {
            item.restockEnabled = false;
            item.nextRestockGameTime = 0L;
        } else if (!item.restockEnabled || item.stock >= item.maxStock) {
            item.nextRestockGameTime = 0L;
        }
    }

    private static String compactAmount(int value) {
        // Negative values are shown as 0; the long keeps the unit thresholds in long arithmetic.
        long compactValue = Math.max(0L, value);
        if (compactValue >= 1_000_000_000L) return compactUnit(compactValue, 1_000_000_000L, "b");
        if (compactValue >= 1_000_000L) return compactUnit(compactValue, 1_000_000L, "m");
        if (compactValue >= 1_000L) return compactUnit(compactValue, 1_000L, "k");
        return Long.toString(compactValue);
    }
}
