/*
 * Builds the item side of a tooltip element: a preview stack from the element's JSON item id,
 * placeholder text filled from a stack, and the stack's own tooltip lines minus the first. All
 * three methods are static and share no state.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.item.TooltipJson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

final class TooltipItemContent {
    private TooltipItemContent() {}

    static ItemStack previewStack(JsonObject element) {
        // "_previewItem" is read first, then "previewItem", and the netherite sword id is used
        // only when both are absent.
        String id = TooltipJson.string(element, "_previewItem", TooltipJson.string(element, "previewItem", "minecraft:netherite_sword"));
        Identifier location = Identifier.tryParse(id);
        // An id that does not parse yields a netherite sword instead of a registry lookup.
        return location == null ? new ItemStack(Items.NETHERITE_SWORD)
            : new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(location));
    }

    static String expand(String text, ItemStack stack) {
        if (text == null) return "";
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        // A null or empty stack blanks the name and id placeholders, while {item_count} still
        // takes the empty stack's count.
        return text
            .replace("{item_name}", value.isEmpty() ? "" : value.getHoverName().getString())
            .replace("{item_id}", value.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(value.getItem()).toString())
            .replace("{item_count}", Integer.toString(value.getCount()));
    }

    static List<Component> lines(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
        // The first tooltip line is the item's name, so it is dropped; a stack whose tooltip has
        // only that line gives an empty immutable list.
        return lines.size() <= 1 ? List.of() : List.copyOf(lines.subList(1, lines.size()));
    }
}
