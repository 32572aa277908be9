/*
 * Stores one teleporter set path per entity as a string under a single key in the tag returned by
 * LorvifenPersistentData.get. The path is normalized both when written and when read back. Binding
 * a blank or rejected path removes the key instead of storing it.
 */
package net.lorvifen.gameeditor.teleporter;

import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

public final class TeleporterBindingStorage {
	public static final String KEY_SET_PATH = "lorvifen_rpg_maker.teleporter.set_path";

	private TeleporterBindingStorage() {
	}

	public static boolean hasBinding(LivingEntity npc) {
		return !path(npc).isBlank();
	}

	public static String path(LivingEntity npc) {
		if (npc == null)
			return "";
		CompoundTag tag = LorvifenPersistentData.get(npc);
		// Reading normalizes again, so a stored value that breaks the rules reads back as "" and
		// hasBinding reports false.
		return DrmNbt.contains(tag, KEY_SET_PATH, Tag.TAG_STRING) ? normalize(tag.getStringOr(KEY_SET_PATH, "")) : "";
	}

	public static void bind(LivingEntity npc, String path) {
		if (npc == null)
			return;
		String clean = normalize(path);
		// For example "../sets/a" normalizes to "", so binding it clears any existing binding.
		if (clean.isBlank()) {
			clear(npc);
			return;
		}
		LorvifenPersistentData.get(npc).putString(KEY_SET_PATH, clean);
	}

	public static void clear(LivingEntity npc) {
		if (npc != null)
			LorvifenPersistentData.get(npc).remove(KEY_SET_PATH);
	}

	public static String normalize(String value) {
		String clean = value == null ? "" : value.trim().replace('\\', '/');
		while (clean.startsWith("/"))
			clean = clean.substring(1);
		// The 256 limit is checked before ".json" is appended, so a 256-character input comes back
		// as 261 characters.
		if (clean.isBlank() || clean.contains("..") || clean.contains(":") || clean.length() > 256)
			return "";
		// For example "\\Towns\\Gate" becomes "Towns/Gate.json". An existing ".JSON" suffix is
		// kept in its original case.
		return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
	}
}
