/*
 * Keeps client editor session state in static fields: the selector's selection, category, search
 * and scroll, the dialogue page, the last open editor and screen with its NPC context, and that
 * editor's JSON source. The editor, screen and source are keyed by editor id plus context
 * (entityId >= 0). Changing either one drops the screen and source, and the resumable getters
 * return empty unless both match.
 */
package net.lorvifen.gameeditor.client;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

final class EditorSessionMemory {
	static final String NPC_SHOP_SCREEN_SOURCE = "source";
	static final String NPC_SHOP_SCREEN_EDITOR_BUY = "editor_buy";
	static final String NPC_SHOP_SCREEN_EDITOR_SELL = "editor_sell";
	private static String selectedEditorId = "";
	private static String editorCategory = "all";
	private static String editorSearch = "";
	private static int editorListScroll;
	private static int dialoguePage;
	private static String activeEditorId = "";
	private static String activeEditorScreenId = "";
	private static boolean activeEditorNpcContext;
	private static String activeJsonKind = "";
	private static String activeJsonPath = "";
	private static String activeJsonVariant = "";

	static {
		// Logging in and logging out both wipe all state, so nothing carries over between
		// sessions. These listeners are registered when the class is first loaded.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	private EditorSessionMemory() {
	}

	static String selectedEditorId() {
		return selectedEditorId;
	}

	static String editorSearch() {
		return editorSearch;
	}

	static String editorCategory() {
		return editorCategory;
	}

	static int editorListScroll() {
		return Math.max(0, editorListScroll);
	}

	static void rememberSelector(String editorId, String search, int scroll) {
		rememberSelector(editorId, editorCategory, search, scroll);
	}

	static void rememberSelector(String editorId, String category, String search, int scroll) {
		selectedEditorId = editorId == null ? "" : editorId.trim();
		// A null or blank category falls back to "all", the same default clear sets.
		editorCategory = category == null || category.isBlank() ? "all" : category.trim();
		editorSearch = search == null ? "" : search;
		editorListScroll = Math.max(0, scroll);
	}

	static int dialoguePage() {
		return Math.max(0, dialoguePage);
	}

	static void rememberDialoguePage(int page) {
		dialoguePage = Math.max(0, page);
	}

	static void rememberActiveEditor(String editorId, int entityId) {
		String nextEditorId = editorId == null ? "" : editorId.trim();
		// Any non-negative entity id means an NPC context, while -1, for example, means none.
		boolean nextNpcContext = entityId >= 0;
		// Re-remembering the same editor in the same context keeps its screen and JSON source.
		if (!activeEditorId.equals(nextEditorId) || activeEditorNpcContext != nextNpcContext) {
			activeEditorScreenId = "";
			clearJsonSource();
		}
		activeEditorId = nextEditorId;
		activeEditorNpcContext = nextNpcContext;
	}

	static void rememberActiveEditorScreen(String editorId, String screenId, int entityId) {
		rememberActiveEditor(editorId, entityId);
		activeEditorScreenId = screenId == null ? "" : screenId.trim();
	}

	static void rememberSelectorScreen(int entityId) {
		activeEditorId = "";
		activeEditorScreenId = "";
		activeEditorNpcContext = entityId >= 0;
		clearJsonSource();
	}

	static String resumableEditorId(int entityId) {
		// For example, a stored NPC-context editor asked for with entityId -1 yields an empty id.
		return activeEditorNpcContext == entityId >= 0 ? activeEditorId : "";
	}

	static String resumableEditorScreenId(String editorId, int entityId) {
		String expectedEditorId = editorId == null ? "" : editorId.trim();
		if (activeEditorNpcContext == entityId >= 0 && activeEditorId.equals(expectedEditorId)) {
			return activeEditorScreenId;
		}
		return "";
	}

	static void forgetActiveEditor() {
		activeEditorId = "";
		activeEditorScreenId = "";
		clearJsonSource();
	}

	static void rememberJsonSource(String editorId, int entityId, String kind, String path, String variant) {
		String expectedEditor = editorId == null ? "" : editorId.trim();
		// A source for any other editor or context is dropped.
		if (!activeEditorId.equals(expectedEditor) || activeEditorNpcContext != entityId >= 0) {
			return;
		}
		String cleanKind = kind == null ? "" : kind.trim();
		String cleanPath = path == null ? "" : path.trim();
		// A blank kind or path clears the stored source rather than leaving it half filled.
		if (cleanKind.isBlank() || cleanPath.isBlank()) {
			clearJsonSource();
			return;
		}
		activeJsonKind = cleanKind;
		activeJsonPath = cleanPath;
		activeJsonVariant = variant == null ? "" : variant.trim();
	}

	static void rememberJsonSourceForActive(String kind, String path, String variant) {
		String cleanKind = kind == null ? "" : kind.trim();
		String cleanPath = path == null ? "" : path.trim();
		// Unlike rememberJsonSource, blank input is ignored without clearing, and no context check
		// is made beyond an active editor existing.
		if (activeEditorId.isBlank() || cleanKind.isBlank() || cleanPath.isBlank()) {
			return;
		}
		activeJsonKind = cleanKind;
		activeJsonPath = cleanPath;
		activeJsonVariant = variant == null ? "" : variant.trim();
	}

	static JsonSource resumableJsonSource(String editorId, int entityId) {
		String expectedEditor = editorId == null ? "" : editorId.trim();
		if (!activeEditorId.equals(expectedEditor)
				|| activeEditorNpcContext != entityId >= 0
				|| activeJsonKind.isBlank()
				|| activeJsonPath.isBlank()) {
			return JsonSource.EMPTY;
		}
		return new JsonSource(activeJsonKind, activeJsonPath, activeJsonVariant);
	}

	static void clearJsonSource() {
		activeJsonKind = "";
		activeJsonPath = "";
		activeJsonVariant = "";
	}

	static void clear() {
		// The tooltip load state and the server JSON list cache are reset along with the fields.
		TooltipMakerLoadState.clearSession();
		selectedEditorId = "";
		editorCategory = "all";
		editorSearch = "";
		editorListScroll = 0;
		dialoguePage = 0;
		activeEditorId = "";
		activeEditorScreenId = "";
		activeEditorNpcContext = false;
		clearJsonSource();
		ClientServerJsonListCache.clear();
	}

	record JsonSource(String kind, String path, String variant) {
		private static final JsonSource EMPTY = new JsonSource("", "", "");

		/**
		 * Only kind and path decide presence, so the variant may be empty.
		 */
		boolean present() {
			return !this.kind.isBlank() && !this.path.isBlank();
		}
	}
}
