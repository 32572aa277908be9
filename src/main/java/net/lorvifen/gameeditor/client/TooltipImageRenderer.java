/*
 * Draws a tooltip component's background image from its JSON settings. It resolves the texture,
 * reads an optional crop, and lets `TooltipTextureAnimation` turn the crop and opacity into the
 * values for the elapsed time. It then draws the image fitted to the box and sets the graphics
 * tint to the layer alpha. Nothing is drawn when the source does not resolve to a texture.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.lorvifen.gameeditor.item.TooltipJson;
import net.lorvifen.gameeditor.item.TooltipTextureAnimation;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class TooltipImageRenderer {
    private TooltipImageRenderer() {
    }

    static void draw(GuiImageAssetLoader imageLoader, GuiGraphicsExtractor graphics, JsonObject data,
        int x, int y, int width, int height, int opacity, long elapsedMs, float layerAlpha) {
        String source = TooltipJson.string(data, "image", "");
        // "image" takes priority, and "imagePath" is read only when "image" is blank.
        if (source.isBlank()) {
            source = TooltipJson.string(data, "imagePath", "");
        }
        Identifier texture = imageLoader.texture(source);
        if (texture == null) {
            return;
        }
        // The crop is read only when "imageCrop" is an object; negative values become 0, and the
        // values are passed on even when the crop is disabled.
        JsonObject crop = data.has("imageCrop") && data.get("imageCrop").isJsonObject()
            ? data.getAsJsonObject("imageCrop") : null;
        boolean cropEnabled = crop != null && TooltipJson.bool(crop, "enabled", false);
        int cropX = crop == null ? 0 : Math.max(0, TooltipJson.integer(crop, "x", 0));
        int cropY = crop == null ? 0 : Math.max(0, TooltipJson.integer(crop, "y", 0));
        int cropWidth = crop == null ? 0 : Math.max(0, TooltipJson.integer(crop, "w", 0));
        int cropHeight = crop == null ? 0 : Math.max(0, TooltipJson.integer(crop, "h", 0));
        int[] imageSize = imageLoader.size(source);
        // An unknown image size is treated as 256×256.
        if (imageSize == null || imageSize.length < 2) {
            imageSize = new int[]{256, 256};
        }
        var animation = TooltipTextureAnimation.sample(data, elapsedMs, imageSize[0], imageSize[1],
            cropEnabled, cropX, cropY, cropWidth, cropHeight, opacity);
        // The animated opacity percent is scaled by the layer alpha kept within 0..1; for example,
        // 80% at alpha 0.5 becomes 40.
        int effectiveOpacity = Math.round(animation.opacityPercent()
            * Math.max(0.0F, Math.min(1.0F, layerAlpha)));
        GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, width, height, imageSize,
            animation.cropEnabled(), animation.cropX(), animation.cropY(),
            animation.cropWidth(), animation.cropHeight(), TooltipJson.string(data, "imageFit", "stretch"),
            effectiveOpacity, 0);
        // The tint is set to white at the clamped layer alpha after the image has been drawn.
        DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, Math.max(0.0F, Math.min(1.0F, layerAlpha)));
    }
}
