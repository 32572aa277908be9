/*
 * Computes button rectangles for dialogue choices, the scrollable viewport around them, scrollbar
 * thumb sizes, and wrapped label lines. layout places labels into groups and moves a group's
 * overflow onto extra lines. It sizes each button from its wrapped label, and label uses the same
 * wrap to produce the lines that are drawn. A text size becomes a scale against the 9 pixel base
 * line height, and widths are divided by that scale before wrapping, so the supplied measure
 * always works at base size.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import net.lorvifen.gameeditor.dialogue.DialogueChoiceTextSize;

final class DialogueChoiceFlowLayout {
	static final int INSET_X = 16;
	static final int INSET_Y = 10;
	static final int LINE_HEIGHT = 9;
	static final int LINE_STEP = 10;
	static final int SCROLLBAR_SPACE = 10;

	record Rect(int x, int y, int w, int h) {
	}

	record Layout(List<Rect> buttons, int contentHeight) {
	}

	record Viewport(int y, int height) {
	}

	record Label(List<String> lines, float scale, int height) {
	}

	private DialogueChoiceFlowLayout() {
	}

	static Layout layout(List<String> labels, int width, int top, int right, int bottom, int left, int gapX, int gapY,
			int maximumWidth, int minimumHeight, int columns, int rows, boolean horizontal,
			boolean dynamicWidth, ToIntFunction<String> measure) {
		return layout(labels, width, top, right, bottom, left, gapX, gapY, maximumWidth, minimumHeight,
				columns, rows, horizontal, dynamicWidth, LINE_HEIGHT, measure);
	}

	static Layout layout(List<String> labels, int width, int top, int right, int bottom, int left,
			int gapX, int gapY, int maximumWidth, int minimumHeight, int columns, int rows,
			boolean horizontal, boolean dynamicWidth, int textSize, ToIntFunction<String> measure) {
		int count = labels.size();
		double scale = DialogueChoiceTextSize.clamp(textSize) / (double) LINE_HEIGHT;
		ToIntFunction<String> scaledMeasure = text -> (int) Math.ceil(measure.applyAsInt(text) * scale);
		int availableWidth = Math.max(18, width - left - right);
		int configuredRows = Math.max(1, Math.min(count, rows));
		int configuredColumns = Math.max(1, Math.min(count, columns));
		// Horizontal mode makes one group per configured row, each holding every configuredRows-th
		// label; e.g. 5 labels in 2 rows give groups {0,2,4} and {1,3}. Otherwise each group is a
		// row of configuredColumns labels in order.
		int groups = horizontal ? configuredRows : (count + configuredColumns - 1) / configuredColumns;
		int cellsPerGroup = horizontal ? (count + configuredRows - 1) / configuredRows : configuredColumns;
		// Splits the available width evenly among a group's cells after the gaps, capped at
		// maximumWidth and floored at 18; e.g. 300 wide with 3 cells and gap 6 gives 96.
		int staticWidth = Math.max(18, Math.min(maximumWidth,
				(availableWidth - Math.max(0, cellsPerGroup - 1) * gapX) / Math.max(1, cellsPerGroup)));
		if (!dynamicWidth && count == 1) {
			staticWidth = availableWidth;
		}

		// Prefilled with nulls so buttons can be set by index in group order; every index below
		// count is reached, so List.copyOf later finds no null.
		List<Rect> buttons = new ArrayList<>(Collections.nCopies(count, null));
		int y = Math.max(0, top);
		for (int group = 0; group < groups; group++) {
			int x = Math.max(0, left);
			int rowHeight = 0;
			for (int offset = 0; offset < cellsPerGroup; offset++) {
				int index = horizontal ? offset * configuredRows + group : group * configuredColumns + offset;
				if (index >= count) {
					break;
				}
				int buttonWidth = dynamicWidth
						? DialogueChoiceLayoutPolicy.naturalWidth(labels.get(index), availableWidth,
								INSET_X, scaledMeasure)
						: staticWidth;
				// A button that would overflow starts a new line inside the group, unless it is
				// already the first on its line.
				if (x > left && x + buttonWidth > left + availableWidth) {
					y += rowHeight + Math.max(0, gapY);
					x = Math.max(0, left);
					rowHeight = 0;
				}
				// Wrapping runs at base size, so the inner width is divided by the scale. The
				// height is the scaled text height plus INSET_Y, but at least 16 and at least
				// minimumHeight; e.g. two lines at scale 1 give 9 + 10 + 10 = 29.
				int textWidth = Math.max(1, (int) Math.floor((buttonWidth - INSET_X) / scale));
				int textHeight = Math.max(Math.max(16, minimumHeight), (int) Math.ceil(
						textHeight(wrap(labels.get(index), textWidth, measure).size()) * scale) + INSET_Y);
				buttons.set(index, new Rect(x, y, buttonWidth, textHeight));
				rowHeight = Math.max(rowHeight, textHeight);
				x += buttonWidth + Math.max(0, gapX);
			}
			// gapY goes only between groups; after the last group the result adds the bottom
			// padding instead.
			y += rowHeight + (group + 1 < groups ? Math.max(0, gapY) : 0);
		}
		return new Layout(List.copyOf(buttons), y + Math.max(0, bottom));
	}

	static Viewport viewport(int authoredY, int authoredHeight, int contentHeight, int top, int bottom) {
		// The viewport keeps its bottom edge at the authored bottom and grows upward to fit the
		// content, limited to the span from top to bottom; e.g. authored y 100 and height 40, with
		// content 80 in 0..200, give y 60 and height 80.
		int travel = Math.max(1, bottom - top);
		int height = Math.min(travel, Math.max(authoredHeight, contentHeight));
		int y = Math.max(top, Math.min(bottom - height, authoredY + authoredHeight - height));
		return new Viewport(y, height);
	}

	static int thumbHeight(int viewport, int scroll) {
		// The thumb is viewport squared over viewport plus scroll, so it shrinks as the scroll
		// range grows, and it stays between 8 and the viewport; e.g. viewport 100 and scroll 100
		// give 50.
		return Math.min(viewport, Math.max(8, (int) Math.round(
				(double) viewport * viewport / Math.max(1, viewport + scroll))));
	}

	static int scrollFromThumb(double y, int top, int viewport, int thumbHeight, int scroll) {
		// Maps the thumb's free travel onto 0..scroll; e.g. viewport 100, thumb 50, scroll 100 and
		// y 25 below top give 50.
		return Math.max(0, Math.min(scroll, (int) Math.round(
				(y - top) * scroll / Math.max(1, viewport - thumbHeight))));
	}

	static int textHeight(int lines) {
		// The first line is 9 tall and each further line adds 10, so three lines give 29 and zero
		// lines still give 9.
		return LINE_HEIGHT + Math.max(0, lines - 1) * LINE_STEP;
	}

	static Label label(String text, int width, int heightLimit, ToIntFunction<String> measure) {
		return label(text, width, heightLimit, LINE_HEIGHT, measure);
	}

	static Label label(String text, int width, int heightLimit, int textSize, ToIntFunction<String> measure) {
		int innerWidth = Math.max(1, width - INSET_X);
		double requestedScale = DialogueChoiceTextSize.clamp(textSize) / (double) LINE_HEIGHT;
		List<String> lines = wrap(text,
				Math.max(1, (int) Math.floor(innerWidth / requestedScale)), measure);
		float scale = (float) requestedScale;
		int height = (int) Math.ceil(textHeight(lines.size()) * scale);
		return new Label(lines, scale, height);
	}

	static List<String> wrap(String text, int width, ToIntFunction<String> measure) {
		List<String> lines = new ArrayList<>();
		String carry = "";
		// Line breaks separate paragraphs; the -1 limit keeps empty ones, and every paragraph,
		// even an empty one, adds at least one line.
		for (String paragraph : (text == null ? "" : text.trim()).split("\\R", -1)) {
			String line = carry;
			for (String word : paragraph.trim().split("\\s+")) {
				if (word.isEmpty()) {
					continue;
				}
				// A space is inserted only once the line holds visible text, so carried formatting
				// codes are never followed by a leading space.
				String candidate = visible(line) ? line + " " + word : line + word;
				if (measure.applyAsInt(candidate) <= width) {
					line = candidate;
					continue;
				}
				if (visible(line)) {
					lines.add(line);
					// The next line starts with the formatting still active at the end of the
					// flushed one.
					carry = formatting(line);
					line = carry;
				}
				// A word that does not fit is added token by token and broken inside when needed;
				// a formatting code with its letter forms one token that never triggers a break.
				for (int index = 0; index < word.length();) {
					int size = word.charAt(index) == '\u00a7' && index + 1 < word.length()
							? 2 : Character.charCount(word.codePointAt(index));
					String token = word.substring(index, index + size);
					if (token.charAt(0) != '\u00a7' && visible(line)
							&& measure.applyAsInt(line + token) > width) {
						lines.add(line);
						carry = formatting(line);
						line = carry;
					}
					line += token;
					index += size;
				}
			}
			lines.add(line);
			carry = formatting(line);
		}
		return List.copyOf(lines);
	}

	private static boolean visible(String text) {
		// Formatting pairs are stripped before the blank test, so a line holding only codes counts
		// as empty.
		return !text.replaceAll("\u00a7.", "").isBlank();
	}

	private static String formatting(String text) {
		StringBuilder active = new StringBuilder();
		// Colour codes and reset clear the active set, style codes add to it, and reset itself is
		// not kept; e.g. "§a§lHi" yields "§a§l", while "§a§lHi§r" yields an empty string.
		for (int index = 0; index + 1 < text.length(); index++) {
			if (text.charAt(index) != '\u00a7') {
				continue;
			}
			char code = Character.toLowerCase(text.charAt(++index));
			if ("0123456789abcdefr".indexOf(code) >= 0) {
				active.setLength(0);
			}
			if (code != 'r' && "0123456789abcdefklmno".indexOf(code) >= 0) {
				active.append('\u00a7').append(code);
			}
		}
		return active.toString();
	}
}
