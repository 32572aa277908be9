/*
 * Lays out and draws the pieces of a teleporter travel screen: a wrapping strip of tabs, plain
 * list rows, rows with a price, and a framed preview area. `tabs` only computes cell rectangles,
 * and the caller paints each cell with `tab`, which shows either the tab's media icon or its name.
 * `row` and `moneyRow` draw their text through `control`, and each skin call that returns false is
 * replaced by a flat fill or panel. Every method is static and no state is kept between calls.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class TeleporterTravelUi {
    /**
     * Callback that draws a tab's media inside a square; `tab` ignores the boolean it returns.
     */
    interface MediaRenderer {
        boolean draw(TeleporterMedia media, int x, int y, int width, int height);
    }

    /**
     * A tab whose media is non-null and not `emptyValue()` is drawn as an icon; any other tab
     * shows its name.
     */
    record Tab(String name, TeleporterMedia media) {
    }

    private TeleporterTravelUi() {
    }

    /**
     * Places tabs left to right and starts a new row when the next one would pass `width - 8`.
     * Icon tabs are 28 wide, and text tabs are the text width plus 16, kept within 40..176; every
     * tab is then capped to the line width. Tabs are 6 apart, and rows are `height + 4` apart.
     * Example: width 100 gives a line of 92, and three 60-wide text tabs land at (0,0), (0,24) and
     * (0,48), because 66 + 60 passes 92.
     */
    static LabelFlowLayout.Flow tabs(Font font, List<Tab> values, int width, int viewportHeight) {
        List<LabelFlowLayout.Cell> cells = new ArrayList<>();
        int x = 0;
        int y = 0;
        int maximumWidth = Math.max(1, width - 8);
        int height = Math.max(1, Math.min(20, viewportHeight));

        for (int index = 0; index < values.size(); index++) {
            Tab value = values.get(index);
            boolean iconTab = value.media() != null && !value.media().emptyValue();
            int tabWidth = Math.min(maximumWidth, iconTab
                ? 28
                : Math.min(176, Math.max(40, font.width(value.name()) + 16)));
            // The `x > 0` test never wraps the first tab of a row, so no empty row is left behind.
            if (x > 0 && x + tabWidth > maximumWidth) {
                x = 0;
                y += height + 4;
            }
            cells.add(new LabelFlowLayout.Cell(index, x, y, tabWidth, height));
            x += tabWidth + 6;
        }

        // The content ends at the bottom of the last row, and an empty tab list has height 0.
        int contentHeight = cells.isEmpty() ? 0 : (y + height);
        // A block shorter than the viewport is centred vertically. For example, a viewport of 60
        // holding one row of 20 gives an offset of 20; the integer division rounds down.
        int offset = Math.max(0, (viewportHeight - contentHeight) / 2);
        if (offset > 0) {
            // The cells are records, so shifted copies are built; `toList()` leaves the list
            // unmodifiable.
            cells = cells.stream()
                .map(cell -> new LabelFlowLayout.Cell(cell.index(), cell.x(), cell.y() + offset,
                    cell.width(), cell.height()))
                .toList();
        }
        // The reported height includes the centring offset, so it is measured from the top of the
        // viewport.
        return new LabelFlowLayout.Flow(cells, contentHeight + offset);
    }

    /**
     * Draws one line of text vertically centred in `height`, with newlines turned into spaces. The
     * label box starts 2 above the text baseline and is `lineHeight + 4` tall. Example: height 20
     * and lineHeight 9 give textY = y + 6 and a box from y + 4 that is 13 tall.
     */
    static void control(GuiGraphicsExtractor graphics, Font font, String value, int x, int y,
        int width, int height, int color, boolean centered
    ) {
        int textY = y + Math.max(0, (height - font.lineHeight) / 2) + 1;
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(value.replace("\n", " ")), x, textY - 2, width, font.lineHeight + 4, 0, centered, color, false);
    }

    static void tab(GuiGraphicsExtractor graphics, Font font, UiRenderProfile profile, Tab definition,
        int x, int y, int width, int height, boolean selected, boolean hovered, int color,
        MediaRenderer mediaRenderer
    ) {
        // Selected and hovered tabs both ask the skin for the highlighted button. If the skin
        // draws nothing, a flat fill is used, whose colour depends only on `selected`.
        if (!DrmUiSkinRenderer.drawButton(graphics, profile, x, y, width, height, true,
            selected || hovered)) {
            graphics.fill(x, y, x + width, y + height,
                selected ? 0x555D4B31 : 0x243E4145);
        }

        boolean iconTab = definition.media() != null && !definition.media().emptyValue();
        if (iconTab) {
            // The icon is at most 16 square and keeps at least 2 pixels clear on each side. For
            // example, a 28×20 tab gets a 16-pixel icon at (x + 6, y + 2).
            int size = Math.max(1, Math.min(16, Math.min(width - 4, height - 4)));
            mediaRenderer.draw(definition.media(), x + (width - size) / 2,
                y + (height - size) / 2, size, size);
        } else {
            // The name is inset 5 pixels on each side; a selected tab uses a fixed text colour
            // instead of `color`.
            control(graphics, font, definition.name(), x + 5, y, Math.max(1, width - 10),
                height, selected ? 0xFFFFDEAD : color, true);
        }
    }

    static void row(GuiGraphicsExtractor graphics, Font font, UiRenderProfile profile, String text,
        int x, int y, int width, int height, boolean selected, boolean hovered,
        boolean available, int color
    ) {
        // Only selected or hovered rows get a background, and because of short-circuiting the list
        // card is tried only for those rows.
        if ((selected || hovered) && !GuiSpriteComponentSkin.drawListCard(graphics, profile,
            x, y, width, height, selected, hovered)) {
            graphics.fill(x, y, x + width, y + height,
                selected ? 0x403A7BFF : 0x163E4145);
        }

        // Unavailable rows use grey text whether or not they are selected.
        control(graphics, font, text, x + 12, y, Math.max(1, width - 22), height,
            available
                ? (selected ? 0xFFFFDEAD : color)
                : 0xFF8B8B89, false);
        // The divider runs along the row's last pixel line, inset 10 at each end.
        DrmUiSkinRenderer.drawDivider(graphics, profile, x + 10, y + height - 1, Math.max(1, width - 20),
            0x555D6061);
    }

    static void moneyRow(GuiGraphicsExtractor graphics, Font font, UiRenderProfile profile, String name,
        String price, int x, int y, int width, int height, boolean selected, boolean hovered,
        boolean available, int color
    ) {
        // Reuses `row` with empty text to get the background and divider, then draws the name and
        // the price separately.
        row(graphics, font, profile, "", x, y, width, height, selected, hovered, available, color);
        // The price box is the price width plus 20, at most half the row and never below 21.
        // Example: width 200 and a price 30 wide give cost 50, a name area of 122, and a price box
        // starting at x + 142.
        int cost = Math.min(Math.max(21, width / 2), 20 + font.width(price));
        control(graphics, font, name, x + 12, y, Math.max(1, width - cost - 28), height,
            available ? (selected ? 0xFFFFDEAD : color) : 0xFF8B8B89, false);
        NumismaticsMoneyUi.draw(graphics, font, price, x + width - cost - 8, y + 2, cost,
            Math.max(1, height - 4), available ? color : 0xFF8B8B89, 1);
    }

    static void previewFrame(GuiGraphicsExtractor graphics, UiRenderProfile profile,
        int x, int y, int width, int height
    ) {
        // Falls back to a plain panel when the skin has no icon field.
        if (!DrmUiSkinRenderer.drawIconField(graphics, profile, x, y, width, height)) {
            DrmUiSkinRenderer.drawPanel(graphics, profile, x, y, width, height, 0,
                0xFF685E4B);
        }
    }
}
