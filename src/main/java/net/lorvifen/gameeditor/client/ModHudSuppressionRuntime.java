/*
 * Cancels NeoForge GUI layer rendering for the mana overlay named by IRONS_MANA_OVERLAY and for
 * six mapped vanilla layers. The decision comes from the HUD composition's mod overrides and from
 * VanillaHudOverrideRuntime. registerNeoForgeCallbacks attaches the listener once, after which
 * every layer's Pre event passes through onRenderGuiLayer. The override flags are requested from
 * HudCreativeModePolicy on each query.
 */
package net.lorvifen.gameeditor.client;

import java.nio.file.Path;
import java.util.Map;

import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.HudCreativeModePolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ModHudSuppressionRuntime {
    public static final String IRONS_MANA_OVERLAY = "irons_spellbooks:mana_overlay";
    /** NeoForge's vanilla HUD layers whose hiding VanillaHudOverrideRuntime decides. */
    private static final Map<String, VanillaHudOverrideRuntime.VanillaElement> VANILLA_LAYERS = Map.of(
            "minecraft:player_health", VanillaHudOverrideRuntime.VanillaElement.HEALTH, "minecraft:armor_level", VanillaHudOverrideRuntime.VanillaElement.ARMOR,
            "minecraft:food_level", VanillaHudOverrideRuntime.VanillaElement.FOOD, "minecraft:air_level", VanillaHudOverrideRuntime.VanillaElement.AIR,
            "minecraft:hotbar", VanillaHudOverrideRuntime.VanillaElement.HOTBAR, "minecraft:crosshair", VanillaHudOverrideRuntime.VanillaElement.CROSSHAIR);
    private static boolean neoForgeCallbacksRegistered;

    private ModHudSuppressionRuntime() {
    }

    public static synchronized void registerNeoForgeCallbacks() {
        // The synchronized flag check ensures repeated calls add only one listener to the event
        // bus.
        if (neoForgeCallbacksRegistered) {
            return;
        }
        neoForgeCallbacksRegistered = true;
        NeoForge.EVENT_BUS.addListener(ModHudSuppressionRuntime::onRenderGuiLayer);
    }

    private static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Layer names missing from the map look up null, which is passed to shouldHide as it is.
        // String.valueOf turns a null name into "null", which matches no key.
        if (shouldHideIronsOverlay(event.getName()) || VanillaHudOverrideRuntime.shouldHide(VANILLA_LAYERS.get(String.valueOf(event.getName())))) {
            event.setCanceled(true);
        }
    }

    public static boolean shouldHideIronsOverlay(Identifier overlayId) {
        return overlayId != null
                && IRONS_MANA_OVERLAY.equals(overlayId.toString())
                && currentOverrides().hideIronsSpellbooksMana();
    }

    public static boolean shouldHideCombatRollHud() {
        return currentOverrides().hideCombatRollHud();
    }

    private static HudComposition.ModOverrides currentOverrides() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance, the composition is resolved from the working directory.
        Path gameRoot = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
        return HudCreativeModePolicy.composition(gameRoot).modOverrides();
    }
}
