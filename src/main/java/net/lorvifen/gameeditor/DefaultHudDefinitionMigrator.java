/*
 * Updates installed HUD definition JSON files by comparing them with bundled classpath copies.
 * upgradeIfBundledDefault replaces a file that still equals the legacy bundled version with the
 * current one and keeps its enabled flag. disableIfBundledDefault sets enabled to false on files
 * that match the bundled version or carry an auto-installed id. Both skip files marked userManaged
 * or playerManaged, match objects by id and mode and then by pretty-printed JSON with enabled
 * removed, and swallow read, parse and write errors.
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
import java.util.Set;

/**
 * Upgrades unmodified bundled HUD definitions and disables auto-installed ones that are not user managed.
 */
final class DefaultHudDefinitionMigrator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Ids that disableIfBundledDefault turns off even when the file no longer matches the bundled
     * resource, unless the file is user managed.
     */
    private static final Set<String> AUTO_INSTALLED_IDS = Set.of(
            "lorvifen_rpg_maker:custom_health_bar",
            "lorvifen_rpg_maker:custom_armor_bar",
            "lorvifen_rpg_maker:custom_food_bar",
            "lorvifen_rpg_maker:custom_air_bar",
            "lorvifen_rpg_maker:custom_experience_bar",
            "lorvifen_rpg_maker:currency_wallet"
    );

    private DefaultHudDefinitionMigrator() {
    }

    static void upgradeIfBundledDefault(String legacyResource, String currentResource, Path target) {
        if (target == null || !Files.isRegularFile(target)) return;
        try {
            JsonObject installed = readFile(target);
            JsonObject legacy = readResource(legacyResource);
            JsonObject current = readResource(currentResource);
            // Equality compares Gson's printed text, so the same keys in another order count as an
            // edit and block the upgrade. For example, an installed file equal to the legacy one
            // apart from enabled is replaced by the current resource.
            if (installed == null || legacy == null || current == null
                    || userManaged(installed)
                    || !sameIdentity(installed, legacy)
                    || !GSON.toJson(withoutEnabled(installed)).equals(GSON.toJson(withoutEnabled(legacy)))) {
                return;
            }
            boolean wasEnabled = enabled(installed);
            JsonObject upgraded = current.deepCopy();
            // The installed enabled flag wins over whatever value the current resource carries.
            upgraded.addProperty("enabled", wasEnabled);
            Files.writeString(target, GSON.toJson(upgraded) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
        }
    }

    static void disableIfBundledDefault(String resource, Path target) {
        if (target == null || !Files.isRegularFile(target)) return;
        try {
            JsonObject installed = readFile(target);
            JsonObject bundled = readResource(resource);
            // Files that are already disabled or user managed are left untouched.
            if (installed == null || !enabled(installed) || userManaged(installed)) return;

            boolean shouldDisable = false;
            if (bundled != null && sameIdentity(installed, bundled)) {
                JsonObject installedComparable = withoutEnabled(installed);
                JsonObject bundledComparable = withoutEnabled(bundled);
                shouldDisable = GSON.toJson(installedComparable).equals(GSON.toJson(bundledComparable));
            }
            // Falls back to the id list when the file was edited or the bundled resource is
            // missing or not a JSON object.
            if (!shouldDisable) shouldDisable = AUTO_INSTALLED_IDS.contains(string(installed, "id"));
            if (!shouldDisable) return;

            installed.addProperty("enabled", false);
            Files.writeString(target, GSON.toJson(installed) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
        }
    }

    private static boolean userManaged(JsonObject object) {
        return bool(object, "userManaged", false) || bool(object, "playerManaged", false);
    }

    /**
     * A missing key, or a value Gson cannot read as a boolean, yields the fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            return object == null || !object.has(key) ? fallback : object.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static JsonObject readFile(Path file) throws IOException {
        JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }

    /**
     * Returns null when the resource is not on the classpath; malformed JSON throws, and the
     * caller's catch ends that call.
     */
    private static JsonObject readResource(String resource) throws IOException {
        try (InputStream input = DefaultHudDefinitionMigrator.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) return null;
            JsonElement element = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
        }
    }

    /**
     * An absent or unreadable enabled value counts as false, so disableIfBundledDefault leaves
     * such files alone.
     */
    private static boolean enabled(JsonObject object) {
        try {
            return object != null && object.has("enabled") && object.get("enabled").getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A missing id or mode reads as an empty string, so two objects that both lack them count as
     * the same identity.
     */
    private static boolean sameIdentity(JsonObject left, JsonObject right) {
        return string(left, "id").equals(string(right, "id"))
                && string(left, "mode").equals(string(right, "mode"));
    }

    /**
     * Works on a deep copy so the caller's object keeps its enabled property.
     */
    private static JsonObject withoutEnabled(JsonObject source) {
        JsonObject copy = source.deepCopy();
        copy.remove("enabled");
        return copy;
    }

    /**
     * Returns an empty string for a missing key or for a value Gson cannot turn into a string,
     * such as an object.
     */
    private static String string(JsonObject object, String key) {
        try {
            return object == null || !object.has(key) ? "" : object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
