package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared look and geometry of editor flyouts: the scrim and panels, the flyout layer, the JSON
 * load and save-as layouts, and the load list scrollbar. Coordinates are editor coordinates.
 */
public final class EditorFlyoutUi {
    private static final int PANEL_FILL = 0xF0181D24;
    private static final int PANEL_BORDER = 0xFF8DB7FF;
    private static final int INNER_FILL = 0xFF141B25;
    private static final int INNER_BORDER = 0xFF48515F;
    private static final int SCRIM = 0xA0060A10;
    private static final int PAD = 16;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 80;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int MIN_THUMB = 12;

    private EditorFlyoutUi() {
    }

    /**
     * The JSON load flyout: title and a help line, a search box, the file list, and a footer with
     * a destructive action on the left and the primary and cancel actions on the right.
     */
    public record LoadLayout(int x, int y, int width, int height,
            int titleX, int titleY, int extensionX, int extensionY, int extensionWidth,
            int searchX, int searchY, int searchWidth, int searchHeight,
            int listX, int listY, int listWidth, int listHeight,
            int footerY, int buttonHeight, int primaryX, int primaryWidth, int cancelX, int cancelWidth,
            int destructiveX, int destructiveWidth) {
        /** Rows of the height that fit the list, with 8 px kept free; at least 1. */
        public int visibleRows(int rowHeight) {
            return Math.max(1, (listHeight - 8) / Math.max(1, rowHeight));
        }
    }

    /** The save-as flyout: title, a name field, the resulting path, and the footer actions. */
    public record SaveAsLayout(int x, int y, int width, int height, int titleX, int titleY,
            int nameLabelX, int nameLabelY, int nameX, int nameY, int nameWidth,
            int pathLabelX, int pathLabelY, int pathX, int pathY, int pathWidth,
            int footerY, int buttonHeight, int primaryX, int primaryWidth, int cancelX, int cancelWidth) {
    }

    /** Scrollbar geometry; a bar that is not visible takes no clicks. */
    public record Scrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        /** The hit area is widened 6 px sideways because the track is thin. */
        public boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        public boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        /** Where the thumb was grabbed; a press on the track grabs the thumb's middle. */
        public int grabOffset(double mouseY) {
            return thumbContains(mouseY)
                    ? Math.max(0, Math.min(thumbHeight, (int) Math.round(mouseY) - thumbY))
                    : thumbHeight / 2;
        }
    }

    /**
     * Centred in the editor, 360 to 640 wide and 300 to 460 tall with 32 px to spare on each side
     * where possible. A 960x540 editor gives a 640x460 panel at (160, 40).
     */
    public static LoadLayout jsonLoadLayout(int editorWidth, int editorHeight) {
        int width = Math.min(640, Math.max(360, editorWidth - PAD * 4));
        int height = Math.min(460, Math.max(300, editorHeight - PAD * 4));
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int inner = width - PAD * 2;
        int footerY = y + height - BUTTON_HEIGHT - 10;
        int listY = y + 82;
        int cancelX = x + width - PAD - BUTTON_WIDTH;
        return new LoadLayout(x, y, width, height,
                x + PAD, y + 14, x + PAD, y + 32, inner,
                x + PAD, y + 54, inner, BUTTON_HEIGHT,
                x + PAD, listY, inner, Math.max(BUTTON_HEIGHT, footerY - 8 - listY),
                footerY, BUTTON_HEIGHT, cancelX - 8 - BUTTON_WIDTH, BUTTON_WIDTH, cancelX, BUTTON_WIDTH,
                x + PAD, BUTTON_WIDTH);
    }

    /** Centred in the editor, 320 to 460 wide and 176 tall. */
    public static SaveAsLayout jsonSaveAsLayout(int editorWidth, int editorHeight) {
        int width = Math.min(460, Math.max(320, editorWidth - PAD * 4));
        int height = 176;
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int fieldX = x + 90;
        int fieldWidth = width - 90 - PAD;
        int cancelX = x + width - PAD - BUTTON_WIDTH;
        return new SaveAsLayout(x, y, width, height, x + PAD, y + 14,
                x + PAD, y + 44, fieldX, y + 38, fieldWidth,
                x + PAD, y + 78, fieldX, y + 78, fieldWidth,
                y + height - BUTTON_HEIGHT - 10, BUTTON_HEIGHT, cancelX - 8 - BUTTON_WIDTH, BUTTON_WIDTH, cancelX, BUTTON_WIDTH);
    }

    /** Darkens everything drawn so far over width by height. */
    public static void drawScrim(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.fill(0, 0, width, height, SCRIM);
    }

    public static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientFlyoutPanel(graphics, x, y, width, height, PANEL_FILL, PANEL_BORDER);
    }

    public static void drawInnerPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, x, y, width, height, INNER_FILL, INNER_BORDER);
    }

    /**
     * Starts the flyout layer: what follows draws above everything before it and is clipped to
     * the editor's width by height. Pair every begin with an end.
     */
    public static void begin(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.nextStratum();
        graphics.enableScissor(0, 0, width, height);
    }

    public static void end(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }

    /** Draws the owner screen, darkens it, then draws the flyout in its own layer. */
    public static void renderModal(GuiGraphicsExtractor graphics, int width, int height, Runnable background, Runnable flyout) {
        if (background != null) background.run();
        graphics.nextStratum();
        drawScrim(graphics, width, height);
        begin(graphics, width, height);
        try {
            if (flyout != null) flyout.run();
        } finally {
            end(graphics);
        }
    }

    /**
     * The scrollbar at the right edge of the load list. Example: a list of 300 with 40 entries and
     * 12 visible rows gives a 292 px track and an 87 px thumb.
     */
    public static Scrollbar loadScrollbar(LoadLayout layout, int total, int visibleRows, int scroll) {
        int x = layout.listX() + layout.listWidth() - SCROLLBAR_WIDTH - 4;
        int y = layout.listY() + 4;
        int height = Math.max(1, layout.listHeight() - 8);
        int visible = Math.max(1, visibleRows);
        int max = Math.max(0, total - visible);
        if (max <= 0) return new Scrollbar(x, y, SCROLLBAR_WIDTH, height, y, height, false);
        int thumb = Math.min(height, Math.max(MIN_THUMB, height * visible / Math.max(1, total)));
        int thumbY = y + (height - thumb) * Math.max(0, Math.min(max, scroll)) / max;
        return new Scrollbar(x, y, SCROLLBAR_WIDTH, height, thumbY, thumb, true);
    }

    public static void drawLoadScrollbar(GuiGraphicsExtractor graphics, LoadLayout layout, int total, int visibleRows, int scroll,
            boolean dragging) {
        Scrollbar bar = loadScrollbar(layout, total, visibleRows, scroll);
        if (!bar.visible()) return;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(),
                bar.thumbHeight(), true, dragging)) return;
        graphics.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 0x66111820);
        graphics.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(),
                dragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    /** The scroll that puts the grabbed point of the thumb under the pointer. */
    public static int loadScrollFromMouse(LoadLayout layout, int total, int visibleRows, double mouseY, int grabOffset) {
        Scrollbar bar = loadScrollbar(layout, total, visibleRows, 0);
        if (!bar.visible()) return 0;
        int max = Math.max(0, total - Math.max(1, visibleRows));
        int travel = Math.max(1, bar.height() - bar.thumbHeight());
        int local = Math.max(0, Math.min(travel, (int) Math.round(mouseY) - bar.y() - Math.max(0, Math.min(bar.thumbHeight(), grabOffset))));
        return Math.max(0, Math.min(max, Math.round(local * max / (float) travel)));
    }
}
