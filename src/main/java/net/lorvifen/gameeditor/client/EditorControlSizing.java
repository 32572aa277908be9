/*
 * Computes a control width: content plus padding, clamped between a minimum and a maximum capped
 * by the available width.
 */
package net.lorvifen.gameeditor.client;

final class EditorControlSizing {
	private EditorControlSizing() {
	}

	static int boundedContentWidth(int measuredContentWidth, int horizontalPadding, int minimumWidth,
		int maximumWidth, int availableWidth) {
		var safeAvailable = Math.max(1, availableWidth);
		var safeMaximum = Math.max(1, Math.min(maximumWidth, safeAvailable));
		// With minimum 120, maximum 200 and available 80, both bounds become 80, so the minimum
		// gives way.
		var safeMinimum = Math.max(1, Math.min(minimumWidth, safeMaximum));
		var desired = Math.max(0, measuredContentWidth) + Math.max(0, horizontalPadding);
		return Math.max(safeMinimum, Math.min(safeMaximum, desired));
	}
}
