/*
 * Builds a camera pose at a player's eye by interpolating between the previous and current tick's
 * position and angles by the partial tick.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneTimeline;

final class SceneTargetPose {
    private SceneTargetPose() {}

    static SceneDocument.Pose sample(SceneDocument.Vec previousEye, SceneDocument.Vec currentEye,
            double eyeHeight, double previousYaw, double currentYaw, double previousPitch,
            double currentPitch, float partialTick) {
        // The partial tick is clamped to 0..1, so values outside it cannot extrapolate.
        double factor = SceneTimeline.clamp((double)partialTick, 0D, 1D);
        // Eye height is added on Y after interpolating the position.
        SceneDocument.Vec eye = previousEye.lerp(currentEye, factor).add(new SceneDocument.Vec(0, eyeHeight, 0));
        // Yaw goes through SceneTimeline.angle while pitch is a plain linear blend, and the last
        // two pose fields are the fixed values 0 and 70.
        return new SceneDocument.Pose(eye, SceneTimeline.angle(previousYaw, currentYaw, factor),
                previousPitch + (currentPitch - previousPitch) * factor, 0D, 70D);
    }
}
