/*
 * Carries out one admin change to a player's data after checking config, permission, player
 * existence and a per-player revision number. A request takes one of four paths: it cancels a
 * queued change, goes to the quest service whatever the player's online state, is queued for an
 * offline player, or is applied at once to an online player. Immediate changes go through
 * applyOnline, which routes by section to the currency, tag, advancement, quest or trainer
 * handlers. applyPending replays a queued change later through the same applyOnline path. The
 * revision is raised only after a change succeeds, is queued or is cancelled, and most outcomes
 * are written to the audit log.
 */
package net.lorvifen.gameeditor.admin;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrmAdminMutationService {
    /**
     * Length limits on the raw key and value text; longer input is rejected, not cut.
     */
    private static final int MAX_KEY = 256;
    private static final int MAX_VALUE = 256 * 1024;

    private DrmAdminMutationService() {
    }

    /**
     * Checks run in a fixed order and stop at the first failure: request shape, section enabled,
     * permission, player known, revision match, lengths, then section rules. A failure before the
     * revision is read reports revision 0; later failures report the current revision so the
     * client can resynchronise.
     */
    public static Result mutate(
            ServerPlayer actor,
            UUID target,
            long expectedRevision,
            String section,
            String action,
            String key,
            String value
    ) {
        if (actor == null || actor.level().getServer() == null || target == null) {
            return Result.fail("invalid_request", 0L);
        }
        MinecraftServer server = actor.level().getServer();
        // The section is lowercased and trimmed before the config check, so " Tags " is checked as
        // tags.
        if (!DrmAdminConfig.get(server).allows(clean(section))) {
            return Result.fail("admin_disabled", 0L);
        }
        if (!DrmAdminAuthorization.mayTarget(actor, target)) {
            return Result.fail("permission", 0L);
        }
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        // The directory is refreshed before the known-player check below reads the saved data.
        DrmAdminPlayerDirectory.refresh(server, data);
        // Players that are neither recorded nor online are rejected.
        if (!data.known(target) && DrmAdminPlayerDirectory.online(server, target) == null) {
            return Result.fail("unknown_player", 0L);
        }
        long currentRevision = data.revision(target);
        // Optimistic concurrency: a caller that read revision 4 while the stored revision is now 5
        // gets revision_conflict along with 5.
        if (expectedRevision != currentRevision) {
            return Result.fail("revision_conflict", currentRevision);
        }
        // Because over-long inputs are rejected here, the bounded calls below only turn null into
        // empty text.
        if ((key != null && key.length() > MAX_KEY) || (value != null && value.length() > MAX_VALUE)) {
            return Result.fail("invalid_value", currentRevision);
        }
        String cleanSection = clean(section);
        String cleanAction = clean(action);
        // The key is trimmed but the value keeps its spacing; handlers that need a trimmed value
        // trim it themselves.
        String cleanKey = bounded(key, MAX_KEY).trim();
        String cleanValue = bounded(value, MAX_VALUE);
        String invalid = validate(server, cleanSection, cleanAction, cleanKey, cleanValue);
        if (!invalid.isBlank()) {
            return Result.fail(invalid, currentRevision);
        }
        // Cancelling a queued change needs a UUID key. It raises the revision and is audited with
        // an empty value, without touching the player.
        if ("pending".equals(cleanSection)) {
            UUID identifier;
            try {
                identifier = UUID.fromString(cleanKey);
            } catch (IllegalArgumentException invalidId) {
                return Result.fail("invalid_pending", currentRevision);
            }
            if (!data.cancelPending(target, identifier)) {
                return Result.fail("unknown_pending", currentRevision);
            }
            long next = data.incrementRevision(target);
            String targetName = data.player(target) == null ? target.toString() : data.player(target).name();
            audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, "", "pending_removed", false);
            return Result.ok("pending_removed", next, false);
        }
        ServerPlayer online = DrmAdminPlayerDirectory.online(server, target);
        String targetName = data.player(target) == null ? target.toString() : data.player(target).name();
        // Quest changes go straight to the quest service with online possibly null, so they are
        // never queued. Failures are audited but leave the revision unchanged.
        if ("drm_quests".equals(cleanSection)) {
            DrmQuestAdminService.Result quest = DrmQuestAdminService.apply(server, target, online, cleanAction, cleanKey);
            if (!quest.success()) {
                audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, cleanValue, quest.code(), false);
                return Result.fail(quest.code(), currentRevision);
            }
            long next = data.incrementRevision(target);
            audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, cleanValue, quest.code(), false);
            return Result.ok(quest.code(), next, false);
        }
        // For an offline target the change is stored with a fresh id and the actor's details. A
        // full queue, signalled by data.queue returning false, fails without raising the revision.
        if (online == null) {
            DrmAdminSavedData.PendingMutation pending = new DrmAdminSavedData.PendingMutation(
                    UUID.randomUUID(), target, actor.getUUID(), actor.getName().getString(),
                    cleanSection, cleanAction, cleanKey, cleanValue, System.currentTimeMillis()
            );
            if (!data.queue(pending)) {
                return Result.fail("pending_limit", currentRevision);
            }
            long next = data.incrementRevision(target);
            audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, cleanValue, "queued", true);
            return Result.ok("queued", next, true);
        }
        Result result = applyOnline(online, cleanSection, cleanAction, cleanKey, cleanValue);
        if (!result.success()) {
            audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
            // The handler's result carries revision 0, so the failure is rebuilt with the current
            // revision.
            return new Result(false, result.code(), currentRevision, false);
        }
        // On success the handler's revision of 0 is replaced by the newly incremented one.
        long next = data.incrementRevision(target);
        audit(server, actor, target, targetName, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
        return Result.ok(result.code(), next, false);
    }

    /**
     * Checks only that the pending entry belongs to this player and that its section is still
     * enabled. It neither checks the revision nor writes an audit entry.
     */
    static Result applyPending(ServerPlayer online, DrmAdminSavedData.PendingMutation pending) {
        if (online == null || pending == null || !online.getUUID().equals(pending.target())) {
            return Result.fail("invalid_pending", 0L);
        }
        if (!DrmAdminConfig.get(online.level().getServer()).allows(pending.section())) {
            return Result.fail("admin_disabled", 0L);
        }
        return applyOnline(online, pending.section(), pending.action(), pending.key(), pending.value());
    }

    /**
     * When called from mutate, section and action arrive lowercased. Argument and arithmetic
     * errors, which include number-parsing errors, map to invalid_value; any other runtime or
     * linkage failure maps to apply_error. Revisions returned from here are always 0.
     */
    private static Result applyOnline(ServerPlayer player, String section, String action, String key, String value) {
        try {
            return switch (section) {
                case "currency" -> applyCurrency(player, action, key, value);
                case "tags" -> applyTag(player, action, key, value);
                case "advancements" -> convert(AdvancementAdminService.apply(player, action, key, value));
                case "ftb_quests" -> convert(FtbQuestAdminService.apply(player, action, key));
                // Only the store's reset code counts as success; the busy and unknown-trainer
                // codes are failures.
                case "trainer_battles" -> {
                    String code = CobbleTrainerAdminService.reset(player, key);
                    yield "reset".equals(code) ? Result.ok(code, 0L, false) : Result.fail(code, 0L);
                }
                default -> Result.fail("invalid_section", 0L);
            };
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            return Result.fail("invalid_value", 0L);
        } catch (RuntimeException | LinkageError ignored) {
            return Result.fail("apply_error", 0L);
        }
    }

    private static Result applyTag(ServerPlayer player, String action, String key, String value) {
        if (!validTag(key)) {
            return Result.fail("invalid_tag", 0L);
        }
        return switch (action) {
            case "add" -> {
                player.addTag(key);
                yield Result.ok("added", 0L, false);
            }
            case "remove" -> {
                player.removeTag(key);
                yield Result.ok("removed", 0L, false);
            }
            // Renames only an existing tag; renaming a tag to its own name succeeds without
            // changes.
            case "rename" -> {
                String next = value.trim();
                if (!validTag(next)) {
                    yield Result.fail("invalid_tag", 0L);
                }
                if (!player.entityTags().contains(key)) {
                    yield Result.fail("missing_tag", 0L);
                }
                if (next.equals(key)) {
                    yield Result.ok("renamed", 0L, false);
                }
                // The new tag is added before the old one is removed, and is taken back off if
                // removal fails, so a failed rename never leaves the player with both tags.
                player.addTag(next);
                if (!player.removeTag(key)) {
                    player.removeTag(next);
                    yield Result.fail("rename_failed", 0L);
                }
                yield Result.ok("renamed", 0L, false);
            }
            default -> Result.fail("invalid_action", 0L);
        };
    }

    /**
     * Re-checks the currency and the number even after validate, because queued changes reach here
     * through applyPending without passing validate. A balance sync is sent only after a
     * successful change, and the result code is the balance read back afterwards.
     */
    private static Result applyCurrency(ServerPlayer player, String action, String currency, String rawValue) {
        if (!CurrencyStorage.exists(currency)) {
            return Result.fail("unknown_currency", 0L);
        }
        long next;
        try {
            next = Long.parseLong(rawValue.trim());
        } catch (NumberFormatException invalid) {
            return Result.fail("invalid_number", 0L);
        }
        if (next < 0L) {
            return Result.fail("negative_value", 0L);
        }
        switch (action) {
            case "set" -> CurrencyBalanceStorage.set(player, currency, next);
            case "add" -> CurrencyBalanceStorage.add(player, currency, next);
            case "subtract" -> {
                // Subtracting more than the balance fails through remove returning false, and then
                // no sync is sent.
                if (!CurrencyBalanceStorage.remove(player, currency, next)) {
                    return Result.fail("insufficient_balance", 0L);
                }
            }
            default -> {
                return Result.fail("invalid_action", 0L);
            }
        }
        CurrencySyncService.sendBalanceSync(player);
        return Result.ok(Long.toString(CurrencyBalanceStorage.getBalance(player, currency)), 0L, false);
    }

    /**
     * Returns an empty string when the request is valid, otherwise a failure code. Every section
     * needs a non-blank key, including pending, whose key is the queued change's id.
     */
    private static String validate(MinecraftServer server, String section, String action, String key, String value) {
        if (key.isBlank()) {
            return "missing_key";
        }
        return switch (section) {
            case "currency" -> validateCurrency(action, key, value);
            case "tags" -> validTag(key) && (!"rename".equals(action) || validTag(value.trim())) && SetValues.TAGS.contains(action)
                    ? "" : "invalid_tag";
            // For advancements the value is the criterion name, and a blank value means the whole
            // advancement.
            case "advancements" -> SetValues.ADVANCEMENT.contains(action) && resource(key)
                    ? AdvancementAdminService.validTarget(server, key, value) ? "" : "unknown_advancement"
                    : "invalid_value";
            // Availability is checked before the action, so a missing quest integration reports
            // ftb_unavailable whatever the action is.
            case "ftb_quests" -> !FtbQuestAdminService.available() ? "ftb_unavailable"
                    : !SetValues.COMPLETE_RESET.contains(action) ? "invalid_action"
                    : FtbQuestAdminService.validTarget(key) ? "" : "unknown_quest";
            case "drm_quests" -> SetValues.DRM_QUEST.contains(action) ? "" : "invalid_action";
            case "trainer_battles" -> !CobbleTrainerAdminService.available() ? "trainer_unavailable"
                    : !"reset".equals(action) ? "invalid_action"
                    : CobbleTrainerAdminService.validId(key) ? "" : "invalid_value";
            case "pending" -> "cancel".equals(action) ? "" : "invalid_action";
            default -> "invalid_section";
        };
    }

    /**
     * Negative amounts are refused, e.g. "-5" gives negative_value and "5x" gives invalid_number.
     */
    private static String validateCurrency(String action, String currency, String rawValue) {
        if (!SetValues.NUMERIC.contains(action)) {
            return "invalid_action";
        }
        if (!CurrencyStorage.exists(currency)) {
            return "unknown_currency";
        }
        try {
            return Long.parseLong(rawValue.trim()) < 0L ? "negative_value" : "";
        } catch (NumberFormatException ignored) {
            return "invalid_number";
        }
    }

    private static boolean integer(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean resource(String value) {
        try {
            return Identifier.tryParse(value.trim()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A tag is valid when, after trimming, it is non-empty, at most 128 characters long, and
     * contains no NUL, newline or carriage return.
     */
    private static boolean validTag(String value) {
        String cleaned = value == null ? "" : value.trim();
        return !cleaned.isBlank() && cleaned.length() <= 128 && cleaned.indexOf('\0') < 0
                && cleaned.indexOf('\n') < 0 && cleaned.indexOf('\r') < 0;
    }

    private static Result convert(AdvancementAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    private static Result convert(FtbQuestAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    private static void audit(MinecraftServer server, ServerPlayer actor, UUID target, String targetName, String section,
                              String action, String key, String value, String result, boolean pending) {
        // The key is logged as key=<key>, and the value is replaced with <redacted> for the
        // stored_data section.
        DrmAdminAuditLog.write(server, actor.getUUID(), actor.getName().getString(), target, targetName, section, action,
                "key=" + key, "stored_data".equals(section) ? "<redacted>" : value, result, pending);
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the server's default locale.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Cuts text to at most limit characters and maps null to empty.
     */
    private static String bounded(String value, int limit) {
        String text = value == null ? "" : value;
        return text.length() <= limit ? text : text.substring(0, limit);
    }

    /**
     * Allowed actions for each section, matched against the lowercased action text.
     */
    private static final class SetValues {
        private static final Set<String> TAGS = Set.of("add", "remove", "rename");
        private static final Set<String> NUMERIC = Set.of("set", "add", "subtract");
        private static final Set<String> ADVANCEMENT = Set.of("grant", "revoke");
        private static final Set<String> COMPLETE_RESET = Set.of("complete", "reset");
        private static final Set<String> DRM_QUEST = Set.of(
                "start", "ready", "fail", "complete_silent", "complete_rewards", "reset"
        );
        private static final Set<String> STORED = Set.of("set_string", "set_number", "set_boolean", "remove", "rename");
    }

    /**
     * revision is the value the client should hold next. queued is true only when the change was
     * stored for an offline player.
     */
    public record Result(boolean success, String code, long revision, boolean queued) {
        static Result ok(String code, long revision, boolean queued) {
            return new Result(true, code, revision, queued);
        }

        static Result fail(String code, long revision) {
            return new Result(false, code, revision, false);
        }
    }
}
