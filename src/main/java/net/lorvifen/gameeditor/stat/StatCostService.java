/*
 * Spends a player's experience levels, currency or items to add points to one stat of a stat set,
 * then stores the new allocation and reapplies stat effects. invest validates the request, the
 * stat set, the stat and its maximum, then prices the points through totalCost and
 * StatCostFormula. It next charges the configured provider, and it writes the allocation only
 * after that charge step succeeds. Each rejection returns an InvestResult carrying a short reason
 * code.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class StatCostService {
    private StatCostService() {
    }

    /**
     * Uses whichever stat set StatSetIndex reports as active.
     */
    public static InvestResult invest(ServerPlayer player, String statId, int points) {
        return invest(player, StatSetIndex.active(), statId, points);
    }

    public static InvestResult invest(ServerPlayer player, StatSetDefinition definition, String statId, int points) {
        // Accepts between 1 and 1000 points per request.
        if (player == null || points <= 0 || points > 1000) {
            return InvestResult.failure("invalid_request");
        }
        if (definition == null || !definition.enabled()) {
            return InvestResult.failure("unknown_stat_set");
        }
        JsonObject stat = definition.stat(statId);
        // A stat without an "enabled" field counts as enabled.
        if (stat == null || !StatSetDefinition.bool(stat, "enabled", true)) {
            return InvestResult.failure("unknown_stat");
        }
        // The allocation is keyed by the stat's own "id" field, which falls back to "".
        String id = StatSetDefinition.string(stat, "id", "");
        int current = StatPlayerData.allocated(player, definition.id(), id);
        int max = StatSetDefinition.integer(stat, "max", 99);
        // Comparing points with max - current avoids overflowing current + points; with max 99 and
        // current 95, 4 points pass and 5 fail.
        if (current >= max || points > max - current) {
            return InvestResult.failure("maximum_reached");
        }
        JsonObject cost = StatSetDefinition.object(stat, "cost");
        long total = totalCost(cost, current, points);
        // A negative total only comes from StatCostFormula's -1 overflow signal.
        if (total < 0L) {
            return InvestResult.failure("cost_overflow");
        }
        String provider = StatSetDefinition.string(cost, "provider", "experience");
        switch (provider) {
            case "experience" -> {
                // The Integer.MAX_VALUE check runs first, so the int cast is exact; the cost is
                // paid in experience levels.
                if (total > Integer.MAX_VALUE || player.experienceLevel < (int)total) {
                    return InvestResult.failure("insufficient_experience");
                }
                player.giveExperienceLevels(-(int)total);
            }
            case "currency" -> {
                String currency = StatSetDefinition.string(cost, "currencyId", "");
                try {
                    // The balance sync is sent only after a successful removal;
                    // IllegalArgumentException from the currency calls is reported as
                    // invalid_currency.
                    if (!CurrencyBalanceStorage.remove(player, currency, total)) {
                        return InvestResult.failure("insufficient_currency");
                    }
                    CurrencySyncService.sendBalanceSync(player);
                } catch (IllegalArgumentException ignored) {
                    return InvestResult.failure("invalid_currency");
                }
            }
            case "item" -> {
                Item item = item(StatSetDefinition.string(cost, "itemId", ""));
                if (item == null) {
                    return InvestResult.failure("invalid_item");
                }
                if (!ShopInventoryService.takeItemCurrency(player, item, total)) {
                    return InvestResult.failure("insufficient_item");
                }
            }
            default -> {
                return InvestResult.failure("invalid_cost_provider");
            }
        }
        // The result's value is the new allocation and its cost is the amount charged.
        StatPlayerData.setAllocated(player, definition.id(), id, current + points);
        StatRuntimeService.reapply(player);
        return new InvestResult(true, "ok", current + points, total);
    }

    /**
     * With the defaults (base 1, step 0, multiplier 1), every point costs 1.
     */
    public static long totalCost(JsonObject cost, int current, int points) {
        return StatCostFormula.total(
                StatSetDefinition.longValue(cost, "base", 1L),
                StatSetDefinition.longValue(cost, "step", 0L),
                StatSetDefinition.decimal(cost, "multiplier", 1D),
                current,
                points
        );
    }

    /**
     * Any runtime exception during parsing or lookup becomes null, which invest reports as
     * invalid_item.
     */
    private static Item item(String itemId) {
        try {
            return LorvifenRegistryUtil.item(Identifier.tryParse(itemId));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public record InvestResult(boolean success, String message, int value, long cost) {
        /**
         * Failures report a value and cost of zero.
         */
        static InvestResult failure(String message) {
            return new InvestResult(false, message, 0, 0L);
        }
    }
}
