/*
 * Keeps one tooltip viewport that can be scrolled, along with its scroll position, between frames.
 * show reuses the cached View while the tooltip identity and screen size stay the same and the
 * mouse stays in the keep-alive region. Otherwise it fits a new View near the cursor and resets
 * scrolling. wheel, press, drag and release change the shared scroll and dragging state, and
 * View.bar maps scroll onto a scrollbar thumb.
 */
package net.lorvifen.gameeditor.client;

final class TooltipRuntimeScrollState {
    private View view;
    private String key = "";
    private int ownerX, ownerY, screenWidth, screenHeight;
    private int scroll, grab;
    private boolean dragging;

    /**
     * x, y, contentPixels and heightPixels are scaled screen pixels, while logicalHeight and
     * contentHeight are unscaled content units, so scrolling runs in content units.
     */
    record View(int x, int y, int contentPixels, int heightPixels, int logicalHeight, int contentHeight, double scale, int barWidth) {
        int width() {
            return contentPixels + barWidth;
        }

        int maxScroll() {
            return Math.max(0, contentHeight - logicalHeight);
        }

        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + width() && py < y + heightPixels;
        }

        boolean trackContains(double px, double py) {
            return maxScroll() > 0 && contains(px, py) && px >= x + contentPixels;
        }

        /**
         * The thumb is proportional and at least 14 px but no taller than the view. With
         * heightPixels 100, logicalHeight 50, contentHeight 200 and value 75, the thumb is 25 and
         * the track 75; maxScroll 150 gives an offset of 38.
         */
        TooltipCanvasScrollPolicy.Scrollbar bar(int value) {
            int thumb = Math.min(heightPixels,
                    Math.max(14, (int) Math.round((double) (heightPixels * logicalHeight) / contentHeight)));
            int track = heightPixels - thumb;
            int offset = maxScroll() == 0
                    ? 0
                    : (int) Math.round((double) (track * Math.max(0, Math.min(maxScroll(), value))) / maxScroll());
            return new TooltipCanvasScrollPolicy.Scrollbar(y, heightPixels, y + offset, thumb, maxScroll());
        }
    }

    /**
     * The margin is at most 8 and at most a quarter of the smaller screen side. Scaling only
     * shrinks content. On a 320x240 screen with 400x500 content: available 304, bar 12, scale
     * 0.73, logical height 306, viewport 292x224. The bar is shown because 306 < 500.
     */
    static View fit(int screenWidth, int screenHeight, int mouseX, int mouseY, int contentWidth, int contentHeight) {
        int margin = Math.min(8, Math.max(0, Math.min(screenWidth, screenHeight) / 4));
        int availableWidth = Math.max(1, screenWidth - margin * 2);
        int barWidth = Math.min(12, Math.max(0, availableWidth - 1));
        double scale = Math.min(1.0, (double) Math.max(1, availableWidth - barWidth) / Math.max(1, contentWidth));
        int height = Math.max(1, Math.min(contentHeight,
                (int) Math.floor(Math.max(1, screenHeight - margin * 2) / scale)));
        int viewportWidth = Math.max(1, (int) Math.ceil(contentWidth * scale));
        int viewportHeight = Math.max(1, (int) Math.ceil(height * scale));
        int bar = height < contentHeight ? barWidth : 0;
        int x = mouseX + 12;
        // If the view would cross the right margin, it flips to the left of the cursor and is then
        // clamped onto the screen.
        if (x + viewportWidth + bar > screenWidth - margin) x = mouseX - 12 - viewportWidth - bar;
        x = Math.max(margin, Math.min(screenWidth - margin - viewportWidth - bar, x));
        int y = Math.max(margin, Math.min(screenHeight - margin - viewportHeight, mouseY - 12));
        return new View(x, y, viewportWidth, viewportHeight, height, contentHeight, scale, bar);
    }

    View show(String identity, int currentScreenWidth, int currentScreenHeight, int mouseX, int mouseY,
              int contentWidth, int contentHeight) {
        // Reusing the view here is what keeps the scroll position across frames. Any mismatch
        // refits it and resets scroll and dragging.
        if (view == null || !key.equals(identity) || currentScreenWidth != screenWidth || currentScreenHeight != screenHeight
                || !keepAlive(mouseX, mouseY)) {
            key = identity;
            ownerX = mouseX;
            ownerY = mouseY;
            screenWidth = currentScreenWidth;
            screenHeight = currentScreenHeight;
            view = fit(currentScreenWidth, currentScreenHeight, mouseX, mouseY, contentWidth, contentHeight);
            scroll = 0;
            dragging = false;
        }
        return view;
    }

    boolean keepAlive(double mouseX, double mouseY) {
        if (view == null) return false;
        if (dragging || view.contains(mouseX, mouseY)) return true;
        // The mouse may wander 10 px from where the tooltip opened. It may also travel along a 10
        // px-high corridor between that point and the view.
        if (Math.abs(mouseX - ownerX) <= 10 && Math.abs(mouseY - ownerY) <= 10) return true;
        return Math.abs(mouseY - ownerY) <= 10 && mouseX >= Math.min(ownerX, view.x())
                && mouseX <= Math.max(ownerX, view.x() + view.width());
    }

    boolean wheel(double mouseX, double mouseY, double delta) {
        if (view == null || view.maxScroll() == 0 || !keepAlive(mouseX, mouseY) || delta == 0.0 || !Double.isFinite(delta)) {
            return false;
        }
        // Each wheel unit moves one eighth of the visible logical height, clamped to 12–48. A
        // positive delta lowers scroll, moving toward the top.
        int step = Math.max(12, Math.min(48, view.logicalHeight() / 8));
        delta = Math.copySign(Math.max(1.0, Math.abs(delta) * step), delta);
        scroll = (int) Math.round(Math.max(0, Math.min(view.maxScroll(), scroll - delta)));
        return true;
    }

    boolean press(double mouseX, double mouseY) {
        if (view == null || !view.trackContains(mouseX, mouseY)) return false;
        // The grab offset is taken from the current thumb so the thumb does not jump under the
        // pointer. drag then applies the press position at once.
        grab = view.bar(scroll).grabOffset(mouseY);
        dragging = true;
        drag(mouseY);
        return true;
    }

    void drag(double mouseY) {
        if (dragging && view != null) scroll = view.bar(scroll).scrollFromMouse(mouseY, grab);
    }

    void release() {
        dragging = false;
    }

    boolean dragging() {
        return dragging;
    }

    boolean matchesScreen(int width, int height) {
        return view != null && screenWidth == width && screenHeight == height;
    }

    int scroll() {
        return scroll;
    }

    View view() {
        return view;
    }

    /**
     * ownerX, ownerY and the stored screen size are left as they are, because a null view already
     * makes the next show refit.
     */
    void clear() {
        view = null;
        key = "";
        scroll = 0;
        dragging = false;
    }
}
