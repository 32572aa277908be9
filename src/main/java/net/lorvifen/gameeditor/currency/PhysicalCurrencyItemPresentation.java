/*
 * Names physical currency stacks after their definition and otherwise returns the supplied
 * fallback. A definition is looked up first through an optional client-registered resolver, then
 * through the stored definitions.
 */
package net.lorvifen.gameeditor.currency;

import java.util.function.Function;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class PhysicalCurrencyItemPresentation {
    /**
     * It is null until registered. It is volatile so that a resolver registered on one thread is
     * seen by other threads reading it.
     */
    private static volatile Function<String, CurrencyDefinition> clientResolver;

    private PhysicalCurrencyItemPresentation() {
    }

    public static void registerClientResolver(Function<String, CurrencyDefinition> resolver) {
        clientResolver = resolver;
    }

    public static Component displayName(ItemStack stack, Component fallback) {
        String physicalItemId = PhysicalCurrencyItemData.physicalItemId(stack);
        if (physicalItemId.isBlank()) {
            return fallback;
        }
        CurrencyDefinition definition = resolve(physicalItemId, stack);
        if (definition == null || definition.physicalItemName().isBlank()) {
            return fallback;
        }
        String name = definition.physicalItemName().trim();
        // The name is translated when the definition says so or when it looks like a translation
        // key; otherwise it is shown as literal text.
        return definition.physicalItemNameTranslationKey() || LorvifenGameEditorText.looksLikeTranslationKey(name)
                ? LorvifenGameEditorText.translatable(name)
                : LorvifenGameEditorText.literal(name);
    }

    /**
     * A null result or any RuntimeException or LinkageError from the resolver falls through to the
     * stored lookup. A failure there returns null, which makes displayName use the fallback.
     */
    private static CurrencyDefinition resolve(String physicalItemId, ItemStack stack) {
        Function<String, CurrencyDefinition> resolver = clientResolver;
        if (resolver != null) {
            try {
                CurrencyDefinition definition = resolver.apply(physicalItemId);
                if (definition != null) {
                    return definition;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Continue to the stored-definition lookup below.
            }
        }
        try {
            return PhysicalCurrencyItemFactory.definitionFor(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
