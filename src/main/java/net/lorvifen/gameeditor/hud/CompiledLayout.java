/*
 * Holds the immutable result of compiling a layout: the GUI type, the stage size, the background
 * settings and the list of compiled elements. The canonical constructor normalizes every input, so
 * readers never see null strings, stage sizes below 1 or percentages outside 0..100. Two shorter
 * constructors fill in the drawing style and the default sprite sheet and then delegate to it.
 * renderProfile bundles the style and the sprite sheet for the renderer.
 */
package net.lorvifen.gameeditor.hud;

import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.layout.LayoutCrop;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;

public record CompiledLayout(
    String guiType,
    boolean hudOverlay,
    UiRenderStyle renderStyle,
    String spriteSheet,
    int stageWidth,
    int stageHeight,
    int screenBackdropColor,
    boolean screenBackdropColorNone,
    int backgroundColor,
    int backgroundOverlayColor,
    boolean backgroundColorNone,
    boolean backgroundFrameNone,
    boolean backgroundOverlayColorNone,
    String backgroundImage,
    int backgroundImageOpacity,
    int backgroundBlur,
    String backgroundMaterial,
    String backgroundImageFit,
    LayoutCrop backgroundImageCrop,
    List<CompiledLayoutElement> elements
) {
    public CompiledLayout {
        // A null or blank type becomes "generic"; any other value is trimmed.
        guiType = guiType == null || guiType.isBlank() ? "generic" : guiType.trim();
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        // Normalizing the sprite sheet is left to UiRenderProfile, so its rules live in one place.
        spriteSheet = UiRenderProfile.normalizeSpriteSheet(spriteSheet);
        // The stage is kept at least 1 by 1; a width of 0 or -5 becomes 1.
        stageWidth = Math.max(1, stageWidth);
        stageHeight = Math.max(1, stageHeight);
        backgroundImage = backgroundImage == null ? "" : backgroundImage.trim();
        // Opacity and blur are percentages clamped to 0..100, so 140 becomes 100 and -3 becomes 0.
        backgroundImageOpacity = Math.max(0, Math.min(100, backgroundImageOpacity));
        backgroundBlur = Math.max(0, Math.min(100, backgroundBlur));
        // Material names are lowercased with Locale.ROOT, so " Glass" becomes "glass" whatever the
        // default locale is; a blank value becomes "none".
        backgroundMaterial = backgroundMaterial == null || backgroundMaterial.isBlank()
            ? "none"
            : backgroundMaterial.trim().toLowerCase(Locale.ROOT);
        backgroundImageFit = backgroundImageFit == null || backgroundImageFit.isBlank()
            ? "stretch"
            : backgroundImageFit.trim();
        // A missing crop becomes LayoutCrop.none(), so callers never have to check for null.
        backgroundImageCrop = backgroundImageCrop == null ? LayoutCrop.none() : backgroundImageCrop;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
        // reach the record; a null element inside the list throws NullPointerException.
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    /**
     * Constructor without render style, sprite sheet and frame flag: uses the
     * drawing style, the default sprite sheet and no background frame.
     */
    public CompiledLayout(
        String guiType,
        boolean hudOverlay,
        int stageWidth,
        int stageHeight,
        int screenBackdropColor,
        boolean screenBackdropColorNone,
        int backgroundColor,
        int backgroundOverlayColor,
        boolean backgroundColorNone,
        boolean backgroundOverlayColorNone,
        String backgroundImage,
        int backgroundImageOpacity,
        int backgroundBlur,
        String backgroundMaterial,
        String backgroundImageFit,
        LayoutCrop backgroundImageCrop,
        List<CompiledLayoutElement> elements
    ) {
        // backgroundFrameNone is always true on this path, so layouts built this way have no
        // background frame.
        this(
            guiType,
            hudOverlay,
            UiRenderStyle.DRAWING,
            "lorvifen_rpg_maker:textures/gui/drm_ui_1.png",
            stageWidth,
            stageHeight,
            screenBackdropColor,
            screenBackdropColorNone,
            backgroundColor,
            backgroundOverlayColor,
            backgroundColorNone,
            true,
            backgroundOverlayColorNone,
            backgroundImage,
            backgroundImageOpacity,
            backgroundBlur,
            backgroundMaterial,
            backgroundImageFit,
            backgroundImageCrop,
            elements
        );
    }

    public CompiledLayout(int stageWidth, int stageHeight, List<CompiledLayoutElement> elements) {
        // Minimal layout: generic type, no HUD overlay, every colour 0 and marked as none, no
        // image, opacity 100, blur 0, material "none", fit "stretch" and no crop.
        this(
            "generic",
            false,
            UiRenderStyle.DRAWING,
            "lorvifen_rpg_maker:textures/gui/drm_ui_1.png",
            stageWidth,
            stageHeight,
            0,
            true,
            0,
            0,
            true,
            true,
            true,
            "",
            100,
            0,
            "none",
            "stretch",
            LayoutCrop.none(),
            elements
        );
    }

    /**
     * A 1 by 1 stage with no elements, for use when there is no layout.
     */
    public static CompiledLayout empty() {
        return new CompiledLayout(1, 1, List.of());
    }

    public boolean hasElements() {
        // The constructor already turns a null list into an empty one, so this is true only when
        // at least one element exists.
        return elements != null && !elements.isEmpty();
    }

    public UiRenderProfile renderProfile() {
        // Builds a new profile on each call from the normalized style and sprite sheet.
        return new UiRenderProfile(renderStyle, spriteSheet);
    }
}
