/*
 * Keeps a per-stack record inside the vanilla custom-data component under ROOT_TAG. The record
 * holds the definition id, the revision as a string, and a JSON snapshot of the definition with
 * tooltip settings, rarity, stat set, item set and tooltip template added to it. hydrate writes
 * the record and then syncs the vanilla components from the definition: stack size, durability,
 * unbreakable and attribute modifiers. refresh looks the id up again and rehydrates at the index's
 * current revision; if the definition is gone, it strips the revision and cache instead. Reads go
 * through customData, which returns a copy, so every write must set CUSTOM_DATA back on the stack.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.stat.StatRuntimeService;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class DrmItemStackData {
    public static final String ROOT_TAG = "LorvifenRpgMakerItem";
    public static final String TOOLTIP_TEMPLATE_MARKER = "\u2063\u2063\u200B\u2063";
    private static final String ID_TAG = "DefinitionId";
    private static final String REVISION_TAG = "Revision";
    private static final String CACHE_TAG = "DefinitionJson";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DrmItemStackData() {
    }

    public static boolean isDrmItem(ItemStack stack) {
        // A missing root, a missing id or a blank id all count as not a DRM item.
        return !definitionId(stack).isBlank();
    }

    public static String definitionId(ItemStack stack) {
        CompoundTag root = root(stack);
        return root != null && DrmNbt.contains(root, ID_TAG, Tag.TAG_STRING)
                ? root.getStringOr(ID_TAG, "")
                : "";
    }

    public static long revision(ItemStack stack) {
        CompoundTag root = root(stack);
        // The revision is stored as a string tag, so a missing tag, a tag of another type or text
        // that does not parse all give -1.
        if (root == null || !DrmNbt.contains(root, REVISION_TAG, Tag.TAG_STRING)) {
            return -1L;
        }
        try {
            return Long.parseLong(root.getStringOr(REVISION_TAG, ""));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    public static ItemDefinition cachedDefinition(ItemStack stack) {
        CompoundTag root = root(stack);
        return root != null && DrmNbt.contains(root, CACHE_TAG, Tag.TAG_STRING)
                ? ItemDefinition.fromJson(root.getStringOr(CACHE_TAG, ""))
                : null;
    }

    /**
     * The root compound is rebuilt from scratch, so old keys under ROOT_TAG are dropped. Other
     * custom-data keys survive because customData starts from the stack's existing tag. A null or
     * empty stack, or a null definition, leaves the stack untouched.
     */
    public static void hydrate(ItemStack stack, ItemDefinition definition, long revision) {
        if (stack == null || stack.isEmpty() || definition == null) {
            return;
        }
        CompoundTag customData = customData(stack);
        CompoundTag root = new CompoundTag();
        root.putString(ID_TAG, definition.id());
        root.putString(REVISION_TAG, Long.toString(revision));
        // The underscore-prefixed keys put the editor settings and the linked definitions next to
        // the item's own fields, so a single cached JSON string carries everything.
        JsonObject clientDefinition = definition.root();
        ItemEditorSettings settings = ItemEditorSettingsIndex.current();
        clientDefinition.add("_tooltipFormat", settings.tooltip().deepCopy());
        clientDefinition.add("_rarity", settings.rarityFor(definition.rarity()));
        StatSetDefinition set = StatSetIndex.get(definition.statSet());
        if (set != null) {
            clientDefinition.add("_statSet", set.root());
        }
        ItemSetDefinition itemSet = ItemSetDefinitionIndex.get(definition.setId());
        if (itemSet != null) {
            clientDefinition.add("_itemSet", itemSet.root());
            // Stores how many item definitions belong to this set, as counted by the definition
            // index at hydrate time.
            clientDefinition.addProperty("_itemSetMemberCount", ItemDefinitionIndex.countBySet(itemSet.id()));
        }
        TooltipTemplateDefinition template = TooltipTemplateDefinitionIndex.get(definition.tooltipTemplateId());
        if (template != null) {
            clientDefinition.add("_tooltipTemplate", template.root());
        }
        root.putString(CACHE_TAG, GSON.toJson(clientDefinition));
        customData.put(ROOT_TAG, root);
        // The tag is a copy, so it has to be written back as a new CustomData for the change to
        // reach the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData));
        applyVanillaProperties(stack, definition);
    }

    /**
     * When the definition has been removed, only the revision and cache are stripped and the id
     * stays. isDrmItem therefore stays true, and a later refresh can restore the stack once the id
     * exists again.
     */
    public static boolean refresh(ItemStack stack) {
        String id = definitionId(stack);
        if (id.isBlank()) {
            return false;
        }
        ItemDefinition definition = ItemDefinitionIndex.get(id);
        if (definition == null) {
            invalidateCache(stack);
            return false;
        }
        hydrate(stack, definition, ItemDefinitionIndex.revision());
        return true;
    }

    public static void invalidateCache(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CompoundTag customData = customData(stack);
        // A stack without a root compound has nothing to invalidate, so no empty root is created.
        if (!DrmNbt.contains(customData, ROOT_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag root = customData.getCompoundOrEmpty(ROOT_TAG);
        root.remove(REVISION_TAG);
        root.remove(CACHE_TAG);
        customData.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData));
    }

    /**
     * Negative maxima clamp to 0. A positive max makes the stack unstackable and damageable, and
     * the current damage is capped at max - 1. For example, with max 100 and damage 250 the damage
     * becomes 99, so rehydration never leaves the item at its break point. With max 0, the
     * durability components are removed and the definition's stack size applies.
     */
    private static void applyVanillaProperties(ItemStack stack, ItemDefinition definition) {
        JsonObject durability = StatSetDefinition.object(definition.root(), "durability");
        int maxDamage = Math.max(0, StatSetDefinition.integer(durability, "max", 0));
        if (maxDamage > 0) {
            stack.set(DataComponents.MAX_STACK_SIZE, 1);
            stack.set(DataComponents.MAX_DAMAGE, maxDamage);
            stack.set(DataComponents.DAMAGE, Math.min(stack.getDamageValue(), Math.max(0, maxDamage - 1)));
        } else {
            stack.remove(DataComponents.MAX_DAMAGE);
            stack.remove(DataComponents.DAMAGE);
            stack.set(DataComponents.MAX_STACK_SIZE, definition.maxStackSize());
        }
        if (StatSetDefinition.bool(durability, "unbreakable", false)) {
            stack.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        } else {
            stack.remove(DataComponents.UNBREAKABLE);
        }
        // The modifiers are rebuilt and replaced on every hydrate, so removed entries disappear
        // from the stack.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attributeModifiers(definition));
    }

    /**
     * index advances for every array entry, including non-objects and skipped entries, so each
     * modifier's id depends on its position in the list; for example, the third entry always uses
     * "2". Entries are skipped when the attribute does not resolve, the amount is not finite, or
     * its magnitude is below 1e-7.
     */
    private static ItemAttributeModifiers attributeModifiers(ItemDefinition definition) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        int index = 0;
        for (JsonElement value : definition.attributeModifiers()) {
            if (!value.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject configured = value.getAsJsonObject();
            String attributeId = StatSetDefinition.string(configured, "attribute", "");
            Holder<Attribute> attribute = attribute(attributeId);
            double amount = StatSetDefinition.decimal(configured, "amount", 0.0D);
            if (attribute != null && Double.isFinite(amount) && Math.abs(amount) >= 0.0000001D) {
                // The id path is built from the definition id, the attribute id, the raw slot text
                // and the index, so rehydrating an unchanged definition feeds the same inputs each
                // time.
                Identifier modifierId = Identifier.fromNamespaceAndPath(
                        "lorvifen_rpg_maker",
                        "item/" + StatRuntimeService.uuid(
                                definition.id(),
                                attributeId,
                                StatSetDefinition.string(configured, "slot", "any"),
                                Integer.toString(index)));
                builder.add(attribute, new AttributeModifier(
                                modifierId,
                                amount,
                                StatRuntimeService.operation(StatSetDefinition.string(configured, "operation", "add"))),
                        slotGroup(StatSetDefinition.string(configured, "slot", "any")));
            }
            index++;
        }
        return builder.build();
    }

    /**
     * Unparsable ids and ids not found in the attribute registry give null, which makes the caller
     * skip the entry.
     */
    private static Holder<Attribute> attribute(String id) {
        Identifier location = Identifier.tryParse(id);
        return location == null ? null : BuiltInRegistries.ATTRIBUTE.get(location).orElse(null);
    }

    private static EquipmentSlotGroup slotGroup(String slot) {
        // The slot is trimmed and lower-cased, and null, blank or unknown values map to ANY. The
        // untrimmed text still feeds the modifier id, so " Head" and "head" give the same group
        // but different id inputs.
        return switch (slot == null ? "" : slot.trim().toLowerCase(Locale.ROOT)) {
            case "mainhand" -> EquipmentSlotGroup.MAINHAND;
            case "offhand" -> EquipmentSlotGroup.OFFHAND;
            case "head" -> EquipmentSlotGroup.HEAD;
            case "chest" -> EquipmentSlotGroup.CHEST;
            case "legs" -> EquipmentSlotGroup.LEGS;
            case "feet" -> EquipmentSlotGroup.FEET;
            default -> EquipmentSlotGroup.ANY;
        };
    }

    /**
     * A ROOT_TAG value of another tag type is treated the same as a missing one.
     */
    private static CompoundTag root(ItemStack stack) {
        CompoundTag customData = customData(stack);
        return DrmNbt.contains(customData, ROOT_TAG, Tag.TAG_COMPOUND)
                ? customData.getCompoundOrEmpty(ROOT_TAG)
                : null;
    }

    /**
     * Null and empty stacks yield a fresh empty tag, so callers never receive null.
     */
    private static CompoundTag customData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
