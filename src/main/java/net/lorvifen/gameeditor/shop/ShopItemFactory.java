/*
 * Builds item stacks for shop data from item ids and optional legacy tag strings. Tag parsing and
 * tag output go through LorvifenItemStackCompat, and item lookup goes through
 * LorvifenRegistryUtil. An unknown item, or a tag that fails to apply, gives ItemStack.EMPTY.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ShopItemFactory {
    private ShopItemFactory() {
    }

    public static ItemStack stackFromData(JsonObject itemData, int amount) {
        ItemStack stack = currencyStack(
                ShopDocument.string(itemData, "item", "minecraft:stone"),
                ShopDocument.string(itemData, "nbt", "")
        );
        // Missing fields fall back to stone with no tag. An empty result is returned as it is;
        // otherwise the method returns a copy with the requested amount.
        return stack.isEmpty() ? stack : stack.copyWithCount(amount);
    }

    public static ItemStack currencyStack(String itemId, String nbt) {
        Item item = itemFromId(itemId);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        // A null or blank tag string gives the plain stack. A tag that fails to apply turns the
        // whole result into EMPTY rather than an untagged item.
        String cleanNbt = nbt == null ? "" : nbt.trim();
        if (cleanNbt.isBlank()) {
            return stack;
        }
        return LorvifenItemStackCompat.applyLegacyTag(stack, cleanNbt) ? stack : ItemStack.EMPTY;
    }

    public static boolean isValidNbt(String nbt) {
        return LorvifenItemStackCompat.isValidLegacyTag(nbt);
    }

    public static String canonicalNbt(String nbt) {
        return LorvifenItemStackCompat.canonicalLegacyTag(nbt);
    }

    public static Item itemFromData(JsonObject itemData) {
        return itemFromId(ShopDocument.string(itemData, "item", "minecraft:stone"));
    }

    public static Item itemFromId(String id) {
        Identifier identifier = Identifier.tryParse(id);
        return LorvifenRegistryUtil.item(identifier);
    }

    public static String nbtString(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "" : LorvifenItemStackCompat.legacyTagString(stack);
    }

    public static String displayName(ItemStack stack, String fallback) {
        if (stack == null || stack.isEmpty()) {
            // An empty stack, or an exception while reading the hover name, uses the fallback, or
            // "item" when the fallback is blank. A blank hover name returns the fallback exactly
            // as given.
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
        try {
            String name = stack.getHoverName().getString();
            return name == null || name.isBlank() ? fallback : name;
        } catch (RuntimeException ignored) {
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
    }

    public static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        // Tags the given stack in place and returns that same stack. The result of applying the
        // tag is not checked.
        LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }
}
