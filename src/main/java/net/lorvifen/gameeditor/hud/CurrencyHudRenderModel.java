/*
 * Flattens a compiled layout into an immutable snapshot for the currency HUD: a render style, a
 * sprite sheet, a stage size and a list of positioned, colored elements. from() copies each
 * compiled element's geometry, colors, none-flags and source JSON into an Element. It returns
 * empty() when there is nothing to draw. renderProfile() repackages the style and sheet for the
 * renderer.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;

public record CurrencyHudRenderModel(UiRenderStyle renderStyle, String spriteSheet, int stageWidth, int stageHeight, List<Element> elements) {
    /**
     * A null style becomes DRAWING and the sheet path is normalized, so every construction path
     * yields a usable profile; elements is left as given and may be null.
     */
    public CurrencyHudRenderModel {
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        spriteSheet = UiRenderProfile.normalizeSpriteSheet(spriteSheet);
    }

    public CurrencyHudRenderModel(int stageWidth, int stageHeight, List<Element> elements) {
        this(UiRenderStyle.DRAWING, "lorvifen_rpg_maker:textures/gui/drm_hud.png", stageWidth, stageHeight, elements);
    }

    public static CurrencyHudRenderModel empty() {
        return new CurrencyHudRenderModel(UiRenderStyle.DRAWING, "lorvifen_rpg_maker:textures/gui/drm_hud.png", 1, 1, List.of());
    }

    /**
     * Only the fields listed here are copied, in compiled order; the compiled element's z, index,
     * text color, image and binding are not carried over.
     */
    public static CurrencyHudRenderModel from(CompiledLayout compiled) {
        if (compiled == null || !compiled.hasElements()) return empty();
        List<Element> elements = new ArrayList<>();
        for (CompiledLayoutElement element : compiled.elements()) {
            elements.add(new Element(
                    element.id(),
                    element.type(),
                    element.anchor(),
                    element.anchorX(),
                    element.anchorY(),
                    element.x(),
                    element.y(),
                    element.width(),
                    element.height(),
                    element.fillColor(),
                    element.borderColor(),
                    element.fillNone(),
                    element.borderNone(),
                    element.source()
            ));
        }
        return new CurrencyHudRenderModel(
                compiled.renderStyle(),
                compiled.spriteSheet(),
                compiled.stageWidth(),
                compiled.stageHeight(),
                List.copyOf(elements)
        );
    }

    /**
     * Checks for null as well as empty, because the canonical constructor accepts a null list.
     */
    public boolean hasElements() {
        return elements != null && !elements.isEmpty();
    }

    public UiRenderProfile renderProfile() {
        return new UiRenderProfile(renderStyle, spriteSheet);
    }

    public record Element(
            String id,
            String type,
            String anchor,
            int anchorX,
            int anchorY,
            int x,
            int y,
            int width,
            int height,
            int fillColor,
            int borderColor,
            boolean fillNone,
            boolean borderNone,
            JsonObject source
    ) {
    }
}
