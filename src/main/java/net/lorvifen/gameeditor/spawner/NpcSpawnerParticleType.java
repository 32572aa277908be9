/*
 * Lists the particle effects a spawner may use and maps each lowercase id to its vanilla
 * SimpleParticleType. parse turns text into a constant, and CLOUD is the fallback.
 */
package net.lorvifen.gameeditor.spawner;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

public enum NpcSpawnerParticleType {
    CLOUD("cloud"), POOF("poof"), SMOKE("smoke"), LARGE_SMOKE("large_smoke"),
    HAPPY_VILLAGER("happy_villager"), ENCHANT("enchant"), PORTAL("portal"),
    REVERSE_PORTAL("reverse_portal"), END_ROD("end_rod"), FLAME("flame");

    private final String id;

    NpcSpawnerParticleType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The switch covers every constant, so adding one without a case here fails to compile.
     */
    public SimpleParticleType particle() {
        return switch (this) {
            case CLOUD -> ParticleTypes.CLOUD;
            case POOF -> ParticleTypes.POOF;
            case SMOKE -> ParticleTypes.SMOKE;
            case LARGE_SMOKE -> ParticleTypes.LARGE_SMOKE;
            case HAPPY_VILLAGER -> ParticleTypes.HAPPY_VILLAGER;
            case ENCHANT -> ParticleTypes.ENCHANT;
            case PORTAL -> ParticleTypes.PORTAL;
            case REVERSE_PORTAL -> ParticleTypes.REVERSE_PORTAL;
            case END_ROD -> ParticleTypes.END_ROD;
            case FLAME -> ParticleTypes.FLAME;
        };
    }

    /**
     * Ignores case and surrounding whitespace, so "  Flame " gives FLAME; null, blank or unknown
     * text gives CLOUD.
     */
    public static NpcSpawnerParticleType parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(java.util.Locale.ROOT);
        for (NpcSpawnerParticleType type : values()) {
            if (type.id.equals(normalized)) {
                return type;
            }
        }
        return CLOUD;
    }
}
