/*
 * Describes which editable fields the scene inspector shows for a scene, a camera spot or a track
 * entry, each with a default value and an input style. fields picks a fixed list for scenes and
 * spots. Otherwise it builds a common track header and appends kind-specific fields. For
 * overlay-like entries it reads the entry's JSON type and trims the list to the keys that type
 * uses.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class SceneInspectorSchema {
    /**
     * One inspector row: key may be dotted, as in anchorPosition.x; fallback is the default text;
     * options holds comma-separated choices and is empty for free input; seconds is true only for
     * fields built by time(), which are also numeric.
     */
    record Field(String key, String fallback, boolean number, boolean seconds, String options) {
        /**
         * The label key is the field key appended to a fixed prefix, so dotted keys stay dotted in
         * it.
         */
        String label() {
            return "lorvifen.scene.field." + key;
        }
    }

    private SceneInspectorSchema() {}

    private static Field text(String k, String d) {
        return new Field(k, d, false, false, "");
    }

    private static Field number(String k, String d) {
        return new Field(k, d, true, false, "");
    }

    private static Field time(String k, String d) {
        return new Field(k, d, true, true, "");
    }

    private static Field option(String k, String d, String values) {
        return new Field(k, d, false, false, values);
    }

    /**
     * kind is checked before spot, so a scene ignores spot, and spot wins over every other kind.
     * value is read only when spot is false and kind is not scene, events, cameras or audio, and
     * it must then be non-null.
     */
    static List<Field> fields(String kind, boolean spot, JsonObject value) {
        if (kind.equals("scene"))
            return List.of(text("id", "scene"), text("name", ""), time("duration", "200"),
                    option("anchor", "player", "player,position"), option("origin", "eyes", "eyes,feet"),
                    text("dimension", ""), number("anchorPosition.x", "0"), number("anchorPosition.y", "64"),
                    number("anchorPosition.z", "0"), number("anchorYaw", "0"), option("conflict", "replace",
                            "replace,ignore"), option("skippable", "true", "true,false"), option("hideHud", "true",
                                    "true,false"), option("lockInput", "true", "true,false"), text("gui", ""));
        if (spot)
            return List.of(time("time", "0"), option("space", "local", "local,offset,absolute"), number("x", "0"),
                    number("y", "0"), number("z", "0"), number("yaw", "0"), number("pitch", "0"), number("roll", "0"),
                    number("fov", "70"), option("curve", "linear", "linear,smooth,hold"), option("easing", "linear",
                            "linear,in,out,in_out"));
        // Every track entry starts with track, id and enabled, in that order.
        List<Field> fields = new ArrayList<>();
        fields.add(text("track", ""));
        fields.add(text("id", ""));
        fields.add(option("enabled", "true", "true,false"));
        if (kind.equals("events")) {
            fields.add(time("time", "0"));
            fields.add(text("type", "lorvifen:command"));
            fields.add(text("command", ""));
            return fields;
        }
        // Events have a single time, while all other kinds span start to end.
        fields.add(time("start", "0"));
        fields.add(time("end", "60"));
        if (kind.equals("cameras")) {
            fields.addAll(List.of(option("mode", "path", "path,follow,orbit"), option("space", "local",
                    "local,offset,absolute"), text("target", ""), option("lookAt", "false", "true,false"),
                    number("distance", "4"), number("orbitDegrees", "90"), number("targetOffset.x", "0"),
                    number("targetOffset.y", "0"), number("targetOffset.z", "0"), option("fullRotation", "false",
                            "true,false")));
            return fields;
        }
        if (kind.equals("audio")) {
            fields.addAll(List.of(text("resource", ""), number("volume", "1"), number("pitch", "1"),
                    option("loop", "false", "true,false"), time("fadeIn", "0"), time("fadeOut", "0")));
            return fields;
        }
        // Remaining kinds get every overlay field, and removeIf later cuts this down to what the
        // entry's type needs.
        fields.addAll(List.of(text("text", ""), text("speaker", ""), text("translate", ""), text("resource", ""),
                time("fadeIn", "0"), time("fadeOut", "0"), number("opacity", "1"), text("color", "#FFFFFF"),
                number("x", "0.5"), number("y", "0.85"), number("width", "0.8"), number("height", "0.2"),
                number("scale", "1"), number("charsPerSecond", "0"), option("align", "center", "left,center,right"),
                option("background", "true", "true,false"), text("backgroundColor", "#000000"), number("layer", "0"),
                number("amplitude", "1"), number("frequency", "4")));
        // A missing type counts as subtitle, which falls into the same default branch as any
        // unknown type.
        String type = value.has("type") ? value.get("type").getAsString() : "subtitle";
        java.util.Set<String> keys = switch (type) {
            case "fade" -> java.util.Set.of("color");
            case "letterbox" ->
                java.util.Set.of("color", "height", "slideIn", "slideOut", "slideEasing");
            case "shake" -> java.util.Set.of("amplitude", "frequency");
            case "image" -> java.util.Set.of("resource", "x", "y", "width", "height");
            default ->
                java.util.Set.of("text", "speaker", "translate", "color", "x", "y", "width", "height", "scale",
                        "charsPerSecond", "align", "background", "backgroundColor");
        };
        // Fade and letterbox keep the color field but default it to black instead of white.
        if (type.equals("fade") || type.equals("letterbox"))
            fields.replaceAll(f -> f.key().equals("color") ? text("color", "#000000") : f);
        // Slide fields are not in the shared list, so they are appended here.
        if (type.equals("letterbox"))
            fields.addAll(List.of(time("slideIn", "0"), time("slideOut", "0"), option("slideEasing", "linear",
                    "linear,in,out,in_out")));
        // Timing and layering keys stay for every type. For shake this leaves 11 fields: track,
        // id, enabled, start, end, fadeIn, fadeOut, opacity, layer, amplitude and frequency.
        fields.removeIf(f -> !java.util.Set.of("track", "id", "enabled", "start", "end", "fadeIn", "fadeOut",
                "opacity", "layer").contains(f.key()) && !keys.contains(f.key()));
        return fields;
    }
}
