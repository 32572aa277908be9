/*
 * Builds the default JSON layout documents that the editor starts from for each GUI family. preset
 * first asks GuiTypeRegistry for a default layout for the profile's gui type and uses it if it has
 * any members. Otherwise it falls back to a hand-built layout chosen by the profile's domain, or
 * to an empty stage. Each hand-built layout starts from baseRoot, which writes the gui type, id,
 * default style and a stage block, and then adds an "elements" array built by element and its
 * wrappers shopElement and hudPart. A null profile is treated as the dialogue profile throughout.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;

/** Default layouts for each GUI family. */
public final class LayoutPresetFactory {
    private LayoutPresetFactory() {
    }

    /**
     * Returns the registered default layout when it has content, and otherwise the built-in preset
     * for the profile's domain. For example, a profile whose gui type is unregistered and whose
     * domain is NPC_SHOP returns shop().
     */
    public static JsonObject preset(LayoutModeProfile profile) {
        LayoutModeProfile safeProfile = profile == null ? LayoutModeProfiles.DIALOGUE : profile;
        // An unregistered gui type maps to a new empty JsonObject, so the check below can treat
        // "not registered" and "registered with an empty layout" the same way.
        JsonObject registered = GuiTypeRegistry.get(safeProfile.guiType()).map(GuiTypeDescriptor::defaultLayout).orElseGet(JsonObject::new);
        // An empty registered layout counts as no layout and falls through to the built-in
        // presets.
        if (!registered.entrySet().isEmpty()) {
            // guiType is always overwritten so the result matches the requested profile. id and
            // elements are added only when missing, so values from the registered layout win.
            registered.addProperty("guiType", safeProfile.guiType());
            if (!registered.has("id")) registered.addProperty("id", safeProfile.defaultId());
            if (!registered.has("elements")) registered.add("elements", new JsonArray());
            return registered;
        }
        // The dialogue, shop, remnant message and currency presets build their roots from fixed
        // LayoutModeProfiles constants, not from safeProfile. Their guiType and id therefore come
        // from those constants; the CURRENCY domain, for example, uses CURRENCY_HUD.
        return switch (safeProfile.domain()) {
            case DIALOGUE -> dialogue();
            case NPC_SHOP -> shop();
            case REMNANT_MSG -> remnantMessage();
            case CURRENCY -> currencyHud();
            // Any other domain gets a blank stage sized for the profile.
            default -> empty(safeProfile);
        };
    }

    /**
     * Produces a stage with no elements. A registered descriptor supplies its default stage size.
     * Without one, HUD overlay profiles get 320×120 and all others get 800×450.
     */
    public static JsonObject empty(LayoutModeProfile profile) {
        LayoutModeProfile safeProfile = profile == null ? LayoutModeProfiles.DIALOGUE : profile;
        GuiTypeDescriptor descriptor = GuiTypeRegistry.get(safeProfile.guiType()).orElse(null);
        int defaultWidth = descriptor == null ? (safeProfile.hudOverlay() ? 320 : 800) : descriptor.defaultStageWidth();
        int defaultHeight = descriptor == null ? (safeProfile.hudOverlay() ? 120 : 450) : descriptor.defaultStageHeight();
        JsonObject root = baseRoot(safeProfile, defaultWidth, defaultHeight);
        root.add("elements", new JsonArray());
        return root;
    }

    /**
     * Lays out four elements on an 800×450 stage. The dialog box spans x 16 to 784, which leaves a
     * 16 margin on each side. The choice box ends at the same x 784 and at y 440, 10 above the
     * bottom edge.
     */
    public static JsonObject dialogue() {
        JsonObject root = baseRoot(LayoutModeProfiles.DIALOGUE, 800, 450);
        JsonArray elements = new JsonArray();
        elements.add(element("dialog_box", "dialog", 16, 280, 768, 104, "Dialogue text"));
        elements.add(element("npc_render", "entity", 16, 120, 92, 150, "NPC"));
        // The item element gets extra keys after element() builds it: the same item id under two
        // keys, plus a render scope.
        JsonObject item = element("item_render", "item", 128, 196, 56, 56, "Item");
        item.addProperty("itemId", "minecraft:lantern");
        item.addProperty("item", "minecraft:lantern");
        item.addProperty("renderScope", "dialogue");
        elements.add(item);
        JsonObject choice = element("choice_box", "choice", 432, 392, 352, 48, "Choices");
        // One row of three columns in horizontal flow places three choices side by side, with a
        // margin of 12 on every side.
        choice.addProperty("choiceFlow", "horizontal");
        choice.addProperty("choiceRows", 1);
        choice.addProperty("choiceColumns", 3);
        choice.addProperty("choiceMarginTop", 12);
        choice.addProperty("choiceMarginRight", 12);
        choice.addProperty("choiceMarginBottom", 12);
        choice.addProperty("choiceMarginLeft", 12);
        elements.add(choice);
        root.add("elements", elements);
        return root;
    }

    /**
     * Every element goes through shopElement, so each carries a shopRole and an empty shopSection.
     * The background panel is added first and has an empty role. It covers x 72 to 728 and y 58 to
     * 426. The two tab buttons sit at y 32 to 52, just above its top edge.
     */
    public static JsonObject shop() {
        JsonObject root = baseRoot(LayoutModeProfiles.NPC_SHOP, 800, 450);
        root.addProperty("layoutVersion", 13);
        // Layouts start with no shop section selected.
        root.addProperty("shopSection", "");
        JsonArray elements = new JsonArray();
        elements.add(shopElement("shop_background", "panel", 72, 58, 656, 368, "NPC Shop", ""));
        JsonObject buyTab = shopElement("buy_tab_button", "shop_buy_tab_button", 72, 32, 64, 20, "lorvifen_rpg_maker.runtime.shop.buy", "buy_tab_button");
        // textTranslationKey is set on each shop element whose text is a dotted key string: both
        // tabs and the search bar.
        buyTab.addProperty("textTranslationKey", true);
        elements.add(buyTab);
        JsonObject sellTab = shopElement("sell_tab_button", "shop_sell_tab_button", 138, 32, 64, 20, "lorvifen_rpg_maker.runtime.shop.sell", "sell_tab_button");
        sellTab.addProperty("textTranslationKey", true);
        elements.add(sellTab);
        // The currency display has empty text. Its look comes from the currency* keys: icon size
        // 16, a text gap of 8, scale 1.0, and icon, name and amount all shown.
        JsonObject currencyDisplay = shopElement("currency_display", "currency_display", 104, 92, 178, 38, "", "currency_display");
        currencyDisplay.addProperty("currencyIconSize", 16);
        currencyDisplay.addProperty("currencyIconOffsetX", 0);
        currencyDisplay.addProperty("currencyIconOffsetY", 0);
        currencyDisplay.addProperty("currencyTextGap", 8);
        currencyDisplay.addProperty("currencyNameColor", "#AEB7C5");
        currencyDisplay.addProperty("currencyAmountColor", "#A7FF70");
        currencyDisplay.addProperty("currencyTextScale", 1.0d);
        currencyDisplay.addProperty("currencyShowIcon", true);
        currencyDisplay.addProperty("currencyShowName", true);
        currencyDisplay.addProperty("currencyShowAmount", true);
        elements.add(currencyDisplay);
        JsonObject searchBar = shopElement("search_bar", "shop_search_bar", 404, 96, 180, 22, "lorvifen_rpg_maker.runtime.shop.search", "search_bar");
        searchBar.addProperty("textTranslationKey", true);
        elements.add(searchBar);
        // "item_slots" is the only role that makes shopElement add list-slot and stock-timer
        // defaults. The rows also get the regular, non-compact scrollbar.
        JsonObject rows = shopElement("shop_rows", "item_slot", 168, 128, 416, 154, "Items / stock / price", "item_slots");
        addScrollbarDefaults(rows, false);
        elements.add(rows);
        elements.add(shopElement("item_description", "shop_item_description", 168, 292, 416, 38, "Select a shop item to read its note.", "item_description"));
        // The transaction viewer gets the compact scrollbar: width 4 against the regular 6.
        JsonObject transactionViewer = shopElement("transaction_viewer", "shop_transaction_viewer", 104, 334, 336, 92, "", "transaction_viewer");
        addScrollbarDefaults(transactionViewer, true);
        elements.add(transactionViewer);
        elements.add(shopElement("page_selector", "shop_page_selector", 448, 344, 136, 28, "< 1 >", "page_selector"));
        elements.add(shopElement("action_button", "shop_action_button", 588, 344, 120, 28, "", "action_button"));
        // The NPC render spans x 608 to 700, inside the background's right edge at 728.
        elements.add(shopElement("npc_render", "entity", 608, 86, 92, 150, "NPC", "npc_render"));
        root.add("elements", elements);
        return root;
    }

    /**
     * Builds a 420×190 message layout. It adjusts the stage and the default style that baseRoot
     * created, then adds an empty vanilla button list and three elements.
     */
    public static JsonObject remnantMessage() {
        JsonObject root = baseRoot(LayoutModeProfiles.REMNANT_MSG, 420, 190);
        root.addProperty("layoutVersion", 1);
        // getAsJsonObject returns the nested object already stored in root, so the edits below
        // change the root's stage in place rather than a copy.
        JsonObject stage = root.getAsJsonObject("stage");
        stage.addProperty("runtimeScalePercent", 100);
        stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        stage.addProperty("backgroundFrameNone", true);
        // The default style's fill, fill opacity and border colour are overwritten here; the other
        // keys from defaultStyle stay as they are.
        JsonObject style = root.getAsJsonObject("defaultUiStyle");
        style.addProperty("fillColor", "#181D24");
        style.addProperty("fillOpacity", 87);
        style.addProperty("borderColor", "#8DB7FF");
        // buttonConfig is written with an empty vanillaButtons array.
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        buttonConfig.add("vanillaButtons", vanillaButtons);
        root.add("buttonConfig", buttonConfig);
        JsonArray elements = new JsonArray();
        // The panel covers the whole 420×190 stage with opacity, fill, border, glow and effect all
        // off.
        JsonObject panel = element("message_panel", "panel", 0, 0, 420, 190, "");
        panel.addProperty("opacity", 0);
        panel.addProperty("fillColor", "");
        panel.addProperty("fillOpacity", 0);
        panel.addProperty("fillNone", true);
        panel.addProperty("borderColor", "");
        panel.addProperty("borderNone", true);
        panel.addProperty("outlineGlow", 0);
        panel.addProperty("borderGlow", 0);
        panel.addProperty("effect", "none");
        panel.addProperty("effectOpacity", 0);
        elements.add(panel);
        // The text area runs from x 18 to 402, the same right edge as the close button below (338
        // + 64 = 402).
        JsonObject text = element("message_text", "dialog", 18, 48, 384, 108, "{message}");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        elements.add(text);
        // The close button sets its fill explicitly and marks fill colour and opacity as not
        // inherited, instead of relying on the default style.
        JsonObject close = element("close_button", "remnant_close_button", 338, 160, 64, 20, "lorvifen_rpg_maker.runtime.remnant_msg.close");
        close.addProperty("textTranslationKey", true);
        close.addProperty("fillColor", "#243D63");
        close.addProperty("fillOpacity", 100);
        close.addProperty("fillColorInherited", false);
        close.addProperty("fillOpacityInherited", false);
        close.addProperty("borderColor", "#8DB7FF");
        close.addProperty("borderNone", false);
        close.addProperty("outlineGlow", 0);
        elements.add(close);
        root.add("elements", elements);
        return root;
    }

    /**
     * Lays out two groups on a 960×540 stage. A currency panel at the top left holds the icon,
     * amount and delta. A status panel at y 482 to 516 holds health and level, which leaves 24
     * below it.
     */
    public static JsonObject currencyHud() {
        JsonObject root = baseRoot(LayoutModeProfiles.CURRENCY_HUD, 960, 540);
        JsonObject stage = root.getAsJsonObject("stage");
        // The stage's overlay opacity is set to 0 here, whatever value baseRoot wrote for this
        // profile.
        stage.addProperty("backgroundOverlayOpacity", 0);
        JsonArray elements = new JsonArray();
        JsonObject panel = element("currency_panel", "panel", 24, 24, 176, 44, "");
        panel.addProperty("anchor", "top_left");
        panel.addProperty("fillColor", "#1F2228");
        panel.addProperty("fillOpacity", 74);
        panel.addProperty("borderColor", "#3A3F4A");
        elements.add(panel);
        elements.add(hudPart("currency_icon", "currency_icon", 34, 37, 18, 18));
        JsonObject amount = hudPart("currency_amount", "currency_amount", 60, 36, 94, 18);
        // addProperty replaces the textSize of 6 that hudPart wrote.
        amount.addProperty("textSize", 8);
        amount.addProperty("amountColor", "#A7FF70");
        elements.add(amount);
        JsonObject delta = hudPart("currency_delta", "currency_delta", 60, 20, 72, 18);
        delta.addProperty("text", "+20");
        delta.addProperty("textSize", 7);
        delta.addProperty("amountColor", "#A7FF70");
        elements.add(delta);
        JsonObject statusPanel = element("player_status_panel", "panel", 24, 482, 184, 34, "");
        statusPanel.addProperty("anchor", "top_left");
        statusPanel.addProperty("fillColor", "#1F2228");
        statusPanel.addProperty("fillOpacity", 64);
        statusPanel.addProperty("borderColor", "#3A3F4A");
        elements.add(statusPanel);
        JsonObject health = hudPart("player_health", "player_health", 36, 490, 86, 18);
        health.addProperty("text", "HP");
        health.addProperty("textSize", 8);
        health.addProperty("amountColor", "#FF7070");
        elements.add(health);
        JsonObject level = hudPart("player_xp_level", "player_xp_level", 132, 490, 58, 18);
        level.addProperty("text", "LV");
        level.addProperty("textSize", 8);
        level.addProperty("amountColor", "#A7FF70");
        elements.add(level);
        root.add("elements", elements);
        return root;
    }

    /**
     * Writes the root keys shared by every preset. The width and height are stored twice, as the
     * stage size and as its baseResolution. Background colour and overlay are turned off through
     * their *None flags, and the image fields start empty with a disabled crop.
     */
    private static JsonObject baseRoot(LayoutModeProfile profile, int stageWidth, int stageHeight) {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", profile.guiType());
        root.addProperty("id", profile.defaultId());
        root.addProperty("designPreset", "standard");
        // The default sprite settings are applied by UiRenderProfile before the style and stage
        // are added.
        UiRenderProfile.applyDefaultSprite(root);
        root.add("defaultUiStyle", defaultStyle(profile));
        JsonObject stage = new JsonObject();
        stage.addProperty("width", stageWidth);
        stage.addProperty("height", stageHeight);
        JsonObject base = new JsonObject();
        base.addProperty("width", stageWidth);
        base.addProperty("height", stageHeight);
        stage.add("baseResolution", base);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundColorOpacity", 100);
        stage.addProperty("backgroundOverlayColor", "#111820");
        stage.addProperty("backgroundOverlayColorNone", true);
        // HUD overlay profiles get overlay opacity 0 and other profiles get 55.
        stage.addProperty("backgroundOverlayOpacity", profile.hudOverlay() ? 0 : 55);
        stage.addProperty("backgroundImage", "");
        stage.addProperty("backgroundImagePath", "");
        stage.addProperty("backgroundImageFit", "stretch");
        stage.add("backgroundImageCrop", emptyCrop());
        root.add("stage", stage);
        return root;
    }

    /**
     * HUD overlay profiles and other profiles differ only in fill and border colour. Both get fill
     * opacity 74 and outline glow 20, with fill and border turned on.
     */
    private static JsonObject defaultStyle(LayoutModeProfile profile) {
        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", profile.hudOverlay() ? "#1F2228" : "#243D63");
        style.addProperty("fillNone", false);
        style.addProperty("fillOpacity", 74);
        style.addProperty("borderColor", profile.hudOverlay() ? "#3A3F4A" : "#9DC5FF");
        style.addProperty("borderNone", false);
        style.addProperty("outlineGlow", 20);
        return style;
    }

    /**
     * Builds the keys every element shares. A null text becomes "". Each call creates its own crop
     * object, so no nested JsonObject is shared between elements and editing one element's crop
     * cannot change another's.
     */
    private static JsonObject element(String id, String type, int x, int y, int w, int h, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("type", type);
        object.addProperty("x", x); object.addProperty("y", y); object.addProperty("w", w); object.addProperty("h", h);
        object.addProperty("text", text == null ? "" : text); object.addProperty("image", ""); object.addProperty("imagePath", ""); object.add("imageCrop", emptyCrop());
        return object;
    }

    /**
     * A null role becomes "", and shopSection always starts empty.
     */
    private static JsonObject shopElement(String id, String type, int x, int y, int w, int h, String text, String role) {
        JsonObject object = element(id, type, x, y, w, h, text);
        object.addProperty("shopRole", role == null ? "" : role);
        object.addProperty("shopSection", "");
        // Putting the constant first makes the comparison null-safe. Only the item list gets a
        // one-column, six-row slot list of height 44 and the stock-timer defaults, each timer
        // image with its own empty crop.
        if ("item_slots".equals(role)) {
            object.addProperty("choiceSlotLayout", "list");
            object.addProperty("choiceColumns", 1);
            object.addProperty("choiceRows", 6);
            object.addProperty("choiceHeight", 44);
            object.addProperty("choiceFieldWidth", 64);
            object.addProperty("stockTimerType", "clock_radial");
            object.addProperty("stockTimerSize", 12);
            object.addProperty("stockTimerGapX", 3);
            object.addProperty("stockTimerBaseImage", "");
            object.addProperty("stockTimerBaseImagePath", "");
            object.add("stockTimerBaseImageCrop", emptyCrop());
            object.addProperty("stockTimerFillImage", "");
            object.addProperty("stockTimerFillImagePath", "");
            object.add("stockTimerFillImageCrop", emptyCrop());
            object.addProperty("stockTimerDoneImage", "");
            object.addProperty("stockTimerDoneImagePath", "");
            object.add("stockTimerDoneImageCrop", emptyCrop());
            object.addProperty("stockTimerFillColor", "#FF5050");
            object.addProperty("stockTimerReadyColor", "#AEB7C5");
        }
        return object;
    }

    /**
     * Builds a transparent HUD part anchored top-left with empty text and text size 6. Callers
     * overwrite text and textSize afterwards as needed.
     */
    private static JsonObject hudPart(String id, String type, int x, int y, int w, int h) {
        JsonObject object = element(id, type, x, y, w, h, "");
        object.addProperty("anchor", "top_left");
        object.addProperty("fillNone", true); object.addProperty("borderNone", true); object.addProperty("textSize", 6);
        return object;
    }


    /**
     * Compact scrollbars use width 4, right inset 4 and a minimum thumb height of 14. Regular
     * scrollbars use 6, 2 and 18. Both kinds share the track opacity and colours.
     */
    private static void addScrollbarDefaults(JsonObject object, boolean compact) {
        object.addProperty("scrollbarWidth", compact ? 4 : 6);
        object.addProperty("scrollbarRightInset", compact ? 4 : 2);
        object.addProperty("scrollbarMinThumbHeight", compact ? 14 : 18);
        object.addProperty("scrollbarTrackOpacity", 40);
        object.addProperty("scrollbarTrackColor", "#202A36");
        object.addProperty("scrollbarThumbColor", "#6FA8FF");
        object.addProperty("scrollbarThumbHoverColor", "#6FA8FF");
        object.addProperty("scrollbarThumbDragColor", "#A7FF70");
    }

    /**
     * Returns a new disabled, zero-sized crop on every call, so callers can attach it without
     * sharing state.
     */
    private static JsonObject emptyCrop() {
        JsonObject crop = new JsonObject();
        crop.addProperty("enabled", false); crop.addProperty("x", 0); crop.addProperty("y", 0); crop.addProperty("w", 0); crop.addProperty("h", 0);
        return crop;
    }
}
