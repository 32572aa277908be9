/*
 * Decides whether the bundled HUD atlas skin draws a component's surface, and draws it when it
 * does. Both drawComponentSurface overloads normalize the type first. They return false unless the
 * render profile uses the bundled atlas and owns accepts the type. The shorter overload delegates
 * with alpha 1.0.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;

import net.lorvifen.gameeditor.hudmaker.DrmHudSkinRenderer;
import net.lorvifen.gameeditor.layout.HudRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class HudSpriteComponentSkin {
    private HudSpriteComponentSkin() {
    }

    static boolean drawComponentSurface(GuiGraphicsExtractor graphics, UiRenderProfile profile, String type, int x, int y, int w, int h, boolean includeFill, boolean includeFrame) {
        return drawComponentSurface(graphics, profile, type, x, y, w, h, includeFill, includeFrame, 1.0F);
    }

    static boolean drawComponentSurface(GuiGraphicsExtractor graphics, UiRenderProfile profile, String type, int x, int y, int w, int h, boolean includeFill, boolean includeFrame, float alpha) {
        String clean = normalize(type);
        // False means nothing was drawn here. A null or blank type normalizes to an empty string,
        // which owns rejects.
        if (!HudRenderProfile.usesBundledHudAtlas(profile) || !owns(clean)) return false;
        // The currency panel is handled before the fill/frame check, so it is drawn even when both
        // flags are false, and its renderer's result is returned as is.
        if ("currency_list".equals(clean)) return DrmHudSkinRenderer.drawCurrencyPanel(graphics, x, y, w, h, alpha);
        if (!includeFill && !includeFrame) return true;
        return switch (clean) {
            case "currency_icon" -> DrmHudSkinRenderer.drawImageSkin(graphics, "DRM_CURRENCY_ICON", x, y, w, h, alpha);
            // Owned types other than currency_icon return true without drawing anything in this
            // method.
            default -> true;
        };
    }

    /**
     * Matching uses the trimmed, lower-cased type, so " Player_Health " is owned while a null type
     * is not.
     */
    static boolean owns(String type) {
        String clean = normalize(type);
        return "currency_list".equals(clean)
                || "currency_icon".equals(clean)
                || "currency_amount".equals(clean)
                || "currency_delta".equals(clean)
                || "currency_name".equals(clean)
                || "currency_title".equals(clean)
                || "player_health".equals(clean)
                || "player_food".equals(clean)
                || "player_armor".equals(clean)
                || "player_air".equals(clean)
                || "player_xp_level".equals(clean)
                || "irons_spellbooks_mana".equals(clean)
                || "combat_roll_stamina".equals(clean);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
