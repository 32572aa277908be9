/*
 * Tags the physical currency carrier item with a currency id, kept in a versioned compound inside
 * the stack's custom data, and reads that id back. Both directions run the id through
 * CurrencyDefinitionService.sanitizeId and ignore stacks that are not carriers.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenGameEditorItems;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes the physical currency id stored in a carrier item's custom data. */
public final class PhysicalCurrencyItemData {
    private static final String ROOT_KEY = "LorvifenRpgMakerCurrency";
    private static final String SCHEMA_KEY = "Schema";
    private static final String ID_KEY = "PhysicalItemId";
    /**
     * Reads require exactly this value; a compound without the key reads as 0 and is ignored.
     */
    private static final int SCHEMA = 1;

    private PhysicalCurrencyItemData() {
    }

    public static void write(ItemStack stack, String physicalItemId) {
        // Does nothing for non-carrier stacks or for an id that sanitizes to blank.
        if (stack == null || stack.isEmpty() || !isCarrier(stack)) {
            return;
        }
        String cleanId = CurrencyDefinitionService.sanitizeId(physicalItemId);
        if (cleanId.isBlank()) {
            return;
        }
        // Works on a copy of the existing custom data so other keys survive; the stack only
        // changes when the new component is set.
        CompoundTag tag = customData(stack);
        CompoundTag identity = new CompoundTag();
        identity.putInt(SCHEMA_KEY, SCHEMA);
        identity.putString(ID_KEY, cleanId);
        tag.put(ROOT_KEY, identity);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static String physicalItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isCarrier(stack)) {
            return "";
        }
        CompoundTag tag = customData(stack);
        // Returns "" when the root key is absent or is not a compound, and also when the schema
        // differs.
        if (!DrmNbt.contains(tag, ROOT_KEY, Tag.TAG_COMPOUND)) {
            return "";
        }
        CompoundTag identity = tag.getCompoundOrEmpty(ROOT_KEY);
        if (identity.getIntOr(SCHEMA_KEY, 0) != SCHEMA) {
            return "";
        }
        return CurrencyDefinitionService.sanitizeId(identity.getStringOr(ID_KEY, ""));
    }

    public static boolean isCarrier(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.getItem() == LorvifenGameEditorItems.PHYSICAL_CURRENCY.get();
    }

    private static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
