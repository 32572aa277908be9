/*
 * Measures, draws and stacks HUD captions that can be wrapped and scaled. measure wraps text into
 * rows of 10 unscaled units and reports the size after scaling. draw and pair both build on
 * measure, so what is painted matches what was measured. place then takes the authored boxes and
 * the measured heights and moves boxes down where a caption above them grew.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Deterministic measurement and planar placement for authored HUD captions. */
public final class HudLabelFlow {
	private HudLabelFlow() {
	}

	/**
	 * lines is copied into an unmodifiable list, so the record cannot change through the caller's
	 * list.
	 */
	public record Text(List<FormattedCharSequence> lines, float scale, int width, int height) {
		public Text {
			lines = List.copyOf(lines);
		}
	}

	public record Box(int x, int y, int width, int height) {
	}

	/**
	 * amountX and amountY are the amount block's offsets from the block's top-left; height covers
	 * both parts.
	 */
	public record Pair(int nameWidth, int amountX, int amountY, int amountWidth, int height) {
	}

	/**
	 * Wraps on the caller's layout space and returns the actual scaled rectangle to paint.
	 * Every wrapped row takes 10 units before scaling.
	 */
	public static Text measure(Font font, String raw, int width, float scale) {
		// A scale that is NaN, infinite, zero or negative is treated as 1.
		float sourceScale = Float.isFinite(scale) && scale > 0F ? scale : 1F;
		String text = raw == null ? "" : raw;
		List<FormattedCharSequence> lines = text.isEmpty()
			? List.of()
			: font.split(Component.literal(text), Math.max(1, (int)Math.floor(Math.max(1, width) / sourceScale)));
		int actualWidth = 0;
		for (FormattedCharSequence line : lines) {
			actualWidth = Math.max(actualWidth, (int)Math.ceil(font.width(line) * sourceScale));
		}
		// Height is the row count times 10 times the scale, rounded up: 3 rows at 1.5 give 45.
		return new Text(lines, sourceScale, actualWidth, (int)Math.ceil(lines.size() * 10 * sourceScale));
	}

	/** Draws one boxed, scaled, horizontally aligned text block and returns its painted height. */
	public static int draw(
		GuiGraphicsExtractor graphics,
		Font font,
		String raw,
		int x,
		int y,
		int width,
		float scale,
		int color,
		boolean shadow,
		String alignment
	) {
		Text text = measure(font, raw, width, scale);
		graphics.pose().pushMatrix();
		try {
			// Translates and then scales, so rows are laid out in unscaled units and scaled about
			// the block's top-left corner.
			graphics.pose().translate(x, y);
			graphics.pose().scale(text.scale, text.scale);
			// The box width in unscaled units; each row's free space is measured against it for
			// alignment.
			float local = Math.max(1, width) / text.scale;
			for (int index = 0; index < text.lines.size(); index++) {
				FormattedCharSequence line = text.lines.get(index);
				float free = Math.max(0F, local - font.width(line));
				// Any alignment other than RIGHT or CENTER (case-insensitive), including null,
				// draws left-aligned.
				float lineX = "RIGHT".equalsIgnoreCase(alignment) ? free
					: "CENTER".equalsIgnoreCase(alignment) ? free / 2F : 0F;
				graphics.text(font, line, Math.round(lineX), index * 10, DrmTextColor.legacy(color), shadow);
			}
		} finally {
			// The pop is in a finally block, so the pose stack stays balanced even if drawing
			// throws.
			graphics.pose().popMatrix();
		}
		return text.height;
	}

	/** Resolves the final name/amount rectangles from their real measured block heights. */
	public static Pair pair(
		Font font,
		String name,
		String amount,
		int width,
		float nameScale,
		float amountScale,
		boolean showName,
		boolean showAmount
	) {
		int measuredWidth = Math.max(1, width);
		// With only one part visible, that part takes the full width at offset 0, and a hidden
		// amount contributes no height.
		if (!showName) {
			int height = showAmount ? measure(font, amount, measuredWidth, amountScale).height : 0;
			return new Pair(measuredWidth, 0, 0, measuredWidth, height);
		}
		if (!showAmount) {
			return new Pair(measuredWidth, 0, 0, measuredWidth, measure(font, name, measuredWidth, nameScale).height);
		}
		int gap = 8;
		int amountNatural = (int)Math.ceil(font.width(amount == null ? "" : amount) * amountScale);
		// Name and amount go side by side when the width is at least 96, or when the name, the
		// amount and the 8 px gap fit on one line.
		boolean sideBySide = measuredWidth >= 96
			|| font.width(name == null ? "" : name) * nameScale + amountNatural + gap <= measuredWidth;
		if (sideBySide) {
			// The amount column is its natural width, but at least 32 and at most half the width.
			// Width 120 with a natural width of 20 gives 32, leaving 120 - 32 - 8 = 80 for the
			// name and putting the amount at x 88.
			int amountWidth = Math.min(Math.max(1, measuredWidth / 2), Math.max(32, amountNatural));
			int nameWidth = Math.max(1, measuredWidth - amountWidth - gap);
			int height = Math.max(
				measure(font, name, nameWidth, nameScale).height,
				measure(font, amount, amountWidth, amountScale).height
			);
			return new Pair(nameWidth, nameWidth + gap, 0, amountWidth, height);
		}
		// When stacked, the amount starts 2 px below the name's measured height.
		int differentY = 2;
		int nameHeight = measure(font, name, measuredWidth, nameScale).height;
		return new Pair(
			measuredWidth,
			0,
			nameHeight + differentY,
			measuredWidth,
			nameHeight + differentY + measure(font, amount, measuredWidth, amountScale).height
		);
	}

	/**
	 * Reflow in the owner's authored plane, top to bottom. A box lying below an earlier box it
	 * overlaps horizontally is pushed down so that it keeps its authored gap to that box's
	 * placed bottom edge; other boxes stay anchored.
	 */
	public static List<Box> place(List<Box> authored, List<Integer> heights) {
		// Both lists must be the same length, because heights.get(index) is matched to
		// authored.get(index).
		if (authored.size() != heights.size()) {
			throw new IllegalArgumentException("HUD bounds/height count");
		}
		List<Box> placed = new ArrayList<>(authored);
		List<Integer> order = new ArrayList<>();
		for (int index = 0; index < authored.size(); index++) {
			order.add(index);
		}
		// Boxes are processed top to bottom, and left to right within a row, so every box that
		// could push a box has been placed before it.
		order.sort(Comparator.comparingInt((Integer index) -> authored.get(index).y)
			.thenComparingInt(index -> authored.get(index).x));
		List<Integer> placedIndices = new ArrayList<>();
		for (int index : order) {
			Box source = authored.get(index);
			int y = source.y;
			for (int other : placedIndices) {
				Box sourceOther = authored.get(other);
				Box placedOther = placed.get(other);
				// A box is pushed only by earlier boxes it lies entirely below (in authored
				// positions) and overlaps horizontally; boxes side by side at the same y do not
				// affect each other.
				if (source.y >= sourceOther.y + sourceOther.height
					&& source.x < sourceOther.x + sourceOther.width
					&& source.x + source.width > sourceOther.x) {
					// Keeps the authored gap from the pusher's placed bottom. If the pusher was
					// authored at y 0 with height 10 and grew to 30, a box authored at y 14 (gap
					// 4) moves to 34.
					y = Math.max(y, placedOther.y + placedOther.height + source.y - sourceOther.y - sourceOther.height);
				}
			}
			// A box only grows to its measured height, never shrinks below its authored height.
			placed.set(index, new Box(source.x, y, source.width, Math.max(source.height, heights.get(index))));
			placedIndices.add(index);
		}
		// The result is unmodifiable and in the same index order as the input, not in placement
		// order.
		return List.copyOf(placed);
	}
}
