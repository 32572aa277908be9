/*
 * Computes the timeline panel's height, how many track rows fit, the scroll limits and the
 * scrollbar geometry, all from plain integer pixel and row counts. Nothing is stored between
 * calls. scrollbar() uses maxScroll and clampScroll to place the thumb. The Scrollbar it returns
 * can then turn a dragged thumb position back into a scroll row.
 */
package net.lorvifen.gameeditor.scene;

/** Pure, Minecraft-independent layout rules for the Scene Editor timeline panel. */
public final class SceneTimelinePanelLayout
{
	public static final int DEFAULT_HEIGHT = 164;
	public static final int MIN_HEIGHT = 120;
	public static final int ROW_HEIGHT = 22;
	public static final int HEADER_HEIGHT = 32;
	public static final int FOOTER_HEIGHT = 22;

	private SceneTimelinePanelLayout(){}

	public static int clampHeight(final int requestedHeight, final int windowHeight, final int topChromeBottom)
	{
		final int bottomSafeArea = 20;
		final int viewport = 120;
		// Leaves a 20 px bottom margin and a 120 px viewport below the top chrome. The result
		// never drops below MIN_HEIGHT. For example, window 600 and chrome 40 give 600-20-160 =
		// 420, so a request of 500 becomes 420.
		final int maximum = Math.max(MIN_HEIGHT, windowHeight - bottomSafeArea - (topChromeBottom + viewport));
		return Math.max(MIN_HEIGHT, Math.min(maximum, requestedHeight));
	}

	public static int visibleRows(final int panelHeight)
	{
		// A height of 164 gives (164-32-22)/22 = 5 rows. Heights too small for a whole row still
		// report 1.
		return Math.max(1, (panelHeight - HEADER_HEIGHT - FOOTER_HEIGHT) / ROW_HEIGHT);
	}

	public static int maxScroll(final int totalRows, final int visibleRows)
	{
		// Treats visibleRows as at least 1, so zero or negative input cannot push the limit past
		// totalRows-1.
		return Math.max(0, totalRows - Math.max(1, visibleRows));
	}

	public static int clampScroll(final int scroll, final int totalRows, final int visibleRows)
	{
		return Math.max(0, Math.min(maxScroll(totalRows, visibleRows), scroll));
	}

	/** Slider bounds for the vertical scrollbar of the track row area. */
	public static Scrollbar scrollbar(
		final int rowAreaTop,
		final int rowAreaHeight,
		final int totalRows,
		final int visibleRows,
		final int scroll
	){
		final int height = Math.max(1, rowAreaHeight);
		final int max = maxScroll(totalRows, visibleRows);
		// The thumb scales with the visible fraction of the rows, is at least 18 px, and never
		// exceeds the track. For example, a 100 px track showing 5 of 20 rows gives a 25 px thumb.
		final int thumbHeight = max == 0
			? height
			: Math.max(18, Math.min(height, (int)Math.round(height * Math.min(1.0D, visibleRows / (double)totalRows))));
		final int travel = Math.max(0, height - thumbHeight);
		final int clampedScroll = clampScroll(scroll, totalRows, visibleRows);
		// Continuing that example, travel is 75 and max is 15, so scroll 6 puts the thumb
		// round(75*6/15) = 30 px below the track top.
		final int thumbTop = rowAreaTop + (max == 0 ? 0 : (int)Math.round(travel * clampedScroll / (double)max));
		return new Scrollbar(rowAreaTop, height, thumbTop, thumbHeight, max);
	}

	public record Scrollbar(int trackY, int trackHeight, int thumbY, int thumbHeight, int maxScroll)
	{
		public boolean visible(){ return this.maxScroll > 0; }
		public boolean thumbContains(final double y){ return y >= this.thumbY && y < this.thumbY + this.thumbHeight; }
		/** Returns the scroll row for a thumb grabbed at {@code grabOffset} from its top. */
		public int scrollFromMouse(final double mouseY, final double grabOffset)
		{
			final int travel = this.trackHeight - this.thumbHeight;
			if (this.maxScroll <= 0 || travel <= 0) return 0;
			// Keeps the thumb top within the track, so dragging past either end pins the result to
			// 0 or maxScroll.
			final double targetTop = Math.max(this.trackY, Math.min(this.trackY + travel, mouseY - grabOffset));
			return Math.max(0, Math.min(this.maxScroll, (int)Math.round(((targetTop - this.trackY) * this.maxScroll) / travel)));
		}
	}
}
