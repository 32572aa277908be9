/*
 * Lists the spawner's spawn modes, each with a stored lowercase id and two flags, targetDriven and
 * continuous, and parse maps text back to a mode.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.Locale;

public enum NpcSpawnerSpawnMode {
    CONTINUOUS("continuous", false, true),
    TARGET_NEARBY("target_nearby", true, true),
    TARGET_ENTER("target_enter", true, false),
    REDSTONE_PULSE("redstone_pulse", false, false);

    private final String id;
    private final boolean targetDriven;
    private final boolean continuous;

    NpcSpawnerSpawnMode(String id, boolean targetDriven, boolean continuous) {
        this.id = id;
        this.targetDriven = targetDriven;
        this.continuous = continuous;
    }

    public String id() {
        return id;
    }

    public boolean targetDriven() {
        return targetDriven;
    }

    public boolean continuous() {
        return continuous;
    }

    /**
     * Strips and lowercases before matching, so " Target_Enter " gives TARGET_ENTER; null, blank
     * or unknown text falls back to CONTINUOUS.
     */
    public static NpcSpawnerSpawnMode parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerSpawnMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        return CONTINUOUS;
    }
}
