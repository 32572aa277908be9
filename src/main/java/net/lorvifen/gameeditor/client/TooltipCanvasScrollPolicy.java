/*
 * Computes scroll limits, wheel steps, zoom and scrollbar geometry for a scaled tooltip canvas,
 * where stage heights are in canvas units and visible heights in screen pixels.
 * visibleLogicalHeight() converts screen height to canvas units and every scroll method builds on
 * it, so all clamps use the same conversion.
 */
package net.lorvifen.gameeditor.client;

/** Stable vertical viewport policy for tooltip labels that can be taller than their box. */
final class TooltipCanvasScrollPolicy {
    private TooltipCanvasScrollPolicy() {
    }

    static int visibleLogicalHeight(int visibleHeight, double scale) {
        // 200 px at scale 2 gives 100 canvas units; the scale is floored at 0.05 and the result is
        // at least 1.
        return Math.max(1, (int) Math.floor(Math.max(1, visibleHeight) / Math.max(0.05, scale)));
    }

    static int maxScrollY(int stageHeight, int visibleHeight, double scale) {
        // A stage of 300 with 100 units visible allows scrolling up to 200.
        return Math.max(0, Math.max(1, stageHeight) - visibleLogicalHeight(visibleHeight, scale));
    }

    static int clampScrollY(int scrollY, int stageHeight, int visibleHeight, double scale) {
        return Math.max(0, Math.min(maxScrollY(stageHeight, visibleHeight, scale), scrollY));
    }

    static int wheel(
        int current,
        double delta,
        int stageHeight,
        int visibleHeight,
        double scale
    ) {
        // A zero delta only re-clamps the current position.
        if (delta == 0.0) return clampScrollY(current, stageHeight, visibleHeight, scale);

        int visibleLogical = visibleLogicalHeight(visibleHeight, scale);
        // A step is one eighth of the visible height, kept to 12..64; a negative delta scrolls
        // down, so delta −2 with a step of 12 adds 24.
        int step = Math.max(12, Math.min(64, visibleLogical / 8));
        int notches = Math.max(1, (int) Math.round(Math.abs(delta)));
        int requested = current + (delta < 0.0 ? step * notches : -step * notches);
        return clampScrollY(requested, stageHeight, visibleHeight, scale);
    }

    /** Exponential zooming is symmetric, so the inverse gesture returns to the same scale. */
    static double zoom(double current, double delta) {
        // Each unit of delta scales by 12%, within 0.25..4.
        return Math.max(0.25, Math.min(4.0, current * Math.pow(1.12, delta)));
    }

    /** Fit the canvas in whichever dimension is most constrained, then apply the user zoom. */
    static double fitScale(
        int stageWidth,
        int stageHeight,
        int viewportWidth,
        int viewportHeight,
        double user
    ) {
        // The smaller ratio wins: a 400×200 stage in a 200×200 viewport gives 0.5, which the
        // clamped user zoom then multiplies, within 0.05..8.
        double contain = Math.min(
            Math.max(1, viewportWidth) / (double) Math.max(1, stageWidth),
            Math.max(1, viewportHeight) / (double) Math.max(1, stageHeight)
        );
        return Math.max(0.05, Math.min(8.0, contain * Math.max(0.25, Math.min(4.0, user))));
    }

    /** Scrollbar track and thumb geometry for a scaled viewport. */
    static Scrollbar scrollbar(
        int start,
        int length,
        int extent,
        double scale,
        int scroll
    ) {
        // Length 100, scale 1 and extent 400 give visible 100, maximum 300, thumb 25 and travel
        // 75, so scroll 150 puts the thumb 37.5 → 38 from the start.
        int safeLength = Math.max(1, length);
        int visible = visibleLogicalHeight(safeLength, scale);
        int maximum = Math.max(0, extent - visible);
        int thumb = Math.min(
            safeLength,
            Math.max(14, (int) Math.round((double) (safeLength * visible) / Math.max(1, extent)))
        );
        int travel = safeLength - thumb;
        int offset = maximum == 0
            ? 0
            : (int) Math.round((double) (travel * Math.max(0, Math.min(maximum, scroll))) / maximum);
        return new Scrollbar(start, safeLength, start + offset, thumb, maximum);
    }

    record Scrollbar(
        int start,
        int length,
        int thumbStart,
        int thumbLength,
        int maxScroll
    ) {
        /**
         * Where on the thumb the press landed, or half the thumb when the press missed it, so the
         * thumb centres on the pointer.
         */
        int grabOffset(double mouse) {
            return mouse >= thumbStart && mouse < thumbStart + thumbLength
                ? (int) Math.round(mouse - thumbStart)
                : thumbLength / 2;
        }

        /**
         * Inverse of the thumb offset: with start 0, travel 75 and grab 12, mouse 50 gives 38 / 75
         * of 300 = 152.
         */
        int scrollFromMouse(double mouse, int grabOffset) {
            int travel = length - thumbLength;
            if (travel <= 0 || maxScroll <= 0) return 0;
            double ratio = (mouse - start - grabOffset) / travel;
            return (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * maxScroll);
        }
    }
}
