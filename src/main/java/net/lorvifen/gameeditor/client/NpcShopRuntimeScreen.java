/*
 * Runs the player's shop screen. Construction copies the ShopDocument and compiles a layout. init
 * places the trade, quantity, tab, pager and search widgets on layout elements found by shop role.
 * render walks the open side's elements to draw the list, description, transaction, currency,
 * inventory and page, timing each frame with ShopPerformanceRecorder. Mouse handlers reuse
 * listRect, inventoryRect and rowHeight from the last render, so clicks follow what was drawn.
 * Server updates replace the document through applyRuntimeUpdate, tick asks for a refresh when a
 * restock is due, and onClose and removed restore the HUD setting.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemDefinition;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.LayoutPresetFactory;
import net.lorvifen.gameeditor.layout.LayoutRenderContext;
import net.lorvifen.gameeditor.layout.LayoutRuntimePreviewRenderer;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect;
import net.lorvifen.gameeditor.layout.ScreenLayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The buy/sell screen a player sees at a shop NPC. It lays the shop out with the npc_shop GUI JSON
 * the server sent (the built-in shop preset when there is none), lists the offers with price and
 * stock, and sends buy, sell, restock refresh and close requests; changed stock comes back
 * through applyRuntimeUpdate. Opened from the shop editor it is a preview: nothing is sent and
 * closing returns to the editor. The vanilla HUD is hidden while it is open.
 */
final class NpcShopRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * Both init and render turn elements into screen rects through this renderer, so widgets sit
     * exactly on the content drawn for them.
     */
    private static final LayoutRuntimeRenderer LAYOUT_RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Pitch of inventory cells. Each cell is drawn 17 px square, which leaves a 1 px gap.
     */
    private static final int SLOT = 18;
    /**
     * Element types of the shop GUI and the role each one plays when the element names no
     * shopRole of its own.
     */
    private static final Map<String, String> ROLE_BY_TYPE = Map.of(
            "shop_buy_tab_button", "buy_tab_button", "shop_sell_tab_button", "sell_tab_button",
            "shop_search_bar", "search_bar", "item_slot", "item_slots",
            "shop_item_description", "item_description", "shop_transaction_viewer", "transaction_viewer",
            "shop_page_selector", "page_selector", "shop_action_button", "action_button");

    /**
     * NPC id sent with every buy, sell, refresh and close request, and checked by
     * matchesRuntimeShop.
     */
    private final int entityId;
    /**
     * Already normalized, so a blank or null shop id is stored as "bound" and compared that way.
     */
    private final String shopTarget;
    private final boolean preview;
    /**
     * Used only by a preview, whose close returns to this screen.
     */
    private final Screen returnTo;
    /**
     * Handles the description's own scrolling and dragging. Mouse events offer it the first
     * chance.
     */
    private final ShopDescriptionViewport description = new ShopDescriptionViewport();
    private final ShopPerformanceRecorder performance = new ShopPerformanceRecorder();
    /**
     * Replaced by each server update and never shared with the caller, since both the constructor
     * and the update take copy().
     */
    private ShopDocument shop;
    /**
     * Trimmed GUI JSON, "" when none. canApplyRuntimeUpdate compares against it.
     */
    private String layoutJson;
    private CompiledLayout layout;
    /**
     * Restock deadlines are server times. The client counts ticks since the last document to
     * know when one is due.
     */
    private long serverGameTime;
    /**
     * Reset to 0 by each update and added to serverGameTime by now().
     */
    private int ticksSinceUpdate;
    /**
     * Starting at -20 lets the first due restock be asked for on the first tick: at tick 1, 1 -
     * (-20) = 21, which meets the 20-tick gap.
     */
    private int lastRefreshTick = -20;
    /**
     * Starts on the sell side only when buying is disabled.
     */
    private boolean sellMode;
    /**
     * Index into items() or, in sell mode, sellItems(); -1 when nothing is chosen. quantity counts
     * purchases, or sale units of the offer's count.
     */
    private int selected = -1;
    private int quantity = 1;
    /**
     * Position in visibleOffers() of the first drawn row, not an offer index.
     */
    private int listScroll;
    /**
     * Recomputed by renderList each frame. mouseClicked and visibleRows use the last value.
     */
    private int rowHeight = 22;
    /**
     * Highlighted in the inventory grid. sellSlot prefers it when it holds the selected offer's
     * item.
     */
    private int inventorySlot = -1;
    /**
     * Slot pressed with the left button, -1 otherwise. mouseReleased clears it whether or not a
     * move happens.
     */
    private int dragSlot = -1;
    private String query = "";
    private String status = "";
    /**
     * Set by render only for elements drawn that frame. An empty rect makes inside() fail, so
     * clicks there do nothing.
     */
    private RuntimeRect listRect = RuntimeRect.empty();
    private RuntimeRect inventoryRect = RuntimeRect.empty();
    /**
     * Null means this screen has not hidden the HUD. Otherwise it holds the hideGui value to
     * restore.
     */
    private Boolean previousHideGui;
    /**
     * Guards the close request, so it is sent at most once.
     */
    private boolean closeSent;

    NpcShopRuntimeScreen(int entityId, ShopDocument shop, String shopId, String hudLayoutJson, long serverGameTime) {
        this(entityId, shop, shopId, hudLayoutJson, serverGameTime, false, null);
    }

    /**
     * The editor's preview. Its layout is the shop's GUI file read from the local editor folder.
     */
    NpcShopRuntimeScreen(int entityId, ShopDocument shop, String shopId, boolean preview, Screen returnTo) {
        // Only a preview reads the local GUI file. Otherwise the layout JSON is "" and the
        // built-in shop layout is used, and the game time starts at 0.
        this(entityId, shop, shopId, preview ? localGuiJson(shop) : "", 0L, preview, returnTo);
    }

    private NpcShopRuntimeScreen(int entityId, ShopDocument shop, String shopId, String hudLayoutJson, long serverGameTime, boolean preview, Screen returnTo) {
        super(LorvifenGameEditorText.literal(title(shop)));
        this.entityId = entityId;
        this.shopTarget = normalizeTarget(shopId);
        this.preview = preview;
        this.returnTo = returnTo;
        // A null shop becomes ShopDocument.defaults(), so later code never checks shop for null.
        this.shop = (shop == null ? ShopDocument.defaults() : shop).copy();
        this.layoutJson = clean(hudLayoutJson);
        this.layout = compile(layoutJson);
        // Negative server times are treated as 0.
        this.serverGameTime = Math.max(0L, serverGameTime);
        this.sellMode = !this.shop.buyEnabled();
    }

    /** Updates for another NPC or shop target, or for a preview, are not this screen's. */
    boolean matchesRuntimeShop(int npcId, String shopId) {
        // Shop ids are normalized on both sides, so null, blank and "bound" all name the same
        // target.
        return !preview && entityId == npcId && shopTarget.equals(normalizeTarget(shopId));
    }

    /** Only the same GUI JSON can be applied in place; another layout needs a new screen. */
    boolean canApplyRuntimeUpdate(String hudLayoutJson) {
        // Both sides are trimmed and null counts as "", so whitespace-only differences keep the
        // current layout.
        return layoutJson.equals(clean(hudLayoutJson));
    }

    void applyRuntimeUpdate(ShopDocument document, String hudLayoutJson, long serverGameTime) {
        // Here a different GUI JSON is compiled in place before the document is taken.
        if (!canApplyRuntimeUpdate(hudLayoutJson)) {
            layoutJson = clean(hudLayoutJson);
            layout = compile(layoutJson);
        }
        applyRuntimeUpdate(document, serverGameTime);
    }

    /**
     * Takes the server's current document: stock and restock times change, the selection and
     * quantity are kept where they still fit.
     */
    void applyRuntimeUpdate(ShopDocument document, long serverGameTime) {
        // A null document leaves everything unchanged, including the game time and the tick
        // counter.
        if (document == null) {
            return;
        }
        shop = document.copy();
        this.serverGameTime = Math.max(0L, serverGameTime);
        ticksSinceUpdate = 0;
        // Reset so that a restock still due in the new document can be asked for at once.
        lastRefreshTick = -20;
        // When the open side has been disabled, the screen flips to the other side and drops the
        // selection. It flips even when that side is disabled too.
        if (sellMode ? !shop.sellEnabled() : !shop.buyEnabled()) {
            sellMode = !sellMode;
            selected = -1;
        }
        // A selection past the end of the new offer list is dropped. A selection still in range
        // keeps its index.
        if (selected >= offers().size()) {
            selected = -1;
        }
        // Example: stock falls from 10 to 3 while quantity is 5, so quantity becomes 3.
        quantity = clamp(quantity, 1, maxQuantity());
        status = shopText("updated", "Shop updated.");
        // minecraft is null before the screen has been shown, and then init will build the widgets
        // anyway.
        if (minecraft != null) {
            rebuildWidgets();
        }
    }

    void releaseVanillaHud() {
        if (previousHideGui == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.options.hideGui = previousHideGui;
        }
        previousHideGui = null;
    }

    /**
     * Runs again on resize and after every mode change or update. hideVanillaHud records the
     * original HUD setting only once.
     */
    @Override
    protected void init() {
        // Called on every init, but hideVanillaHud saves the HUD setting only while nothing is
        // saved.
        hideVanillaHud();
        // Mouse position is irrelevant here; the context only supplies rects for the widgets.
        LayoutRenderContext context = renderContext(0, 0);
        // The action button is added before the tabs, so a click on the label "Buy" or "Sell"
        // reaches it first.
        CompiledLayoutElement action = find("action_button");
        if (action != null) {
            RuntimeRect rect = rect(action, context);
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal(sellMode ? shopText("sell", "Sell") : shopText("buy", "Buy")), button -> trade())
                    .bounds(rect.x(), rect.y(), rect.width(), rect.height()).build());
        }
        // The quantity buttons go on a quantity_selector element. Without one they go on the
        // transaction viewer.
        CompiledLayoutElement quantityElement = find("quantity_selector");
        if (quantityElement == null) {
            quantityElement = find("transaction_viewer");
        }
        if (quantityElement != null) {
            RuntimeRect rect = rect(quantityElement, context);
            // The "-" and "+" buttons sit 18 px above the element's bottom edge, 48 and 24 px in
            // from its right edge.
            int y = rect.y() + rect.height() - 18;
            // The maximum is read at click time, so it follows the current selection and stock.
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("-"), button -> quantity = clamp(quantity - 1, 1, maxQuantity()))
                    .bounds(rect.x() + rect.width() - 48, y, 20, 16).build());
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("+"), button -> quantity = clamp(quantity + 1, 1, maxQuantity()))
                    .bounds(rect.x() + rect.width() - 24, y, 20, 16).build());
        }
        // Tabs exist only when the shop trades both ways. A one-way shop never offers switchMode.
        if (ShopDocument.TRADE_BUY_SELL.equals(shop.tradeMode())) {
            addTab(find("buy_tab_button"), context, false);
            addTab(find("sell_tab_button"), context, true);
        }
        CompiledLayoutElement pager = find("page_selector");
        // The pager appears only in page list mode, and each arrow moves by a page of visibleRows.
        if (pager != null && ShopDocument.ITEM_LIST_PAGE.equals(shop.itemListMode())) {
            RuntimeRect rect = rect(pager, context);
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("<"), button -> listScroll = Math.max(0, listScroll - visibleRows()))
                    .bounds(rect.x(), rect.y(), 20, rect.height()).build());
            // ">" advances only when another page exists. Example: with 10 offers, 4 rows and
            // scroll 8, 8 + 4 = 12 is not below 10, so nothing happens.
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal(">"), button -> { if (listScroll + visibleRows() < visibleOffers().size()) listScroll += visibleRows(); })
                    .bounds(rect.x() + rect.width() - 20, rect.y(), 20, rect.height()).build());
        }
        CompiledLayoutElement search = find("search_bar");
        // The search bar is added only when the shop enables it. Without it, query stays as it was
        // and filters nothing new.
        if (search != null && shop.itemSearchBarEnabled()) {
            RuntimeRect rect = rect(search, context);
            // The element's text, translated when marked or when it looks like a key, serves as
            // both the box's message and its hint.
            EditBox box = new EditBox(font, rect.x(), rect.y(), rect.width(), rect.height(), LorvifenGameEditorText.literal(sourceText(search.source(), "text")));
            box.setHint(LorvifenGameEditorText.literal(sourceText(search.source(), "text")));
            box.setValue(query);
            // Set after the value, so restoring the query on a rebuild keeps the scroll.
            box.setResponder(value -> {
                // Each change of search text returns the list to its first row.
                query = value == null ? "" : value;
                listScroll = 0;
            });
            addRenderableWidget(box);
        }
    }

    private void addTab(CompiledLayoutElement element, LayoutRenderContext context, boolean sell) {
        // A layout without this tab simply gets no button.
        if (element == null) {
            return;
        }
        RuntimeRect rect = rect(element, context);
        Button tab = Button.builder(LorvifenGameEditorText.literal(sell ? shopText("sell", "Sell") : shopText("buy", "Buy")), button -> switchMode(sell))
                .bounds(rect.x(), rect.y(), rect.width(), rect.height()).build();
        // The open side's tab is shown pressed.
        tab.active = sellMode != sell;
        // Inactive means the tab is not clickable, so the open side cannot be switched to itself.
        addRenderableWidget(tab);
    }

    private void switchMode(boolean sell) {
        // A side switch clears the selection, quantity, scroll and status, because indexes refer
        // to a different offer list.
        sellMode = sell;
        selected = -1;
        quantity = 1;
        listScroll = 0;
        status = "";
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // At 20 client ticks per second this keeps now() near the server's game time between
        // updates.
        ticksSinceUpdate++;
        // A due restock is asked for at most once a second until the server's update arrives.
        if (!preview && restockDue() && ticksSinceUpdate - lastRefreshTick >= 20) {
            // lastRefreshTick records the send, so the next request waits at least 20 ticks.
            lastRefreshTick = ticksSinceUpdate;
            LorvifenGameEditorNetwork.refreshShopRuntime(entityId, shopTarget);
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The returned timestamp is passed through each mark call, which returns the start of the
        // next stage.
        long stage = performance.beginFrame(sellMode ? "sell" : "buy");
        // Unless the layout says no backdrop, the whole screen is filled before the stage is
        // drawn.
        if (!layout.screenBackdropColorNone()) {
            graphics.fill(0, 0, width, height, layout.screenBackdropColor());
        }
        LayoutRenderContext context = renderContext(mouseX, mouseY);
        // Skin metrics scale with the stage. Example: a 400 wide layout drawn 300 wide gives 0.75.
        UiRenderProfile profile = layout.renderProfile().atScale(context.stageWidth() / (double) layout.stageWidth());
        // Hit rects are set again only by the elements drawn this frame.
        listRect = inventoryRect = RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            // Elements of the other side draw nothing and set no hit rects.
            if (!inSection(element)) {
                continue;
            }
            RuntimeRect rect = rect(element, context);
            String role = role(element);
            // Buttons and the search bar are real widgets that draw themselves, so they get no
            // surface fill or outline here.
            boolean widget = role.endsWith("_button") || "search_bar".equals(role);
            if (!element.fillNone() && !widget) {
                DrmUiSkinRenderer.drawSurfaceBackground(graphics, profile, rect.x(), rect.y(), rect.width(), rect.height(), element.fillColor());
            }
            // The role picks the content painter and the timing stage. Unknown roles get only fill
            // and border and count as BACKDROP.
            ShopPerformanceRecorder.Stage drawn = switch (role) {
                case "item_slots" -> { renderList(graphics, element, rect, mouseX, mouseY); yield ShopPerformanceRecorder.Stage.ITEM_ROWS; }
                case "item_description" -> { renderDescription(graphics, element, rect, profile, mouseX, mouseY); yield ShopPerformanceRecorder.Stage.NAV_DESCRIPTION; }
                case "transaction_viewer" -> { renderTransaction(graphics, element, rect); yield ShopPerformanceRecorder.Stage.TRANSACTION; }
                case "currency_display" -> { renderCurrency(graphics, element, rect); yield ShopPerformanceRecorder.Stage.HEADER_SEARCH; }
                case "player_inventory" -> { renderInventory(graphics, rect); yield ShopPerformanceRecorder.Stage.INVENTORY; }
                case "page_selector" -> { renderPage(graphics, element, rect); yield ShopPerformanceRecorder.Stage.NAV_DESCRIPTION; }
                default -> ShopPerformanceRecorder.Stage.BACKDROP;
            };
            if (!element.borderNone() && !widget) {
                graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), element.borderColor());
            }
            stage = performance.mark(drawn, stage);
        }
        graphics.centeredText(font, getTitle(), context.stageX() + context.stageWidth() / 2, context.stageY() + 6, 0xFFFFFFFF);
        // Widgets are drawn after the layout, so buttons and the search box sit on top of their
        // elements.
        super.render(graphics, mouseX, mouseY, partialTick);
        performance.mark(ShopPerformanceRecorder.Stage.WIDGETS_TOOLTIP, stage);
        // endFrame receives both offer counts and whether a server GUI is in use.
        performance.endFrame(shop.items().size(), shop.sellItems().size(), !layoutJson.isBlank(), false);
    }

    private void renderList(GuiGraphicsExtractor graphics, CompiledLayoutElement element, RuntimeRect rect, int mouseX, int mouseY) {
        // Recorded for click and scroll hit tests.
        listRect = rect;
        JsonObject source = element.source();
        // Scale is the drawn height over the layout height, so stage shrinking also shrinks rows.
        double scale = rect.height() / (double) element.height();
        // Example: choiceHeight 44 at scale 0.75 gives 33 px. The result is held between 22 and
        // 96.
        rowHeight = clamp((int) Math.round(integer(source, "choiceHeight", 44) * scale), 22, 96);
        List<Integer> rows = visibleOffers();
        // Scroll may not pass the last matching offer. When a search narrows the list, scroll is
        // pulled back so something stays visible.
        listScroll = clamp(listScroll, 0, Math.max(0, rows.size() - 1));
        String timerType = string(source, "stockTimerType", "clock_radial");
        // Timers are at least 8 px and never shrink below their layout size, since scale under 1
        // is raised to 1.
        int timerSize = Math.max(8, (int) Math.round(integer(source, "stockTimerSize", 12) * Math.max(1.0, scale)));
        int runningColor = parseColor(string(source, "stockTimerFillColor", "#FF5050"), 0xFFFF5050);
        int readyColor = parseColor(string(source, "stockTimerReadyColor", "#AEB7C5"), 0xFFAEB7C5);
        // Rows are clipped to the list. The finally block turns clipping off even if drawing
        // throws.
        graphics.enableScissor(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height());
        try {
            if (rows.isEmpty()) {
                graphics.text(font, shopText("empty", "Nothing to trade."), rect.x() + 8, rect.y() + 6, 0xFFAEB7C5);
            }
            // Rows are drawn until offers run out or a row would start past the bottom. A partly
            // visible last row is drawn and clipped.
            for (int row = 0; listScroll + row < rows.size() && row * rowHeight < rect.height(); row++) {
                // index is the offer's index in the full list, which selected also uses.
                int index = rows.get(listScroll + row);
                JsonObject offer = offer(index);
                int y = rect.y() + row * rowHeight;
                boolean hovered = inside(mouseX, mouseY, rect.x(), y, rect.width(), rowHeight);
                if (index == selected || hovered) {
                    graphics.fill(rect.x() + 2, y + 1, rect.x() + rect.width() - 2, y + rowHeight - 1, index == selected ? 0xFF345A78 : 0xFF2B3B50);
                }
                // The icon shows the offer's per-trade count and is centred in the row.
                graphics.item(ShopItemFactory.stackFromData(offer, count(offer)), rect.x() + 5, y + (rowHeight - 16) / 2);
                int textX = rect.x() + 26;
                String price = priceLabel(offer);
                // The price is right aligned 10 px from the edge, and name text must end 6 px
                // before it.
                int priceX = rect.x() + rect.width() - 10 - font.width(price);
                int textRight = priceX - 6;
                // Sell offers carry no stock, so they get no restock timer.
                JsonObject restock = sellMode ? null : ShopDocument.object(offer, "restock");
                // nextGameTime of 0 or less means no restock is scheduled, so no timer is drawn.
                long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
                if (next > 0L && ShopDocument.boolValue(restock, "enabled", false) && !ShopTimerVisualRenderer.hidden(timerType)) {
                    // Placement gives the timer's x and a narrower right edge for the name, so
                    // name and timer do not overlap.
                    ShopTimerVisualRenderer.TimerPlacement place = ShopTimerVisualRenderer.place(textX, priceX, textRight - textX, priceX,
                            ShopTimerVisualRenderer.width(timerType, timerSize), integer(source, "stockTimerGapX", 3));
                    drawTimer(graphics, timerType, place, y, timerSize, next, ShopDocument.intValue(restock, "intervalTicks", 1), hovered, runningColor, readyColor);
                    textRight = place.textRight();
                }
                // Name and detail lines are centred as a pair around the row's middle.
                int lineY = y + rowHeight / 2 - 9;
                graphics.text(font, font.plainSubstrByWidth(name(offer), Math.max(1, textRight - textX)), textX, lineY, element.textColor());
                graphics.text(font, detail(offer), textX, lineY + 10, 0xFFAEB7C5);
                graphics.text(font, price, priceX, y + (rowHeight - 8) / 2, 0xFFA7FF70);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * A simple timer is a framed countdown. The others are a clock face whose fan fills toward
     * the restock, with the countdown beside it.
     */
    private void drawTimer(GuiGraphicsExtractor graphics, String type, ShopTimerVisualRenderer.TimerPlacement place, int rowY, int size,
                           long next, int interval, boolean hovered, int runningColor, int readyColor) {
        // remaining is held at 0 or above, so a due restock shows the ready state and "0:00" until
        // the update arrives.
        long remaining = Math.max(0L, next - now());
        boolean running = remaining > 0L;
        String countdown = countdown(remaining);
        if (ShopTimerVisualRenderer.simple(type)) {
            int y = rowY + (rowHeight - 12) / 2;
            ShopTimerVisualRenderer.drawSimpleFrame(graphics, place.x(), y, place.width(), 12, running, hovered, runningColor, readyColor);
            graphics.text(font, countdown, place.x() + 3, y + 2, 0xFFFFFFFF);
            return;
        }
        int y = rowY + (rowHeight - size) / 2;
        // Example: interval 200 and remaining 50 give progress 0.75. An interval of 0 or less is
        // treated as 1.
        double progress = 1.0 - remaining / (double) Math.max(1, interval);
        ShopTimerVisualRenderer.drawFallbackClockBase(graphics, place.x(), y, size, running, hovered, runningColor, readyColor);
        // The fan colour is made opaque whatever alpha was configured.
        ShopTimerVisualRenderer.drawRadialColoredFan(graphics, place.x(), y, size, progress, 0xFF000000 | runningColor);
        ShopTimerVisualRenderer.drawFallbackClockHands(graphics, place.x(), y, size, running, runningColor, readyColor);
        graphics.text(font, countdown, place.x() + size + 3, y + (size - 8) / 2, readyColor);
    }

    private void renderDescription(GuiGraphicsExtractor graphics, CompiledLayoutElement element, RuntimeRect rect, UiRenderProfile profile, int mouseX, int mouseY) {
        // With descriptions disabled, only the element's fill and border appear.
        if (!shop.itemDescriptionEnabled()) {
            return;
        }
        JsonObject offer = selectedOffer();
        // With no selection, the element's own text is shown in place of an item description.
        String body = offer == null ? sourceText(element.source(), "text")
                : LorvifenGameEditorText.translateIfKey(ShopDocument.string(offer, "description", ""), ShopDocument.boolValue(offer, "descriptionTranslationKey", false));
        // The key combines side and index, for example "buy:3", so the viewport can tell which
        // offer it is showing.
        description.draw(graphics, font, (sellMode ? "sell:" : "buy:") + selected, offer, offer == null ? "" : name(offer), body,
                rect.x(), rect.y(), rect.width(), rect.height(), 0xFFFFFFFF, element.textColor(), profile, mouseX, mouseY);
    }

    private void renderTransaction(GuiGraphicsExtractor graphics, CompiledLayoutElement element, RuntimeRect rect) {
        JsonObject offer = selectedOffer();
        int x = rect.x() + 6;
        int y = rect.y() + 5;
        if (offer == null) {
            graphics.text(font, shopText("select", "Select an item."), x, y, element.textColor());
        } else {
            // Example: a count of 4 per trade and quantity 3 show x12. The total uses long
            // arithmetic so a large price times quantity does not wrap.
            int count = count(offer) * quantity;
            long total = (long) ShopDocument.intValue(offer, "price", 0) * quantity;
            graphics.text(font, (sellMode ? shopText("sell", "Sell") : shopText("buy", "Buy")) + ": " + itemName(offer) + " x" + count, x, y, element.textColor());
            // Barter offers show "Barter" in place of a total.
            String totalText = ShopBarterCosts.enabled(offer) ? shopText("barter", "Barter") : total + " " + currency(spec(offer)).name();
            graphics.text(font, shopText("count", "Count") + ": " + quantity + "   " + shopText("total", "Total") + ": " + totalText, x, y + 11, 0xFFAEB7C5);
        }
        if (!status.isBlank()) {
            // The status is cut to the element's width less 60 px at the right.
            graphics.text(font, font.plainSubstrByWidth(status, Math.max(1, rect.width() - 60)), x, rect.y() + rect.height() - 14, 0xFFA7FF70);
        }
    }

    private void renderCurrency(GuiGraphicsExtractor graphics, CompiledLayoutElement element, RuntimeRect rect) {
        // The header always shows the shop's own currency, whatever an item overrides.
        ShopCurrencySpec spec = ShopCurrencySpec.parseRoot(shop.root());
        Currency currency = currency(spec);
        int y = rect.y() + (rect.height() - 16) / 2;
        if (spec.kind() == ShopCurrencySpec.Kind.ITEM) {
            graphics.item(ShopItemFactory.currencyStack(spec.itemId(), spec.itemNbt()), rect.x() + 4, y);
        }
        // An amount below 0 means unknown, and only the name is shown.
        String amount = currency.owned() < 0L ? "" : ": " + currency.owned();
        graphics.text(font, currency.name() + amount, rect.x() + 24, y + 4, element.textColor());
    }

    private void renderPage(GuiGraphicsExtractor graphics, CompiledLayoutElement element, RuntimeRect rect) {
        if (!ShopDocument.ITEM_LIST_PAGE.equals(shop.itemListMode())) {
            return;
        }
        int rows = visibleRows();
        // Page count is rounded up: 10 offers at 4 rows give 3 pages, and scroll 8 shows page 3.
        int pages = Math.max(1, (visibleOffers().size() + rows - 1) / rows);
        graphics.centeredText(font, (listScroll / rows + 1) + " / " + pages, rect.x() + rect.width() / 2, rect.y() + (rect.height() - 8) / 2, element.textColor());
    }

    /** Main inventory rows on top and the hotbar below, as the player knows them. */
    private void renderInventory(GuiGraphicsExtractor graphics, RuntimeRect rect) {
        // Recorded for slotAt, which finds nothing until an inventory element has been drawn.
        inventoryRect = rect;
        List<ItemStack> items = inventoryItems();
        for (int slot = 0; slot < items.size(); slot++) {
            int x = slotX(slot);
            int y = slotY(slot);
            graphics.fill(x, y, x + SLOT - 1, y + SLOT - 1, slot == inventorySlot ? 0xFF345A78 : 0x80202A36);
            graphics.item(items.get(slot), x + 1, y + 1);
            graphics.itemDecorations(font, items.get(slot), x + 1, y + 1);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The description viewport, then the widgets, get the click before the list and inventory.
        if (description.click(mouseX, mouseY) || super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height())) {
            // Example: list top 100, rowHeight 22 and mouseY 150 hit row listScroll + 2. A click
            // below the last offer is still consumed.
            int row = listScroll + (int) ((mouseY - listRect.y()) / rowHeight);
            List<Integer> rows = visibleOffers();
            if (row < rows.size()) {
                select(rows.get(row));
            }
            return true;
        }
        int slot = slotAt(mouseX, mouseY);
        if (button == 0 && slot >= 0) {
            // The pressed slot becomes the highlighted slot and the start of a possible drag.
            inventorySlot = slot;
            dragSlot = slot;
            // In sell mode a slot picks the sell offer for that item.
            List<JsonObject> offers = offerObjects();
            // In sell mode the first sell offer whose item matches the slot is selected. In buy
            // mode the click only marks the slot.
            for (int i = 0; sellMode && i < offers.size(); i++) {
                if (matches(offers.get(i), inventoryItems().get(slot))) {
                    select(i);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return description.drag(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** Dropping a dragged slot on another one moves the stack there. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        int from = dragSlot;
        dragSlot = -1;
        int to = slotAt(mouseX, mouseY);
        // Only a drop on a different slot counts as a move. A release on the same slot or outside
        // the grid falls through.
        if (from >= 0 && to >= 0 && to != from) {
            if (!preview) {
                // A preview sends nothing, so only the highlight moves.
                LorvifenGameEditorNetwork.moveInventorySlot(from, to);
            }
            inventorySlot = to;
            return true;
        }
        // Ending a description drag comes before the widgets' own release handling.
        return description.release() || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The description viewport gets the wheel first when the mouse is over it.
        if (description.scroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        // Outside the list, or with no vertical scroll, the wheel goes to the widgets.
        if (!inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height()) || scrollY == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        int step = ShopDocument.ITEM_LIST_PAGE.equals(shop.itemListMode()) ? visibleRows() : 1;
        // Wheel down (negative scrollY) advances. Page mode moves a page of visibleRows per notch,
        // list mode one row.
        listScroll = clamp(listScroll + (scrollY < 0.0 ? step : -step), 0, Math.max(0, visibleOffers().size() - 1));
        return true;
    }

    private void select(int index) {
        // Picking a different offer resets quantity. Clicking the same one keeps it.
        if (index != selected) {
            quantity = 1;
        }
        selected = index;
        status = "";
    }

    /**
     * A buy sends the offer index and the number of purchases. A sale sends the sell offer, the
     * inventory slot holding the item and the number of items, units times the offer's count.
     */
    private void trade() {
        JsonObject offer = selectedOffer();
        if (offer == null) {
            status = shopText("select", "Select an item.");
            return;
        }
        if (preview) {
            status = shopText("preview", "Preview: no trade is sent.");
            return;
        }
        if (sellMode) {
            // sellSlot gives -1 when no held stack matches.
            int slot = sellSlot(offer);
            if (slot < 0) {
                status = shopText("none_owned", "You have none of this item.");
                return;
            }
            // The amount is items, not units: 3 units of a count 4 offer send 12.
            LorvifenGameEditorNetwork.sellShopItem(entityId, selected, slot, quantity * count(offer), shopTarget);
        } else {
            // A purchase sends the number of purchases. The count per purchase is left to the
            // offer.
            LorvifenGameEditorNetwork.buyShopItem(entityId, selected, quantity, shopTarget);
        }
        // This status only acknowledges the send. The result comes back as a document update.
        status = shopText("sent", "Request sent.");
    }

    /**
     * onClose and removed can both run; the HUD is restored once and the close is sent once. A
     * preview goes back to the editor instead.
     */
    @Override
    public void onClose() {
        releaseVanillaHud();
        // Timing is finished here and again in removed, for whichever close path runs.
        performance.finish(shop.items().size(), shop.sellItems().size(), !layoutJson.isBlank(), false);
        if (preview) {
            // A preview returns to the editor and skips the close request and super.onClose.
            Minecraft.getInstance().gui.setScreen(returnTo);
            return;
        }
        if (!closeSent) {
            closeSent = true;
            LorvifenGameEditorNetwork.closeShopRuntime(entityId, shopTarget);
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // removed also restores the HUD, covering screen changes that do not go through onClose.
        releaseVanillaHud();
        performance.finish(shop.items().size(), shop.sellItems().size(), !layoutJson.isBlank(), false);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the shop is open.
        return false;
    }

    private void hideVanillaHud() {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the first call records the setting, so a rebuild does not save the already hidden
        // value.
        if (previousHideGui != null || minecraft == null) {
            return;
        }
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
    }

    private boolean restockDue() {
        // Only buy offers are checked, since sell offers carry no stock.
        for (JsonObject offer : jsonObjects(shop.items())) {
            JsonObject restock = ShopDocument.object(offer, "restock");
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            // Due means enabled, scheduled, and the estimated server time has reached the
            // deadline.
            if (ShopDocument.boolValue(restock, "enabled", false) && next > 0L && now() >= next) {
                return true;
            }
        }
        return false;
    }

    private long now() {
        return serverGameTime + ticksSinceUpdate;
    }

    private JsonArray offers() {
        return sellMode ? shop.sellItems() : shop.items();
    }

    private List<JsonObject> offerObjects() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : offers()) {
            // Entries that are not objects become empty objects, so list positions stay equal to
            // array indexes.
            result.add(element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject());
        }
        return result;
    }

    private JsonObject offer(int index) {
        JsonArray offers = offers();
        // Null for a negative index, an index past the end, or an entry that is not an object.
        return index >= 0 && index < offers.size() && offers.get(index).isJsonObject() ? offers.get(index).getAsJsonObject() : null;
    }

    private JsonObject selectedOffer() {
        return offer(selected);
    }

    /** Offer indexes whose name holds the search text. */
    private List<Integer> visibleOffers() {
        // Matching ignores case and compares against name(), so a search for "x4" also finds count
        // suffixes.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Integer> result = new ArrayList<>();
        List<JsonObject> offers = offerObjects();
        for (int i = 0; i < offers.size(); i++) {
            // A blank search lets every offer through.
            if (needle.isEmpty() || name(offers.get(i)).toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(i);
            }
        }
        return result;
    }

    private int visibleRows() {
        // Before the list has been drawn, listRect is empty and this gives 1.
        return Math.max(1, listRect.height() / Math.max(1, rowHeight));
    }

    /** Purchases are capped by limited stock; sale units by the items the player holds. */
    private int maxQuantity() {
        JsonObject offer = selectedOffer();
        if (offer == null) {
            return 1;
        }
        if (sellMode) {
            // Example: 10 held with a count of 4 allow 2 units. Holding fewer than one unit still
            // allows 1, which trade then sends.
            return Math.max(1, owned(offer) / count(offer));
        }
        int stock = ShopDocument.intValue(offer, "stock", -1);
        // A stock of 0 or more caps purchases, with at least 1. A negative stock means unlimited,
        // capped at 99.
        return stock >= 0 ? Math.max(1, stock) : 99;
    }

    /** The offer's own name, else the item's; with the count per trade when that is more than one. */
    private String name(JsonObject offer) {
        // Example: an offer of 16 arrows per trade is named "<name> x16".
        return count(offer) > 1 ? itemName(offer) + " x" + count(offer) : itemName(offer);
    }

    private static String itemName(JsonObject offer) {
        String custom = ShopDocument.string(offer, "name", "");
        // A custom name wins. Otherwise the item's display name is used, with the item id string
        // as fallback.
        return !custom.isBlank()
                ? LorvifenGameEditorText.translateIfKey(custom, ShopDocument.boolValue(offer, "nameTranslationKey", false))
                : ShopItemFactory.displayName(ShopItemFactory.stackFromData(offer, 1), ShopDocument.string(offer, "item", "item"));
    }

    private String detail(JsonObject offer) {
        if (sellMode) {
            return shopText("owned", "Owned") + ": " + owned(offer);
        }
        int stock = ShopDocument.intValue(offer, "stock", -1);
        return shopText("stock", "Stock") + ": " + (stock < 0 ? shopText("unlimited", "unlimited") : stock);
    }

    private String priceLabel(JsonObject offer) {
        if (ShopBarterCosts.enabled(offer)) {
            return shopText("barter", "Barter");
        }
        int price = ShopDocument.intValue(offer, "price", 0);
        // A price of 0 or below is shown as free.
        return price <= 0 ? shopText("free", "Free") : price + " " + currency(spec(offer)).name();
    }

    /** Sales are always paid in the shop's own currency; purchases may override it per item. */
    private ShopCurrencySpec spec(JsonObject offer) {
        return sellMode ? ShopCurrencySpec.parseRoot(shop.root()) : ShopCurrencySpec.resolve(shop.root(), offer);
    }

    /**
     * The currency's shown name and the player's amount of it, -1 when the client cannot know it.
     * A currency id, or a legacy item standing for a defined currency, reads the synced balance;
     * an item currency counts the inventory.
     */
    private Currency currency(ShopCurrencySpec spec) {
        // A missing or invalid currency is shown as "?" with no amount.
        if (spec == null || !spec.valid()) {
            return new Currency("?", -1L);
        }
        // A currency id, or an item in legacy mode, is looked up as a defined currency. Other
        // kinds skip the lookup.
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY ? CurrencyHudOverlay.definitionForId(spec.currencyId())
                : spec.kind() == ShopCurrencySpec.Kind.ITEM && spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? CurrencyHudOverlay.definitionForItemIcon(spec.itemId(), spec.itemNbt()) : null;
        if (definition != null) {
            // Currency systems show their unit name. Other definitions show their own name, and
            // both take the balance by definition id.
            return new Currency(definition.isCurrencySystem() ? CurrencySystemDefinition.unitName(definition)
                    : LorvifenGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey()), CurrencyHudOverlay.balanceForId(definition.id()));
        }
        return switch (spec.kind()) {
            case ITEM -> {
                JsonObject item = new JsonObject();
                item.addProperty("item", spec.itemId());
                item.addProperty("nbt", spec.itemNbt());
                // An offer-like object with the currency's item and NBT lets owned() count it with
                // the same matching rule as trades.
                yield new Currency(ShopItemFactory.displayName(ShopItemFactory.currencyStack(spec.itemId(), spec.itemNbt()), spec.itemId()), owned(item));
            }
            case CURRENCY -> new Currency(spec.currencyId(), CurrencyHudOverlay.balanceForId(spec.currencyId()));
            // Kinds the client cannot count carry -1, so renderCurrency prints only the name.
            case COBBLEDOLLARS -> new Currency("CobbleDollars", -1L);
            default -> new Currency(shopText("coins", "Coins"), -1L);
        };
    }

    private int count(JsonObject offer) {
        // Held between 1 and 64, so maxQuantity never divides by 0 and a stack never exceeds 64.
        return clamp(ShopDocument.intValue(offer, "count", 1), 1, 64);
    }

    private int owned(JsonObject offer) {
        // Sums every matching stack across the 36 slots, not only the selected one.
        int total = 0;
        for (ItemStack stack : inventoryItems()) {
            if (matches(offer, stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** The chosen inventory slot when it holds the offer's item, else the first slot that does. */
    private int sellSlot(JsonObject offer) {
        List<ItemStack> items = inventoryItems();
        // The highlighted slot is used only if it is in range and still holds the item.
        if (inventorySlot >= 0 && inventorySlot < items.size() && matches(offer, items.get(inventorySlot))) {
            return inventorySlot;
        }
        for (int slot = 0; slot < items.size(); slot++) {
            if (matches(offer, items.get(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /** The server's rule: same item id, and the offer's NBT when it names one. */
    private static boolean matches(JsonObject offer, ItemStack stack) {
        // Empty stacks never match, so empty slots are never sold from.
        if (offer == null || stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = LorvifenRegistryUtil.itemId(stack.getItem());
        String nbt = ShopDocument.string(offer, "nbt", "").trim();
        // The item id must match exactly. A blank offer NBT accepts any NBT, and otherwise both
        // trimmed strings must be equal.
        return id != null && id.toString().equals(ShopDocument.string(offer, "item", ""))
                && (nbt.isBlank() || nbt.equals(ShopItemFactory.nbtString(stack).trim()));
    }

    /** The 36 main inventory slots the shop trades with. */
    private static List<ItemStack> inventoryItems() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return List.of();
        }
        List<ItemStack> items = minecraft.player.getInventory().getNonEquipmentItems();
        // The first 36 entries are taken, or fewer when the list is shorter.
        return items.subList(0, Math.min(36, items.size()));
    }

    private int slotX(int slot) {
        // Column is slot modulo 9, the same for hotbar and main rows.
        return inventoryRect.x() + 2 + slot % 9 * SLOT;
    }

    /** Slots 9..35 fill three rows; the hotbar 0..8 sits 4 px below them. */
    private int slotY(int slot) {
        // Example: slot 12 is main row 0, offset 2. Slot 3 is in the hotbar, offset 3 * 18 + 4 + 2
        // = 60.
        return inventoryRect.y() + 2 + (slot < 9 ? 3 * SLOT + 4 : (slot / 9 - 1) * SLOT);
    }

    private int slotAt(double mouseX, double mouseY) {
        // With no inventory drawn, no slot can be hit and drags never start.
        if (inventoryRect.width() <= 0) {
            return -1;
        }
        for (int slot = 0; slot < inventoryItems().size(); slot++) {
            if (inside(mouseX, mouseY, slotX(slot), slotY(slot), SLOT - 1, SLOT - 1)) {
                return slot;
            }
        }
        return -1;
    }

    /** The first element of the open side whose shop role is the given one. */
    private CompiledLayoutElement find(String role) {
        for (CompiledLayoutElement element : layout.elements()) {
            // Only the first match counts, so a second element with the same role gets no widget.
            if (inSection(element) && role.equals(role(element))) {
                return element;
            }
        }
        return null;
    }

    /** An element with a shopSection shows only on that side, buy or sell. */
    private boolean inSection(CompiledLayoutElement element) {
        String section = string(element.source(), "shopSection", "").trim();
        // Section names are compared without regard to case. Values other than buy or sell hide
        // the element on both sides.
        return section.isBlank() || section.equalsIgnoreCase(sellMode ? "sell" : "buy");
    }

    private static String role(CompiledLayoutElement element) {
        String role = string(element.source(), "shopRole", "").trim().toLowerCase(Locale.ROOT);
        // An explicit shopRole is lower-cased. Otherwise the type is mapped, or used as it is.
        return role.isBlank() ? ROLE_BY_TYPE.getOrDefault(element.type(), element.type()) : role;
    }

    private RuntimeRect rect(CompiledLayoutElement element, LayoutRenderContext context) {
        return LAYOUT_RENDERER.rectFor(layout, element, context);
    }

    /** The stage is fitted inside a 10 px margin, only ever shrunk, and centred. */
    private LayoutRenderContext renderContext(int mouseX, int mouseY) {
        // Whatever fitScale returns is held between 0.2 and 1.0, so a large screen never enlarges
        // the stage.
        double scale = Math.max(0.2, Math.min(1.0, LayoutRuntimePreviewRenderer.fitScale(width - 20, height - 20, layout.stageWidth(), layout.stageHeight(), 1.0)));
        int stageWidth = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int stageHeight = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        // The stage is centred on the screen. Every width and height is at least 1, so later
        // divisions by the stage size are safe.
        return new LayoutRenderContext((width - stageWidth) / 2, (height - stageHeight) / 2, stageWidth, stageHeight, width, height, 1.0, mouseX, mouseY);
    }

    /**
     * The server's npc_shop GUI when it has elements; otherwise the built-in shop layout.
     */
    private static CompiledLayout compile(String json) {
        try {
            // Blank JSON skips parsing and goes to the built-in layout.
            JsonElement parsed = json.isBlank() ? null : JsonParser.parseString(json);
            if (parsed != null && parsed.isJsonObject()) {
                CompiledLayout compiled = LayoutCompiler.compile(parsed.getAsJsonObject());
                // A GUI of another type, or one with no elements, is treated as missing.
                if ("npc_shop".equals(compiled.guiType()) && compiled.hasElements()) {
                    return compiled;
                }
            }
        } catch (RuntimeException ignored) {
            // A malformed GUI falls back to the built-in layout.
        }
        return LayoutCompiler.compile(LayoutPresetFactory.shop());
    }

    /** The shop's GUI file from the local editor folder, or "" when it cannot be read. */
    private static String localGuiJson(ShopDocument shop) {
        JsonObject gui = ShopDocument.object(shop == null ? null : shop.root(), "shopDefaultGui");
        // Only the shop's shopDefaultGui.guiJsonPath is read. Without it, the preview uses the
        // built-in layout.
        String path = ShopDocument.string(gui, "guiJsonPath", "").trim();
        if (path.isBlank()) {
            return "";
        }
        try {
            // The path is resolved under the editor's GUI folder in the game directory. Any
            // failure, or a path that is not a regular file, gives "".
            Path file = LorvifenSafePaths.resolveUnder(LorvifenEditorPaths.gui(Minecraft.getInstance().gameDirectory.toPath()), path, "shop GUI");
            return Files.isRegularFile(file) ? Files.readString(file) : "";
        } catch (java.io.IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static String title(ShopDocument shop) {
        JsonObject root = shop == null ? null : shop.root();
        return LorvifenGameEditorText.translateIfKey(ShopDocument.string(root, "title", "NPC Shop"), ShopDocument.boolValue(root, "titleTranslationKey", false));
    }

    private static String sourceText(JsonObject source, String key) {
        String raw = string(source, key, "");
        return LorvifenGameEditorText.translateIfKey(raw, ShopDocument.boolValue(source, key + "TranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(raw)));
    }

    private static String countdown(long ticks) {
        // Ticks are rounded up to whole seconds, so 21 ticks show "0:02".
        long seconds = (ticks + 19L) / 20L;
        // Example: 3725 s shows "1:02:05", and 125 s shows "2:05".
        return seconds >= 3600L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private static String shopText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.runtime.shop." + key, fallback);
    }

    private static String normalizeTarget(String shopId) {
        // Trimmed, so " a " and "a" name the same target.
        return shopId == null || shopId.isBlank() ? "bound" : shopId.trim();
    }

    private static String clean(String json) {
        return json == null ? "" : json.trim();
    }

    private static List<JsonObject> jsonObjects(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (element != null && element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private static String string(JsonObject object, String key, String fallback) {
        return ShopDocument.string(object, key, fallback);
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return ShopDocument.intValue(object, key, fallback);
    }

    /** Six hex digits, always opaque; anything else gives the fallback. */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        try {
            // Example: "#FFF" has 3 digits and gives the fallback. "#20A0FF" gives 0xFF20A0FF.
            return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Zero or negative sizes never hit, which is what keeps empty rects inert.
        return w > 0 && h > 0 && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * owned is -1 when the client cannot know the player's amount.
     */
    private record Currency(String name, long owned) {}
}
