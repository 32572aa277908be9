/*
 * Keeps one label document per caller-supplied key, reused across frames, and records which
 * documents were drawn this frame so mouse input can be routed to them. Callers run beginFrame,
 * then the draw calls, then pass input events. Wheel and click events go to the most recently
 * drawn document first and stop at the first one that consumes them. Drags go in draw order, and
 * releases reach every active document.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Keeps label documents under stable owners across rebuilds and input calls. */
final class LabelViewportGroup {
    private final Map<Object, EditorLabelDocument> documents = new LinkedHashMap<>();
    private final List<EditorLabelDocument> active = new ArrayList<>();

    /**
     * Must run before each frame's draws. Otherwise documents from earlier frames would still take
     * input and appear more than once in the list.
     */
    void beginFrame() { active.clear(); }

    void draw(GuiGraphicsExtractor g, Font f, Object key, String text, int x, int y, int w, int h, int color, boolean shadow, boolean center, UiRenderProfile profile) {
        // Without a profile the text is drawn directly with no document, so it never joins the
        // active list and receives no input.
        if (profile == null) {
            EditorLabelUi.drawControl(g, f, LorvifenGameEditorText.literal(LegacyTextFormatting.render(text)), x, y, w, h, 0, center, color, shadow);
            return;
        }
        drawParagraphs(g, f, key, List.of(LorvifenGameEditorText.literal(LegacyTextFormatting.render(text))), x, y, w, h, color, shadow, center, profile, 1.0f);
    }

    void drawParagraphs(GuiGraphicsExtractor g, Font f, Object key, List<? extends Component> text, int x, int y, int w, int h, int color, boolean shadow, boolean center, UiRenderProfile profile, float scale) {
        // The same key returns the same document, so its state survives rebuilds; width and height
        // are kept at least 1.
        EditorLabelDocument document = documents.computeIfAbsent(key, k -> new EditorLabelDocument());
        document.text(text);
        document.textScale(scale);
        document.bounds(f, x, y, Math.max(1, w), Math.max(1, h));
        document.rightAligned(false).profile(profile).draw(g, f, color, shadow, center);
        active.add(document);
    }

    void drawAligned(GuiGraphicsExtractor g, Font f, Object key, List<? extends Component> text, int x, int y, int w, int h, int color, boolean center, boolean right, UiRenderProfile profile, float scale) {
        EditorLabelDocument document = documents.computeIfAbsent(key, k -> new EditorLabelDocument());
        document.text(text);
        document.textScale(scale);
        document.bounds(f, x, y, Math.max(1, w), Math.max(1, h));
        // Unlike drawParagraphs, this takes right alignment from the caller and never draws a
        // shadow.
        document.rightAligned(right).profile(profile).draw(g, f, color, false, center);
        active.add(document);
    }

    boolean wheel(double x, double y, double delta) {
        for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).wheel(x, y, delta)) return true;
        return false;
    }

    boolean wheelOverflow(double x, double y, double delta) {
        // Only documents that report scrollable may take the wheel here.
        for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).scrollable() && active.get(i).wheel(x, y, delta)) return true;
        return false;
    }

    boolean clicked(double x, double y, int button) {
        for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).mouseClicked(x, y, button)) return true;
        return false;
    }

    boolean dragged(double x, double y, int button) {
        for (EditorLabelDocument d : active) if (d.mouseDragged(x, y, button)) return true;
        return false;
    }

    boolean released(int button) {
        boolean consumed = false;
        // The OR keeps calling every document after one has consumed the release.
        for (EditorLabelDocument d : active) consumed |= d.mouseReleased(button);
        return consumed;
    }
}
