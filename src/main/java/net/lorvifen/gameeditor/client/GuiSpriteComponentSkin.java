/*
 * Chooses which DrmUiSkinRenderer surface to draw for an editor component, mostly by matching a
 * type string. drawComponentSurface trims and lower-cases the type, then tries the button, text
 * field, icon field, item slot and detail card surfaces in that fixed order, returning true at the
 * first one whose renderer call returns true. When none applies or all return false, it draws
 * generic surface parts with the MAIN frame role for "dialog" and INNER for anything else. The
 * other methods forward straight to DrmUiSkinRenderer and pass its result back.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Maps sprite-component types onto DRM skin surfaces. */
final class GuiSpriteComponentSkin {
    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private GuiSpriteComponentSkin() {
    }

    /**
     * Delegates the whole main surface to drawMainSurfaceBackground.
     */
    static boolean drawMainSurface(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return DrmUiSkinRenderer.drawMainSurfaceBackground(graphics, profile, x, y, width, height, drawingFill);
    }

    /**
     * Center fill only: includeFill true, includeFrame false.
     */
    static boolean drawMainSurfaceCenter(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return DrmUiSkinRenderer.drawSurfaceParts(graphics, profile, DrmUiSkinRenderer.FrameRole.MAIN,
                x, y, width, height, drawingFill, true, false);
    }

    /**
     * Frame only, with the fill off, so drawingFill is passed as 0.
     */
    static boolean drawMainSurfaceFrame(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height
    ) {
        return DrmUiSkinRenderer.drawSurfaceParts(graphics, profile, DrmUiSkinRenderer.FrameRole.MAIN,
                x, y, width, height, 0, false, true);
    }

    /**
     * Shorthand that draws both fill and frame at full texture alpha.
     */
    static boolean drawComponentSurface(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active
    ) {
        // Passes both include flags as true.
        return drawComponentSurface(graphics, profile, type, x, y, width, height,
                drawingFill, buttonLike, active, true, true);
    }

    static boolean drawComponentSurface(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active,
            boolean includeFill,
            boolean includeFrame
    ) {
        return drawComponentSurface(graphics, profile, type, x, y, width, height, drawingFill, buttonLike, active,
                includeFill, includeFrame, 1.0F);
    }

    static boolean drawComponentSurface(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active,
            boolean includeFill,
            boolean includeFrame,
            float textureAlpha
    ) {
        // Null becomes an empty string, which matches no specialized type and ends in the INNER
        // fallback; "  Search_Field " becomes "search_field" and matches isTextField.
        String cleanType = normalize(type);
        // Combines the fill color with the texture alpha into the single alpha used by the
        // specialized surfaces.
        float componentAlpha = UiTextureOpacity.centerAlpha(drawingFill, textureAlpha);
        // A fully transparent result skips every specialized fill and also switches the fill off
        // for the generic fallback, which then draws at most the frame.
        includeFill = includeFill && componentAlpha > 0.0F;
        // buttonLike forces the button surface for any type. The order settles overlaps:
        // "search_button" matches both isButton and isTextField, so it draws as a button, and only
        // if drawButton returns false does the text field check run.
        if (includeFill && (buttonLike || isButton(cleanType))
                && DrmUiSkinRenderer.drawButton(graphics, profile, x, y, width, height, true, active, componentAlpha)) {
            return true;
        }
        if (includeFill && isTextField(cleanType)
                && DrmUiSkinRenderer.drawTextField(graphics, profile, x, y, width, height, active, componentAlpha)) {
            return true;
        }
        if (includeFill && isIconField(cleanType)
                && DrmUiSkinRenderer.drawIconField(graphics, profile, x, y, width, height, componentAlpha)) {
            return true;
        }
        if (includeFill && isItemSlot(cleanType)
                && DrmUiSkinRenderer.drawItemSlot(graphics, profile, x, y, width, height, componentAlpha)) {
            return true;
        }
        // Detail cards reuse the list card surface, passing false and active in the slots that
        // drawListCard below names selected and hovered.
        if (includeFill && isDetailCard(cleanType)
                && DrmUiSkinRenderer.drawListCard(graphics, profile, x, y, width, height, false, active, componentAlpha)) {
            return true;
        }

        // This fallback also serves frame-only calls, because every specialized branch requires
        // includeFill.
        DrmUiSkinRenderer.FrameRole role = "dialog".equals(cleanType)
                ? DrmUiSkinRenderer.FrameRole.MAIN
                : DrmUiSkinRenderer.FrameRole.INNER;
        // Receives the raw drawingFill and textureAlpha, not the combined componentAlpha.
        return DrmUiSkinRenderer.drawSurfaceParts(graphics, profile, role, x, y, width, height, drawingFill,
                includeFill, includeFrame, textureAlpha);
    }

    static boolean drawTextField(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean active
    ) {
        return DrmUiSkinRenderer.drawTextField(graphics, profile, x, y, width, height, active);
    }

    static boolean drawListCard(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean selected,
            boolean hovered
    ) {
        return DrmUiSkinRenderer.drawListCard(graphics, profile, x, y, width, height, selected, hovered);
    }

    static boolean drawItemSlot(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height
    ) {
        return DrmUiSkinRenderer.drawItemSlot(graphics, profile, x, y, width, height);
    }

    private static boolean isButton(String type) {
        // Types arrive normalized, so these literals only ever need to match lower case.
        return "choice".equals(type) || type.endsWith("_button") || type.endsWith("_tab_button");
    }

    private static boolean isTextField(String type) {
        // A type containing "search" anywhere in the string counts as a text field.
        return type.contains("search") || type.endsWith("_field") || "currency_display".equals(type);
    }

    private static boolean isItemSlot(String type) {
        return "item".equals(type) || "currency_icon".equals(type) || "teleporter_destination_icon".equals(type);
    }

    private static boolean isIconField(String type) {
        return "faction_icon".equals(type);
    }

    /**
     * Exact names only; a faction or quest type not listed here falls through to the INNER
     * fallback.
     */
    private static boolean isDetailCard(String type) {
        return "faction_banner".equals(type)
                || "faction_name".equals(type)
                || "faction_status".equals(type)
                || "faction_points".equals(type)
                || "faction_next_state".equals(type)
                || "faction_state_description".equals(type)
                || "faction_description".equals(type)
                || "quest_title".equals(type)
                || "quest_description".equals(type)
                || "quest_objectives".equals(type)
                || "quest_rewards".equals(type)
                || "teleporter_destination_name".equals(type)
                || "teleporter_destination_description".equals(type);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
