/*
 * Six timing points for destination commands, each with a lowercase id that also builds its
 * translation key. next() cycles in declaration order and wraps from AFTER_FADE_IN back to
 * BEFORE_FADE_OUT. fromId trims and lowercases its input, and falls back to AFTER_TELEPORT for
 * null or unknown ids.
 */
package net.lorvifen.gameeditor.teleporter;

import java.util.Locale;

public enum TeleporterCommandTiming {
	BEFORE_FADE_OUT("before_fade_out"), DURING_FADE_OUT("during_fade_out"), BEFORE_TELEPORT("before_teleport"), AFTER_TELEPORT("after_teleport"), DURING_FADE_IN("during_fade_in"), AFTER_FADE_IN("after_fade_in");
	private final String id;

	TeleporterCommandTiming(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public String translationKey() {
		return "lorvifen.teleporter_editor.command.timing." + id;
	}

	public TeleporterCommandTiming next() {
		TeleporterCommandTiming[] values = values();
		return values[(ordinal() + 1) % values.length];
	}

	public static TeleporterCommandTiming fromId(String raw) {
		String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		for (TeleporterCommandTiming timing : values())
			if (timing.id.equals(clean))
				return timing;
		return AFTER_TELEPORT;
	}
}
