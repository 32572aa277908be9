/*
 * Collects form controls, fields, captions and background panels for one editor scope, lets
 * EditorOwnerFormFlow reflow them, and draws captions and panels at their reflowed positions.
 * begin() resets the layout and marks it pending; control, field and caption then register items,
 * and the first finish() after begin() hands the captions to the flow and runs its layout, after
 * which finish() only redraws. frame() must run before each frame's caption and decoration calls,
 * because those lists are rebuilt every frame while registered controls persist until the next
 * begin(). Mouse input goes to the prose viewport first and then to the form flow.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class HudMakerLabelUi {
    private final EditorOwnerFormFlow forms = new EditorOwnerFormFlow();
    /**
     * Captions reused across frames under their original position key, so later text and colour
     * updates keep the bounds the flow assigned.
     */
    private final Map<String, Caption> captions = new LinkedHashMap<>();
    /**
     * Captions requested in the current frame; only these are laid out, tested against decorations
     * and drawn.
     */
    private final List<Caption> activeCaptions = new ArrayList<>();
    /**
     * Identity map, so keys that override equals stay distinct; each entry pairs the requested
     * rect with the rect the flow last assigned.
     */
    private final Map<Object, Tracked> controls = new IdentityHashMap<>();
    private final List<Decoration> decorations = new ArrayList<>();
    private final LabelViewportGroup prose = new LabelViewportGroup();
    /**
     * Set by begin() and cleared once finish() has run the layout.
     */
    private boolean pending;
    private final List<Component> summary = new ArrayList<>();

    /**
     * Controls and captions are cleared here rather than in frame(), because their flow positions
     * must survive between frames until the layout is rebuilt.
     */
    void begin(String scope) {
        this.forms.begin(scope);
        this.captions.clear();
        this.controls.clear();
        this.pending = true;
    }

    void region(int x, int y, int w, int h) {
        this.forms.region(x, y, w, h);
    }

    /**
     * Registers a control whose flow height may grow to fit wrapped text; the move callback
     * receives each reflowed rect so the caller can reposition the widget.
     */
    void control(Font font, Object key, int x, int y, int w, int oldHeight,
                 String text, boolean glyph, Consumer<EditorOwnerFormFlow.Rect> move) {
        // Glyph controls keep their height; text controls take the larger of the old height and
        // the wrapped-text height, so an old height of 20 with text needing 30 gives 30.
        int measured = glyph ? oldHeight
                : Math.max(oldHeight, EditorLabelUi.controlHeight(font, LorvifenGameEditorText.literal(text), w, 10));
        // The tracked original keeps the requested position, which finish() compares against
        // decoration areas.
        Tracked tracked = new Tracked(key, new EditorOwnerFormFlow.Rect(x, y, w, oldHeight));
        this.controls.put(key, tracked);
        this.forms.add(key, x, y, w, oldHeight, measured, "", false, r -> {
            tracked.current = r;
            EditorOwnerFormFlow.widget(key, r);
            move.accept(r);
        });
    }

    /**
     * Fields keep a fixed height (the measured height equals h), and the rect registered for the
     * widget is inset 5 px on the left and 4 px at the top, 10 px tall and at least 12 px wide.
     */
    void field(Object key, int x, int y, int w, int h, Consumer<EditorOwnerFormFlow.Rect> move) {
        Tracked tracked = new Tracked(key, new EditorOwnerFormFlow.Rect(x, y, w, h));
        this.controls.put(key, tracked);
        this.forms.add(key, x, y, w, h, h, "", false, r -> {
            tracked.current = r;
            EditorOwnerFormFlow.widget(key,
                    new EditorOwnerFormFlow.Rect(r.x() + 5, r.y() + 4, Math.max(12, r.width() - 10), 10));
            move.accept(r);
        });
    }

    void frame() { this.activeCaptions.clear(); this.decorations.clear(); this.prose.beginFrame(); }

    /**
     * Captions are identified by their x:y position, so two calls at the same point share one
     * entry and the last text wins; a caption keeps the width it was created with even if later
     * calls pass another.
     */
    void caption(String text, int x, int y, int width, int color, boolean shadow) {
        String key = x + ":" + y;
        Caption caption = this.captions.get(key);
        if (caption == null) {
            caption = new Caption(text, color, shadow, new EditorOwnerFormFlow.Rect(x, y, width, 10));
            this.captions.put(key, caption);
        }
        caption.text = text;
        caption.color = color;
        caption.shadow = shadow;
        this.activeCaptions.add(caption);
    }

    /**
     * Lays out on the first call after begin(), then draws panels behind their content, then
     * captions, and finally the flow's own widgets.
     */
    void finish(GuiGraphicsExtractor graphics, Font font) {
        if (this.pending) {
            for (Caption caption : this.activeCaptions) {
                EditorOwnerFormFlow.Rect source = caption.original;
                int width = source.width();
                for (Caption other : this.activeCaptions) {
                    // Narrows a caption so it ends 8 px before any caption that starts to its
                    // right on roughly the same row (within 8 px vertically); a 100 px caption at
                    // x 10 with a neighbour at x 70 shrinks to 52.
                    if (other != caption && other.original.x() > source.x()
                            && Math.abs(other.original.y() - source.y()) <= 8) {
                        width = Math.min(width, other.original.x() - source.x() - 8);
                    }
                }
                // Width is floored at 1 so a tightly packed neighbour cannot produce a zero or
                // negative width.
                this.forms.add(caption, source.x(), source.y(), Math.max(1, width), 10, 10,
                        caption.text, true, rect -> caption.bounds = rect);
            }
            this.forms.finish(font);
            this.pending = false;
        }
        // Each decoration becomes a panel spanning the reflowed vertical extent of every control
        // and caption whose original top-left corner lies inside its original rect, while keeping
        // the decoration's own x and width.
        for (Decoration decoration : this.decorations) {
            EditorOwnerFormFlow.Rect original = decoration.original();
            int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
            Object anchor = null;
            for (Tracked tracked : this.controls.values()) {
                if (inside(original, tracked.original)) {
                    top = Math.min(top, tracked.current.y());
                    bottom = Math.max(bottom, tracked.current.y() + tracked.current.height());
                    anchor = tracked.key;
                }
            }
            for (Caption caption : this.activeCaptions) {
                if (inside(original, caption.original)) {
                    top = Math.min(top, caption.bounds.y());
                    bottom = Math.max(bottom, caption.bounds.y() + caption.bounds.height());
                    // A tracked control is preferred as the clip anchor; a caption is used only
                    // when no control fell inside.
                    if (anchor == null) anchor = caption;
                }
            }
            // Decorations that enclose nothing are not drawn.
            if (anchor == null) continue;
            boolean clipped = this.forms.clip(graphics, anchor);
            try {
                // Pads 4 px above and below the content; content from y 40 to 70 gives a panel at
                // y 36 with height 38.
                DrmUiSkinRenderer.drawClientPanel(graphics, original.x(), top - 4,
                        original.width(), bottom - top + 8, decoration.fill(), decoration.border());
            } finally {
                this.forms.unclip(graphics, clipped);
            }
        }
        for (Caption caption : this.activeCaptions) {
            boolean clipped = this.forms.clip(graphics, caption);
            try {
                EditorOwnerFormFlow.Rect r = caption.bounds;
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(caption.text), r.x(), r.y(),
                        r.width(), caption.color, caption.shadow);
            } finally {
                this.forms.unclip(graphics, clipped);
            }
        }
        // Flow widgets are drawn last, so they appear above panels and captions.
        this.forms.draw(graphics);
    }

    /**
     * Only the child's top-left corner is tested, with the right and bottom edges exclusive.
     */
    private static boolean inside(EditorOwnerFormFlow.Rect area, EditorOwnerFormFlow.Rect child) {
        return child.x() >= area.x() && child.x() < area.x() + area.width()
                && child.y() >= area.y() && child.y() < area.y() + area.height();
    }
    void decoration(int x, int y, int width, int height, int fill, int border) {
        this.decorations.add(new Decoration(new EditorOwnerFormFlow.Rect(x, y, width, height), fill, border));
    }
    void prose(GuiGraphicsExtractor graphics, Font font, Object key, String text,
               int x, int y, int w, int h, int color, boolean shadow) {
        this.prose.drawParagraphs(graphics, font, key, List.of(LorvifenGameEditorText.literal(text)),
                x, y, w, h, color, shadow, false, null, 1.0f);
    }
    /**
     * Summary lines are collected between beginSummary() and endSummary() and drawn together as
     * paragraphs in one viewport.
     */
    void beginSummary() { this.summary.clear(); }

    /**
     * Only the low 24 RGB bits are kept as the line's text colour.
     */
    void summary(String text, int color) {
        this.summary.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(text),
                color & 0x00FFFFFF));
    }
    void endSummary(GuiGraphicsExtractor graphics, Font font, Object key, int x, int y, int w, int h) {
        this.prose.drawParagraphs(graphics, font, key, List.copyOf(this.summary), x, y, w, h,
                0xFFD8DDE8, false, false, null, 1.0f);
    }
    boolean clip(GuiGraphicsExtractor graphics, Object key) { return this.forms.clip(graphics, key); }
    void unclip(GuiGraphicsExtractor graphics, boolean clipped) { this.forms.unclip(graphics, clipped); }
    boolean allows(Object key, double x, double y) { return this.forms.allows(key, x, y); }
    /**
     * The prose viewport gets the first chance; the form flow sees the click only if prose did not
     * consume it.
     */
    boolean click(double x, double y, int button) { return this.prose.clicked(x, y, button) || this.forms.click(x, y, button); }
    boolean drag(double x, double y, int button) { return this.prose.dragged(x, y, button) || this.forms.drag(x, y, button); }
    /**
     * Both handlers receive the release regardless of order, and the result is true if either
     * consumed it.
     */
    boolean release(int button) { boolean result = this.prose.released(button); return this.forms.release(button) || result; }
    boolean wheel(double x, double y, double amount) { return this.prose.wheelOverflow(x, y, amount) || this.forms.wheel(x, y, amount); }
    void reveal(Object key) { this.forms.reveal(key); }

    private record Decoration(EditorOwnerFormFlow.Rect original, int fill, int border) {}

    private static final class Tracked {
        final Object key;
        final EditorOwnerFormFlow.Rect original;
        EditorOwnerFormFlow.Rect current;
        Tracked(Object key, EditorOwnerFormFlow.Rect original) {
            this.key = key;
            this.original = original;
            this.current = original;
        }
    }

    /**
     * original is fixed at creation and is used for overlap and decoration tests; bounds starts
     * equal to it and is replaced through the flow's callback.
     */
    private static final class Caption {
        String text;
        int color;
        boolean shadow;
        final EditorOwnerFormFlow.Rect original;
        EditorOwnerFormFlow.Rect bounds;
        Caption(String text, int color, boolean shadow, EditorOwnerFormFlow.Rect bounds) {
            this.text = text; this.color = color; this.shadow = shadow;
            this.original = bounds; this.bounds = bounds;
        }
    }
}
