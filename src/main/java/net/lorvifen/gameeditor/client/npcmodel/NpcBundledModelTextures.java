/*
 * Maps bundled model ids to texture identifiers, built once at class load from
 * NpcBundledModelCatalog.textureMappings(). Keys are normalized both when stored and when looked
 * up, so " Models\\Foo " and "models/foo" find the same entry. An id that is not in the catalog
 * returns null.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.minecraft.resources.Identifier;

public final class NpcBundledModelTextures {
	private static final Map<String, Identifier> TEXTURES =
			createTextures();

	private NpcBundledModelTextures() {
	}

	public static Identifier resolve(String modelId) {
		return TEXTURES.get(normalize(modelId));
	}

	private static Map<String, Identifier> createTextures() {
		Map<String, Identifier> textures = new LinkedHashMap<>();
		for (var entry : NpcBundledModelCatalog.textureMappings()
				.entrySet()) {
			// If two catalog keys normalize to the same string, the later one in iteration order
			// overwrites the earlier.
			textures.put(
					normalize(entry.getKey()),
					Identifier.parse(entry.getValue()));
		}
		return Map.copyOf(textures);
	}

	private static String normalize(String value) {
		return value == null
				? ""
				: value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
	}
}
