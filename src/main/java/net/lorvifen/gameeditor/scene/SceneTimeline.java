/*
 * Works out the camera pose of a scene at a given playhead, and the letterbox height, fade alpha
 * and event cues that go with it. camera takes the active camera clip and blends between its
 * spots, which world first puts into world space through the anchor. It then applies any resolved
 * target (follow, orbit or look-at) and adds shake overlays, whose strength comes from alpha.
 * Cameras must be sorted by start and events by time, because the searches below depend on that
 * order.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonObject;

import java.util.List;

public final class SceneTimeline {
    @FunctionalInterface public interface Targets { SceneDocument.Pose resolve(String select); }
    private SceneTimeline() {}

    public static SceneDocument.Pose camera(SceneDocument scene, SceneDocument.Anchor anchor, double playhead, Targets targets) {
        if (!Double.isFinite(playhead)) throw SceneDocument.invalid("playhead");
        SceneDocument.CameraClip clip = null;
        // Keeps the last clip whose start is at or before the playhead and stops at the first
        // later one. A playhead before every clip gives no camera (null).
        for (SceneDocument.CameraClip candidate : scene.cameras()) {
            if (!(candidate.start() <= playhead)) break;
            clip = candidate;
        }
        if (clip == null) return null;

        // Clip-local time is the elapsed time clamped to the clip length, then shifted by
        // sampleStart. Example: start 100, end 160, playhead 130 and sampleStart 10 give t = 30 +
        // 10 = 40.
        double t = clamp(playhead - clip.start(), 0, clip.end() - clip.start())
                + SceneDocument.number(clip.options(), "sampleStart", 0, 0, 72_000);
        List<SceneDocument.Spot> spots = clip.spots();
        // Scans for the last spot at or before t, so spots must be non-empty and ordered by time.
        // At or after the final spot, b is the same spot as a.
        int left = 0;
        while (left + 1 < spots.size() && spots.get(left + 1).time() <= t) left++;
        SceneDocument.Spot a = spots.get(left), b = spots.get(Math.min(left + 1, spots.size() - 1));
        SceneDocument.Pose fromPose = world(a, anchor), toPose = world(b, anchor);
        // Fraction of the way from a to b, clamped to 0..1 and shaped by a's easing. Example: a at
        // 30, b at 50 and t = 40 give 0.5, or 0.25 with easing "in". A hold curve pins u at 0
        // until the next spot.
        double u = a == b ? 0 : ease(a.easing(), clamp((t - a.time()) / (b.time() - a.time()), 0, 1));
        if (a.curve().equals("hold")) u = 0;

        SceneDocument.Vec p = fromPose.position().lerp(toPose.position(), u);
        if (a.curve().equals("smooth") && a != b) {
            SceneDocument.Vec p0 = world(spots.get(Math.max(0, left - 1)), anchor).position();
            SceneDocument.Vec p3 = world(spots.get(Math.min(spots.size() - 1, left + 2)), anchor).position();
            p = catmull(p0, fromPose.position(), toPose.position(), p3, u);
        }
        // With fullRotation, yaw and roll blend the raw degrees, so 350 to 10 turns 340 degrees
        // backward. Otherwise angle takes the short way of 20 degrees.
        boolean spin = SceneDocument.bool(clip.options(), "fullRotation", false);
        double yaw = spin ? lerp(fromPose.yaw(), toPose.yaw(), u) : angle(fromPose.yaw(), toPose.yaw(), u);
        double pitch = lerp(fromPose.pitch(), toPose.pitch(), u);
        double roll = spin ? lerp(fromPose.roll(), toPose.roll(), u) : angle(fromPose.roll(), toPose.roll(), u);
        double fov = lerp(fromPose.fov(), toPose.fov(), u);

        SceneDocument.Pose resolvedTarget = !clip.target().isBlank() && targets != null ? targets.resolve(clip.target()) : null;
        if (!clip.target().isBlank() && resolvedTarget == null) throw SceneDocument.invalid("target unavailable: " + clip.target());
        if (resolvedTarget != null) {
            SceneDocument.Vec center = resolvedTarget.position().add(clip.targetOffset());
            if (clip.mode().equals("follow")) p = center.add(p.subtract(anchor.position()));
            if (clip.mode().equals("orbit")) {
                // Orbit drops the blended position. It turns the yaw by orbitDegrees spread over
                // sourceDuration and sets the camera distance units back along that heading.
                // Example: 90 degrees over 40 at t = 20 adds 45.
                double degrees = SceneDocument.number(clip.options(), "orbitDegrees", 90, -360_000, 360_000);
                double duration = SceneDocument.number(clip.options(), "sourceDuration", clip.end() - clip.start(), 0.000001, 72_000);
                double orbit = yaw + degrees * t / duration;
                double distance = SceneDocument.number(clip.options(), "distance", 4, 0.1, 256);
                p = center.subtract(direction(orbit, pitch).scale(distance));
            }
            // Aims at the centre by inverting direction(): yaw is atan2(-dx, dz), and pitch is
            // negated because positive pitch points down. If the camera sits on the centre, the
            // blended angles are kept.
            if (clip.lookAt() || clip.mode().equals("orbit")) {
                SceneDocument.Vec d = center.subtract(p);
                if (d.length() > 1.0e-8) {
                    yaw = Math.toDegrees(Math.atan2(-d.x(), d.z()));
                    pitch = -Math.toDegrees(Math.atan2(d.y(), Math.hypot(d.x(), d.z())));
                }
            }
        }

        // Active shakes add together, each scaled by its own fade alpha. Frequency counts cycles
        // per 20 playhead units. Pitch runs at 1.37 times the yaw phase so the two axes do not
        // move in step.
        for (SceneDocument.Clip effect : scene.overlays()) {
            if (!effect.type().equals("shake") || !effect.active(playhead)) continue;
            JsonObject d = effect.data();
            double amount = SceneDocument.number(d, "amplitude", 1, 0, 15) * alpha(effect, playhead);
            double phase = (playhead - effect.start() + SceneDocument.number(d, "sampleStart", 0, 0, 72_000)) / 20.0
                    * SceneDocument.number(d, "frequency", 4, 0, 60) * Math.PI * 2.0;
            yaw += Math.sin(phase) * amount;
            pitch += Math.sin(phase * 1.37) * amount;
        }
        if (!finite(p) || Math.abs(p.x()) > 29_999_984 || Math.abs(p.z()) > 29_999_984 || Math.abs(p.y()) > 20_000_000)
            throw SceneDocument.invalid("resolved camera outside world bounds");
        return new SceneDocument.Pose(p, yaw, clamp(pitch, -90, 90), roll, fov);
    }

    /**
     * LOCAL spots are turned by the anchor yaw and gain that yaw. Every space other than ABSOLUTE
     * is offset by the anchor position. Pitch, roll and fov pass through unchanged.
     */
    public static SceneDocument.Pose world(SceneDocument.Spot spot, SceneDocument.Anchor anchor) {
        SceneDocument.Pose p = spot.pose();
        SceneDocument.Vec pos = p.position();
        double yaw = p.yaw();
        if (spot.space() == SceneDocument.Space.LOCAL) {
            pos = localToWorld(pos, anchor.yaw());
            yaw += anchor.yaw();
        }
        if (spot.space() != SceneDocument.Space.ABSOLUTE) pos = pos.add(anchor.position());
        return new SceneDocument.Pose(pos, yaw, p.pitch(), p.roll(), p.fov());
    }

    /**
     * Turns x and z by the yaw with x mirrored and leaves y alone. The matrix squared is the
     * identity, so worldToLocal undoes this with the same formula.
     */
    public static SceneDocument.Vec localToWorld(SceneDocument.Vec v, double yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new SceneDocument.Vec(-v.x() * cos - v.z() * sin, v.y(), -v.x() * sin + v.z() * cos);
    }

    public static SceneDocument.Vec worldToLocal(SceneDocument.Vec v, double yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new SceneDocument.Vec(-v.x() * cos - v.z() * sin, v.y(), -v.x() * sin + v.z() * cos);
    }

    /**
     * Yaw 0 points along +z and yaw 90 along -x. Positive pitch points down, so pitch 90 gives y =
     * -1.
     */
    public static SceneDocument.Vec direction(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cos = Math.cos(pitch);
        return new SceneDocument.Vec(-Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public static double letterboxHeight(SceneDocument.Clip clip, double playhead) {
        if (!clip.active(playhead)) return 0;
        JsonObject d = clip.data();
        double duration = SceneDocument.number(d, "sourceDuration", clip.end() - clip.start(), 0.000001, 72_000);
        double local = playhead - clip.start() + SceneDocument.number(d, "sampleStart", 0, 0, duration);
        double in = SceneDocument.number(d, "slideIn", 0, 0, duration);
        double out = SceneDocument.number(d, "slideOut", 0, 0, duration);
        // Takes the smaller of slide-in progress and remaining time over slide-out; a zero length
        // skips that ramp. Example: duration 100, slideIn 20, slideOut 10 and local 95 give 0.5
        // before easing.
        double progress = Math.min(in == 0 ? 1 : clamp(local / in, 0, 1), out == 0 ? 1 : clamp((duration - local) / out, 0, 1));
        return SceneDocument.number(d, "height", 0.1, 0.01, 1) * ease(SceneDocument.string(d, "slideEasing", "linear", 128), progress);
    }

    public static double alpha(SceneDocument.Clip clip, double playhead) {
        if (!clip.active(playhead)) return 0;
        JsonObject d = clip.data();
        double duration = SceneDocument.number(d, "sourceDuration", clip.end() - clip.start(), 0.000001, 72_000);
        double local = playhead - clip.start() + SceneDocument.number(d, "sampleStart", 0, 0, duration);
        double in = SceneDocument.number(d, "fadeIn", 0, 0, duration);
        double out = SceneDocument.number(d, "fadeOut", 0, 0, duration);
        double value = SceneDocument.number(d, "opacity", 1, 0, 1);
        return value * Math.min(in == 0 ? 1 : clamp(local / in, 0, 1), out == 0 ? 1 : clamp((duration - local) / out, 0, 1));
    }

    /**
     * Returns cues with from < time <= to, so back-to-back ranges (a, b] and (b, c] report each
     * cue once. Example: times 0, 5, 5, 10 with from 5 and to 10 give only the cue at 10. The
     * result is a subList view of the scene's list.
     */
    public static List<SceneDocument.Cue> crossed(SceneDocument scene, double from, double to) {
        if (!(from < to)) return List.of();
        List<SceneDocument.Cue> events = scene.events();
        int count = events.size();
        if (count == 0 || to < events.get(0).time() || from >= events.get(count - 1).time()) return List.of();
        int low = 0, high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (events.get(mid).time() <= from) low = mid + 1;
            else high = mid;
        }
        int end = low;
        while (end < count && events.get(end).time() <= to) end++;
        return end == low ? List.of() : events.subList(low, end);
    }

    public static double angle(double from, double to, double u) {
        // Wraps the difference into -180 up to 180. Example: from 350 to 10 gives delta 20, so u =
        // 0.5 yields 360.
        double delta = (((to - from) % 360 + 540) % 360) - 180;
        return from + delta * u;
    }

    public static double ease(String easing, double u) {
        return switch (easing) {
            case "in" -> u * u;
            case "out" -> 1 - (1 - u) * (1 - u);
            case "in_out" -> u * u * (3 - 2 * u);
            default -> u;
        };
    }

    public static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    private static double lerp(double a, double b, double u) { return a + (b - a) * u; }
    private static boolean finite(SceneDocument.Vec p) {
        return Double.isFinite(p.x()) && Double.isFinite(p.y()) && Double.isFinite(p.z());
    }
    /** Catmull-Rom interpolation between p1 and p2, using p0 and p3 as neighbours. */
    private static SceneDocument.Vec catmull(SceneDocument.Vec p0, SceneDocument.Vec p1, SceneDocument.Vec p2, SceneDocument.Vec p3, double t) {
        return p1.scale(2).add(p2.subtract(p0).scale(t))
                .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t * t))
                .add(p0.scale(-1).add(p1.scale(3)).subtract(p2.scale(3)).add(p3).scale(t * t * t))
                .scale(0.5);
    }
}
