/*
 * Stores each quest pack as a folder under the editor's quests root, holding pack.json plus one
 * JSON file per quest in a quests subfolder. list, load, save and delete each take the shared lock
 * and first run recoverTransactions, so an interrupted swap is finished or rolled back before any
 * pack folder is read. save rebuilds the index, validates, and compares the caller's revision with
 * a SHA-256 hash of the files on disk. It then writes the snapshot to a staging folder, records a
 * journal, moves the old folder to a backup and the staging folder into place, and finally cleans
 * up and reloads QuestRegistry. Revisions always come from loadInternal, so every method compares
 * the same hash.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenSafePaths;

/**
 * File transaction layer for multi-quest packs.
 *
 * <p>This storage accepts a complete snapshot, stages it, updates the pack index, then replaces the
 * whole pack directory. Before the replacement, a small JSON transaction journal records recovery
 * paths so a later storage call can either finish or roll back the move.
 */
public final class QuestPackStorage {
    /**
     * Used both to write files and to compute revisions, so changing these settings changes every
     * revision and makes clients' saved revisions conflict.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String PACK_FILE = "pack.json";
    private static final String QUESTS_FOLDER = "quests";
    /**
     * Journals are named "." + transaction id + this suffix, and recoverTransactions finds them in
     * the root by matching it.
     */
    private static final String JOURNAL_SUFFIX = ".quest-txn.json";
    /**
     * Serializes list, load, save and delete across threads, so recovery and folder moves never
     * interleave.
     */
    private static final Object LOCK = new Object();

    private QuestPackStorage() {
    }

    public static Path root() {
        return LorvifenEditorPaths.editorRoot().resolve(QUESTS_FOLDER).normalize();
    }

    /**
     * Also runs recovery first, so a half-finished save is settled before folders are listed.
     */
    public static List<PackSummary> list() throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            Path root = root();
            if (!Files.isDirectory(root)) return List.of();
            ArrayList<PackSummary> out = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path folder : stream) {
                    String id = QuestJson.localId(folder.getFileName().toString());
                    // Skips plain files and folder names that localId reduces to blank.
                    if (id.isBlank() || !Files.isDirectory(folder)) continue;
                    try {
                        QuestPackSnapshot snapshot = loadInternal(id);
                        JsonObject pack = snapshot.pack();
                        // The title falls back to the pack id, and enabled defaults to true when
                        // absent.
                        out.add(new PackSummary(id, QuestJson.plainText(pack.get("title"), id),
                                QuestJson.bool(pack, "enabled", true), snapshot.quests().size(), snapshot.revision()));
                    } catch (IOException | RuntimeException exception) {
                        // Unreadable packs are still listed, disabled and without quests.
                        out.add(new PackSummary(id, id, false, 0, ""));
                    }
                }
            }
            // Sorting by id makes the order independent of directory listing order.
            out.sort(Comparator.comparing(PackSummary::id));
            return List.copyOf(out);
        }
    }

    /**
     * Throws IOException when pack.json is missing or its id does not match the folder.
     */
    public static QuestPackSnapshot load(String packId) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            return loadInternal(requirePackId(packId));
        }
    }

    /**
     * Filesystem errors throw, while a missing snapshot, validation errors and revision conflicts
     * return a failed result. Example: a client loads revision "sha256:aa…", another save changes
     * a quest file, the hash on disk becomes "sha256:bb…", and this save returns "conflict".
     */
    public static SaveResult save(QuestPackSnapshot incoming, String expectedRevision) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            if (incoming == null) return SaveResult.failed("invalid", "Quest pack snapshot is missing.", null);
            String packId = requirePackId(incoming.packId());
            // Normalizing first means the validator sees the rebuilt questIndex and the forced id
            // and schemaVersion.
            QuestPackSnapshot normalized = normalizeIndex(incoming.withPackId(packId));
            QuestValidationReport validation = QuestValidator.validate(normalized);
            if (!validation.valid()) return SaveResult.failed("validation", validation.summary(), validation);

            Path target = packFolder(packId);
            boolean exists = Files.isDirectory(target);
            // If the existing pack cannot be read, loadInternal throws here and the save stops
            // without touching the folder.
            String currentRevision = exists ? loadInternal(packId).revision() : "";
            // Null and whitespace-only values both count as blank.
            String expected = expectedRevision == null ? "" : expectedRevision.trim();
            if (exists && !currentRevision.equals(expected)) {
                return SaveResult.failed("conflict", "Quest pack changed on the server. Reload before saving.", validation);
            }
            // A new pack may only be created by a caller that expected no revision.
            if (!exists && !expected.isBlank()) {
                return SaveResult.failed("conflict", "Quest pack no longer exists on the server.", validation);
            }

            Files.createDirectories(root());
            String transactionId = UUID.randomUUID().toString();
            // All three paths share one random id and a leading dot, and each is checked to stay
            // inside the root.
            Path staging = root().resolve(".quest-stage-" + transactionId).normalize();
            Path backup = root().resolve(".quest-backup-" + transactionId).normalize();
            Path journal = root().resolve("." + transactionId + JOURNAL_SUFFIX).normalize();
            ensureTransactionPath(staging);
            ensureTransactionPath(backup);
            ensureTransactionPath(journal);
            try {
                // The journal is written only after staging is complete, so recovery that rolls
                // staging forward never installs a partial pack.
                writeSnapshot(staging, normalized);
                writeJournal(journal, packId, staging, backup);
                // A new pack has no backup. Moving the target away first matters because
                // moveDirectory does not replace an existing folder.
                if (exists) moveDirectory(target, backup);
                try {
                    // If the process stops between the two moves, the target is missing and
                    // recovery moves staging into place.
                    moveDirectory(staging, target);
                } catch (IOException failure) {
                    // Put the previous pack back if the new one could not be moved in.
                    if (!Files.exists(target) && Files.exists(backup)) moveDirectory(backup, target);
                    throw failure;
                }
                // Cleanup runs only after the new folder is in place; if it stops midway, recovery
                // sees the target and deletes what remains.
                deleteTree(backup);
                Files.deleteIfExists(journal);
                // Re-reading from disk gives the caller the revision of the files actually
                // written.
                QuestPackSnapshot saved = loadInternal(packId);
                QuestRegistry.reload();
                return new SaveResult(true, "saved", "Quest pack saved.", saved, validation);
            } finally {
                // Staging is always removed. Backup and journal are kept while the target is
                // missing, so the next recoverTransactions can move the backup back.
                deleteTree(staging);
                if (Files.exists(target)) {
                    deleteTree(backup);
                    Files.deleteIfExists(journal);
                }
            }
        }
    }

    /**
     * Unlike save, a blank expected revision never matches an existing pack.
     */
    public static SaveResult delete(String packId, String expectedRevision) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            String id = requirePackId(packId);
            Path target = packFolder(id);
            if (!Files.isDirectory(target)) return SaveResult.failed("missing", "Quest pack does not exist.", null);
            QuestPackSnapshot current = loadInternal(id);
            String expected = expectedRevision == null ? "" : expectedRevision.trim();
            if (!current.revision().equals(expected)) {
                return SaveResult.failed("conflict", "Quest pack changed on the server. Reload before deleting.", null);
            }
            // Renaming to a hidden trash folder makes the pack id disappear in one move before the
            // slower recursive delete.
            Path trash = root().resolve(".quest-delete-" + UUID.randomUUID()).normalize();
            ensureTransactionPath(trash);
            moveDirectory(target, trash);
            deleteTree(trash);
            QuestRegistry.reload();
            return new SaveResult(true, "deleted", "Quest pack deleted.", null, new QuestValidationReport());
        }
    }

    private static QuestPackSnapshot loadInternal(String packId) throws IOException {
        Path folder = packFolder(packId);
        Path packFile = LorvifenSafePaths.resolveUnder(folder, PACK_FILE, "quest pack");
        // The folder's pack.json must be a regular file whose id field matches the folder name.
        if (!Files.isRegularFile(packFile)) throw new IOException("quest pack file not found: " + packId);
        JsonObject pack = readObject(packFile);
        String declaredId = QuestJson.localId(QuestJson.string(pack, "id", ""));
        if (!packId.equals(declaredId)) {
            throw new IOException("quest pack id mismatch: " + packId);
        }

        LinkedHashMap<String, JsonObject> quests = new LinkedHashMap<>();
        Path questFolder = folder.resolve(QUESTS_FOLDER).normalize();
        if (Files.isDirectory(questFolder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(questFolder, "*.json")) {
                for (Path file : stream) {
                    JsonObject quest = readObject(file);
                    // The quest id comes from its "id" field, falling back to the file name
                    // without ".json". Example: quests/a.json declaring id "b" next to
                    // quests/b.json with no id both map to "b", and the whole pack is rejected.
                    String id = QuestJson.localId(QuestJson.string(quest, "id", stripJson(file.getFileName().toString())));
                    if (id.isBlank() || quests.putIfAbsent(id, quest) != null) {
                        throw new IOException("invalid or duplicate quest id in pack " + packId + ": " + id);
                    }
                }
            }
        }
        // The revision starts empty and is replaced by the hash of the files just read.
        QuestPackSnapshot snapshot = new QuestPackSnapshot(packId, "", pack, quests);
        return snapshot.withRevision(revision(snapshot));
    }

    private static void writeSnapshot(Path folder, QuestPackSnapshot snapshot) throws IOException {
        Files.createDirectories(folder.resolve(QUESTS_FOLDER));
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            // Files are named by map key, not by any id inside the quest, and resolveUnder keeps
            // each name inside the quests folder.
            Path file = LorvifenSafePaths.resolveUnder(folder.resolve(QUESTS_FOLDER), entry.getKey() + ".json", "quest files");
            writeFile(file, GSON.toJson(entry.getValue()));
        }
        JsonObject pack = snapshot.pack();
        // Stored pack files never carry a revision, because it is always derived from their
        // content.
        pack.remove("revision");
        writeFile(folder.resolve(PACK_FILE), GSON.toJson(pack));
    }

    /** Rebuilds the editor index from the accepted quest files, preserving unknown index metadata. */
    private static QuestPackSnapshot normalizeIndex(QuestPackSnapshot snapshot) {
        JsonObject pack = snapshot.pack();
        // The pack is forced to schema version 1 and to the folder's id, whatever the client sent.
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", snapshot.packId());
        pack.remove("revision");
        JsonObject previous = QuestJson.object(pack, "questIndex");
        JsonObject next = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            String id = entry.getKey();
            JsonElement existing = previous.get(id);
            // Existing metadata is deep-copied so extra keys survive. Index entries for quests
            // missing from the snapshot are dropped. Example: {"q1":{"note":"x","file":"old"}},
            // where q1 requires ["q0"], becomes
            // {"note":"x","file":"quests/q1.json","dependencies":["q0"]}.
            JsonObject indexEntry = existing != null && existing.isJsonObject() ? existing.getAsJsonObject().deepCopy() : new JsonObject();
            indexEntry.addProperty("file", QUESTS_FOLDER + "/" + id + ".json");
            JsonObject prerequisites = QuestJson.object(entry.getValue(), "prerequisites");
            indexEntry.add("dependencies", QuestJson.array(prerequisites, "quests").deepCopy());
            next.add(id, indexEntry);
        }
        pack.add("questIndex", next);
        // Keeps the incoming revision, which save compares against disk separately.
        return new QuestPackSnapshot(snapshot.packId(), snapshot.revision(), pack, snapshot.quests());
    }

    /**
     * Hashes the pack JSON, then each quest in key order with a zero byte before its key and its
     * body. Map order therefore does not change the result, and key/body boundaries stay
     * unambiguous. The result is "sha256:" plus 64 lowercase hex digits.
     */
    private static String revision(QuestPackSnapshot snapshot) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            JsonObject pack = snapshot.pack();
            // Removing revision keeps a stored or client-sent value from feeding into its own
            // hash.
            pack.remove("revision");
            digest.update(GSON.toJson(pack).getBytes(StandardCharsets.UTF_8));
            snapshot.quests().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                digest.update((byte) 0);
                digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(GSON.toJson(entry.getValue()).getBytes(StandardCharsets.UTF_8));
            });
            return "sha256:" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    private static JsonObject readObject(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // The limit is checked on the UTF-8 byte length after the whole file is read.
        if (text.getBytes(StandardCharsets.UTF_8).length > 2097152) {
            throw new IOException("quest JSON file exceeds 2 MiB: " + file.getFileName());
        }
        try {
            JsonElement parsed = JsonParser.parseString(text);
            // Any root other than an object, such as an array or primitive, falls through to the
            // final exception.
            if (parsed != null && parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("invalid quest JSON: " + file.getFileName(), exception);
        }
        throw new IOException("quest JSON root must be an object: " + file.getFileName());
    }

    private static void writeFile(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Plain, non-atomic write; atomicity comes from the later folder moves, since writes go
        // only to staging.
        Files.writeString(file, text == null ? "{}" : text, StandardCharsets.UTF_8);
    }

    private static void writeJournal(Path journal, String packId,
                                     Path staging, Path backup) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("packId", packId);
        // Only file names are stored, and recovery resolves them back under the root.
        root.addProperty("staging", staging.getFileName().toString());
        root.addProperty("backup", backup.getFileName().toString());
        // Writing to a temporary file and then moving it means recovery never reads a half-written
        // journal.
        Path temporary = Files.createTempFile(journal.getParent(), ".quest-journal-", ".tmp");
        try {
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            moveFile(temporary, journal);
        } finally {
            // After a successful move this does nothing; after a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * A journal whose target is missing is rolled forward from staging if present, otherwise
     * rolled back from backup. A target that exists means the swap never started or already
     * finished, so leftovers are dropped. A journal that fails to read or move is skipped and
     * stays for the next call.
     */
    private static void recoverTransactions() throws IOException {
        Path root = root();
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> journals = Files.newDirectoryStream(root, "*" + JOURNAL_SUFFIX)) {
            for (Path journal : journals) {
                try {
                    JsonObject data = readObject(journal);
                    String packId = requirePackId(QuestJson.string(data, "packId", ""));
                    Path target = packFolder(packId);
                    Path staging = LorvifenSafePaths.resolveUnder(root, QuestJson.string(data, "staging", ""), "quest transaction");
                    Path backup = LorvifenSafePaths.resolveUnder(root, QuestJson.string(data, "backup", ""), "quest transaction");
                    // Journal names must resolve inside the root before any folder is moved or
                    // deleted.
                    ensureTransactionPath(staging);
                    ensureTransactionPath(backup);
                    // If neither staging nor backup exists, nothing moves and the journal stays in
                    // place.
                    if (!Files.exists(target)) {
                        if (Files.isDirectory(staging)) moveDirectory(staging, target);
                        else if (Files.isDirectory(backup)) moveDirectory(backup, target);
                    }
                    if (Files.exists(target)) {
                        // Drop rollback material only once the pack folder is in place.
                        deleteTree(staging);
                        deleteTree(backup);
                        Files.deleteIfExists(journal);
                    }
                } catch (IOException | RuntimeException exception) {
                    // Journals that cannot be recovered are skipped.
                }
            }
        }
    }

    /**
     * Tries an atomic rename first. Without REPLACE_EXISTING, both moves fail when the target
     * exists, so a pack folder is never overwritten.
     */
    private static void moveDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    /**
     * Unlike moveDirectory, this replaces an existing file, so a journal can be swapped in over an
     * earlier one.
     */
    private static void moveFile(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (path == null || !Files.exists(path)) return;
        Path normalizedRoot = root().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        // Refuses the root itself and anything outside it; Path.startsWith compares whole name
        // elements, so a sibling such as "quests-old" does not pass.
        if (!normalized.startsWith(normalizedRoot) || normalized.equals(normalizedRoot)) {
            throw new IOException("refusing to delete path outside quest root: " + normalized);
        }
        try (Stream<Path> stream = Files.walk(normalized)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when it is deleted.
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    private static Path packFolder(String packId) throws IOException {
        return LorvifenSafePaths.resolveUnder(root(), requirePackId(packId), "quest packs");
    }

    /**
     * localId normalizes the value, and a blank result throws instead of resolving to the root.
     */
    private static String requirePackId(String value) throws IOException {
        String id = QuestJson.localId(value);
        if (id.isBlank()) throw new IOException("invalid quest pack id: " + (value == null ? "" : value));
        return id;
    }

    /**
     * Checks the path only and does not touch the filesystem.
     */
    private static void ensureTransactionPath(Path path) throws IOException {
        Path normalizedRoot = root().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(normalizedRoot) || normalized.equals(normalizedRoot)) {
            throw new IOException("invalid quest transaction path");
        }
    }

    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // The check ignores case; for example, "Intro.JSON" becomes "Intro", where 5 is the length
        // of ".json".
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * For unreadable packs, list fills this with the id as title, false, 0 and an empty revision.
     */
    public record PackSummary(String id, String title, boolean enabled, int questCount, String revision) {
        public JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("id", id);
            root.addProperty("title", title);
            root.addProperty("enabled", enabled);
            root.addProperty("questCount", questCount);
            root.addProperty("revision", revision);
            return root;
        }
    }

    public record SaveResult(boolean success, String code, String message,
                             QuestPackSnapshot snapshot, QuestValidationReport validation) {
        /**
         * Failed results never carry a snapshot and always carry a non-null report.
         */
        static SaveResult failed(String code, String message, QuestValidationReport validation) {
            return new SaveResult(false, code, message, null,
                    validation == null ? new QuestValidationReport() : validation);
        }
    }
}
