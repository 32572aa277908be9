/*
 * Reads and writes remnant message, policy and GUI JSON files under the editor root's
 * "remnant_msg" and "gui" folders. Every incoming name first goes through cleanFile, and paths are
 * then built with LorvifenSafePaths. The loaders swallow read and parse failures and fall back to
 * an empty Optional, the default policy, or bundled or empty GUI text, while the save paths
 * propagate IOException. updateMessageText reads an existing message, normalizes its root,
 * replaces its text, styles and alignment, and writes it back through saveMessage.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

public final class RemnantMsgStorage {
    /**
     * Pretty-printing writer used by saveMessage, so saved message files are indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private RemnantMsgStorage() {}

    public static Optional<RemnantMsgDefinition> loadMessage(String idOrFile) {
        String clean = cleanFile(idOrFile, "sample_message.json");
        // Candidates are tried in order, and the first regular file that parses to a JSON object
        // wins; an unreadable or malformed file moves on to the next candidate rather than failing
        // the load.
        for (Path candidate : messageCandidates(clean)) {
            if (!Files.isRegularFile(candidate)) continue;
            try {
                JsonElement element = JsonParser.parseString(Files.readString(candidate, StandardCharsets.UTF_8));
                if (element == null || !element.isJsonObject()) continue;
                return Optional.of(RemnantMsgDefinition.from(element.getAsJsonObject()));
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * A null resolution, a missing or unreadable file, or a non-object root all yield the built-in
     * default policy, so callers always get a policy.
     */
    public static RemnantMsgPolicy loadPolicy(String idOrFile) {
        String clean = cleanFile(idOrFile, "default_policy.json");
        Path file = LorvifenSafePaths.resolve(LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("policies"), clean);
        if (file == null) return RemnantMsgPolicy.from(RemnantMsgPolicy.defaults());
        try {
            JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (element != null && element.isJsonObject()) return RemnantMsgPolicy.from(element.getAsJsonObject());
        } catch (IOException | RuntimeException ignored) {
        }
        return RemnantMsgPolicy.from(RemnantMsgPolicy.defaults());
    }

    /**
     * Returns only the sorted file names, not full paths.
     */
    public static List<String> messageFiles() {
        return jsonFiles(LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize());
    }

    public static List<String> policyFiles() {
        return jsonFiles(LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("policies").normalize());
    }

    /**
     * Returns the raw text without parsing it; only the default GUI name falls back to the
     * classpath copy, and any other missing name yields "".
     */
    public static String loadGuiJson(String idOrFile) {
        String clean = cleanFile(idOrFile, "default_remnant_msg_gui.json");
        Path root = LorvifenEditorPaths.editorRoot().resolve("gui").normalize();
        for (Path candidate : guiCandidates(root, clean)) {
            if (!Files.isRegularFile(candidate)) continue;
            try {
                return Files.readString(candidate, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if ("default_remnant_msg_gui.json".equals(clean)) return bundledDefaultGui(clean);
        return "";
    }

    public static void saveMessage(String fileName, JsonObject root) throws IOException {
        Path folder = LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        Files.createDirectories(folder);
        // An empty or separator-only name falls back to "remnant_msg.json".
        Path file = LorvifenSafePaths.resolveUnder(folder, cleanFile(fileName, "remnant_msg.json"), "remnant message folder");
        // A null root writes a freshly built default definition instead of failing.
        Files.writeString(file, GSON.toJson(root == null ? RemnantMsgDefinition.defaults("remnant_msg") : root), StandardCharsets.UTF_8);
    }

    public static String updateMessageText(String fileName, String message, JsonArray messageStyles) throws IOException {
        return updateMessageText(fileName, message, messageStyles, null);
    }

    public static String updateMessageText(String fileName, String message) throws IOException {
        return updateMessageText(fileName, message, null, null);
    }

    public static String updateMessageText(
            String fileName,
            String message,
            JsonArray messageStyles,
            TextBoxAlignment messageAlignment
    ) throws IOException {
        // The empty fallback means a blank name cleans to exactly ".json", which the next check
        // rejects.
        String clean = cleanFile(fileName, "");
        if (clean.isBlank() || ".json".equals(clean)) throw new IOException("missing remnant message file");
        Path folder = LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        Path file = LorvifenSafePaths.resolveUnder(folder, clean, "remnant message folder");
        // This path only edits existing files and never creates a new one.
        if (!Files.isRegularFile(file)) throw new IOException("remnant message file not found: " + clean);

        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) throw new IOException("remnant message root is not an object: " + clean);
            root = parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("invalid remnant message JSON: " + clean, exception);
        }

        // The returned root replaces the parsed one, so every later edit applies to the normalized
        // object.
        root = RemnantMsgDocumentService.modernMessageRoot(root, clean);
        String cleanMessage = message == null ? "" : message;
        // Text is capped at 4096 characters before styles are normalized, so the style ranges are
        // checked against the truncated length.
        if (cleanMessage.length() > 4096) {
            cleanMessage = cleanMessage.substring(0, 4096);
        }
        root.addProperty("message", cleanMessage);
        JsonArray sourceStyles = messageStyles;
        // When no styles are passed, the file's existing style array is kept; a missing or
        // non-array value leaves null for normalize.
        if (sourceStyles == null && root.has("messageStyles") && root.get("messageStyles").isJsonArray()) {
            sourceStyles = root.getAsJsonArray("messageStyles");
        }
        root.add("messageStyles", RichTextStyleSupport.normalize(sourceStyles, cleanMessage.length()));
        // A null alignment keeps whatever the file already stores, using LEFT when it stores none.
        TextBoxAlignment.put(
                root,
                TextBoxAlignment.key("message"),
                messageAlignment == null
                        ? TextBoxAlignment.from(root, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT)
                        : messageAlignment
        );
        // The cleaned name is passed again; cleaning it a second time leaves it unchanged.
        saveMessage(clean, root);
        return clean;
    }

    private static List<Path> messageCandidates(String clean) {
        Path root = LorvifenEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        List<Path> out = new ArrayList<>();
        LorvifenSafePaths.addResolved(out, root, clean);
        // Gives a second candidate when the extension differs in case: "Note.JSON" is tried as-is,
        // then as "Note.json".
        String stripped = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
        LorvifenSafePaths.addResolved(out, root, stripped + ".json");
        return out;
    }

    private static List<Path> guiCandidates(Path root, String clean) {
        List<Path> out = new ArrayList<>();
        LorvifenSafePaths.addResolved(out, root, clean);
        String stripped = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
        LorvifenSafePaths.addResolved(out, root, stripped + ".json");
        return out;
    }

    private static String bundledDefaultGui(String clean) {
        // Looks up the built-in copy on the classpath; a missing resource or a read error gives
        // "".
        String resource = "lorvifen_rpg_maker_defaults/gui/" + clean;
        try (InputStream input = RemnantMsgStorage.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) return "";
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static List<String> jsonFiles(Path folder) {
        // A missing folder or a listing failure yields an empty list, never an exception.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> stream = Files.list(folder)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(path -> path.getFileName().toString())
                    .toList();
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static String cleanFile(String raw, String fallback) {
        // Backslashes become slashes so the last segment is found under either separator style.
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        value = slash >= 0 ? value.substring(slash + 1) : value;
        // Example: "  ..\dir\My Note " trims to "..\dir\My Note", keeps "My Note", becomes
        // "My_Note", and returns "My_Note.json".
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        // A name ending in a slash, such as "a/", leaves nothing and takes the fallback.
        if (value.isBlank()) value = fallback;
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }
}
