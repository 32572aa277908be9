/*
 * Installs the editor's bundled default content from the classpath into a game folder. install
 * first copies an older editor root across and runs the GUI sprite and tooltip migrators. It then
 * copies each group of resources, named by a root prefix plus a file name, into the folder
 * LorvifenEditorPaths gives for that group. Dialogue sets, GUI layouts, shops, teleporters,
 * currency definitions, currency HUD layouts and remnant_msg messages are rewritten on every run,
 * while scenes, settings, policies, quests, stats, items, tooltip templates and popups are added
 * only when absent. HUD definitions go through DefaultHudDefinitionMigrator around their copy, and
 * the sample quest pack is handed to DefaultQuestPackMigrator last. Every copy swallows I/O
 * failures, so one failing file does not stop the rest.
 */
package net.lorvifen.gameeditor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

final class DefaultContentInstaller {
    /**
     * Each root is a classpath prefix ending in a slash, so appending a name from the matching
     * array gives the full resource name; for example DEFAULT_GUI_ROOT + "default_shop_gui.json"
     * is the shop GUI resource.
     */
    private static final String DEFAULT_DIALOGUE_ROOT = "lorvifen_rpg_maker_defaults/dialogue_sets/default_set/";
    private static final String DEFAULT_GUI_ROOT = "lorvifen_rpg_maker_defaults/gui/";
    private static final String DEFAULT_SHOP_ROOT = "lorvifen_rpg_maker_defaults/npc_shops/";
    private static final String DEFAULT_TELEPORTER_ROOT = "lorvifen_rpg_maker_defaults/teleporters/";
    private static final String DEFAULT_CURRENCY_ROOT = "lorvifen_rpg_maker_defaults/currency/definitions/";
    private static final String DEFAULT_HUD_LAYOUT_ROOT = "lorvifen_rpg_maker_defaults/currency/hud_layouts/";
    private static final String DEFAULT_HUD_DEFINITION_ROOT = "lorvifen_rpg_maker_defaults/hud/definitions/vanilla/";
    private static final String DEFAULT_CUSTOM_HUD_DEFINITION_ROOT = "lorvifen_rpg_maker_defaults/hud/definitions/custom/";
    /**
     * Holds the older bundled HUD definitions under vanilla/ and custom/ subfolders; install
     * compares installed HUD files against these to decide whether they can be upgraded to the
     * current bundled version.
     */
    private static final String LEGACY_HUD_DEFINITION_ROOT =
        "lorvifen_rpg_maker_defaults/migrations/hud_pre_drm_skin/";
    private static final String DEFAULT_SETTINGS_ROOT = "lorvifen_rpg_maker_defaults/settings/";
    private static final String DEFAULT_REMNANT_MSG_ROOT = "lorvifen_rpg_maker_defaults/remnant_msg/messages/";
    private static final String DEFAULT_REMNANT_POLICY_ROOT = "lorvifen_rpg_maker_defaults/remnant_msg/policies/";
    private static final String DEFAULT_QUEST_ROOT = "lorvifen_rpg_maker_defaults/quests/default_sample_quest_pack/";
    private static final String DEFAULT_STAT_SET_ROOT = "lorvifen_rpg_maker_defaults/stats/sets/";
    private static final String DEFAULT_STAT_ROOT = "lorvifen_rpg_maker_defaults/stats/";
    private static final String DEFAULT_ITEM_ROOT = "lorvifen_rpg_maker_defaults/items/definitions/";
    private static final String DEFAULT_ITEM_SETTINGS_ROOT = "lorvifen_rpg_maker_defaults/items/";
    private static final String DEFAULT_POPUP_DEFINITION_ROOT = "lorvifen_rpg_maker_defaults/popups/definitions/";
    private static final String DEFAULT_POPUP_POLICY_ROOT = "lorvifen_rpg_maker_defaults/popups/policies/";
    private static final String[] DEFAULT_DIALOGUE_FILES = {"1.json", "2.json", "3.json", "4.json", "5.json"};
    /**
     * Also read by isBundledGuiFile, so adding a name here both rewrites that file on every
     * install and makes it count as bundled.
     */
    private static final String[] DEFAULT_GUI_FILES = {
        "default_dialogue_gui.json", "default_shop_gui.json", "default_remnant_msg_gui.json",
        "default_faction_gui.json", "default_teleporter_gui.json", "default_quest_journal_gui.json",
        "default_stat_gui.json", "default_popup_gui.json", "default_scene_gui.json",
        "default_tooltip_gui.json"
    };
    private static final String[] DEFAULT_SHOP_FILES = {"default_sample_shop_npc.json"};
    private static final String[] DEFAULT_TELEPORTER_FILES = {"default_teleporter_set.json"};
    /**
     * Empty, so install's currency definition and currency HUD layout loops copy nothing, although
     * their folders are still looked up.
     */
    private static final String[] DEFAULT_CURRENCY_FILES = {};
    private static final String[] DEFAULT_HUD_LAYOUT_FILES = {};
    private static final String[] DEFAULT_HUD_DEFINITION_FILES = {
        "health_bar.json", "armor_bar.json", "food_bar.json", "air_bar.json", "experience_bar.json"
    };
    private static final String[] DEFAULT_CUSTOM_HUD_DEFINITION_FILES = {"currency_wallet.json"};
    private static final String[] DEFAULT_SETTINGS_FILES = {"reload_policy.json"};
    private static final String[] DEFAULT_REMNANT_MSG_FILES = {"sample_message.json"};
    private static final String[] DEFAULT_REMNANT_POLICY_FILES = {"default_policy.json"};
    /**
     * Entries may include subfolders: "quests/gather_apples.json" is read from DEFAULT_QUEST_ROOT
     * plus that path and written to the same relative path in the sample pack, and copyResource
     * creates the quests folder.
     */
    private static final String[] DEFAULT_QUEST_FILES = {"pack.json", "quests/gather_apples.json"};
    private static final String[] DEFAULT_STAT_SET_FILES = {"default_stats.json"};
    private static final String[] DEFAULT_STAT_FILES = {"active_set.json"};
    private static final String[] DEFAULT_ITEM_FILES = {"training_sword.json"};
    private static final String[] DEFAULT_ITEM_SETTINGS_FILES = {"editor_settings.json"};
    private static final String[] DEFAULT_POPUP_DEFINITION_FILES = {"area_title.json"};
    private static final String[] DEFAULT_POPUP_POLICY_FILES = {"default_policy.json"};
    private static final String DEFAULT_ITEM_SET_ROOT = "lorvifen_rpg_maker_defaults/items/sets/";
    private static final String DEFAULT_TOOLTIP_TEMPLATE_ROOT =
        "lorvifen_rpg_maker_defaults/items/tooltip_templates/";
    private static final String[] DEFAULT_ITEM_SET_FILES = {"training_set.json"};
    private static final String[] DEFAULT_TOOLTIP_TEMPLATE_FILES = {"classic_rpg.json"};

    private DefaultContentInstaller() {
    }

    /**
     * Matches case-insensitively against DEFAULT_GUI_FILES, so "Default_Shop_GUI.json" counts as
     * bundled; a null name matches nothing and returns false.
     */
    static boolean isBundledGuiFile(String fileName) {
        for (String bundled : DEFAULT_GUI_FILES) if (bundled.equalsIgnoreCase(fileName)) return true;
        return false;
    }

    /**
     * Uses the working directory as the game root.
     */
    static void install() {
        install(Path.of("."));
    }

    static void install(Path gameRoot) {
        // A null root falls back to the working directory; making it absolute and normalized gives
        // every target below one consistent base path.
        Path gameDir = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        // Must run before any copy: migrateLegacyEditorRoot returns early once the editor root
        // exists, and the quest and popup copies below create folders under that root.
        migrateLegacyEditorRoot(gameDir);
        // Both migrators work on the already installed files before the bundled GUI layouts below
        // are rewritten.
        DefaultGuiSpriteProfileMigrator.migrate(gameDir);
        DefaultTooltipGuiMigrator.migrate(gameDir);

        Path defaultSet = LorvifenEditorPaths.dialogueSets(gameDir).resolve("default_set").normalize();
        for (String file : DEFAULT_DIALOGUE_FILES) {
            // copyBundledDefault replaces these dialogue files on every run, so edits to them
            // inside default_set do not persist across installs.
            copyBundledDefault(DEFAULT_DIALOGUE_ROOT + file, defaultSet.resolve(file));
        }
        Path guiFolder = LorvifenEditorPaths.gui(gameDir);
        for (String file : new String[] {"sample_intro.json", "sample_world_offset.json"}) {
            // Scene samples go to a scene folder beside the GUI folder: if the GUI folder is
            // X/gui, sample_intro.json lands at X/scene/sample_intro.json, and only when that file
            // is absent.
            copyIfMissing("lorvifen_rpg_maker_defaults/scene/" + file, guiFolder.getParent().resolve("scene").resolve(file));
        }
        for (String file : DEFAULT_GUI_FILES) {
            Path target = guiFolder.resolve(file);
            copyBundledDefault(DEFAULT_GUI_ROOT + file, target);
        }
        Path npcShops = LorvifenEditorPaths.npcShops(gameDir);
        for (String file : DEFAULT_SHOP_FILES) {
            Path target = npcShops.resolve(file);
            copyBundledDefault(DEFAULT_SHOP_ROOT + file, target);
        }

        Path teleporters = LorvifenEditorPaths.teleporters(gameDir);
        for (String file : DEFAULT_TELEPORTER_FILES) {
            copyBundledDefault(DEFAULT_TELEPORTER_ROOT + file, teleporters.resolve(file));
        }

        Path currencies = LorvifenEditorPaths.currencyDefinitions(gameDir);
        for (String file : DEFAULT_CURRENCY_FILES) {
            copyBundledDefault(DEFAULT_CURRENCY_ROOT + file, currencies.resolve(file));
        }
        Path hudLayoutFolder = LorvifenEditorPaths.currencyHudLayouts(gameDir);
        for (String file : DEFAULT_HUD_LAYOUT_FILES) {
            copyBundledDefault(DEFAULT_HUD_LAYOUT_ROOT + file, hudLayoutFolder.resolve(file));
        }
        Path hudDefinitionFolder = LorvifenEditorPaths.hudVanillaDefinitions(gameDir);
        // Each HUD file takes three steps in this order: upgrade a file that still equals the
        // legacy bundled version, install the current version if no file exists, then disable it
        // if it matches the bundled content or carries an auto-installed id. Upgrading first means
        // the disable step sees the upgraded content.
        for (String file : DEFAULT_HUD_DEFINITION_FILES) {
            Path target = hudDefinitionFolder.resolve(file);
            String resource = DEFAULT_HUD_DEFINITION_ROOT + file;
            DefaultHudDefinitionMigrator.upgradeIfBundledDefault(
                LEGACY_HUD_DEFINITION_ROOT + "vanilla/" + file, resource, target);
            copyIfMissing(resource, target);
            DefaultHudDefinitionMigrator.disableIfBundledDefault(resource, target);
        }
        Path customHudDefinitionFolder = LorvifenEditorPaths.hudCustomDefinitions(gameDir);
        // The same three steps for custom HUD definitions, with the legacy copy read from the
        // custom/ subfolder.
        for (String file : DEFAULT_CUSTOM_HUD_DEFINITION_FILES) {
            Path target = customHudDefinitionFolder.resolve(file);
            String resource = DEFAULT_CUSTOM_HUD_DEFINITION_ROOT + file;
            DefaultHudDefinitionMigrator.upgradeIfBundledDefault(
                LEGACY_HUD_DEFINITION_ROOT + "custom/" + file, resource, target);
            copyIfMissing(resource, target);
            DefaultHudDefinitionMigrator.disableIfBundledDefault(resource, target);
        }
        Path settingsFolder = LorvifenEditorPaths.settings(gameDir);
        // Settings are seeded once and never overwritten, so local changes to the reload policy
        // survive reinstalls.
        for (String file : DEFAULT_SETTINGS_FILES) {
            copyIfMissing(DEFAULT_SETTINGS_ROOT + file, settingsFolder.resolve(file));
        }
        // Messages are rewritten on every run, while the policies below are only seeded when
        // absent.
        Path remnantMessages = LorvifenEditorPaths.remnantMsgMessages(gameDir);
        for (String file : DEFAULT_REMNANT_MSG_FILES) {
            copyBundledDefault(DEFAULT_REMNANT_MSG_ROOT + file, remnantMessages.resolve(file));
        }
        Path remnantPolicies = LorvifenEditorPaths.remnantMsgPolicies(gameDir);
        for (String file : DEFAULT_REMNANT_POLICY_FILES) {
            copyIfMissing(DEFAULT_REMNANT_POLICY_ROOT + file, remnantPolicies.resolve(file));
        }

        // The quest pack path, like the popup paths below, is built directly under editorRoot and
        // normalized.
        Path sampleQuestPack = LorvifenEditorPaths.editorRoot(gameDir).resolve("quests")
            .resolve("default_sample_quest_pack").normalize();
        for (String file : DEFAULT_QUEST_FILES) copyIfMissing(DEFAULT_QUEST_ROOT + file, sampleQuestPack.resolve(file));
        Path statSets = LorvifenEditorPaths.statSets(gameDir);
        for (String file : DEFAULT_STAT_SET_FILES) copyIfMissing(DEFAULT_STAT_SET_ROOT + file, statSets.resolve(file));
        Path stats = LorvifenEditorPaths.stats(gameDir);
        for (String file : DEFAULT_STAT_FILES) copyIfMissing(DEFAULT_STAT_ROOT + file, stats.resolve(file));
        Path items = LorvifenEditorPaths.itemDefinitions(gameDir);
        for (String file : DEFAULT_ITEM_FILES) copyIfMissing(DEFAULT_ITEM_ROOT + file, items.resolve(file));
        Path itemSets = LorvifenEditorPaths.itemSets(gameDir);
        for (String file : DEFAULT_ITEM_SET_FILES) copyIfMissing(DEFAULT_ITEM_SET_ROOT + file, itemSets.resolve(file));
        Path tooltipTemplates = LorvifenEditorPaths.itemTooltipTemplates(gameDir);
        for (String file : DEFAULT_TOOLTIP_TEMPLATE_FILES)
            copyIfMissing(DEFAULT_TOOLTIP_TEMPLATE_ROOT + file, tooltipTemplates.resolve(file));
        Path itemSettings = LorvifenEditorPaths.items(gameDir);
        for (String file : DEFAULT_ITEM_SETTINGS_FILES) copyIfMissing(DEFAULT_ITEM_SETTINGS_ROOT + file, itemSettings.resolve(file));
        Path popupDefinitions = LorvifenEditorPaths.editorRoot(gameDir).resolve("popups").resolve("definitions").normalize();
        for (String file : DEFAULT_POPUP_DEFINITION_FILES)
            copyIfMissing(DEFAULT_POPUP_DEFINITION_ROOT + file, popupDefinitions.resolve(file));
        Path popupPolicies = LorvifenEditorPaths.editorRoot(gameDir).resolve("popups").resolve("policies").normalize();
        for (String file : DEFAULT_POPUP_POLICY_FILES)
            copyIfMissing(DEFAULT_POPUP_POLICY_ROOT + file, popupPolicies.resolve(file));
        // Runs last, after copyIfMissing has put both sample quest files in place, and receives
        // each bundled resource path alongside its installed path.
        DefaultQuestPackMigrator.disableUnmodifiedBundledSample(
            DEFAULT_QUEST_ROOT + "pack.json", DEFAULT_QUEST_ROOT + "quests/gather_apples.json",
            sampleQuestPack.resolve("pack.json"), sampleQuestPack.resolve("quests/gather_apples.json"));
    }

    /**
     * Any existing target is kept whatever its content, so user edits survive; only a missing
     * target is filled from the resource.
     */
    private static void copyIfMissing(String resource, Path target) {
        if (Files.exists(target)) return;
        copyResource(resource, target);
    }

    // Always overwrites the installed copy with the bundled resource.
    private static void copyBundledDefault(String resource, Path target) {
        copyResource(resource, target);
    }

    /**
     * Creates the parent folders before opening the resource, so a resource missing from the
     * classpath still leaves its folder behind and returns without writing. REPLACE_EXISTING lets
     * the copy overwrite, and I/O errors are swallowed so the install continues with the next
     * file.
     */
    private static void copyResource(String resource, Path target) {
        try {
            Files.createDirectories(target.getParent());
            try (InputStream input = DefaultContentInstaller.class.getClassLoader()
                .getResourceAsStream(resource)) {
                if (input == null) return;
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies the legacy editor tree into the new editor root without moving or deleting it, and
     * only when the legacy folder exists and the new root does not.
     */
    private static void migrateLegacyEditorRoot(Path gameRoot) {
        Path legacy = LorvifenEditorPaths.legacyEditorRoot(gameRoot);
        Path target = LorvifenEditorPaths.editorRoot(gameRoot);
        if (!Files.isDirectory(legacy) || Files.exists(target)) return;
        try (Stream<Path> stream = Files.walk(legacy)) {
            // Sorting by path depth handles shallower entries first, so each folder is created
            // before the files inside it; try-with-resources closes the walk stream.
            for (Path source : stream.sorted(Comparator.comparingInt(Path::getNameCount)).toList()) {
                Path relative = legacy.relativize(source);
                Path destination = target.resolve(relative).normalize();
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                    continue;
                }
                // Skips anything that is not a regular file and never overwrites an existing
                // destination; COPY_ATTRIBUTES carries file attributes such as timestamps across.
                if (!Files.isRegularFile(source) || Files.exists(destination)) continue;
                Files.createDirectories(destination.getParent());
                Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException ignored) {
        }
    }
}
