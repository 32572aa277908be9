/*
 * Keeps favorite ids in insertion order. They are loaded once from a JSON string array at the
 * given path, and the whole file is rewritten on each toggle. Saving writes a temporary file
 * beside the target and moves it over, atomically when the file system allows. If loading failed,
 * readable is false and toggle returns false before writing, so that file is left untouched.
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

/** Persistent editor favorites. */
final class EditorFavorites {
	private final Path path;
	private final Set<String> ids = new LinkedHashSet<>();
	private boolean readable = true;

	EditorFavorites(Path path) {
		this.path = path;
		if (Files.exists(path)) {
			try (var reader = Files.newBufferedReader(path)) {
				var saved = new Gson().fromJson(reader, String[].class);
				if (saved != null) {
					// Null and blank entries are dropped, and duplicates collapse in the set.
					for (var id : saved) if (id != null && !id.isBlank()) ids.add(id);
				}
			} catch (IOException | RuntimeException error) {
				readable = false;
				LorvifenGameEditorMod.log("Cannot read editor favorites: " + error);
			}
		}
	}

	boolean contains(String id) { return this.ids.contains(id); }

	boolean toggle(String id) {
		if (!readable) return false;
		// remove reports whether the id was present, so one call both detects and clears it;
		// absent ids are added instead.
		var previous = this.ids.remove(id);
		if (!previous) this.ids.add(id);
		Path temporary = null;
		try {
			Files.createDirectories(this.path.getParent());
			temporary = Files.createTempFile(this.path.getParent(), "editor-favorites-", ".tmp");
			Files.writeString(temporary, new Gson().toJson(this.ids));
			try {
				Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException error) {
			// Undoes the in-memory toggle so memory matches the file after a failed save.
			if (previous) this.ids.add(id); else this.ids.remove(id);
			LorvifenGameEditorMod.log("Cannot save editor favorites: " + error);
			return false;
		} finally {
			// After a successful move the temporary path no longer exists, so deleteIfExists does
			// nothing there.
			if (temporary != null) {
				try {
					Files.deleteIfExists(temporary);
				} catch (IOException ignored) {
					// best-effort cleanup of the temporary file
				}
			}
		}
	}
}
