/*
 * Applies a batch of settings patches to NPC actors near an editing player in two passes. The
 * first pass checks the caller, the batch size, each target and its provider, and asks each actor
 * to prepare its patch; any failure throws, so nothing has been committed yet. The second pass
 * runs the prepared commits in input order and records a Result for each target instead of
 * throwing. Each update carries the revision the client saw, and it is compared with the actor's
 * current revision in both passes.
 */
package net.lorvifen.gameeditor.api.npc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class NpcActorSettings {
    /**
     * Batch limits are at most 64 targets, at most 262144 characters of JSON text per patch, and
     * at most 1048576 characters for all patches together. Five 250000-character patches each pass
     * alone, but the fifth pushes the running total to 1250000 and fails.
     */
    public static final int MAX_TARGETS = 64;
    public static final int MAX_PATCH_CHARS = 256 * 1024;
    public static final int MAX_BATCH_CHARS = 1024 * 1024;

    public record Update(
            int entityId, UUID uuid, String providerId, long revision, JsonObject patch) {
        public Update {
            // Stores a private deep copy and patch() hands out copies, so a caller editing its
            // JsonObject later cannot change what is validated or prepared; a null patch becomes
            // an empty object.
            patch = patch == null ? new JsonObject() : patch.deepCopy();
        }

        @Override
        public JsonObject patch() {
            return patch.deepCopy();
        }
    }

    public record Result(UUID uuid, boolean applied, String code, long revision) {}

    private NpcActorSettings() {}

    public static List<Result> applyBatch(ServerPlayer player, List<Update> updates) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw new IllegalStateException("npc_server_thread");
        }
        if (!LorvifenGameEditorUtil.canEdit(player) || !player.isAlive()) {
            throw new IllegalArgumentException("npc_permission");
        }
        if (updates == null || updates.isEmpty() || updates.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("npc_batch_size");
        }
        ArrayList<Pending> prepared = new ArrayList<>();
        HashSet<UUID> seen = new HashSet<>();
        int chars = 0;
        for (Update update : updates) {
            // A null update, a missing uuid and a uuid already seen earlier in the batch all fail
            // with the same code.
            if (update == null || update.uuid == null || !seen.add(update.uuid)) {
                throw new IllegalArgumentException("npc_duplicate_target");
            }
            String patch = update.patch.toString();
            chars += patch.length();
            if (patch.length() > MAX_PATCH_CHARS || chars > MAX_BATCH_CHARS) {
                throw new IllegalArgumentException("npc_patch_size");
            }
            Entity entity = player.level().getEntity(update.entityId);
            if (!(entity instanceof LivingEntity living)
                    || !living.isAlive()
                    || !living.getUUID().equals(update.uuid)
                    || player.distanceToSqr(living) > 64.0 * 64.0) {
                throw new IllegalArgumentException("npc_target");
            }
            NpcActor actor = NpcActorRegistry.find(living)
                    .orElseThrow(() -> new IllegalArgumentException("npc_provider_missing"));
            if (!actor.providerId().equals(update.providerId)
                    || !actor.supports(NpcActorAccess.Capability.SETTINGS)) {
                throw new IllegalArgumentException("npc_settings_unsupported");
            }
            // Optimistic concurrency check: the update must name the revision the actor has now,
            // otherwise the whole batch is rejected before any commit runs.
            if (actor.access().revision() != update.revision()) {
                throw new IllegalArgumentException("npc_revision_conflict");
            }
            prepared.add(new Pending(actor, update,
                    Objects.requireNonNull(actor.access().prepareSettings(update.patch()))));
        }
        ArrayList<Result> results = new ArrayList<>();
        for (Pending pending : prepared) {
            try {
                // Checked again just before committing, because the revision read in the first
                // pass may no longer hold. Here a mismatch is caught below and reported only for
                // this target, while commits that already ran stay applied.
                if (pending.actor.access().revision() != pending.update.revision()) {
                    throw new IllegalArgumentException("npc_revision_conflict");
                }
                pending.commit.run();
                results.add(new Result(pending.update.uuid, true, "applied",
                        pending.actor.access().revision()));
            } catch (RuntimeException error) {
                results.add(new Result(pending.update.uuid, false, "npc_commit_failed",
                        pending.actor.access().revision()));
            }
        }
        return List.copyOf(results);
    }

    private record Pending(NpcActor actor, Update update, Runnable commit) {}
}
