/*
 * Serves a paged, filterable list of remnant markers across every level of a player's server. Each
 * query first runs maintenance, which is a one-time marker migration per server plus orphan
 * cleanup at most every ten seconds. It then takes a sorted snapshot of all markers, cached per
 * server for five seconds and rebuilt early when the combined saved-data revision changes.
 * Snapshots memoize up to 32 filter results. The shared maps are weak-keyed by server and guarded
 * by the class lock.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMsgWorldListService {
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final int MAX_PAGE_SIZE = 100;

    /**
     * Upper bound on memoized filter results held by one snapshot.
     */
    private static final int MAX_FILTER_CACHES = 32;
    /**
     * A snapshot is reused for at most five seconds even when no revision change is seen.
     */
    private static final long SNAPSHOT_CACHE_NANOS = 5_000_000_000L;
    private static final long CLEANUP_INTERVAL_NANOS = 10_000_000_000L;
    /**
     * Weak keys let a stopped server's cached state be collected without explicit removal.
     */
    private static final Map<MinecraftServer, Snapshot> SNAPSHOTS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Long> NEXT_CLEANUP = new WeakHashMap<>();
    private static final Set<MinecraftServer> MIGRATED_SERVERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private RemnantMsgWorldListService() {}

    public static Result query(ServerPlayer player, int requestedPage, int requestedPageSize, String filter) {
        // A null player gets an empty first page with the default page size.
        if (player == null) return new Result(List.of(), 0, DEFAULT_PAGE_SIZE, 0, "");
        maintain(player);
        String cleanFilter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // A size of zero or less becomes 20, and anything above 100 is clamped to 100.
        int pageSize = Math.max(1, Math.min(MAX_PAGE_SIZE, requestedPageSize <= 0 ? DEFAULT_PAGE_SIZE : requestedPageSize));
        Snapshot snapshot = snapshot(player.getServer());
        List<Entry> all = snapshot.filtered(cleanFilter);
        int total = all.size();
        // Example: 45 entries at size 20 give maxPage 44/20 = 2, so a request for page 7 returns
        // page 2 with entries 40 to 44; with 0 entries, maxPage is 0.
        int maxPage = Math.max(0, (total - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        int from = Math.min(total, page * pageSize);
        int to = Math.min(total, from + pageSize);
        // The page is copied out of the cached list so the result holds no view into snapshot
        // state.
        return new Result(List.copyOf(all.subList(from, to)), page, pageSize, total, cleanFilter);
    }

    private static void maintain(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        long now = System.nanoTime();
        boolean migrate = false;
        boolean cleanup = false;
        // Only the decisions are made under the lock; migration and cleanup run outside it so
        // other queries are not blocked.
        synchronized (RemnantMsgWorldListService.class) {
            migrate = MIGRATED_SERVERS.add(server);
            long nextCleanup = NEXT_CLEANUP.getOrDefault(server, 0L);
            // Comparing the difference rather than the raw values keeps the check correct when
            // nanoTime wraps.
            if (now - nextCleanup >= 0L) {
                cleanup = true;
                NEXT_CLEANUP.put(server, now + CLEANUP_INTERVAL_NANOS);
            }
        }
        // Migration runs only for the thread whose add first succeeded, and both steps finish
        // before the snapshot is read.
        if (migrate) RemnantMarkerMigrationService.migrateAll(player);
        if (cleanup) {
            for (ServerLevel level : server.getAllLevels()) RemnantMarkerRemovalService.cleanupOrphans(level);
        }
    }

    private static Snapshot snapshot(MinecraftServer server) {
        long now = System.nanoTime();
        // The revision is computed before the lock, and a cached snapshot is reused only when it
        // matches and has not expired.
        long revision = revision(server);
        synchronized (RemnantMsgWorldListService.class) {
            Snapshot cached = SNAPSHOTS.get(server);
            if (cached != null && cached.revision == revision && now - cached.expiresAtNanos < 0L) return cached;
        }

        List<Entry> entries = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (RemnantMarkerRecord record : RemnantMarkerSavedData.get(level).recordsIn(level.dimension())) {
                entries.add(Entry.from(record));
            }
        }
        // Orders entries by dimension name ignoring case, then by y, x and z.
        entries.sort(Comparator
                .comparing((Entry entry) -> entry.dimension().toLowerCase(Locale.ROOT))
                .thenComparingInt(Entry::y)
                .thenComparingInt(Entry::x)
                .thenComparingInt(Entry::z));

        Snapshot next = new Snapshot(revision, now + SNAPSHOT_CACHE_NANOS, List.copyOf(entries));
        synchronized (RemnantMsgWorldListService.class) {
            SNAPSHOTS.put(server, next);
        }
        return next;
    }

    private static long revision(MinecraftServer server) {
        long revision = 1L;
        for (ServerLevel level : server.getAllLevels()) {
            // Folds each level's dimension id and data revision into one value, so a change in any
            // level's marker data usually changes the result.
            revision = 31L * revision + level.dimension().identifier().hashCode();
            revision = 31L * revision + RemnantMarkerSavedData.get(level).revision();
        }
        return revision;
    }

    private static boolean matches(Entry entry, String filter) {
        // The filter arrives already lowercased from query and matches as a substring of the
        // dimension, the message file or the preview.
        if (filter == null || filter.isBlank()) return true;
        return entry.dimension().toLowerCase(Locale.ROOT).contains(filter)
                || entry.messageFile().toLowerCase(Locale.ROOT).contains(filter)
                || entry.preview().toLowerCase(Locale.ROOT).contains(filter);
    }

    private static final class Snapshot {
        private final long revision;
        private final long expiresAtNanos;
        private final List<Entry> entries;
        /**
         * Access order plus removeEldestEntry makes this a least-recently-used cache, so the 33rd
         * distinct filter evicts the one used longest ago.
         */
        private final Map<String, List<Entry>> filtered = new LinkedHashMap<>(8, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<RemnantMsgWorldListService.Entry>> eldest) {
                return size() > MAX_FILTER_CACHES;
            }
        };

        private Snapshot(long revision, long expiresAtNanos, List<Entry> entries) {
            this.revision = revision;
            this.expiresAtNanos = expiresAtNanos;
            this.entries = entries;
        }

        /**
         * Synchronized because even a lookup reorders the access-ordered map; a blank filter
         * returns the full list without touching the cache.
         */
        private synchronized List<Entry> filtered(String filter) {
            if (filter == null || filter.isBlank()) return entries;
            return filtered.computeIfAbsent(filter, ignored -> entries.stream()
                    .filter(entry -> matches(entry, filter))
                    .toList());
        }
    }

    public record Result(List<Entry> entries, int page, int pageSize, int total, String filter) {}

    public record Entry(
            UUID id,
            String dimension,
            int x,
            int y,
            int z,
            Direction face,
            String messageFile,
            String preview
    ) {
        /**
         * Flattens a stored marker into list-ready values, including its preview text.
         */
        static Entry from(RemnantMarkerRecord record) {
            BlockPos pos = record.markerPos();
            return new Entry(
                    record.id(),
                    record.dimension().identifier().toString(),
                    RemnantMarkerRecord.blockX(pos),
                    RemnantMarkerRecord.blockY(pos),
                    RemnantMarkerRecord.blockZ(pos),
                    record.face(),
                    record.messageFile(),
                    RemnantMsgDefinitionCache.preview(record)
            );
        }
    }
}
