/*
 * Declares every item this mod adds on a NeoForge deferred register. Each public Identifier
 * constant names one item, and the matching DeferredItem registers a supplier that builds that
 * item with a registry key made from the same Identifier. No item object exists until
 * register(modBus) attaches the register to the mod event bus and the bus runs registration.
 * Editor tools, weapons and armor pieces stack to 1 and currency stacks to 64. The generic
 * database item and consumable keep the Item.Properties default stack size.
 */
package net.lorvifen.gameeditor;

import net.lorvifen.gameeditor.item.DialogueEditorItem;
import net.lorvifen.gameeditor.item.DrmDefinitionArmorItem;
import net.lorvifen.gameeditor.item.DrmDefinitionItem;
import net.lorvifen.gameeditor.item.PhysicalCurrencyItem;
import net.lorvifen.gameeditor.remnant.RemnantMsgSetterItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LorvifenGameEditorItems {
    /**
     * The register is private, so other code reaches these items only through the DeferredItem
     * fields below. Every entry name in it must be distinct within the mod namespace.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(LorvifenGameEditorMod.MODID);
    /**
     * The ids are public so other code can compare or look up an item by id without resolving its
     * DeferredItem. The path, for example "dialogue_editor", is also the name registered under the
     * lorvifen_rpg_maker namespace.
     */
    public static final Identifier DIALOGUE_EDITOR_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "dialogue_editor");
    public static final Identifier REMNANT_MSG_SETTER_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "remnant_msg_setter");
    public static final Identifier PHYSICAL_CURRENCY_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "physical_currency");
    public static final Identifier DRM_ITEM_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_item");
    public static final Identifier DRM_WEAPON_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_weapon");
    public static final Identifier DRM_HELMET_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_helmet");
    public static final Identifier DRM_CHESTPLATE_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_chestplate");
    public static final Identifier DRM_LEGGINGS_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_leggings");
    public static final Identifier DRM_BOOTS_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_boots");
    public static final Identifier DRM_CONSUMABLE_ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "database_consumable");

    /**
     * getPath() is passed as the entry name because the register already supplies the namespace.
     * setId receives a key built from the same Identifier, so the id stored in the properties
     * matches the registry entry that is created.
     */
    public static final DeferredItem<DialogueEditorItem> DIALOGUE_EDITOR = ITEMS.register(DIALOGUE_EDITOR_ID.getPath(), () ->
            new DialogueEditorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DIALOGUE_EDITOR_ID)).stacksTo(1)));
    public static final DeferredItem<RemnantMsgSetterItem> REMNANT_MSG_SETTER = ITEMS.register(REMNANT_MSG_SETTER_ID.getPath(), () ->
            new RemnantMsgSetterItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, REMNANT_MSG_SETTER_ID)).stacksTo(1)));
    public static final DeferredItem<PhysicalCurrencyItem> PHYSICAL_CURRENCY = ITEMS.register(PHYSICAL_CURRENCY_ID.getPath(), () ->
            new PhysicalCurrencyItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, PHYSICAL_CURRENCY_ID)).stacksTo(64)));
    /**
     * No stacksTo call here, so this item and DRM_CONSUMABLE use the default stack size, unlike
     * the single-stack tools and armor.
     */
    public static final DeferredItem<DrmDefinitionItem> DRM_ITEM = ITEMS.register(DRM_ITEM_ID.getPath(), () ->
            new DrmDefinitionItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_ITEM_ID))));
    public static final DeferredItem<DrmDefinitionItem> DRM_WEAPON = ITEMS.register(DRM_WEAPON_ID.getPath(), () ->
            new DrmDefinitionItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_WEAPON_ID)).stacksTo(1)));
    /**
     * All four armor pieces share the iron material and differ only in ArmorType, which sets the
     * equipment slot each one occupies.
     */
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_HELMET = ITEMS.register(DRM_HELMET_ID.getPath(), () ->
            new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorType.HELMET, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_HELMET_ID)).stacksTo(1)));
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_CHESTPLATE = ITEMS.register(DRM_CHESTPLATE_ID.getPath(), () ->
            new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorType.CHESTPLATE, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_CHESTPLATE_ID)).stacksTo(1)));
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_LEGGINGS = ITEMS.register(DRM_LEGGINGS_ID.getPath(), () ->
            new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorType.LEGGINGS, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_LEGGINGS_ID)).stacksTo(1)));
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_BOOTS = ITEMS.register(DRM_BOOTS_ID.getPath(), () ->
            new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorType.BOOTS, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_BOOTS_ID)).stacksTo(1)));
    public static final DeferredItem<DrmDefinitionItem> DRM_CONSUMABLE = ITEMS.register(DRM_CONSUMABLE_ID.getPath(), () ->
            new DrmDefinitionItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DRM_CONSUMABLE_ID))));

    /**
     * The class only holds static registrations, so it is never instantiated.
     */
    private LorvifenGameEditorItems() {
    }

    /**
     * Call this once with the mod event bus during mod setup. Calling get() on any DeferredItem
     * above before the bus has run registration fails.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
