/*
 * Spawns custom NPCs from a weighted list of up to 64 sources and tracks each spawned entity by a
 * random lease id, with gating by redstone, by nearby eligible players, and by one of four spawn
 * modes. The static tick drives each server tick in a fixed order: sync the appearance, record the
 * power edge, prune invalid leases, then spawn continuously or queue and drain waves. The
 * reconfiguration methods mutate sources and settings, then reset the trigger runtime. Retiring
 * entities goes through the retirement registry, which can defer discarding to the lease manager.
 * Persistence also reads a single "Source" tag and the "ActiveEntity"/"LeaseId" keys when the list
 * forms are absent.
 */
package net.lorvifen.gameeditor.spawner;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.SpawnerEntityRetirementGuard;
import net.lorvifen.gameeditor.api.SpawnerEntityRetirementRegistry;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class NpcSpawnerBlockEntity
        extends BlockEntity {
    /**
     * Players are rescanned at most once per this many ticks, and between scans the previous
     * result stands.
     */
    private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
    /**
     * Once a target is present, the scan radius grows by this margin so presence does not flicker
     * at the edge. For example, with radius 8 a player is detected within 8 blocks and keeps
     * counting until beyond 10.
     */
    private static final int TARGET_EXIT_MARGIN = 2;
    /**
     * Full appearance validation, including the visual entity check, runs at most once per this
     * many ticks. Block-state sync runs every tick.
     */
    private static final int APPEARANCE_VALIDATION_INTERVAL_TICKS = 40;

    /**
     * Kept in insertion order and capped at 64 by addSource. The first entry is returned by
     * source() and saved separately under "Source".
     */
    private final List<NpcSpawnerSourceEntry> sources = new ArrayList<>();
    private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
    /**
     * Maps each spawned entity's UUID to the lease UUID it was spawned with. Insertion order is
     * spawn order, which trimToLimit reverses to remove the newest first.
     */
    private final Map<UUID, UUID> activeLeases = new LinkedHashMap<>();
    /**
     * No spawn attempt or wave queueing happens before this game tick. It is pushed forward by
     * cooldownTicks after attempts and after leases are lost.
     */
    private long nextAttemptTick;
    /**
     * Holds the reason reported by the last spawn attempt. Reconfiguration clears it to empty.
     */
    private String lastReason = "";
    private boolean lastPowered;
    /**
     * While false, the next tick only records the current power and reports no rising edge. This
     * covers the first tick after loading and after a change of redstone gate or spawn mode.
     */
    private boolean powerInitialized;
    /**
     * Holds the number of wave members still to spawn, one per tick.
     */
    private int pendingWave;
    private long nextWaveSpawnTick;
    private long nextTargetScanTick;
    private boolean eligibleTargetPresent;
    /**
     * Together with lastTriggerPresence, this lets updateTriggerPresence detect the moment a
     * target enters rather than its ongoing presence.
     */
    private boolean triggerPresenceInitialized;
    private boolean lastTriggerPresence;
    /**
     * Holds the UUID of the appearance visual entity returned by the appearance service, or null
     * when there is none.
     */
    private UUID appearanceVisualId;
    private long nextAppearanceValidationTick;

    public NpcSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get(), pos, state);
    }

    /**
     * The level argument is ignored, and the spawner's own level is used instead. The order
     * matters: leases are validated before any limit checks, so maxActive is compared against NPCs
     * that still exist.
     */
    public static void tick(Level ignored, BlockPos pos, BlockState state, NpcSpawnerBlockEntity spawner) {
        if (!(spawner.level instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        spawner.syncAppearance(level, now);
        boolean powered = level.hasNeighborSignal(pos);
        // The edge only counts once power has been initialized. Otherwise a block loaded while
        // powered would fire a REDSTONE_PULSE wave on its first tick.
        boolean risingEdge = spawner.powerInitialized && powered && !spawner.lastPowered;
        if (!spawner.powerInitialized || spawner.lastPowered != powered) {
            spawner.powerInitialized = true;
            spawner.lastPowered = powered;
            spawner.setChanged();
        }
        spawner.validateActive(level, now);
        if (!spawner.settings.enabled()) {
            spawner.pendingWave = 0;
            // Presence is recorded as false while disabled. A player already nearby when the
            // spawner is re-enabled then counts as entering.
            spawner.updateTriggerPresence(false);
            if (spawner.settings.removeWhenInactive()) {
                spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
            }
            return;
        }
        boolean redstoneAllowed = spawner.settings.redstoneGate().allows(powered);
        boolean targetRelevant = spawner.settings.requiresTarget();
        if (targetRelevant && now >= spawner.nextTargetScanTick) {
            spawner.scanTarget(level, now);
        } else if (!targetRelevant) {
            // When no target is required, the presence flag is cleared and the scan tick is
            // zeroed. Turning target checks back on then scans on the very next tick.
            spawner.clearTargetState();
        }
        boolean targetAllowed = !targetRelevant || spawner.eligibleTargetPresent;
        // Entry is computed from redstone and presence together. A player already standing nearby
        // when the gate opens therefore triggers a TARGET_ENTER wave.
        boolean targetEntered = spawner.updateTriggerPresence(redstoneAllowed && spawner.eligibleTargetPresent);
        if (!redstoneAllowed) {
            spawner.pendingWave = 0;
            if (spawner.settings.removeWhenInactive() && spawner.inactiveForRetirement(powered)) {
                spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
            }
            return;
        }
        // The redstone gate allows spawning but no target is present. NPCs are retired only for
        // modes that inactiveForRetirement treats as inactive.
        if (spawner.settings.removeWhenInactive() && !targetAllowed && spawner.inactiveForRetirement(powered)) {
            spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
        }
        if (spawner.sources.isEmpty()) {
            return;
        }
        // CONTINUOUS and TARGET_NEARBY attempt one spawn per cooldown. The edge modes queue a wave
        // on entry or on a rising edge. drainWave runs every tick in those modes, so a queued wave
        // finishes even after the trigger ends.
        switch (spawner.settings.spawnMode()) {
            case CONTINUOUS, TARGET_NEARBY -> {
                if (targetAllowed) {
                    spawner.tryContinuousSpawn(level, now);
                }
            }
            case TARGET_ENTER -> {
                if (targetEntered) {
                    spawner.queueWave(now);
                }
                spawner.drainWave(level, now);
            }
            case REDSTONE_PULSE -> {
                if (risingEdge && targetAllowed) {
                    spawner.queueWave(now);
                }
                spawner.drainWave(level, now);
            }
        }
    }

    public NpcSpawnerSourceRef source() {
        // Returns the first entry's source, or null when there are no sources.
        return sources.isEmpty() ? null : sources.getFirst().source();
    }

    public List<NpcSpawnerSourceEntry> sources() {
        return List.copyOf(sources);
    }

    public NpcSpawnerSettings settings() {
        return settings;
    }

    public boolean enabled() {
        return settings.enabled();
    }

    public int activeCount() {
        return activeLeases.size();
    }

    public String lastReason() {
        return lastReason;
    }

    public boolean targetPresent() {
        return eligibleTargetPresent;
    }

    /**
     * Returns false if any loaded leased entity's retirement guard asks to defer a SOURCE_CHANGED
     * retirement. Leased entities that are not loaded do not block reconfiguration.
     */
    public boolean canReconfigure(ServerLevel level) {
        for (UUID uuid : activeLeases.keySet()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(
                    level,
                    entity,
                    SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED
            )) {
                return false;
            }
        }
        return true;
    }

    public boolean canAddSource(String sourceId) {
        // An id that is already present can always be replaced. A new id is accepted only while
        // fewer than 64 sources exist.
        return findSource(sourceId) >= 0 || sources.size() < 64;
    }

    public boolean containsSource(String sourceId) {
        return findSource(sourceId) >= 0;
    }

    /**
     * Replacing an existing id keeps its weight and deletes the previous owned snapshot if the
     * reference differs. New entries get weight 100. Unlike assign, entities that are already
     * active are left alone.
     */
    public boolean addSource(ServerLevel level, NpcSpawnerSourceRef newSource, String displayName) {
        if (newSource == null) {
            return false;
        }
        int existingIndex = findSource(newSource.sourceId());
        if (existingIndex < 0 && sources.size() >= 64) {
            return false;
        }
        if (existingIndex >= 0) {
            NpcSpawnerSourceEntry previous = sources.get(existingIndex);
            sources.set(existingIndex, new NpcSpawnerSourceEntry(newSource, previous.weight(), displayName));
            if (!previous.source().equals(newSource)) {
                previous.source().deleteIfOwnedSnapshot();
            }
        } else {
            sources.add(new NpcSpawnerSourceEntry(newSource, 100, displayName));
        }
        settings = settings.withEnabled(true);
        lastReason = "";
        // This pulls the next attempt to at most the next tick. For example, a pending cooldown
        // ending at now+600 becomes now+1, while an earlier value is kept.
        nextAttemptTick = Math.min(nextAttemptTick, level.getGameTime() + 1L);
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Deletes the removed entry's owned snapshot. Removing the last source disables the spawner
     * and, if removeWhenInactive is set, retires its NPCs.
     */
    public boolean removeSource(ServerLevel level, String sourceId) {
        int index = findSource(sourceId);
        if (index < 0) {
            return false;
        }
        NpcSpawnerSourceEntry removed = sources.remove(index);
        removed.source().deleteIfOwnedSnapshot();
        if (sources.isEmpty()) {
            settings = settings.withEnabled(false);
            if (settings.removeWhenInactive()) {
                retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
            }
        }
        lastReason = "";
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Returns false without changing anything if validWeight rejects the weight or the id is
     * unknown.
     */
    public boolean updateSourceWeight(String sourceId, int weight) {
        if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            return false;
        }
        int index = findSource(sourceId);
        if (index < 0) {
            return false;
        }
        sources.set(index, sources.get(index).withWeight(weight));
        setChanged();
        return true;
    }

    /**
     * Refuses when a guard would defer. Otherwise it removes every active NPC, leaves exactly one
     * source with weight 100, and schedules a spawn attempt for the next tick.
     */
    public boolean assign(ServerLevel level, NpcSpawnerSourceRef newSource) {
        if (newSource == null || !canReconfigure(level)) {
            return false;
        }
        removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
        // Snapshots are deleted before the list is cleared, so owned snapshots for every other id
        // are removed while the new source's own id is kept.
        deleteOwnedSourcesExcept(newSource);
        sources.clear();
        sources.add(new NpcSpawnerSourceEntry(newSource, 100, ""));
        settings = settings.withEnabled(true);
        lastReason = "";
        nextAttemptTick = level.getGameTime() + 1L;
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    public boolean clearSource(ServerLevel level) {
        if (!canReconfigure(level)) {
            return false;
        }
        removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
        // This is called with null, so no source id is retained.
        deleteOwnedSourcesExcept(null);
        sources.clear();
        settings = settings.withEnabled(false);
        lastReason = "";
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    public boolean applySettings(ServerLevel level, NpcSpawnerSettings value) {
        // A null value falls back to DEFAULT. An appearance that fails validation rejects the
        // whole update before any state changes.
        NpcSpawnerSettings next = value == null ? NpcSpawnerSettings.DEFAULT : value;
        NpcSpawnerAppearance validatedAppearance = NpcSpawnerAppearanceService.validate(next.appearance());
        if (validatedAppearance == null) {
            return false;
        }
        next = next.withAppearance(validatedAppearance);
        boolean appearanceChanged = !settings.appearance().equals(next.appearance());
        boolean visibilityChanged = settings.visible() != next.visible();
        // The visual is only touched when the appearance or visibility actually changes. If
        // applying the visual fails, the method returns before the settings are replaced.
        if (appearanceChanged || visibilityChanged) {
            if (next.visible()) {
                NpcSpawnerAppearanceService.Result result = NpcSpawnerAppearanceService.apply(
                        level,
                        worldPosition,
                        appearanceVisualId,
                        next.appearance()
                );
                if (!result.success()) {
                    return false;
                }
                appearanceVisualId = result.visualEntityId();
            } else {
                NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
                appearanceVisualId = null;
            }
        }
        boolean redstoneChanged = settings.redstoneGate() != next.redstoneGate()
                || settings.spawnMode() != next.spawnMode();
        settings = next;
        // A new gate or mode makes the current power reading the baseline again, so it cannot
        // count as a rising edge.
        if (redstoneChanged) {
            powerInitialized = false;
        }
        resetTriggerRuntime();
        // The visual was just applied, so the periodic validation is postponed by a full interval.
        nextAppearanceValidationTick = level.getGameTime() + APPEARANCE_VALIDATION_INTERVAL_TICKS;
        syncBlockState(level);
        // Trimming runs after the settings are assigned, so a lowered maxActive takes effect
        // immediately.
        trimToLimit(level);
        if (!settings.enabled() && settings.removeWhenInactive()) {
            retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
        }
        if (settings.enabled()) {
            nextAttemptTick = Math.min(nextAttemptTick, level.getGameTime() + 1L);
        }
        setChanged();
        return true;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState previousState) {
        // Cleanup needs the server level to reach the leased and visual entities, so it only
        // happens on the server.
        if (level instanceof ServerLevel serverLevel) {
            onBroken(serverLevel);
        }
        super.preRemoveSideEffects(pos, previousState);
    }

    /**
     * Iterates a copy of the keys. Entities whose guard defers BLOCK_REMOVED are handed to
     * releaseLater and the rest are discarded. All leases are then dropped, the visual is removed,
     * and every owned snapshot is deleted.
     */
    public void onBroken(ServerLevel level) {
        for (UUID uuid : List.copyOf(activeLeases.keySet())) {
            Entity entity = level.getEntity(uuid);
            if (entity == null) {
                continue;
            }
            if (SpawnerEntityRetirementRegistry.shouldDefer(
                    level,
                    entity,
                    SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED
            )) {
                NpcSpawnerLeaseManager.releaseLater(level, entity);
            } else {
                entity.discard();
            }
        }
        activeLeases.clear();
        NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
        appearanceVisualId = null;
        deleteOwnedSourcesExcept(null);
        sources.clear();
    }

    /**
     * A lease survives only if its entity is loaded, is a living custom NPC, is alive, and carries
     * lease data matching this position and lease id. Any entity that is not loaded loses its
     * lease here.
     */
    private void validateActive(ServerLevel level, long now) {
        boolean removed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> lease = iterator.next();
            Entity active = level.getEntity(lease.getKey());
            if (active instanceof LivingEntity living
                    && LorvifenGameEditorUtil.isCustomNpc(living)
                    && active.isAlive()
                    && NpcSpawnerLeaseData.matches(active, worldPosition, lease.getValue())) {
                continue;
            }
            iterator.remove();
            removed = true;
        }
        if (removed) {
            // Losing a lease starts a cooldown without shortening an existing one. For example,
            // with a 200-tick cooldown at tick 1000, the next attempt is no earlier than 1200.
            nextAttemptTick = Math.max(nextAttemptTick, now + settings.cooldownTicks());
            setChanged();
        }
    }

    /**
     * Returns true when disabled or when the redstone gate blocks. Otherwise the result follows
     * the mode: the edge modes never count as inactive, so wave NPCs remain after the player
     * leaves.
     */
    private boolean inactiveForRetirement(boolean powered) {
        if (!settings.enabled() || !settings.redstoneGate().allows(powered)) {
            return true;
        }
        return switch (settings.spawnMode()) {
            case CONTINUOUS -> settings.requireTarget() && !eligibleTargetPresent;
            case TARGET_NEARBY -> !eligibleTargetPresent;
            case TARGET_ENTER, REDSTONE_PULSE -> false;
        };
    }

    private void tryContinuousSpawn(ServerLevel level, long now) {
        // The cooldown below starts after every attempt, whether or not the spawn succeeded.
        if (activeLeases.size() >= settings.maxActive() || now < nextAttemptTick) {
            return;
        }
        spawnOne(level);
        nextAttemptTick = now + settings.cooldownTicks();
        setChanged();
    }

    /**
     * The wave is sized to the free slots. For example, with maxActive 5, 3 active and waveSize 4,
     * it is 2. Taking the max never shrinks a wave that is already pending.
     */
    private void queueWave(long now) {
        if (now < nextAttemptTick || activeLeases.size() >= settings.maxActive()) {
            return;
        }
        int available = settings.maxActive() - activeLeases.size();
        pendingWave = Math.max(pendingWave, Math.min(settings.waveSize(), available));
        // Using min with now lets the first member spawn this same tick in drainWave.
        nextWaveSpawnTick = Math.min(nextWaveSpawnTick, now);
        nextAttemptTick = now + settings.cooldownTicks();
        setChanged();
    }

    /**
     * Spawns one member per tick. A failed spawn cancels the rest of the wave, and reaching
     * maxActive also cancels it.
     */
    private void drainWave(ServerLevel level, long now) {
        if (pendingWave <= 0 || now < nextWaveSpawnTick) {
            return;
        }
        if (activeLeases.size() >= settings.maxActive()) {
            pendingWave = 0;
            return;
        }
        pendingWave = spawnOne(level) ? pendingWave - 1 : 0;
        nextWaveSpawnTick = now + 1L;
        setChanged();
    }

    /**
     * Picks a source by weight and generates a fresh lease id for the spawn. The lease is recorded
     * only on success, while lastReason takes the result's reason either way.
     */
    private boolean spawnOne(ServerLevel level) {
        NpcSpawnerSourceEntry selected = NpcSpawnerSourceEntry.choose(sources, level.getRandom());
        if (selected == null) {
            lastReason = "lorvifen.npc_spawner.error.no_source";
            return false;
        }
        UUID lease = UUID.randomUUID();
        NpcSpawnerMaterializer.Result result =
                NpcSpawnerMaterializer.spawn(level, worldPosition, selected.source(), lease, settings);
        lastReason = result.reason();
        if (result.success()) {
            activeLeases.put(result.entityUuid(), lease);
        }
        return result.success();
    }

    private void scanTarget(ServerLevel level, long now) {
        // The radius is measured from the block centre and compared squared, with a cast to double
        // before multiplying.
        int radius = settings.targetRadius() + (eligibleTargetPresent ? TARGET_EXIT_MARGIN : 0);
        double radiusSquared = (double) radius * radius;
        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 0.5D;
        double z = worldPosition.getZ() + 0.5D;
        JsonObject conditions = settings.targetConditionsForScan();
        // Without active condition evaluators, the first matching player ends the loop. With
        // evaluators, conditionsPass is still called for every remaining player after a match.
        boolean hasEvaluators = conditions != null && DialogueConditionGroup.enabled(conditions)
                && !DialogueConditionGroup.conditions(conditions).isEmpty();
        boolean found = false;
        for (ServerPlayer player : level.players()) {
            if (!eligiblePlayer(player)
                    || player.distanceToSqr(x, y, z) > radiusSquared
                    || !DialogueRuleRuntime.conditionsPass(player, null, conditions)) {
                continue;
            }
            found = true;
            if (!hasEvaluators) {
                break;
            }
        }
        eligibleTargetPresent = found;
        nextTargetScanTick = now + TARGET_SCAN_INTERVAL_TICKS;
    }

    /**
     * Creative and spectator players, and players that are dead or removed, never count as
     * targets.
     */
    private static boolean eligiblePlayer(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isRemoved()
                && !player.isCreative()
                && !player.isSpectator();
    }

    private boolean updateTriggerPresence(boolean present) {
        // The first call after a reset reports present as an entry. After that, only a
        // false-to-true change counts. For example, the inputs false, true, true yield false,
        // true, false.
        boolean entered = !triggerPresenceInitialized ? present : present && !lastTriggerPresence;
        triggerPresenceInitialized = true;
        lastTriggerPresence = present;
        return entered;
    }

    private void clearTargetState() {
        eligibleTargetPresent = false;
        nextTargetScanTick = 0L;
    }

    /**
     * Clears waves, scan timing and presence, so the next tick scans immediately and a nearby
     * player counts as entering. The cooldown and power state are left untouched.
     */
    private void resetTriggerRuntime() {
        pendingWave = 0;
        nextWaveSpawnTick = 0L;
        nextTargetScanTick = 0L;
        eligibleTargetPresent = false;
        triggerPresenceInitialized = false;
        lastTriggerPresence = false;
    }

    /**
     * Unlike retireActive, this clears every lease, including those handed to releaseLater.
     */
    private void removeActive(ServerLevel level, SpawnerEntityRetirementGuard.Reason reason) {
        for (UUID uuid : List.copyOf(activeLeases.keySet())) {
            Entity entity = level.getEntity(uuid);
            if (entity == null) {
                continue;
            }
            if (SpawnerEntityRetirementRegistry.shouldDefer(level, entity, reason)) {
                NpcSpawnerLeaseManager.releaseLater(level, entity);
            } else {
                entity.discard();
            }
        }
        activeLeases.clear();
    }

    /**
     * Deferred entities keep their lease and are passed to releaseLater on each call while they
     * stay deferred. Discarded and unloaded entities lose their lease.
     */
    private void retireActive(ServerLevel level, SpawnerEntityRetirementGuard.Reason reason) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> lease = iterator.next();
            Entity entity = level.getEntity(lease.getKey());
            if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(level, entity, reason)) {
                NpcSpawnerLeaseManager.releaseLater(level, entity);
                continue;
            }
            if (entity != null) {
                entity.discard();
            }
            iterator.remove();
            changed = true;
        }
        if (changed) {
            setChanged();
        }
    }

    private void trimToLimit(ServerLevel level) {
        if (activeLeases.size() <= settings.maxActive()) {
            return;
        }
        // Reversing the spawn order removes the newest first. For example, with maxActive 2 and
        // leases A, B, C, D, the method removes D, then C.
        List<UUID> newestFirst = new ArrayList<>(activeLeases.keySet());
        Collections.reverse(newestFirst);
        for (UUID uuid : newestFirst) {
            if (activeLeases.size() <= settings.maxActive()) {
                break;
            }
            Entity entity = level.getEntity(uuid);
            if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(
                    level,
                    entity,
                    SpawnerEntityRetirementGuard.Reason.LIMIT_REDUCED
            )) {
                NpcSpawnerLeaseManager.releaseLater(level, entity);
                // A deferred entity is skipped but keeps its lease. If enough entities defer, the
                // count can stay above maxActive.
                continue;
            }
            if (entity != null) {
                entity.discard();
            }
            activeLeases.remove(uuid);
        }
    }

    /**
     * Block-state sync runs every tick. The rest runs once per validation interval.
     */
    private void syncAppearance(ServerLevel level, long now) {
        syncBlockState(level);
        if (now < nextAppearanceValidationTick) {
            return;
        }
        nextAppearanceValidationTick = now + APPEARANCE_VALIDATION_INTERVAL_TICKS;
        if (!settings.visible()) {
            if (appearanceVisualId != null) {
                NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
                appearanceVisualId = null;
                setChanged();
            }
            syncBlockState(level);
            return;
        }
        NpcSpawnerAppearance validated = NpcSpawnerAppearanceService.validate(settings.appearance());
        // A stored appearance that no longer validates is replaced with DEFAULT, and its visual is
        // removed.
        if (validated == null) {
            NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
            appearanceVisualId = null;
            settings = settings.withAppearance(NpcSpawnerAppearance.DEFAULT);
            syncBlockState(level);
            setChanged();
            return;
        }
        NpcSpawnerAppearanceService.Result result =
                NpcSpawnerAppearanceService.ensure(level, worldPosition, appearanceVisualId, validated);
        // The visual id is stored only when ensure succeeds and returns a different id.
        if (result.success() && !Objects.equals(appearanceVisualId, result.visualEntityId())) {
            appearanceVisualId = result.visualEntityId();
            syncBlockState(level);
            setChanged();
        }
    }

    private void syncBlockState(ServerLevel level) {
        BlockState state = level.getBlockState(worldPosition);
        // If the block at this position lacks either property, nothing is written.
        if (!state.hasProperty(NpcSpawnerBlock.VISIBLE) || !state.hasProperty(NpcSpawnerBlock.CUSTOM_MODEL)) {
            return;
        }
        // A custom model is shown only when the spawner is visible, the appearance is custom, and
        // a visual entity exists.
        boolean customModel = settings.visible()
                && settings.appearance().custom()
                && appearanceVisualId != null;
        // The block is written only when a property differs, so the per-tick call does not issue
        // updates when nothing changed.
        if (state.getValue(NpcSpawnerBlock.VISIBLE) != settings.visible()
                || state.getValue(NpcSpawnerBlock.CUSTOM_MODEL) != customModel) {
            level.setBlock(worldPosition, state.setValue(NpcSpawnerBlock.VISIBLE, settings.visible())
                    .setValue(NpcSpawnerBlock.CUSTOM_MODEL, customModel), Block.UPDATE_ALL);
        }
    }

    private int findSource(String sourceId) {
        // Null or blank ids never match and return -1. Otherwise this is a linear search by source
        // id.
        if (sourceId == null || sourceId.isBlank()) {
            return -1;
        }
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).source().sourceId().equals(sourceId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every entry whose id differs from the retained source's id has its owned snapshot deleted.
     * Entries remain in the list, and callers clear it afterwards.
     */
    private void deleteOwnedSourcesExcept(NpcSpawnerSourceRef retained) {
        String retainedId = retained == null ? "" : retained.sourceId();
        for (NpcSpawnerSourceEntry entry : sources) {
            if (!entry.source().sourceId().equals(retainedId)) {
                entry.source().deleteIfOwnedSnapshot();
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // The state is built as a CompoundTag and written through DrmNbt at the end. Wave, scan,
        // presence and powerInitialized are not saved, because loading resets them.
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        tag.put("Sources", NpcSpawnerSourceEntry.toListTag(sources));
        // The first source is also written under "Source", the single-source key that
        // loadAdditional falls back to.
        if (!sources.isEmpty()) {
            tag.put("Source", sources.getFirst().source().toTag());
        }
        tag.put("Settings", settings.toTag());
        ListTag leases = new ListTag();
        activeLeases.forEach((entityUuid, leaseId) -> {
            CompoundTag entry = new CompoundTag();
            DrmNbt.putUuid(entry, "EntityUuid", entityUuid);
            DrmNbt.putUuid(entry, "LeaseId", leaseId);
            leases.add(entry);
        });
        tag.put("ActiveLeases", leases);
        tag.putLong("NextAttemptTick", nextAttemptTick);
        tag.putString("LastReason", lastReason);
        tag.putBoolean("LastPowered", lastPowered);
        if (appearanceVisualId != null) {
            DrmNbt.putUuid(tag, "AppearanceVisual", appearanceVisualId);
        }
        DrmNbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Sources come from the "Sources" list (NBT list type 9 of compounds, type 10), falling
        // back to "Source". Settings come from "Settings", or else from the top-level tag.
        CompoundTag tag = DrmNbt.read(input);
        super.loadAdditional(input);
        sources.clear();
        if (DrmNbt.contains(tag, "Sources", 9)) {
            sources.addAll(NpcSpawnerSourceEntry.fromListTag(DrmNbt.list(tag, "Sources", 10)));
        }
        if (sources.isEmpty() && DrmNbt.contains(tag, "Source", 10)) {
            try {
                sources.add(new NpcSpawnerSourceEntry(
                        NpcSpawnerSourceRef.fromTag(tag.getCompoundOrEmpty("Source")),
                        100,
                        ""
                ));
            } catch (IllegalArgumentException ignored) {
                // An unreadable single source is skipped.
            }
        }
        settings = DrmNbt.contains(tag, "Settings", 10)
                ? NpcSpawnerSettings.fromTag(tag.getCompoundOrEmpty("Settings"))
                : NpcSpawnerSettings.fromTag(tag);
        activeLeases.clear();
        ListTag leases = DrmNbt.list(tag, "ActiveLeases", 10);
        for (int i = 0; i < leases.size(); i++) {
            CompoundTag entry = leases.getCompoundOrEmpty(i);
            // Entries missing either UUID are skipped.
            if (DrmNbt.hasUuid(entry, "EntityUuid") && DrmNbt.hasUuid(entry, "LeaseId")) {
                activeLeases.put(DrmNbt.uuid(entry, "EntityUuid"), DrmNbt.uuid(entry, "LeaseId"));
            }
        }
        // The single "ActiveEntity" and "LeaseId" keys are read only when no list leases were
        // loaded.
        if (activeLeases.isEmpty() && DrmNbt.hasUuid(tag, "ActiveEntity") && DrmNbt.hasUuid(tag, "LeaseId")) {
            activeLeases.put(DrmNbt.uuid(tag, "ActiveEntity"), DrmNbt.uuid(tag, "LeaseId"));
        }
        nextAttemptTick = tag.getLongOr("NextAttemptTick", 0L);
        lastReason = tag.getStringOr("LastReason", "");
        lastPowered = tag.getBooleanOr("LastPowered", false);
        appearanceVisualId = DrmNbt.hasUuid(tag, "AppearanceVisual")
                ? DrmNbt.uuid(tag, "AppearanceVisual")
                : null;
        // A zero tick makes the first tick validate the visual immediately. A false
        // powerInitialized stops the saved power state from producing a rising edge.
        nextAppearanceValidationTick = 0L;
        powerInitialized = false;
        resetTriggerRuntime();
    }
}
