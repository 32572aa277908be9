/*
 * An item whose displayed name is produced by PhysicalCurrencyItemPresentation from the stack and
 * the name the base Item class would give.
 */
package net.lorvifen.gameeditor.item;

import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PhysicalCurrencyItem extends Item {
    public PhysicalCurrencyItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return PhysicalCurrencyItemPresentation.displayName(stack, super.getName(stack));
    }
}
