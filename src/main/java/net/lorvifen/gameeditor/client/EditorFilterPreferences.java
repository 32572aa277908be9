/*
 * Keeps a persisted multi-select filter in which the value "all" excludes every other choice. Each
 * toggle edits the in-memory set, normalizes it, then rewrites the whole file through a temporary
 * file moved over the target. A failed load makes toggles return false without writing, and a
 * failed save restores the prior selection.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/** Persisted multi-select editor filter. */
final class EditorFilterPreferences {
	private final Path path;
	private final Set<String> selected = new LinkedHashSet<>();
	private boolean readable = true;

	EditorFilterPreferences(Path path) {
		this.path = path;
		if (Files.exists(path)) {
			try (var reader = Files.newBufferedReader(path)) {
				var saved = new Gson().fromJson(reader, String[].class);
				if (saved != null) for (var value : saved) if (value != null && !value.isBlank()) this.selected.add(value);
			} catch (IOException | RuntimeException error) {
				readable = false;
				LorvifenGameEditorMod.log("Cannot read editor filters: " + error);
			}
		}
		// Normalizing here turns a missing, empty or all-blank file into just "all".
		this.normalize();
	}

	boolean contains(String id) { return this.selected.contains(id); }

	/**
	 * Returns an unmodifiable copy, so the selection only changes through toggle.
	 */
	Set<String> values() { return Set.copyOf(this.selected); }

	boolean toggle(String id) {
		if (!this.readable || id == null || id.isBlank()) return false;
		// Snapshot taken before any edit, restored if saving fails.
		var before = new LinkedHashSet<>(this.selected);
		if ("all".equals(id)) {
			this.selected.clear();
			this.selected.add("all");
		} else {
			this.selected.remove("all");
			// From {"all"}, toggling "x" gives {"x"}. Toggling "x" again empties the set, which
			// normalize turns back into {"all"}.
			if (!this.selected.remove(id)) this.selected.add(id);
		}
		this.normalize();
		Path temporary = null;
		try {
			Files.createDirectories(this.path.getParent());
			temporary = Files.createTempFile(this.path.getParent(), "editor-filters-", ".tmp");
			Files.writeString(temporary, new Gson().toJson(this.selected));
			try {
				Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException error) {
			this.selected.clear();
			this.selected.addAll(before);
			LorvifenGameEditorMod.log("Cannot save editor filters: " + error);
			return false;
		} finally {
			if (temporary != null) {
				try {
					Files.deleteIfExists(temporary);
				} catch (IOException ignored) {
					// best-effort cleanup of the temporary file
				}
			}
		}
	}

	/**
	 * Keeps the rule that the set is never empty and that "all" never sits beside other values.
	 */
	private void normalize() {
		if (this.selected.isEmpty()) this.selected.add("all");
		if (this.selected.contains("all")) {
			this.selected.clear();
			this.selected.add("all");
		}
	}
}
