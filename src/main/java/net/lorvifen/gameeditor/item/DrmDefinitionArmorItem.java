/*
 * Declares an armor item whose properties are set up through humanoidArmor for the given material
 * and armor type, while its name, glint and tooltip all come from DrmDefinitionSupport reading the
 * stack's item definition. The glint shows when either the definition's foil flag or the vanilla
 * check is true, and tooltip lines are gathered into a list before being passed to the consumer in
 * order.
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
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;

public final class DrmDefinitionArmorItem extends Item {
    public DrmDefinitionArmorItem(ArmorMaterial material, ArmorType type, Properties properties) {
        super(properties.humanoidArmor(material, type));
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
