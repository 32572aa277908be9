/*
 * Places a vertical scrollbar track at the right edge of a list area, sizes and positions its
 * thumb from content height, view height and scroll, and maps a cursor Y on the track back to a
 * scroll offset. Both offsetForMouse and contains read a Geometry built by of.
 */
package net.lorvifen.gameeditor.client;

/** 縦スクロールバーの幾何計算。 */
final class ShopScrollbarGeometry {
    private ShopScrollbarGeometry() {
    }

    record Geometry(int trackX, int trackY, int trackW, int trackH,
            int thumbY, int thumbH, int maxScroll, int travel) {
        boolean visible() {
            return maxScroll > 0 && trackW > 0 && trackH > 0;
        }

        /** 左右の余白を含め、端点も範囲に入れた当たり判定。 */
        boolean contains(double mouseX, double mouseY, int grabPadding) {
            int pad = Math.max(0, grabPadding);
            return visible()
                    && mouseX >= trackX - pad && mouseX <= trackX + trackW + pad
                    && mouseY >= trackY && mouseY <= trackY + trackH;
        }
    }

    static Geometry of(int listX, int listY, int listW, int listH,
            int thumbW, int inset, int minThumbH, int contentH, int viewH, int scroll) {
        int trackW = clamp(thumbW, 2, Math.max(2, listW));
        int safeInset = clamp(inset, 0, Math.max(0, listW - trackW));
        int trackX = listX + Math.max(0, listW - safeInset - trackW);
        int trackH = Math.max(0, listH);
        int maxScroll = Math.max(0, contentH - viewH);
        // Nothing to scroll: the thumb fills the track, and zero travel makes offsetForMouse
        // return 0.
        if (trackH <= 0 || contentH <= viewH || viewH <= 0 || maxScroll <= 0) {
            return new Geometry(trackX, listY, trackW, trackH, listY, trackH, 0, 0);
        }
        int safeMinThumb = clamp(minThumbH, 4, trackH);
        // Track 100, view 50, content 200 gives a 25-pixel thumb; the upper bound keeps at least
        // one pixel of travel.
        int thumbH = clamp(Math.max(safeMinThumb, trackH * viewH / Math.max(1, contentH)),
                1, Math.max(1, trackH - 1));
        int travel = Math.max(0, trackH - thumbH);
        // Scroll 60 of maxScroll 150 puts the thumb 75*60/150 = 30 pixels down.
        int thumbY = listY + (travel <= 0 ? 0
                : travel * clamp(scroll, 0, maxScroll) / maxScroll);
        return new Geometry(trackX, listY, trackW, trackH, thumbY, thumbH, maxScroll, travel);
    }

    static int offsetForMouse(Geometry geometry, double mouseY) {
        if (geometry == null || geometry.maxScroll <= 0 || geometry.travel <= 0) {
            return 0;
        }
        // Centres the thumb on the cursor: a cursor 42 below the track gives relative 30 and
        // offset 60.
        int relative = clamp((int) Math.round(mouseY)
                - geometry.trackY - geometry.thumbH / 2, 0, geometry.travel);
        return clamp(Math.round((float) (relative * geometry.maxScroll) / geometry.travel),
                0, geometry.maxScroll);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
