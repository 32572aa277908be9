/*
 * Per screen, keeps the label documents drawn in the current frame and sends mouse wheel, click,
 * drag and release events to them. Drawing stores each document under a caller key, together with
 * the inverse of the pose matrix in effect when it was drawn. Input methods use that inverse to
 * turn screen mouse coordinates into the document's own space. beginFrame must run before each
 * frame's draws, because it is the only call that empties the per-frame active list.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** Routes mouse input to the label documents drawn on a screen during the current frame. */
final class GuiComponentLabelViewport {
    /**
     * Each screen gets its own group. WeakHashMap keys are held weakly, so a group can be dropped
     * once its screen is no longer referenced elsewhere.
     */
    private static final Map<Screen, Group> GROUPS = new WeakHashMap<>();

    private GuiComponentLabelViewport() {
    }

    private static Group group(Screen owner) {
        return GROUPS.computeIfAbsent(owner, key -> new Group());
    }

    /**
     * Clears only the per-frame active list. Entries stay in the group keyed by caller key, so the
     * same document object, and whatever state it holds, is reused on the next frame.
     */
    static void beginFrame(Screen owner) {
        group(owner).active.clear();
    }

    static void draw(GuiGraphicsExtractor g, Font font, Object key, String text, int x, int y, int width,
            int height, int color, float textScale, boolean centered, UiRenderProfile profile) {
        // Converts the legacy-formatted string into one literal paragraph and then takes the same
        // path as drawParagraphs.
        drawParagraphs(g, font, key, List.of(LorvifenGameEditorText.literal(LegacyTextFormatting.render(text))), x, y,
                width, height, color, textScale, centered, profile);
    }

    static void drawParagraphs(GuiGraphicsExtractor g, Font font, Object key, List<? extends Component> paragraphs,
            int x, int y, int width, int height, int color, float textScale, boolean centered,
            UiRenderProfile profile) {
        // The owner is the screen Minecraft currently shows, not one passed in. Input only reaches
        // this entry when the same screen is later passed to wheel, clicked, dragged or released.
        // With no screen open, nothing is drawn or recorded.
        Screen owner = Minecraft.getInstance().gui.screen();
        if (owner == null) {
            return;
        }
        Group group = group(owner);
        Entry entry = group.entries.computeIfAbsent(key, ignored -> new Entry());
        // Saves the inverse of the current pose so later mouse positions can be mapped back into
        // the coordinates the document was laid out in.
        entry.inverse.set(g.pose()).invert();
        entry.document.text(paragraphs);
        entry.document.textScale(textScale);
        // Width and height are raised to at least 1, so a zero or negative size still gives the
        // document a valid box.
        entry.document.bounds(font, x, y, Math.max(1, width), Math.max(1, height));
        entry.document.profile(profile).draw(g, font, color, false, centered);
        // Added in draw order, so the last entry in the list is the one drawn on top.
        group.active.add(entry);
    }

    static boolean wheel(Screen owner, double mouseX, double mouseY, double amount) {
        List<Entry> active = group(owner).active;
        // Walks from the last drawn entry to the first, so the topmost scrollable document under
        // the mouse takes the wheel event first.
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry entry = active.get(i);
            Vector2f point = entry.point(mouseX, mouseY);
            if (entry.document.scrollable() && entry.document.wheel(point.x, point.y, amount)) {
                return true;
            }
        }
        return false;
    }

    static boolean clicked(Screen owner, double mouseX, double mouseY, int button) {
        List<Entry> active = group(owner).active;
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry entry = active.get(i);
            Vector2f point = entry.point(mouseX, mouseY);
            if (entry.document.mouseClicked(point.x, point.y, button)) {
                return true;
            }
        }
        return false;
    }

    static boolean dragged(Screen owner, double mouseX, double mouseY, int button) {
        // Unlike clicks, drags are offered in draw order, earliest drawn first, and the first
        // document that reports handling the drag stops the loop.
        for (Entry entry : group(owner).active) {
            Vector2f point = entry.point(mouseX, mouseY);
            if (entry.document.mouseDragged(point.x, point.y, button)) {
                return true;
            }
        }
        return false;
    }

    static boolean released(Screen owner, int button) {
        boolean consumed = false;
        // Every active document receives the release, even after one has consumed it, so none is
        // left in a held state. The result is true if any of them consumed it.
        for (Entry entry : group(owner).active) {
            consumed |= entry.document.mouseReleased(button);
        }
        return consumed;
    }

    private static final class Group {
        /**
         * Holds entries by caller key across frames, and LinkedHashMap keeps them in
         * first-insertion order.
         */
        final Map<Object, Entry> entries = new LinkedHashMap<>();
        /**
         * Holds this frame's drawn entries. An entry drawn twice in one frame appears twice.
         */
        final List<Entry> active = new ArrayList<>();
    }

    private static final class Entry {
        final EditorLabelDocument document = new EditorLabelDocument();
        final Matrix3x2f inverse = new Matrix3x2f();

        /**
         * Maps a screen-space mouse position through the saved inverse pose into the document's
         * local space.
         */
        Vector2f point(double x, double y) {
            return inverse.transformPosition(new Vector2f((float) x, (float) y));
        }
    }
}
