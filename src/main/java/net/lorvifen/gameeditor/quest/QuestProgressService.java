/*
 * Tracks each player's quest progress as JSON from QuestProgressSavedData, keyed by full quest id
 * under the player's "quests" object, and moves quests through availability, activity, readiness,
 * completion, failure and cooldown. Public entry points such as start, turn-in, signal, fail,
 * abandon, reset, forced completion and external events resolve a quest, edit its progress entry,
 * mark the saved data dirty and then call the one registered notifier. Game events enter through
 * processEvent, which first auto-starts eligible quests and then feeds the event through each
 * active quest's objective tree, where per-type handlers compute new counts. Completion takes
 * delivery items by choosing the cheapest affordable plan derived from the objective tree, grants
 * rewards, and runs completion actions at most once per progress entry.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only service: the private constructor blocks instantiation, and the only mutable static
 * field is the notifier.
 */
public final class QuestProgressService {
    @FunctionalInterface
    public interface ProgressNotifier { void changed(ServerPlayer player); }

    /**
     * Upper bound on how many delivery plans any combining step keeps; an all-group of twelve
     * any-groups, each with two complete delivery children, already yields 2^12 = 4096 plans, and
     * deeper trees grow faster.
     */
    private static final int MAX_DELIVERY_PLANS = 4096;
    /**
     * Volatile so a notifier installed on one thread is seen by the thread running quest updates;
     * the default does nothing, so callers never need a null check.
     */
    private static volatile ProgressNotifier notifier = player -> {};

    private QuestProgressService() {}

    /**
     * Called at the start of the five-argument start, setObjective, turnIn and processEvent, so
     * these registrations run again on every such call.
     */
    public static void bootstrap() {
        QuestBootstrap.bootstrap();
        QuestObjectiveHandlers.register();
    }

    public static void setNotifier(ProgressNotifier next) {
        // A null argument restores the no-op notifier rather than storing null.
        notifier = next == null ? player -> {} : next;
    }

    /**
     * Ids are trimmed and lowercased with the root locale. A namespaced id such as "pack:intro" is
     * looked up directly, while a bare id such as " Intro " becomes "intro" and is compared with
     * the local id of every registered quest. If two namespaces both define "intro" the match is
     * ambiguous and an empty result comes back instead of either quest.
     */
    public static Optional<QuestDefinition> resolveQuest(String raw) {
        String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (id.contains(":")) return QuestRegistry.find(id);
        QuestDefinition match = null;
        for (QuestDefinition quest : QuestRegistry.all()) {
            if (!quest.id().equals(id)) continue;
            if (match != null) return Optional.empty();
            match = quest;
        }
        return Optional.ofNullable(match);
    }

    /**
     * String form of state(): an unknown or ambiguous id reports LOCKED, so callers can't tell a
     * missing quest from a locked one.
     */
    public static QuestState state(ServerPlayer player, String questId) {
        return resolveQuest(questId)
                .map(quest -> state(player, quest))
                .orElse(QuestState.LOCKED);
    }

    /**
     * Derives the state shown to the player from the stored entry. With no entry, or a marker
     * written by reset, the quest is AVAILABLE when prerequisites pass (checked with no context
     * entity) and LOCKED otherwise. Stored states are returned as they are, except that COMPLETED
     * or FAILED quests with a daily, cooldown or always repeat mode become AVAILABLE or COOLDOWN.
     */
    public static QuestState state(ServerPlayer player, QuestDefinition quest) {
        if (player == null || quest == null) return QuestState.LOCKED;
        JsonObject progress = entry(playerRoot(player), quest.fullId(), false);
        if (progress == null || QuestJson.bool(progress, "manualReset", false)) {
            return prerequisitesPass(player, null, quest)
                    ? QuestState.AVAILABLE : QuestState.LOCKED;
        }
        // A missing state field reads as active, and ACTIVE is also the fallback passed to parse.
        QuestState stored = QuestState.parse(
                QuestJson.string(progress, "state", "active"), QuestState.ACTIVE);
        // Prerequisites are not rechecked on this path, so a repeatable quest that finished
        // reports AVAILABLE even if its prerequisites no longer pass; canStartWith and start check
        // them again.
        if (stored == QuestState.COMPLETED || stored == QuestState.FAILED) {
            String mode = repeatMode(quest);
            if ("always".equals(mode)) return QuestState.AVAILABLE;
            // The wait runs from the later of the completion and failure ticks. Daily uses a fixed
            // 24000 ticks; cooldown mode reads repeat.cooldownTicks, default 1200 and at least 1.
            // Example: daily mode, completed at tick 10000, gives COOLDOWN at tick 33999 and
            // AVAILABLE from tick 34000. The never mode and unknown modes fall through and keep
            // the stored state.
            if ("daily".equals(mode) || "cooldown".equals(mode)) {
                long finished = Math.max(QuestJson.longValue(progress, "completedTick", 0),
                        QuestJson.longValue(progress, "failedTick", 0));
                long cooldown = "daily".equals(mode) ? 24000 : Math.max(1,
                        QuestJson.longValue(QuestJson.object(quest.source(), "repeat"), "cooldownTicks", 1200));
                return currentTick(player) >= finished + cooldown
                        ? QuestState.AVAILABLE : QuestState.COOLDOWN;
            }
        }
        return stored;
    }

    /**
     * Checks only the derived state; unlike canStartFromJournal and canStartFromDialogue it
     * ignores the quest's start policy.
     */
    public static boolean canStart(ServerPlayer player, String questId) {
        return state(player, questId) == QuestState.AVAILABLE;
    }

    public static boolean canStartFromJournal(ServerPlayer player, String questId) {
        return canStartWith(player, questId, StartTrigger.JOURNAL);
    }

    public static boolean canStartFromDialogue(ServerPlayer player, String questId) {
        return canStartWith(player, questId, StartTrigger.DIALOGUE);
    }

    /**
     * All three checks are needed: allowsStart enforces the start policy, the state must be
     * AVAILABLE, and prerequisites run again because state() skips them for repeatable quests past
     * their cooldown. The context entity is null here while start() uses the real one, so
     * entity-dependent conditions can make the two disagree.
     */
    private static boolean canStartWith(ServerPlayer player,
                                        String questId,
                                        StartTrigger trigger) {
        Optional<QuestDefinition> quest = resolveQuest(questId);
        return player != null && !quest.isEmpty()
                && allowsStart(quest.get(), trigger)
                && state(player, quest.get()) == QuestState.AVAILABLE
                && prerequisitesPass(player, null, quest.get());
    }

    public static boolean canTurnIn(ServerPlayer player, String questId) {
        return state(player, questId) == QuestState.READY_TO_TURN_IN;
    }

    /**
     * Starts with a context entity use the dialogue trigger, so the start policy must accept NPC
     * interaction.
     */
    public static Result start(ServerPlayer player,
                               LivingEntity context,
                               String questId) {
        return start(player, context, questId, StartTrigger.DIALOGUE);
    }

    public static Result startFromJournal(ServerPlayer player, String questId) {
        return start(player, null, questId, StartTrigger.JOURNAL);
    }

    /**
     * Forced starts bypass start policy, availability and prerequisites; they are refused only
     * when a real entry is already active, ready or completed.
     */
    public static Result forceStart(ServerPlayer player,
                                    LivingEntity context,
                                    String questId) {
        return start(player, context, questId, StartTrigger.FORCE);
    }

    /**
     * Replaces the progress entry with a marker flagged manualReset instead of removing it.
     * state() treats that marker like no entry, start() resets the repeat count to 0, and
     * startEligibleQuests skips it, so the quest is not auto-started again until a dialogue,
     * journal or forced start replaces the marker. The old entry's objective counts, ticks and
     * claimed rewards are dropped.
     */
    public static Result reset(ServerPlayer player, String questId) {
        QuestDefinition quest = resolveQuest(questId).orElse(null);
        if (player == null || quest == null) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject manual = new JsonObject();
        manual.addProperty("state", QuestState.AVAILABLE.serialized());
        manual.addProperty("manualReset", true);
        entries(root).add(quest.fullId(), manual);
        // Tracking is cleared when the reset quest was the tracked one, so the tracker does not
        // keep pointing at it.
        if (quest.fullId().equals(QuestJson.string(root, "trackedQuest", ""))) {
            root.addProperty("trackedQuest", "");
        }
        data.changed();
        notifyChanged(player);
        // The reported state is recomputed, so it is AVAILABLE or LOCKED depending on
        // prerequisites.
        return Result.success(state(player, quest));
    }

    /**
     * Marks one objective complete or incomplete by hand, for active, ready or completed quests
     * only. Unchecking can pull even a completed quest back to ACTIVE and clears its completion
     * and ready ticks; checking the last open objective sends an active or ready quest through
     * completeReady, while a COMPLETED quest stays as it is.
     */
    public static Result setObjective(ServerPlayer player,
                                      LivingEntity context,
                                      String questId,
                                      String objectiveId,
                                      boolean complete) {
        bootstrap();
        QuestDefinition quest = resolveQuest(questId).orElse(null);
        if (player == null || quest == null) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestDefinition.Objective objective = QuestObjectiveControl
                .find(quest.objectives(), objectiveId);
        if (objective == null) {
            return Result.failed("missing_objective", state(player, quest));
        }
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        // Reset markers hold no real progress, so they count as not active even though their
        // stored state reads available.
        if (progress == null || QuestJson.bool(progress, "manualReset", false)) {
            return Result.failed("not_active", state(player, quest));
        }
        QuestState state = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (state != QuestState.ACTIVE && state != QuestState.READY_TO_TURN_IN
                && state != QuestState.COMPLETED) {
            return Result.failed("not_active", state);
        }
        // The revision is migrated first so the toggle applies to an objective set that matches
        // the current definition.
        ensureRevision(quest, progress);
        QuestObjectiveControl.set(progress, objective, complete);
        JsonObject values = objectiveValues(progress);
        if (!objectivesComplete(quest.objectives(), values)) {
            // afterCompleteExecuted is left in place, so if a reopened quest completes again,
            // completeReady goes straight to finishCompleted without another delivery, reward or
            // action run.
            progress.addProperty("state", QuestState.ACTIVE.serialized());
            progress.remove("completedTick");
            progress.remove("readyTick");
        } else if (state != QuestState.COMPLETED) {
            completeReady(player, context, quest, progress);
        }
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.parse(QuestJson.string(progress, "state", "active"),
                QuestState.ACTIVE));
    }

    private static Result start(ServerPlayer player,
                                LivingEntity context,
                                String questId,
                                StartTrigger trigger) {
        return start(player, context, questId, trigger, null);
    }

    /**
     * Shared start path. The new entry replaces any previous one and carries forward only a repeat
     * count. Once saved, the given initial event (the triggering event for first-progress starts)
     * or a fresh poll is replayed at once, so progress the current situation already satisfies can
     * be recorded before the player acts again.
     */
    private static Result start(ServerPlayer player,
                                LivingEntity context,
                                String questId,
                                StartTrigger trigger,
                                QuestProgressEvent initialEvent) {
        bootstrap();
        Optional<QuestDefinition> optional = resolveQuest(questId);
        if (player == null || optional.isEmpty()) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestDefinition quest = optional.get();
        JsonObject modified = entry(playerRoot(player), quest.fullId(), false);
        // A FAILED entry, a reset marker, or any other stored state can be force-started over.
        if (trigger == StartTrigger.FORCE && modified != null
                && !QuestJson.bool(modified, "manualReset", false)
                && Set.of("active", "ready_to_turn_in", "completed")
                .contains(QuestJson.string(modified, "state", ""))) {
            return Result.failed("already_started", state(player, quest));
        }
        // Non-forced starts check prerequisites with the real context entity, which state() cannot
        // do.
        if (trigger != StartTrigger.FORCE
                && (!allowsStart(quest, trigger)
                || state(player, quest) != QuestState.AVAILABLE
                || !prerequisitesPass(player, context, quest))) {
            return Result.failed("cannot_start", state(player, quest));
        }
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject existing = entry(root, quest.fullId(), false);
        // A first start, or a restart after reset, stores 0; restarting an entry whose stored
        // repeatCount is 1 stores 2.
        int repeatCount = existing == null || QuestJson.bool(existing, "manualReset", false)
                ? 0 : QuestJson.integer(existing, "repeatCount", 0) + 1;
        JsonObject progress = new JsonObject();
        progress.addProperty("state", QuestState.ACTIVE.serialized());
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        progress.addProperty("startedTick", currentTick(player));
        progress.addProperty("repeatCount", repeatCount);
        progress.add("objectives", new JsonObject());
        // Fingerprints of the current objectives are stored so ensureRevision can later tell which
        // saved counts still fit a changed definition.
        progress.add("objectiveFingerprints", fingerprints(quest.objectives()));
        progress.add("claimedRewards", new JsonArray());
        entries(root).add(quest.fullId(), progress);
        data.changed();
        QuestRuntimeEvents.beginInventoryTracking(player);
        QuestProgressEvent replay = initialEvent == null
                ? QuestProgressEvent.poll() : initialEvent;
        processQuestEvent(player, quest, progress, replay, context, data);
        notifyChanged(player);
        return Result.success(state(player, quest));
    }

    /**
     * Completes a READY_TO_TURN_IN quest in a fixed order: migrate the revision, re-poll dynamic
     * objectives, confirm everything is still complete, take delivery items once, grant rewards,
     * then finish. Each failure saves what has changed so far and reports a code, and the
     * deliveryConsumed flag keeps a retry after a reward failure from taking the items a second
     * time.
     */
    public static Result turnIn(ServerPlayer player,
                                LivingEntity context,
                                String questId) {
        bootstrap();
        Optional<QuestDefinition> optional = resolveQuest(questId);
        if (player == null || optional.isEmpty()) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestDefinition quest = optional.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        // No manualReset check is needed because a reset marker stores available and fails the
        // READY check below.
        if (progress == null) return Result.failed("not_active", state(player, quest));
        QuestState state = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (state != QuestState.READY_TO_TURN_IN) {
            return Result.failed("not_ready", state);
        }
        ensureRevision(quest, progress);
        refreshDynamicObjectives(player, quest, progress);
        // The state is read again because ensureRevision may have moved a ready quest back to
        // ACTIVE when its objectives changed.
        state = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (state != QuestState.READY_TO_TURN_IN) {
            data.changed();
            notifyChanged(player);
            return Result.failed("not_ready", state);
        }
        // Catches counts that the refresh lowered below their requirement; the quest goes back to
        // ACTIVE and has to become ready again.
        if (!objectivesComplete(quest.objectives(), objectiveValues(progress))) {
            progress.addProperty("state", QuestState.ACTIVE.serialized());
            data.changed();
            notifyChanged(player);
            return Result.failed("objectives_incomplete", QuestState.ACTIVE);
        }
        // Every failure return below leaves the quest in READY_TO_TURN_IN.
        progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
        // Items are taken only on the first successful pass; the flag is set right after that
        // take.
        if (!QuestJson.bool(progress, "deliveryConsumed", false)
                && !consumeDeliveryObjectives(player, quest, objectiveValues(progress),
                QuestJson.object(progress, "completedObjectives"))) {
            data.changed();
            notifyChanged(player);
            return Result.failed("delivery_missing", QuestState.READY_TO_TURN_IN);
        }
        progress.addProperty("deliveryConsumed", true);
        // On a reward failure the quest stays ready with deliveryConsumed already true, so the
        // next turn-in goes straight to rewards; the failure code carries the failing reward's id.
        QuestRewardService.Result reward = QuestRewardService.grantPending(player, context, quest, progress);
        if (!reward.success()) {
            data.changed();
            notifyChanged(player);
            return Result.failed("reward_failed:" + reward.failedRewardId(),
                    QuestState.READY_TO_TURN_IN);
        }
        finishCompleted(player, context, quest, progress);
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.COMPLETED);
    }

    /**
     * Feeds a named signal with an amount. With a quest id only that quest is updated and it must
     * be ACTIVE; without one the signal goes through processEvent, which may also auto-start
     * first-progress quests. The broad case reports ACTIVE on success even if the signal completed
     * a quest.
     */
    public static Result signal(ServerPlayer player,
                                LivingEntity context,
                                String questId,
                                String signal,
                                long amount) {
        if (player == null || signal == null || signal.isBlank()) {
            return Result.failed("invalid_signal", QuestState.LOCKED);
        }
        QuestProgressEvent event = QuestProgressEvent.signal(signal, amount);
        if (questId != null && !questId.isBlank()) {
            Optional<QuestDefinition> quest = resolveQuest(questId);
            if (quest.isEmpty()) {
                return Result.failed("missing", QuestState.LOCKED);
            }
            // processSingle returns false both for a quest that is not active and for a signal no
            // objective used, and both map to not_active.
            boolean changed = processSingle(player, quest.get(), event, context);
            return changed ? Result.success(state(player, quest.get()))
                    : Result.failed("not_active", state(player, quest.get()));
        }
        boolean changed = processEvent(player, event, context);
        return changed ? Result.success(QuestState.ACTIVE)
                : Result.failed("no_matching_objective", QuestState.LOCKED);
    }

    /**
     * Only a quest whose derived state is ACTIVE can fail; ready and completed quests cannot. The
     * failure tick feeds the repeat cooldown in state().
     */
    public static Result fail(ServerPlayer player,
                              LivingEntity context,
                              String questId) {
        Optional<QuestDefinition> optional = resolveQuest(questId);
        if (player == null || optional.isEmpty()) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestDefinition quest = optional.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        if (progress == null || state(player, quest) != QuestState.ACTIVE) {
            return Result.failed("not_active", state(player, quest));
        }
        progress.addProperty("state", QuestState.FAILED.serialized());
        progress.addProperty("failedTick", currentTick(player));
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.FAILED);
    }

    /**
     * Removes the entry entirely, unlike reset, so repeat count, claimed rewards and the
     * completion-action flag go with it and the quest returns to prerequisite-based availability.
     * Active and ready quests can be abandoned.
     */
    public static Result abandon(ServerPlayer player, LivingEntity context, String questId) {
        Optional<QuestDefinition> optional = resolveQuest(questId);
        if (player == null || optional.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = optional.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject progress = entry(root, quest.fullId(), false);
        QuestState state = state(player, quest);
        if (progress == null || (state != QuestState.ACTIVE
                && state != QuestState.READY_TO_TURN_IN)) {
            return Result.failed("not_active", state);
        }
        entries(root).remove(quest.fullId());
        if (quest.fullId().equals(QuestJson.string(root, "trackedQuest", ""))) {
            root.addProperty("trackedQuest", "");
        }
        data.changed();
        notifyChanged(player);
        return Result.success(state(player, quest));
    }

    /**
     * Completes a quest whatever its progress, creating an entry if none exists. Every leaf is
     * filled to its required amount and marked through QuestObjectiveControl, and deliveryConsumed
     * is set so no items are taken; only a reward failure stops it, leaving the quest
     * READY_TO_TURN_IN. A quest already completed returns success without running anything.
     */
    public static Result forceComplete(ServerPlayer player,
                                       LivingEntity context,
                                       String questId) {
        Optional<QuestDefinition> optional = resolveQuest(questId);
        if (player == null || optional.isEmpty()) {
            return Result.failed("missing", QuestState.LOCKED);
        }
        QuestDefinition quest = optional.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject progress = entry(root, quest.fullId(), true);
        if ("completed".equals(QuestJson.string(progress, "state", ""))) {
            return Result.success(QuestState.COMPLETED);
        }
        // A reset marker becomes a real entry here, so the flag must go, otherwise state() would
        // keep treating the quest as having no progress.
        progress.remove("manualReset");
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        progress.add("objectiveFingerprints", fingerprints(quest.objectives()));
        progress.add("objectives", completeObjectiveValues(quest.objectives()));
        for (QuestDefinition.Objective leaf : QuestObjectiveControl.leaves(quest.objectives())) {
            QuestObjectiveControl.set(progress, leaf, true);
        }
        progress.addProperty("deliveryConsumed", true);
        // An existing claimedRewards list is kept rather than replaced.
        if (!progress.has("claimedRewards")) {
            progress.add("claimedRewards", new JsonArray());
        }
        QuestRewardService.Result reward = QuestRewardService.grantPending(player, context, quest, progress);
        if (!reward.success()) {
            progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
            data.changed();
            notifyChanged(player);
            return Result.failed("reward_failed:" + reward.failedRewardId(),
                    QuestState.READY_TO_TURN_IN);
        }
        finishCompleted(player, context, quest, progress);
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.COMPLETED);
    }

    /**
     * Issues a ticket from the player's event ledger for the given stream and saves it;
     * processExternalEvent later presents that ticket. Both calls must run on the server thread.
     */
    public static long reserveExternalEvent(ServerPlayer player, String stream) {
        requireExternalEventThread(player);
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        long ticket = QuestExternalEventLedger.issue(data.player(player.getUUID()), stream);
        data.changed();
        return ticket;
    }

    /**
     * Applies an external event only after the ledger accepts the ticket; a refused claim returns
     * false without touching any quest. The event is of kind EXTERNAL with amount 1 and key
     * stream|target, so stream "arena" and target "win" give "arena|win".
     */
    public static boolean processExternalEvent(ServerPlayer player,
                                               String stream,
                                               long ticket,
                                               String target,
                                               LivingEntity context) {
        requireExternalEventThread(player);
        // '|' separates stream and target in the event key, so a target may not contain it.
        if (target == null || target.isBlank() || target.indexOf('|') >= 0) {
            throw new IllegalArgumentException("Invalid external event target");
        }
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        if (!QuestExternalEventLedger.claim(data.player(player.getUUID()), stream, ticket)) {
            return false;
        }
        // The claimed ticket is saved even when no objective ends up changing.
        data.changed();
        return processEvent(player, new QuestProgressEvent(
                QuestProgressEvent.Kind.EXTERNAL, stream + '|' + target, 1, null), context);
    }

    /**
     * A null player also throws here, so external events need a server player that belongs to a
     * running server.
     */
    private static void requireExternalEventThread(ServerPlayer player) {
        if (player == null || player.getServer() == null
                || !player.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "External quest events require the server thread");
        }
    }

    /**
     * Central event path. Eligible first-progress and auto-start quests are started first, then
     * every stored entry is visited: ready quests are retried on polls, so an automatic completion
     * that failed on delivery or rewards gets another try, and active quests whose objectives
     * listen to this event kind receive the event. Saves and notifies only when something changed.
     */
    public static boolean processEvent(ServerPlayer player,
                                       QuestProgressEvent event,
                                       LivingEntity context) {
        if (player == null || event == null) return false;
        bootstrap();
        Set<String> justStarted = startEligibleQuests(player, event, context);
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        boolean changed = false;
        // Iterates a copy of the keys so the loop is unaffected if handling adds or removes
        // entries. Quests started just now are skipped because start already replayed this event
        // into them, and handling it again would count it twice.
        for (String id : List.copyOf(entries(root).keySet())) {
            if (justStarted.contains(id)) continue;
            QuestDefinition quest = QuestRegistry.find(id).orElse(null);
            JsonObject progress = entry(root, id, false);
            // Entries whose quest is no longer registered, or whose value is not an object, are
            // left alone.
            if (quest == null || progress == null) continue;
            QuestState state = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
            if (state == QuestState.READY_TO_TURN_IN
                    && event.kind() == QuestProgressEvent.Kind.POLL) {
                completeReady(player, context, quest, progress);
                changed = true;
            } else if (state == QuestState.ACTIVE
                    && objectiveInterested(quest.objectives(), event.kind())) {
                changed |= processQuestEvent(player, quest, progress, event, context, data);
            }
        }
        if (changed) {
            data.changed();
            notifyChanged(player);
        }
        return changed;
    }

    /**
     * First-progress quests are candidates for every event, auto-start quests only for polls. A
     * first-progress quest starts only when the handlers say this event would advance one of its
     * objectives, and the event is then passed to start so it counts. Reset markers are never
     * auto-started. Returns the full ids that did start.
     */
    private static Set<String> startEligibleQuests(ServerPlayer player,
                                                   QuestProgressEvent event,
                                                   LivingEntity context) {
        Set<String> started = new HashSet<>();
        List<QuestDefinition> candidates = new ArrayList<>(
                QuestRegistry.withStartPolicy("first_progress"));
        if (event.kind() == QuestProgressEvent.Kind.POLL) {
            candidates.addAll(QuestRegistry.withStartPolicy("auto_when_available"));
        }
        for (QuestDefinition quest : candidates) {
            JsonObject existing = entry(playerRoot(player), quest.fullId(), false);
            if (existing != null && QuestJson.bool(existing, "manualReset", false)) {
                continue;
            }
            StartTrigger trigger = switch (quest.startPolicy()) {
                case "auto_when_available" -> event.kind() == QuestProgressEvent.Kind.POLL
                        ? StartTrigger.AUTO : null;
                case "first_progress" -> eventWouldProgress(player, quest.objectives(), event)
                        ? StartTrigger.FIRST_PROGRESS : null;
                default -> null;
            };
            if (trigger == null || state(player, quest) != QuestState.AVAILABLE
                    || !prerequisitesPass(player, context, quest)) {
                continue;
            }
            Result result = start(player, context, quest.fullId(), trigger,
                    trigger == StartTrigger.FIRST_PROGRESS ? event : null);
            if (result.success()) started.add(quest.fullId());
        }
        return Set.copyOf(started);
    }

    /**
     * Asks each leaf's handler whether the event would raise a count from 0. In a sequence group
     * only the first child can start the quest, so an event meant for a later step does not; other
     * groups accept any child. Leaves with no handler never trigger a start.
     */
    private static boolean eventWouldProgress(ServerPlayer player,
                                              QuestDefinition.Objective objective,
                                              QuestProgressEvent event) {
        if (objective.group()) {
            if ("sequence".equals(objective.mode())) {
                return !objective.children().isEmpty()
                        && eventWouldProgress(player, objective.children().get(0), event);
            }
            for (QuestDefinition.Objective child : objective.children()) {
                if (eventWouldProgress(player, child, event)) return true;
            }
            return false;
        }
        QuestObjectiveRuntimeHandler handler = QuestObjectiveRuntimeRegistry
                .find(objective.type()).orElse(null);
        return handler != null && handler.update(player, objective, 0, event) > 0;
    }

    /**
     * Maps start policies to triggers. The three accept-style policies behave alike, and the
     * quest's own flags decide whether dialogue, the journal or both may start it; auto and
     * first-progress quests start only from their own automatic triggers. FORCE is never allowed
     * here, and start() skips this check for it.
     */
    private static boolean allowsStart(QuestDefinition quest,
                                       StartTrigger trigger) {
        if (quest == null || trigger == null) return false;
        return switch (quest.startPolicy()) {
            case "manual_accept", "dialogue", "journal_accept" -> switch (trigger) {
                case DIALOGUE -> quest.acceptsNpcInteraction();
                case JOURNAL -> quest.acceptsJournal();
                default -> false;
            };
            case "auto_when_available" -> trigger == StartTrigger.AUTO;
            case "first_progress" -> trigger == StartTrigger.FIRST_PROGRESS;
            default -> false;
        };
    }

    /**
     * Targeted variant of processEvent for one quest: nothing is auto-started, and only an ACTIVE
     * entry is touched.
     */
    private static boolean processSingle(ServerPlayer player,
                                         QuestDefinition quest,
                                         QuestProgressEvent event,
                                         LivingEntity context) {
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        if (progress == null || QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED) != QuestState.ACTIVE) {
            return false;
        }
        boolean changed = processQuestEvent(player, quest, progress, event, context, data);
        if (changed) {
            data.changed();
            notifyChanged(player);
        }
        return changed;
    }

    /**
     * Applies one event to one quest. A quest whose objectives are all complete becomes ready; an
     * automatic one is finished immediately if delivery and rewards succeed. A migration alone
     * counts as a change.
     */
    private static boolean processQuestEvent(ServerPlayer player,
                                             QuestDefinition quest,
                                             JsonObject progress,
                                             QuestProgressEvent event,
                                             LivingEntity context,
                                             QuestProgressSavedData data) {
        // Migration runs before counting so the event updates only objectives that still fit the
        // current definition.
        boolean migrated = ensureRevision(quest, progress);
        JsonObject values = objectiveValues(progress);
        // Objectives flagged in completedObjectives are skipped by updateObjective.
        boolean changed = updateObjective(player, quest.objectives(), values, event,
                QuestJson.object(progress, "completedObjectives"));
        progress.add("objectives", values);
        if (objectivesComplete(quest.objectives(), values)) {
            QuestState previous = QuestState.parse(
                    QuestJson.string(progress, "state", "active"), QuestState.ACTIVE);
            if (previous == QuestState.ACTIVE) {
                progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
                progress.addProperty("readyTick", currentTick(player));
                changed = true;
            }
            // completeReady also runs when the quest was already ready, so an automatic quest
            // keeps retrying delivery and rewards; because it rewrites the state, this path always
            // counts as a change.
            completeReady(player, context, quest, progress);
            changed = true;
        }
        if (changed || migrated) data.changed();
        return changed || migrated;
    }

    /**
     * Puts the quest in READY_TO_TURN_IN and, for automatic completion, tries to finish it at
     * once. If this entry's completion actions have already run, as after setObjective reopened a
     * completed quest, it finishes without delivery or rewards. Otherwise delivery items are taken
     * once and rewards granted; either failing leaves the quest ready for the next poll.
     */
    private static void completeReady(ServerPlayer player,
                                      LivingEntity context,
                                      QuestDefinition quest,
                                      JsonObject progress) {
        progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
        if (QuestJson.bool(progress, "afterCompleteExecuted", false)) {
            finishCompleted(player, context, quest, progress);
            return;
        }
        // A turn_in quest stays ready until it is turned in.
        if (!"automatic".equals(quest.completionMode())) return;
        if (!QuestJson.bool(progress, "deliveryConsumed", false)) {
            if (!consumeDeliveryObjectives(player, quest, objectiveValues(progress),
                    QuestJson.object(progress, "completedObjectives"))) return;
            progress.addProperty("deliveryConsumed", true);
        }
        QuestRewardService.Result reward = QuestRewardService.grantPending(player, context, quest, progress);
        if (reward.success()) finishCompleted(player, context, quest, progress);
    }

    /**
     * Walks the objective tree and lets each unfinished leaf's handler compute a new count from
     * the current one. A sequence group stops at its first unfinished required child, also feeding
     * unfinished optional children before it: with A, optional B and C, only A receives events
     * until it is complete, then B and C both do. Other groups pass the event to every unfinished
     * child.
     */
    private static boolean updateObjective(ServerPlayer player,
                                           QuestDefinition.Objective objective,
                                           JsonObject values,
                                           QuestProgressEvent event,
                                           JsonObject completed) {
        if (objective.group()) {
            boolean changed = false;
            if ("sequence".equals(objective.mode())) {
                for (QuestDefinition.Objective child : objective.children()) {
                    if (objectivesComplete(child, values)) continue;
                    boolean childChanged = updateObjective(player, child, values, event, completed);
                    if (!child.optional()) return childChanged;
                    changed |= childChanged;
                }
                return changed;
            }
            for (QuestDefinition.Objective child : objective.children()) {
                if (!objectivesComplete(child, values)) {
                    changed |= updateObjective(player, child, values, event, completed);
                }
            }
            return changed;
        }
        if (QuestJson.bool(completed, objective.id(), false)
                || !QuestObjectiveRuntimeRegistry.interested(objective.type(), event.kind())) {
            return false;
        }
        QuestObjectiveRuntimeHandler handler = QuestObjectiveRuntimeRegistry.find(objective.type()).orElse(null);
        // Leaves with a blank id have nowhere to store a count and are ignored.
        if (handler == null || objective.id().isBlank()) return false;
        long current = QuestJson.longValue(values, objective.id(), 0);
        // Handler results are clamped to 0..required, so with required 5 and current 4 a result of
        // 7 stores 5 and a negative result stores 0; an unchanged value reports no change.
        long next = Math.max(0, Math.min(objective.required(),
                handler.update(player, objective, current, event)));
        if (next == current) return false;
        values.addProperty(objective.id(), next);
        return true;
    }

    /**
     * A leaf is complete when its stored count reaches required. A group looks only at
     * non-optional children: "any" needs one, "required_count" needs requiredCount of them, and
     * other modes need all. A group with no required children is complete. For three required
     * children with two done, requiredCount 2 passes while requiredCount 4 can never pass.
     */
    static boolean objectivesComplete(QuestDefinition.Objective objective, JsonObject values) {
        if (!objective.group()) {
            return QuestJson.longValue(values, objective.id(), 0) >= objective.required();
        }
        int complete = 0;
        int requiredChildren = 0;
        for (QuestDefinition.Objective child : objective.children()) {
            if (child.optional()) continue;
            requiredChildren++;
            if (objectivesComplete(child, values)) complete++;
        }
        if (requiredChildren == 0) return true;
        return switch (objective.mode()) {
            case "any" -> complete > 0;
            case "required_count" -> complete >= objective.requiredCount();
            default -> complete == requiredChildren;
        };
    }

    /**
     * Tells the caller whether polling this player can do anything: an active quest with
     * poll-driven objectives, any ready quest, an available first-progress quest whose objectives
     * take polls, or an available auto-start quest.
     */
    public static boolean needsPoll(ServerPlayer player) {
        return hasActiveInterest(player, QuestProgressEvent.Kind.POLL)
                || hasAvailableFirstProgressInterest(player, QuestProgressEvent.Kind.POLL)
                || hasAvailableAutoStart(player);
    }

    /**
     * Same test for item-acquire events: an active quest with an acquire-mode item objective, or
     * an available first-progress quest whose objectives take ITEM_ACQUIRE.
     */
    public static boolean needsInventoryAcquireTracking(ServerPlayer player) {
        return hasActiveItemAcquireObjective(player)
                || hasAvailableFirstProgressInterest(player,
                QuestProgressEvent.Kind.ITEM_ACQUIRE);
    }

    /**
     * Ready quests count as poll interest because processEvent retries completeReady on every
     * poll.
     */
    private static boolean hasActiveInterest(ServerPlayer player, QuestProgressEvent.Kind kind) {
        if (player == null) return false;
        JsonObject root = playerRoot(player);
        for (String id : entries(root).keySet()) {
            JsonObject progress = entry(root, id, false);
            QuestDefinition quest = QuestRegistry.find(id).orElse(null);
            if (quest != null && progress != null && kind == QuestProgressEvent.Kind.POLL
                    && "ready_to_turn_in".equals(QuestJson.string(progress, "state", ""))) {
                return true;
            }
            if (quest != null && progress != null && QuestState.parse(QuestJson.string(progress, "state", ""),
                    QuestState.LOCKED) == QuestState.ACTIVE
                    && objectiveInterested(quest.objectives(), kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasActiveInterest with ITEM_ACQUIRE, this looks only at the built-in item type in
     * acquire mode and ignores other handlers registered for that kind.
     */
    private static boolean hasActiveItemAcquireObjective(ServerPlayer player) {
        if (player == null) return false;
        JsonObject root = playerRoot(player);
        for (String id : entries(root).keySet()) {
            JsonObject progress = entry(root, id, false);
            QuestDefinition quest = QuestRegistry.find(id).orElse(null);
            if (quest == null || progress == null
                    || QuestState.parse(QuestJson.string(progress, "state", ""),
                    QuestState.LOCKED) != QuestState.ACTIVE) {
                continue;
            }
            if (itemAcquireInterested(quest.objectives())) return true;
        }
        return false;
    }

    private static boolean hasAvailableFirstProgressInterest(ServerPlayer player,
                                                             QuestProgressEvent.Kind kind) {
        for (QuestDefinition quest : QuestRegistry.withStartPolicy("first_progress")) {
            if (state(player, quest) == QuestState.AVAILABLE
                    && objectiveInterested(quest.objectives(), kind)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAvailableAutoStart(ServerPlayer player) {
        for (QuestDefinition quest : QuestRegistry.withStartPolicy("auto_when_available")) {
            if (state(player, quest) == QuestState.AVAILABLE) return true;
        }
        return false;
    }

    /**
     * The built-in item objective is routed by its mode instead of the registry: acquire listens
     * to ITEM_ACQUIRE, while possession and delivery listen to polls. itemMode wins over mode, and
     * the default is possession; other types ask the registry.
     */
    private static boolean objectiveInterested(QuestDefinition.Objective objective, QuestProgressEvent.Kind kind) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                if (objectiveInterested(child, kind)) return true;
            }
            return false;
        }
        if ("lorvifen_rpg_maker:item".equals(objective.type())) {
            String mode = QuestJson.string(objective.source(), "itemMode",
                    QuestJson.string(objective.source(), "mode", "possession"));
            return kind == QuestProgressEvent.Kind.ITEM_ACQUIRE && "acquire".equals(mode)
                    || kind == QuestProgressEvent.Kind.POLL
                    && ("possession".equals(mode) || "delivery".equals(mode));
        }
        return QuestObjectiveRuntimeRegistry.interested(objective.type(), kind);
    }

    private static boolean itemAcquireInterested(QuestDefinition.Objective objective) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                if (itemAcquireInterested(child)) return true;
            }
            return false;
        }
        if (!"lorvifen_rpg_maker:item".equals(objective.type())) return false;
        return "acquire".equals(QuestJson.string(objective.source(), "itemMode",
                QuestJson.string(objective.source(), "mode", "possession")));
    }

    /**
     * Re-polls item objectives not in acquire mode, and faction_score objectives, just before a
     * turn-in, then stores the objectives back on the entry.
     */
    private static void refreshDynamicObjectives(ServerPlayer player,
                                                 QuestDefinition quest,
                                                 JsonObject progress) {
        JsonObject values = objectiveValues(progress);
        refreshDynamic(player, quest.objectives(), values,
                QuestJson.object(progress, "completedObjectives"));
        progress.add("objectives", values);
    }

    private static void refreshDynamic(ServerPlayer player,
                                       QuestDefinition.Objective objective,
                                       JsonObject values,
                                       JsonObject completed) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                refreshDynamic(player, child, values, completed);
            }
            return;
        }
        // Objectives flagged complete are left untouched; unlike updateObjective, the others get
        // the clamped result written even when it has not changed.
        if (QuestJson.bool(completed, objective.id(), false)) return;
        if (!"lorvifen_rpg_maker:item".equals(objective.type())
                && !"lorvifen_rpg_maker:faction_score".equals(objective.type())) return;
        String mode = QuestJson.string(objective.source(), "itemMode",
                QuestJson.string(objective.source(), "mode", "possession"));
        if ("lorvifen_rpg_maker:item".equals(objective.type()) && "acquire".equals(mode)) return;
        QuestObjectiveRuntimeHandler handler = QuestObjectiveRuntimeRegistry
                .find(objective.type()).orElse(null);
        if (handler != null) {
            long current = QuestJson.longValue(values, objective.id(), 0);
            values.addProperty(objective.id(), Math.max(0,
                    Math.min(objective.required(),
                            handler.update(player, objective, current, QuestProgressEvent.poll()))));
        }
    }

    /**
     * Returns true without taking anything when the quest does not consume deliveries. Otherwise
     * it lists every way the completed objectives could be paid, keeps plans the player can afford
     * in full, and takes the one with the smallest total count: an any-group of 3 of item A or 1
     * of item B, both complete and both held, takes item B. No affordable plan or a failed take
     * returns false; items are taken in the plan's insertion order.
     */
    private static boolean consumeDeliveryObjectives(ServerPlayer player,
                                                     QuestDefinition quest,
                                                     JsonObject values,
                                                     JsonObject completed) {
        if (!quest.consumeDeliveryObjectives()) return true;
        List<Map<String, Integer>> plans = deliveryPlans(quest.objectives(), values, completed);
        Map<String, Integer> required = plans.stream()
                .filter(plan -> hasDeliveryItems(player, plan))
                .min((left, right) -> Integer.compare(deliveryTotal(left), deliveryTotal(right)))
                .orElse(null);
        if (required == null) return false;
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            if (!QuestItemService.take(player, entry.getKey(), entry.getValue())) return false;
        }
        return true;
    }

    /**
     * Lists the item maps that could pay for an objective. An incomplete leaf yields no plan, so
     * it can never be chosen; a complete leaf yields one plan, holding its item and required
     * amount only for an item objective in delivery mode that is not flagged complete, and empty
     * otherwise. Groups combine their children's plans by mode.
     */
    private static List<Map<String, Integer>> deliveryPlans(QuestDefinition.Objective objective,
                                                            JsonObject values,
                                                            JsonObject completed) {
        if (!objective.group()) {
            if (!objectivesComplete(objective, values)) return List.of();
            Map<String, Integer> plan = new LinkedHashMap<>();
            String mode = QuestJson.string(objective.source(), "itemMode",
                    QuestJson.string(objective.source(), "mode", "possession"));
            if (!QuestJson.bool(completed, objective.id(), false)
                    && "lorvifen_rpg_maker:item".equals(objective.type())
                    && "delivery".equals(mode)) {
                String item = QuestItemService.itemId(objective);
                if (!item.isBlank()) {
                    // The amount is capped to int range because plans store ints.
                    plan.put(item, (int) Math.min(Integer.MAX_VALUE, objective.required()));
                }
            }
            return List.of(plan);
        }
        return switch (objective.mode()) {
            case "any" -> anyDeliveryPlans(objective.children(), values, completed);
            case "required_count" -> requiredDeliveryPlans(objective.children(), values,
                    objective.requiredCount(), completed);
            default -> allDeliveryPlans(objective.children(), values, completed);
        };
    }

    /**
     * Each required child's plans are alternatives, so they are concatenated; optional children
     * never pay for an any-group.
     */
    private static List<Map<String, Integer>> anyDeliveryPlans(List<QuestDefinition.Objective> children,
                                                               JsonObject values,
                                                               JsonObject completed) {
        List<Map<String, Integer>> out = new ArrayList<>();
        for (QuestDefinition.Objective child : children) {
            if (child.optional()) continue;
            appendPlans(out, deliveryPlans(child, values, completed));
        }
        return List.copyOf(out);
    }

    /**
     * Builds the cross product of the required children's plans, adding item amounts; one child
     * with no plan makes the whole group unpayable. If child one offers {A:2} or {B:1} and child
     * two offers {A:3}, the result is {A:5} and {B:1, A:3}.
     */
    private static List<Map<String, Integer>> allDeliveryPlans(List<QuestDefinition.Objective> children,
                                                               JsonObject values,
                                                               JsonObject completed) {
        List<Map<String, Integer>> out = new ArrayList<>();
        out.add(new LinkedHashMap<>());
        for (QuestDefinition.Objective child : children) {
            if (child.optional()) continue;
            List<Map<String, Integer>> childPlans = deliveryPlans(child, values, completed);
            if (childPlans.isEmpty()) return List.of();
            out = mergePlans(out, childPlans);
            if (out.isEmpty()) return List.of();
        }
        return List.copyOf(out);
    }

    /**
     * Lists every choice of requiredCount required children, merging the plans of the chosen ones.
     */
    private static List<Map<String, Integer>> requiredDeliveryPlans(
            List<QuestDefinition.Objective> children,
            JsonObject values,
            int requiredCount,
            JsonObject completed) {
        List<Map<String, Integer>> out = new ArrayList<>();
        // A requiredCount of 0 or less chooses no child and yields one empty plan.
        collectRequiredDeliveryPlans(children, values, 0,
                Math.max(0, requiredCount), new LinkedHashMap<>(), out, completed);
        return List.copyOf(out);
    }

    /**
     * Recursive choose-k search: at each index it first skips the child, then, if that child is
     * required, tries each of its plans. It prunes once fewer children remain than picks needed
     * and stops at MAX_DELIVERY_PLANS. With children A, B, C and a count of 2 the plans come out
     * as B+C, A+C, A+B.
     */
    private static void collectRequiredDeliveryPlans(
            List<QuestDefinition.Objective> children,
            JsonObject values,
            int index,
            int remaining,
            Map<String, Integer> current,
            List<Map<String, Integer>> out,
            JsonObject completed) {
        if (out.size() >= MAX_DELIVERY_PLANS || remaining < 0
                || children.size() - index < remaining) {
            return;
        }
        if (remaining == 0) {
            out.add(new LinkedHashMap<>(current));
            return;
        }
        if (index >= children.size()) return;
        collectRequiredDeliveryPlans(children, values, index + 1,
                remaining, current, out, completed);
        // Optional children may only be skipped, never chosen to meet the count.
        if (children.get(index).optional()) return;
        for (Map<String, Integer> plan : deliveryPlans(children.get(index), values, completed)) {
            collectRequiredDeliveryPlans(children, values, index + 1, remaining - 1,
                    mergePlan(current, plan), out, completed);
            if (out.size() >= MAX_DELIVERY_PLANS) return;
        }
    }

    /**
     * Cartesian product of two plan lists, cut off at MAX_DELIVERY_PLANS, so a cut list holds only
     * the combinations reached first.
     */
    private static List<Map<String, Integer>> mergePlans(List<Map<String, Integer>> left,
                                                         List<Map<String, Integer>> right) {
        List<Map<String, Integer>> out = new ArrayList<>();
        for (Map<String, Integer> a : left) {
            for (Map<String, Integer> b : right) {
                out.add(mergePlan(a, b));
                if (out.size() >= MAX_DELIVERY_PLANS) return out;
            }
        }
        return out;
    }

    /**
     * Adds amounts per item, saturating at Integer.MAX_VALUE instead of overflowing; the left
     * plan's keys keep their order first.
     */
    private static Map<String, Integer> mergePlan(Map<String, Integer> left,
                                                  Map<String, Integer> right) {
        Map<String, Integer> out = new LinkedHashMap<>(left);
        for (Map.Entry<String, Integer> entry : right.entrySet()) {
            out.merge(entry.getKey(), entry.getValue(), (a, b) ->
                    (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        }
        return out;
    }

    private static void appendPlans(List<Map<String, Integer>> target,
                                    List<Map<String, Integer>> source) {
        for (Map<String, Integer> plan : source) {
            if (target.size() >= MAX_DELIVERY_PLANS) return;
            target.add(plan);
        }
    }

    /**
     * A plan is affordable when the player holds at least each listed amount; an empty plan always
     * is.
     */
    private static boolean hasDeliveryItems(ServerPlayer player, Map<String, Integer> plan) {
        for (Map.Entry<String, Integer> entry : plan.entrySet()) {
            if (QuestItemService.count(player, entry.getKey()) < entry.getValue()) return false;
        }
        return true;
    }

    /**
     * Summed in a long and capped, so two entries of Integer.MAX_VALUE report Integer.MAX_VALUE
     * rather than wrapping negative.
     */
    private static int deliveryTotal(Map<String, Integer> plan) {
        long total = 0;
        for (int amount : plan.values()) total += amount;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Counts prerequisite quests whose stored state matches, read straight from the entry map, so
     * prerequisites must be full ids and repeat cooldowns are not applied. With "started", any
     * stored state from ACTIVE onward counts; otherwise only COMPLETED does, and a reset marker's
     * stored available state satisfies neither. The configured conditions must also pass when they
     * are enabled.
     */
    private static boolean prerequisitesPass(ServerPlayer player,
                                             LivingEntity context,
                                             QuestDefinition quest) {
        List<String> required = quest.prerequisites();
        int satisfied = 0;
        for (String prerequisite : required) {
            JsonObject other = entry(playerRoot(player), prerequisite, false);
            QuestState state = other == null ? QuestState.LOCKED
                    : QuestState.parse(QuestJson.string(other, "state", ""), QuestState.LOCKED);
            boolean matches = "started".equals(quest.prerequisiteRequiredState())
                    ? state == QuestState.ACTIVE || state == QuestState.READY_TO_TURN_IN
                    || state == QuestState.COMPLETED || state == QuestState.FAILED || state == QuestState.COOLDOWN
                    : state == QuestState.COMPLETED;
            if (matches) satisfied++;
        }
        // any needs one unless the list is empty; required_count is capped at the list size, so 3
        // prerequisites with a count of 5 need all 3; other modes need every one. An empty list
        // needs 0, so this part always passes.
        int needed = switch (quest.prerequisiteMode()) {
            case "any" -> required.isEmpty() ? 0 : 1;
            case "required_count" -> Math.min(required.size(), quest.prerequisiteRequiredCount());
            default -> required.size();
        };
        boolean questResult = satisfied >= needed;
        return questResult && (!quest.prerequisiteConditionsEnabled() || DialogueRuleRuntime.conditionsPass(
                player, context, quest.prerequisiteConditions(), quest.prerequisiteConditionMode()));
    }

    /**
     * Migrates stored progress when the quest's revision has changed. Counts and completion flags
     * survive only for ids still present whose old and new fingerprints are compatible, so editing
     * one objective leaves the others' progress alone. A ready quest whose objectives are no
     * longer all complete drops back to ACTIVE. Returns true whenever a migration ran, even if
     * nothing was removed.
     */
    private static boolean ensureRevision(QuestDefinition quest, JsonObject progress) {
        String current = QuestRegistry.revisionFor(quest);
        if (current.equals(QuestJson.string(progress, "revision", ""))) return false;
        JsonObject nextFingerprints = fingerprints(quest.objectives());
        JsonObject oldFingerprints = QuestJson.object(progress, "objectiveFingerprints");
        JsonObject values = objectiveValues(progress);
        JsonObject completed = QuestJson.object(progress, "completedObjectives");
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (String id : List.copyOf(values.keySet())) {
            if (!nextFingerprints.has(id) || !QuestObjectiveFingerprint.compatible(
                    QuestJson.string(oldFingerprints, id, ""),
                    QuestJson.string(nextFingerprints, id, ""))) {
                values.remove(id);
                completed.remove(id);
            }
        }
        progress.add("objectives", values);
        progress.add("objectiveFingerprints", nextFingerprints);
        progress.add("completedObjectives", completed);
        progress.addProperty("revision", current);
        if (!objectivesComplete(quest.objectives(), values)
                && QuestState.parse(QuestJson.string(progress, "state", ""),
                QuestState.ACTIVE) == QuestState.READY_TO_TURN_IN) {
            progress.addProperty("state", QuestState.ACTIVE.serialized());
        }
        return true;
    }

    /**
     * Flat map from leaf id to fingerprint; groups add none, blank ids are skipped, and a repeated
     * leaf id keeps the last fingerprint written.
     */
    private static JsonObject fingerprints(QuestDefinition.Objective root) {
        JsonObject out = new JsonObject();
        collectFingerprints(root, out);
        return out;
    }

    private static void collectFingerprints(QuestDefinition.Objective objective, JsonObject out) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                collectFingerprints(child, out);
            }
        } else if (!objective.id().isBlank()) {
            out.addProperty(objective.id(), QuestObjectiveFingerprint.create(objective));
        }
    }

    /**
     * Counts that make every leaf with an id complete, used by forceComplete.
     */
    private static JsonObject completeObjectiveValues(QuestDefinition.Objective root) {
        JsonObject out = new JsonObject();
        fillComplete(root, out);
        return out;
    }

    private static void fillComplete(QuestDefinition.Objective objective, JsonObject out) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                fillComplete(child, out);
            }
        } else if (!objective.id().isBlank()) {
            out.addProperty(objective.id(), objective.required());
        }
    }

    /**
     * Does nothing once the entry is COMPLETED. Otherwise it stamps the completion tick and runs
     * the onTurnIn actions only the first time for this entry, guarded by afterCompleteExecuted;
     * start writes a new entry without that flag, so each run of a repeatable quest triggers the
     * actions again.
     */
    private static void finishCompleted(ServerPlayer player, LivingEntity context,
                                        QuestDefinition quest, JsonObject progress) {
        QuestState previous = QuestState.parse(
                QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (previous == QuestState.COMPLETED) return;
        progress.addProperty("state", QuestState.COMPLETED.serialized());
        progress.addProperty("completedTick", currentTick(player));
        if (QuestJson.bool(progress, "afterCompleteExecuted", false)) {
            return;
        }
        progress.addProperty("afterCompleteExecuted", true);
        DialogueRuleRuntime.executeActions(player, context, quest.actionList("onTurnIn"));
    }

    /**
     * Compares a stored objective count with a value, after passing the objective id through
     * QuestJson.localId; a missing count reads as 0. A null or unrecognised operator compares with
     * >=, so "=" behaves as ">=".
     */
    public static boolean objectiveMatches(ServerPlayer player,
                                           String questId,
                                           String objectiveId,
                                           String operator,
                                           long value) {
        Optional<QuestDefinition> quest = resolveQuest(questId);
        if (player == null || quest.isEmpty()) return false;
        JsonObject progress = entry(playerRoot(player), quest.get().fullId(), false);
        if (progress == null) return false;
        long current = QuestJson.longValue(objectiveValues(progress), QuestJson.localId(objectiveId), 0);
        return switch (operator == null ? ">=" : operator.trim()) {
            case "==" -> current == value;
            case "!=" -> current != value;
            case ">" -> current > value;
            case "<" -> current < value;
            case "<=" -> current <= value;
            default -> current >= value;
        };
    }

    /**
     * Counts finished runs: the stored repeatCount plus one when the entry is currently completed.
     * A first completed run reads 1; after a second start the entry stores repeatCount 1, reading
     * 1 while active and 2 once completed. No entry reads 0.
     */
    public static boolean repeatMatches(ServerPlayer player, String questId, String operator, long value) {
        Optional<QuestDefinition> quest = resolveQuest(questId);
        if (player == null || quest.isEmpty()) return false;
        JsonObject progress = entry(playerRoot(player), quest.get().fullId(), false);
        long current = progress == null ? 0 : QuestJson.longValue(progress, "repeatCount", 0)
                + (QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED)
                == QuestState.COMPLETED ? 1 : 0);
        return switch (operator == null ? ">=" : operator.trim()) {
            case "==" -> current == value;
            case "!=" -> current != value;
            case ">" -> current > value;
            case "<" -> current < value;
            case "<=" -> current <= value;
            default -> current >= value;
        };
    }

    /**
     * An id that does not resolve stores the empty string, which clears tracking.
     */
    public static void track(ServerPlayer player, String questId) {
        if (player == null) return;
        String id = resolveQuest(questId).map(QuestDefinition::fullId).orElse("");
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        data.player(player.getUUID()).addProperty("trackedQuest", id);
        data.changed();
        notifyChanged(player);
    }

    public static String trackedQuest(ServerPlayer player) {
        return player == null ? "" : QuestJson.string(playerRoot(player), "trackedQuest", "");
    }

    public static JsonObject playerSnapshot(ServerPlayer player) {
        return player == null ? new JsonObject() : QuestProgressSavedData.get(player).playerCopy(player.getUUID());
    }

    private static JsonObject playerRoot(ServerPlayer player) {
        return QuestProgressSavedData.get(player).player(player.getUUID());
    }

    /**
     * Returns a root's "quests" object, creating and attaching it when absent or not an object,
     * which replaces the old value; with a null root the new object is attached nowhere, so writes
     * to it are lost.
     */
    private static JsonObject entries(JsonObject root) {
        JsonElement direct = root == null ? null : root.get("quests");
        if (direct != null && direct.isJsonObject()) return direct.getAsJsonObject();
        JsonObject created = new JsonObject();
        if (root != null) root.add("quests", created);
        return created;
    }

    /**
     * A non-object value counts as absent. With create set, a default ACTIVE entry with empty
     * objectives and claimed rewards is stored, which is how forceComplete gets an entry for a
     * quest that was never started.
     */
    private static JsonObject entry(JsonObject root, String id, boolean create) {
        JsonObject entries = entries(root);
        JsonElement existing = entries.get(id);
        if (existing != null && existing.isJsonObject()) return existing.getAsJsonObject();
        if (!create) return null;
        JsonObject progress = new JsonObject();
        progress.addProperty("state", QuestState.ACTIVE.serialized());
        progress.add("objectives", new JsonObject());
        progress.add("claimedRewards", new JsonArray());
        entries.add(id, progress);
        return progress;
    }

    /**
     * Same pattern for the objectives object: created and attached when missing, attached nowhere
     * when progress is null.
     */
    private static JsonObject objectiveValues(JsonObject progress) {
        JsonElement objectives = progress == null ? null : progress.get("objectives");
        if (objectives != null && objectives.isJsonObject()) {
            return objectives.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        if (progress != null) progress.add("objectives", created);
        return created;
    }

    /**
     * Reads repeat.mode with a default of never; modes other than daily, cooldown and always
     * behave like never in state().
     */
    private static String repeatMode(QuestDefinition quest) {
        return QuestJson.string(QuestJson.object(quest.source(), "repeat"),
                "mode", "never").trim().toLowerCase();
    }

    /**
     * All quest ticks use overworld game time, so cooldowns and timestamps share one clock
     * whatever dimension the player is in; without a server or overworld it reads 0.
     */
    private static long currentTick(ServerPlayer player) {
        return player == null || player.getServer() == null
                || player.getServer().overworld() == null
                ? 0 : player.getServer().overworld().getGameTime();
    }

    /**
     * Called after the change has been applied, so a throwing notifier cannot undo or interrupt a
     * quest update.
     */
    private static void notifyChanged(ServerPlayer player) {
        try {
            notifier.changed(player);
        } catch (RuntimeException ignored) {
            // Notifier failures are ignored.
        }
    }

    /**
     * How a start was requested; allowsStart matches each value against the quest's start policy,
     * and start() skips that check for FORCE.
     */
    private enum StartTrigger { DIALOGUE, JOURNAL, AUTO, FIRST_PROGRESS, FORCE }

    /**
     * Outcome of a public operation: code is "ok" on success or a reason such as "missing",
     * "not_ready" or "reward_failed:" plus the failing reward id, and state is the quest state to
     * report.
     */
    public record Result(boolean success, String code, QuestState state) {
        static Result success(QuestState state) { return new Result(true, "ok", state); }
        static Result failed(String code, QuestState state) { return new Result(false, code, state); }
    }
}
