/*
 * Turns a movement direction into smoothed per-step camera displacement. Velocity persists between
 * step calls and eases toward the target speed along the direction, or toward zero when the
 * direction is near zero. stop discards the stored velocity.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.scene.SceneDocument;

final class SceneCameraMotion {
    private SceneDocument.Vec velocity = SceneDocument.Vec.ZERO;

    SceneDocument.Vec step(SceneDocument.Vec direction, double unitsPerSecond, double seconds) {
        // The step is clamped to 0..0.1 seconds, so a long frame cannot cause a large jump.
        double dt = Math.max(0.0, Math.min(0.1, seconds));
        SceneDocument.Vec desired = direction.length() > 1.0e-8
                ? direction.scale(unitsPerSecond / direction.length())
                : SceneDocument.Vec.ZERO;
        // Decays faster when stopping (22) than when accelerating (14).
        double response = direction.length() > 1.0e-8 ? 14.0 : 22.0;
        double decay = Math.exp(-response * dt);
        SceneDocument.Vec difference = velocity.subtract(desired);
        // This is the exact integral of desired + difference·e^(-response·t) over dt. Example:
        // from rest with desired 10, dt 0.1 and response 14, decay ≈ 0.2466, delta ≈ 0.462 and the
        // new velocity ≈ 7.53.
        SceneDocument.Vec delta = desired.scale(dt).add(difference.scale((1.0 - decay) / response));
        velocity = desired.add(difference.scale(decay));
        // Snaps negligible velocity to exactly zero so it does not drift forever.
        if (velocity.length() < 1.0e-6) {
            velocity = SceneDocument.Vec.ZERO;
        }
        return delta;
    }

    void stop() {
        velocity = SceneDocument.Vec.ZERO;
    }
}
