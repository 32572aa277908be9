/*
 * Declares a plain item whose display name, glint and tooltip are all resolved by
 * DrmDefinitionSupport from each stack's own definition data. The glint shows when either the
 * definition's foil flag or the vanilla check is true, and tooltip lines are collected into a list
 * first, then passed to the consumer in order.
 */
package net.lorvifen.gameeditor.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class DrmDefinitionItem extends Item {
    public DrmDefinitionItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return DrmDefinitionSupport.displayName(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return DrmDefinitionSupport.foil(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipConsumer, TooltipFlag flag) {
        List<Component> tooltip = new ArrayList<>();
        DrmDefinitionSupport.appendTooltip(stack, tooltip);
        tooltip.forEach(tooltipConsumer);
    }
}
