/*
 * Builds and registers the editor's built-in catalog: editor descriptors, server JSON storage
 * domains, GUI layout types with their default layouts, the components each GUI type offers, and
 * dialogue action and condition types. Everything starts from bootstrap, which runs the
 * registration steps once, in a fixed order, and ends with the quest bootstrap. The private
 * builders only assemble Gson JsonObject trees. Several default layouts use the same element
 * helpers as the component registrations, so a component's default element and the matching layout
 * entry start out equal. The only shared state is the one-shot bootstrap flag.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.item.TooltipEntranceAnimation;
import net.lorvifen.gameeditor.item.TooltipItemModelView;
import net.lorvifen.gameeditor.item.TooltipItemRenderMode;
import net.lorvifen.gameeditor.item.TooltipTextureAnimation;
import net.lorvifen.gameeditor.layout.LayoutSurfaceKind;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.quest.QuestBootstrap;
import net.lorvifen.gameeditor.stat.StatRuntimeViewService;

/**
 * Registry bootstrap entry point that registers the built-in editors, server JSON domains,
 * GUI types, GUI components and dialogue types.
 */
public final class LorvifenRpgMakerApi {
    /**
     * Editor ids for LorvifenEditorRegistry. "npc_shop", "currency" and "remnant_msg" also appear as
     * JSON domain ids. The editor descriptor still names its domain explicitly as a separate
     * argument, as npc_shop does with JSON_NPC_SHOP.
     */
    public static final String EDITOR_DIALOGUE = "dialogue";
    public static final String EDITOR_GUI_MAKER = "gui_maker";
    public static final String EDITOR_NPC_SHOP = "npc_shop";
    public static final String EDITOR_NPC_BASIC = "npc_basic";
    public static final String EDITOR_HUD_MAKER = "hud_maker";
    public static final String EDITOR_CURRENCY = "currency";
    public static final String EDITOR_FACTION = "faction";
    public static final String EDITOR_TELEPORTER = "teleporter";
    public static final String EDITOR_BANK = "bank";
    public static final String EDITOR_REMNANT_MSG = "remnant_msg";
    public static final String EDITOR_QUEST = "quest";
    public static final String EDITOR_STAT_BUILDER = "stat_builder";
    public static final String EDITOR_ITEM_EDITOR = "item_editor";
    public static final String EDITOR_POPUP_MAKER = "popup_maker";

    /**
     * Server JSON domain ids, each handed to ServerJsonDomainRegistry with a storage folder.
     * Several reuse the string of an editor id. JSON_CURRENCY_HUD_LAYOUT is also the storage id
     * that the currency_hud GUI type names.
     */
    public static final String JSON_DIALOGUE_SET = "dialogue_set";
    public static final String JSON_GUI = "gui";
    public static final String JSON_NPC_SHOP = "npc_shop";
    public static final String JSON_CURRENCY = "currency";
    public static final String JSON_CURRENCY_INDEX = "currency_index";
    public static final String JSON_CURRENCY_HUD_LAYOUT = "currency_hud_layout";
    public static final String JSON_HUD_ACTIVE_SET = "hud_active_set";
    public static final String JSON_HUD_DEFINITION = "hud_definition";

    /** @deprecated use {@link #JSON_CURRENCY_HUD_LAYOUT}. */
    @Deprecated
    public static final String JSON_CURRENCY_HUD = "currency_hud_layout";

    public static final String JSON_REMNANT_MSG = "remnant_msg";
    public static final String JSON_REMNANT_MSG_POLICY = "remnant_msg_policy";
    /**
     * Holds "gui", the same string as JSON_GUI, so both constants name the one domain registered
     * with folder "gui".
     */
    public static final String JSON_REMNANT_MSG_GUI = "gui";
    public static final String JSON_SETTINGS = "settings";
    public static final String JSON_FACTION_SETTINGS = "faction_settings";
    public static final String JSON_FACTION_PRESET = "faction_preset";
    public static final String JSON_TELEPORTER_SET = "teleporter_set";
    public static final String JSON_BANK = "bank";
    public static final String JSON_STAT_SET = "stat_set";
    public static final String JSON_ITEM_DEFINITION = "item_definition";

    public static final String JSON_ITEM_SET_DEFINITION = "item_set_definition";
    public static final String JSON_ITEM_TOOLTIP_TEMPLATE = "item_tooltip_template";
    public static final String JSON_ITEM_EDITOR_SETTINGS = "item_editor_settings";
    public static final String JSON_POPUP_DEFINITION = "popup_definition";
    public static final String JSON_POPUP_POLICY = "popup_policy";
    /**
     * An editor id, declared here among the JSON ids. registerBuiltinEditors registers it first,
     * with the value 225. That value places it between gui_maker (200) and npc_shop (300) in the
     * numbers passed as the third descriptor argument.
     */
    public static final String EDITOR_TOOLTIP_MAKER = "tooltip_maker";

    public static final String JSON_GUI_MAKER_INDEX = "gui_maker_index";
    public static final String JSON_TOOLTIP_GUI_INDEX = "tooltip_gui_index";

    /**
     * Set by the first bootstrap call. It is static, so it lasts as long as the loaded class, and
     * nothing shown here resets it.
     */
    private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean();

    /**
     * Private and empty, so no instance can be created; all members are static.
     */
    private LorvifenRpgMakerApi() {
    }

    /** Idempotent initialization hook. */
    public static void bootstrap() {
        // compareAndSet lets exactly one caller flip false to true and run the steps below; every
        // later call returns here. The flag is claimed before any step runs. If a step throws,
        // later calls still return early and the remaining registrations are not retried. A second
        // thread that calls while the first is still registering also returns at once, without
        // waiting.
        if (!BOOTSTRAPPED.compareAndSet(false, true)) {
            return;
        }
        // The steps run in this order: editors, JSON domains, GUI types, GUI components, dialogue
        // types, then QuestBootstrap. The component registrations name GUI type ids such as
        // "dialogue" or "quest_journal" that the step just before registers. The currency_hud type
        // names a JSON domain id from the step before that.
        registerBuiltinEditors();
        registerBuiltinServerJsonDomains();
        registerBuiltinGuiTypes();
        registerBuiltinGuiComponents();
        registerBuiltinDialogueTypes();
        QuestBootstrap.bootstrap();
    }

    private static void registerBuiltinEditors() {
        // Each descriptor takes an editor id, a lorvifen.editor.name.* key, a number, a boolean, a
        // source string and a category of "general", "visual" or "config". Only npc_basic passes
        // true for the boolean. The numbers rise through the list except for tooltip_maker, which
        // is registered first with 225.
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_TOOLTIP_MAKER, "lorvifen.editor.name.tooltip_maker", 225, false, "none", "visual"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_DIALOGUE, "lorvifen.editor.name.dialogue", 100, false,
                "dialogue", "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_GUI_MAKER, "lorvifen.editor.name.gui_maker", 200, false,
                "none", "visual"));
        // Source strings vary. Most editors pass "none"; npc_shop and currency pass their JSON
        // constant; dialogue, quest and teleporter pass literals; bank passes
        // EditorDescriptor.SOURCE_BANK. The dialogue literal "dialogue" differs from the dialogue
        // domain id "dialogue_set".
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_NPC_SHOP, "lorvifen.editor.name.npc_shop", 300, false,
                LorvifenRpgMakerApi.JSON_NPC_SHOP, "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_NPC_BASIC, "lorvifen.editor.name.npc_basic", 400, true,
                "none", "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_CURRENCY, "lorvifen.editor.name.currency", 450, false,
                LorvifenRpgMakerApi.JSON_CURRENCY, "config"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_HUD_MAKER, "lorvifen.editor.name.hud_maker", 475, false, "none", "visual"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_POPUP_MAKER, "lorvifen.editor.name.popup_maker", 490, false, "none", "visual"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_FACTION, "lorvifen.editor.name.faction", 500, false, "none", "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_QUEST, "lorvifen.editor.name.quest", 525, false, "quest", "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_TELEPORTER, "lorvifen.editor.name.teleporter", 550, false, "teleporter", "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_BANK, "lorvifen.editor.name.bank", 560, false, EditorDescriptor.SOURCE_BANK, "general"));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_REMNANT_MSG, "lorvifen.editor.name.remnant_msg", 600, false, "none", "general"));
        // stat_builder and item_editor use the shorter four-argument constructor, so they pass no
        // source string or category. The values filled in for those are decided inside
        // EditorDescriptor.
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_STAT_BUILDER, "lorvifen.editor.name.stat_builder", 625, false));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_ITEM_EDITOR, "lorvifen.editor.name.item_editor", 650, false));
    }

    private static void registerBuiltinServerJsonDomains() {
        // jsonFiles takes a domain id, a relative folder path, a number and a flag. Across this
        // method the number is 1, 2 or 3. The flag is true for six domains: gui,
        // currency_hud_layout, teleporter_set and the three item domains.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_DIALOGUE_SET, "dialogue_sets", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_GUI, "gui", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_NPC_SHOP, "npc_shops", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_CURRENCY, "currency/definitions", 1, false));
        // The HUD domains share the "hud" tree: layouts in "hud/sets", the active set as the
        // single file active_set.json in "hud", and definitions in "hud/definitions". The
        // currency_hud GUI type repeats the "hud/sets" folder in its storage call, so the two have
        // to change together.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_CURRENCY_HUD_LAYOUT, "hud/sets", 2, true));
        // singleton takes a folder and one file name instead of the number and flag that jsonFiles
        // takes. Five domains use it here: hud_active_set, settings, faction_settings,
        // item_editor_settings and popup_policy.
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(JSON_HUD_ACTIVE_SET, "hud", "active_set.json"));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_HUD_DEFINITION, "hud/definitions", 2, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_REMNANT_MSG, "remnant_msg/messages", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_REMNANT_MSG_POLICY, "remnant_msg/policies", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(JSON_SETTINGS, "settings", "defaults.json"));
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(JSON_FACTION_SETTINGS, "factions", "settings.json"));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_FACTION_PRESET, "factions/presets", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_TELEPORTER_SET, "teleporters", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_BANK, "banks", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_STAT_SET, "stats/sets", 1, false));
        // The three item domains keep separate folders under "items". item_editor_settings is a
        // singleton file, editor_settings.json, directly in "items".
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_ITEM_DEFINITION, "items/definitions", 1, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_ITEM_SET_DEFINITION, "items/sets", 1, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_ITEM_TOOLTIP_TEMPLATE, "items/tooltip_templates", 1, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(JSON_ITEM_EDITOR_SETTINGS, "items", "editor_settings.json"));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_POPUP_DEFINITION, "popups/definitions", 1, false));
        // Popup definitions live as files in "popups/definitions". The policy is the one file
        // default_policy.json in the sibling folder "popups/policies".
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(JSON_POPUP_POLICY, "popups/policies", "default_policy.json"));
    }

    private static void registerBuiltinGuiTypes() {
        // Each GUI type gets an id, a title key, a description key, a sort order, a defaults pair
        // (a layout id and a JSON file name) and a stage size. Dialogue and npc_shop only name a
        // defaults file. They pass no built layout.
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("dialogue",
                        "lorvifen.gui_maker.type.dialogue.title")
                .description("lorvifen.gui_maker.type.dialogue.description")
                .sortOrder(100)
                .defaults("default_dialogue_gui", "default_dialogue_gui.json")
                .stage(800, 450)
                .build());
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("npc_shop",
                        "lorvifen.gui_maker.type.npc_shop.title")
                .description("lorvifen.gui_maker.type.npc_shop.description")
                .sortOrder(200)
                .defaults("default_shop_gui", "default_shop_gui.json")
                .stage(800, 450)
                .build());
        // remnant_msg uses a 420 by 190 stage, much smaller than the 800 by 450 of the
        // dialogue-style screens. The remnant close-button default, at x 338 and y 160 and 64 by
        // 20, lies inside it: right edge 402, bottom 180.
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("remnant_msg",
                        "lorvifen.gui_maker.type.remnant_msg.title")
                .description("lorvifen.gui_maker.type.remnant_msg.description")
                .sortOrder(300)
                .defaults("default_remnant_msg_gui", "default_remnant_msg_gui.json")
                .stage(420, 190)
                .build());
        // Five types pass a built JsonObject through defaultLayout: faction, teleporter,
        // quest_journal, stat_allocation and tooltip. Each builder runs once here. In every case
        // the layout id in the defaults pair matches the "id" that builder writes, for example
        // "default_faction_gui" here and in factionDefaultLayout.
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("faction",
                        "lorvifen.gui_maker.type.faction.title")
                .description("lorvifen.gui_maker.type.faction.description")
                .sortOrder(350)
                .defaults("default_faction_gui", "default_faction_gui.json")
                .stage(800, 450)
                .defaultLayout(factionDefaultLayout())
                .build());
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("teleporter",
                        "lorvifen.gui_maker.type.teleporter.title")
                .description("lorvifen.gui_maker.type.teleporter.description")
                .sortOrder(375)
                .defaults("default_teleporter_gui", "default_teleporter_gui.json")
                .stage(800, 450)
                .defaultLayout(teleporterDefaultLayout())
                .build());
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("quest_journal",
                        "lorvifen.gui_maker.type.quest_journal.title")
                .description("lorvifen.gui_maker.type.quest_journal.description")
                .sortOrder(390)
                .defaults("default_quest_journal_gui", "default_quest_journal_gui.json")
                .stage(800, 450)
                .defaultLayout(questJournalDefaultLayout())
                .build());
        // currency_hud is the only type given an explicit storage pair: JSON_CURRENCY_HUD_LAYOUT
        // with folder "hud/sets", the same pair registered as a JSON domain. It and popup are the
        // two types on the HUD_OVERLAY surface with a 960 by 540 stage. It and tooltip are the two
        // marked selectable(false).
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("currency_hud",
                        "lorvifen.gui_maker.type.currency_hud.title")
                .description("lorvifen.gui_maker.type.currency_hud.description")
                .sortOrder(400)
                .defaults("default_currency_hud", "default_currency_hud.json")
                .storage(JSON_CURRENCY_HUD_LAYOUT, "hud/sets")
                .surface(LayoutSurfaceKind.HUD_OVERLAY)
                .stage(960, 540)
                .selectable(false)
                .build());
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("popup",
                        "lorvifen.gui_maker.type.popup.title")
                .description("lorvifen.gui_maker.type.popup.description")
                .sortOrder(410)
                .defaults("default_popup_gui", "default_popup_gui.json")
                .surface(LayoutSurfaceKind.HUD_OVERLAY)
                .stage(960, 540)
                .build());
        // The 960 by 540 stage matches the stage and baseResolution that
        // statAllocationDefaultLayout writes.
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("stat_allocation",
                        "lorvifen.gui_maker.type.stat_allocation.title")
                .description("lorvifen.gui_maker.type.stat_allocation.description")
                .sortOrder(425)
                .defaults("default_stat_gui", "default_stat_gui.json")
                .stage(960, 540)
                .defaultLayout(statAllocationDefaultLayout())
                .build());
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("tooltip",
                        "lorvifen.gui_maker.type.tooltip.title")
                .description("lorvifen.gui_maker.type.tooltip.description")
                .sortOrder(450)
                .defaults("default_tooltip", "default_tooltip_gui.json")
                .stage(240, 160)
                .defaultLayout(tooltipDefaultLayout())
                .selectable(false)
                .build());
    }

    private static void registerBuiltinGuiComponents() {
        // registerComponent makes a bare type with no default element or inspector fields. Labels
        // and descriptions on this path are plain English strings. The builder-based registrations
        // further down use translation keys.
        registerComponent("dialog", "dialogue", "Dialog", "Dialogue text panel.", 100);
        // The second argument can list several GUI type ids joined by commas with no spaces. How
        // that list is split is left to GuiComponentType. "panel" is registered again later for
        // remnant_msg, and built with its own defaults for stat_allocation, tooltip and popup.
        registerComponent("panel", "npc_shop,currency_hud,teleporter", "Panel", "Basic UI panel.", 110);
        registerComponent("overlay", "npc_shop", "Overlay", "Configurable translucent color or image layer.", 115);
        registerComponent("image", "dialogue,npc_shop,currency_hud,teleporter,quest_journal", "Image", "Image or texture component.", 120);
        registerComponent("entity", "dialogue,npc_shop", "Entity", "Entity preview component.", 130);
        registerComponent("item_slot", "npc_shop", "Item List", "NPC shop item, stock, and price rows.", 140);
        registerComponent("player_inventory", "npc_shop", "Player Inventory", "Player inventory grid used for selling items.", 150);
        registerComponent("shop_transaction_viewer", "npc_shop", "Trade Preview", "Pending buy or sell transaction details.", 155);
        registerComponent("item", "dialogue,npc_shop,quest_journal", "Item", "Item icon component.", 160);
        registerComponent("currency_display", "npc_shop", "Currency Amount", "Player owned currency amount with the currency item icon.", 165);
        registerComponent("shop_action_button", "npc_shop", "Action Button", "Primary buy or sell action button.", 170);
        registerComponent("shop_buy_tab_button", "npc_shop", "Buy Tab", "Shared button that opens the shop buy view.", 172);
        registerComponent("shop_sell_tab_button", "npc_shop", "Sell Tab", "Shared button that opens the shop sell view.", 174);
        registerComponent("shop_item_description", "npc_shop", "Item Description", "Panel that shows the selected shop item description.", 185);
        registerComponent("shop_search_bar", "npc_shop", "Search Bar", "Search field used to filter NPC shop items.", 186);
        registerComponent("shop_page_selector", "npc_shop", "Page Nav", "Page arrows and page number field for paged shop item lists.", 188);
        registerComponent("choice", "dialogue", "Choice", "Dialogue choice list.", 190);
        registerComponent("pager", "dialogue,npc_shop", "Pager", "Page or quantity control.", 200);
        // The two bank buttons are registered only under the dialogue GUI type, next to each other
        // at orders 210 and 212.
        registerComponent("bank_deposit_button", "dialogue", "Bank Deposit", "Deposits one unit of the currency named in its text.", 210);
        registerComponent("bank_withdraw_button", "dialogue", "Bank Withdraw", "Withdraws one unit of the currency named in its text.", 212);
        // The currency_hud components take sort orders 90 to 112 in steps of two. The currency
        // entries come first, then the player_* placeholders, then the two gauges at 110 and 112.
        registerComponent("currency_list", "currency_hud", "Currency List", "Currency HUD list.", 90);
        registerComponent("currency_icon", "currency_hud", "Icon", "Currency HUD icon.", 92);
        registerComponent("currency_amount", "currency_hud", "Amount", "Currency HUD amount.", 94);
        registerComponent("currency_delta", "currency_hud", "Delta", "Currency HUD gained/lost amount.", 96);
        registerComponent("currency_name", "currency_hud", "Name", "Currency HUD name.", 98);
        registerComponent("player_health", "currency_hud", "Health", "Player health HUD placeholder.", 100);
        registerComponent("player_food", "currency_hud", "Food", "Player hunger HUD placeholder.", 102);
        registerComponent("player_armor", "currency_hud", "Armor", "Player armor HUD placeholder.", 104);
        registerComponent("player_air", "currency_hud", "Air", "Player air HUD placeholder.", 106);
        registerComponent("player_xp_level", "currency_hud", "Level", "Player experience level HUD placeholder.", 108);
        registerComponent("irons_spellbooks_mana", "currency_hud", "Iron's Mana", "Iron's Spells mana gauge.", 110);
        registerComponent("combat_roll_stamina", "currency_hud", "Combat Roll Stamina", "Combat Roll stamina gauge.", 112);
        // Stat and tooltip components are registered in the middle of this sequence, before the
        // remnant_msg and popup entries. Each helper fixes its own GUI type id, so the order
        // between helpers only affects the order of registry calls.
        registerStatComponents();
        registerTooltipComponents();
        // "panel", "image" and "dialog" are registered again, now with guiType "remnant_msg" and
        // remnant-specific labels. The pair of component id and GUI type differs from the earlier
        // calls; how the registry keys them is up to GuiComponentRegistry.
        registerComponent("panel", "remnant_msg", "Panel", "Remnant message frame.", 110);
        registerComponent("image", "remnant_msg", "Image", "Message marker or backdrop image.", 120);
        registerComponent("dialog", "remnant_msg", "Message Text", "Rendered remnant message text.", 130);
        // The numbers are sort order, then x, y, width and height. The panel spans x 270 to 690
        // and y 64 to 214. Title, subtitle and text share x 294 and width 372 and end at 666, a
        // 24-pixel inset on both sides. They stack at y 82, 108 and 134, leaving gaps of 6 (102 to
        // 108) and 8 (126 to 134).
        registerPopupComponent("panel", "lorvifen.gui_maker.component.popup_panel", "lorvifen.gui_maker.component.popup_panel.description", 100, 270, 64, 420, 150);
        registerPopupComponent("image", "lorvifen.gui_maker.component.popup_image", "lorvifen.gui_maker.component.popup_image.description", 110, 294, 82, 96, 96);
        registerPopupComponent("popup_title", "lorvifen.gui_maker.component.popup_title", "lorvifen.gui_maker.component.popup_title.description", 120, 294, 82, 372, 20);
        registerPopupComponent("popup_subtitle", "lorvifen.gui_maker.component.popup_subtitle", "lorvifen.gui_maker.component.popup_subtitle.description", 130, 294, 108, 372, 18);
        registerPopupComponent("popup_text", "lorvifen.gui_maker.component.popup_text", "lorvifen.gui_maker.component.popup_text.description", 140, 294, 134, 372, 52);
        // The close button is the only remnant_msg component built through the builder. It is
        // flagged singleton and buttonLike, and its default element is remnantCloseButtonDefault.
        GuiComponentRegistry.register(GuiComponentType.builder("remnant_close_button", "remnant_msg",
                        "lorvifen.gui_maker.component.remnant_close_button")
                .description("lorvifen.gui_maker.component.remnant_close_button.description")
                .sortOrder(140)
                .defaultElement(remnantCloseButtonDefault())
                .singleton(true)
                .buttonLike(true)
                .build());
        // Faction, teleporter and quest journal components come last. Each goes through its own
        // helper, which fixes the GUI type id and the section.
        registerFactionComponents();
        registerTeleporterComponents();
        registerQuestJournalComponents();
    }

    /**
     * The tooltip panel reuses the plain registerComponent path but passes translation keys as
     * label and description. Every other tooltip component goes through the builder, with a
     * section key, a default element and an inspector list that tooltipInspectorFields ends with
     * the entranceStage field.
     */
    private static void registerTooltipComponents() {
        registerComponent("panel", "tooltip", "lorvifen.gui_maker.component.tooltip_panel",
                "lorvifen.gui_maker.component.tooltip_panel.description", 90);
        // The image default comes from tooltipImageElement, whose animation keys come from
        // TooltipTextureAnimation.normalize. The inspector offers the texture-animation keys, with
        // modes taken from TooltipTextureAnimation.MODES and axes from AXES, at ordering numbers
        // 10 to 80.
        GuiComponentRegistry.register(GuiComponentType.builder("image", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_image")
                .description("lorvifen.gui_maker.component.tooltip_image.description")
                .sortOrder(100).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipImageElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.select("textureAnimationMode",
                                "lorvifen.gui_maker.tooltip.texture_animation_mode",
                                "static", TooltipTextureAnimation.MODES, 10),
                        GuiInspectorField.integer("textureDelayMs", "lorvifen.gui_maker.tooltip.texture_delay",
                                0, 0, 5000, 20),
                        GuiInspectorField.integer("textureDurationMs",
                                "lorvifen.gui_maker.tooltip.texture_duration",
                                900, 100, 10000, 30),
                        GuiInspectorField.integer("textureMinOpacity",
                                "lorvifen.gui_maker.tooltip.texture_min_opacity",
                                0, 0, 100, 40),
                        GuiInspectorField.integer("textureFrameCount",
                                "lorvifen.gui_maker.tooltip.texture_frame_count",
                                1, 1, 256, 50),
                        GuiInspectorField.integer("textureFrameDurationMs",
                                "lorvifen.gui_maker.tooltip.texture_frame_duration",
                                100, 16, 5000, 60),
                        GuiInspectorField.select("textureFrameAxis",
                                "lorvifen.gui_maker.tooltip.texture_frame_axis",
                                "vertical", TooltipTextureAnimation.AXES, 70),
                        GuiInspectorField.bool("textureLoop",
                                "lorvifen.gui_maker.tooltip.texture_loop",
                                true, 80)))
                .build());
        // These inspector defaults repeat what tooltipItemElement writes: netherite sword preview,
        // item_spin, 3d, grow, size 24, scale 100, slot frame on, decorations off, spin 42 and
        // rotations -24, 0 and 0. Change both sides together. tiltDegrees is written into the
        // element but has no inspector field.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_item", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_item")
                .description("lorvifen.gui_maker.component.tooltip_item.description")
                .sortOrder(105).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipItemElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.item("previewItem", "lorvifen.gui_maker.tooltip.preview_item",
                                "minecraft:netherite_sword", 10),
                        GuiInspectorField.select("itemRenderMode",
                                "lorvifen.gui_maker.tooltip.item_render_mode",
                                "item_spin", TooltipItemRenderMode.VALUES, 20),
                        GuiInspectorField.select("itemModelView",
                                "lorvifen.gui_maker.tooltip.item_model_view",
                                "3d", TooltipItemModelView.VALUES, 22),
                        GuiInspectorField.select("itemEntranceMode",
                                "lorvifen.gui_maker.tooltip.item_entrance_mode",
                                "grow", TooltipEntranceAnimation.ITEM_ENTRANCE_MODES, 25),
                        GuiInspectorField.integer("itemSize", "lorvifen.gui_maker.tooltip.item_size",
                                24, 8, 96, 30),
                        GuiInspectorField.integer("modelScalePercent", "lorvifen.gui_maker.tooltip.model_scale",
                                100, 25, 200, 35),
                        GuiInspectorField.bool("slotFrame", "lorvifen.gui_maker.tooltip.slot_frame",
                                true, 40),
                        GuiInspectorField.bool("showDecorations", "lorvifen.gui_maker.tooltip.item_decorations",
                                false, 50),
                        GuiInspectorField.integer("spinSpeed", "lorvifen.gui_maker.tooltip.spin_speed", 42, -360, 360, 60),
                        GuiInspectorField.integer("rotationXDegrees", "lorvifen.gui_maker.tooltip.rotation_x", -24, -180, 180, 70),
                        GuiInspectorField.integer("rotationYDegrees", "lorvifen.gui_maker.tooltip.rotation_y", 0, -180, 180, 80),
                        GuiInspectorField.integer("rotationZDegrees", "lorvifen.gui_maker.tooltip.rotation_z", 0, -180, 180, 90)))
                .build());
        // The default element puts the "{item_name}" text at 12,12 in a 216 by 18 box.
        // tooltipTextElement writes textColor, font, scale and wrap with the same values these
        // fields default to.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_text", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_text")
                .description("lorvifen.gui_maker.component.tooltip_text.description")
                .sortOrder(110).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipTextElement("tooltip_text", 12, 12, 216, 18, "{item_name}"))
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.color("textColor", "lorvifen.gui_maker.tooltip.text_color",
                                "#D8DDE8", 10),
                        GuiInspectorField.text("font", "lorvifen.gui_maker.tooltip.font",
                                "", 20),
                        GuiInspectorField.integer("textScalePercent",
                                "lorvifen.gui_maker.tooltip.text_scale",
                                100, 50, 300, 25),
                        GuiInspectorField.bool("wrap", "lorvifen.gui_maker.tooltip.wrap", true, 30)))
                .build());
        // tooltipPairElement writes left, right, both colors, scale and gap with these defaults.
        // The font field and the two translation-key flags are offered here but are not written
        // into the default element.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_pair", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_pair")
                .description("lorvifen.gui_maker.component.tooltip_pair.description")
                .sortOrder(120).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipPairElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.text("left", "lorvifen.gui_maker.tooltip.left",
                                "Label", 10),
                        GuiInspectorField.text("right", "lorvifen.gui_maker.tooltip.right",
                                "Value", 20),
                        GuiInspectorField.bool("leftTranslationKey",
                                "lorvifen.gui_maker.tooltip.left_translation",
                                false, 30),
                        GuiInspectorField.bool("rightTranslationKey",
                                "lorvifen.gui_maker.tooltip.right_translation",
                                false, 40),
                        GuiInspectorField.color("leftColor", "lorvifen.gui_maker.tooltip.left_color",
                                "#D8DDE8", 50),
                        GuiInspectorField.color("rightColor", "lorvifen.gui_maker.tooltip.right_color",
                                "#A7FF70", 60),
                        GuiInspectorField.text("font", "lorvifen.gui_maker.tooltip.font",
                                "", 70),
                        GuiInspectorField.integer("textScalePercent",
                                "lorvifen.gui_maker.tooltip.text_scale",
                                100, 50, 300, 75),
                        GuiInspectorField.integer("gap", "lorvifen.gui_maker.tooltip.gap",
                                12, 0, 64, 80)))
                .build());
        // Only "lore" is offered as a source here. tooltipDefaultLayout writes the other source
        // strings "set", "bonuses" and "requirements" directly into its section elements.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_section", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_section")
                .description("lorvifen.gui_maker.component.tooltip_section.description")
                .sortOrder(130).section("lorvifen.gui_maker.section.tooltip_data")
                .defaultElement(tooltipSectionElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.select("source", "lorvifen.gui_maker.tooltip.source",
                                "lore", List.of("lore"), 10),
                        GuiInspectorField.integer("lineHeight", "lorvifen.gui_maker.tooltip.line_height",
                                10, 8, 32, 20),
                        GuiInspectorField.integer("textScalePercent",
                                "lorvifen.gui_maker.tooltip.text_scale",
                                100, 50, 300, 25),
                        GuiInspectorField.text("font", "lorvifen.gui_maker.tooltip.font",
                                "", 30)))
                .build());
        // lineColor defaults to the same eight-digit hex string that tooltipDividerElement writes,
        // and thickness to 1.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_divider", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_divider")
                .description("lorvifen.gui_maker.component.tooltip_divider.description")
                .sortOrder(140).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipDividerElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.color("lineColor", "lorvifen.gui_maker.tooltip.line_color",
                                "#80556172", 10),
                        GuiInspectorField.integer("thickness",
                                "lorvifen.gui_maker.tooltip.thickness", 1, 1, 4, 20)))
                .build());
        // These defaults match tooltipSplitElement: vertical direction, splitPercent 50, splitGap
        // 8, and the divider's line color and thickness.
        GuiComponentRegistry.register(GuiComponentType.builder("tooltip_split", "tooltip",
                        "lorvifen.gui_maker.component.tooltip_split")
                .description("lorvifen.gui_maker.component.tooltip_split.description")
                .sortOrder(150).section("lorvifen.gui_maker.section.tooltip")
                .defaultElement(tooltipSplitElement())
                .inspectorFields(tooltipInspectorFields(
                        GuiInspectorField.select("splitDirection", "lorvifen.gui_maker.tooltip.split_direction",
                                "vertical", List.of("vertical", "horizontal"), 10),
                        GuiInspectorField.integer("splitPercent", "lorvifen.gui_maker.tooltip.split_percent",
                                50, 10, 90, 20),
                        GuiInspectorField.integer("splitGap", "lorvifen.gui_maker.tooltip.split_gap",
                                8, 0, 64, 30),
                        GuiInspectorField.color("lineColor", "lorvifen.gui_maker.tooltip.line_color",
                                "#80556172", 40),
                        GuiInspectorField.integer("thickness",
                                "lorvifen.gui_maker.tooltip.thickness", 1, 1, 4, 50)))
                .build());
    }

    /**
     * Builds the tooltip type's default layout: top-level flags, a defaultUiStyle block, a 240 by
     * 170 stage and seven elements. UiRenderProfile.applyDefaultSprite adds its own keys to the
     * root before the entrance animation and style are attached.
     */
    private static JsonObject tooltipDefaultLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "tooltip");
        root.addProperty("id", "default_tooltip");
        root.addProperty("displayName", "Default RPG Tooltip");
        root.addProperty("enabled", true);
        root.addProperty("designPreset", "compact");
        root.addProperty("previewStatSet", "default_stats.json");
        root.addProperty("replaceVanillaTooltip", true);
        UiRenderProfile.applyDefaultSprite(root);
        // The entrance animation block comes from TooltipEntranceAnimation.defaults() and is
        // stored on the root as returned.
        root.add("entranceAnimation", TooltipEntranceAnimation.defaults());
        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#17202A");
        style.addProperty("fillNone", false);
        style.addProperty("fillOpacity", 100);
        style.addProperty("borderColor", "#8DB7FF");
        style.addProperty("borderNone", false);
        style.addProperty("outlineGlow", 0);
        root.add("defaultUiStyle", style);

        JsonObject stage = new JsonObject();
        stage.addProperty("width", 240);
        stage.addProperty("height", 170);
        stage.addProperty("backgroundColor", "#17202A");
        stage.addProperty("backgroundColorNone", false);
        stage.addProperty("backgroundFrameNone", false);
        stage.addProperty("backgroundColorOpacity", 100);
        stage.addProperty("backgroundImage", "");
        stage.addProperty("backgroundImagePath", "");
        stage.addProperty("backgroundImageFit", "stretch");
        stage.addProperty("backgroundImageOpacity", 100);
        root.add("stage", stage);

        // The elements stack down the 240-wide stage with 10-pixel side margins. The item preview
        // spans 10,8 to 42,40, and the name runs from x 50 to 230. After the divider at y 40 come
        // set effects (48 to 86), bonuses (86 to 108), requirements (110 to 132) and lore (136 to
        // 160), leaving 10 pixels above the 170 bottom.
        JsonArray elements = new JsonArray();
        elements.add(tooltipItemElement());
        elements.add(tooltipTextElement("item_name", 50, 10, 180, 16,
                "{item_name}"));
        // The divider keeps tooltipDividerElement's height of 5 and its line style; only id, x, y
        // and w are replaced. It covers y 40 to 45, just below the preview. Gson's addProperty
        // replaces the value of a key already present.
        JsonObject divider = tooltipDividerElement();
        divider.addProperty("id", "title_divider");
        divider.addProperty("x", 10); divider.addProperty("y", 40); divider.addProperty("w", 220);
        elements.add(divider);
        // Each section starts from tooltipSectionElement (lore source, line height 10) and has its
        // id, source and full box overwritten. lineHeight, textScalePercent and font keep their
        // defaults.
        JsonObject set = tooltipSectionElement();
        set.addProperty("id", "set_effects"); set.addProperty("source", "set");
        set.addProperty("x", 10); set.addProperty("y", 48); set.addProperty("w", 220); set.addProperty("h", 38);
        elements.add(set);
        JsonObject bonuses = tooltipSectionElement();
        bonuses.addProperty("id", "bonuses"); bonuses.addProperty("source", "bonuses");
        bonuses.addProperty("x", 10); bonuses.addProperty("y", 86); bonuses.addProperty("w", 220); bonuses.addProperty("h", 22);
        elements.add(bonuses);
        JsonObject requirements = tooltipSectionElement();
        requirements.addProperty("id", "requirements"); requirements.addProperty("source", "requirements");
        requirements.addProperty("x", 10); requirements.addProperty("y", 110); requirements.addProperty("w", 220); requirements.addProperty("h", 22);
        elements.add(requirements);
        JsonObject lore = tooltipSectionElement();
        lore.addProperty("id", "lore"); lore.addProperty("source", "lore");
        lore.addProperty("x", 10); lore.addProperty("y", 136); lore.addProperty("w", 220); lore.addProperty("h", 24);
        elements.add(lore);
        root.add("elements", elements);
        return root;
    }

    /**
     * Shared base for every tooltip element. It writes id, type, position and size under the short
     * keys x, y, w and h, and sets fillNone and borderNone to true. No tooltip builder in this
     * class sets either flag back to false.
     */
    private static JsonObject tooltipElement(String id, String type, int x, int y, int width, int height) {
        JsonObject value = new JsonObject();
        value.addProperty("id", id);
        value.addProperty("type", type);
        value.addProperty("x", x);
        value.addProperty("y", y);
        value.addProperty("w", width);
        value.addProperty("h", height);
        value.addProperty("fillNone", true);
        value.addProperty("borderNone", true);
        return value;
    }

    /**
     * Adds text and its styling to the base. Id and box come from the caller, so the same builder
     * serves the component default ("tooltip_text" at 12,12) and the layout's "item_name" line at
     * 50,10.
     */
    private static JsonObject tooltipTextElement(
            String id, int x, int y, int width, int height, String text) {
        JsonObject value = tooltipElement(id, "tooltip_text", x, y, width, height);
        value.addProperty("text", text); value.addProperty("textColor", "#D8DDE8");
        value.addProperty("font", ""); value.addProperty("textScalePercent", 100);
        value.addProperty("wrap", true);
        return value;
    }

    /**
     * A pair row at 10,40, 220 by 16, with the texts "Label" and "Value". Only the tooltip_pair
     * component default uses it; the default layout has no pair row.
     */
    private static JsonObject tooltipPairElement() {
        JsonObject value = tooltipElement("tooltip_pair", "tooltip_pair", 10, 40, 220, 16);
        value.addProperty("left", "Label"); value.addProperty("right", "Value");
        value.addProperty("leftColor", "#D8DDE8"); value.addProperty("rightColor", "#A7FF70");
        value.addProperty("textScalePercent", 100); value.addProperty("gap", 12);
        return value;
    }

    /**
     * The default section sits at 10,64, 220 by 40, with source "lore". The component registration
     * uses it unchanged, while tooltipDefaultLayout takes four fresh copies and reshapes each.
     */
    private static JsonObject tooltipSectionElement() {
        JsonObject value = tooltipElement("tooltip_section", "tooltip_section", 10, 64, 220, 40);
        value.addProperty("source", "lore"); value.addProperty("lineHeight", 10);
        value.addProperty("textScalePercent", 100); value.addProperty("font", "");
        return value;
    }

    /**
     * The divider default is a 220 by 5 strip at 10,56 with thickness 1. The default layout moves
     * it to y 40 under the id title_divider.
     */
    private static JsonObject tooltipDividerElement() {
        JsonObject value = tooltipElement("tooltip_divider", "tooltip_divider", 10, 56, 220, 5);
        value.addProperty("lineColor", "#80556172"); value.addProperty("thickness", 1);
        return value;
    }

    /**
     * quest_tabs is the one quest journal component registered straight through the builder; the
     * rest go through registerQuestJournalComponent. All of them are singletons, and only the five
     * buttons are buttonLike.
     */
    private static void registerQuestJournalComponents() {
        GuiComponentRegistry.register(GuiComponentType.builder("quest_tabs", "quest_journal",
                        "lorvifen.gui_maker.component.quest_tabs")
                .description("lorvifen.gui_maker.component.quest_tabs.description")
                .sortOrder(100).section("lorvifen.gui_maker.section.quest_journal")
                .defaultElement(questTabsDefault()).inspectorFields(questTabInspectorFields()).singleton(true).build());
        // Each default element here is built with the same helper arguments that
        // questJournalDefaultLayout uses, so the component default and the layout entry start
        // equal.
        registerQuestJournalComponent("quest_search", "lorvifen.gui_maker.component.quest_search", "lorvifen.gui_maker.component.quest_search.description", 110,
                questJournalElement("quest_search", "quest_search", 24, 22, 270, 24), false, questSearchInspectorFields());
        // The list element gets its row, header, state and scrollbar keys from
        // addQuestListDefaults before registration, just as the layout builder does.
        JsonObject list = questJournalElement("quest_list", "quest_list", 24, 118, 270, 286);
        addQuestListDefaults(list);
        registerQuestJournalComponent("quest_list", "lorvifen.gui_maker.component.quest_list", "lorvifen.gui_maker.component.quest_list.description", 120, list, false, questListInspectorFields());
        registerQuestJournalComponent("quest_title", "lorvifen.gui_maker.component.quest_title", "lorvifen.gui_maker.component.quest_title.description", 130,
                questJournalElement("quest_title", "quest_title", 314, 22, 462, 48), false, questTitleInspectorFields());
        registerQuestJournalComponent("quest_description", "lorvifen.gui_maker.component.quest_description", "lorvifen.gui_maker.component.quest_description.description", 140,
                questJournalElement("quest_description", "quest_description", 314, 78, 462, 82), false, questDescriptionInspectorFields());
        registerQuestJournalComponent("quest_objectives", "lorvifen.gui_maker.component.quest_objectives", "lorvifen.gui_maker.component.quest_objectives.description", 150,
                questObjectivesDefault(), false, questObjectivesInspectorFields());
        registerQuestJournalComponent("quest_rewards", "lorvifen.gui_maker.component.quest_rewards", "lorvifen.gui_maker.component.quest_rewards.description", 160,
                questJournalElement("quest_rewards", "quest_rewards", 314, 300, 462, 70), false, questRewardsInspectorFields());
        // The buttons share one row at y 382, 26 high. Track (108 wide), accept and abandon (148
        // wide) all start at x 314. Refresh starts at 470 = 314+148+8, and close at 626 =
        // 470+148+8, ending at 776, 24 pixels inside the 800 stage. Each button's hover-fill
        // inspector default equals the hover color its element is built with.
        registerQuestJournalComponent("quest_track_button", "lorvifen.gui_maker.component.quest_track_button", "lorvifen.gui_maker.component.quest_track_button.description", 170,
                questButton("quest_track", "quest_track_button", 314, 382, 108, 26, "#3D5D8B", "#5576A7"), true, questButtonInspectorFields("#5576A7"));
        registerQuestJournalComponent("quest_accept_button", "lorvifen.gui_maker.component.quest_accept_button", "lorvifen.gui_maker.component.quest_accept_button.description", 175,
                questButton("quest_accept", "quest_accept_button", 314, 382, 148, 26, "#315E48", "#43805F"), true, questButtonInspectorFields("#43805F"));
        registerQuestJournalComponent("quest_abandon_button", "lorvifen.gui_maker.component.quest_abandon_button", "lorvifen.gui_maker.component.quest_abandon_button.description", 180,
                questButton("quest_abandon", "quest_abandon_button", 314, 382, 148, 26, "#793A3A", "#A44A4A"), true, questButtonInspectorFields("#A44A4A"));
        registerQuestJournalComponent("quest_refresh_button", "lorvifen.gui_maker.component.quest_refresh_button", "lorvifen.gui_maker.component.quest_refresh_button.description", 190,
                questButton("quest_refresh", "quest_refresh_button", 470, 382, 148, 26, "#343B45", "#4A535F"), true, questButtonInspectorFields("#4A535F"));
        registerQuestJournalComponent("quest_close_button", "lorvifen.gui_maker.component.quest_close_button", "lorvifen.gui_maker.component.quest_close_button.description", 200,
                questButton("quest_close", "quest_close_button", 626, 382, 150, 26, "#343B45", "#4A535F"), true, questButtonInspectorFields("#4A535F"));
    }

    /**
     * Stat components get their defaults in two ways. Panel and image build fresh elements with
     * statElement, and neither is a singleton. The other six are copied out of
     * statAllocationDefaultLayout by element id through statDefaultElement, and all six are
     * singletons.
     */
    private static void registerStatComponents() {
        registerStatComponent("panel", "lorvifen.gui_maker.component.stat_panel", "lorvifen.gui_maker.component.stat_panel.description", 100,
                statElement("stat_panel", "panel", 16, 16, 320, 220), false, false);
        registerStatComponent("image", "lorvifen.gui_maker.component.stat_image", "lorvifen.gui_maker.component.stat_image.description", 110,
                statElement("stat_image", "image", 16, 16, 64, 64), false, false);
        // statDefaultElement rebuilds the whole default layout on every call, so this method
        // builds it six times. Each returned element is a separate copy.
        registerStatComponent("stat_header", "lorvifen.gui_maker.component.stat_header", "lorvifen.gui_maker.component.stat_header.description", 115,
                statDefaultElement("stat_header"), true, false);
        registerStatComponent("stat_list", "lorvifen.gui_maker.component.stat_list", "lorvifen.gui_maker.component.stat_list.description", 120,
                statDefaultElement("stat_list"), true, false);
        registerStatComponent("stat_points", "lorvifen.gui_maker.component.stat_points", "lorvifen.gui_maker.component.stat_points.description", 130,
                statDefaultElement("stat_points"), true, false);
        registerStatComponent("stat_description", "lorvifen.gui_maker.component.stat_description", "lorvifen.gui_maker.component.stat_description.description", 140,
                statDefaultElement("stat_description"), true, false);
        // The lookup uses the element id, not the component id. "stat_increase" finds the element
        // whose type is "stat_increase_button", and "stat_close" finds the one typed
        // "stat_close_button".
        registerStatComponent("stat_increase_button", "lorvifen.gui_maker.component.stat_increase_button", "lorvifen.gui_maker.component.stat_increase_button.description", 150,
                statDefaultElement("stat_increase"), true, true);
        registerStatComponent("stat_close_button", "lorvifen.gui_maker.component.stat_close_button", "lorvifen.gui_maker.component.stat_close_button.description", 160,
                statDefaultElement("stat_close"), true, true);
    }

    /**
     * Fixes the GUI type to stat_allocation and the section key for every stat component. Unlike
     * the quest, teleporter and faction helpers, it attaches no inspector fields.
     */
    private static void registerStatComponent(String id, String label, String description, int order,
                                              JsonObject element, boolean singleton, boolean buttonLike) {
        GuiComponentRegistry.register(GuiComponentType.builder(id, "stat_allocation", label)
                .description(description).sortOrder(order).section("lorvifen.gui_maker.section.stat_allocation")
                .defaultElement(element).singleton(singleton).buttonLike(buttonLike).build());
    }

    /**
     * Base stat element with the short x, y, w and h keys and a dark panel palette. Every stat
     * builder starts here and then overrides colors where it needs to.
     */
    private static JsonObject statElement(String id, String type, int x, int y, int width, int height) {
        JsonObject element = new JsonObject();
        element.addProperty("id", id); element.addProperty("type", type);
        element.addProperty("x", x); element.addProperty("y", y);
        element.addProperty("w", width); element.addProperty("h", height);
        element.addProperty("fillColor", "#151D27"); element.addProperty("fillOpacity", 92);
        element.addProperty("borderColor", "#4B5362"); element.addProperty("borderNone", false);
        element.addProperty("textColor", "#F1F5F9");
        return element;
    }

    /**
     * Builds the stat screen at 960 by 540, with the same base resolution. The root carries
     * background, border and backdrop keys that the stage repeats. This layout writes
     * layoutVersion 4; the quest journal writes 2, and faction and teleporter write 1.
     */
    private static JsonObject statAllocationDefaultLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "stat_allocation");
        root.addProperty("id", "default_stat_gui");
        root.addProperty("layoutVersion", 4);
        root.addProperty("designPreset", "standard");
        net.lorvifen.gameeditor.layout.UiRenderProfile.applyDefaultSprite(root);
        root.addProperty("backgroundColor", "#111820");
        root.addProperty("backgroundOpacity", 100);
        root.addProperty("backgroundColorNone", false);
        root.addProperty("borderColor", "#4B5362");
        root.addProperty("screenBackdropColor", ""); root.addProperty("screenBackdropColorNone", true);
        root.addProperty("screenBackdropOpacity", 0);
        JsonObject stage = new JsonObject();
        stage.addProperty("width", 960); stage.addProperty("height", 540);
        JsonObject base = new JsonObject(); base.addProperty("width", 960); base.addProperty("height", 540);
        stage.add("baseResolution", base); stage.addProperty("backgroundColor", "#111820");
        stage.addProperty("backgroundColorNone", false); stage.addProperty("backgroundFrameNone", false);
        stage.addProperty("backgroundColorOpacity", 100); stage.addProperty("backgroundOverlayColor", "");
        stage.addProperty("backgroundOverlayColorNone", true); stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundMaterial", "none"); stage.addProperty("borderColor", "#4B5362");
        stage.addProperty("screenBackdropColor", ""); stage.addProperty("screenBackdropColorNone", true);
        stage.addProperty("screenBackdropOpacity", 0);
        root.add("stage", stage);
        // The list spans x 20 to 380 and y 92 to 516. An 8-pixel gap leads to the 2-wide divider
        // at 388 to 390, then 6 more to the right column at 396. That column runs to 940, 20
        // pixels inside 960, matching the header's 20 to 940. On the right: points 92 to 220,
        // description 236 to 452, a 2-high divider at 452, then the buttons at 468 to 516.
        JsonArray elements = new JsonArray();
        JsonObject header = statElement("stat_header", "stat_header", 20, 16, 920, 60);
        header.addProperty("fillColor", "#18232F"); header.addProperty("fillOpacity", 96);
        header.addProperty("borderColor", "#607D9F"); header.addProperty("subtextColor", "#AEB7C5");
        header.addProperty("accentColor", "#A7FF70"); header.addProperty("separatorColor", "#607D9F");
        elements.add(header);
        JsonObject list = statElement("stat_list", "stat_list", 20, 92, 360, 424);
        list.addProperty("fillColor", "#121923"); list.addProperty("fillOpacity", 96);
        list.addProperty("borderColor", "#556172"); list.addProperty("subtextColor", "#AEB7C5");
        list.addProperty("headingColor", "#8DB7FF"); list.addProperty("selectedColor", "#315A82");
        list.addProperty("hoverColor", "#243B54"); list.addProperty("separatorColor", "#556172");
        list.addProperty("headerHeight", 44); list.addProperty("contentPadding", 8);
        list.addProperty("rowHeight", 56); list.addProperty("rowGap", 4); list.addProperty("iconSize", 32);
        list.addProperty("scrollbarWidth", 6); list.addProperty("scrollbarRightInset", 5);
        list.addProperty("scrollbarMinThumbHeight", 20); list.addProperty("scrollbarTrackColor", "#111820");
        list.addProperty("scrollbarThumbColor", "#6FA8FF");
        elements.add(list);
        elements.add(statDivider("stat_column_divider", 388, 92, 2, 424));
        JsonObject points = statElement("stat_points", "stat_points", 396, 92, 544, 128);
        points.addProperty("fillColor", "#18232F"); points.addProperty("fillOpacity", 96);
        points.addProperty("borderColor", "#556172"); points.addProperty("subtextColor", "#AEB7C5");
        points.addProperty("accentColor", "#A7FF70"); points.addProperty("separatorColor", "#556172");
        points.addProperty("iconSize", 42);
        elements.add(points);
        JsonObject description = statElement("stat_description", "stat_description", 396, 236, 544, 216);
        description.addProperty("fillColor", "#141C26"); description.addProperty("fillOpacity", 96);
        description.addProperty("headerColor", "#8DB7FF"); description.addProperty("separatorColor", "#556172");
        elements.add(description);
        elements.add(statDivider("stat_action_divider", 396, 452, 544, 2));
        // Increase spans 396 to 748 and close 764 to 940, a 16-pixel gap. The four colors are
        // fill, hover fill, border and hover border, in statButton's parameter order.
        elements.add(statButton("stat_increase", "stat_increase_button", 396, 468, 352, 48,
                "#315E48", "#43805F", "#5F8370", "#83C7A0"));
        elements.add(statButton("stat_close", "stat_close_button", 764, 468, 176, 48,
                "#343B45", "#4A535F", "#677181", "#9DC5FF"));
        root.add("elements", elements);
        return root;
    }

    /**
     * A divider is an element of type "panel" with a solid fill of the separator color and no
     * border. No component type of its own is registered for it.
     */
    private static JsonObject statDivider(String id, int x, int y, int width, int height) {
        JsonObject element = statElement(id, "panel", x, y, width, height);
        element.addProperty("fillColor", "#556172"); element.addProperty("fillOpacity", 100);
        element.addProperty("borderNone", true);
        return element;
    }

    /**
     * Replaces the base fill at full opacity and adds hover fill and hover border. The text color
     * becomes "#F2F4F7" in place of the base "#F1F5F9".
     */
    private static JsonObject statButton(String id, String type, int x, int y, int width, int height,
                                         String fill, String hoverFill, String border, String hoverBorder) {
        JsonObject element = statElement(id, type, x, y, width, height);
        element.addProperty("fillColor", fill); element.addProperty("fillOpacity", 100);
        element.addProperty("hoverFillColor", hoverFill); element.addProperty("borderColor", border);
        element.addProperty("hoverBorderColor", hoverBorder); element.addProperty("textColor", "#F2F4F7");
        return element;
    }

    /**
     * Returns a deep copy of the first layout element, in array order, whose "id" equals id;
     * entries that are not objects are skipped. An unknown id gives an empty JsonObject, not null.
     * An object entry without an "id" would make get return null and getAsString throw; every
     * element built in statAllocationDefaultLayout has one.
     */
    private static JsonObject statDefaultElement(String id) {
        JsonArray elements = statAllocationDefaultLayout().getAsJsonArray("elements");
        for (JsonElement element : elements) {
            if (element.isJsonObject() && id.equals(element.getAsJsonObject().get("id").getAsString())) {
                return element.getAsJsonObject().deepCopy();
            }
        }
        return new JsonObject();
    }

    /**
     * Overload that registers with an empty inspector list.
     */
    private static void registerQuestJournalComponent(String id, String label, String description, int order,
                                                      JsonObject defaultElement, boolean buttonLike) {
        registerQuestJournalComponent(id, label, description, order, defaultElement, buttonLike, List.of());
    }

    /**
     * Forces singleton true and the quest journal section for every quest journal component; only
     * buttonLike and the inspector list vary.
     */
    private static void registerQuestJournalComponent(String id, String label, String description, int order,
                                                      JsonObject defaultElement, boolean buttonLike,
                                                      List<GuiInspectorField> inspectorFields) {
        GuiComponentRegistry.register(GuiComponentType.builder(id, "quest_journal", label)
                .description(description).sortOrder(order).section("lorvifen.gui_maker.section.quest_journal")
                .defaultElement(defaultElement).inspectorFields(inspectorFields).singleton(true).buttonLike(buttonLike).build());
    }

    /**
     * Unlike the other element helpers in this class, this one writes the size under "width" and
     * "height" rather than "w" and "h". The base is a dark fill at opacity 88, a border color with
     * borderNone false, and light text.
     */
    private static JsonObject questJournalElement(String id, String type, int x, int y, int width, int height) {
        JsonObject element = new JsonObject();
        element.addProperty("id", id); element.addProperty("type", type);
        element.addProperty("x", x); element.addProperty("y", y);
        element.addProperty("width", width); element.addProperty("height", height);
        element.addProperty("fillColor", "#20252D"); element.addProperty("fillOpacity", 88);
        element.addProperty("borderColor", "#4B5362"); element.addProperty("borderNone", false);
        element.addProperty("textColor", "#F1F5F9");
        return element;
    }

    /**
     * The tab strip sits at 24,54, 270 by 56, between the search bar (ending at 46) and the list
     * (starting at 118).
     */
    private static JsonObject questTabsDefault() {
        JsonObject element = questJournalElement("quest_tabs", "quest_tabs", 24, 54, 270, 56);
        element.addProperty("columns", 2);
        element.addProperty("columnGap", 4);
        element.addProperty("rowGap", 4);
        element.addProperty("padding", 2);
        element.addProperty("activeFillColor", "#345A78"); element.addProperty("hoverFillColor", "#2C3B4D");
        element.addProperty("inactiveFillColor", "#1B2531"); element.addProperty("activeTextColor", "#FFFFFF");
        element.addProperty("inactiveTextColor", "#D8DDE8"); element.addProperty("activeBorderColor", "#8DB7FF");
        element.addProperty("inactiveBorderColor", "#48515F"); element.addProperty("iconSize", 14);
        element.addProperty("iconGap", 4);
        // Adds three icon keys per filter, twelve in all, such as allIconMode, allIconImage and
        // allIconItem, set to "none" or empty. The same four names in the same order drive the
        // loop in questTabInspectorFields, which builds inspector fields for exactly these keys.
        for (String filter : new String[] {"all", "in_progress", "available", "finished"}) {
            element.addProperty(filter + "IconMode", "none");
            element.addProperty(filter + "IconImage", "");
            element.addProperty(filter + "IconItem", "");
        }
        return element;
    }

    /**
     * The first thirteen fields mirror the scalar defaults that questTabsDefault writes. The icon
     * fields follow with ordering numbers from 200, three consecutive numbers per filter: all gets
     * 200 to 202, in_progress 203 to 205, available 206 to 208 and finished 209 to 211. Labels are
     * built as quest_filter_ plus the filter, then _mode, _image or _item.
     */
    private static List<GuiInspectorField> questTabInspectorFields() {
        List<GuiInspectorField> fields = new ArrayList<>();
        fields.add(GuiInspectorField.integer("columns", "lorvifen.gui_maker.field.quest_filter_columns", 2, 1, 4, 10));
        fields.add(GuiInspectorField.integer("columnGap", "lorvifen.gui_maker.field.quest_filter_column_gap", 4, 0, 24, 20));
        fields.add(GuiInspectorField.integer("rowGap", "lorvifen.gui_maker.field.quest_filter_row_gap", 4, 0, 24, 30));
        fields.add(GuiInspectorField.integer("padding", "lorvifen.gui_maker.field.quest_filter_padding", 2, 0, 24, 40));
        fields.add(GuiInspectorField.integer("iconSize", "lorvifen.gui_maker.field.quest_filter_icon_size", 14, 8, 64, 50));
        fields.add(GuiInspectorField.integer("iconGap", "lorvifen.gui_maker.field.quest_filter_icon_gap", 4, 0, 24, 60));
        fields.add(GuiInspectorField.color("activeFillColor", "lorvifen.gui_maker.field.quest_filter_active_fill", "#345A78", 70));
        fields.add(GuiInspectorField.color("hoverFillColor", "lorvifen.gui_maker.field.quest_filter_hover_fill", "#2C3B4D", 80));
        fields.add(GuiInspectorField.color("inactiveFillColor", "lorvifen.gui_maker.field.quest_filter_inactive_fill", "#1B2531", 90));
        fields.add(GuiInspectorField.color("activeTextColor", "lorvifen.gui_maker.field.quest_filter_active_text", "#FFFFFF", 100));
        fields.add(GuiInspectorField.color("inactiveTextColor", "lorvifen.gui_maker.field.quest_filter_inactive_text", "#D8DDE8", 110));
        fields.add(GuiInspectorField.color("activeBorderColor", "lorvifen.gui_maker.field.quest_filter_active_border", "#8DB7FF", 120));
        fields.add(GuiInspectorField.color("inactiveBorderColor", "lorvifen.gui_maker.field.quest_filter_inactive_border", "#48515F", 130));
        int order = 200;
        for (String filter : new String[] {"all", "in_progress", "available", "finished"}) {
            String label = "lorvifen.gui_maker.field.quest_filter_" + filter;
            fields.add(GuiInspectorField.select(filter + "IconMode", label + "_mode", "none",
                    List.of("none", "image", "item"), order++));
            fields.add(GuiInspectorField.asset(filter + "IconImage", label + "_image", "", order++));
            fields.add(GuiInspectorField.item(filter + "IconItem", label + "_item", "", order++));
        }
        // List.copyOf gives an unmodifiable list, so the registered fields cannot be changed
        // through the ArrayList built above.
        return List.copyOf(fields);
    }

    /**
     * Writes row, header, scrollbar and per-state colors onto the given list element in place and
     * returns nothing. The caller keeps using the same object.
     */
    private static void addQuestListDefaults(JsonObject element) {
        element.addProperty("rowHeight", 38); element.addProperty("rowGap", 3);
        element.addProperty("rowFillColor", "#18202B"); element.addProperty("hoverColor", "#2B3B50");
        element.addProperty("selectedColor", "#345A78"); element.addProperty("subtextColor", "#AEB7C5");
        element.addProperty("trackedColor", "#A7FF70"); element.addProperty("packHeaderColor", "#202D3C");
        element.addProperty("packTextColor", "#9DC5FF"); element.addProperty("categoryHeaderColor", "#1B2735");
        element.addProperty("categoryTextColor", "#E7C979"); element.addProperty("categoryHoverColor", "#253447");
        element.addProperty("scrollbarWidth", 4);
        element.addProperty("scrollbarRightInset", 2);
        element.addProperty("scrollbarMinThumbHeight", 14);
        element.addProperty("scrollbarTrackColor", "#111820");
        element.addProperty("scrollbarThumbColor", "#6FA8FF");
        element.addProperty("lockedColor", "#8D96A5"); element.addProperty("availableColor", "#7FB5FF");
        element.addProperty("activeColor", "#FFD067"); element.addProperty("readyColor", "#72DC93");
        element.addProperty("completedColor", "#78B8A0"); element.addProperty("failedColor", "#FF7777");
        element.addProperty("cooldownColor", "#B29AE8"); element.addProperty("unknownColor", "#8D96A5");
    }

    private static List<GuiInspectorField> questSearchInspectorFields() {
        return List.of(
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#F1F5F9", 10),
                GuiInspectorField.color("placeholderColor", "lorvifen.gui_maker.field.quest_placeholder_color", "#8D96A5", 20)
        );
    }

    /**
     * These defaults match what addQuestListDefaults writes. The one exception is textColor, which
     * matches the "#F1F5F9" base from questJournalElement.
     */
    private static List<GuiInspectorField> questListInspectorFields() {
        return List.of(
                GuiInspectorField.integer("rowHeight", "lorvifen.gui_maker.field.quest_row_height", 38, 24, 96, 10),
                GuiInspectorField.integer("rowGap", "lorvifen.gui_maker.field.quest_row_gap", 3, 0, 16, 20),
                GuiInspectorField.color("rowFillColor", "lorvifen.gui_maker.field.quest_row_fill", "#18202B", 30),
                GuiInspectorField.color("hoverColor", "lorvifen.gui_maker.field.quest_row_hover", "#2B3B50", 40),
                GuiInspectorField.color("selectedColor", "lorvifen.gui_maker.field.quest_row_selected", "#345A78", 50),
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#F1F5F9", 60),
                GuiInspectorField.color("subtextColor", "lorvifen.gui_maker.field.quest_subtext_color", "#AEB7C5", 70),
                GuiInspectorField.color("trackedColor", "lorvifen.gui_maker.field.quest_tracked_color", "#A7FF70", 80),
                GuiInspectorField.color("lockedColor", "lorvifen.gui_maker.field.quest_state_locked_color", "#8D96A5", 90),
                GuiInspectorField.color("availableColor", "lorvifen.gui_maker.field.quest_state_available_color", "#7FB5FF", 100),
                GuiInspectorField.color("activeColor", "lorvifen.gui_maker.field.quest_state_active_color", "#FFD067", 110),
                GuiInspectorField.color("readyColor", "lorvifen.gui_maker.field.quest_state_ready_color", "#72DC93", 120),
                GuiInspectorField.color("completedColor", "lorvifen.gui_maker.field.quest_state_completed_color", "#78B8A0", 130),
                GuiInspectorField.color("failedColor", "lorvifen.gui_maker.field.quest_state_failed_color", "#FF7777", 140),
                GuiInspectorField.color("cooldownColor", "lorvifen.gui_maker.field.quest_state_cooldown_color", "#B29AE8", 150),
                GuiInspectorField.color("unknownColor", "lorvifen.gui_maker.field.quest_state_unknown_color", "#8D96A5", 160),
                GuiInspectorField.integer("scrollbarWidth", "lorvifen.gui_maker.field.quest_scrollbar_width", 4, 1, 14, 170),
                GuiInspectorField.integer("scrollbarRightInset", "lorvifen.gui_maker.field.quest_scrollbar_inset", 2, 0, 24, 180),
                GuiInspectorField.integer("scrollbarMinThumbHeight", "lorvifen.gui_maker.field.quest_scrollbar_min_thumb", 14, 6, 128, 190),
                GuiInspectorField.color("scrollbarTrackColor", "lorvifen.gui_maker.field.quest_scrollbar_track", "#111820", 200),
                GuiInspectorField.color("scrollbarThumbColor", "lorvifen.gui_maker.field.quest_scrollbar_thumb", "#6FA8FF", 210)
        );
    }

    private static List<GuiInspectorField> questTitleInspectorFields() {
        return List.of(
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#F3F5F8", 10),
                GuiInspectorField.color("subtextColor", "lorvifen.gui_maker.field.quest_subtext_color", "#A8B0BD", 20)
        );
    }

    private static List<GuiInspectorField> questDescriptionInspectorFields() {
        return List.of(
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#CDD3DC", 10),
                GuiInspectorField.color("warningColor", "lorvifen.gui_maker.field.quest_warning_color", "#FFA05A", 20)
        );
    }

    /**
     * These defaults match the keys that questObjectivesDefault writes. headingColor, textColor
     * and completeColor are offered here but not written into that element, so it keeps the base
     * text color from questJournalElement.
     */
    private static List<GuiInspectorField> questObjectivesInspectorFields() {
        return List.of(
                GuiInspectorField.color("headingColor", "lorvifen.gui_maker.field.quest_heading_color", "#E7C979", 10),
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#CDD3DC", 20),
                GuiInspectorField.color("completeColor", "lorvifen.gui_maker.field.quest_complete_color", "#70CF8C", 30),
                GuiInspectorField.color("blockedColor", "lorvifen.gui_maker.field.quest_blocked_color", "#737B87", 40),
                GuiInspectorField.integer("targetRowHeight", "lorvifen.gui_maker.field.quest_target_row_height", 34, 24, 80, 50),
                GuiInspectorField.integer("textRowHeight", "lorvifen.gui_maker.field.quest_text_row_height", 12, 10, 32, 60),
                GuiInspectorField.integer("rowGap", "lorvifen.gui_maker.field.quest_row_gap", 2, 0, 12, 70),
                GuiInspectorField.integer("targetRenderSize", "lorvifen.gui_maker.field.quest_target_render_size", 30, 16, 64, 80),
                GuiInspectorField.integer("targetTextGap", "lorvifen.gui_maker.field.quest_target_text_gap", 6, 0, 20, 90),
                GuiInspectorField.integer("indentWidth", "lorvifen.gui_maker.field.quest_objective_indent", 8, 2, 20, 100),
                GuiInspectorField.color("targetFillColor", "lorvifen.gui_maker.field.quest_target_fill", "#111820", 110),
                GuiInspectorField.color("targetBorderColor", "lorvifen.gui_maker.field.quest_target_border", "#48515F", 120),
                GuiInspectorField.integer("scrollStep", "lorvifen.gui_maker.field.quest_scroll_step", 18, 8, 64, 130),
                GuiInspectorField.integer("scrollbarWidth", "lorvifen.gui_maker.field.quest_scrollbar_width", 4, 1, 14, 140),
                GuiInspectorField.integer("scrollbarRightInset", "lorvifen.gui_maker.field.quest_scrollbar_inset", 2, 0, 24, 150),
                GuiInspectorField.integer("scrollbarMinThumbHeight", "lorvifen.gui_maker.field.quest_scrollbar_min_thumb", 14, 6, 128, 160),
                GuiInspectorField.color("scrollbarTrackColor", "lorvifen.gui_maker.field.quest_scrollbar_track", "#111820", 170),
                GuiInspectorField.color("scrollbarThumbColor", "lorvifen.gui_maker.field.quest_scrollbar_thumb", "#6FA8FF", 180)
        );
    }

    private static List<GuiInspectorField> questRewardsInspectorFields() {
        return List.of(
                GuiInspectorField.color("headingColor", "lorvifen.gui_maker.field.quest_heading_color", "#E7C979", 10),
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#CDD3DC", 20)
        );
    }

    /**
     * The hover fill default is passed in per button, so each inspector matches its own element.
     * The other five defaults are the same fixed values that questButton writes.
     */
    private static List<GuiInspectorField> questButtonInspectorFields(String hoverFill) {
        return List.of(
                GuiInspectorField.color("textColor", "lorvifen.gui_maker.field.quest_text_color", "#F2F4F7", 10),
                GuiInspectorField.color("hoverFillColor", "lorvifen.gui_maker.field.quest_button_hover_fill", hoverFill, 20),
                GuiInspectorField.color("hoverBorderColor", "lorvifen.gui_maker.field.quest_button_hover_border", "#9DC5FF", 30),
                GuiInspectorField.color("disabledFillColor", "lorvifen.gui_maker.field.quest_button_disabled_fill", "#171A20", 40),
                GuiInspectorField.color("disabledBorderColor", "lorvifen.gui_maker.field.quest_button_disabled_border", "#303844", 50),
                GuiInspectorField.color("disabledTextColor", "lorvifen.gui_maker.field.quest_button_disabled_text", "#777F8E", 60)
        );
    }

    /**
     * Starts from the base element, replaces fill, opacity, border and text color, and adds hover
     * and disabled colors. Only fill and hover vary between buttons.
     */
    private static JsonObject questButton(String id, String type, int x, int y, int width, int height, String fill, String hover) {
        JsonObject element = questJournalElement(id, type, x, y, width, height);
        element.addProperty("fillColor", fill); element.addProperty("fillOpacity", 100);
        element.addProperty("hoverFillColor", hover); element.addProperty("borderColor", "#677181");
        element.addProperty("hoverBorderColor", "#9DC5FF"); element.addProperty("textColor", "#F2F4F7");
        element.addProperty("disabledFillColor", "#171A20"); element.addProperty("disabledBorderColor", "#303844");
        element.addProperty("disabledTextColor", "#777F8E");
        return element;
    }

    /**
     * The objectives box sits at 314,168, 462 by 124, between the description (ending at 160) and
     * the rewards (starting at 300).
     */
    private static JsonObject questObjectivesDefault() {
        JsonObject element = questJournalElement("quest_objectives", "quest_objectives", 314, 168, 462, 124);
        element.addProperty("targetRowHeight", 34);
        element.addProperty("textRowHeight", 12);
        element.addProperty("rowGap", 2);
        element.addProperty("targetRenderSize", 30);
        element.addProperty("targetTextGap", 6);
        element.addProperty("indentWidth", 8);
        element.addProperty("targetFillColor", "#111820");
        element.addProperty("targetBorderColor", "#48515F");
        element.addProperty("blockedColor", "#737B87");
        element.addProperty("scrollStep", 18);
        element.addProperty("scrollbarWidth", 4);
        element.addProperty("scrollbarRightInset", 2);
        element.addProperty("scrollbarMinThumbHeight", 14);
        element.addProperty("scrollbarTrackColor", "#111820");
        element.addProperty("scrollbarThumbColor", "#6FA8FF");
        return element;
    }

    /**
     * Builds the 800 by 450 quest journal layout from the same helpers as the component defaults.
     * The left column at x 24 holds search (22 to 46), tabs (54 to 110) and list (118 to 404). The
     * right column, x 314 to 776, stacks title, description, objectives and rewards with 8-pixel
     * gaps, then the button row 12 pixels below. The tabs are added before the search bar although
     * they sit below it, so array order is not vertical order.
     */
    private static JsonObject questJournalDefaultLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "quest_journal");
        root.addProperty("id", "default_quest_journal_gui");
        root.addProperty("layoutVersion", 2);
        root.addProperty("designPreset", "standard");
        net.lorvifen.gameeditor.layout.UiRenderProfile.applyDefaultSprite(root);
        JsonObject stage = new JsonObject(); stage.addProperty("width", 800); stage.addProperty("height", 450);
        JsonObject base = new JsonObject(); base.addProperty("width", 800); base.addProperty("height", 450);
        stage.add("baseResolution", base); root.add("stage", stage);
        root.addProperty("backgroundColor", "#10151C"); root.addProperty("backgroundColorNone", false);
        JsonArray elements = new JsonArray();
        elements.add(questTabsDefault());
        elements.add(questJournalElement("quest_search", "quest_search", 24, 22, 270, 24));
        JsonObject list = questJournalElement("quest_list", "quest_list", 24, 118, 270, 286);
        addQuestListDefaults(list); elements.add(list);
        elements.add(questJournalElement("quest_title", "quest_title", 314, 22, 462, 48));
        elements.add(questJournalElement("quest_description", "quest_description", 314, 78, 462, 82));
        elements.add(questObjectivesDefault());
        elements.add(questJournalElement("quest_rewards", "quest_rewards", 314, 300, 462, 70));
        // The track button is the only element written with visible false. It shares its top-left
        // corner with accept and abandon, and those two share one rectangle.
        JsonObject track = questButton("quest_track", "quest_track_button", 314, 382, 108, 26, "#3D5D8B", "#5576A7");
        track.addProperty("visible", false); elements.add(track);
        elements.add(questButton("quest_accept", "quest_accept_button", 314, 382, 148, 26, "#315E48", "#43805F"));
        elements.add(questButton("quest_abandon", "quest_abandon_button", 314, 382, 148, 26, "#793A3A", "#A44A4A"));
        elements.add(questButton("quest_refresh", "quest_refresh_button", 470, 382, 148, 26, "#343B45", "#4A535F"));
        elements.add(questButton("quest_close", "quest_close_button", 626, 382, 150, 26, "#343B45", "#4A535F"));
        root.add("elements", elements);
        return root;
    }

    /**
     * Builds each teleporter default element with the same calls teleporterDefaultLayout uses,
     * then registers it with its inspector list. All eight components are singletons, and only the
     * travel and close buttons are buttonLike.
     */
    private static void registerTeleporterComponents() {
        JsonObject search = teleporterElement("teleporter_search", "teleporter_search_bar", 24, 24, 300, 24);
        // The placeholder text is a translation key, marked by placeholderTranslationKey. The
        // inspector field defaults to the same key.
        search.addProperty("placeholder", "screen.lorvifen.teleporter_runtime.search");
        search.addProperty("placeholderTranslationKey", true); search.addProperty("placeholderColor", "#AEB7C5");
        search.addProperty("textColor", "#F1F5F9"); search.addProperty("maxLength", 96);
        registerTeleporterComponent("teleporter_search_bar", "lorvifen.gui_maker.component.teleporter_search_bar",
                "lorvifen.gui_maker.component.teleporter_search_bar.description", 100, search,
                List.of(GuiInspectorField.text("placeholder", "lorvifen.gui_maker.field.placeholder", "screen.lorvifen.teleporter_runtime.search", 100),
                        GuiInspectorField.color("placeholderColor", "lorvifen.gui_maker.field.placeholder_color", "#AEB7C5", 110),
                        GuiInspectorField.integer("maxLength", "lorvifen.gui_maker.field.max_length", 96, 1, 256, 120)),
                true, false);
        JsonObject categories = teleporterElement("teleporter_categories", "teleporter_category_list", 24, 58, 150, 348);
        categories.addProperty("rowHeight", 28); categories.addProperty("iconSize", 18);
        categories.addProperty("selectedColor", "#345A78"); categories.addProperty("hoverColor", "#2B3B50");
        categories.addProperty("textColor", "#E5EAF2"); categories.addProperty("selectedTextColor", "#FFFFFF");
        categories.addProperty("hoverTextColor", "#FFFFFF");
        // Categories and destinations both take their scrollbar defaults from
        // addTeleporterScrollbarDefaults. Their scrollbar inspector fields default to the same
        // five values.
        addTeleporterScrollbarDefaults(categories);
        registerTeleporterComponent("teleporter_category_list", "lorvifen.gui_maker.component.teleporter_category_list",
                "lorvifen.gui_maker.component.teleporter_category_list.description", 110, categories,
                List.of(GuiInspectorField.integer("rowHeight", "lorvifen.gui_maker.field.row_height", 28, 18, 64, 100),
                        GuiInspectorField.integer("iconSize", "lorvifen.gui_maker.field.icon_size", 18, 0, 60, 110),
                        GuiInspectorField.color("selectedColor", "lorvifen.gui_maker.field.selected_color", "#345A78", 120),
                        GuiInspectorField.color("hoverColor", "lorvifen.gui_maker.field.hover_color", "#2B3B50", 130),
                        GuiInspectorField.color("selectedTextColor", "lorvifen.gui_maker.field.selected_text_color", "#FFFFFF", 140),
                        GuiInspectorField.color("hoverTextColor", "lorvifen.gui_maker.field.hover_text_color", "#FFFFFF", 150),
                        GuiInspectorField.integer("scrollbarWidth", "lorvifen.gui_maker.field.scrollbar_width", 4, 1, 16, 160),
                        GuiInspectorField.integer("scrollbarRightInset", "lorvifen.gui_maker.field.scrollbar_right_inset", 2, 0, 32, 170),
                        GuiInspectorField.integer("scrollbarMinThumbHeight", "lorvifen.gui_maker.field.scrollbar_min_thumb_height", 14, 1, 96, 180),
                        GuiInspectorField.color("scrollbarTrackColor", "lorvifen.gui_maker.field.scrollbar_track_color", "#111820", 190),
                        GuiInspectorField.color("scrollbarThumbColor", "lorvifen.gui_maker.field.scrollbar_thumb_color", "#6FA8FF", 200)),
                true, false);
        // Destinations start at x 184, ten pixels right of the category column's edge at 174 (24 +
        // 150), and run to 484. The inspector fields repeat each value written below, including
        // dimmedOpacity 47.
        JsonObject destinations = teleporterElement("teleporter_destinations", "teleporter_destination_list", 184, 58, 300, 348);
        destinations.addProperty("rowHeight", 42); destinations.addProperty("rowGap", 3);
        destinations.addProperty("iconSize", 26); destinations.addProperty("selectedColor", "#4A4F57");
        destinations.addProperty("hoverColor", "#2B3B50"); destinations.addProperty("lockedColor", "#59616D");
        destinations.addProperty("rowFillColor", "#18202B"); destinations.addProperty("textColor", "#F1F5F9");
        destinations.addProperty("subtextColor", "#AEB7C5"); destinations.addProperty("lockedTextColor", "#949CA8");
        destinations.addProperty("lockedSubtextColor", "#7E8793"); destinations.addProperty("dimmedOpacity", 47);
        addTeleporterScrollbarDefaults(destinations);
        registerTeleporterComponent("teleporter_destination_list", "lorvifen.gui_maker.component.teleporter_destination_list",
                "lorvifen.gui_maker.component.teleporter_destination_list.description", 120, destinations,
                List.of(GuiInspectorField.integer("rowHeight", "lorvifen.gui_maker.field.row_height", 42, 22, 96, 100),
                        GuiInspectorField.integer("rowGap", "lorvifen.gui_maker.field.row_gap", 3, 0, 16, 110),
                        GuiInspectorField.integer("iconSize", "lorvifen.gui_maker.field.icon_size", 26, 0, 90, 120),
                        GuiInspectorField.color("selectedColor", "lorvifen.gui_maker.field.selected_color", "#4A4F57", 130),
                        GuiInspectorField.color("hoverColor", "lorvifen.gui_maker.field.hover_color", "#2B3B50", 140),
                        GuiInspectorField.color("lockedColor", "lorvifen.gui_maker.field.locked_color", "#59616D", 150),
                        GuiInspectorField.color("rowFillColor", "lorvifen.gui_maker.field.row_fill_color", "#18202B", 160),
                        GuiInspectorField.color("subtextColor", "lorvifen.gui_maker.field.subtext_color", "#AEB7C5", 170),
                        GuiInspectorField.color("lockedTextColor", "lorvifen.gui_maker.field.locked_text_color", "#949CA8", 180),
                        GuiInspectorField.color("lockedSubtextColor", "lorvifen.gui_maker.field.locked_subtext_color", "#7E8793", 190),
                        GuiInspectorField.integer("dimmedOpacity", "lorvifen.gui_maker.field.dimmed_opacity", 47, 0, 100, 200),
                        GuiInspectorField.integer("scrollbarWidth", "lorvifen.gui_maker.field.scrollbar_width", 4, 1, 16, 210),
                        GuiInspectorField.integer("scrollbarRightInset", "lorvifen.gui_maker.field.scrollbar_right_inset", 2, 0, 32, 220),
                        GuiInspectorField.integer("scrollbarMinThumbHeight", "lorvifen.gui_maker.field.scrollbar_min_thumb_height", 14, 1, 96, 230),
                        GuiInspectorField.color("scrollbarTrackColor", "lorvifen.gui_maker.field.scrollbar_track_color", "#111820", 240),
                        GuiInspectorField.color("scrollbarThumbColor", "lorvifen.gui_maker.field.scrollbar_thumb_color", "#6FA8FF", 250)),
                true, false);
        // Name and description get no inspector fields. Component ids and element ids differ here:
        // the component teleporter_destination_name builds an element with id teleporter_name.
        registerTeleporterComponent("teleporter_destination_name", "lorvifen.gui_maker.component.teleporter_destination_name",
                "lorvifen.gui_maker.component.teleporter_destination_name.description", 130,
                teleporterElement("teleporter_name", "teleporter_destination_name", 510, 58, 266, 30), List.of(), true, false);
        registerTeleporterComponent("teleporter_destination_description", "lorvifen.gui_maker.component.teleporter_destination_description",
                "lorvifen.gui_maker.component.teleporter_destination_description.description", 140,
                teleporterElement("teleporter_description", "teleporter_destination_description", 510, 258, 266, 90), List.of(), true, false);
        registerTeleporterComponent("teleporter_destination_icon", "lorvifen.gui_maker.component.teleporter_destination_icon",
                "lorvifen.gui_maker.component.teleporter_destination_icon.description", 145, teleporterDestinationIconDefault(),
                List.of(GuiInspectorField.integer("itemViewportPercent", "lorvifen.gui_maker.field.icon_render_scale", 72, 16, 100, 100)),
                true, false);
        // Travel and close both carry translation keys as their text. Only travel gets
        // disabledTextColor, because it passes true to addTeleporterButtonDefaults and
        // teleporterButtonFields while close passes false.
        JsonObject travel = teleporterElement("teleporter_travel", "teleporter_action_button", 510, 364, 126, 30);
        travel.addProperty("text", "screen.lorvifen.teleporter_runtime.travel");
        travel.addProperty("textTranslationKey", true);
        addTeleporterButtonDefaults(travel, true);
        registerTeleporterComponent("teleporter_action_button", "lorvifen.gui_maker.component.teleporter_action_button",
                "lorvifen.gui_maker.component.teleporter_action_button.description", 150, travel,
                teleporterButtonFields(true), true, true);
        JsonObject close = teleporterElement("teleporter_close", "teleporter_close_button", 650, 364, 126, 30);
        close.addProperty("text", "screen.lorvifen.teleporter_runtime.close");
        close.addProperty("textTranslationKey", true);
        addTeleporterButtonDefaults(close, false);
        registerTeleporterComponent("teleporter_close_button", "lorvifen.gui_maker.component.teleporter_close_button",
                "lorvifen.gui_maker.component.teleporter_close_button.description", 160, close,
                teleporterButtonFields(false), true, true);
    }

    /**
     * Writes the five scrollbar keys onto the given element in place.
     */
    private static void addTeleporterScrollbarDefaults(JsonObject element) {
        element.addProperty("scrollbarWidth", 4);
        element.addProperty("scrollbarRightInset", 2);
        element.addProperty("scrollbarMinThumbHeight", 14);
        element.addProperty("scrollbarTrackColor", "#111820");
        element.addProperty("scrollbarThumbColor", "#6FA8FF");
    }

    /**
     * Writes text and hover-overlay defaults in place. includeDisabled adds disabledTextColor,
     * with the same value that teleporterButtonFields offers as its default.
     */
    private static void addTeleporterButtonDefaults(JsonObject element, boolean includeDisabled) {
        element.addProperty("textColor", "#F1F5F9");
        element.addProperty("hoverOverlayColor", "#FFFFFF");
        element.addProperty("hoverOverlayOpacity", 13);
        if (includeDisabled) element.addProperty("disabledTextColor", "#7F8896");
    }

    /**
     * Field orders are 100, 110 and 120, so the optional disabled text color comes last. The list
     * is returned unmodifiable.
     */
    private static List<GuiInspectorField> teleporterButtonFields(boolean includeDisabled) {
        ArrayList<GuiInspectorField> fields = new ArrayList<>();
        fields.add(GuiInspectorField.color("hoverOverlayColor", "lorvifen.gui_maker.field.hover_overlay_color", "#FFFFFF", 100));
        fields.add(GuiInspectorField.integer("hoverOverlayOpacity", "lorvifen.gui_maker.field.hover_overlay_opacity", 13, 0, 100, 110));
        if (includeDisabled) fields.add(GuiInspectorField.color("disabledTextColor", "lorvifen.gui_maker.field.disabled_text_color", "#7F8896", 120));
        return List.copyOf(fields);
    }

    /**
     * Passes the literal section "TELEPORTER", where the faction, stat and quest helpers pass a
     * translation key.
     */
    private static void registerTeleporterComponent(String id, String label, String description, int sortOrder,
            JsonObject defaultElement, List<GuiInspectorField> fields, boolean singleton, boolean buttonLike) {
        GuiComponentRegistry.register(GuiComponentType.builder(id, "teleporter", label)
                .description(description).sortOrder(sortOrder).section("TELEPORTER")
                .defaultElement(defaultElement).inspectorFields(fields).singleton(singleton).buttonLike(buttonLike).build());
    }

    /**
     * Each faction default element comes from factionElement or factionListDefault, with the same
     * arguments factionDefaultLayout uses. All ten components are singletons, and only the close
     * button is buttonLike.
     */
    private static void registerFactionComponents() {
        // The placeholder is offered as an inspector field with a translation-key default, but the
        // search bar's default element writes no placeholder key.
        registerFactionComponent("faction_search_bar", "lorvifen.gui_maker.component.faction_search_bar",
                "lorvifen.gui_maker.component.faction_search_bar.description", 100,
                factionElement("faction_search", "faction_search_bar", 24, 24, 300, 24),
                List.of(GuiInspectorField.text("placeholder", "lorvifen.gui_maker.field.placeholder", "screen.lorvifen.faction_overview.search", 100),
                        GuiInspectorField.integer("maxLength", "lorvifen.gui_maker.field.max_length", 64, 1, 256, 110)), true, false);
        registerFactionComponent("faction_list", "lorvifen.gui_maker.component.faction_list",
                "lorvifen.gui_maker.component.faction_list.description", 110, factionListDefault(),
                List.of(GuiInspectorField.integer("rowHeight", "lorvifen.gui_maker.field.row_height", 42, 20, 96, 100),
                        GuiInspectorField.integer("iconSize", "lorvifen.gui_maker.field.icon_size", 24, 8, 64, 110),
                        GuiInspectorField.integer("rowGap", "lorvifen.gui_maker.field.row_gap", 3, 0, 16, 120),
                        GuiInspectorField.bool("showName", "lorvifen.gui_maker.field.show_name", true, 130),
                        GuiInspectorField.bool("showStatus", "lorvifen.gui_maker.field.show_status", true, 140),
                        GuiInspectorField.bool("showPoints", "lorvifen.gui_maker.field.show_points", true, 150),
                        GuiInspectorField.bool("useStateColor", "lorvifen.gui_maker.field.use_state_color", true, 160),
                        GuiInspectorField.color("selectedColor", "lorvifen.gui_maker.field.selected_color", "#4A4F57", 170),
                        GuiInspectorField.color("hoverColor", "lorvifen.gui_maker.field.hover_color", "#2B3B50", 180),
                        GuiInspectorField.integer("scrollbarWidth", "lorvifen.gui_maker.field.scrollbar_width", 5, 2, 14, 190),
                        GuiInspectorField.color("scrollbarTrackColor", "lorvifen.gui_maker.field.scrollbar_track_color", "#202A36", 200),
                        GuiInspectorField.color("scrollbarThumbColor", "lorvifen.gui_maker.field.scrollbar_thumb_color", "#6FA8FF", 210),
                        GuiInspectorField.integer("scrollbarMinThumbHeight", "lorvifen.gui_maker.field.scrollbar_min_thumb_height", 16, 6, 96, 220)),
                true, false);
        // Banner and icon both offer a fallbackImage asset field with an empty default. Neither
        // default element writes that key.
        registerFactionComponent("faction_banner", "lorvifen.gui_maker.component.faction_banner",
                "lorvifen.gui_maker.component.faction_banner.description", 120,
                factionElement("faction_banner", "faction_banner", 344, 24, 432, 104),
                List.of(GuiInspectorField.asset("fallbackImage", "lorvifen.gui_maker.field.fallback_image", "", 100)), true, false);
        registerFactionComponent("faction_icon", "lorvifen.gui_maker.component.faction_icon",
                "lorvifen.gui_maker.component.faction_icon.description", 130,
                factionElement("faction_icon", "faction_icon", 352, 142, 72, 72),
                List.of(GuiInspectorField.asset("fallbackImage", "lorvifen.gui_maker.field.fallback_image", "", 100)), true, false);
        registerFactionComponent("faction_name", "lorvifen.gui_maker.component.faction_name",
                "lorvifen.gui_maker.component.faction_name.description", 140,
                factionElement("faction_name", "faction_name", 438, 142, 338, 24), List.of(), true, false);
        registerFactionComponent("faction_status", "lorvifen.gui_maker.component.faction_status",
                "lorvifen.gui_maker.component.faction_status.description", 150,
                factionElement("faction_status", "faction_status", 438, 174, 158, 20), List.of(), true, false);
        registerFactionComponent("faction_points", "lorvifen.gui_maker.component.faction_points",
                "lorvifen.gui_maker.component.faction_points.description", 160,
                factionElement("faction_points", "faction_points", 608, 174, 168, 20), List.of(), true, false);
        // labelMode offers absolute, tier, remaining and none. The default element writes
        // absolute, with showStateName and showAtMax both true, the same as the inspector
        // defaults.
        JsonObject progress = factionElement("faction_progress", "faction_progress", 344, 224, 230, 22);
        progress.addProperty("labelMode", "absolute"); progress.addProperty("showStateName", true); progress.addProperty("showAtMax", true);
        registerFactionComponent("faction_progress", "lorvifen.gui_maker.component.faction_progress",
                "lorvifen.gui_maker.component.faction_progress.description", 170, progress,
                List.of(GuiInspectorField.select("labelMode", "lorvifen.gui_maker.field.progress_label_mode", "absolute",
                                List.of("absolute", "tier", "remaining", "none"), 100),
                        GuiInspectorField.bool("showStateName", "lorvifen.gui_maker.field.show_state_name", true, 110),
                        GuiInspectorField.bool("showAtMax", "lorvifen.gui_maker.field.show_at_max", true, 120)), true, false);
        JsonObject nextState = factionElement("faction_next_state", "faction_next_state", 582, 224, 194, 22);
        nextState.addProperty("showAtMax", true);
        registerFactionComponent("faction_next_state", "lorvifen.gui_maker.component.faction_next_state",
                "lorvifen.gui_maker.component.faction_next_state.description", 180, nextState,
                List.of(GuiInspectorField.bool("showAtMax", "lorvifen.gui_maker.field.show_at_max", true, 100)), true, false);
        registerFactionComponent("faction_state_description", "lorvifen.gui_maker.component.faction_state_description",
                "lorvifen.gui_maker.component.faction_state_description.description", 190,
                factionElement("faction_state_description", "faction_state_description", 344, 254, 432, 42), List.of(), true, false);
        registerFactionComponent("faction_description", "lorvifen.gui_maker.component.faction_description",
                "lorvifen.gui_maker.component.faction_description.description", 200,
                factionElement("faction_description", "faction_description", 344, 306, 432, 96), List.of(), true, false);
        JsonObject close = factionElement("faction_close", "faction_close_button", 680, 412, 96, 26);
        close.addProperty("text", "screen.lorvifen.faction_overview.close");
        close.addProperty("textTranslationKey", true);
        registerFactionComponent("faction_close_button", "lorvifen.gui_maker.component.faction_close_button",
                "lorvifen.gui_maker.component.faction_close_button.description", 210, close, List.of(), true, true);
    }

    private static void registerFactionComponent(String id, String label, String description, int sortOrder,
        JsonObject defaultElement, List<GuiInspectorField> fields, boolean singleton, boolean buttonLike) {
        GuiComponentRegistry.register(GuiComponentType.builder(id, "faction", label)
            .description(description).sortOrder(sortOrder).section("lorvifen.gui_maker.section.faction")
            .defaultElement(defaultElement).inspectorFields(fields).singleton(singleton).buttonLike(buttonLike).build());
    }

    /**
     * Builds the 800 by 450 faction screen. Left: search 24 to 48 and list 58 to 406, both 300
     * wide. Right, x 344 to 776: banner 24 to 128, then a 72-pixel icon at 352,142. Name starts at
     * 438 (icon edge 424 plus 14); status 438 to 596 and points 608 to 776 share one row. Progress
     * 344 to 574 and next state 582 to 776 follow, then the descriptions. The close button ends at
     * 776,438.
     */
    private static JsonObject factionDefaultLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "faction");
        root.addProperty("id", "default_faction_gui");
        root.addProperty("layoutVersion", 1);
        root.addProperty("designPreset", "standard");
        net.lorvifen.gameeditor.layout.UiRenderProfile.applyDefaultSprite(root);
        JsonObject style = new JsonObject(); style.addProperty("enabled", true); style.addProperty("fillColor", "#1B2531");
        style.addProperty("fillNone", false); style.addProperty("fillOpacity", 88); style.addProperty("borderColor", "#607D9F");
        style.addProperty("borderNone", false); style.addProperty("outlineGlow", 10); root.add("defaultUiStyle", style);
        JsonObject stage = new JsonObject(); stage.addProperty("width", 800); stage.addProperty("height", 450);
        JsonObject base = new JsonObject(); base.addProperty("width", 800); base.addProperty("height", 450);
        stage.add("baseResolution", base); stage.addProperty("screenBackdropColor", "#0B1016");
        stage.addProperty("screenBackdropColorNone", false); stage.addProperty("screenBackdropOpacity", 85);
        stage.addProperty("backgroundColor", "#111820"); stage.addProperty("backgroundColorNone", false);
        stage.addProperty("backgroundColorOpacity", 100); stage.addProperty("backgroundOverlayColor", "#0B1016");
        stage.addProperty("backgroundOverlayColorNone", true); stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundImage", ""); stage.addProperty("backgroundImagePath", "");
        root.add("stage", stage);
        JsonArray elements = new JsonArray();
        elements.add(factionElement("faction_search", "faction_search_bar", 24, 24, 300, 24));
        elements.add(factionListDefault());
        elements.add(factionElement("faction_banner", "faction_banner", 344, 24, 432, 104));
        elements.add(factionElement("faction_icon", "faction_icon", 352, 142, 72, 72));
        elements.add(factionElement("faction_name", "faction_name", 438, 142, 338, 24));
        elements.add(factionElement("faction_status", "faction_status", 438, 174, 158, 20));
        elements.add(factionElement("faction_points", "faction_points", 608, 174, 168, 20));
        JsonObject progress = factionElement("faction_progress", "faction_progress", 344, 224, 230, 22);
        progress.addProperty("labelMode", "absolute"); progress.addProperty("showStateName", true); progress.addProperty("showAtMax", true);
        elements.add(progress);
        JsonObject nextState = factionElement("faction_next_state", "faction_next_state", 582, 224, 194, 22);
        nextState.addProperty("showAtMax", true); elements.add(nextState);
        elements.add(factionElement("faction_state_description", "faction_state_description", 344, 254, 432, 42));
        elements.add(factionElement("faction_description", "faction_description", 344, 306, 432, 96));
        JsonObject close = factionElement("faction_close", "faction_close_button", 680, 412, 96, 26);
        close.addProperty("text", "screen.lorvifen.faction_overview.close"); close.addProperty("textTranslationKey", true);
        elements.add(close); root.add("elements", elements);
        return root;
    }

    /**
     * Faction base element with the short size keys, empty text, a fill at opacity 88 and a border
     * color. It writes no text color.
     */
    private static JsonObject factionElement(String id, String type, int x, int y, int w, int h) {
        JsonObject element = new JsonObject(); element.addProperty("id", id); element.addProperty("type", type);
        element.addProperty("x", x); element.addProperty("y", y); element.addProperty("w", w); element.addProperty("h", h);
        element.addProperty("text", ""); element.addProperty("fillColor", "#1B2531"); element.addProperty("fillOpacity", 88);
        element.addProperty("borderColor", "#607D9F"); return element;
    }

    /**
     * The faction list is the one faction element with row, icon, visibility, selection and
     * scrollbar keys. Both the component registration and the layout call this, so the two start
     * the same.
     */
    private static JsonObject factionListDefault() {
        JsonObject element = factionElement("faction_list", "faction_list", 24, 58, 300, 348);
        element.addProperty("rowHeight", 42); element.addProperty("iconSize", 24); element.addProperty("rowGap", 3);
        element.addProperty("showName", true); element.addProperty("showStatus", true); element.addProperty("showPoints", true);
        element.addProperty("useStateColor", true); element.addProperty("selectedColor", "#4A4F57"); element.addProperty("hoverColor", "#2B3B50");
        element.addProperty("scrollbarWidth", 5); element.addProperty("scrollbarTrackColor", "#202A36");
        element.addProperty("scrollbarThumbColor", "#6FA8FF"); element.addProperty("scrollbarMinThumbHeight", 16);
        return element;
    }

    /**
     * Builds the 800 by 450 teleporter screen. Left: search 24 to 48, then categories (x 24 to
     * 174) and destinations (x 184 to 484), both spanning y 58 to 406. Right column, x 510 to 776:
     * name 58 to 88, icon 100 to 248, description 258 to 348, and at y 364 the travel (510 to 636)
     * and close (650 to 776) buttons.
     */
    private static JsonObject teleporterDefaultLayout() {
        JsonObject root = new JsonObject(); root.addProperty("guiType", "teleporter");
        root.addProperty("id", "default_teleporter_gui"); root.addProperty("layoutVersion", 1);
        root.addProperty("designPreset", "standard");
        JsonObject style = new JsonObject(); style.addProperty("enabled", true); style.addProperty("fillColor", "#1B2531");
        style.addProperty("fillNone", false); style.addProperty("fillOpacity", 90); style.addProperty("borderColor", "#607D9F");
        style.addProperty("borderNone", false); style.addProperty("outlineGlow", 8); root.add("defaultUiStyle", style);
        JsonObject stage = new JsonObject(); stage.addProperty("width", 800); stage.addProperty("height", 450);
        JsonObject base = new JsonObject(); base.addProperty("width", 800); base.addProperty("height", 450);
        stage.add("baseResolution", base); stage.addProperty("backgroundColor", "#111820");
        stage.addProperty("backgroundColorNone", false); stage.addProperty("backgroundColorOpacity", 100);
        stage.addProperty("backgroundOverlayColor", "#0B1016"); stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundOverlayOpacity", 0); stage.addProperty("backgroundImage", ""); stage.addProperty("backgroundImagePath", "");
        stage.addProperty("backgroundImageOpacity", 100); stage.addProperty("backgroundBlur", 0);
        stage.addProperty("backgroundMaterial", "none");
        stage.addProperty("backgroundImageFit", "stretch"); root.add("stage", stage);
        JsonArray elements = new JsonArray();
        JsonObject search = teleporterElement("teleporter_search", "teleporter_search_bar", 24, 24, 300, 24);
        search.addProperty("placeholder", "screen.lorvifen.teleporter_runtime.search");
        search.addProperty("placeholderTranslationKey", true); search.addProperty("placeholderColor", "#AEB7C5");
        search.addProperty("textColor", "#F1F5F9"); search.addProperty("maxLength", 96); elements.add(search);
        JsonObject categories = teleporterElement("teleporter_categories", "teleporter_category_list", 24, 58, 150, 348);
        categories.addProperty("rowHeight", 28); categories.addProperty("iconSize", 18); categories.addProperty("selectedColor", "#345A78");
        categories.addProperty("hoverColor", "#2B3B50"); categories.addProperty("textColor", "#E5EAF2");
        categories.addProperty("selectedTextColor", "#FFFFFF"); categories.addProperty("hoverTextColor", "#FFFFFF");
        addTeleporterScrollbarDefaults(categories);
        elements.add(categories);
        JsonObject destinations = teleporterElement("teleporter_destinations", "teleporter_destination_list", 184, 58, 300, 348);
        destinations.addProperty("rowHeight", 42); destinations.addProperty("rowGap", 3); destinations.addProperty("iconSize", 26);
        destinations.addProperty("selectedColor", "#4A4F57"); destinations.addProperty("hoverColor", "#2B3B50");
        destinations.addProperty("lockedColor", "#59616D"); destinations.addProperty("rowFillColor", "#18202B");
        destinations.addProperty("textColor", "#F1F5F9"); destinations.addProperty("subtextColor", "#AEB7C5");
        destinations.addProperty("lockedTextColor", "#949CA8"); destinations.addProperty("lockedSubtextColor", "#7E8793");
        destinations.addProperty("dimmedOpacity", 47);
        addTeleporterScrollbarDefaults(destinations);
        elements.add(destinations);
        JsonObject destinationName = teleporterElement("teleporter_name", "teleporter_destination_name", 510, 58, 266, 30);
        // In this layout the destination name gets text color "#F1F5F9", while the registered name
        // component keeps teleporterElement's "#D8DDE8". The icon element from
        // teleporterDestinationIconDefault is added between name and description.
        destinationName.addProperty("textColor", "#F1F5F9"); elements.add(destinationName); elements.add(teleporterDestinationIconDefault());
        JsonObject destinationDescription = teleporterElement("teleporter_description", "teleporter_destination_description", 510, 258, 266, 90);
        destinationDescription.addProperty("textColor", "#D8DDE8"); elements.add(destinationDescription);
        JsonObject travel = teleporterElement("teleporter_travel", "teleporter_action_button", 510, 364, 126, 30);
        travel.addProperty("text", "screen.lorvifen.teleporter_runtime.travel"); travel.addProperty("textTranslationKey", true);
        addTeleporterButtonDefaults(travel, true); elements.add(travel);
        JsonObject close = teleporterElement("teleporter_close", "teleporter_close_button", 650, 364, 126, 30);
        close.addProperty("text", "screen.lorvifen.teleporter_runtime.close"); close.addProperty("textTranslationKey", true);
        addTeleporterButtonDefaults(close, false); elements.add(close);
        root.add("elements", elements); return root;
    }

    /**
     * Teleporter base element with the short size keys, empty text, a fill at opacity 90, a border
     * and text color "#D8DDE8".
     */
    private static JsonObject teleporterElement(String id, String type, int x, int y, int w, int h) {
        JsonObject element = new JsonObject(); element.addProperty("id", id); element.addProperty("type", type);
        element.addProperty("x", x); element.addProperty("y", y); element.addProperty("w", w); element.addProperty("h", h);
        element.addProperty("text", ""); element.addProperty("fillColor", "#1B2531"); element.addProperty("fillOpacity", 90);
        element.addProperty("borderColor", "#607D9F"); element.addProperty("textColor", "#D8DDE8");
        return element;
    }

    /**
     * The icon area sits at 510,100, 266 by 148, with mediaInset 10, itemViewportPercent 72 and a
     * viewport color. Registration and layout both call this, so they start equal.
     */
    private static JsonObject teleporterDestinationIconDefault() {
        JsonObject element = teleporterElement("teleporter_icon", "teleporter_destination_icon", 510, 100, 266, 148);
        element.addProperty("mediaInset", 10); element.addProperty("itemViewportPercent", 72);
        element.addProperty("viewportColor", "#0B1016");
        return element;
    }

    /**
     * Registers through the five-argument GuiComponentType constructor without the builder, so no
     * section, default element, singleton flag or inspector fields are given.
     */
    private static void registerComponent(String id, String guiType, String label, String description, int sortOrder) {
        GuiComponentRegistry.register(new GuiComponentType(id, guiType, label, description, sortOrder));
    }

    /**
     * The popup default element has no "id" key; its "type" is the component id. All popup
     * components share the same fill, opacity and border and differ only in box and sort order.
     * None of them gets a section, inspector fields or the singleton flag.
     */
    private static void registerPopupComponent(String id, String label, String description, int sortOrder, int x, int y, int width, int height) {
        JsonObject element = new JsonObject();
        element.addProperty("type", id); element.addProperty("x", x); element.addProperty("y", y);
        element.addProperty("w", width); element.addProperty("h", height); element.addProperty("text", "");
        element.addProperty("fillColor", "#181D24"); element.addProperty("fillOpacity", 88); element.addProperty("fillNone", false);
        element.addProperty("borderColor", "#8DB7FF"); element.addProperty("borderNone", false);
        GuiComponentRegistry.register(GuiComponentType.builder(id, "popup", label)
                .description(description).sortOrder(sortOrder).defaultElement(element).build());
    }

    /**
     * The close button's text is a translation key, marked by textTranslationKey. Fill color and
     * opacity are explicit, with both Inherited flags false, and outlineGlow is 0. Its box,
     * 338,160 to 402,180, sits 18 pixels from the right and 10 from the bottom of the 420 by 190
     * remnant stage.
     */
    private static JsonObject remnantCloseButtonDefault() {
        JsonObject element = new JsonObject();
        element.addProperty("id", "close_button");
        element.addProperty("type", "remnant_close_button");
        element.addProperty("x", 338);
        element.addProperty("y", 160);
        element.addProperty("w", 64);
        element.addProperty("h", 20);
        element.addProperty("text", "lorvifen_rpg_maker.runtime.remnant_msg.close");
        element.addProperty("textTranslationKey", true);
        element.addProperty("fillColor", "#243D63");
        element.addProperty("fillOpacity", 100);
        element.addProperty("fillColorInherited", false);
        element.addProperty("fillOpacityInherited", false);
        element.addProperty("borderColor", "#8DB7FF");
        element.addProperty("borderNone", false);
        element.addProperty("outlineGlow", 0);
        return element;
    }

    /**
     * Every action registered here passes routeAction true. Only go_stat_builder also gets a flow
     * executor in this method.
     */
    private static void registerBuiltinDialogueTypes() {
        registerDialogueAction("goto", "Goto", "Move to another dialogue node.", 100, true);
        registerDialogueAction("command", "Command", "Run a server command.", 110, true);
        registerDialogueAction("go_shop", "Go Shop", "Open the NPC shop flow.", 130, true);
        registerDialogueAction("go_teleporter", "Go Teleporter", "Open a Teleporter Set flow.", 140, true);
        registerDialogueAction("go_stat_builder", "Go Stat Builder", "Open the player stat allocation screen.", 145, true);
        // Registered right after the action type with the same id. The executor ignores the
        // context entity and the action, opens the stat view for the player through
        // StatRuntimeViewService, and returns DialogueActionOutcome.CLOSE_DIALOGUE.
        DialogueActionRegistry.registerFlowExecutor("go_stat_builder", (player, contextEntity, action) -> {
            StatRuntimeViewService.open(player);
            return DialogueActionOutcome.CLOSE_DIALOGUE;
        });
        registerDialogueAction("tag", "Tag", "Add or remove player tags.", 150, true);
        registerDialogueAction("close", "Close", "Close the dialogue.", 160, true);
        registerDialogueAction("item", "Item", "Give, take, or set player inventory items.", 170, true);
        registerDialogueAction("faction_score", "Faction Score", "Add, take, or set CustomNPCs faction points.", 180, true);
        registerDialogueAction("advancement", "Advancement", "Grant or revoke a player advancement.", 190, true);
        registerDialogueAction("gecko_animation", "Gecko Animation", "Play a GeckoLib animation on the dialogue NPC.", 200, true);
        registerDialogueAction("ftb_task", "FTB Task", "Check or update an FTB quest task.", 300, true);
        registerDialogueAction("ftb_complete", "FTB Complete", "Complete an FTB quest.", 310, true);

        // Each condition type takes an id, a label, a description and a number. tag, item,
        // faction_score, advancement and ftb_task are also action ids. The numbers run 110 to 160
        // and then jump to 300 and 310 for the two FTB entries, the same split as the actions use.
        DialogueConditionRegistry.register(new DialogueConditionType("tag", "Tag",
                "Check player tag state.", 110));
        DialogueConditionRegistry.register(new DialogueConditionType("item", "Item",
                "Check player inventory item state.", 120));
        DialogueConditionRegistry.register(new DialogueConditionType("faction_score", "Faction Score", "Check CustomNPCs faction points.", 130));
        DialogueConditionRegistry.register(new DialogueConditionType("scoreboard", "Scoreboard", "Check a player scoreboard objective.", 140));
        DialogueConditionRegistry.register(new DialogueConditionType("advancement", "Advancement", "Check player advancement state.", 150));
        DialogueConditionRegistry.register(new DialogueConditionType(
                "cnpc_stored_data", "CustomNPCs Stored Data",
                "Compare CustomNPCs script Stored Data without modifying it.",
                160));
        DialogueConditionRegistry.register(new DialogueConditionType("ftb", "FTB Quest", "Check FTB quest state.", 300));
        DialogueConditionRegistry.register(new DialogueConditionType("ftb_task", "FTB Task", "Check FTB quest task state.", 310));
    }


    /**
     * Wraps the arguments in a DialogueActionType and registers it.
     */
    private static void registerDialogueAction(String id, String label, String description, int sortOrder,
                                               boolean routeAction) {
        DialogueActionRegistry.register(new DialogueActionType(id, label, description, sortOrder, routeAction));
    }


    /**
     * The item preview default sits at 10,8, 32 by 32. tiltDegrees repeats the -24 of
     * rotationXDegrees and has no inspector field. entranceStage is "item" here, while the shared
     * entranceStage inspector field defaults to "content".
     */
    private static JsonObject tooltipItemElement() {
        JsonObject value = tooltipElement("item_preview", "tooltip_item", 10, 8, 32, 32);
        value.addProperty("previewItem", "minecraft:netherite_sword");
        value.addProperty("itemRenderMode", "item_spin");
        value.addProperty("itemModelView", "3d");
        value.addProperty("itemEntranceMode", "grow");
        value.addProperty("itemSize", 24); value.addProperty("modelScalePercent", 100);
        value.addProperty("slotFrame", true); value.addProperty("showDecorations", false);
        value.addProperty("spinSpeed", 42); value.addProperty("rotationXDegrees", -24);
        value.addProperty("rotationYDegrees", 0); value.addProperty("rotationZDegrees", 0);
        value.addProperty("tiltDegrees", -24);
        value.addProperty("entranceStage", "item");
        return value;
    }

    /**
     * The image default sits at 12,12, 128 by 82, with empty image and path and the stretch fit.
     */
    private static JsonObject tooltipImageElement() {
        JsonObject value = tooltipElement("tooltip_image", "image", 12, 12, 128, 82);
        value.addProperty("image", "");
        value.addProperty("imagePath", "");
        value.addProperty("imageFit", "stretch");
        // normalize is given a new empty object, so the copied keys are whatever defaults it fills
        // in. Each value is deep-copied, so the element holds its own instances. entranceStage is
        // written after the loop, so it overrides any key of that name the copy brought in.
        com.google.gson.JsonObject animation =
                net.lorvifen.gameeditor.item.TooltipTextureAnimation.normalize(
                        new com.google.gson.JsonObject());
        for (String key : animation.keySet()) value.add(key, animation.get(key).deepCopy());
        value.addProperty("entranceStage", "content");
        return value;
    }

    /**
     * Appends entranceStage (none, surface, frame, item or content; default content; order 900)
     * after the caller's fields, behind any field with a lower order. The null check covers only a
     * null array; List.of throws NullPointerException for a null entry inside it. The result is
     * unmodifiable.
     */
    private static List<GuiInspectorField> tooltipInspectorFields(GuiInspectorField... fields) {
        List<GuiInspectorField> result = new ArrayList<>();
        if (fields != null) result.addAll(List.of(fields));
        result.add(GuiInspectorField.select("entranceStage",
                "lorvifen.gui_maker.tooltip.entrance_stage", "content",
                List.of("none", "surface", "frame", "item", "content"), 900));
        return List.copyOf(result);
    }

    /**
     * The split default sits at 10,48, 220 by 88: vertical, 50 percent, an 8-pixel gap, and the
     * divider's line color and thickness.
     */
    private static JsonObject tooltipSplitElement() {
        JsonObject value = tooltipElement("tooltip_split", "tooltip_split", 10, 48, 220, 88);
        value.addProperty("splitDirection", "vertical");
        value.addProperty("splitPercent", 50);
        value.addProperty("splitGap", 8);
        value.addProperty("lineColor", "#80556172");
        value.addProperty("thickness", 1);
        return value;
    }
}
