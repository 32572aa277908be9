package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Hover regions of a screen, each with help text read when it is shown. Where regions overlap,
 * the one added last wins.
 */
public final class EditorHoverTextController {
    private final List<Region> regions = new ArrayList<>();

    public void addRegion(int x, int y, int width, int height, Supplier<String> text) {
        regions.add(new Region(x, y, width, height, () -> "", text));
    }

    /** A region whose help has a title line above its text. */
    public void addRegion(int x, int y, int width, int height, Supplier<String> title, Supplier<String> text) {
        regions.add(new Region(x, y, width, height, title, text));
    }

    public void clearRegions() {
        regions.clear();
    }

    /** The lowest bottom edge of the regions, or 0 without regions. */
    public int contentBottom() {
        int bottom = 0;
        for (Region region : regions) bottom = Math.max(bottom, region.y + region.height);
        return bottom;
    }

    /** Shows the help of the region under the pointer; true when one was shown. */
    public boolean render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int viewportWidth, int viewportHeight,
            boolean shadow) {
        Region region = at(mouseX, mouseY);
        return region != null && EditorHoverTextUi.draw(graphics, font, region.title.get(), region.text.get(), mouseX, mouseY,
                viewportWidth, viewportHeight, shadow);
    }

    /**
     * For regions laid out in scrolled content: only a pointer inside the clip rectangle counts,
     * and it is moved down by the scroll before the regions are tested. The help is drawn at the
     * pointer.
     */
    public boolean renderScrolled(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int viewportWidth,
            int viewportHeight, int clipX, int clipY, int clipWidth, int clipHeight, int scroll, boolean shadow) {
        if (!inside(mouseX, mouseY, clipX, clipY, clipWidth, clipHeight)) return false;
        Region region = at(mouseX, mouseY + scroll);
        return region != null && EditorHoverTextUi.draw(graphics, font, region.title.get(), region.text.get(), mouseX, mouseY,
                viewportWidth, viewportHeight, shadow);
    }

    private Region at(int x, int y) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region region = regions.get(i);
            if (inside(x, y, region.x, region.y, region.width, region.height)) return region;
        }
        return null;
    }

    private static boolean inside(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private record Region(int x, int y, int width, int height, Supplier<String> title, Supplier<String> text) {
    }
}
