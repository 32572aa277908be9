/*
 * Plays, stops and lists sounds for popups on the client. play turns a popup sound's id into a
 * non-looping master-channel sound and returns the instance, so the caller can later pass it to
 * stop. soundIds merges registry sound ids with the sound manager's available sounds into one
 * sorted list. Exceptions in these paths are swallowed and give null or no added ids.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.gameeditor.popup.PopupSound;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

final class PopupClientSoundPlayer {
	private PopupClientSoundPlayer() {}

	static SoundInstance play(PopupSound sound) {
		if (sound == null || sound.id().isBlank())
			return null;
		Minecraft client = Minecraft.getInstance();
		// A player is required because its random source is passed to the sound instance.
		if (client == null || client.player == null)
			return null;
		try {
			// A malformed id throws here and ends in the catch, returning null.
			Identifier soundId = Identifier.parse(sound.id());
			SoundManager manager = client.getSoundManager();
			// Ids the sound manager does not know return null without playing anything.
			if (manager == null || manager.getSoundEvent(soundId) == null)
				return null;
			// Attenuation NONE with a relative position of 0,0,0 plays the sound at the listener,
			// at the same loudness wherever the player stands.
			SoundInstance instance = new SimpleSoundInstance(soundId, SoundSource.MASTER,
					sound.volume(), sound.pitch(), client.player.getRandom(), false, 0,
					SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
			manager.play(instance);
			return instance;
		} catch (RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	static void stop(SoundInstance instance) {
		if (instance == null)
			return;
		try {
			Minecraft client = Minecraft.getInstance();
			SoundManager manager =
					client == null ? null : client.getSoundManager();
			if (manager != null)
				manager.stop(instance);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	static List<String> soundIds() {
		// The linked set drops ids that appear in both sources.
		Set<String> ids = new LinkedHashSet<>();
		BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(Objects::nonNull)
				.map(Identifier::toString).forEach(ids::add);
		try {
			Minecraft client = Minecraft.getInstance();
			SoundManager manager =
					client == null ? null : client.getSoundManager();
			Object available = manager == null ? null : manager.getAvailableSounds();
			// The manager's collection is walked loosely, keeping only Identifier entries.
			if (available instanceof Iterable<?> iterable)
				for (Object value : iterable)
					if (value instanceof Identifier id)
						ids.add(id.toString());
		} catch (RuntimeException | LinkageError ignored) {
		}
		List<String> result = new ArrayList<>(ids);
		result.sort(String::compareTo);
		// Sorted, then returned as an unmodifiable copy.
		return List.copyOf(result);
	}
}
