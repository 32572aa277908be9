/*
 * Turns a mixed list of tooltip text and tooltip components into stacked rows that fit the width
 * chosen by TooltipNativeLayoutPolicy.anchor from the rails, and draws those rows. build filters
 * the input through bodyElements, wraps text with the font and shrinks components to fit, then
 * sums the row heights so the policy can place the block. The returned Body keeps the rows and the
 * placement, and Body.draw paints them top to bottom using each row's stored scale and height.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

final class TooltipNativeContent {
    private TooltipNativeContent() {
    }

    /**
     * Drops every element whose text equals the fixed marker string, and, when hasAuthoredTitle is
     * set, only the first element whose text equals title. An element whose text is null is never
     * dropped, because both equals checks return false for it. The returned list is immutable, and
     * List.copyOf throws if an element is null.
     */
    static <T> List<T> bodyElements(List<T> elements, Function<T, String> text, String title, boolean hasAuthoredTitle) {
        List<T> content = new ArrayList<>();
        boolean titleSkipped = false;
        for (T element : elements) {
            String value = text.apply(element);
            if ("\u2063\u2063\u200b\u2063".equals(value)) {
                continue;
            }
            if (hasAuthoredTitle && !titleSkipped && title.equals(value)) {
                titleSkipped = true;
                continue;
            }
            content.add(element);
        }
        return List.copyOf(content);
    }

    static Body build(List<Either<FormattedText, TooltipComponent>> elements, Font font, String title,
            boolean hasAuthoredTitle, List<TooltipNativeLayoutPolicy.Box> rails, int width, int marketBottom) {
        TooltipNativeLayoutPolicy.Anchor anchor = TooltipNativeLayoutPolicy.anchor(rails, width);
        List<Row> rows = new ArrayList<>();
        // Components map to null text, so bodyElements never filters them out.
        for (var element : bodyElements(elements, value -> value.left().map(FormattedText::getString).orElse(null),
                title, hasAuthoredTitle)) {
            if (element.left().isPresent()) {
                // Each wrapped text line becomes its own unscaled row with a fixed advance of 10.
                for (FormattedCharSequence line : font.split(element.left().orElseThrow(), anchor.width())) {
                    rows.add(new Row(ClientTooltipComponent.create(line), 1F, 10));
                }
            } else {
                ClientTooltipComponent component = ClientTooltipComponent.create(element.right().orElseThrow());
                // Components are only ever shrunk, never enlarged, and the Math.max guards against
                // a zero width. For example, an anchor width of 120 and a component width of 240
                // give a scale of 0.5, and a height of 30 then becomes ceil(15) = 15, with a
                // minimum of 1.
                float scale = Math.min(1F, anchor.width() / (float) Math.max(1, component.getWidth(font)));
                rows.add(new Row(component, scale, Math.max(1, (int) Math.ceil(component.getHeight(font) * scale))));
            }
        }
        // Returns null rather than an empty Body when nothing survives filtering, so callers must
        // handle null.
        if (rows.isEmpty()) {
            return null;
        }
        int height = rows.stream().mapToInt(Row::height).sum();
        return new Body(List.copyOf(rows), TooltipNativeLayoutPolicy.place(anchor, rails, height, marketBottom));
    }

    record Row(ClientTooltipComponent component, float scale, int height) {
    }

    record Body(List<Row> rows, TooltipNativeLayoutPolicy.Placement placement) {
        /**
         * Draws each row at y plus the running sum of the earlier rows' stored heights, so rows
         * stack by their scaled heights rather than by remeasured ones. Text and image are drawn
         * in separate strata, so the image layer lands above the text. Popping the pose in finally
         * keeps the matrix stack balanced even if a component throws.
         */
        void draw(Font font, GuiGraphicsExtractor graphics, int x, int y) {
            int ty = 0;
            for (Row row : rows) {
                graphics.pose().pushMatrix();
                try {
                    graphics.pose().translate(x, y + ty);
                    graphics.pose().scale(row.scale(), row.scale());
                    row.component().extractText(graphics, font, 0, 0);
                    graphics.nextStratum();
                    row.component().extractImage(font, 0, 0, 0, 0, graphics);
                    graphics.nextStratum();
                } finally {
                    graphics.pose().popMatrix();
                }
                ty += row.height();
            }
        }
    }
}
