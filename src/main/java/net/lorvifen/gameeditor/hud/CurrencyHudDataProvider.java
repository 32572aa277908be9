/*
 * Turns the context's currency balances into "currency.<id>.amount" string entries, keeping the
 * map's iteration order.
 */
package net.lorvifen.gameeditor.hud;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CurrencyHudDataProvider implements HudDataProvider {
    @Override public String id() { return "currency"; }

    @Override
    public Map<String, String> snapshot(HudRuntimeContext context) {
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, Long> balances = context == null || context.currencyBalances() == null
            ? Map.of() : context.currencyBalances();
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            // A null balance is written as "0"; currency ids are used exactly as they appear in
            // the map.
            out.put("currency." + entry.getKey() + ".amount", Long.toString(entry.getValue() == null ? 0L : entry.getValue()));
        }
        return out;
    }
}
