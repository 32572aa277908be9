/*
 * Decides, for each listed vanilla HUD element, whether vanilla rendering should skip it.
 * shouldHide checks rules in a fixed order: editor suppression first, then the debug overlay and
 * spectator mode, which keep everything visible, then the saved composition's hide flags, and
 * finally HUD maker replacements. The composition is kept in a static cache and reloaded from the
 * game directory at most once per second. invalidate clears that throttle so the next query reads
 * storage again.
 */
package net.lorvifen.gameeditor.client;

import java.nio.file.Path;

import net.lorvifen.gameeditor.hudmaker.HudMakerRuntime;
import net.lorvifen.gameeditor.hudmaker.VanillaHudSlot;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.HudCompositionStorage;
import net.minecraft.client.Minecraft;

/**
 * Evaluates whether a specific vanilla HUD element must be hidden.
 *
 * <p>Everything is hidden while the HUD editor suppresses the vanilla HUD behind it. Otherwise the
 * element is hidden when the saved composition turns it off or a HUD maker replacement exists.
 */
public final class VanillaHudOverrideRuntime {
    /**
     * Only HEALTH, ARMOR, FOOD, AIR, both experience elements, HOTBAR, CROSSHAIR and BOSS_BAR map
     * to composition flags. MOUNT_HEALTH, JUMP_BAR and ITEM_NAME are hidden only while the editor
     * suppresses the vanilla HUD.
     */
    public enum VanillaElement {
        HEALTH,
        ARMOR,
        FOOD,
        AIR,
        MOUNT_HEALTH,
        JUMP_BAR,
        EXPERIENCE_BAR,
        EXPERIENCE_LEVEL,
        HOTBAR,
        ITEM_NAME,
        CROSSHAIR,
        BOSS_BAR
    }

    private static HudComposition composition = HudComposition.defaults();
    /**
     * This is the earliest wall-clock time for the next reload; 0 means the next query reloads at
     * once.
     */
    private static long nextReloadMs;

    private VanillaHudOverrideRuntime() {
    }

    public static boolean shouldHide(VanillaElement element) {
        if (element == null) {
            // A null element is never hidden, even while the editor is open.
            return false;
        }
        // This check comes before the debug and spectator exceptions, so an open editor hides the
        // vanilla HUD even in those states.
        if (hudEditorSuppressesVanilla()) {
            return true;
        }
        // The vanilla HUD stays visible while the debug overlay is shown.
        if (CurrencyHudOverlay.isDebugOverlayVisible()) {
            return false;
        }
        // The vanilla HUD stays visible in spectator mode.
        if (CurrencyHudOverlay.isSpectatorMode()) {
            return false;
        }
        HudComposition.VanillaOverrides overrides = currentComposition().vanillaOverrides();
        return compositionHides(overrides, element) || hudMakerReplaces(element);
    }

    public static void invalidate() {
        nextReloadMs = 0L;
        // Resetting to defaults only matters until the next currentComposition call, which reloads
        // at once because the deadline is now in the past.
        composition = HudComposition.defaults();
    }

    private static HudComposition currentComposition() {
        long now = System.currentTimeMillis();
        if (now < nextReloadMs) {
            return composition;
        }
        // The deadline moves forward before loading. If the load throws, the previous composition
        // stays cached and the next attempt waits a second.
        nextReloadMs = now + 1000L;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance, the current working directory is used as the game root.
        Path gameRoot = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
        composition = HudCompositionStorage.loadOrDefaults(gameRoot);
        return composition;
    }

    private static boolean hudEditorSuppressesVanilla() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null
                && minecraft.gui.screen() instanceof GuiMakerScreen screen
                && screen.suppressesVanillaHudBehindEditor();
    }

    private static boolean compositionHides(HudComposition.VanillaOverrides overrides, VanillaElement element) {
        if (overrides == null) {
            return false;
        }
        // The switch has no default branch, so a new VanillaElement constant fails to compile
        // until it gets a case here.
        return switch (element) {
            case HEALTH -> overrides.hideHealth();
            case ARMOR -> overrides.hideArmor();
            case FOOD -> overrides.hideFood();
            case AIR -> overrides.hideAir();
            case EXPERIENCE_BAR -> overrides.hideExperienceBar();
            case EXPERIENCE_LEVEL -> overrides.hideExperienceLevel();
            case HOTBAR -> overrides.hideHotbar();
            case CROSSHAIR -> overrides.hideCrosshair();
            case BOSS_BAR -> overrides.hideBossBar();
            case MOUNT_HEALTH, JUMP_BAR, ITEM_NAME -> false;
        };
    }

    private static boolean hudMakerReplaces(VanillaElement element) {
        // Replacements only count while the custom HUD is rendered.
        if (!CurrencyHudOverlay.shouldRenderCustomHud()) {
            return false;
        }
        return switch (element) {
            case HEALTH -> HudMakerRuntime.hasReplacement(VanillaHudSlot.HEALTH);
            case ARMOR -> HudMakerRuntime.hasReplacement(VanillaHudSlot.ARMOR);
            case FOOD -> HudMakerRuntime.hasReplacement(VanillaHudSlot.FOOD);
            case AIR -> HudMakerRuntime.hasReplacement(VanillaHudSlot.AIR);
            // Both experience elements share one EXPERIENCE slot, so a single replacement hides
            // both the bar and the level number.
            case EXPERIENCE_BAR, EXPERIENCE_LEVEL -> HudMakerRuntime.hasReplacement(VanillaHudSlot.EXPERIENCE);
            // Any other element has no replacement slot and is not hidden by this check.
            default -> false;
        };
    }
}
