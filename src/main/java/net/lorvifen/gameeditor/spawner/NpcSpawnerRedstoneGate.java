package net.lorvifen.gameeditor.spawner;

import java.util.Locale;

/**
 * Whether the spawner runs with or without a redstone signal. Pulse spawning is a spawn mode, not a
 * gate.
 */
public enum NpcSpawnerRedstoneGate {
    IGNORE("ignore"),
    POWERED("powered"),
    UNPOWERED("unpowered");

    private final String id;

    NpcSpawnerRedstoneGate(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean allows(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case POWERED -> powered;
            case UNPOWERED -> !powered;
        };
    }

    /**
     * Null, blank or unknown values give IGNORE. Case and surrounding whitespace are ignored.
     */
    public static NpcSpawnerRedstoneGate parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerRedstoneGate gate : values()) {
            if (gate.id.equals(normalized)) {
                return gate;
            }
        }
        return IGNORE;
    }
}
