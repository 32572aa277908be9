/*
 * Writes "[DRM-ANIM][stage] detail" log lines. When the JVM system property
 * lorvifen_rpg_maker.animationDiagnostics is true, every stage is logged. Otherwise only stages
 * ending in "_FAILED" are logged, as warnings, and only when the shared LogCooldown grants a slot.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.mojang.logging.LogUtils;

import net.lorvifen.gameeditor.logging.LogCooldown;

import org.slf4j.Logger;

/** Compact logs for NPC model and animation stages. */
public final class NpcAnimationDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final boolean TRACE_ENABLED =
            Boolean.getBoolean("lorvifen_rpg_maker.animationDiagnostics");
    private static final LogCooldown FAILURE_LOG = new LogCooldown();

    private NpcAnimationDiagnostics() {
    }

    static boolean traceEnabled() {
        return TRACE_ENABLED;
    }

    public static void log(String stage, String detail) {
        // A null or blank stage is logged as UNKNOWN; for example "LOAD_FAILED" warns, while
        // "LOAD" logs at info only when tracing.
        String cleanStage = stage == null || stage.isBlank()
                ? "UNKNOWN" : stage.trim();
        boolean failure = cleanStage.endsWith("_FAILED");
        if (!TRACE_ENABLED && (!failure || !FAILURE_LOG.tryAcquire())) {
            return;
        }
        String line = "[DRM-ANIM][" + cleanStage + "] "
                + (detail == null ? "" : detail);
        if (failure) {
            LOGGER.warn(line);
        } else {
            LOGGER.info(line);
        }
    }
}
