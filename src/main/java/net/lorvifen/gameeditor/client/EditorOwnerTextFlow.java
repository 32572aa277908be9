/*
 * Lays out and draws editor text labels and content callbacks together with native controls
 * through one EditorOwnerFormFlow, in the order they were requested. Callers reset a scope,
 * declare regions and native controls, then each frame call beginFrame, text or content, and
 * finally draw. draw rebuilds the flow layout only when a signature of the frame's inputs changes,
 * then paints each entry at its committed rectangle inside the flow's clip. Input events go
 * straight to the same flow, and caller keys for text and content are swapped for their Paint
 * objects, which are the keys the flow knows.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Combines editor-owned labels and owner clips in one render-order flow. */
final class EditorOwnerTextFlow {
    private record Region(int x, int y, int width, int height) {}
    /**
     * measured holds the reserved height passed to nativeControl, not a measured value.
     */
    private record Native(Object key, EditorOwnerFormFlow.Rect original, int measured, String label,
            Consumer<EditorOwnerFormFlow.Rect> onCommittedLayout) {}

    /**
     * Mutable per-key paint state reused across frames; source is the requested rectangle and
     * actual the one the flow last committed.
     */
    private static final class Paint {
        final Object key;
        EditorOwnerFormFlow.Rect source;
        EditorOwnerFormFlow.Rect actual;
        String text = "";
        int color;
        boolean shadow;
        boolean centered;
        int measured;
        Consumer<EditorOwnerFormFlow.Rect> render;

        Paint(Object key) {
            this.key = key;
        }
    }

    private final EditorOwnerFormFlow flow = new EditorOwnerFormFlow();
    private final List<Region> regions = new ArrayList<>();
    private final List<Native> natives = new ArrayList<>();
    /**
     * Kept across reset and beginFrame so each key keeps one Paint object, which is the identity
     * used by allows, clip and reveal.
     */
    private final Map<Object, Paint> paints = new LinkedHashMap<>();
    /**
     * Paints requested since beginFrame, in call order; using one key twice in a frame adds the
     * same Paint twice.
     */
    private final List<Paint> frame = new ArrayList<>();
    private String scope = "";
    /**
     * An empty list never equals a built signature, which always holds at least the scope and
     * native count, so the first draw after reset always rebuilds.
     */
    private List<Object> signature = List.of();

    void reset(String scopeId) {
        scope = scopeId;
        regions.clear();
        natives.clear();
        frame.clear();
        signature = List.of();
        flow.cancelCapture();
    }

    void region(int x, int y, int width, int height) {
        regions.add(new Region(x, y, Math.max(1, width), Math.max(1, height)));
    }

    void nativeControl(Object owner, int x, int y, int width, int height, int reservedHeight, String text,
            Consumer<EditorOwnerFormFlow.Rect> onCommittedLayout) {
        natives.add(new Native(owner, new EditorOwnerFormFlow.Rect(x, y, width, height),
                reservedHeight, text == null ? "" : text, onCommittedLayout));
    }

    /**
     * Regions and native controls stay in place until the next reset.
     */
    void beginFrame() {
        frame.clear();
    }

    /**
     * The source height is a fixed 10 while the returned height is wrapped to the width, so a
     * width of 0 is measured as 1.
     */
    int text(Object key, Font font, String text, int x, int y, int width, int color, boolean shadow, boolean centered) {
        Paint paint = paints.computeIfAbsent(key, Paint::new);
        paint.text = text == null ? "" : text;
        paint.color = color;
        paint.shadow = shadow;
        paint.centered = centered;
        paint.render = null;
        paint.source = new EditorOwnerFormFlow.Rect(x, y, Math.max(1, width), 10);
        paint.measured = EditorLabelUi.height(font, LorvifenGameEditorText.literal(paint.text), Math.max(1, width));
        frame.add(paint);
        return paint.measured;
    }

    /**
     * Width and height are not clamped here, and the height also serves as the measured height.
     */
    void content(Object key, int x, int y, int width, int height, Consumer<EditorOwnerFormFlow.Rect> render) {
        Paint paint = paints.computeIfAbsent(key, Paint::new);
        paint.text = "";
        paint.source = new EditorOwnerFormFlow.Rect(x, y, width, height);
        paint.measured = height;
        paint.render = render;
        frame.add(paint);
    }

    /**
     * Native controls add only their count to the signature, so moving one without changing the
     * count does not rebuild until reset clears the signature.
     */
    void draw(GuiGraphicsExtractor graphics, Font font) {
        List<Object> next = new ArrayList<>();
        next.add(scope);
        next.addAll(regions);
        next.add(natives.size());
        for (Paint paint : frame) {
            next.add(paint.key);
            next.add(paint.source);
            next.add(paint.text);
            next.add(paint.measured);
            next.add(paint.render != null);
        }
        if (!signature.equals(next)) {
            flow.begin(scope);
            for (Region region : regions) {
                flow.region(region.x, region.y, region.width, region.height);
            }
            for (Native control : natives) {
                flow.add(control.key, control.original.x(), control.original.y(), control.original.width(),
                    control.original.height(), control.measured, control.label, false, control.onCommittedLayout);
            }
            for (Paint paint : frame) {
                // If the flow never calls back with a committed rectangle, the paint keeps drawing
                // at its source.
                paint.actual = paint.source;
                flow.add(paint, paint.source.x(), paint.source.y(), paint.source.width(), paint.source.height(),
                    paint.measured, paint.text, paint.render == null, rect -> paint.actual = rect);
            }
            flow.finish(font);
            signature = List.copyOf(next);
        }
        for (Paint paint : frame) {
            // When the signature is unchanged, actual still holds the rectangle committed by the
            // last rebuild.
            EditorOwnerFormFlow.Rect rect = paint.actual != null ? paint.actual : paint.source;
            boolean clipped = flow.clip(graphics, paint);
            // The finally block undoes the clip even if a render callback throws.
            try {
                if (paint.render != null) {
                    paint.render.accept(rect);
                } else if (paint.centered) {
                    EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(paint.text),
                        rect.x(), rect.y(), rect.width(), rect.height(), 0, true, paint.color, paint.shadow);
                } else {
                    EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(paint.text), rect.x(), rect.y(),
                        rect.width(), paint.color, paint.shadow);
                }
            } finally {
                flow.unclip(graphics, clipped);
            }
        }
        flow.draw(graphics);
    }

    /**
     * Keys with a Paint resolve to it because the flow registered that object, while native owners
     * pass through unchanged.
     */
    private Object identity(Object key) {
        Paint paint = paints.get(key);
        return paint != null ? paint : key;
    }

    boolean allows(Object key, double x, double y) {
        return flow.allows(identity(key), x, y);
    }

    boolean clip(GuiGraphicsExtractor graphics, Object key) {
        return flow.clip(graphics, identity(key));
    }

    void unclip(GuiGraphicsExtractor graphics, boolean clipped) {
        flow.unclip(graphics, clipped);
    }

    /**
     * Each input handler returns the flow's answer directly.
     */
    boolean wheel(double x, double y, double delta) {
        return flow.wheel(x, y, delta);
    }

    boolean click(double x, double y, int button) {
        return flow.click(x, y, button);
    }

    boolean drag(double x, double y, int button) {
        return flow.drag(x, y, button);
    }

    boolean release(int button) {
        return flow.release(button);
    }

    void reveal(Object key) {
        flow.reveal(identity(key));
    }
}
