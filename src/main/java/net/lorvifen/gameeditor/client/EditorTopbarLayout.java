/*
 * Gives fixed pixel positions for the top bar: a row of 20-wide icons spaced 6 apart from x 16,
 * with a divider drawn 8 below them.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared geometry for the editor top action bar.
 */
public final class EditorTopbarLayout {
    public static final int Y = 16;
    public static final int ICON_SIZE = 20;
    public static final int ICON_GAP = 6;

    public static final int BACK_X = 16;
    /**
     * Each slot adds 26, so FORWARD_X is 42, EDITORS_X 68 and RESET_X 198. The reset icon ends at
     * 218, 10 short of ACTION_X.
     */
    public static final int FORWARD_X = BACK_X + ICON_SIZE + ICON_GAP;
    public static final int EDITORS_X = FORWARD_X + ICON_SIZE + ICON_GAP;
    public static final int CREATE_NEW_X = EDITORS_X + ICON_SIZE + ICON_GAP;
    public static final int LOAD_X = CREATE_NEW_X + ICON_SIZE + ICON_GAP;
    public static final int SAVE_X = LOAD_X + ICON_SIZE + ICON_GAP;
    public static final int SAVE_AS_X = SAVE_X + ICON_SIZE + ICON_GAP;
    public static final int RESET_X = SAVE_AS_X + ICON_SIZE + ICON_GAP;
    public static final int RESET_WIDTH = ICON_SIZE;
    public static final int ACTION_X = 228;
    public static final int HELP_WIDTH = ICON_SIZE;
    /**
     * 16 + 20 + 8 = 44.
     */
    public static final int DIVIDER_Y = Y + ICON_SIZE + 8;

    private EditorTopbarLayout() {
    }

    public static void drawDivider(GuiGraphicsExtractor graphics, int editorWidth) {
        int x = BACK_X;
        // Mirrors the left inset on the right. The max keeps the width at least 1 when the editor
        // is 32 or narrower.
        int width = Math.max(1, editorWidth - x * 2);
        DrmUiSkinRenderer.drawClientDivider(graphics, x, DIVIDER_Y, width, 0xFF3A3F4A);
    }
}
