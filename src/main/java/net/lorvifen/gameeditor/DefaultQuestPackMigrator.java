/*
 * Turns off a bundled sample quest pack when the installed pack and quest files still match their
 * classpath copies. disableUnmodifiedBundledSample reads both installed files with readFile and
 * both resources with readResource. It compares the pack with its "enabled" key removed and the
 * quest as a whole. Only if the installed pack is enabled and everything matches does it rewrite
 * the pack with enabled set to false. Missing files or resources, unparsable JSON and write errors
 * all leave the installed files untouched.
 */
package net.lorvifen.gameeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class DefaultQuestPackMigrator {
    /**
     * Pretty printing with HTML escaping off writes characters such as < and = literally in
     * strings.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private DefaultQuestPackMigrator() {
    }

    static void disableUnmodifiedBundledSample(String packResource, String questResource, Path packFile, Path questFile) {
        if (!Files.isRegularFile(packFile) || !Files.isRegularFile(questFile)) {
            return;
        }
        try {
            JsonObject installedPack = readFile(packFile);
            JsonObject bundledPack = readResource(packResource);
            JsonObject installedQuest = readFile(questFile);
            JsonObject bundledQuest = readResource(questResource);
            // The method stops here if any document is absent or not a JSON object, if the pack is
            // already disabled, if the pack differs in any key besides "enabled", or if the quest
            // differs at all.
            if (installedPack == null || bundledPack == null || installedQuest == null || bundledQuest == null
                    || !enabled(installedPack)
                    || !withoutEnabled(installedPack).equals(withoutEnabled(bundledPack))
                    || !installedQuest.equals(bundledQuest)) {
                return;
            }
            // Only the installed object's own "enabled" value is replaced, so the pack's other
            // keys are written back as read.
            installedPack.addProperty("enabled", false);
            // The file is fully rewritten in pretty-printed form with a trailing line separator,
            // so its spacing may differ from before.
            Files.writeString(packFile, GSON.toJson(installedPack) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
            // A pack that cannot be read or written is left as installed.
        }
    }

    private static JsonObject readFile(Path path) throws IOException {
        // A top-level array or primitive gives null, which the caller treats as a mismatch.
        // Malformed JSON throws a runtime exception, which the caller swallows.
        JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    private static JsonObject readResource(String resource) throws IOException {
        try (InputStream input = DefaultQuestPackMigrator.class.getClassLoader().getResourceAsStream(resource)) {
            // A resource absent from the classpath gives null rather than an exception.
            if (input == null) {
                return null;
            }
            JsonElement parsed = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
    }

    private static boolean enabled(JsonObject source) {
        try {
            // A missing key counts as disabled, and a value that cannot be read as a boolean
            // throws and is also treated as disabled.
            return source.has("enabled") && source.get("enabled").getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static JsonObject withoutEnabled(JsonObject source) {
        // Works on a deep copy so that removing the key never alters installedPack, which may
        // later be written to disk.
        JsonObject copy = source.deepCopy();
        copy.remove("enabled");
        return copy;
    }
}
