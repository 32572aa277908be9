package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Persists optional key-map activation flags in {@code keybinds.json} under the settings directory.
 *
 * <p>All flags default to disabled, except {@code battleworksLockOn}, which defaults to enabled.
 * Disabled mappings are neither active nor conflicting.
 */
public final class DrmKeybindSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "keybinds.json";
    /**
     * Written only by the static initializer and the synchronized load and save.
     */
    private static final Map<Feature, Boolean> ENABLED = new EnumMap<>(Feature.class);

    /**
     * The file last loaded or saved; load compares against it to skip rereading.
     */
    private static volatile Path loadedFile;

    private DrmKeybindSettings() {
    }

    /** Activation flags for the key-map entries. */
    public enum Feature {
        ADMIN("openAdmin", "key.lorvifen_rpg_maker.open_admin"),
        FACTIONS("openFactions", "key.lorvifen_rpg_maker.open_factions"),
        QUEST_JOURNAL("openQuestJournal", "key.lorvifen_rpg_maker.open_quests"),
        STATS("openStats", "key.lorvifen_rpg_maker.open_stats"),
        BATTLEWORKS_LOCK_ON("battleworksLockOn", "key.lorvifen_battleworks.lock_on");

        private final String jsonKey;
        private final String keyTranslationKey;

        Feature(String jsonKey, String keyTranslationKey) {
            this.jsonKey = jsonKey;
            this.keyTranslationKey = keyTranslationKey;
        }

        String jsonKey() {
            return jsonKey;
        }

        /** Translation key of the matching KeyMapping. */
        public String keyTranslationKey() {
            return keyTranslationKey;
        }
    }

    static {
        resetDefaults();
    }

    /** Returns whether the feature is enabled. A null feature is treated as disabled. */
    public static boolean enabled(Feature feature) {
        // Each call takes the class lock and rereads only when the game directory resolves to a
        // different file.
        ensureLoaded();
        return feature != null && ENABLED.getOrDefault(feature, false);
    }

    /** Returns whether the translation key belongs to a known feature and that feature is off. */
    public static boolean isDisabledKey(String translationKey) {
        Feature feature = featureForKey(translationKey);
        return feature != null && !enabled(feature);
    }

    /** Converts a KeyMapping translation key to its activation feature, when known. */
    public static Feature featureForKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return null;
        }
        for (Feature feature : Feature.values()) {
            if (feature.keyTranslationKey.equals(translationKey)) {
                return feature;
            }
        }
        return null;
    }

    /** Installs a context whose active state tracks {@code feature} for the lifetime of the mapping. */
    public static void configure(KeyMapping mapping, Feature feature) {
        if (mapping == null || feature == null) {
            return;
        }
        // The enabled flag is read on every isActive and conflicts call, so toggling a feature
        // takes effect without re-registering the mapping.
        mapping.setKeyConflictContext(new FeatureConflictContext(feature));
    }

    /** Loads the activation flags once per file; unreadable or invalid files fall back to the defaults. */
    public static synchronized void load(Path gameDirectory) {
        Path file = settingsFile(gameDirectory);
        // Changes made to the file on disk after it is loaded are not seen until a save or a
        // different directory.
        if (file.equals(loadedFile)) {
            return;
        }
        // Reset first so keys absent from the file get their defaults rather than values left from
        // an earlier file.
        resetDefaults();
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                if (root != null) {
                    for (Feature feature : Feature.values()) {
                        if (root.has(feature.jsonKey())) {
                            // A value that cannot be read as a boolean throws, and the whole file
                            // then falls back to the defaults.
                            ENABLED.put(feature, root.get(feature.jsonKey()).getAsBoolean());
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                resetDefaults();
            }
        }
        // Recorded even when the file is missing or invalid, so a bad file is not reread on every
        // call.
        loadedFile = file;
    }

    /**
     * Saves every supported activation flag, keeping the current lock-on flag.
     *
     * @param gameDirectory instance directory
     * @param admin enables the Admin Panel default key
     * @param factions enables the Factions default key
     * @param questJournal enables the Quest Journal default key
     * @param stats enables the Stats default key
     * @throws IOException if the settings directory or file cannot be written
     */
    public static synchronized void save(Path gameDirectory, boolean admin, boolean factions,
            boolean questJournal, boolean stats) throws IOException {
        save(gameDirectory, admin, factions, questJournal, stats,
                enabled(Feature.BATTLEWORKS_LOCK_ON));
    }

    /**
     * Saves every supported activation flag.
     *
     * @param gameDirectory instance directory
     * @param admin enables the Admin Panel default key
     * @param factions enables the Factions default key
     * @param questJournal enables the Quest Journal default key
     * @param stats enables the Stats default key
     * @param battleworksLockOn enables the BattleWorks lock-on default key
     * @throws IOException if the settings directory or file cannot be written
     */
    public static synchronized void save(Path gameDirectory, boolean admin, boolean factions,
            boolean questJournal, boolean stats, boolean battleworksLockOn) throws IOException {
        Path file = settingsFile(gameDirectory);
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        // Written but never read by load.
        root.addProperty("version", 1);
        root.addProperty(Feature.ADMIN.jsonKey(), admin);
        root.addProperty(Feature.FACTIONS.jsonKey(), factions);
        root.addProperty(Feature.QUEST_JOURNAL.jsonKey(), questJournal);
        root.addProperty(Feature.STATS.jsonKey(), stats);
        root.addProperty(Feature.BATTLEWORKS_LOCK_ON.jsonKey(), battleworksLockOn);
        // The JSON is written to a sibling .tmp file and then moved over the target, so the target
        // never holds a partly written file. A plain replace is used where the filesystem cannot
        // move atomically.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Memory is updated only after the file is written; an IOException leaves the current
        // flags unchanged.
        ENABLED.put(Feature.ADMIN, admin);
        ENABLED.put(Feature.FACTIONS, factions);
        ENABLED.put(Feature.QUEST_JOURNAL, questJournal);
        ENABLED.put(Feature.STATS, stats);
        ENABLED.put(Feature.BATTLEWORKS_LOCK_ON, battleworksLockOn);
        loadedFile = file;
    }

    /** Location of the activation settings file. */
    public static Path settingsFile(Path gameDirectory) {
        return LorvifenEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
    }

    private static synchronized void ensureLoaded() {
        load(gameDirectory());
    }

    private static void resetDefaults() {
        for (Feature feature : Feature.values()) {
            ENABLED.put(feature, feature == Feature.BATTLEWORKS_LOCK_ON);
        }
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance, paths resolve from the working directory.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private record FeatureConflictContext(Feature feature) implements IKeyConflictContext {
        @Override
        public boolean isActive() {
            return enabled(feature) && KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // A disabled mapping conflicts with nothing, so its key may be shared with other
            // mappings.
            if (!enabled(feature)) {
                return false;
            }
            return (other instanceof FeatureConflictContext otherContext && enabled(otherContext.feature()))
                    || other == KeyConflictContext.IN_GAME || other == KeyConflictContext.UNIVERSAL;
        }
    }
}
