/*
 * Builds DRM item stacks: it picks a registered carrier item from the definition's carrier string
 * and then hydrates the stack. create uses the live index and its current revision, and returns
 * EMPTY for unknown or disabled ids. preview hydrates whatever definition it is given at revision
 * 0, without the enabled check.
 */
package net.lorvifen.gameeditor.item;

import net.lorvifen.gameeditor.LorvifenGameEditorItems;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DrmItemStackFactory {
    private DrmItemStackFactory() {
    }

    public static ItemStack create(String definitionId, int count) {
        ItemDefinition definition = ItemDefinitionIndex.get(definitionId);
        if (definition == null || !definition.enabled()) {
            return ItemStack.EMPTY;
        }
        Item item = carrier(definition.carrier());
        // The count is clamped to the range 1 to maxStackSize, with the lower bound winning: 0
        // becomes 1, 99 with a maximum of 16 becomes 16, and a maximum below 1 still gives 1.
        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(count, definition.maxStackSize())));
        DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
        return stack;
    }

    public static ItemStack preview(ItemDefinition definition) {
        if (definition == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(carrier(definition.carrier()), 1);
        DrmItemStackData.hydrate(stack, definition, 0L);
        return stack;
    }

    private static Item carrier(String carrier) {
        // Any carrier name not listed here produces the generic DRM_ITEM.
        return switch (carrier) {
            case "helmet" -> LorvifenGameEditorItems.DRM_HELMET.get();
            case "chestplate" -> LorvifenGameEditorItems.DRM_CHESTPLATE.get();
            case "leggings" -> LorvifenGameEditorItems.DRM_LEGGINGS.get();
            case "boots" -> LorvifenGameEditorItems.DRM_BOOTS.get();
            case "weapon" -> LorvifenGameEditorItems.DRM_WEAPON.get();
            case "consumable" -> LorvifenGameEditorItems.DRM_CONSUMABLE.get();
            default -> LorvifenGameEditorItems.DRM_ITEM.get();
        };
    }
}
