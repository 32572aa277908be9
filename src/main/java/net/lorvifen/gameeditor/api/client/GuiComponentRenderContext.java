/*
 * Carries everything a GUI component needs to paint one layout element: the graphics target, its
 * JSON element, its bounds and the render style and sprite sheet. The canonical constructor
 * normalises these values, and each shorter constructor fills in defaults and delegates down to
 * it.
 */
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public record GuiComponentRenderContext(
        GuiGraphicsExtractor graphics,
        JsonObject element,
        int x,
        int y,
        int width,
        int height,
        UiRenderStyle renderStyle,
        String spriteSheet
) {
    public GuiComponentRenderContext {
        // Only the graphics target is required; every other argument has a fallback.
        if (graphics == null) {
            throw new IllegalArgumentException("GUI graphics is null");
        }
        // A deep copy, so later edits to the caller's JSON do not change this context; a null
        // element becomes an empty object.
        element = element == null ? new JsonObject() : element.deepCopy();
        // Width and height are raised to at least 1, so that later division or scaling by the size
        // has a non-zero value.
        width = Math.max(1, width);
        height = Math.max(1, height);
        // A null style falls back to DRAWING, and the sprite sheet goes through the profile's own
        // normaliser.
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        spriteSheet = UiRenderProfile.normalizeSpriteSheet(spriteSheet);
    }

    public GuiComponentRenderContext(
            GuiGraphicsExtractor graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            UiRenderStyle renderStyle
    ) {
        this(graphics, element, x, y, width, height, renderStyle, "lorvifen_rpg_maker:textures/gui/drm_ui_1.png");
    }

    public GuiComponentRenderContext(
            GuiGraphicsExtractor graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            UiRenderProfile renderProfile
    ) {
        // With a null profile, the style falls back to DRAWING and the sprite sheet falls back to
        // the same default sheet used by the style-only constructor.
        this(
                graphics,
                element,
                x,
                y,
                width,
                height,
                renderProfile == null ? UiRenderStyle.DRAWING : renderProfile.style(),
                renderProfile == null ? "lorvifen_rpg_maker:textures/gui/drm_ui_1.png" : renderProfile.spriteSheet()
        );
    }

    public GuiComponentRenderContext(
            GuiGraphicsExtractor graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height
    ) {
        this(graphics, element, x, y, width, height, UiRenderStyle.DRAWING);
    }

    /**
     * Builds a new profile from the stored style and sprite sheet on each call.
     */
    public UiRenderProfile renderProfile() {
        return new UiRenderProfile(renderStyle, spriteSheet);
    }
}
