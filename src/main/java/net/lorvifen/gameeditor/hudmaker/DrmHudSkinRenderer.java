/*
 * Draws HUD skins from one atlas texture that is treated as 256×256. Skin names normalize to one
 * of the constants or to NONE. imageContentRect and currencyPanelLayout compute the inner areas
 * that match what drawImageSkin and drawCurrencyPanel paint, so callers can place content inside
 * the frames. drawGauge layers a track, a loss trail, a fill and a frame. Every atlas draw passes
 * through drawAtlasTinted, which sets a tint for the draw and restores opaque white afterwards.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.Locale;

import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Shared HUD skin renderer.
 * <p>
 * All image skins are drawn from the packed HUD atlas, tinted with the given color and alpha.
 */
public final class DrmHudSkinRenderer {
    public static final String NONE = "NONE";
    public static final String GAUGE = "DRM_GAUGE";
    public static final String PORTRAIT_FRAME = "DRM_PORTRAIT";
    public static final String CURRENCY_FRAME = "DRM_CURRENCY_PANEL";
    public static final String CURRENCY_ICON_FRAME = "DRM_CURRENCY_ICON";

    public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "textures/gui/drm_hud.png");

    private DrmHudSkinRenderer() {
    }

    public static String normalizeSkin(String raw) {
        // Case, dashes and spaces are forgiven, so " drm-gauge " becomes "DRM_GAUGE". Any name
        // that is not a known constant becomes NONE.
        String clean = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case GAUGE, PORTRAIT_FRAME, CURRENCY_FRAME, CURRENCY_ICON_FRAME -> clean;
            default -> NONE;
        };
    }

    public static boolean isPortraitSkin(String skin) {
        return PORTRAIT_FRAME.equals(normalizeSkin(skin));
    }

    public static boolean isCurrencyIconSkin(String skin) {
        return CURRENCY_ICON_FRAME.equals(normalizeSkin(skin));
    }

    public static ContentRect imageContentRect(String skin, int x, int y, int width, int height) {
        if (isCurrencyIconSkin(skin)) {
            // The currency icon content is inset from the left by a quarter of the width and from
            // the top and bottom by 2/22 of the height. Example: a 64×22 box gives insets of 16
            // and 2, so the content area is 48×18. The right side is not inset.
            int insetX = Math.max(1, Math.round(width * (16.0F / 64.0F)));
            int insetY = Math.max(1, Math.round(height * (2.0F / 22.0F)));
            return new ContentRect(x + insetX, y + insetY, Math.max(1, width - insetX), Math.max(1, height - insetY * 2));
        }
        if (!isPortraitSkin(skin)) {
            // Skins other than the portrait and currency icon use the whole box, with each size
            // floored at 1.
            return new ContentRect(x, y, Math.max(1, width), Math.max(1, height));
        }
        // The portrait is inset 6/60 on the left, right and top, and 18% (at least 2) at the
        // bottom. Example: a 60×60 box gives insets of 6, 6 and round(10.8) = 11, so the content
        // is 48×43 at (x+6, y+6).
        int insetX = Math.max(1, Math.round(width * (6.0F / 60.0F)));
        int insetTop = Math.max(1, Math.round(height * (6.0F / 60.0F)));
        int insetBottom = Math.max(2, Math.round(height * 0.18F));
        return new ContentRect(x + insetX, y + insetTop, Math.max(1, width - insetX * 2), Math.max(1, height - insetTop - insetBottom));
    }

    public static boolean drawImageSkin(GuiGraphicsExtractor graphics, String skin, int x, int y, int width, int height) {
        return drawImageSkin(graphics, skin, x, y, width, height, 1.0F);
    }

    public static boolean drawImageSkin(
            GuiGraphicsExtractor graphics,
            String skin,
            int x,
            int y,
            int width,
            int height,
            float alpha
    ) {
        if (graphics == null || width < 1 || height < 1) {
            return false;
        }
        // The currency panel needs two sprites, so it is handled separately. The other image skins
        // map to a single sprite.
        if (CURRENCY_FRAME.equals(normalizeSkin(skin))) {
            return drawCurrencyPanel(graphics, x, y, width, height, alpha);
        }
        var matched = switch (normalizeSkin(skin)) {
            case PORTRAIT_FRAME -> DrmHudAtlasLayout.PORTRAIT;
            case CURRENCY_ICON_FRAME -> DrmHudAtlasLayout.CURRENCY_LEFT_CAP;
            default -> null;
        };
        // NONE and GAUGE have no single image sprite, so they return false without drawing. Gauges
        // are drawn only through drawGauge.
        var drawSprite = matched;
        if (drawSprite == null) {
            return false;
        }
        drawAtlasWithAlpha(graphics, alpha, () -> blit(graphics, x, y, width, height, drawSprite));
        return true;
    }

    public static boolean drawCurrencyPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        return drawCurrencyPanel(graphics, x, y, width, height, 1.0F);
    }

    public static boolean drawCurrencyPanel(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            float alpha
    ) {
        if (graphics == null || width < 1 || height < 1) {
            return false;
        }
        CurrencyPanelLayout layout = currencyPanelLayout(x, y, width, height);
        drawAtlasWithAlpha(graphics, alpha, () -> {
            // The left cap is stretched across leftWidth at full height. The body sprite fills the
            // rest between the vertical insets, and is skipped when no width is left.
            blit(graphics, x, y, layout.leftWidth(), height, DrmHudAtlasLayout.CURRENCY_LEFT_CAP);
            ContentRect body = layout.bodyContent();
            if (body.width() > 0) {
                blit(graphics, body.x(), body.y(), body.width(), body.height(), DrmHudAtlasLayout.CURRENCY_BODY);
            }
        });
        return true;
    }

    public static CurrencyPanelLayout currencyPanelLayout(int x, int y, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        // leftWidth is the smaller of a third of the width and round(h·60/55)+1, each at least 1.
        // Example: a 120×22 panel gives min(40, 25) = 25. verticalInset = min(10, 2) = 2 and
        // iconInsetX = min(24, 6) = 6. So the icon area is (x+6, y+2, 19, 18) and the body is
        // (x+25, y+2, 95, 18).
        int leftWidth = Math.min(Math.max(1, safeWidth / 3), Math.max(1, Math.round(safeHeight * (60.0F / 55.0F)) + 1));
        int verticalInset = Math.min(Math.max(0, (safeHeight - 1) / 2), Math.max(1, Math.round(safeHeight * (5.0F / 55.0F))));
        int iconInsetX = Math.min(Math.max(0, leftWidth - 1), Math.max(1, Math.round(leftWidth * (7.0F / 28.0F))));
        return new CurrencyPanelLayout(
                leftWidth,
                new ContentRect(x + iconInsetX, y + verticalInset, Math.max(1, leftWidth - iconInsetX), Math.max(1, safeHeight - verticalInset * 2)),
                new ContentRect(x + leftWidth, y + verticalInset, Math.max(0, safeWidth - leftWidth), Math.max(1, safeHeight - verticalInset * 2))
        );
    }

    public static boolean drawGauge(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            float ratio,
            float lossRatio,
            String fillMode,
            int fillColor,
            int backgroundColor,
            int lossColor,
            int frameColor
    ) {
        return drawGauge(
                graphics,
                x,
                y,
                width,
                height,
                ratio,
                lossRatio,
                fillMode,
                fillColor,
                backgroundColor,
                lossColor,
                frameColor,
                1.0F
        );
    }

    public static boolean drawGauge(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            float ratio,
            float lossRatio,
            String fillMode,
            int fillColor,
            int backgroundColor,
            int lossColor,
            int frameColor,
            float textureAlpha
    ) {
        // Only the two horizontal fill modes are handled. Any other mode, or a box smaller than
        // 4×3, returns false with nothing drawn.
        if (graphics == null || width < 4 || height < 3 || !horizontal(fillMode)) {
            return false;
        }
        float current = clamp(ratio);
        // The trail is never shorter than the current fill, so the loss segment covers only the
        // lost part.
        float trail = Math.max(current, clamp(lossRatio));
        boolean rtl = "HORIZONTAL_RIGHT_TO_LEFT".equals(normalize(fillMode));
        // Example: a 100×10 gauge gives borderHeight 2, capWidth min(33, 14) = 14 and
        // rightCapWidth 2. The inner area is then 84×8, starting at x+14.
        int borderHeight = Math.max(1, Math.round(height / 5.0F));
        int capWidth = Math.min(Math.max(1, width / 3), Math.max(2, Math.round(height * 1.4F)));
        int rightCapWidth = Math.max(1, Math.round(height / 5.0F));
        int innerX = x + capWidth;
        int innerY = y;
        int innerWidth = Math.max(1, width - capWidth - rightCapWidth);
        int innerHeight = Math.max(1, height - borderHeight);
        drawAtlasTinted(graphics, backgroundColor, textureAlpha,
                () -> blit(graphics, innerX, innerY, innerWidth, innerHeight, DrmHudAtlasLayout.GAUGE_TRACK));

        // Example: with ratio 0.5 and lossRatio 0.75 over an 84 px inner width, the fill is 42 px
        // and the trail 63 px. Left to right, this draws a 21 px loss segment starting at
        // innerX+42.
        int currentWidth = Math.round(innerWidth * current);
        int trailWidth = Math.round(innerWidth * trail);
        // Right to left anchors both widths at the inner right edge, so the loss segment sits to
        // the left of the fill.
        if (rtl) {
            int trailX = innerX + innerWidth - trailWidth;
            int currentX = innerX + innerWidth - currentWidth;
            if (trailWidth > currentWidth) {
                drawLoss(graphics, trailX, innerY, currentX - trailX, innerHeight, lossColor, textureAlpha);
            }
            if (currentWidth > 0) {
                drawGaugeFill(graphics, currentX, innerY, currentWidth, innerHeight, fillColor, textureAlpha, true);
            }
        } else {
            if (trailWidth > currentWidth) {
                drawLoss(graphics, innerX + currentWidth, innerY, trailWidth - currentWidth, innerHeight, lossColor, textureAlpha);
            }
            if (currentWidth > 0) {
                drawGaugeFill(graphics, innerX, innerY, currentWidth, innerHeight, fillColor, textureAlpha, false);
            }
        }
        // A frame color whose alpha byte is 0 is replaced by opaque white. Without this,
        // drawAtlasTinted would skip the frame entirely.
        int frameTint = frameColor >>> 24 == 0 ? 0xFFFFFFFF : frameColor;
        drawAtlasTinted(graphics, frameTint, textureAlpha, () -> {
            blit(graphics, x, y, capWidth, height, DrmHudAtlasLayout.GAUGE_LEFT_CAP);
            // The bottom edge spans only the inner width under the track. The right cap spans only
            // the inner height above that edge.
            blit(graphics, innerX, y + height - borderHeight, innerWidth, borderHeight, DrmHudAtlasLayout.GAUGE_BOTTOM_EDGE);
            blit(graphics, x + width - rightCapWidth, y, rightCapWidth, innerHeight, DrmHudAtlasLayout.GAUGE_RIGHT_CAP);
        });
        return true;
    }

    private static void drawGaugeFill(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int color,
            float textureAlpha,
            boolean mirrored
    ) {
        if (width < 1 || height < 1) {
            return;
        }
        drawAtlasTinted(graphics, color, textureAlpha, () -> {
            if (!mirrored) {
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_FILL);
                return;
            }

            // Translating by 2x+w and then scaling x by -1 maps the span [x, x+w] onto itself,
            // flipped horizontally, so the mirrored fill lands in the same place. popMatrix runs
            // in finally, so the pose is restored even if blit throws.
            graphics.pose().pushMatrix();
            graphics.pose().translate((float) (x * 2.0D + width), 0.0F);
            graphics.pose().scale(-1.0F, 1.0F);
            try {
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_FILL);
            } finally {
                graphics.pose().popMatrix();
            }
        });
    }

    private static void drawLoss(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int color,
            float textureAlpha
    ) {
        if (width < 1 || height < 1) {
            return;
        }
        drawAtlasTinted(graphics, color, textureAlpha, () ->
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_LOSS));
    }

    private static boolean horizontal(String fillMode) {
        String clean = normalize(fillMode);
        return "HORIZONTAL_LEFT_TO_RIGHT".equals(clean) || "HORIZONTAL_RIGHT_TO_LEFT".equals(clean);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void blit(GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmHudAtlasLayout.Sprite sprite) {
        // Copies the sprite's region of the 256×256 atlas and stretches it to the destination
        // size, with each dimension floored at 1.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                ATLAS,
                x,
                y,
                sprite.x(),
                sprite.y(),
                Math.max(1, width),
                Math.max(1, height),
                sprite.width(),
                sprite.height(),
                256,
                256
        );
    }

    private static void drawAtlasWithAlpha(GuiGraphicsExtractor graphics, float alpha, Runnable draw) {
        drawAtlasTinted(graphics, 0xFFFFFFFF, alpha, draw);
    }

    private static void drawAtlasTinted(GuiGraphicsExtractor graphics, int color, float alpha, Runnable draw) {
        // The effective alpha is the clamped alpha multiplied by the color's own alpha byte.
        // Example: alpha 0.5 with color 0x80FFFFFF gives 0.5 × 128/255 ≈ 0.25. A result of 0 skips
        // the draw.
        float cleanAlpha = clamp(alpha) * ((color >>> 24 & 0xFF) / 255.0F);
        if (graphics == null || draw == null || cleanAlpha <= 0.0F) {
            return;
        }
        float red = (color >>> 16 & 0xFF) / 255.0F;
        float green = (color >>> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // The draw is bracketed by nextStratum calls. The tint is reset to opaque white in
        // finally, so later draws are not left tinted even if draw throws.
        graphics.nextStratum();
        DrmGuiTint.set(graphics, red, green, blue, cleanAlpha);
        try {
            draw.run();
            graphics.nextStratum();
        } finally {
            DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Screen-space box, in GUI pixels, for content placed inside a skin.
     */
    public record ContentRect(int x, int y, int width, int height) {
    }

    /**
     * Split of a currency panel: the width of the left cap, the icon area inside that cap, and the
     * body area to its right.
     */
    public record CurrencyPanelLayout(int leftWidth, ContentRect iconContent, ContentRect bodyContent) {
    }
}
