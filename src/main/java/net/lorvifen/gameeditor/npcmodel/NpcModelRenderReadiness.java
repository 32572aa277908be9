package net.lorvifen.gameeditor.npcmodel;

/**
 * Describes whether an NPC model is ready to be drawn, still loading, or failed.
 */
public enum NpcModelRenderReadiness {
    READY,
    LOADING,
    FAILED;

    // After this long a pending request counts as expired.
    public static final long REQUEST_TIMEOUT_MS = 15_000L;

    /**
     * FAILED wins over LOADING, and LOADING wins over READY. For example, READY.and(LOADING) is
     * LOADING.
     */
    public NpcModelRenderReadiness and(NpcModelRenderReadiness other) {
        if (this == FAILED || other == FAILED) {
            return FAILED;
        }
        if (this == LOADING || other == LOADING) {
            return LOADING;
        }
        return READY;
    }

    /**
     * The bound is inclusive, so a difference of exactly 15,000 already counts as expired.
     */
    public static boolean requestExpired(long startedAt, long now) {
        return now - startedAt >= REQUEST_TIMEOUT_MS;
    }
}
