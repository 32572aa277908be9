/*
 * Holds the drawing settings of one HUD element. from() reads them from JSON, and the compact
 * constructor cleans every instance, whether parsed or built in code, so strings are trimmed,
 * colors are non-blank and counts are clamped. Mode-like strings pass through normalize, and skin
 * is further limited to a fixed set. The crop rectangle is a nested record with its own parser and
 * clamping.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonObject;

import java.util.Locale;

public record HudRendererConfig(
        String type,
        String skin,
        String image,
        String fillMode,
        String fillImage,
        String frameImage,
        String backgroundImage,
        String text,
        String color,
        String align,
        boolean shadow,
        String fillColor,
        String backgroundColor,
        String frameColor,
        String lossColor,
        int lossDelayTicks,
        int lossDurationTicks,
        String iconImage,
        String emptyIconImage,
        int iconCount,
        int iconSize,
        int iconGap,
        String orientation,
        ImageCrop imageCrop
) {
    /**
     * Null strings become empty and are trimmed, except text, which keeps its spaces. Blank colors
     * fall back to the same defaults from() uses, but the tick and icon numbers are only clamped,
     * so a direct caller passing 0 for iconCount gets 1, not the JSON default of 10.
     */
    public HudRendererConfig {
        type = type == null ? "" : type.trim();
        skin = normalizeSkin(skin);
        image = image == null ? "" : image.trim();
        // fillMode, align and orientation are normalized but not checked against a list, so any
        // spelling reaches the renderer in upper case.
        fillMode = normalize(fillMode, "HORIZONTAL_LEFT_TO_RIGHT");
        fillImage = fillImage == null ? "" : fillImage.trim();
        frameImage = frameImage == null ? "" : frameImage.trim();
        backgroundImage = backgroundImage == null ? "" : backgroundImage.trim();
        text = text == null ? "" : text;
        color = color == null || color.isBlank() ? "#FFFFFF" : color.trim();
        align = normalize(align, "LEFT");
        fillColor = fillColor == null || fillColor.isBlank() ? "#FF7070" : fillColor.trim();
        backgroundColor = backgroundColor == null || backgroundColor.isBlank() ? "#221118" : backgroundColor.trim();
        frameColor = frameColor == null || frameColor.isBlank() ? "#8848515F" : frameColor.trim();
        lossColor = lossColor == null || lossColor.isBlank() ? "#FFFFD45C" : lossColor.trim();
        lossDelayTicks = Math.max(0, lossDelayTicks);
        lossDurationTicks = Math.max(1, lossDurationTicks);
        iconImage = iconImage == null ? "" : iconImage.trim();
        emptyIconImage = emptyIconImage == null ? "" : emptyIconImage.trim();
        iconCount = Math.max(1, iconCount);
        iconSize = Math.max(1, iconSize);
        iconGap = Math.max(0, iconGap);
        orientation = normalize(orientation, "HORIZONTAL");
        imageCrop = imageCrop == null ? ImageCrop.disabled() : imageCrop;
    }

    /**
     * A null root is treated as an empty object, so each key takes the fallback given here; the
     * imageCrop sub-object goes through ImageCrop.from.
     */
    public static HudRendererConfig from(JsonObject root) {
        JsonObject object = root == null ? new JsonObject() : root;
        return new HudRendererConfig(
                JsonUtil.string(object, "type", ""),
                JsonUtil.string(object, "skin", "NONE"),
                JsonUtil.string(object, "image", ""),
                JsonUtil.string(object, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"),
                JsonUtil.string(object, "fillImage", ""),
                JsonUtil.string(object, "frameImage", ""),
                JsonUtil.string(object, "backgroundImage", ""),
                JsonUtil.string(object, "text", ""),
                JsonUtil.string(object, "color", "#FFFFFF"),
                JsonUtil.string(object, "align", "LEFT"),
                JsonUtil.bool(object, "shadow", false),
                JsonUtil.string(object, "fillColor", "#FF7070"),
                JsonUtil.string(object, "backgroundColor", "#221118"),
                JsonUtil.string(object, "frameColor", "#8848515F"),
                JsonUtil.string(object, "lossColor", "#FFFFD45C"),
                JsonUtil.intValue(object, "lossDelayTicks", 4),
                JsonUtil.intValue(object, "lossDurationTicks", 10),
                JsonUtil.string(object, "iconImage", ""),
                JsonUtil.string(object, "emptyIconImage", ""),
                JsonUtil.intValue(object, "iconCount", 10),
                JsonUtil.intValue(object, "iconSize", 9),
                JsonUtil.intValue(object, "iconGap", 1),
                JsonUtil.string(object, "orientation", "HORIZONTAL"),
                ImageCrop.from(JsonUtil.object(object, "imageCrop"))
        );
    }

    /**
     * Source rectangle within an image: x and y are kept at 0 or above, and w and h at 1 or above,
     * so a crop with width 0 becomes width 1.
     */
    public record ImageCrop(
            boolean enabled,
            int x,
            int y,
            int w,
            int h
    ) {
        public ImageCrop {
            x = Math.max(0, x);
            y = Math.max(0, y);
            w = Math.max(1, w);
            h = Math.max(1, h);
        }

        static ImageCrop disabled() {
            return new ImageCrop(false, 0, 0, 256, 256);
        }

        /**
         * A null or empty object gives the disabled crop; otherwise missing keys take 0, 0, 256,
         * 256, so {"enabled": true} alone stays enabled over that default rectangle.
         */
        static ImageCrop from(JsonObject object) {
            if (object == null || object.size() == 0) {
                return disabled();
            }
            return new ImageCrop(
                    JsonUtil.bool(object, "enabled", false),
                    JsonUtil.intValue(object, "x", 0),
                    JsonUtil.intValue(object, "y", 0),
                    JsonUtil.intValue(object, "w", 256),
                    JsonUtil.intValue(object, "h", 256)
            );
        }
    }

    private static String normalize(String value, String fallback) {
        // Trims, upper-cases with the root locale so the result does not depend on the system
        // language, and swaps '-' and ' ' for '_': " vertical-bottom to top" gives
        // "VERTICAL_BOTTOM_TO_TOP"; whitespace-only input returns the fallback.
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return clean.isBlank() ? fallback : clean;
    }

    private static String normalizeSkin(String value) {
        String clean = normalize(value, "NONE");
        // Any skin outside the four listed names collapses to NONE, while "drm-gauge" normalizes
        // to DRM_GAUGE and is kept.
        return switch (clean) {
            case "DRM_GAUGE", "DRM_PORTRAIT", "DRM_CURRENCY_PANEL", "DRM_CURRENCY_ICON" -> clean;
            default -> "NONE";
        };
    }
}
