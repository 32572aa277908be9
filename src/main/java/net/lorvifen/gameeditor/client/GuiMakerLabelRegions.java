/*
 * Keeps per-key state for scrollable label lists and text documents across frames, and records
 * which of them were drawn since the last beginFrame or newLayer so that clicks and wheel reach
 * only what is on screen. Each frame calls beginFrame with the mouse position, then list and
 * document while drawing, then the input methods. Click and wheel try the recorded regions newest
 * first and stop at the first one that consumes the event. Drag and release go to every stored
 * region, drawn this frame or not.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Input and state for complex labels drawn by the maker UI. */
final class GuiMakerLabelRegions {
    /**
     * Keyed by caller-chosen objects, and the same key reuses one instance; nothing here removes
     * entries.
     */
    private final Map<Object, EditorLabelList> lists = new LinkedHashMap<>();
    private final Map<Object, EditorLabelDocument> documents = new LinkedHashMap<>();
    private final Map<Object, Integer> selections = new HashMap<>();
    /**
     * Lists and documents in draw order; only these two types are ever added.
     */
    private final List<Object> active = new ArrayList<>();
    private int mouseX;
    private int mouseY;

    void beginFrame(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        active.clear();
    }

    /**
     * Clears the hit targets but keeps the mouse position, so regions drawn before this call stop
     * receiving clicks and wheel.
     */
    void newLayer() {
        active.clear();
    }

    EditorLabelList list(
            GuiGraphicsExtractor g,
            Font font,
            Object key,
            List<? extends List<? extends Component>> entries,
            int x,
            int y,
            int w,
            int h,
            int selected,
            int leading,
            int trailing,
            boolean centered
    ) {
        EditorLabelList list = lists.computeIfAbsent(key, k -> new EditorLabelList());
        list.entries(entries);
        list.padding(leading, trailing).centered(centered);
        list.bounds(font, x, y, w, h);
        Integer previous = selections.put(key, selected);
        // Reveals only on the first draw for a key or when the selection differs from the last
        // call: 3 then 3 skips it, 3 then 5 reveals 5, so the reveal runs once per change rather
        // than every frame.
        if (previous == null || previous != selected) list.reveal(selected);
        list.draw(g, font, selected, mouseX, mouseY);
        active.add(list);
        return list;
    }

    void document(
            GuiGraphicsExtractor g,
            Font font,
            Object key,
            String text,
            int x,
            int y,
            int w,
            int h,
            int color,
            boolean shadow,
            boolean centered
    ) {
        // The plain string goes through LegacyTextFormatting.render and is wrapped as a single
        // literal component before taking the component path.
        document(g, font, key, List.of(LorvifenGameEditorText.literal(LegacyTextFormatting.render(text))),
                x, y, w, h, color, shadow, centered);
    }

    void document(
            GuiGraphicsExtractor g,
            Font font,
            Object key,
            List<? extends Component> text,
            int x,
            int y,
            int w,
            int h,
            int color,
            boolean shadow,
            boolean centered
    ) {
        EditorLabelDocument document = documents.computeIfAbsent(key, k -> new EditorLabelDocument());
        document.text(text);
        document.bounds(font, x, y, w, h);
        document.draw(g, font, color, shadow, centered);
        active.add(document);
    }

    boolean clicked(double x, double y, int button) {
        // Walks backwards so the region drawn last, which is on top, gets the first chance.
        for (int i = active.size() - 1; i >= 0; i--) {
            Object value = active.get(i);
            // Anything that is not a list is treated as a document, since active holds only those
            // two types.
            if (value instanceof EditorLabelList list
                    ? list.mouseClicked(x, y, button)
                    : ((EditorLabelDocument) value).mouseClicked(x, y, button)) {
                return true;
            }
        }
        return false;
    }

    boolean wheel(double x, double y, double delta) {
        for (int i = active.size() - 1; i >= 0; i--) {
            Object value = active.get(i);
            if (value instanceof EditorLabelList list
                    ? list.wheel(x, y, delta)
                    : ((EditorLabelDocument) value).wheel(x, y, delta)) {
                return true;
            }
        }
        return false;
    }

    boolean dragged(double x, double y, int button) {
        // Stops at the first region that reports the drag as handled; lists are asked before
        // documents.
        for (EditorLabelList list : lists.values()) if (list.mouseDragged(x, y, button)) return true;
        for (EditorLabelDocument document : documents.values()) if (document.mouseDragged(x, y, button)) return true;
        return false;
    }

    boolean released(int button) {
        boolean consumed = false;
        // The non-short-circuit OR gives every region the release, even after one has reported it
        // consumed.
        for (EditorLabelList list : lists.values()) consumed |= list.mouseReleased(button);
        for (EditorLabelDocument document : documents.values()) consumed |= document.mouseReleased(button);
        return consumed;
    }
}
