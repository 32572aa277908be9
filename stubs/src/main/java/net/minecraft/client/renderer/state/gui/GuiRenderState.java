// Stand-in for Minecraft's GuiRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2fc;

/**
 * What one GUI frame queued. Nothing is drawn: the queued parts are kept, and each is also written
 * down in order as a {@link Drawn} line (kind, text, on-screen bounds, colour) so a host can print
 * what the screen shows.
 */
public class GuiRenderState {
    /** One visible thing of the frame; text is null for shapes, the texture for images, the item for items. */
    public record Drawn(int stratum, String kind, String text, ScreenRectangle bounds, int color) {
        @Override
        public String toString() {
            String where = bounds.left() + "," + bounds.top() + " " + bounds.width() + "x" + bounds.height();
            return kind + " " + where + String.format(" #%08X", color) + (text == null ? "" : " \"" + text + "\"");
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final List<GuiElementRenderState> elements = new ArrayList<>();
    private final List<GuiTextRenderState> texts = new ArrayList<>();
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    private int stratum;

    public void reset() {
        drawn.clear();
        elements.clear();
        texts.clear();
        items.clear();
        pictures.clear();
        stratum = 0;
    }

    public void nextStratum() { stratum++; }

    public void blurBeforeThisStratum() {}

    public void addGuiElement(GuiElementRenderState element) {
        element(element);
    }

    /** A blit drawn with the other blits of the current stratum. */
    public void addBlitToCurrentLayer(BlitRenderState blit) {
        element(blit);
    }

    private void element(GuiElementRenderState element) {
        elements.add(element);
        if (element instanceof ColoredRectangleRenderState rect) {
            if (rect.col1() >>> 24 != 0 || rect.col2() >>> 24 != 0) record("fill", null, element.bounds(), rect.col1());
        } else if (element instanceof BlitRenderState blit) {
            var texture = blit.textureSetup() == null ? null : blit.textureSetup().texture();
            record("image", texture == null ? null : texture.getLabel(), element.bounds(), blit.color());
        } else {
            record("shape", null, element.bounds(), -1);
        }
    }

    public void addText(GuiTextRenderState text) {
        texts.add(text);
        if (text.color() >>> 24 != 0) record("text", text.plainText(), text.bounds(), text.color());
    }

    public void addItem(GuiItemRenderState item) {
        items.add(item);
        record("item", item.name(), item.bounds(), -1);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) {
        pictures.add(picture);
        record("picture", picture.getClass().getSimpleName(), picture.bounds(), -1);
    }

    private void record(String kind, String text, ScreenRectangle bounds, int color) {
        if (bounds != null) drawn.add(new Drawn(stratum, kind, text, bounds, color));
    }

    /** Everything visible queued since the last reset, in the order it was queued. */
    public List<Drawn> drawn() { return Collections.unmodifiableList(drawn); }

    public List<GuiTextRenderState> texts() { return Collections.unmodifiableList(texts); }

    public List<GuiElementRenderState> elements() { return Collections.unmodifiableList(elements); }

    /** The rectangle x0,y0 to x1,y1 after the pose, cut to the scissor; null when nothing is left. */
    public static ScreenRectangle bounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, ScreenRectangle scissor) {
        ScreenRectangle rect = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0))
                .transformMaxBounds(pose);
        if (rect.width() <= 0 || rect.height() <= 0) return null;
        return scissor == null ? rect : rect.intersection(scissor);
    }
}
