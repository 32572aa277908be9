/*
 * Edits a scene held as a Gson JsonObject in place. add appends a new clip with default fields to
 * the track array chosen by kind, and capture writes a camera pose into a camera clip's spots
 * array as a keyframe. add rejects camera clips that overlap an enabled camera clip and may grow
 * the scene duration. capture converts the pose into the clip's coordinate space and then re-sorts
 * the spots by time. Both rely on SceneDocument helpers for bounded reads and for the exception
 * thrown on invalid input.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Scene document edit operations for the scene editor. */
public final class SceneEditorOperations {
    private SceneEditorOperations() { }

    /**
     * Creates a clip at the scene time, limited to 0..duration, lasting 100 for cameras and 60
     * otherwise. For example, with duration 200 and sceneTime 250, start is 200 and a camera clip
     * ends at 300, so the scene duration grows to 300. Events store only a time, so they never
     * extend the duration or hit the 72000 cap.
     */
    public static void add(JsonObject scene, String type, String id, double sceneTime, String subtitle) {
        // The duration is read with default 200 and bounds 1 to 72000.
        double duration = SceneDocument.number(scene, "duration", 200, 1, 72000);
        double start = Math.max(0, Math.min(duration, sceneTime));
        double length = type.equals("camera") ? 100 : 60;
        double end = start + length;
        if (type.equals("camera") && scene.has("cameras")) {
            for (JsonElement element : scene.getAsJsonArray("cameras")) {
                JsonObject other = element.getAsJsonObject();
                if (!SceneDocument.bool(other, "enabled", true)) continue;
                double otherStart = other.get("start").getAsDouble();
                double otherEnd = other.get("end").getAsDouble();
                // The intervals are treated as half-open, so clips that only touch are allowed. A
                // new clip at 100-200 against an existing one at 200-300 gives 100<300 but 200>200
                // is false, so there is no conflict.
                if (start < otherEnd && end > otherStart) {
                    throw SceneDocument.invalid("overlapping camera clips: " + other.get("id").getAsString());
                }
            }
        }
        if (end > 72000 && !type.equals("event")) throw SceneDocument.invalid("duration");
        // The duration only ever grows here; a clip placed inside the current duration leaves it
        // unchanged.
        if (!type.equals("event")) scene.addProperty("duration", Math.max(duration, end));
        JsonObject clip = new JsonObject();
        clip.addProperty("id", id);
        if (type.equals("event")) {
            clip.addProperty("time", start);
            // An event clip's type is always the command type with an empty command, whatever type
            // string was passed in.
            clip.addProperty("type", "lorvifen:command");
            clip.addProperty("command", "");
        } else {
            clip.addProperty("start", start);
            clip.addProperty("end", end);
        }
        // The default camera path has two spots whose times are relative to the clip: time 0 at z
        // -4, and time equal to the length with x 3 added.
        if (type.equals("camera")) {
            clip.addProperty("space", "local");
            clip.addProperty("mode", "path");
            JsonArray spots = new JsonArray();
            JsonObject first = new JsonObject();
            first.addProperty("time", 0);
            first.addProperty("z", -4);
            spots.add(first);
            // The deep copy keeps the additions to the second spot from altering the first.
            JsonObject second = first.deepCopy();
            second.addProperty("time", length);
            second.addProperty("x", 3);
            spots.add(second);
            clip.add("spots", spots);
        } else if (!type.equals("event")) {
            clip.addProperty("type", type);
        }
        switch (type) {
            case "subtitle" -> clip.addProperty("text", subtitle);
            case "fade" -> {
                clip.addProperty("color", "#000000");
                clip.addProperty("fadeIn", 20);
            }
            case "letterbox" -> clip.addProperty("height", 0.12);
            case "sound" -> clip.addProperty("resource", "minecraft:block.note_block.chime");
            default -> {
            }
        }
        // The clip is filed under the array named by kind, and that array is created on the first
        // add.
        String key = kind(type);
        if (!scene.has(key)) scene.add(key, new JsonArray());
        scene.getAsJsonArray(key).add(clip);
    }

    /** Captures a camera spot at the scene time in the clip's coordinate space. */
    public static void capture(JsonObject clip, int requestedIndex, double sceneTime,
            SceneDocument.Pose camera, SceneDocument.Anchor anchor) {
        // Passes no target, so only path-mode clips can succeed; any other mode throws "camera
        // target unavailable".
        capture(clip, requestedIndex, sceneTime, camera, anchor, null);
    }

    /**
     * The keyframe time is the scene time minus the clip start, limited to the clip length, plus
     * sampleStart. For example, with start 40, end 140, sampleStart 10 and sceneTime 200,
     * clamp(160, 0, 100) gives 100, so the time is 110.
     */
    public static void capture(JsonObject clip, int requestedIndex, double sceneTime,
            SceneDocument.Pose camera, SceneDocument.Anchor anchor, SceneDocument.Pose target) {
        JsonArray spots = clip.getAsJsonArray("spots");
        double start = clip.get("start").getAsDouble();
        double end = clip.get("end").getAsDouble();
        double source = clip.has("sampleStart") ? clip.get("sampleStart").getAsDouble() : 0.0;
        double time = SceneTimeline.clamp(sceneTime - start, 0.0, end - start) + source;
        int index = requestedIndex;
        // A negative index asks for the spot within 0.001 of the computed time. The last match
        // wins, and if none matches a new spot is appended.
        if (index < 0) {
            for (int i = 0; i < spots.size(); i++) {
                if (Math.abs(spots.get(i).getAsJsonObject().get("time").getAsDouble() - time) < 1.0E-3) index = i;
            }
        }
        // Reusing a deep copy of an existing spot keeps its other fields and its own stored time.
        JsonObject spot = index >= 0 ? spots.get(index).getAsJsonObject().deepCopy() : new JsonObject();
        if (index >= 0) time = spot.get("time").getAsDouble();
        // The space comes from the spot, then from the clip, then falls back to "local".
        String space = SceneDocument.string(spot, "space", SceneDocument.string(clip, "space", "local", 16), 16);
        SceneDocument.Vec position = camera.position();
        double yaw = camera.yaw();
        double pitch = camera.pitch();
        String mode = SceneDocument.string(clip, "mode", "path", 16);
        // Non-path modes need a target; the focus is the target position plus the clip's
        // targetOffset, which defaults to zero.
        if (!mode.equals("path")) {
            if (target == null) throw SceneDocument.invalid("camera target unavailable");
            SceneDocument.Vec focus = target.position().add(
                    SceneDocument.vector(SceneDocument.object(clip, "targetOffset"), SceneDocument.Vec.ZERO));
            if (mode.equals("follow")) {
                // Rebasing onto the anchor means that the later anchor subtraction leaves the
                // offset from the focus for non-absolute spaces.
                position = position.subtract(focus).add(anchor.position());
            } else {
                // Any mode other than path or follow is handled as an orbit here.
                SceneDocument.Vec direction = focus.subtract(position);
                double distance = direction.length();
                if (distance < 0.1 || distance > 256.0) {
                    throw SceneDocument.invalid("orbit distance must be 0.1-256");
                }
                // Each orbit capture overwrites the clip-wide distance with the current distance
                // to the focus.
                clip.addProperty("distance", distance);
                // The base yaw faces the focus and then is wound back by the orbit progress. For
                // example, direction (0,0,1) gives base 0, and with orbitDegrees 90, time 50 and
                // sourceDuration 100 the yaw is -45.
                double base = Math.toDegrees(Math.atan2(-direction.x(), direction.z()));
                double degrees = SceneDocument.number(clip, "orbitDegrees", 90, -360000, 360000);
                double sourceLength = SceneDocument.number(clip, "sourceDuration", end - start, 1E-6, 72000);
                yaw = base - degrees * time / sourceLength;
                // The pitch is the negated elevation angle, so a focus above the camera gives a
                // negative pitch.
                pitch = -Math.toDegrees(Math.atan2(direction.y(), Math.hypot(direction.x(), direction.z())));
            }
        }
        // Every space except absolute stores positions relative to the anchor; local spaces are
        // also rotated by the anchor yaw and store yaw relative to it.
        if (!space.equals("absolute")) position = position.subtract(anchor.position());
        if (space.equals("local")) {
            position = SceneTimeline.worldToLocal(position, anchor.yaw());
            yaw -= anchor.yaw();
        }
        spot.addProperty("space", space);
        spot.addProperty("time", time);
        spot.addProperty("x", position.x());
        spot.addProperty("y", position.y());
        spot.addProperty("z", position.z());
        spot.addProperty("yaw", yaw);
        spot.addProperty("pitch", pitch);
        spot.addProperty("roll", camera.roll());
        spot.addProperty("fov", camera.fov());
        if (index >= 0) spots.set(index, spot);
        else spots.add(spot);
        // The spots are sorted through a list because JsonArray cannot be sorted directly;
        // List.sort is stable, so spots with equal times keep their order. The clip receives a new
        // array, so a reference to the old spots array stays unsorted.
        List<JsonElement> sorted = new ArrayList<>();
        spots.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(value -> value.getAsJsonObject().get("time").getAsDouble()));
        JsonArray replacement = new JsonArray();
        sorted.forEach(replacement::add);
        clip.add("spots", replacement);
    }

    /**
     * Every type that is not camera, sound or event, including subtitle, fade and letterbox, goes
     * to overlays.
     */
    public static String kind(String type) {
        return switch (type) { case "camera" -> "cameras"; case "sound" -> "audio"; case "event" -> "events"; default -> "overlays"; };
    }
}
