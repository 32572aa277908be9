/*
 * Works out the two health values sent to a client while server-side health is clamped, along with
 * two pending flags.
 */
package net.lorvifen.gameeditor.stat;

public final class StatHealthClampPolicy {
    private StatHealthClampPolicy() {
    }

    public record ClientUpdate(float damageHealth, float quietHealth, boolean damagePending, boolean clampPending) {
    }

    /**
     * Non-finite input, non-positive client or clamped health, or a clamp that does not lower
     * health returns the client value unchanged with both flags false. With client 30, before 25
     * and after 20, the result is 25 and 20, and both flags are true.
     */
    public static ClientUpdate clientUpdate(float clientHealth, float beforeClamp, float afterClamp) {
        if (!Float.isFinite(clientHealth)
                || !Float.isFinite(beforeClamp)
                || !Float.isFinite(afterClamp)
                || clientHealth <= 0F
                || afterClamp <= 0F
                || beforeClamp <= afterClamp) {
            return new ClientUpdate(clientHealth, clientHealth, false, false);
        }
        float damageHealth = Math.min(clientHealth, beforeClamp);
        float quietHealth = Math.min(damageHealth, afterClamp);
        return new ClientUpdate(
                damageHealth,
                quietHealth,
                clientHealth > beforeClamp,
                damageHealth > quietHealth
        );
    }
}
