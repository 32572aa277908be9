/*
 * Grants a quest's rewards to a player and records each granted reward id in the progress object's
 * "claimedRewards" array, so later calls skip it. Rewards are tried in definition order. Each one
 * is marked before it is granted and unmarked if granting fails, and processing stops at that
 * first failure, leaving earlier rewards claimed and later ones untried. grant dispatches on the
 * reward type to the item, experience, currency or command path.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Grants each configured quest reward at most once and reports the first reward that fails. */
final class QuestRewardService {
    private QuestRewardService() {}

    static Result grantPending(ServerPlayer player, LivingEntity context, QuestDefinition quest, JsonObject progress) {
        JsonArray claimed = array(progress, "claimedRewards");
        // Stores the array back at once, because a missing or non-array entry yields a fresh array
        // that would otherwise not be attached to progress.
        progress.add("claimedRewards", claimed);
        for (QuestDefinition.Reward reward : quest.rewards()) {
            if (contains(claimed, reward.id())) continue;
            // The reward counts as claimed while grant runs. On failure the loop below removes the
            // last matching entry again, so a later call retries the reward.
            claimed.add(reward.id());
            if (!grant(player, context, reward)) {
                for (int index = claimed.size() - 1; index >= 0; index--) {
                    if (reward.id().equals(claimed.get(index).getAsString())) {
                        claimed.remove(index);
                        break;
                    }
                }
                return new Result(false, reward.id());
            }
        }
        progress.add("claimedRewards", claimed);
        return new Result(true, "");
    }

    private static boolean grant(ServerPlayer player, LivingEntity context, QuestDefinition.Reward reward) {
        if (player == null || reward == null) return false;
        JsonObject source = reward.source();
        try {
            return switch (reward.type()) {
                // Falls back to "idValue" when "item" is blank. Math.toIntExact throws for amounts
                // beyond int range, and the catch turns that into a failed grant.
                case "lorvifen_rpg_maker:item" -> QuestItemService.give(player, firstNonBlank(
                        QuestJson.string(source, "item", ""), QuestJson.string(source, "idValue", "")),
                        Math.toIntExact(reward.amount()));
                case "lorvifen_rpg_maker:xp" -> {
                    int amount = Math.toIntExact(reward.amount());
                    // The mode comes from "mode", then "xpMode", and defaults to points. Only
                    // "levels", in any letter case, grants levels.
                    String mode = QuestJson.string(source, "mode", QuestJson.string(source, "xpMode", "points"));
                    if ("levels".equalsIgnoreCase(mode)) player.giveExperienceLevels(amount);
                    else player.giveExperiencePoints(amount);
                    yield true;
                }
                case "lorvifen_rpg_maker:currency" -> {
                    String currency = QuestJson.string(source, "currency", "");
                    // An unknown currency fails the reward instead of creating a balance for it.
                    if (!CurrencyStorage.exists(currency)) yield false;
                    CurrencyBalanceStorage.add(player, currency, reward.amount());
                    CurrencySyncService.sendBalanceSync(player);
                    yield true;
                }
                case "lorvifen_rpg_maker:command" -> runCommand(player, context,
                        QuestJson.string(source, "command", ""));
                default -> false;
            };
        } catch (RuntimeException exception) {
            // Any runtime exception from a reward path is reported as failure, which makes
            // grantPending unclaim the reward.
            return false;
        }
    }

    private static boolean runCommand(ServerPlayer player, LivingEntity context, String command) {
        // Every leading slash is stripped, so "//say hi" becomes "say hi" before the length and
        // line-break checks.
        String clean = command == null ? "" : command.trim();
        while (clean.startsWith("/")) clean = clean.substring(1).trim();
        if (clean.isBlank() || clean.length() > 1024 || clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0)
            return false;
        JsonObject action = new JsonObject();
        action.addProperty("type", "command");
        action.addProperty("command", clean);
        // Returns true once the action is handed to the dialogue runtime; the command's own
        // outcome is not checked here.
        DialogueRuleRuntime.executeAction(player, context, action);
        return true;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array)
            try {
                // Elements whose getAsString throws are skipped rather than counted as matches.
                if (value.equals(element.getAsString())) return true;
            } catch (RuntimeException ignored) {
            }
        return false;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    record Result(boolean success, String failedRewardId) {}
}
