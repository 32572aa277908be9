/*
 * Finds and loads spawner templates stored as JSON files under two config directories, checking
 * the current one before the legacy one. list walks both trees, decodes each file into a summary
 * and keeps the first summary seen for each source id. It then caches the sorted result for two
 * seconds in shared static fields. load turns a two-segment source id into a file path under each
 * root in turn and decodes the file it finds. Both paths apply the same size limits, and pathFor
 * refuses any id whose path would resolve outside the root.
 */
package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenPlatform;

public final class NpcSpawnerTemplateStorage {
    /**
     * A char limit on the decoded text; the byte check against four times this value skips
     * anything above 8,000,000 bytes, which cannot decode to 2,000,000 chars or fewer.
     */
    public static final int MAX_JSON_CHARS = 2_000_000;
    /**
     * Counts summaries across both roots combined.
     */
    public static final int MAX_TEMPLATES = 512;
    /**
     * 2,000,000,000 ns, i.e. two seconds.
     */
    private static final long LIST_CACHE_NANOS = 2_000_000_000L;
    private static List<NpcSpawnerSourceSummary> cachedList = List.of();
    private static long cachedUntilNanos;

    private NpcSpawnerTemplateStorage() {
    }

    /**
     * Synchronized, so concurrent callers share one scan and one cache update.
     */
    public static synchronized List<NpcSpawnerSourceSummary> list() throws IOException {
        long now = System.nanoTime();
        // Compares by difference rather than with <, so the deadline check stays correct even if
        // nanoTime values wrap around.
        if (now - cachedUntilNanos < 0L) {
            return cachedList;
        }
        Map<String, NpcSpawnerSourceSummary> results = new LinkedHashMap<>();
        // The core root is read first, so putIfAbsent lets its files win over legacy files that
        // declare the same sourceId.
        readRoot(coreRoot(), results);
        readRoot(legacyRoot(), results);

        List<NpcSpawnerSourceSummary> sorted = new ArrayList<>(results.values());
        // Sorts by classification id in natural, case-sensitive order, then by name ignoring case.
        sorted.sort(Comparator
                .comparing(NpcSpawnerSourceSummary::classificationId)
                .thenComparing(NpcSpawnerSourceSummary::name, String.CASE_INSENSITIVE_ORDER));
        cachedList = List.copyOf(sorted);
        cachedUntilNanos = now + LIST_CACHE_NANOS;
        return cachedList;
    }

    /**
     * Tries the core root, then the legacy root. A missing file moves on to the next root, and an
     * IOException is remembered while the next root is still tried. A later success therefore
     * beats an earlier failure. IllegalArgumentException from decode is not caught and propagates
     * at once.
     */
    public static NpcSpawnerTemplate load(String sourceId) throws IOException {
        IOException failure = null;
        for (Path root : List.of(coreRoot(), legacyRoot())) {
            try {
                Path path = pathFor(root, sourceId);
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                return read(path, sourceId);
            } catch (IOException exception) {
                failure = exception;
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw new IOException("Spawner source not found: " + sourceId);
    }

    private static void readRoot(Path root, Map<String, NpcSpawnerSourceSummary> results) throws IOException {
        // The template budget left after earlier roots; once the budget is used up, later roots
        // are not walked.
        int remaining = MAX_TEMPLATES - results.size();
        if (remaining <= 0 || !Files.isDirectory(root)) {
            return;
        }
        // Depth 2 reaches root/<segment>/<name>.json, the layout pathFor produces, and also picks
        // up .json files directly in the root.
        try (Stream<Path> files = Files.walk(root, 2)) {
            // The limit applies to matching .json paths before size and parse checks, so skipped
            // or invalid files still use up slots.
            for (Path file : files
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .limit(remaining)
                    .toList()) {
                if (Files.size(file) > (long) MAX_JSON_CHARS * 4L) {
                    continue;
                }
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    if (json.length() > MAX_JSON_CHARS) {
                        continue;
                    }
                    // Only RuntimeException from decoding is skipped; an IOException from
                    // Files.size or readString is not caught here and aborts the whole list call.
                    NpcSpawnerSourceSummary summary = NpcSpawnerTemplateCodec.summaryFromJson(json);
                    // Deduplicates by the sourceId declared inside the file, not by its path.
                    results.putIfAbsent(summary.sourceId(), summary);
                } catch (RuntimeException ignored) {
                    // Skip invalid files.
                }
            }
        }
    }

    /**
     * Same size limits as readRoot, but here they throw, so load reports a file that is too large
     * instead of skipping it.
     */
    private static NpcSpawnerTemplate read(Path path, String expectedId) throws IOException {
        if (Files.size(path) > (long) MAX_JSON_CHARS * 4L) {
            throw new IOException("Spawner source is too large");
        }
        String json = Files.readString(path, StandardCharsets.UTF_8);
        if (json.length() > MAX_JSON_CHARS) {
            throw new IOException("Spawner source is too large");
        }
        NpcSpawnerTemplate template = NpcSpawnerTemplateCodec.decode(json);
        // A file at the expected path that declares a different sourceId is refused.
        if (!expectedId.equals(template.sourceId())) {
            throw new IOException("Spawner source identity mismatch");
        }
        return template;
    }

    private static Path pathFor(Path root, String sourceId) throws IOException {
        // Backslashes become slashes and outer whitespace is stripped; the -1 limit keeps empty
        // segments, so "a/" splits into "a" and "" and is rejected.
        String normalized = sourceId == null ? "" : sourceId.replace('\\', '/').strip();
        String[] parts = normalized.split("/", -1);
        if (parts.length != 2 || !safeSegment(parts[0]) || !safeSegment(parts[1])) {
            throw new IOException("Invalid spawner source id");
        }
        // The segment pattern allows "..", so this check is still needed: "../x" resolves to the
        // root's parent and fails startsWith.
        Path absoluteRoot = root.toAbsolutePath().normalize();
        Path result = absoluteRoot.resolve(parts[0]).resolve(parts[1] + ".json").normalize();
        if (!result.startsWith(absoluteRoot)) {
            throw new IOException("Spawner source path escapes storage");
        }
        return result;
    }

    /**
     * Accepts 1 to 64 characters drawn from lowercase letters, digits, '.', '_' and '-'.
     */
    private static boolean safeSegment(String value) {
        return value != null
                && !value.isBlank()
                && value.length() <= 64
                && value.matches("[a-z0-9._-]+");
    }

    /**
     * Both roots are resolved under the platform config directory on every call.
     */
    private static Path coreRoot() {
        return LorvifenPlatform.configDir().resolve("lorvifen_rpg_maker/npc_spawner/entity_clones");
    }

    private static Path legacyRoot() {
        return LorvifenPlatform.configDir().resolve("lorvifen_rpg_maker/cobblemon/entity_clones");
    }
}
