/*
 * Paints a static preview of the vanilla HUD for the editor, using fixed sample values: a hotbar
 * with its first slot selected, a crosshair, partly filled boss and experience bars, the level
 * text 12, ten full hearts, six of ten armor icons, seven of ten food icons and a full air row.
 * draw reads each element's hide flag from the given overrides and calls the matching helper only
 * when the flag is off. Positions come from the screen size alone. The 182-pixel bar column is
 * centred on screenWidth / 2, hearts and armor run rightward from its left edge, and food and air
 * run leftward from its right edge.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** In-editor preview of the vanilla HUD, drawn directly with sample sprites and text. */
final class VanillaHudEditorRenderer {
    /**
     * Icons are 9 pixels square but are placed 8 pixels apart, so neighbours overlap by one pixel.
     */
    private static final int ICON_SIZE = 9;
    private static final int HOTBAR_WIDTH = 182;
    private static final Identifier HOTBAR = sprite("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = sprite("hud/hotbar_selection");
    private static final Identifier CROSSHAIR = sprite("hud/crosshair");
    private static final Identifier BOSS_BACKGROUND = sprite("boss_bar/pink_background");
    private static final Identifier BOSS_PROGRESS = sprite("boss_bar/pink_progress");
    private static final Identifier EXPERIENCE_BACKGROUND = sprite("hud/experience_bar_background");
    private static final Identifier EXPERIENCE_PROGRESS = sprite("hud/experience_bar_progress");
    private static final Identifier HEART_CONTAINER = sprite("hud/heart/container");
    private static final Identifier HEART_FULL = sprite("hud/heart/full");
    private static final Identifier ARMOR_EMPTY = sprite("hud/armor_empty");
    private static final Identifier ARMOR_FULL = sprite("hud/armor_full");
    private static final Identifier FOOD_EMPTY = sprite("hud/food_empty");
    private static final Identifier FOOD_FULL = sprite("hud/food_full");
    private static final Identifier AIR = sprite("hud/air");

    private VanillaHudEditorRenderer() {
    }

    static void draw(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight,
            HudComposition.VanillaOverrides requestedOverrides, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is painted without a graphics target, a client instance with a player, or a
        // positive screen size.
        if (graphics == null || minecraft == null || minecraft.player == null || screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // A null overrides argument falls back to the defaults, and each flag is then checked on
        // its own.
        HudComposition.VanillaOverrides overrides = requestedOverrides == null
                ? HudComposition.VanillaOverrides.defaults()
                : requestedOverrides;

        if (!overrides.hideHotbar()) {
            drawHotbarSample(graphics, screenWidth, screenHeight);
        }

        if (!overrides.hideCrosshair()) {
            // The 15-pixel crosshair is offset by 7 so its centre pixel sits on the screen centre.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CROSSHAIR, screenWidth / 2 - 7, screenHeight / 2 - 7, 15, 15);
        }

        if (!overrides.hideBossBar()) {
            drawBossBarSample(graphics, screenWidth);
        }

        if (!overrides.hideExperienceBar()) {
            drawExperienceBarSample(graphics, screenWidth, screenHeight);
        }

        if (!overrides.hideExperienceLevel()) {
            drawExperienceLevelSample(graphics, minecraft.font, screenWidth, screenHeight);
        }

        if (!overrides.hideHealth()) {
            drawHeartSample(graphics, screenWidth, screenHeight);
        }

        if (!overrides.hideArmor()) {
            drawArmorSample(graphics, screenWidth, screenHeight);
        }

        if (!overrides.hideFood()) {
            drawFoodSample(graphics, screenWidth, screenHeight);
        }

        if (!overrides.hideAir()) {
            drawAirSample(graphics, screenWidth, screenHeight);
        }
    }

    private static void drawHotbarSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        // On a 320-pixel-wide screen this gives left = 160 - 91 = 69, so the hotbar spans pixels
        // 69 to 250 along the bottom 22 rows.
        int left = screenWidth / 2 - HOTBAR_WIDTH / 2;
        int top = screenHeight - 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, left, top, HOTBAR_WIDTH, 22);
        // The selection frame is one pixel larger on the left and top, and it is drawn over the
        // leftmost slot.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION, left - 1, top - 1, 24, 23);
    }

    private static void drawBossBarSample(GuiGraphicsExtractor graphics, int screenWidth) {
        int x = screenWidth / 2 - 91;
        int y = 12;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BOSS_BACKGROUND, x, y, 182, 5);
        // The progress sprite is drawn over the full background at 132 of 182 pixels, showing a
        // partly filled bar.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BOSS_PROGRESS, x, y, 132, 5);
    }

    private static void drawExperienceBarSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        int x = screenWidth / 2 - 91;
        int y = screenHeight - 29;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, EXPERIENCE_BACKGROUND, x, y, 182, 5);
        // The experience fill covers 118 of the 182 pixels and sits 29 pixels above the bottom,
        // just over the hotbar.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, EXPERIENCE_PROGRESS, x, y, 118, 5);
    }

    private static void drawExperienceLevelSample(
            GuiGraphicsExtractor graphics,
            Font font,
            int screenWidth,
            int screenHeight
    ) {
        if (font == null) {
            return;
        }
        String text = "12";
        // The text is centred by its measured font width; a 12-pixel-wide string on a 320 screen
        // starts at x = 154.
        int x = (screenWidth - font.width(text)) / 2;
        int y = screenHeight - 36;
        // The four black copies, each offset by one pixel, form an outline, and the coloured copy
        // drawn last sits on top of them.
        graphics.text(font, text, x + 1, y, DrmTextColor.legacy(0xFF000000), false);
        graphics.text(font, text, x - 1, y, DrmTextColor.legacy(0xFF000000), false);
        graphics.text(font, text, x, y + 1, DrmTextColor.legacy(0xFF000000), false);
        graphics.text(font, text, x, y - 1, DrmTextColor.legacy(0xFF000000), false);
        graphics.text(font, text, x, y, DrmTextColor.legacy(0xFF80FF20), false);
    }

    private static void drawHeartSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        int x = screenWidth / 2 - 91;
        int y = screenHeight - 39;
        for (int i = 0; i < 10; i++) {
            int iconX = x + i * 8;
            // Each heart paints the empty container first and the full heart over it, so all ten
            // show as full.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER, iconX, y, ICON_SIZE, ICON_SIZE);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL, iconX, y, ICON_SIZE, ICON_SIZE);
        }
    }

    private static void drawArmorSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        int x = screenWidth / 2 - 91;
        int y = screenHeight - 49;
        for (int i = 0; i < 10; i++) {
            // Indices 0 to 5 use the full sprite and 6 to 9 the empty one, giving six of ten armor
            // icons, one row above the hearts.
            Identifier sprite = i < 6 ? ARMOR_FULL : ARMOR_EMPTY;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x + i * 8, y, ICON_SIZE, ICON_SIZE);
        }
    }

    private static void drawFoodSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        int x = screenWidth / 2 + 91;
        int y = screenHeight - 39;
        for (int i = 0; i < 10; i++) {
            // Icons are counted from the right edge of the bar column: i = 0 ends at x, and each
            // further icon moves 8 pixels left.
            int iconX = x - i * 8 - ICON_SIZE;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_EMPTY, iconX, y, ICON_SIZE, ICON_SIZE);
            // Only the seven rightmost icons get the full sprite over their empty background.
            if (i < 7) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_FULL, iconX, y, ICON_SIZE, ICON_SIZE);
            }
        }
    }

    private static void drawAirSample(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        int x = screenWidth / 2 + 91;
        int y = screenHeight - 49;
        for (int i = 0; i < 10; i++) {
            // The air row uses the same right-to-left spacing as food, one row higher, with every
            // icon shown.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AIR, x - i * 8 - ICON_SIZE, y, ICON_SIZE, ICON_SIZE);
        }
    }

    private static Identifier sprite(String path) {
        // Every sample sprite is looked up in the minecraft namespace under the given path.
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
