/*
 * Builds physical currency stacks and maps them back to definitions. The physicalItemId written
 * into the stack by PhysicalCurrencyItemData is the link in both directions.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenGameEditorItems;
import net.minecraft.world.item.ItemStack;

public final class PhysicalCurrencyItemFactory {
    private PhysicalCurrencyItemFactory() {
    }

    /**
     * Returns an empty stack when the definition is missing, disabled, has its physical item
     * turned off, or has a physicalItemId that fails currency-id validation. The count is clamped
     * to 1..64, so 0 gives 1 and 100 gives 64.
     */
    public static ItemStack create(CurrencyDefinition definition, int count) {
        if (definition == null || !definition.enabled() || !definition.physicalItemEnabled()
                || !CurrencyStorage.isValidCurrencyId(definition.physicalItemId())) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(LorvifenGameEditorItems.PHYSICAL_CURRENCY.get(), Math.max(1, Math.min(64, count)));
        PhysicalCurrencyItemData.write(stack, definition.physicalItemId());
        return stack;
    }

    public static ItemStack createByCurrencyId(String currencyId, int count) {
        return create(CurrencyStorage.get(currencyId), count);
    }

    /**
     * Returns null when the stack carries no physical id.
     */
    public static CurrencyDefinition definitionFor(ItemStack stack) {
        String physicalItemId = PhysicalCurrencyItemData.physicalItemId(stack);
        return physicalItemId.isBlank() ? null : CurrencyStorage.getByPhysicalItemId(physicalItemId);
    }
}
