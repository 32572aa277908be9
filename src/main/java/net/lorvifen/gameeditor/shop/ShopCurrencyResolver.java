package net.lorvifen.gameeditor.shop;

import java.util.function.BiPredicate;

import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.compat.NumismaticsCompat;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemDefinition;

/** Resolves shop currency declarations to their icon item and logical balance key. */
public final class ShopCurrencyResolver {

    /** Looks up currency definitions by id or by item icon. */
    public interface DefinitionLookup {
        CurrencyDefinition byId(String currencyId);
        CurrencyDefinition byItemIcon(String itemId, String itemNbt);
    }

    public record Resolved(ShopCurrencySpec.Kind kind, CurrencyDefinition definition, String itemId,
                           String itemNbt, String currencyId, String logicalKey, String error) {
        public boolean valid() {
            return kind != null && kind != ShopCurrencySpec.Kind.NONE && error != null && error.isBlank();
        }
    }

    private static final DefinitionLookup EMPTY_LOOKUP = new DefinitionLookup() {
        @Override
        public CurrencyDefinition byId(String currencyId) {
            return null;
        }

        @Override
        public CurrencyDefinition byItemIcon(String itemId, String itemNbt) {
            return null;
        }
    };

    private ShopCurrencyResolver() {
    }

    public static Resolved resolve(ShopCurrencySpec spec, DefinitionLookup lookup,
                                   BiPredicate<String, String> itemExists) {
        if (spec == null || !spec.valid()) {
            return invalid("missing or invalid currency declaration");
        }
        DefinitionLookup definitions = lookup == null ? EMPTY_LOOKUP : lookup;
        BiPredicate<String, String> itemRegistry = itemExists == null ? (item, nbt) -> false : itemExists;
        if (spec.kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return NumismaticsCompat.isAvailable()
                ? new Resolved(ShopCurrencySpec.Kind.NUMISMATICS, null, "numismatics:spur", "", "",
                    spec.logicalKey(), "")
                : invalid("Numismatics is not installed or compatible");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable()
                ? new Resolved(ShopCurrencySpec.Kind.COBBLEDOLLARS, null, "", "", "balance",
                    spec.logicalKey(), "")
                : invalid("CobbleDollars is not installed or compatible");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.CURRENCY) {
            CurrencyDefinition definition = definitions.byId(spec.currencyId());
            if (definition != null
                && spec.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                    != CurrencySystemDefinition.isSystem(definition)) {
                return invalid("currency type does not match definition");
            }
            if (definition != null) {
                return currency(definition, spec.itemId(), spec.itemNbt());
            }
            if (spec.mode() == ShopCurrencySpec.Mode.LEGACY) {
                return legacyItemFallback(spec.itemId(), spec.itemNbt(), definitions, itemRegistry);
            }
            // An explicit currency id is never reinterpreted as an item registry key.
            return invalid("unknown DRM currency id " + spec.currencyId());
        }
        if (spec.kind() == ShopCurrencySpec.Kind.ITEM) {
            String requestedItem = firstNonBlank(spec.itemId(),
                spec.mode() == ShopCurrencySpec.Mode.LEGACY ? "minecraft:emerald" : "");
            String requestedNbt = spec.itemNbt();
            if (spec.mode() == ShopCurrencySpec.Mode.LEGACY) {
                CurrencyDefinition byIcon = definitions.byItemIcon(requestedItem, requestedNbt);
                if (byIcon != null) {
                    return currency(byIcon, requestedItem, requestedNbt);
                }
            }
            return !requestedItem.isBlank() && itemRegistry.test(requestedItem, requestedNbt)
                ? item(requestedItem, requestedNbt)
                : invalid("unknown item currency " + requestedItem);
        }
        return invalid("unresolved currency declaration");
    }

    /** Resolves legacy shop item ids, first through a matching currency icon, then as a plain item. */
    private static Resolved legacyItemFallback(String requestedItem, String requestedNbt,
                                               DefinitionLookup lookup,
                                               BiPredicate<String, String> itemExists) {
        String itemId = firstNonBlank(requestedItem, "minecraft:emerald");
        String itemNbt = requestedNbt == null ? "" : requestedNbt.trim();
        CurrencyDefinition byIcon = lookup.byItemIcon(itemId, itemNbt);
        if (byIcon != null) {
            return currency(byIcon, itemId, itemNbt);
        }
        return itemExists.test(itemId, itemNbt) ? item(itemId, itemNbt) : invalid("unknown legacy currency " + itemId);
    }

    /** Icon and logical key are both derived from the same definition. */
    private static Resolved currency(CurrencyDefinition definition, String fallbackItem, String fallbackNbt) {
        String itemId = firstNonBlank(definition.itemIcon(), fallbackItem, "minecraft:emerald");
        String itemNbt = firstNonBlank(definition.itemNbt(), fallbackNbt);
        return new Resolved(ShopCurrencySpec.Kind.CURRENCY, definition, itemId, itemNbt, definition.id(),
            (CurrencySystemDefinition.isSystem(definition) ? "currency_system:" : "currency:") + definition.id(), "");
    }

    private static Resolved item(String itemId, String itemNbt) {
        String nbt = itemNbt == null ? "" : itemNbt.trim();
        return new Resolved(ShopCurrencySpec.Kind.ITEM, null, itemId, nbt, "",
            "item:" + itemId + (nbt.isBlank() ? "" : '\u0000' + nbt), "");
    }

    private static Resolved invalid(String error) {
        return new Resolved(ShopCurrencySpec.Kind.NONE, null, "", "", "", "",
            error == null ? "invalid currency declaration" : error);
    }

    private static String firstNonBlank(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value.trim();
                }
            }
        }
        return "";
    }
}
