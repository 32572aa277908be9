/*
 * Reads and changes players' advancement progress for an admin tool, producing JSON for display
 * and applying grant or revoke requests. snapshot lists every server advancement in id order with
 * its criteria and which of them are completed. It takes that progress from the online player or,
 * when the player is null, from a stored JSON object keyed by advancement id. personal returns
 * only the advancements with at least one completed criterion for an online player. apply and
 * validTarget parse the id and check the criterion the same way, but apply also needs an online
 * player.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementAdminService {
    private AdvancementAdminService() {
    }

    /**
     * Returns an empty array when the server is null. The player and the stored object may each be
     * null; a null stored object just yields no completed criteria.
     */
    public static JsonArray snapshot(MinecraftServer server, ServerPlayer player, JsonObject stored) {
        JsonArray result = new JsonArray();
        if (server == null) {
            return result;
        }
        List<AdvancementHolder> holders = new ArrayList<>(server.getAdvancements().getAllAdvancements());
        // Sorting by the textual id gives the same entry order on every call, whatever order the
        // server's collection returns.
        holders.sort(Comparator.comparing(holder -> holder.id().toString()));
        for (AdvancementHolder holder : holders) {
            Advancement advancement = holder.value();
            String id = holder.id().toString();
            Set<String> completed = player == null
                    ? offlineCompleted(stored, id)
                    : completedCriteria(player.getAdvancements().getOrStartProgress(holder));
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // Advancements without display data fall back to their id as the title and an empty
            // description.
            entry.addProperty("title", advancement.display().map(display -> display.title().getString()).orElse(id));
            entry.addProperty("description", advancement.display()
                    .map(display -> display.description().getString()).orElse(""));
            JsonArray criteria = new JsonArray();
            advancement.criteria().keySet().stream().sorted().forEach(criteria::add);
            JsonArray completedArray = new JsonArray();
            completed.stream().sorted().forEach(completedArray::add);
            entry.add("criteria", criteria);
            entry.add("completedCriteria", completedArray);
            // An advancement with no criteria is never reported done; otherwise every criterion
            // must be completed, e.g. criteria {a, b} with completed {a} gives false.
            entry.addProperty("done", !advancement.criteria().isEmpty()
                    && completed.containsAll(advancement.criteria().keySet()));
            DrmAdminReadBudget.add(result, entry);
        }
        return result;
    }

    /**
     * Keys the result by advancement id, each holding the sorted completed criteria. Advancements
     * with nothing completed are left out, and a null player or server gives an empty object.
     */
    public static JsonObject personal(ServerPlayer player) {
        JsonObject result = new JsonObject();
        if (player == null || player.level().getServer() == null) {
            return result;
        }
        for (AdvancementHolder holder : player.level().getServer().getAdvancements().getAllAdvancements()) {
            Set<String> completed = completedCriteria(player.getAdvancements().getOrStartProgress(holder));
            if (completed.isEmpty()) {
                continue;
            }
            JsonArray criteria = new JsonArray();
            completed.stream().sorted().forEach(criteria::add);
            result.add(holder.id().toString(), criteria);
        }
        return result;
    }

    /**
     * Resolves the advancement, checks the criterion and the action, then awards or revokes either
     * the one named criterion or, when the criterion is blank, every criterion of the advancement.
     * Failures come back as codes rather than exceptions.
     */
    public static Result apply(ServerPlayer player, String action, String advancementId, String criterion) {
        if (player == null || player.level().getServer() == null) {
            return Result.fail("player_offline");
        }
        AdvancementHolder holder;
        try {
            Identifier id = Identifier.tryParse(clean(advancementId));
            holder = id == null ? null : player.level().getServer().getAdvancements().get(id);
        } catch (RuntimeException ignored) {
            return Result.fail("invalid_advancement");
        }
        if (holder == null) {
            return Result.fail("unknown_advancement");
        }
        Advancement advancement = holder.value();
        String clean = clean(criterion);
        // A non-blank criterion must exist on the advancement; a blank one means all criteria.
        if (!clean.isBlank() && !advancement.criteria().containsKey(clean)) {
            return Result.fail("unknown_criterion");
        }
        // The action is only trimmed, not lowercased, so "Grant" is rejected as invalid_action;
        // callers must pass lowercase words.
        boolean grant = "grant".equals(clean(action));
        if (!grant && !"revoke".equals(clean(action))) {
            return Result.fail("invalid_action");
        }
        // The criteria keys are copied into a list before the loop, so the loop does not iterate
        // the advancement's own key set while awarding or revoking.
        List<String> targets = clean.isBlank()
                ? List.copyOf(advancement.criteria().keySet())
                : List.of(clean);
        for (String target : targets) {
            if (grant) {
                player.getAdvancements().award(holder, target);
            } else {
                player.getAdvancements().revoke(holder, target);
            }
        }
        return Result.ok(grant ? "granted" : "revoked");
    }

    /**
     * Uses the same resolution rules as apply but needs no player. It is false for a null server,
     * an unparsable or unknown id, or a non-blank criterion the advancement lacks.
     */
    public static boolean validTarget(MinecraftServer server, String advancementId, String criterion) {
        if (server == null) {
            return false;
        }
        try {
            Identifier id = Identifier.tryParse(clean(advancementId));
            AdvancementHolder holder = id == null ? null : server.getAdvancements().get(id);
            String clean = clean(criterion);
            return holder != null && (clean.isBlank() || holder.value().criteria().containsKey(clean));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null progress and null criterion names are skipped, so the set holds only real names.
     */
    private static Set<String> completedCriteria(AdvancementProgress progress) {
        Set<String> completed = new HashSet<>();
        if (progress == null) {
            return completed;
        }
        for (String criterion : progress.getCompletedCriteria()) {
            if (criterion != null) {
                completed.add(criterion);
            }
        }
        return completed;
    }

    private static Set<String> offlineCompleted(JsonObject stored, String id) {
        Set<String> completed = new HashSet<>();
        JsonElement element = stored == null ? null : stored.get(id);
        if (element != null && element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                // Array entries that cannot be read as a string are skipped rather than aborting
                // the whole list.
                try {
                    completed.add(value.getAsString());
                } catch (RuntimeException ignored) {
                }
            }
        }
        return completed;
    }

    /**
     * Turns null into empty text and trims, so null and blank both mean no value.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Outcome of apply: a success flag plus a short code such as granted, revoked or a failure
     * reason.
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) {
            return new Result(true, code);
        }

        static Result fail(String code) {
            return new Result(false, code);
        }
    }
}
