/*
 * Static helpers that hand render-scale and editor-size calculations straight to EditorUiScale,
 * plus the minimum editor sizes callers pass in: 960x540 by default and 1280x680 for the NPC basic
 * editor. The usual flow is to get a render scale for the screen and minimum size first, then feed
 * that scale into editorWidth and editorHeight.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.EditorUiScale;

final class EditorScale {
	static final int DEFAULT_MIN_WIDTH = 960;
	static final int DEFAULT_MIN_HEIGHT = 540;
	static final int NPC_BASIC_MIN_WIDTH = 1280;
	static final int NPC_BASIC_MIN_HEIGHT = 680;
	private static final double MIN_RENDER_SCALE = 0.35D;

	private EditorScale() {
	}

	static double renderScale(int screenWidth, int screenHeight, int minWidth, int minHeight) {
		return EditorUiScale.renderScale(screenWidth, screenHeight, minWidth, minHeight);
	}

	static double pixelAlignedRenderScale(int screenWidth, int screenHeight, int minWidth, int minHeight, double guiScale) {
		return EditorUiScale.pixelAlignedRenderScale(screenWidth, screenHeight, minWidth, minHeight, guiScale);
	}

	static int editorWidth(int screenWidth, double renderScale, int minWidth) {
		return EditorUiScale.editorWidth(screenWidth, renderScale, minWidth);
	}

	static int editorHeight(int screenHeight, double renderScale, int minHeight) {
		return EditorUiScale.editorHeight(screenHeight, renderScale, minHeight);
	}
}
