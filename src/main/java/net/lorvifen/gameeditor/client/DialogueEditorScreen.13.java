package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * Editor for dialogue sets. Saves go through the JSON pipeline and are tracked by a single pending
 * request: its snapshot, set name and id.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;

    private String fileFlyoutMode;
    private String importSelectedPath;
    private String selectFlyoutSearch;

    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private String savedSnapshot = "";
    private boolean serverDefaultsRequested;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    /**
     * 0 means no save is pending. -1 means a save call is in progress and no id is known yet. A
     * positive value is the id to wait for.
     */
    private long pendingServerSaveRequestId;
    private boolean closeAfterPendingSave;

    private boolean exportDraft(String folderText) {
        try {
            enforceSingleStart();
            String setName = exportSetName(folderText, currentSetName());
            if (isProtectedDialogueSet(setName)) {
                showStatus("Default dialogue set is read-only. Use Save As with a new ID.");
                return false;
            }
            ensureSet(setName);
            JsonObject payload = exportSetPayload(setName);
            String snapshot = currentSnapshot();
            // Pending state is set before the save call, because the pipeline may deliver the save
            // result during that call.
            pendingServerSaveSnapshot = snapshot;
            pendingServerSaveSetName = setName;
            // While the id is -1, the save-result handler accepts any positive id. If the result
            // arrives during the call, the handler resets the id to 0, and the check below then
            // leaves that outcome alone.
            pendingServerSaveRequestId = -1L;
            long requestId = jsonPipeline.save("dialogue_set", setFolderName(setName), GSON.toJson(payload));
            if (pendingServerSaveRequestId == -1L) {
                // A non-positive id means the request was not sent, so the pending state is rolled
                // back.
                if (requestId <= 0L) {
                    pendingServerSaveRequestId = 0L;
                    pendingServerSaveSnapshot = "";
                    pendingServerSaveSetName = "";
                    showStatus("Dialogue set save request failed: " + setName);
                    return false;
                }
                pendingServerSaveRequestId = requestId;
                showStatus("Dialogue set save requested: " + setName);
            }
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", setFolderName(setName), "");
            return true;
        } catch (RuntimeException ex) {
            pendingServerSaveRequestId = 0L;
            pendingServerSaveSnapshot = "";
            pendingServerSaveSetName = "";
            showStatus("Save failed: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String errorMessage) {
        // Only failures for the three kinds this editor requests are reported. Successful loads
        // are ignored here.
        if (success || (!"dialogue_set".equals(kind) && !"gui".equals(kind) && !"settings".equals(kind))) {
            return;
        }
        if ("gui".equals(kind)) {
            // Forget the requested GUI path and reset the defaults flag, so neither request stays
            // marked as outstanding after a failure.
            requestedDialogueGuiPath = "";
        } else if ("settings".equals(kind)) {
            serverDefaultsRequested = false;
        }
        showStatus("JSON load failed: " + errorDetail(errorMessage));
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String errorMessage) {
        if ("settings".equals(kind)) {
            showStatus(success ? "Default dialogue GUI saved." : "Default GUI save failed: " + errorDetail(errorMessage));
            return;
        }
        // A result counts when it matches the pending id, or arrives during the save call (-1), or
        // arrives when the pipeline is not server-authoritative and nothing is pending.
        boolean expectedAck = (!jsonPipeline.serverAuthoritative() && pendingServerSaveRequestId == 0L)
                || pendingServerSaveRequestId == -1L
                || requestId == pendingServerSaveRequestId;
        // The result must also be for a dialogue set whose folder matches the pending set name,
        // compared case-insensitively.
        if (requestId <= 0L || !expectedAck || !"dialogue_set".equals(kind) || !setFolderName(pendingServerSaveSetName).equalsIgnoreCase(setFolderName(path))) {
            return;
        }
        String savedSet = pendingServerSaveSetName;
        String sentSnapshot = pendingServerSaveSnapshot;
        // Pending state is cleared before acting, whatever the outcome.
        pendingServerSaveRequestId = 0L;
        pendingServerSaveSnapshot = "";
        pendingServerSaveSetName = "";
        if (success) {
            savedSnapshot = sentSnapshot;
            // Close only if the editor still holds exactly what was sent. Edits made after the
            // request keep the editor open.
            if (closeAfterPendingSave && sentSnapshot.equals(currentSnapshot())) {
                closeAfterPendingSave = false;
                leaveEditorWithoutPrompt();
                return;
            }
            closeAfterPendingSave = false;
            showStatus("Dialogue set saved: " + savedSet);
        } else {
            closeAfterPendingSave = false;
            showStatus("Dialogue set save failed" + (errorMessage == null || errorMessage.isBlank() ? "." : ": " + errorMessage));
        }
    }

    /**
     * Reduces folder text to its last path segment and drops one trailing ".json", in any case.
     * Example: " foo\bar/Intro.JSON/ " gives "Intro" before sanitizing. Blank text falls back to
     * the given name, then to "default_set".
     */
    private String exportSetName(String folderText, String fallback) {
        String value = folderText == null ? "" : folderText.trim().replace('\\', '/');
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - ".json".length());
        }
        return sanitizeSetName(firstNonBlank(value, fallback, "default_set"));
    }

    private void promptDeleteDialogueSet(String folderText) {
        deleteConfirmTarget = firstNonBlank(folderText, currentSetName());
        deleteConfirmOpen = true;
    }

    private void deleteSelectedDialogueSet(String folderText) {
        String target = firstNonBlank(folderText, currentSetName());
        jsonPipeline.delete("dialogue_set", target);
        // Drops matching entries by exact path string, so the deleted set disappears before the
        // refreshed list arrives.
        serverDialogueSetEntries.removeIf(entry -> entry != null && entry.path != null && entry.path.toString().equals(target));
        importSelectedPath = "";
        jsonPipeline.requestList("dialogue_set");
        showStatus("[system] dialogue set delete requested: " + target);
    }

    private void writeDialogueSetAtomically(Path folder, JsonObject payload) throws IOException {
        Path parent = folder.getParent();
        if (parent == null) {
            throw new IOException("Dialogue set folder has no parent.");
        }
        Files.createDirectories(parent);
        // Staging lives in the same parent directory, so the final moves stay on one file store
        // and can be atomic.
        Path staging = Files.createTempDirectory(parent, "." + folder.getFileName() + ".save-");
        Set<String> expectedNodeFiles = new LinkedHashSet<>();
        try {
            JsonObject exportedNodes = DialogueDocument.object(payload, "nodes");
            for (String name : exportedNodes.keySet()) {
                JsonElement element = exportedNodes.get(name);
                // Non-object nodes get no file of their own. They remain only inside
                // dialogue_set.json.
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                String fileName = sanitizeName(name) + ".json";
                expectedNodeFiles.add(fileName);
                Files.writeString(staging.resolve(fileName), GSON.toJson(element.getAsJsonObject()), StandardCharsets.UTF_8);
            }
            Files.writeString(staging.resolve("dialogue_set.json"), GSON.toJson(payload), StandardCharsets.UTF_8);
            // For a new set, the whole staged folder is moved into place in one step.
            if (!Files.exists(folder)) {
                moveReplacing(staging, folder);
                return;
            }
            // An existing set folder is kept; its files are replaced one by one and stale node files removed.
            Files.createDirectories(folder);
            // Node files are moved first and the manifest last. Stale node files are deleted only
            // after every current file is in place.
            for (String fileName : expectedNodeFiles) {
                moveReplacing(staging.resolve(fileName), folder.resolve(fileName));
            }
            moveReplacing(staging.resolve("dialogue_set.json"), folder.resolve("dialogue_set.json"));
            clearExportedNodeJsons(folder, expectedNodeFiles);
        } finally {
            // After a whole-folder move, staging no longer exists and this cleanup does nothing.
            deleteTemporaryTree(staging);
        }
    }

    private void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Some file systems cannot move atomically. This fallback still replaces the target,
            // but not in one step.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteTemporaryTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private void clearExportedNodeJsons(Path folder, Set<String> expectedNodeFiles) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // A null expected set deletes every dialogue node JSON in the folder. Other files and
            // subfolders are left alone.
            List<Path> stale = stream.filter(candidate -> Files.isRegularFile(candidate)
                            && isDialogueNodeJson(candidate)
                            && (expectedNodeFiles == null || !expectedNodeFiles.contains(candidate.getFileName().toString())))
                    .toList();
            for (Path path : stale) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Blank input uses the set name. A bare relative name without ".json" goes under
     * dialogue_sets. Other relative paths resolve against the game directory. A ".json" path is
     * replaced by its parent folder.
     */
    private Path resolveSetFolder(String raw, String setName) {
        Path base = gameDirectory().toAbsolutePath().normalize();
        Path dialogueRoot = LorvifenEditorPaths.dialogueSets(base).toAbsolutePath().normalize();
        String value = raw == null ? "" : raw.trim();
        Path path = value.isBlank() ? safeDialogueSetFolder(setName) : Path.of(value);
        if (!path.isAbsolute()) {
            path = path.getNameCount() == 1 && !value.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? dialogueRoot.resolve(setFolderName(value))
                    : base.resolve(path);
        }
        if (path.getFileName() != null && path.getFileName().toString().endsWith(".json")) {
            path = path.getParent() == null ? base.resolve(setFolderName(setName)) : path.getParent();
        }
        path = path.toAbsolutePath().normalize();
        // After normalization the result must lie strictly inside dialogue_sets. This rejects the
        // root itself and any "../" escape.
        if (path.startsWith(dialogueRoot) && !path.equals(dialogueRoot)) {
            return path;
        }
        throw new IllegalArgumentException("Dialogue set path is outside the dialogue_sets folder.");
    }

    private Path safeDialogueSetFolder(String setName) {
        Path root = LorvifenEditorPaths.dialogueSets(gameDirectory()).toAbsolutePath().normalize();
        Path folder = root.resolve(setFolderName(setName)).toAbsolutePath().normalize();
        if (folder.startsWith(root) && !folder.equals(root)) {
            return folder;
        }
        throw new IllegalArgumentException("Invalid dialogue set folder name.");
    }

    private Path resolveSetImportFile(Path folder) throws IOException {
        if (Files.isRegularFile(folder)) {
            return folder;
        }
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path primary = folder.resolve("dialogue_set.json");
        if (Files.exists(primary)) {
            return primary;
        }
        return dialogueNodeFileCount(folder) > 0 ? folder : null;
    }

    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private List<ImportEntry> importEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        if (serverDialogueSetEntries.isEmpty()) {
            List<String> cachedEntries = ClientServerJsonListCache.get("dialogue_set");
            if (cachedEntries != null) {
                replaceServerDialogueSetEntries(cachedEntries);
            }
            if (serverDialogueSetEntries.isEmpty()) {
                jsonPipeline.requestList("dialogue_set");
            }
        }
        entries.addAll(serverDialogueSetEntries);
        return entries;
    }

    private boolean isFileFlyoutListMode() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode) || "export".equals(fileFlyoutMode);
    }

    private List<ImportEntry> fileFlyoutEntries() {
        if ("import".equals(fileFlyoutMode)) {
            return filteredImportEntries(importEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("guiSearch".equals(fileFlyoutMode)) {
            return filteredImportEntries(guiSearchEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("export".equals(fileFlyoutMode)) {
            return exportDirectoryEntries(exportSelectedFolder());
        }
        return List.of();
    }

    private List<ImportEntry> filteredImportEntries(List<ImportEntry> entries, String rawSearch) {
        String search = rawSearch == null ? "" : rawSearch.trim().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return entries == null ? List.of() : entries;
        }
        List<ImportEntry> out = new ArrayList<>();
        for (ImportEntry entry : entries == null ? List.<ImportEntry>of() : entries) {
            String name = entry == null || entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
            String path = entry == null || entry.path == null ? "" : entry.path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (!name.contains(search) && !path.contains(search)) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    private Path exportBrowseRoot() {
        return LorvifenEditorPaths.dialogueSets(gameDirectory());
    }

    private Path exportSelectedFolder() {
        Path root = exportBrowseRoot();
        Path selected;
        if (importSelectedPath != null && !importSelectedPath.isBlank()) {
            String value = importSelectedPath.trim();
            String normalized = value.replace('\\', '/');
            Path raw = Path.of(value);
            // Paths already prefixed with the dialogue_sets folder are relative to the game directory.
            if (!raw.isAbsolute() && normalized.startsWith(LorvifenEditorPaths.display("dialogue_sets") + "/")) {
                selected = gameDirectory().resolve(raw);
            } else if (!raw.isAbsolute()) {
                selected = root.resolve(raw);
            } else {
                selected = raw;
            }
            if (selected.getFileName() != null && selected.getFileName().toString().endsWith(".json")) {
                selected = selected.getParent() == null ? root.resolve(setFolderName(currentSetName())) : selected.getParent();
            }
        } else {
            selected = root;
        }
        selected = selected.normalize();
        // Selections that normalize outside the browse root fall back to the root.
        if (!selected.startsWith(root)) {
            selected = root;
        }
        return selected;
    }

    private List<ImportEntry> exportDirectoryEntries(Path selected) {
        List<ImportEntry> entries = new ArrayList<>();
        Path folder = selected == null ? exportSelectedFolder() : selected.normalize();
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            stream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> entries.add(new ImportEntry(path.getFileName().toString(), path.normalize())));
        } catch (IOException ignored) {
            // An unreadable folder lists no entries.
        }
        return entries;
    }

    private String displayPath(Path path) {
        if (path == null) {
            return "";
        }
        Path root = exportBrowseRoot();
        try {
            // relativize throws IllegalArgumentException for paths of a different type, so those
            // are shown as they are. An empty relative path is the root itself.
            String relative = root.relativize(path.normalize()).toString().replace('\\', '/');
            return relative.isBlank() ? LorvifenEditorPaths.display("dialogue_sets") : relative;
        } catch (IllegalArgumentException ignored) {
            return path.toString();
        }
    }

    private String sanitizeFolderSegment(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Example: "My Set/../x" becomes "My Set_.._x" and then "My Set_._x".
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ' || ch == '.') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        value = builder.toString();
        // Repeated because one replace pass leaves "..." as ".."; the loop ends with single dots.
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_").replace("\\", "_").trim();
        return value;
    }

    private boolean importableSetFolder(Path folder) {
        return Files.isRegularFile(folder.resolve("dialogue_set.json"))
                || dialogueNodeFileCount(folder) > 0;
    }

    private JsonObject readSetImportPayload(Path target) throws IOException {
        // For a folder, a manifest merged with its node files is used if one exists. Otherwise the
        // folder is read as node files, which throws when there are none.
        if (Files.isDirectory(target)) {
            Path setFile = target.resolve("dialogue_set.json");
            if (Files.isRegularFile(setFile)) {
                return setPayloadWithNodeFileOverrides(target, JsonParser.parseString(Files.readString(setFile, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            if (dialogueNodeFileCount(target) > 0) {
                return nodeFolderImportPayload(target);
            }
            return nodeFolderImportPayload(target);
        }
        JsonObject parsed = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        // A file that is itself a set payload is returned unchanged. Otherwise the file's folder
        // is tried before treating the file as a single node.
        if (isDialogueSetPayload(parsed)) {
            return parsed;
        }
        Path parent = target.getParent();
        if (parent != null && Files.isRegularFile(parent.resolve("dialogue_set.json"))) {
            return readSetImportPayload(parent);
        }
        if (parent != null && dialogueNodeFileCount(parent) > 0) {
            return nodeFolderImportPayload(parent);
        }
        return singleNodeImportPayload(target, parsed);
    }

    private JsonObject setPayloadWithNodeFileOverrides(Path folder, JsonObject payload) throws IOException {
        // The merge works on a deep copy, so the caller's payload is never modified.
        JsonObject root = payload == null ? new JsonObject() : payload.deepCopy();
        if (dialogueNodeFileCount(folder) <= 0) {
            return root;
        }
        JsonObject nodePayload = nodeFolderImportPayload(folder);
        JsonObject manifestNodes = DialogueDocument.object(root, "nodes");
        JsonObject fileNodes = DialogueDocument.object(nodePayload, "nodes");
        JsonObject mergedNodes = new JsonObject();
        for (String nodeName : manifestNodes.keySet()) {
            JsonElement manifestNode = manifestNodes.get(nodeName);
            // A node file overrides the manifest entry with the same name. Manifest order is kept,
            // and nodes found only in files are appended after it.
            JsonElement chosen = fileNodes.has(nodeName) ? fileNodes.get(nodeName) : manifestNode;
            if (chosen != null && chosen.isJsonObject()) {
                mergedNodes.add(nodeName, chosen.getAsJsonObject().deepCopy());
            }
        }
        for (String nodeName : fileNodes.keySet()) {
            if (!mergedNodes.has(nodeName)) {
                JsonElement node = fileNodes.get(nodeName);
                if (node != null && node.isJsonObject()) {
                    mergedNodes.add(nodeName, node.getAsJsonObject().deepCopy());
                }
            }
        }
        root.add("nodes", mergedNodes);
        String current = DialogueDocument.string(root, "current", "");
        // "current" is repaired only when it is blank or names a node that is no longer present.
        if (current.isBlank() || !mergedNodes.has(current)) {
            String importedCurrent = DialogueDocument.string(nodePayload, "current", "");
            root.addProperty("current", mergedNodes.has(importedCurrent) ? importedCurrent : firstStartNodeName(mergedNodes));
        }
        if (DialogueDocument.string(root, "setName", "").isBlank()) {
            root.addProperty("setName", DialogueDocument.string(nodePayload, "setName", ""));
        }
        return root;
    }

    private boolean isDialogueSetPayload(JsonObject object) {
        // A payload counts as a set when it has the format marker or a non-empty "nodes" object.
        return object != null && ("lorvifen_rpg_maker.dialogue_set".equals(DialogueDocument.string(object, "format", ""))
                || hasObject(object, "nodes") && object.getAsJsonObject("nodes").size() > 0);
    }

    private boolean hasObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject();
    }

    /**
     * Builds a set payload from the node files in a folder. Globals come from the defaults, and
     * the set name comes from the folder name.
     */
    private JsonObject nodeFolderImportPayload(Path folder) throws IOException {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = folder.getFileName() == null ? currentSetName() : sanitizeSetName(folder.getFileName().toString());
        payload.addProperty("format", "lorvifen_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonObject nodes = new JsonObject();
        JsonObject gui = null;
        try (Stream<Path> stream = Files.list(folder)) {
            List<Path> files = stream.filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path))
                    .sorted(this::compareDialogueNodeJson)
                    .toList();
            for (Path file : files) {
                JsonObject wrapper = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Whole set payloads found among the node files are skipped, not imported as
                // nodes.
                if (isDialogueSetPayload(wrapper)) {
                    continue;
                }
                JsonObject node = nodeFromImportWrapper(wrapper);
                if (node == null) {
                    continue;
                }
                normalizeImportedNode(node);
                DialogueDocument.object(node, "meta").addProperty("setName", setName);
                // The name in the wrapper wins over the file name. With duplicate names, the file
                // sorted later replaces the earlier node.
                String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
                nodes.add(nodeName, node);
                JsonElement guiElement = wrapper.get("gui");
                // The first GUI object in sorted file order becomes the set's default GUI.
                if (gui == null && guiElement != null && guiElement.isJsonObject()) {
                    gui = guiElement.getAsJsonObject().deepCopy();
                }
            }
        }
        // A folder that yields no nodes is rejected, not imported as an empty set.
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("set has no node json files");
        }
        payload.add("dialogueDefaultGui", gui == null ? DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy() : gui);
        payload.add("nodes", nodes);
        payload.addProperty("current", firstStartNodeName(nodes));
        return payload;
    }
}
