/*
 * Draws a scrollbar track and its thumb, through the skin renderer's scrollbar routine or, when
 * that returns false, as two plain controls; vertical bars reuse the horizontal call inside a
 * rotated transform.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class SceneScrollbarSkin {
    public static void drawClientScrollTrack(
            GuiGraphicsExtractor graphics,
            boolean vertical,
            int x,
            int y,
            int thickness,
            int length,
            int thumbOffset,
            int thumbLength,
            boolean hovered) {
        // The pop in the finally block keeps the rotation from leaking into later drawing, even if
        // a draw call throws.
        graphics.pose().pushMatrix();
        try {
            int drawnX = x;
            int drawnY = y;
            if (vertical) {
                // After a minus quarter turn with the origin at the track's bottom, local x runs
                // upward, so thumbOffset counts from the bottom: y 10, length 100, offset 0 puts
                // the thumb's end at screen y 110.
                graphics.pose().translate(0.0F, y + length);
                graphics.pose().rotate((float) (-Math.PI / 2.0));
                drawnX = 0;
                drawnY = x;
            }
            if (!DrmUiSkinRenderer.drawClientScrollbar(
                    graphics,
                    drawnX,
                    drawnY,
                    length,
                    thickness,
                    thumbOffset,
                    thumbLength,
                    true,
                    hovered)) {
                DrmUiSkinRenderer.drawClientControl(graphics, drawnX, drawnY, length, thickness, false, false);
                DrmUiSkinRenderer.drawClientControl(
                        graphics,
                        drawnX + thumbOffset,
                        drawnY,
                        thumbLength,
                        thickness,
                        true,
                        hovered);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
