/*
 * Builds a NeoForge config spec with one integer setting, the HUD component limit per CustomNPCs
 * data source under the hud_maker section, and exposes a reader that clamps it to 1..16 and falls
 * back to the default of 3.
 */
package net.lorvifen.gameeditor;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class DrmServerConfig {
    public static final ModConfigSpec SPEC;
    public static final int DEFAULT_CNPC_DATA_HUD_MAX_INSTANCES = 3;

    private static final ModConfigSpec.IntValue CNPC_DATA_HUD_MAX_INSTANCES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Settings defined between push and pop are nested under the hud_maker key.
        builder.push("hud_maker");
        CNPC_DATA_HUD_MAX_INSTANCES = builder
                .comment("Maximum number of HUD components for each CustomNPCs data source type (tempdata and storeddata).")
                .defineInRange("customNpcsDataHudMaxInstances", DEFAULT_CNPC_DATA_HUD_MAX_INSTANCES, 1, 16);
        builder.pop();
        SPEC = builder.build();
    }

    private DrmServerConfig() {}

    public static int customNpcsDataHudMaxInstances() {
        // Any runtime or linkage error while reading the value returns the default 3.
        try {
            return Math.max(1, Math.min(16, CNPC_DATA_HUD_MAX_INSTANCES.get()));
        } catch (RuntimeException | LinkageError ignored) {
            return DEFAULT_CNPC_DATA_HUD_MAX_INSTANCES;
        }
    }
}
