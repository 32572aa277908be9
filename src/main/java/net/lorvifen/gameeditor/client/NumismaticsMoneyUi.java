/*
 * Draws a currency amount as a coin-style icon followed by wrapped text, and supplies the sizing
 * and the hover tooltip that go with it. icon layers two currency item stacks, held in static
 * caches, at offsets scaled from a 16-pixel layout. minimumWidth and height report the space draw
 * needs, and draw clips to its box and reports whether the text fit.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

final class NumismaticsMoneyUi {
	static final String KEY = "numismatics:balance";
	static final String UNIT_KEY = "lorvifen_rpg_maker.currency.numismatics.unit";
	private static final int ICON = 16;
	private static final int GAP = 4;
	/**
	 * Cached between calls; an empty stack is looked up again on the next call, so a currency item
	 * that fails to resolve keeps being retried.
	 */
	private static ItemStack cachedGear;
	private static ItemStack cachedBackGear;
	private NumismaticsMoneyUi() {}
	static boolean currencyKey(String key) { return KEY.equals(key); }
	static void hover(EditorHoverTextController controller, int x, int y, int width, int height) {
		controller.addRegion(x, y, width, height,
				() -> I18n.get(UNIT_KEY));
	}
	/**
	 * Offsets and sizes are fractions of the 16-pixel layout: at size 16 the back stack sits 6 to
	 * the right at size 10, and the front stack sits 4 lower at size 12; at size 8 these become 3,
	 * 5, 2 and 6. Math.max keeps tiny sizes at 1 pixel or more, and the back stack is drawn first
	 * so the front one overlaps it.
	 */
	static void icon(GuiGraphicsExtractor graphics, int x, int y, int size) {
		if (size <= 0)
			return;
		ItemStack front = gearStack();
		ItemStack back = backGearStack();
		if (!back.isEmpty())
			ItemRenderUtil.renderScaled(graphics, back, x + (size * 6 / ICON), y,
					Math.max(1, size * 10 / ICON));
		if (!front.isEmpty())
			ItemRenderUtil.renderScaled(graphics, front, x, y + (size * 4 / ICON),
					Math.max(1, size * 12 / ICON));
	}
	private static ItemStack backGearStack() {
		if (cachedBackGear == null || cachedBackGear.isEmpty())
			cachedBackGear = ShopItemFactory.currencyStack("numismatics:sprocket", "");
		return cachedBackGear;
	}
	private static ItemStack gearStack() {
		// Falls back to a second currency item when the first resolves to an empty stack.
		if (cachedGear == null || cachedGear.isEmpty()) {
			cachedGear = ShopItemFactory.currencyStack("numismatics:crown", "");
			if (cachedGear.isEmpty())
				cachedGear = ShopItemFactory.currencyStack("numismatics:cog", "");
		}
		return cachedGear;
	}
	/**
	 * Width needed when the text wraps down to one code point per line: icon, gap and the widest
	 * single code point. Empty text gives 16 + 4 + 1 = 21.
	 */
	static int minimumWidth(Font font, String text) {
		return ICON + GAP + text.codePoints().map(code -> font.width(new String(Character.toChars(code))))
				.max().orElse(1);
	}
	/**
	 * The text column is the width left after icon and gap, never below 1; the result is never
	 * less than the icon height.
	 */
	static int height(Font font, String text, int width) {
		return Math.max(ICON, EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(text),
				Math.max(1, width - ICON - GAP)));
	}
	static boolean draw(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int width,
			int height, int color, int alignment) {
		int needed = height(font, text, width);
		// Example: width 100 and text 40 pixels wide give contentWidth 60; alignment 0 starts it
		// at x+20, a positive alignment at x+40, a negative one at x.
		int contentWidth = Math.min(width,
				ICON + GAP + font.width(text));
		int left = x
				+ (alignment > 0 ? Math.max(0, width - contentWidth)
						: alignment == 0 ? Math.max(0, (width - contentWidth) / 2) : 0);
		int top = y + Math.max(0, (height - needed) / 2);
		// The clip is always disabled in the finally block, so an exception while drawing leaves
		// no scissor active.
		GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
		try {
			icon(graphics, left, top + Math.max(0, (needed - ICON) / 2), ICON);
			// Text wraps in the width left after the alignment shift, which can be narrower than
			// the width used to compute needed.
			int textHeight = EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(text),
					Math.max(1, width - (left - x) - ICON - GAP));
			EditorLabelUi.drawWrapped(graphics, font, LorvifenGameEditorText.literal(text), left + ICON + GAP,
					top + Math.max(0, (needed - textHeight) / 2),
					Math.max(1, width - (left - x) - ICON - GAP), color, false);
		} finally {
			graphics.disableScissor();
		}
		// True only when the box is at least the minimum width and tall enough for the wrapped
		// height.
		return width >= minimumWidth(font, text) && needed <= height;
	}
}
