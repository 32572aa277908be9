/*
 * Chooses the item a physical currency carrier stack looks like on the client. register hands the
 * HUD overlay's definition lookup to the presentation layer; visualStack reads the carrier's
 * physical item id, finds an enabled definition, builds its icon item with optional legacy tag
 * data, and returns paper whenever a step fails or throws.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorItems;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemData;
import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PhysicalCurrencyItemRenderer {
	private PhysicalCurrencyItemRenderer() {}

	public static void register() {
		PhysicalCurrencyItemPresentation.registerClientResolver(
				CurrencyHudOverlay::runtimeDefinitionForPhysicalItemId);
	}

	public static boolean isCarrier(ItemStack stack) {
		// Null-safe: a null stack is simply not a carrier.
		return stack != null && stack.is(LorvifenGameEditorItems.PHYSICAL_CURRENCY.get());
	}

	public static ItemStack visualStack(ItemStack carrier) {
		try {
			String physicalItemId = PhysicalCurrencyItemData.physicalItemId(carrier);
			CurrencyDefinition definition =
					CurrencyHudOverlay.runtimeDefinitionForPhysicalItemId(physicalItemId);
			if (definition == null || !definition.enabled()
					|| !definition.physicalItemEnabled())
				return fallbackStack();
			Identifier id = Identifier.tryParse(definition.itemIcon());
			Item item = id == null ? null
					: BuiltInRegistries.ITEM.getOptional(id).orElse(null);
			// The carrier item itself is refused as an icon, so the visual stack is never another
			// carrier.
			if (item == null || item == LorvifenGameEditorItems.PHYSICAL_CURRENCY.get())
				return fallbackStack();
			ItemStack visual = new ItemStack(item);
			// A blank tag string gives the bare item; a non-blank tag that fails to apply drops
			// through to the paper fallback.
			if (definition.itemNbt().isBlank()
					|| LorvifenItemStackCompat.applyLegacyTag(visual, definition.itemNbt()))
				return visual;
		} catch (RuntimeException | LinkageError ignored) {
		}
		return fallbackStack();
	}

	private static ItemStack fallbackStack() {
		return new ItemStack(Items.PAPER);
	}
}
