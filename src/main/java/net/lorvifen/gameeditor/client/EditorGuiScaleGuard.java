package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Opens editor screens at a GUI scale that gives them at least their EditorScale minimum size
 * (the larger one for the NPC basic editor), lowering the window's scale no further than needed
 * and never below 1. The player's own scale comes back when a screen is opened unscaled or when
 * no screen is open any more.
 */
final class EditorGuiScaleGuard {
    /**
     * The player's GUI scale while an editor runs at a lowered one, 0 while the player's scale is
     * in force.
     */
    private static int playerScale;

    static {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (playerScale > 0 && minecraft != null && minecraft.gui.screen() == null) {
                minecraft.getWindow().setGuiScale(playerScale);
                playerScale = 0;
            }
        });
    }

    private EditorGuiScaleGuard() {
    }

    static void openEditorScreen(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        int own = playerScale > 0 ? playerScale : window.getGuiScale();
        boolean npcBasic = screen instanceof NpcBasicEditorScreen;
        int minWidth = npcBasic ? EditorScale.NPC_BASIC_MIN_WIDTH : EditorScale.DEFAULT_MIN_WIDTH;
        int minHeight = npcBasic ? EditorScale.NPC_BASIC_MIN_HEIGHT : EditorScale.DEFAULT_MIN_HEIGHT;
        // Steps down from the player's scale until the scaled window holds the minimum. A window
        // of 1920x1080 at scale 3 gives 640x360, so scale 2 (960x540) is used for a 960x540
        // editor. When even scale 1 is too small, the editor scales its own drawing further.
        int scale = own;
        while (scale > 1 && (scaled(window.getWidth(), scale) < minWidth || scaled(window.getHeight(), scale) < minHeight)) scale--;
        playerScale = scale == own ? 0 : own;
        window.setGuiScale(scale);
        minecraft.gui.setScreen(screen);
    }

    static void openUnscaledScreen(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        if (playerScale > 0) {
            minecraft.getWindow().setGuiScale(playerScale);
            playerScale = 0;
        }
        minecraft.gui.setScreen(screen);
    }

    /** The GUI size of a pixel length at a scale, rounded up as the window does. */
    private static int scaled(int pixels, int scale) {
        return (pixels + scale - 1) / scale;
    }
}
