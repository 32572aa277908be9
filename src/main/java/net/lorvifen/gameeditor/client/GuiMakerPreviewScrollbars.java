/*
 * Stores scroll offsets and drag state for scrollbars drawn under a transformed pose, keyed by
 * caller objects that outlive a frame. record is called while drawing and saves the inverse of the
 * current pose, so later screen-space mouse positions map back into the scrollbar's own
 * coordinates. Only bars recorded as visible since beginFrame take clicks and wheel, newest first.
 * Drags and releases act on any stored bar flagged as dragging.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** Input state for scrollbars drawn inside the transformed live preview. */
final class GuiMakerPreviewScrollbars {
    private static final class Entry {
        /**
         * Inverse of the pose at record time; turns screen points into the bar's local layout
         * space.
         */
        final Matrix3x2f inverse = new Matrix3x2f();
        ShopScrollbarGeometry.Geometry geometry;
        int x;
        int y;
        int w;
        int h;
        int offset;
        /**
         * Distance from the thumb top to the pointer when the drag began, held constant while
         * dragging.
         */
        int grab;
        boolean dragging;

        Vector2f point(double x, double y) {
            return inverse.transformPosition(new Vector2f((float) x, (float) y));
        }
    }

    private final Map<Object, Entry> entries = new LinkedHashMap<>();
    private final List<Entry> active = new ArrayList<>();

    void beginFrame() {
        active.clear();
    }

    int offset(Object key) {
        // An unknown key gets a fresh entry with offset 0.
        return entries.computeIfAbsent(key, k -> new Entry()).offset;
    }

    boolean dragging(Object key) {
        return entries.computeIfAbsent(key, k -> new Entry()).dragging;
    }

    void record(
            GuiGraphicsExtractor graphics,
            Object key,
            ShopScrollbarGeometry.Geometry geometry,
            int x,
            int y,
            int w,
            int h
    ) {
        Entry entry = entries.computeIfAbsent(key, k -> new Entry());
        entry.geometry = geometry;
        entry.inverse.set(graphics.pose()).invert();
        entry.x = x;
        entry.y = y;
        entry.w = w;
        entry.h = h;
        // Re-clamps the saved offset when the content shrinks, e.g. offset 80 with maxScroll now
        // 50 becomes 50.
        entry.offset = Math.max(0, Math.min(geometry.maxScroll(), entry.offset));
        if (geometry.visible()) active.add(entry);
    }

    boolean clicked(double x, double y, int button) {
        // Only button 0 starts, moves or ends a drag.
        if (button != 0) return false;
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry e = active.get(i);
            Vector2f p = e.point(x, y);
            ShopScrollbarGeometry.Geometry g = e.geometry;
            if (g.contains(p.x(), p.y(), 0)) {
                // A click on the thumb keeps the pointer's offset within it; a click on the track
                // centers the thumb under the pointer (thumbH 20 gives grab 10), and drag then
                // jumps there.
                e.grab = p.y() >= g.thumbY() && p.y() < g.thumbY() + g.thumbH() ? (int) p.y() - g.thumbY() : g.thumbH() / 2;
                e.dragging = true;
                drag(e, p.y());
                return true;
            }
        }
        return false;
    }

    boolean dragged(double x, double y, int button) {
        if (button != 0) return false;
        // Scans all entries, not only active ones, and moves the first dragging one found.
        for (Entry e : entries.values()) if (e.dragging) {
            drag(e, e.point(x, y).y());
            return true;
        }
        return false;
    }

    boolean released(int button) {
        if (button != 0) return false;
        boolean handled = false;
        for (Entry e : entries.values()) if (e.dragging) {
            e.dragging = false;
            handled = true;
        }
        return handled;
    }

    boolean wheel(double x, double y, double amount) {
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry e = active.get(i);
            Vector2f p = e.point(x, y);
            // The wheel hit test uses the recorded content area rather than the bar's own
            // geometry.
            if (p.x() < e.x || p.x() >= e.x + e.w || p.y() < e.y || p.y() >= e.y + e.h) continue;
            // A positive amount scrolls toward the top: offset 5 with amount 1.0 becomes 4,
            // clamped to 0..maxScroll.
            e.offset = Math.max(0, Math.min(e.geometry.maxScroll(), e.offset - (int) Math.round(amount)));
            return true;
        }
        return false;
    }

    private void drag(Entry e, double y) {
        ShopScrollbarGeometry.Geometry g = e.geometry;
        // Maps the thumb top's position along the track to an offset: trackY 50, grab 10, y 110,
        // maxScroll 200, travel 100 gives (110-50-10)*200/100 = 100; max(1, travel) stops a
        // zero-travel track from dividing by zero.
        e.offset = Math.max(0, Math.min(
                g.maxScroll(),
                (int) Math.round((y - g.trackY() - e.grab) * g.maxScroll() / Math.max(1, g.travel()))
        ));
    }
}
