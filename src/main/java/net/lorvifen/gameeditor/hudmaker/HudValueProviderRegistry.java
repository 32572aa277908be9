/*
 * Maps provider type names, trimmed and upper-cased, to HUD value providers; the static block
 * fills in the built-in set.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class HudValueProviderRegistry {
    /**
     * LinkedHashMap keeps insertion order, and access goes through the synchronized methods below.
     */
    private static final Map<String, HudValueProvider> PROVIDERS = new LinkedHashMap<>();

    static {
        register(new VanillaHealthProvider());
        register(new VanillaArmorProvider());
        register(new VanillaFoodProvider());
        register(new VanillaAirProvider());
        register(new VanillaExperienceProvider());
        register(new CurrencyHudValueProvider());
        register(new IronsManaHudValueProvider());
        register(new CombatRollStaminaHudValueProvider());
        // The same class is registered twice, once for each storage name that HudDataNetwork
        // accepts.
        register(new CustomNpcScriptHudValueProvider(CustomNpcScriptHudValueProvider.TEMPDATA_TYPE, "tempdata"));
        register(new CustomNpcScriptHudValueProvider(CustomNpcScriptHudValueProvider.STOREDDATA_TYPE, "storeddata"));
    }

    private HudValueProviderRegistry() {
    }

    public static synchronized void register(HudValueProvider provider) {
        if (provider == null || provider.getType() == null || provider.getType().isBlank())
            return;
        // " health " and "HEALTH" map to the same key, and a later provider with that key replaces
        // the earlier one. Locale.ROOT keeps the case mapping the same in every locale.
        PROVIDERS.put(provider.getType().trim().toUpperCase(Locale.ROOT), provider);
    }

    public static synchronized HudValueProvider get(String type) {
        // A null type becomes "", which finds nothing, because blank types are never stored.
        return PROVIDERS.get(type == null ? "" : type.trim().toUpperCase(Locale.ROOT));
    }
}
