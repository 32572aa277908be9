/*
 * Computes the folders the editor uses, all under config/lorvifen_rpg_maker inside a game root.
 * Every subfolder method builds on editorRoot(Path), editorRoot() or another subfolder method, so
 * changing the root layout moves all of them together. The no-argument variants use the root
 * stored by setServerGameRoot and fall back to the working directory while none is set. Results
 * are absolute, normalized paths, and nothing is created on disk. display builds a text label only
 * and resolves nothing.
 */
package net.lorvifen.gameeditor;

import java.nio.file.Path;

/** Resolves the editor root folder and its subfolders. */
public final class LorvifenEditorPaths {
    public static final String DATA_FOLDER = "lorvifen_rpg_maker";
    public static final String CONFIG_FOLDER = "config";
    public static final String DISPLAY_ROOT = CONFIG_FOLDER + "/" + DATA_FOLDER;
    /**
     * Volatile, so a root set on one thread is seen by editorRoot() on others. Null means no root
     * has been set.
     */
    private static volatile Path serverGameRoot;

    private LorvifenEditorPaths() {
    }

    /**
     * A null root falls back to the working directory. For example, "/srv/game" gives
     * "/srv/game/config/lorvifen_rpg_maker".
     */
    public static Path editorRoot(Path gameRoot) {
        Path root = gameRoot == null ? Path.of(".") : gameRoot;
        // toAbsolutePath before normalize lets a relative root with ".." parts collapse. For
        // example, "game/../srv" under working directory /home gives
        // /home/srv/config/lorvifen_rpg_maker.
        return root.toAbsolutePath().normalize().resolve(CONFIG_FOLDER).resolve(DATA_FOLDER).normalize();
    }

    /**
     * The older layout places the data folder directly under the game root. For example,
     * "/srv/game" gives "/srv/game/lorvifen_rpg_maker".
     */
    public static Path legacyEditorRoot(Path gameRoot) {
        Path root = gameRoot == null ? Path.of(".") : gameRoot;
        return root.toAbsolutePath().normalize().resolve(DATA_FOLDER).normalize();
    }

    public static Path editorRoot() {
        // The field is read once into a local so the null check and the use see the same value.
        Path root = serverGameRoot;
        return editorRoot(root == null ? Path.of(".") : root);
    }

    public static void setServerGameRoot(Path gameRoot) {
        // The root is stored already absolute and normalized, and passing null clears it so
        // editorRoot() goes back to the working directory.
        serverGameRoot = gameRoot == null ? null : gameRoot.toAbsolutePath().normalize();
    }

    public static Path dialogueSets(Path gameRoot) {
        // Each subfolder method normalizes its result, and the child names are fixed constants, so
        // results always stay inside the editor root.
        return editorRoot(gameRoot).resolve("dialogue_sets").normalize();
    }

    public static Path gui(Path gameRoot) {
        return editorRoot(gameRoot).resolve("gui").normalize();
    }

    public static Path npcShops(Path gameRoot) {
        return editorRoot(gameRoot).resolve("npc_shops").normalize();
    }

    public static Path mobs(Path gameRoot) {
        return editorRoot(gameRoot).resolve("mobs").normalize();
    }

    /**
     * Uses the server root from setServerGameRoot, unlike mobs(Path), which takes the root
     * explicitly.
     */
    public static Path mobs() {
        return editorRoot().resolve("mobs").normalize();
    }

    /**
     * This older folder name is still resolved under the current editor root, not under
     * legacyEditorRoot.
     */
    public static Path legacyMobModels(Path gameRoot) {
        return editorRoot(gameRoot).resolve("mob_models").normalize();
    }

    public static Path legacyMobModels() {
        return editorRoot().resolve("mob_models").normalize();
    }

    public static Path assets(Path gameRoot) {
        return editorRoot(gameRoot).resolve("assets").normalize();
    }

    public static Path assets() {
        return editorRoot().resolve("assets").normalize();
    }

    public static Path textures(Path gameRoot) {
        // Nested under assets. For example, "/srv/game" gives
        // "/srv/game/config/lorvifen_rpg_maker/assets/textures".
        return assets(gameRoot).resolve("textures").normalize();
    }

    public static Path textures() {
        return assets().resolve("textures").normalize();
    }

    public static Path teleporters(Path gameRoot) {
        return editorRoot(gameRoot).resolve("teleporters").normalize();
    }

    public static Path stats(Path gameRoot) {
        return editorRoot(gameRoot).resolve("stats").normalize();
    }

    public static Path statSets(Path gameRoot) {
        // Stat sets live in stats/sets, the same pattern that itemSets uses under items.
        return stats(gameRoot).resolve("sets").normalize();
    }

    public static Path items(Path gameRoot) {
        return editorRoot(gameRoot).resolve("items").normalize();
    }

    public static Path itemDefinitions(Path gameRoot) {
        return items(gameRoot).resolve("definitions").normalize();
    }

    public static Path itemSets(Path gameRoot) {
        return items(gameRoot).resolve("sets").normalize();
    }

    public static Path itemTooltipTemplates(Path gameRoot) {
        return items(gameRoot).resolve("tooltip_templates").normalize();
    }

    public static Path currency(Path gameRoot) {
        return editorRoot(gameRoot).resolve("currency").normalize();
    }

    public static Path currencyDefinitions(Path gameRoot) {
        return currency(gameRoot).resolve("definitions").normalize();
    }

    public static Path currencyHudLayouts(Path gameRoot) {
        return currency(gameRoot).resolve("hud_layouts").normalize();
    }

    /**
     * This is currency/hud, separate from the top-level hud folder returned by hud(Path).
     */
    public static Path legacyCurrencyHud(Path gameRoot) {
        return currency(gameRoot).resolve("hud").normalize();
    }

    public static Path hud(Path gameRoot) {
        return editorRoot(gameRoot).resolve("hud").normalize();
    }

    public static Path hudDefinitions(Path gameRoot) {
        return hud(gameRoot).resolve("definitions").normalize();
    }

    /**
     * Vanilla and custom HUD definitions sit side by side under hud/definitions.
     */
    public static Path hudVanillaDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("vanilla").normalize();
    }

    public static Path hudCustomDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("custom").normalize();
    }

    /** Deprecated alias for {@link #currencyHudLayouts(Path)}. */
    @Deprecated
    public static Path currencyHud(Path gameRoot) {
        // Resolves to currency/hud_layouts, not to the currency/hud folder returned by
        // legacyCurrencyHud.
        return currencyHudLayouts(gameRoot);
    }

    public static Path settings(Path gameRoot) {
        return editorRoot(gameRoot).resolve("settings").normalize();
    }

    public static Path settings() {
        return editorRoot().resolve("settings").normalize();
    }

    public static Path remnantMsg(Path gameRoot) {
        return editorRoot(gameRoot).resolve("remnant_msg").normalize();
    }

    public static Path remnantMsgMessages(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("messages").normalize();
    }

    public static Path remnantMsgPolicies(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("policies").normalize();
    }

    /** Deprecated alias for the shared {@link #gui(Path)} folder. */
    @Deprecated
    public static Path remnantMsgGui(Path gameRoot) {
        // remnant_msg has no gui subfolder of its own, so this returns the editor-wide gui folder.
        return gui(gameRoot);
    }

    /** Builds a display label relative to the editor root. */
    public static String display(String childPath) {
        // Backslashes become forward slashes. For example, " mobs\boss.json " gives
        // "config/lorvifen_rpg_maker/mobs/boss.json". Null or blank input gives DISPLAY_ROOT alone.
        String clean = childPath == null ? "" : childPath.trim().replace('\\', '/');
        // The label is not normalized, so a child such as "../x" appears literally after
        // DISPLAY_ROOT.
        return clean.isBlank() ? DISPLAY_ROOT : DISPLAY_ROOT + "/" + clean;
    }
}
