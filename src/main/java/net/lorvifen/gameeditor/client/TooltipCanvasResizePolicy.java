/*
 * Clamps tooltip canvas sizes and turns a pointer drag in screen pixels into a new canvas size.
 * Drag records the starting size, pointer and scale, and at() divides pointer movement by the
 * scale, so at scale 2 a 40 px move adds 20 to the width.
 */
package net.lorvifen.gameeditor.client;

/** Size limits and drag resizing for the tooltip canvas, independent of viewport scale. */
final class TooltipCanvasResizePolicy {
    private TooltipCanvasResizePolicy() {
    }

    record Size(int width, int height) {}

    record Drag(int width, int height, double pointerX, double pointerY, double scale) {
        Size at(double x, double y) {
            return size(
                width + (int) Math.round((x - pointerX) / Math.max(0.01, scale)),
                height + (int) Math.round((y - pointerY) / Math.max(0.01, scale))
            );
        }
    }

    /**
     * Width stays within 32..512 and height within 1..512.
     */
    static Size size(int requestedWidth, int requestedHeight) {
        return new Size(
            Math.max(32, Math.min(512, requestedWidth)),
            Math.max(1, Math.min(512, requestedHeight))
        );
    }
}
