/*
 * Lists spawner activation modes, each paired with a lowercase id, and parse maps text back to a
 * mode.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.Locale;

public enum NpcSpawnerActivationMode {
  ALWAYS("always"),
  REDSTONE_ON("redstone_on"),
  REDSTONE_OFF("redstone_off"),
  REDSTONE_PULSE("redstone_pulse");

  private final String id;

  NpcSpawnerActivationMode(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public static NpcSpawnerActivationMode parse(String value) {
    String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    for (NpcSpawnerActivationMode mode : values()) {
      if (mode.id.equals(normalized)) {
        return mode;
      }
    }
    // Input that is null, blank or unrecognised after trimming and lowercasing, such as "pulse",
    // falls back to ALWAYS.
    return ALWAYS;
  }
}
