/*
 * Keeps a per-player record (name, last-seen time, revision counter, text snapshot) and a
 * per-target queue of pending mutations in the overworld's saved data, and stores both as NBT.
 * load rebuilds both maps from the "Players" and "Pending" lists and recomputes the running byte
 * totals; write turns them back into lists. Each method that changes state (upsert,
 * incrementRevision, setSnapshot, queue, cancelPending) updates snapshotBytes or pendingBytes
 * together with the maps and calls changed(), so the storage saves the data again. Size limits cap
 * each snapshot, all snapshots together, the number of queued mutations per target and all queued
 * mutations together.
 */
package net.lorvifen.gameeditor.admin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DrmAdminSavedData extends SavedData {
    private static final String DATA_NAME = "lorvifen_rpg_maker_admin";
    /**
     * Limits, in order: the count of queued mutations per target, the total cost of the queue as
     * measured by mutationBytes, the UTF-8 size of one snapshot, and the UTF-8 size of all
     * snapshots together.
     */
    private static final int MAX_PENDING_PER_PLAYER = 1024;
    private static final long MAX_PENDING_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;
    private static final long MAX_TOTAL_SNAPSHOT_BYTES = 32L * 1024L * 1024L;

    /**
     * Insertion-ordered, so the saved "Players" list follows the order in which players were first
     * recorded.
     */
    private final Map<UUID, PlayerRecord> players = new LinkedHashMap<>();
    /**
     * Keyed by the target player's UUID, with each list in the order queue added to it;
     * cancelPending removes a list once it is empty.
     */
    private final Map<UUID, List<PendingMutation>> pending = new LinkedHashMap<>();
    /**
     * Running totals that are not saved: load recomputes them, and every later change to the maps
     * must adjust them or the limits drift.
     */
    private long snapshotBytes;
    private long pendingBytes;

    /**
     * With no server or no overworld this returns a new instance that no storage holds, so changes
     * made to it are not saved.
     */
    public static DrmAdminSavedData get(MinecraftServer server) {
        if (server == null) return new DrmAdminSavedData();
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        return overworld == null ? new DrmAdminSavedData() : overworld.getDataStorage().computeIfAbsent(FACTORY);
    }

    public static DrmAdminSavedData load(CompoundTag root) {
        DrmAdminSavedData data = new DrmAdminSavedData();
        if (root == null) return data;
        // List type 10 is the NBT compound tag id, and any other element is skipped; an entry
        // whose fields throw a RuntimeException is dropped without stopping the load.
        for (Tag entry : DrmNbt.list(root, "Players", 10)) if (entry instanceof CompoundTag tag) {
            try {
                UUID id = DrmNbt.uuid(tag, "Player");
                String name = cleanName(tag.getStringOr("Name", ""), id);
                long last = Math.max(0L, tag.getLongOr("LastSeen", 0L));
                long revision = Math.max(0L, tag.getLongOr("Revision", 0L));
                String snapshot = decode(tag.getByteArray("Snapshot").orElseGet(() -> new byte[0]));
                PlayerRecord old = data.players.put(id,
                        new PlayerRecord(id, name, last, revision, snapshot));
                // The total is adjusted by the difference so that a repeated UUID counts only
                // once: a 100-byte snapshot followed by a 40-byte duplicate gives 100, then 100 +
                // 40 - 100 = 40.
                data.snapshotBytes += utf8Size(snapshot) - (old == null ? 0 : utf8Size(old.snapshot()));
            } catch (RuntimeException ignored) {
            }
        }
        for (Tag entry : DrmNbt.list(root, "Pending", 10)) if (entry instanceof CompoundTag tag) {
            try {
                UUID target = DrmNbt.uuid(tag, "Target");
                PendingMutation mutation = new PendingMutation(
                        DrmNbt.uuid(tag, "Mutation"), target, DrmNbt.uuid(tag, "Actor"),
                        tag.getStringOr("ActorName", ""), tag.getStringOr("Section", ""),
                        tag.getStringOr("Action", ""), tag.getStringOr("Key", ""),
                        decode(tag.getByteArray("Value").orElseGet(() -> new byte[0])),
                        Math.max(0L, tag.getLongOr("CreatedAt", 0L)));
                // Duplicate mutation ids are not merged here; each entry is added and counted on
                // its own.
                data.pending.computeIfAbsent(target, ignored -> new ArrayList<>()).add(mutation);
                data.pendingBytes += mutationBytes(mutation);
            } catch (RuntimeException ignored) {
            }
        }
        return data;
    }

    /**
     * Both save overloads produce the same tag; FACTORY's codec calls the one-argument form.
     */
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        return write(root);
    }

    public CompoundTag save(CompoundTag root) {
        return write(root);
    }

    private CompoundTag write(CompoundTag root) {
        ListTag playerEntries = new ListTag();
        for (PlayerRecord record : players.values()) {
            CompoundTag tag = new CompoundTag();
            DrmNbt.putUuid(tag, "Player", record.id());
            tag.putString("Name", record.name());
            tag.putLong("LastSeen", record.lastSeen());
            tag.putLong("Revision", record.revision());
            tag.putByteArray("Snapshot", encode(record.snapshot()));
            playerEntries.add(tag);
        }
        ListTag pendingEntries = new ListTag();
        for (List<PendingMutation> mutations : pending.values()) {
            for (PendingMutation mutation : mutations) {
                CompoundTag tag = new CompoundTag();
                DrmNbt.putUuid(tag, "Mutation", mutation.id());
                DrmNbt.putUuid(tag, "Target", mutation.target());
                DrmNbt.putUuid(tag, "Actor", mutation.actor());
                tag.putString("ActorName", mutation.actorName());
                tag.putString("Section", mutation.section());
                tag.putString("Action", mutation.action());
                tag.putString("Key", mutation.key());
                tag.putByteArray("Value", encode(mutation.value()));
                tag.putLong("CreatedAt", mutation.createdAt());
                pendingEntries.add(tag);
            }
        }
        // The schema number is written next to the two lists.
        root.putInt("SchemaVersion", 1);
        root.put("Players", playerEntries);
        root.put("Pending", pendingEntries);
        return root;
    }

    public PlayerRecord touch(ServerPlayer player) {
        // The last-seen time is the wall-clock time in epoch milliseconds.
        return player == null ? null : upsert(player.getUUID(), player.getName().getString(), System.currentTimeMillis());
    }

    public PlayerRecord upsert(UUID id, String name, long lastSeen) {
        if (id == null) return null;
        PlayerRecord old = players.get(id);
        String safeName = cleanName(name, id);
        // For a known player, a blank name keeps the stored name instead of falling back to the
        // UUID text that cleanName would return.
        if ((name == null || name.isBlank()) && old != null) safeName = old.name();
        // The last-seen time never moves backwards, and the revision and snapshot carry over. With
        // a stored lastSeen of 500, a call with 300 keeps 500.
        PlayerRecord next = new PlayerRecord(id, safeName,
                Math.max(lastSeen, old == null ? 0L : old.lastSeen()),
                old == null ? 0L : old.revision(), old == null ? "" : old.snapshot());
        // Record equality compares every component, so an identical update leaves the data clean.
        if (!next.equals(old)) {
            players.put(id, next);
            changed();
        }
        return next;
    }

    public boolean known(UUID id) {
        return id != null && players.containsKey(id);
    }

    public PlayerRecord player(UUID id) {
        return id == null ? null : players.get(id);
    }

    public List<PlayerRecord> players() {
        // Sorted by name ignoring case, with ties broken by UUID text so the order is stable;
        // Stream.toList returns an unmodifiable list.
        return players.values().stream()
                .sorted(Comparator.comparing(PlayerRecord::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(record -> record.id().toString()))
                .toList();
    }

    public long revision(UUID player) {
        PlayerRecord record = player(player);
        return record == null ? 0L : record.revision();
    }

    public long incrementRevision(UUID playerId) {
        PlayerRecord record = players.get(playerId);
        // An unknown player gets a record with revision 0, so the first call returns 1.
        if (record == null) record = upsert(playerId, "", 0L);
        // Wraps back to 1 instead of overflowing.
        long next = record.revision() == Long.MAX_VALUE ? 1L : record.revision() + 1L;
        players.put(playerId, new PlayerRecord(playerId, record.name(),
                record.lastSeen(), next, record.snapshot()));
        changed();
        return next;
    }

    public void setSnapshot(UUID playerId, String snapshot) {
        PlayerRecord record = players.get(playerId);
        // The missing record is created before the size check, so it remains even when the
        // snapshot is then refused.
        if (record == null) record = upsert(playerId, "", 0L);
        String value = snapshot == null ? "" : snapshot;
        long nextTotal = utf8Size(value);
        long previousTotal = utf8Size(record.snapshot());
        // Shrinking snapshots are always accepted; growing ones must fit the total budget.
        if (nextTotal > MAX_SNAPSHOT_BYTES || nextTotal > previousTotal
                && snapshotBytes - previousTotal + nextTotal > MAX_TOTAL_SNAPSHOT_BYTES) {
            return;
        }
        // An identical value changes neither the total nor the dirty flag.
        if (!record.snapshot().equals(value)) {
            snapshotBytes += nextTotal - previousTotal;
            players.put(playerId, new PlayerRecord(playerId, record.name(),
                    record.lastSeen(), record.revision(), value));
            changed();
        }
    }

    public boolean queue(PendingMutation mutation) {
        if (mutation == null || mutation.target() == null) return false;
        long bytes = mutationBytes(mutation);
        // The per-value cap counts UTF-16 chars (256 Ki), while the queue budget counts the
        // estimated bytes; when either check fails, nothing changes and false is returned.
        if (mutation.value().length() > 256 * 1024 || pendingBytes + bytes > MAX_PENDING_BYTES) return false;
        List<PendingMutation> list = pending.computeIfAbsent(mutation.target(), ignored -> new ArrayList<>());
        // Once a target holds 1024 mutations, further ones are refused until some are cancelled.
        if (list.size() >= MAX_PENDING_PER_PLAYER) return false;
        list.add(mutation);
        pendingBytes += bytes;
        changed();
        return true;
    }

    public List<PendingMutation> pending(UUID player) {
        List<PendingMutation> mutations = pending.get(player);
        // Returns an immutable copy, so callers can iterate it while mutations are removed.
        return mutations == null ? List.of() : List.copyOf(mutations);
    }

    public int pendingCount(UUID player) {
        List<PendingMutation> mutations = pending.get(player);
        return mutations == null ? 0 : mutations.size();
    }

    public void removePending(UUID player, UUID mutationId) {
        // Same as cancelPending, but without reporting whether anything was removed.
        cancelPending(player, mutationId);
    }

    public boolean cancelPending(UUID player, UUID mutationId) {
        List<PendingMutation> mutations = pending.get(player);
        if (mutations == null || mutationId == null) return false;
        // Removes every mutation with this id and subtracts each one's cost from the pending
        // total.
        if (mutations.removeIf(value -> {
            if (!mutationId.equals(value.id())) return false;
            pendingBytes -= mutationBytes(value);
            return true;
        })) {
            // Dropping the empty list keeps pending() and pendingCount() treating the player as
            // having no entry.
            if (mutations.isEmpty()) pending.remove(player);
            changed();
            return true;
        }
        return false;
    }

    public void changed() {
        setDirty();
    }

    private static byte[] encode(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(byte[] bytes) {
        // A missing or empty array becomes the empty string.
        return bytes == null || bytes.length == 0 ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static int utf8Size(String value) {
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    // Approximate storage cost: a fixed overhead plus the UTF-8 size of each text field.
    private static long mutationBytes(PendingMutation mutation) {
        // With every text field empty except a 10-byte value, the cost is 256 + 10 = 266.
        return 256L + utf8Size(mutation.actorName()) + utf8Size(mutation.section())
                + utf8Size(mutation.action()) + utf8Size(mutation.key()) + utf8Size(mutation.value());
    }

    /**
     * Trims the name; a blank result becomes the UUID text, or "Unknown" when the id is null. The
     * result is cut to its first 64 chars, so a 70-char name keeps 64.
     */
    private static String cleanName(String name, UUID id) {
        String safe = name == null ? "" : name.trim();
        if (safe.isBlank()) safe = id == null ? "Unknown" : id.toString();
        return safe.length() <= 64 ? safe : safe.substring(0, 64);
    }

    public record PlayerRecord(UUID id, String name, long lastSeen, long revision, String snapshot) {
        /**
         * Normalises every record however it is built, including in load: the name goes through
         * cleanName, negative times and revisions become 0, and a null snapshot becomes empty.
         */
        public PlayerRecord {
            name = cleanName(name, id);
            lastSeen = Math.max(0L, lastSeen);
            revision = Math.max(0L, revision);
            snapshot = snapshot == null ? "" : snapshot;
        }
    }

    public record PendingMutation(UUID id, UUID target, UUID actor, String actorName, String section,
                                  String action, String key, String value, long createdAt) {
        /**
         * Normalises the fields: a missing id gets a random UUID, the text fields are trimmed
         * except value, which is kept as is apart from null becoming empty, and a negative
         * createdAt becomes 0.
         */
        public PendingMutation {
            id = id == null ? UUID.randomUUID() : id;
            actor = actor == null ? new UUID(0L, 0L) : actor;
            actorName = actorName == null ? "" : actorName.trim();
            section = section == null ? "" : section.trim();
            action = action == null ? "" : action.trim();
            key = key == null ? "" : key.trim();
            value = value == null ? "" : value;
            createdAt = Math.max(0L, createdAt);
        }
    }

    /**
     * Registers the data under DATA_NAME in the default namespace; the no-argument constructor
     * makes fresh data, and the codec converts between the compound tag and an instance through
     * load and save.
     */
    private static final SavedDataType<DrmAdminSavedData> FACTORY = new SavedDataType<>(
            Identifier.withDefaultNamespace(DATA_NAME), DrmAdminSavedData::new,
            CompoundTag.CODEC.xmap(DrmAdminSavedData::load, value -> value.save(new CompoundTag())), null);
}
