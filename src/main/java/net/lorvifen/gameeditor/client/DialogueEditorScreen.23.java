package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active, String title, String meta, String text, String detail) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            this.worldX = worldX; this.worldY = worldY; this.name = name; this.active = active;
            this.title = title; this.meta = meta; this.text = text; this.detail = detail;
        }

        /**
         * Edges are inclusive, so a point on the border counts as inside.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        int centerX() {
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }
    }

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private BlueprintRect blueprintDetailRect;

    private BlueprintRect textStyleRect;
    private final EditorHoverTextController hoverText = new EditorHoverTextController();

    private BlueprintRect textStylePaletteRect;

    private BlueprintRect textStyleHexRect;

    private BlueprintRect textStyleCopyRect;

    private BlueprintRect textStylePasteRect;

    private BlueprintRect textStyleBoldRect;

    private BlueprintRect textStyleItalicRect;

    private BlueprintRect textStyleUnderlineRect;

    private BlueprintRect textStyleStrikeRect;

    private BlueprintRect textStyleApplyRect;

    private BlueprintRect textStyleClearRect;

    private BlueprintRect textStyleCloseRect;

    private EditBox textStyleHexBox;

    /**
     * -1 in both selection bounds means no selection; applyTextStyleToSelection treats that as
     * nothing to apply.
     */
    private int textStyleStart = -1;

    private int textStyleEnd = -1;

    private int textStyleR = 255;

    private int textStyleG = 255;

    private int textStyleB = 255;

    private boolean textStyleBold;

    private boolean textStyleItalic;

    private boolean textStyleUnderline;

    private boolean textStyleStrike;

    /**
     * Set by Clear. It only changes the Clear button's shade and the guide text until Apply runs;
     * setting a colour resets it.
     */
    private boolean textStyleClearPending;

    private double blueprintZoom = 1.0D;

    private void updateTextStyleDraftFromHexInput(String value) {
        Integer rgb = parseTextStyleHexInput(value);
        if (rgb == null) {
            return;
        }
        // rgb is packed as 0xRRGGBB; each channel is shifted down and masked to 0-255. Picking any
        // colour cancels a pending Clear.
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
    }

    /**
     * Returns false and leaves the draft colour untouched when the field does not parse. On
     * success the field is rewritten in the formatted form of the draft.
     */
    private boolean syncTextStyleDraftFromHexField(boolean showInvalidMessage) {
        Integer rgb = parseTextStyleHexInput(getBoxValue(textStyleHexBox));
        if (rgb == null) {
            if (showInvalidMessage) {
                showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
            }
            return false;
        }
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
        setBoxValue(textStyleHexBox, textStyleHexColor());
        return true;
    }

    private void copyTextStyleColorCode() {
        // An unparsable field is reset to the current draft, so the copied code and the visible
        // field match.
        if (!syncTextStyleDraftFromHexField(false) && textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(textStyleHexColor());
        }
        showStatus(tr("text_style_color_copied", "Color code copied:") + " " + textStyleHexColor());
    }

    private void pasteTextStyleColorCode() {
        Minecraft minecraft = Minecraft.getInstance();
        String clipboard = minecraft == null ? "" : minecraft.keyboardHandler.getClipboard();
        Integer rgb = parseTextStyleHexInput(clipboard);
        // On an unparsable clipboard the field is restored to the draft colour rather than left
        // holding partial input.
        if (rgb == null) {
            if (textStyleHexBox != null) {
                setBoxValue(textStyleHexBox, textStyleHexColor());
            }
            showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
            return;
        }
        textStyleR = (rgb >> 16) & 0xff;
        textStyleG = (rgb >> 8) & 0xff;
        textStyleB = rgb & 0xff;
        textStyleClearPending = false;
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        showStatus(tr("text_style_color_pasted", "Color code pasted:") + " " + textStyleHexColor());
    }

    private void applyTextStyleToSelection(boolean clear, boolean closeAfter) {
        // The selection is half-open [textStyleStart, textStyleEnd). An empty or unset selection
        // (-1) saves nothing and just closes the menu.
        if (textStyleStart < 0 || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonObject node = currentNode();
        JsonArray styles = DialogueDocument.array(node, "textStyles");
        JsonArray next = new JsonArray();
        for (JsonElement element : styles) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            // Any existing style touching the selection is dropped whole, not trimmed. The
            // selection then has at most the one new style. A style with missing bounds reads as
            // end -1 and so is always kept.
            if (start >= textStyleEnd || end <= textStyleStart) {
                next.add(style);
            }
        }
        if (!clear) {
            JsonObject style = new JsonObject();
            style.addProperty("start", textStyleStart);
            style.addProperty("end", textStyleEnd);
            style.addProperty("color", textStyleHexColor());
            style.addProperty("bold", textStyleBold);
            style.addProperty("italic", textStyleItalic);
            style.addProperty("underline", textStyleUnderline);
            style.addProperty("strikethrough", textStyleStrike);
            next.add(style);
        }
        node.add("textStyles", next);
        if (closeAfter) {
            closeTextStyleMenu();
        }
        showStatus(clear ? "Text style cleared." : "Text style applied.");
    }

    /**
     * Shifts the node's saved style ranges so they stay on the same characters after the text
     * changes from oldText to newText. Styles that become empty or had no valid range are dropped.
     * Surviving style objects are updated in place and written back as a new array.
     */
    private void adjustNodeTextStylesForEdit(JsonObject node, String oldText, String newText) {
        if (node == null) {
            return;
        }
        String before = oldText == null ? "" : oldText;
        String after = newText == null ? "" : newText;
        if (before.equals(after) || !node.has("textStyles")) {
            return;
        }

        // The changed span is found by trimming the common prefix, then the common suffix.
        // Example: "hello world" to "hello brave world" gives start 6, removed 0, inserted 6,
        // delta 6.
        int start = 0;
        int maxCommon = Math.min(before.length(), after.length());
        while (start < maxCommon && before.charAt(start) == after.charAt(start)) {
            start++;
        }

        int oldEnd = before.length();
        int newEnd = after.length();
        // Suffix trimming stops at start so prefix and suffix never overlap. Without this, "aa" to
        // "aaa" would count the same characters twice and give a negative removed length.
        while (oldEnd > start && newEnd > start && before.charAt(oldEnd - 1) == after.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }

        int removedLength = oldEnd - start;
        int insertedLength = newEnd - start;
        int delta = insertedLength - removedLength;
        int replacedEnd = start + removedLength;

        JsonArray adjusted = new JsonArray();
        for (JsonElement element : DialogueDocument.array(node, "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < 0 || styleEnd <= styleStart) {
                continue;
            }

            // Ranges are half-open [start, end). In the example above, a style [0,5) is untouched
            // and a style on "world" [6,11) shifts to [12,17). A style overlapping the edit keeps
            // its start and only moves its end, so [3,8) becomes [3,14).
            if (styleEnd <= start) {
                // Text before the edit.
            } else if (styleStart >= replacedEnd) {
                styleStart += delta;
                styleEnd += delta;
            } else {
                styleEnd += delta;
            }

            styleStart = clamp(styleStart, 0, after.length());
            // The end is clamped to at least the new start, so a deletion that swallows a whole
            // style collapses it to zero length; the next check then drops it.
            styleEnd = clamp(styleEnd, styleStart, after.length());
            if (styleEnd <= styleStart) {
                continue;
            }
            style.addProperty("start", styleStart);
            style.addProperty("end", styleEnd);
            adjusted.add(style);
        }
        node.add("textStyles", adjusted);
    }

    private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        // Rects are laid out again each frame before anything reads them, because the draw calls
        // below rely on those positions.
        layoutTextStyleMenuRects();
        drawFlyoutPanel(graphics, textStyleRect);
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        int w = textStyleRect.width;
        graphics.drawString(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.text.palette"), x + 16, y + 14, 0xffa7ff70, false);
        graphics.drawString(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.target_dialogue_text_6222c5"), x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, tr("text_style_hex", "Hex color"), x + 16, y + 38, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (textStyleHexRect != null) {
            boolean focused = isFocusedWidget(textStyleHexBox);
            graphics.fill(textStyleHexRect.x, textStyleHexRect.y,
                    textStyleHexRect.x + textStyleHexRect.width,
                    textStyleHexRect.y + textStyleHexRect.height,
                    focused ? 0xff162538 : 0xff141b25);
            graphics.renderOutline(textStyleHexRect.x, textStyleHexRect.y,
                    textStyleHexRect.width, textStyleHexRect.height, focused ? 0xff9dc5ff : 0xff5a6573);
            if (textStyleHexBox != null) {
                textStyleHexBox.render(graphics, mouseX, mouseY, 0.0F);
            }
        }
        drawTextStyleButton(graphics, textStyleCopyRect, tr("text_style_copy", "Copy"), mouseX, mouseY, 0xff20252d);
        drawTextStyleButton(graphics, textStylePasteRect, tr("text_style_paste", "Paste"), mouseX, mouseY, 0xff20252d);
        graphics.drawString(font, "R " + clamp(textStyleR, 0, 255), x + 16, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "G " + clamp(textStyleG, 0, 255), x + 92, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "B " + clamp(textStyleB, 0, 255), x + 168, y + 87, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Channels are masked to 0-255 and combined with full alpha for the swatch fill.
        int color = 0xff000000 | ((textStyleR & 0xff) << 16) | ((textStyleG & 0xff) << 8) | (textStyleB & 0xff);
        int swatchX = x + w - 134;
        int swatchY = y + 50;
        graphics.drawString(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected"), swatchX, swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.fill(swatchX, swatchY, x + w - 16, swatchY + 34, color);
        graphics.renderOutline(swatchX, swatchY, x + w - 16 - swatchX, 34, 0xff9dc5ff);
        graphics.drawString(font, textStyleHexColor(), swatchX + 8, swatchY + 12, textStyleReadableTextColor(), false);
        drawTextStylePalette(graphics);
        drawTextStyleToggle(graphics, textStyleBoldRect, "B", textStyleBold, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleItalicRect, "I", textStyleItalic, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleUnderlineRect, "U", textStyleUnderline, mouseX, mouseY);
        drawTextStyleToggle(graphics, textStyleStrikeRect, "S", textStyleStrike, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleApplyRect, "Apply", mouseX, mouseY, 0xff2d4a34);
        drawTextStyleButton(graphics, textStyleClearRect, "Clear", mouseX, mouseY, textStyleClearPending ? 0xff6a3030 : 0xff4a2d34);
        drawTextStyleButton(graphics, textStyleCloseRect, "Close", mouseX, mouseY, 0xff20252d);
        String guide = textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it.";
        graphics.drawString(font, guide, x + 16, y + textStyleRect.height - 30, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The tooltip is drawn last so it sits above every control in the menu.
        renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
    }

    private void drawTextStylePalette(GuiGraphics graphics) {
        if (textStylePaletteRect == null) {
            return;
        }
        int cell = 3;
        // The palette is filled in 3px cells; min() clips the last row and column to the palette
        // bounds when the size is not a multiple of 3.
        for (int py = 0; py < textStylePaletteRect.height; py += cell) {
            for (int px = 0; px < textStylePaletteRect.width; px += cell) {
                int color = textStyleColorFromPalette(px, py, textStylePaletteRect.width, textStylePaletteRect.height);
                graphics.fill(
                        textStylePaletteRect.x + px,
                        textStylePaletteRect.y + py,
                        textStylePaletteRect.x + Math.min(textStylePaletteRect.width, px + cell),
                        textStylePaletteRect.y + Math.min(textStylePaletteRect.height, py + cell),
                        0xff000000 | color
                );
            }
        }
        graphics.renderOutline(textStylePaletteRect.x, textStylePaletteRect.y, textStylePaletteRect.width, textStylePaletteRect.height, 0xff9dc5ff);
    }

    private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String text, boolean active, int mouseX, int mouseY) {
        drawTextStyleButton(graphics, rect, text, mouseX, mouseY, active ? 0xff345a32 : 0xff20252d);
    }

    private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String text, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xff2e4a70 : baseFill;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        // The label is centred but kept at least 4px from the left edge when it is wider than the
        // button.
        int tx = rect.x + Math.max(4, (rect.width - font.width(text)) / 2);
        graphics.drawString(font, text, tx, rect.y + 7, 0xffffffff, false);
    }

    private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Regions are rebuilt each frame so the hover areas follow the current layout and null
        // rects add nothing.
        hoverText.clearRegions();

        addTextStyleHover(textStyleBoldRect, "lorvifen.editor.hover.text_style.bold");
        addTextStyleHover(textStyleItalicRect, "lorvifen.editor.hover.text_style.italic");
        addTextStyleHover(textStyleUnderlineRect, "lorvifen.editor.hover.text_style.underline");
        addTextStyleHover(textStyleStrikeRect, "lorvifen.editor.hover.text_style.strikethrough");
        addTextStyleHover(textStyleCopyRect, "lorvifen_rpg_maker.editor.dialogue.text_style_copy_help");
        addTextStyleHover(textStylePasteRect, "lorvifen_rpg_maker.editor.dialogue.text_style_paste_help");
        addTextStyleHover(textStyleApplyRect, "lorvifen.editor.hover.text_style.apply");
        addTextStyleHover(textStyleClearRect, "lorvifen.editor.hover.text_style.clear");
        addTextStyleHover(textStyleCloseRect, "lorvifen.editor.hover.text_style.close");

        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private void addTextStyleHover(BlueprintRect rect, String key) {
        if (rect == null) {
            return;
        }
        hoverText.addRegion(
                rect.x,
                rect.y,
                rect.width,
                rect.height,
                () -> LorvifenGameEditorText.translateIfKey(key, true)
        );
    }

    /**
     * Channels are clamped before packing so an out-of-range field cannot spill into a
     * neighbouring channel.
     */
    private String textStyleHexColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        return HexColorCode.formatRgb((r << 16) | (g << 8) | b);
    }

    private int textStyleReadableTextColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        // Weighted luminance picks dark or white text on the swatch. White (255,255,255) gives
        // 255, which is over 150, so dark text is used. Pure blue (0,0,255) gives 29, so white
        // text is used.
        int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
        return luminance > 150 ? 0xff101116 : 0xffffffff;
    }

    private int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorColorPalette.palette(x, y, width, height);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int parseEditorHexColor(String value, int fallback) {
        Integer parsed = parseTextStyleHexInput(value);
        return parsed == null ? fallback : parsed.intValue();
    }

    static Integer parseTextStyleHexInput(String value) {
        return HexColorCode.parseRgb(value);
    }

    private void drawBlueprintPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xe50b1c30);
        // Grid spacing scales with zoom but never drops below 8px; at zoom 1.0 it is 18px. Because
        // grid is at least 8, the max() is always grid * 4, so every fourth line (72px at zoom
        // 1.0) is drawn brighter.
        int grid = Math.max(8, (int) Math.round(18.0D * blueprintZoom));
        for (int vx = x; vx < x + w; vx += grid) {
            int color = ((vx - x) % Math.max(grid, grid * 4) == 0) ? 0x88478dff : 0x33478dff;
            graphics.fill(vx, y, vx + 1, y + h, color);
        }
        for (int vy = y; vy < y + h; vy += grid) {
            int color = ((vy - y) % Math.max(grid, grid * 4) == 0) ? 0x88478dff : 0x33478dff;
            graphics.fill(x, vy, x + w, vy + 1, color);
        }
        graphics.renderOutline(x, y, w, h, 0xff6fa8ff);
    }

    private void drawBlueprintArtwork(GuiGraphics graphics) {
        if (blueprintDetailRect != null) {
            drawPanel(graphics, blueprintDetailRect.x, blueprintDetailRect.y, blueprintDetailRect.width, blueprintDetailRect.height);
        }

        // Links are drawn before the cards so card fills cover the line ends inside the cards.
        drawBlueprintLinks(graphics);

        for (BlueprintCard card : blueprintCards) {
            int fill = card.active ? 0xee233758 : 0xee252a33;
            int border = card.active ? 0xff9dc5ff : 0xff566173;
            graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
        if (card.active) {
            graphics.renderOutline(card.x - 3, card.y - 3, card.width + 6, card.height + 6, 0xff4e8dff);
            graphics.renderOutline(card.x - 1, card.y - 1, card.width + 2, card.height + 2, 0xffbbd6ff);
        }
            graphics.renderOutline(card.x, card.y, card.width, card.height, border);
            graphics.fill(card.x + 8, card.y + card.height - 18, card.x + card.width - 8, card.y + card.height - 17, card.active ? 0xff8db7ff : 0xff3a4558);
            completeLabels.drawParagraphs(
                    graphics,
                    font,
                    card.name,
                    List.of(LorvifenGameEditorText.literal(card.title), LorvifenGameEditorText.literal(card.meta), LorvifenGameEditorText.literal(card.text), LorvifenGameEditorText.literal(card.detail)),
                    card.x + 10,
                    card.y + 8,
                    card.width - 20,
                    card.height - 16,
                    DrmUiTextColors.primary(),
                    false,
                    false,
                    null,
                    1.0F
            );
        }
    }

    private void drawBlueprintLinks(GuiGraphics graphics) {
        // Cards are looked up by name. If two cards share a name, the later one wins as the link
        // target.
        Map<String, BlueprintCard> cardByName = new HashMap<>();
        for (BlueprintCard card : blueprintCards) {
            cardByName.put(card.name, card);
        }

        for (BlueprintCard sourceCard : blueprintCards) {
            JsonObject node = nodeByName(sourceCard.name);
            // Only "start" nodes draw their routes, in one colour. Choice actions of type "goto"
            // draw links in a second colour from any node. Unknown targets are skipped inside
            // drawBlueprintLink.
            if ("start".equals(nodeType(node))) {
                for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                    if (!routeElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject route = routeElement.getAsJsonObject();
                    BlueprintCard target = cardByName.get(DialogueDocument.string(route, "goto", ""));
                    drawBlueprintLink(graphics, sourceCard, target, 0xff4ec2a5);
                }
            }

            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    if (!actionElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject action = actionElement.getAsJsonObject();
                    if (!"goto".equals(DialogueDocument.string(action, "type", ""))) {
                        continue;
                    }
                    BlueprintCard target = cardByName.get(DialogueDocument.string(action, "value", ""));
                    drawBlueprintLink(graphics, sourceCard, target, 0xff7b8fda);
                }
            }
        }
    }

    private void drawBlueprintLink(GuiGraphics graphics, BlueprintCard source, BlueprintCard target, int color) {
        // Links to a missing card and self-links are not drawn, since a self-link would have zero
        // length.
        if (source == null || target == null || source == target) {
            return;
        }
        // Start the line on the source card's border, toward the target centre.
        int[] from = cardEdgePoint(source, target.centerX(), target.centerY());
        // End the line on the target card's border, toward the source centre.
        int[] to = cardEdgePoint(target, source.centerX(), source.centerY());
        drawDottedLine(graphics, from[0], from[1], to[0], to[1], color);
        // Square marker at the target end, showing the link's direction.
        graphics.fill(to[0] - 3, to[1] - 3, to[0] + 4, to[1] + 4, color);
    }

    /**
     * Returns the point on {@code card}'s border along the ray from the card centre
     * toward ({@code targetX}, {@code targetY}). Used to start/end link lines on a
     * card's edge rather than through its interior.
     */
    private int[] cardEdgePoint(BlueprintCard card, int targetX, int targetY) {
        double cx = card.centerX();
        double cy = card.centerY();
        double dx = targetX - cx;
        double dy = targetY - cy;
        // When the centres coincide both ratios would be 0/0 (NaN), so the centre itself is
        // returned.
        if (Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D) {
            return new int[]{(int) Math.round(cx), (int) Math.round(cy)};
        }
        double halfW = card.width / 2.0D;
        double halfH = card.height / 2.0D;
        double scale = Math.min(Math.abs(halfW / dx), Math.abs(halfH / dy));
        return new int[]{
                (int) Math.round(cx + dx * scale),
                (int) Math.round(cy + dy * scale)
        };
    }

}
