/*
 * Draws and handles clicks for a multi-line edit box by reading its inner text field and scroll
 * offset through reflection. The two fields are looked up once, by type, when the class loads.
 * After that, every helper reads them on demand, and a failed read gives null or 0 so that callers
 * quietly do nothing. render paints the frame, calls renderText for the wrapped lines, selection
 * and caret, then paints the character counter and the scrollbar on top. focusAndPlaceCursor maps
 * a click onto the same line layout (4 px left inset, 5 px top inset, rows of one font line
 * height, shifted by the scroll) so that the caret lands where the text was drawn.
 */
package net.lorvifen.gameeditor.api.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Objects;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

/** Client-only vanilla MultiLineEditBox rendering/cursor bridge. */
public final class EditorMultilineUi {
	/**
	 * Takes the first declared field assignable to the text-field type, searching the class before
	 * its superclasses; it is null if none is found, and then textField returns null.
	 */
	private static final Field TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
	/**
	 * Matches only a primitive double field, because isAssignableFrom on double.class accepts
	 * nothing but double itself.
	 */
	private static final Field SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

	private EditorMultilineUi() {
	}

	public static void render(GuiGraphicsExtractor g, Font textRenderer, MultiLineEditBox box, boolean focused, int maxLength) {
		if (g == null || textRenderer == null || box == null) {
			return;
		}
		int x = box.getX();
		int y = box.getY();
		int width = box.getWidth();
		int height = box.getHeight();
		// The skin renderer reports whether it drew the box; when it returns false, a flat fill
		// and outline are drawn instead, brighter while focused.
		if (!DrmUiSkinRenderer.drawClientTextField(g, x, y, width, height, focused)) {
			g.fill(x, y, x + width, y + height, focused ? 0xFF101D2C : 0xFF080D14);
			g.outline(x, y, width, height, focused ? 0xFF9DC5FF : 0xFF5A6573);
		}
		renderText(g, textRenderer, box, focused, 0xFFE0E0E0);
		// Counter text is "current/max", with a negative max shown as 0, for example "12/200".
		String count = box.getValue().length() + "/" + Math.max(0, maxLength);
		// Right-aligns the counter 5 px inside the right edge, and the y below places it one line
		// height plus 4 px above the bottom, in the strip that renderText leaves empty.
		int countX = x + width - textRenderer.width(count) - 5;
		g.text(textRenderer, count, countX, y + height - textRenderer.lineHeight - 4, DrmTextColor.legacy(0xFF8C98A8), false);
		// Drawn last so the scrollbar sits above the text and counter.
		EditorMultilineScrollbar.draw(g, box);
	}

	/**
	 * Paints only the rows that fall inside the text area, using the line spans the text field
	 * reports as begin/end indices into its whole value.
	 */
	public static void renderText(GuiGraphicsExtractor g, Font textRenderer, MultiLineEditBox box, boolean focused, int color) {
		MultilineTextField textField = textField(box);
		Iterable<?> lines = textField == null ? null : textField.iterateLines();
		if (g == null || textRenderer == null || box == null || textField == null || lines == null) {
			return;
		}
		String value = textField.value();
		int textX = box.getX() + 4;
		int textY = box.getY() + 5;
		int textWidth = Math.max(1, box.getWidth() - 8);
		// Reserves one line height plus 12 px at the bottom (insets and counter row), so text rows
		// never overlap the counter.
		int textHeight = Math.max(1, box.getHeight() - textRenderer.lineHeight - 12);
		int scroll = (int)Math.round(scrollAmount(box));
		int cursor = clamp(textField.cursor(), 0, value.length());
		// Blinks the caret: the quotient of milliseconds by 300 alternates parity, so the caret is
		// shown for 300 ms and hidden for 300 ms.
		boolean showCursor = focused && (System.currentTimeMillis() / 300L) % 2L == 0L;
		Object selection = textField.hasSelection() ? textField.getSelected() : null;
		// The selection's two ends are ordered here because the selection may run backwards from
		// the cursor.
		int selStart = selection == null ? -1 : Math.min(beginIndex(selection), endIndex(selection));
		int selEnd = selection == null ? -1 : Math.max(beginIndex(selection), endIndex(selection));
		int lineIndex = 0;
		boolean cursorDrawn = false;
		for (Object line : lines) {
			// Clamps the span so that substring cannot throw even if a line view reports indices
			// outside the value.
			int begin = clamp(beginIndex(line), 0, value.length());
			int end = clamp(endIndex(line), begin, value.length());
			int lineY = textY + lineIndex * textRenderer.lineHeight - scroll;
			lineIndex++;
			// Skips rows wholly above or below the visible area, but lineIndex has already
			// advanced, so later rows keep their positions.
			if (lineY + textRenderer.lineHeight < textY || lineY > textY + textHeight) {
				continue;
			}
			if (selection != null) {
				// Intersects the selection with this line's span, so a selection across several
				// lines is highlighted piece by piece.
				int s = Math.max(begin, selStart);
				int e = Math.min(end, selEnd);
				if (s < e) {
					int x0 = textX + textRenderer.width(value.substring(begin, s));
					int x1 = textX + textRenderer.width(value.substring(begin, e));
					// The highlight's right edge is capped at the text area's width.
					g.fill(x0, lineY - 1, Math.min(textX + textWidth, x1), lineY + textRenderer.lineHeight, 0x993A7BFF);
				}
			}
			if (begin < end) {
				g.text(textRenderer, value.substring(begin, end), textX, lineY, DrmTextColor.legacy(color), false);
			}
			// At a wrap, the end of one line and the start of the next share an index, so
			// cursorDrawn keeps the caret on the first matching line only.
			if (!cursorDrawn && showCursor && cursor >= begin && cursor <= end) {
				int caretX = textX + textRenderer.width(value.substring(begin, cursor));
				// Keeps the caret inside the text area even when the measured prefix is wider than
				// the box.
				caretX = clamp(caretX, textX, textX + textWidth - 1);
				g.fill(caretX, lineY - 1, caretX + 1, lineY + textRenderer.lineHeight + 1, 0xFFFFFFFF);
				cursorDrawn = true;
			}
		}
	}

	public static boolean contains(MultiLineEditBox box, double mouseX, double mouseY) {
		return box != null && mouseX >= box.getX() && mouseX < box.getX() + box.getWidth()
			&& mouseY >= box.getY() && mouseY < box.getY() + box.getHeight();
	}

	/**
	 * Returns false only when the box, font or text field is missing. Otherwise it always moves
	 * the caret and focuses the box.
	 */
	public static boolean focusAndPlaceCursor(MultiLineEditBox box, Font textRenderer, double mouseX, double mouseY) {
		MultilineTextField textField = textField(box);
		Iterable<?> lines = textField == null ? null : textField.iterateLines();
		if (box == null || textRenderer == null || textField == null || lines == null) {
			return false;
		}
		String value = textField.value();
		int textX = box.getX() + 4;
		int textY = box.getY() + 5;
		int scroll = (int)Math.round(scrollAmount(box));
		// Picks the row under the mouse using the same layout as renderText: textY 105, mouseY
		// 130, scroll 0 and lineHeight 9 give floor(25 / 9) = 2, the third row. A click above the
		// text counts as row 0.
		int targetLine = Math.max(0, (int)Math.floor((mouseY - textY + scroll) / Math.max(1.0D, textRenderer.lineHeight)));
		int lineIndex = 0;
		int lastEnd = 0;
		for (Object line : lines) {
			int begin = clamp(beginIndex(line), 0, value.length());
			int end = clamp(endIndex(line), begin, value.length());
			lastEnd = end;
			if (lineIndex == targetLine) {
				setCursor(textField, cursorForLine(textRenderer, value, begin, end, textX, mouseX));
				box.setFocused(true);
				return true;
			}
			lineIndex++;
		}
		// A click below the last row puts the caret at the end of the text, because the max is at
		// least the value's length and setCursor clamps it to that length. An empty layout clicked
		// at or above the first row gives 0.
		setCursor(textField, targetLine <= 0 ? 0 : Math.max(lastEnd, value.length()));
		box.setFocused(true);
		return true;
	}

	/**
	 * Gives null when the reflected field was not found or cannot be read, instead of throwing.
	 */
	public static MultilineTextField textField(MultiLineEditBox box) {
		if (box == null || TEXT_FIELD == null) {
			return null;
		}
		try {
			return (MultilineTextField)TEXT_FIELD.get(box);
		} catch (IllegalAccessException | RuntimeException ignored) {
			return null;
		}
	}

	public static double scrollAmount(MultiLineEditBox box) {
		if (box == null || SCROLL_AMOUNT == null) {
			return 0.0D;
		}
		try {
			return SCROLL_AMOUNT.getDouble(box);
		} catch (IllegalAccessException | RuntimeException ignored) {
			return 0.0D;
		}
	}

	/**
	 * Reads the first component of a record view; used for both line spans and selections.
	 */
	public static int beginIndex(Object view) {
		return recordIndex(view, 0);
	}

	public static int endIndex(Object view) {
		return recordIndex(view, 1);
	}

	/**
	 * Lets callers check whether both reflective lookups succeeded before relying on the
	 * reflection-based paths.
	 */
	public static boolean fieldsResolved() {
		return TEXT_FIELD != null && SCROLL_AMOUNT != null;
	}

	private static void setCursor(MultilineTextField textField, int cursor) {
		int safeCursor = clamp(cursor, 0, textField.value().length());
		// Leaves selection mode before seeking, so the click places a plain caret rather than
		// extending a selection.
		textField.setSelecting(false);
		textField.seekCursor(Whence.ABSOLUTE, safeCursor);
	}

	/**
	 * Returns the character index nearest the mouse by comparing it with each character's
	 * horizontal midpoint. With prefix widths 5 and 11, a mouse at textX + 7 is past the first
	 * midpoint (2.5) but before the second ((5 + 11) / 2 = 8), so it returns begin + 1.
	 */
	private static int cursorForLine(Font textRenderer, String value, int begin, int end, int textX, double mouseX) {
		if (mouseX <= textX || begin >= end) {
			return begin;
		}
		int previousWidth = 0;
		for (int character = begin; character < end; character++) {
			int width = textRenderer.width(value.substring(begin, character + 1));
			if (mouseX < textX + (previousWidth + width) / 2.0D) {
				return character;
			}
			previousWidth = width;
		}
		// Past the last midpoint, the caret goes to the end of the line.
		return end;
	}

	private static int recordIndex(Object view, int componentIndex) {
		// Any non-record, a component index out of range, a value that is not a Number, or a
		// reflective failure all give 0.
		if (view == null || !view.getClass().isRecord()) {
			return 0;
		}
		try {
			RecordComponent[] components = view.getClass().getRecordComponents();
			if (componentIndex < 0 || componentIndex >= components.length) {
				return 0;
			}
			Method accessor = components[componentIndex].getAccessor();
			accessor.setAccessible(true);
			Object value = accessor.invoke(view);
			return value instanceof Number number ? number.intValue() : 0;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return 0;
		}
	}

	private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				// The direct type check and the assignability check both let a subclass of the
				// wanted type match.
				if (field.getType() == fieldType || fieldType.isAssignableFrom(field.getType())) {
					try {
						// If the field cannot be made accessible, the exception is swallowed and
						// the search moves on to the next candidate.
						field.setAccessible(true);
						return field;
					} catch (RuntimeException ignored) {
					}
				}
			}
		}
		return null;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
