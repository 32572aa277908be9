/*
 * Detects a double click on an editor row by remembering the last clicked row id and its time
 * between calls.
 */
package net.lorvifen.gameeditor.client;

final class EditorRowDoubleClickTracker {
	static final long DOUBLE_CLICK_MILLIS = 350L;

	private String editorId = "";
	private long clickedAtMillis;
	private boolean waitingForSecondClick;

	boolean click(String nextEditorId, long nowMillis) {
		String next = nextEditorId == null ? "" : nextEditorId;
		long elapsed = nowMillis - this.clickedAtMillis;
		// Needs the same row within 350 ms, and a negative elapsed time never counts.
		boolean doubleClick = this.waitingForSecondClick
				&& next.equals(this.editorId)
				&& elapsed >= 0L
				&& elapsed <= DOUBLE_CLICK_MILLIS;
		if (doubleClick) {
			reset();
			return true;
		}
		this.editorId = next;
		this.clickedAtMillis = nowMillis;
		// A blank id never arms a second click.
		this.waitingForSecondClick = !next.isBlank();
		return false;
	}

	void reset() {
		this.editorId = "";
		this.clickedAtMillis = 0L;
		this.waitingForSecondClick = false;
	}
}
