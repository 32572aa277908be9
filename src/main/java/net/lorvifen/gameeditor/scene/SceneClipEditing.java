/*
 * Edits clips inside a scene JSON document in place. split cuts a clip at a time and appends the
 * right half to the same track, find looks up a clip by id, and space rewrites a key's coordinates
 * into another reference frame while keeping its world pose.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonObject;

/** Clip operations on scene documents. */
public final class SceneClipEditing {

    private SceneClipEditing() {
    }

    /** Split one spatial clip in place and append its right half. */
    public static void split(JsonObject document, String track, String id, double time, String newId) {
        if (track.equals("events") || track.equals("audio")) {
            throw SceneDocument.invalid("this track cannot be split");
        }
        JsonObject left = find(document, track, id);
        double start = n(left, "start", 0);
        double end = n(left, "end", 0);
        if (time <= start || time >= end) throw SceneDocument.invalid("split outside clip");
        // Missing source values default to the clip's length and zero, and both halves then store
        // them explicitly. Example: start 10, end 30 and no source fields, split at 15, gives left
        // 10–15 with sampleStart 0 and right 15–30 with sampleStart 5. Both halves keep
        // sourceDuration 20.
        double sourceDuration = n(left, "sourceDuration", end - start);
        double sampleStart = n(left, "sampleStart", 0);
        // The copy is taken before the left half is trimmed, so the right half keeps the original
        // end.
        JsonObject right = left.deepCopy();
        left.addProperty("sourceDuration", sourceDuration);
        left.addProperty("sampleStart", sampleStart);
        left.addProperty("end", time);
        right.addProperty("id", newId);
        right.addProperty("sourceDuration", sourceDuration);
        right.addProperty("sampleStart", sampleStart + time - start);
        right.addProperty("start", time);
        document.getAsJsonArray(track).add(right);
    }

    public static JsonObject find(JsonObject document, String track, String id) {
        if (document.has(track)) {
            for (var element : document.getAsJsonArray(track)) {
                JsonObject clip = element.getAsJsonObject();
                // Returns the live object inside the document, so a caller's edits change the
                // document itself. The first matching id wins, and a missing track or id throws.
                if (clip.get("id").getAsString().equals(id)) return clip;
            }
        }
        throw SceneDocument.invalid("clip missing");
    }

    /** Preserve world pose while converting a key between reference frames. */
    public static void space(JsonObject key, String target, SceneDocument.Anchor anchor) {
        String current = SceneDocument.string(key, "space", "local", 16);
        SceneDocument.Pose world = SceneTimeline.world(new SceneDocument.Spot(
                0, SceneDocument.Space.valueOf(current.toUpperCase(java.util.Locale.ROOT)),
                SceneDocument.pose(key), "linear", "linear"), anchor);
        SceneDocument.Vec position = world.position();
        double yaw = world.yaw();
        // Any target other than "absolute" becomes relative to the anchor position, and "local"
        // also rotates into the anchor's yaw frame. A stored space that matches no Space constant
        // makes valueOf throw before anything is written.
        if (!target.equals("absolute")) position = position.subtract(anchor.position());
        if (target.equals("local")) {
            position = SceneTimeline.worldToLocal(position, anchor.yaw());
            yaw -= anchor.yaw();
        }
        key.addProperty("space", target);
        key.addProperty("x", position.x());
        key.addProperty("y", position.y());
        key.addProperty("z", position.z());
        key.addProperty("yaw", yaw);
    }

    private static double n(JsonObject o, String k, double fallback) {
        return SceneDocument.number(o, k, fallback, 0, 72000);
    }
}
