/*
 * Splits text into display lines no wider than a limit, measured by the caller's width function.
 * The loop grows a candidate line one code point at a time and re-measures it. An overflow cuts at
 * the last whitespace after the line start, or else just before the current code point. Carriage
 * returns, line feeds and CRLF pairs always end a line.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/**
 * Wraps text using measured widths, moving whole words to the next line and
 * breaking words that cannot fit on their own by code point.
 */
final class MeasuredTextLayout {
	private MeasuredTextLayout() {
	}

	/**
	 * A null source is treated as empty, and the result is an unmodifiable list.
	 */
	static List<String> wrap(String source, int contentWidth, ToIntFunction<String> widthMeasurer) {
		Objects.requireNonNull(widthMeasurer, "widthMeasurer");
		String text = source == null ? "" : source;
		if (text.isEmpty()) {
			return List.of();
		}

		int maxWidth = Math.max(1, contentWidth);
		List<String> lines = new ArrayList<>();
		int lineStart = 0;
		int lastBreak = -1;
		int codePointIndex = 0;
		while (codePointIndex < text.length()) {
			int codePoint = text.codePointAt(codePointIndex);
			int codePointEnd = codePointIndex + Character.charCount(codePoint);

			if (codePoint == '\n' || codePoint == '\r') {
				lines.add(text.substring(lineStart, codePointIndex));
				// A CRLF pair yields one break, not an extra empty line.
				int nextLineStart = codePoint == '\r'
						&& codePointEnd < text.length()
						&& text.charAt(codePointEnd) == '\n'
						? codePointEnd + 1
						: codePointEnd;
				lineStart = nextLineStart;
				lastBreak = -1;
				codePointIndex = nextLineStart;
				continue;
			}

			if (Character.isWhitespace(codePoint)) {
				lastBreak = codePointIndex;
			}

			String candidate = text.substring(lineStart, codePointEnd);
			if (measuredWidth(candidate, widthMeasurer) > maxWidth) {
				int lineEnd;
				// With width as length and limit 5, "ab cdefg" overflows at "ab cde", so it cuts
				// at the space, giving "ab" and then "cdefg".
				if (lastBreak > lineStart) {
					lineEnd = lastBreak;
				} else if (codePointIndex > lineStart) {
					lineEnd = codePointIndex;
				} else {
					// A lone code point wider than the limit becomes its own line, so the loop
					// always advances.
					lineEnd = codePointEnd;
				}
				lines.add(text.substring(lineStart, lineEnd));
				// Spaces after a word cut are dropped from the next line.
				lineStart = lastBreak > lineStart ? skipWhitespace(text, lastBreak) : lineEnd;
				lastBreak = -1;
				codePointIndex = lineStart;
				continue;
			}

			codePointIndex = codePointEnd;
		}

		if (lineStart < text.length()) {
			lines.add(text.substring(lineStart));
		} else if (lineStart == text.length() && endsWithLineBreak(text)) {
			lines.add("");
		}
		return List.copyOf(lines);
	}

	private static int skipWhitespace(String text, int start) {
		int index = start;
		while (index < text.length()) {
			int codePoint = text.codePointAt(index);
			// Line breaks stop the skip, so wrap still treats them as hard breaks.
			if (codePoint == '\n' || codePoint == '\r' || !Character.isWhitespace(codePoint)) {
				break;
			}
			index += Character.charCount(codePoint);
		}
		return index;
	}

	private static boolean endsWithLineBreak(String text) {
		return !text.isEmpty() && (text.charAt(text.length() - 1) == '\n' || text.charAt(text.length() - 1) == '\r');
	}

	private static int measuredWidth(String text, ToIntFunction<String> widthMeasurer) {
		return Math.max(0, widthMeasurer.applyAsInt(text));
	}
}
