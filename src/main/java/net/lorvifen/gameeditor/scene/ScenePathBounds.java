/*
 * Computes world-space points that bound a camera clip's path. Orbit clips yield the eight corners
 * of a cube with half-side equal to the distance around the target. Other clips yield each spot's
 * world position plus two control points per smooth segment, and follow clips shift all of them by
 * the target's offset from the anchor.
 */
package net.lorvifen.gameeditor.scene;

import java.util.ArrayList;
import java.util.List;

/** Deterministic control/bounding points for a cinematic camera path. */
public final class ScenePathBounds {
    private ScenePathBounds() { }

    public static List<SceneDocument.Vec> controls(
            SceneDocument.CameraClip camera, SceneDocument.Anchor anchor, SceneTimeline.Targets targets) {
        // A blank target means no target, while a named target that cannot be resolved throws.
        SceneDocument.Pose target = camera.target().isBlank() ? null : targets.resolve(camera.target());
        if (!camera.target().isBlank() && target == null) {
            throw SceneDocument.invalid("camera target unavailable");
        }
        List<SceneDocument.Vec> points = new ArrayList<>();
        if (camera.mode().equals("orbit")) {
            SceneDocument.Vec center = target.position().add(camera.targetOffset());
            // The orbit distance comes from the clip options, defaulting to 4 and bounded to 0.1
            // to 256.
            double distance = SceneDocument.number(camera.options(), "distance", 4, 0.1, 256);
            for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
                points.add(center.add(new SceneDocument.Vec(x * distance, y * distance, z * distance)));
            }
            return List.copyOf(points);
        }
        List<SceneDocument.Vec> positions = camera.spots().stream()
                .map(spot -> SceneTimeline.world(spot, anchor).position()).toList();
        points.addAll(positions);
        for (int index = 0; index + 1 < positions.size(); index++) {
            if (camera.spots().get(index).curve().equals("smooth")) {
                // At the path ends the neighbours clamp to the endpoints themselves.
                SceneDocument.Vec before = positions.get(Math.max(0, index - 1));
                SceneDocument.Vec start = positions.get(index);
                SceneDocument.Vec end = positions.get(index + 1);
                SceneDocument.Vec after = positions.get(Math.min(positions.size() - 1, index + 2));
                // These are the Catmull-Rom to Bezier control points, at start+(end-before)/6 and
                // end-(after-start)/6. For points at x 0, 6 and 12, the first segment gives
                // controls at 1 and 4.
                points.add(start.add(end.subtract(before).scale(1.0 / 6.0)));
                points.add(end.subtract(after.subtract(start).scale(1.0 / 6.0)));
            }
        }
        if (camera.mode().equals("follow")) {
            // Follow mode moves every point by the focus's offset from the anchor, so the bounds
            // track the target.
            SceneDocument.Vec offset = target.position().add(camera.targetOffset()).subtract(anchor.position());
            return points.stream().map(point -> point.add(offset)).toList();
        }
        return List.copyOf(points);
    }
}
